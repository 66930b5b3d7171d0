/*
 * Holds one accounting transaction in memory as a header document plus an ordered collection of
 * position documents, created empty or loaded by header id, and offers editing, calculation of
 * derived amounts, validation and saving through the shared accounting system. Editing methods
 * refuse changes once the header State is PERFORMED. Amount or Currency edits made through
 * setValue overwrite the derived AccountAmount and SystemAmount fields, so setAmounts must run
 * again before isBalanced, isValid or getAccounts read them. save checks the requested state,
 * passes the object to the accounting system and then reloads header and positions from the
 * datastore, replacing the documents held before.
 */
package de.norvovex.accounting;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Ein GeschГ¤ftsvorfall. Transaction verkГ¶rpert einen GeschГ¤ftsvorfall. Sie basiert immer auf einem Application-Objekt.
 */


public class Transaction {
    
    /**
     * Source of documents, queries and shared data such as the Projectile and MoneyExchange
     * objects; every lookup in this class goes through it.
     */
    protected Application application;
    /**
     * Fetched once from the application's data under the key Projectile and used for
     * configuration, currencies and exchange rate tables.
     */
    protected Projectile projectile;
    
    /**
     * Transaction head; its TransactionHeader field is the id that links positions to it and its
     * State field decides whether the transaction may still change.
     */
    protected Document header;
    /**
     * Positions in list order; setID stores each index as TransactionPosition and load sorts by
     * it, so the order is kept across a save.
     */
    protected CollectionDocument positions;
    
    /**
     * Set only by setDeleted and never cleared here, not even by reload, so once true isSaved
     * stays false and isDeleted stays true for this object.
     */
    protected boolean deleted = false;
    
    /**
     * State of a transaction that is only held in memory; the constructor for new transactions
     * writes it into the header.
     */
    public static final String NEW = "No Transaction";
    public static final String AVIS = "Avis";
    /**
     * Final state: isChangeAble, isPerformed and checkStateChange compare the header State against
     * this string, and once it matches every editing method refuses or ignores changes.
     */
    public static final String PERFORMED = "Performed";
      
    /**
     * Konstruktor mit Applicationobjekt.
     */
    public Transaction( Application application ) {
        
        // Both fields must be set before anything else because header creation and the later
        // position methods rely on them.
        this.application = application;
        this.projectile = ( Projectile )application.getData("Projectile");
        
        // The header exists only in memory here; it gets its id from setID and is written by the
        // accounting system during save.
        header = application.createDocument("TransactionHeader");
        header.setValue( "State", Transaction.NEW );
        // Starts with no positions, so getPositionCount is 0 until addPosition is called.
        positions = new CollectionDocumentImpl( application, "" );
        
    }
    
    /**
     * Konstruktor mit Applicationobjekt und der ID der Transaktion
     */
    public Transaction( Application application, String id) {
        
        // header and positions stay null until load assigns them, so load must run before any
        // other method.
        this.application = application;
        this.projectile = ( Projectile )application.getData("Projectile");
        load(id);
        
    }
    
    /**
     * Teilt mit, ob diese Transaktion gespeichert ist.
     */
    public boolean isSaved() {
        
        // A transaction marked through setDeleted counts as unsaved whatever its header reports.
        if (deleted)
            return false;
        
        // Relies solely on the header document's own state code: any value other than 0 counts as
        // saved.
        if (header.getState()!=0)
            return true;
        else
            return false;
        
    }
   
    /**
     * Teilt mit, ob diese Transaktion geloescht wurde.
     */
    public boolean isDeleted() {
        
        // The local flag wins over the datastore, so a marked transaction reports deleted without
        // a query.
        if (deleted)
            return true;
        // A header without an id has never been stored, so it cannot have been deleted.
        if (header.stringValue("TransactionHeader")==null)
            return false;
        
        // Access control is switched off so the lookup sees the header even if the current user
        // may not read it; finding no header with this id means the record was removed.
        Query q = new Query();
        q.setAccessControl(false);
        q.setDocumentType("TransactionHeader");
        q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 0, header.getValue("TransactionHeader") ) );
        
        if (application.performQuery( q ).getDocumentCount()==0) {
            return true;
        } else {
            return false;
        }
        
    }
    
    /**
     * Markiert diese Transaktion als geloescht.
     */
    public void setDeleted() {
        this.deleted=true;
    }
    
    /**
     * Diese Transaktion loeschen.
     */
    public void delete() throws Exception {

        // setAccountingSystem is called with this application before the shared instance is read
        // from the server under the key AccountingSystem, the same sequence save uses.
        AccountingSystem2.setAccountingSystem( application );
        AccountingSystem2 accountingSystem = (AccountingSystem2)Server.getServer().getData("AccountingSystem");
        accountingSystem.delete( this );
    
    }
    
    /**
     * Returns the application that is used in this transaction.
     */
    public Application getApplication() {
        return application;
    }
    
    /**
     * Diese Transaktion speichern.
     */
    public void save( String state ) throws Exception {

        // Runs before the accounting system is involved, so a performed transaction or an unknown
        // state throws without anything being written.
        this.checkStateChange( state );
        
        AccountingSystem2.setAccountingSystem( application );
        AccountingSystem2 accountingSystem = (AccountingSystem2)Server.getServer().getData("AccountingSystem");
        accountingSystem.save( this, state );
        // After saving, header and positions are replaced by freshly queried documents; any
        // Document obtained earlier through getPosition no longer belongs to this transaction.
        this.reload();
        
    }
    
    /**
     * Compares against the state currently in the header, not the requested one, so even re-saving
     * a performed transaction as PERFORMED throws code 15.
     */
    private void checkStateChange( String newState ) throws AccountingException {
        
        if (header.stringValue("State").equals( PERFORMED  ) )
            throw new AccountingException( (byte) 15 );
        
        // Only the three constants are accepted; any other string, such as a lower-case variant,
        // throws code 4.
        if (!newState.equals( PERFORMED ) &&
            !newState.equals( AVIS ) &&
            !newState.equals( NEW ) )
           throw new AccountingException( (byte) 4 );
    }
    
    /**
     * Positions get the header ID and their list index as TransactionPosition. load sorts by
     * that field in ascending order, so the position order survives save and reload.
     */
    protected void setID() throws NumberExceededException, AutoNumberException, DatastoreException  {
        
        // Assigns a new id to the header first; the loop below copies that id into every position,
        // so positions added after setID carry no header id.
        header.autoNumber( "TransactionHeader", false );
        String id = header.stringValue("TransactionHeader");
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument( i );
            position.setValue( "TransactionHeader", id );
            position.setValue( "TransactionPosition", i );
        }
    
    }
    
    /**
     * Teilt mit ob diese Buchung Бnderbar ist.
     */
    public boolean isChangeAble() {
        
        // Any State other than PERFORMED, including NEW and AVIS, allows changes.
        if (!header.stringValue("State").equals( PERFORMED  ) )
            return true;
        else
            return false;
        
    }
    
    /**
     * Teilt mit ob diese Buchung durchgefuehrt wurde.
     */
    public boolean isPerformed() {
        
        if (header.stringValue("State").equals( PERFORMED  ) )
            return true;
        else
            return false;
        
    }
    
    /**
     * FГјgt eine Transaktionsposition hinzu.
     */
    public void addPosition() throws AccountingException  {
        
        // Positions cannot be added to a performed transaction; code 11 is the same error
        // removePosition and balanceAccount throw.
        if (!this.isChangeAble())
            throw new AccountingException( (byte) 11 );
        
        Document newPosition = application.createDocument("TransactionPosition");
        
        // A new position takes its Currency from the project configuration when one is set there;
        // otherwise it starts without a currency and checkAccountCurrency rejects it until one is
        // set.
        Document config = projectile.getConfig();
        if (config!=null) {
            config.getValue("Currency");
            // The link is wrapped in a Value before it is stored in the position.
            DocumentLink dl = config.documentLinkValue("Currency");
            if (dl!=null) {
                newPosition.setValue( "Currency", new Value(dl) );
            }
        }
        
        // Appended at the end, so its index equals the previous getPositionCount.
        positions.addDocument( newPosition );
        
    }
    
    /**
     * Entfernt die nte Transaktionsposition.
     */
    public void removePosition( int index ) throws AccountingException {
        
        if (!this.isChangeAble())
            throw new AccountingException( (byte) 11 );
        // Later positions move down by one index, and setID numbers them again from 0 on the next
        // save.
        positions.removeDocument( index );
        
        
    }
    
    /**
     * Liefert die Anzahl der Transaktionspositionen.
     */
    public int getPositionCount() {
        
        return positions.getDocumentCount();
        
    }
    
    /**
     * Liefert die nte Transaktionsposition.
     */
    public Document getPosition(int index) {
        
        // Returns the live document, so changes made to it bypass the checks in setValue.
        return positions.getDocument(index);
        
    }
    
    /**
     * Liefert den Wert eines Feldes im Transaktionskopf.
     */
    public Value getHeaderField( String field ) {
        
        // Wrapped in a new Value so the caller works with a separate value object.
        return new Value( header.getValue( field ) );
        
    }
    
    /**
     * Setzt den Wert eines Feldes im Transaktionskopf.
     */
    public void setHeaderField( String field, Value value ) {
        
        // Silently ignores writes on performed transactions instead of throwing, unlike
        // addPosition.
        if (!this.isChangeAble())
            return;
        //Das Datum kann nur gesetzt werden solange es nicht in den Positionen referenziert wird.
        if (this.getPositionCount()!=0 && field.equals("Date"))
            return;
        
        // Only Date, Description and State can be written here; any other field name is dropped
        // without error.
        if (!field.equals("Date")&&
            !field.equals("Description")&&
            !field.equals("State"))
            return;
        
        header.setValue( field, value );
        
    }
    
    /**
     * Setzt das Datum im Transaktionskopf und in allen Positionen.
     */
    public void setDate(DateTime date) {
        
        // Unlike setHeaderField this is allowed while positions exist, because it writes the same
        // date into the header and into every position.
        if (!this.isChangeAble())
            return;
        // A null date leaves header and positions unchanged.
        if (date==null) return;
        header.setValue( "Date", date );
        for (int i=0; i<this.getPositionCount(); i++) {
            this.getPosition(i).setValue( "Date", date );
        }
        
    }
        
    /**
     * Sets a value of a transaction position
     */
    public boolean setValue( int positionIndex, String field, Value value ) throws DatastoreException {
        
        // The index is resolved before the changeability check, so a bad index fails even on a
        // performed transaction.
        Document position = positions.getDocument(positionIndex);
        
        if (!this.isChangeAble())
            return false;
        
        // These fields are derived or managed elsewhere, mainly by setAmounts, and cannot be
        // written by callers; the method returns false for them and for performed transactions.
        if (field.equals("State") ||
            field.equals("ID") ||
            field.equals("Rate") ||
            field.equals("AccountAmount") ||
            field.equals("SystemRate") ||
            field.equals("SystemAmount") ||
            field.equals("AmountBefore") ||
            field.equals("AmountAfter"))
            return false;
        
        // round(6) is called on the Amount value before it is stored, limiting it to six decimal
        // places.
        if (field.equals("Amount")) {
            value.round(6);
        }
        position.setValue( field, value );
        
        
        // A new amount makes the converted amounts stale, so both are overwritten with the same
        // Value built from byte 2 until setAmounts runs.
        if (field.equals("Amount")) {
            position.setValue( "AccountAmount", new Value((byte) 2) );
            position.setValue( "SystemAmount", new Value((byte) 2) );
        }
        
        // A currency change also invalidates the rates, so all four derived fields are overwritten
        // in the same way.
        if (field.equals("Currency")) {
            position.setValue( "AccountAmount", new Value((byte) 2) );
            position.setValue( "SystemAmount", new Value((byte) 2) );
            position.setValue( "AccountRate", new Value((byte) 2) );
            position.setValue( "SystemRate", new Value((byte) 2) );
        }
        
        return true;
        
    }
        
    /**
     * Berechnet Konto- und Systembetraege sowie Kurse aller Positionen.
     */
    public void setAmounts() throws DataNotFoundException, NoExchangeRateException, AccessException {
        
        // Fetched from the application's data under the key MoneyExchange; convert is called with
        // an amount, two PrintConstant currency codes and the transaction date.
        MoneyExchange exchange = (MoneyExchange)application.getData("MoneyExchange");
        DateTime date = header.dateTimeValue("Date");
        // Without a header date the current time is used and written back, so header and every
        // position end up with the same date.
        if (date==null) date = new DateTime();
        header.setValue( "Date", date );
       
        //Systemwaehrung nur 1x holen
        String systemCurrency = this.projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        
            // Positions lacking Currency or Amount keep their old derived fields; only the Date is
            // updated for them.
            for (int i=0; i<positions.getDocumentCount(); i++) {
                Document position = positions.getDocument( i );
                
                position.setValue( "Date", date );
                
                if (!position.getValue("Currency").isNull() && !position.getValue("Amount").isNull()) {
                   
                    DocumentLink baseCurrencyLink = position.documentLinkValue("Currency");
                    if (baseCurrencyLink!=null) {
                        
                        // Access control is switched off on each link, letting the currency and
                        // account documents load regardless of the user's rights.
                        baseCurrencyLink.setAccessControl( false );
                        Document baseCurrency = application.getDocument( baseCurrencyLink );
                        
                        if (!position.getValue("Account").isNull()) {
                           
                            DocumentLink accountLink = position.documentLinkValue("Account");
                            if (accountLink!=null) {
                                accountLink.setAccessControl( false );
                                Document account = application.getDocument( accountLink );
                                
                                DocumentLink currencyLink = account.documentLinkValue("Currency");
                                // Only a position whose account has its own currency gets
                                // AccountAmount and AccountRate; positions without an account keep
                                // earlier values, which getAccounts later sums.
                                if (currencyLink!=null) {
                                    currencyLink.setAccessControl( false );
                                    Document currency = application.getDocument( currencyLink );
                                    
                                    position.setValue( "AccountAmount", exchange.convert( position.doubleValue("Amount"), baseCurrency.stringValue("PrintConstant"), currency.stringValue("PrintConstant"), date) );
                                    // The rate is the converted value of 1.0, so AccountRate holds
                                    // the target amount for one unit of the position currency on
                                    // that date.
                                    position.setValue( "AccountRate", exchange.convert( 1.0, baseCurrency.stringValue("PrintConstant"), currency.stringValue("PrintConstant"), date) );
                                    
                                }
                                
                            }
                            
                        }
                        
                        // System values are computed for every position with a currency, into the
                        // project's default currency read once before the loop.
                        position.setValue( "SystemAmount", exchange.convert( position.doubleValue("Amount"), baseCurrency.stringValue("PrintConstant"), systemCurrency, date) );
                        position.setValue( "SystemRate", exchange.convert( 1.0, baseCurrency.stringValue("PrintConstant"), systemCurrency, date) );
                        
                    }
                    
                }
                
            }
       
    }
    
    
    /**
     * Liefert den Wert eines Feldes innerhalb einer Transaktionsposition.
     */
    public Value getValue( int positionIndex, String field ) {
        
        // Returns a new Value copy wrapper, like getHeaderField; an out-of-range index fails in
        // getDocument.
        Document position = positions.getDocument( positionIndex );
        return new Value( position.getValue(field));
        
    }
    
    /**
     * Liefert die TransaktionspositionsdatensГ¤tze dieser Transaktion.
     */
    protected CollectionDocument getPositions() {
        
        return positions;
        
    }
    
    /**
     * Liefert den Transaktionskopf dieser Transaktion.
     */
    protected Document getHeader() {
        
        return header;
        
    }
    
    /**
     * Liefert alle KontostГ¤nde, die von der Durchfangrung dieser Transaktion betroffen wГ¤ren. Existieren
     * bereits Daten zu diesen KontostГ¤nden, so werden diese mitgeliefert.
     */
    public Vector getAccounts() throws DatastoreException {
        
        // Invalid or already performed transactions report no affected accounts rather than
        // throwing.
        if (!this.isValid() || this.isPerformed())
            return new Vector();
        
        // accountSum holds each account's running new balance and accountBase its stored balance
        // before this transaction, both keyed by the position's account link.
        Hashtable accountSum = new Hashtable();
        Hashtable accountBase = new Hashtable();
        Vector accounts = new Vector();
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument(i);
            DocumentLink accountLink = position.documentLinkValue("Account");
            if (accountLink!=null) {
                
                // The stored account balance is read only the first time a link is met; later
                // positions with an equal link add to the running sum. Example: stored Amount 500
                // and positions with AccountAmount 100 and -30 give old 500 and new 570.
                Double accountAmount = (Double)accountSum.get(accountLink);
                if (accountAmount==null) {
                    //Bisher nicht geladen
                    accountLink.setAccessControl(false);
                    try {
                        Document account = application.getDocument( accountLink );
                        accountAmount = new Double(account.doubleValue("Amount"));
                        accountBase.put( accountLink, accountAmount );
                    } catch (AccessException aex) {
                        // The access problem is reported to the handler and then rethrown as a
                        // DatastoreException, the only checked exception this method declares.
                        ExceptionHandler.handle( aex );
                        throw new DatastoreException( aex.getMessage() );
                    }    
                }
                accountAmount = new Double(accountAmount.doubleValue()+position.doubleValue("AccountAmount"));
                accountSum.put( accountLink, accountAmount );
            
            }
            
        }
        
        // Hashtable enumeration order is not the position order, so the returned accounts come in
        // no guaranteed order.
        Enumeration keys = accountSum.keys();
        while (keys.hasMoreElements()) {
            DocumentLink accountLink = (DocumentLink)keys.nextElement();
            Document account = accountLink.getDocument();
            
            Value oldAmount = new Value( ((Double)accountBase.get( accountLink )).doubleValue() );
            Value newAmount = new Value( ((Double)accountSum.get( accountLink )).doubleValue() );
            
            accounts.addElement(new TransactionAccount( account, oldAmount, newAmount ));
            
        }
        
        return accounts;
        
    }
    
    /**
     * LГ¤dt diese Transaktion aus der Datenbank neu.
     */
    public void reload() {
        
        // Unsaved transactions without an id are left as they are.
        if (header.stringValue("TransactionHeader")!=null)
            this.load(header.stringValue("TransactionHeader"));
        
    }
    
    /**
     * LГ¤dt diese Transaktion aus der Datenbank.
     */
    protected void load( String id ) {
        
        // The header query keeps access control on, unlike isDeleted, and takes the first match
        // for the id.
        Query q = new Query();
        q.setDocumentType("TransactionHeader");
        q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 0, id ) );
        header = application.performQuery( q ).getDocument( 0 );

        q = new Query();
        q.setDocumentType("TransactionPosition");
        q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 0, id ) );
        Sorting s = new Sorting( application );
        // Ascending by TransactionPosition restores the index order that setID stored.
        s.sort("TransactionPosition", true);
        q.setSorting(s);
        positions = application.performQuery( q );

    }
    
    
    /**
     * Checks wether the transaction is balanced.
     */
    public boolean isBalanced() {
        
        // Uses the project's own MoneyExchange type, cast from the same application data key that
        // setAmounts reads.
        de.norvovex.projectile.MoneyExchange moneyExchange = (de.norvovex.projectile.MoneyExchange)application.getData("MoneyExchange");
        
        double amount = 0;
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument( i );
            // Sums the SystemAmount values written by setAmounts, so stale or missing system
            // amounts give a wrong result.
            amount += position.doubleValue("SystemAmount");
        }
        
        int precision = moneyExchange.getPrecision( moneyExchange.getDefaultCurrency() );
        // Rounding to the default currency's precision absorbs tiny conversion remainders: with a
        // precision of 2, 100.004 and -100.0 sum to 0.004, which rounds to 0 and counts as
        // balanced.
        amount = Value.round( amount, precision );
        
        if (amount!=0) return false;
        
        return true;
        
    }
    
    /**
     * Prueft ob jedes Quellkonto nur einmal vorkommt.
     */
    public boolean checkSourceAccounts() {
        
        Hashtable sourceAccounts = new Hashtable();
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            DocumentLink accountLink = positions.getDocument(i).documentLinkValue("Account");
            
            // A negative Amount marks a source; zero and positive amounts are ignored here.
            if (positions.getDocument(i).doubleValue("Amount")<0) {
                //Es handelt sich um eine Quelle
                if (accountLink==null) {
                    // A source without an account is stored under a new empty link and never
                    // looked up, so it alone never makes this check fail.
                    accountLink = new DocumentLink();
                    sourceAccounts.put( accountLink, accountLink );
                } else {
                    // The second negative position on an equal account link fails the check.
                    if (sourceAccounts.get(accountLink)!=null) {
                        return false;
                    } else {
                        sourceAccounts.put( accountLink, accountLink );
                    }        
                }
            }
            
        }
        
        return true;
        
    }
    
    /**
     * Prueft ob kein Konto zugleich Quelle und Ziel ist.
     */
    public boolean checkTargetAccounts() {
        
        Hashtable sourceAccounts = new Hashtable();
        Hashtable targetAccounts = new Hashtable();
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            DocumentLink accountLink = positions.getDocument(i).documentLinkValue("Account");
            
            // Negative amounts are sources and all others, including zero, are targets, so every
            // position lands in one of the two tables.
            if (positions.getDocument(i).doubleValue("Amount")<0) {
                //Es handelt sich um eine Quelle
                if (accountLink==null) {
                    accountLink = new DocumentLink();
                    sourceAccounts.put( accountLink, accountLink );
                } else {
                    sourceAccounts.put( accountLink, accountLink );
                }
            } else {
                //Es handelt sich um ein Ziel
                if (accountLink==null) {
                    accountLink = new DocumentLink();
                }
                targetAccounts.put( accountLink, accountLink );
            }
            
        }
        
        // Fails as soon as any source account link is also found among the targets.
        Enumeration accounts = sourceAccounts.keys();
        while (accounts.hasMoreElements()) {
            DocumentLink account = (DocumentLink)accounts.nextElement();
            if (targetAccounts.get(account)!=null) {
                return false;
            }
        }
        
        return true;
        
    }
    
    /**
     * Prueft ob alle Betraege gesetzt und ungleich 0 sind.
     */
    public boolean checkValidAmounts() {
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument(i);
            // Both a missing Amount and an Amount of exactly 0 reject the transaction; with no
            // positions the check passes.
            if (position.getValue( "Amount" ).isNull())
                return false;
            if (position.doubleValue( "Amount" )==0)
                return false;
        }
        
        return true;
        
    }
    
    /**
     * Prueft ob die Quelle jeder Position zur Richtung ihres Betrags passt.
     */
    public boolean checkAmountSource() {
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument(i);
            DocumentLink source = position.documentLinkValue("Source");
            // Positions without a Source are not checked.
            if (source!=null) {
                // Negative amounts accept only the seven outgoing source types listed;
                // non-negative amounts accept only Payment or InvoiceHeader sources.
                if (position.doubleValue( "Amount" )<0) {
                    //Es handelt sich um einen Ausgang
                    if (
                        !source.getDocumentType().equals("ForeignPayment")&&
                        !source.getDocumentType().equals("DirectCost")&&
                        !source.getDocumentType().equals("PeriodCosts")&&
                        !source.getDocumentType().equals("Drive")&&
                        !source.getDocumentType().equals("Receipt")&&
                        !source.getDocumentType().equals("Travel")&&
                        !source.getDocumentType().equals("ForeignInvoice")) {
                        return false;
                    }
                } else {
                    //Es handelt sich um einen Eingang
                    if (
                        !source.getDocumentType().equals("Payment")&&
                        !source.getDocumentType().equals("InvoiceHeader")) {
                        return false;
                    }
                }
            }
        }
        
        return true;
        
    }
    
    
    /**
     * Checks the currency of each position with it's account
     * ( see check method )
     * @return true/false
     */
    public boolean checkAccountCurrencies() {
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            // Passes true, so only the presence of a Currency is checked and the account is not
            // loaded.
            if (!this.checkAccountCurrency( i, true ))
                return false;
        }
        
        return true;
        
    }
    
    /**
     * Checks, wether all required exchange rates are present.
     */
    public boolean checkExchangeRates() {
        
        // Any exchange rate found missing by getRequiredExchangeRates fails the check.
        if (this.getRequiredExchangeRates().getDocumentCount()!=0) {
            return false;
        }
        
        return true;
        
    }
    
    /**
     * Pueft ob die Transaktion alle bedingungen erfuellt
     * @return true/false 
     */
    public boolean isValid() {
        
        // The checks run in this order and stop at the first failure; isBalanced is first and
        // depends on SystemAmount from setAmounts. With no positions every loop is skipped.
        if (!this.isBalanced())
            return false;
        
        if (!this.checkSourceAccounts())
            return false;
        
        if (!this.checkTargetAccounts())
            return false;
        
        
        if (!this.checkValidAmounts())
            return false;
        
        if (!this.checkAccountCurrencies())
            return false;
        
        if (!this.checkExchangeRates())
            return false;
        
        return true;
        
    }
    
    
    /**
     * Liefert die fuer alle Positionen fehlenden Wechselkurse.
     */
    public CollectionDocument getRequiredExchangeRates() {
        
        // When the Projectile customization has AccountingSystem_RequireExchangeRate set to true,
        // a rate must exist for exactly the transaction date instead of on or before it.
        Document config = projectile.getCustomization("Projectile");
        boolean exactDate = false;
        if (config!=null && config.hasValue("AccountingSystem_RequireExchangeRate") &&
        config.booleanValue( "AccountingSystem_RequireExchangeRate" )) {
            exactDate = true;
        }
        
        String systemCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        DateTime date = this.getHeader().dateTimeValue("Date");
        
        CollectionDocument requiredExchangeRates = new CollectionDocumentImpl( application, null );
        
        for (int i=0; i<this.getPositionCount(); i++) {
            
            Document position = this.getPosition(i);
            
            DocumentLink currencyLink = position.documentLinkValue("Currency");
            DocumentLink accountLink = position.documentLinkValue("Account");
            
            String currency = null;
            // A position whose currency cannot be loaded, including one with no Currency link, is
            // skipped entirely and adds no missing rates.
            try {
                currencyLink.setAccessControl(false);
                currency = application.getDocument(currencyLink).stringValue("PrintConstant");
            } catch (Exception ex) {
                continue;
            }
            String accountCurrency = null;
            if (accountLink!=null) {
                // If the account or its currency cannot be loaded, accountCurrency stays null and
                // only the rate to the system currency is checked for this position.
                try {
                    accountLink.setAccessControl(false);
                    Document account = application.getDocument( accountLink );
                    DocumentLink accountCurrencyLink = account.documentLinkValue("Currency");
                    accountCurrencyLink.setAccessControl(false);
                    accountCurrency = application.getDocument(accountCurrencyLink).stringValue("PrintConstant");
                } catch (Exception ex) {
                    accountCurrency = null;
                }
            }
            
            // Every position needs a rate from its currency to the system currency, and positions
            // with a loadable account currency also need one to that currency.
            requiredExchangeRates.add( getRequiredExchangeRates( currency, systemCurrency, date, exactDate ), false, (byte) 1 );
            if (accountCurrency!=null) {
                requiredExchangeRates.add( getRequiredExchangeRates( currency, accountCurrency, date, exactDate ), false, (byte) 1 );
            }
            
            
        }
        
        return requiredExchangeRates;
        
    }
    
    /**
     * Liefert die fuer die Umrechnung von Quell- nach Zielwaehrung fehlenden Wechselkurse.
     */
    protected CollectionDocument getRequiredExchangeRates( String sourceCurrency, String targetCurrency, DateTime date, boolean excactDate ) {
        
        CollectionDocument requiredExchangeRates = new CollectionDocumentImpl( application, "" );
        
        // Equal currency codes need no rate, so an empty collection is returned.
        if (sourceCurrency.equals(targetCurrency)) {
            return requiredExchangeRates;
        }
        
        Hashtable exchangeRates = this.projectile.getExchangeRates();
        
        // The default comparator accepts any rate dated on or before the transaction date; exact
        // mode requires a rate on that date.
        String comparator = "<=";
        if (excactDate)
            comparator = "=";
        
        // When neither currency has its Euro flag set, a direct source-to-target rate is looked up
        // in the project's nested table, first keyed by source code and then by target code.
        if (!projectile.getCurrency( sourceCurrency ).booleanValue("Euro") && !projectile.getCurrency( targetCurrency ).booleanValue("Euro")) {
            
            Hashtable exchangeRatesForSource = (Hashtable)exchangeRates.get( sourceCurrency );
            if (exchangeRatesForSource==null) {
                addRate( requiredExchangeRates, sourceCurrency, targetCurrency, date );
            } else {
                CollectionDocument exchangeRatesForSourceToTarget = (CollectionDocument)exchangeRatesForSource.get( targetCurrency );
                if (exchangeRatesForSourceToTarget==null) {
                    addRate( requiredExchangeRates, sourceCurrency, targetCurrency, date );
                } else {
                    Query q = new Query();
                    q.add( Query.exp( "Date", comparator, new Value( date ) ) );
                    // A missing inner table, a missing pair or no rate matching the date
                    // comparison each record one missing rate.
                    if (exchangeRatesForSourceToTarget.filterDocuments( q ).getDocumentCount()==0) {
                        addRate( requiredExchangeRates, sourceCurrency, targetCurrency, date );
                    }
                }
            }
            
        } else {
            
            //Umrechnung von Quelle nach Euro
            String euroCurrency = projectile.getEuroCurrency().stringValue("PrintConstant");
            // Otherwise the conversion goes through the euro currency: source to euro unless the
            // source is the euro currency itself, then euro to target unless the target is. Each
            // leg can add one missing rate, so up to two per call.
            if (!sourceCurrency.equals(euroCurrency)) {
            Hashtable exchangeRatesForSource = (Hashtable)exchangeRates.get( sourceCurrency );
            if (exchangeRatesForSource==null) {
                addRate( requiredExchangeRates, sourceCurrency, euroCurrency, date );
            } else {
                CollectionDocument exchangeRatesForSourceToEuro = (CollectionDocument)exchangeRatesForSource.get( euroCurrency );
                if (exchangeRatesForSourceToEuro==null) {
                    addRate( requiredExchangeRates, sourceCurrency, euroCurrency, date );
                } else {
                    Query q = new Query();
                    q.add( Query.exp( "Date", comparator, new Value( date ) ) );
                    if (exchangeRatesForSourceToEuro.filterDocuments( q ).getDocumentCount()==0) {
                        addRate( requiredExchangeRates, sourceCurrency, euroCurrency, date );
                    }
                }
            }
            }
            
            //Umrechnung von Euro nach Ziel
            if (!targetCurrency.equals(euroCurrency)) {
                Hashtable exchangeRatesForEuro = (Hashtable)exchangeRates.get( euroCurrency );
                if (exchangeRatesForEuro==null) {
                    addRate( requiredExchangeRates, euroCurrency, targetCurrency, date );
                } else {
                    CollectionDocument exchangeRatesForEuroToTarget = (CollectionDocument)exchangeRatesForEuro.get( targetCurrency );
                    if (exchangeRatesForEuroToTarget==null) {
                        addRate( requiredExchangeRates, euroCurrency, targetCurrency, date );
                    } else {
                        Query q = new Query();
                        q.add( Query.exp( "Date", comparator, new Value( date ) ) );
                        if (exchangeRatesForEuroToTarget.filterDocuments( q ).getDocumentCount()==0) {
                            addRate( requiredExchangeRates, euroCurrency, targetCurrency, date );
                        }
                    }
                }
            }
            
        }
        
        return requiredExchangeRates;
        
    }
    
    /**
     * Builds an unsaved ExchangeRate document naming the missing pair and date so callers can see,
     * or fill in, what has to be entered.
     */
    private void addRate( CollectionDocument requiredExchangeRates, String sourceCurrency, String targetCurrency, DateTime date ) {
        
        DocumentLink sourceCurrencyLink = new DocumentLink( projectile.getCurrency( sourceCurrency ) );
        DocumentLink targetCurrencyLink = new DocumentLink( projectile.getCurrency( targetCurrency ) );
        Document rate = application.createDocument( "ExchangeRate" );
        rate.setValue( "FromCurrency", sourceCurrencyLink );
        rate.setValue( "ToCurrency", targetCurrencyLink );
        rate.setValue( "Date", date );
        
        requiredExchangeRates.addDocument( rate, (byte) 1 );
        
    }
    
    
    /**
     * Checks for more than one accounting entries, that use the same source.
     */
    public boolean checkDuplicateSources() {
        
        Hashtable sources = new Hashtable();
        
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument(i);
            // Positions without a Source are ignored; two positions with equal Source links fail
            // the check.
            DocumentLink sourceLink = position.documentLinkValue("Source");
            
            if (sourceLink!=null) {
                if (sources.get( sourceLink )!=null) {
                    return false;
                } else {
                    sources.put( sourceLink, sourceLink );
                }
            }
            
        }
        
        return true;
        
    }
    
    /**
     * Prueft ob das jeweilige Transaktions Konto ein Waehrungskonto ist
     */
    public boolean isCurrencyAccount( int index ) throws DatastoreException {
        
        Document position = positions.getDocument(index);
        DocumentLink accountLink = position.documentLinkValue("Account");
        return this.isCurrencyAccount(accountLink);
        
    }
    
    /**
     * Prueft ob das uebergebene Konto ein Waehrungskonto ist.
     */
    public boolean isCurrencyAccount( DocumentLink accountLink ) throws DatastoreException {
        
        // A position without an account, or an account that cannot be read, counts as no currency
        // account.
        if (accountLink!=null) {
            accountLink.setAccessControl( false );
            try {
                Document account = application.getDocument( accountLink );
                // The result is the account's CurrencyAccount flag.
                if (!account.booleanValue("CurrencyAccount"))
                    return false;
                else
                    return true;
            } catch (AccessException aex) {
               return false; 
            }
            
        } else
            return false;
        
    }
    
    /**
     * Teilt mit, ob es sich bei der aktuellen Buchung um eine umbuchung mit zwei Positionen und gleichem Zweck handelt.
     */
    public boolean isSimpleTransaction( boolean ignoreCurrencies ) {
        
        // Exactly two positions are required; any other count returns false.
        if (this.getPositionCount()!=2)
            return false;
        
        double amount0 = this.getValue(0,"Amount").doubleValue();
        double amount1 = this.getValue(1,"Amount").doubleValue();
        // The two amounts must cancel exactly, with no rounding, for example 50 and -50.
        if (amount1+amount0!=0)
            return false;
        
        // With ignoreCurrencies true, differing currencies are accepted.
        if (!ignoreCurrencies && !this.getValue(0,"Currency").equals( this.getValue(1,"Currency") ))
            return false;
        
        // Both positions must also carry equal Note values.
        if (!this.getValue(0,"Note").equals( this.getValue(1,"Note") ))
            return false;
        
        return true;
        
    }
    
    /**
     * Checks a transaction position in statements to your currency
     */
    public boolean checkAccountCurrency( int i, boolean ignoreCurrencyAccounts ) {
        
        Document position = positions.getDocument(i);
        
        //Es muss eine WГ¤hrung uebergeben werden
        DocumentLink currency = position.documentLinkValue("Currency");
        // A position without Currency fails regardless of the flag.
        if (currency==null)
            return false;
        //Prueft ob das hinterlegte Konto geladen werden kann
        if (!ignoreCurrencyAccounts) {
            // The account only has to load; its currency is not compared with the position's
            // currency here.
            DocumentLink accountLink = position.documentLinkValue("Account");
            if (accountLink!=null) {
                accountLink.setAccessControl(false);
                try {
                    application.getDocument(accountLink);
                } catch (Exception ex) {
                    ExceptionHandler.handle( ex );
                    return false;
                }
                
            }
        }
        return true;
        
    }
    
    /**
     * Balances one account, so that the transaction will be valid.
     */
    public void balanceAccount( int positionIndex, boolean positiveBalance ) throws AccountingException, NoExchangeRateException, DataNotFoundException {
        
        // Performed transactions throw code 11 instead of being left unchanged.
        if (!this.isChangeAble())
            throw new AccountingException( (byte) 11 );
        
        try {
            
            boolean singleCurrency = true;
            DocumentLink currency = null;
            
            // The first non-null Currency becomes the reference, and any later position whose link
            // is not equal to it switches to multi-currency mode; the position being balanced
            // takes part in this scan.
            for (int i=0; i<positions.getDocumentCount(); i++) {
                Document position = positions.getDocument(i);
                if (currency==null) {
                    currency = position.documentLinkValue("Currency");
                } else if (!currency.equals(position.documentLinkValue("Currency"))) {
                    singleCurrency = false;
                    break;
                }
            }
            
            double balance = 0;
            
            // When no position has a currency there is nothing to balance against, so the method
            // returns without changes.
            if (singleCurrency && currency==null) return;
            
            //Einwaehrungsmodus -------------------------------------------------------------------
            if (singleCurrency) {
                
                for (int i=0; i<positions.getDocumentCount(); i++) {
                    if (i!=positionIndex) {
                        Document position = positions.getDocument(i);
                        // Single-currency mode sums the raw Amounts of all other positions; the
                        // target's own amount is left out.
                        balance += position.doubleValue( "Amount" );
                    }
                }
                
                balance = -1 * balance;
                
                // The XOR decides whether to write. Example: other amounts 100 and -30 give
                // balance -70; with positiveBalance true, (-70<0) ^ true is false, so -70 is
                // written; with positiveBalance false the method returns unchanged.
                if (balance<0 ^ positiveBalance)
                    return;
                
                Document position = positions.getDocument( positionIndex );
                
                balance = Value.round( balance, 6 );
                // The rounded balance is written before the currency branches, so it is kept even
                // when no conversion follows.
                position.setValue( "Amount", balance );
                if (position.documentLinkValue("Currency")==null) {
                    // A target without currency takes the reference currency, and the amount needs
                    // no conversion.
                    position.setValue( "Currency", currency );
                    return;
                }
                else if (!position.documentLinkValue("Currency").equals(currency)) {
                    //Es soll nach einer anderen Waehrung umgerechnet werden
                    de.norvovex.projectile.MoneyExchange moneyExchange = (de.norvovex.projectile.MoneyExchange)application.getData("MoneyExchange");
                    currency.setAccessControl(false);
                    Document currencyDocument = application.getDocument(currency);
                    String currencyName = currencyDocument.stringValue("PrintConstant");
                    
                    
                    DocumentLink newCurrency = position.documentLinkValue("Currency");
                    newCurrency.setAccessControl(false);
                    Document newCurrencyDocument = application.getDocument( newCurrency );
                    String newCurrencyName = newCurrencyDocument.stringValue("PrintConstant");
                    
                    // Converts from the reference currency into the target's currency at the
                    // header date and rounds again to six places.
                    balance = moneyExchange.convert( balance, currencyName, newCurrencyName, header.dateTimeValue("Date") );
                    
                    balance = Value.round( balance, 6 );
                    position.setValue( "Amount", balance );
                }
                return;
            }
            
            //Mehrwaehrungsmodus --------------------------------------------------------------------
            
            de.norvovex.projectile.MoneyExchange moneyExchange =(de.norvovex.projectile.MoneyExchange)application.getData("MoneyExchange");
            
            // Multi-currency mode balances in the exchange's default currency, taken by code and
            // turned into a currency link through the project.
            String currencyName = moneyExchange.getDefaultCurrency();
            
            //Waehrungsobjekt holen
            
            currency = new DocumentLink( projectile.getCurrency( currencyName ) );
            
            for (int i=0; i<positions.getDocumentCount(); i++) {
                if (i!=positionIndex) {
                    Document position = positions.getDocument(i);
                    double localAmount = position.doubleValue( "Amount" );
                    DocumentLink localCurrencyLink = position.documentLinkValue("Currency");
                    // Positions without a currency add nothing to the balance; the others are
                    // converted to the default currency at the header date before summing.
                    if (localCurrencyLink!=null) {
                        localCurrencyLink.setAccessControl(false);
                        Document localCurrency = application.getDocument( localCurrencyLink );
                        String localCurrencyName = localCurrency.stringValue("PrintConstant");
                        
                        balance += moneyExchange.convert( localAmount, localCurrencyName, currencyName, header.dateTimeValue("Date") );
                        
                    }
                    
                }
            }
            
            balance = -1 * balance;
            
            // Same direction test as in single-currency mode, applied to the converted balance.
            if (balance<0 ^ positiveBalance)
                return;
            
            Document position = positions.getDocument( positionIndex );
            
            balance = Value.round( balance, 6 );
            position.setValue( "Amount", balance );
            // A target without currency takes the default currency, so the balance is stored
            // without conversion.
            if (position.documentLinkValue("Currency")==null) {
                position.setValue( "Currency", currency );
                return;
            }
            else  if (!position.documentLinkValue("Currency").equals(currency)) {
                //Es soll nach einer anderen Waehrung umgerechnet werden
                //Waehrungsobjekt holen
                currency.setAccessControl(false);
                application.getDocument(currency);
                DocumentLink newCurrency = position.documentLinkValue("Currency");
                newCurrency.setAccessControl(false);
                Document newCurrencyDocument = application.getDocument( newCurrency );
                String newCurrencyName = newCurrencyDocument.stringValue("PrintConstant");
                
                // A target in another currency gets the default-currency balance converted into
                // its own currency.
                balance = moneyExchange.convert( balance, currencyName, newCurrencyName, header.dateTimeValue("Date") );
                
                balance = Value.round( balance, 6 );
                position.setValue( "Amount", balance );
            }
        } catch (AccessException aex) {
            // Access failures are reported to the handler and not rethrown, so the caller cannot
            // tell whether the amount was changed.
            ExceptionHandler.handle( aex );
        }
        return;
    }
    
    /**
     * Checks, wether all sources are ok.
     */
    protected boolean beforeSaveCheckSources()  {
        
        // Duplicate sources inside this transaction fail before any query runs.
        if (!this.checkDuplicateSources())
            return false;
                
        Query q = new Query();
        // Access control is off so positions the user cannot read still count; the
        // TransactionHeader condition uses operator code 1 against this header's id.
        q.setAccessControl(false);
        q.setDocumentType( "TransactionPosition" );
        q.addQueryExpression( new QueryExpression( "TransactionHeader", (byte) 1, this.header.getValue("TransactionHeader") ) );
        
        //Alle Datensätze suchen, die auf die gleiche source referenzieren
        
        CollectionDocument sources = new CollectionDocumentImpl( application, "" );
        for (int i=0; i<positions.getDocumentCount(); i++) {
            Document position = positions.getDocument( i );
            DocumentLink source = position.documentLinkValue("Source");
            if (source!=null)
                sources.addDocumentLink( source );
        }
        
        // Without any Source links there is nothing to compare, so the check passes.
        if (sources.getDocumentCount()==0)
            return true;
        
        if (sources.getDocumentCount()==1) {
            // With one source a single equality condition on Source is added.
            q.addQueryExpression( new QueryExpression( "Source", (byte) 0, new Value( sources.getDocumentLink( 0 ) ) ) );
            
            if (application.performQuery( q ).getDocumentCount()!=0)
                return false;
            
        } else {
            
            // With several sources one Source condition per link is built and combined into a
            // single expression with the false flag.
            QueryExpression[] qe = new QueryExpression[ sources.getDocumentCount() ];
            for (int i=0; i<sources.getDocumentCount(); i++) {
                qe[i] = new QueryExpression( "Source", (byte) 0, new Value(sources.getDocumentLink(i)) );
            }
            
            q.addQueryExpression( new QueryExpression( false, qe ) );
            
            // Any stored position matching the query fails the check.
            if (application.performQuery( q ).getDocumentCount()!=0)
                return false;
            
        }
        
        return true;
        
    }
    
}
