/*
 * Wraps a customer document for customer-wise price lookups and provides static loaders that fill
 * pick-list collections for contact and address fields in a View. Each loader reads the customer,
 * supplier or partner link from a document, loads that record and points the matching
 * FieldComponents at a named collection in the application's CollectionManager. It then fills that
 * collection with the record's entries, drops blocked contacts or non-invoice addresses, and sorts
 * the entries by caption. It resets any selected field value that is no longer in the list and
 * finally redisplays the view. When the linked record is missing or fails to load, the fields are
 * bound to a cleared shared empty collection and reset instead. The instance methods query
 * CustomerwiseExternalPrice, CustomerwiseOccupation and CustomerwiseResourceItem documents and
 * store each result in a ComputationCache keyed by the customer's ContactNumber.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.DocumentBasedTabs;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.view.FieldComponent;

import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Iterator;
import java.util.TreeMap;

/**
 *
 * Customer
 *
 */
public class Customer {

    /**
     * The customer record the instance methods work on: its ContactNumber is the cache key, and a
     * link to it is the Customer criterion of every query.
     */
    private Document document;

    /**
     * creates a new Customer
     * @param document
     */
    public Customer(Document document) {
        this.document = document;
    }

    /**
     *
     * Lädt die Liste der Kontakte, Auftragskontakte und Rechnungskontakte, die dem Kunden
     * im übergebenen view zugeordnet sind.
     *
     * @param view
     */
    public static void loadContacts(View view) {
        // Passing null makes the overload read the view's own document and build the per-customer
        // collection name.
        loadContacts(view, null);
    }

    /**
     *
     * Lädt die Liste der Kontakte, Auftragskontakte und Rechnungskontakte, die dem Kunden
     * im übergebenen view zugeordnet sind.
     * Hinweis: in targetDocument kann u.U. ein Dokument übergeben werden. Es wird dann
     * das übergebene targetDocument (anstelle des Views) geladen.
     *
     * @param view
     * @param targetDocument
     */
    public static void loadContacts(View view, Document targetDocument) {
        Application application = view.getApplication();
        Document document = view.getDocument();

        // A given targetDocument replaces the view's document both for reading the customer link
        // and for writing reset values. The field components are still taken from the view.
        if (targetDocument != null) {
            document = targetDocument;
        }

        Document customer = null;
        DocumentLink customerLink = null;
        try {
            // Customer wins when both values exist; Supplier is read only when Customer is absent.
            // With neither, customerLink stays null and every field takes the empty-collection
            // path.
            if (document.hasValue("Customer")) {
                customerLink = document.getValue("Customer").documentLinkValue();
            }
            else if (document.hasValue("Supplier")) {
                customerLink = document.getValue("Supplier").documentLinkValue();
            }

            if (customerLink != null) {
                customer = application.getDocument(customerLink);
            }
        } catch (DatastoreException ex) {
            // A load error leaves customer null, so the fields are reset instead of filled. A
            // customer the user may not read leaves them as they are.
            application.log(ex);
        } catch (AccessException ex) {
            application.log(ex);
            return;
        }

        if (view.get("Contact") != null) {
            if (customer == null) {
                CollectionManager collectionManager = application.getCollectionManager();
                // The shared "Empty" collection is cleared before it is bound, so no entries from
                // earlier use remain in it. loadInvoiceAdresses and loadContactsHierarchy use the
                // same "Empty" name; only loadPartners uses its own.
                ValueList coll = collectionManager.getCollection("Empty");
                coll.clear();

                ((FieldComponent)view.get("Contact")).setQuery(null);
                ((FieldComponent)view.get("Contact")).setCollection("Empty");
                // Contact is reset whenever the view has a Contact component, but Contact2 and
                // Contact3 are reset only when the view also has those components.
                document.setValue("Contact", new Value((byte) 8));

                if (view.get("Contact2") != null) {
                    ((FieldComponent)view.get("Contact2")).setQuery(null);
                    ((FieldComponent)view.get("Contact2")).setCollection("Empty");
                    document.setValue("Contact2", new Value((byte) 8));
                }

                if (view.get("Contact3") != null) {
                    ((FieldComponent)view.get("Contact3")).setQuery(null);
                    ((FieldComponent)view.get("Contact3")).setCollection("Empty");
                    document.setValue("Contact3", new Value((byte) 8));
                }

            }
            else {
                // The collection name comes from the customer document's string form. With a
                // targetDocument, the fixed ProjectCreator name is used instead, but only for the
                // Contact fields; OrderContact and InvoiceContact below always use the
                // per-customer name.
                String collectionName = "Contacts_Of_" + customer;
                if (targetDocument != null) {
                    collectionName = "ProjectCreator_Contacts";
                }

                ((FieldComponent)view.get("Contact")).setQuery(null);
                ((FieldComponent)view.get("Contact")).setCollection(collectionName);

                if (view.get("Contact2") != null) {
                    ((FieldComponent)view.get("Contact2")).setQuery(null);
                    ((FieldComponent)view.get("Contact2")).setCollection(collectionName);
                }

                if (view.get("Contact3") != null) {
                    ((FieldComponent)view.get("Contact3")).setQuery(null);
                    ((FieldComponent)view.get("Contact3")).setCollection(collectionName);
                }

                // The loop loads each linked contact with access control switched off on its link.
                // After a successful load it writes the link back into the entry, and it removes
                // entries whose document has Blocked set to true. A contact that fails to load is
                // logged and stays in the list.
                ValueList contacts = new ValueListImpl(customer.getValue("Contacts").collectionValue());
                for (int n=0; n<contacts.size(); n++) {
                    Value v = contacts.get(n);
                    DocumentLink link = v.documentLinkValue();
                    link.setAccessControl(false);
                    Document doc = null;
                    try {
                        doc = application.getDocument(link);
                        v.setValue(link);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }

                    if (doc != null) {
                        if (doc.hasValue("Blocked")) {
                            if (doc.booleanValue("Blocked")) {
                                contacts.remove(n);
                                // Stepping n back after a removal makes the next pass read the
                                // element that moved into slot n. For example, removing index 2 of
                                // five entries shifts old index 3 to 2, and that entry is checked
                                // next.
                                n--;
                            }
                        }
                    }
                }
                ValueList contactsSorted = new ValueListImpl();

                // Keyed by caption and list index, so iteration yields contacts in ascending
                // caption order, and contacts with the same caption all stay.
                TreeMap map = new TreeMap();
                for (int n=0; n<contacts.size(); n++) {
                    Value v = contacts.get(n);
                    DocumentLink link = v.documentLinkValue();
                    // The index is appended as text, so captions Meyer at 0, Adams at 1, Meyer at
                    // 12 and Meyer at 2 come out as Adams, Meyer 0, Meyer 12, Meyer 2. The "\0"
                    // separator also puts "Meyer" before "Meyers".
                    map.put(application.getCaption(link) + "\0" + n, v);
                }
                for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                    String s = (String) iterator.next();
                    Value v = (Value) map.get(s);
                    contactsSorted.add(v);
                }
                // The components were pointed at collectionName above; this call stores the
                // filtered, sorted list under that name.
                application.getCollectionManager().setCollection(collectionName, contactsSorted);

                // Kontakte auf null setzen, falls nicht in der Liste
                if (!contacts.contains(document.getValue("Contact"))) {
                    // Membership is tested against the filtered list, so a selected contact that
                    // is now blocked is reset as well.
                    document.setValue("Contact", new Value((byte) 8));
                }
                // Here the document's own values decide whether Contact2 and Contact3 are checked,
                // whereas the empty path tests for view components.
                if (document.hasValue("Contact2")) {
                    if (!contacts.contains(document.getValue("Contact2"))) {
                        document.setValue("Contact2", new Value((byte) 8));
                    }
                }
                if (document.hasValue("Contact3")) {
                    if (!contacts.contains(document.getValue("Contact3"))) {
                        document.setValue("Contact3", new Value((byte) 8));
                    }
                }
            }
        }

        // OrderContact

        if (view.get("OrderContact") != null)
        {
            // Finanzen-Tab aktivieren
            DocumentBasedTabs tabs = view.getTabs();
            // The selected tab index is remembered so it can be restored after OrderContact is
            // loaded; 0 is only a placeholder when the view has no tabs.
            int selectedTab = tabs != null ? tabs.getSelectedTabIndex() : 0;

            if (tabs != null) {
                int tabCount = tabs.getTabCount();
                if (tabCount > 0) {
                    // "Finanzen" is selected only when tabs exist and hold at least one tab. The
                    // restore below runs whenever tabs is not null.
                    tabs.select("Finanzen");
                }
            }


            // This is the same empty path as for Contact, again clearing the shared "Empty"
            // collection.
            if (customer == null) {
                CollectionManager collectionManager = application.getCollectionManager();
                ValueList coll = collectionManager.getCollection("Empty");
                coll.clear();

                ((FieldComponent)view.get("OrderContact")).setQuery(null);
                ((FieldComponent)view.get("OrderContact")).setCollection("Empty");
                document.setValue("OrderContact", new Value((byte) 8));
            }
            else {
                // No ProjectCreator override applies here, so OrderContact always uses the
                // per-customer name, even when a targetDocument is given.
                String collectionName = "Contacts_Of_" + customer;

                ((FieldComponent)view.get("OrderContact")).setQuery(null);
                ((FieldComponent)view.get("OrderContact")).setCollection(collectionName);

                // This repeats the Contact filtering, so each contact is loaded again and blocked
                // ones are dropped again for this field.
                ValueList contacts = new ValueListImpl(customer.getValue("Contacts").collectionValue());
                for (int n=0; n<contacts.size(); n++) {
                    Value v = contacts.get(n);
                    DocumentLink link = v.documentLinkValue();
                    link.setAccessControl(false);
                    Document doc = null;
                    try {
                        doc = application.getDocument(link);
                        v.setValue(link);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }

                    if (doc != null) {
                        if (doc.hasValue("Blocked")) {
                            if (doc.booleanValue("Blocked")) {
                                contacts.remove(n);
                                n--;
                            }
                        }
                    }
                }

                ValueList contactsSorted = new ValueListImpl();
                TreeMap map = new TreeMap();
                for (int n=0; n<contacts.size(); n++) {
                    Value v = contacts.get(n);
                    DocumentLink link = v.documentLinkValue();
                    map.put(application.getCaption(link) + "\0" + n, v);
                }
                for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                    String s = (String) iterator.next();
                    Value v = (Value) map.get(s);
                    contactsSorted.add(v);
                }
                application.getCollectionManager().setCollection(collectionName, contactsSorted);

                // Only the filtered list counts here, so a blocked OrderContact is reset.
                if (!contacts.contains(document.getValue("OrderContact"))) {
                    document.setValue("OrderContact", new Value((byte) 8));
                 }
            }

            // tab wieder umstellen
            if (tabs != null) {
                // The remembered index is restored after the collection has been rebuilt and
                // OrderContact has possibly been reset.
                tabs.select(selectedTab);
            }
        }

        // InvoiceContact

        if (view.get("InvoiceContact") != null)
        {
            // InvoiceContact follows the OrderContact logic without any tab switching.
            if (customer == null) {
                CollectionManager collectionManager = application.getCollectionManager();
                ValueList coll = collectionManager.getCollection("Empty");
                coll.clear();

                ((FieldComponent)view.get("InvoiceContact")).setQuery(null);
                ((FieldComponent)view.get("InvoiceContact")).setCollection("Empty");
                document.setValue("InvoiceContact", new Value((byte) 8));
            }
            else {
                String collectionName = "Contacts_Of_" + customer;

                ((FieldComponent)view.get("InvoiceContact")).setQuery(null);
                ((FieldComponent)view.get("InvoiceContact")).setCollection(collectionName);

                // The same blocked-contact filter and caption sort are applied a third time, with
                // results stored under the same per-customer name.
                ValueList contacts = new ValueListImpl(customer.getValue("Contacts").collectionValue());
                for (int n=0; n<contacts.size(); n++) {
                    Value v = contacts.get(n);
                    DocumentLink link = v.documentLinkValue();
                    link.setAccessControl(false);
                    Document doc = null;
                    try {
                        doc = application.getDocument(link);
                        v.setValue(link);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }

                    if (doc != null) {
                        if (doc.hasValue("Blocked")) {
                            if (doc.booleanValue("Blocked")) {
                                contacts.remove(n);
                                n--;
                            }
                        }
                    }
                }

                ValueList contactsSorted = new ValueListImpl();
                TreeMap map = new TreeMap();
                for (int n=0; n<contacts.size(); n++) {
                    Value v = contacts.get(n);
                    DocumentLink link = v.documentLinkValue();
                    map.put(application.getCaption(link) + "\0" + n, v);
                }
                for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                    String s = (String) iterator.next();
                    Value v = (Value) map.get(s);
                    contactsSorted.add(v);
                }
                application.getCollectionManager().setCollection(collectionName, contactsSorted);

                // The selection is reset when the invoice contact is blocked or no longer linked
                // to the customer.
                if (!contacts.contains(document.getValue("InvoiceContact"))) {
                    document.setValue("InvoiceContact", new Value((byte) 8));
                 }
            }
        }

        // view neu ausgeben
    	view.redisplay();
    }


	/**
	 *
	 * Lädt die Liste der Partnerkontakte, die dem Partnerkunden
	 * im übergebenen view zugeordnet sind.
	 *
	 * @param view
	 */
	public static void loadPartners(View view) {
		// Passing null makes the overload read the view's own document and use the per-partner
		// collection name.
		loadPartners(view, null);
	}

	/**
	 *
	 * Lädt die Liste der Partnerkontakte, die dem Partnerkunden
	 * im übergebenen view zugeordnet sind.
	 *
	 * @param view
	 * @param targetDocument
	 */
	public static void loadPartners(View view, Document targetDocument) {
		Application application = view.getApplication();
		Document document = view.getDocument();

		if (targetDocument != null) {
			document = targetDocument;
		}

		Document partner = null;
		try {

			// PartnerCustomer is read without a hasValue check, unlike Customer and Supplier in
			// loadContacts, and there is no fallback field.
			DocumentLink partnerLink = document.getValue("PartnerCustomer").documentLinkValue();
			if (partnerLink != null) {
				partner = application.getDocument(partnerLink);
			}

		} catch (DatastoreException ex) {
			application.log(ex);
		} catch (AccessException ex) {
			application.log(ex);
			// On an AccessException the method returns before any field or collection is touched,
			// and the view is not redisplayed.
			return;
		}

		if (view.get("PartnerContact") != null)
		{
			if (partner == null) {
				CollectionManager collectionManager = application.getCollectionManager();
				// Partner fields use their own "EmptyPartner" collection, so clearing it does not
				// affect the contact fields bound to "Empty".
				ValueList coll = collectionManager.getCollection("EmptyPartner");
				coll.clear();

				((FieldComponent)view.get("PartnerContact")).setQuery(null);
				((FieldComponent)view.get("PartnerContact")).setCollection("EmptyPartner");
				document.setValue("PartnerContact", new Value((byte) 8));
			}
			else {
				// The name is built from the partner document's string form, or set to the fixed
				// ProjectCreator name when a targetDocument is given.
				String collectionName = "PartnerContacts_Of_" + partner;
				if (targetDocument != null) {
					collectionName = "ProjectCreator_PartnerContacts";
				}

				((FieldComponent)view.get("PartnerContact")).setQuery(null);
				((FieldComponent)view.get("PartnerContact")).setCollection(collectionName);

				// This uses the same filter as loadContacts: access control is switched off on
				// each link, the link is written back after loading, Blocked contacts are removed,
				// and contacts that fail to load are kept.
				ValueList contacts = new ValueListImpl(partner.getValue("Contacts").collectionValue());
				for (int n=0; n<contacts.size(); n++) {
					Value v = contacts.get(n);
					DocumentLink link = v.documentLinkValue();
					link.setAccessControl(false);
					Document doc = null;
					try {
						doc = application.getDocument(link);
						v.setValue(link);
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {
						application.log(ex);
					}

					if (doc != null) {
						if (doc.hasValue("Blocked")) {
							if (doc.booleanValue("Blocked")) {
								contacts.remove(n);
								n--;
							}
						}
					}
				}
				ValueList contactsSorted = new ValueListImpl();

				TreeMap map = new TreeMap();
				for (int n=0; n<contacts.size(); n++) {
					Value v = contacts.get(n);
					DocumentLink link = v.documentLinkValue();
					// The key is caption plus "\0" plus the index, so partner contacts with equal
					// captions all stay and are ordered by their index as text.
					map.put(application.getCaption(link) + "\0" + n, v);
				}
				for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
					String s = (String) iterator.next();
					Value v = (Value) map.get(s);
					contactsSorted.add(v);
				}
				application.getCollectionManager().setCollection(collectionName, contactsSorted);

				// PartnerContact auf null setzen, falls nicht in der Liste
				if (!contacts.contains(document.getValue("PartnerContact"))) {
					document.setValue("PartnerContact", new Value((byte) 8));
				}
			}
		}

		// view neu ausgeben
		view.redisplay();
	}


    /**
     *
     * Lädt die Liste der Adressen vom Typ "Fakturaanschrift" des Kunden,
     * der im übergebenen view zugeordnet ist.
     *
     * @param view
     */
    public static void loadInvoiceAdresses(View view) {
        // Only the view's own document is used; there is no targetDocument variant.
        Application application = view.getApplication();
        Document document = view.getDocument();
        // Without an InvoiceAddress value the method returns at once, without loading anything or
        // redisplaying the view.
        if (!document.hasValue("InvoiceAddress")) {
            return;
        }

        Document customer = null;
        try {

            // Only Customer is read here, with no Supplier fallback.
            DocumentLink customerLink = document.getValue("Customer").documentLinkValue();
            if (customerLink != null) {
                customer = application.getDocument(customerLink);
            }

        } catch (DatastoreException ex) {
            application.log(ex);
        } catch (AccessException ex) {
            application.log(ex);
            return;
        }


        if (view.get("InvoiceAddress") != null)
        {
            if (customer == null) {
                CollectionManager collectionManager = application.getCollectionManager();
                ValueList coll = collectionManager.getCollection("Empty");
                coll.clear();

                ((FieldComponent)view.get("InvoiceAddress")).setQuery(null);
                ((FieldComponent)view.get("InvoiceAddress")).setCollection("Empty");
                document.setValue("InvoiceAddress", new Value((byte) 8));
            }
            else {
                // The collection name comes from the customer document's string form; there is no
                // fixed override.
                String collectionName = "InvoiceAddresss_Of_" + customer;

                ((FieldComponent)view.get("InvoiceAddress")).setQuery(null);
                ((FieldComponent)view.get("InvoiceAddress")).setCollection(collectionName);

                // Addresses is the source collection, and all address types are filtered down to
                // invoice addresses below.
                ValueList invoiceAddresses = new ValueListImpl(customer.getValue("Addresses").collectionValue());
                for (int n=0; n<invoiceAddresses.size(); n++) {
                    Value v = invoiceAddresses.get(n);
                    DocumentLink link = v.documentLinkValue();
                    link.setAccessControl(false);
                    Document doc = null;
                    try {
                        doc = application.getDocument(link);
                        v.setValue(link);
                    } catch (DatastoreException ex) {
                        application.log(ex);
                    } catch (AccessException ex) {
                        application.log(ex);
                    }

                    // An entry is kept only if its document loaded and its AddressType equals
                    // "Fakturaanschrift" exactly. Unlike the contact lists, entries that fail to
                    // load are removed. For example, a billing address, an address of another type
                    // and an unloadable one reduce to just the billing address.
                    if (doc == null || !doc.hasValue("AddressType")
                            || !doc.stringValue("AddressType").equals("Fakturaanschrift")) {
                        invoiceAddresses.remove(n);
                        n--;
                    }
                }
                ValueList invoiceAddresssSorted = new ValueListImpl();

                TreeMap map = new TreeMap();
                for (int n=0; n<invoiceAddresses.size(); n++) {
                    Value v = invoiceAddresses.get(n);
                    DocumentLink link = v.documentLinkValue();
                    // This uses the same caption-plus-index key, so addresses with equal captions
                    // are all kept.
                    map.put(application.getCaption(link) + "\0" + n, v);
                }
                for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                    String s = (String) iterator.next();
                    Value v = (Value) map.get(s);
                    invoiceAddresssSorted.add(v);
                }
                application.getCollectionManager().setCollection(collectionName, invoiceAddresssSorted);

                // InvoiceAddress auf null setzen, falls nicht in der Liste
                if (!invoiceAddresses.contains(document.getValue("InvoiceAddress"))) {
                    // The selected address is reset when it is not a loadable invoice address of
                    // this customer.
                    document.setValue("InvoiceAddress", new Value((byte) 8));
                 }
            }
        }

        // view neu ausgeben
    	view.redisplay();

    }

    /**
     * Determines, if there is a CustomerWiseExternalPrice-entry for the given employee and the customer
     * provides bufferring of these documents in the recalculate-cache
     * @param employeeId
     * @param recalculateCache
     * @return
     */
    public Document getCustomerWiseExternalPrice(String employeeId, ComputationCache recalculateCache) {
        Application application = document.getApplication();
        // ContactNumber is the customer half of the cache key shared by all three lookup methods.
        String customerId = document.stringValue("ContactNumber");

        Document result = null;

        // The cache is asked first, so the query runs only for a customer and employee pair it
        // reports as unknown.
        if (recalculateCache.hasCustomerwiseExternalPriceDocument(customerId, employeeId)) {
        	result = recalculateCache.getCustomerwiseExternalPriceDocument(customerId, employeeId);
        } else { 

        	Query q = new Query();
        	// The query loads complete documents through the SQL_LoadAll special property, with
        	// access control switched off on the query.
        	q.setSpecialProperty("SQL_LoadAll", new Value(true));
        	q.setAccessControl(false);
        	q.setDocumentType("CustomerwiseExternalPrice");
        	q.add(Query.exp("Customer", "=", new Value(document.createDocumentLink())));
        	// The Employee criterion is a link built from ".", the current datastore's name, the
        	// "Employee" type and employeeId as its key.
        	q.add(Query.exp("Employee", "=", new Value(new com.infodesire.v20.document.DocumentLink(".", application.getCurrentDatastore().getName(), "Employee", new Value(employeeId)))));

        	CollectionDocument documents = application.performQuery(q);
        	if (documents.getDocumentCount() > 0) {
        		// Only the first matching document is returned; further matches are ignored, and
        		// their order comes from performQuery.
        		result = documents.getDocument(0);
        	}
        	// The result is stored even when it is null, so a pair with no matching document is
        	// also recorded in the cache.
        	recalculateCache.putCustomerwiseExternalPriceDocument(customerId, employeeId, result);
        }        

        return result;
    }

	/**
	 * Determines, if there is a CustomerWiseOccupationDocument-entry for the given GmOccupation and the customer
	 * provides bufferring of these documents in the recalculate-cache
	 * @param occupationId
	 * @param recalculateCache
	 * @return
	 */
	public Document getCustomerWiseOccupation(String occupationId, ComputationCache recalculateCache) {
		Application application = document.getApplication();
		String customerId = document.stringValue("ContactNumber");

		Document result = null;

		// This follows the same cache-then-query pattern as getCustomerWiseExternalPrice, keyed by
		// ContactNumber and occupationId.
		if (recalculateCache.hasCustomerwiseOccupationDocument(customerId, occupationId)) {
			result = recalculateCache.getCustomerwiseOccupationDocument(customerId, occupationId);
		} else {

			Query q = new Query();
			q.setSpecialProperty("SQL_LoadAll", new Value(true));			
			q.setAccessControl(false);
			q.setDocumentType("CustomerwiseOccupation");
			q.add(Query.exp("Customer", "=", new Value(document.createDocumentLink())));
			// The Occupation criterion is a link to the Occupation document in the current
			// datastore whose key is occupationId.
			q.add(Query.exp("Occupation", "=", new Value(new DocumentLink(".", application.getCurrentDatastore().getName(), "Occupation", new Value(occupationId)))));

			CollectionDocument documents = application.performQuery(q);
			if (documents.getDocumentCount() > 0) {
				result = documents.getDocument(0);
			}
			// A null result, meaning nothing matched, is cached as well.
			recalculateCache.putCustomerwiseOccupationDocument(customerId, occupationId, result);
		}
		return result;
	}

	/**
 	 * Determines, if there is a CustomerWiseResourceItemDocument-entry for the given GmResourceItem and the customer
 	 * provides bufferring of these documents in the recalculate-cache
 	 * @param resourceItemId
 	 * @param recalculateCache
 	 * @return
 	 */
	public Document getCustomerWiseResourceItem(String resourceItemId, ComputationCache recalculateCache) {
		Application application = document.getApplication();
		String customerId = document.stringValue("ContactNumber");

		Document result = null;

		// This follows the same cache-then-query pattern, keyed by ContactNumber and
		// resourceItemId.
		if (recalculateCache.hasCustomerwiseResourceItemDocument(customerId, resourceItemId)) {
			result = recalculateCache.getCustomerwiseResourceItemDocument(customerId, resourceItemId);
		} else {

			Query q = new Query();
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
													
			q.setAccessControl(false);
			q.setDocumentType("CustomerwiseResourceItem");
			q.add(Query.exp("Customer", "=", new Value(document.createDocumentLink())));
			// The ResourceItem criterion is a link to the ResourceItem document in the current
			// datastore whose key is resourceItemId.
			q.add(Query.exp("ResourceItem", "=", new Value(new DocumentLink(".", application.getCurrentDatastore().getName(), "ResourceItem", new Value(resourceItemId)))));

			CollectionDocument documents = application.performQuery(q);
			if (documents.getDocumentCount() > 0) {
				result = documents.getDocument(0);
			}
			// The first match or null is cached under the customer and resource item pair.
			recalculateCache.putCustomerwiseResourceItemDocument(customerId, resourceItemId, result);
		}
		return result;
	}
    
    /**
    *
    * Lädt die Liste der Kontakte, die dem Kunden im übergebenen view zugeordnet sind plus die Kontakte
    * von SubCustomers und ParentCustomer (Hierarchie).
    *
    * @param view
    * @param fieldName
    */

   public static void loadContactsHierarchy(View view, String fieldName) {
       // The field named by fieldName is filled, and an Assistant field is filled from the same
       // collection when present.
       Application application = view.getApplication();
       Document document = view.getDocument();

       Document customer = null;

       try {
           // Only the view document's Customer link is read, with no Supplier fallback and no
           // targetDocument.
           DocumentLink customerLink = document.getValue("Customer").documentLinkValue();
           if (customerLink != null) {
               customer = application.getDocument(customerLink);
           }
       } catch (DatastoreException ex) {
           application.log(ex);
       } catch (AccessException ex) {
           application.log(ex);
           // On an AccessException the method returns before touching any field and does not
           // redisplay.
           return;
       }

       if (view.get(fieldName) != null) {
           if (customer == null) {
               CollectionManager collectionManager = application.getCollectionManager();
               ValueList coll = collectionManager.getCollection("Empty");
               coll.clear();

               ((FieldComponent)view.get(fieldName)).setQuery(null);
               ((FieldComponent)view.get(fieldName)).setCollection("Empty");
               // fieldName is always reset on this path, but Assistant only when the view has an
               // Assistant component.
               document.setValue(fieldName, new Value((byte) 8));
               if (view.get("Assistant") != null) {
                   ((FieldComponent)view.get("Assistant")).setQuery(null);
                   ((FieldComponent)view.get("Assistant")).setCollection("Empty");
                   document.setValue("Assistant", new Value((byte) 8));
               }

           }
           else {
               // fieldName and Assistant share this per-customer collection name.
               String collectionName = "Contacts_Of_" + customer;

               ((FieldComponent)view.get(fieldName)).setQuery(null);
               ((FieldComponent)view.get(fieldName)).setCollection(collectionName);

               if (view.get("Assistant") != null) {
                   ((FieldComponent)view.get("Assistant")).setQuery(null);
                   ((FieldComponent)view.get("Assistant")).setCollection(collectionName);
               }

               ValueList contactsSorted = new ValueListImpl();
               // Unlike the other loaders, this map is keyed by caption alone, so contacts with
               // equal captions collapse into one entry and the last one put wins.
               TreeMap<String, Value> map = new TreeMap<String, Value>();

               // The blocked filter applies only to the customer's own contacts, and contacts that
               // fail to load are kept.
               ValueList contacts = new ValueListImpl(customer.getValue("Contacts").collectionValue());
               for (int n=0; n<contacts.size(); n++) {
                   Value v = contacts.get(n);
                   DocumentLink link = v.documentLinkValue();
                   link.setAccessControl(false);
                   Document doc = null;
                   try {
                       doc = application.getDocument(link);
                       v.setValue(link);
                   } catch (DatastoreException ex) {
                       application.log(ex);
                   } catch (AccessException ex) {
                       application.log(ex);                       
                   }

                   if (doc != null) {
                       if (doc.hasValue("Blocked")) {
                           if (doc.booleanValue("Blocked")) {
                               contacts.remove(n);
                               n--;
                           }
                       }
                   }
               }
               
               for (int n=0; n< contacts.size(); n++) {
                   Value v = contacts.get(n);
                   DocumentLink link = v.documentLinkValue();
                   map.put(application.getCaption(link), v);
               }

               // get Contacts of SubCustomers
               if (customer.hasValue("SubCustomers")) {
           		// Each sub-customer is loaded with access control switched off on its link, and
           		// its Contacts entries are put into the map as they are, without loading the
           		// contacts or checking Blocked. A DatastoreException is logged; an AccessException
           		// skips that sub-customer.
           		ValueList subCustomers = new ValueListImpl(customer.getValue("SubCustomers").collectionValue());
                       for (int n = 0; n < subCustomers.size(); n++) {
	                   DocumentLink link = subCustomers.get(n).documentLinkValue();
					link.setAccessControl(false);
					try {
						Document subCustDoc = application.getDocument(link);
						if (subCustDoc != null) {
							ValueList subContacts = subCustDoc.collectionValue("Contacts");
							for (int m=0; m< subContacts.size(); m++) {
							    Value v = subContacts.get(m);
							    DocumentLink linkCont = v.documentLinkValue();
							    // A sub-customer contact whose caption equals one of the
							    // customer's own contacts replaces it in the map.
							    map.put(application.getCaption(linkCont), v);
							}
						}							
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {
					}
                 }
               }

               // get Contacts of ParentCustomer (hierarchy)
               if (customer.hasValue("ParentCustomer")) {
            	// if ParentCustomer = null, special value null (Datatype) still exists, so it should be checked as follows
           		if (!(customer.getValue("ParentCustomer").isNull())) {
           			try {
						// The parent is followed through followLink with false, and its contacts
						// are added without a Blocked check.
						Document parentCustomer = customer.followLink("ParentCustomer", false);
						if (parentCustomer != null) {
							ValueList parContacts = parentCustomer.collectionValue("Contacts");
							for (int k=0; k < parContacts.size(); k++) {
								Value v = parContacts.get(k);
								DocumentLink linkCont = v.documentLinkValue();
								// Parent contacts are put last, so on equal captions they replace
								// contacts from the customer or its sub-customers.
								map.put(application.getCaption(linkCont), v);
							}
						}						
					} catch (DatastoreException ex) {
						application.log(ex);
					} catch (AccessException ex) {
					}
           		}
               }

               // Iteration follows ascending caption order, giving one entry per distinct caption.
               for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                   String s = (String) iterator.next();
                   Value v = map.get(s);
                   contactsSorted.add(v);
               }
               application.getCollectionManager().setCollection(collectionName, contactsSorted);


               // Kontakt auf null setzen, falls nicht in der Liste
               if (!contactsSorted.contains(document.getValue(fieldName))) {
                   document.setValue(fieldName, new Value((byte) 8));
               }
               // Assistant is checked only when the document has an Assistant value, regardless of
               // whether the view shows that component.
               if (document.hasValue("Assistant")) {
                   if (!contactsSorted.contains(document.getValue("Assistant"))) {
                       document.setValue("Assistant", new Value((byte) 8));
                   }
               }

           }
       }

       // view neu ausgeben
       view.redisplay();
   }

	
	
}
