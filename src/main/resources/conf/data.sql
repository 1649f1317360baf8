-- The smallest fresh install: the MSP organisation, its default site, an administrator, a guest, the roles.
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'MSP Organization'), (2, 'Default Site');
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, IS_MSP_ORG, ISACTIVE) VALUES (1, 'MSP Organization', TRUE, TRUE);
INSERT INTO SiteDefinition (SITEID, ISDEFAULT) VALUES (2, TRUE);
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (1, 2);

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (4, 'administrator'), (5, 'guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD) VALUES (4, 4, 'administrator', 'admin'), (5, 5, 'guest', 'guest');
INSERT INTO SDUser (USERID, STATUS, EMAILID, TYPEID) VALUES (1, 'ACTIVE', NULL, 1), (4, 'ACTIVE', 'administrator@localhost', 1), (5, 'ACTIVE', 'guest@localhost', 1);
INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (4);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'ViewAccounts'), (3, 'ViewAccountInfo'), (4, 'SDAccountManager'),
	(5, 'SDAccountAdmin'), (6, 'SDSiteAdmin'), (7, 'SDPointOfContact'), (8, 'SDGuest'), (9, 'ModifyRequests');
-- Roles that scope what a technician sees (requests of their own, their queues, their accounts, their sites).
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (141, 'ViewScopedReq'), (142, 'ViewQueueReq'), (143, 'ViewAssociatedAccountData'), (144, 'ViewAssociatedSiteData');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (4, 1), (4, 2), (5, 8);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (5, 1);
INSERT INTO HelpDeskDetails (ID, NAME, PORTALSHORTNAME) VALUES (1, 'IT Helpdesk', 'itdesk');
INSERT INTO PortalAccounts (HELPDESKID, ACCOUNTID) VALUES (1, 1);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Product', 'BuildNumber', '14500');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MSP', 'MSPReservedLoginURLs', '["sdpmsp","admin","api","servlet","login"]'),
	('MSP', 'AccountFieldsForAPI', 'description,inactive');
INSERT INTO UserGroups (ID, NAME) VALUES (3, 'MSP Organization - All Users');
INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID, USERGROUPNAME, ISSUPERGROUP) VALUES (3, 1, 'MSP Organization - All Users', TRUE);
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, MODULE, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
	(10, 'request', 'ReqCreatedNotification', 'Request created: $Title', 'Your request $RequestId has been received.');
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (10, NULL);
INSERT INTO SDUserType (TYPEID, NAME) VALUES (1, 'OrganizationUser'), (2, 'PortalUser');
INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, DESCRIPTION, ASSOCIATEDENTITY) VALUES (1, '$POINT_OF_CONTACT$', 'Point of contact of the account', 'account'),
	(2, '$ACCOUNT_MANAGERS$', 'Account managers of the account', 'account');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (61, 'SDAuth'), (62, 'ViewWorkLog'), (63, 'ViewReports');
INSERT INTO CustomReport_Folder (FOLDER_ID, FOLDER_NAME) VALUES (1, 'sdp.folder.public'), (2, 'sdp.folder.asset'), (3, 'sdp.folder.survey'),
	(4, 'ola.reports.folder'), (5, 'sdp.folder.timeAnalysis'), (6, 'sdp.report.folder.sgt'), (7, 'sdp.folder.task');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Notification', 'Approval_Tech_Notification', 'true');
INSERT INTO ProjectRoles (ROLEID, NAME) VALUES (1, 'Project Administrator'), (2, 'Project Member');
INSERT INTO ProjectRolePermissions (ROLEID, PERMISSION) VALUES (1, 'ViewAllProjects'), (1, 'EditProject'), (1, 'DeleteProject');
INSERT INTO UserDefaultProjectRole (USERID, ROLEID) VALUES (4, 1);
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'Workstation'), (2, 'Consumable'), (3, 'Software');
INSERT INTO MSPModule (MODULEID, MODULENAME) VALUES (1, 'Solution'), (2, 'Announcement');
INSERT INTO KB_TopicGroup (TOPICGROUPID, NAME) VALUES (-1, 'Default group');
-- The endpoint-management server (the stand-in servlet of web.xml under jetty:run); the API key is encrypted with the default crypt tag.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DesktopCentral', 'ServerURL', 'http://localhost:8080/endpointserver'),
	('DesktopCentral', 'ApiKey', 'flkFSgAzGEVdacym0wnIK9kaSOx0fHqzlttImlD/xvZCikE0HmF/ZWm0');
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, MODULE, NOTIFICATIONTYPE, SUBJECT, CONTENT) VALUES
	(90, 'Project', 'ProjectAdded', 'Project added: $Title', 'The project $Title ($ProjectId) of $AccountName has been added.'),
	(91, 'Task', 'TaskAdded', 'Task assigned: $Title', 'The task $Title ($TaskId) of $AccountName is yours.'),
	(92, 'Comment', 'CommentAdded', 'New comment by $CommentedBy', '$Comment ($AccountName)');
-- Contracts: their statuses and the roles that view and modify them.
INSERT INTO ContractStatus (STATUSID, STATUSNAME) VALUES (1, 'Active'), (2, 'Expired');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (51, 'ViewContracts'), (52, 'ModifyContracts');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (121, 'ViewPurchase'), (122, 'ModifyPurchase');
