/*
 * Validates the criteria of a CI update request held in a DOM document, throwing SDPAPIException
 * code 3020 unless both an account and a site parameter appear. It walks each "criterias" element,
 * then each child criterion except "reloperator", then each "parameter" element, then its "name"
 * children. The first child node value of each name is compared, ignoring case, with the account
 * and site labels from the supplied resource bundle. getInstance returns a fresh executor, so no
 * state is shared between calls.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSPCIExecutor extends CIExecutor{
    
     /**
      * A new object is built on every call; nothing is cached.
      */
     public static MSPCIExecutor getInstance() {
        
        return new MSPCIExecutor();
    }
      /**
     * This method is to validate site and account
     * @param doc
     */
    public void checkForAccountSite(Document doc, APIResourceBundle bnd) throws Exception{
        // Both flags accumulate across every criterion, so the account and site names may come
        // from different criteria elements.
        boolean isAccountPresent = false;
        boolean isSiteAvailable = false;
        // A null document returns without any check or exception.
        if(doc != null){
           NodeList nlist = doc.getElementsByTagName("criterias");
           int k,l;
              NodeList cri, crisList, fields;
              String criName;
              String fieldTagName;
              // "#text" is the DOM node name of text nodes, so whitespace between elements is
              // skipped.
              String emptyText = "#text";
              String nameText =  "name";
              String fieldName = null;
              Node cris, field;
              String fieldTag = "parameter";
              String operator;
              int criteriaLength, criteriasLength, crisLength;
              criteriasLength = nlist.getLength();
              for(int i=0;i<criteriasLength;i++){
                  cris = nlist.item(i);
                  crisList = cris.getChildNodes();
                  criteriaLength = crisList.getLength();
                  for(int j=0;j<criteriaLength;j++){
                      if(crisList != null){
                          cri= crisList.item(j).getChildNodes();
                          criName = crisList.item(j).getNodeName();
                          // Relational-operator children such as AND/OR carry no parameters and
                          // are skipped; the comparison ignores case.
                          if(!"reloperator".equals(criName.toLowerCase())){
                              operator=null;
                              crisLength = cri.getLength();
                              for(k=0;k<crisLength;k++){
                                  if(cri != null){
                                      field =cri.item(k);
                                      if(field!= null){
                                          if(!emptyText.equals(field.getNodeName())){
                                              fieldTagName = cri.item(k).getNodeName();
                                              if(fieldTag.equals(fieldTagName.toLowerCase())){
                                                  fields = cri.item(k).getChildNodes();
                                                  int fieldLength =  fields.getLength();
                                                  // Reset for every parameter so a name from an
                                                  // earlier parameter does not carry over.
                                                  fieldName = null;
                                                  for(l=0;l<fieldLength;l++){
                                                      if(nameText.equals(fields.item(l).getNodeName())){
                                                          // A name element with no child node has no text and
                                                          // is ignored rather than read.
                                                          if(fields.item(l).getChildNodes().item(0) != null){
                                                               fieldName = fields.item(l).getChildNodes().item(0).getNodeValue();
                                                               // Example: if one parameter's name matches the
                                                               // bundle's account label and another's matches its
                                                               // site label, both flags become true and no
                                                               // exception is thrown; a single match still fails.
                                                               if (fieldName.equalsIgnoreCase(bnd.getString("sdp.msp.common.account"))) {
                                                                   isAccountPresent = true;
                                                               }
                                                               if(fieldName.equalsIgnoreCase(bnd.getString("sdp.inventory.workstation.listview.site"))){
                                                                   isSiteAvailable = true;
                                                               }
                                                          }
                                                      }
                                                  }
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }

            // Either label missing is enough to reject the whole document.
            if (!isAccountPresent || !isSiteAvailable) {
                throw new SDPAPIException("Account and site are mandatory to update CI", 3020);
            }
        }
    }    
}
