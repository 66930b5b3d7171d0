/*
 * Moves data between a KHK accounting datastore and the application's own documents, with all
 * settings read from one config Document. importAdresses turns KHK accounts and their addresses
 * into Customer documents, records them in customers by address number, and then calls
 * importContacts to attach contact persons to them. importBuchungen turns bookings, including
 * copies built from split bookings, into DirectCost documents on the project whose CostUnit equals
 * the booking account. In the other direction, getKHKInvoiceId numbers invoices, and
 * writeInvoiceData writes one separator-joined line per invoice into the export directory, with
 * each field formatted by getValue. The lookup maps are built in the constructor and can be
 * changed later through setValue; currencyMap serves both import and export.
 */
package de.norvovex.modules.KHK;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each instance holds the settings of one config document, and its maps keep state between calls.
 * For example, customers is filled by importAdresses and then read by importContacts in the same
 * run.
 */
public class KHK {

  /**
   * The "KHK" datastore. Every KHK query runs against it, and createNewCostUnit and the
   * split-booking copies create their documents in it.
   */
  protected Datastore datastore;
  protected Application application;
  protected Projectile projectile;
  /**
   * Written only into new cost units. The import paths match records on each record's own Mandant
   * value instead.
   */
  protected int mandant;
  /**
   * Keys are KHK currency codes as found in WKz or Buchungswaehrung, and values are names passed
   * to projectile.getCurrency. writeInvoiceData searches this map in reverse, from value to key.
   */
  protected Hashtable currencyMap;
  /**
   * Maps a KHK Adresse to the saved Customer document for it. importAdresses rebuilds it on each
   * run and importContacts only attaches contacts to addresses found here.
   */
  protected Hashtable customers;
  /**
   * Keyed by the salutations "Herr" and "Frau" or by a KHK Titel value. Each value is the title
   * written onto the imported contact.
   */
  protected Hashtable allTitles;
  /**
   * Maps a KHK LieferLand to the Country written on the customer. A LieferLand with no entry
   * yields a null Country.
   */
  protected Hashtable allCountries;

  // Export fields
  protected String separator;
  /**
   * Wrapped around both ends of every type-0 value by getValue. A null type-0 value becomes two
   * symbols with nothing between them.
   */
  protected String stringSymbol;
  /**
   * Placed by getValue between the whole part and the two-digit fraction of type-2 amounts.
   */
  protected String decimal;
  protected String directory;
  /**
   * When this collection is not empty, each entry adds one KtoHaben condition to the query that
   * finds the parent booking of a split booking.
   */
  protected Collection projectileCostUnits;

  protected boolean allowImportAdresses;
  protected boolean allowImportBuchungen;
  protected boolean allowExportInvoices;
  protected boolean createCostUnit;
  protected boolean allowImportAdressesDebitor;
  protected boolean allowImportAdressesKreditor;
  protected boolean disallowImportAdressesToUpperCase;
  /**
   * A text searched for inside each address's Name1. A customer whose name contains it is not
   * imported. Null or "" turns the check off.
   */
  protected String disallowImportAdresses;
  /**
   * Written verbatim into the Steuerart column of the export. It stays "" when the SteuerArt key
   * is not configured.
   */
  protected String steuerArt;
  /**
   * If true, every invoice line is appended to Buchungsimport.csv. If false, each invoice gets its
   * own text file.
   */
  protected boolean useSingleExportFile;

  /**
   * Reads the whole configuration once. Mandant, the export fields, the three map collections and
   * the four main flags are read without a presence check, while the keys that follow them are
   * optional and have defaults.
   */
  public KHK( Document khkConfig ) {
    this.application = khkConfig.getApplication();
    projectile = (Projectile) application.getData( "Projectile" );
    datastore = application.getDatastore( "KHK" );
    mandant = khkConfig.intValue( "Mandant" );

    // Maps
    currencyMap = new Hashtable();
    customers = new Hashtable();
    allTitles = new Hashtable();
    allCountries = new Hashtable();

    separator = khkConfig.stringValue( "Separator" );
    stringSymbol = khkConfig.stringValue( "StringSymbol" );
    decimal = khkConfig.stringValue( "Decimal" );
    directory = khkConfig.stringValue( "ExportDirectory" );
    projectileCostUnits = khkConfig.collectionValue( "ProjectileSachkonten" );
    // Titles
    Collection titles = khkConfig.collectionValue( "Titles" );
    // Each entry has the form key=value and is split at the first "=". For example, "Herr=Mr."
    // gives the key "Herr" and the value "Mr.". An entry with no "=" makes substring throw, which
    // aborts the constructor.
    for( int i = 0; i < titles.size(); i++ ) {
      String title = titles.get( i ).stringValue();
      allTitles.put( title.substring( 0, title.indexOf( "=" ) ),
          title.substring( title.indexOf( "=" ) + 1 ) );
    } // for
    // Currencies
    Collection currencies = khkConfig.collectionValue( "Currencies" );
    for( int i = 0; i < currencies.size(); i++ ) {
      String currency = currencies.get( i ).stringValue();
      currencyMap.put( currency.substring( 0, currency.indexOf( "=" ) ),
          currency.substring( currency.indexOf( "=" ) + 1 ) );
    } // for
    // Countries
    Collection countries = khkConfig.collectionValue( "Countries" );
    for( int i = 0; i < countries.size(); i++ ) {
      String country = countries.get( i ).stringValue();
      allCountries.put( country.substring( 0, country.indexOf( "=" ) ),
          country.substring( country.indexOf( "=" ) + 1 ) );
    } // for
    // These four switches are only stored here. Callers read them through the accessor methods and
    // decide from them whether to run each import or export.
    allowImportAdresses = khkConfig.booleanValue( "AllowImportAdresses" );
    allowImportBuchungen = khkConfig.booleanValue( "AllowImportBuchungen" );
    allowExportInvoices = khkConfig.booleanValue( "AllowExportInvoices" );
    createCostUnit = khkConfig.booleanValue( "CreateCostUnit" );
    // Weitere Config-Parameter für den Import
    allowImportAdressesDebitor = true;
    allowImportAdressesKreditor = true;
    disallowImportAdresses = null;
    disallowImportAdressesToUpperCase = true;
    if( khkConfig.hasValue( "AllowImportAdressesDebitor" ) ) {
      if( !khkConfig.booleanValue( "AllowImportAdressesDebitor" ) ) {
        allowImportAdressesDebitor = false;
      } // if
    } // if
    if( khkConfig.hasValue( "AllowImportAdressesKreditor" ) ) {
      if( !khkConfig.booleanValue( "AllowImportAdressesKreditor" ) ) {
        allowImportAdressesKreditor = false;
      } // if
    } // if
    if( khkConfig.hasValue( "DisallowImportAdressesToUpperCase" ) ) {
      if( !khkConfig.booleanValue( "DisallowImportAdressesToUpperCase" ) ) {
        disallowImportAdressesToUpperCase = false;
      } // if
    } // if
    if( khkConfig.hasValue( "DisallowImportAdresses" ) ) {
      disallowImportAdresses = khkConfig.stringValue( "DisallowImportAdresses" );
    } // if
    // The blacklist text is upper-cased here, and importAdresses upper-cases each Name1 under the
    // same flag. Together this makes the substring match ignore case.
    if( disallowImportAdressesToUpperCase ) {
      if( disallowImportAdresses != null ) {
        disallowImportAdresses = disallowImportAdresses.toUpperCase();
      } // if
    } // if
    // Steuer-Art einrichten, falls gewünscht.
    steuerArt = "";
    if( khkConfig.hasValue( "SteuerArt" ) ) {
      steuerArt = khkConfig.stringValue( "SteuerArt" );
    } // if

    // Option: alle Rechnungen in eine einzige Exportdatei schreiben
    useSingleExportFile = false;
    // Defaults to one file per invoice unless UseSingleExportFile is present and true.
    if( khkConfig.hasValue( "UseSingleExportFile" ) ) {
      useSingleExportFile = khkConfig.booleanValue( "UseSingleExportFile" );
    } // if

  } // KHK()

  /**
   * Create cost unit?
   */
  public boolean createCostUnit() {
    return createCostUnit;
  } // createCostUnit()

  /**
   * Are imports of customer adresses allowed?
   */
  public boolean allowImportAdresses() {
    return allowImportAdresses;
  } // allowImportAdresses()

  /**
   * Are imports of bookings allowed?
   */
  public boolean allowImportBuchungen() {
    return allowImportBuchungen;
  } // allowImportBuchungen()

  /**
   * Are exports of invoices allowed?
   */
  public boolean allowExportInvoices() {
    return allowExportInvoices;
  } // allowExportInvoices()

  /**
   * Create a new cost unit.
   */
  public boolean createNewCostUnit( String costUnitName,
      String prefix,
      String description,
      String note,
      String leaderName,
      String leaderPhone,
      String leaderMail )
      throws DatastoreException, ApplicationException {
    // KHKKostenstellen
    Document costUnit = application.createDocument( datastore, "KHKKostenstellen" );
    // Fills a new KHKKostenstellen document from the arguments. Bebuchbarkeit is set to 0 through
    // its existing Value object rather than through setValue.
    costUnit.setValue( "KstStelle", costUnitName );
    // The mandant comes from this instance's config, not from the arguments.
    costUnit.setValue( "Mandant", mandant );
    costUnit.setValue( "KstPreset", prefix );
    costUnit.setValue( "Bezeichnung", description );
    costUnit.setValue( "Memo", note );
    costUnit.getValue( "Bebuchbarkeit" ).setValue( 0 );
    costUnit.setValue( "Leiter", leaderName );
    costUnit.setValue( "Telefon", leaderPhone );
    costUnit.setValue( "EMail", leaderMail );
    // Returns whatever save reports. A false result means the cost unit was not stored.
    return costUnit.save( false );
  } // createNewCostUnit()

  /**
   * Import customer adresses into projectile.
   */
  public void importAdresses() {
    // Starting with an empty map means importContacts only sees customers saved or updated during
    // this run.
    customers = new Hashtable();
    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "KHKKontoKorrent" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // One query loads every account. The same collection is iterated and is also scanned by
    // customerIsAlsoCategory to detect partners.
    CollectionDocument allKHK = datastore.query( q );
    application.getDatastore( "Default" );
    for( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
      Document khkKontokurrent = allKHK.getDocument( i );
      // A new, unsaved Customer is made for every account. It either gets saved itself or is used
      // as the lookup key and source of values for an existing customer.
      Document projectileCustomer = application.createDocument( "Customer" );
      String type = khkKontokurrent.stringValue( "KtoArt" );
      // Kinds other than D and K, or a kind switched off in the config, skip the account before
      // any address query is made. An Adresse with both a D and a K account becomes a Partner, is
      // processed twice, and the second pass overwrites its customers entry.
      if( type.equals( "D" ) && allowImportAdressesDebitor ) {
        // "D" == Debitor
        projectileCustomer.setValue( "Category", "Customer" );
        // Prüfen, ob der Kunde außer ein Debitor auch ein Kreditor ist.
        // Wenn sowohl "D", als auch "K", dann category="Partner"
        if( customerIsAlsoCategory( "K", allKHK, khkKontokurrent.stringValue( "Adresse" ),
            khkKontokurrent.intValue( "Mandant" ) ) ) {
          projectileCustomer.setValue( "Category", "Partner" );
        } // if
      } else if( type.equals( "K" ) && allowImportAdressesKreditor ) {
        // "K" == Kreditor
        projectileCustomer.setValue( "Category", "Supplier" );
        // Prüfen, ob der Kunde außer ein Kreditor auch ein Debitor ist.
        // Wenn sowohl "D", als auch "K", dann category="Partner"
        if( customerIsAlsoCategory( "D", allKHK, khkKontokurrent.stringValue( "Adresse" ),
            khkKontokurrent.intValue( "Mandant" ) ) ) {
          projectileCustomer.setValue( "Category", "Partner" );
        } // if
      } else {
        // Weder Kreditor, noch Debitor
        continue;
      } // else
      // Kto is copied to Product. getKHKInvoiceId and writeInvoiceData later use Product as the
      // customer's account number.
      projectileCustomer.setValue( "Product", khkKontokurrent.getValue( "Kto" ) );
      projectileCustomer.setValue( "ContactNumber", khkKontokurrent.stringValue( "Adresse" ) );
      // If a mapped currency is not known to projectile, Currency stays unset. If the code has no
      // mapping at all, the default currency from the projectile config is used.
      String projectileCurrency = (String) currencyMap.get( khkKontokurrent.stringValue( "WKz" ) );
      if( projectileCurrency != null ) {
        Document currency = projectile.getCurrency( projectileCurrency );
        if( currency != null ) {
          projectileCustomer.setValue( "Currency", new DocumentLink( currency ) );
        }/* if */
      } else {
        // Die Standard-Waehrung eintragen
        projectileCustomer.setValue( "Currency", projectile.getConfig().documentLinkValue( "Currency" ) );
      } /* else */
      q = new Query();
      q.setAccessControl( false );
      q.setDocumentType( "KHKAdressen" );
      // Looks up the address by Adresse and Mandant. Exactly one match is required; zero or
      // several matches skip the account, and no customer is written for it.
      q.addQueryExpression( new QueryExpression( "Adresse", (byte) 0, khkKontokurrent.getValue( "Adresse" ) ) );
      q.addQueryExpression( new QueryExpression( "Mandant", (byte) 0, khkKontokurrent.getValue( "Mandant" ) ) );
      CollectionDocument matchingAdresses = datastore.query( q );
      if( matchingAdresses.getDocumentCount() != 1 ) {
        // immer gleich eins , sonst daten-chaos!
        continue;
      } // if
      Document khkAdress = matchingAdresses.getDocument( 0 );
      // Prüfen, ob der Import für diesen Kunden erlaubt ist!
      if( disallowImportAdresses != null ) {
        if( !disallowImportAdresses.equals( "" ) ) {
          String customerName = khkAdress.stringValue( "Name1" );
          if( customerName != null ) {
            if( disallowImportAdressesToUpperCase ) {
              customerName = customerName.toUpperCase();
            } // if
            if( customerName.indexOf( disallowImportAdresses ) != -1 ) {
              // Dieser Kunde kommt auf die schwarze Liste!
              continue;
            } // if
          } // if
        } // if
      } // if
      // These address fields are copied onto the new customer. The update branch below re-copies
      // them from here onto an existing customer.
      projectileCustomer.setValue( "Customer1", khkAdress.getValue( "Name1" ) );
      projectileCustomer.setValue( "Customer2", khkAdress.getValue( "Name2" ) );
      projectileCustomer.setValue( "Customer3", khkAdress.getValue( "LieferZusatz" ) );
      projectileCustomer.setValue( "PhoneNumber", khkAdress.getValue( "Telefon" ) );
      projectileCustomer.setValue( "FaxNumber", khkAdress.getValue( "Telefax" ) );
      projectileCustomer.setValue( "Email", khkAdress.getValue( "EMail" ) );
      projectileCustomer.setValue( "WWW", khkAdress.getValue( "Homepage" ) );
      projectileCustomer.setValue( "Address", khkAdress.getValue( "LieferStrasse" ) );
      projectileCustomer.setValue( "PostalCode", khkAdress.getValue( "LieferPLZ" ) );
      projectileCustomer.setValue( "City", khkAdress.getValue( "LieferOrt" ) );
      projectileCustomer.setValue( "Special", khkAdress.getValue( "Referenz" ) );
      // A present LieferLand is translated through allCountries, and null is written when it has
      // no mapping. Only a missing LieferLand falls back to the configured country.
      String country = khkAdress.stringValue( "LieferLand" );
      if( country != null ) {
        projectileCustomer.setValue( "Country", (String) allCountries.get( country ) );
      } else {
        // Standard-Land aus der Konfiguration
        projectileCustomer.setValue( "Country", projectile.getConfig().stringValue( "Country" ) );
      } // else

      // Pruefen, ob der Kunde schon in PROJECTiLE enthalten ist!
      DocumentLink test = new DocumentLink( projectileCustomer );
      // The link is built from the new customer and then detached from it by setDocument(null), so
      // getDocument has to load the stored document the link refers to. Any exception there, not
      // only a missing customer, leads to the create branch.
      test.setDocument( null );
      test.setAccessControl( false );
      try {
        Document originalCustomer = application.getDocument( test );
        // Only the fields listed here are overwritten on the stored customer. All of its other
        // fields keep their values.
        originalCustomer.setValue( "Currency", projectileCustomer.getValue( "Currency" ) );
        originalCustomer.setValue( "Customer1", projectileCustomer.getValue( "Customer1" ) );
        originalCustomer.setValue( "Customer2", projectileCustomer.getValue( "Customer2" ) );
        originalCustomer.setValue( "Customer3", projectileCustomer.getValue( "Customer3" ) );
        originalCustomer.setValue( "PhoneNumber", projectileCustomer.getValue( "PhoneNumber" ) );
        originalCustomer.setValue( "FaxNumber", projectileCustomer.getValue( "FaxNumber" ) );
        originalCustomer.setValue( "Email", projectileCustomer.getValue( "Email" ) );
        originalCustomer.setValue( "WWW", projectileCustomer.getValue( "WWW" ) );
        originalCustomer.setValue( "Address", projectileCustomer.getValue( "Address" ) );
        originalCustomer.setValue( "PostalCode", projectileCustomer.getValue( "PostalCode" ) );
        originalCustomer.setValue( "City", projectileCustomer.getValue( "City" ) );
        originalCustomer.setValue( "Country", projectileCustomer.getValue( "Country" ) );
        originalCustomer.setValue( "Category", projectileCustomer.getValue( "Category" ) );
        originalCustomer.setValue( "ContactNumber", projectileCustomer.getValue( "ContactNumber" ) );
        originalCustomer.setValue( "Special", projectileCustomer.getValue( "Special" ) );
        originalCustomer.setValue( "Product", projectileCustomer.getValue( "Product" ) );
        try {
          // If the update cannot be saved, the error is logged and the address is left out of
          // customers. Its contacts are then skipped as well.
          originalCustomer.save( true );
        } catch ( Exception saveEx ) {
          application.log( saveEx );
          continue;
        } // catch
        // The stored customer is registered, not the unsaved copy, so contacts link to the
        // document that exists.
        customers.put( khkKontokurrent.stringValue( "Adresse" ), originalCustomer );
      } catch ( Exception e ) {
        // Kunde nicht gefunden: neu anlegen
        try {
          // If saving the new customer fails, the error is logged and the customer is not put
          // into customers, so its contacts are skipped.
          projectileCustomer.save( true );
          customers.put( khkKontokurrent.stringValue( "Adresse" ), projectileCustomer );
        } catch ( Exception ex ) {
          application.log( ex );
        } // catch
      } // catch
    } // for
    // For further customer informations
    importContacts();
  } // importAdresses()

  /**
   * Import bookings into projectile.
   */
  public void importBuchungen() {
    // Helper
    MoneyExchange mo = (MoneyExchange) application.getData( "MoneyExchange" );
    // Holds the DirectCost and Project documents. The bookings themselves come from the KHK
    // datastore.
    Datastore defaultDS = application.getDatastore( "Default" );
    // Nur Buchungen nach diesem Stichtag werden importiert
    DateTime lastYear = null;
    // The cutoff is parsed once here. Both booking queries compare Buchungsdatum against it.
    try {
      lastYear = new DateTime( "31.12.2003 23:00:00" );
    } catch ( Exception ex ) { /* unbehandelte Exception */ }
    // KHKBuchungserfassung
    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "KHKBuchungserfassung" );
    // Main bookings are chosen by a KtoHaben condition on "R". The loop below also checks
    // startsWith("R") before using a booking.
    q.addQueryExpression( new QueryExpression( "KtoHaben", (byte) 6, new Value( "R" ) ) );
    Query query = q;
    q.add( Query.exp( "Buchungsdatum", ">", new Value( lastYear ) ) );
    // These bookings are processed in the first loop. Their Buchungsbetrag is treated as a gross
    // amount.
    CollectionDocument allKHK = datastore.query( q );
    // Buchungen, die aus mehreren Teilbuchungen (TDiv) bestehen, werden als
    // einzelne Buchungen importiert
    CollectionDocument addTDivKHK = new CollectionDocumentImpl( application );
    q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "KHKBuchungserfassungTDiv" );
    // Split bookings are chosen by KstTraeger, with no date limit. The cutoff is applied only when
    // their parent booking is looked up.
    q.addQueryExpression( new QueryExpression( "KstTraeger", (byte) 6, new Value( "R" ) ) );
    CollectionDocument addTransactions = datastore.query( q );
    if( addTransactions.getDocumentCount() != 0 ) {
      /*
       * Für jede Teilbuchung die zugehörige Buchung suchen, mit den Daten der
       * Teilbuchung kopieren und in addTDivKHK einfügen, welches später
       * ausgewertet wird
       */
      for( int i = 0; i < addTransactions.getDocumentCount(); i++ ) {
        // Die Buchung mit gleicher Tan nach dem Stichtag suchen
        Query addQuery = new Query();
        addQuery.setDocumentType( "KHKBuchungserfassung" );
        Document buchTdiv = addTransactions.getDocument( i );
        // The parent is the booking with the same Tan that lies after the cutoff.
        addQuery.add( Query.exp( "Tan", "=", buchTdiv.getValue( "Tan" ) ) );
        addQuery.add( Query.exp( "Buchungsdatum", ">", new Value( lastYear ) ) );
        /* Wieder nur Sachkonten verwenden */
        if( projectileCostUnits.size() > 0 ) {
          // Each configured cost unit adds one KtoHaben expression to the parent query, built with
          // operator code 1.
          for( int costUnitIndex = 0; costUnitIndex < projectileCostUnits.size(); costUnitIndex++ ) {
            Value costUnit = projectileCostUnits.get( costUnitIndex );
            addQuery.addQueryExpression( new QueryExpression( "KtoHaben", (byte) 1, costUnit ) );
          } // for
        } // if
        CollectionDocument result = datastore.query( addQuery );
        // Only the first matching parent is used. A split with no parent is dropped and produces
        // no DirectCost.
        if( result.getDocumentCount() > 0 ) {
          // Zur Verarbeitung die erste kopieren:
          Document buch = new DocumentImpl( result.getDocument( 0 ) );
          /* Neues Buchungsdokument anlegen */
          Document buchNew = application.createDocument( datastore, "KHKBuchungserfassung" );
          // remove is called on the brand-new document before it is filled. Access and application
          // exceptions from it are ignored, and datastore exceptions are only logged.
          try {
            buchNew.remove( false, true );
          } catch ( AccessException ex ) {
          } catch ( ApplicationException ex ) {
          } catch ( DatastoreException ex ) {
            application.log( ex );
          } // catch
          /* Tan aus der Tan der Buchung und der ID der Teilbuchung bilden */
          buchNew.setValue( "Tan", buch.stringValue( "Tan" ) + "0000" + buchTdiv.stringValue( "ID" ) );
          // The Tan set just above joins the parent Tan, "0000" and the split ID. For example, Tan
          // "4711" with ID "3" gives "471100003", which becomes the DirectCost number. KtoHaben
          // takes the split's KstTraeger, so the project lookup uses the split's cost object.
          buchNew.setValue( "KtoHaben", buchTdiv.getValue( "KstTraeger" ) );
          buchNew.setValue( "Buchungswaehrung", buch.getValue( "Buchungswaehrung" ) );
          buchNew.setValue( "Buchungsdatum", buch.getValue( "Buchungsdatum" ) );
          buchNew.setValue( "Buchungstext", buch.getValue( "Buchungstext" ) );
          buchNew.setValue( "Steuersatz", buch.getValue( "Steuersatz" ) );
          /* Der Buchungsbetrag kommt aus der Teilbuchung */
          buchNew.setValue( "Buchungsbetrag", buchTdiv.getValue( "Betrag" ) );
          // The copy is only kept in this in-memory collection. The second loop turns it into a
          // DirectCost.
          addTDivKHK.addDocument( buchNew );
        } // if
      } // for
    } // if

    // Alle DirectCost-Dokumente werden ausgelesen:
    q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "DirectCost" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    // All DirectCosts are loaded once. Both loops scan them for a document with the same number,
    // so running the import again updates existing records instead of creating duplicates.
    CollectionDocument allDirectCosts = defaultDS.query( q );

    // Die Projekte mit Kostenträger in einer Hashtable ablegen, um den Zugriff
    // schneller zu gestalten.
    q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "Project" );
    // Only projects matching this ParentProject condition are considered as targets for bookings.
    q.addQueryExpression( new QueryExpression( "ParentProject", (byte) 0, new Value( (byte) 8 ) ) );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    CollectionDocument allProjects = defaultDS.query( q );
    Hashtable costUnitHT = new Hashtable();
    for( int projectCount = 0; projectCount < allProjects.getDocumentCount(); projectCount++ ) {
      Document project = allProjects.getDocument( projectCount );
      String costUnit = project.stringValue( "CostUnit" );
      if( costUnit != null ) {
        // Maps a CostUnit to its project. If two projects share a CostUnit, the later one in the
        // result replaces the earlier.
        costUnitHT.put( costUnit, project );
      } // if
    } // for

    // Converts each main booking into a DirectCost on the project whose CostUnit equals its
    // KtoHaben.
    for( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
      Document khkBuchung = allKHK.getDocument( i );
      Document directCost = application.createDocument( "DirectCost" );
      // Nur Buchungen auf Konten, die mit "R" beginnen
      if( khkBuchung.stringValue( "KtoHaben" ).startsWith( "R" ) ) {
        // The booking's Tan is the DirectCost number. It is also the key for the reuse search
        // below.
        directCost.setValue( "DirectCost", khkBuchung.getValue( "Tan" ) );
        // Ein vorhandenes DirectCost mit gleicher Buchungsnummer wird
        // wiederverwendet
        String buchungsNummer = khkBuchung.stringValue( "Tan" );
        // On a match, the freshly created document is discarded and the stored one is updated in
        // place.
        for( int j = 0; j < allDirectCosts.getDocumentCount(); j++ ) {
          Document tempDirCost = allDirectCosts.getDocument( j );
          if( tempDirCost.stringValue( "DirectCost" ).equals( buchungsNummer ) ) {
            directCost = tempDirCost;
            break;
          } // if
        } // for
        // Projekt über den Kostenträger suchen
        Document project = null;
        String costUnit = khkBuchung.stringValue( "KtoHaben" );
        project = (Document) costUnitHT.get( costUnit );
        // A booking whose account matches no project is skipped without saving anything.
        if( project != null ) {
          directCost.setValue( "Project", new DocumentLink( project ) );
          directCost.setValue( "Description", khkBuchung.getValue( "Buchungstext" ) );
          directCost.setValue( "Date", khkBuchung.getValue( "Buchungsdatum" ) );
          String projectileCurrency = (String) currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
          // A currency with no mapping clears the link. A mapped currency that projectile does not
          // know leaves the current value, which is unset on a new document and the old value on a
          // reused one.
          if( projectileCurrency != null ) {
            Document currency = this.projectile.getCurrency( projectileCurrency );
            if( currency != null ) {
              directCost.setValue( "Currency", new DocumentLink( currency ) );
            }/* if */
          } else {
            directCost.setValue( "Currency", (DocumentLink) null );
          } /* else */
          // Every imported booking is linked to the ProjectCost document held in the application
          // data.
          directCost.setValue( "Cost", new DocumentLink( (Document) application.getData( "ProjectCost" ) ) );
          // Der Bruttobetrag wird in die Standard-Währung umgerechnet
          double amountBrutto = khkBuchung.doubleValue( "Buchungsbetrag" );
          // The new DateTime and the empty string are placeholders only. Both are overwritten on
          // the next lines.
          DateTime buchungsDatum = new DateTime();
          String buchungsWaehrung = "";
          buchungsDatum = khkBuchung.dateValue( "Buchungsdatum" );
          buchungsWaehrung = (String) currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
          // Exception-Handling
          try {
            // Converts the amount from the mapped booking currency to the default currency, using
            // the booking date. If no rate exists, the exception is handed to the application and
            // the amount stays unconverted.
            amountBrutto = mo.convert( amountBrutto, buchungsWaehrung, mo.getDefaultCurrency(), buchungsDatum );
          } catch ( NoExchangeRateException nereex ) {
            application.handleException( nereex );
          } /* catch */
          // The gross amount is rounded to two places for AmountTotal. The net amount below is
          // worked out from the unrounded double.
          Value v = new Value( amountBrutto );
          v.round( 2 );
          directCost.setValue( "AmountTotal", v );
          // Steuer-Eintrag
          double vat = 0;
          double amount = amountBrutto;
          // The net amount is derived from the gross. For example, 119.00 at Steuersatz 19 gives
          // 11900 / 119 = 100.00. A missing or null Steuersatz makes net equal gross.
          if( khkBuchung.getValue( "Steuersatz" ) != null && !khkBuchung.getValue( "Steuersatz" ).isNull() ) {
            vat = khkBuchung.doubleValue( "Steuersatz" );
            amount = ( ( amount * 100.0 ) / ( 100 + vat ) );
          } // if
          v = new Value( amount );
          v.round( 2 );
          directCost.setValue( "Amount", v );
          Projectile pro = (Projectile) application.getData( "Projectile" );
          // The current projectile user is recorded as Employee. When there is no user, the field
          // is left as it was.
          Document user = pro.getUser();
          if( user != null ) {
            user.getValue( "Employee" );
            directCost.setValue( "Employee", new DocumentLink( user ) );
          } // if
          // Rate is always written as 1.0.
          directCost.setValue( "Rate", new Value( 1.0 ) );
          Document config = pro.getConfig();
          if( config != null ) {
            Value country = config.getValue( "Country" );
            config.getValue( "Currency" );
            if( country != null ) {
              // The tax rate is looked up for the configured country at the current time, not at
              // the booking date.
              Document tax = pro.getTax( country.stringValue(), new DateTime() );
              if( tax != null ) {
                directCost.setValue( "ValueAddedTax", new DocumentLink( tax ) );
              } // if
            } // if
          } // if
          try {
            // A failed save is passed to the application's handler, and the loop goes on with the
            // next booking.
            directCost.save( true );
          } catch ( DatastoreException dstex ) {
            application.handleException( dstex );
          } catch ( ApplicationException aex ) {
            application.handleException( aex );
          } // catch
        } // if (project != null)
      } // if (khkBuchung...)
    } // for
    // And for the special case:
    for( int i = 0; i < addTDivKHK.getDocumentCount(); i++ ) {
      // Mirrors the first loop for the split copies. The difference is that Buchungsbetrag is
      // treated as a net amount here and the gross is derived from it.
      Document khkBuchung = addTDivKHK.getDocument( i );
      Document directCost = application.createDocument( "DirectCost" );
      // Nur Buchungen auf Konten, die mit "R" beginnen
      if( khkBuchung.stringValue( "KtoHaben" ).startsWith( "R" ) ) {
        // The DirectCost number here is the composite Tan, so each split keeps its own record.
        directCost.setValue( "DirectCost", khkBuchung.getValue( "Tan" ) );
        // Ein vorhandenes DirectCost mit gleicher Buchungsnummer wird
        // wiederverwendet
        String buchungsNummer = khkBuchung.stringValue( "Tan" );
        for( int j = 0; j < allDirectCosts.getDocumentCount(); j++ ) {
          Document tempDirCost = allDirectCosts.getDocument( j );
          // Matches against the composite Tan. A split reuses only its own earlier DirectCost,
          // never its parent's.
          if( tempDirCost.stringValue( "DirectCost" ).equals( buchungsNummer ) ) {
            directCost = tempDirCost;
            break;
          } // if
        } // for
        // Projekt über den Kostenträger suchen
        Document project = null;
        String costUnit = khkBuchung.stringValue( "KtoHaben" );
        project = (Document) costUnitHT.get( costUnit );
        if( project != null ) {
          directCost.setValue( "Project", new DocumentLink( project ) );
          directCost.setValue( "Description", khkBuchung.getValue( "Buchungstext" ) );
          directCost.setValue( "Date", khkBuchung.getValue( "Buchungsdatum" ) );
          String projectileCurrency = (String) currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
          if( projectileCurrency != null ) {
            Document currency = this.projectile.getCurrency( projectileCurrency );
            if( currency != null ) {
              directCost.setValue( "Currency", new DocumentLink( currency ) );
            }/* if */
          } else {
            directCost.setValue( "Currency", (DocumentLink) null );
          } /* else */
          directCost.setValue( "Cost", new DocumentLink( (Document) application.getData( "ProjectCost" ) ) );
          // Der Nettobetrag wird in die Standard-Währung umgerechnet
          double amountBrutto = 0;
          // The split's Betrag was copied into Buchungsbetrag, so this value is the net amount.
          double amountNetto = khkBuchung.doubleValue( "Buchungsbetrag" );
          DateTime buchungsDatum = new DateTime();
          String buchungsWaehrung = "";
          buchungsDatum = khkBuchung.dateValue( "Buchungsdatum" );
          buchungsWaehrung = (String) currencyMap.get( khkBuchung.stringValue( "Buchungswaehrung" ) );
          // Exception-Handling
          try {
            // The same currency conversion as in the first loop. If it fails, the net amount keeps
            // the booking currency.
            amountNetto = mo.convert( amountNetto, buchungsWaehrung, mo.getDefaultCurrency(), buchungsDatum );
          } catch ( NoExchangeRateException nereex ) {
            application.handleException( nereex );
          } // catch
          Value v = new Value( amountNetto );
          v.round( 2 );
          // Amount is set directly from the converted net value. In the first loop it is derived
          // instead.
          directCost.setValue( "Amount", v );
          // Steuer-Eintrag
          double vat = 0;
          amountBrutto = amountNetto;
          if( khkBuchung.getValue( "Steuersatz" ) != null && !khkBuchung.getValue( "Steuersatz" ).isNull() ) {
            vat = khkBuchung.doubleValue( "Steuersatz" );
            // For example, 100.00 at Steuersatz 19 gives 100 × 1.19 = 119.00. vat is a double, so
            // the division does not round to an integer.
            amountBrutto = amountNetto * ( ( 100 + vat ) / 100 );
          } // if
          v = new Value( amountBrutto );
          v.round( 2 );
          // AmountTotal is rounded to two places from the computed gross.
          directCost.setValue( "AmountTotal", v );
          Projectile pro = (Projectile) application.getData( "Projectile" );
          Document user = pro.getUser();
          if( user != null ) {
            user.getValue( "Employee" );
            directCost.setValue( "Employee", new DocumentLink( user ) );
          } // if
          directCost.setValue( "Rate", new Value( 1.0 ) );
          Document config = pro.getConfig();
          if( config != null ) {
            Value country = config.getValue( "Country" );
            config.getValue( "Currency" );
            if( country != null ) {
              Document tax = pro.getTax( country.stringValue(), new DateTime() );
              if( tax != null ) {
                directCost.setValue( "ValueAddedTax", new DocumentLink( tax ) );
              } // if
            } // if
          } // if
          try {
            // A failed save is passed to the application's handler, and the loop continues.
            directCost.save( true );
          } catch ( DatastoreException dstex ) {
            application.handleException( dstex );
          } catch ( ApplicationException aex ) {
            application.handleException( aex );
          } // catch
        } // if (project != null)
      } // if (khkBuchung...)
    } // for

  } // importBuchungen()

  /**
   * Set a configuration paramter for the KHK CSV-Export.
   */
  public void setValue( String name, Value value ) {
    // Each name selects one setting. Names matching none of the branches are ignored without an
    // error.
    if( name.startsWith( "KHK:Currency:" ) ) {
      // The substring starts after the 13 characters of the prefix. For example,
      // "KHK:Currency:EUR" stores under the key "EUR".
      String key = name.substring( 13 );
      currencyMap.put( key, value.stringValue() );
    } else if( name.startsWith( "KHK:Title:" ) ) {
      // Cuts off the 10 characters of "KHK:Title:". "KHK:Titles" differs at its tenth character,
      // so it does not take this branch.
      String key = name.substring( 10 );
      allTitles.put( key, value.stringValue() );
    } else if( name.startsWith( "KHK:Country:" ) ) {
      // Cuts off the 12 characters of "KHK:Country:" and keeps the rest as the key.
      String key = name.substring( 12 );
      allCountries.put( key, value.stringValue() );
    } else if( name.equals( "KHK:Export:Directory" ) ) {
      // Changing the directory also changes where getExportFile and getExportFiles look.
      this.directory = value.stringValue();
    } else if( name.equals( "KHK:Export:StringSymbol" ) ) {
      this.stringSymbol = value.stringValue();
    } else if( name.equals( "KHK:Export:ItemSeparator" ) ) {
      this.separator = value.stringValue();
    } else if( name.equals( "KHK:Export:Decimal" ) ) {
      this.decimal = value.stringValue();
    } else if( name.equals( "KHK:Export" ) ) {
      // Expects a collection of at least four entries, in this order: directory, string symbol,
      // separator, decimal.
      this.directory = value.collectionValue().get( 0 ).stringValue();
      this.stringSymbol = value.collectionValue().get( 1 ).stringValue();
      this.separator = value.collectionValue().get( 2 ).stringValue();
      this.decimal = value.collectionValue().get( 3 ).stringValue();
    } else if( name.startsWith( "KHK:Titles" ) ) {
      // Einträge der Form "Schlüssel=Titel"
      Collection collection = value.collectionValue();
      // Entries use the same key=value form and split at the first "=" as in the constructor. They
      // are added to or overwrite existing titles.
      for( int i = 0; i < collection.size(); i++ ) {
        String data = collection.get( i ).stringValue();
        String key = data.substring( 0, data.indexOf( "=" ) );
        allTitles.put( key, data.substring( data.indexOf( "=" ) + 1 ) );
      } // for
    } // if
  } // setValue()

  // ---------- Helper ----------------------------------------------------
  /**
   * Import contacts for all customers.
   */
  private void importContacts() {
    // Loads every contact person in one query. Only those whose Adresse was imported in this run
    // are used.
    Query q = new Query();
    q.setAccessControl( false );
    q.setDocumentType( "KHKAnsprechpartner" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    CollectionDocument allKHK = datastore.query( q );
    application.getDatastore( "Default" );
    for( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
      Document khkAnsprechpartner = allKHK.getDocument( i );
      // Contacts of addresses that were skipped, or whose customer failed to save, are ignored.
      Document projectileCustomer = (Document) customers.get( khkAnsprechpartner.stringValue( "Adresse" ) );
      if( projectileCustomer == null )
        continue;
      // The contact number joins Nummer and Ansprechpartner. For example, "2" and "Herr A" give "2
      // - Herr A", which is then compared against the customer's existing contacts.
      String contactName = khkAnsprechpartner.stringValue( "Nummer" ) + " - "
          + khkAnsprechpartner.stringValue( "Ansprechpartner" );
      // This fresh Contact is only used when no existing contact of the same name is found below.
      Document projectileContact = application.createDocument( "Contact" );
      projectileContact.setValue( "Customer", new DocumentLink( projectileCustomer ) );
      projectileContact.setValue( "Number", contactName );
      Collection contacts = projectileCustomer.collectionValue( "Contacts" );
      // Vorhandenen Kontakt gleichen Namens suchen
      for( int j = 0; j < contacts.size(); j++ ) {
        // Compares the name with the first key of each stored contact link.
        if( contacts.get( j ).documentLinkValue().getKey( 0 ).equals( contactName ) ) {
          DocumentLink contactLink = contacts.get( j ).documentLinkValue();
          contactLink.setAccessControl( false );
          // A DatastoreException keeps the search going with the next link. An AccessException
          // stops the search and the fresh contact is kept.
          try {
            projectileContact = application.getDocument( contactLink );
            break;
          } catch ( DatastoreException dstex ) {
          } catch ( AccessException aex ) {
            break;
          } // catch
        } // if
      } // for
      // Titel aus der Anrede ableiten
      if( khkAnsprechpartner.stringValue( "Ansprechpartner" ).startsWith( "Herr" ) ) {
        // A salutation prefix sets a title only if allTitles has an entry for it.
        String title = (String) allTitles.get( "Herr" );
        if( title != null ) {
          projectileContact.setValue( "Title", title );
        } // if
      } else if( khkAnsprechpartner.stringValue( "Ansprechpartner" ).startsWith( "Frau" ) ) {
        String title = (String) allTitles.get( "Frau" );
        if( title != null ) {
          projectileContact.setValue( "Title", title );
        } // if
      } // if
      // Checked after the salutation, so a mapped Titel overrides the title taken from "Herr" or
      // "Frau".
      String khkTitle = khkAnsprechpartner.stringValue( "Titel" );
      if( khkTitle != null ) {
        String title = (String) allTitles.get( khkTitle );
        if( title != null ) {
          projectileContact.setValue( "Title", title );
        } // if
      } // if
      // These fields overwrite the stored values on an existing contact too, including with null.
      projectileContact.setValue( "ContactFirstName", khkAnsprechpartner.stringValue( "Vorname" ) );
      projectileContact.setValue( "ContactName", khkAnsprechpartner.stringValue( "Nachname" ) );
      projectileContact.setValue( "Function", khkAnsprechpartner.stringValue( "Gruppe" ) );
      projectileContact.setValue( "PhoneNumber", khkAnsprechpartner.stringValue( "Telefon" ) );
      projectileContact.setValue( "PhonePrivate", khkAnsprechpartner.stringValue( "TelefonPrivat" ) );
      projectileContact.setValue( "Email", khkAnsprechpartner.stringValue( "EMail" ) );
      projectileContact.setValue( "Note", khkAnsprechpartner.stringValue( "Memo" ) );
      projectileContact.setValue( "Department", khkAnsprechpartner.stringValue( "Abteilung" ) );
      try {
        // A failed save is passed to the application's handler, and the remaining contacts are
        // still processed.
        projectileContact.save( true );
      } catch ( DatastoreException dstex ) {
        application.handleException( dstex );
      } catch ( ApplicationException aex ) {
        application.handleException( aex );
      } // catch
    } // for
  } // importContacts()

  /**
   * Prüfen, ob es für die Adresse im Mandanten auch ein Konto der angegebenen
   * Kontoart ("D" oder "K") gibt.
   */
  protected static boolean customerIsAlsoCategory( String category,
      CollectionDocument allKHK,
      String adresse,
      int mandant ) {
    // Linear scan over all accounts for one with the given KtoArt, the same Adresse and the same
    // Mandant. importAdresses calls it once per D or K account.
    for( int i = 0; i < allKHK.getDocumentCount(); i++ ) {
      if( allKHK.getDocument( i ).stringValue( "KtoArt" ).equals( category )
          && allKHK.getDocument( i ).stringValue( "Adresse" ).equals( adresse )
          && allKHK.getDocument( i ).intValue( "Mandant" ) == mandant ) {
        return true;
      } // if
    } // for
    return false;
  } // customerIsAlsoCategory()

  /**
   * Finde für eine Rechnung die nächste freie KHKInvoiceId. KHKInvoiceId hat
   * das Format JJNNNN-PPP, wobei: JJ = das Rechnungsjahr (zweistellig), NNNN =
   * eine fortlaufende Nr. innerhalb des Jahres, PPP = das Produkt (Konto) des
   * Kunden oder "NUL".
   */
  public String getKHKInvoiceId( Document invoiceHeader ) throws ApplicationException {
    // The invoice date sets the year used for both the prefix and the search range.
    DateTime invoiceDate = invoiceHeader.dateValue( "InvoiceDate" );
    String yearString = ( new Value( invoiceDate.get( Calendar.YEAR ) ) ).stringValue();
    // Keeps the last two characters of the four-digit year string as the JJ part.
    yearString = yearString.substring( 2, 4 );
    // Both range ends copy the invoice date and change only the day and the month. The time of day
    // is kept from the invoice.
    DateTime beginOfYear = new DateTime( invoiceDate );
    beginOfYear.set( Calendar.DAY_OF_MONTH, 1 );
    beginOfYear.set( Calendar.MONTH, 0 );
    DateTime endOfYear = new DateTime( invoiceDate );
    endOfYear.set( Calendar.DAY_OF_MONTH, 31 );
    endOfYear.set( Calendar.MONTH, 11 );
    Query query = new Query();
    query.setAccessControl( false );
    query.setDocumentType( "InvoiceHeader" );
    // The search looks at invoices of the same year that already have a KHKInvoiceId, excluding
    // this invoice itself and those with status "No Invoice".
    query.add( Query.exp( "InvoiceStatus", "!=", new Value( "No Invoice" ) ) );
    query.add( Query.exp( "Invoice", "!=", invoiceHeader.getValue( "Invoice" ) ) );
    query.add( Query.exp( "KHKInvoiceId", "!=", new Value( "" ) ) );
    query.add( Query.exp( "InvoiceDate", ">=", new Value( beginOfYear ) ) );
    query.add( Query.exp( "InvoiceDate", "<=", new Value( endOfYear ) ) );
    query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "KHKInvoiceId" ) );
    // Sorted on KHKInvoiceId with at most one row returned. That row is taken as the last id used
    // this year.
    query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
    Sorting sorting = new Sorting( application );
    sorting.sort( "KHKInvoiceId", false );
    query.setSorting( sorting );
    CollectionDocument result = application.performQuery( query );
    // Numbering starts at 1 when the year has no earlier id.
    int newIndex = 1;
    if( result.getDocumentCount() > 0 ) {
      Document lastInvoiceBilled = result.getDocument( 0 );
      String lastIndex = lastInvoiceBilled.stringValue( "KHKInvoiceId" );
      // Characters 3 to 6 are the counter. For example, a last id whose counter is "0042" gives a
      // new index of 43.
      String cut = lastIndex.substring( 2, 6 );
      newIndex = ( new Value( cut ) ).intValue() + 1;
    } // if
    // "0000" + 43 gives "000043", which is cut to four characters for the NNNN part.
    String indexFilled = StringUtils.cutToFit( "0000" + newIndex, 4, StringUtils.CUT_BEGIN, "" );
    // The suffix is "NUL" unless the invoice's customer has a non-null Product.
    String product = "NUL";
    InvoiceHeader invUtil = new InvoiceHeader( invoiceHeader );
    Document customer = null;
    customer = invUtil.getCustomer();
    if( customer != null ) {
      if( !customer.getValue( "Product" ).isNull() ) {
        product = customer.stringValue( "Product" );
      } // if
    } // if
    // For example, counter "0043" and Product "10001" give the two year digits followed by
    // "0043-10001".
    String newKHKId = yearString + indexFilled + "-" + product;
    return newKHKId;
  } // getKHKInvoiceId()

  /**
   * Write a single line for a given invoice into the export file.
   */
  public void writeInvoiceData( Document invoice, boolean cancelInvoice ) throws IOException, DatastoreException {
    // Starts from the default currency's PrintConstant. If no map entry matches it, that text is
    // written unchanged.
    String currencyString = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
    // Die Standard-Währung auf das KHK-Währungssymbol abbilden
    Enumeration allCurrencies = currencyMap.keys();
    // Reverse lookup in currencyMap. The first key whose value equals the currency text is used,
    // and Hashtable gives no fixed key order.
    while( allCurrencies.hasMoreElements() ) {
      String targetName = (String) allCurrencies.nextElement();
      String sourceName = (String) currencyMap.get( targetName );
      if( sourceName.equals( currencyString ) ) {
        currencyString = targetName;
        break;
      } // if
    } // while
    // Get the project, the invoice belongs to
    try {
      Document project = null;
      Document customer = null;
      // The code stays "1" when the invoice has no VAT, the VAT document cannot be read, or its
      // TaxAmount matches none of the cases below.
      String steuerCode = "1";
      DocumentLink projectLink = invoice.documentLinkValue( "Project" );
      // Project and customer are loaded with access control off. An AccessException raised
      // anywhere in this block is caught at the end, and then no line is written.
      projectLink.setAccessControl( false );
      project = application.getDocument( projectLink );
      DocumentLink customerLink = project.documentLinkValue( "Customer" );
      customerLink.setAccessControl( false );
      customer = application.getDocument( customerLink );
      // Ohne Kostenträger wird nichts exportiert
      if( project.getValue( "CostUnit" ).isNull() ) {
        // A project with no CostUnit produces no export line and no file.
        return;
      } // if
      // Steuer-Code aus der Mehrwertsteuer der Rechnung bestimmen
      if( !invoice.getValue( "ValueAddedTax" ).isNull() ) {
        DocumentLink vatLink = invoice.documentLinkValue( "ValueAddedTax" );
        vatLink.setAccessControl( false );
        Document vatDoc = null;
        try {
          // An AccessException is ignored and a DatastoreException is logged. In both cases vatDoc
          // stays null.
          vatDoc = application.getDocument( vatLink );
        } catch ( AccessException ex ) {
        } catch ( DatastoreException ex ) {
          application.log( ex );
        } // catch
        if( vatDoc != null ) {
          double vatAmount = vatDoc.doubleValue( "TaxAmount" );
          // Only TaxAmount values of exactly 16.0, 7.0 and 0.0 change the code, to "1", "2" and
          // "0" respectively.
          if( vatAmount == 16.0 ) {
            steuerCode = "1";
          } // if
          if( vatAmount == 7.0 ) {
            steuerCode = "2";
          } // if
          if( vatAmount == 0.0 ) {
            steuerCode = "0";
          } // if
        } // if
      } // if
      // Fälligkeit = Rechnungsdatum + Zahlungsziel
      Value date = new Value( (byte) 4 );
      // date is a type-4 Value so that getValue prints it through stringValue, not as an amount.
      date.setValue( invoice.dateTimeValue( "InvoiceDate" ) );
      // The customer's PaymentPeriod is used, or the one from the projectile config when the
      // customer has none.
      Value paymentPeriod = customer.getValue( "PaymentPeriod" );
      if( paymentPeriod.isNull() ) {
        paymentPeriod = projectile.getConfig().getValue( "PaymentPeriod" );
      } // if
      DateTime dueDate = date.dateTimeValue();
      // The due date is the invoice date plus the period in days. For example, with a period of 30
      // the due date is 30 days after the invoice date.
      dueDate.add( Calendar.DAY_OF_YEAR, paymentPeriod.intValue() );
      date.setValue( dueDate );
      // "S84000" is the account for customers in "Germany" and for those with no Country. Every
      // other country gets "S89500".
      String nr = "S84000";
      // Kunden außerhalb Deutschlands bekommen ein anderes Konto
      if( customer.stringValue( "Country" ) != null ) {
        if( !customer.stringValue( "Country" ).equals( "Germany" ) ) {
          nr = "S89500";
        } // if
      } // if
      // The columns below follow the order of the CSV header line: dates, number, text, both
      // accounts, amount, due date, cost object, currency, tax type, tax code.
      ItemString data = new ItemString( separator );
      data.add( getValue( invoice.getValue( "InvoiceDate" ), stringSymbol, decimal ) ); // Buchungsdatum
      data.add( getValue( invoice.getValue( "InvoiceDate" ), stringSymbol, decimal ) ); // Belegdatum
      String belegNummer = invoice.stringValue( "Invoice" );
      if( invoice.hasValue( "KHKInvoiceId" ) ) {
        belegNummer = invoice.stringValue( "KHKInvoiceId" );
      } // if
      // Die Belegnummer für KHK auf 6 Zeichen kürzen
      if( belegNummer != null ) {
        // An id of the form JJNNNN-PPP is cut to its first six characters, JJNNNN.
        if( belegNummer.length() > 6 ) {
          belegNummer = belegNummer.substring( 0, 6 );
        } // if
      } // if
      data.add( getValue( new Value( belegNummer ), stringSymbol, decimal ) ); // Belegnummer
      String buchungsText = "Rechnung:" + invoice.stringValue( "KHKInvoiceId" );
      Value buchungsTextValue = new Value( buchungsText );
      data.add( getValue( buchungsTextValue, stringSymbol, decimal ) );
      // For a cancellation, the two account columns swap places.
      if( !cancelInvoice ) {
        data.add( getValue( new Value( nr ), stringSymbol, decimal ) ); // Kontonummer
        data.add( getValue( customer.getValue( "Product" ), stringSymbol, decimal ) ); // Gegenkonto
      } else {
        // Storno der Rechnung: Konten vertauscht
        data.add( getValue( customer.getValue( "Product" ), stringSymbol, decimal ) ); // Kontonummer
        data.add( getValue( new Value( nr ), stringSymbol, decimal ) ); // Gegenkonto
      } // if
      data.add( getValue( invoice.getValue( "InvoiceTotal" ), stringSymbol, decimal ) ); // Umsatz
      data.add( getValue( date, stringSymbol, decimal ) ); // Faelligkeit
      data.add( getValue( project.getValue( "CostUnit" ), stringSymbol, decimal ) ); // Kostenträger
      data.add( getValue( new Value( currencyString ), stringSymbol, decimal ) ); // Währung
      // Steuerart and Steuercode are added raw, without getValue, so they are never wrapped in
      // stringSymbol.
      data.add( steuerArt ); // Steuerart
      data.add( steuerCode ); // Steuercode
      // Optional alle Daten in einer einzigen Datei speichern
      if( useSingleExportFile ) {
        // All invoices share this one file in the export directory.
        String filename = directory + File.separator + "Buchungsimport.csv";
        java.io.File file = new java.io.File( filename );
        // The header line is written only when the file is first created. After that, lines are
        // appended.
        if( file.exists() ) {
          PrintWriter out = new PrintWriter( new FileWriter( filename, true ) );
          out.println( data.toString() );
          out.close();
        } else {
          PrintWriter out = new PrintWriter( new FileWriter( filename, false ) );
          out.println( "Buchungsdatum;Belegdatum;Belegnummer;Buchungstext;Sollkonto;Habenkonto;Umsatz;F\u00e4lligkeit;Kostentr\u00e4ger Haben;W\u00e4hrung;Steuerart;Steuercode" );
          out.println( data.toString() );
          out.close();
        } // else
      } else {
        // File name
        String filename = "";
        // One file per invoice, named from Invoice and Description. A cancellation gets the
        // "Invoice_Cancel_" prefix so it does not overwrite the invoice file.
        if( !cancelInvoice ) {
          filename = "Invoice_" + invoice.stringValue( "Invoice" ) + "_"
              + invoice.stringValue( "Description" ) + ".txt";
        } else {
          filename = "Invoice_Cancel_" + invoice.stringValue( "Invoice" ) + "_"
              + invoice.stringValue( "Description" ) + ".txt";
        } // else
        // Raises an IOException when Invoice or Description makes the path resolve outside the
        // export directory.
        File exportFile = getExportFile( filename );
        // Write it and close it
        PrintWriter out = new PrintWriter( new FileWriter( exportFile, false ) );
        out.println( data.toString() );
        out.close();
      } // else
    } catch ( AccessException aex ) {
    } // catch
  } // writeInvoiceData

  /**
   * Resolve a file name within the export directory.
   */
  private File getExportFile( String name ) throws IOException {
    // Both paths are made canonical, which resolves ".." and similar parts before they are
    // compared.
    File base = new File( directory + File.separator ).getCanonicalFile();
    File file = new File( directory + File.separator + name ).getCanonicalFile();
    String basePath = base.getPath();
    // The trailing separator stops a sibling directory from passing the check. For example,
    // "/exp2/x.txt" does not start with "/exp/".
    if( !basePath.endsWith( File.separator ) ) {
      basePath = basePath + File.separator;
    } // if
    // A name such as "../x.txt" resolves outside the directory and is rejected.
    if( !file.getPath().startsWith( basePath ) ) {
      throw new IOException( "Export file outside of export directory: " + name );
    } // if
    return file;
  } // getExportFile()

  /**
   * The export files written so far: Buchungsimport.csv and the Invoice_*.txt files in the export
   * directory (none if the directory does not exist).
   */
  public File[] getExportFiles() {
    // Matches the single export file and the per-invoice files, which include the Invoice_Cancel_
    // ones.
    File[] files = new File( directory ).listFiles( new FilenameFilter() {
      public boolean accept( File dir, String name ) {
        return name.equals( "Buchungsimport.csv" ) || ( name.startsWith( "Invoice_" ) && name.endsWith( ".txt" ) );
      }
    } );
    // listFiles returns null when the directory does not exist or cannot be listed, so an empty
    // array is returned instead.
    return files == null ? new File[ 0 ] : files;
  } // getExportFiles()

  /**
   * Checks that the KHK datastore answers: true if a query on it runs.
   */
  public boolean testKHKConnection() {
    // Runs a query with no conditions on KHKKostenstellen. Any exception is logged and counted as
    // a failed connection.
    try {
      Query q = new Query();
      q.setAccessControl( false );
      q.setDocumentType( "KHKKostenstellen" );
      datastore.query( q );
      return true;
    } catch( Exception ex ) {
      application.log( ex );
      return false;
    } // catch
  } // testKHKConnection()

  /**
   * Helper, get a KHK data excerpt for a single item / value from a projectile
   * value and the given symbol char.
   */
  protected String getValue( Value value, String symbol, String decimal ) throws IOException {
    // A type-0 value is wrapped in the symbol. For example, with symbol " the text ABC becomes
    // "ABC".
    if( value.getType() == 0 ) {
      if( value.isNull() ) {
        return symbol + symbol;
      } // if
      return symbol + value.stringValue() + symbol;
    } // if
    // A type-2 value is printed as the whole part, then decimal, then exactly two fraction digits,
    // with any minus sign in front.
    if( value.getType() == 2 ) {
      // Ganzzahl- und Nachkommaanteil getrennt ausgeben
      double amountReal = value.doubleValue();
      // Rounding before splitting lets a value such as 12.999 become 13.0, which prints as "13" +
      // decimal + "00".
      amountReal = Value.round( amountReal, 2 );
      String sign = amountReal < 0 ? "-" : "";
      amountReal = Math.abs( amountReal );
      int amountInt = (int) amountReal;
      // For -12.5, the sign is "-", the whole part is 12 and the fraction is 0.5.
      amountReal = Value.round( amountReal - amountInt, 2 );
      Value intAmount = new Value( amountInt );
      Value realAmount = new Value( amountReal );
      if( amountReal == 0 ) {
        return sign + intAmount.stringValue() + decimal + "00";
      } // if
      String realString = realAmount.stringValue();
      // substring(2) drops the leading "0.". If the fraction prints as "0.5", this leaves "5",
      // which is padded to "50", so the output is "-12" + decimal + "50".
      realString = realString.substring( 2 );
      if( realString.length() < 2 ) {
        realString = realString + "0";
      } // if
      return sign + intAmount.stringValue() + decimal + realString;
    } // if
    // Values of these types are written through their own stringValue, with no symbol and no
    // reformatting.
    if( value.getType() == 4 || value.getType() == 6 || value.getType() == 5
        || value.getType() == 1 ) {
      return value.stringValue();
    } // if
    // Values of any other type produce an empty field.
    return "";
  } // getValue

} // KHK
