/*
 * Adapts a customer record held in a platform Document to the CustomerModel API. Plain fields are
 * read and written straight through to named document fields. Linked entities (employee, currency,
 * tax, and the employee, bank, address, contact and marketing-action lists) are resolved through
 * DocumentEntityFactory and handed to the model's setters. Setters for single links update the
 * model first and then write a document link into the document. reload re-reads the document and
 * then drops every cached link through the super setters. An instance built from a Datastore has
 * no document, so find, which needs only the datastore and application, is the only method that
 * works on it.
 */
package de.norvovex.pmkernel.document;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.figures.FigureAgeDefinition;

import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ValueAddedTax;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.CustomerModel;
import de.norvovex.pmkernel.model.EntityListImpl;

/**
 * Document Based Customer
 *
 * @see de.norvovex.pmkernel.model.CustomerModel
 */
public class CustomerDocument extends CustomerModel implements DocumentBasedEntity {

   /**Projectile Document*/
   private Document document;

   /**Application*/
   private Application application;

   /**Datastore*/
   private Datastore datastore;


   /**
    * Constructor
    */
   public CustomerDocument( Datastore datastore ) {
      // No document is bound here, so the field stays null and every document-backed getter,
      // setter, save, remove and reload needs an instance from the other constructor; find still
      // works because it uses only datastore and application.
      this.datastore = datastore;
      this.application = datastore.getApplication();
   }


   /**
    * Constructor
    *
    * @param document Projectile Document
    */
   public CustomerDocument( Document document ) {
      // Application and datastore are taken from the document, so find and the link loaders act on
      // the document's own datastore.
      this.document = document;
      this.application = document.getApplication();
      this.datastore = document.getDatastore();
   }


   // Customer Document Values //


   public String getContactNumber() {
      // The contact number doubles as the entity id: getId reads this same field.
      return document.stringValue( "ContactNumber" );
   }


   public void setContactNumber( String value ) {
      document.setValue( "ContactNumber", value );
   }


   public String getCustomer1() {
      return document.stringValue( "Customer1" );
   }


   public void setCustomer1( String value ) {
      document.setValue( "Customer1", value );
   }


   public String getCustomer2() {
      return document.stringValue( "Customer2" );
   }


   public void setCustomer2( String value ) {
      document.setValue( "Customer2", value );
   }


   public String getCustomer3() {
      return document.stringValue( "Customer3" );
   }


   public void setCustomer3( String value ) {
      document.setValue( "Customer3", value );
   }


   public String getCategory() {
      return document.stringValue( "Category" );
   }


   public void setCategory( String value ) {
      document.setValue( "Category", value );
   }


   public String getReference() {
      return document.stringValue( "Reference" );
   }


   public void setReference( String value ) {
      document.setValue( "Reference", value );
   }


   public String getContactType() {
      return document.stringValue( "ContactType" );
   }


   public void setContactType( String value ) {
      document.setValue( "ContactType", value );
   }


   public String getBranch() {
      return document.stringValue( "Branch" );
   }


   public void setBranch( String value ) {
      document.setValue( "Branch", value );
   }


   public String getAddress() {
      return document.stringValue( "Address" );
   }


   public void setAddress( String value ) {
      document.setValue( "Address", value );
   }


   public String getPostalCode() {
      return document.stringValue( "PostalCode" );
   }


   public void setPostalCode( String value ) {
      document.setValue( "PostalCode", value );
   }


   public String getCity() {
      return document.stringValue( "City" );
   }


   public void setCity( String value ) {
      document.setValue( "City", value );
   }


   public String getCountry() {
      return document.stringValue( "Country" );
   }


   public void setCountry( String value ) {
      document.setValue( "Country", value );
   }


   public String getLanguage() {
      return document.stringValue( "Language" );
   }


   public void setLanguage( String value ) {
      document.setValue( "Language", value );
   }


   public String getPhoneNumber() {
      return document.stringValue( "PhoneNumber" );
   }


   public void setPhoneNumber( String value ) {
      document.setValue( "PhoneNumber", value );
   }


   public String getFaxNumber() {
      return document.stringValue( "FaxNumber" );
   }


   public void setFaxNumber( String value ) {
      document.setValue( "FaxNumber", value );
   }


   public String getEmail() {
      return document.stringValue( "Email" );
   }


   public void setEmail( String value ) {
      document.setValue( "Email", value );
   }


   public String getWWW() {
      return document.stringValue( "WWW" );
   }


   public void setWWW( String value ) {
      document.setValue( "WWW", value );
   }


   public void setEmployee( Employee employee ) {
      // The model copy is updated before the document write; a non-null argument must be an
      // EmployeeDocument, otherwise the cast throws ClassCastException after the model has already
      // changed.
      super.setEmployee( employee );
      // A null employee stores a Value built from byte 8 in place of a link, so the field is
      // overwritten rather than left holding the previous link.
      if ( employee == null )
         document.setValue( "Employee", new Value( ( byte ) 8 ) );
      else
         document.setValue( "Employee", ( ( EmployeeDocument ) employee ).getDocument().createDocumentLink() );
   }


   protected void loadEmployee() {
      try {
         // Resolves the single link in field Employee. Going through this class's setEmployee also
         // writes the resolved link back into the document. If the link is broken, the exception
         // is logged and setEmployee is never reached, so the model keeps its previous employee.
         setEmployee( ( Employee ) DocumentEntityFactory.load( document, "Employee" ) );
      } catch ( BrokenLinkException ex ) {
         application.log( ex );
      }
   }


   protected void loadEmployees() {
      EntityListImpl list = new EntityListImpl<Employee>();
      ValueList l = document.collectionValue( "Employees" );
      // Walks the Employees collection by index. A broken link at one index is logged and skipped,
      // so the list keeps the remaining entries in order and can be shorter than the collection;
      // for example, three links with the second broken give a two-element list holding entries 0
      // and 2.
      for ( int i = 0; i < l.size(); i++ ) {
         l.get( i ).documentLinkValue();
         try {
            list.add( DocumentEntityFactory.load( document, "Employees", i ) );
         } catch ( BrokenLinkException ex ) {
            application.log( ex );
         }
      }
      // setEmployees is not overridden in this class, so the list goes only to the model's setter
      // and nothing is written back to the document.
      setEmployees( list );
   }


   public int getPaymentPeriod() {
      return document.intValue( "PaymentPeriod" );
   }


   public void setPaymentPeriod( int value ) {
      document.setValue( "PaymentPeriod", value );
   }


   public void setCurrency( Currency currency ) {
      // Same pattern as setEmployee: the model is set first, and a non-null argument must be a
      // CurrencyDocument for the link write.
      super.setCurrency( currency );
      if ( currency == null )
         document.setValue( "Currency", new Value( ( byte ) 8 ) );
      else
         document.setValue( "Currency", ( ( CurrencyDocument ) currency ).getDocument().createDocumentLink() );
   }


   protected void loadCurrency() {
      try {
         // A broken Currency link is logged and leaves the model's currency unchanged.
         setCurrency( ( Currency ) DocumentEntityFactory.load( document, "Currency" ) );
      } catch ( BrokenLinkException ex ) {
         application.log( ex );
      }
   }


   public void setValueAddedTax( ValueAddedTax valueAddedTax ) {
      // A non-null argument must be a ValueAddedTaxDocument; null stores the byte-8 Value instead
      // of a link.
      super.setValueAddedTax( valueAddedTax );
      if ( valueAddedTax == null )
         document.setValue( "ValueAddedTax", new Value( ( byte ) 8 ) );
      else
         document.setValue( "ValueAddedTax", ( ( ValueAddedTaxDocument ) valueAddedTax ).getDocument().createDocumentLink() );
   }


   protected void loadValueAddedTax() {
      try {
         setValueAddedTax( ( ValueAddedTax ) DocumentEntityFactory.load( document, "ValueAddedTax" ) );
      } catch ( BrokenLinkException ex ) {
         application.log( ex );
      }
   }


   public double getHourlyPrice() {
      return document.doubleValue( "HourlyPrice" );
   }


   public void setHourlyPrice( double value ) {
      document.setValue( "HourlyPrice", value );
   }


   protected void loadBank() {
      EntityListImpl list = new EntityListImpl<>();
      // Same skip-and-log handling as loadEmployees, applied to the Bank collection.
      ValueList l = document.collectionValue( "Bank" );
      for ( int i = 0; i < l.size(); i++ ) {
         l.get( i ).documentLinkValue();
         try {
            list.add( DocumentEntityFactory.load( document, "Bank", i ) );
         } catch ( BrokenLinkException ex ) {
            application.log( ex );
         }
      }
      setBank( list );
   }


   public String getSpecial() {
      return document.stringValue( "Special" );
   }


   public void setSpecial( String value ) {
      document.setValue( "Special", value );
   }


   public String getProduct() {
      return document.stringValue( "Product" );
   }


   public void setProduct( String value ) {
      document.setValue( "Product", value );
   }


   public String getOwnSupplierNumber() {
      return document.stringValue( "OwnSupplierNumber" );
   }


   public void setOwnSupplierNumber( String value ) {
      document.setValue( "OwnSupplierNumber", value );
   }


   public String getCustomerNumber() {
      return document.stringValue( "CustomerNumber" );
   }


   public void setCustomerNumber( String value ) {
      document.setValue( "CustomerNumber", value );
   }


   public boolean getBlocked() {
      return document.booleanValue( "Blocked" );
   }


   public void setBlocked( boolean value ) {
      document.setValue( "Blocked", value );
   }


   public String getReasonForBlocking() {
      return document.stringValue( "ReasonForBlocking" );
   }


   public void setReasonForBlocking( String value ) {
      document.setValue( "ReasonForBlocking", value );
   }


   public boolean getIsPrivate() {
      // The document field is named Private, not IsPrivate.
      return document.booleanValue( "Private" );
   }


   public void setIsPrivate( boolean value ) {
      document.setValue( "Private", value );
   }


   protected void loadAddresses() {
      EntityListImpl list = new EntityListImpl<>();
      // Broken links in Addresses are logged and dropped, so the list can be shorter than the
      // collection.
      ValueList l = document.collectionValue( "Addresses" );
      for ( int i = 0; i < l.size(); i++ ) {
         l.get( i ).documentLinkValue();
         try {
            list.add( DocumentEntityFactory.load( document, "Addresses", i ) );
         } catch ( BrokenLinkException ex ) {
            application.log( ex );
         }
      }
      setAddresses( list );
   }


   protected void loadContacts() {
      EntityListImpl list = new EntityListImpl<>();
      // Broken links in Contacts are logged and dropped, so the list can be shorter than the
      // collection.
      ValueList l = document.collectionValue( "Contacts" );
      for ( int i = 0; i < l.size(); i++ ) {
         l.get( i ).documentLinkValue();
         try {
            list.add( DocumentEntityFactory.load( document, "Contacts", i ) );
         } catch ( BrokenLinkException ex ) {
            application.log( ex );
         }
      }
      setContacts( list );
   }


   protected void loadMarketingActions() {
      EntityListImpl list = new EntityListImpl<>();
      // Broken links in MarketingActions are logged and dropped, so the list can be shorter than
      // the collection.
      ValueList l = document.collectionValue( "MarketingActions" );
      for ( int i = 0; i < l.size(); i++ ) {
         l.get( i ).documentLinkValue();
         try {
            list.add( DocumentEntityFactory.load( document, "MarketingActions", i ) );
         } catch ( BrokenLinkException ex ) {
            application.log( ex );
         }
      }
      setMarketingActions( list );
   }


   public String getNote() {
      return document.stringValue( "Note" );
   }


   public void setNote( String note ) {
      document.setValue( "Note", note );
   }


   /******************************************************************************
    * Entity
    ******************************************************************************/


   public String getId() {
      // This is the same field as getContactNumber, so the id is the contact number and find looks
      // a customer up by it.
      return document.stringValue( "ContactNumber" );
   }


   public String getCaption( boolean fullCaption ) {
      return document.getDisplayName( fullCaption );
   }


   public Entity find( String id ) {
      // Builds a link to the Customer document keyed by the given id in this instance's datastore;
      // access control is switched off on the link before the lookup.
      DocumentLink documentLink = new DocumentLink( datastore.getName(), "Customer", Value.create( id ) );
      documentLink.setAccessControl( false );
      try {
         // The local document shadows the field. The result is a new CustomerDocument wrapping the
         // found document, not this instance, and both a refused access and a missing record yield
         // null instead of an exception.
         Document document = application.getDocument( documentLink );
         return new CustomerDocument( document );
      } catch ( com.infodesire.v20.access.AccessException ex ) {
         return null;
      } catch ( com.infodesire.v20.datastore.DataNotFoundException ex ) {
         return null;
      }
   }


   /******************************************************************************
    * DocumentBasedEntity
    ******************************************************************************/


   public Document getDocument() {
      return document;
   }


   public void save() throws com.infodesire.v20.application.ApplicationException, com.infodesire.v20.datastore.DatastoreException {
      document.save( true, false );
   }


   public void remove() throws com.infodesire.v20.application.ApplicationException, com.infodesire.v20.datastore.DatastoreException {
      try {
         // An AccessException is logged and swallowed, so a refused delete returns normally;
         // ApplicationException and DatastoreException still propagate.
         document.delete( true, true, ArchiveManagerContainer.DEFAULT );
      } catch ( AccessException ex ) {
         document.getApplication().log( ex );
      }
   }


   public void reload() throws com.infodesire.v20.datastore.DatastoreException {
      document.reload();
      // Cached linked entities are cleared through the super setters. Calling this class's setters
      // instead would write the byte-8 Value into each link field of the freshly reloaded
      // document.
      super.setAddresses( null );
      super.setBank( null );
      super.setContacts( null );
      super.setEmployee( null );
      super.setEmployees( null );
      super.setCurrency( null );
      super.setMarketingActions( null );
      super.setValueAddedTax( null );
   }


   public com.infodesire.v20.locale.LocalizedString getStateValue() {
      return document.getStateValue();
   }


   public java.awt.Color getStateColor() {
      return document.getStateColor();
   }


   /******************************************************************************
    * CustomerDocument Methods
    ******************************************************************************/


   public EntityList<Project> findProjects( boolean includeSubProjects ) {
      EntityList<Project> result = new EntityListImpl<Project>();
      CollectionDocument cd;

      Query query;
      query = Query.create( false, "Project" );
      // Matches Project documents whose Customer field holds a link to this customer's document,
      // searched in this document's datastore.
      query.add( Query.exp( "Customer", "=", new Value( new DocumentLink( document ) ) ) );
      cd = application.perform( query, document.getDatastore() );

      // The contains checks keep each project once. For example, if project A comes first and its
      // subproject B is also linked to this customer, B is added through A's subprojects and then
      // skipped when it comes up itself.
      for ( Document d : cd ) {
         Project project = new ProjectDocument( d );
         if ( !result.contains( project ) )
            result.add( project );
         if ( includeSubProjects ) {
            // Only the list that getSubprojects returns for each matching project is added; this
            // loop walks no deeper level itself.
            EntityList<Project> subprojects = project.getSubprojects();
            for ( Project subproject : subprojects ) {
               if ( !result.contains( subproject ) )
                  result.add( subproject );
            }
         }
      }

      return result;
   }


   public boolean recalculateFigures( FigureAgeDefinition age, boolean ignoreRemovedChildren, boolean evenIfRecalculatedAfter ) {
      // Delegates to the document; the boolean result is passed back unchanged.
      return document.recalculateFigures( age, ignoreRemovedChildren, evenIfRecalculatedAfter );
   }


}
