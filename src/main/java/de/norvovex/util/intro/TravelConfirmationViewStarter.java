/*
 * Lets the current user pick their own unconfirmed travels in a date range and submit them for
 * confirmation. perform builds a view whose document holds Start, End and a Travels link list,
 * lays out the fields and two buttons, shows it and then attaches a listener. The searching
 * command queries the user's Travel documents with status UNCHECKED or CHECKED_BUT_REJECTED and
 * appends links to them. The perform command resolves the selected links and hands them to
 * startWorkflow, which marks each travel as CHECKING, refreshes rights on it and its linked
 * documents, and starts one compound travel confirmation workflow.
 */
package de.norvovex.util.intro;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TravelConfirmationViewStarter extends GeneralAction {
	
	
	@SuppressWarnings("unchecked")
	public void perform(Object source) {
		
		View view = application.getViewManager().createView();
		view.setProperty("Caption", new Value( application.getCaption( "Application", "Confirmation of travels" )));
		Document data = view.getDocument( true );

		// End -> last day of previous month, Start -> 1st day of previous month
		DateTime end = new DateTime();
		// End is the day before the 1st of this month; run on 15 March it becomes the last day of
		// February, keeping the current time of day.
		end.set( Calendar.DATE, 1 );
		end.add( Calendar.DATE, -1 );
		// Start goes to the 1st of this month and then back one month, e.g. 1 February for a run
		// on 15 March; its time fields are not reset.
		DateTime start = new DateTime();
		start.set( Calendar.DATE, 1 );
		start.add( Calendar.MONTH, -1 );
		
		// Set standard-values
		
		try {
			// A DuplicateValueException from any addition below is caught and ignored, and every
			// step after the failing one in this block is skipped.
			data.addValue( "Start", new Value( start, (byte) 4 ), false );
			data.addValue( "End", new Value( end, (byte) 4 ), false );
			
			// Travels starts as an empty list, set up as a select box of Travel document links
			// with no duplicates and without new or search buttons.
			data.addValue("Travels", new Value( new ValueListImpl(application)), false);
			data.setProperty( "Travels", "DefaultType", new Value("DOCUMENT_LINK"));
		    data.setProperty( "Travels", "IsSelectBox", new Value("1"));
			data.setProperty( "Travels", "AllowDuplicates", new Value(false));
			data.setProperty( "Travels", "ShowNew", new Value(false));
			data.setProperty( "Travels", "ShowSearch", new Value(false));
			data.setProperty( "Travels", "AutoTranslate", new Value(false));
			data.setProperty( "Travels", "AllowedDocumentType", new Value("Travel"));
			
		} catch ( DuplicateValueException ex ) {}
	
		// Labels sit in column col, value fields two columns to the right and buttons four columns
		// to the right.
		int row = 2;
		int col = 0;
		
		ViewComponent c;

		// component types: 1 = label, 2 = button, 3 = value
		// Start (Date)
		c = view.createViewComponent( (byte) 1, "StartLabel", col, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Document", "Start" ) );
		c = view.createViewComponent( (byte) 3, "Start", col+2, row, 1, 1 );
		row++;
		// End (Date)
		c = view.createViewComponent( (byte) 1, "EndLabel", col, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Document", "End" ) );
		c = view.createViewComponent( (byte) 3, "End", col+2, row, 1, 1 );
		row++;
		// Search Button
		c = view.createViewComponent( (byte) 2, "Searching", col+4, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Application","Search for Travels" ));
		((ButtonComponent)c).setOnAction("actionEvent:searching");
		
		// Three rows are skipped so the Travels list sits below the search button with a gap.
		row += 3;
		
		// Travel (Collection)

		// 'Travels' Label & Valuecomponent collection
		c = view.createViewComponent( (byte) 1, "TravelsLabel", col, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Document", "Travels" ) );
		c = view.createViewComponent( (byte) 3, "Travels", col+2, row, 1, 1 );
		
		// begin action
		c = view.createViewComponent( (byte) 2, "Confirm Travels", col+4, row, 1, 1 );
		((LabelComponent)c).setCaption( application.getCaption( "Application","Confirm Travels" ));
		((ButtonComponent)c).setOnAction("actionEvent:perform");
		try {
			application.showView( view );
		} catch ( ApplicationException ex ) {}
	
		// Both commands read their state back from the event's view document, so they see what the
		// user last entered.
		view.setActionListener( new ExtendedActionListener(){
			
			public void actionPerformed(ActionEvent e) throws Exception {
				View view = (View)e.getSource();
				Application application = view.getApplication();
				Document data = view.getDocument();
				
				DateTime begin = null;
				//get begin-date
				if ( ! data.getValue( "Start" ).isNull() ) {
					begin = data.dateTimeValue( "Start" );
				}
				DateTime end = null;
				//get end-date (last second of the given day)
				if ( ! data.getValue( "End" ).isNull() ) {
					end = data.dateTimeValue( "End" );
					end.setMidnight( true );
					end.add( Calendar.SECOND, -1 );
				
				}
				if (e.getActionCommand().equals( "searching" )) {
					
					// Get the current employee
					Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
					Document user = projectile.getUser();
					
					Query query = new Query();
					query.setDocumentType( "Travel" );
					// Access control is switched off for this query, so results are not filtered
					// by the user's rights on Travel documents.
					query.setAccessControl( false );
					
					// Employee
					query.add( Query.exp( "Employee", "=", new Value( user.createDocumentLink() )));
					
					// Travelstatus UNCHECKED and CHECKED_BUT_REJECTED
					QueryExpression[] exp = new QueryExpression[2];
					exp[0] = Query.exp( "TravelChecked", "=", new Value( TravelStatus.UNCHECKED.toString() ));
					exp[1] = Query.exp( "TravelChecked", "=", new Value( TravelStatus.CHECKED_BUT_REJECTED.toString() ));
					// The two status expressions are grouped into one expression that is added to
					// the query.
					query.add( new QueryExpression( false, exp ));
					
					// Travelinterval
					QueryExpression intervalExp = Travel.getTravelIntervalQuery(begin, end);
					// The interval condition is added only when one is returned; otherwise the
					// query has no date restriction.
					if ( intervalExp != null ) query.add( intervalExp );
					
					
					CollectionDocument travels = application.performQuery(query);
					for (int t = 0; t < travels.getDocumentCount(); t++) {
						Document travelDoc = travels.getDocument( t );
						Value v = new Value( new DocumentLink( travelDoc ) );
						// Links are appended to the existing list without clearing it first, so a
						// repeated search adds to what is already listed.
						data.collectionValue( "Travels" ).add( v, (byte) 1 );
					}
					
				} else if (e.getActionCommand().equals( "perform" )) {
					
					// This temporary collection gathers the resolved travel documents for
					// startWorkflow.
					CollectionDocument travels = new CollectionDocumentImpl( application , application.getCaption( "Application", "Travel to be confirmed" ) );
						
					ValueList selectedTravels = data.collectionValue( "Travels" );
					
					// the workflow needs both dates
					if ( begin == null || end == null) {
						view.showDialog( new ViewDialog( (byte) 1, application.getCaption("Application", "Please set the date frame of travels to be confirmed" ), null ));
						return;
					}
					// An empty selection only shows a message; the check below then skips the
					// workflow.
					if ( selectedTravels.size() < 1) view.showDialog( new ViewDialog( (byte) 1, application.getCaption("Application", "Please make a selection of travels to be confirmed" ), null ));
					
					if (selectedTravels.size() > 0) {
						for ( int i = 0; i < selectedTravels.size(); i++ ) {
							// Links that no longer resolve are skipped, so the workflow may
							// receive fewer travels than were selected.
							Document doc = application.getDocument( selectedTravels.get( i ).documentLinkValue() );
							if ( doc != null ) travels.addDocument( doc );
						}
						startWorkflow( travels, begin, end );
						
						// The selection is cleared after the workflow starts, so the Travels list
						// is empty for the next search.
						data.collectionValue( "Travels" ).clear();
					}
				}
			}
		});
	}
	
	
	
	
	/**
	 * Marks each travel as being checked, saves it, and calls rightsChanged on it and on every
	 * document linked from its Foods, Receipts and Drives lists. It then starts one compound
	 * travel confirmation workflow for the current user with begin and end. A datastore or
	 * application failure on one travel is logged and the loop moves on to the next travel, and
	 * the workflow still starts afterwards.
	 */
	private void startWorkflow( CollectionDocument travels, DateTime begin, DateTime end  ) {
		
		for ( int i = 0; i < travels.getDocumentCount(); i++ ) {

			Document travelDoc = travels.getDocument( i );
			
			try {
				travelDoc.setValue( "TravelChecked", TravelStatus.CHECKING.getName() );
				// The new status is saved before rightsChanged runs on the travel and on its
				// linked documents.
				travelDoc.save(true);
				travelDoc.rightsChanged();
				
				// Foods
				ValueList meals = travelDoc.collectionValue( "Foods" );
				for ( int d = 0; d < meals.size(); d++ ) {
					try {
						DocumentLink link = meals.get( d ).documentLinkValue();
						// Access control is disabled on each link so the linked document loads
						// regardless of the user's rights; a datastore error is logged, an
						// AccessException is ignored, and the loop moves to the next link.
						link.setAccessControl( false );
						Document mealDoc = application.getDocument( link );
						if (mealDoc != null) {
							mealDoc.rightsChanged();
						}
					} catch (DatastoreException ex) {
						application.log( ex );
					} catch (AccessException ex) { }
				}
				// Receipts
				ValueList receipts = travelDoc.collectionValue( "Receipts" );
				for ( int r = 0; r < receipts.size(); r++ ) {
					try {
						DocumentLink link = receipts.get( r ).documentLinkValue();
						// Same per-link handling as for Foods.
						link.setAccessControl( false );
						Document receiptDoc = application.getDocument( link );
						if (receiptDoc != null) {
							receiptDoc.rightsChanged();
						}
					} catch (DatastoreException ex) {
						application.log( ex );
					} catch (AccessException ex) { }
				}
				// Drives
				ValueList drives = travelDoc.collectionValue( "Drives" );
				for ( int d = 0; d < drives.size(); d++ ) {
					try {
						DocumentLink link = drives.get( d ).documentLinkValue();
						// Same per-link handling as for Foods.
						link.setAccessControl( false );
						Document driveDoc = application.getDocument( link );
						if (driveDoc != null) {
							driveDoc.rightsChanged();
						}
					} catch (DatastoreException ex) {
						application.log( ex );
					} catch (AccessException ex) { }
				}
			
			} catch (DatastoreException ex) {
				application.log( ex );
			} catch ( ApplicationException ex ) {
				application.log( ex );
			}
		}
		
		// Start Workflow
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
		Document user = projectile.getUser();
		
		Map args = new HashMap();
		// The workflow receives the current user as employee, plus begin and end from the dialog;
		// end is the last second of the chosen End day.
		args.put( "employee", user.createDocumentLink() );
		args.put( "startDate", begin.getTime() );
		args.put( "endDate", end.getTime());
		
		((WorkflowStarting) application.getComponentOfType( WorkflowStarting.class ))
		.startWorkflow(
				(ServletApplication) application,
				(WorkflowConfig)(
					((WorkflowConfigRealm) application.getComponentOfType( WorkflowConfigRealm.class ))
					.find(
							WorkflowConfigRealmType.WORKFLOW_CONFIG,
							ProjectileWorkflow.COMPOUND_TRAVEL_CONFIRMATION.getName()
						)
				),
				args );
	}

}
