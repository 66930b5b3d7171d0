package de.norvovex.accounting;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;

/**
 * A small class to make it easier to save changes in transactions. Simply connects
 * a Document object representation of an account with a before and new amount of the account.
 */
public class TransactionAccount
{
  /**
   * Links an account with its old amount, used for rollback, and its new amount, written when a
   * transaction is performed.
   */
  protected Document account;
  protected Value before;
  protected Value after;

  /**
   * Creates an object of this class if one account was updated with the new amount. 
   */
  protected TransactionAccount(Document account, Value before, Value after)
  {
    this.account = account;
    this.before = new Value(before);
    this.after = new Value(after);
  }

  /**
   * Returns the account Document.
   */
  public Document getDocument()
  {
    return account;
  }

  /**
   * Returns the new amount of the account.
   */
  public Value getNewAmount()
  {
    return after;
  }

  /**
   * Returns the amount of the account before the update. 
   */
  public Value getOldAmount()
  {
    return before;
  }
}
