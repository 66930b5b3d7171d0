package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.poi.XlsTemplate;
import de.norvovex.modules.mailmerge.MailMerge_Offer;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_OEW;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles the actions of an offer header view: access rights on view creation, include lists,
 * status changes, copies into new offers, confirmations and invoices, and printing. Dispatch is on
 * the action command string.
 */
public class ActionListener_OfferHeader implements ExtendedActionListener {

	/**
	 * Layout codes passed as the last argument of print. Each Print command below maps to one of
	 * them.
	 */
	public static final byte PRINT_OFFER = 0;
	public static final byte PRINT_EFIPORT = 1;
	public static final byte PRINT_OEW = 6;
	public static final byte PRINT_KAEMMERER = 7;
	public static final byte PRINT_LAUER = 8;
	public static final byte PRINT_ATELIER = 9;
	public static final byte PRINT_ENOPLAN = 10;
	public static final byte PRINT_BINZ = 11;
	public static final byte PRINT_BINZ_NOLOGO = 12;
	public static final byte PRINT_HOB = 13;
	public static final byte PRINT_PREVION = 14;
	public static final byte PRINT_IHF = 15;
	public static final byte PRINT_SIGMA = 16;
	public static final byte PRINT_SIGMA_SUM = 17;
	public static final byte PRINT_NETCOLOGNE = 18;
	
	public void actionPerformed( ActionEvent e ) throws Exception {
	
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		
		Document offerHeader = view.getDocument();
		OfferHeader offUtil = new OfferHeader( offerHeader );
		
		// A missing status counts as "No Offer". All branches below compare against these literal
		// status strings.
		String offerStatus = "";
		offerStatus = offerHeader.stringValue( "OfferStatus" );
		
		if( offerStatus == null ) {
			offerStatus = "No Offer";
		}
		
		String actionCommand = e.getActionCommand();
		if( actionCommand.equals( "BeforeViewCreation" ) ||
			actionCommand.equals( "AfterToolbarAction" ) ) {

			// included or cancelled offers are limited to read access
			if( offerHeader.stringValue("OfferStatus") != null && 
					(offerHeader.stringValue( "OfferStatus" ).equals( "Offer Included")  ||
							offerHeader.stringValue( "OfferStatus" ).equals( "Offer Cancelled" ) ) ) {
				// Rights above 2 are capped at 2 through StaticAccessRight. rightsChanged follows
				// every change of that property.
				if( application.getAccessManager().getAccess( offerHeader ) > 2 ) {
					offerHeader.setProperty( "StaticAccessRight",  new Value( 2 ) );
					offerHeader.rightsChanged();
				}
			} else {

				// Any other status drops the cap, so an offer that leaves "Offer Included" or
				// "Offer Cancelled" gets its normal rights back on the next view creation or
				// toolbar action.
				offerHeader.removeProperty( "StaticAccessRight" );
				offerHeader.rightsChanged();
			}
			
			Document project = null;
			Document projectCurrency = null;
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
			
			view.redisplay();
		}

		// Include actions are refused for any offer that already has a status. Only "No Offer",
		// including no status at all, reaches the include branches below. An unsaved offer gets
		// the save prompt instead of the warning.
		if( (actionCommand.equals( "IncludeJobs") || 
				actionCommand.equals( "IncludeItems" ) || 
				actionCommand.equals( "IncludeBudgets" ) ||
				actionCommand.equals( "IncludeResources" ) ||
				actionCommand.equals( "IncludeResourceUsages") ) &&
				!offerStatus.equals( "No Offer" ) ) {
			
			// State 0 gets the save prompt. Several branches below demand exactly state 1 instead.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
			
			String message = application.getCaption( "Warning", "Included or cancelled offers may not be modified" );
			view.showDialog( new ViewDialog( (byte) 1, message, null ) );
			return;
		
		} else if( actionCommand.equals( "IncludeJobs" ) ) {
			
			
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			Project projectUtil = projectile.createProject( project );

			CollectionDocument jobs = projectUtil.getJobs( true );
			
			// The links are copied into a separate collection, so the sorting below applies to
			// this copy and not to the collection returned by getJobs.
			CollectionDocument tempJobs = new CollectionDocumentImpl( application, "" );
			for (int i = 0; i < jobs.getDocumentCount(); i++) {
				DocumentLink jobLink = jobs.getDocumentLink(i);
				String caption = application.getCaption(jobLink, false);
				jobLink.setCaption(caption);
				tempJobs.addDocumentLink(jobLink);
			}			
			jobs = tempJobs;

			
			
			Document projectileConfig = projectile.getCustomization("Projectile");
			// When SortIncludeJobs_ProcessNumber is missing or false, the application's default
			// sort is used.
			if (projectileConfig.hasValue("SortIncludeJobs_ProcessNumber") &&
					projectileConfig.booleanValue("SortIncludeJobs_ProcessNumber")) {
				Sorting sorting = new Sorting(application);
				sorting.sort("ProcessNumber", true);
				jobs.getCollection().sort(sorting);
			} else {
				jobs.getCollection().sort( application);
			}
			
			CollectionDocument showJobs = new CollectionDocumentImpl( application, application.getCaption( "Document", "AddOfferJobs") ); 
			for (int i = 0; i < jobs.getDocumentCount(); i++) {
				
				DocumentLink jobLink = jobs.getDocumentLink( i );
				String caption = application.getCaption( jobLink, false );
				Document job = null;

				job = jobLink.getDocument();
				
				// Jobs whose document cannot be loaded are left out of the list.
				if (job != null) {
					Job jobUtil = new Job( job );
					String estimatedTime = application.getCaption("System", "n/a");
					// The caption reads "<job caption> <employee> <time>", e.g. "Design <employee>
					// 12.5 h". The "n/a" caption is used when EstimatedTime is null.
					if( !job.get("EstimatedTime").isNull()) {
						estimatedTime = job.stringValue("EstimatedTime") + " h";
					}
					caption = caption + " " + jobUtil.getEmployee().stringValue("Employee") + " "
						+ estimatedTime;
					
					jobLink.setCaption(caption);
					showJobs.addDocumentLink( jobLink );

				}
			}
			
			// The entry action uses the same "actionEvent:" form that the dialog options below use
			// to fire a command.
			showJobs.setProperty( "Entries", "Action_IncludeJobs", new Value( "actionEvent:" + "IncludeJobs" ) );			
			showJobs.setType( "AddOffer" );
			// The originating view is stored under CurrentOffer before the list is shown. Each
			// include list overwrites it.
			application.putData( "CurrentOffer", view );
			View temp = application.getViewManager().createView();
			temp.setDocument(showJobs);
			temp.install((byte) 0, true);
			application.showView(temp);
			
			
		}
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
			// Sums EstimatedTime per ResourceItem link. For example, jobs of 3 h and 2.5 h on one
			// resource and 4 h on another give 5.5 h and 4 h. Jobs without a ResourceItem are
			// ignored. Jobs share a sum only when their links are equal as map keys.
			Map resourceMap = new HashMap();
			
			// sum up the estimated time of all jobs per resource
			for (int i=0; i < jobs.getDocumentCount(); i++) {
				Document job = jobs.getDocument(i);
				
				if( job.hasValue("ResourceItem") && !job.get("ResourceItem").isNull()) {
					DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
					double estimatedTime = job.doubleValue(
							"EstimatedTime");
					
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
				// Access control is switched off for the link, so resources load regardless of the
				// user's rights. A resource that still fails to load is left out of the list.
				resourceLink.setAccessControl(false);
				Document resourceDoc = null;
				
				try {
					resourceDoc = application.getDocument(resourceLink);
				} catch ( AccessException ex ) {
				} catch ( DatastoreException ex ) {
					application.log( ex );
				}
				if( resourceDoc != null ) {
				
					double estimatedTime = ((Double) resourceMap.get(resourceLink)).doubleValue();
					DocumentLink resLink = new DocumentLink( resourceDoc );
					String caption = application.getCaption( resLink, false );
					// The summed time is printed with precision 2 after the resource caption.
					caption = caption + " " + StringUtils.printPrecision(estimatedTime, 2) + " h ";
					resLink.setCaption( caption );
					showResources.addDocumentLink( resLink );
				}
			}

			showResources.getCollection().sort( application );
			
			showResources.setProperty( "Entries", "Action_IncludeResources", new Value( "actionEvent:" + "IncludeResources" ) );
			showResources.setType( "AddOffer" );
			application.putData( "CurrentOffer", view );
			View temp = application.getViewManager().createView();
			temp.setDocument(showResources);
			temp.install((byte) 0, true);
			application.showView(temp);
			
			
			
		} else if( actionCommand.equals( "OnConfirm_Project" ) ) {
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
		
		
		if( actionCommand.equals( "IncludeBudgets") ) {

		
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
						
			Document project = offUtil.getProject();

			Project projectUtil = projectile.createProject( project );

			CollectionDocument budgets = projectUtil.getActualBudgets(true);
			// Budgets are sorted by Project first, then by Budget.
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

		
		if( actionCommand.equals( "IncludeItems") ) {
			
			
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			
			// This query has no project expression, so every Item document is offered, in
			// descriptive sorting.
			Query query = new Query();
			query.setDocumentType( "Item" );
			CollectionDocument items = new CollectionDocumentImpl(
					application, application.getCaption( "Document", "AddOfferItems" ) );

			items.add( application.performQuery( query ), false );			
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
			
			
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
						
			Document project = offUtil.getProject();
			
			Project projectUtil = projectile.createProject( project );
			
			CollectionDocument resourceUsages = new CollectionDocumentImpl(
					application, application.getCaption( "Document", "AddOfferResourceUsages" ) );
			
			resourceUsages = projectUtil.getActualResourceUsages(true);
			Query query = new Query();
			query.addQueryExpression(new QueryExpression("ActualTime", (byte) 3, new Value("0")));
			resourceUsages = resourceUsages.filterDocuments(query);

			// getActualResourceUsages and then filterDocuments each replace the collection created
			// above, so its caption is lost. The name is set again here so the list keeps its
			// "AddOfferResourceUsages" caption.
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
		
		
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
			
			offerHeader.setValue( "OfferStatus", new Value( "Offer Included" ) );
			
			// A failing save is ignored, and the steps below still run.
			try {
				offerHeader.save( true );
			} catch ( DatastoreException ex ) {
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
			
			if( result.getDocumentCount() > 0 ) {
				
				String[] options = new String[2];
				options[0] = "actionEvent:" + "CancelOfferYes";
				options[1] = "";
				// The answer arrives later as the CancelOfferYes command. The project reopening
				// below does not depend on it.
				view.showDialog( new ViewDialog( (byte) 4,
						application.getCaption( "Really cancel other included offers to this project" ),
						null, options, ViewDialog.yesNoCaptions( application ) ) );
			}
			
			Document project = null;
			
			try {
				
				if(!offerHeader.get("Project").isNull()) {
					DocumentLink link = (DocumentLink) offerHeader.documentLinkValue( "Project" );
					// Access control is off for the project link, so a passive project is reopened
					// even when the user cannot read it.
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
				
				// Only a project in state "Passive" is reopened. Its subprojects are then set to
				// "Open" whatever their state, and their save failures are ignored.
				if( project.stringValue( "Active" ).equals( "Passive" ) ) {
					
					project.setValue( "Active", new Value( "Open" ) );
					
					try {
						project.save( true );
					} catch ( DatastoreException ex ) {
						application.handleException( ex );
					}
					
					
					CollectionDocument allSubs = (new Project( project ) ).getSubprojects( true, false ); 
					
					for( int i = 0; i < allSubs.getDocumentCount(); i++ ) {
						
						Document subProject = allSubs.getDocument( i );
						subProject.setValue( "Active", "Open" );
						try {
							subProject.save( true );
						} catch ( DatastoreException ex ) {
						}
					}
				}
			}
		}
		
		if( actionCommand.equals( "CancelOfferYes" ) ) {
			
			// Unlike the IncludeOffer query, this one has no OfferStatus expression, so every
			// other offer of the project is set to "Offer Cancelled", whatever its current status.
			// A save that throws ends the loop and leaves the remaining offers unchanged.
			Query query = new Query();
			query.setDocumentType( "OfferHeader" );
			 
			query.addQueryExpression( new QueryExpression( "Project", (byte) 0, 
					offerHeader.get( "Project" ) ) );
			query.addQueryExpression( new QueryExpression( "Offer", (byte) 1,
					offerHeader.get( "Offer" ) ) );
			
			CollectionDocument result = (CollectionDocument)application.performQuery( query );
			
			for( int i = 0; i < result.getDocumentCount(); i++ ) {
				
				Document oldOffer = result.getDocument( i );
				oldOffer.setValue( "OfferStatus", new Value( "Offer Cancelled" ) );
				oldOffer.save( true );
			}
		}
		
		
		// The two CancelOffer blocks have exclusive conditions. A non-included offer only gets the
		// warning; an included one is cancelled.
		if( actionCommand.equals( "CancelOffer" ) && !offerStatus.equals( "Offer Included" ) ) {
		
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			String message = application.getCaption( "Warning", "Only billed offers may be cancelled" );
			view.showDialog( new ViewDialog( (byte) 1, message, null ) );
		
		} if( actionCommand.equals( "CancelOffer" ) && offerStatus.equals( "Offer Included" ) ) {

		
			// Cancelling needs exactly state 1.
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
		
		// Only a cancelled offer in state 1 can be copied into a new offer.
		if( actionCommand.equals("NewFromCancelledOffer") && offerStatus.equals("Offer Cancelled")) {			
		
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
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
				if( offerHeader.hasValue( "Link" ) ) {
					newOffer.setValue( "Link", offerHeader.get("Link"  ) );
				}
				newOffer.setValue( "Note", offerHeader.get("Note"  ) );
				// The copy's OriginalOffer points to this offer. It is set only when this offer
				// has an OriginalOffer value.
				if( offerHeader.hasValue( "OriginalOffer" ) ) {
					newOffer.setValue("OriginalOffer", new Value( new DocumentLink(offerHeader)  ) );
				}
				// The header is saved before the lines are created, since each line links back to
				// it through its Offer field.
				newOffer.save( true );
			} catch ( DataNotFoundException ex ) {
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
			
			// copy the offer lines into the new offer
			Collection offerLines = offerHeader.collectionValue( "OfferLines" );
			for( int i = 0; i < offerLines.size(); i++ ) { 
				
				Document newOfferLine = application.createDocument( "OfferLine" );

				Value oldLineKey = new Value( offerLines.get( i ).documentLinkValue() );
				DocumentLink link = ( DocumentLink ) oldLineKey.documentLinkValue();
				// Access control is off for each old line, so lines load regardless of the user's
				// rights.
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
					
					// Source is copied only when the old line has a Source link.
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
		
			
			// The new lines point to the offer only through their own Offer field, so the offer is
			// reloaded to show them in its OfferLines.
			newOffer.reload();
			application.showDocument( newOffer );
			
			
		}
		
		// Same copy as for a new offer, with OfferTotal and OfferDate mapped to ConfirmationTotal
		// and ConfirmationDate. There is no status check here.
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
					
					// Lines link back through their Confirmation field, so the confirmation is
					// reloaded below to show them.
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
		
			
			newConfirmation.reload();
			application.showDocument( newConfirmation );
			
			
		}
		
		

		if( actionCommand.equals( "DeleteOffer" ) && !offerStatus.equals( "Offer Cancelled") && !offerStatus.equals( "No Offer") ) {
		
		
			String message = application.getCaption( "Warning", "Only cancelled offers may be deleted" );
			view.showDialog( new ViewDialog( (byte) 1, message, null ) );
		
		} if( actionCommand.equals( "DeleteOffer" ) && !offerStatus.equals( "Offer Included" ) ) {
		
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

			
			// The read-only cap set on cancelled offers is lifted before the delete, so the delete
			// runs with the document's own access rights.
			offerHeader.removeProperty( "StaticAccessRight" );
			offerHeader.rightsChanged();
			
			
			try {
				offerHeader.setValue( "OfferStatus", new Value( "No Offer" ) );
				offerHeader.delete();
				// The view is closed only when the delete succeeds.
				application.close( view );
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			} catch ( AccessException ex ) {
				application.handleException( ex );
			}
		
		} if( actionCommand.equals( "NewInvoiceFromOffer" ) ) {

			
			if( offerHeader.getState() != 1 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"), null ) );
				return;
			}
			
			// Invoices are made only from offers in state 1 with status "Offer Included".
			if( !( offerStatus.equals( "Offer Included" ) ) ) {
				
				view.showDialog( new ViewDialog( (byte) 2,
						application.getCaption( "System",
						"Invoices can only be generated for included offers" ), null ) );
				
				return;
			}
			
			Document newInvoice = application.createDocument( "InvoiceHeader" );


			try {
				newInvoice.setValue( "Description", offerHeader.get( "Description"  ) );
				newInvoice.setValue( "Project", offerHeader.get( "Project"  ) );
				newInvoice.setValue( "InvoiceAmount", offerHeader.get("Amount"  ) );
				newInvoice.setValue( "ValueAddedTax", offerHeader.get("ValueAddedTax"  ) );
				newInvoice.setValue( "InvoiceTotal", offerHeader.get("OfferTotal"  ) );
				newInvoice.setValue( "Employee", offerHeader.get("Employee"  ) );
				newInvoice.setValue( "Offer", new Value( new DocumentLink( offerHeader ) ) );
				// The invoice date is the current date, not the offer date.
				newInvoice.setValue( "InvoiceDate", new Value( new DateTime() ) );
				newInvoice.setValue( "Rate", offerHeader.get( "Rate"  ) );
				newInvoice.setValue( "Note", offerHeader.get("Note"  ) );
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

				Value oldLineKey = new Value( offerLines.get( i ).documentLinkValue() );
				// Unlike the offer and confirmation copies, access control stays on here, so an
				// offer line the user cannot read is left out of the invoice.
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
					
					
					// Lines without a Source are copied as they are.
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
					
					if( !oldLineDoc.get( "Source" ).isNull() ) {	
						newInvoiceLine.setValue( "Source", new Value(
								oldLineDoc.get( "Source" ) ) );
					}
					
					try {
						newInvoiceLine.save( true );
						// Invoice lines are added to InvoiceLines explicitly, and only after their
						// own save succeeded. The invoice is saved a second time below to store
						// that collection.
						newInvoice.collectionValue( "InvoiceLines" ).add( new Value( new DocumentLink( newInvoiceLine ) ) );
					} catch ( DataNotFoundException ex ) {
					} catch ( DatastoreException ex ) {
						application.handleException( ex ); 
					}
					
					
				}
				
				
			}
			
			try {
				// Second save of the invoice, after all lines exist, so the filled InvoiceLines
				// collection is stored.
				newInvoice.save( true );
			} catch ( DataNotFoundException ex ) {
			} catch ( DatastoreException ex ) {
				application.handleException( ex );
			}
		
			application.showDocument( newInvoice );
		
		} 
		
		else if( actionCommand.equals( "PrintCSV" ) ) {
			
			
			// The CSV export needs at least one offer line. It has no save check.
			if( offerHeader.collectionValue( "OfferLines" ).size() < 1 ) {
				
				String message = "Offer contains no positions";
				view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", message ), null ) );
			
			} else {
				
				MailMerge_Offer mailMerge = new MailMerge_Offer( application );
				mailMerge.createLetterSourceCSV( "PrintCSV", offerHeader, view );
				
			}
		
		} 
		else if (actionCommand.equals( "PrintOEW_XLS" ) ) {
			
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System",
								"Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			// The XLS export only runs in a servlet application. Elsewhere the command does
			// nothing.
			if( !( application instanceof ServletApplication ) ) {
				return;
			}
			
			OfferHeader offerUtil = new OfferHeader( offerHeader );
			Document project = offerUtil.getProject();
			Project projectUtil = projectile.createProject( project );			

			
			
			String name = offerHeader.stringValue( "Offer" );
			name = StringUtils.purifyFileName( name );
			
			String printFileName = "";
			
			Document system = ((Projectile) application.getData("Projectile")).getSystemDocument();
			
			// The file is written under the system InvoicePath. The fileset below looks it up as
			// "$invoices/" plus filesetName, so both names must stay equal; for example, offer
			// "A-17" gives "Offer_A-17.xls".
			printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
			String fileServlet = ((ServletApplication) application).getServletURL() + "File";
			String filesetName = "Offer_" + name + ".xls";
			String purpose = "Offer";
			new File( printFileName ).mkdirs();
			printFileName = printFileName + File.separator + "Offer_" + name + ".xls";
			
			String offerTemplate = "";
			// The template path is ApplicationPath, a separator and OfferTemplateXLS.
			offerTemplate = application.getSystemProperty( "ApplicationPath" )
			.stringValue() + File.separatorChar +
			application.getSystemProperty( "OfferTemplateXLS" ).stringValue();
			
			
			XlsTemplate template = XlsTemplate.load( new FileInputStream( offerTemplate ) );
			Map context = new HashMap();
			
			// Entries go into the context in the order address, info line, offer data, so on a key
			// clash the later map wins.
			Map addressFieldMap = writeAddress(projectUtil, application);
			
			Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
			
			while (addressFieldIterator.hasNext()) {
			
				String addressFieldKey = (String) addressFieldIterator.next();
				String addressField = (String) addressFieldMap.get(addressFieldKey);
				// The cast above already makes addressField a String, so this test is false only
				// for null, and the else branch only ever puts null.
				if (addressField instanceof String) {
					String fieldString = (String) addressField;
					// drop RTF paragraph marks for the spreadsheet
					fieldString = StringUtils.change("\\par ", " ", fieldString);
					// A value "Main St\par 12345 Town" is stored as "Main St 12345 Town".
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
			
			Map dataMap = PrintOffer_OEW.writeData( null, offerHeader );
			
			Iterator dataIterator = dataMap.keySet().iterator();

			while (dataIterator.hasNext()) {				
				String key = (String) dataIterator.next();
				Object field = dataMap.get(key);
				context.put(key, field);
			}
			
			
			FileOutputStream outFile = new FileOutputStream( printFileName );
			template.merge( context, outFile );
			outFile.close();
			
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
			
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System",
								"Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			if( !( application instanceof ServletApplication ) ) {
				return;
			}
			
			
			String name = offerHeader.stringValue( "Offer" );
			name = StringUtils.purifyFileName( name );
			Document system = ((Projectile) application.getData("Projectile")).getSystemDocument();

			
			String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
			String filesetName = "";
			String fileServlet = ((ServletApplication) application).getServletURL() + "File";
			new File( printFileName ).mkdirs();
			
			
			// File names depend on DisplayOption and the command. HOB writes "<name>_Angebot.rtf",
			// Previon writes "Offerte_<name>.rtf", and all others write "Offer_<name>.rtf".
			// Without RTF the name is always "Offer_<name>.html". printFileName and filesetName
			// get the same name so the download finds the written file.
			if( system.stringValue( "DisplayOption" ).equals( "RTF" ) ) {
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
			
			// With the PrintICD customization set, plain Print uses printICD instead of the
			// standard layout.
			if( actionCommand.equals( "Print" ) ) {
				Document config = projectile.getCustomization( "Projectile" );
				if( config != null && config.hasValue( "PrintICD" ) && 
						config.booleanValue( "PrintICD" ) ) {
					printICD( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name );
				} else {
					print( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name, PRINT_OFFER );
					
				}
			} else if( actionCommand.equals( "PrintMZ" ) ) { 
				printMZ( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name );
			} else if( actionCommand.equals( "PrintOEW" ) ) {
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
			
			
			// The download list holds only filesetName, the name built above for the chosen
			// format.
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
		
			offerHeader.setValue( "OriginalOffer", new Value( (byte) 8 )  );
			offerHeader.save( true );
		
		} else if( actionCommand.equals( "ChangeProbability" ) ) {
			
			changeProbability( offerHeader );
		
		} else if ( e.getActionCommand().equals( "PrintIHF_FAX" ) ) {
			
			// The fax print only checks that the offer has been saved.
			if( offerHeader.getState() == 0 ) {
				view.showDialog( new ViewDialog( (byte) 1,
						application.getCaption( "System",
								"Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			
			PrintOffer_IHF.printFAX(offerHeader);
			
		}
		
		
		
		
	}

	
	
}
