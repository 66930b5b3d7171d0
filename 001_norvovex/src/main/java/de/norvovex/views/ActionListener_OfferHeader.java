/*
 * Handles the action commands raised from an offer header view: it caps access on included or
 * cancelled offers, opens chooser views for adding jobs, resources, budgets, items and resource
 * usages, moves the offer between its status values, copies it into a new offer, a confirmation or
 * an invoice, and prints it. actionPerformed reads the command string and the offer's OfferStatus
 * once, then runs the matching branches; most of them first insist on a saved document. Printing
 * runs from actionPerformed into print, printMZ, printMorelogs or printICD, which load a template,
 * fill address and info placeholders through writeAddress and writeInfoLine, then call a
 * layout-specific data writer. The RTF helpers fillTable, job2RTF, item2RTF and project2RTFList
 * return markup fragments that the data writers join into template placeholders.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;
import com.infodesire.v20.util.poi.XlsTemplate;
import de.norvovex.modules.mailmerge.MailMerge_Offer;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.offer.PrintOffer_Binz;
import de.norvovex.views.offer.PrintOffer_HOB;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_Lauer;
import de.norvovex.views.offer.PrintOffer_NetCologne;
import de.norvovex.views.offer.PrintOffer_OEW;
import de.norvovex.views.offer.PrintOffer_Previon;
import de.norvovex.views.offer.PrintOffer_Sigma;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds no instance state besides the layout constants; each call rebuilds its context from the
 * event's view and from application data, so the methods below depend only on their arguments and
 * on that shared application data.
 */
public class ActionListener_OfferHeader implements ExtendedActionListener {

	/**
	 * Layout codes passed as outputType to print and from there to writeData, which compares the
	 * raw numbers rather than these names, so a changed value has to be changed in both places.
	 * Values 2 to 5 are not declared; 0 and 7 share the per-line branch in writeData, 11 and 12
	 * share one writer, and 12 and 17 also switch the template file in print.
	 */
	public static final byte PRINT_OFFER = 0;
	/**
	 * Value 1 selects the writeData branch that groups the lines by project through
	 * OfferHeader.groupPositionByProjects.
	 */
	public static final byte PRINT_EFIPORT = 1;
	/**
	 * Value 6 hands the data part to PrintOffer_OEW.writeData; the XLS command reuses that writer
	 * without a template.
	 */
	public static final byte PRINT_OEW = 6;
	public static final byte PRINT_KAEMMERER = 7;
	public static final byte PRINT_LAUER = 8;
	/**
	 * Value 9 selects the branch that sums job lines per project and lists every other line in a
	 * second section.
	 */
	public static final byte PRINT_ATELIER = 9;
	/**
	 * Value 10 selects the branch built on structurePositions, which prints days, daily rate and
	 * sum per line under numbered project headings.
	 */
	public static final byte PRINT_ENOPLAN = 10;
	public static final byte PRINT_BINZ = 11;
	/**
	 * Value 12 shares the writer of value 11 but makes print load the OfferTemplateNoLogo file.
	 */
	public static final byte PRINT_BINZ_NOLOGO = 12;
	public static final byte PRINT_HOB = 13;
	public static final byte PRINT_PREVION = 14;
	public static final byte PRINT_IHF = 15;
	public static final byte PRINT_SIGMA = 16;
	/**
	 * Value 17 makes print load the OfferSumTemplate file and calls the shared writer with false
	 * instead of true.
	 */
	public static final byte PRINT_SIGMA_SUM = 17;
	public static final byte PRINT_NETCOLOGNE = 18;
	
	/**
	 * Most branches are separate if statements rather than one else-if chain, so one command
	 * string is tested against several conditions in turn; an early return ends the whole call.
	 * The method declares Exception, so failures not caught inside a branch, such as a save in
	 * CancelOfferYes, reach the caller.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {
	
		// The event source is the offer header view; its application and the object stored under
		// the "Projectile" data key supply captions, customization, currencies and project helpers
		// to every branch.
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		
		Document offerHeader = view.getDocument();
		// offUtil wraps the same document; the Include branches call getProject on it to find the
		// offer's project.
		OfferHeader offUtil = new OfferHeader( offerHeader );
		
		String offerStatus = "";
		// Read once per call, so a branch that changes OfferStatus does not change what later
		// checks in the same call see.
		offerStatus = offerHeader.stringValue( "OfferStatus" );
		
		// A missing status is treated as "No Offer", the state in which jobs, resources and other
		// positions may still be added and the offer may be included.
		if( offerStatus == null ) {
			offerStatus = "No Offer";
		}
		
		String actionCommand = e.getActionCommand();
		// Both the view creation and every toolbar action re-evaluate the access cap, so a status
		// change made by a toolbar action is reflected before the view is shown again.
		if( actionCommand.equals( "BeforeViewCreation" ) ||
			actionCommand.equals( "AfterToolbarAction" ) ) {

			// included or cancelled offers are limited to read access
			if( offerHeader.stringValue("OfferStatus") != null && 
					(offerHeader.stringValue( "OfferStatus" ).equals( "Offer Included")  ||
							offerHeader.stringValue( "OfferStatus" ).equals( "Offer Cancelled" ) ) ) {
				// The cap only lowers access: a user whose access is 2 or less keeps that value,
				// anyone above gets a static right of 2.
				if( application.getAccessManager().getAccess( offerHeader ) > 2 ) {
					offerHeader.setProperty( "StaticAccessRight",  new Value( 2 ) );
					// rightsChanged follows every change to StaticAccessRight in this class, here
					// and in the else branch and before deletion.
					offerHeader.rightsChanged();
				}
			} else {

				// For any other status the cap is removed, which lifts a cap set while the offer
				// was included or cancelled.
				offerHeader.removeProperty( "StaticAccessRight" );
				offerHeader.rightsChanged();
			}
			
			Document project = null;
			Document projectCurrency = null;
			// Loads the linked project and, if set, its currency; each load failure is passed to
			// handleException and the view is redisplayed anyway.
			if( offerHeader.hasValue( "Project" ) && !offerHeader.get("Project").isNull()) {
				try {
					project = (application.getDocument(offerHeader.documentLinkValue("Project")));
					if( project.hasValue( "Currency" ) && !project.get("Currency").isNull() ) {
						try {
							projectCurrency = (application.getDocument(project.documentLinkValue("Currency")));
						} catch ( DatastoreException ex ) {
							application.handleException( ex );
						} catch ( AccessException ex ) {
							application.handleException( ex );
						}		
					}
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}			
			}
			
			// Redisplay happens after the rights update, so the view is drawn with the new access.
			view.redisplay();
		}

		// Guard for all Include commands: once the offer has any status other than "No Offer" it
		// may not receive new positions, and the return below skips every later branch.
		if( (actionCommand.equals( "IncludeJobs") || 
				actionCommand.equals( "IncludeItems" ) || 
				actionCommand.equals( "IncludeBudgets" ) ||
				actionCommand.equals( "IncludeResources" ) ||
				actionCommand.equals( "IncludeResourceUsages") ) &&
				!offerStatus.equals( "No Offer" ) ) {
			
			// An unsaved offer gets the save prompt rather than the status warning; getState 0 is
			// the case this class answers with that prompt.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
			
			String message = application.getCaption( "Warning", "Included or cancelled offers may not be modified" );
			view.showDialog( new ViewDialog( (byte) 1, message, null ) );
			return;
		
		} else if( actionCommand.equals( "IncludeJobs" ) ) {
			
			
			// Reached only while the status is "No Offer", because the guard above already
			// returned for every other status.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			Project projectUtil = projectile.createProject( project );

			// Jobs of the offer's project, passed true as getJobs argument; the result is rebuilt
			// below before being shown.
			CollectionDocument jobs = projectUtil.getJobs( true );
			
			// The links are copied into a fresh unnamed collection after their display captions
			// are set, so the links carry captions before they are sorted.
			CollectionDocument tempJobs = new CollectionDocumentImpl( application, "" );
			for (int i = 0; i < jobs.getDocumentCount(); i++) {
				DocumentLink jobLink = jobs.getDocumentLink(i);
				String caption = application.getCaption(jobLink, false);
				jobLink.setCaption(caption);
				tempJobs.addDocumentLink(jobLink);
			}			
			jobs = tempJobs;

			
			
			Document projectileConfig = projectile.getCustomization("Projectile");
			// The SortIncludeJobs_ProcessNumber flag switches to ascending ProcessNumber order;
			// without the flag, or with it false, the collection's sort with the application is
			// used.
			if (projectileConfig.hasValue("SortIncludeJobs_ProcessNumber") &&
					projectileConfig.booleanValue("SortIncludeJobs_ProcessNumber")) {
				Sorting sorting = new Sorting(application);
				sorting.sort("ProcessNumber", true);
				jobs.getCollection().sort(sorting);
			} else {
				jobs.getCollection().sort( application);
			}
			
			// Second pass builds the chooser collection titled by the AddOfferJobs caption.
			CollectionDocument showJobs = new CollectionDocumentImpl( application, application.getCaption( "Document", "AddOfferJobs") ); 
			for (int i = 0; i < jobs.getDocumentCount(); i++) {
				
				DocumentLink jobLink = jobs.getDocumentLink( i );
				String caption = application.getCaption( jobLink, false );
				Document job = null;

				job = jobLink.getDocument();
				
				// A link whose document cannot be obtained yields null and the job is left out of
				// the chooser.
				if (job != null) {
					Job jobUtil = new Job( job );
					// Estimated time is shown as the value plus " h", or the translated "n/a" when
					// EstimatedTime is null; e.g. caption C, employee E and 12 give "C E 12 h".
					String estimatedTime = application.getCaption("System", "n/a");
					if( !job.get("EstimatedTime").isNull()) {
						estimatedTime = job.stringValue("EstimatedTime") + " h";
					}
					caption = caption + " " + jobUtil.getEmployee().stringValue("Employee") + " "
						+ estimatedTime;
					
					jobLink.setCaption(caption);
					showJobs.addDocumentLink( jobLink );

				}
			}
			
			// The Entries property carries the action string "actionEvent:IncludeJobs" under
			// Action_IncludeJobs, and the type AddOffer is set on the chooser document.
			showJobs.setProperty( "Entries", "Action_IncludeJobs", new Value( "actionEvent:" + "IncludeJobs" ) );			
			showJobs.setType( "AddOffer" );
			// The calling offer view is kept under "CurrentOffer" in application data before the
			// chooser opens; each Include branch overwrites the same key.
			application.putData( "CurrentOffer", view );
			// Creates, fills, installs and shows a new view for the chooser document; the same
			// four steps close every Include branch.
			View temp = application.getViewManager().createView();
			temp.setDocument(showJobs);
			temp.install((byte) 0, true);
			application.showView(temp);
			
			
		}
		// A separate if: with a status other than "No Offer" the guard at the top has already
		// returned, so this runs only for offers still open to positions.
		if( actionCommand.equals( "IncludeResources" ) ) {

		
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			
			Project projectUtil = projectile.createProject( project );

			CollectionDocument jobs = projectUtil.getJobs(true);
			CollectionDocument showResources = new CollectionDocumentImpl( application, application.getCaption( "Document", "AddInvoiceResources") ); 
			// Estimated hours are summed per resource; the map uses DocumentLink as key, so
			// grouping relies on DocumentLink's equals and hashCode.
			Map resourceMap = new HashMap();
			
			// sum up the estimated time of all jobs per resource
			for (int i=0; i < jobs.getDocumentCount(); i++) {
				Document job = jobs.getDocument(i);
				
				// Jobs without a ResourceItem link contribute nothing.
				if( job.hasValue("ResourceItem") && !job.get("ResourceItem").isNull()) {
					DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
					double estimatedTime = job.doubleValue(
							"EstimatedTime");
					
					// e.g. two jobs on the same resource with 3.5 and 4 estimated hours leave 7.5
					// in the map for that link.
					if (resourceMap.containsKey(resourceLink)) {
						double estimatedSum = ((Double) resourceMap.get(resourceLink)).doubleValue();
						estimatedSum += estimatedTime;

						resourceMap.put(resourceLink, new Double(estimatedSum));
					} else {
						resourceMap.put(resourceLink, new Double(estimatedTime));
					}
				}
			}

			Iterator iterator = resourceMap.keySet().iterator();

			while (iterator.hasNext()) {
				DocumentLink resourceLink = (DocumentLink) iterator.next();
				// Access control is switched off on the link before loading, so a resource is
				// shown even if the user could not open it directly.
				resourceLink.setAccessControl(false);
				Document resourceDoc = null;
				
				try {
					// An AccessException is dropped silently and a datastore failure is only
					// logged; in both cases resourceDoc stays null and the resource is skipped.
					resourceDoc = application.getDocument(resourceLink);
				} catch ( AccessException ex ) {
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}
				if( resourceDoc != null ) {
				
					double estimatedTime = ((Double) resourceMap.get(resourceLink)).doubleValue();
					DocumentLink resLink = new DocumentLink( resourceDoc );
					String caption = application.getCaption( resLink, false );
					// e.g. 7.5 hours print with two decimals as "<caption> 7.50 h ".
					caption = caption + " " + StringUtils.printPrecision(estimatedTime, 2) + " h ";
					resLink.setCaption( caption );
					showResources.addDocumentLink( resLink );
				}
			}

			// Sorted after building, so the chooser order follows the captions that now include
			// the hours.
			showResources.getCollection().sort( application );
			
			showResources.setProperty( "Entries", "Action_IncludeResources", new Value( "actionEvent:" + "IncludeResources" ) );
			showResources.setType( "AddOffer" );
			application.putData( "CurrentOffer", view );
			View temp = application.getViewManager().createView();
			temp.setDocument(showResources);
			temp.install((byte) 0, true);
			application.showView(temp);
			
			
			
		} else if( actionCommand.equals( "OnConfirm_Project" ) ) {
			// Only when the OfferHeaderWithDate flag is on and the offer has a project is the
			// project loaded; load failures go to handleException.
			Document projectileConfig = projectile.getCustomization( "Projectile" );
			if( projectileConfig != null && projectileConfig.hasValue( "OfferHeaderWithDate" ) && 					
					projectileConfig.booleanValue( "OfferHeaderWithDate" ) ) {
				if( !offerHeader.get("Project").isNull()) {
					Document project = null;
					try {
						project =  application.getDocument( ((DocumentLink) offerHeader.get("Project").documentLinkValue() ) );
						
						
					} catch ( DatastoreException ex ) {
						application.handleException( ex );
					} catch ( AccessException ex ) {
						application.handleException( ex );
					}
				}
			}
		}
		
		
		// A separate if, like IncludeResources, reached only while the status is "No Offer".
		if( actionCommand.equals( "IncludeBudgets") ) {

		
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
						
			Document project = offUtil.getProject();

			Project projectUtil = projectile.createProject( project );

			// Actual budgets of the project, sorted ascending by Project and then by Budget before
			// captions are set.
			CollectionDocument budgets = projectUtil.getActualBudgets(true);
			Sorting s = new Sorting(application);
			s.sort("Project",true);
			s.sort("Budget",true);
			budgets.sort(s);
			CollectionDocument showBudgets = new CollectionDocumentImpl( application, application.getCaption( "Document", "AddOfferBudgets") ); 
			for (int i=0; i < budgets.getDocumentCount();i++) {
				
				DocumentLink budgetLink = budgets.getDocumentLink( i );
				String caption = application.getCaption( budgetLink, false );
				budgetLink.setCaption( caption );
				showBudgets.addDocumentLink( budgetLink );
			}
			
			showBudgets.setProperty( "Entries", "Action_IncludeBudgets", new Value( "actionEvent:" + "IncludeBudgets" ) );
			showBudgets.setType("AddOffer");
			application.putData( "CurrentOffer", view );
			View temp = application.getViewManager().createView();
			temp.setDocument(showBudgets);
			temp.install((byte) 0, true);
			application.showView(temp);
			
			
			
		}

		
		// Lists every Item document found by the query, not only items tied to the offer's
		// project; the project fetched before the query is not used for filtering.
		if( actionCommand.equals( "IncludeItems") ) {
			
			
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			
			Query query = new Query();
			query.setDocumentType( "Item" );
			CollectionDocument items = new CollectionDocumentImpl(
					application, application.getCaption( "Document", "AddOfferItems" ) );

			items.add( application.performQuery( query ), false );			
			// Items are ordered by the application's descriptive sorting.
			items.sort( application.getDescriptiveSorting() );
			
			items.setProperty( "Entries", "Action_IncludeItems", new Value( "actionEvent:" + "IncludeItems" ) );			
			
			items.setType( "AddOffer" );
			application.putData( "CurrentOffer", view );
			View temp = application.getViewManager().createView();
			temp.setDocument(items);
			temp.install((byte) 0, true);
			application.showView(temp);
			
			
			
		} 
		
		
		if( actionCommand.equals( "IncludeResourceUsages" ) ) {
			
			
			// The same save check as the other Include branches, for the resource usage chooser.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			
			Project projectUtil = projectile.createProject( project );
			
			// The collection created here is replaced by the project's actual resource usages
			// below, so its caption is set again with setValue on the filtered result.
			CollectionDocument resourceUsages = new CollectionDocumentImpl(
					application, application.getCaption( "Document", "AddOfferResourceUsages" ) );
			
			resourceUsages = projectUtil.getActualResourceUsages(true);
			Query query = new Query();
			// A filter on ActualTime with operator code 3 and the value "0" narrows the usages
			// before they are shown.
			query.addQueryExpression(new QueryExpression("ActualTime", (byte) 3, new Value("0")));
			resourceUsages = resourceUsages.filterDocuments(query);

			// The filtered collection gets the AddOfferResourceUsages caption as its Name because
			// the titled collection created above was replaced.
			resourceUsages.setValue("Name", application.getCaption("Document", "AddOfferResourceUsages"));
			
			resourceUsages.setProperty( "Entries", "Action_IncludeResourceUsages", new Value( "actionEvent:" + "IncludeResourceUsages" ) );

			resourceUsages.setType( "AddOffer" );
			application.putData( "CurrentOffer", view );
			View temp = application.getViewManager().createView();
			temp.setDocument(resourceUsages);
			temp.install((byte) 0, true);
			application.showView(temp);

					
			
		} 
		
		
		
		else if( actionCommand.equals( "IncludeOffer") && offerStatus.equals( "No Offer" ) ) {
		
		
			// IncludeOffer is the else branch of the IncludeResourceUsages test and runs only for
			// offers in "No Offer"; unlike most branches it demands state 1 exactly, so any state
			// other than 1 gets the save prompt.
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
			
			// The status is set before saving; a failed save is reported and the query, dialog and
			// project reopening below do not run.
			offerHeader.setValue( "OfferStatus", new Value( "Offer Included" ) );
			
			// A failing save is reported, and the steps below are skipped.
			try {
				offerHeader.save( true );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
				return;
			}
			
			
			// look for other included offers of the same project
			Query query = new Query();
			query.setDocumentType( "OfferHeader" );
			
			query.addQueryExpression( new QueryExpression( "Project", (byte) 0, 
					offerHeader.get( "Project" ) ) );
			query.addQueryExpression( new QueryExpression( "OfferStatus", (byte) 0, 
					new Value( "Offer Included" ) ) );
			query.addQueryExpression( new QueryExpression( "Offer", (byte) 1,
					offerHeader.get( "Offer" ) ) );
			
			CollectionDocument result = (CollectionDocument)application.performQuery( query );
			
			// The question does not block: this branch continues and reopens the project while the
			// dialog is pending. Its first option fires "CancelOfferYes", handled further down;
			// the second option is empty.
			if( result.getDocumentCount() > 0 ) {
				
				String[] options = new String[2];
				options[0] = "actionEvent:" + "CancelOfferYes";
				options[1] = "";
				view.showDialog( new ViewDialog( (byte) 4,
						application.getCaption( "Really cancel other included offers to this project" ),
						null, options, ViewDialog.yesNoCaptions( application ) ) );
			}
			
			Document project = null;
			
			try {
				
				// The project link is loaded with access control off and true as second
				// getDocument argument; an access or not-found failure is reported and project
				// stays null.
				if(!offerHeader.get("Project").isNull()) {
					DocumentLink link = (DocumentLink) offerHeader.documentLinkValue( "Project" );
					link.setAccessControl( false );
					project = (Document) application.getDocument( link , true);
				}
			
			} catch ( AccessException ex ) {
				application.handleException( ex );
			} catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			}
			
			
			// reopen a passive project and all its subprojects
			if( project != null) {
				
				// Only a project whose Active value is "Passive" is switched to "Open"; a project
				// in any other state, and its subprojects, are left unchanged.
				if( project.stringValue( "Active" ).equals( "Passive" ) ) {
					
					project.setValue( "Active", new Value( "Open" ) );
					
					try {
						// A failed save of the project is reported but the subprojects are still
						// reopened.
						project.save( true );
					} catch ( DatastoreException ex ) {
						application.handleException( ex );
					}
					
					
					// Subprojects are fetched through a Project wrapper with arguments true and
					// false and each is set to "Open".
					CollectionDocument allSubs = (new Project( project ) ).getSubprojects( true, false ); 
					
					for( int i = 0; i < allSubs.getDocumentCount(); i++ ) {
						
						Document subProject = allSubs.getDocument( i );
						subProject.setValue( "Active", "Open" );
						try {
							// Save failures of subprojects are ignored, so one failing subproject
							// does not stop the others.
							subProject.save( true );
						} catch ( DatastoreException ex ) {
						}
					}
				}
			}
		}
		
		// Cancels the other offers found for the project: the query matches Project and compares
		// Offer with operator code 1 against this offer's number, without a status condition.
		if( actionCommand.equals( "CancelOfferYes" ) ) {
			
			Query query = new Query();
			query.setDocumentType( "OfferHeader" );
			 
			query.addQueryExpression( new QueryExpression( "Project", (byte) 0, 
					offerHeader.get( "Project" ) ) );
			query.addQueryExpression( new QueryExpression( "Offer", (byte) 1,
					offerHeader.get( "Offer" ) ) );
			
			CollectionDocument result = (CollectionDocument)application.performQuery( query );
			
			for( int i = 0; i < result.getDocumentCount(); i++ ) {
				
				Document oldOffer = result.getDocument( i );
				// Saves are not wrapped here, so a failing save leaves the remaining offers
				// unchanged and the exception leaves actionPerformed.
				oldOffer.setValue( "OfferStatus", new Value( "Offer Cancelled" ) );
				oldOffer.save( true );
			}
		}
		
		
		// CancelOffer on an offer that is not included only shows a warning, after the save check.
		if( actionCommand.equals( "CancelOffer" ) && !offerStatus.equals( "Offer Included" ) ) {
		
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			String message = application.getCaption( "Warning", "Only billed offers may be cancelled" );
			view.showDialog( new ViewDialog( (byte) 1, message, null ) );
		
		} if( actionCommand.equals( "CancelOffer" ) && offerStatus.equals( "Offer Included" ) ) {

		
			// An included offer needs state 1 before it is switched to "Offer Cancelled"; a failed
			// save is reported.
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			offerHeader.setValue( "OfferStatus", new Value( "Offer Cancelled" ) );
			
			try {
				offerHeader.save( true );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
				
		}
		
		// Only a cancelled offer in state 1 can be copied into a new offer; the new document
		// starts with the header values copied below.
		if( actionCommand.equals("NewFromCancelledOffer") && offerStatus.equals("Offer Cancelled")) {			
		
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			// createDocument gives a fresh OfferHeader; it is saved once after its fields are set
			// so that the new lines below can link to it.
			Document newOffer = application.createDocument( "OfferHeader" );
			

			try {
				newOffer.setValue( "Description", offerHeader.get( "Description"  ) );
				newOffer.setValue( "Project", offerHeader.get( "Project"  ) );
				newOffer.setValue( "Amount", offerHeader.get("Amount"  ) );
				newOffer.setValue( "ValueAddedTax", offerHeader.get("ValueAddedTax"  ) );
				newOffer.setValue( "OfferTotal", offerHeader.get("OfferTotal"  ) );
				newOffer.setValue( "Employee", offerHeader.get("Employee"  ) );
				newOffer.setValue( "OfferDate", offerHeader.get("OfferDate"  ) );
				newOffer.setValue( "Rate", offerHeader.get("Rate"  ) );
				// Link and OriginalOffer are only written when the source offer has those fields;
				// OriginalOffer of the copy points to this cancelled offer.
				if( offerHeader.hasValue( "Link" ) ) {
					newOffer.setValue( "Link", offerHeader.get("Link"  ) );
				}
				newOffer.setValue( "Note", offerHeader.get("Note"  ) );
				if( offerHeader.hasValue( "OriginalOffer" ) ) {
					newOffer.setValue("OriginalOffer", new Value( new DocumentLink(offerHeader)  ) );
				}
				newOffer.save( true );
			} catch ( DataNotFoundException ex ) {
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			
			// copy the offer lines into the new offer
			Collection offerLines = offerHeader.collectionValue( "OfferLines" );
			for( int i = 0; i < offerLines.size(); i++ ) { 
				
				Document newOfferLine = application.createDocument( "OfferLine" );

				// The link is wrapped in a new Value and read back before setAccessControl(false)
				// is applied to it.
				Value oldLineKey = new Value( offerLines.get( i ).documentLinkValue() );
				DocumentLink link = ( DocumentLink ) oldLineKey.documentLinkValue();
				link.setAccessControl( false );

				Document oldLineDoc = null;
				
				try {
					oldLineDoc = (Document)application.getDocument( link );
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				
				// A line that cannot be loaded is reported and skipped; the copy keeps the
				// remaining lines.
				if( oldLineDoc != null ) {
					
					// Each copied line points to the new offer through its Offer field.
					newOfferLine.setValue( "Offer", new Value( new DocumentLink( newOffer ) ) );
					
					newOfferLine.setValue( "Description", new Value( 
							oldLineDoc.get( "Description" ) ) );

					newOfferLine.setValue( "AmountExternal", new Value(
							oldLineDoc.get( "AmountExternal" ) ) );
					
					newOfferLine.setValue( "Hours", new Value( 
							oldLineDoc.get( "Hours" ) ) );

					newOfferLine.setValue( "AmountInternal", new Value(
							oldLineDoc.get( "AmountInternal" ) ) );

					newOfferLine.setValue( "Cost", new Value(
							oldLineDoc.get( "Cost" ) ) );

					newOfferLine.setValue( "Note", new Value(
							oldLineDoc.get( "Note" ) ) );
					
					// Source is copied only when the old line has a source link.
					if( oldLineDoc.get( "Source" ).documentLinkValue() != null) {	
						newOfferLine.setValue( "Source", new Value(
								oldLineDoc.get( "Source" ) ) );
					}
					try {
						newOfferLine.save( true );
					} catch ( DataNotFoundException ex ) {
					} catch ( DatastoreException ex ) {
						application.handleException( ex ); 
					}
				}
			}
		
			
			// The new offer is reloaded after its lines are saved and then shown.
			newOffer.reload();
			application.showDocument( newOffer );
			
			
		}
		
		// NewConfirmation has no status check: any offer in state 1 can be turned into a
		// ConfirmationHeader.
		if( actionCommand.equals("NewConfirmation")) {			
			
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			Document newConfirmation = application.createDocument( "ConfirmationHeader" );
			

			try {
				newConfirmation.setValue( "Description", offerHeader.get( "Description"  ) );
				newConfirmation.setValue( "Project", offerHeader.get( "Project"  ) );
				newConfirmation.setValue( "Amount", offerHeader.get("Amount"  ) );
				newConfirmation.setValue( "ValueAddedTax", offerHeader.get("ValueAddedTax"  ) );
				// OfferTotal goes into ConfirmationTotal and OfferDate into ConfirmationDate; the
				// other header fields keep their names.
				newConfirmation.setValue( "ConfirmationTotal", offerHeader.get("OfferTotal"  ) );
				newConfirmation.setValue( "Employee", offerHeader.get("Employee"  ) );
				newConfirmation.setValue( "ConfirmationDate", offerHeader.get("OfferDate"  ) );
				newConfirmation.setValue( "Rate", offerHeader.get("Rate"  ) );
				if( offerHeader.hasValue( "Link"  ) ) { 
					newConfirmation.setValue( "Link", offerHeader.get("Link"  ) );
				}
				newConfirmation.setValue( "Note", offerHeader.get("Note"  ) );
				if( offerHeader.hasValue( "OriginalOffer" ) ) {
					newConfirmation.setValue("OriginalOffer", new Value( new DocumentLink(offerHeader)  ) );
				}
				newConfirmation.save( true );
			} catch ( DataNotFoundException ex ) {
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			
			// copy the offer lines into the new confirmation
			Collection offerLines = offerHeader.collectionValue( "OfferLines" );
			for( int i = 0; i < offerLines.size(); i++ ) { 
				
				// Lines are copied exactly as in NewFromCancelledOffer, with Confirmation instead
				// of Offer as the back link.
				Document newConfirmationLine = application.createDocument( "ConfirmationLine" );

				Value oldLineKey = new Value( offerLines.get( i ).documentLinkValue() );
				DocumentLink link = ( DocumentLink ) oldLineKey.documentLinkValue();
				link.setAccessControl( false );

				Document oldLineDoc = null;
				
				try {
					oldLineDoc = (Document)application.getDocument( link );
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				
				if( oldLineDoc != null ) {
					
					newConfirmationLine.setValue( "Confirmation", new Value( new DocumentLink( newConfirmation ) ) );
					
					newConfirmationLine.setValue( "Description", new Value( 
							oldLineDoc.get( "Description" ) ) );

					newConfirmationLine.setValue( "AmountExternal", new Value(
							oldLineDoc.get( "AmountExternal" ) ) );
					
					newConfirmationLine.setValue( "Hours", new Value( 
							oldLineDoc.get( "Hours" ) ) );

					newConfirmationLine.setValue( "AmountInternal", new Value(
							oldLineDoc.get( "AmountInternal" ) ) );

					newConfirmationLine.setValue( "Cost", new Value(
							oldLineDoc.get( "Cost" ) ) );

					newConfirmationLine.setValue( "Note", new Value(
							oldLineDoc.get( "Note" ) ) );
					
					if( oldLineDoc.get( "Source" ).documentLinkValue() != null) {	
						newConfirmationLine.setValue( "Source", new Value(
								oldLineDoc.get( "Source" ) ) );
					}
					try {
						newConfirmationLine.save( true );
					} catch ( DataNotFoundException ex ) {
					} catch ( DatastoreException ex ) {
						application.handleException( ex ); 
					}
				}
			}
		
			
			// Reloaded after the lines are saved, then shown to the user.
			newConfirmation.reload();
			application.showDocument( newConfirmation );
			
			
		}
		
		

		// An offer that is neither cancelled nor without status gets a warning; an included offer
		// stops here because the next condition excludes it.
		if( actionCommand.equals( "DeleteOffer" ) && !offerStatus.equals( "Offer Cancelled") && !offerStatus.equals( "No Offer") ) {
		
		
			String message = application.getCaption( "Warning", "Only cancelled offers may be deleted" );
			view.showDialog( new ViewDialog( (byte) 1, message, null ) );
		
		} if( actionCommand.equals( "DeleteOffer" ) && !offerStatus.equals( "Offer Included" ) ) {
		
			// For an offer not included, after the save check, a confirmation dialog asks before
			// deleting; its first option fires DeleteOfferYes.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
		
			String[] options = new String[2];
			options[0] = "actionEvent:" + "DeleteOfferYes";
			options[1] = "";
			view.showDialog( new ViewDialog( (byte) 4,
					application.getCaption( "Really delete the offer"),
					null, options, ViewDialog.yesNoCaptions( application ) ) );
				
		} if( actionCommand.equals( "DeleteOfferYes" ) ) {

			
			// The static access cap set for cancelled offers is removed and rights refreshed
			// before the delete call.
			offerHeader.removeProperty( "StaticAccessRight" );
			offerHeader.rightsChanged();
			
			
			try {
				offerHeader.setValue( "OfferStatus", new Value( "No Offer" ) );
				// Status is reset to "No Offer" before delete; the view is closed only if delete
				// did not throw.
				offerHeader.delete();
				application.close( view );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}
		
		} if( actionCommand.equals( "NewInvoiceFromOffer" ) ) {

			
			// An invoice needs a saved offer in state 1 whose status is "Offer Included";
			// otherwise a dialog explains why and the branch returns.
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
			
			if( !( offerStatus.equals( "Offer Included" ) ) ) {
				
				view.showDialog( new ViewDialog( (byte) 2,
						application.getCaption( "System",
						"Invoices can only be generated for included offers" ), null ) );
				
				return;
			}
			
			// Header mapping: Amount becomes InvoiceAmount and OfferTotal becomes InvoiceTotal;
			// Offer links back to this offer.
			Document newInvoice = application.createDocument( "InvoiceHeader" );


			try {
				newInvoice.setValue( "Description", offerHeader.get( "Description"  ) );
				newInvoice.setValue( "Project", offerHeader.get( "Project"  ) );
				newInvoice.setValue( "InvoiceAmount", offerHeader.get("Amount"  ) );
				newInvoice.setValue( "ValueAddedTax", offerHeader.get("ValueAddedTax"  ) );
				newInvoice.setValue( "InvoiceTotal", offerHeader.get("OfferTotal"  ) );
				newInvoice.setValue( "Employee", offerHeader.get("Employee"  ) );
				newInvoice.setValue( "Offer", new Value( new DocumentLink( offerHeader ) ) );
				// The invoice date is the current time, not the offer date.
				newInvoice.setValue( "InvoiceDate", new Value( new DateTime() ) );
				newInvoice.setValue( "Rate", offerHeader.get( "Rate"  ) );
				newInvoice.setValue( "Note", offerHeader.get("Note"  ) );
				// BillingPeriod gets the fixed string "Fixed Price based on Offer".
				newInvoice.setValue("BillingPeriod", new Value("Fixed Price based on Offer"));
				
				newInvoice.save( true );
			} catch ( DataNotFoundException ex ) {
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}

			Collection offerLines = offerHeader.collectionValue( "OfferLines" );
			Collection invoiceLines = newInvoice.collectionValue( "InvoiceLines" );
			
			// create an invoice line for each offer line
			for( int i = 0; i < offerLines.size(); i++ ) { 
				
				Document newInvoiceLine = application.createDocument( "InvoiceLine" );

				// Lines are loaded with access control left on, unlike the copy branches above; a
				// line that cannot be loaded is reported and skipped.
				Value oldLineKey = new Value( offerLines.get( i ).documentLinkValue() );
				DocumentLink link = ( DocumentLink ) oldLineKey.documentLinkValue();

				Document oldLineDoc = null;
				
				try {
					oldLineDoc = (Document)application.getDocument( link );
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				
				if( oldLineDoc != null ) {
					
					
					Document sourceDoc = null; 
					DocumentLink sourceLink = null;
					// skip lines whose source is not accessible
					if( !oldLineDoc.get( "Source" ).isNull()) {
						sourceLink = oldLineDoc.documentLinkValue( "Source" );
						try {
							sourceDoc = application.getDocument( sourceLink );
						} catch ( AccessException ex ) {
							application.handleException( ex );
							continue;
						} catch ( DataNotFoundException ex ) {
							application.handleException( ex );
							continue;
						}							
					}
					// Each invoice line points to the new invoice through its Invoice field.
					newInvoiceLine.setValue( "Invoice", new Value( new DocumentLink( newInvoice ) ) );
					
					newInvoiceLine.setValue( "Description", new Value( 
							oldLineDoc.get( "Description" ) ) );

					newInvoiceLine.setValue( "AmountExternal", new Value(
							oldLineDoc.get( "AmountExternal" ) ) );
					
					newInvoiceLine.setValue( "Hours", new Value( 
							oldLineDoc.get( "Hours" ) ) );

					newInvoiceLine.setValue( "AmountInternal", new Value(
							oldLineDoc.get( "AmountInternal" ) ) );

					newInvoiceLine.setValue( "Cost", new Value(
							oldLineDoc.get( "Cost" ) ) );

					newInvoiceLine.setValue( "Note", new Value(
							oldLineDoc.get( "Note" ) ) );
					
					// Source is copied only when set, matching the check above that tested whether
					// the source can be loaded.
					if( !oldLineDoc.get( "Source" ).isNull() ) {	
						newInvoiceLine.setValue( "Source", new Value(
								oldLineDoc.get( "Source" ) ) );
					}
					
					try {
						// The line's link is appended to InvoiceLines only after its own save
						// succeeded, so the collection lists saved lines.
						newInvoiceLine.save( true );
						newInvoice.collectionValue( "InvoiceLines" ).add( new Value( new DocumentLink( newInvoiceLine ) ) );
					} catch ( DataNotFoundException ex ) {
					} catch ( DatastoreException ex ) {
						application.handleException( ex ); 
					}
					
					
				}
				
				
			}
			
			try {
				// The invoice header is saved a second time so that the InvoiceLines collection
				// filled in the loop is stored.
				newInvoice.save( true );
			} catch ( DataNotFoundException ex ) {
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
		
			application.showDocument( newInvoice );
		
		} 
		
		else if( actionCommand.equals( "PrintCSV" ) ) {
			
			
			// A CSV letter source is only produced when the offer has at least one line; with none
			// an error dialog names the missing positions.
			if( offerHeader.collectionValue( "OfferLines" ).size() < 1 ) {
				
				String message = "Offer contains no positions";
				view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", message ), null ) );
			
			} else {
				
				MailMerge_Offer mailMerge = new MailMerge_Offer( application );
				mailMerge.createLetterSourceCSV( "PrintCSV", offerHeader, view );
				
			}
		
		} 
		else if (actionCommand.equals( "PrintOEW_XLS" ) ) {
			
			// The XLS export needs a saved offer and runs only in a servlet application; other
			// application types get no output and no message.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System",
								"Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			if( !( application instanceof ServletApplication ) ) {
				return;
			}
			
			OfferHeader offerUtil = new OfferHeader( offerHeader );
			Document project = offerUtil.getProject();
			Project projectUtil = projectile.createProject( project );			

			
			
			// The file name is derived from the offer number after purifyFileName.
			String name = offerHeader.stringValue( "Offer" );
			name = StringUtils.purifyFileName( name );
			
			String printFileName = "";
			
			Document system = ((Projectile) application.getData("Projectile")).getSystemDocument();
			
			// The target folder is the system document's InvoicePath; mkdirs creates it if it does
			// not exist yet.
			printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
			String fileServlet = ((ServletApplication) application).getServletURL() + "File";
			String filesetName = "Offer_" + name + ".xls";
			String purpose = "Offer";
			new File( printFileName ).mkdirs();
			// e.g. offer number N writes "<InvoicePath>/Offer_N.xls", offered for download as
			// "Offer_N.xls".
			printFileName = printFileName + File.separator + "Offer_" + name + ".xls";
			
			String offerTemplate = "";
			// The spreadsheet template is ApplicationPath joined with the OfferTemplateXLS system
			// property.
			offerTemplate = application.getSystemProperty( "ApplicationPath" )
			.stringValue() + File.separatorChar +
			application.getSystemProperty( "OfferTemplateXLS" ).stringValue();
			
			
			XlsTemplate template = XlsTemplate.load( new FileInputStream( offerTemplate ) );
			// The context map collects the placeholder values in three passes: address, info line,
			// then layout data; a later pass overwrites a key written by an earlier one.
			Map context = new HashMap();
			
			Map addressFieldMap = writeAddress(projectUtil, application);
			
			Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
			
			while (addressFieldIterator.hasNext()) {
			
				String addressFieldKey = (String) addressFieldIterator.next();
				String addressField = (String) addressFieldMap.get(addressFieldKey);
				if (addressField instanceof String) {
					String fieldString = (String) addressField;
					// drop RTF paragraph marks for the spreadsheet
					fieldString = StringUtils.change("\\par ", " ", fieldString);
					context.put(addressFieldKey, fieldString);
				} else {
					context.put(addressFieldKey, addressField);
				}
				
			}
			
			Map infosMap = writeInfoLine(offerHeader);
			
			Iterator infoFieldIterator = infosMap.keySet().iterator();
			
			while (infoFieldIterator.hasNext()) {
			
				String infoFieldKey = (String) infoFieldIterator.next();
				String infoField = (String) infosMap.get(infoFieldKey);
				context.put(infoFieldKey, infoField);
			}
			
			// PrintOffer_OEW.writeData is called with null as template and its returned map
			// supplies the remaining keys.
			Map dataMap = PrintOffer_OEW.writeData( null, offerHeader );
			
			Iterator dataIterator = dataMap.keySet().iterator();

			while (dataIterator.hasNext()) {				
				String key = (String) dataIterator.next();
				Object field = dataMap.get(key);
				context.put(key, field);
			}
			
			
			// The output stream is closed in finally, so a failing merge still releases the file.
			FileOutputStream outFile = new FileOutputStream( printFileName );
			try {
				template.merge( context, outFile );
			} finally {
				outFile.close();
			}
			
			// The file is offered for download by its bare name in the "$invoices/" fileset; a
			// failure to show the view is reported.
			DownloadableFileset fileset = new DownloadableFileset(
					"$invoices/", (ServletApplication)application, false );
			fileset.add( filesetName );
			
			FilesetView filesetView = new FilesetView(
					(ServletApplication) application, application.getCaption( "Application", purpose ),
					fileset, "_new" );
			
			try {
				application.show(filesetView);
			} catch ( ApplicationException ex ) {
				application.handleException( ex );
			}
			
		}
		else if( actionCommand.equals( "Print" ) ||
				 actionCommand.equals( "PrintMZ" ) ||
				 actionCommand.equals( "PrintOEW" ) ||
				 actionCommand.equals( "PrintKaemmerer" ) ||
				 actionCommand.equals( "PrintLauer" ) ||
				 actionCommand.equals( "PrintAtelier" ) ||
				 actionCommand.equals( "PrintBinz" ) ||
				 actionCommand.equals( "PrintHOB" ) ||
				 actionCommand.equals( "PrintPrevion" ) ||
				 actionCommand.equals( "PrintBinzNoLogo" ) || 
				 actionCommand.equals( "PrintEnoplan" ) || 
				 actionCommand.equals( "PrintMorelogs" ) ||
				 actionCommand.equals( "PrintEfiport" ) ||
				 actionCommand.equals( "PrintIHF") ||
				 actionCommand.equals( "PrintSigma" ) ||
				 actionCommand.equals( "PrintSigmaSum" ) ||
				 actionCommand.equals( "PrintNetCologne" ) ) {
			
			// Shared branch for every RTF or HTML print layout: it checks for a saved document and
			// a servlet application, chooses the file name, calls the writer and offers the file
			// for download.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System",
								"Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			if( !( application instanceof ServletApplication ) ) {
				return;
			}
			
			
			// The offer number, after purifyFileName, names the output file.
			String name = offerHeader.stringValue( "Offer" );
			name = StringUtils.purifyFileName( name );
			Document system = ((Projectile) application.getData("Projectile")).getSystemDocument();

			
			String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
			String filesetName = "";
			String fileServlet = ((ServletApplication) application).getServletURL() + "File";
			new File( printFileName ).mkdirs();
			
			
			// The DisplayOption value "RTF" gives an .rtf file; any other value gives an .html
			// file with the "Offer_" prefix.
			if( system.stringValue( "DisplayOption" ).equals( "RTF" ) ) {
				// Two layouts use their own RTF file names, "<name>_Angebot.rtf" and
				// "Offerte_<name>.rtf"; every other RTF layout uses "Offer_<name>.rtf".
				if( actionCommand.equals( "PrintHOB" ) ) {
					
					printFileName = printFileName + File.separator + name + "_Angebot.rtf";
					filesetName = filesetName + name + "_Angebot.rtf";
					
				} else if( actionCommand.equals( "PrintPrevion" ) ) {
					
					printFileName = printFileName + File.separator + "Offerte_" + name + ".rtf";
					filesetName = filesetName + "Offerte_" + name + ".rtf";
				}
				
				else {
				
					printFileName = printFileName + File.separator + "Offer_" + name + ".rtf";
					filesetName = filesetName + "Offer_" + name + ".rtf";
				}
				
			} else {
				
				printFileName = printFileName + File.separator + "Offer_" + name + ".html";
				filesetName = filesetName + "Offer_" + name + ".html";
			}
			
			if( actionCommand.equals( "Print" ) ) {
				// Plain Print switches to printICD when the PrintICD flag is on, otherwise it
				// prints with layout code 0.
				Document config = projectile.getCustomization( "Projectile" );
				if( config != null && config.hasValue( "PrintICD" ) && 
						config.booleanValue( "PrintICD" ) ) {
					// The link handed to the writers is the file servlet URL with "?f=$invoices/"
					// and a base name; Print, PrintMZ, PrintMorelogs and PrintEfiport pass
					// "Offer_<name>", the other layouts pass "offer".
					printICD( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name );
				} else {
					print( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name, PRINT_OFFER );
					
				}
			} else if( actionCommand.equals( "PrintMZ" ) ) { 
				printMZ( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name );
			} else if( actionCommand.equals( "PrintOEW" ) ) {
				// Each remaining command maps to one PRINT_ constant through print.
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_OEW );
			} else if( actionCommand.equals( "PrintKaemmerer" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_KAEMMERER );
			} else if( actionCommand.equals( "PrintLauer" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_LAUER );
			} else if( actionCommand.equals( "PrintAtelier" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_ATELIER );
			} else if( actionCommand.equals( "PrintBinz" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_BINZ );
			} else if( actionCommand.equals( "PrintHOB" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_HOB );
			} else if( actionCommand.equals( "PrintPrevion" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_PREVION );
				
			} else if( actionCommand.equals( "PrintBinzNoLogo" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_BINZ_NOLOGO );
			} else if( actionCommand.equals( "PrintEnoplan" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_ENOPLAN );
			} else if( actionCommand.equals( "PrintIHF") ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_IHF );
			} else if( actionCommand.equals( "PrintMorelogs" ) ) {
				printMorelogs( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name );
			} else if( actionCommand.equals( "PrintEfiport" ) ) {
				print( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name, PRINT_EFIPORT );
			} else if( actionCommand.equals( "PrintSigma" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_SIGMA );
			} else if( actionCommand.equals( "PrintSigmaSum" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_SIGMA_SUM );
			} else if( actionCommand.equals( "PrintNetCologne" ) ) {
				print(  printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "offer",
						PRINT_NETCOLOGNE );
			} 
			
			
			// The download view lists the file written above under its fileset name; a failure to
			// show it is reported.
			DownloadableFileset fileset = new DownloadableFileset(
					"$invoices/", (ServletApplication)application, false );
			fileset.add( filesetName );
			
			FilesetView filesetView = new FilesetView(
					(ServletApplication) application, application.getCaption( "Document", "Offer" ),
					fileset, "_new" );
			
			try {
				application.show(filesetView);
			} catch ( ApplicationException ex ) {
				application.handleException( ex );
			}
		}
		 else if( actionCommand.equals( "RemoveLinkToOriginalOffer" ) && offerHeader.hasValue( "OriginalOffer" ) ) {
		
			// The OriginalOffer value is replaced by a Value built from byte 8 and saved at once;
			// this runs only when the offer has an OriginalOffer field.
			offerHeader.setValue( "OriginalOffer", new Value( (byte) 8 )  );
			offerHeader.save( true );
		
		} else if( actionCommand.equals( "ChangeProbability" ) ) {
			
			// Opens the probability dialog; the value is saved by that dialog's own listener.
			changeProbability( offerHeader );
		
		} else if ( e.getActionCommand().equals( "PrintIHF_FAX" ) ) {
			
			// The fax output needs a saved offer and is produced entirely by
			// PrintOffer_IHF.printFAX.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System",
								"Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			PrintOffer_IHF.printFAX(offerHeader);
			
		}
		
		
		
		
	}

	
	

	/**
	 * Builds one offer print: chooses the template file, replaces address and info placeholders,
	 * lets writeData fill layout data and totals, then writes file and link.
	 */
	protected void print( String file, Document document, String link, byte outputType ) {


		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// Default template is ApplicationPath joined with OfferTemplate; code 12 switches to
		// OfferTemplateNoLogo and code 17 to OfferSumTemplate.
		String offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();
		if( outputType == 12 ) {
			offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplateNoLogo" ).stringValue();			
		}
		else if( outputType == 17 ) {
			offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferSumTemplate" ).stringValue();			
		}
		
		
		Document config = projectile.getCustomization( "Projectile" );
		
		OfferHeader offUtil = new OfferHeader( document );
		Document project = offUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		// With the CommerzbankRelease flag on, a customer whose Language is set and not "German"
		// gets EnglishOfferTemplate; this check runs last, so it also replaces the template chosen
		// for codes 12 and 17.
		if( config != null && config.hasValue( "CommerzbankRelease" ) && config.booleanValue( "CommerzbankRelease" ) ) {
			if( project != null ) {
				Document customer = projectUtil.getCustomer();
				if( customer != null && customer.hasValue( "Language" ) && !customer.get( "Language" ).isNull() ) {
					String language =  customer.stringValue( "Language" );
					if( !language.equals( "German" ) ) {
						offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "EnglishOfferTemplate" ).stringValue();
					}
				}
			}
		}		
		
		TemplateReplacer template = new TemplateReplacer( offerTemplate );

		// Address placeholders come first, then the info line, then writeData, so a key written by
		// both maps ends with the info line's value.
		Map addressFieldMap = writeAddress( projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );
			template.replace( addressFieldKey, addressField );
		}

		Map infosMap = writeInfoLine( document );
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while( infoFieldIterator.hasNext() ) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get( infoFieldKey );
			template.replace( infoFieldKey, infoField );
		}
		
		writeData( template, document, outputType );
	
		for (Enumeration en = template.getTableNames(); en.hasMoreElements(); ) {
			String name = (String) en.nextElement();
		}
		
		// The filled template is written to file with link as reference, then finalize is called
		// on it.
		template.print( file, link );
		template.finalize();		
	}

	/**
	 * MZ layout: always loads the OfferTemplate file and fills its data part through writeDataMZ
	 * after address and info placeholders.
	 */
	protected void printMZ( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();

		TemplateReplacer template = new TemplateReplacer( invoiceTemplate );

		OfferHeader invUtil = new OfferHeader( document );
		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		Map addressFieldMap = writeAddress( projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );			
			template.replace( addressFieldKey, addressField );
		}
		Map infosMap = writeInfoLine( document );
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while( infoFieldIterator.hasNext() ) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get( infoFieldKey );
			template.replace( infoFieldKey, infoField );
		}

		writeDataMZ( template, document );

		template.print( file, link );
		template.finalize();				
	}	

	/**
	 * Same steps as printMZ, with writeDataMorelogs filling the data part.
	 */
	protected void printMorelogs( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();

		TemplateReplacer template = new TemplateReplacer( invoiceTemplate );

		OfferHeader invUtil = new OfferHeader( document );
		Document project = invUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		Map addressFieldMap = writeAddress( projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );			
			template.replace( addressFieldKey, addressField );
		}
		Map infosMap = writeInfoLine( document );
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while( infoFieldIterator.hasNext() ) {
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get( infoFieldKey );
			template.replace( infoFieldKey, infoField );
		}

		writeDataMorelogs( template, document );

		template.print( file, link );
		template.finalize();				
	}	
	
	/**
	 * ICD print: nothing is written when the offer has no project. A project with a ParentProject
	 * gets the ShortOfferTemplate with address, info and layout code 0; a top-level project gets
	 * the OfferTemplate filled only by writeDataICD, without address or info placeholders.
	 */
	protected void printICD( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		OfferHeader offerUtil = new OfferHeader( document );
		Document project = offerUtil.getProject();
		Project projectUtil = projectile.createProject( project );
		if( project != null ) {
			
			Value parentProject = null;
			if( project.hasValue( "ParentProject" ) && !project.get( "ParentProject" ).isNull() ) {
				
				String offerTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "ShortOfferTemplate" ).stringValue();
				TemplateReplacer template = new TemplateReplacer( offerTemplate );			
	
				Map addressFieldMap = writeAddress( projectUtil, application );
				Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
				while( addressFieldIterator.hasNext() ) {
					String addressFieldKey = (String) addressFieldIterator.next();
					String addressField = (String) addressFieldMap.get( addressFieldKey );			
					template.replace( addressFieldKey, addressField );
				}
				Map infosMap = writeInfoLine( document );
				Iterator infoFieldIterator = infosMap.keySet().iterator();
				while( infoFieldIterator.hasNext() ) {
					String infoFieldKey = (String) infoFieldIterator.next();
					String infoField = (String) infosMap.get( infoFieldKey );
					template.replace( infoFieldKey, infoField );
				}
		
				writeData( template, document, (byte) 0 );
	
				template.print( file, link );
				template.finalize();
			}
			else {
				String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();
				TemplateReplacer template = new TemplateReplacer( invoiceTemplate );			
				writeDataICD( template, document );
				template.print( file, link );
				template.finalize();
			}
		}
	}		
	
	/**
	 * Builds the address placeholders from the project's contact and customer. Contact fields give
	 * salutation, name and optionally the street; customer fields give the firm lines and, if the
	 * contact left none, the street. Every key is put even when empty, except Vorname, which is
	 * only put when the contact has a first name, and Kunde1, which may be null.
	 */
	protected Map writeAddress( Project projectUtil, Application application ) {
		
		Map addressFieldMap = new HashMap();
		
		// project

		Document customer = projectUtil.getCustomer();
		Document contact = projectUtil.getContact();
		
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		Document config = projectile.getCustomization( "Projectile" );

		Value temp;
		// Defaults: null for the lines that decide fallbacks (firm, street, postal code, city),
		// empty strings for the rest, and a fixed payment-terms text that the customer's
		// PaymentTerms replaces.
		String firmLine = null, firmDescription = null, customer1 = null,
		nameLine = "", title = "", academicGrade = "", surName = "", streetLine = null, cityLine = null, postalLine = null, land = "", landGross = "", postBox = "", zusatzHerr = "", abteilung = "", kundenZusatzNummer = "", unsereLieferantenNummer = "", zahlungsModalitaeten = "innerhalb 30 Tagen netto";
		
		if( contact != null ) {
			// With a Gender value both the name line and Titel start with the gender caption; the
			// academic title is appended only when the PrintAcademicTitle flag is on and the
			// contact has a Title.
			if( !contact.get( "Gender" ).isNull() ) {
				nameLine = application.getCaption( "Value.Gender",contact.stringValue( "Gender" ) );
				title = application.getCaption( "Value.Gender", contact.stringValue( "Gender" ) );
				if( config != null && config.hasValue( "PrintAcademicTitle" ) && config.booleanValue( "PrintAcademicTitle" ) ) {
					if( !contact.get( "Title" ).isNull() ) {
						nameLine += " "+application.getCaption( "Value.Title", contact.stringValue( "Title" ) );		
						academicGrade = " "+application.getCaption( "Value.Title", contact.stringValue( "Title" ) );
					}
				}
				
			}
			else {
				// Without Gender, the Title caption starts the name line instead; nameLine is
				// still empty here, so the else path sets it to "" before the caption is appended.
				if( !contact.get( "Title" ).isNull() ) {
					if( nameLine.length() > 1 ) {
						nameLine += " ";
					}
					else {
						nameLine = "";
					}
					nameLine += application.getCaption( "Value.Title", contact.stringValue( "Title" ) );		
				}						
			}
			
			// ZusatzHerr becomes "r" for a Gender of "Male" or, without Gender, for a Title
			// starting with "Mister"; otherwise it stays empty.
			if( contact.hasValue( "Gender" ) && !contact.get( "Gender" ).isNull() ) {
				if( contact.stringValue( "Gender" ).equals( "Male" ) ) {
					zusatzHerr = "r";
				}
			}
			else if( contact.hasValue( "Title" ) && !contact.get( "Title" ).isNull() ) {
				if( contact.stringValue( "Title" ).startsWith( "Mister" ) ) {
					zusatzHerr = "r";
				}											
			}
			
			if( contact.hasValue( "Department" ) && !contact.get( "Department" ).isNull() ) {
				abteilung = contact.stringValue( "Department" );
			}
			
			// A first name is added only when it is not blank after trimming; e.g. caption G,
			// first name F and contact name S give the name line "G F S".
			temp = contact.hasValue( "ContactFirstName" ) ? contact.get( "ContactFirstName" ) : null;
			if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {				
				nameLine += " " + temp.stringValue();	
				String vorname = temp.stringValue();
				addressFieldMap.put( "Vorname", vorname );
			}
			
			nameLine += " " + contact.stringValue( "ContactName" );	
			surName = contact.stringValue( "ContactName" );
			// The contact's street, postal code and city are used only when the
			// OnlyCustomerAddress flag is present and false; without the flag the customer's
			// address is used.
			if( config != null && config.hasValue( "OnlyCustomerAddress" ) && !config.booleanValue( "OnlyCustomerAddress" ) ) {
				temp = contact.hasValue( "Address" ) ? contact.get( "Address" ) : null;
				// The postal code is read only when a street exists, and the city only when a
				// postal code exists, so a partial contact address leaves later parts null.
				if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {
					streetLine = temp.stringValue();			
					temp = contact.hasValue( "PostalCode" ) ? contact.get( "PostalCode" ) : null;
					if( temp != null && !temp.isNull() ) {
						postalLine = temp.stringValue();							
						temp = contact.hasValue( "City" ) ? contact.get( "City" ) : null;
						if( temp != null && !temp.isNull() ) {
							cityLine = temp.stringValue();
						}
						else {
							cityLine = null;
						}
					}						
				}
				// A country other than "Germany" fills LandGross in capitals, which later also
				// capitalises the city.
				if( !contact.get( "Country" ).isNull() ) {
					String country = contact.stringValue( "Country" );
					if( !country.equals( "Germany" ) ) {
						landGross = country.toUpperCase();
					}
				}
			}
			// A PostBox sets the street to an empty string, and because it is no longer null the
			// customer's street below is not used either.
			if( contact.hasValue( "PostBox" ) && !contact.get( "PostBox" ).isNull() ) {
				postBox = contact.stringValue( "PostBox" );
				streetLine = "";
			}	
		}





		Document system = projectile.getSystemDocument();
		String newLine = "";
		// The DisplayOption "RTF" joins firm lines with an RTF paragraph mark; other values use an
		// HTML line break.
		if( system.stringValue( "DisplayOption" ).equals( "RTF" ) ) {
			newLine = "\\par ";
		}
		else {
			newLine = "<br>";
		}				
		
		if( customer != null ) {
			temp = customer.hasValue( "Customer1" ) ? customer.get( "Customer1" ) : null;
			// Customer1 starts firm line, description and Kunde1 only when not blank; Customer2
			// and Customer3 are appended with the line separator in the firm line and with a space
			// in the description.
			if( temp != null && !temp.isNull() ) {
				if( !temp.stringValue().trim().equals( "" ) ) {
					firmLine = temp.stringValue();
					firmDescription = temp.stringValue();
					customer1 = temp.stringValue();
				}					
				temp = customer.hasValue( "Customer2" ) ? customer.get( "Customer2" ) : null;
				if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {
					firmLine += newLine + temp.stringValue();					
					firmDescription += " " + temp.stringValue();		
				}
				
				
				// Customer3 is skipped only when the IgnoreCustomer2Offer flag is present and
				// true.
				if( config == null || !config.hasValue( "IgnoreCustomer2Offer" ) || !config.booleanValue( "IgnoreCustomer2Offer" ) ) {
					temp = customer.hasValue( "Customer3" ) ? customer.get( "Customer3" ) : null;
					if( temp != null && !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) {
						firmLine += newLine + temp.stringValue();
						firmDescription += " " + temp.stringValue();
					}
				}
				
				// A ShortDescription replaces the description built from the customer lines.
				if( customer.hasValue( "ShortDescription" ) && !customer.get( "ShortDescription" ).isNull() ) {
					firmDescription = customer.stringValue( "ShortDescription" );
				}
			}				

			// The customer's address fills the street only when the contact provided none; postal
			// code and city follow the same chain as for the contact.
			if( streetLine == null ) {
				temp = customer.hasValue( "Address" ) ? customer.get( "Address" ) : null;
				if( temp != null && !temp.isNull() ) {
					streetLine = temp.stringValue();	
					temp = customer.hasValue( "PostalCode" ) ? customer.get( "PostalCode" ) : null;
					if( temp != null && !temp.isNull() ) {
						postalLine = temp.stringValue();							
						temp = customer.hasValue( "City" ) ? customer.get( "City" ) : null;
						if( temp != null && !temp.isNull() ) {
							cityLine = temp.stringValue();
						}
						else {
							cityLine = null;
						}
					}						
				}
			}
			// The customer's country, if not "Germany", overwrites LandGross even when the contact
			// set one.
			if( !customer.get( "Country" ).isNull() ) {
				String country = customer.stringValue( "Country" );
				if( !country.equals( "Germany" ) ) {
					landGross = country.toUpperCase();
				}
			}		
			if( customer.hasValue( "OwnSupplierNumber" ) && !customer.get( "OwnSupplierNumber" ).isNull() ) {
				unsereLieferantenNummer = customer.stringValue( "OwnSupplierNumber" );				
			}			
			if( customer.hasValue( "CustomerNumber" ) && !customer.get( "CustomerNumber" ).isNull() ) {
				kundenZusatzNummer = customer.stringValue( "CustomerNumber" );				
			}								
			if( customer.hasValue( "PaymentTerms" ) && !customer.get( "PaymentTerms" ).isNull() ) {
				zahlungsModalitaeten = customer.stringValue( "PaymentTerms" );				
			}										
		}

		
		// KundenBezeichnung is tied to the firm line: without a firm line it is empty even when a
		// ShortDescription exists.
		if( firmLine != null ) {
			addressFieldMap.put( "Kunde", firmLine );
		}
		else {
			addressFieldMap.put( "Kunde", "" );
		}
		if( firmLine != null ) {
			addressFieldMap.put( "KundenBezeichnung", firmDescription );			
		}
		else {
			addressFieldMap.put( "KundenBezeichnung", "" );
		}
		
		addressFieldMap.put( "Kunde1", customer1 );
		
		if( nameLine != null ) {
			addressFieldMap.put( "Name", nameLine );
		}
		else {
			addressFieldMap.put( "Name", "" );
		}
		addressFieldMap.put( "Titel", title );
		addressFieldMap.put( "AkademischGrad", academicGrade );		
		
		addressFieldMap.put( "Nachname", surName );	
		
		if( streetLine != null ) {
			addressFieldMap.put( "Strasse", streetLine );
		}
		else {
			addressFieldMap.put( "Strasse", "" );
		}		
		
		addressFieldMap.put( "Hauspostcode", postBox );		
		
		if( postalLine != null ) {
			addressFieldMap.put( "PLZ", postalLine );
		}
		else {
			addressFieldMap.put( "PLZ", "" );
		}			
		
		// Land is always put as an empty string; only LandGross carries the country.
		addressFieldMap.put( "Land", land );		
		addressFieldMap.put( "LandGross", landGross );
		
		// A foreign country puts the city in capitals, e.g. city c with LandGross set prints as C.
		if( !landGross.equals( "" ) ) {
			if( cityLine != null ) {
				cityLine = cityLine.toUpperCase();
			}
		}
		if( cityLine != null ) {
			addressFieldMap.put( "Ort", cityLine );		
		}	
		else {
			addressFieldMap.put( "Ort", "" );
		}		

		addressFieldMap.put( "ZusatzHerr", zusatzHerr );	
		addressFieldMap.put( "Abteilung", abteilung );			
		addressFieldMap.put( "KundenZusatzNummer", kundenZusatzNummer );	
		addressFieldMap.put( "UnsereLieferantenNummer", unsereLieferantenNummer );				
		addressFieldMap.put( "ZahlungsModalitaeten", zahlungsModalitaeten );			
		
		return addressFieldMap;
	}	
	
	/**
	 * Builds the info placeholders from the offer's employee and its dates: full name, name parts,
	 * phone, e-mail, short sign and location, each empty when missing, plus offer date, formatted
	 * date, today's date and current year.
	 */
	protected Map writeInfoLine( Document document ) {
		
		Map infoMap = new HashMap();
		
		document.getApplication();
		OfferHeader offerUtil = new OfferHeader( document );
		Document employee = offerUtil.getEmployee();

		String name = "";
		
		String mitarbeiterName = "";
		String mitarbeiterVorname = "";
		
		// The full name is first name, a space and surname; with only a surname it is the surname
		// alone, with only a first name it keeps a trailing space.
		Value temp = employee.hasValue( "FirstName" ) ? employee.get( "FirstName" ) : null;
		if( temp != null && !temp.isNull() ) {
			name += temp.stringValue() + " ";
			mitarbeiterVorname = temp.stringValue();
		}

		if( !employee.get( "Name" ).isNull() ) {
			name += employee.stringValue( "Name" );	
			mitarbeiterName = employee.stringValue( "Name" );			
		}
		infoMap.put( "Mitarbeiter", name );		
		infoMap.put( "MitarbeiterName", mitarbeiterName );	
		infoMap.put( "MitarbeiterVorname", mitarbeiterVorname );
		
		temp = employee.hasValue( "WorkPhone" ) ? employee.get( "WorkPhone" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "Telefon", temp.stringValue() );
		}
		else {
			infoMap.put( "Telefon", "" );
		}
		
		temp = employee.hasValue( "Email" ) ? employee.get( "Email" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "Email", temp.stringValue() );
		}
		else {
			infoMap.put( "Email", "" );
		}		
		
		temp = employee.hasValue( "ShortSign" ) ? employee.get( "ShortSign" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "MitarbeiterKuerzel", temp.stringValue() );
		}
		else {
			infoMap.put( "MitarbeiterKuerzel", "" );			
		}		
		
		if( !employee.get( "Filiale" ).isNull() ) {
			infoMap.put( "MitarbeiterStandort", employee.stringValue( "Filiale" ) );
		}
		else {
			infoMap.put( "MitarbeiterStandort", "" );
		}
		
		// Without an OfferDate, Datum uses the current date wrapped in a Value with type code 4
		// and DatumFormatiert formats the current date.
		temp = document.hasValue( "OfferDate" ) ? document.get( "OfferDate" ) : null;
		if( temp != null && !temp.isNull() ) {
			infoMap.put( "Datum", temp.stringValue() );
			// DatumFormatiert uses formatDate with the day, e.g. day 5 of month index 2 gives "5.
			// März" followed by the year.
			infoMap.put( "DatumFormatiert", formatDate( temp.dateValue(), true ) );			
		}
		else {
			DateTime dt = new DateTime();
			Value val = new Value( dt, (byte) 4 );
			infoMap.put( "Datum", val.toString() );
			infoMap.put( "DatumFormatiert", formatDate( new DateTime(), true ) );
		}

		infoMap.put( "DatumHeute", new DateTime().getDateString() );
		// JahrHeute is the current calendar year as a string.
		infoMap.put( "JahrHeute", new Value( new DateTime().get( Calendar.YEAR ) ).stringValue() );
		
		return infoMap;
	}	

    /**
     * Fills the data placeholders of an offer print: currency symbol, layout-specific positions
     * selected by outputType, totals in the primary currency, totals in the secondary currency,
     * then project, manager and note fields. A missing exchange rate ends the method early,
     * leaving the project and note placeholders unreplaced.
     */
    protected void writeData( TemplateReplacer template, Document document, byte outputType ) {
	Application application = document.getApplication( );
	Projectile projectile = (Projectile)application.getData( "Projectile" );
	Document config = projectile.getCustomization( "Projectile" );

	// Angebot aufbereiten
	OfferHeader invUtil = new OfferHeader( document );
	// allLines are the offer's lines from OfferHeader.getLines; docCounter fixes the loop bound of
	// the per-line layout.
	CollectionDocument allLines = invUtil.getLines( );
	int docCounter = allLines.getDocumentCount( );
	int digits = 2;

	Document system = projectile.getSystemDocument( );
	String newLine = "";
	// Line breaks inside notes and descriptions become an RTF paragraph mark or an HTML break,
	// matching DisplayOption.
	if ( system.stringValue( "DisplayOption" ).equals( "RTF" ) ) {
	    newLine = "\\par ";
	} else {
	    newLine = "<br>";
	}

	Document offerProject = null;
	Document projectCurrency = null;
	boolean setProjectCurrency = false;
	double projectCurrencyRate = 1.0;
	// The project's currency is loaded if set; load failures are reported and leave
	// projectCurrency null, which keeps the default currency.
	if ( document.hasValue( "Project" ) && !document.get( "Project" ).isNull( ) ) {
	    try {
		offerProject = application.getDocument( document.documentLinkValue( "Project" ) );
		if ( offerProject != null && offerProject.hasValue( "Currency" ) && !offerProject.get( "Currency" ).isNull( ) ) {
		    projectCurrency = application.getDocument( offerProject.documentLinkValue( "Currency" ) );
		}
	    } catch( AccessException ex ) {
		application.handleException( ex );
	    } catch( DatastoreException ex ) {
		application.handleException( ex );
	    }
	}
	// A project currency that differs from the default one makes it the primary print currency and
	// the default currency the secondary one.
	if ( projectCurrency != null && !projectCurrency.stringValue( "Currency" ).equals( projectile.getDefaultCurrency( ).stringValue( "Currency" ) ) ) {
	    setProjectCurrency = true;
	}

	double sum = document.doubleValue( "Amount" );
	double total = document.doubleValue( "OfferTotal" );
	int printPrecision = 2;
	String printConstant = "";
	String symbol1 = "";
	// Primary currency: precision and print constant of the default currency, or of the project
	// currency when it differs.
	if ( !setProjectCurrency ) {
	    printPrecision = projectile.getDefaultCurrency( ).intValue( "CurrencyPrecision" );
	    printConstant = projectile.getDefaultCurrency( ).stringValue( "PrintConstant" );
	    symbol1 = printConstant;
	} else {
	    printPrecision = projectCurrency.intValue( "CurrencyPrecision" );
	    printConstant = projectCurrency.stringValue( "PrintConstant" );
	    symbol1 = printConstant;
	}
	int printPrecision2 = 2;
	String printConstant2 = "";
	String symbol2 = "";
	MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );
	// Secondary currency: the configured secondary currency normally, the default currency when
	// the project currency is primary.
	if ( !setProjectCurrency ) {
	    printPrecision2 = projectile.getSecondaryCurrency( ).intValue( "CurrencyPrecision" );
	    printConstant2 = projectile.getSecondaryCurrency( ).stringValue( "PrintConstant" );
	    symbol2 = printConstant2;
	} else {
	    printPrecision2 = projectile.getDefaultCurrency( ).intValue( "CurrencyPrecision" );
	    printConstant2 = projectile.getDefaultCurrency( ).stringValue( "PrintConstant" );
	    symbol2 = printConstant2;
	    // The rate converts one default unit into the project currency at today's date; amounts
	    // stored in the default currency are multiplied by it. e.g. a rate of 1.10 prints a 1000
	    // line as 1100.00. Without a rate it stays 1.0.
	    try {
		projectCurrencyRate = moneyExchange.convert( 1, printConstant2, printConstant, new DateTime( ) );
	    } catch( NoExchangeRateException ex ) {
	    }
	}
	symbol1 = printConstant;
// Euro-Zeichen ausgeben
	if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant.equals( "EUR" ) ) {
	    symbol1 = "\\'80";
	}
	template.replace( "Waehrung", symbol1 );

	TreeMap projectNames = new TreeMap( );
	// Codes 0 and 7 print one row per offer line; code 7 also replaces the name with the project
	// of the line's source and adds planned start and end.
	if ( outputType == 0 || outputType == 7 ) {
	    // Positionen
	    Document line;
	    Document sourceDoc = null;
	    double netPrice = 0;
	    String name = "";

	    for ( int i = 0; i < docCounter; i++ ) {
		// Row numbers are written with two digits, e.g. the first line gets "01".
		template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( i + 1, digits ) );
		line = allLines.getDocument( i );

		sourceDoc = null;
		// A line without a loadable source still prints; not-found is ignored and other failures
		// are reported, leaving sourceDoc null.
		try {
		    sourceDoc = application.getDocument( line.get( "Source" ).documentLinkValue( ) );
		} catch( DataNotFoundException ex ) {
		} catch( DatastoreException ex ) {
		    application.handleException( ex );
		} catch( AccessException ex ) {
		    application.handleException( ex );
		}

		// Unit price is amount divided by hours; double division by zero does not throw, and the
		// following check resets the price to 0, e.g. 1200 over 8 hours gives 150.
		netPrice = line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" );
		if ( line.doubleValue( "Hours" ) == 0 ) {
		    netPrice = 0;
		}
		Value.round( netPrice, printPrecision );

		// Quantity is the line's hours with two decimals, whatever the unit.
		template.replacePosition( "Positionen", "Anzahl", StringUtils.printPrecision( line.doubleValue( "Hours" ), 2 ) );
		name = "";
		if ( line.hasValue( "Description" ) && !line.get( "Description" ).isNull( ) ) {
		    name = line.stringValue( "Description" );
		}
		String remark = "";
		// Bemerkung is replaced only for lines with a Note, so rows without one keep whatever the
		// template holds there.
		if ( line.hasValue( "Note" ) && !line.get( "Note" ).isNull( ) ) {
		    remark = line.stringValue( "Note" );
		    remark = StringUtils.change( "\n", newLine, remark );
		    template.replacePosition( "Positionen", "Bemerkung", remark );
		}
		if ( outputType == 7 ) {
		    String projektStart = "";
		    String projektEnd = "";

		    if ( sourceDoc != null ) {
			Document project = null;
			// For code 7 a source with a loadable project overrides the line description with the
			// project description and supplies its planned begin and end dates.
			if ( sourceDoc.hasValue( "Project" ) && !sourceDoc.get( "Project" ).isNull( ) ) {
			    try {
				project = application.getDocument( sourceDoc.documentLinkValue( "Project" ) );
			    } catch( DataNotFoundException ex ) {
			    } catch( DatastoreException ex ) {
				application.handleException( ex );
			    } catch( AccessException ex ) {
				application.handleException( ex );
			    }
			    if ( project != null && project.hasValue( "Description" ) && !project.get( "Description" ).isNull( ) ) {
				name = project.stringValue( "Description" );
			    }
			    if ( project != null && project.hasValue( "ProjectBeginDatePlanning" ) && !project.get( "ProjectBeginDatePlanning" ).isNull( ) ) {
				projektStart = project.stringValue( "ProjectBeginDatePlanning" );
			    }
			    if ( project != null && project.hasValue( "ProjectEndDatePlanning" ) && !project.get( "ProjectEndDatePlanning" ).isNull( ) ) {
				projektEnd = project.stringValue( "ProjectEndDatePlanning" );
			    }
			}
		    }
		    template.replacePosition( "Positionen", "ProjektBeginn", projektStart );
		    template.replacePosition( "Positionen", "ProjektEnde", projektEnd );
		}
		name = StringUtils.change( "\n", newLine, name );
		String euroCode = null;
		// A character with code 128 in the name is replaced by the same RTF escape used for the
		// currency symbol.
		int index = name.indexOf( (char)128 );
		if ( index >= 0 ) {
		    euroCode = name.substring( index, index + 1 );
		    name = StringUtils.change( euroCode, "\\'80", name );
		}
		template.replacePosition( "Positionen", "Bezeichnung", name );
		// Unit price and line total are multiplied by the project currency rate and printed with
		// the primary precision.
		template.replacePosition( "Positionen", "Preis/Einheit", StringUtils.printPrecision( netPrice * projectCurrencyRate, printPrecision ) );
		template.replacePosition( "Positionen", "Gesamt-Betrag", StringUtils.printPrecision( line.doubleValue( "AmountExternal" ) * projectCurrencyRate, printPrecision ) );

// Zusatztext einfügen
		Document detail = line.getAdditionalInformation( false );
		String text2 = "";
		if ( detail != null ) {
		    for ( int ii = 1; ii < 10; ii++ ) {
			if ( detail.hasValue( "Text0" + new Value( ii ).stringValue( ) )
				&& !detail.get( "Text0" + new Value( ii ).stringValue( ) ).isNull( ) ) {
			    text2 = text2 + detail.get( "Text0" + new Value( ii ).stringValue( ) ).stringValue( ) + " \\par ";
			}
		    }
		    if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull( ) ) {
			text2 = text2 + detail.get( "Text10" ).stringValue( ) + " \\par ";
		    }
		}
		template.replacePosition( "Positionen", "AdditionalText", text2 );

		// Unit is "h" for lines whose source is a Job and "St." for every other line, including
		// lines without a source.
		String unit = "St.";
		if ( sourceDoc != null ) {
		    if ( sourceDoc.getType( ).equals( "Job" ) ) {
			unit = "h";
		    } else {
			unit = "St.";
		    }
		}
		template.replacePosition( "Positionen", "Einheit", unit );
	    }
	} else if ( outputType == 1 ) {
	    // Code 1: groupPositionByProjects returns two maps keyed alike, names first and prices
	    // second; the TreeMap orders rows by that key.
	    TreeMap[ ] result = OfferHeader.groupPositionByProjects( document, application );
	    projectNames = result[ 0 ];
	    TreeMap projectPrices = result[ 1 ];
	    int counter = 0;
	    for ( Iterator iterator = projectNames.keySet( ).iterator( ); iterator.hasNext( ); ) {
		String projectLink = (String)iterator.next( );
		String projectName = "";
		String projectPrice = "";
		projectName = (String)projectNames.get( projectLink );

// get price
		double price = 0;
		// A project without a price entry prints 0.00.
		Value value = ((Value)projectPrices.get( projectLink ));
		if ( value != null ) {
		    price = value.doubleValue( );
		}
		projectPrice = StringUtils.printPrecision( price, 2 );

		template.replacePosition( "Positionen", "Position", StringUtils.writeDigits( counter + 1, digits ) );
		template.replacePosition( "Positionen", "Bezeichnung", projectName );
		template.replacePosition( "Positionen", "Gesamt-Betrag", projectPrice );
		counter++;
	    }
	    // NummerErgebnis gets the number after the last row, e.g. three project rows give "4.".
	    template.replace( "NummerErgebnis", new Value( counter + 1 ).stringValue( ) + "." );
	} else if ( outputType == 9 ) {
	    // Code 9: job lines are summed per project description (or job description when the
	    // project is missing); all other lines go to the misc list in their original order.
	    TreeMap jobs = new TreeMap( );
	    TreeMap jobTexts = new TreeMap( );
	    Vector misc = new Vector( );
	    double sumJobs = 0;
	    double sumMisc = 0;
	    Document line;
	    for ( int x = 0; x < allLines.getDocumentCount( ); x++ ) {
		line = allLines.getDocument( x );
		String text2 = "";
		Document textDocument = line;
		Document sourceDoc = null;
		try {
		    sourceDoc = application.getDocument( line.get( "Source" ).documentLinkValue( ) );
		} catch( DataNotFoundException ex ) {
		} catch( DatastoreException ex ) {
		    application.handleException( ex );
		} catch( AccessException ex ) {
		    application.handleException( ex );
		}
		if ( sourceDoc != null ) {
		    if ( sourceDoc.getType( ).equals( "Job" ) ) {
			String name = "";
			if ( !sourceDoc.get( "Project" ).isNull( ) ) {
			    Document oProject = null;
			    try {
				DocumentLink link = sourceDoc.documentLinkValue( "Project" );
				link.setAccessControl( false );
				oProject = application.getDocument( link );
			    } catch( DataNotFoundException ex ) {	// not existent anymore -> treat as no project key
				application.handleException( ex );
			    } catch( AccessException ex ) {
				application.handleException( ex );
			    }
			    if ( oProject != null ) {
				name = oProject.stringValue( "Description" );
				textDocument = oProject;
			    } else {
				name = sourceDoc.stringValue( "Description" );
				textDocument = sourceDoc;
			    }
			} else {
			    name = sourceDoc.stringValue( "Description" );
			    textDocument = sourceDoc;
			}
			Document detail = textDocument.getAdditionalInformation( false );
			if ( detail != null ) {
			    for ( int ii = 1; ii < 10; ii++ ) {
				if ( detail.hasValue( "Text0" + new Value( ii ).stringValue( ) )
					&& !detail.get( "Text0" + new Value( ii ).stringValue( ) ).isNull( ) ) {
				    text2 = text2 + detail.get( "Text0" + new Value( ii ).stringValue( ) ).stringValue( ) + " \\par ";
				}
			    }
			    if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull( ) ) {
				text2 = text2 + detail.get( "Text10" ).stringValue( ) + " \\par ";
			    }
			}
			// The first line of a name stores its amount and additional text; later lines only add
			// their amounts, e.g. 400 and 600 for one project make one row of 1000.
			if ( !jobs.containsKey( name ) ) {
			    jobs.put( name, new Value( line.get( "AmountExternal" ) ) );
			    jobTexts.put( name, text2 );
			} else { // increase price
			    double sum2 = ((Value)jobs.get( name )).doubleValue( );
			    sum2 = sum2 + line.doubleValue( "AmountExternal" );
			    jobs.put( name, new Value( sum2 ) );
			}
		    } else {
			misc.add( line );
		    }
		} else {
		    misc.add( line );
		}
	    }
	    int counter = 0;
	    // A bold heading row precedes the jobs section only when there are jobs.
	    if ( jobs.size( ) > 0 ) {
// Überschrift
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "\\b HONORAR" );
		template.replacePosition( "Positionen", "Preis", " " );
	    }
// Positionen
	    for ( Iterator iterator = jobs.keySet( ).iterator( ); iterator.hasNext( ); ) {
		String name = (String)iterator.next( );
		Value value = (Value)jobs.get( name );
		String text2 = (String)jobTexts.get( name );
		if ( text2 != null ) {
		    name = name + " " + text2;
		}
		name = StringUtils.change( "\n", newLine, name );
		String euroCode = null;
		int index = name.indexOf( (char)128 );
		if ( index >= 0 ) {
		    euroCode = name.substring( index, index + 1 );
		    name = StringUtils.change( euroCode, "\\'80", name );
		}

		double price = value.doubleValue( );
		sumJobs = sumJobs + price;

		// Rows get letters from letterForNumber, and the counter runs on into the misc section,
		// e.g. two job rows A. and B. are followed by misc row C.
		template.replacePosition( "Positionen", "Nummer", letterForNumber( counter ) + "." );
		template.replacePosition( "Positionen", "Text", name );
		// These totals use symbol1 and are not multiplied by the project currency rate.
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( price, 2 ) + " " + symbol1 );
		counter++;
	    }
	    // After the jobs an empty row and the fee total row follow; two more empty rows separate
	    // the sections only when both are present.
	    if ( jobs.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", " " );
		template.replacePosition( "Positionen", "Preis", " " );

		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "Honorar gesamt " );
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( sumJobs, 2 ) + " " + symbol1 );
	    }
	    if ( misc.size( ) > 0 && jobs.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "  " );
		template.replacePosition( "Positionen", "Preis", " " );

		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", " " );
		template.replacePosition( "Positionen", "Preis", " " );
	    }
	    // The production section repeats the pattern: bold heading, one lettered row per misc
	    // line, an empty row and its total.
	    if ( misc.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "\\b PRODUKTIONSKOSTEN" );
		template.replacePosition( "Positionen", "Preis", " " );
	    }
	    for ( int x = 0; x < misc.size( ); x++ ) {
		line = (Document)misc.elementAt( x );
		String name = line.stringValue( "Description" );
		name = StringUtils.change( "\n", newLine, name );
		String euroCode = null;
		int index = name.indexOf( (char)128 );
		if ( index >= 0 ) {
		    euroCode = name.substring( index, index + 1 );
		    name = StringUtils.change( euroCode, "\\'80", name );
		}
		double price = line.doubleValue( "AmountExternal" );
		sumMisc = sumMisc + price;

		template.replacePosition( "Positionen", "Nummer", letterForNumber( counter ) + "." );
		template.replacePosition( "Positionen", "Text", name );
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( price, 2 ) + " " + symbol1 );
		counter++;
	    }
	    if ( misc.size( ) > 0 ) {
		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", " " );
		template.replacePosition( "Positionen", "Preis", " " );

		template.replacePosition( "Positionen", "Nummer", " " );
		template.replacePosition( "Positionen", "Text", "Produktionskosten gesamt " );
		template.replacePosition( "Positionen", "Preis", StringUtils.printPrecision( sumMisc, 2 ) + " " + symbol1 );
	    }
	} else if ( outputType == 10 ) {
	    // Code 10: rows come from structurePositions, grouped by name, each group headed by a bold
	    // numbered title with empty value columns.
	    TreeMap projectsAndJobs = new TreeMap( );
	    projectsAndJobs = structurePositions( allLines, application );
	    int counter = 1;
	    double sumJobDays = 0;
	    for ( Iterator iterator = projectsAndJobs.keySet( ).iterator( ); iterator.hasNext( ); ) {
		String name = (String)iterator.next( );
		String prefix = new Value( counter ).stringValue( ) + ". ";

		template.replacePosition( "Positionen", "Name", "\\b " + prefix + name );
		template.replacePosition( "Positionen", "Tage", "" );
		template.replacePosition( "Positionen", "Satz", "" );
		template.replacePosition( "Positionen", "Summe", "" );

		Vector jobs = (Vector)projectsAndJobs.get( name );
		for ( int i = 0; i < jobs.size( ); i++ ) {
		    Value[ ] array = (Value[ ])jobs.elementAt( i );
		    // Each row prints description, days, daily rate and amount with two decimals; days are
		    // summed over all groups for TageSumme.
		    template.replacePosition( "Positionen", "Name", array[ 0 ].stringValue( ) );
		    template.replacePosition( "Positionen", "Tage", StringUtils.printPrecision( array[ 1 ].doubleValue( ), 2 ) );
		    template.replacePosition( "Positionen", "Satz", StringUtils.printPrecision( array[ 2 ].doubleValue( ), 2 ) );
		    template.replacePosition( "Positionen", "Summe", StringUtils.printPrecision( array[ 3 ].doubleValue( ), 2 ) );
		    sumJobDays = sumJobDays + array[ 1 ].doubleValue( );
		}
		counter++;
	    }

// Logo verfügbar machen
	    String logoDir = "";
	    // LogoDir gets the LogoDir system property followed by "/", or just "/" when it is not
	    // set.
	    Value value = application.getSystemProperty( "LogoDir" );
	    if ( value != null ) {
		logoDir = value.stringValue( );
	    }
	    template.replace( "LogoDir", logoDir + "/" );

// Summe Tage
	    template.replace( "TageSumme", StringUtils.printPrecision( sumJobDays, 2 ) );

	} else if ( outputType == 11 || outputType == 12 ) {
	    PrintOffer_Binz.writeData( template, document );
	} else if ( outputType == 13 ) {
	    PrintOffer_HOB.writeData( template, document );
	} else if ( outputType == 14 ) {
	    PrintOffer_Previon.writeData( template, document );
	} else if ( outputType == 8 ) {
	    PrintOffer_Lauer.writeData( template, document, projectile.getRecalculateCache( ) );
	} else if ( outputType == 15 ) {
	    PrintOffer_IHF.writeData( template, document, projectile.getRecalculateCache( ) );
	} else if ( outputType == 6 ) {
	    PrintOffer_OEW.writeData( template, document );
	} else if ( outputType == 16 ) {
	    PrintOffer_Sigma.writeData( template, document, true );
	} else if ( outputType == 17 ) {
	    PrintOffer_Sigma.writeData( template, document, false );
	} else if ( outputType == 18 ) {
	    PrintOffer_NetCologne.writeData( template, document );
	} // Summe
	// The net amount is converted with the project currency rate; placeholders after the position
	// block are filled for every layout code.
	template.replace( "Nettobetrag", StringUtils.printPrecision( sum * projectCurrencyRate, printPrecision ) );
	// MwSt is the TaxAmount of the linked tax document, or 0 when it cannot be loaded.
	DocumentLink link = document.documentLinkValue( "ValueAddedTax" );
	Document tax = null;
	try {
	    tax = application.getDocument( link );
	} catch( AccessException ex ) {
	    application.handleException( ex );
	} catch( DataNotFoundException ex ) {
	    application.handleException( ex );
	}
	double valueAddedTaxInPercent = 0;
	if ( tax != null ) {
	    valueAddedTaxInPercent = tax.doubleValue( "TaxAmount" );
	}
	template.replace( "MwSt", new Value( valueAddedTaxInPercent ).stringValue( ) );
	// The variable now holds the tax amount: total minus net, each rounded to the primary
	// precision first, e.g. 1190.004 and 1000.001 give 190.00.
	valueAddedTaxInPercent = Value.round( total, printPrecision ) - Value.round( sum, printPrecision );
	template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( valueAddedTaxInPercent * projectCurrencyRate, printPrecision ) );

	template.replace( "Gesamtbetrag", StringUtils.printPrecision( total * projectCurrencyRate, printPrecision ) );

	// The secondary symbol gets the same escape when the flag is on and the secondary constant is
	// EUR.
	if ( config != null && config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) && printConstant2.equals( "EUR" ) ) {
	    symbol2 = "\\'80";
	}

	DateTime when = null;
	// Secondary amounts are converted at the offer date, or at the current time when the offer has
	// none.
	Value temp = (document.hasValue( "OfferDate" ) ? document.get( "OfferDate" ) : null);
	if ( temp != null && !temp.isNull( ) ) {
	    when = temp.dateTimeValue( );
	} else {
	    when = new DateTime( );
	}
	double rate = 0;
	try {
	    sum = moneyExchange.convert( sum, printConstant, printConstant2, when );
	    valueAddedTaxInPercent = moneyExchange.convert( valueAddedTaxInPercent, printConstant, printConstant2, when );
	    total = moneyExchange.convert( total, printConstant, printConstant2, when );
	    // The printed rate is the value of one secondary unit in the primary currency, rounded to
	    // six decimals below.
	    rate = moneyExchange.convert( 1, printConstant2, printConstant, when );
	} catch( NoExchangeRateException ex ) {
	    template.replace( "Zweitwaehrung", symbol2 );
	    template.replace( "Umrechnungskurs", "n/a" );
	    template.replace( "ZW-Nettobetrag", "n/a" );
	    template.replace( "ZW-Mehrwertsteueraufschlag", "n/a" );
	    template.replace( "ZW-Gesamtbetrag", "n/a" );
	    return;
	}
	Value v = new Value( rate );
	v.round( 6 );
	template.replace( "Zweitwaehrung", symbol2 );
	template.replace( "Umrechnungskurs", v.stringValue( ) );
	template.replace( "ZW-Nettobetrag", StringUtils.printPrecision( sum, printPrecision2 ) );
	template.replace( "ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision( valueAddedTaxInPercent, printPrecision2 ) );
	template.replace( "ZW-Gesamtbetrag", StringUtils.printPrecision( total, printPrecision2 ) );

	String projektNummer = "";
	String projektBezeichnung = "";
	String projektBeginn = "";
	String projektEnde = "";
	String kostenstelle = "";
	String costCenter = "";
	String angebotsNummer = "";
	String angebotsBezeichnung = "";
	String kundenNummer = "";
	String ihrAnsprechpartning = "";
	String ihrAnsprechpartning2 = "";
	String ihrAnsprechpartningTitel = "";
	String ihrAnsprechpartningTitel2 = "";
	String gueltigBis = "";
	String ihrAuftrag = "";

	// Default cover text, replaced below by the offer's Note when present.
	String anschreibenText = "Bezugnehmend auf .... übersende ich Ihnen hiermit ein Angebot über";
	angebotsNummer = document.stringValue( "Offer" );
	if ( document.hasValue( "Description" ) && !document.get( "Description" ).isNull( ) ) {
	    angebotsBezeichnung = document.stringValue( "Description" );
	}
	Document project = null;
	temp = (document.hasValue( "Project" ) ? document.get( "Project" ) : null);
	if ( temp != null && !temp.isNull( ) ) {
	    try {
		// Project data: customer ContactNumber, project number, description, planned dates,
		// CostUnit and CostCenter. An access or not-found failure stops the block and leaves later
		// fields empty.
		project = application.getDocument( temp.documentLinkValue( ) );
		if ( project != null ) {
		    Document dCustomer = null;
		    temp = (project.hasValue( "Customer" ) ? project.get( "Customer" ) : null);
		    if ( temp != null && !temp.isNull( ) ) {
			dCustomer = application.getDocument( temp.documentLinkValue( ) );
			temp = (dCustomer.hasValue( "ContactNumber" ) ? dCustomer.get( "ContactNumber" ) : null);
			if ( temp != null && !temp.isNull( ) ) {
			    kundenNummer = temp.stringValue( );
			}
		    }
		    projektNummer = project.stringValue( "Project" );
		    projektBezeichnung = project.stringValue( "Description" );
		    projektBeginn = project.dateValue( "ProjectBeginDatePlanning" ).getDateString( );
		    projektEnde = project.dateValue( "ProjectEndDatePlanning" ).getDateString( );
		    project.dateValue( "ProjectBeginDatePlanning" );
		    project.dateValue( "ProjectEndDatePlanning" );
		    kostenstelle = project.stringValue( "CostUnit" );
		    costCenter = project.stringValue( "CostCenter" );
// Manager
		    Project pro = projectile.createProject( project );
		    // The first and second project managers fill ManagerName and ManagerName2; their links
		    // are loaded with access control off, and a Title caption is prefixed in the Titel
		    // variants.
		    Collection managerCollection = pro.getProjectManagers( );
		    int manCounter = managerCollection.size( );
		    Document manager;
		    if ( manCounter > 0 ) {
			DocumentLink managerLink = managerCollection.get( 0 ).documentLinkValue( );
			manager = null;
			managerLink.setAccessControl( false );
			try {
			    manager = application.getDocument( managerLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
			    application.handleException( ex );
			}
			if ( manager != null ) {
			    if ( manager.hasValue( "FirstName" ) && !manager.get( "FirstName" ).isNull( ) ) {
				ihrAnsprechpartning = ihrAnsprechpartning + manager.stringValue( "FirstName" );
			    }
			    if ( manager.hasValue( "Name" ) && !manager.get( "Name" ).isNull( ) ) {
				ihrAnsprechpartning = ihrAnsprechpartning + " " + manager.stringValue( "Name" );
			    }
			}
			if ( manager != null && manager.hasValue( "Title" ) && !manager.get( "Title" ).isNull( ) ) {
			    ihrAnsprechpartningTitel = application.getCaption( "Value.Title", manager.stringValue( "Title" ) ) + " ";
			}
			ihrAnsprechpartningTitel = ihrAnsprechpartningTitel + ihrAnsprechpartning;
		    }
		    if ( manCounter > 1 ) {
			DocumentLink managerLink = managerCollection.get( 1 ).documentLinkValue( );
			manager = null;
			managerLink.setAccessControl( false );
			try {
			    manager = application.getDocument( managerLink );
			} catch( AccessException ex ) {
			} catch( DatastoreException ex ) {
			    application.handleException( ex );
			}
			if ( manager != null ) {
			    if ( manager.hasValue( "FirstName" ) && !manager.get( "FirstName" ).isNull( ) ) {
				ihrAnsprechpartning2 = ihrAnsprechpartning2 + manager.stringValue( "FirstName" );
			    }
			    if ( manager.hasValue( "Name" ) && !manager.get( "Name" ).isNull( ) ) {
				ihrAnsprechpartning2 = ihrAnsprechpartning2 + " " + manager.stringValue( "Name" );
			    }
			}
			if ( manager != null && manager.hasValue( "Title" ) && !manager.get( "Title" ).isNull( ) ) {
			    ihrAnsprechpartningTitel2 = application.getCaption( "Value.Title", manager.stringValue( "Title" ) ) + " ";
			}
			ihrAnsprechpartningTitel2 = ihrAnsprechpartningTitel2 + ihrAnsprechpartning2;
		    }
		    // The travel cost clause is only replaced when TravelCostAssumption is present and
		    // true; otherwise the placeholder is left untouched.
		    if ( project.hasValue( "TravelCostAssumption" )
			    && (!project.get( "TravelCostAssumption" ).isNull( ) && project.booleanValue( "TravelCostAssumption" )) ) {
			template.replace( "ReisekostenKlausel", "Für diesen Auftrag werden die Reisekosten und sonstige Auslagen von Mitarbeitern der Musterberatung zusätzlich in Rechnung gestellt." );
		    }

		    // OrderNumber fills BestellNummer when set.
		    if ( project.hasValue( "OrderNumber" ) ) {
			if ( project.hasValue( "OrderNumber" ) && !project.get( "OrderNumber" ).isNull( ) ) {
			    ihrAuftrag = project.stringValue( "OrderNumber" );
			}
		    }
		}
	    } catch( AccessException ex ) {
	    } catch( DataNotFoundException ex ) {
	    }
	}
	template.replace( "ProjektNummer", projektNummer );
	template.replace( "ProjektBezeichnung", projektBezeichnung );
	template.replace( "ProjektBeginn", projektBeginn );
	template.replace( "ProjektEnde", projektEnde );
	template.replace( "AngebotsNummer", angebotsNummer );
	template.replace( "AngebotsDescription", angebotsBezeichnung );
	template.replace( "KundenNummer", kundenNummer );
	template.replace( "ManagerName", ihrAnsprechpartning );
	template.replace( "ManagerName2", ihrAnsprechpartning2 );
	template.replace( "ManagerNameTitel", ihrAnsprechpartningTitel );
	template.replace( "ManagerNameTitel2", ihrAnsprechpartningTitel2 );
	template.replace( "Kostenstelle", kostenstelle );
	template.replace( "CostCenter", costCenter );
	template.replace( "BestellNummer", ihrAuftrag );

// anschreibenText überschreiben?
	if ( document.hasValue( "Note" ) && !document.get( "Note" ).isNull( ) ) {
	    anschreibenText = document.stringValue( "Note" );
	}
	template.replace( "AnschreibenText", anschreibenText );
// gültig bis Datum?
	if ( document.hasValue( "ValidUntilDate" ) && !document.get( "ValidUntilDate" ).isNull( ) ) {
	    gueltigBis = document.stringValue( "ValidUntilDate" );
	}
	template.replace( "GueltigBis", gueltigBis );
    }

	/**
	 * This method writes the offer data in the MZ layout into the template.
	 * @param template TemplateReplacer 
	 * @param document Document
	 */
	protected void writeDataMZ(TemplateReplacer template, Document document) {
		// Runs in two passes over the offer lines. The first maps each job source's Job key to the
		// job and to its offer line; the second, after the project sections are written, sorts
		// budget and item lines into two RTF tables. Amounts are printed in the default currency
		// without conversion.
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		Document config = projectile.getCustomization("Projectile");
		Hashtable jobsInOffer = new Hashtable();
		Hashtable jobsAsOfferLine = new Hashtable();
		Value hoursPerDay = application.getSystemProperty("HoursPerDay");
		
		// collect the jobs in the offer
		// remember job and offer line under the job key
		Collection offerLines = document.collectionValue("OfferLines");
		for(int i=0; i<offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			Document sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}
			if(offerLineDoc!=null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc.get("Source").documentLinkValue());
				} catch ( DataNotFoundException ex ) {
					// do nothing; the source document stays null
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				if(sourceDoc!=null && sourceDoc.getType().equals("Job")) {
					String jobKey = sourceDoc.stringValue("Job");
					jobsInOffer.put(jobKey,sourceDoc);
					jobsAsOfferLine.put(jobKey,offerLineDoc);
				}
			}
		}
		
		// fill values
		OfferHeader invUtil = new OfferHeader(document);
		CollectionDocument allLines = invUtil.getLines();
		// Lines are joined with a plain RTF paragraph mark here regardless of DisplayOption, and
		// newPoint is the RTF list text placed before each job heading.
		String newLine = "\\par";
		String newPoint = "{\\listtext\\pard\\plain\\f16\\fs20\\cgrid \\hich\\af16\\dbch\\af0\\loch\\f16 1.\\tab}"; // for numbering the jobs
		int count = allLines.getDocumentCount();
		int precision = 2;
		int printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
		
		String symbol1 = printConstant;
		if(config != null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")) {
			symbol1 = "\\'80";
		}
		
		// place template
		template.replace( "Waehrung", symbol1 );
		// Net and total print with the default currency precision; there is no tax or
		// secondary-currency block in this layout.
		template.replace( "Nettobetrag", StringUtils.printPrecision( sum, printPrecision ) );
		template.replace( "Gesamtbetrag", StringUtils.printPrecision( total, printPrecision ) );
		
		int printPrecision2 = projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
		String printConstant2 = projectile.getSecondaryCurrency().stringValue("PrintConstant");
		DateTime date = null;
		Value temp = document.hasValue("OfferDate") ? document.get("OfferDate") : null;
		if ( temp != null && !temp.isNull() ) {
			date = temp.dateTimeValue();
		} else { // if we find no date, we use the current date of the system
			date = new DateTime();
		}
		
		String projektNummer = "";
		Document project = null;
		temp = document.hasValue( "Project" ) ? document.get( "Project" ) : null;
		if ( temp != null && !temp.isNull() ) {
			try {
			project = application.getDocument( temp.documentLinkValue() );
			// ProjektNummer receives the project's Description; an access or not-found failure
			// leaves it empty and skips the project sections.
			projektNummer = project.stringValue("Description");
			} catch (AccessException ex) {} catch (DataNotFoundException ex) {}
		}
		template.replace("ProjektNummer", projektNummer);
		Project projectUtil = projectile.createProject(project);
		if (project != null) {
		CollectionDocument allProjects = projectUtil.getSubprojects(true);
		CollectionDocument allJobs = projectUtil.getJobs(false);
		String descriptionOfJobs = "";
			String tableRowString = "\\par ";
			Document job;
			Value jobTime = null;
			//PROJECT ITSELF (MAIN PROJECT)
			template.replacePosition("Projekte", "Projektbezeichnung", project.stringValue("Description") + newLine);
			for(int i=0; i<allJobs.getDocumentCount(); i++) {
				job = allJobs.getDocument(i);
			//FIRST: Get the offer line of this job, if the job is in the offer
				Document matchingOfferLine = null;
				// Only jobs with an offer line appear, found through the Job key map from the
				// first pass.
				matchingOfferLine = (Document)jobsAsOfferLine.get(job.stringValue("Job"));
				if(matchingOfferLine!=null) {
			//heading of jobs
				descriptionOfJobs = descriptionOfJobs + newPoint + job.stringValue("Description");
				// The closing "\\line" goes only to a job that is last among all the project's
				// jobs; other offered jobs end with a paragraph mark.
				if(!(i>=allJobs.getDocumentCount()-1)) { // is this not the last job?
					descriptionOfJobs = descriptionOfJobs + newLine; //if NOT the last job, line break
				} else {
					descriptionOfJobs = descriptionOfJobs + "\\line";
				}
				
				// Days are hours divided by the HoursPerDay system property, rounded to two
				// decimals, e.g. 20 hours at 8 hours per day give 2.5, printed with " MT ".
				jobTime = new Value(matchingOfferLine.doubleValue("Hours")/hoursPerDay.doubleValue());
				jobTime.round(2);				
				Value priceValue = new Value( Value.round( matchingOfferLine.doubleValue("AmountExternal"), 2 ));
				//ARBEITSPAKET(JOB)SUMMEN
				String priceExternal = StringUtils.printPrecision( priceValue.doubleValue(), 2 );
				// fillTable is called with a total, so each job row has four cells: description,
				// days, currency symbol and price.
				tableRowString = tableRowString + fillTable( job.stringValue("Description"), jobTime.stringValue() + " MT ", symbol1, priceExternal );
				}
			}
			//closing line for the table
			tableRowString = tableRowString + "\\line ";
			template.replacePosition("Projekte", "APbezeichnung", descriptionOfJobs);
			
			template.replacePosition("Projekte", "APTabelle", tableRowString);
			
			//NOW: (IF EXISTING) PROJECTS FROM HIERARCHY
			for(int j=0; j<allProjects.getDocumentCount(); j++) {
				// The strings are reset for every subproject so each block holds only its own
				// jobs.
				descriptionOfJobs = "";
				tableRowString = "\\par ";
				project = allProjects.getDocument(j);
				
				template.replacePosition("Projekte", "Projektbezeichnung", project.stringValue("Description") + newLine);
				
				projectUtil = projectile.createProject(project);
				allJobs = projectUtil.getJobs(false);	
				for(int i=0; i<allJobs.getDocumentCount(); i++) {
					job = allJobs.getDocument(i);
					//FIRST: Get the offer line of this job, if the job is in the offer
					Document matchingOfferLine = null;
					matchingOfferLine = (Document)jobsAsOfferLine.get(job.stringValue("Job"));
					if(matchingOfferLine!=null) {
				//heading of jobs
					descriptionOfJobs = descriptionOfJobs + newPoint + job.stringValue("Description");
					if(!(i>=allJobs.getDocumentCount()-1)) { // is this not the last job?
						descriptionOfJobs = descriptionOfJobs + newLine; //if NOT the last job, line break
					} else {
						descriptionOfJobs = descriptionOfJobs + "\\line";
					}
					
					jobTime = new Value(matchingOfferLine.doubleValue("Hours")/hoursPerDay.doubleValue());
					jobTime.round(2);				
					Value priceValue = new Value( Value.round( matchingOfferLine.doubleValue("AmountExternal"), 2 ));
					//ARBEITSPAKET(JOB)SUMMEN
					String priceExternal = StringUtils.printPrecision( priceValue.doubleValue(), 2 );
					tableRowString = tableRowString + fillTable( job.stringValue("Description"), jobTime.stringValue() + " MT ", symbol1, priceExternal );
					}
				}
				template.replacePosition("Projekte", "APbezeichnung", descriptionOfJobs);
				
				template.replacePosition("Projekte", "APTabelle", tableRowString);
				
			}

		}
		// collect the budget lines and the item lines of the offer into separate tables
		Document sourceDoc;
		String budgetString = "";
		String itemString = "";
		
		for(int i=0; i<offerLines.size(); i++) {
			Value lineKey = new Value(offerLines.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			Document offerLineDoc = null;
			sourceDoc = null;
			try {
				offerLineDoc = application.getDocument(link);
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}
			if(offerLineDoc!=null) {
				try {
					sourceDoc = application.getDocument(offerLineDoc.get("Source").documentLinkValue());
				} catch ( DataNotFoundException ex ) {
					// do nothing; the source document stays null
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
				// Budget and item lines become three-value rows: description, currency symbol and
				// price; lines with any other source type are not listed.
				if(sourceDoc!=null) {
					Value extPrice = new Value( Value.round( offerLineDoc.doubleValue("AmountExternal"), 2 ));
					String extPriceString = StringUtils.printPrecision( extPrice.doubleValue(), 2 ); //2 == precision
					if(sourceDoc.getType().equals("Budget")) {
						budgetString = budgetString + fillTable(sourceDoc.stringValue("Description"),symbol1,extPriceString,null);	
					} else if(sourceDoc.getType().equals("Item")) {
					itemString = itemString + fillTable(sourceDoc.stringValue("Description"),symbol1,extPriceString,null);
					}
					
				}
			}
		}
		template.replace("Budgets", budgetString);
		template.replace("Items", itemString);
		
		
		
	}

	/**
	 * This method writes the offer data in the ICD layout into the template.
	 * @param template TemplateReplacer 
	 * @param document Document
	 */
	protected void writeDataICD(TemplateReplacer template, Document document) {
		// Fills the ICD layout: the offer number, a project list with each direct subproject and
		// its offered jobs, one priced table per subproject, a license table for items, and a
		// table of subtotals with the grand total. Nothing but the offer number is written when
		// the offer has no loadable project.
		Application application = document.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		Document config = projectile.getCustomization("Projectile");
		OfferHeader invUtil = new OfferHeader(document);
		
		// get working data calendar
		Value temp = config.hasValue("Filiale") ? config.get("Filiale") : null;
		de.norvovex.calendar.Calendar calendar = null;
		if(temp!=null) {
			calendar = projectile.getCalendar( temp.stringValue() );
		}
		double workingHoursDay = 8;
		if ( calendar != null ) {
			workingHoursDay = calendar.getWorkingHoursDay();
		}

		// currency
		int precision = 2;
		int printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
		double sum = document.doubleValue("Amount");
		double total = document.doubleValue("OfferTotal");
				
		double previousOfferSum = 0.0;
		double subtotalProjects = 0.0;
		double subtotalItems = 0.0;
		String symbol1 = printConstant;
		// The currency symbol becomes the RTF escape when PrintEuroSymbol is on and the default
		// constant is EUR.
		if(config != null && config.hasValue("PrintEuroSymbol") && config.booleanValue("PrintEuroSymbol") && printConstant.equals("EUR")) {
			symbol1 = "\\'80";
		}

		// offer number
		String angebotsNummer = "";
		angebotsNummer = document.stringValue( "Offer" );
		template.replace( "AngebotsNummer", angebotsNummer );

		// project of the offer
		temp = document.hasValue( "Project" ) ? document.get( "Project" ) : null;
		Document project = null;
		if ( temp != null && !temp.isNull() ) {
			try {
				project = application.getDocument( temp.documentLinkValue() );
			} catch (AccessException ex) {} catch (DataNotFoundException ex) {}
		}
		
		// subprojects and their jobs into the project list
		Document projectTemp = null;
		CollectionDocument jobs = null;
		Document currentJob = null;
		Document currentOfferLine = null;
		double price = 0.0;
		String priceString = "";
		
		if(project != null) { // if no project is found, cancel this part
			
			Project projectUtil = projectile.createProject(project);
			CollectionDocument subProjects = projectUtil.getSubprojects(false);

			String contentList = "";
			for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
				projectTemp = subProjects.getDocument(i);
				// Each subproject adds a level-one heading from project2RTFList before its jobs.
				contentList = contentList + project2RTFList( "1", projectTemp,"",symbol1, null);

				// jobs of this project in the offer, each followed by its offer line
				jobs = getPositionDocuments( application, document, projectTemp, "Job", true );
				for ( int j = 0; j<jobs.getDocumentCount(); j++ ) {
					currentJob = jobs.getDocument( j );
					currentOfferLine = jobs.getDocument( ++j ); // next document

					// price of this job in the offer
					double[] figures = getPrice(application, document, currentJob);
					price = figures[1];
					priceString = StringUtils.printPrecision(price, 2 );
					contentList = contentList + project2RTFList( "1", currentJob, priceString, symbol1, currentOfferLine );
					priceString = "";
				}
			}
			template.replace( "Projektliste", contentList );

			// collect the items and the subtotals for the tables
			Vector allItems = new Vector();
			Vector subSumNames = new Vector();
			Vector subSumFigures = new Vector();
			
			// one table per subproject with its jobs
			String tables = "";
			jobs = null;
			for ( int i=0; i < subProjects.getDocumentCount(); i++ ) {
				projectTemp = subProjects.getDocument( i );
				// The subtotal is reset per subproject and grows with each job's price.
				subtotalProjects = 0.0;
				jobs = getPositionDocuments( application, document, projectTemp, "Job", false );

				for ( int j=0; j<jobs.getDocumentCount(); j++ ) {
					currentJob = jobs.getDocument( j );
					
					// price of this job in the offer
					double[] figures = getPrice(application, document, currentJob);
					price = figures[1];
					priceString = StringUtils.printPrecision(price, 2 );
					subtotalProjects = subtotalProjects + price;

					String phase = new Value( i+1 ).stringValue() + ". Phase \"" +  projectTemp.stringValue("Description") + "\"";
					String description = "T\u00e4tigkeit / Leistung ";
					String sumName = "Summe Phase " + new Value( i+1 ).stringValue();
					String job = currentJob.stringValue( "Description" );
					// The first job writes the table header; a table with a single job gets its
					// sum row at once, otherwise the last job adds it. e.g. jobs at 500 and 700
					// give rows 500.00 and 700.00 with sum 1200.00.
					if ( j == 0 ) {
						tables += job2RTF( phase, description, sumName, job, priceString, "", true, false ); // first job with table header
						if ( jobs.getDocumentCount()<2 ) { // only one job: the sum row follows right away
							String subTotalProjectsString = StringUtils.printPrecision( subtotalProjects,2 );
							tables += job2RTF( phase, description, sumName, "", "", subTotalProjectsString, false, true );
							// Each finished table records its phase name and printed subtotal for
							// the summary table.
							subSumNames.addElement( "Phase " + new Value( i+1 ).stringValue() + " " + projectTemp.stringValue("Description") );
							subSumFigures.addElement( subTotalProjectsString );
						}
					} else if ( j < jobs.getDocumentCount() - 1 ) { // middle item
						tables += job2RTF( phase, description, sumName, job, priceString, "", false, false );
					} else {
						String subTotalProjectsString = StringUtils.printPrecision( subtotalProjects, 2 );
						tables += job2RTF( phase, description, sumName, job, priceString, subTotalProjectsString, false, true );
						subSumNames.addElement( "Phase " + new Value( i+1 ).stringValue() + " " + projectTemp.stringValue("Description") );
						subSumFigures.addElement( subTotalProjectsString );
					}
				}
			}

			// items
			jobs = null;
			// Items are taken from all lines of the offer: for type Item getPositionDocuments does
			// not compare projects.
			jobs = getPositionDocuments( application, document, project, "Item", false );

			for ( int i=0; i < jobs.getDocumentCount(); i++ ) {
				currentJob = jobs.getDocument( i );
				allItems.add( currentJob );
			}

			// one line per item
			String subList = "";
			Value licenses = new Value( 0 );
			double totalLicenseFee = 0.0;

			for ( int i=0; i<allItems.size(); i++ ) {
				Document currentItem = ( Document )( allItems.elementAt( i ) );
				double[] figures = getPrice(application, document, currentItem);
				double numberOfLicenses = figures[0];
				// The licence count is the line's hours rounded to a whole number; the unit price
				// is the amount divided by it, e.g. 900 over 3 gives 300.00.
				numberOfLicenses = Value.round(numberOfLicenses, 0);
				price = figures[1];
				double singlePrice = price/numberOfLicenses;
				totalLicenseFee = totalLicenseFee + price;
				String singlePriceString = StringUtils.printPrecision( singlePrice, precision );
				priceString = StringUtils.printPrecision( price, precision );
				String description2 = currentItem.stringValue( "Item" );

				// table heading
				String description = "Lizenzen ";
				
				// The licence table follows the same header, middle and last-row pattern as the
				// job tables, ending in a sum row labelled with its description.
				if ( i == 0 ) {
					subList += item2RTF( description2, description, singlePriceString, priceString, "", true, false );
					if(allItems.size()<2) {
						String totalLicenseFeeString = StringUtils.printPrecision(totalLicenseFee,2);
						subList += item2RTF("",description,"","",totalLicenseFeeString,false,true);
						subSumNames.addElement(description);
						subSumFigures.addElement(totalLicenseFeeString);
					}
				} else if (i<allItems.size()-1) {
					subList += item2RTF(description2,description,singlePriceString,priceString,"",false,false);
				} else {
					String totalLicenseFeeString = StringUtils.printPrecision(totalLicenseFee,2);
					subList += item2RTF(description2,description,singlePriceString,priceString,totalLicenseFeeString,false,true);
					subSumNames.addElement(description);
					subSumFigures.addElement(totalLicenseFeeString);
				}
			}
			template.replace( "Tabellen", tables );
			template.replace( "Lizenzen", subList );				

			// total summation
			subList = "";
			double totalSubSumFigure = 0.0;

			for ( int i=0; i < subSumNames.size(); i++ ) {
				String currentSumFigureString = ( String )( subSumFigures.elementAt( i ) );
				// Each subtotal is read back from its printed string into a double before being
				// added.
				double currentSumFigure = ( new Value( currentSumFigureString ) ).doubleValue();
				totalSubSumFigure = totalSubSumFigure + currentSumFigure;
				String description = "Projektpreis ohne Optionen";
				String details = "Einzelsummen";
				String summation = "Gesamtsumme";
				String phase = ( String )( subSumNames.elementAt( i ) );
				
				// The first entry writes the table header and the last one the grand total; with a
				// single subtotal only the header row is written and no total row follows.
				if ( i == 0 ) {
					subList += job2RTF( description, details, summation, phase, currentSumFigureString, "", true, false );
				} else if ( i < subSumNames.size() - 1 ) {
					subList += job2RTF( description, details, summation, phase, currentSumFigureString, "", false, false );
				} else {
					String totalSubSumFigureString = StringUtils.printPrecision( totalSubSumFigure, precision );
					subList += job2RTF( description, details, summation, phase, currentSumFigureString, totalSubSumFigureString, false, true );
				}
			}

			template.replace( "Summen", subList );
		}
	}

  /**
   * Morelogs layout: currency choice as in writeData, a container list of the project tree showing
   * only projects that hold offered jobs or contain such projects, a list of the non-job lines,
   * totals and project fields.
   */
  protected void writeDataMorelogs(TemplateReplacer tr, Document document) {
    Application app = document.getApplication();
    Projectile projectile = (Projectile) app.getData("Projectile");
    Document config = projectile.getCustomization("Projectile");
    OfferHeader invUtil = new OfferHeader(document);

    CollectionDocument allLines = invUtil.getLines();
    int nrOfLines = allLines.getDocumentCount();

    int precision = 2;
    String value;

    Document offerProject = null;

    Document offerProjectCurrency = null;
    boolean setOfferProjectCurrency = false;
    double offerProjectCurrencyRate = 1.;

    // Loads the project and its currency; failures are reported and leave the currency null, which
    // keeps the default currency.
    if (document.hasValue("Project") && (!document.get("Project").isNull()))
      try {
        offerProject = app.getDocument(document.documentLinkValue("Project"));
        if (offerProject != null && (offerProject.hasValue("Currency"))
            && (!offerProject.get("Currency").isNull()))
          offerProjectCurrency = app.getDocument(offerProject
              .documentLinkValue("Currency"));
      } catch (AccessException x) {
        app.handleException(x);
      } catch (DatastoreException dbe) {
        app.handleException(dbe);
      }

    if ((offerProjectCurrency != null)
        && (!offerProjectCurrency.stringValue("Currency").equals(projectile
            .getDefaultCurrency().stringValue("Currency"))))
      setOfferProjectCurrency = true;

    double equalsNum = document.doubleValue("Amount");
    double offerTotal = document.doubleValue("OfferTotal");

    value = "";
    int bet_precision = 2;
    String bet_waehrung = "";
    String waehrung = "";
    // Primary and secondary currency follow the same rule as writeData: the project currency
    // becomes primary only when it differs from the default one.
    if (setOfferProjectCurrency == false) {
      bet_precision = projectile.getDefaultCurrency().intValue(
          "CurrencyPrecision");
      bet_waehrung = projectile.getDefaultCurrency().stringValue(
          "PrintConstant");
      waehrung = bet_waehrung;
    } else {
      bet_precision = offerProjectCurrency.intValue("CurrencyPrecision");
      bet_waehrung = offerProjectCurrency.stringValue("PrintConstant");
      waehrung = bet_waehrung;
    }

    int bet_precision2 = 2;
    String bet_waehrung2 = "";
    String waehrung2 = "";
    MoneyExchange meb = (MoneyExchange) app.getData("MoneyExchange");
    if (setOfferProjectCurrency == false) {

      bet_precision2 = projectile.getSecondaryCurrency().intValue(
          "CurrencyPrecision");
      bet_waehrung2 = projectile.getSecondaryCurrency().stringValue(
          "PrintConstant");
      waehrung2 = bet_waehrung2;
    } else {

      bet_precision2 = projectile.getDefaultCurrency().intValue(
          "CurrencyPrecision");
      bet_waehrung2 = projectile.getDefaultCurrency().stringValue(
          "PrintConstant");
      waehrung2 = bet_waehrung2;
      try {
        // The rate converts one default unit into the project currency at today's date and
        // multiplies every printed total; it stays 1.0 without a rate.
        offerProjectCurrencyRate = meb.convert(1, bet_waehrung2, bet_waehrung,
            new DateTime());
      } catch (NoExchangeRateException nere) {
      }

    }

    waehrung = bet_waehrung;

    if ((config != null) && (config.hasValue("PrintEuroSymbol"))
        && (config.booleanValue("PrintEuroSymbol"))) {
      if (bet_waehrung.equals("EUR"))
        waehrung = "\\'80";
    }

    tr.replace("Waehrung", waehrung);

    Hashtable projectContainers = new Hashtable();
    Hashtable projectJobs = new Hashtable();
    Hashtable relevantProjects = new Hashtable();

    Value tempOfferProjectRef = null;

    Document offerProject2 = null;

    tempOfferProjectRef = document.hasValue("Project") ? document
        .get("Project") : null;

    if ((tempOfferProjectRef != null) && (!tempOfferProjectRef.isNull()))
      try {
        offerProject2 = app.getDocument(tempOfferProjectRef
            .documentLinkValue());
      } catch (com.infodesire.v20.access.AccessException a) {
      } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
      }

    Document lineProject;
    // projectContainers maps every project of the tree below the offer's project to its direct
    // subprojects.
    if (offerProject != null)
      putProjectContainers(offerProject, projectContainers);

    for (int i = 0; i < nrOfLines; i++) {
      Document offerLine;
      offerLine = allLines.getDocument(i);

      Document sourceDocument = null;

      // A line whose source link is set but cannot be loaded is reported and skipped; lines with
      // non-job sources take no part in the container grouping.
      if (offerLine.hasValue("Source")
          && (!offerLine.get("Source").isNull()))
        try {
          DocumentLink dlSource = offerLine
              .documentLinkValue("Source");
          sourceDocument = app.getDocument(dlSource);
        } catch (com.infodesire.v20.access.AccessException x) {
          app.handleException(x);
          continue;
        } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
          app.handleException(x);
          continue;
        }

      if (sourceDocument != null) {
        if (sourceDocument.getType().equals("Job")) {

          lineProject = null;
          if (sourceDocument.hasValue("Project")
              && (!sourceDocument.get("Project").isNull())) {
            // The project of a job is found through the Job wrapper with false; jobs without a
            // project are not grouped.
            Job jex = new Job(sourceDocument);
            lineProject = jex.getProject(false);
          }

          if (lineProject != null) {
            // Lines are grouped per project link; a new DocumentLink is built for each lookup, so
            // grouping relies on DocumentLink's equals and hashCode.
            if (!projectJobs.containsKey(new DocumentLink(lineProject))) {
              Vector projectPositions = new Vector();
              projectPositions.addElement(offerLine);
              projectJobs.put(new DocumentLink(lineProject),
                  projectPositions);
            } else {
              Vector projectPositions = (Vector) projectJobs
                  .get(new DocumentLink(lineProject));
              projectPositions.addElement(offerLine);
            }
          }
        }
      }

    }

    // Marks the projects with offered jobs and all their ancestors, which getContainerList then
    // prints.
    assessProjects(projectJobs, relevantProjects, app);

    String list = "";
    if (offerProject != null)
      list = getContainerList(offerProject, projectContainers, projectJobs,
          relevantProjects, "", "", waehrung);
    tr.replace("Container", list);

    // Non-job lines follow in their own list with description, currency and amount.
    list = getPositionsList(allLines, app, waehrung);

    tr.replace("Positions", list);

    value = StringUtils.printPrecision(equalsNum * offerProjectCurrencyRate,
        bet_precision);
    tr.replace("Nettobetrag", value);

    DocumentLink dlVateSource = document
        .documentLinkValue("ValueAddedTax");
    Document dVATSource = null;
    try {
      dVATSource = app.getDocument(dlVateSource);
    } catch (com.infodesire.v20.access.AccessException x) {
      app.handleException(x);
    } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
      app.handleException(x);
    }
    double mw_source = 0.;

    if (dVATSource != null)
      mw_source = dVATSource.doubleValue("TaxAmount");

    Value mw_value = new Value(mw_source);
    tr.replace("MwSt", mw_value.stringValue());

    // Tax amount is total minus net without rounding first, then converted and printed with the
    // primary precision.
    mw_source = offerTotal - equalsNum;
    value = StringUtils.printPrecision(mw_source * offerProjectCurrencyRate,
        bet_precision);
    tr.replace("Mehrwertsteueraufschlag", value);

    value = StringUtils.printPrecision(offerTotal * offerProjectCurrencyRate,
        bet_precision);

    tr.replace("Gesamtbetrag", value);

    if ((config != null) && (config.hasValue("PrintEuroSymbol"))
        && (config.booleanValue("PrintEuroSymbol"))) {
      if (bet_waehrung2.equals("EUR"))
        waehrung2 = "\\'80";
    }

    String projektNummer = "";
    String projektBezeichnung = "";
    String projektBeginn = "";
    String projektEnde = "";
    String kostenstelle = "";

    String angebotsNummer = "";
    String angebotsDescription = "";
    String kundenNummer = "";

    angebotsNummer = document.stringValue("Offer");

    if (document.hasValue("Description")
        && (!document.get("Description").isNull()))
      angebotsDescription = document.stringValue("Description");

    Value offerCustomerRef = null;

    Value temp = null;
    temp = document.hasValue("Project") ? document.get("Project") : null;

    if (temp != null && !temp.isNull())
      try {
        // Project fields: customer ContactNumber, project number, description, planned dates and
        // CostUnit; an access or not-found failure leaves the later fields empty.
        Document docProject = app.getDocument(temp
            .documentLinkValue());

        Value temp2 = null;
        temp2 = docProject.hasValue("Customer") ? docProject.get("Customer")
            : null;

        if (temp2 != null && !temp2.isNull()) {
          offerCustomerRef = temp2;
          Document docCustomer = app
              .getDocument(offerCustomerRef.documentLinkValue());
          temp2 = docCustomer.hasValue("ContactNumber") ? docCustomer
              .get("ContactNumber") : null;

          if (temp2 != null && !temp2.isNull()) {

            kundenNummer = temp2.stringValue();

          }

        }

        projektNummer = docProject.stringValue("Project");
        projektBezeichnung = docProject.stringValue("Description");
        projektBeginn = docProject.dateValue("ProjectBeginDatePlanning")
            .getDateString();
        projektEnde = docProject.dateValue("ProjectEndDatePlanning")
            .getDateString();
        kostenstelle = docProject.stringValue("CostUnit");

        projectile.createProject(docProject);

      } catch (com.infodesire.v20.access.AccessException a) {
      } catch (com.infodesire.v20.datastore.DataNotFoundException x) {
      }

    tr.replace("ProjektNummer", projektNummer);
    tr.replace("ProjektBezeichnung", projektBezeichnung);
    tr.replace("ProjektBeginn", projektBeginn);
    tr.replace("ProjektEnde", projektEnde);

    tr.replace("AngebotsNummer", angebotsNummer);
    tr.replace("AngebotsDescription", angebotsDescription);
    tr.replace("KundenNummer", kundenNummer);
    tr.replace("Kostenstelle", kostenstelle);

  }

  /**
   * Returns one RTF table row. The string opens with "}" and ends with "{", so it is placed inside
   * an open brace group of the surrounding text. With a null total the row has description,
   * position text, a right-aligned value and an empty fourth cell; with a total it has
   * description, right-aligned position text, value and right-aligned total.
   */
  public String fillTable(String containerDescription, String positionDescription, String value, String totalvalue) {
    String result = "";
    if (totalvalue == null) {
      result = new StringBuffer().append(result)
          .append("}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\cellx7088\\clvertalt\\cltxlrtb \\cellx8080\\pard \\nowidctlpar\\widctlpar\\intbl")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\adjustright {\\f16\\fs20 ").append(containerDescription)
          .append("\\cell ").append(positionDescription).append("\\cell }\\pard ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(value).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\cell }\\pard \\nowidctlpar")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {")
          .toString();
    } else {
      result = new StringBuffer().append(result)
          .append("}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb \\cellx4111\\clvertalt\\cltxlrtb ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb \\cellx7088\\pard ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(containerDescription).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(positionDescription).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(value).append("\\cell }\\pard ").toString();
      result = new StringBuffer().append(result)
          .append("\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 ")
          .append(totalvalue).append("\\cell }\\pard ")
          .toString();
      result = new StringBuffer().append(result)
          .append("\\nowidctlpar\\widctlpar\\intbl\\adjustright { ").toString();
      result = new StringBuffer().append(result)
          .append("\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {")
          .toString();
    }
    return result;
  }

  /**
   * Collects source documents of the offer's lines of the given type. Items are taken from every
   * line; other types only when their project's "Project" value equals that of destination. With
   * withOfferLines each match is followed by its offer line, giving the pairs that writeDataICD
   * reads two at a time.
   */
  protected CollectionDocument getPositionDocuments(Application application,
      Document offer, Document destination, String type,
      boolean withOfferLines) {
    CollectionDocument result = new CollectionDocumentImpl(application, " ");
    Collection offerLines = offer.collectionValue("OfferLines");
    for (int i = 0; i < offerLines.size(); i++) {
      Value temp = new Value(offerLines.get(i).documentLinkValue());
      DocumentLink lineLink = temp.documentLinkValue();
      Document currentLine = null;
      try {
        currentLine = application.getDocument(lineLink);
      } catch (DatastoreException e) {
        application.handleException(e);
      } catch (AccessException e) {
        application.handleException(e);
      }
      // Lines that cannot be loaded or have no source are skipped; not-found errors on the source
      // are ignored, others reported.
      if (currentLine != null) {
        if (currentLine.hasValue("Source")
            && (!currentLine.get("Source").isNull())) {
          Document currentLineSource = null;
          try {
            currentLineSource = application.getDocument(currentLine.get(
                "Source").documentLinkValue());
          } catch (DataNotFoundException e1) {
          } catch (DatastoreException e) {
            application.handleException(e);
          } catch (AccessException e) {
            application.handleException(e);
          }
          if (currentLineSource != null) {
            if (currentLineSource.getType().equals(type)) {
              if (type.equals("Item")) {
                result.addDocument(currentLineSource);
              } else {
                if (currentLineSource.hasValue("Project")
                    && (!currentLineSource.get("Project").isNull())) {
                  Document proj = null;
                  try {
                    proj = application.getDocument(currentLineSource.get(
                        "Project").documentLinkValue());
                  } catch (DataNotFoundException e2) {
                  } catch (DatastoreException e) {
                    application.handleException(e);
                  } catch (AccessException e) {
                    application.handleException(e);
                  }
                  if (proj != null) {
                    // Projects are matched by their "Project" string value, not by document
                    // identity.
                    if (destination.stringValue("Project").equals(
                        proj.stringValue("Project"))) {
                      result.addDocument(currentLineSource);
                      if (withOfferLines)
                        result.addDocument(currentLine);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns hours at index 0 and external amount at index 1 of the offer line whose Job or Item
   * key matches currentDocument; both stay 0 when nothing matches, and with several matches the
   * last line wins.
   */
  protected double[] getPrice(Application application, Document offer,
      Document currentDocument) {
    double[] result = new double[2];
    result[0] = 0.;
    result[1] = 0.;
    Collection offerLines = offer.collectionValue("OfferLines");
    for (int i = 0; i < offerLines.size(); i++) {
      Value temp = new Value(offerLines.get(i).documentLinkValue());
      DocumentLink lineLink = temp.documentLinkValue();
      Document currentLine = null;
      try {
        currentLine = application.getDocument(lineLink);
      } catch (DatastoreException e) {
        application.handleException(e);
      } catch (AccessException e) {
        application.handleException(e);
      }
      if (currentLine != null) {
        if (currentLine.hasValue("Source")
            && (!currentLine.get("Source").isNull())) {
          Document currentLineSource = null;
          try {
            currentLineSource = application.getDocument(currentLine.get(
                "Source").documentLinkValue());
          } catch (DataNotFoundException e1) {
          } catch (DatastoreException e) {
            application.handleException(e);
          } catch (AccessException e) {
            application.handleException(e);
          }
          if (currentLineSource != null) {
            // Job-Document
            if (currentDocument.getType().equals("Job")
                && currentLineSource.getType().equals("Job")) {
              if (currentDocument.stringValue("Job").equals(
                  currentLineSource.stringValue("Job"))) {
                result[0] = currentLine.doubleValue("Hours");
                result[1] = currentLine.doubleValue("AmountExternal");
              }
            } else if (currentLineSource != null
                && currentDocument.getType().equals("Item")
                && currentLineSource.getType().equals("Item")) {
              if (currentDocument.stringValue("Item").equals(
                  currentLineSource.stringValue("Item"))) {
                result[0] = currentLine.doubleValue("Hours");
                result[1] = currentLine.doubleValue("AmountExternal");
              }
            }
          }
        }
      }
    }
    return result;
  }

	/**
	 * Builds one RTF row of a two-column phase table; withHeader prepends a numbered heading and
	 * the shaded header row, withSum appends a bold sum row. The price fields carry fixed formula
	 * instructions and show the passed strings as their displayed results.
	 */
	public String job2RTF(String tableName, String tableDescription, String sumName, String jobName, String price, String sumPrice, boolean withHeader, boolean withSum)
	{
		String topic = "";
		if (withHeader) {
    		topic += "\\par {\\listtext\\pard\\plain\\s2 " + 
	            "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
	    	topic += "10.1\\tab}}\\pard\\plain \\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\" +
	            "tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";
	
		    topic += tableName;
		}
		
		String tableHeaderString = "";
		if (withHeader) {
			tableHeaderString = "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 " +
			"\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
			tableHeaderString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 " +
			"\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
			tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			tableHeaderString += "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
			tableHeaderString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 " +
			"\\clcbpat8\\cltxlrtb ";
			tableHeaderString += "\\cellx9072\\pard\\plain \\s36\\sb60\\sa60\\sl180\\slmult0";
			tableHeaderString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid " +
			"{\\b ";
	
	
			// tableDescription fills the first header cell; the second header cell has a fixed
			// caption.
			tableHeaderString += tableDescription + "\\cell ".toString();
			
			tableHeaderString += "}\\pard \\s36\\qc\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\" +
			"adjustright {\\b Kosten in Euro\\cell ";
			tableHeaderString += "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright";
			
			tableHeaderString += "\\f1\\fs22\\lang1031\\cgrid {\\b \\row }";
	
			tableHeaderString += "\n\n";
		}

		String tableRowString = "";
		tableRowString = "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 " +
		"\\trbrdrl\\brdrs\\brdrw10 ";
		tableRowString += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 " +
		"\\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
		tableRowString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
		"\\clbrdrb";
		tableRowString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230" +
		"\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
		tableRowString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr" +
		"\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
		tableRowString += "\\s36\\sb60\\sa60\\sl180\\slmult0";
		tableRowString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid " +
		"{";
	
		String taskNameString = "";
		taskNameString += jobName;
		// jobName fills the left cell and price the field result of the right cell.
		tableRowString += taskNameString;
		
		tableRowString += "\\cell }\\pard \\s36\\sb60\\sa60\\sl180\\slmult0" +
		"\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
		tableRowString += "{\\field{\\*\\fldinst { =Installation1 \\\\# \"";
		tableRowString += "}{" + "#.##0,00" + "}\"".toString();
		tableRowString += "{\" }}{\\fldrslt {\\lang1024 ";	
	
		tableRowString += price;
		
		tableRowString += "}}}{\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
	
	
	
		tableRowString += "\\f1\\fs22\\lang1031\\cgrid {\\row }\\pard \\nowidctlpar\\widctlpar" +
		"\\adjustright ";
	
		tableRowString += "\n\n";
		
		
	
		String sumString = "";
		if (withSum) {
			
	
			sumString += "{ }" + "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
	        "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
			sumString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv" +
	        "\\brdrs\\brdrw10 ";
			sumString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
	        "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			sumString += "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs" +
	        "\\brdrw10 ";
			sumString += "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb";
			sumString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
			sumString += "\\cellx9072\\pard\\plain ";
			sumString += "\\s17\\sb60\\sa60\\sl180\\slmult0";
			sumString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
			sumString += "\\f1\\fs18\\lang1031\\cgrid {\\b ";
			
	
			// sumName fills the left cell of the sum row and sumPrice its displayed result; the
			// row is wrapped in the bookmark Summe1P.
			sumString += sumName + "\\cell }".toString();
			
			sumString += "\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
			sumString += "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
			sumString += "{" + "\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ".toString();
			sumString += "{" + "\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 ";
	
	
			sumString += sumPrice;
	
	
			sumString += "}}}{\\b ";
			sumString += "{" + "\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar" +
	        "\\intbl\\adjustright ";
			
	
			sumString += "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar" +
	        "\\adjustright {"; 
	
			sumString += "\n\n";	
		} // of if (withSum)
	
		String rtfString = topic + tableHeaderString + tableRowString + sumString;
		return rtfString;
		
	}
	
	
	/**
	 * Builds one RTF row of the three-column licence table; withHeader prepends the fixed heading
	 * and the shaded header row with tableName in the first cell, withSum appends a bold "Summe
	 * Licences" style row showing sumPrice.
	 */
	public String item2RTF(String itemName, String tableName,
			String singlePrice, String totalPrice, String sumPrice, boolean withHeader, boolean withSum)
	{
	
		String licenseTopic = "";
		if (withHeader) {
	        
	        licenseTopic += "\\par {\\*\\bkmkstart _Ref522526698}{\\*\\bkmkstart _Toc522671346}{\\listtext\\pard\\plain\\s2 "; 
	        licenseTopic += "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
	    	licenseTopic += "10.4\\tab}}\\pard\\plain \\s2\\fi-851\\li851";
	    	licenseTopic += "\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright ";
	    	licenseTopic += "\\b\\f1\\lang1031\\cgrid {";
	    	licenseTopic += "Lizenzen (Projektpreis)";
	    	licenseTopic += "{\\*\\bkmkend _Ref522526698}{\\*\\bkmkend _Toc522671346}";
	    	licenseTopic += "\\par }";
		} // if (withHeader)
		
		String licenseHeaderString = "";
		if (withHeader) {
			licenseHeaderString += "\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl" +
			"\\brdrs\\brdrw10 ";
			licenseHeaderString += "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh" +
			"\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
			licenseHeaderString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs" +
			"\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			licenseHeaderString += "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx5387\\clvertalt" +
			"\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs";
			licenseHeaderString += "\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 " +
			"\\clcbpat8\\cltxlrtb \\cellx7230";
			licenseHeaderString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
			"\\clbrdrb\\brdrs\\brdrw10 ";
			licenseHeaderString += "\\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx9072\\" +
			"pard\\plain \\s17\\sb60\\sa60\\sl180";
			licenseHeaderString += "\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
			licenseHeaderString += "\\f1\\fs18\\lang1031\\cgrid {\\b ";
			licenseHeaderString += tableName;
			licenseHeaderString += "\\cell }\\pard \\s17\\qc\\sb60\\sa60\\sl180\\slmult0";
			licenseHeaderString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Einzelpreis in Euro\\cell Kosten in Euro\\cell ";
			licenseHeaderString += "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\b \\row }";
		} // if (withHeader)
		
	    
		String licenseRowString = "";
		licenseRowString += "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 " +
				"\\trbrdrb";
		licenseRowString += "\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 " +
				"\\trbrdrv\\brdrs\\brdrw10 ";
		licenseRowString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 " +
				"\\clbrdrb\\brdrs\\brdrw10 ";
		licenseRowString += "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx5387\\clvertalt" +
				"\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl";
		licenseRowString += "\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 " +
				"\\cltxlrtb \\cellx7230\\clvertalt";
		licenseRowString += "\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs" +
				"\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
		licenseRowString += "\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180\\slmult0";
		licenseRowString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid ";
		licenseRowString += "{";
		// itemName, singlePrice and totalPrice fill the three cells; the total is the displayed
		// result of a fixed multiply field.
		licenseRowString += itemName;
		licenseRowString += "\\cell }\\pard ";
		licenseRowString += "\\s17\\sb60\\sa60\\sl180\\slmult0" +
		"\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
		licenseRowString += "{";
		licenseRowString += singlePrice;
		licenseRowString += "\\cell }";
		licenseRowString += "{\\field{\\*\\fldinst { = A2 * B2 \\\\# #.##0,00 }}{\\fldrslt {\\lang1024 ";
		
		licenseRowString += totalPrice;
		
		licenseRowString += "}}}{\\cell }";
		licenseRowString += "\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\" +
				"lang1031\\cgrid {\\row }\\pard ";
		licenseRowString += "\\nowidctlpar\\widctlpar\\adjustright ";
	
	
		String zwischensummeString = "";
		if (withSum) {
			

	
			zwischensummeString += "{ }" + "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 " +
					"\\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
			zwischensummeString += "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 " +
					"\\trbrdrv\\brdrs\\brdrw10 ";
			zwischensummeString += "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs" +
					"\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
			zwischensummeString += "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt" +
					"\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
			zwischensummeString += "\\clbrdrb";
			zwischensummeString += "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb ";
			zwischensummeString += "\\cellx9072\\pard\\plain ";
			zwischensummeString += "\\s17\\sb60\\sa60\\sl180\\slmult0";
			zwischensummeString += "\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
			zwischensummeString += "\\f1\\fs18\\lang1031\\cgrid {\\b ";
			zwischensummeString += "Summe Lizenzen ";
			zwischensummeString += "\\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
			zwischensummeString += "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
			zwischensummeString += "{" + "\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ".toString();
			zwischensummeString += "{" + "\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 ";
			zwischensummeString += sumPrice;
			zwischensummeString += "}}}{\\b ";
			zwischensummeString += "{" + "\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar" +
	        "\\intbl\\adjustright ";
			zwischensummeString += "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar" +
	        "\\adjustright ";
			zwischensummeString += "{"; 
		} // of if (withSum)
	
	
		String itemString = licenseTopic + licenseHeaderString + licenseRowString + zwischensummeString;
		return itemString;	
		
	}

  /**
   * Returns RTF for the project list. A Project document gives a level-one heading with a page
   * break, its description and the extra texts of the project; any other document gives a
   * level-two heading with the extra texts of offerLine, then a paragraph with the description,
   * price and currency.
   */
  public String project2RTFList ( String index, Document document, String price, String currency, Document offerLine ) {   
  
    String result = "";  
    if ( document.getType().equals( "Project" ) ) {  
      
      
      String projectDescription = "";  
      if ( document.hasValue( "Description" ) && !document.get( "Description" ).isNull() )            
        projectDescription = document.stringValue( "Description" );    
    
    Document detail = document.getAdditionalInformation( false );    
    String additionalText = "";  
    if ( detail != null ) {  
      // Extra texts are Text01 to Text09 and then Text10, each followed by a space; missing or
      // null entries are skipped.
      for ( int i = 1; i < 10; i++ ) {  
        if ( detail.hasValue( "Text0" + new Value( i ).stringValue() )  
            && !detail.get( "Text0" + new Value( i ).stringValue() ).isNull() ) {  
          additionalText = additionalText + detail.get( "Text0" + new Value( i ).stringValue() ).stringValue() + " ";  
        }  
      }  
      if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull() ) {  
        additionalText = additionalText + detail.get( "Text10" ).stringValue() + " ";  
      }  
    }  
    
    /*  
     *   
     *  Code für Main List  
     *   
     */  
    String mainTopic = "";  
    
    mainTopic = mainTopic + "\\par {\\listtext\\pard\\plain\\s1 \\b\\f1\\fs28\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5\\tab}}";  
    mainTopic = mainTopic + "\\pard\\plain \\s1\\qj\\fi-1134\\li1134\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab";  
    mainTopic = mainTopic + "\\tx432\\tx851\\ls47\\outlinelevel0\\adjustright \\b\\f1\\fs28\\lang1031\\cgrid {\\page ";  
    mainTopic = mainTopic + "{\\*\\bkmkstart _Toc532377476}{\\*\\bkmkstart _Toc433691178}{";  
    mainTopic = mainTopic + "\\*\\bkmkstart _Toc433794330}" + projectDescription + "{\\*\\bkmkend _Toc532377476}";  
    mainTopic = mainTopic + "\\par }\\pard\\plain \\s19\\qj\\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031";  
    mainTopic = mainTopic + "\\cgrid {" + additionalText;  
    
    result = mainTopic;  
  }  
  else {  
    
    String jobDescription = "";  
    if ( document.hasValue( "Description" ) && !document.get( "Description" ).isNull() )            
      jobDescription = document.stringValue( "Description" );    
    String additionalText = "";  
    // Without an offer line the level-two heading carries no extra text.
    if ( offerLine != null ) {  
      Document detail = offerLine.getAdditionalInformation( false );  
      if ( detail != null ) {  
        for ( int i = 1; i < 10; i++ ) {  
          if ( detail.hasValue( "Text0" + new Value( i ).stringValue() )  
              && !detail.get( "Text0" + new Value( i ).stringValue() ).isNull() ) {  
            additionalText = additionalText + detail.get( "Text0" + new Value( i ).stringValue() ).stringValue() + " ";  
          }  
        }  
        if ( detail.hasValue( "Text10" ) && !detail.get( "Text10" ).isNull() ) {  
          additionalText = additionalText + detail.get( "Text10" ).stringValue() + " ";  
        }  
      }  
    }  
    
    /*  
     *   
     *  Code für Sub List  
     *   
     */  
    String subTopic = "";  
    subTopic = subTopic + "\\par {\\*\\bkmkstart _Toc532377477}{\\listtext\\pard\\plain\\s2 ";  
    subTopic = subTopic + "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5.1\\tab}}\\pard\\plain ";  
    subTopic = subTopic + "\\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab\\tx576\\tx851";  
    subTopic = subTopic + "\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";  
    subTopic = subTopic + "{\\*\\bkmkend _Toc532377477}";  
    subTopic = subTopic + "\\par }\\pard\\plain \\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031\\cgrid {" + additionalText;  
    
    String paragraph = "";  
    paragraph = paragraph + "\\par \\par }\\pard \\qj\\nowidctlpar\\widctlpar\\adjustright {\\fs20 Aufwand für die Beispielfirma ";  
    paragraph = paragraph + "\\par " + document.stringValue( "Description" );  
    paragraph = paragraph + "\\par " + price + " " + currency;  
    
    result = subTopic + paragraph;  
  }  
    
  return result;  
  
}  
  
/**
 * Recursively maps each project to the collection of its direct subprojects, fetched with false
 * and false; leaves map to empty collections, so every project of the tree has an entry.
 */
public void putProjectContainers( Document project, Hashtable projectContainers ) {  
    
  CollectionDocument subprojects = new Project( project ).getSubprojects( false, false );  
  projectContainers.put( project, subprojects );  
  for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {  
    putProjectContainers( subprojects.getDocument( i ), projectContainers );  
  }  
    
}  
  
  
/**
 * Walks the subproject tree depth first; each relevant project prints one line indented by four
 * spaces per level, with the sum of its grouped offer lines or just a paragraph mark. Irrelevant
 * projects print nothing but are still descended into, so a relevant grandchild is found below
 * them.
 */
public String getContainerList( Document project, Hashtable projectContainers, Hashtable projectJobs, Hashtable relevantProjects, String indent, String oldResult, String currency ) {  
  
  // Get Subprojects  
  
  String result = "";  
  Enumeration e = projectContainers.keys();  
  // The lookup expects project to be a key from putProjectContainers.
  CollectionDocument subprojects = (CollectionDocument) projectContainers.get( project );  
  
  indent = indent + "    ";  
  
  for ( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {  
    
    // Get current Project  
    
    Document containerDoc = subprojects.getDocument( subprojectIndex );  
    if ( relevantProjects.containsKey( new DocumentLink( containerDoc ) ) ) {  
      
      result = result + indent + containerDoc.stringValue( "Description" );  
      
      // Summ Jobs  
      Vector positions = null;  
      if ( projectJobs.get( new DocumentLink( containerDoc ) ) != null ) {  
        positions = (Vector) projectJobs.get( new DocumentLink( containerDoc ) );  
      }  
      
      if ( positions != null ) {  
        // e.g. two grouped lines of 300 and 450 print the project line with currency and "750.00".
        double posSum = 0;  
        for ( int posIndex = 0; posIndex < positions.size(); posIndex++ ) {  
          Document pos = (Document) positions.elementAt( posIndex );  
          posSum = posSum + pos.doubleValue( "AmountExternal" );  
        }  
        result = result + " \\tab " + currency + " \\tab " + StringUtils.printPrecision( posSum, 2 ) + " \\par ";  
      }  
      else {  
        result = result + " \\par ";  
      }  
    }  
    // The recursion passes the current indent, so children appear four spaces further in.
    result = result + getContainerList( containerDoc, projectContainers, projectJobs, relevantProjects, indent, result, currency );  
    
  }  
  
  return result;  
}  
  
/**
 * Marks every project that holds grouped offer lines, and each of its ancestors found through
 * getParent(false), as relevant; the stored value is only a marker.
 */
public void assessProjects( Hashtable projectJobs, Hashtable relevantProjects, Application application ) {  
    
  Enumeration e = projectJobs.keys();  
  while ( e.hasMoreElements() ) {  
    DocumentLink projectLink = (DocumentLink) e.nextElement();  
    relevantProjects.put( projectLink, "dddd" );  
    
    Document project = null;  
    try {  
      
      project = application.getDocument( projectLink );  
      
    }  
    catch ( DatastoreException ex ) {  
      application.handleException( ex );  
    }  
    catch ( AccessException ex ) {  
      application.handleException( ex );  
    }  
        
    while ( ( project = new Project( project ).getParent( false ) ) != null ) {  
      relevantProjects.put( new DocumentLink( project ), "dddd" );  
    }  
    
  }  
}  
  
  
/**
 * Returns one RTF line per offer line whose source is not a Job, including lines without a source;
 * job lines are left out because the container list already sums them.
 */
public String getPositionsList( CollectionDocument allLines, Application application, String currency ) {  
  
  String result = "";  
  Document sourceDoc;  
  for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {  
    
    Document lineDoc = allLines.getDocument( i );  
    sourceDoc = null;  
    
    // Get Sourcedoc  
    
    if ( lineDoc.hasValue( "Source" ) && !lineDoc.get( "Source" ).isNull() ) {  
      
      DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );  
      
      // A line whose source link is set but cannot be loaded is reported and skipped.
      try {  
        sourceDoc = application.getDocument( sourceLink );  
      }  
      catch ( AccessException ex ) {  
        application.handleException( ex );  
        continue;  
      }  
      catch ( DataNotFoundException ex ) {  
        application.handleException( ex );  
        continue;  
      }  
    }  
    
    
    
    /*  
     *   
     * Bei Job keine einzelnen Zeilen  
     *   
     */  
    if ( sourceDoc == null || !sourceDoc.getType().equals( "Job" ) ) {  
      result = result + "  " + lineDoc.stringValue( "Description" );  
      result = result + " \\tab " + currency + " " + " \\tab ";  
      result = result + StringUtils.printPrecision( lineDoc.doubleValue( "AmountExternal" ), 2 ) + " \\par ";  
    }  
  }  
  return result;  
}  
  
  
/**
 * Maps 0 to "A", 1 to "B" and so on using character code 65 plus the number modulo 26, so 26
 * starts again at "A".
 */
protected String letterForNumber( int i ) {  
  String letter = "";  
  int j = ( i % 26 ) + 65;  
  char[] c = new char[] { (char) j  };  
  letter = new String( c );  
  return letter;  
}  
  
/**
 * Formats a date with German month names from the zero-based calendar month, e.g. day 5 and month
 * index 2 give "5. März" followed by the year, or "März" and the year when withDay is false.
 */
public String formatDate( DateTime date, boolean withDay ) {  
  String formatedDate = "";  
  DateTime rawDate = new DateTime( date );  
  String tag = new Value( rawDate.get( Calendar.DATE ) ).toString();  
  String jahr = new Value( rawDate.get( Calendar.YEAR ) ).toString();  
  String monat = "";  
  int monatInt = rawDate.get( Calendar.MONTH );  
  if ( monatInt == 0 ) {  
    monat = "Januar";  
  }  
  else {  
    if ( monatInt == 1 ) {  
      monat = "Februar";  
    }  
    else {  
      if ( monatInt == 2 ) {  
        monat = "März";  
      }  
      else {  
        if ( monatInt == 3 ) {  
          monat = "April";  
        }  
        else {  
          if ( monatInt == 4 ) {  
            monat = "Mai";  
          }  
          else {  
            if ( monatInt == 5 ) {  
              monat = "Juni";  
            }  
            else {  
              if ( monatInt == 6 ) {  
                monat = "Juli";  
              }  
              else {  
                if ( monatInt == 7 ) {  
                  monat = "August";  
                }  
                else {  
                  if ( monatInt == 8 ) {  
                    monat = "September";  
                  }  
                  else {  
                    if ( monatInt == 9 ) {  
                      monat = "Oktober";  
                    }  
                    else {  
                      if ( monatInt == 10 ) {  
                        monat = "November";  
                      }  
                      else {  
                        if ( monatInt == 11 ) {  
                          monat = "Dezember";  
                        }  
                      }  
                    }  
                  }  
                }  
              }  
            }  
          }  
        }  
      }  
    }  
  }  
    
  if ( withDay ) {  
    formatedDate = tag + ". " + monat + " " + jahr;  
  }  
  else {  
    formatedDate = monat + " " + jahr;  
  }  
    
  return formatedDate;  
}  
    
   
  
/**
 * Groups offer lines for the layout with days and daily rates into a map sorted by name: jobs and
 * budgets under their project's description, lines without a source under their own description.
 * Each entry is a four-value array of description, quantity, rate and amount.
 */
protected TreeMap structurePositions ( CollectionDocument allLines, Application application ) {  
    
  TreeMap printLines = new TreeMap();  
  
  int i, bestellIndex = 1;  
  for ( i = 0; i < allLines.getDocumentCount(); i++ ) {  
    Document line = allLines.getDocument( i );  
    /*  
     *   0 = Description 1 = Quantity 2 = Amount 3 = Amount
     */  
    Value[] array = new Value[4];  
    array[0] = new Value( "" );  
    array[1] = new Value( 0.0d );  
    array[2] = new Value( 0.0d );  
    array[3] = new Value( 0.0d );  
    
    Document sourceDoc = null;  
    try {  
      // Not-found errors on the source are ignored and others reported; a line whose source stays
      // null is grouped under its own description.
      sourceDoc = application.getDocument( line.get( "Source" ).documentLinkValue() );  
    }  
    catch ( DataNotFoundException ex ) {  
    }  
    catch ( DatastoreException ex ) {  
      application.handleException( ex );  
    }  
    catch ( AccessException ex ) {  
      application.handleException( ex );  
    }  
    
    if ( sourceDoc != null ) {  
      if ( sourceDoc.getType().equals( "Job" ) ) {  
        Document project = null;  
        if ( !sourceDoc.get( "Project" ).isNull() ) {  
          try {  
            project = application.getDocument( sourceDoc.get( "Project" ).documentLinkValue() );  
          }  
          catch ( DataNotFoundException ex ) {  
          }  
          catch ( DatastoreException ex ) {  
            application.handleException( ex );  
          }  
          catch ( AccessException ex ) {  
            application.handleException( ex );  
          }  
        }  
        
        Document employee = null;  
        // Hours per day default to 8 and are replaced by the employee's working time for today
        // when an employee is linked and its value is positive.
        double hoursPerDay = 8.0d;  
        if ( !sourceDoc.get( "Employee" ).isNull() ) {  
          
          // Arbeitszeit pro Tag des tatsächlichen Mitarbeiters ermitteln  
          try {  
            employee = application.getDocument( sourceDoc.get( "Employee" ).documentLinkValue() );  
            if ( employee != null ) {  
              Employee empUtil = new Employee( employee );  
              hoursPerDay = empUtil.getWorkingTimeDay( new DateTime() );  
              
              if ( hoursPerDay <= 0.0d ) {  
                // Zur Sicherheit, falls Arbeitszeit 0 Stunden gespeichert worden ist  
                hoursPerDay = 8.0d;  
              }  
            }  
          }  
          catch ( DataNotFoundException ex ) {  
          }  
          catch ( DatastoreException ex ) {  
            application.handleException( ex );  
          }  
          catch ( AccessException ex ) {  
            application.handleException( ex );  
          }  
          
        }  
        
        array[ 0 ] = new Value( sourceDoc.stringValue( "Description" ) );  
        // Days are hours over hours per day, and the rate is amount per hour times hours per day,
        // e.g. 16 hours, 1600 amount and 8 hours per day give 2 days at 800.
        array[ 1 ] = new Value( line.doubleValue( "Hours" ) / hoursPerDay );  
        if ( line.doubleValue( "Hours" ) > 0 ) {  
          array[ 2 ] = new Value( line.doubleValue( "AmountExternal" ) / line.doubleValue( "Hours" ) * hoursPerDay );  
        };  
        array[ 3 ] = new Value( line.stringValue( "AmountExternal" ) );  
        // Jobs and budgets whose project cannot be loaded are not added to the map.
        if ( project != null ) {  
          String projectName = project.stringValue( "Description" );  
          if ( !printLines.containsKey( projectName ) ) {  
            Vector vector = new Vector();  
            vector.addElement( array );  
            printLines.put( projectName, vector );  
          }  
          else {  
            Vector v = (Vector) printLines.get( projectName );  
            v.addElement( array );  
            printLines.put( projectName, v );  
          }  
        }  
      }  
      if ( sourceDoc.getType().equals( "Budget" ) ) {  
        Document project = null;  
        if ( !sourceDoc.get( "Project" ).isNull() ) {  
          try {  
            project = application.getDocument( sourceDoc.get( "Project" ).documentLinkValue() );  
          }  
          catch ( DataNotFoundException ex ) {  
          }  
          catch ( DatastoreException ex ) {  
            application.handleException( ex );  
          }  
          catch ( AccessException ex ) {  
            application.handleException( ex );  
          }  
        }  
        array[0] = new Value( sourceDoc.stringValue( "Description" ) );  
        // Budgets and lines without a source count as quantity 1 with the full amount as rate.
        array[1] = new Value( 1 );  
        array[2] = new Value( line.doubleValue( "AmountExternal" ) );  
        array[3] = new Value( line.stringValue( "AmountExternal" ) );  
        if ( project != null ) {  
          String projectName = project.stringValue( "Description" );  
          if ( !printLines.containsKey( projectName ) ) {  
            Vector vector = new Vector();  
            vector.addElement( array );  
            printLines.put( projectName, vector );  
          }  
          else {  
            Vector v = (Vector) printLines.get( projectName );  
            v.addElement( array );  
            printLines.put( projectName, v );  
          }  
        }  
      }  
    }  
    else {  
      String description = line.stringValue( "Description" );  
      array[0] = new Value( description );  
      array[1] = new Value( 1 );  
      array[2] = new Value( line.doubleValue( "AmountExternal" ) );  
      array[3] = new Value( line.stringValue( "AmountExternal" ) );  
      if ( !printLines.containsKey( description ) ) {  
        Vector vector = new Vector();  
        vector.addElement( array );  
        printLines.put( description, vector );  
      }  
      else {  
        Vector v = (Vector) printLines.get( description );  
        v.addElement( array );  
        printLines.put( description, v );  
      }  
    }  
  }  
  return printLines;  
}  
  
  
/**
 * Opens an input dialog preset with the offer's Probability; the local listener stores the entered
 * value on OK. A DuplicateValueException when adding the field is ignored.
 */
private void changeProbability( Document offerHeader ) {  
  
  Application application = offerHeader.getApplication();  
  Document dialogData = new DocumentImpl( application );  
  try {  
    dialogData.addValue( "Probability", offerHeader.get( "Probability" ), false );  
  }  
  catch ( DuplicateValueException ex ) {  
  }  
  class ProbabilityListener  
   implements   ExtendedActionListener  
  {  
    /**
     * The listener keeps the offer document it was created for, so the value is written to that
     * offer regardless of the current view.
     */
    private Document offerHeader;  
    public ProbabilityListener( Document offerHeader ) {  
      this.offerHeader = offerHeader;  
    }  
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {  
      View view = (View) actionEvent.getSource();  
      Application application = view.getApplication();  
      if ( actionEvent.getActionCommand().equals( "OK" ) ) {  
        Document dialogData = view.getDocument();  
        
        // The entry is clamped to 0 to 100, e.g. 120 is stored as 100 and -5 as 0, before saving
        // and closing the dialog.
        double probability = dialogData.doubleValue( "Probability" );  
        if ( probability < 0 ) {  
          probability = 0;  
        }  
        else {  
          if ( probability > 100 ) {  
            probability = 100;  
          }  
        }  
        offerHeader.setValue( "Probability", probability );  
        offerHeader.save( true );  
        application.close( view );  
        // After closing, the current view shows the saved value as "<caption> = <value>%".
        application.getCurrentView().showMessage( application.getCaption( "Document", "Probability" ) + " = " + probability + "%" );  
      }  
      else {  
        application.close( view );  
      }  
    }  
  }  
  try {  
    application.show( new SimpleInputDialog( application.getCaption( "Document", "Probability" ), dialogData, new ProbabilityListener( offerHeader ) ) );  
  }  
  catch ( ApplicationException ex ) {  
    // A failure to open the dialog is passed to application.show.
    application.show( ex );  
  }  
}  
}
