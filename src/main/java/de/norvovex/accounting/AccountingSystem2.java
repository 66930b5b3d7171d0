package de.norvovex.accounting;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * business logic for Transactions. has to be initialized first onto the application
 * with setAccountingSystem(). Changes are done by saving or deleting transaction
 * objects.
 */
@SuppressWarnings("unchecked")
public class AccountingSystem2
{
  // store account system object on the application
  public static void setAccountingSystem(Application application)
  {
    // The lock on the server makes check-and-store atomic, so one instance is stored under
    // "AccountingSystem" and later calls keep it.
    Server server = Server.getServer();
    synchronized (server)
    {
      AccountingSystem2 as = (AccountingSystem2)server.getData("AccountingSystem");
      if (as == null) server.putData("AccountingSystem", new AccountingSystem2());
    }
  }

  
  // the private constructor to prevent others from creating objects of this class
  private AccountingSystem2() { }


  /**
   * Delete a Transaction. Be aware that the Transaction object will not be deleted
   * in main memory, only the corresponding data objects in the data base will be deleted.
   * @param transaction the Transaction to delete
   */
  public static synchronized void delete(Transaction transaction)
    throws DatastoreException, ApplicationException, AccessException
  {
    if (!transaction.isSaved())
      throw new ApplicationException(new LocalizedString("AccountingSystem", "Transaction was not saved"));
    
    if (transaction.isDeleted())
      throw new ApplicationException(new LocalizedString("AccountingException", "Transaction already deleted"));
    
    // Read before the rows are deleted and the transaction is marked deleted, so rebalancing
    // follows the state at entry.
    boolean updateAccounts = transaction.isPerformed();
    
    // delete header and position objects
    Hashtable accounts = delete(transaction.getApplication(), transaction.getHeader().stringValue("TransactionHeader"));
    transaction.setDeleted();
    
    // update all accounts related with all changed transaction if it was performed
    if (updateAccounts)
    {
      // Keys are the distinct account links of the deleted positions, so each account is
      // rebalanced once even with several positions on it.
      Enumeration names = accounts.keys();
      DateTime date = transaction.getHeaderField("Date").dateTimeValue();
      String id = transaction.getHeaderField("TransactionHeader").stringValue();
      
      while (names.hasMoreElements())
      {
        // Rebalances from the deleted transaction's date and name on; with its positions gone,
        // later positions start from the last earlier balance.
        updateAccounts(transaction.getApplication(), date, id, (DocumentLink)names.nextElement());
      }
    }
  }

  // private delete method. delete a transaction and all its header and position objects
  // from the data base and return a Hashtable with all accounts the transaction had
  // outgoing or incoming amounts. The key of the Hashtable is the document link of an 
  // account and the value is also a document link of the same account.
  private static Hashtable delete(Application application, String transactionName)
    throws DatastoreException, ApplicationException, AccessException
  {
    // delete header objects
    Query q = new Query();     
    // Access control is off so every row of the transaction is found and removed, whatever the
    // user may see.
    q.setAccessControl(false);
    q.setDocumentType("TransactionHeader");
    q.addQueryExpression(new QueryExpression("TransactionHeader", (byte)0, new Value(transactionName)));
    
    CollectionDocument allHeaders = application.performQuery(q);
    for (int i=0; i<allHeaders.getDocumentCount(); i++)
    {
      allHeaders.getDocument(i).delete(false, true);
    }

    // delete transaction positions
    q = new Query();
    q.setAccessControl(false);
    q.setDocumentType("TransactionPosition");
    q.addQueryExpression(new QueryExpression("TransactionHeader", (byte)0, new Value(transactionName)));
    
    Hashtable accounts = new Hashtable();    
    
    CollectionDocument allPositions = application.performQuery(q);
    for (int i=0; i<allPositions.getDocumentCount(); i++)
    {
      Document position = allPositions.getDocument(i);
      // Positions without an account are deleted but add no account to rebalance.
      if (position.documentLinkValue("Account") != null)
        accounts.put(position.documentLinkValue("Account"), position.documentLinkValue("Account"));
      position.delete(false, true);
    }
    
    return accounts;
  }
  


  /**
   * This method save a Transaction and change its state and the state of all its transaction
   * positions to the new state. If the state was set to Performed it updates all accounts
   * and its amounts related with this Transaction. This changes will also be done for all 
   * other Transactions depending from this transaction. 
   * 
   * @param transaction the Transaction to be saved
   * @param newState New state of the transaction.
   */
  public static synchronized void save(Transaction transaction, String newState)
  throws AccountingException
  {
    Application application = transaction.getApplication();

    // some pre-checks
    if (transaction.isDeleted())
      throw new AccountingException((byte)99,
        application.getCaption("Error", "cannot save deleted Transaction"));

    // Only a transaction that is not yet performed can be saved.
    if (transaction.isPerformed())
      throw new AccountingException((byte)13,
        application.getCaption("Error", "Transaction was already avised or performed"));

    Document header = transaction.getHeader();

    // don't write an invalid transaction first if it is not desired otherwise
    boolean valid = transaction.isValid();

    // An invalid transaction may only be stored with state "No Transaction".
    if (!valid && !newState.equals("No Transaction"))
      throw new AccountingException((byte)4,
          application.getCaption("Error", "Cannot save invalid transaction"));

    // update accounts with the amount of the transaction. Get the update information for 
    // the following updates of accounts if it was performed
    Vector accounts = null;
    boolean success = true;
    // accounts is only filled for "Performed"; every later use of it is behind the same check.
    if (newState.equals("Performed"))
    {
      // set amount values of all positions, and transaction object
      try
      {
        // Amounts and accounts are worked out before anything is written, so failures up to the
        // delete below leave the data base unchanged.
        transaction.setAmounts();
      }
      catch (Exception ex)
      {
        ExceptionHandler.handle(ex);
        // nothing done yet
        throw new AccountingException((byte)99, ex.getMessage());
      }

      // get all accounts related to this transaction
      try
      {
        accounts = transaction.getAccounts();
      }
      catch (Exception ex)
      {
        // nothing done yet
        throw new AccountingException((byte)99, ex.getMessage());
      }
    }

    
    // set header (numbered on its first save) and position id's
    try
    {
      transaction.setID();
    }
    catch (NumberExceededException ex)
    {
      // nothing done yet
      throw new AccountingException((byte)99, ex.getMessage());
    }
    catch (AutoNumberException ex)
    {
      // nothing done yet
      throw new AccountingException((byte)99, ex.getMessage());
    }
    catch (DatastoreException ex)
    {
      // nothing done yet
      throw new AccountingException((byte)99, ex.getMessage());
    }
    
    // delete all old transaction positions and header
    try
    {
      // Removes the stored header and position rows under this transaction's name, so the saves
      // below write them again rather than adding a second copy.
      delete(application, transaction.getHeaderField("TransactionHeader").stringValue());
    }
    catch (DatastoreException ex)
    {
      ExceptionHandler.handle(ex);
      throw new AccountingException((byte)99,
          application.getCaption("Error", "error deleting old transactionpositions "));
    }
    catch (AccessException ex)
    {
      ExceptionHandler.handle(ex);
      throw new AccountingException((byte)99,
          application.getCaption("Error", "error deleting old transactionpositions "));
    }
    catch (ApplicationException ex)
    {
      ExceptionHandler.handle(ex.getOriginalException());
      throw new AccountingException((byte)99,
          application.getCaption("Error", "error deleting old transactionpositions "));
    }

    try
    {
      // set new state value for all positions and transaction object
      header.setValue("State", newState);
      CollectionDocument positions = transaction.getPositions();
      for (int i=0; i<positions.getDocumentCount(); i++)
      {
        positions.getDocument(i).setValue("State", newState);
      }

      // now save transaction objects to data base and update all accounts at once
      if (newState.equals("Performed"))
      {
        // Accounts are saved before header and positions; a failure anywhere in this block
        // triggers the rollback below.
        for (int i=0; i<accounts.size(); i++)
        {
          TransactionAccount account = (TransactionAccount)accounts.get(i);
          Document document = account.getDocument();
          document.setValue("Amount", account.getNewAmount());
          document.save(true);
        }
      }
      header.setState((byte)0);
      header.save(true);

      for (int i=0; i<positions.getDocumentCount(); i++)
      {
        positions.getDocument(i).setState((byte)0);
        positions.getDocument(i).save(true);
      }
    }
    catch (Exception ex)
    {
      success = false;
      ExceptionHandler.handle(ex);
      if (!newState.equals("Performed"))
        throw new AccountingException((byte)99, ex.getMessage());
    }

    // undo all changes if one account could not saved because of problems with
    // the data base
    if (!success && newState.equals("Performed"))
    {
      // Rollback puts back each account's old amount and stores header and positions as "No
      // Transaction"; it always ends in error 10, or error 8 if the rollback itself fails.
      try
      {
        // restore amounts
        for (int i=0; i<accounts.size(); i++)
        {
          TransactionAccount account = (TransactionAccount)accounts.get(i);
          Document document = account.getDocument();
          document.setValue("Amount", account.getOldAmount());
          document.save(true);
        }

        // reset state to No Transaction
        header.setValue("State", "No Transaction");
        CollectionDocument positions = transaction.getPositions();
        for (int i=0; i<positions.getDocumentCount(); i++)
        {
          positions.getDocument(i).setValue("State", "No Transaction");
        }
        header.save(true);

        for (int i=0; i<positions.getDocumentCount(); i++)
        {
          positions.getDocument(i).save(true);
        }
      }
      catch (Exception ex)
      {
        ExceptionHandler.handle(ex);
        throw new AccountingException((byte)8, ex.toString());
      }

      throw new AccountingException((byte)10);
    }
    
    // update all other accounts depending from the new inserted transaction
    if (newState.equals("Performed"))
    {
      // Later positions are rebalanced from this transaction on; every account is tried before
      // error 12 reports any failure.
      DateTime date = transaction.getHeader().dateTimeValue("Date");
      String id = transaction.getHeader().stringValue("TransactionHeader");
      boolean allUpdatesOK = true;
      for (int i=0; i<accounts.size(); i++)
      {
        try
        {
          updateAccounts(application, date, id, new DocumentLink(((TransactionAccount)accounts.elementAt(i)).getDocument()));
        }
        catch (DatastoreException ex)
        {
          ExceptionHandler.handle(ex);
          allUpdatesOK = false;
        }
        catch (ApplicationException ex)
        {
          ExceptionHandler.handle(ex);
          allUpdatesOK = false;
        }
      }
      
      if (!allUpdatesOK)
        throw new AccountingException((byte)12);
    }
  }



  /**
   * Update the performed transaction positions of an account from a specific transaction on,
   * including the transaction itself, and the amount of the account.<br>
   * This method also update the amount before and after each updated transaction position.
   * 
   * @param application The application object
   * @param date When a date value is given only the transactions/positions from this date on will be updated.
   *        If date is null, all positions are updated and the amount is simply the sum of all transactions.
   * @param transactionID It is only important when date != null. In this case it must be the transaction which depends from the 
   *        date value. All depending transactions will be updated.
   * @param account The account to update. If null, all accounts are updated.
   */
  public static void updateAccounts(Application application, DateTime date, String transactionID, DocumentLink account)
  throws DatastoreException, ApplicationException
  {
    // A null account rebalances every account with the same date and transaction, one recursive
    // call each.
    if (account == null)
    {
      // update all accounts
      Query q = new Query();
      q.setAccessControl(false);
      q.setDocumentType("Account");
      CollectionDocument accounts = application.performQuery(q);
      
      for (int i=0; i<accounts.getDocumentCount(); i++)
      {
        updateAccounts(application, date, transactionID, accounts.getDocumentLink(i));
      }

      return;
    }
    
    // find all transaction positions for this account which has to be updated
    Sorting s = new Sorting(application);
    s.sort("Date", true);
    s.sort("TransactionHeader", true);
    s.sort("TransactionPosition", true);

    Query q = new Query();
    q.setAccessControl(false);
    q.setDocumentType("TransactionPosition");
    q.setSorting(s);
    q.addQueryExpression(new QueryExpression("Account", (byte)0, new Value(account)));
    q.addQueryExpression(new QueryExpression("State", (byte)0, new Value("Performed")));
    if (date != null)
    {
      if (transactionID != null)
      {
        // later date, or same date and the given or a later transaction
        QueryExpression q1 = new QueryExpression("Date", (byte)4, new Value(date));
        QueryExpression q2 = new QueryExpression("Date", (byte)0, new Value(date));
        QueryExpression q3 = new QueryExpression("TransactionHeader", (byte)5, new Value(transactionID));
        QueryExpression q23 = new QueryExpression(true, q2, q3);
        QueryExpression q123 = new QueryExpression(false, q1, q23);
        q.addQueryExpression(q123);
      }
      else
        q.addQueryExpression(new QueryExpression("Date", (byte)5, new Value(date)));
    }

    CollectionDocument allUpdates = application.performQuery(q);

    // get amount of first position if a date was given. It is the account amount
    // after the previous performed transaction with the same account. Otherwise we
    // update all account and the amount before the first position is always 0.
    double amount = 0;

    // find before this transaction all other transactionpositions for the same
    // account.
    q = new Query();
    q.setAccessControl(false);
    q.setDocumentType("TransactionPosition");
    q.setSorting(s);
    q.addQueryExpression(new QueryExpression("Account", (byte)0, new Value(account)));
    q.addQueryExpression(new QueryExpression("State", (byte)0, new Value("Performed")));
    if (date != null)
    {
      if (transactionID != null)
      {
        // earlier date, or same date and an earlier transaction
        QueryExpression q1 = new QueryExpression("Date", (byte)2, new Value(date));
        QueryExpression q2 = new QueryExpression("Date", (byte)0, new Value(date));
        QueryExpression q3 = new QueryExpression("TransactionHeader", (byte)2, new Value(transactionID));
        QueryExpression q23 = new QueryExpression(true, q2, q3);
        QueryExpression q123 = new QueryExpression(false, q1, q23);
        q.addQueryExpression(q123);
      }
      else
        q.addQueryExpression(new QueryExpression("Date", (byte)2, new Value(date)));
      
      CollectionDocument allBefore = application.performQuery(q);
      int documents = allBefore.getDocumentCount();
      if (documents != 0)
      {
        // The sorting makes the last document the latest earlier position, so its AmountAfter is the
        // balance the updated positions start from.
        Document document = allBefore.getDocument(documents - 1);
        amount = document.doubleValue("AmountAfter");
      }
    }

    // update all transactionpositions related with this account
    for (int i=0; i<allUpdates.getDocumentCount(); i++)
    {
      // Running balance in sort order; with a start of 100 and AccountAmounts +50 then -30, the
      // positions get 100→150 and 150→120, and the account Amount becomes 120.
      Document position = allUpdates.getDocument(i);
      position.setValue("AmountBefore", amount);
      amount += position.doubleValue("AccountAmount");
      position.setValue("AmountAfter", amount);
      
      position.save(true);
    }

    // update account amount
    account.setAccessControl(false);
    try
    {
      Document accountDoc = application.getDocument(account);
      // Reload before writing so the new Amount goes onto the stored state, not an older copy held
      // in memory.
      accountDoc.reload();
      accountDoc.setValue("Amount", amount);
      accountDoc.save(true);
    }
    catch (AccessException ex)
    {
    }
  }
}
