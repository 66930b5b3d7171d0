/*
 * Wraps a customer document to look up its customer-wise price, occupation and resource item
 * documents. It also offers static helpers that fill a view's contact choice fields from the
 * linked customer or partner. The loaders read the link field of the view's document, or of a
 * given target document, and load the linked document. They then drop blocked contacts, sort the
 * rest by caption, publish them as a named collection for the choice field, and reset a chosen
 * contact that is no longer offered. The lookup methods first ask the passed RecalculateCache and
 * query the datastore only on a miss, storing what they found.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Tabs;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.RecalculateCache;

import java.util.Iterator;
import java.util.TreeMap;

public class Customer {

  /**
   * The customer document; its ContactNumber forms part of every cache key, and a link to it
   * filters the lookup queries.
   */
  private Document document;

  public Customer(Document document) {
    this.document = document;
  }

  /**
   * Passes no target, so the fields of the view's own document are read and written, and
   * collection names depend on the customer.
   */
  static public void loadContacts(View view) {
    loadContacts(view, null);
  }
    
  /**
   * Lade abhängig vom Customer die Contacts des Customer und setze Referenzen auf nicht
   * mehr enthaltene Contacts zurück.
   */
  static public void loadContacts(View view, Document targetDocument) {
    // When targetDocument is given, its fields are read and reset instead of the view's document,
    // while the choice fields and the final redisplay still belong to the view.
    Application application = view.getApplication();
    Document document = view.getDocument();
    if (targetDocument != null) {
      document = targetDocument;
    }

    Document customer = null;
    try {
      // A DatastoreException is logged, customer stays null, and every contact field below is
      // emptied as if no customer were set. An AccessException leaves the fields as they are.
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
    // Each of the three fields Contact, OrderContact and InvoiceContact is handled only when the
    // view has it, so a view with none of them is just redisplayed.
    if (view.get("Contact") != null) {
      if (customer == null) {

        // Without a customer, the field is pointed at the "Empty" collection of the collection
        // manager, cleared first, and its value is reset with Value((byte) 8), the same reset used
        // whenever a chosen contact is dropped.
        CollectionManager collectionManager = application.getCollectionManager();
        Collection coll = collectionManager.getCollection("Empty");
        coll.clear();
        view.get("Contact").setQuery(null);
        view.get("Contact").setCollection("Empty");
        document.setValue("Contact", new Value((byte) 8));

      } else {
        // The name comes from the customer document's string form, so each customer gets its own
        // list; with a target document, the fixed name ProjectCreator_Contacts is used instead,
        // and each such call overwrites that one list.
        String collectionName = "Contacts_Of_" + customer;
        if (targetDocument != null) {
          collectionName = "ProjectCreator_Contacts";
        }
        view.get("Contact").setQuery(null);
        view.get("Contact").setCollection(collectionName);
        // Blocked contacts are removed from this Collection, which is built from the customer's
        // Contacts value.
        Collection contacts = new Collection(customer.getValue("Contacts").collectionValue());
        for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {

          Value contactValue = contacts.get(contactIndex);
          DocumentLink link = contactValue.documentLinkValue();
          // Access control is switched off on the link before loading, and after a successful load
          // the link is stored back into the list entry; a failed load is only logged and the
          // contact stays in the list.
          link.setAccessControl(false);

          Document contactDoc = null;
          try {
            contactDoc = application.getDocument(link);
            contactValue.setValue(link);
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
            application.log(ex);
          }

          // A contact counts as blocked only when its document loaded, has a Blocked value, and
          // that value is true.
          if (contactDoc != null && contactDoc.hasValue("Blocked") && contactDoc.booleanValue("Blocked")) {
            // Ignoriere blockierte Kontakte
            contacts.remove(contactIndex);
            // Stepping the index back keeps the loop from skipping the entry that moves into the
            // freed slot: with A, B, C and B blocked at index 1, the index returns to 0, the loop
            // raises it to 1, and C is checked next.
            contactIndex--;
          }
        }
        // Sortiere nach Caption
        Collection contactsSorted = new Collection();
        // The TreeMap orders contacts by caption in natural String order. The list index is
        // appended to each key, so contacts with equal captions all reach the sorted list.
        TreeMap map = new TreeMap();
        for (int k = 0; k < contacts.size(); k++) {
          Value v = contacts.get(k);
          DocumentLink link = v.documentLinkValue();
          // The NUL separator sorts before every other character, so "Ab" + "\0" + 3 still
          // precedes "Abc" + "\0" + 0 and the order follows the captions; equal captions compare
          // the index as text, so index 10 comes before index 2.
          map.put(application.getCaption(link) + "\0" + k, v);
        }

        // The keys come out in ascending order, so contactsSorted receives the contacts sorted by
        // caption.
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
          String caption = (String) iterator.next();
          Value v = (Value) map.get(caption);
          contactsSorted.add(v);
        }
        // The sorted list is registered under the name the field was pointed at above, replacing
        // any earlier list of that name.
        application.getCollectionManager().setCollection(collectionName, contactsSorted);
        // The current choice is reset when it is not among the remaining contacts, for example
        // when it is blocked or belongs to another customer. The check uses the unsorted list.
        if (!contacts.contains(document.getValue("Contact"))) {
          document.setValue("Contact", new Value((byte) 8));
        }
      }
    }
    
    // analog zu contacts		
    if (view.get("OrderContact") != null) {
      
      // While the order contact is handled, the "Finanzen" tab is selected if tabs exist and hold
      // at least one tab; the tab selected before is restored once the field is done.
      Tabs tabs = view.getTabs();
      int selectedTab = 0;
      if (tabs != null) {
        selectedTab = tabs.getSelectedTabNumber();
        int tabCount = tabs.getTabCount();
        if(tabCount > 0) {
          tabs.select("Finanzen");
        }
      }
      
      if(customer == null) {
        CollectionManager collectionManager = application.getCollectionManager();
        Collection coll = collectionManager.getCollection("Empty");
        coll.clear();
        view.get("OrderContact").setQuery(null);
        view.get("OrderContact").setCollection("Empty");
        document.setValue("OrderContact", new Value((byte) 8));
      } else {
        // This list keeps the per-customer name even with a target document; without one, it is
        // the same name the Contact field uses, and the rebuilt list replaces it with the same
        // contacts.
        String collectionName = "Contacts_Of_" + customer;
        view.get("OrderContact").setQuery(null);
        view.get("OrderContact").setCollection(collectionName);
        
        Collection contacts = new Collection(customer.getValue("Contacts").collectionValue());
        for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {

          Value contactValue = contacts.get(contactIndex);
          DocumentLink link = contactValue.documentLinkValue();
          link.setAccessControl(false);

          Document contactDoc = null;
          try {
            contactDoc = application.getDocument(link);
            contactValue.setValue(link);
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
            application.log(ex);
          }

          if (contactDoc != null && contactDoc.hasValue("Blocked") && contactDoc.booleanValue("Blocked")) {
            // Ignoriere blockierte Kontakte
            contacts.remove(contactIndex);
            contactIndex--;
          }
        }
        // Sortiere nach Caption
        Collection contactsSorted = new Collection();
        TreeMap map = new TreeMap();
        for (int k = 0; k < contacts.size(); k++) {
          Value v = contacts.get(k);
          DocumentLink link = v.documentLinkValue();
          map.put(application.getCaption(link) + "\0" + k, v);
        }

        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
          String caption = (String) iterator.next();
          Value v = (Value) map.get(caption);
          contactsSorted.add(v);
        }
        application.getCollectionManager().setCollection(collectionName, contactsSorted);
        // The chosen order contact is reset when it is missing from the filtered, unsorted list.
        if (!contacts.contains(document.getValue("OrderContact"))) {
          document.setValue("OrderContact", new Value((byte) 8));
        }        
        
      }
      if (tabs != null) {
        tabs.select(selectedTab);
      }
    }
    
    // analog zu contacts		
    if (view.get("InvoiceContact") != null) {
      if(customer == null) {
        CollectionManager collectionManager = application.getCollectionManager();
        Collection coll = collectionManager.getCollection("Empty");
        coll.clear();
        view.get("InvoiceContact").setQuery(null);
        view.get("InvoiceContact").setCollection("Empty");
        document.setValue("InvoiceContact", new Value((byte) 8));
      } else {
        // Invoice contacts use the per-customer name in every case, like the order contacts.
        String collectionName = "Contacts_Of_" + customer;
        view.get("InvoiceContact").setQuery(null);
        view.get("InvoiceContact").setCollection(collectionName);
        
        Collection contacts = new Collection(customer.getValue("Contacts").collectionValue());
        for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {

          Value contactValue = contacts.get(contactIndex);
          DocumentLink link = contactValue.documentLinkValue();
          link.setAccessControl(false);

          Document contactDoc = null;
          try {
            contactDoc = application.getDocument(link);
            contactValue.setValue(link);
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
            application.log(ex);
          }

          if (contactDoc != null && contactDoc.hasValue("Blocked") && contactDoc.booleanValue("Blocked")) {
            // Ignoriere blockierte Kontakte
            contacts.remove(contactIndex);
            contactIndex--;
          }
        }
        // Sortiere nach Caption
        Collection contactsSorted = new Collection();
        TreeMap map = new TreeMap();
        for (int k = 0; k < contacts.size(); k++) {
          Value v = contacts.get(k);
          DocumentLink link = v.documentLinkValue();
          map.put(application.getCaption(link) + "\0" + k, v);
        }

        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
          String caption = (String) iterator.next();
          Value v = (Value) map.get(caption);
          contactsSorted.add(v);
        }
        application.getCollectionManager().setCollection(collectionName, contactsSorted);
        if (!contacts.contains(document.getValue("InvoiceContact"))) {
          document.setValue("InvoiceContact", new Value((byte) 8));
        }		
      }
    }

    // Reached only when no AccessException ended the call early while loading the customer.
    view.redisplay();
  }

  /**
   * Lade abhängig vom PartnerCustomer dessen Contacts und setze Referenzen auf nicht
   * mehr enthaltene PartnerContacts zurück.
   */
  static public void loadPartners(View view) {
    // Delegates with no target, so the view's document is used.
    loadPartners(view, null);
  }
  
  /**
   * Runs the same steps as loadContacts for the single PartnerContact field, reading
   * PartnerCustomer; the empty case uses the separate "EmptyPartner" collection, and a target
   * document uses ProjectCreator_PartnerContacts.
   */
  public static void loadPartners(View view, Document targetDocument) {
    Application application = view.getApplication();
    Document document = view.getDocument();
    if (targetDocument != null) {
      document = targetDocument;
    }

    Document partner = null;
    try {
      DocumentLink partnerLink = document.getValue("PartnerCustomer").documentLinkValue();
      if (partnerLink != null) {
        partner = application.getDocument(partnerLink);
      }
    } catch (DatastoreException ex) {
      // As with the customer, a load error leaves partner null, and the partner contact field is
      // then emptied.
      application.log(ex);
    } catch (AccessException ex) {
      application.log(ex);
      return;
    }
    if (view.get("PartnerContact") != null) {
      if(partner == null) {
        CollectionManager collectionManager = application.getCollectionManager();
        Collection coll = collectionManager.getCollection("EmptyPartner");
        coll.clear();
        view.get("PartnerContact").setQuery(null);
        view.get("PartnerContact").setCollection("EmptyPartner");
        document.setValue("PartnerContact", new Value((byte) 8));
      } else {
        String collectionName = "PartnerContacts_Of_" + partner;
        if (targetDocument != null) {
          collectionName = "ProjectCreator_PartnerContacts";
        }
        view.get("PartnerContact").setQuery(null);
        view.get("PartnerContact").setCollection(collectionName);
        Collection contacts = new Collection(partner.getValue("Contacts").collectionValue());
        for (int contactIndex = 0; contactIndex < contacts.size(); contactIndex++) {

          Value contactValue = contacts.get(contactIndex);
          DocumentLink link = contactValue.documentLinkValue();
          link.setAccessControl(false);

          Document contactDoc = null;
          try {
            contactDoc = application.getDocument(link);
            contactValue.setValue(link);
          } catch (DatastoreException ex) {
            application.log(ex);
          } catch (AccessException ex) {
            application.log(ex);
          }

          if (contactDoc != null && contactDoc.hasValue("Blocked") && contactDoc.booleanValue("Blocked")) {
            // Ignoriere blockierte Kontakte
            contacts.remove(contactIndex);
            contactIndex--;
          }
        }
        // Sortiere nach Caption
        Collection contactsSorted = new Collection();
        TreeMap map = new TreeMap();
        for (int k = 0; k < contacts.size(); k++) {
          Value v = contacts.get(k);
          DocumentLink link = v.documentLinkValue();
          map.put(application.getCaption(link) + "\0" + k, v);
        }

        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
          String caption = (String) iterator.next();
          Value v = (Value) map.get(caption);
          contactsSorted.add(v);
        }
        application.getCollectionManager().setCollection(collectionName, contactsSorted);
        if (!contacts.contains(document.getValue("PartnerContact"))) {
          document.setValue("PartnerContact", new Value((byte) 8));
        }
      }
    }
    // Not reached after an AccessException while loading the partner.
    view.redisplay();
  }

  /**
   * Gibt das CustomerwiseExternalPrice-Dokument für diesen {@link Customer} und den angegebenen
   * Employee zurück.
   * 
   * <p>
   * Lädt das Dokument aus dem {@link RecalculateCache}, falls schon vorhanden. Ansonsten wird das
   * Dokument aus der Datenbank gelesen und im Cache gespeichert.
   * </p>
   */
  public Document getCustomerWiseExternalPrice(String employeeId, RecalculateCache recalculateCache) {
    Application application = document.getApplication();
    // This customer's ContactNumber together with the employee id is the cache key.
    String customerId = document.stringValue("ContactNumber");

    Document result = null;

    // A hit returns the cached document without running a query.
    if (recalculateCache.hasCustomerwiseExternalPriceDocument(customerId, employeeId)) {
      result = recalculateCache.getCustomerwiseExternalPriceDocument(customerId, employeeId);
    } else {
      // On a miss, the query runs without access control and with the SQL_LoadAll special
      // property; it matches CustomerwiseExternalPrice documents whose Customer links to this
      // document and whose Employee links to the Employee with the given id in the current
      // datastore.
      Query q = new Query();
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      q.setAccessControl(false);
      q.setDocumentType("CustomerwiseExternalPrice");
      q.add(Query.exp("Customer", "=", new Value(document.createDocumentLink())));
      q.add(Query.exp("Employee", "=", new Value(new DocumentLink(".", application
          .getCurrentDatastore().getName(), "Employee", new Value(employeeId)))));
      CollectionDocument documents = application.performQuery(q);
      // When several documents match, the first one of the result is taken; no match leaves result
      // null.
      if (documents.getDocumentCount() > 0) {
        result = documents.getDocument(0);
      }
      // The result is stored in the cache even when it is null.
      recalculateCache.putCustomerwiseExternalPriceDocument(customerId, employeeId, result);
    }
    return result;
  }

  /**
   * Analog zu {@link #getCustomerWiseExternalPrice(String, RecalculateCache)}
   */
  public Document getCustomerWiseOccupation(String occupationId, RecalculateCache recalculateCache) {
    Application application = document.getApplication();
    String customerId = document.stringValue("ContactNumber");

    Document result = null;

    if (recalculateCache.hasCustomerwiseOccupationDocument(customerId, occupationId)) {
      result = recalculateCache.getCustomerwiseOccupationDocument(customerId, occupationId);
    } else {
      // Same lookup as for the external price, for CustomerwiseOccupation documents linked to the
      // Occupation with the given id.
      Query q = new Query();
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      q.setAccessControl(false);
      q.setDocumentType("CustomerwiseOccupation");
      q.add(Query.exp("Customer", "=", new Value(document.createDocumentLink())));
      q.add(Query.exp("Occupation", "=", new Value(new DocumentLink(".", application
          .getCurrentDatastore().getName(), "Occupation", new Value(occupationId)))));
      CollectionDocument documents = application.performQuery(q);
      if (documents.getDocumentCount() > 0) {
        result = documents.getDocument(0);
      }
      recalculateCache.putCustomerwiseOccupationDocument(customerId, occupationId, result);
    }
    return result;
  }

  /**
   * Analog zu {@link #getCustomerWiseExternalPrice(String, RecalculateCache)}
   */
  public Document getCustomerWiseResourceItem(String resourceItemId, RecalculateCache recalculateCache) {
    Application application = document.getApplication();
    String customerId = document.stringValue("ContactNumber");

    Document result = null;

    if (recalculateCache.hasCustomerwiseResourceItemDocument(customerId, resourceItemId)) {
      result = recalculateCache.getCustomerwiseResourceItemDocument(customerId, resourceItemId);
    } else {
      // Same lookup as for the external price, for CustomerwiseResourceItem documents linked to
      // the ResourceItem with the given id.
      Query q = new Query();
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      q.setAccessControl(false);
      q.setDocumentType("CustomerwiseResourceItem");
      q.add(Query.exp("Customer", "=", new Value(document.createDocumentLink())));
      q.add(Query.exp("ResourceItem", "=", new Value(new DocumentLink(".", application
          .getCurrentDatastore().getName(), "ResourceItem", new Value(resourceItemId)))));
      CollectionDocument documents = application.performQuery(q);
      if (documents.getDocumentCount() > 0) {
        result = documents.getDocument(0);
      }
      recalculateCache.putCustomerwiseResourceItemDocument(customerId, resourceItemId, result);
    }
    return result;
  }

}
