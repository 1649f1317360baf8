// Stand-in for the SAML library: the settings of one identity provider, a row of SAMLIDP.
package com.adventnet.authentication.saml.settings;

import com.adventnet.persistence.Row;

public class SamlSettings {

	private final Long id;
	private final String entityId, loginUrl;

	public SamlSettings(Row idp) {
		id = (Long) idp.get("ID");
		entityId = (String) idp.get("ENTITYID");
		loginUrl = (String) idp.get("LOGINURL");
	}

	public Long getId() {
		return id;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getLoginUrl() {
		return loginUrl;
	}
}
