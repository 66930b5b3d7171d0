/*
 * Builds the placeholder-to-text maps used to fill an invoice template, one for the recipient
 * address block and one for the info line. writeAddress first settles on a customer and contact.
 * It starts from the project's pair, may switch to a contract's pair for service billing, and may
 * switch again to a matching InvoiceRecipient record. It then fills street, postcode and city from
 * the invoice address, then the contact, then the customer, with each source filling only fields
 * still null. A numeric template code switches many formatting details. writeInfoLine separately
 * collects employee, responsible person, current user and date values.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PrintInvoice_Address {
	
	// returns HashMap with fields that where replaced in the template
	public static Map writeAddress(Document invoice,Project projectUtil,Application app,byte invoiceTemplate) {
		
		// Customization flags and the system document's DisplayOption are both read from the
		// Projectile component.
		Projectile projectile = (Projectile) app.getComponentOfType(Projectile.class);
		
		
		Document customization = projectile.getCustomization("Projectile");
		Document systemDoc = projectile.getSystemDocument();
		
		// Only a DisplayOption of exactly "RTF" keeps the RTF paragraph break; any other value
		// switches to an HTML break. This break joins company lines, some name and department
		// texts and the Umbruch keys. The country prefix and the template 18 name prefix use a
		// literal RTF paragraph instead.
		String line_break = "\\par ";
		// Zeilenumbruch für Textfelder:
		if (systemDoc.stringValue("DisplayOption").equals("RTF"))
			line_break = "\\par ";
		else
			line_break = "<br>";		
		
		Map<String,String> replacements = new HashMap<String,String>();
		
		// Project defaults; the service-billing and InvoiceRecipient steps below may replace them.
		Document customer = projectUtil.getCustomer();
		Document contact = projectUtil.getContact();
		Document invoiceAddress = null;
		
		//check if billing per service is configured, and if so get customer/contact from contract
		if (invoice.hasValue("BillingPeriod") && !invoice.getValue("BillingPeriod").isNull() && invoice.stringValue("BillingPeriod").equals("Service")) {
			
			// from invoice lines
			ValueList invoiceLines = invoice.collectionValue("InvoiceLines");
			// Only the first invoice line is examined; with no lines the project defaults stay.
			if (invoiceLines.size() > 0){
				Value val = new Value(invoiceLines.get(0).documentLinkValue());
				DocumentLink link = val.documentLinkValue();
				// Every document lookup in this method first disables access control on its link
				// or query.
				link.setAccessControl(false);
				Document invoiceLine = null;
				try {
					invoiceLine = app.getDocument(link); 
				} catch (DatastoreException ex) {
					// On failure the exception goes to the application handler and invoiceLine
					// stays null, so the contract lookup is skipped and the project defaults
					// remain.
					app.handleException(ex);
				} catch (AccessException ex) {
					app.handleException(ex);
				}
				if (invoiceLine != null){
					Document source = null;
					try {
						DocumentLink sourceLink = invoiceLine.getValue("Source").documentLinkValue();
						if (sourceLink != null){
							sourceLink.setAccessControl(false);
							source = app.getDocument(sourceLink);
						}
					} catch (DatastoreException ex) {
						app.handleException(ex);
					} catch (AccessException ex) {
						app.handleException(ex);
					}
				
					if (source != null){
					// assign customer and/or contact depending on whether direct link to contract exists or a position
					if (source.getType().equals("Contract")){
						Value custValue = source.getValue("Customer");
						
						if ((custValue != null) && !custValue.isNull()){
							DocumentLink customerLink = custValue.documentLinkValue();
							customerLink.setAccessControl(false);
							try{
								// If loading fails, the assignment does not happen and customer
								// keeps its earlier value.
								customer = app.getDocument(customerLink);								
							}catch (AccessException ex){
								app.handleException(ex);
							} catch (DataNotFoundException ex) {
								app.handleException(ex);
							}
						}//custValue != null
					
						Value contactValue = source.getValue("Contact");
						if ((contactValue != null) && !contactValue.isNull()){
							DocumentLink contactLink = contactValue.documentLinkValue();
							contactLink.setAccessControl(false);
							try {
								contact = app.getDocument(contactLink);
							} catch (AccessException ex) {
								app.handleException(ex);
							} catch (DataNotFoundException ex) {
								app.handleException(ex);
							}
						}	
					}else if (source.getType().equals("ContractPosition")){				
						Document contract = null;
						Value contractValue=source.getValue("Contract");
						if ((contractValue != null) && !contractValue.isNull()){					
							DocumentLink contractLink = contractValue.documentLinkValue();
							contractLink.setAccessControl(false);
							try {
								contract = app.getDocument(contractLink);
							} catch (AccessException ex) {
								app.handleException(ex);
							} catch (DataNotFoundException ex) {
								app.handleException(ex);
							}
						}
						if (contract != null){
							Value custValue = contract.getValue("Customer");
							if ((custValue != null) && !custValue.isNull()){
								DocumentLink customerLink = custValue.documentLinkValue();
								customerLink.setAccessControl(false);
								try{
									customer = app.getDocument(customerLink);								
								}catch (AccessException ex){
									app.handleException(ex);
								} catch (DataNotFoundException ex) {
									app.handleException(ex);
								}
							}
							
							Value contactValue = contract.getValue("Contact");
							if ((contactValue != null) && !contactValue.isNull()){
								DocumentLink contactLink = contactValue.documentLinkValue();
								contactLink.setAccessControl(false);
								try {
									contact = app.getDocument(contactLink);
								} catch (AccessException ex) {
									app.handleException(ex);
								} catch (DataNotFoundException ex) {
									app.handleException(ex);
								}
							}
						}
					}
				} // source != null
				}//invoiceLine != null
			}// invoiceLines
		}
		
		// An InvoiceRecipient matching both the invoice's Project and Customer overrides the pair
		// chosen so far. This step runs only when both invoice fields are set.
		if (invoice.hasValue("Customer") && !invoice.getValue("Customer").isNull() && invoice.hasValue("Project") && !invoice.getValue("Project").isNull()) {
			Query q = new Query();
			q.setAccessControl(false);
			q.setDocumentType("InvoiceRecipient");
			q.addQueryExpression(new QueryExpression("Project", (byte) 0, invoice.getValue("Project")));
			q.addQueryExpression(new QueryExpression("Customer", (byte) 0, invoice.getValue("Customer")));
			CollectionDocument results = app.performQuery(q);
			// When several recipients match, only the first result is used.
			if (results.getDocumentCount() > 0) {
				Document invoiceRec = results.getDocument(0);
				if (invoiceRec.hasValue("Customer") && !invoiceRec.getValue("Customer").isNull()) {
					Document customerTmp = null;
					try {
						DocumentLink customerLink = invoiceRec.documentLinkValue("Customer");
						customerLink.setAccessControl(false);
						customerTmp = app.getDocument(customerLink);
						// The contact is replaced only after the customer loaded, and only if the
						// recipient has its own Contact; otherwise the earlier contact stays.
						if (customerTmp != null) {
							customer = customerTmp;
							if (invoiceRec.hasValue("Contact") && !invoiceRec.getValue("Contact").isNull()) {
								Document contactTmp = null;
								DocumentLink contactLink = invoiceRec.documentLinkValue("Contact");
								contactLink.setAccessControl(false);
								contactTmp = app.getDocument(contactLink);
								if (contactTmp != null) {
									contact = contactTmp;
								}
							}
						}
					} catch (DatastoreException ex) {
						// Any failure resets both to the project's customer and contact. This also
						// drops values taken from a contract above, even when the customer lookup
						// had already succeeded.
						app.handleException(ex); 
						// fall back to the project's customer and contact
						customer = projectUtil.getCustomer();
						contact = projectUtil.getContact();
					} catch (AccessException ex) {
						app.handleException(ex); 
						// fall back to the project's customer and contact
						customer = projectUtil.getCustomer();
						contact = projectUtil.getContact();
					}
				}
			}	
		}
		
		
		// A null in firma, strasse, ort or plz means "not found yet". Each later source fills such
		// a field only while it is still null, so the invoice address wins over the contact
		// address, which wins over the customer. The other fields start as empty strings.
		String firma = null;
		String firmaKürzel = "";
		String name = "";
		String name2 = "";
		String titel = "";
		String akadGrad = "";
		String vorname = "";
		String nachname = "";
		String strasse = null;
		String ort = null;
		String plz = null;
		String zusatzHerr = "";
		String hausPostCode = "";
		String poBox = "";
		String land = "";
		String landGross = "";
		String landSzeichen = "";
		String abteilung = "";
		String abteilung2 = "";
		String funktion = "";
		String kundenZusatzNummer = "";
		String unsereLieferantenNummer = "";
		// Default payment text; templates 20 and 21 shorten it, and a customer's PaymentTerms
		// replaces both.
		String zahlungsModalitaeten= "innerhalb 30 Tagen netto";
		String rechnungsAdressZusatz = "";
		String ihrZeichen = "";
		String fax = "";
		
		// invoiceTemplate selects template-specific formatting below
		if (invoiceTemplate == 20 || invoiceTemplate == 21) {
			zahlungsModalitaeten = "innerhalb 30 Tagen";
		}
		
		
		// The project's own InvoiceAddress link is tried first and kept or discarded depending on
		// its AddressType. An AccessException is ignored and a DatastoreException is only logged,
		// leaving invoiceAddress as it was.
		if ( projectUtil.getDocument().hasValue("InvoiceAddress") && !projectUtil.getDocument().getValue("InvoiceAddress").isNull()) {
			try {
			DocumentLink linkAddress = projectUtil.getDocument().documentLinkValue("InvoiceAddress");
			
			linkAddress.setAccessControl(false);
			invoiceAddress = app.getDocument(linkAddress);
			
			if ( invoiceAddress.getValue("AddressType").isNull() ^ (!invoiceAddress.stringValue("AddressType").equals("Fakturaanschrift"))) {
				invoiceAddress = null;
			}
			} catch (AccessException ex) {
			} catch ( DatastoreException ex ) {
				app.log(ex);
			}
		}
		
		if ( projectUtil.getDocument().hasValue("IhrZeichen") && !projectUtil.getDocument().getValue("IhrZeichen").isNull()) {
			ihrZeichen = projectUtil.getDocument().stringValue("IhrZeichen");
		}
		
		// Without a project invoice address, the customer's address list is searched, except for
		// templates 22 and 23. The loop does not stop at a match, so the last matching address
		// wins. Template 16 looks for type "Lieferanschrift"; all other templates look for
		// "Fakturaanschrift".
		if ( customer != null && (invoiceAddress == null) && invoiceTemplate!=22 && invoiceTemplate!=23) {
			if (customer.hasValue("Addresses") && !customer.getValue("Addresses").isNull()) {
				ValueList addressList = customer.collectionValue("Addresses");
				
				for ( int i = 0; i<addressList.size();i++) {
					Value addressVal = addressList.get(i);
					DocumentLink linkAddress = addressVal.documentLinkValue();
					linkAddress.setAccessControl(false);
					Document addressDoc = null;
					try {
						addressDoc = app.getDocument(linkAddress);
					} catch ( DatastoreException ex) {
						app.handleException(ex);
					} catch ( AccessException ex ) {
						app.handleException(ex);
					}
					
					if (addressDoc != null && addressDoc.hasValue("AddressType")
						&& !addressDoc.getValue("AddressType").isNull()) {
						
						if (invoiceTemplate == 16) {
							if (addressDoc.stringValue("AddressType").equals("Lieferanschrift")) {
								invoiceAddress = addressDoc;
							}
						}
						else {
							if (addressDoc.stringValue("AddressType").equals("Fakturaanschrift")) {
								invoiceAddress = addressDoc;
							}
						}
						
						
					}
				}
			}
		}
		 
		// invoice address was found:
		if (invoiceAddress != null) {
			Value val = null;

			// Nothing has set strasse, plz or ort yet, so the invoice address fills each of them
			// whenever it holds a value.
			if (strasse == null) {
				val = invoiceAddress.hasValue("Street") ? invoiceAddress.getValue("Street") : null;
				if (val != null && !val.isNull()){
					strasse = val.stringValue();
				}
			}
			
			if (plz == null) {
				val = invoiceAddress.hasValue("PostalCode") ? invoiceAddress.getValue("PostalCode") : null;
				if (val != null && !val.isNull()){
					// The postcode is trimmed; street and city are taken as stored.
					plz = val.stringValue().trim();
				}
			}
			
			if (ort == null) {
				val = invoiceAddress.hasValue("City") ? invoiceAddress.getValue("City") : null;
				if (val != null && !val.isNull()){
					ort = val.stringValue();
				}else
					ort = null;
			}
			
			// The stored country value is used twice as a caption key: once for the country symbol
			// and once for the country name. landGross is the upper-cased translated name. A
			// customer Country read later overwrites all three.
			val = invoiceAddress.hasValue("Country") ? invoiceAddress.getValue("Country") : null;
			if (val != null && !val.isNull()){
				land = val.stringValue();
				landSzeichen = app.getCaption("CountrySymbol", land);
				land = app.getCaption("Value.Country", land);
				landGross = land.toUpperCase();
			}
			
			if (invoiceAddress.hasValue("AddressCode") && !invoiceAddress.getValue("AddressCode").isNull()) {
				hausPostCode = invoiceAddress.stringValue("AddressCode");
			}
			if (invoiceAddress.hasValue("POBox") && !invoiceAddress.getValue("POBox").isNull()) {
				poBox = invoiceAddress.stringValue("POBox");
			}
			
			// The mere presence of a ContactText field clears the contact, even when its value is
			// null. This skips all person-based fields below, so name comes only from this text.
			if (invoiceAddress.hasValue("ContactText")) {
				if (!invoiceAddress.getValue("ContactText").isNull()) {
					name = invoiceAddress.stringValue("ContactText");
				}
				else {
					name = "";
				}
				contact = null;
				
			}
			
			if (invoiceAddress.hasValue("AddressAddition") && !invoiceAddress.getValue("AddressAddition").isNull()) {
				rechnungsAdressZusatz = invoiceAddress.stringValue("AddressAddition");
			}
			
			// For templates 20 and 21 the contact is always dropped. Name and department then come
			// from the address, but only when it has both a Contact and a Department field.
			if ((invoiceAddress != null) && (invoiceTemplate == 20 || invoiceTemplate == 21)) {
				contact = null;
				if (invoiceAddress.hasValue("Contact") && invoiceAddress.hasValue("Department")) {
					
					if (!invoiceAddress.getValue("Contact").isNull()) {
						name = invoiceAddress.stringValue("Contact");
					}
					
					if (!invoiceAddress.getValue("Department").isNull()) {
						abteilung = invoiceAddress.stringValue("Department");
					}
					
				}
			} 
			
			// APText gets the contact text with a leading line break, and only when the text is
			// non-null.
			if ( invoiceAddress.hasValue("ContactText") && !invoiceAddress.getValue("ContactText").isNull()) {
				String tmp = invoiceAddress.stringValue("ContactText");
								
				replacements.put("APText",  line_break + tmp);
			} 
			
		} // invoice address != null
		
		if ( contact != null ) {
			// Template 11 builds name from the Title caption and appends IngeneurTitel after a
			// space. It falls back to the gender caption only if both left name empty.
			if (invoiceTemplate == 11)
			{
				if ( !contact.getValue("Title").isNull()) {
					name = app.getCaption("Value.Title", contact.stringValue("Title"));
				}
				
				if ( !contact.getValue("IngeneurTitel").isNull()) {
					if ( !name.equals("") ) {
						name+= " ";
					}
					name+=contact.stringValue("IngeneurTitel");
				}
				if (( name.equals("")) && !contact.getValue("Gender").isNull()) {
					name = app.getCaption("Value.Gender", contact.stringValue("Gender"));
				}
			}
			else
			{
				// Templates 32 and 33 switch to English salutations when the customer's Language
				// is set and is not "German". Example: Gender "Male" with Language "English" gives
				// name "Mr.". A gender other than Female or Male leaves name unchanged in the
				// English case.
				if ( !contact.getValue("Gender").isNull()) {
					boolean englisch = false;
					if (invoiceTemplate == 32 || invoiceTemplate == 33) {
						if (customer != null) {
							if (customer.hasValue("Language") && !customer.getValue("Language").isNull()) {
								String sprache = customer.stringValue("Language");
								if (!sprache.equals("German")) {
									englisch = true;
								}
							}
						}
					}
					String gender = contact.stringValue("Gender");
					if (!englisch) {
				 	   name = app.getCaption("Value.Gender", gender);
					}
					else {
						if (gender.equals("Female")) {
							name = "Mrs.";
						}
						else if (gender.equals("Male")) {
							name = "Mr."; 
						}			
					}
					// titel always gets the localized gender caption, even when name received the
					// English form.
					titel = app.getCaption("Value.Gender", contact.stringValue("Gender"));
					// With the PrintAcademicTitle flag, the Title caption is appended to name with
					// a space and also stored, with a leading space, in akadGrad.
					if (customization != null && customization.hasValue("PrintAcademicTitle") && customization.booleanValue("PrintAcademicTitle")) {
						if ( !contact.getValue("Title").isNull()) {
							name += " " + app.getCaption("Value.Title", contact.stringValue("Title"));
							akadGrad = " " + app.getCaption("Value.Title", contact.stringValue("Title"));
						}
					}
				}// contact.gender != null
				else if ( !contact.getValue("Title").isNull()){
					if ( name.length()>1 ) {
						name = " ";
					}
					else {
						name = "";
					}
					name += app.getCaption("Value.Title", contact.stringValue("Title"));
				}
			}
			
			// zusatzHerr becomes "r" for a male contact. Without a gender it depends on whether
			// the Title starts with "Mister".
			if ( contact.hasValue("Gender") && !contact.getValue("Gender").isNull()) {
				if ( contact.stringValue("Gender").equals("Male")) {
					zusatzHerr = "r";
				}
			}
			else {
				if ( contact.hasValue("Title") && !contact.getValue("Title").isNull()) {
					if ( contact.stringValue("Title").startsWith("Mister")) {
						zusatzHerr = "r";
					}
				}
			}
			
			// For template 11 the department text gets a leading line break.
			if ( contact.hasValue("Department") && !contact.getValue("Department").isNull() ) {
				abteilung = contact.stringValue("Department");
				if ( invoiceTemplate == 11)
					abteilung = line_break+abteilung;
			}
			if ( !contact.getValue("FaxNumber").isNull() ){
				fax = contact.stringValue("FaxNumber");
			}
			
			if ( contact.hasValue("Function") && !contact.getValue("Function").isNull() ){
				funktion = contact.stringValue("Function");
			}
			
			// The first name is appended unless it is blank or the template is 4 or 29; vorname
			// keeps a trailing space. Example: gender caption G, first name F and surname L give
			// name "G F L".
			Value val = contact.hasValue("ContactFirstName") ? contact.getValue("ContactFirstName") : null;

			if ( val != null && !val.isNull()&& !val.stringValue().trim().equals("") && 
					invoiceTemplate != 4 && invoiceTemplate != 29) {
				name+= " "+val.stringValue();
				vorname = contact.stringValue("ContactFirstName")+" ";
			} 	
			
			// The surname is always appended with a leading space, whatever was built before.
			name += " "+ contact.stringValue("ContactName");
			nachname= contact.stringValue("ContactName");
			
			// The contact's own address is used unless the OnlyCustomerAddress or PrintICD flag is
			// set. Postcode and city are also taken only when the contact's Address is non-null.
			boolean printAdressePerson = true;
			
			if ( customization != null && customization.hasValue("OnlyCustomerAddress") && customization.booleanValue("OnlyCustomerAddress")) {
				printAdressePerson = false;
			}
			if ( customization != null && customization.hasValue("PrintICD") && customization.booleanValue("PrintICD") ) {
				printAdressePerson = false;
			}
			
			if ( printAdressePerson ) {
				val = contact.hasValue("Address") ? contact.getValue("Address") : null;
				if ( val != null && !val.isNull()) {
					if ( strasse == null && !val.stringValue().trim().equals("") ) {
						strasse = val.stringValue();
					}
					if (plz == null) {
						val = contact.hasValue("PostalCode") ? contact.getValue("PostalCode") : null;
						if (val != null && !val.isNull()&& !val.stringValue().trim().equals("")) {
							plz = val.stringValue().trim();
						}
					}
					
					if ( ort == null ) {
						val = contact.hasValue("City") ? contact.getValue("City") : null; 
						if (val != null && !val.isNull()){
							if (!val.stringValue().trim().equals(""))
								ort = val.stringValue(); 
						}else
							ort = null;
					}
					
				}
			}
			
			// When the contact has a PostBox field, name and department are copied to name2 and
			// abteilung2 before the template-specific changes below. A contact PO box is used only
			// when there is no invoice address and no PO box yet, and it blanks the street.
			if ( contact.hasValue("PostBox") ) {
				name2 = name;
				abteilung2 = abteilung;
				if ( !contact.getValue("PostBox").isNull() && (invoiceAddress == null) && (poBox.equals("")) ) {
					poBox = contact.stringValue("PostBox");
					strasse = "";
				}
				
				// For templates 18 to 21 with an invoice address, template 18 clears name and
				// department. For all four, a Contact or Department on the address replaces both.
				// Without an invoice address, template 18 puts a paragraph break in front of the
				// name instead.
				if ( (invoiceAddress != null) && (invoiceTemplate == 18 || invoiceTemplate == 19 
						|| invoiceTemplate == 20 || invoiceTemplate == 21) ) {
					if ( invoiceTemplate == 18) {
						name = "";
						abteilung = "";
					}
					if ( (invoiceAddress.hasValue("Contact")) && invoiceAddress.hasValue("Department") && (!invoiceAddress.getValue("Contact").isNull() || !invoiceAddress.getValue("Department").isNull())) {
						name = "";
						abteilung = "";
						
						if (invoiceAddress.hasValue("Contact") && invoiceAddress.hasValue("Department")) {
						
							if (!invoiceAddress.getValue("Contact").isNull()) {
								name = invoiceAddress.stringValue("Contact");
							}
							
							if (!invoiceAddress.getValue("Department").isNull()) {
								abteilung = invoiceAddress.stringValue("Department");
							}
							
						}
						
					}
				} 
				else {
					if ( invoiceTemplate == 18) {
						name = "\\par "+name;
					}
				}
			}
			
			// The alternative POBox field follows the same rule: it fills the PO box only when
			// there is no invoice address and none has been found yet.
			if ( contact.hasValue("POBox") && !contact.getValue("POBox").isNull() ) {
				if ( invoiceAddress == null && poBox.equals("") )
					poBox = contact.stringValue("POBox");
			}
			
			// The contact's address addition is used only when the invoice address supplied none.
			if ( contact.hasValue("AddressAddition") && rechnungsAdressZusatz.equals("") && !contact.getValue("AddressAddition").isNull() ) {
					rechnungsAdressZusatz = contact.stringValue("AddressAddition");
			}
			
			
		} // contact != null
		
	
		
		// firma joins Customer1 to Customer3 with line breaks, and firmaKürzel joins them with
		// spaces. Example: "A" and "B" under RTF give "A\par B" and "A B". A null Customer1 skips
		// the other two lines. A blank Customer1 leaves firma null, so Customer2 then starts it.
		// Customer3 is skipped for template 11, and both extra lines are skipped when
		// IgnoreCustomer2Invoice is true.
		if ( customer != null ) {
			Value val = customer.hasValue("Customer1") ? customer.getValue("Customer1") : null;
			if (val != null && !val.isNull() ) {
				if ( !val.stringValue().trim().equals("") ) {
					firma = val.stringValue();
					firmaKürzel = val.stringValue();
				}
				
				if (customization == null || !customization.hasValue("IgnoreCustomer2Invoice") || !customization.booleanValue("IgnoreCustomer2Invoice")) {
					val = customer.hasValue("Customer2") ? customer.getValue("Customer2") : null;
					if (val != null && !val.isNull()&& !val.stringValue().trim().equals("")) {
						firma = (firma == null ? "" : firma + line_break) + val.stringValue();
						firmaKürzel = firmaKürzel+ " "+ val.stringValue();
					}
					
					if (invoiceTemplate != 11)
					{
						val = customer.hasValue("Customer3") ? customer.getValue("Customer3") : null;
						if (val != null && !val.isNull()&& !val.stringValue().trim().equals("")) {
							firma = (firma == null ? "" : firma + line_break) + val.stringValue();
							firmaKürzel = firmaKürzel+ " "+ val.stringValue();
						}
					}
				}
			}

			// The customer's street, postcode and city are last-resort fallbacks for fields still
			// null.
			if ( strasse == null ) {
				val = customer.hasValue("Address") ? customer.getValue("Address") : null;
				if ( val != null && !val.isNull()) {
					strasse = val.stringValue();
				}
			}

		
			if (plz == null) {
				val = customer.hasValue("PostalCode") ? customer.getValue("PostalCode") : null;
				if (val != null && !val.isNull()) {
					plz = val.stringValue().trim();
				}
			}
		

			if ( ort == null ) {
				val = customer.hasValue("City") ? customer.getValue("City") : null;
				if (val != null && !val.isNull()){
					ort = val.stringValue();
				}else
					ort = null;
			}
		
		
			// Unlike street and city, a customer Country always overwrites the one taken from the
			// invoice address.
			val = customer.hasValue("Country") ? customer.getValue("Country") : null;
			if (val != null && !val.isNull()) {
				land = val.stringValue();
				landSzeichen = app.getCaption("CountrySymbol", land);
				land = app.getCaption("Value.Country", land);
				landGross = land.toUpperCase();
			}


			if (customer.hasValue("OwnSupplierNumber") && !customer.getValue("OwnSupplierNumber").isNull()) {
				unsereLieferantenNummer = customer.stringValue("OwnSupplierNumber");
			}
 
			if (customer.hasValue("CustomerNumber") && !customer.getValue("CustomerNumber").isNull()) {
				kundenZusatzNummer = customer.stringValue("CustomerNumber");
			}
		
		
			if (customer.hasValue("PaymentTerms") && !customer.getValue("PaymentTerms").isNull()) {
				zahlungsModalitaeten = customer.stringValue("PaymentTerms");
			}
			
			// The customer's PO box is used only when there is no contact at all and no PO box was
			// found yet.
			if (customer.hasValue("POBox") && !customer.getValue("POBox").isNull()) {
				if ( contact == null && poBox.equals("") ) {
					poBox = customer.stringValue("POBox");
				}
			}
			
		}
		
		if ( firma != null ) {

			// For templates 20 to 23, Umbruch adds a break when both company and name are
			// non-empty.
			if ( (invoiceTemplate == 20 || invoiceTemplate == 21 
					|| invoiceTemplate == 22 || invoiceTemplate == 23) && (!firma.equals("") && !name.equals("")) ) {
				replacements.put("Umbruch", " "+line_break);
			}
			replacements.put("Kunde", firma);
		}
		else {
			replacements.put("Kunde", "");
		}

		replacements.put("KundenBezeichnung", firmaKürzel);
		
		if ( name != null ) {
			
			// For templates 20 to 23, name gets a trailing break when a department follows.
			if ( invoiceTemplate != 20 &&  invoiceTemplate != 21
					&& invoiceTemplate != 22 && invoiceTemplate != 23) {
				replacements.put("Name", name);
			}
			else {
				if (!name.equals("") && !abteilung.equals("")) {
					replacements.put("Name", name+" "+line_break);
				}
				else {
					replacements.put("Name", name);
				}
			}
		}
		else {
			replacements.put("Name", "");
		}
		replacements.put("Name2", name2);
		
		// The PO box prefix depends on the customer's Language: "German" gives the German word,
		// any other language gives "P.O. Box" plus an RTF line break after the street. Without a
		// customer or language no prefix is added. The POBox key is only written when a PO box
		// exists.
		if ( !poBox.equals("") ) {
			if ( customer != null && !customer.getValue("Language").isNull() && customer.stringValue("Language").equals("German")) {
				poBox = "Postfach "+poBox;
			}
			else if ( customer != null && !customer.getValue("Language").isNull() && !customer.stringValue("Language").equals("German")) {
				poBox = "P.O. Box "+poBox;
				strasse = (strasse != null ? strasse : "")+"\\line ";
			}
			replacements.put("POBox", poBox);
		}
		
		if ( strasse != null ) {
			replacements.put("Strasse", strasse);
		}
		else {
			replacements.put("Strasse", "");
		}
		replacements.put("Hauspostcode", hausPostCode);
		
		if ( plz != null ) {
			replacements.put("PLZ", plz);
		}
		else {
			replacements.put("PLZ", "");
		}
		
		if ( ort != null ) {
			replacements.put("Ort", ort);
		}
		else {
			replacements.put("Ort", "");
		}
		
		replacements.put("Titel", titel);
		replacements.put("AkademischGrad", akadGrad);
		replacements.put("Nachname", nachname);
		replacements.put("Vorname", vorname);
		replacements.put("ZusatzHerr", zusatzHerr);
		replacements.put("KundenZusatzNummer", kundenZusatzNummer);
		replacements.put("UnsereLieferantenNummer", unsereLieferantenNummer);
		replacements.put("ZahlungsModalitaeten", zahlungsModalitaeten);
		
		// With PrintICD, the translated country "Deutschland" is blanked.
		if ( customization != null && customization.hasValue("PrintICD") && customization.booleanValue("PrintICD")) {
			if ( land.equals("Deutschland") ) {
				land = "";
			}
		}
		
		// For templates 20 to 23, a country other than Germany or Deutschland goes on its own
		// paragraph, and the domestic one is dropped. The comparison uses the translated name.
		if ( invoiceTemplate == 20 || invoiceTemplate == 21 
					 || invoiceTemplate == 22 || invoiceTemplate == 23)  {
			if ( !land.equals("Germany") && !land.equals("Deutschland") ) {
				land = "\\par "+land;
				landGross = "\\par "+landGross;
			}
			else {
				land = "";
				landGross = "";
			}
		}
		
		
		// Template 11 shows a foreign country after a dash and blanks the domestic one.
		if ( invoiceTemplate == 11 ) {
			if ( !land.equals("Germany") && !land.equals("Deutschland")) {
				land = "- " + land;
			} else {
				land = "";
			}
		}
		
		replacements.put("Land",land);
		
		replacements.put("LandGross",landGross);
		  
		replacements.put("LandSymbol",landSzeichen);
		
		replacements.put("Abteilung", abteilung);
		replacements.put("Abteilung2", abteilung2);
		
		replacements.put("Fax", fax);
		
		replacements.put("Funktion", funktion);
		
		// Template 39 adds break placeholders only after a non-blank name or department.
		if ( invoiceTemplate == 39 ) {
			if ( name != null && !name.trim().equals("")) {
				replacements.put("Umbruch", " "+line_break);
			}
			
			if ( abteilung != null && !abteilung.trim().equals("") ) {
				replacements.put("Umbruch2", " "+line_break);
			}
			
		}
		
		// get invoice initials
		if (invoice.getType().equals("InvoiceHeader")) {
			String userInitials = PrintInvoice_JCatalog.getInitials(invoice);
			replacements.put("UnserZeichen", userInitials);
		}
		// Templates 35 to 37 break after the company when a name follows, and output the address
		// addition with its own break.
		if ( invoiceTemplate == 35 || invoiceTemplate == 36 || invoiceTemplate == 37 ) {
			if ( firma != null && !firma.equals("") && !name.equals("")) {
				replacements.put("Umbruch1", " "+line_break);
			}
			if ( rechnungsAdressZusatz.equals("") == false ) {
				replacements.put("RechnungsAdressZusatz", rechnungsAdressZusatz);
				replacements.put("Umbruch2", " "+line_break);
			}
		}
		Document project = projectUtil.getDocument();	
		
		// Gesellschaft is written whenever the project has an OrderCompany field; a null value
		// falls back to a fixed company text.
		if ( project.hasValue("OrderCompany")) {
			String textGesellschaft = "Musterfirma GmbH";
			if ( !project.getValue("OrderCompany").isNull() ) {
				textGesellschaft = project.stringValue("OrderCompany");
			}
			replacements.put("Gesellschaft", textGesellschaft);
		}
		
		replacements.put("IhrZeichen", ihrZeichen);
		
 		// The FakturaFiliale branch loads the first Calendar document whose Filiale matches.
 		// Standort keys are written only when all eight bank and address fields exist on it, and a
 		// null field yields an empty string.
 		if ( invoice.hasValue("FakturaFiliale") && !invoice.getValue("FakturaFiliale").isNull() ){
 			String fakturaFiliale = invoice.stringValue("FakturaFiliale");
 			Query calQuery = new Query();
 			calQuery.setDocumentType("Calendar");
 			calQuery.setAccessControl(false);
 			calQuery.add(Query.exp("Filiale", "=", new Value(fakturaFiliale)));
 			CollectionDocument calDocs = app.performQuery(calQuery);
 			if (calDocs.getDocumentCount() > 0) {
 				Document calDoc = calDocs.getDocument(0);
 				String standort_strasse = "";
 				String standort_ort = "";
 				String standort_hausPostCode = "";
 				String standort_bank = "";
 				String standort_BLZ = "";
 				String standort_kontonummer = "";
 				String standort_iban = "";
 				String standort_swift = "";
 				
 				if (calDoc.hasValue("BankNameCalendar") &&
 					calDoc.hasValue("AccountNumberCalendar") && 
 					calDoc.hasValue("BankNumberCalendar") && 
 					calDoc.hasValue("IBANNumberCalendar") &&
 					calDoc.hasValue("SWIFTNumberCalendar") && 						
 					calDoc.hasValue("Adress1Calendar") &&
 					calDoc.hasValue("PLZCalendar") &&
 					calDoc.hasValue("CityCalendar")
 					) {

 					if ( !calDoc.getValue("BankNameCalendar").isNull() ) {
 						standort_bank = calDoc.stringValue("BankNameCalendar");
 					}
 					if ( !calDoc.getValue("AccountNumberCalendar").isNull() ) {
 						standort_kontonummer = calDoc.stringValue("AccountNumberCalendar");
 					}
 					if (!calDoc.getValue("BankNumberCalendar").isNull() ) {
 						standort_BLZ = calDoc.stringValue("BankNumberCalendar");
 					}
 					if (!calDoc.getValue("IBANNumberCalendar").isNull() ) {
 						standort_iban = calDoc.stringValue("IBANNumberCalendar");
 					}
 					if (!calDoc.getValue("SWIFTNumberCalendar").isNull() ) {
 						standort_swift = calDoc.stringValue("SWIFTNumberCalendar");
 					}
 					if (!calDoc.getValue("Adress1Calendar").isNull() ) {
 						standort_strasse = calDoc.stringValue("Adress1Calendar");
 					}
 					if (!calDoc.getValue("PLZCalendar").isNull() ) {
 						standort_hausPostCode = calDoc.stringValue("PLZCalendar");
 					}
 					if (!calDoc.getValue("CityCalendar").isNull() ) {
 						standort_ort = calDoc.stringValue("CityCalendar");
 					}
 					replacements.put("StandortBank", standort_bank);
 					replacements.put("StandortBankNummer", standort_BLZ);
 					replacements.put("StandortStrasse", standort_strasse);
 					replacements.put("StandortOrt", standort_ort);
 					replacements.put("StandortPLZ", standort_hausPostCode);
 					replacements.put("StandortIBAN", standort_iban);
 					replacements.put("StandortSWIFT", standort_swift);
 					replacements.put("StandortKonto", standort_kontonummer);
 				}
 			}
 		}
 		
 		return replacements;
		
	}

	/**
	 * Returns a new map of info-line placeholders from the invoice's employee, its Responsible
	 * link, the current user and the dates. Keys with no source are left out rather than set to
	 * empty, for example Mitarbeiter without an employee.
	 */
	public static Map writeInfoLine(Document invoice) {
		
		Map<String,String> replacements = new HashMap<String,String>();
		Application app = invoice.getApplication();
		
		InvoiceHeader invoiceUtil = new InvoiceHeader(invoice);
		
		Document employee = invoiceUtil.getEmployee();
		String name="";
		Value val = new Value("");
		if ( employee != null ) {
			// The employee name is "first last", or just the Name field when FirstName is missing
			// or null.
			val = employee.hasValue("FirstName") ? employee.getValue("FirstName") : null;
			if ( val != null && !val.isNull() ) {
				name += val.stringValue()+" ";
			}
			name += employee.stringValue("Name");
			replacements.put("Mitarbeiter", name);
			val = employee.hasValue("WorkPhone")  ? employee.getValue("WorkPhone") : null;
			if ( val != null && !val.isNull() ) {
				replacements.put("Telefon", val.stringValue());
			} else {
				replacements.put("Telefon", "");
			}
			
			val = employee.hasValue("Email")  ? employee.getValue("Email") : null;
			if ( val != null && !val.isNull() ) {
				replacements.put("Email", val.stringValue());
			} else {
				replacements.put("Email", "");
			}
			
			val = employee.hasValue("ShortSign") ? employee.getValue("ShortSign") : null;
			if ( val != null && !val.isNull() ) {
				replacements.put("MitarbeiterKuerzel", val.stringValue());
			}else {
				replacements.put("MitarbeiterKuerzel", "");
			}
			
			if (!employee.getValue("Filiale").isNull() ) {
				replacements.put("MitarbeiterStandort", employee.stringValue("Filiale"));
			}else {
				replacements.put("MitarbeiterStandort", "");
			}
			// Only the first unit link is used; its first key is mapped to a fixed account-number
			// text. Example: "AFM" gives "3000 33375", and an unmatched unit keeps the default.
			// UnitMA receives the raw key.
			if (!employee.getValue("Unit").isNull()){
				ValueList units = employee.collectionValue("Unit");
				if (units.size() > 0){
					String unit = "";
					DocumentLink val_unit = units.get(0).documentLinkValue();
					val_unit.setAccessControl(false);
					unit = val_unit.getKey(0);
					String kontonummer = "33375";
					if (unit.equals("AFG 1") || unit.equals("AFG1"))
						kontonummer = "1000 33375";
					else if (unit.equals("AFG 2") || unit.equals("AFG2"))
						kontonummer = "4000 33375";
					else if (unit.equals("AFM"))
						kontonummer = "3000 33375";
					else if (unit.equals("AFP"))
						kontonummer = "2000 33375";
					else if (unit.equals("AF 0") || unit.equals("AF0"))
						kontonummer = "33375";
					replacements.put("KontoNummer", kontonummer);
					//UnitMA anhängen
					replacements.put("UnitMA", unit);
				}
			}
			if ( employee.hasValue("ShortName") && !employee.getValue("ShortName").isNull()) {
				replacements.put("MAKuerzel", employee.stringValue("ShortName")); 
			}
		}
		
		// hinzu: VA kürzel
		if (invoice.hasValue("Responsible") && !invoice.getValue("Responsible").isNull()){
			try {
				Document responsible = invoice.followLink("Responsible",false);
				if (responsible != null){
					if (responsible.hasValue("ShortName") && !responsible.getValue("ShortName").isNull())
						replacements.put("VAKuerzel", responsible.stringValue("ShortName"));
				}
			}catch (DatastoreException ex){
				
			}catch (AccessException ex){
				
			}
		}
		
		// AktuellerNutzer is the current user's Employee value, or empty when it is unset. When
		// there is no user at all, the key is not written.
		Projectile projectile = (Projectile)app.getComponentOfType(Projectile.class);
		Document user = projectile.getUser();
		
		if (user != null){			
			if (user.hasValue("Employee") && !user.getValue("Employee").isNull()){
				String userName = user.stringValue("Employee");
				replacements.put("AktuellerNutzer", userName);
			}else
				replacements.put("AktuellerNutzer", "");
		}
		
		// Only InvoiceHeader documents get Rechnung and the two invoice-date keys. A missing
		// InvoiceDate falls back to the current date.
		if ( invoice.getType().equals("InvoiceHeader") ) {
			replacements.put("Rechnung", invoice.stringValue("Description") );
			
			val = invoice.hasValue("InvoiceDate") ? invoice.getValue("InvoiceDate") : null;
			if ( val != null && !val.isNull() ) { 
				replacements.put("Datum", val.stringValue());
				replacements.put("DatumFormatiert", InvoiceHeader.formatDate(val.dateValue(),true));
			}
			else {
				replacements.put("Datum", new Value(new DateTime(), (byte) 4).toString());
				replacements.put("DatumFormatiert", InvoiceHeader.formatDate(new DateTime(),true));
			}
		}
		// Today's date and year are always added, whatever the document type.
		replacements.put("DatumHeute", new DateTime().getDateString());
		replacements.put("JahrHeute", (new Value((new DateTime()).get(Calendar.YEAR))).stringValue() );
	
		return replacements;
		
	}
}
