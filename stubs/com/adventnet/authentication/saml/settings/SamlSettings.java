// Stand-in for the SAML library: the settings of one identity provider, a row of SAMLIDP.
package com.adventnet.authentication.saml.settings;

import com.adventnet.persistence.Row;

public class SamlSettings {

	private final String entityId;

	public SamlSettings(Row idp) {
		entityId = (String) idp.get("ENTITYID");
	}

	public String getEntityId() {
		return entityId;
	}
}
