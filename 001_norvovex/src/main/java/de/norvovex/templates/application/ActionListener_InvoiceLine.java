/*
 * Reacts to lifecycle events of invoice line documents by dispatching on the event's command
 * string. It recalculates a line when its hours change and validates the line. BeforeUpdate
 * records whether the stored external amount changed, so that AfterUpdate can set the header's
 * percentage for partial project billing. After a line is deleted it recomputes the header's net
 * and gross totals, and before insert it gives a new line the invoice's access rights.
 * BeforeUpdate and AfterUpdate share state through the application's data map, keyed by the line
 * document itself. valid and acceptChange report problems by storing a DocumentValidity on the
 * line rather than by throwing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.project.InvoiceLine;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.awt.event.ActionEvent;

public class ActionListener_InvoiceLine implements ExtendedActionListener {

        /**
         * The source of every event is cast to Document, so the listener must only be registered
         * for documents. Commands are matched exactly and case-sensitively; an unknown command,
         * AfterCreate and AfterInsert change nothing.
         */
        public void actionPerformed ( ActionEvent e ) throws Exception {

                Document invoiceLine = (Document) e.getSource ();

                if ( e.getActionCommand () . equals ( "AfterCreate" ) ) {
                        Application application = invoiceLine.getApplication ();
                }
                else
                    if ( e.getActionCommand () . equals ( "OnChange_Hours" ) ) {
                    // Recalculation runs only for a line whose state is non-zero; a line in state
                    // 0 is left as it is.
                    if ( invoiceLine.getState () != 0 ) {
                        Application application = invoiceLine.getApplication ();
                        // The Projectile object is read from the application's data map under the
                        // key "Projectile" and must be present there, because its recalculate
                        // cache is passed straight to calculateSelf.
                        Projectile projectile = (Projectile) application.getData ( "Projectile" );
                        RecalculateCache recalculateCache = projectile.getRecalculateCache ();
                        InvoiceLine invoiceLineUtil = new InvoiceLine ( invoiceLine ) ;
                        invoiceLineUtil.calculateSelf ( recalculateCache ) ;
                    }
                }
                else
                    if ( e.getActionCommand () . equals ( "ValidityChecking" ) ) {
                    // The boolean result of valid is dropped here; the outcome reaches the caller
                    // only through the validity that valid stores on the line.
                    valid ( invoiceLine );
                }
                else
                    if ( e.getActionCommand () . equals ( "AcceptChange" ) ) {
                    acceptChange ( invoiceLine );
                }
                else
                    if ( e.getActionCommand () . equals ( "AfterInsert" ) ) {
                }
                else
                    if ( e.getActionCommand () . equals ( "BeforeUpdate" ) ) {
                    Application application = invoiceLine.getApplication ();
                    // A second document object is built from the line and then reloaded, so it
                    // holds the stored values while invoiceLine still holds the edited ones;
                    // notifications are switched off so that loading this copy does not fire
                    // events of its own.
                    Document oldLine = new DocumentImpl ( invoiceLine, true, false );
                    oldLine.setNotifyOn ( false );
                    oldLine.reload ();

                    // if amount external in data storage not equal to edited value
                    if ( oldLine.doubleValue ( "AmountExternal" ) != invoiceLine.doubleValue ( "AmountExternal" ) ) {
                        // The line itself serves as both key and value, and AfterUpdate only
                        // checks the key for a non-null entry. If the external amount is
                        // unchanged, nothing is stored and AfterUpdate skips its header update.
                        application.putData ( invoiceLine, invoiceLine );
                    }
                }
                else
                    if ( e.getActionCommand () . equals ( "AfterUpdate" ) ) {
                    Application application = invoiceLine.getApplication ();
                    // Only an update whose external amount differed from the stored one gets past
                    // this check; an AfterUpdate with no preceding BeforeUpdate entry does
                    // nothing.
                    if ( application.getData ( invoiceLine ) != null ) {
                        // The marker is removed before any further work, so each BeforeUpdate
                        // entry triggers the header update at most once, even if a later step
                        // throws.
                        application.removeData ( invoiceLine );

                        DocumentLink headerLink = invoiceLine.getValue ( "Invoice" ) . documentLinkValue ();
                        headerLink.setDocument ( null );
                        headerLink.setAccessControl ( false );
                        // The header is loaded through the line's Invoice link with access control
                        // switched off on that link, so the update below does not depend on the
                        // current user's read rights on the header.
                        Document invoiceHeader = application.getDocument ( headerLink );

                        // The percentage is adopted only when all three hold: the line has a
                        // Source, that Source links a Project, and the header's BillingPeriod is
                        // "Partial".
                        if ( !invoiceLine.getValue ( "Source" ) . isNull () &&
                             invoiceLine.documentLinkValue ( "Source" ) . getType () . equals ( "Project" ) &&
                             invoiceHeader.stringValue ( "BillingPeriod" ) . equals ( "Partial" ) ) {
                            // adopt percentage of header

                            // calculate percentage
                            double partAmount = invoiceLine.doubleValue ( "AmountExternal" );
                            // The project budget comes from the static helper on the header
                            // listener and is looked up from the header document.
                            double projectBudget = ActionListener_InvoiceHeader.getProjectBudget ( invoiceHeader );
                            // A budget of zero or less skips the update, which also keeps the
                            // division below from dividing by zero.
                            if ( projectBudget > 0 ) {
                                // Example: an external amount of 2500 against a budget of 10000
                                // gives 2500 / 10000 * 100 = 25, so the header's Percent becomes
                                // 25.
                                double partPercent = partAmount / projectBudget * 100;

                                invoiceHeader.setValue ( "Percent", new Value ( partPercent ) );
                                invoiceHeader.save ( true );
                            }
                        }
                    }
                }
                else
                    if ( e.getActionCommand () . equals ( "AfterDelete" ) ) {
                    Application application = invoiceLine.getApplication ();
                    // Without an Invoice link there is no header to correct, and the deleted line
                    // leaves everything else as it is.
                    if ( invoiceLine.getValue ( "Invoice" ) . documentLinkValue () != null ) {
                        try {
                            DocumentLink headerLink = invoiceLine.getValue ( "Invoice" ) . documentLinkValue ();
                            headerLink.setDocument ( null );
                            Document invoiceHeader = application.getDocument ( headerLink );

                            // Headers without an InvoiceStatus field, or with that status empty or
                            // null, are neither recalculated nor reloaded.
                            if ( invoiceHeader.hasValue ( "InvoiceStatus" ) && invoiceHeader.getValue ( "InvoiceStatus" ) != null && !invoiceHeader.getValue ( "InvoiceStatus" ) . isNull () ) {
                                // Only Fixed, Partial and Closing billing periods get their totals
                                // rebuilt from the remaining lines; any other period only reloads
                                // and resaves the header.
                                if ( invoiceHeader.stringValue ( "BillingPeriod" ) . equals ( "Fixed" ) ||
                                     invoiceHeader.stringValue ( "BillingPeriod" ) . equals ( "Partial" ) ||
                                     invoiceHeader.stringValue ( "BillingPeriod" ) . equals ( "Closing" ) ) { // set correct amounts/where this invoiceLine was deleted
                                    try {
                                        // Actions are switched off on the Default datastore and
                                        // its template datastore while the header is saved. They
                                        // are switched back on both after the save and in the
                                        // catch below, so an exception does not leave them off.
                                        application.getDatastore ( "Default" ) . activateActions ( false );
                                        application.getDatastore ( "Default" ) . getTemplateDatastore () . getDatastore () . activateActions ( false );

                                        // get vat
                                        DocumentLink vatLink = invoiceHeader.documentLinkValue ( "ValueAddedTax" );
                                        Document vat = null;
                                        try {
                                            vat = application.getDocument ( vatLink );
                                        }
                                        catch ( DatastoreException ex ) {
                                            application.handleException ( ex );
                                        }
                                        catch ( AccessException ex ) {
                                            application.handleException ( ex );
                                        }
                                        // If the VAT document cannot be loaded, the failure is
                                        // passed to handleException and a rate of 0 is used, so
                                        // the gross total then equals the net sum.
                                        double taxAmountDouble = 0;
                                        if ( vat != null ) {
                                            Value taxAmount = vat.getValue ( "TaxAmount" );
                                            taxAmountDouble = taxAmount.doubleValue ();
                                        }

                                        // calculate net sum and gross sum
                                        double invoiceLineSum = 0;
                                        // The net sum is rebuilt from the lines listed in the
                                        // header's InvoiceLines collection as they load now, not
                                        // adjusted by the deleted line's amount.
                                        Collection invoiceLines = invoiceHeader.collectionValue ( "InvoiceLines" );
                                        for ( int i = 0; i < invoiceLines.size () ; i++ ) {
                                            Value lineKey = new Value ( invoiceLines.get ( i ) . documentLinkValue () );
                                            DocumentLink link = lineKey.documentLinkValue ();
                                            Document invoiceLineDoc = null;
                                            try {
                                                invoiceLineDoc = application.getDocument ( link );
                                            }
                                            catch ( DatastoreException ex ) {
                                                application.handleException ( ex );
                                            }
                                            catch ( AccessException ex ) {
                                                application.handleException ( ex );
                                            }

                                            // A line that failed to load is skipped, so it adds
                                            // nothing to the net sum.
                                            if ( invoiceLineDoc != null ) {
                                                double amount = invoiceLineDoc.getValue ( "AmountExternal" ) . doubleValue ();
                                                invoiceLineSum += amount;
                                            }
                                        }

                                        // set net sum
                                        invoiceHeader.getValue ( "InvoiceAmount" ) . setValue ( new Value ( invoiceLineSum ) ) ;

                                        // calculate and set gross sum
                                        double totalDouble = invoiceLineSum * ( 100 + taxAmountDouble ) / 100;
                                        // Example: a net sum of 1000 with a TaxAmount of 19 gives
                                        // 1000 * (100 + 19) / 100 = 1190 as InvoiceTotal; the net
                                        // sum stays in InvoiceAmount.
                                        invoiceHeader.getValue ( "InvoiceTotal" ) . setValue ( new Value ( totalDouble ) ) ;

                                        // save document
                                        invoiceHeader.save ( true );
        
                                        // The re-enabling happens only after the save, so the save
                                        // itself runs with actions switched off.
                                        application.getDatastore ( "Default" ) . activateActions ( true );
                                        application.getDatastore ( "Default" ) . getTemplateDatastore () . getDatastore () . activateActions ( true );
                                    }
                                    catch ( Exception ex ) {
                                        // Actions are switched back on before the exception is
                                        // rethrown, so a failed recalculation does not leave both
                                        // datastores with actions switched off.
                                        application.getDatastore ( "Default" ) . activateActions ( true );
                                        application.getDatastore ( "Default" ) . getTemplateDatastore () . getDatastore () . activateActions ( true );
                                        throw ex;
                                    }
                                }
                                else { // refresh invoiceHeader (displays correct invoiceLines)
                                    // Headers with other billing periods are reloaded and saved
                                    // unchanged, so they show the current set of lines without any
                                    // amounts being recomputed.
                                    invoiceHeader.reload ();
                                    invoiceHeader.save ( true );
                                }
                            }
                        }
                        catch ( DataNotFoundException ex ) {}
                        catch ( DatastoreException ex ) {
                            // Datastore and access failures while loading the header are passed to
                            // the application's handler, while a missing header is ignored by the
                            // empty catch above.
                            application.handleException ( ex );
                        }
                        catch ( AccessException ex ) {
                            application.handleException ( ex );
                        }
                    }
                }
                else
                    if ( e.getActionCommand () . equals ( "BeforeInsert" ) ) {
                    Application application = invoiceLine.getApplication ();

                    // BeforeInsert runs before the line is stored, so the access set here is the
                    // one the new line gets in the datastore.
                    DocumentLink invoiceLink = invoiceLine.documentLinkValue ( "Invoice" );
                    Document invoice = null;
                    try {
                        // If the invoice lookup throws DataNotFoundException, the empty catch
                        // below swallows it and the line keeps whatever access it already had.
                        invoice = application.getDocument ( invoiceLink );

                        // get project
                        if ( invoice.getValue ( "Project" ) . documentLinkValue () != null ) {
                            // Access IDs are derived only when the invoice links a project; an
                            // invoice without a project leaves the line's access unchanged.
                            Document project = application.getDocument ( invoice.getValue ( "Project" ) . documentLinkValue () );

                            // access for employees of involved manager
                            Projectile projectile = (Projectile) invoice.getApplication ().getData ( "Projectile" );
                            AccessManager accessManager = application.getAccessManager ();
                            // The line starts from the rights of its invoice, so it matches the
                            // invoice in everything except the relatives entry set next.
                            AccessFormat accessFormat = accessManager.getRights ( invoice, true );
                            int[] access = projectile.getAccessIDs ( project );
                            // Only the first entry of the array returned for the project is used;
                            // it replaces the relatives value copied from the invoice's rights.
                            accessFormat.relatives = access[0];
                            invoiceLine.setAccess ( accessFormat );
                        }
                    }
                    catch ( DataNotFoundException ex ) {}
                    catch ( DatastoreException ex ) {
                        application.handleException ( ex );
                    }
                    catch ( AccessException ex ) {
                        application.handleException ( ex );
                    }
                }
            }

        /**
         * Returns true only when neither the generic validator nor the document's own validity nor
         * the Job amount check reports a problem; otherwise it stores the merged validity on the
         * line and returns false.
         */
        protected boolean valid ( Document invoiceLine ) {

                Application application = invoiceLine.getApplication ();

                // check self 
                DocumentValidator validator = new DocumentValidator ();
                // validate may return null when it finds nothing, and the code below treats null
                // as no problem so far.
                DocumentValidity validity = validator.validate ( invoiceLine );
                acceptChange ( invoiceLine );
                // The document's own validity is merged in after acceptChange has run, so anything
                // acceptChange stores on the line is included.
                if ( validity == null )
                    validity = invoiceLine.getValidity ();
                else
                    validity.add ( invoiceLine.getValidity () );

                // validate amount external
                if ( invoiceLine.getState () != 0 ) {
                    // The external amount check needs the Consulting module; without it, or for a
                    // line in state 0, only the generic validation applies.
                    ConsultingModule consultingModule = (ConsultingModule) (Object) application.getModule ( "Consulting" );
                    if ( consultingModule != null ) {
                        if ( !invoiceLine.getValue ( "Source" ) . isNull () ) {
                            DocumentLink sourceLink = invoiceLine.documentLinkValue ( "Source" );

                            // Only lines whose Source link has the type "Job" are protected
                            // against edits of AmountExternal; other source types may change it
                            // freely.
                            if ( sourceLink.getType () . equals ( "Job" ) ) {
                                Document original = new DocumentImpl ( invoiceLine );
                                original.setNotifyOn ( false );
                                try {
                                    original.cloneFrom ( invoiceLine, true, false );
                                    // cloneFrom followed by reload gives a copy holding the stored
                                    // values. If this throws a DatastoreException, it is only
                                    // logged and the comparison below still runs on the copy.
                                    original.reload ();
                                }
                                catch ( DatastoreException ex ) {
                                    invoiceLine.getApplication () . log ( ex );
                                }

                                Value originalAmountValue = original.getValue ( "AmountExternal" );
                                // Both amounts are rounded to two decimals before comparing, so a
                                // difference below a cent is ignored: for example, 100.004 and
                                // 100.001 both become 100.00 and pass, while 100.00 and 100.50 are
                                // flagged.
                                originalAmountValue.round ( 2 );
                                double originalAmount = originalAmountValue.doubleValue ();

                                Value currentAmountValue = new Value ( invoiceLine.getValue ( "AmountExternal" ) . doubleValue () );
                                currentAmountValue.round ( 2 );
                                double currentAmount = currentAmountValue.doubleValue ();

                                if ( originalAmount != currentAmount ) {
                                    if ( validity == null ) {
                                        validity = new DocumentValidity ( application, (byte) 1, null );
                                    }
                                    // The field is marked with severity byte 1, the same value
                                    // used when a new validity is created just above.
                                    validity.invalidateField ( "AmountExternal", (byte) 1, "External amounts af positions based on jobs should not be edited" );
                                }
                            }
                        }
                    }
                }

                //invalidate invoiceLine if something else is invalid
                if ( validity != null ) {
                    // The merged validity replaces the line's validity, so later readers of
                    // getValidity see all the problems collected here.
                    invoiceLine.setValidity ( validity );
                    return false;
                }
                return true;
            }

        /**
         * Called both for the AcceptChange event and from valid; it stores a validity on the line
         * and returns false only when its local validity is non-null.
         */
        protected boolean acceptChange ( Document invoiceLine ) {

                DocumentValidity validity = null;

                //invalidate document if failed
                if ( validity != null ) {
                    invoiceLine.setValidity ( validity );
                    return false;
                }
                return true;
            }
    }
