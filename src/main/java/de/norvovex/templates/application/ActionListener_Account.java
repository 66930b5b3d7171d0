/*
 * Reacts to lifecycle and field events on an Account document. actionPerformed takes the command
 * from the event and the account from its source. It fills defaults after creation, copies fields
 * from a chosen parent, and clears the system flag on accounts found by a query when this one is
 * flagged. It also links a newly inserted account into its parent's SubAccount collection and runs
 * validation. valid merges the generic validator's result with the document's own validity and,
 * when a customization flag is on, adds account-specific rules; any non-null result is written
 * back to the account.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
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

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Operates on <B>Account</B>
 */
public class ActionListener_Account implements ExtendedActionListener {
    
    /**
     * Dispatches on the action command, and the event source is the account. BeforeDelete and
     * any command not listed here do nothing.
     */
    public void actionPerformed ( ActionEvent e )
    throws Exception {
        Document      account          = (Document)e.getSource ();
        Application   application      = account.getApplication ();
        // The application keeps a Projectile object under the data key Projectile; its config and
        // customization documents drive the defaults and the extra checks below.
        Projectile    projectile       = (Projectile) application.getData ("Projectile");
        if ( e.getActionCommand ().equals( "AfterCreate" ) ) {
            
            // Without a main configuration, or without a currency link in it, the currency stays
            // unset and only the Created stamp is applied.
            Document config = projectile.getConfig();
            if( config != null ) {
                // set the currency to the main configuration currency
                config.getValue( "Currency" );
                DocumentLink lnk = config.documentLinkValue("Currency");
                if( lnk!=null ) {
                    account.setValue( "Currency", lnk );
                }
            }
            // The creation stamp comes from application.now() rather than from a local clock call.
            DateTime today = application.now ();
            account.setValue( "Created", new Value(today,(byte)4) );
        } else
        if ( e.getActionCommand ().equals ("OnChange_ParentAccount") ) {
            String myName = null;
            // Take over bank, project, currency and category from the parent account
            Document parentacc = null;
            // Copies only while the account's state is 0 and a parent is linked. Bank, Project,
            // Currency and AccountCategory are taken from the parent as they stand and overwrite
            // the account's own values; a failing parent fetch leaves actionPerformed with the
            // exception.
            if (account.getState() == 0
            && account.getValue ("ParentAccount").documentLinkValue() != null ) {
                parentacc = application.getDocument(account.getValue("ParentAccount").documentLinkValue());
                Value bnk = parentacc.getValue("Bank");
                Value prj = parentacc.getValue("Project");
                Value cur = parentacc.getValue("Currency");
                Value typ = parentacc.getValue("AccountCategory");
                account.setValue("Bank", bnk);
                account.setValue("Project", prj);
                account.setValue("Currency", cur);
                account.setValue("AccountCategory", typ);
            }
        } else
        if ( e.getActionCommand ().equals ("ValidityChecking") ) {
            // The boolean result is dropped; a failure shows only as the validity stored on the
            // account.
            valid (account);
        } else
        if ( e.getActionCommand ().equals ("AcceptChange") ) {
            acceptChange (account);
        } else
        if ( e.getActionCommand ().equals ("BeforeInsert") || e.getActionCommand ().equals ("BeforeUpdate") ) {
            // Check for system accounts
            if( account.getValue("SystemAccount")!=null && !account.getValue("SystemAccount").isNull() && account.booleanValue("SystemAccount") ) {
                // This account is a system account now and all others should be set to not system accounts
                Query q = new Query();
                // Looks for Account documents whose SystemAccount is true, filtered by this
                // account's Account value, so that their flag can be cleared before this one is
                // saved.
                q.setDocumentType("Account");
                q.addQueryExpression( new QueryExpression("SystemAccount", (byte)0, new Value(true)) );
                q.addQueryExpression( new QueryExpression("Account", (byte)1, account.getValue("Account")) );
                CollectionDocument result = application.performQuery(q);
                // Each hit is switched off and saved on its own. A save failure goes to the
                // application's handler and the loop carries on, so such an account keeps its
                // flag.
                for( int i=0; i<result.getDocumentCount(); i++ ) {
                    Document oldSystemAccount = result.getDocument( i );
                    oldSystemAccount.setValue("SystemAccount", new Value(false) ) ;
                    try {
                        oldSystemAccount.save(true);
                    } catch (DatastoreException ex) {
                        application.handleException( ex );
                    } catch (ApplicationException ex) {
                        application.handleException( ex );
                    }
                }
            }
        } else
        if ( e.getActionCommand ().equals ("AfterInsert") ) {
            // The parent is fetched, a link to this account is added to its SubAccount collection,
            // and the parent is saved.
            if (account.hasValue("ParentAccount") && account.getValue("ParentAccount").documentLinkValue() != null) {
                Document parentacc;
                try {
                    parentacc = application.getDocument (account.getValue("ParentAccount").documentLinkValue (), true);
                    parentacc.getValue("SubAccount").collectionValue().add(new Value(new DocumentLink(account)),(byte)1);
                    parentacc.save (true);
                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
            }
        } else
        if ( e.getActionCommand ().equals ("BeforeDelete") ) {
        }
    }
    
    /**
     * Returns true only when no validity remains after merging. The generic validator's result is
     * combined with the document's own validity. For accounts whose state is not 0, and with the
     * customization flag on, each failed rule creates a validity if none exists yet, otherwise
     * merges the account's validity again, and then marks one field with a message.
     */
    protected boolean valid ( Document account ) {
        Application         application = account.getApplication ();
        DocumentValidator   validator   = new DocumentValidator ();
        DocumentValidity    validity    = validator.validate (account);
        
        acceptChange (account);
        
        
        // A null from the validator makes the account's own validity, which may itself be null,
        // the starting point.
        if ( validity==null ) {
            validity = account.getValidity();
        } else {
            validity.add( account.getValidity() );
        }
        
        Projectile projectile = (Projectile)application.getData( "Projectile" );
        Document cfg = projectile.getCustomization( "Projectile" );
        // The account rules run only when the application's customization document exists and has
        // its boolean release flag set to true.
        if( cfg!=null ) {
            if( cfg.hasValue( "CommerzbankRelease" ) && cfg.booleanValue( "CommerzbankRelease" ) ) {
                // Only accounts whose state is not 0 get these checks.
                if( account.getState()!=0 ) {
                    // original starts as a copy of the account and is reloaded, so it holds the
                    // stored values to compare against. If reloading fails, the exception is
                    // handled and the comparison runs on the unreloaded copy, whose currency then
                    // matches the account.
                    Document original = new DocumentImpl(account,true,false);
                    try {
                        original.cloneFrom(account, true, false);
                        original.reload();
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    }
                    // Flags Currency when the account's value differs from the stored one.
                    if( !account.getValue("Currency").compareTo((byte)0,original.getValue("Currency")) ) {
                        if ( validity == null ) {
                            validity = new DocumentValidity ( application, (byte)2, null );
                        } else {
                            validity.add( account.getValidity());
                        }
                        validity.invalidateField("Currency", (byte)2, "The currency of existing accounts cannot be altered" );
                    }
                    
                    if( !(account.getValue("ParentAccount")==null) && !account.getValue("ParentAccount").isNull()
                    && !(account.getValue("Account")==null) && !account.getValue("Account").isNull() ) {
                        // Rejects a parent link that points back to this same account; the check
                        // runs only when both ParentAccount and Account are set.
                        if( account.getValue("ParentAccount").compareTo((byte)0, new Value(new DocumentLink(account))) ) {
                            if ( validity == null ) {
                                validity = new DocumentValidity ( application, (byte)2, null );
                            } else {
                                validity.add( account.getValidity());
                            }
                            validity.invalidateField("ParentAccount", (byte)2, "The parent account cannot be identical to the current account" );
                        }
                    }
                    
                    if( account.getValue("AccountCategory")!=null && !account.getValue("AccountCategory").isNull()
                    && account.getValue("Project")!=null && !account.getValue("Project").isNull() ) {
                        // For Cashbox and Projektkonto accounts that name a project, any account
                        // returned by a query built from this Account value and this Project value
                        // marks Project invalid.
                        if( account.stringValue("AccountCategory").equals("Cashbox") || account.stringValue("AccountCategory").equals("Projektkonto") ) {
                            // That the value is unique has to be checked

                            Query q = new Query();
                            q.setDocumentType("Account");
                            q.addQueryExpression(new QueryExpression("Account", (byte)1, account.getValue("Account")));
                            q.addQueryExpression(new QueryExpression("Project", (byte)0, account.getValue("Project")));
                            CollectionDocument res = application.performQuery(q);
                            if( res.getDocumentCount()>0 ) {
                                if ( validity == null ) {
                                    validity = new DocumentValidity ( application, (byte)2, null );
                                } else {
                                    validity.add( account.getValidity());
                                }
                                validity.invalidateField("Project", (byte)2, "There is already one account which references this project" );
                            }
                        }
                    }


                    // The parent is read with access control off; if it cannot be loaded, the
                    // error is handled and this rule is skipped.
                    if( account.getValue("ParentAccount")!=null && !account.getValue("ParentAccount").isNull() ) {
                        Document parentAccount = null;
                        try {
                            DocumentLink lnk = account.documentLinkValue("ParentAccount");
                            lnk.setAccessControl(false);
                            parentAccount = application.getDocument(lnk);
                        } catch (DatastoreException ex) {
                            application.handleException( ex );
                        } catch (AccessException ex) {
                            application.handleException( ex );
                        }
                        if( parentAccount!=null ) {
                            if( !(parentAccount.getValue("AccountCategory")==null) && !(parentAccount.getValue("AccountCategory").isNull()) ) {
                                // A parent in category Projektkonto is refused, and the error is
                                // marked on AccountCategory.
                                if( parentAccount.stringValue("AccountCategory").equals("Projektkonto") ) {
                                    if ( validity == null ) {
                                        validity = new DocumentValidity ( application, (byte)2, null );
                                    } else {
                                        validity.add( account.getValidity());
                                    }
                                    validity.invalidateField("AccountCategory", (byte)2, "The parent account may not be one of the category project account" );
                                }
                            }
                        }
                    }
                    
                    // A Sammelkonto account must not name a project; a set Project field is marked
                    // invalid.
                    if( account.getValue("AccountCategory")!=null && !account.getValue("AccountCategory").isNull()
                    && account.stringValue("AccountCategory").equals("Sammelkonto") 
                    && account.getValue("Project")!=null && !account.getValue("Project").isNull() ) {
                        if ( validity == null ) {
                            validity = new DocumentValidity ( application, (byte)2, null );
                        } else {
                            validity.add( account.getValidity());
                        }
                        validity.invalidateField("Project", (byte)2, "A collection account may not contain a reference to a project" );
                    }
                    
                }
            }
        }
        
        // Any non-null validity, even one taken only from the document's own, is stored and makes
        // the result false.
        if ( validity != null ) {
            account.setValidity ( validity );
            return ( false );
        } else {
            return ( true );
        }
    }
    
    /**
     * As written, the local validity is always null, so the method leaves the document untouched
     * and returns true.
     */
    protected boolean acceptChange ( Document state ) {
        DocumentValidity validity = null;
        if ( validity != null ) {
            state.setValidity ( validity );
            return ( false );
        }
        return ( true );
    }
    
}
