/*
 * Handles the events fired for an invoice line document, choosing the branch by the event's action
 * command string. Field changes can set the position unit, recompute the trade discount, or
 * recalculate the line when Hours really changed. Validation merges the validator result with the
 * document's own validity and can warn about edited amounts on job-based lines. BeforeUpdate and
 * AfterUpdate share state through application data: BeforeUpdate stores the line under itself when
 * AmountExternal changed, and AfterUpdate uses that entry to update and save the invoice header.
 * AfterDelete recomputes the header totals from its remaining lines, and insert and update both
 * assign rights tied to the invoice.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.modules.consulting.DocumentBasedConsultingConfig;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_InvoiceLine implements ExtendedActionListener
{



    public void actionPerformed (

            ActionEvent      e ) throws Exception
    {

        // The event source must be the invoice line itself; any other source fails this cast with
        // a ClassCastException.
        Document          document            = (Document) e.getSource ();
        Application       application         = document.getApplication();

        if( e.getActionCommand().equals ( "AfterCreate" ) ) {


        } else if( e.getActionCommand().equals ( "OnChange_Invoice" ) ) {

            // Only lines that have a PositionUnit field and a non-empty Source go further, and the
            // unit changes only for Job sources whose project has TypeCommision "Aufwand".
            if( document.hasValue ( "PositionUnit" ) && !document.getValue ( "Source" ).isNull () ) {
                DocumentLink sourceLink = document.documentLinkValue ( "Source" );
                if( sourceLink != null && sourceLink.getType ().equals ( "Job" ) ) {
                    try {
                        DocumentLink invoiceLink = document.documentLinkValue ( "Invoice" );
                        // Access control is switched off on the link so the invoice loads whatever
                        // the current user's rights; an AccessException in this block is swallowed
                        // and PositionUnit stays as it was.
                        invoiceLink.setAccessControl ( false );
                        Document invoice = application.getDocument ( invoiceLink );

                        if( invoice.getValue ( "Project" ).documentLinkValue () != null ) {
                            Document project = invoice.followLink ( "Project", false );
                            if( project != null ) {
                                if( !project.getValue ( "TypeCommision" ).isNull () ) {
                                    if( project.stringValue ( "TypeCommision" ).equals ( "Aufwand" ) ) {
                                        document.setValue ( "PositionUnit", "Hours" );
                                    }
                                }
                            }
                        }

                    } catch( DatastoreException e1 ) {
                        application.log ( e1 );
                    } catch( AccessException e1 ) {
                        // ignore!
                    }
                }
            }

        } else if( e.getActionCommand ().equals ( "OnChange_TradeDiscount" ) ) {

            InvoiceLine.calculateTradeDiscount ( document );

        } else if( e.getActionCommand ().equals ( "OnChange_Hours" ) ) {

            // Runs only for documents with a non-zero state. A copy reloaded from the datastore,
            // with notifications off so the reload fires no change events, supplies the stored
            // Hours to compare against.
            if( document.getState () != 0 ) {
                Document            beforeUpdateDoc = new DocumentImpl ( document, true, false );
                beforeUpdateDoc.setNotifyOn ( false );
                beforeUpdateDoc.reload ();

                double              dvalueAfter     = document.doubleValue ( "Hours" );
                double              dvalueBefore    = beforeUpdateDoc.doubleValue ( "Hours" );

                // Rounding both sides to 6 decimals stops floating-point noise from forcing a
                // recalculation: 7.5000000001 and 7.5 both become 7.5, so nothing is recalculated.
                dvalueAfter = Value.round ( dvalueAfter, 6 );
                dvalueBefore = Value.round ( dvalueBefore, 6 );
                if( dvalueAfter != dvalueBefore ) {

                    // The recalculation runs through the computation cache held by the Projectile
                    // component.
                    Projectile          projectile          = (Projectile) application.getComponentOfType ( Projectile.class );
                    ComputationCache	recalculateCache	= projectile.getComputationCache();
                    InvoiceLine         invoiceLineUtil     = new InvoiceLine ( document );

                    invoiceLineUtil.calculateSelf ( recalculateCache );
                }
            }

        } else if( e.getActionCommand().equals ( "ValidityChecking" ) ) {

            // The boolean results of valid and acceptChange are ignored here; the outcome reaches
            // the caller only through the validity set on the document.
            valid ( document );

        } else if( e.getActionCommand().equals ( "AcceptChange" ) ) {

            acceptChange ( document );

        } else if( e.getActionCommand().equals ( "AfterInsert" ) ) {
            // Wird nichts ausfgeführt

        } else if( e.getActionCommand().equals ( "BeforeUpdate" ) ) {

            double oldAmount = 0.0;
            double newAmount = 0.0;
            // The unit price is recomputed with false as its second argument, while BeforeInsert
            // passes true, before the stored and new AmountExternal are compared.
            InvoiceLine.calculateUnitPrice(document, false);

            // The reloaded copy carries the stored AmountExternal. If the amount differs, the line
            // is stored in application data under itself, and AfterUpdate treats that entry as the
            // signal to update the invoice header.
            Document originalDocument = new DocumentImpl(document,true,false);
            originalDocument.setNotifyOn(false);
            originalDocument.reload();

            oldAmount = originalDocument.doubleValue("AmountExternal");
            newAmount = document.doubleValue("AmountExternal");

            if(oldAmount != newAmount) {
                application.putData(document,document);
            }


            // createRights runs only when the invoice links to a project, and adoptHeaderRights
            // runs in every case. DataNotFoundException is ignored, other datastore or access
            // errors are logged, and the update goes on either way.
            try {
                DocumentLink invoiceLink = document.documentLinkValue("Invoice");
                Document invoice = application.getDocument(invoiceLink);
                if(invoice.getValue("Project").documentLinkValue() != null) {
                    InvoiceLine invoiceLineUtil = new InvoiceLine(document);
                    invoiceLineUtil.createRights(false);
                }
                InvoiceLine invoiceLineUtil = new InvoiceLine(document);
                invoiceLineUtil.adoptHeaderRights(false);
            } catch (DataNotFoundException e1) {
                // ignore!
            } catch (DatastoreException e1) {
                application.log(e1);
            } catch (AccessException e1) {
            	application.log(e1);
            }


        } else if( e.getActionCommand().equals ( "AfterUpdate" ) ) {
            // Runs only when BeforeUpdate left its entry; the entry is removed first, so one
            // changed update leads to one header recalculation.
            if(application.getData(document) != null) {
                application.removeData(document);
                Value invoiceHeader_Hash = document.getValue("Invoice");
                DocumentLink linkInvoiceHeader = invoiceHeader_Hash.documentLinkValue();
                // The document attached to the link is cleared and access control is switched off,
                // so getDocument resolves the header through the link for any user.
                linkInvoiceHeader.setDocument(null);
                linkInvoiceHeader.setAccessControl(false);
                Document invoiceHeader = application.getDocument(linkInvoiceHeader);

                // For a line whose Source is a Project on a Partial header, the header's Percent
                // becomes this line's share of the project budget: 2500 of 10000 gives 25. A
                // budget of zero or less leaves Percent untouched and avoids dividing by zero.
                if(!document.getValue("Source").isNull() && document.documentLinkValue("Source").getType().equals("Project")
                        && invoiceHeader.stringValue("BillingPeriod").equals("Partial")) {
                    double amountExternal = document.doubleValue("AmountExternal");
                    double projectBudget = InvoiceHeader.getProjectBudget(invoiceHeader);
                    if(projectBudget > 0) {
                        double dpercent = (amountExternal / projectBudget) * 100;
                        invoiceHeader.setValue("Percent",new Value(dpercent));
                    }
                }
                // The header is saved whenever the entry was present, even if Percent did not
                // change.
                invoiceHeader.save(true);
            }

        } else if( e.getActionCommand().equals ( "AfterDelete" ) ) {
            // Runs only when the deleted line still links to an invoice.
            if( document.getValue ( "Invoice" ).documentLinkValue () != null ) {
                try {
                    // Löschen > Aktualisieren des Rechungsbetrags

                    Value  invoiceHeader_Hash = document.getValue ( "Invoice" );
                    DocumentLink linkInvoiceHeader = invoiceHeader_Hash.documentLinkValue ();
                    linkInvoiceHeader.setDocument ( null );
                    Document invoiceHeader = application.getDocument ( linkInvoiceHeader );

                    // InvoiceStatus must exist and be non-empty, and BillingPeriod must be
                    // non-empty, or nothing is saved. Periods other than Fixed, Partial and
                    // Closing are reloaded and saved unchanged. Those three instead get
                    // InvoiceAmount and InvoiceTotal recomputed below.
                    if( invoiceHeader.hasValue ( "InvoiceStatus" ) ) {
                        if( invoiceHeader.getValue ( "InvoiceStatus" ) != null ) {
                            if( !invoiceHeader.getValue ( "InvoiceStatus" ).isNull () ) {
                                if( !invoiceHeader.getValue ( "BillingPeriod" ).isNull () ) {
                                    if( !invoiceHeader.stringValue ( "BillingPeriod" ).equals ( "Fixed" )
                                            && !invoiceHeader.stringValue ( "BillingPeriod" ).equals ( "Partial" )
                                            && !invoiceHeader.stringValue ( "BillingPeriod" ).equals ( "Closing" ) ) {

                                        invoiceHeader.reload ();

                                        invoiceHeader.save ( true );
                                    } else {
                                        try {
                                            // Actions of the Default datastore are switched off
                                            // while the header is rewritten. They are switched
                                            // back on after the save and also before any exception
                                            // is rethrown, so a failure cannot leave them off.
                                            application.getDatastore ( "Default" ).activateActions ( false );

                                            DocumentLink linkVAT = invoiceHeader.documentLinkValue ( "ValueAddedTax" );
                                            Document vat = null;
                                            try {
                                                vat = application.getDocument ( linkVAT );
                                            } catch( DatastoreException e1 ) {
                                                application.log ( e1 );
                                            } catch( AccessException e1 ) {
                                            	application.log ( e1 );
                                            }

                                            // A VAT document that cannot be loaded is logged and
                                            // counts as 0 percent tax.
                                            double dtaxAmount = 0;
                                            if( vat != null ) {
                                                Value vtaxAmount = vat.getValue ( "TaxAmount" );
                                                dtaxAmount = vtaxAmount.doubleValue ();
                                            }

                                            double idocInvoiceLinesAmount = 0;
                                            ValueList collInvoiceLines = invoiceHeader.collectionValue ( "InvoiceLines" );

                                            // Sums AmountExternal over every line left in the
                                            // header's InvoiceLines collection; a line that fails
                                            // to load is logged and skipped.
                                            for( int i = 0; i < collInvoiceLines.size (); i++ ) {
                                                Value vdociLines = new Value ( collInvoiceLines.get ( i ).documentLinkValue () );
                                                DocumentLink linkiLines = vdociLines.documentLinkValue ();

                                                Document docInvoiceLine = null;
                                                try {
                                                    docInvoiceLine = application.getDocument ( linkiLines );
                                                } catch( DatastoreException e1 ) {
                                                	application.log ( e1 );
                                                } catch( AccessException e1 ) {
                                                	application.log ( e1 );
                                                }

                                                if( docInvoiceLine != null ) {
                                                    double dAmount = docInvoiceLine.getValue ( "AmountExternal" ).doubleValue ();
                                                    idocInvoiceLinesAmount = idocInvoiceLinesAmount + dAmount;
                                                }
                                            }

                                            invoiceHeader.getValue ( "InvoiceAmount" ).setValue ( new Value ( idocInvoiceLinesAmount ) );

                                            // The gross total is net × (100 + tax) / 100: lines of
                                            // 100 and 250 with TaxAmount 19 give an InvoiceAmount
                                            // of 350 and an InvoiceTotal of 416.5.
                                            double douRechungsbetrag = idocInvoiceLinesAmount * ( 100 + dtaxAmount ) / 100;
                                            invoiceHeader.getValue ( "InvoiceTotal" ).setValue ( new Value ( douRechungsbetrag ) );
                                            invoiceHeader.save ( true );
                                            application.getDatastore ( "Default" ).activateActions ( true );
                                        } catch( Exception e1 ) {
                                            application.getDatastore ( "Default" ).activateActions ( true );
                                            throw e1;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if( invoiceHeader != null ) {
                        // Runs for every loaded header whatever its billing period, passing the
                        // deleted line and its header.
                        BillingUtils.markUnmarkTimes ( document, invoiceHeader, false, true, true );
                    }

                } catch( DataNotFoundException e1 ) {
                    // ignore!
                } catch( DatastoreException e1 ) {
                    application.log ( e1 );
                } catch( AccessException e1 ) {
                	application.log ( e1 );
                }
            }

        } else if( e.getActionCommand().equals ( "BeforeInsert" ) ) {

			// On insert the unit price is computed with true and the cost center is set before
			// rights are assigned, the same rights steps BeforeUpdate uses.
			InvoiceLine.calculateUnitPrice ( document, true );
			InvoiceLine.setCostCenter ( document );

			try {
				DocumentLink invoiceLink = document.documentLinkValue ( "Invoice" );
				Document invoice = application.getDocument ( invoiceLink );
				if( invoice.getValue ( "Project" ).documentLinkValue () != null ) {
					InvoiceLine invoiceLineUtil = new InvoiceLine ( document );
					invoiceLineUtil.createRights ( false );
				}
				InvoiceLine invoiceLineUtil = new InvoiceLine ( document );
				invoiceLineUtil.adoptHeaderRights ( false );
			} catch( DataNotFoundException e1 ) {
				// ignore!
			} catch( DatastoreException e1 ) {
				application.log ( e1 );
			} catch( AccessException e1 ) {
				application.log ( e1 );
			}

        }

    }



    /**
     * Returns false and stores the merged validity on the document whenever the validator, the
     * document's own validity or the job-amount check produced one.
     */
    protected boolean valid (

            Document      	document ) {


		// On the first validation with an empty AmountExternalOriginal, the current AmountExternal
		// is kept as the original amount.
		if(document.getValue("AmountExternalOriginal").isNull()) {
            document.setValue("AmountExternalOriginal",document.getValue("AmountExternal"));
        }

		Application 		application		 = document.getApplication();

		DocumentValidator 	documentValidator= new DocumentValidator();
		DocumentValidity 	valid			 = documentValidator.validate ( document );

		// Eventuelle Aenderungen noch akzeptieren
		acceptChange ( document );

		if( valid == null ) {
			valid = document.getValidity();
		} else {
			valid.add ( document.getValidity() );
		}


		// The warning needs all of these: a non-zero state, a Consulting module, its
		// WarnExternalPriceAltering flag set to true, and a Source that is a Job.
		if(document.getState() != 0) {
			ConsultingModule      consultingModule	= (ConsultingModule) application.getModule( "Consulting" );
            if (consultingModule != null) {
                Document            consultingConfig    = ((DocumentBasedConsultingConfig) consultingModule.getConfig()).getDocument();
                if(consultingConfig.hasValue("WarnExternalPriceAltering")) {
                    if(consultingConfig.booleanValue("WarnExternalPriceAltering") == true && !document.getValue("Source").isNull()) {
                        DocumentLink    linkSource	= document.documentLinkValue( "Source" );
                        if( linkSource.getType().equals ( "Job" ) ) {
                            Document beforeSave	= new DocumentImpl(document);
                            beforeSave.setNotifyOn(false);
                            // If the reload fails, the DatastoreException is only logged and the
                            // comparison goes on with the values cloned from the document.
                            try {
                                beforeSave.cloneFrom(document,true,false);
                                beforeSave.reload();
                            } catch (DatastoreException e) {
                                document.getApplication().log(e);
                            }

                            // Amounts and hours are compared at 2 decimals. An amount changed from
                            // 800 to 850 while hours stay 8 adds a severity-1 warning on
                            // AmountExternal. Changing hours from 8 to 9 and the amount from 800
                            // to 900 adds none.
                            Value vamountBeforee = new Value(beforeSave.getValue("AmountExternal"));
                            vamountBeforee.round(2);
                            double damountBeforee = vamountBeforee.doubleValue();
                            Value vamountAfter = new Value(document.getValue("AmountExternal"));
                            vamountAfter.round(2);
                            double damountAfter = vamountAfter.doubleValue();

                            Value vhoursBefore = new Value(beforeSave.getValue("Hours"));
                            vhoursBefore.round(2);
                            double dhoursBefore = vhoursBefore.doubleValue();
                            Value vhoursAfter = new Value(document.getValue("Hours"));
                            vhoursAfter.round(2);
                            double dhoursAfter = vhoursAfter.doubleValue();

                            if(damountBeforee != damountAfter) {
                                if(dhoursBefore == dhoursAfter) {
                                    if( valid == null ) {
                                        valid = new DocumentValidity( document, (byte) 1, null );
                                    }
                                    valid.invalidateField( "AmountExternal", (byte) 1, "External amounts af positions based on jobs should not be edited" );
                                }
                            }
                        }
                    }
                }
            }
		}


		// Any non-null validity, even one that comes only from the document's own validity, makes
		// the result false.
		if( valid != null ) {

			document.setValidity ( valid );

			return false;
		}

		return true;
    }

    protected boolean acceptChange (

            Document      	document ) {

    	DocumentValidity valid			 = null;




		if( valid != null ) {

			document.setValidity ( valid );

			return false;
		}

		return true;
    }


}
