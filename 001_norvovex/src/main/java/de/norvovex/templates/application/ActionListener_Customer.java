/*
 * Reacts to lifecycle events fired on a customer document and picks the work by the action command
 * string. On creation it seeds Country, Language and Currency from the Projectile config and
 * stamps DateCreation. Before an update it reloads the stored copy and restamps DateCreation when
 * the comparison flags a field. After an update it passes every contact linked to the customer to
 * the Notes export. Validity checking merges the framework validator's result with the document's
 * own validity, then applies a uniqueness query and several category-dependent required-field
 * rules, and stores any failure on the document.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Customer implements ExtendedActionListener {

   /**
    * The event source must be the customer Document. Each command is matched with equals, so an
    * unknown command falls through with no effect; AfterInsert and BeforeDelete are matched but do
    * nothing.
    */
   public void actionPerformed(ActionEvent e) throws Exception {
      Document customer = (Document)e.getSource();

      if(e.getActionCommand().equals("AfterCreate")) {
         Application application = customer.getApplication();
         Projectile projectile = (Projectile)application.getData("Projectile");
         Document config = projectile.getConfig();
         Value country;
         Value language;
         DocumentLink currency;
 
         // All defaults, DateCreation included, are applied only when a config document exists.
         // Country, Language and Currency are each copied only when the config holds a non-null
         // value for them, so otherwise the customer keeps what it already had.
         if(config != null) {
            country = config.getValue("Country");
            if(country != null) {
               customer.setValue("Country", country);
            }
            
            language = config.getValue("Language");
            if(language != null) {
               customer.setValue("Language", language);
            }
            
            currency = config.documentLinkValue("Currency");
            if(currency != null) {
               customer.setValue("Currency", currency);
            }
            
            // DateCreation is stamped only when the customer template defines that field.
            if(customer.hasValue("DateCreation")) {
               customer.setValue("DateCreation", new DateTime());
            }
         }   
      } else if(e.getActionCommand().equals("ValidityChecking")) {
         valid(customer);
         
      } else if(e.getActionCommand().equals("AcceptChange")) {
         acceptChange(customer);
         
      } else if(e.getActionCommand().equals("AfterInsert")) {
      } else if(e.getActionCommand().equals("AfterUpdate")) {
         Application application = customer.getApplication();
         Projectile projectile = (Projectile)application.getData("Projectile");
         
         // Contacts are queried with access control off and SQL_LoadAll set. Every contact whose
         // Customer link points at this customer is therefore exported, not only those the current
         // user may see; with no matching contact the loop does not run.
         if(projectile.useNotesExport()) {
            Query contacts = new Query();
            contacts.setAccessControl(false);
            contacts.setDocumentType("Contact");
            contacts.setSpecialProperty("SQL_LoadAll", new Value(true));
            contacts.add(Query.exp("Customer", "=", new Value(new DocumentLink(customer))));
            CollectionDocument allContacts = application.performQuery(contacts);
            for(int i = 0; i < allContacts.getDocumentCount(); i++)
               NotesExport.appendContactEvents(0, allContacts.getDocument(i), customer);
         }
      } else if(e.getActionCommand().equals("BeforeDelete")) {
      } else if(e.getActionCommand().equals("BeforeUpdate")) {
         Application application = customer.getApplication();
         
         // BeforeUpdate acts only on customers whose template has DateCreation and whose state is
         // not 0; otherwise no stored copy is loaded.
         if(customer.hasValue("DateCreation")) {
            boolean fieldModified = false;
   
            if(customer.getState() != 0) {
               Document original = null;
               // A fresh DocumentImpl is cloned from the customer and then reloaded, so original
               // holds the stored values while customer still holds the edited ones.
               original = new DocumentImpl(customer);
               try {
                  original.cloneFrom(customer, true, false);
                  original.reload();
      
                  String fieldName = "";
                  Value customerValue = null;
                  Value originalValue = null;
                  // Fields are enumerated from the reloaded copy and looked up by name on the
                  // customer. fieldModified becomes true as soon as compareTo with mode 1 returns
                  // true for any field, and it stays true for the rest of the loop.
                  for(int fieldIndex = 0; fieldIndex < original.size(); fieldIndex++) {
                     fieldName = original.getName(fieldIndex);
                     originalValue = original.getValue(fieldName);
                     customerValue = customer.getValue(fieldName);
                     if(originalValue.compareTo((byte)1, customerValue)) {
                        fieldModified = true;
                     }
                  }
      
                  // If any field was flagged, DateCreation is overwritten with the current time
                  // while the update is still pending.
                  if(fieldModified) {
                     customer.setValue("DateCreation", new DateTime());
                  }
               } catch(DatastoreException ex) {
                  application.handleException(ex);
               }
            }
         }
      }
   }
   
   /**
    * Returns false and stores the combined validity on the customer when any check fails. Each
    * custom check below fires only while validity is still null, so at most one custom error is
    * recorded. None is added when the validator or the document already reported a problem.
    */
   protected boolean valid(Document customer) {
      Application application = customer.getApplication();
      DocumentValidator validator = new DocumentValidator();
      DocumentValidity validity = validator.validate(customer);
      
      // acceptChange runs before getValidity is read, so any validity it set on the document is
      // picked up by the merge.
      acceptChange(customer);
      if(validity == null)
         validity = customer.getValidity();
      else
         validity.add(customer.getValidity());
      
      /** Check, whether the field "Special" contains a value, which is already in use
      *   by any other customer 
      */
      Value special = customer.getValue("Special");
      // The uniqueness check is skipped when Special is missing, null or only whitespace; for
      // example "  " trims to empty and is never queried.
      if(special != null && !special.isNull() && !special.stringValue().trim().equals("")) {
         Value key = customer.getValue("ContactNumber");
         Query query = new Query();
         
         query.setDocumentType("Customer");
         // The query pairs Special, with expression code 0, against the entered value and
         // ContactNumber, with code 1, against this customer's ContactNumber. Any hit marks
         // Special invalid.
         query.addQueryExpression(new QueryExpression("Special", (byte)0, special));
         query.addQueryExpression(new QueryExpression("ContactNumber", (byte)1, key));
         
         CollectionDocument result = application.performQuery(query);
         
         if(result.getDocumentCount() > 0) {
            if(validity == null) {
               validity = new DocumentValidity(application, (byte)2, null);
               validity.invalidateField("Special", (byte)2, "The chosen value of this field has already been used in another customer document");
            }
         }
      }
      
      // The required-field rules read the Projectile customization document, not getConfig as
      // AfterCreate does. Without a customization, none of the four config-driven rules applies.
      Projectile projectile = (Projectile)application.getData("Projectile");
      Document config = projectile.getCustomization("Projectile");
      // When CustomerNumberNotNull is present and true, a contact of category Customer whose
      // CustomerNumber is null fails.
      if(
         config != null &&
         config.hasValue("CustomerNumberNotNull") &&
         config.booleanValue("CustomerNumberNotNull") &&
         customer.getValue("CustomerNumber") != null &&
         customer.getValue("CustomerNumber").isNull() &&
         !customer.getValue("Category").isNull() &&
         customer.stringValue("Category").equals("Customer") &&
         validity == null
      ) {
         // The message joins the Error caption text, a space and the Document caption of the field
         // name; both parts come from getCaption lookups.
         String message = 
            new StringBuffer().append(application.getCaption("Error", "Contact of the category \"Customer\" requires an entry in field")).append(" ").append(application.getCaption("Document", "CustomerNumber")).toString();
         validity = new DocumentValidity(application, (byte)2, null);
         validity.invalidateField("CustomerNumber", (byte)2, message);
      }
      
      // The same rule for category Supplier, driven by CustomerNumberNotNullSupplier.
      if(
         config != null &&
         config.hasValue("CustomerNumberNotNullSupplier") &&
         config.booleanValue("CustomerNumberNotNullSupplier") &&
         customer.getValue("CustomerNumber") != null &&
         customer.getValue("CustomerNumber").isNull() &&
         !customer.getValue("Category").isNull() &&
         customer.stringValue("Category").equals("Supplier") &&
         validity == null
      ) {
         String message = 
               new StringBuffer().append(application.getCaption("Error", "Contact of the category \"Supplier\" requires an entry in field")).append(" ").append(application.getCaption("Document", "CustomerNumber")).toString();
            validity = new DocumentValidity(application, (byte)2, null);
            validity.invalidateField("CustomerNumber", (byte)2, message);
      }
         
      // Requires Special for category Customer when CustomerSpecialNotNull is true.
      if(
         config != null &&
         config.hasValue("CustomerSpecialNotNull") &&
         config.booleanValue("CustomerSpecialNotNull") &&
         customer.getValue("Special") != null &&
         customer.getValue("Special").isNull() &&
         !customer.getValue("Category").isNull() &&
         customer.stringValue("Category").equals("Customer") &&
         validity == null
      ) {
         String message = 
            new StringBuffer().append(application.getCaption("Error", "Contact of the category \"Customer\" requires an entry in field")).append(" ").append(application.getCaption("Document", "Special")).toString();
         validity = new DocumentValidity(application, (byte)2, null);
         validity.invalidateField("Special", (byte)2, message);
      }
      
      // DatevCustomerNumberNotNull covers Customer and Supplier at once. If an earlier rule
      // already failed, validity is non-null and this rule is skipped.
      if(
         config != null &&
         config.hasValue("DatevCustomerNumberNotNull") &&
         config.booleanValue("DatevCustomerNumberNotNull") &&
         customer.getValue("CustomerNumber") != null &&
         customer.getValue("CustomerNumber").isNull() &&
         !customer.getValue("Category").isNull() &&
         (
            customer.stringValue("Category").equals("Customer") ||
            customer.stringValue("Category").equals("Supplier")
         ) &&
         validity == null
      ) {
         String message = 
            new StringBuffer().append(application.getCaption("Error", "Contacts of the category \"Customer\" or \"Supplier\" require an entry in field")).append(" ").append(application.getCaption("Document", "CustomerNumber")).toString();
         validity = new DocumentValidity(application, (byte)2, null);
         validity.invalidateField("CustomerNumber", (byte)2, message);
      }
         
      // This rule does not depend on the config. A contact flagged Subcontractor fails unless its
      // Category is Supplier; for example, Category Customer with Subcontractor true marks
      // Subcontractor invalid.
      if(
         customer.hasValue("Subcontractor") &&
         !customer.getValue("Subcontractor").isNull() &&
         customer.booleanValue("Subcontractor") &&
         !customer.getValue("Category").isNull() &&
         !customer.stringValue("Category").equals("Supplier") &&
         validity == null
      ) {
         String message = 
            new StringBuffer().append(application.getCaption("Error", "Contact which is not of the category \"Supplier\" can't have an entry in field")).append(" ").append(application.getCaption("Document", "Subcontractor")).toString();
         validity = new DocumentValidity(application, (byte)2, null);
         validity.invalidateField("Subcontractor", (byte)2, message);
      }
         
      // Only a failing result is written back; on success the document's validity is not touched
      // here.
      if(validity != null) {
         customer.setValidity(validity);  
         return false;
      }
      
      return true;
   }
   
   protected boolean acceptChange(Document customer) {
      DocumentValidity validity = null;
      
      if(validity != null) {
         customer.setValidity(validity);  
         return false;
      }
      
      return true;
   }

}
