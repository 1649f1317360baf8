/*
 * Adds account (MSP) scoping to the base service-template utility. It copies approval settings per
 * account, narrows approver lists and queries to the current account plus the MSP organization,
 * and filters SLA associations by the accounts a user belongs to. One instance is created lazily
 * and handed out by getInstance. getServiceApproverDetails and getAccountApprovers(Long) each
 * build an account-id array and pass it to getAccountApprovers(Long[]), which merges org roles
 * with users found by getServiceApproverSQL. The SLA-association query built in
 * getServiceTemplateSLAAssociationsForMSP backs both validateRequestSLAAssociation and
 * modifySLAAllowedValueCriteriaForServiceRequestTemplate.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPServiceTemplateUtil extends ServiceTemplateUtil {

    private MSPServiceTemplateUtil() {

    }

    private static final Logger LOGGER = Logger.getLogger(MSPServiceTemplateUtil.class.getName());

    /**
     * Set on the first getInstance call; the method is synchronized so concurrent first calls
     * cannot create two instances.
     */
    private static MSPServiceTemplateUtil INSTANCE = null;

    public static synchronized MSPServiceTemplateUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MSPServiceTemplateUtil();
        }
        return INSTANCE;
    }

    /**
     * The accounts are those mapped to copyTemplateId, but the settings are read from templateId
     * for each of them. When is_incident_to_service is true, no source mapping row is read, so the
     * copy gets a null SLA, all four flags false and no stage approvers. Level names are still
     * derived from templateId in that case.
     */
    public void copyApprovalDetails(Long templateId, Long copyTemplateId, boolean is_incident_to_service) throws Exception {
        List accounts = MSPDeskUtil.getInstance().getAccountsForItem(copyTemplateId.toString(), "ServiceTempAccMapping", "TEMPLATEID",
                "ACCOUNTID");
        if (MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId)) {
            // A null entry stands for the account-less default-workflow configuration. It is
            // written under account "0".
            accounts.add(null);
        }
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            Long slaId = null;
            boolean isAutoApproval = false, isAllShouldApprove = false, isFirstResponse = false, isAssignTechIfApproved = false;
            HashMap selectedApproversMap = new HashMap();
            HashMap<String, String[]> stageApproval = new HashMap();
            if (!is_incident_to_service) {
                Criteria c = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                c = c.and(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accounts.get(i), QueryConstants.EQUAL);
                DataObject tempAccDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping", c);
                // Expects a mapping row for templateId and this account whose four flag columns
                // hold values, since they are unboxed into primitives.
                Row tempRow = tempAccDO.getRow("ServiceTempAccMapping");
                slaId = (Long) tempRow.get("SLAID");
                isAutoApproval = (Boolean) tempRow.get("AUTOAPPROVAL");
                isAllShouldApprove = (Boolean) tempRow.get("ALLSHOULDAPPROVE");
                isFirstResponse = (Boolean) tempRow.get("FIRSTRESPONSE");
                isAssignTechIfApproved = (Boolean) tempRow.get("ASSIGNTECHIFAPPROVED");
                selectedApproversMap = MSPServiceCatalogUtil.getInstance()
                        .getSelectedApproversForServiceTemplate(templateId.toString(), String.valueOf(accounts.get(i)));
                stageApproval = new HashMap();
                // Stages 1 to 5 are looked up by Long key, and only stages that have a list are
                // added. For example, approvers stored under key 2L become the entry
                // "Stage2Approval".
                for (Long j = (long) 1; j <= 5; j++) {
                    List<String> selApprList = (List) selectedApproversMap.get(j);
                    if (selApprList != null) {
                        stageApproval.put("Stage" + j + "Approval", (selApprList.toArray(new String[0])));
                    }
                }
            }
            // The approvers configured for the source template and this account supply the
            // approval-level display names that are copied along with the settings.
            DataObject templateConfiguredApprsDO = DataAccessUtil.getInstance()
                    .get(MSPRequestMLAUtil.getInstance().getTempConfiguredApproverSQ(templateId, (Long) accounts.get(i)));
            HashMap<Integer, String> levelNames = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId,
                    templateConfiguredApprsDO);

            // Account ids are passed as strings, and the null default-workflow entry becomes "0".
            MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(accounts.get(i) != null ? accounts.get(i).toString() : "0",
                    copyTemplateId.toString(), slaId, isAutoApproval, isAllShouldApprove, isFirstResponse, isAssignTechIfApproved,
                    stageApproval, levelNames);
        }
    }

    /**
     * Takes the field list from the base class and marks the SITEID field mandatory. It returns
     * the same list object with every other field unchanged.
     */
    @Override
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode,
                                              DataObject woPersonality, boolean isArchiveMode) throws Exception {
        ArrayList fields = super.getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode);
        int fieldsSize = fields.size();
        for (int i = 0; i < fieldsSize; i++) {
            FieldDetail field = (FieldDetail) fields.get(i);
            if ("SITEID".equals(field.getName())) {
                field.setMandatory(true);
            }
        }
        return fields;
    }

    /**
     * Only for requesters, it left-joins AccountSiteMapping on the department's site and restricts
     * ACCOUNTID to the requester's account or the MSP organization. Other users get the base query
     * unchanged; getAccountApprovers(Long[]) adds its own account filter for them. It relies on
     * the base query already carrying criteria.
     */
    @Override
    public SelectQuery getServiceApproverSQL() throws Exception {
        SelectQuery sq = super.getServiceApproverSQL();
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        if (UserAdminUtil.getInstance().isRequester(userId)) {
            Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
            Long[] accountIds = {userAccount, mspAccountId};
            sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
            Criteria mspCriteria = sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
            sq.setCriteria(mspCriteria);
        }
        return sq;
    }

    public LinkedHashMap<String, Map<String, String>> getServiceApproverDetails() throws Exception {
        // Uses the account held in MSPThreadLocal when one is set; otherwise it falls back to the
        // MSP organization.
        Long accountId = MSPThreadLocal.get().isEmpty() ? null : MSPThreadLocal.getAccountId();
        Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
        if (accountId == null) {
            accountId = mspAccountId;
        }
        // When the fallback has made accountId the same object as mspAccountId, only that one id
        // is queried. Otherwise both the account and the MSP organization are queried.
        Long[] accArray = mspAccountId != accountId ? new Long[]{accountId, mspAccountId} : new Long[]{accountId};
        return getAccountApprovers(accArray);
    }

    /**
     * Reshapes the approver map into a two-element array: first {"users":[...]}, then
     * {"org_roles":[...]}. Each user carries id, name and email_id; each role carries id and name.
     */
    public JSONArray getAccountApprovers(Long accountId) throws Exception {

        Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
        Long[] accArray = mspAccountId != accountId ? new Long[]{accountId, mspAccountId} : new Long[]{accountId};
        Map serviceApproverList = getAccountApprovers(accArray);
        Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
        JSONArray roles = new JSONArray();
        JSONArray users = new JSONArray();
        JSONObject optionJSON = new JSONObject();
        JSONArray optionsJSONArr = new JSONArray();
        for (Map.Entry<String, HashMap> entry : entrySet) {
            optionJSON = new JSONObject();
            String id = entry.getKey();
            //Role object
            int index = id.indexOf("_orgRoleId");
            //if the id contains _orgRoleId then its a role
            if (index != -1) {
                // Strips the suffix from role keys, so "15_orgRoleId" becomes the id "15".
                id = id.substring(0, index);
                optionJSON.put("id", id);
                optionJSON.put("name", (String) entry.getValue().get("NAME"));
                roles.put(optionJSON);
            } else {
                //User object
                optionJSON.put("id", entry.getKey());
                optionJSON.put("name", (String) entry.getValue().get("NAME"));
                String email = (String) entry.getValue().get("EMAIL");
                // The first bracket of the details is the email only when the user has one; else
                // it is the department.
                if(entry.getValue().containsKey("EMAILID")) {
                    int openBracket = email.indexOf("[");
                    int closeBracket = email.indexOf("]");
                    email = email.substring(openBracket + 1, closeBracket);
                } else {
                    email = "";
                }
                optionJSON.put("email_id", email);
                users.put(optionJSON);

            }
        }
        JSONObject rolesOption = new JSONObject();
        JSONObject usersOption = new JSONObject();
        rolesOption.put("org_roles", roles);
        usersOption.put("users", users);
        optionsJSONArr.put(usersOption);
        optionsJSONArr.put(rolesOption);

        return optionsJSONArr;
    }

    /**
     * Returns an ordered map in which org roles come first, keyed "<roleId>_orgRoleId", followed
     * by approver users keyed by user id. Account-manager and point-of-contact roles are left out.
     * Any exception is printed, and whatever was collected up to that point is returned.
     */
    public LinkedHashMap<String, Map<String, String>> getAccountApprovers(Long[] accArray) throws Exception {
        RoleUtils roleUtil = RoleUtils.getInstance();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        LinkedHashMap<String, Map<String, String>> approversList = new LinkedHashMap<String, Map<String, String>>();
        DataSet serviceApprsDs = null;
        try {
            Long requesterId = sdUtil.getUserId();

            DataObject orgRolesDO = getOrgRoles();
            ArrayList accMgrPocRoleIds = new ArrayList();
            accMgrPocRoleIds.add(MSPDeskUtil.getInstance().getAccountManagersRoleId());
            accMgrPocRoleIds.add(MSPDeskUtil.getInstance().getPointOfContactRoleId());
            Criteria orgRolesCriteria = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), accMgrPocRoleIds.toArray(),
                    QueryConstants.NOT_IN);
            Iterator<Row> orgRoleItr = orgRolesDO.getRows("OrgRoles", orgRolesCriteria);
            while (orgRoleItr.hasNext()) {
                Row orgRoleRow = orgRoleItr.next();
                Long roleId = (Long) orgRoleRow.get("ORGROLEID");
                String roleName = (String) orgRoleRow.get("ORGROLENAME");
                String roleDetails = "";

                if ("Requester".equalsIgnoreCase(sdUtil.getUserType())) {
                    String associatedEntity = (String) orgRoleRow.get("ASSOCIATEDENTITY");
                    List<Map<String, Object>> orgRoleUsers = roleUtil.getAssociatedUsers(roleId, roleName, associatedEntity, requesterId);
                    if (orgRoleUsers != null) {
                        for (Map<String, Object> userDetails : orgRoleUsers) {
                            String userName = (String) userDetails.get("FIRST_NAME");
                            String email = (String) userDetails.get("EMAILID");
                            String deptName = (String) userDetails.get("DEPTNAME");
                            roleDetails = " [" + userName + "]";
                            if (email != null && !"".equals(email)) {
                                roleDetails += " [" + email + "]";
                            }
                            if (deptName != null) {
                                roleDetails += " [" + deptName + "]";
                            }
                        }
                    }
                }
                // For non-requesters, EMAIL stays an empty string.
                Map<String, String> role = new HashMap<String, String>(2);
                role.put("NAME", roleName);
                role.put("EMAIL", roleDetails);
                approversList.put(roleId + "_orgRoleId", role);

            }
            SelectQuery sq = getServiceApproverSQL();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // For requesters, getServiceApproverSQL has already limited accounts to their own and
            // the MSP organization, so accArray is applied only for other users.
            if (!UserAdminUtil.getInstance().isRequester(userId)) {
                sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
                Criteria mspCriteria = sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accArray, QueryConstants.IN));
                sq.setCriteria(mspCriteria);
                }

            LinkedHashMap tempHashMap = null;
            LOGGER.log(Level.INFO, "Database Connection is requested : getAccountApprovers ");
            // SDQueryExecutor runs the query and hands its DataSet to this transformer, whose map
            // becomes the result.
            tempHashMap = SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap>() {
                @Override
                public LinkedHashMap transform(DataSet serviceApprsDs) throws SQLException {
                    LinkedHashMap<String, Map<String, String>> tempApproversList = new LinkedHashMap<String, Map<String, String>>();
                    while (serviceApprsDs.next()) {
                        Long approverUserId = serviceApprsDs.getAsLong("USER_ID");
                        String userName = (String) serviceApprsDs.getValue("FIRST_NAME");
                        String email = (String) serviceApprsDs.getValue("EMAILID");
                        String deptName = (String) serviceApprsDs.getValue("DEPTNAME");
                        String details = "";
                        Map<String, String> approver = new HashMap<String, String>(2);
                        // EMAILID is stored only for a non-empty email; getAccountApprovers(Long)
                        // relies on this to decide whether EMAIL starts with an address.
                        if (email != null && !"".equals(email)) {
                            details = " [" + email + "]";
                            approver.put("EMAILID", email);
                        }
                        if (deptName != null) {
                            details += " [" + deptName + "]";
                        }
                        approver.put("NAME", userName);
                        approver.put("EMAIL", details);
                        // Entries are keyed by user id, so repeated rows for the same user (for
                        // instance through several site mappings) collapse into one entry holding
                        // the last row's details.
                        tempApproversList.put(approverUserId.toString(), approver);
                    }
                    return tempApproversList;
                }
            });
            // Added after the roles, so roles keep the leading positions. User keys lack the
            // "_orgRoleId" suffix and cannot collide with role keys.
            approversList.putAll(tempHashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return approversList;
    }

    /**
     * Requesters are looked up under their own account. Everyone else uses account 0, which goes
     * straight to the base implementation.
     */
    @Override
    public List<String> getApproversForService(Long serviceID, int stageId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Long accountId = 0L;
        if (UserAdminUtil.getInstance().isRequester(userId)) {
            accountId = AccountUtil.getInstance().getRequesterAccount(userId);
        }
        return getApproversForService(serviceID, stageId, accountId.toString());
    }

    /**
     * Returns the approvers stored for this account and stage. It falls back to the base lookup
     * when accID is "0", when the account has no mapping, or when the stage has no list.
     */
    public List<String> getApproversForService(Long serviceID, int stageId, String accID) throws Exception {
        if (!"0".equals(accID)) {
            List<String> approversForService = new ArrayList(5);
                ServiceDeskUtil.getInstance().getUserId();
                HashMap serviceApprs = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), accID);
                if (serviceApprs != null) {
                    // The map is keyed by Long stage number, so the int stage is widened before
                    // lookup, and the stored value must be an ArrayList for the cast to succeed.
                    approversForService = (ArrayList) serviceApprs.get((long) stageId);
                    if (approversForService != null) {
                        return approversForService;
                    }
                }
        }
        return super.getApproversForService(serviceID, stageId);
    }

    /**
     * Applies no explicit account, template or association filter. The account still falls back to
     * AccountThreadLocal.
     */
    public DataObject getServiceTemplateSLAAssociationsForMSP(Long userId) throws Exception {
        return this.getServiceTemplateSLAAssociationsForMSP(userId, null, null, null);
    }

    /**
     * Criteria are combined in this order: the user's accounts, narrowed to one account when a
     * non-zero account is known, OR rows with no account. That result is then ANDed with the
     * association and template filters. The whole is added to any criteria the cached base query
     * already has.
     */
    public DataObject getServiceTemplateSLAAssociationsForMSP(Long userId, Long accountId, Long templateId, Long associationId) throws Exception {
        SelectQuery query = MSPRequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociationsSQL();
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
        if (accountId == null) {
            accountId = AccountThreadLocal.getAccountId();
        }
        Criteria slaAssCrit = new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ACCOUNTID"), userAccounts.toArray(),
                QueryConstants.IN);
        if (accountId != null && accountId != 0) {
            slaAssCrit = slaAssCrit
                    .and(new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        }
        // The OR covers everything built so far, so associations without an account mapping match
        // regardless of the user's accounts.
        slaAssCrit = slaAssCrit.or(new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ACCOUNTID"), null, QueryConstants.EQUAL));

        if (associationId != null) {
            slaAssCrit = slaAssCrit.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), associationId, QueryConstants.EQUAL));
        }
        if (templateId != null) {
            Criteria templateCriteria = new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), templateId, QueryConstants.EQUAL);
            if (associationId != null) {
                // Only when a specific association is checked do template-less associations also
                // match alongside the given template.
                templateCriteria = templateCriteria.or(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "TEMPLATE"), null, QueryConstants.EQUAL));
            }
            slaAssCrit = slaAssCrit.and(templateCriteria);
        }

        // The base query may carry no criteria, in which case the SLA criteria become the whole
        // filter.
        Criteria crit = query.getCriteria();
        if (crit == null) {
            crit = slaAssCrit;
        } else {
            crit = crit.and(slaAssCrit);
        }
        query.setCriteria(crit);

        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * Derives the account from the site. Returns true when the filtered query yields any
     * SC_TemplateSLAAssociation row for the given association, template and requester.
     */
    public boolean validateRequestSLAAssociation(Long associationId, Long templateId, Long requesterId, Long siteId) throws Exception {
        Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
        DataObject assocObj = getServiceTemplateSLAAssociationsForMSP(requesterId, accountId, templateId, associationId);
        if (assocObj.containsTable("SC_TemplateSLAAssociation")) {
            return true;
        }

        return false;
    }

    public List<Long> filterReqAccUgs(Long userId, List<Long> assnUserGroups) throws Exception {
        //FOR REQUESTER ONLY  - FILTER  USERGROUPS BASED ON REQUESTER'S ACCOUNT
        Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
        // Keys of the returned map are read through toString and parsed as Long group ids.
        Map accountuserGrpsMap = MSPUserGroupUtil.getInstance().getUsergroupsForAccounts(new Long[]{userAccount});
        List<Long> accountuserGrps = new ArrayList<Long>();
        for (Iterator iter = accountuserGrpsMap.keySet().iterator(); iter.hasNext(); ) {
            Long userGroupId = Long.valueOf(iter.next().toString());
            accountuserGrps.add(userGroupId);
        }
        // Changes the caller's list in place, keeping only groups that belong to the requester's
        // account, and returns that same list. The list must therefore be modifiable.
        assnUserGroups.retainAll(accountuserGrps);
        return assnUserGroups;
    }

    /**
     * Collects the ids of the SLA associations visible to the user for this template and adds an
     * ID IN (...) condition to the given criteria.
     */
    public Criteria modifySLAAllowedValueCriteriaForServiceRequestTemplate(Criteria cri, Long userId, Long templateId) throws Exception {
        DataObject dob = getServiceTemplateSLAAssociationsForMSP(userId, null, templateId, null);
        ArrayList<Long> accountFilteredAssociationIds = new ArrayList<Long>();
        Row row = null;
        for (Iterator iter = dob.getRows("SC_TemplateSLAAssociation"); iter.hasNext(); ) {
            row = (Row) iter.next();
            accountFilteredAssociationIds.add((Long) row.get("ID"));
        }
        cri = cri.and(new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), accountFilteredAssociationIds.toArray(), QueryConstants.IN));
        return cri;
    }
}
