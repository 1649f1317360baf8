-- The smallest fresh install: the MSP organisation, its default site, an administrator, a guest, the roles.
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'MSP Organization'), (2, 'Default Site');
INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, IS_MSP_ORG, ISACTIVE) VALUES (1, 'MSP Organization', TRUE, TRUE);
INSERT INTO SiteDefinition (SITEID, ISDEFAULT) VALUES (2, TRUE);
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (1, 2);

INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (4, 'administrator'), (5, 'guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, PASSWORD) VALUES (4, 4, 'administrator', 'admin'), (5, 5, 'guest', 'guest');
INSERT INTO SDUser (USERID, STATUS, EMAILID) VALUES (1, 'ACTIVE', NULL), (4, 'ACTIVE', 'administrator@localhost'), (5, 'ACTIVE', 'guest@localhost');
INSERT INTO HelpDeskCrew (TECHNICIANID) VALUES (4);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin'), (2, 'ViewAccounts'), (3, 'ViewAccountInfo'), (4, 'SDAccountManager'),
	(5, 'SDAccountAdmin'), (6, 'SDSiteAdmin'), (7, 'SDPointOfContact'), (8, 'SDGuest'), (9, 'ModifyRequests');
INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (4, 1), (5, 8);
INSERT INTO HelpDeskDetails (HELPDESKID, NAME, PORTALSHORTNAME) VALUES (1, 'IT Helpdesk', 'itdesk');
INSERT INTO PortalAccounts (HELPDESKID, ACCOUNTID) VALUES (1, 1);
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Product', 'BuildNumber', '14500');
