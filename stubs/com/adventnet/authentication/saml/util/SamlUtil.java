// Stand-in for the SAML library over the SAMLSP / SAMLIDP tables. The identity provider is a sign-in
// service that is not rebuilt: assertions are read from the response XML and checked for issuer and
// audience; their signature is not verified.
package com.adventnet.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SamlUtil {

	/** The service provider of a SAMLSP row: its entityId. */
	public static Properties getSPSettings(DataObject samlspDO) {
		Row sp = samlspDO.getFirstRow("SAMLSP");
		Properties props = new Properties();
		props.setProperty("entityId", (String) sp.get("ENTITYID"));
		return props;
	}

	public static SamlSettings getSamlSettings(DataObject samlidpDO) {
		return samlidpDO.containsTable("SAMLIDP") ? new SamlSettings(samlidpDO.getFirstRow("SAMLIDP")) : null;
	}

	/** Whether SAML sign-in is on for the installation. */
	public static boolean isSamlEnabled() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "SAML"));
	}

	public static void setSamlEnabled(boolean enabled) throws Exception {
		GlobalConfigUtil.getInstance().setGlobalConfigValue("Enabled", "SAML", String.valueOf(enabled));
	}

	/**
	 * Reads a base64 SAML response issued by the identity provider for the service provider:
	 * nameId and the optional "domain" attribute. Fails when issuer or audience differ.
	 */
	public static Properties readAssertion(String samlResponse, SamlSettings idp, Properties sp) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(samlResponse)));
		if (idp == null || !idp.getEntityId().equals(text(doc, "Issuer")) || !sp.getProperty("entityId").equals(text(doc, "Audience"))) {
			throw new SecurityException("SAML response not meant for this service provider");
		}
		Properties assertion = new Properties();
		assertion.setProperty("nameId", text(doc, "NameID"));
		NodeList attrs = doc.getElementsByTagNameNS("*", "Attribute");
		for (int i = 0; i < attrs.getLength(); i++) {
			Element attr = (Element) attrs.item(i);
			if ("domain".equals(attr.getAttribute("Name"))) {
				assertion.setProperty("domain", attr.getTextContent().trim());
			}
		}
		return assertion;
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagNameNS("*", tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
