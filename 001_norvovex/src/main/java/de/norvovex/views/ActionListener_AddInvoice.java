/*
 * Adds lines to the invoice shown in the view stored under application data "CurrentInvoice", one
 * line for each entry selected in the "Entries" list of the triggering view, with the action
 * command choosing how each line is built. The invoice's view is closed first. For "IncludeJobs"
 * and "IncludeResources" the time trackings of the project's jobs are bulk-loaded and grouped by
 * sortTTs or sortTTResources before the loop, so that each line can use them. Each new line is
 * compared by its "Source" value with the existing invoice lines and saved only when none matches.
 * Afterwards the invoice is reloaded, shown and saved, and the select view either closes or shows
 * the collected duplicate messages.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This class is responsible for the creation of invoice lines of different types. An
 * InvoiceLine object will be created for each line which will create the correct line
 * depending on the information given in the parameters. The actionEvent determines the
 * InvoiceLine type:
 * <p>
 * - "IncludeJobs"
 * - "IncludeJobsPlan"
 * - "IncludeReceipts"
 * - "IncludeDrives"
 * - "IncludeTravels"
 * - "IncludeItemSheets"
 * - "IncludeItems"
 * - "IncludeForeignInvoices"
 * - "IncludeDirectCosts"
 * - "IncludeAllCosts"
 * - "IncludeBudgets"
 * - "IncludeResourceUsagesIntoInvoice"
 * - "IncludeResources"
 * <p>
 *
 */
public class ActionListener_AddInvoice implements ExtendedActionListener {

	/**
	 * Expects the event source to be a View, the application data "CurrentInvoice" to be a View
	 * and "Projectile" to be a Projectile; the casts below throw ClassCastException otherwise.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {

		View view = (View)e.getSource( );
		Application application = view.getApplication( );
		View currentInvoiceView = (View)application.getData( "CurrentInvoice" );
		Document invoice = currentInvoiceView.getDocument( );
		InvoiceHeader invoiceHeader = new InvoiceHeader( invoice );
		Document selectList = view.getDocument( );
		Collection list = selectList.collectionValue( "Entries" );
		Collection invoiceLines = invoice.collectionValue( "InvoiceLines" );
		ItemString errorList = new ItemString( "\n" );
		boolean errorOccured = false;
		// The open view of the invoice is closed while lines are added and reopened by
		// application.show further down.
		View invoiceView = application.getViewManager( ).getViewForDocument( new DocumentLink( invoice ) );
		application.close( invoiceView );
		// These stay null, or the map stays empty, unless the matching command's preload below
		// succeeds; only "IncludeJobs" and "IncludeResources" fill them.
		Hashtable timeTrackings = null;
		Hashtable timeTrackingsDuringPeriod = null;
		Map timeTrackingResourceMap = new HashMap( );
		Projectile projectile = (Projectile)application.getData( "Projectile" );

		if ( e.getActionCommand( ).equals( "IncludeJobs" ) ) {
			DateTime startDate = invoice.dateTimeValue( "DateBegin" );
			DateTime endDate = invoice.dateTimeValue( "DateEnd" );

			// Access control is switched off on this query and on the project link, so time
			// trackings are read whatever the current user may see.
			Query ttQ = new Query( );
			ttQ.setAccessControl( false );
			ttQ.setDocumentType( "TimeTracking" );
			ttQ.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			DocumentLink projectLink = invoice.documentLinkValue( "Project" );

			if ( projectLink != null ) {
				projectLink.setAccessControl( false );
				try {
					Document projectDocument = application.getDocument( projectLink );
					Project project = new Project( projectDocument );
					CollectionDocument jobs = project.getJobs( true, false );
					Vector jobs_list = new Vector( );

					for ( int j = 0; j < jobs.getDocumentCount( ); j++ ) {
						Document job = jobs.getDocument( j );
						jobs_list.addElement( job.stringValue( "Job" ) );
					}
					// This first load has no date condition yet, so timeTrackings holds every time
					// tracking of the project's jobs, grouped by job name.
					CollectionDocument ttDocuments = projectile.bulkLoad( ttQ,
							projectile.getQueryPackagesString( "Job", "=", jobs_list ) );
					timeTrackings = sortTTs( ttDocuments );

					// With neither date set, both arguments passed to InvoiceLine refer to the
					// same Hashtable.
					if ( ( startDate == null ) && ( endDate == null ) ) {
						timeTrackingsDuringPeriod = timeTrackings;
					} else {
						if ( startDate != null ) {
							// The date conditions are added to the same query only after the
							// unrestricted load above; moving them earlier would make
							// timeTrackings hold only the invoice period as well.
							ttQ.add( Query.exp( "Date", ">=", new Value( startDate ) ) );
						}
						if ( endDate != null ) {
							ttQ.add( Query.exp( "Date", "<=", new Value( endDate ) ) );
						}
						// load the time trackings of the invoice period
						ttDocuments = projectile.bulkLoad( ttQ, projectile.getQueryPackagesString( "Job", "=", jobs_list ) );
						timeTrackingsDuringPeriod = sortTTs( ttDocuments );
					}
				} catch (AccessException accessExGP) {
				}
			}
		} else if ( e.getActionCommand( ).equals( "IncludeResources" ) ) {
			Map jobResourceMap = new HashMap( );

			DateTime startDate = invoice.dateTimeValue( "DateBegin" );
			DateTime endDate = invoice.dateTimeValue( "DateEnd" );

			Query ttQ = new Query( );
			ttQ.setAccessControl( false );
			ttQ.setDocumentType( "TimeTracking" );
			ttQ.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			DocumentLink projectLink = invoice.documentLinkValue( "Project" );

			if ( projectLink != null ) {
				projectLink.setAccessControl( false );

				try {
					Document projectDocument = application.getDocument( projectLink );
					Project project = new Project( projectDocument );
					CollectionDocument jobs = project.getJobs( true, false );
					Vector jobs_list = new Vector( );

					for ( int j = 0; j < jobs.getDocumentCount( ); j++ ) {
						Document job = jobs.getDocument( j );

						// Only jobs with a non-null ResourceItem are queried, and each one's
						// resource link is remembered for grouping in sortTTResources.
						if ( job.hasValue( "ResourceItem" ) && !job.getValue( "ResourceItem" ).isNull( ) ) {
							String jobName = job.stringValue( "Job" );
							jobs_list.addElement( jobName );
							jobResourceMap.put( jobName, job.documentLinkValue( "ResourceItem" ) );
						}
					}
					if ( startDate != null ) {
						ttQ.add( Query.exp( "Date", ">=", new Value( startDate ) ) );
					}
					if ( endDate != null ) {
						ttQ.add( Query.exp( "Date", "<=", new Value( endDate ) ) );
					}
					// Unlike the "IncludeJobs" preload, this load is also restricted by an
					// "InternalNote" condition together with the invoice period.
					ttQ.add( Query.exp( "InternalNote", "~", new Value( "1" ) ) );

					// load the time trackings of the jobs that have a resource
					CollectionDocument ttDocuments = projectile.bulkLoad( ttQ,
							projectile.getQueryPackagesString( "Job", "=", jobs_list ) );
					timeTrackingResourceMap = sortTTResources( ttDocuments, jobResourceMap );

				} catch (AccessException accessExGP) {
				}
			}
		}
		// Entries that cannot be loaded are reported through handleException and skipped, so the
		// remaining selected entries are still processed.
		for ( int k = 0; k < list.size( ); k++ ) {
			if ( list.isSelected( k ) ) {
				DocumentLink link = list.get( k ).documentLinkValue( );
				Document document = null;
				InvoiceLine invoiceLine = null;
				try {
					document = application.getDocument( link );
				} catch (AccessException e1) {
					application.handleException( e1 );
					continue;
				} catch (DataNotFoundException dnfe) {
					application.handleException( dnfe );
					continue;
				}

				try {
					// Each command selects an InvoiceLine constructor; "IncludeJobs" and
					// "IncludeResources" pass the data preloaded above, and the others pass a byte
					// code.
					if ( e.getActionCommand( ).equals( "IncludeJobs" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, timeTrackings, timeTrackingsDuringPeriod, projectile
								.getRecalculateCache( ) );
					} else if ( e.getActionCommand( ).equals( "IncludeJobsPlan" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)10 );
					} else if ( e.getActionCommand( ).equals( "IncludeReceipts" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)1 );
					} else if ( e.getActionCommand( ).equals( "IncludeDrives" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)2 );
					} else if ( e.getActionCommand( ).equals( "IncludeTravels" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)3 );
					} else if ( e.getActionCommand( ).equals( "IncludeItemSheets" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)4 );
					} else if ( e.getActionCommand( ).equals( "IncludeItems" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)9 );
					} else if ( e.getActionCommand( ).equals( "IncludeForeignInvoices" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)5 );
					} else if ( e.getActionCommand( ).equals( "IncludeDirectCosts" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)6 );
					} else if ( e.getActionCommand( ).equals( "IncludeAllCosts" ) ) {
						if ( document.getType( ).equals( "Receipt" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)1 );
						} else if ( document.getType( ).equals( "Drive" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)2 );
						} else if ( document.getType( ).equals( "Travel" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)3 );
						} else if ( document.getType( ).equals( "ItemSheet" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)4 );
						} else if ( document.getType( ).equals( "ForeignInvoiceLine" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)5 );
						} else if ( document.getType( ).equals( "DirectCost" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)6 );
						} else if ( document.getType( ).equals( "ResourceUsage" ) ) {
							invoiceLine = new InvoiceLine( invoice, document, (byte)8 );
						}
					} else if ( e.getActionCommand( ).equals( "IncludeBudgets" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)7 );
					} else if ( e.getActionCommand( ).equals( "IncludeResourceUsagesIntoInvoice" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, (byte)8 );
					} else if ( e.getActionCommand( ).equals( "IncludeResources" ) ) {
						invoiceLine = new InvoiceLine( invoice, document, timeTrackingResourceMap );
					}
				} catch (Exception ex) {
					application.handleException( ex );
					view.showDialog( new ViewDialog( (byte)1, application
							.getCaption( "Unable to generate new InvoiceLine" )
							+ ": " + document.getDisplayName( true ), "" ) );
					return;
				}
				Document line = invoiceLine.getDocument( );
				// The duplicate check compares this "Source" value with the "Source" of each
				// existing invoice line and stops at the first match.
				Value source = line.getValue( "Source" );
				boolean exists = false;
				for ( int l = 0; ( l < invoiceLines.size( ) ) && ( !exists ); l++ ) {
					DocumentLink sourceLink = invoiceLines.get( l ).documentLinkValue( );
					sourceLink.setAccessControl( false );

					try {
						Document sourceDocument = application.getDocument( sourceLink );
						Value test = sourceDocument.getValue( "Source" );
						// Every duplicate adds one message to errorList and sets errorOccured, so
						// several duplicates produce one dialog with one message per line.
						if ( ( test != null ) && ( test.equals( source ) ) ) {
							errorList.add( new String( application.getCaption( "An InvoiceLine with this source already exists" )
									+ ": " + application.getCaption( source.documentLinkValue( ) ) ) );
							exists = true;
							errorOccured = true;
						}
					} catch (Exception ex) {
						application.handleException( ex );
						continue;
					}
				}
				// A line whose source is already on the invoice is never saved.
				if ( !exists ) {
					line.save( true );
				}
			}
		}
		// Reloading picks up the lines saved above before the invoice is shown again and saved.
		invoice.reload( );
		application.show( invoice );
		application.show( view );

		invoice.save( true );
		// The select view closes only when there were no duplicates; otherwise it stays open and
		// shows the messages.
		if ( !errorOccured ) {
			application.close( view );
		} else {
			view.showDialog( new ViewDialog( (byte)1, errorList.toString( ), "" ) );
		}

	}

	/**
	 * Groups time-tracking documents by their "Job" value into one collection per job. Example:
	 * documents with jobs A, B, A give a table with A holding two documents and B holding one.
	 */
	private Hashtable sortTTs( CollectionDocument ttDocuments ) {
		Hashtable data = new Hashtable( );
		for ( int i = 0; i < ttDocuments.getDocumentCount( ); i++ ) {
			Document ttDoc = ttDocuments.getDocument( i );
			String job = ttDoc.stringValue( "Job" );

			CollectionDocument ttCol = (CollectionDocument)data.get( job );
			if ( ttCol == null ) {
				ttCol = new CollectionDocumentImpl( ttDocuments.getApplication( ), "" );
				data.put( job, ttCol );
			}
			ttCol.addDocument( ttDoc );
		}
		return data;
	}

	/**
	 * Despite the parameter name, jobs holds the loaded time-tracking documents. Each is grouped
	 * under the ResourceItem link of its job; documents whose job is not in jobResourceMap are
	 * dropped. Example: jobs J1 and J2 both point to resource R, so time trackings of J1 and J2
	 * share one collection under R.
	 */
	private Map sortTTResources( CollectionDocument jobs, Map jobResourceMap ) {
		Map data = new HashMap( );

		// group the time trackings by the resource of their job

		for ( int k = 0; k < jobs.getDocumentCount( ); k++ ) {
			Document job = jobs.getDocument( k );
			String jobName = job.stringValue( "Job" );

			if ( jobResourceMap.containsKey( jobName ) ) {
				DocumentLink resource = (DocumentLink)jobResourceMap.get( jobName );

				// Grouping depends on how DocumentLink implements equals and hashCode, since the
				// links are used as HashMap keys.
				CollectionDocument ttCol = (CollectionDocument)data.get( resource );
				if ( ttCol == null ) {
					ttCol = new CollectionDocumentImpl( jobs.getApplication( ), "" );
					data.put( resource, ttCol );
				}
				ttCol.addDocument( job );
			}
		}
		return data;
	}

}
