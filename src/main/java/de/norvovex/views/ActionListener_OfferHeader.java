/*
 * Handles the commands raised on an offer header view. One actionPerformed dispatches on the
 * command string and the offer's status at the time of the call. Depending on the command it
 * checks preconditions, changes the offer status, offers jobs, resources, budgets, items or
 * resource usages for inclusion, copies the offer into a new offer, confirmation or invoice,
 * deletes it, or prints it in one of several layouts. Changes to the linked project's state go
 * through setProjectState, and yes/no dialogs send their answer back as a follow-up command such
 * as CancelOfferYes or DeleteOfferYes. The protected helpers at the end fill an RTF text template
 * for one print layout from the offer lines, the project's subproject tree and its currency
 * settings.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.flyer.QuotaExceededException;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.editlist.EditListView;
import com.infodesire.v20.gui.view.ParentComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;
import com.infodesire.v20.util.poi.XlsTemplate;

import de.norvovex.modules.mailmerge.MailMerge_Offer;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.printing.OfferPrintOut;
import de.norvovex.project.printing.PrintOutUtils;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_OEW;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Application listener for offers
 */
public class ActionListener_OfferHeader implements ExtendedActionListener {
	
	/**
	 * Reads the view's document and its OfferStatus once, at the start. Every branch tests this
	 * captured string, so a status written inside one branch is not seen by later checks in the
	 * same call. The branches are mostly separate if statements rather than one else-if chain, so
	 * the command is compared against each in turn. A branch that ends by showing a dialog and
	 * returning stops all later tests for this call.
	 */
	@Override public void actionPerformed(ActionEvent e) throws Exception {
		// The event source must be a View; any other source fails this cast before a branch is
		// reached.
		View view = (View)e.getSource();
		Application application = view.getApplication();
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
		
		Document offerHeader = view.getDocument();
		// The wrapper is built once and reused by the include, print-sheet and project lookups
		// below.
		OfferHeader offUtil = new OfferHeader(offerHeader);
		String offerStatus = "";
		offerStatus = offerHeader.stringValue("OfferStatus");
		// A missing status is treated as the literal "No Offer", so later equals calls on
		// offerStatus never see null.
		if(offerStatus == null) {
			offerStatus = "No Offer";
		}
		
		String actionCommand = e.getActionCommand();
	
		// On view creation and after toolbar actions, the linked project is loaded, then its
		// currency if that field exists and holds a link. Failures are handed to handleException
		// and do not stop the redisplay, which runs even when no project is linked.
		if(actionCommand.equals("BeforeViewCreation") || actionCommand.equals("AfterToolbarAction")) {
			Document project = null;
			Document projectCurrency = null;
			// hasValue tests that the document type has the field and isNull that it holds a
			// value; both must pass before documentLinkValue is read.
			if(offerHeader.hasValue("Project") && !offerHeader.get("Project").isNull()) {
		    	try {
					project = application.getDocument(offerHeader.documentLinkValue("Project"));
					if(project.hasValue("Currency") && !project.get("Currency").isNull()) {
						try {
							projectCurrency = application.getDocument(project.documentLinkValue("Currency"));
						} catch (DatastoreException ex1) {
							application.handleException(ex1);
						} catch (AccessException ex1) {
							application.handleException(ex1);
						}
					}
				} catch (DatastoreException ex2) {
					application.handleException(ex2);
				} catch (AccessException ex2) {
					application.handleException(ex2);
				}
	   		}
			view.redisplay();
		}
		
		// This shared guard covers all five include commands. When the status is anything but "No
		// Offer", an unsaved offer gets the save prompt and a saved one gets the "may not be
		// modified" warning, and the method returns either way. So every include branch below runs
		// only while the status is "No Offer".
		if(    (actionCommand.equals("IncludeJobs") || actionCommand.equals("IncludeItems") || 
				actionCommand.equals("IncludeBudgets") || actionCommand.equals("IncludeResources") || 
				actionCommand.equals("IncludeResourceUsages")) && !offerStatus.equals("No Offer") ) {
			
			// A state of 0 gets the save prompt. The include branches and several others test only
			// for 0, while the status-changing branches require exactly 1.
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			
			String message = application.getCaption("Warning", "Included or cancelled offers may not be modified");
			view.showDialog(new ViewDialog((byte)1, message, null));
			return;
		}
		
		else if (actionCommand.equals("IncludeJobs")) {
			// Reached only for IncludeJobs with status "No Offer", because the guard above returns
			// for every other status.
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			
			// When the Job template marks its Employee field as Descriptive, the employee name is
			// not appended to the captions built below.
			boolean showEmployee = true;
	
			DocumentTemplate jobTemplate = 
					application.getTemplate("Job");
			Value v = 
					jobTemplate.getField("Employee").getProperty("Descriptive");
			if (v != null && v.booleanValue())
				showEmployee = false;
			
			Document project = offUtil.getProjectDocument();
			Project projectUtil = new Project(project);
			CollectionDocument jobs = 
					projectUtil.getJobs( true, true);
			CollectionDocument tempJobs = new CollectionDocumentImpl(application, "");
			// When the PreventZeroAmountPositions setting is on, jobs with an EstimatedTime of 0
			// or less are dropped. For example, a 0 h job is skipped and a 4.5 h job is kept. A
			// link whose document loads as null is kept here, because the time cannot be read.
			for(int i=0; i < jobs.getDocumentCount(); i++) {
				DocumentLink jobLink = jobs.getDocumentLink(i);
				boolean skipJob = false;
				if( projectile.getSettings().getPreventZeroAmountPositions() ) {
					Document jobDoc = jobLink.getDocument();
					if( jobDoc != null ) {
						double estTime = jobDoc.doubleValue("EstimatedTime");
						if(estTime <= 0.0) { skipJob = true;}
					}
				}
				if( !skipJob ) {
					String caption = application.getCaption(jobLink, false);
					jobLink.setCaption(caption);
					tempJobs.addDocumentLink(jobLink);
				}
			}
			// From here on, jobs is the filtered collection, so sorting and the selection loop see
			// only the jobs that were kept.
			jobs = tempJobs;
			
			// getCustomization must return a document here, because it is dereferenced without a
			// null test. When SortIncludeJobs_ProcessNumber is true, jobs are sorted by
			// ProcessNumber ascending. Otherwise the application's default sort is used.
			Document projectileConfig = projectile.getCustomization("Projectile");
				if(	projectileConfig.hasValue("SortIncludeJobs_ProcessNumber") && 
					projectileConfig.booleanValue("SortIncludeJobs_ProcessNumber")  ) {
					Sorting sorting = new Sorting(application);
					sorting.sort("ProcessNumber", true);
					jobs.getCollection().sort(sorting);
				} else {
					jobs.getCollection().sort(application);
				}

			CollectionDocument selection = new CollectionDocumentImpl(application, 
					application.getCaption("Document", "AddOfferJobs"));
			// Builds the final caption as the link caption, then the employee name if shown, then
			// the estimated time with " h" or the "n/a" caption when EstimatedTime is null. Jobs
			// whose document loads as null are left out of the selection, unlike in the filter
			// loop above.
			for(int i=0; i < jobs.getDocumentCount(); i++) {
				DocumentLink jobLink = jobs.getDocumentLink(i); 
				String caption = application.getCaption(jobLink, false);
				Document job = null;
				job =  jobLink.getDocument();		
				if (job != null) {
					Job jobUtil = new Job(job);
					
					String estimatedTime = application.getCaption("System", "n/a");
					if(!job.get("EstimatedTime").isNull()) {
						estimatedTime = job.stringValue("EstimatedTime") + " h";
					}	

					if (showEmployee) {
						caption += " " + jobUtil.getEmployee().getDisplayName();
					}
					caption += " " + estimatedTime;
					jobLink.setCaption(caption);
					selection.addDocumentLink(jobLink);
				}
			}
			
			// The column layout is passed on only when the offer carries a
			// ColumnConfig_IncludeJobs property. Otherwise an empty map is given, and the other
			// include branches pass null.
			Map listProperties = new HashMap();
			Value columnConfig = offerHeader.getProperty("ColumnConfig_IncludeJobs");
			if(columnConfig != null) {
				listProperties.put("AllowedDocumentType", new Value("Job"));
				listProperties.put("ColumnConfig", columnConfig);
			}
			// Every include branch sets the type "AddOffer" and stores the view under
			// "CurrentOffer" before the selection opens. The selection is shown with a follow-up
			// command naming the include kind.
			selection.setType("AddOffer");
			
			application.putData("CurrentOffer", view);
			SelectAndIncludeUtil.show(application, "actionEvent:IncludeJobs", selection, listProperties);
		}
		
			
		// Offers resources instead of jobs. The EstimatedTime of every project job is summed per
		// ResourceItem link, so two jobs of 3 h and 2.5 h on the same resource give one entry of
		// 5.5 h. Merging relies on equal DocumentLink keys in the HashMap.
		if (actionCommand.equals("IncludeResources")) {
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			Document project = offUtil.getProjectDocument();
			Project projectUtil = new Project(project);
			
			CollectionDocument jobs = 
					projectUtil.getJobs(true, true);
			CollectionDocument selection = new CollectionDocumentImpl(application, 
					application.getCaption("Document", "AddInvoiceResources"));

			Map resourceMap = new HashMap();
			
			for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
				Document job = jobs.getDocument(i);
				if( job.hasValue("ResourceItem") && !job.get("ResourceItem").isNull() ) {
					DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
					double estimatedTime = job.doubleValue("EstimatedTime");
					
					// The stored value is a boxed Double. The first job for a resource stores its
					// own time, and each later job adds to that total.
					if( resourceMap.containsKey( resourceLink ) ) {
						double estimatedSum = ((Double)resourceMap.get( resourceLink)).doubleValue();
						estimatedSum += estimatedTime;
						resourceMap.put( resourceLink, new Double( estimatedSum ) );						
					} else {
						resourceMap.put( resourceLink, new Double( estimatedTime ) );
					}		
				}
			}
			
			Iterator iterator = resourceMap.keySet().iterator();
			while( iterator.hasNext() ) {
				DocumentLink resourceLink = (DocumentLink)iterator.next();
				// Access control is switched off on the link before loading. An AccessException
				// leaves the resource out without a message. A datastore failure is logged and
				// also leaves the resource out, because resourceDoc stays null.
				resourceLink.setAccessControl(false);
				Document resourceDoc = null;
				try {
					resourceDoc = application.getDocument( resourceLink );
				} catch (AccessException ex) {
					// resource may not be viewed by current user
				} catch (DatastoreException ex) {
					application.log( ex );
				}
				
				if( resourceDoc != null ) {
				
					double estimatedTime = ((Double)resourceMap.get(resourceLink)).doubleValue();
				
					// The selection entry is a fresh link built from the loaded document. Only it
					// gets the caption, and the map key is left apart from its access flag.
					DocumentLink resLink = new DocumentLink( resourceDoc );
					String caption = application.getCaption( resLink, false );
					
					// The summed hours are printed with precision 2 and an " h " suffix after the
					// resource caption.
					caption += " " + StringUtils.printPrecision(estimatedTime, 2) + " h "; 
					
					resLink.setCaption( caption );
					selection.addDocumentLink( resLink );
					
				}
				
			}
			
			// Resources are sorted by the application's default order. No column configuration is
			// passed.
			selection.getCollection().sort(application);
			
			selection.setType("AddOffer");
			application.putData("CurrentOffer", view);
			SelectAndIncludeUtil.show(application, "actionEvent:IncludeResources", selection, null);
		}
				
		else if (e.getActionCommand().equals("OnConfirm_Project")) {
			// When the OfferHeaderWithDate customization is on and a project is linked, the
			// project is loaded and lookup failures are reported. Unlike the job branch, this one
			// tests the customization document for null.
			Document projectileConfig = projectile.getCustomization("Projectile");
			if(	projectileConfig != null													&&
				projectileConfig.hasValue(      "OfferHeaderWithDate")						&&
				projectileConfig.booleanValue(  "OfferHeaderWithDate")						&&
				!offerHeader.get("Project").isNull()												) {
				Document project = null;
				try {
					project = application.getDocument(offerHeader.get("Project").documentLinkValue());
				} catch (DatastoreException ex1) {
					application.handleException(ex1);
				} catch (AccessException ex1) {
					application.handleException(ex1);
				}
			}
			
			// take over the branch info from the project
			if( offerHeader.hasValue("FakturaFiliale") ) {
				// followLink with false returns null when no project is linked, and then
				// FakturaFiliale is left unchanged. A DatastoreException during the lookup is
				// ignored without a message.
				try {
					Document project = offerHeader.followLink("Project", false);
					if( project != null ) {
						offerHeader.setValue( "FakturaFiliale", project.getValue("FakturaFiliale") );
					}
				} catch (DatastoreException ex1) {
				}
			}
		}
		
		// Lists the project's actual budgets sorted by Project, then Budget, both ascending. When
		// PreventZeroAmountPositions is on, budgets with BudgetExtern of 0 or less are skipped. A
		// budget whose document loads as null is still listed.
		if (actionCommand.equals("IncludeBudgets")) {
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			Document project = offUtil.getProjectDocument();
			Project projectUtil = new Project(project);
			CollectionDocument budgets = 
					projectUtil.getActualBudgets(true);
			Sorting s = new Sorting(application);
			s.sort("Project",true);
			s.sort("Budget",true);
			budgets.sort(s);
			CollectionDocument selection = new CollectionDocumentImpl(application, 
					application.getCaption("Document", "AddOfferBudgets"));
			for(int i=0; i < budgets.getDocumentCount(); i++) {
				DocumentLink budgetLink = budgets.getDocumentLink(i);
				boolean skipBudget = false;
				if( projectile.getSettings().getPreventZeroAmountPositions() ) {
					Document budgetDoc = budgetLink.getDocument();
					if( budgetDoc != null ) {
						double amount = budgetDoc.doubleValue("BudgetExtern");
						if(amount <= 0.0) { skipBudget = true;}
					}
				}
				if( !skipBudget ) {
					String caption = application.getCaption(budgetLink, false);
					budgetLink.setCaption(caption);
					selection.addDocumentLink(budgetLink);
				}
			}
			selection.setType("AddOffer");
			application.putData("CurrentOffer", view);
			SelectAndIncludeUtil.show(application, "actionEvent:IncludeBudgets", selection, null);
		}
		
		// Every Item document found by a query without further expressions is offered, sorted by
		// the application's descriptive sorting.
		if (actionCommand.equals("IncludeItems")) {
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}	
			offUtil.getProjectDocument();
			
			Query query = new Query();
			query.setDocumentType("Item");
			CollectionDocument selection = new CollectionDocumentImpl(application, 
					application.getCaption("Document", "AddOfferItems"));
			selection.add(application.performQuery( query ), false);
			selection.sort(application.getDescriptiveSorting());
			
			selection.setType("AddOffer");
			application.putData("CurrentOffer", view);
			SelectAndIncludeUtil.show(application, "actionEvent:IncludeItems", selection, null);
		}
		
		// Offers the project's actual resource usages, narrowed by a query expression on
		// ActualTime against the value "0".
		if (actionCommand.equals("IncludeResourceUsages")) {
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			Document project = offUtil.getProjectDocument();
			Project projectUtil = new Project(project);
			CollectionDocument selection = new CollectionDocumentImpl(application, 
					application.getCaption("Document", "AddOfferResourceUsages"));

			// This assignment replaces the collection created just above, together with its
			// caption. That is why the Name value is set again further down.
			selection = projectUtil.getActualResourceUsages(true);
			
			Query query = new Query();
			query.addQueryExpression(new QueryExpression(
					"ActualTime",
					(byte)3,
					new Value("0")
			));
		
			// filterDocuments returns a new collection holding only the documents that match the
			// query's expressions.
			selection = selection.filterDocuments( query);
			
			selection.setValue("Name", application.getCaption("Document", "AddOfferResourceUsages"));
			selection.setType("AddOffer");
			
			application.putData("CurrentOffer", view);
			SelectAndIncludeUtil.show(application, "actionEvent:IncludeResourceUsages", selection, null);
		}
		
		else if(actionCommand.equals("IncludeOffer") 
				&& ((
					offerStatus.equals(de.norvovex.pmkernel.OfferStatus.NO_OFFER.toString()) ||
					offerStatus.equals(de.norvovex.pmkernel.OfferStatus.VALID_BUT_NOT_SUBMITTED.toString()) ||
					offerStatus.equals(de.norvovex.pmkernel.OfferStatus.APPROVED.toString())
				)
			)
		) {
			// IncludeOffer is accepted only from NO_OFFER, VALID_BUT_NOT_SUBMITTED or APPROVED.
			// Any other status falls through with no message. The offer must be in state exactly
			// 1.
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}	
			// The check applies only when the offer type has both responsible-employee fields.
			// Then both must hold a value, and if either is empty the offer stays unchanged.
			if( 
				offerHeader.hasValue("ResponsibleEmployee1") && offerHeader.hasValue("ResponsibleEmployee2") &&
				(
					offerHeader.getValue("ResponsibleEmployee1").isNull() || 
					offerHeader.getValue("ResponsibleEmployee2").isNull()
				)
			) {
				view.showDialog(new ViewDialog(
						(byte)1,
						application.getCaption(
							"System",
							"Both responsible employees have to be set"
						),
						null
				));
				return;
			}
			
			// The status is set and rights are recomputed before the save. A failed save is
			// reported, and the line and project steps below are skipped.
			offerHeader.setValue("OfferStatus", new Value(
					de.norvovex.pmkernel.OfferStatus.INCLUDED.toString())
			);
			offerHeader.rightsChanged();
			try {
				offerHeader.save(true,false);
			} catch (DatastoreException ex) {
				application.handleException(ex);
				return;
			}
			
			
			// After the save, rightsChanged is called on each line document in the OfferLines edit
			// list of the view. Nothing is done when that component is missing, is not a parent of
			// an EditListView, or the list is empty. A failure on one line is logged and the loop
			// goes on.
			boolean skipPositions = false;
			
			if( view != null ) {
				ViewComponent offerLinesComponent = (ViewComponent) view.get("OfferLines");
				if (offerLinesComponent == null) {
					skipPositions = true;
				}
				else if (offerLinesComponent instanceof ParentComponent) {
					View subView = ((ParentComponent)offerLinesComponent).getSubView();

					if(!(subView instanceof EditListView ))  {
						skipPositions = true;
					} else {
						EditListView listView = (EditListView) subView; 
						
						if( listView.size() < 1 ) {
							skipPositions = true;
						}
						
						if( !skipPositions ) {
							for( int i = 0; i < listView.size(); i++ ) {
								// for offer position
								try  {
									Document line = ((EditListView)subView).getDocument(i);
									line.rightsChanged();
								} catch (DatastoreException ex) {
									application.log(ex);
								} catch (AccessException ex) {
									application.log(ex);
								}
							}
						}
					}
				}
			}	

			// When the settings forbid several offers per project, other offers of the same
			// project with status "Offer Included" are searched for, with a further expression on
			// the Offer field. If any are found, a yes/no dialog asks whether to cancel them, and
			// the yes answer arrives as CancelOfferYes. The dialog does not stop the project
			// update below.
			if(!projectile.getSettings().getAllowSeveralOffers()) {
				
				Query query = new Query();
				query.setDocumentType("OfferHeader");
				query.addQueryExpression(
					new QueryExpression(
						"Project",
						(byte)0,
						offerHeader.get("Project")
					)
				);
				query.addQueryExpression(
						new QueryExpression(
								"OfferStatus",
								(byte)0,
								new Value(
										"Offer Included"
								)
						)
				);
				query.addQueryExpression(
						new QueryExpression(
								"Offer",
								(byte)1,
								offerHeader.get("Offer")
						)
				);
			
				CollectionDocument result = application.performQuery(query);
				if( result.getDocumentCount() > 0 ) {
					view.showDialog(
						new ViewDialog(
							(byte)4,
							application.getCaption("Really cancel other included offers to this project"),
							null,
							new String[]{"actionEvent:CancelOfferYes", ""},
							ViewDialog.yesNoCaptions(application)
						)
					);
				}
			}
			
			// The project is loaded with access control switched off. A lookup failure is reported
			// and leaves project null, and then the project state is left unchanged.
			Document project = null;
			
			try {
				if( ! offerHeader.get("Project").isNull() ) {
					DocumentLink link = offerHeader.documentLinkValue("Project");
					link.setAccessControl(false);
					project = application.getDocument(link, true);
				}
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) { 
				application.handleException(ex);
			}
		
			if( project != null ) {
				
				ProjectWorkflowConfig projectWorkflowConfig = 
					(ProjectWorkflowConfig)application.getComponentOfType(
						ProjectWorkflowConfig.class
					);
				// A project whose Active value is one of the workflow's passive or design states
				// is moved to OPEN. A project in any other state keeps its state.
				Collection passiveStates = projectWorkflowConfig.getPassiveStates();
				Collection plannedStates = projectWorkflowConfig.getDesignStates();
				
				Value active = project.getValue("Active");
				
				if( 
						passiveStates.contains( active ) 	||
						plannedStates.contains( active )	 
				) {
					
					setProjectState(offerHeader, new Value(ProjectActivity.OPEN.toString()), view);
					
				} 
			}
		}
		
		// Like the check in IncludeOffer, this query only finds offers with status "Offer
		// Included". Every offer found for the project by it is set to "Offer Cancelled" and
		// saved.
		if (actionCommand.equals("CancelOfferYes")) {
			Query query = new Query();
			query.setDocumentType("OfferHeader");
			query.addQueryExpression(
				new QueryExpression(
					"OfferStatus",
					(byte)0,
					new Value("Offer Included")
				)
			);
			query.addQueryExpression(
				new QueryExpression(
					"Project",
					(byte)0,
					offerHeader.get("Project")
				)
			);
			query.addQueryExpression(
				new QueryExpression(
					"Offer",
					(byte)1,
					offerHeader.get("Offer")
				)
			);
			CollectionDocument result = application.performQuery(query);
			// Each found offer is saved on its own. A failing save is not caught here, so it ends
			// the loop and leaves actionPerformed through its throws clause.
			for( int i = 0; i < result.getDocumentCount(); i++ ) {
				Document oldOffer = result.getDocument(i);
				oldOffer.setValue("OfferStatus", new Value("Offer Cancelled"));
				oldOffer.save(true);
			}
		}

		// CancelOffer for any status other than INCLUDED or VALID_BUT_NOT_SUBMITTED only shows a
		// message: the save prompt if the offer is in state 0, otherwise the warning.
		if (actionCommand.equals("CancelOffer") && 
				!offerStatus.equals(de.norvovex.pmkernel.OfferStatus.INCLUDED.toString()) &&
				!offerStatus.equals(de.norvovex.pmkernel.OfferStatus.VALID_BUT_NOT_SUBMITTED.toString())) {
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}	
			String message = application.getCaption("Warning", "Only billed offers may be cancelled");
			view.showDialog(new ViewDialog((byte)1, message, null));
		}
		
		// The real cancellation applies to INCLUDED or VALID_BUT_NOT_SUBMITTED offers in state 1.
		// The two CancelOffer conditions exclude each other, so exactly one of them handles the
		// command.
		if (actionCommand.equals("CancelOffer") && 
				(offerStatus.equals(de.norvovex.pmkernel.OfferStatus.INCLUDED.toString()) ||
				 offerStatus.equals(de.norvovex.pmkernel.OfferStatus.VALID_BUT_NOT_SUBMITTED.toString() ))) {
			
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}	
			
			// Under this settings flag, cancellation is refused when the project has a billed
			// confirmation or when its Active value equals ACTIVE. A null Active counts as PASSIVE
			// and passes. The confirmation query runs without access control, so confirmations the
			// user cannot see still count.
			if (projectile.getSettings().getIsRealtechVersion()){

				// query for existing confirmation documents which are billed
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType("ConfirmationHeader");
				query.add(Query.exp("Project", "=", offerHeader.getValue("Project")));
				query.add(Query.exp( "ConfirmationStatus", "=", new Value( ConfirmationStatus.BILLED.toString() ) ));
				CollectionDocument result = application.performQuery(query);
			
				if( result.getDocumentCount() > 0 ) {
					view.showDialog(
						new ViewDialog(
							(byte)1,
							application.getCaption(
								"Error",
								"There exists a confirmation for this project which has already been billed"
							),
							null
						));
					return;
				}
			
				Document projectDoc;
				try {
					projectDoc = offerHeader.followLink("Project", false);
					if (projectDoc != null) {
						String projectStatus = ProjectActivity.PASSIVE.toString();
						if(!projectDoc.getValue("Active").isNull()) {
							projectStatus = projectDoc.stringValue("Active");
						}
						if ( projectStatus.equals(ProjectActivity.ACTIVE.toString()) ) {
							view.showDialog(
									new ViewDialog(
											(byte)1,
											application.getCaption(
													"Error",
													"Project is already active, offer cannot be cancelled anymore"
											),
											null
									)	
							);
							return;
						}
					}    
				}	catch (AccessException ex1) {
				} catch (DatastoreException ex2) {
					application.log(ex2);
				}
		
			}
			
			// The literal "Offer Cancelled" is stored. A failed save is reported, but the project
			// reset and the last-offer check below still run.
			offerHeader.setValue("OfferStatus", new Value("Offer Cancelled"));
			try {
				offerHeader.save(true);
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
			
			// reset process status automatically to "Offer Calculation"
			ValueList activities = 
				application.getCollectionManager().
				getCollection("Activity");
			
			// The project is reset to OFFER_CALCULATION only when that value is one of the entries
			// of the "Activity" collection.
			String offerCalculationState = ProjectActivity.OFFER_CALCULATION.toString();
		    if( 
		    		activities.contains( new Value( 
		    				offerCalculationState
		    		))
		    ) {
		    	setProjectState(offerHeader, new Value(ProjectActivity.OFFER_CALCULATION.toString()), view);
		    }
			int count = 0;
		    // When no other included offer remains, a yes/no dialog asks whether to reset the
		    // project to passive. The yes answer arrives as ResetProjectToPassivYes.
		    count = OfferHeader.findOtherIncludedOffers(offerHeader);	    	
		    		    
		    if( count < 1){
		    	
		    	Document projectDoc = null;
				
		    	try {
					// get current project status
					projectDoc = offerHeader.followLink("Project", false);
					// only offer the reset when no time has been booked on the project yet
					if (projectDoc != null && projectDoc.doubleValue("ActualTime") == 0.0 )
						{
		    				view.showDialog(
		    					new ViewDialog(
		    							(byte)4,
		    							application.getCaption(
					    					"Application", 
					    					"You cancelled the last offer of the project. Shall the project be reset to passive?"
		    							),
		    							null,
		    							new String[]{"actionEvent:ResetProjectToPassivYes", ""},
		    							ViewDialog.yesNoCaptions(application)
		    					)				    					
					    	);						    	
						}
					
		    					}	catch (AccessException ex1) {
		    					} catch (DatastoreException ex2) {
		    						application.log(ex2);
		    					}
		    }
		}

		// Sets the project to PASSIVE with no further checks. It is reached from the dialog shown
		// after cancelling the last offer.
		if(e.getActionCommand().equals("ResetProjectToPassivYes")) {
			setProjectState(offerHeader, new Value(ProjectActivity.PASSIVE.toString()), view);
		}
		
		// Moves a saved offer to VALID_BUT_NOT_SUBMITTED unless it already has that status.
		// rightsChanged runs before the save, as in IncludeOffer.
		if (e.getActionCommand().equals("SetValidButNotSubmitted")) {
			if(offerHeader.getState() != 1) {
				view.showDialog(
					new ViewDialog(
						(byte)1,
						application.getCaption(
							"System", 
							"Please save the Document before performing Actions with it"
						),
						null
					)
				);
				return;
			} 
			if(offerStatus.equals(de.norvovex.pmkernel.OfferStatus.VALID_BUT_NOT_SUBMITTED.toString())) {
				String message = application.getCaption("Warning", "Offer status has already been set");
				view.showDialog(new ViewDialog((byte)1, message, null));
				return;
			}
			offerHeader.setValue("OfferStatus", new Value(de.norvovex.pmkernel.OfferStatus.VALID_BUT_NOT_SUBMITTED.toString()));
			offerHeader.rightsChanged();
			try {
				offerHeader.save(true);
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
		}

		// Any status other than REJECTED and NO_OFFER may be rejected. The project is set to LOST
		// only after the offer's save succeeds. If the save throws, the project is left as it was.
		if (e.getActionCommand().equals("RejectOffer")) {				
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}
			if(offerStatus.equals(de.norvovex.pmkernel.OfferStatus.REJECTED.toString()) ) {
				String message = application.getCaption("Warning", "Offer has already been rejected");
				view.showDialog(new ViewDialog((byte)1, message, null));
				return;
			}
			
			if( offerStatus.equals( de.norvovex.pmkernel.OfferStatus.NO_OFFER.toString() ) ) {
				String message = application.getCaption("Warning", "Only billed or cancelled offers may be rejected");
				view.showDialog(new ViewDialog((byte)1, message, null));
				return;
			}
			
			offerHeader.setValue("OfferStatus", new Value(de.norvovex.pmkernel.OfferStatus.REJECTED.toString()));
			try {
				offerHeader.save(true);
				setProjectState(offerHeader, new Value(ProjectActivity.LOST.toString()), view);				
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
		}
		
		// Runs only for a saved offer whose status is "Offer Cancelled". A new OfferHeader gets
		// the header fields copied over. Link is copied and OriginalOffer is set only when the
		// offer type has those fields. A DataNotFoundException on save is ignored and other
		// datastore errors are reported.
		if (actionCommand.equals("NewFromCancelledOffer") && offerStatus.equals("Offer Cancelled")) {
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}				
			Document newOffer = 
					application.createDocument("OfferHeader");
			try {
				newOffer.setValue("Description", offerHeader.get("Description"));
				newOffer.setValue("Project", offerHeader.get("Project"));
				newOffer.setValue("Amount", offerHeader.get("Amount"));
				newOffer.setValue("ValueAddedTax", offerHeader.get("ValueAddedTax"));
				newOffer.setValue("OfferTotal", offerHeader.get("OfferTotal"));
				newOffer.setValue("Employee", offerHeader.get("Employee"));
				newOffer.setValue("OfferDate", offerHeader.get("OfferDate"));
				newOffer.setValue("Rate", offerHeader.get("Rate"));
				if(offerHeader.hasValue("Link"))
					newOffer.setValue("Link", offerHeader.get("Link"));
				
				newOffer.setValue("Note", offerHeader.get("Note"));
				
				if( offerHeader.hasValue("OriginalOffer")) {
					newOffer.setValue("OriginalOffer", new Value (new DocumentLink(offerHeader)));
				}
				
				newOffer.save(true);
				
			} catch (DataNotFoundException ex1) {
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
			
			ValueList offerLines = 
					offerHeader.collectionValue("OfferLines");
			// Each line of the old offer becomes a new OfferLine pointing at the new offer. The
			// old line is loaded with access control off. A line that cannot be loaded is not
			// copied. Source is copied only when it holds a link.
			for(int i=0; i<offerLines.size(); i++) {
				Document newOfferLine = 
						application.createDocument("OfferLine");
				Value oldLineKey = new Value(offerLines.get(i).documentLinkValue());
				DocumentLink link = oldLineKey.documentLinkValue();
				link.setAccessControl(false);
				Document oldLineDoc = null;
				try {
					oldLineDoc = application.getDocument(link);
				} catch (DatastoreException ex1) {
					application.handleException(ex1);
				} catch (AccessException ex1) {
					application.handleException(ex1);
				}

				if(oldLineDoc != null) {
					newOfferLine.setValue("Offer", new Value (new DocumentLink(newOffer)));
					newOfferLine.setValue("Description", new Value(oldLineDoc.get("Description")));
					newOfferLine.setValue("AmountExternalOriginal", new Value(oldLineDoc.get("AmountExternalOriginal")));
					newOfferLine.setValue("TradeDiscount", new Value(oldLineDoc.get("TradeDiscount")));
					newOfferLine.setValue("AmountExternal", new Value(oldLineDoc.get("AmountExternal")));
					newOfferLine.setValue("Hours", new Value(oldLineDoc.get("Hours")));
					newOfferLine.setValue("AmountInternal", new Value(oldLineDoc.get("AmountInternal")));
					newOfferLine.setValue("Cost", new Value(oldLineDoc.get("Cost")));
					newOfferLine.setValue("Note", new Value(oldLineDoc.get("Note")));
					if(oldLineDoc.get("Source").documentLinkValue() != null)
						newOfferLine.setValue("Source", new Value(oldLineDoc.get("Source")));
					try {
						newOfferLine.save(true);
					} catch (DataNotFoundException ex1) {
					} catch (DatastoreException ex1) {
						application.handleException(ex1);
					}
				}
			}
			// The new offer is reloaded after all of its lines are saved, and then it is shown.
			newOffer.reload();
			application.showDocument(newOffer);
		}
		
		// Creates a confirmation from a saved offer. When the template's OneDocumentPerProject
		// property is set and the project already has a confirmation, creation is refused with a
		// message.
		if (actionCommand.equals("NewConfirmation" ) ) {
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", 
								"Please save the Document before performing Actions with it"), null));
				return; 
			}	
			
			// already a confirmation document for this project?
			DocumentTemplate confirmationTemplate =
				application.getTemplate(
					"ConfirmationHeader"
				);
			
			Value oneConfirmationPerProject =
				confirmationTemplate.getField("Confirmation").getProperty(
					"OneDocumentPerProject"
				);
			
			if( 
				oneConfirmationPerProject != null && 
				oneConfirmationPerProject.booleanValue() 
			) {
			
				boolean hasOtherConfirmations =	de.norvovex.templates.application.ActionListener_ConfirmationHeader.
					checkForOtherConfirmations( offerHeader );
				
				if( hasOtherConfirmations ) {
					
					String message = application.getCaption("Validity", "There is already one confirmation which belongs to this project");
					view.showDialog(new ViewDialog((byte)1, message, null));
					return;
					
				}
				
			} 
			
			// When the ConfirmationStatus field of the template has BlockAccess set, the new
			// confirmation starts with status NO_CONFIRMATION_BLOCKED.
			boolean blockAfterCreation = false;
			Value blockAccess = confirmationTemplate.
				getField( "ConfirmationStatus" ).getProperty( "BlockAccess" );

			if( blockAccess != null && blockAccess.booleanValue() ) {
				blockAfterCreation = true;
			}
			
			Document newConfirmation = 
					application.createDocument("ConfirmationHeader");
			try {
				// OfferTotal maps to ConfirmationTotal and OfferDate to ConfirmationDate.
				// GroupingOption and the responsible employees are copied only where the source
				// and the target types have those fields.
				newConfirmation.setValue("Description", offerHeader.get("Description"));
				newConfirmation.setValue("Project", offerHeader.get("Project"));
				newConfirmation.setValue("Amount", offerHeader.get("Amount"));
				newConfirmation.setValue("ValueAddedTax", offerHeader.get("ValueAddedTax"));
				newConfirmation.setValue("ConfirmationTotal", offerHeader.get("OfferTotal"));
				newConfirmation.setValue("Employee", offerHeader.get("Employee"));
				newConfirmation.setValue("ConfirmationDate", offerHeader.get("OfferDate"));
				newConfirmation.setValue("Rate", offerHeader.get("Rate"));
				if(offerHeader.hasValue("Link"))
					newConfirmation.setValue("Link", offerHeader.get("Link"));
				
				if( offerHeader.hasValue("GroupingOption") ) {
					newConfirmation.setValue(
							"GroupingOption", 
							offerHeader.get("GroupingOption")
					);					
				}
				
				newConfirmation.setValue("Note", offerHeader.get("Note"));
				
				if( offerHeader.hasValue("OriginalOffer")) {
					newConfirmation.setValue("OriginalOffer", new Value (new DocumentLink(offerHeader)));
				}
				
				if( blockAfterCreation ) {
					newConfirmation.setValue(
							"ConfirmationStatus",
							ConfirmationStatus.NO_CONFIRMATION_BLOCKED.toString()
					);
				}
				
				if( offerHeader.hasValue("ResponsibleEmployee1") && newConfirmation.hasValue("ResponsibleEmployee1") ) {
					newConfirmation.setValue("ResponsibleEmployee1", offerHeader.getValue("ResponsibleEmployee1"));
				}
				if( offerHeader.hasValue("ResponsibleEmployee2") && newConfirmation.hasValue("ResponsibleEmployee2") ) {
					newConfirmation.setValue("ResponsibleEmployee2", offerHeader.getValue("ResponsibleEmployee2"));
				}
				newConfirmation.save(true);
				
			} catch (DataNotFoundException ex1) {
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
			
			ValueList offerLines = 
					offerHeader.collectionValue("OfferLines");
			// Confirmation lines copy fewer values than the offer copy above:
			// AmountExternalOriginal and TradeDiscount are not carried over.
			for(int i=0; i<offerLines.size(); i++) {
				Document newConfirmationLine = 
						application.createDocument("ConfirmationLine");
				Value oldLineKey = new Value(offerLines.get(i).documentLinkValue());
				DocumentLink link = oldLineKey.documentLinkValue();
				link.setAccessControl(false);
				Document oldLineDoc = null;
				try {
					oldLineDoc = application.getDocument(link);
				} catch (DatastoreException ex1) {
					application.handleException(ex1);
				} catch (AccessException ex1) {
					application.handleException(ex1);
				}

				if(oldLineDoc != null) {
					newConfirmationLine.setValue("Confirmation", new Value (new DocumentLink(newConfirmation)));
					newConfirmationLine.setValue("Description", new Value(oldLineDoc.get("Description")));
					newConfirmationLine.setValue("AmountExternal", new Value(oldLineDoc.get("AmountExternal")));
					newConfirmationLine.setValue("Hours", new Value(oldLineDoc.get("Hours")));
					newConfirmationLine.setValue("AmountInternal", new Value(oldLineDoc.get("AmountInternal")));
					newConfirmationLine.setValue("Cost", new Value(oldLineDoc.get("Cost")));
					newConfirmationLine.setValue("Note", new Value(oldLineDoc.get("Note")));
					if(oldLineDoc.get("Source").documentLinkValue() != null)
						newConfirmationLine.setValue("Source", new Value(oldLineDoc.get("Source")));
					try {
						newConfirmationLine.save(true);
					} catch (DataNotFoundException ex1) {
					} catch (DatastoreException ex1) {
						application.handleException(ex1);
					}
				}
			}
			newConfirmation.reload();
			application.showDocument(newConfirmation);
			
		}
		
		
		
		// Any status other than cancelled or "No Offer" gets this warning, and the confirmation
		// below is then skipped.
		if(actionCommand.equals("DeleteOffer") && !offerStatus.equals("Offer Cancelled")
				&& !offerStatus.equals("No Offer")) {
			String message = application.getCaption("Warning", "Only cancelled offers may be deleted");
			view.showDialog(new ViewDialog((byte)1, message, null));
			return;
		}

		// Only "Offer Cancelled" and "No Offer" offers reach this point. After the save check it
		// only asks for confirmation, and deletion happens on DeleteOfferYes.
		if (actionCommand.equals("DeleteOffer") && !offerStatus.equals("Offer Included")) 	{
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			view.showDialog(
				new ViewDialog(
					(byte)4,
					application.getCaption("Really delete the offer"),
					null,
					new String[]{"actionEvent:DeleteOfferYes", ""},
					ViewDialog.yesNoCaptions(application)
				)
			);
		}

		// The status is set to "No Offer" and saved before the delete, with archiving through the
		// default archive container, and then the view is closed. If the save or the delete fails,
		// the error is reported and the view stays open.
		if (actionCommand.equals("DeleteOfferYes")) {
			try {
				offerHeader.setValue("OfferStatus", new Value("No Offer"));
				offerHeader.save(true);

				offerHeader.rightsChanged();
				offerHeader.delete(true, true, ArchiveManagerContainer.DEFAULT);
				
				application.close(view);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			} 
		}

		// An invoice is created only from a saved offer with status "Offer Included". The invoice
		// links back to the offer, is dated now and gets a fixed BillingPeriod text.
		if (actionCommand.equals("NewInvoiceFromOffer")){
			
			if(offerHeader.getState() != 1) {
				view.showDialog(
					new ViewDialog(
						(byte)1,
						application.getCaption(
							"System", 
							"Please save the Document before performing Actions with it"
						),
						null
					)
				);
				return; 
			}
			
			if( !offerStatus.equals("Offer Included") ) {
				view.showDialog(
					new ViewDialog(
						(byte)2,
						application.getCaption(
							"System", 
							"Invoices can only be generated for included offers"
						),
						null
					)
				);
				return;
			}
			
			Document newInvoice = 
					application.createDocument("InvoiceHeader");
			try {
				newInvoice.setValue("Description", offerHeader.get("Description"));
				newInvoice.setValue("Project", offerHeader.get("Project"));
				newInvoice.setValue("InvoiceAmount", offerHeader.get("Amount"));
				newInvoice.setValue("ValueAddedTax", offerHeader.get("ValueAddedTax"));
				newInvoice.setValue("InvoiceTotal", offerHeader.get("OfferTotal"));
				newInvoice.setValue("Employee", offerHeader.get("Employee"));
				newInvoice.setValue("Offer", new Value (new DocumentLink(offerHeader)));
				newInvoice.setValue("InvoiceDate", new Value(new DateTime()));
				newInvoice.setValue("Rate", offerHeader.get("Rate"));
				newInvoice.setValue("Note", offerHeader.get("Note"));
				newInvoice.setValue("BillingPeriod", new Value("Fixed Price based on Offer"));
				
				// The first save gives the invoice an identity before the lines link to it. It is
				// saved again at the end, after the lines have been added to InvoiceLines.
				newInvoice.save(true);
				
			} catch (DataNotFoundException ex1) {
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
			
			ValueList offerLines = 
				offerHeader.collectionValue("OfferLines");
			
			newInvoice.collectionValue("InvoiceLines");
			
			for(int i=0; i<offerLines.size(); i++) {
				Document newInvoiceLine = 
						application.createDocument("InvoiceLine");
				// Unlike the offer and confirmation copies, these line links keep access control,
				// so a line the user cannot read is reported and not copied.
				Value oldLineKey = new Value(offerLines.get(i).documentLinkValue());
				DocumentLink link = oldLineKey.documentLinkValue();
				
				Document oldLineDoc = null;
				try {
					oldLineDoc = application.getDocument(link);
				} catch (DatastoreException ex1) {
					application.handleException(ex1);
				} catch (AccessException ex1) {
					application.handleException(ex1);
				}

				if(oldLineDoc != null) {
					
					DocumentLink sourceLink = null;
					Document sourceDoc = null;
					// A line whose source link cannot be read, whether denied or not found, is
					// reported and skipped with continue, so it does not appear on the invoice.
					if(!oldLineDoc.get("Source").isNull()) {
						try {
							sourceLink = oldLineDoc.documentLinkValue("Source");
							sourceDoc = application.getDocument(sourceLink);
						} catch (AccessException ex1) {
							application.handleException(ex1);
							continue;
						} catch (DataNotFoundException ex1) {
							application.handleException(ex1);
							continue;
						}
					}
					
					
					
					newInvoiceLine.setValue("Invoice", new Value (new DocumentLink(newInvoice)));
					newInvoiceLine.setValue("Description", new Value(oldLineDoc.get("Description")));
					newInvoiceLine.setValue("AmountExternalOriginal", new Value(oldLineDoc.get("AmountExternalOriginal")));
					newInvoiceLine.setValue("TradeDiscount", new Value(oldLineDoc.get("TradeDiscount")));
					newInvoiceLine.setValue("AmountExternal", new Value(oldLineDoc.get("AmountExternal")));
					newInvoiceLine.setValue("Hours", new Value(oldLineDoc.get("Hours")));
					newInvoiceLine.setValue("AmountInternal", new Value(oldLineDoc.get("AmountInternal")));
					newInvoiceLine.setValue("Cost", new Value(oldLineDoc.get("Cost")));
					newInvoiceLine.setValue("Note", new Value(oldLineDoc.get("Note")));
					
					if(!oldLineDoc.get("Source").isNull()) {
						newInvoiceLine.setValue("Source", new Value(oldLineDoc.get("Source")));
					}
					
					try {
						newInvoiceLine.save(true);
						
						// The line is added to the invoice's InvoiceLines only after its own save
						// succeeds. A failed line save leaves it out of the collection.
						newInvoice.collectionValue("InvoiceLines").add(new Value(new DocumentLink(newInvoiceLine)));
					} catch (DataNotFoundException ex1) {
					} catch (DatastoreException ex1) {
						application.handleException(ex1);
					}
				}
			}
			
			try {
				newInvoice.save(true);
			} catch (DataNotFoundException ex1) {
			} catch (DatastoreException ex1) {
				application.handleException(ex1);
			}
			
			application.showDocument(newInvoice);

		}
		
		
		
		// The CSV export needs at least one offer line and otherwise shows an error. It has no
		// save check.
		if (e.getActionCommand().equals("PrintCSV")) {
			if(	offerHeader.collectionValue("OfferLines").size() < 1 )  {
				String message = "Offer contains no positions";
				view.showDialog(new ViewDialog((byte)2, application.getCaption("Error", message), null));
			} else {
				MailMerge_Offer mailMerge = new MailMerge_Offer(application);
				mailMerge.createLetterSourceCSV("PrintCSV", offerHeader, view);  
			}
		}
		
		// Builds a spreadsheet from an .xls template and offers it for download. It needs a saved
		// offer and a servlet application, and otherwise returns silently. The file goes to the
		// InvoicePath directory as "Offer_<offer number>.xls".
		if (e.getActionCommand().equals("PrintOEW_XLS")) {				
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}	
			if( !( application instanceof ServletApplication ) ) {
				return;
			}
			OfferHeader offerUtil = new OfferHeader(offerHeader);
			Document project = offerUtil.getProjectDocument();
			Project projectUtil = new Project(project);
			String name = offerHeader.stringValue("Offer");
			name = StringUtils.purifyFileName(name);

			((Projectile)application.getComponentOfType(Projectile.class)).getSystemDocument();
			String printFileName = 
					(projectile.getSystemDocument().stringValue("InvoicePath"));
			String fileServlet = ( (ServletApplication) application ).getServletURL() + "File";
			// The directory is created before the file name is appended, so mkdirs makes only
			// InvoicePath itself.
			new File(printFileName).mkdirs();
			printFileName += File.separator + "Offer_" + name + ".xls";		
			
			String filesetName = 
					"Offer_" + name + ".xls";

			// The template path is ApplicationPath and the OfferTemplateXLS property joined with
			// the platform separator.
			String offerTemplate = 
				application.getSystemProperty("ApplicationPath").stringValue() +
				java.io.File.separatorChar +
				application.getSystemProperty("OfferTemplateXLS").stringValue();
			
			
			FileInputStream templateStream = new FileInputStream(offerTemplate);
			XlsTemplate template;
			// The template stream is closed in finally whether loading succeeds or throws.
			try {
				template = XlsTemplate.load(templateStream);
			} finally {
				templateStream.close();
			}
			// The context is filled from the address fields, then the info line, then the line
			// data. A later put replaces an earlier key of the same name.
			Map context = new HashMap();
			
			Map addressFieldMap = OfferPrintOut.writeAddress(offerHeader, projectUtil, application);
			Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
			while (addressFieldIterator.hasNext()){
				String addressFieldKey = (String) addressFieldIterator.next();
				Object oAddressField = addressFieldMap.get(addressFieldKey);
				if (oAddressField instanceof String){
					String fieldString = (String) oAddressField;
					// RTF paragraph markers in address text are turned into spaces for the
					// spreadsheet, so "Street\par City" becomes "Street City".
					fieldString = StringUtils.change( "\\par ", " " , fieldString );
					context.put(addressFieldKey, fieldString);
				} else {
					context.put(addressFieldKey, oAddressField);
				}
			}
			Map infosMap = OfferPrintOut.writeInfoLine(offerHeader);
			Iterator infoFieldIterator = infosMap.keySet().iterator();
			while (infoFieldIterator.hasNext()){
				String infoFieldKey = (String) infoFieldIterator.next();
				Object infoField = infosMap.get(infoFieldKey);
				context.put(infoFieldKey, infoField);
			}
			Map dataMap = PrintOffer_OEW.writeData(null, offerHeader);
			Iterator dataIterator = dataMap.keySet().iterator();
			while (dataIterator.hasNext()) {
				String key = (String) dataIterator.next();
				Object field = dataMap.get(key);
				context.put(key, field);
			}
					
			FileOutputStream outFile 	= new FileOutputStream(printFileName);
			try {
				template.merge(context, outFile);
			} finally {
				outFile.close();
			}
			
			String purpose = "Offer";
			
			DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
			fileset.add(filesetName);
			FilesetView filesetView = new FilesetView(
					(ServletApplication)application,
					application.getCaption("Application", purpose), 
					fileset, 
					"_new");
			
			try {
				application.show(filesetView);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			}
		}
		
		// Shared path for all listed print commands. It needs a saved offer and a servlet
		// application. It then builds the output file name, runs the layout-specific printer,
		// copies the file into the project's offer folder when one is configured, and shows a
		// download view.
		if (actionCommand.equals("Print") || actionCommand.equals("PrintMZ") || 
			actionCommand.equals("PrintOEW") || actionCommand.equals("PrintKaemmerer") || 
			actionCommand.equals("PrintLauer") || actionCommand.equals("PrintAtelier") ||
			actionCommand.equals("PrintBinz") || actionCommand.equals("PrintHOB") ||
			actionCommand.equals("PrintPrevion") || actionCommand.equals("PrintBinzNoLogo") || actionCommand.equals("PrintNoLogo") ||
			actionCommand.equals("PrintEnoplan") || actionCommand.equals("PrintMorelogs") ||
			actionCommand.equals("PrintEfiport") || actionCommand.equals("PrintIHF") ||
			actionCommand.equals("PrintSigma") || actionCommand.equals("PrintSigmaSum") ||
			actionCommand.equals("PrintSoltrx") || actionCommand.equals("PrintRealtech") ||
			actionCommand.equals("PrintEMDS")|| actionCommand.equals("PrintNetCologne")
		) {				
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}
			if(!( application instanceof ServletApplication )) {
				return;
			}
	
			String name = offerHeader.stringValue("Offer");
			name = StringUtils.purifyFileName(name);

			// For this command, printing first requires both responsible employees where the type
			// has those fields, and payment plans as checked by OfferPrintOut.checkPaymentPlans.
			if( actionCommand.equals("PrintRealtech") ) {
				
				if( 
						offerHeader.hasValue("ResponsibleEmployee1") &&
						offerHeader.hasValue("ResponsibleEmployee2") &&
						(	
								offerHeader.getValue("ResponsibleEmployee1").isNull() ||
								offerHeader.getValue("ResponsibleEmployee2").isNull()
						)
				) {
					view.showDialog(
						new ViewDialog(
								(byte)1, 
								application.getCaption(
										"System", 
										"Both responsible employees have to be set"
								),
								null
						)
					);
					return;				
				}
				
				// check whether for fix price offers payment plans exist
				boolean valid = OfferPrintOut.checkPaymentPlans( offerHeader );
				if( ! valid ) {
					view.showDialog(
						new ViewDialog(
								(byte)1, 
								application.getCaption(
										"System", 
										"Fix price projects require payment plans"
								),
								null
						)
					);
					return;				
				}
			}

			Document system = 
				((Projectile)application.getComponentOfType(Projectile.class)).getSystemDocument();
			
			String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");
			
			String fileServlet = ((ServletApplication)application).getServletURL() + "File";
			String filesetName = "";
			new File(printFileName).mkdirs();
			// With DisplayOption "RTF", the file name depends on the command, for example
			// "Offer_A-17.rtf" for offer A-17 in the default case. Any other option gives
			// "Offer_A-17.html". printFileName and filesetName always get the same file part, so
			// the download entry names the file that was written.
			if(system.stringValue("DisplayOption").equals("RTF")) {
				if( actionCommand.equals("PrintHOB") ) {
					printFileName += File.separator + name + "_Angebot.rtf";
					filesetName += name + "_Angebot.rtf";
				} else if( actionCommand.equals("PrintPrevion") ) {
					printFileName += File.separator + "Offerte_" + name + ".rtf";
					filesetName += "Offerte_" + name + ".rtf";
				} else if( actionCommand.equals("PrintIHF") ) {
					// This layout names the file after the project's Number when the project has
					// one. Both names then go through FileUtils.cleanFileName.
					OfferHeader offerUtil = new OfferHeader(offerHeader);
					Document project = offerUtil.getProjectDocument();
					// the document is named after the project number if there is one
					if( project != null && !project.getValue("Number").isNull() ) {
						name = project.stringValue("Number");
					}
					String pfn = "Angebot_" + name + ".rtf";
					String fsn = "Angebot_" + name + ".rtf";
					
					pfn = FileUtils.cleanFileName( pfn );
					fsn = FileUtils.cleanFileName( fsn );
					printFileName += File.separator + pfn;
					filesetName += fsn;
				} else if( actionCommand.equals("PrintRealtech") ) {
					String temp = PrintOutUtils.getOutputName(offerHeader, (byte)20);
					printFileName += File.separator + temp + ".rtf";
					filesetName += temp + ".rtf";
					
				} else {
					printFileName += File.separator + "Offer_" + name + ".rtf";
					filesetName += "Offer_" + name + ".rtf";
				}
			} else {
				printFileName += File.separator + "Offer_" + name + ".html";
				filesetName += "Offer_" + name + ".html";
			}		
			
			// Plain Print uses printICD when the PrintICD customization is true, and otherwise the
			// standard print with layout byte 0.
			if( actionCommand.equals("Print") ) 	{
				Document config = projectile.getCustomization("Projectile");
				if(config != null && config.hasValue("PrintICD") && config.booleanValue("PrintICD")) {
					OfferPrintOut.printICD(
							printFileName, view.getDocument(), 
							fileServlet + "?f=" + "$invoices/Offer_" + name 
					);
				} else {
					OfferPrintOut.print(
							printFileName, view.getDocument(), 
							fileServlet + "?f=" + "$invoices/Offer_" + name, (byte)0 
					);
				}
			} else if( actionCommand.equals("PrintMZ") ) {
				OfferPrintOut.printMZ(
						printFileName, view.getDocument(), 
						fileServlet + "?f=" + "$invoices/Offer_" + name 
				);
			} else if( actionCommand.equals("PrintOEW") ) {
				
				// The remaining branches differ only in the layout byte passed to
				// OfferPrintOut.print and, for some, in the link suffix. Each must match one
				// command of the list above, or no file is written for that command.
				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)6
				);
				
			} else if( actionCommand.equals("PrintKaemmerer") ) {
				
				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)7
				);
			
			} else if( actionCommand.equals("PrintLauer") ) {
				
				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)8
				);				
				
			} else if( actionCommand.equals("PrintAtelier") ) {
				
				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)9
				);				
				
			} else if( actionCommand.equals("PrintBinz") ) {
				
				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)11
				);				
				
			} else if( actionCommand.equals("PrintHOB") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)13
				);				
				
			} else if( actionCommand.equals("PrintPrevion") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)14
				);	
				
			} else if( actionCommand.equals("PrintBinzNoLogo") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)12
				);				
				
			} else if( actionCommand.equals("PrintNoLogo") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)23
				);				
				
			} else if( actionCommand.equals("PrintEnoplan") ) {
				
				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)10
				);				
				
			} else if( actionCommand.equals("PrintIHF") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)15
				);				
				
			} else if( actionCommand.equals("PrintEfiport") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/Offer_" + name, 
						(byte)1
				);				
				
			} else if( actionCommand.equals("PrintSigma") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)16
				);				
								
			} else if( actionCommand.equals("PrintSigmaSum") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)17
				);	
				
			} else if( actionCommand.equals("PrintNetCologne") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)18
				);	
				
			} else if( actionCommand.equals("PrintSoltrx") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)19
				);	
				
			} else if( actionCommand.equals("PrintRealtech") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)20
				);	
				
			} else if( actionCommand.equals("PrintEMDS") ) {

				OfferPrintOut.print(
						printFileName, 
						view.getDocument(), 
						fileServlet + "?f=" + "$invoices/offer", 
						(byte)21
				);	
	
			} else if( actionCommand.equals( "PrintMorelogs" ) ) {
				// This layout is produced by the local template helper below rather than by
				// OfferPrintOut.
				printMorelogs( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/" + "Offer_" + name );
			}
			DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
	
			fileset.add(filesetName);
			
			PrintingSettings settings = 
				(PrintingSettings)application.getComponentOfType( 
					PrintingSettings.class 
				);
			
			// When the printing settings name a non-blank offer folder, the printed file is copied
			// into that folder under the project's folder of the file module. Every failure is
			// only logged, so the download view is still shown.
			String offerFolderName = settings.getOfferFolder();
			if( ! offerFolderName.trim().equals("") ) {

				// add printed  offer file to project's flyer
				try {
					Document project = null;
					project = offerHeader.followLink("Project", false );
					if( project != null ) {
						Flyer flyer = (Flyer)(Object)application.getModule( "Flyer" );
						if( flyer != null ) {
							Folder folder = flyer.getFolder( project );
							if( folder != null ) {
								// The file is added only when the project folder returns a
								// non-null folder list.
								if( folder.getFolders(false) != null ) {
									
									Folder offerFolder = 
										folder.getFolder( offerFolderName, true );
								
									File file = new File(printFileName);
									offerFolder.addFile( 
										filesetName,
										new FileInputStream( file )
									);
								
								}
							}
						}
					}
				
				} catch (AccessException ex) {
					application.log(ex);
				} catch (ApplicationException ex) {
					application.log(ex);
				} catch (DatastoreException ex) {
					application.log(ex);
				} catch (QuotaExceededException ex) {
					application.log(ex);
				} catch (FileNotFoundException ex) {
					application.log(ex);
				} catch (IOException ex) {
					application.log(ex);
				}
				
			}
				
			FilesetView filesetView = new FilesetView((ServletApplication)application, application.getCaption("Document", "Offer"), fileset, "_new");
			try {
				application.show(filesetView);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			}
		}
		else if (e.getActionCommand().equals("PrintGroupingDialog")) {
			
			// Opens the grouping selection with no save check and no responsible-employee or
			// payment-plan checks.
			PrintOutUtils.showGroupingSelection(offerHeader, view, false);			
		}
		
		else if( actionCommand.equals("PrintGroupingDialogRealtech") ) {
			// Runs the same employee and payment-plan checks as the print path before opening the
			// grouping selection with layout byte 20.
			if( 
					offerHeader.hasValue("ResponsibleEmployee1") &&
					offerHeader.hasValue("ResponsibleEmployee2") &&
					(	
							offerHeader.getValue("ResponsibleEmployee1").isNull() ||
							offerHeader.getValue("ResponsibleEmployee2").isNull()
					)
			) {
				view.showDialog(
					new ViewDialog(
							(byte)1, 
							application.getCaption(
									"System", 
									"Both responsible employees have to be set"
							),
							null
					)
				);
				return;				
			}
			
			// check whether for fix price offers payment plans exist
			boolean valid = OfferPrintOut.checkPaymentPlans( offerHeader );
			if( ! valid ) {
				view.showDialog(
					new ViewDialog(
							(byte)1, 
							application.getCaption(
									"System", 
									"Fix price projects require payment plans"
							),
							null
					)
				);
				return;				
			}
				
			PrintOutUtils.showGroupingSelection(
				offerHeader, 
				view, 
				false, (byte)20
			);		
		}
		
		else if( actionCommand.equals("PrintEffortGroupingDialog") ) {
			// Same checks as above, then the grouping selection opens with layout byte 22.
			if( 
					offerHeader.hasValue("ResponsibleEmployee1") &&
					offerHeader.hasValue("ResponsibleEmployee2") &&
					(	
							offerHeader.getValue("ResponsibleEmployee1").isNull() ||
							offerHeader.getValue("ResponsibleEmployee2").isNull()
					)
			) {
				view.showDialog(
					new ViewDialog(
							(byte)1, 
							application.getCaption(
									"System", 
									"Both responsible employees have to be set"
							),
							null
					)
				);
				return;				
			}
			
			// check whether for fix price offers payment plans exist
			boolean valid = OfferPrintOut.checkPaymentPlans( offerHeader );
			if( ! valid ) {
				view.showDialog(
					new ViewDialog(
							(byte)1, 
							application.getCaption(
									"System", 
									"Fix price projects require payment plans"
							),
							null
					)
				);
				return;				
			}
				
			PrintOutUtils.showGroupingSelection(
				offerHeader, 
				view, 
				false, (byte)22
			);			
		}

		
		else if( 
				e.getActionCommand().equals("RemoveLinkToOriginalOffer") 
				&&
				offerHeader.hasValue("OriginalOffer")
		) {
			
			// Applies only when the offer type has an OriginalOffer field. The field is
			// overwritten with a Value built from a byte constant and saved at once.
			offerHeader.setValue("OriginalOffer", new Value((byte)8));
			offerHeader.save( true );
			
		}	else if( e.getActionCommand().equals("ChangeProbability") ) {
			changeProbability(offerHeader);
		}
		
		else if(e.getActionCommand().equals("PrintIHF_FAX")) {
			
			if(offerHeader.getState() == 0) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}	
			
				// Fax print needs only a state other than 0.
				PrintOffer_IHF.printFAX(offerHeader);
				
		}
	
		else if(
				e.getActionCommand().equals("AddTradeDiscountPosition") ||
				e.getActionCommand().equals("AddOfferSurchargePosition")
		) {
			
			// Discount and surcharge positions need a saved offer with status "No Offer" and a
			// linked project that is External and has a Customer. The project is loaded without
			// access control. A denied or missing project leaves it null, and the request is then
			// refused.
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			
			if(!offerStatus.equals("No Offer")) {
				String message = application.getCaption("Warning", "Included or cancelled offers may not be modified");
				view.showDialog(new ViewDialog((byte)1, message, null));
				return;
			}
			boolean ok = true;
			if( ! offerHeader.getValue("Project").isNull() ) {
				Document project = null;
				try {
					DocumentLink link = offerHeader.getValue("Project").documentLinkValue();
					link.setAccessControl(false);
					project = application.getDocument(link);
				} catch (DataNotFoundException ex) {
					application.log(ex);
				} catch (AccessException ex) {
				}
			
				if( project == null || ! project.booleanValue("External") ) {
					ok = false;
				}

				if( project == null || project.getValue("Customer").isNull() ) {
					ok = false;
				}
			
			} else {
				ok = false;
			}	
			
			if( !ok ) {
				String message = application.getCaption("Error", "Discount positions may only be created for when projects are external and a customer exist");
				view.showDialog(new ViewDialog((byte)1, message, null));
				return;
			}
			
			if( e.getActionCommand().equals("AddTradeDiscountPosition") ) {
				
				InvoiceHeader.createTradeDiscountPosition( offerHeader, true );
				
			} else if( e.getActionCommand().equals( "AddOfferSurchargePosition" ) ) {
				
				// The surcharge percentage comes from SumProjectSurcharges. A value of 0 adds
				// nothing. A positive value such as 5.0 passes rebate false, and a negative value
				// such as -3.0 passes rebate true.
				String percentageField = "SumProjectSurcharges";
				if( offerHeader.hasValue( percentageField ) ) {
					
					boolean rebate = true;
						
					double percentage = offerHeader.doubleValue(
						percentageField
					);
					
					if( percentage != 0.0 ) {
						
						if( percentage > 0.0 ) {
							rebate = false;
						}
						InvoiceHeader.createTradeDiscountPosition( 
							offerHeader, 
							rebate,
							true,
							percentageField
						);
					}
					
				}
				
			}
			
		} else if(
			e.getActionCommand().equals("AddTradeDiscountToAllPositions")
		) {			
			// Applies a trade discount to every position of a saved offer whose status is
			// NO_OFFER.
			if(offerHeader.getState() != 1) {
				view.showDialog(new ViewDialog((byte)1, 
						application.getCaption("System", "Please save the Document before performing Actions with it"), null));
				return; 
			}			
			
			if(!offerStatus.equals(de.norvovex.pmkernel.OfferStatus.NO_OFFER.toString())) {
				String message = application.getCaption(
					"Warning", 
					"Included or cancelled offers may not be modified"
				);
				view.showDialog(new ViewDialog((byte)1, message, null));
				return;
			}
			
			InvoiceHeader.addTradeDiscoutToAllPositions( offerHeader );
			
		} else if( e.getActionCommand().equals("PrintLetterRealtech") ) {

			// The letter and cover sheets build the same address fields from the linked project
			// and differ only in the sheet name passed. Neither has a save check.
			Document project = 
				offUtil.getProjectDocument();
			
			Project projectUtil = 
				new Project( project );
			
			Map addressFieldMap = OfferPrintOut.writeAddress(offerHeader, projectUtil, application);
			
			offUtil.printSheetsRealtech(addressFieldMap, "Letter");

		} else if( e.getActionCommand().equals("PrintCoverRealtech") ) {
			
			Document project = 
				offUtil.getProjectDocument();
			
			Project projectUtil = 
				new Project( project );
			
			Map addressFieldMap = OfferPrintOut.writeAddress(offerHeader, projectUtil, application);			
			
			offUtil.printSheetsRealtech(addressFieldMap, "Cover");
			
		} else if (e.getActionCommand().equals("ResetOfferStatus")) {				
				// Resets the status without the saved-state check. A failed save is reported.
				offerHeader.setValue("OfferStatus", new Value(de.norvovex.pmkernel.OfferStatus.NO_OFFER.toString()));
				offerHeader.rightsChanged();
				try {
					offerHeader.save(true);
				} catch (DatastoreException ex1) {
					application.handleException(ex1);
				}
		}

	}

	/**
	 * Copies the offer's Probability into a fresh standalone document used as dialog data, so the
	 * offer changes only when the dialog is confirmed. The DuplicateValueException is ignored, as
	 * the new document starts without that field.
	 */
	private void changeProbability(Document offerHeader) {
		
		Application application = offerHeader.getApplication();
		Document dialogData = new DocumentImpl(application);
		
		try {
			
			dialogData.addValue(
				"Probability", 
				offerHeader.get("Probability"), 
				false);
		}
		catch (DuplicateValueException ex) {
		}
		
		try {
			application.show(
				new SimpleInputDialog(
					application.getCaption("Document", "Probability"), 
					dialogData, 
					new ProbabilityListener(offerHeader)));
		} catch (ApplicationException ex1) {
			// A failure to open the dialog is shown to the user through the application.
			application.show(ex1);
		}			
	}
	
	/**
	 * Receives the probability dialog's answer for the offer it was built with. OK writes and
	 * saves the value, and any other command only closes the dialog.
	 */
	class ProbabilityListener implements ExtendedActionListener	{
		
		/**
		 * The offer that receives the value. It is set once in the constructor.
		 */
		private Document offerHeader;
		
		public ProbabilityListener(Document offerHeader) {
			this.offerHeader = offerHeader;
		}
		
		public void actionPerformed(ActionEvent actionEvent) throws Exception {
			View view = (View)actionEvent.getSource();
			Application application = view.getApplication();
			
			if (actionEvent.getActionCommand().equals("OK")) {
				Document dialogData = view.getDocument();
				double probability = dialogData.doubleValue("Probability");			
				
				// fit in range
				if( probability < 0.0 ) {
					
					probability = 0;
					
				} else if( probability > 100.0 ) {
					
					probability = 100.0;
					
				}
				
				offerHeader.setValue("Probability", probability);
				
				offerHeader.save(true);
				// The dialog is closed before the message is shown, so getCurrentView returns the
				// view underneath. The message reads like "<Probability caption> = 42.5%".
				application.close(view);
				application.getCurrentView().showMessage(
					application.getCaption(
						"Document", "Probability") + " = " + probability + "%");
			}
			else
				application.close(view);			
		}
	}
	

	
	/**
	 * Sets the state for the project linked with an offer
	 */
	private void setProjectState(Document offerHeader, Value state, View view) throws ApplicationException {
		
		// Loads the offer's project with access control off and reports lookup failures. A null
		// project leaves everything unchanged. The new Active value is set on the loaded project,
		// then a copy with notification off is reloaded and passed as the old project. When the
		// reload fails, the error is logged and ProjectUtils.stateChange is not called.
		Application application = offerHeader.getApplication();
	
		Document project = null;
		try {
			if( ! offerHeader.get("Project").isNull() ) {
				DocumentLink link = offerHeader.documentLinkValue("Project");
				link.setAccessControl(false);
				project = application.getDocument( link, true );
			}
		} catch (AccessException ex) {
			application.handleException(ex);
		} catch (DataNotFoundException ex) { 
			application.handleException(ex);
		}
		
		if( project != null ) {
			project.setValue("Active", state);
			Document oldProject = new DocumentImpl(project, true, false);
			
			oldProject.setNotifyOn(false);
			
			try {
				oldProject.reload();
			} catch (DatastoreException ex ) {
				application.log(ex);
				return;
			} 
			
			ProjectUtils.stateChange( oldProject, project, view );
		}
	}

	/**
	 * Fills the RTF text template named by the OfferTemplate property under ApplicationPath. The
	 * address fields go in first, then the info line, then the data from writeDataMorelogs, and
	 * the result is printed to the file with the given link. Address and info values are cast to
	 * String, so a non-string value throws here, unlike in the spreadsheet branch.
	 */
	protected void printMorelogs( String file, Document document, String link ) {

		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		String invoiceTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "OfferTemplate" ).stringValue();

		TemplateReplacer template = new TemplateReplacer( invoiceTemplate );

		OfferHeader invUtil = new OfferHeader( document );
		Document project = invUtil.getProjectDocument();
		Project projectUtil = projectile.createProject( project );
		Map addressFieldMap = OfferPrintOut.writeAddress( document, projectUtil, application );
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while( addressFieldIterator.hasNext() ) {
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get( addressFieldKey );			
			template.replace( addressFieldKey, addressField );
		}
		Map infosMap = OfferPrintOut.writeInfoLine( document );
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
   * Replaces the amount, currency, container, position and project placeholders of the template
   * for one offer. Amounts are printed in the project's currency when it differs from the default
   * and an exchange rate exists. Otherwise they are printed in the default currency at rate 1.
   */
  protected void writeDataMorelogs(TemplateReplacer tr, Document document) {
    Application app = document.getApplication();
    Projectile projectile = (Projectile) app.getComponentOfType(Projectile.class);
    Document config = projectile.getCustomization("Projectile");
    OfferHeader invUtil = new OfferHeader(document);

    CollectionDocument allLines = invUtil.getLines();
    int nrOfLines = allLines.getDocumentCount();

    int precision = 2;
    String value;

    Document offerProject = null;

    Document offerProjectCurrency = null;
    boolean setOfferProjectCurrency = false;
    // Every amount below is multiplied by this rate. It stays 1 unless a project currency is used
    // and a rate was found.
    double offerProjectCurrencyRate = 1.;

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

    // The project currency is used only when its Currency code differs from the default currency's
    // code. A project without a currency uses the default.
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
    // Without a project currency, the primary values come from the default currency. With one,
    // they come from the project currency, and the secondary values from the default currency.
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
    // The exchange service is read from application data and is used only when a project currency
    // was chosen.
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
        // Returns how many units of the project currency one unit of the default currency is
        // worth. If no rate exists, the rate stays 1 and amounts print in the default
        // currency instead.
        offerProjectCurrencyRate = meb.convert(1, bet_waehrung2, bet_waehrung,
            new DateTime());
      } catch (NoExchangeRateException nere) {
        // With no exchange rate, the printed currency and precision fall back to the default
        // currency, matching the unchanged rate of 1.
        bet_precision = bet_precision2;
        bet_waehrung = bet_waehrung2;
      }

    }

    waehrung = bet_waehrung;

    // When the PrintEuroSymbol customization is on and the currency code is "EUR", the code is
    // replaced by the RTF escape shown here.
    if ((config != null) && (config.hasValue("PrintEuroSymbol"))
        && (config.booleanValue("PrintEuroSymbol"))) {
      if (bet_waehrung.equals("EUR"))
        waehrung = "\\'80";
    }

    tr.replace("Waehrung", waehrung);

    // projectContainers maps each project document to its direct subprojects. projectJobs maps a
    // project link to the offer lines whose source job belongs to it. relevantProjects marks the
    // project links that must appear in the container list.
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
    // The subproject tree is registered only when the offer's project could be loaded. Without it
    // the container placeholder stays empty.
    if (offerProject != null)
      putProjectContainers(offerProject, projectContainers);

    // Groups offer lines whose source is a Job with a project under that project's link. A line
    // whose source cannot be read is reported and skipped, and lines from items or jobs without a
    // project are not grouped.
    for (int i = 0; i < nrOfLines; i++) {
      Document offerLine;
      offerLine = allLines.getDocument(i);

      Document sourceDocument = null;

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
            Job jex = new Job(sourceDocument);
            lineProject = jex.getProject(false);
          }

          if (lineProject != null) {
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

    // Marks every project that has grouped lines, and all of its ancestors, so that the container
    // list can reach them from the top.
    assessProjects(projectJobs, relevantProjects, app);

    String list = "";
    // The list starts below the offer's project, so the project itself is not a row; only its
    // relevant subprojects are.
    if (offerProject != null)
      list = getContainerList(offerProject, projectContainers, projectJobs,
          relevantProjects, "", "", waehrung);
    tr.replace("Container", list);

    list = getPositionsList(allLines, app, waehrung);

    tr.replace("Positions", list);

    // Net amount is Amount times the rate at the chosen precision. For example, Amount 1000 at
    // rate 1.1 and precision 2 prints 1100 with two decimals.
    value = StringUtils.printPrecision(equalsNum * offerProjectCurrencyRate,
        bet_precision);
    tr.replace("Nettobetrag", value);

    DocumentLink dlVateSource = document
        .documentLinkValue("ValueAddedTax");
    Document dVATSource = null;
    // A VAT document that cannot be read is reported, and the tax rate then prints as 0.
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

    // The tax rate is printed as the raw Value string and is not converted by the rate.
    Value mw_value = new Value(mw_source);
    tr.replace("MwSt", mw_value.stringValue());

    // The VAT surcharge is OfferTotal minus Amount, converted: 1190 and 1000 give 190 before the
    // rate is applied.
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

    // Reads the project's customer ContactNumber, number, description, planned dates and cost
    // unit. A denied or missing project or customer leaves the remaining strings empty without a
    // message.
    if (temp != null && !temp.isNull())
      try {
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

    // Every project placeholder is replaced even when its value is empty, so no placeholder text
    // is left in the output.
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
   * Builds one RTF table row. Without a total, it has container and position cells, a
   * right-aligned value cell and an empty cell. With a total, it has four filled cells. The string
   * starts by closing a brace group and ends by opening one, so it must be inserted inside an open
   * group.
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
   * Collects the source documents of the offer's lines that are of the given type. Items are
   * always taken. Other types are taken only when their project's "Project" string equals the
   * destination's. With withOfferLines, the offer line itself is added right after its source.
   */
  protected CollectionDocument getPositionDocuments(Application application,
      Document offer, Document destination, String type,
      boolean withOfferLines) {
    CollectionDocument result = new CollectionDocumentImpl(application, " ");
    com.infodesire.v20.document.Collection offerLines = offer.collectionValue("OfferLines");
    for (int i = 0; i < offerLines.size(); i++) {
      Value temp = new Value(offerLines.get(i).documentLinkValue());
      DocumentLink lineLink = temp.documentLinkValue();
      Document currentLine = null;
      try {
        // A line or source that cannot be loaded is skipped. A missing source is skipped without a
        // message, while other failures are reported.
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
   * Returns {Hours, AmountExternal} of the offer line whose Job or Item source has the same
   * identifier as currentDocument, or {0, 0} if none does. A later matching line replaces an
   * earlier one, so two lines from one job with 3 h and 5 h return 5 h, not 8 h.
   */
  protected double[] getPrice(Application application, Document offer,
      Document currentDocument) {
    double[] result = new double[2];
    result[0] = 0.;
    result[1] = 0.;
    com.infodesire.v20.document.Collection offerLines = offer.collectionValue("OfferLines");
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
 * Walks the subproject tree depth-first and maps every project to its direct subprojects. A leaf
 * maps to an empty collection.
 */
public void putProjectContainers( Document project, Hashtable projectContainers ) {  
    
  CollectionDocument subprojects = new Project( project ).getSubprojects( false, false );  
  projectContainers.put( project, subprojects );  
  for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {  
    putProjectContainers( subprojects.getDocument( i ), projectContainers );  
  }  
    
}  
  
  
/**
 * Returns the RTF text of the container rows under project, with the indent growing by four spaces
 * per level. A relevant subproject gets its description and, when it has grouped lines, the sum of
 * their AmountExternal: lines of 200 and 300 give "S \tab EUR \tab 500.00 \par". Recursion runs
 * into every subproject, but only relevant ones add rows.
 */
public String getContainerList( Document project, Hashtable projectContainers, Hashtable projectJobs, Hashtable relevantProjects, String indent, String oldResult, String currency ) {  
  
  // Get Subprojects  
  
  String result = "";  
  Enumeration e = projectContainers.keys();  
  // Every subproject reached here was registered by putProjectContainers from the same root, so
  // this lookup finds a collection.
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
        double posSum = 0;  
        for ( int posIndex = 0; posIndex < positions.size(); posIndex++ ) {  
          Document pos = (Document) positions.elementAt( posIndex );  
          posSum = posSum + pos.doubleValue( "AmountExternal" );  
        }  
        // The sum always uses two decimals and is not multiplied by the exchange rate, unlike the
        // totals in writeDataMorelogs.
        result = result + " \\tab " + currency + " \\tab " + StringUtils.printPrecision( posSum, 2 ) + " \\par ";  
      }  
      else {  
        result = result + " \\par ";  
      }  
    }  
    result = result + getContainerList( containerDoc, projectContainers, projectJobs, relevantProjects, indent, result, currency );  
    
  }  
  
  return result;  
}  
  
/**
 * Marks each project link that has grouped lines with a fixed marker string, then follows
 * getParent upward and marks every ancestor. This is what lets getContainerList show the path down
 * to each job's project.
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
 * Returns one RTF row per offer line that does not come from a Job, with its description, currency
 * and AmountExternal to two decimals. Job lines appear in the container sums instead. A line whose
 * source cannot be read is reported and left out entirely.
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
}
