/*
 * Opens accounting screens for one application. The constructor registers the server-wide
 * accounting system, and each method then attaches an AccountingSystemView to a newly created or
 * caller-supplied view. The new-transaction methods also show their view, passing any show failure
 * to ExceptionHandler instead of throwing it.
 */
package de.norvovex.accounting.view;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.gui.View;

import de.norvovex.accounting.AccountingSystem2;

/**
 * Usage:
 * accountingSystemManager = new AccountingSystemManager(application);
 */
public class AccountingSystemManager
{
  protected Application application;

  public AccountingSystemManager(Application application)
  {
    this.application = application;
    // The accounting system is stored only when the server holds none yet, so several managers
    // share one instance.
    AccountingSystem2.setAccountingSystem(application);
  }
  
  public void newTransaction()
  {
    View view = application.getViewManager().createView();
    new AccountingSystemView(application, view, true);
    
    try
    {
      application.showView(view);
    }
    catch (ApplicationException ex)
    {
      ExceptionHandler.handle(ex);
    }
  }

  public void newSimpleTransaction()
  {
    View view = application.getViewManager().createView();
    // The two new-transaction methods differ only in this flag.
    new AccountingSystemView(application, view, false);
    
    try
    {
      application.showView(view);
    }
    catch (ApplicationException ex)
    {
      ExceptionHandler.handle(ex);
    }
  }

  /**
   * The caller's existing view is filled but never shown here.
   */
  public void showTransaction(View view, String name)
  {
    new AccountingSystemView(application, view, name);
  }

  public void showTransaction(View view, String name, int position)
  {
    new AccountingSystemView(application, view, name, position);
  }
}
