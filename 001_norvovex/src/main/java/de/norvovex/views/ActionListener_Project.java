/*
 * Routes each action command raised by a project view to the matching project operation.
 * actionPerformed reads the view, its application and the project document, then compares the
 * command string against one long chain of names and runs only the first branch that matches.
 * Several operations take two steps, joined by follow-up commands that their dialogs send back,
 * such as MultiplyJobTimes then MultiplyJobTimes_OK, or CreateProjectTemplate then
 * CreateProjectTemplate_FileSpecified then OverwriteTemplateYes. SetActivity and OK share the
 * field original, so OK must follow a SetActivity on the same listener instance. The helper valid
 * merges a job's computed and stored validity.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.util.DocumentLinkCaptions;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Log;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.autonumber.AutoNumberException;
import com.infodesire.v20.util.autonumber.NumberExceededException;

import de.norvovex.charts.JobDelta;
import de.norvovex.charts.Project_DeliverySheet;
import de.norvovex.charts.assessmentCharts.BilledTime;
import de.norvovex.charts.assessmentCharts.ProjectDetail_Customerwise;
import de.norvovex.charts.assessmentCharts.ReportBilledEffortChartStarter;
import de.norvovex.charts.employeeCharts.EmployeeOccupation;
import de.norvovex.charts.projectCharts.ICDProjectPlan;
import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.charts.projectCharts.ProjectDocumentation;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Config;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.modules.functionPoints.FunctionPointUtils;
import de.norvovex.modules.msproject.ExportView;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.project.Customer;
import de.norvovex.project.Project;
import de.norvovex.project.ProjectHistory;
import de.norvovex.project.Status;
import de.norvovex.projectPlanning.MainView;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.AareonReports_View;
import de.norvovex.util.ProjectTemplate;
import de.norvovex.util.ProjectTopDownPlanning;
import de.norvovex.util.SplitProjectFixedPriceView;
import de.norvovex.views.project.Aventis_Paketerfassung;
import de.norvovex.views.project.MoveStructure;
import de.norvovex.views.project.ProjectPlanningView;
import de.norvovex.views.project.ProjectPropertiesDialog;
import de.norvovex.views.project.Stammblatt_IHF;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Hauptklasse der Action der Projekte
 *
 */
public class ActionListener_Project implements ExtendedActionListener {

	/**
	 * Project remembered by SetActivity for the later OK command. OK arrives from the activity
	 * dialog, whose own document holds only the chosen state, so the project to change is kept
	 * here. It is shared between calls on this listener instance and is replaced by each new
	 * SetActivity.
	 */
	Document original = null;
	
	/**
	 * Wird bei jeder Action der Projekte aufgerufen
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		
		// The event source must be a View; the project document, the application and every dialog
		// below are reached through it.
		View view = (View) e.getSource();
		Application application = view.getApplication();
		Server server = Server.getServer();
		
		// The Projectile object comes from application data. It supplies project wrappers,
		// customization documents, the recalculation cache and the default occupation used by
		// later branches.
		Projectile projectile = (Projectile) application.getData("Projectile");
		
		Document project = view.getDocument();
		
		// This test stands apart from the chain below, so for AfterViewCreation both it and the
		// chain are evaluated. Contacts are reloaded each time. Partners are loaded only when the
		// document has both the PartnerCustomer and PartnerContact fields. The view is redrawn
		// after each load so the new lists show.
		if (e.getActionCommand().equals("AfterViewCreation")
			|| e.getActionCommand().equals("OnConfirm_Customer")
			|| e.getActionCommand().equals("OnConfirm_Partner")) {
			
			Customer.loadContacts(view);
			view.redisplay();
			
			if (project.hasValue("PartnerCustomer")
				&& project.hasValue("PartnerContact")) {
				Customer.loadPartners(view);
				view.redisplay();
			}
		}
		
		// An if/else-if chain starts here, and the first branch whose command matches wins. Many
		// branches add getState() != 0 to their test. Where other branches reject state 0, they
		// show "Please save the Document", so state 0 is handled as an unsaved project.
		if (e.getActionCommand().equals("BeforeViewCreation")
			|| e.getActionCommand().equals("AfterToolbarAction")) {
			
			// SAP order numbers may only be edited while the project is passive
			if ( project.hasValue("SAP_OrderNo0010") &&
				!project.getValue("Active").isNull() ) {
				// Only the value Passive enables both SAP order number fields (Enabled 1). Any
				// other activity, for example Open, disables them (Enabled 0). Nothing changes
				// when the field is absent or Active is null.
				if (!project.stringValue("Active").equals("Passive")) {
					project.setProperty("SAP_OrderNo0010", "Enabled", new Value(0));
					project.setProperty("SAP_OrderNo0050", "Enabled", new Value(0));
				} else {
					project.setProperty("SAP_OrderNo0010", "Enabled", new Value(1));
					project.setProperty("SAP_OrderNo0050", "Enabled", new Value(1));
				}
			}

			// Anpassen der Listen: keine "täglich" Listenwerte anzeigen
			if (project.hasValue("InvoiceLimitPeriod")) {
				// A filtered copy of the shared Period collection is built instead of editing
				// Period itself, so other fields that use Period still see every entry. Null and
				// empty entries are dropped as well as Daily. The copy is registered as PeriodNew
				// and bound to InvoiceLimitPeriod.
				Collection periods = application.getCollectionManager().getCollection("Period");
				Collection periodsNew = new Collection(application);
				for (int i = 0; i < periods.size(); i++) {
					Value entry = (Value) periods.get(i);
					if (entry != null && !entry.isNull()
						&& !entry.stringValue().equals("Daily")) {
						periodsNew.add(entry);
					}
				}
				application.getCollectionManager().setCollection("PeriodNew", periodsNew);
				project.setProperty("InvoiceLimitPeriod", "Collection", new Value("PeriodNew"));
			}
		} else if (e.getActionCommand().equals("GetProjectActions")
				&& project.getState() != 0) {
				// Lists the Action documents linked to this project with a single expression on
				// the Project field.
				Query q = new Query();
				q.setDocumentType("Action");
				q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
				CollectionDocument actions = application.performQuery(q);
				// The result is named from the caption "Actions for", a space and the project's
				// string form, then shown.
				actions.setValue("Name", new StringBuffer().append(application.getCaption("Actions for")).append(" ").append(project).toString());
				application.showDocument(actions);
		} else if (e.getActionCommand().equals("CreateProcess")
			&& project.getState() != 0) {
			Document process = application.create("Process");
			process.setValue("Project", project.createDocumentLink());
			application.show(process);
		} else if (e.getActionCommand().equals("ShowBilled")
			&& project.getState() != 0) {


			// Gathers three separate queries into one collection named after the project: invoice
			// headers in Billed or DeliveryNote status, offers marked Offer Included, and billed
			// foreign invoices. Each result is added with the same flags, so all three kinds
			// appear together in one list.
			CollectionDocument allBilled = new CollectionDocumentImpl(application, project.getDisplayName());
			
			Query q = new Query();
			q.setDocumentType("InvoiceHeader");
			q.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));
			// Both InvoiceStatus tests are passed as one grouped expression, added next to the
			// Project test.
			q.addQueryExpression(new QueryExpression(false, new QueryExpression[] {
													 Query.exp("InvoiceStatus", "=", new Value("Billed")),
													 Query.exp("InvoiceStatus", "=", new Value("DeliveryNote"))}));
			allBilled.add(application.performQuery(q), false, (byte) 3);
			
			q = new Query();
			q.setDocumentType("OfferHeader");
			q.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));
			q.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));
			allBilled.add(application.performQuery(q), false, (byte) 3);
			
			q = new Query();
			q.setDocumentType("ForeignInvoice");
			// Foreign invoices carry the project on their lines, so the query joins
			// ForeignInvoiceLine.Invoice to the header and filters on the line's Project. The
			// status test applies to the header.
			q.add(Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice"));
			q.add(Query.exp("ForeignInvoiceLine.Project", "=", new Value(new DocumentLink(project))));
			q.add(Query.exp("InvoiceStatus", "=", new Value("Billed")));
			allBilled.add(application.performQuery(q), false, (byte) 3);
			
			application.showDocument(allBilled);

		} else if (e.getActionCommand().equals("CreateProjectAction")
			&& project.getState() != 0) {
			// The new action starts linked to the project and inherits its Contact when one is
			// set. It is shown unsaved for the user to complete.
			Document action = application.createDocument("Action");
			action.setValue("Project", new Value(new DocumentLink(project)));
			if (!project.getValue("Contact").isNull()) {
				action.setValue("Contact", project.getValue("Contact"));
			}
			application.showDocument(action);
		} else if (e.getActionCommand().equals("MultiplyJobTimes")
			&& project.getState() != 0) {
			// Asks for the factor with a default of 1.0. Confirming sends MultiplyJobTimes_OK back
			// to this listener.
			ViewDialog dialog = new ViewDialog(application.getCaption("Please enter the modification factor:"),
											   "actionEvent:MultiplyJobTimes_OK", new Value(1.), false);
			view.showDialog(dialog);
		} else if (e.getActionCommand().equals("MultiplyJobTimes_OK")
			&& project.getState() != 0) {
			 // The project is reloaded first so the job list and the later recalculation start
			 // from stored data rather than from unsaved edits in the view.
			 project.reload();
			ViewDialog dialog = view.getDialog();
			double factor = dialog.getValue().doubleValue();
			// Only a positive factor is applied. Each job's EstimatedTime is multiplied in place;
			// for example, factor 1.5 turns 8 hours into 12. A factor of zero or below shows an
			// error and leaves the jobs unchanged.
			if (factor > 0.) {
				CollectionDocument allJobs = new Project(project).getJobs(true, false);
				// Datastore actions are switched off while the jobs are saved one by one and
				// switched back on after the loop. A failing save is logged and the loop goes on
				// with the next job. The project totals are then recalculated once through
				// hasChanged.
				project.getDatastore().activateActions(false);
				for (int i = 0; i < allJobs.getDocumentCount(); i++) {
					Document job = allJobs.getDocument(i);
					job.setValue("EstimatedTime", factor * job.doubleValue("EstimatedTime"));
					try {
						job.save(true);
					} catch (Exception ex) {application.log(ex);}
				}
				project.getDatastore().activateActions(true);
				new Project(project).hasChanged(true, projectile.getRecalculateCache(), true, false);
			} else {
				ViewDialog errorDialog =
					new ViewDialog((byte) 2,
								   application.getCaption("Error", "Not allowed factor: <= 0"),
								   null);
				view.showDialog(errorDialog);
			}
		} else if (e.getActionCommand().equals("ICDProjectPlan")
			&& project.getState() != 0) {
			// Draws the plan chart only for a stored project, because the command does not match
			// in state 0.
			ICDProjectPlan.drawPlan(project);
		} else if (e.getActionCommand().equals("GetProjectSalesPromotions")
			&& project.getState() != 0) {
			Query q = new Query();
			q.setDocumentType("SalesPromotionHeader");
			q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
			// Same pattern as the project actions list, applied to sales promotion headers.
			CollectionDocument actions = application.performQuery(q);
			actions.setValue("Name", new StringBuffer().append(application.getCaption("SalesPromotions for")).append(" ").append(project).toString());
			application.showDocument(actions);
		} else if (e.getActionCommand().equals("CreateProjectSalesPromotion")
			&& project.getState() != 0) {
			// The new sales promotion header is prefilled with the project link and, when set, the
			// project's Customer and Contact.
			Document action = application.createDocument("SalesPromotionHeader");
			action.setValue("Project", new Value(new DocumentLink(project)));
			if (!project.getValue("Customer").isNull()) {
				action.setValue("Customer", project.getValue("Customer"));
			}
			if (!project.getValue("Contact").isNull()) {
				action.setValue("Contact", project.getValue("Contact"));
			}
			application.showDocument(action);
		} else if (e.getActionCommand().equals("CreateProjectCostCenter")
				&& project.getState() != 0) {
				// Opens the project's existing cost center if the query finds one, taking the
				// first result when several exist. Otherwise a new cost center linked to the
				// project is created and shown unsaved.
				Query q = new Query();
				q.setDocumentType("ProjectCostCenter");
				q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
				CollectionDocument actions = application.performQuery(q);
				Document action = null;
				if (actions.getDocumentCount() != 0) {
					action = actions.getDocument(0);
				} else {
					action = application.createDocument("ProjectCostCenter");
					action.setValue("Project", new Value(new DocumentLink(project)));
				}
				application.showDocument(action);
		} else if (e.getActionCommand().equals("GetProjectwiseOccupations")
				   && project.getState() != 0) {
			Query query = new Query();

			query.setDocumentType("ProjectwiseOccupation");

			CollectionDocument subprojects = null;

			// Builds one expression per subproject, plus a last one for the project itself, and
			// groups them. For two subprojects the array has three entries, with the project in
			// slot 2. A null subproject collection falls back to a single expression on the
			// project.
			subprojects = new Project(project).getSubprojects(true);
			if (subprojects != null) {
				int size = subprojects.getDocumentCount();
				QueryExpression[] expressions = new QueryExpression[size+1];
				for (int i = 0; i < size; i++) {
					Document subDoc = subprojects.getDocument(i);
					expressions[i] =
						new QueryExpression("Project",
											(byte) 0,
											new Value(new DocumentLink(subDoc)));
				}
				expressions[size] = new QueryExpression("Project",
													  (byte) 0,
													  new Value(new DocumentLink(project)));

				query.addQueryExpression(new QueryExpression(false, expressions));
			} else {
				query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
			}

			// Results are sorted by project first and by occupation second.
			Sorting sorting = new Sorting(application);
			sorting.sort("Project", true);
			sorting.sort("Occupation", true);
			query.setSorting(sorting);

			CollectionDocument actions = application.performQuery(query);
			actions.setValue("Name", new StringBuffer().append(application.getCaption("ProjectwiseOccupations for")).append(" ").append(project).toString());

			application.showDocument(actions);
		} else if (e.getActionCommand().equals("GetProjectwiseExternalPrices")
				   && project.getState() != 0) {
			Query query = new Query();

			query.setDocumentType("ProjectwiseExternalPrice");

			CollectionDocument subprojects = null;

			// Same subproject expansion as for occupations, here for external prices, sorted by
			// project and then by employee.
			subprojects = new Project(project).getSubprojects(true);
			if (subprojects != null) {
				int size = subprojects.getDocumentCount();
				QueryExpression[] expressions = new QueryExpression[size+1];
				for (int i = 0; i < size; i++) {
					Document subDoc = subprojects.getDocument(i);
					expressions[i] =
						new QueryExpression("Project",
											(byte) 0,
											new Value(new DocumentLink(subDoc)));
				}
				expressions[size] = new QueryExpression("Project",
													  (byte) 0,
													  new Value(new DocumentLink(project)));

				query.addQueryExpression(new QueryExpression(false, expressions));
			} else {
				query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
			}

			Sorting sorting = new Sorting(application);
			sorting.sort("Project", true);
			sorting.sort("Employee", true);
			query.setSorting(sorting);

			CollectionDocument actions = application.performQuery(query);
			actions.setValue("Name", new StringBuffer().append(application.getCaption("ProjectwiseExternalPrices for")).append(" ").append(project).toString());

			application.showDocument(actions);
		} else if (e.getActionCommand().equals("Activate")) {
			// Activation needs a stored project. An unsaved document gets the save prompt and
			// nothing else happens.
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}

			// The activation is bracketed by a meta action named Job Activated. The
			// DatastoreException is caught inside, so endMetaAction is still reached after a
			// database failure.
			server.getTimedActionManager().startMetaAction(application, null, "Job Activated", false);
			
			// Activate project
			Project projectUtil = projectile.createProject(project);

			try {
				// A false return from activate is reported as missing rights to activate every
				// needed project. A caught database error is shown and logged.
				if (!projectUtil.activate(false)) {

					view.showDialog(new ViewDialog((byte) 1,
												   application.getCaption("Warning", "Insufficent rights to activate all neccessary projects"),
												   null));
				}
			} catch (DatastoreException ex) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Error", "Failure while activating projects: Database error"),
											   null));
				application.log(ex);
			}

			server.getTimedActionManager().endMetaAction(application, null, "Job Activated");

		} else if (e.getActionCommand().equals("ActivateAll")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			// Validity checking for Aareon SAPCO
			AareonSapCo2Module aareonSapCoModule = null;
			// The SAP order number rule applies only when the AareonSapCo2 module is installed and
			// the project has a Category that is not in the module's list of non-exportable
			// categories.
			aareonSapCoModule = (AareonSapCo2Module) Server.getServer().getModule("AareonSapCo2");

			if ( aareonSapCoModule != null &&
				 !project.getValue("Category").isNull()
				) {
				
				// Get not exportable categories
				AareonSapCo2Config sapCoConfig = aareonSapCoModule.getAareonSapCo2Config();
				Collection nonExportableProjectCategories = sapCoConfig.getNonExportableProjectCategories();
									
				// If project category should be exported
				if ( !nonExportableProjectCategories.contains(project.getValue("Category")) ) {
					// An order number counts as missing only when its field exists and is null; a
					// project without the field counts as filled. Activation is refused when the
					// project is Passive and both numbers are missing, for example when both
					// fields are present and empty.
					boolean orderNumber10Filled = true;
					if ( project.hasValue("SAP_OrderNo0010") &&
						 project.getValue("SAP_OrderNo0010").isNull()
						) {
						orderNumber10Filled = false;
					}
									
					boolean orderNumber50Filled = true;
					if ( project.hasValue("SAP_OrderNo0050") &&
						 project.getValue("SAP_OrderNo0050").isNull()
						) {
						orderNumber50Filled = false;
					}

					// A passive project needs at least one order number before activation
					String activity = project.stringValue("Active");
					if ( activity.equals("Passive") &&
						 !orderNumber10Filled &&
						 !orderNumber50Filled
						) {
						view.showDialog(new ViewDialog((byte) 1,
								   application.getCaption("Warning", "Before activating this project at least one order number field must be filled"),
								   null));
						return;
					}
				}
			}
			
			// The check above runs before the meta action starts, so its early return leaves no
			// meta action open. activateAllSubs then activates the project together with its
			// subprojects.
			Project projectUtil = projectile.createProject(project);

			server.getTimedActionManager().startMetaAction(application, null, "Job Activated", false);

			try {
				if (!projectUtil.activateAllSubs()) {
					view.showDialog(new ViewDialog((byte) 1,
												   application.getCaption("Warning", "Insufficent rights to activate all neccessary projects"),
												   null));
				}
			} catch (DatastoreException ex) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Error", "Failure while activating projects: Database error"),
											   null));
				application.log(ex);
			}

			server.getTimedActionManager().endMetaAction(application, null, "Job Activated");
		} else if (e.getActionCommand().equals("SetPassiv")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			// Reloading drops unsaved view edits, so the stored state is what gets checked and
			// changed.
			project.reload();
			
			// Get old document
			Document oldProject = new DocumentImpl(project,true,false);
			oldProject.setNotifyOn(false);
			try {
				oldProject.reload();
			} catch (DatastoreException ex) {
				application.log(ex);
				return;
			}
			
			// Get old activity
			Value oldActivity = oldProject.getValue("Active");

			if(!oldActivity.compareTo((byte) 0, new Value("Passive"))) {
				
				// Recorded time or a positive state value means work has started, and the change
				// back to passive is refused with a message. Passive is written only when both are
				// zero.
				Status status = new Project(project).getTime(true, false, new Hashtable(), false);
				double actualTime = 0;
				actualTime = status.getTime().doubleValue();
				double state = 0;
				state = status.getState().doubleValue();
	
				if (actualTime > 0 || state > 0) {					
					view.showDialog(new ViewDialog((byte) 1,
							application.getCaption("Validity", "Activity of project cannot be changed back to passiv since project time has already been recorded"),
							null));					
					
				} else {
					// Passive is written to the project and to all subprojects. A save failure is
					// reported and stops the change.
					project.setValue("Active", "Passive");
					try {
						project.save(true);
					} catch (DatastoreException ex) {
						application.log(ex);
						view.showDialog(new ViewDialog((byte) 1,
													   application.getCaption("Error", "Failure while activating projects: Database error"),
													   null));
						return;
					}
					
	
					// Subprojects are changed after the project itself. A failing save stops the
					// loop, so subprojects earlier in the list stay Passive while later ones keep
					// their old activity.
					CollectionDocument allSubs = new Project(project).getSubprojects(true, false);
	
					for (int i=0; i<allSubs.getDocumentCount(); i++) {
						Document subProject = allSubs.getDocument(i);
						subProject.setValue("Active", "Passive");
						try {
							subProject.save(true);
						} catch (DatastoreException ex) {
							application.log(ex);
							view.showDialog(new ViewDialog((byte) 1,
														   application.getCaption("Error", "Failure while activating projects: Database error"),
														   null));
							return;
						}
					}
				}
			}
		} else if (e.getActionCommand().equals("Close")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			Project projectUtil = projectile.createProject(project);

			try {
				// closeAllSubs closes the project together with its subprojects. A false result
				// becomes the rights warning, and a database error is shown and logged.
				if (!projectUtil.closeAllSubs()) {
					view.showDialog(new ViewDialog((byte) 1,
												   application.getCaption("Warning", "Insufficent rights to activate all neccessary projects"),
												   null));
				}
			} catch (DatastoreException ex) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Error", "Failure while activating projects: Database error"),
											   null));
				application.log(ex);
			}
						
		} else if (e.getActionCommand().equals("Recalculate")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			try {
				Project projectUtil = projectile.createProject(project);
				// Recalculates the project through hasChanged with the shared recalculation cache.
				// A database error is only logged, and the view is redrawn in both cases.
				projectUtil.hasChanged(true, projectile.getRecalculateCache(), true, false);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			view.redisplay();
		} else if (e.getActionCommand().equals("CreateProjectTemplate")) {
			// Unlike most branches, this one demands state exactly 1, not just a non-zero state;
			// the follow-up command repeats the test.
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}			
			// Proposes the purified display name as the file name. The answer comes back as
			// CreateProjectTemplate_FileSpecified.
			view.showDialog(new ViewDialog(application.getCaption("System", "Please specify filename:"), "actionEvent:CreateProjectTemplate_FileSpecified", new Value(StringUtils.purifyFileName(project.getDisplayName()))));
		} else if (e.getActionCommand().equals("CreateProjectTemplate_FileSpecified")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}			
			String filename = view.getDialog().getValue().stringValue();
			// A null or empty name is refused before any path is built.
			if (filename == null || filename.length() == 0) {
				view.showDialog(new ViewDialog((byte) 2,
											   application.getCaption("System", "Invalid Filename"),
											   null));
				return;
			}
			// The extension is appended before purifying, and the file goes under the
			// application's ./config folder. For example, the name Alpha becomes the full path of
			// ./config/Alpha.projectTemplate.
			filename = StringUtils.purifyFileName(filename + ".projectTemplate");
			filename = application.fullname("./config/"+ filename);
			// An existing file is not overwritten directly. A yes/no dialog is shown whose yes
			// option carries the full path after "---", and whose no option is an empty string.
			if (new File(filename).exists()) {
				String message = application.getCaption("Application", "There is already a template using this name. Do you want to overwrite it?");
				String[] options = new String[2];
				options[0] = "actionEvent:OverwriteTemplateYes---" + filename;
				options[1] = "";
				view.showDialog(new ViewDialog((byte) 4,  message, null, options, ViewDialog.yesNoCaptions(application)));
			} else {
				ProjectTemplate projectTemplate = new ProjectTemplate(project);
				projectTemplate.format(new File(filename));
			}
		} else if (e.getActionCommand().startsWith("OverwriteTemplateYes")) {
			// Recovers the path from the yes option. In OverwriteTemplateYes---<path> the
			// separator starts at index 20, so substring(23) yields the path. The prefix contains
			// no "---", so a path that includes "---" still comes back whole.
			String command = e.getActionCommand();
			int index = command.indexOf("---");
			String filename = command.substring(index+3);
			ProjectTemplate projectTemplate = new ProjectTemplate(project);
			projectTemplate.format(new File(filename));
		} else if (e.getActionCommand().equals("MakeProjectTiming")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}

			// allowed unless the project was imported from MS Project and altering such documents is not configured
			Document config = projectile.getCustomization("Projectile");
			// Allowed when the Projectile customization permits altering MS Project documents, or
			// when the project has no MSProjectId field or leaves it null. The same test guards
			// the planning, job and move commands below.
			if ((config != null &&
				config.hasValue("AlterMSProjectDocuments") &&
				config.booleanValue("AlterMSProjectDocuments")) ||
				!project.hasValue("MSProjectId") ||
				project.getValue("MSProjectId").isNull()
				) {
				
				// The collection name is taken from the new document's string form. That
				// collection is cleared and refilled with the project's job entries, so the JobA
				// and JobB pickers offer only this project's jobs. The Project field is set,
				// hidden and disabled.
				Document projectTiming = application.createDocument("ProjectTiming");
				String collection = projectTiming.toString();
				CollectionDocument jobs = projectile.createProject(project).getJobs(true);
				Collection temp = application.getCollectionManager().getCollection(collection);
				temp.clear();
				temp.add(jobs.collectionValue("Entries"), false);
				projectTiming.setProperty("JobA", "Collection", new Value(collection));
				projectTiming.setProperty("JobB", "Collection", new Value(collection));
				projectTiming.setProperty("Project", "Visible", new Value(false));
				projectTiming.setProperty("Project", "Enable", new Value(false));
				projectTiming.setValue("Project", new Value(new DocumentLink(project)));
				application.showDocument(projectTiming);
			} else {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Warning",
																	  "Since this document has been imported from MS Project this action cannot be applied on it"),
											   null));
			}
		} else if (e.getActionCommand().equals("MakeProjectwiseOccupation")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}

			// Lists every Occupation sorted by occupation and retypes the result as a generator
			// document whose entries get the GenerateProjectwiseOccupation action. The generator
			// receives only the project's display name; the project link is stored in application
			// data under CurrentProject.
			Query q = new Query();
			q.setDocumentType("Occupation");

			Sorting sorting = new Sorting(application);
			sorting.sort("Occupation", true);
			q.setSorting(sorting);

			CollectionDocument occupations = application.performQuery(q);
			occupations.setType("ProjectwiseOccupationGenerator");
			occupations.setProperty("Entries",
									"Action_GenerateProjectwiseOccupation",
									new Value("actionEvent:GenerateProjectwiseOccupation"));
			occupations.setValue("Name", new Value(project.getDisplayName()));

			application.putData("CurrentProject", new DocumentLink(project));

			// The name is locked and the list tag hidden before the document is put into a new
			// view, installed and shown.
			occupations.setProperty("Name",
									"Enabled",
									new Value(false));
			occupations.setProperty("Entries",
									"ShowListTag",
									new Value(false));

			View temp = application.getViewManager().createView();
			temp.setDocument(occupations);
			temp.install((byte) 0, true);

			application.showView(temp);
		} else if (e.getActionCommand().equals("MakeProjectwiseExternalPrice")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			Sorting sorting = new Sorting(application);
			sorting.sort("Name", true);
			sorting.sort("FirstName", true);

			// Befuellen der Collection mit allen Mitgliedern des Projektes
			Collection team = project.collectionValue("ProjectTeam");
			// Team members are resolved one by one with access control off on each link. A member
			// that raises an AccessException is skipped silently, and a database error is logged
			// and the member skipped, so the list can hold fewer entries than the team.
			CollectionDocument members = new CollectionDocumentImpl(application);
			for (int i=0; i < team.size(); i++) {
				
				DocumentLink empLink = ((Value) team.get(i)).documentLinkValue();
				empLink.setAccessControl(false);
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument(empLink); 
				} catch (AccessException ex) {
					// ignore
				} catch (DatastoreException ex) {
					application.log(ex);
				}
				if (employeeDoc != null) {
					members.addDocument(employeeDoc);	
				}
			}			
			
			// Same generator setup as for occupations, built on the team members instead of a
			// query result.
			members.setType("ProjectwiseExternalPriceGenerator");
			members.setProperty("Entries",
									"Action_GenerateProjectwiseExternalPrice",
									new Value("actionEvent:GenerateProjectwiseExtermnalPrice"));
			members.setValue("Name", new Value(project.getDisplayName()));

			application.putData("CurrentProject", new DocumentLink(project));

			members.setProperty("Name",
									"Enabled",
									new Value(false));
			members.setProperty("Entries",
									"ShowListTag",
									new Value(false));

			View temp = application.getViewManager().createView();
			temp.setDocument(members);
			temp.install((byte) 0, true);

			application.showView(temp);
		} else if (e.getActionCommand().equals("Documentation")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			ProjectDocumentation.drawDocumentation(view, project);
		} else if (e.getActionCommand().equals("MakeCostUnit")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			Document khk = projectile.getCustomization("KHK");
			// The feature runs only when the KHK customization exists and both UseFeature and
			// CreateCostUnit are present and true. Any missing piece shows the not-included
			// message.
			if (khk == null || !khk.hasValue("UseFeature") || !khk.booleanValue("UseFeature") ||
				!khk.hasValue("CreateCostUnit") || !khk.booleanValue("CreateCostUnit")) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Your Version doesn't include this feature"),
											   ""));
				return;
			}
			// Cost units are kept on top projects only, so a project with a ParentProject is
			// refused.
			if (!project.getValue("ParentProject").isNull()) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Only Topprojects can have CostUnits"),
											   ""));
				return;
			}

			// get project
			Project projectUtil = projectile.createProject(project);

			// set CostUnit
			try {
				// A DuplicateValueException is reported together with the cost unit the project
				// already has. Any other failure is logged and reported as not generated.
				projectUtil.setNewCostUnit();
			} catch (DuplicateValueException ex) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Project already has a CostUnit: ") + project.stringValue("CostUnit"),
											   ""));
				return;
			} catch (Exception ex) {
				application.log(ex);
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Unable to generate new CostUnit"),
											   ""));
				return;
			}
		} else if (e.getActionCommand().equals("MakeSimpleCostUnit")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			// Reloading first lets the check below see the stored CostUnit rather than an unsaved
			// edit. The branch refuses when CostUnit is already a non-empty string.
			project.reload();
			if (!project.getValue("CostUnit").isNull() && !project.stringValue("CostUnit").equals("")) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Project already has a cost unit"),
											   null));
				return;
			}
			if (!project.getValue("ParentProject").isNull()) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Only Topprojects can have CostUnits"),
											   ""));
				return;
			}
			// get project
			Project projectUtil = projectile.createProject(project);

			// set CostUnit
			String costUnit = "";
			try {
				// autoNumber writes the generated number into the project. If a datastore error
				// occurs, it is reported and nothing is saved.
				project.autoNumber("CostUnit");
				costUnit = project.stringValue("CostUnit");
			} catch (NumberExceededException ex) {
				application.log(ex);
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Unable to generate new CostUnit"),
											   ""));
				return;
			} catch (AutoNumberException ex) {
				application.log(ex);
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Unable to generate new CostUnit"),
											   ""));
				return;
			} catch (DatastoreException ex) {
				application.log(ex);
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Unable to generate new CostUnit"),
											   ""));
				return;
			}
			
			// Get old document
			Document oldProject = new DocumentImpl(project,true,false);
			oldProject.setNotifyOn(false);
			try {
				oldProject.reload();
			} catch (DatastoreException ex) {
				application.log(ex);
				return;
			}
			
			// only for saved projects
			if (project.getState() != 0) {
				
				// Get old costunit
				Value oldCostUnit = oldProject.getValue("CostUnit");
				
				// Get new costunit
				Value newCostUnit= project.getValue("CostUnit");
				
				// Compare costunits
				if(!oldCostUnit.compareTo((byte) 0,newCostUnit)) {
					projectUtil.setPriority();
				}
			}

			try {
				// The generated number is written back and the project is saved. A database error
				// at this point is not reported.
				project.setValue("CostUnit", costUnit);
				project.save(true);
			} catch (DatastoreException ex) {/*ok*/}
		} else if (e.getActionCommand().equals("TopDownPlanning")) {

			Document config = projectile.getCustomization("Projectile");
			if ((config != null &&
				config.hasValue("AlterMSProjectDocuments") &&
				config.booleanValue("AlterMSProjectDocuments")) ||
				!project.hasValue("MSProjectId") ||
				project.getValue("MSProjectId").isNull()
				) {
				try {
					// Opens the top-down planning view. An ApplicationException while creating it
					// is ignored, and then nothing is shown.
					application.showView(new ProjectTopDownPlanning(project));
				} catch (ApplicationException ex) {
					// Okay
				}
			} else {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Warning",
																	  "Since this document has been imported from MS Project this action cannot be applied on it"),
											   null));
			}
		} else if (e.getActionCommand().equals("ProjectPlanning")) {
			// write access required
			if (application.getAccessManager().getAccess(project) < 3) {
				// Access levels below 3 are rejected with an access error before any configuration
				// is read.
				view.showError("Access", "Access denied");
			} else {
				Document config = projectile.getCustomization("Projectile");
				if ((config != null &&
					config.hasValue("AlterMSProjectDocuments") &&
					config.booleanValue("AlterMSProjectDocuments")) ||
					!project.hasValue("MSProjectId") ||
					project.getValue("MSProjectId").isNull()
					) {
					try {

						// use new ProjectPlanning?
						if (System.getProperty("NewPPV") != null) {
							// The NewPPV system property, when set to any value, selects MainView;
							// otherwise ProjectPlanningView opens. ApplicationException is ignored
							// for both.
							application.showView(new MainView(application, new DocumentLink(project)));
						} else {
							application.showView(new ProjectPlanningView(application, new DocumentLink(project)));
						}
					} catch (ApplicationException ex) {
						// Okay
					}
				} else {
					view.showDialog(new ViewDialog((byte) 1,
												   application.getCaption("Warning",
																		  "Since this document has been imported from MS Project this action cannot be applied on it"),
												   null));
				}
			}
		} else if (e.getActionCommand().equals("ProjectPlanningPrototype")) {
			// write access required
			if (application.getAccessManager().getAccess(project) < 3) {
				view.showError("Access", "Access denied");
			} else {
				Document config = projectile.getCustomization("Projectile");
				if ((config != null &&
					config.hasValue("AlterMSProjectDocuments") &&
					config.booleanValue("AlterMSProjectDocuments")) ||
					!project.hasValue("MSProjectId") ||
					project.getValue("MSProjectId").isNull()
					) {
					try {
						// Opens MainView whatever NewPPV holds, under the same access and MS
						// Project rules as ProjectPlanning.
						application.showView(new MainView(application, new DocumentLink(project)));
					} catch (ApplicationException ex) {
						// Okay
					}
				} else {
					view.showDialog(new ViewDialog((byte) 1,
												   application.getCaption("Warning",
																		  "Since this document has been imported from MS Project this action cannot be applied on it"),
												   null));
				}
			}
		} else if (e.getActionCommand().equals("NewOffer")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			// New offer header linked to the project and shown unsaved. The invoice and contract
			// branches below follow the same pattern and also require state exactly 1.
			Document offerHeader = application.createDocument("OfferHeader");
			offerHeader.setValue("Project", new Value(new DocumentLink(project)));
			application.showDocument(offerHeader);
		} else if (e.getActionCommand().equals("NewInvoice")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			Document invoiceHeader = application.createDocument("InvoiceHeader");
			invoiceHeader.setValue("Project", new Value(new DocumentLink(project)));
			application.showDocument(invoiceHeader);
		} else if (e.getActionCommand().equals("NewContract")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			Document contract = application.createDocument("Contract");
			contract.setValue("Project", new Value(new DocumentLink(project)));
			// The contract's begin and end are copied from the project's planned dates.
			contract.setValue("DateBegin", project.getValue("ProjectBeginDatePlanning"));
			contract.setValue("DateEnd", project.getValue("ProjectEndDatePlanning"));
			application.showDocument(contract);
		} else if (e.getActionCommand().equals("Aventis_Paketerfassung")) {

			// Only top projects, those with no ParentProject link, may open this capture view.
			// Others get an error dialog.
			if (project.documentLinkValue("ParentProject") != null) {
				view.showDialog(
					new ViewDialog((byte) 2,
								   "Diese Aktion ist nur f\u00fcr Top-Projekte m\u00f6glich",
								   null));
				return;
			}

			try {
				application.showView(new Aventis_Paketerfassung(application, project));
			} catch (ApplicationException ex) {
				// okay
			}
		} else if (e.getActionCommand().equals("ExportMSProject")) {
			// The project is reloaded before export so the exported data matches the store. The
			// warning for subprojects is shown inside the export view after it opens.
			project.reload();
			View exportView = new ExportView(project);
			application.show(exportView);
			if (!project.getValue("ParentProject").isNull()) {
				exportView.showWarning(application.getCaption("MSProject", "Warning: Exporting sub projects can destroy information when importing in MSProject"));
			}
		} else if (e.getActionCommand().equals("GenerateJobs")) {

			// read config
			Document config = projectile.getCustomization("Projectile");

			// ignore this function if project has been imported from MS Project
			if ((config != null &&
				config.hasValue("AlterMSProjectDocuments") &&
				config.booleanValue("AlterMSProjectDocuments")) ||
				!project.hasValue("MSProjectId") ||
				project.getValue("MSProjectId").isNull()) {

				// employees starts as a separate collection holding the team values, so removals
				// below do not change the project's own ProjectTeam collection.
				Collection projectTeam = project.collectionValue("ProjectTeam");
				Collection employees = new Collection(application);
				for (int i = 0; i < projectTeam.size(); i++) {
					employees.add((Value) projectTeam.get(i));
				}

				// remove project team members that already have a job
				if (config != null &&
					config.hasValue("OneJobForProjectTeamMember") &&
					config.booleanValue("OneJobForProjectTeamMember")) {

					// go through all jobs
					CollectionDocument existingJobs = new Project(project).getJobs(false, false);

					// With OneJobForProjectTeamMember set, each employee who already has a job in
					// the project is dropped. For team A, B and C with an existing job for B, jobs
					// are created only for A and C.
					for (int jobIndex = 0; jobIndex < existingJobs.getDocumentCount(); jobIndex++) {

						Document jobDoc = existingJobs.getDocument(jobIndex);

						// look for value in jobs
						Value empValue = null;

						if (!jobDoc.getValue("Employee").isNull()) {
							empValue = jobDoc.getValue("Employee");
						}

						if (empValue != null) {
							if (employees.contains(empValue)) {
								employees.remove(empValue);
							}
						}
					}
				}


				// With ProjectJobCreation_DefaultOccupation set, one job per remaining employee is
				// saved at once. Each job gets the default occupation, the project's priority and
				// description, and zero estimated time. A failing save is logged and the next job
				// follows.
				if (config != null && config.hasValue("ProjectJobCreation_DefaultOccupation")
						&& config.booleanValue("ProjectJobCreation_DefaultOccupation")) {

					DocumentLink occupation = projectile.getDefaultOccupation();

					for (int i = 0; i < employees.size(); i++) {
						Document job = application.createDocument("Job");
						job.setValue("Project", new DocumentLink(project));
						job.setValue("Priority", project.stringValue("Priority"));
						job.setValue("EstimatedTime", 0.0);
						job.setValue("Description", project.getValue("Description"));

						job.setValue("Occupation", occupation);
						job.setValue("Employee", employees.get(i));
						try {
							job.save(true);
						} catch (Exception ex) {application.log(ex);}
					}

				} else {
					// Otherwise a small view asks for the occupation first. Its document holds the
					// project link, an occupation value and the remaining team. Errors while
					// adding these values are ignored.
					View generationView = application.getViewManager().createView();
					Document viewDocument = generationView.getDocument(true);
					try {
						viewDocument.addValue("Project", new Value(new DocumentLink(project)), false);
						viewDocument.addValue("Occupation", new Value((byte) 8), false);
						viewDocument.addValue("Team", new Value(employees), false);
					} catch (Exception ex) {
						// ignore
					}
					// The first value is hidden, and the second is given the Occupations query for
					// its picker.
					viewDocument.setProperty(0,
											 "Visible",
											 new Value(false));

					viewDocument.setProperty(1,
											 "Query",
											 new Value("Occupations"));

					// The listener reads everything again from the view's document, including the
					// project through its link, so it depends on no local variables of the outer
					// method.
					generationView.setActionListener(new ExtendedActionListener() {
						public void actionPerformed(ActionEvent e)
							throws Exception {
							View view = (View) e.getSource();
							Document viewDocument = view.getDocument();
							Document project = viewDocument.documentLinkValue("Project").getDocument();
							Application application = viewDocument.getApplication();
							if (e.getActionCommand().equals("Generate")) {
								// Jobs are created only once an occupation is chosen. They get a
								// fixed Priority:3 instead of the project's priority. The view
								// closes after the loop, even if some saves failed and were
								// logged.
								if (viewDocument.documentLinkValue("Occupation") == null) {
									view.showDialog(
										new ViewDialog((byte) 2,
													   application.getCaption("Error", "Occupation must be set"),
													   null));
									return;
								}
								Collection team = viewDocument.collectionValue("Team");
								for (int i = 0; i < team.size(); i++) {
									Document job = application.createDocument("Job");
									job.setValue("Project", new DocumentLink(project));
									job.setValue("Priority", new Value("Priority:3"));
									job.setValue("EstimatedTime", 0.0);
									job.setValue("Description", project.getValue("Description"));

									job.setValue("Occupation", viewDocument.documentLinkValue("Occupation"));
									job.setValue("Employee", team.get(i));
									try {
										job.save(true);
									} catch (Exception ex) {application.log(ex);}
								}
								application.close(view);
							}
						}
					});

					// Layout: the caption label is at column 0, row 0; the occupation field at
					// column 2, row 0; and the Generate button at column 0, row 1.
					com.infodesire.v20.gui.ViewComponent component =
						new com.infodesire.v20.gui.ViewComponent(generationView,
																 (byte) 1,
																 "lbl",
																 0, 0, 1, 1);
					component.setCaption(application.getCaption("Document", "Occupation"));
					generationView.install(component);

					component = new com.infodesire.v20.gui.ViewComponent(generationView,
																		 (byte) 3,
																		 "Occupation",
																		 2, 0, 1, 1);
					generationView.install(component);

					component = new com.infodesire.v20.gui.ViewComponent(generationView,
																		 (byte) 2,
																		 "btn",
																		 0, 1, 1, 1);
					component.setCaption(application.getCaption("Generate"));
					component.setOnAction("actionEvent:Generate");
					generationView.install(component);

					application.showView(generationView);
				}
			} else {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Warning",
																	  "Since this document has been imported from MS Project this action cannot be applied on it"),
											   null));
			}
		} else if (e.getActionCommand().startsWith("Move")) {
			// Moving dates or structure requires state exactly 1, and the error dialog type is
			// used for the refusal.
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 2,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}

			// read config
			Document config = projectile.getCustomization("Projectile");

			// ignore this function if project has been imported from MS Project
			if ((config != null &&
				config.hasValue("AlterMSProjectDocuments") &&
				config.booleanValue("AlterMSProjectDocuments")) ||
				!project.hasValue("MSProjectId") ||
				project.getValue("MSProjectId").isNull()) {

				project.reload();

				// MoveProjectBegin and MoveProjectEnd choose which end of the project to move
				// through the two flags. Other commands starting with Move, apart from
				// MoveStructure, do nothing here.
				if (e.getActionCommand().equals("MoveProjectBegin")) {
					application.showView(new MoveStructure(project, true, false));
				} else if (e.getActionCommand().equals("MoveProjectEnd")) {
					application.showView(new MoveStructure(project, false, true));
				} else if (e.getActionCommand().equals("MoveStructure")) {

					// show move structure view only if activity is passiv or open
					if (project.stringValue("Active") != null &&
						(project.stringValue("Active").equals("Passive") ||
						 project.stringValue("Active").equals("Open"))) {
						// MoveStructure is allowed only while Active is Passive or Open. Any other
						// activity gets an error explaining the restriction.
						application.showView(new MoveStructure(project, false, false));
					} else {
						view.showDialog(new ViewDialog((byte) 2,
													   application.getCaption("Error", "The structure may only be moved as long as the project is passive"),
													   null));
					}
				}
			} else {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("Warning",
																	  "Since this document has been imported from MS Project this action cannot be applied on it"),
											   null));
			}
		} else if (e.getActionCommand().equals("GetBilledInvoices")
				   && project.getState() != 0) {
			Query query = new Query();

			query.setDocumentType("InvoiceHeader");

			// Lists billed invoice headers of the project and its subprojects, sorted by Invoice.
			// The Billed test is added next to the grouped project expression.
			query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));

			CollectionDocument subprojects = null;

			subprojects = new Project(project).getSubprojects(true);
			if (subprojects != null) {
				int size = subprojects.getDocumentCount();
				QueryExpression[] expressions = new QueryExpression[size+1];
				for (int i = 0; i < size; i++) {
					Document subDoc = subprojects.getDocument(i);
					expressions[i] =
						new QueryExpression("Project",
											(byte) 0,
											new Value(new DocumentLink(subDoc)));
				}
				expressions[size] = new QueryExpression("Project",
													  (byte) 0,
													  new Value(new DocumentLink(project)));

				query.addQueryExpression(new QueryExpression(false, expressions));
			} else {
				query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
			}

			Sorting sorting = new Sorting(application);
			sorting.sort("Invoice", true);
			query.setSorting(sorting);

			CollectionDocument invoices = application.performQuery(query);
			invoices.setValue("Name", new StringBuffer().append(application.getCaption("Billed invoices for")).append(" ").append(project).toString());

			application.showDocument(invoices);
		}  else if (e.getActionCommand().equals("SetActivity")
			&& project.getState() != 0) {
			
			// Kept for the OK command that the dialog built below sends back.
			original = project;
				
			String active = project.stringValue("Active");
			
			// look if there is time in project
			boolean projectInProcess = false;
			
			// projectInProcess becomes true when the project has recorded time or a positive
			// state. It decides whether Passive is offered below.
			Status status = new Project(project).getTime(true, false, new Hashtable(), false);
			double actualTime = 0;
			actualTime = status.getTime().doubleValue();
			double state = 0;
			state = status.getState().doubleValue();
		
			if (actualTime > 0 || state > 0) {					
				projectInProcess = true;					
			}
			
							
			// Create document for dialog
			Document dialogData = new DocumentImpl(application);
			// Stand-alone document holding only the Active value the dialog edits. The project
			// itself is not changed until OK.
			try {
				dialogData.addValue("Active",new Value((byte) 0),false);
			} catch (DuplicateValueException ex) {
				// ignore
			}
			
			// Create new activity collection to control Actions between old and new value	
			Collection activity = application.getCollectionManager().getCollection("Activity");
			// The shared Activity collection is copied into ActivityNew, keeping only the states
			// allowed from the current one, so the dialog's picker offers just those.
			Collection activityNew = new Collection(application);
			
			ActionManager actionManager = application.getActionManager();
			
			// Keep only the activities reachable from the current one
			for (int i = 0; i < activity.size(); i++) {
				Value entry = (Value) activity.get(i);
				if (entry != null && !entry.isNull()) {
				
					// Add new Action if it doesn't exist
					String actionName = "SetProjectActivity_" + entry;
					
					// Each possible state gets an action named SetProjectActivity_<state>, created
					// if it does not exist yet. An action that exists but is disabled keeps its
					// state out of the list.
					if (!actionManager.hasAction(actionName)) {
						Action action =
							new Action(actionName,
									   new LocalizedString("Action", actionName),
									   null,
									   true,
									   true,
									   null,
									   null,
									   null,
									   null,
									   null,
									   null);
						actionManager.addAction(action, true);
					}
					
					// From Passive, the list offers Advance, Active, Open, No Commission, Archived
					// and Lost.
					if (active.equals("Passive")) {
						if ((entry.stringValue().equals("Advance") ||
							 entry.stringValue().equals("Active") ||
							 entry.stringValue().equals("Open") ||
							 entry.stringValue().equals("No Commission") ||
							 entry.stringValue().equals("Archived") ||
							 entry.stringValue().equals("Lost")) &&
							 (!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled())) {
								activityNew.add(entry);
						}
					}
					else if (active.equals("Open")) {
						// From Open, the list offers Passive only when no time is recorded, plus
						// Advance, Active, No Commission and Archived.
						if ( (!entry.stringValue().equals("Advance") &&
							 !entry.stringValue().equals("Active") &&
							 !entry.stringValue().equals("No Commission") &&
							 !entry.stringValue().equals("Archived")) &&
							 (entry.stringValue().equals("Passive") && 
							  !projectInProcess &&
							  (!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled()))) {
								activityNew.add(entry);
						}
						else if ((entry.stringValue().equals("Advance") ||
								entry.stringValue().equals("Active") ||
								entry.stringValue().equals("No Commission") ||
								entry.stringValue().equals("Archived")) &&
								(!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled())) {
								activityNew.add(entry);
						}
					}
					else if (active.equals("Advance")) {
						// From Advance, the list offers Passive only when no time is recorded,
						// plus Active, Open, No Commission, ClosedCancel, ClosedLive and Archived.
						if ((!entry.stringValue().equals("Active") &&
							 !entry.stringValue().equals("Open") &&
							 !entry.stringValue().equals("No Commission") && 
							 !entry.stringValue().equals("ClosedLive") &&
							 !entry.stringValue().equals("ClosedCancel") &&
							 !entry.stringValue().equals("Archived")) &&
							 (entry.stringValue().equals("Passive") && 
							  !projectInProcess && 
							  (!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled()))) {
								activityNew.add(entry);
						}	
						else if ((entry.stringValue().equals("Active") ||
								entry.stringValue().equals("Open") ||
								entry.stringValue().equals("No Commission") ||
								entry.stringValue().equals("ClosedCancel") || 
								entry.stringValue().equals("ClosedLive") ||
								entry.stringValue().equals("Archived")) &&
								(!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled())) {
								activityNew.add(entry);
						}	
					}
					else if (active.equals("Active") && !entry.stringValue().equals("Active")) {
						// From Active, the current state itself is skipped. Passive appears only
						// when no time is recorded, plus Advance, No Commission, ClosedCancel,
						// ClosedLive, ClosedHold, Archived and Lost.
						if ((!entry.stringValue().equals("Active") &&
							 !entry.stringValue().equals("Advance") &&
							 !entry.stringValue().equals("No Commission") &&
							 !entry.stringValue().equals("ClosedCancel") &&
							 !entry.stringValue().equals("ClosedLive") &&
							 !entry.stringValue().equals("ClosedHold") &&
							 !entry.stringValue().equals("Archived") && 
							 !entry.stringValue().equals("Lost")) &&
							 (entry.stringValue().equals("Passive") && 
							 !projectInProcess &&
							 (!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled()))) {
								activityNew.add(entry);
						}
						else if ((entry.stringValue().equals("Active") ||
								entry.stringValue().equals("Advance") ||
								entry.stringValue().equals("No Commission") ||
								entry.stringValue().equals("ClosedCancel")  ||
								entry.stringValue().equals("ClosedLive") ||
								entry.stringValue().equals("ClosedHold") ||
								entry.stringValue().equals("Archived") ||
								entry.stringValue().equals("Lost")) &&
								 (!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled())) {
								activityNew.add(entry);
						}
					}
					else if (active.startsWith("Close")) {
							// Any state starting with Close, such as ClosedLive or ClosedHold, can
							// only go back to Active. Archived, Lost and No Commission below
							// follow the same rule. An activity that matches none of these
							// branches leaves the list empty.
							if ( entry.stringValue().equals("Active") &&
								 (!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled()) ) {
								activityNew.add(entry);
						
						}
					}
					else if ( (active.equals("Archived")) ) {
							if (entry.stringValue().equals("Active") &&
								(!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled()) ) {
							activityNew.add(entry);
						}
					}
					else if (active.equals("Lost")) {
						if (entry.stringValue().equals("Active") &&
								(!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled())) {
								activityNew.add(entry);
						}
					}
					else if (active.equals("No Commission")) {
						
						if ((entry.stringValue().equals("Active")) &&
							(!actionManager.hasAction(actionName) || actionManager.getAction(actionName).getEnabled())) {
								activityNew.add(entry);
						}
					} 
				}
			}
						
			
			// Replace activity with activity new and set property
			application.getCollectionManager().setCollection("ActivityNew", activityNew);
			// The dialog's Active field now takes its choices from ActivityNew.
			dialogData.setProperty("Active",
								   "Collection",
								   new Value("ActivityNew"));
			
			// Create new view
			View activeView = application.getViewManager().createView();
			
			activeView.setDocument(dialogData);
			activeView.setProperty("Caption",new Value(application.getCaption("Application", "Set Activity")));
			
			// Rows: the old state caption and value are in row 2, the new state caption and picker
			// in row 4, and the OK button in row 5.
			com.infodesire.v20.gui.ViewComponent component =
				new com.infodesire.v20.gui.ViewComponent(view,
						 (byte) 1,
						 "Label_ActiveOld",
						 0,2,1,1);
			component.setCaption(application.getCaption("Application", "Old Project State")+ ": ");
			activeView.install(component);
			
			component =
				new com.infodesire.v20.gui.ViewComponent(view,
						 (byte) 1,
						 "Label_ActiveOld2",
						 1,2,1,1);
			// The old state is shown through its localized Value.Active caption.
			component.setCaption(application.getCaption("Value.Active", active));
			activeView.install(component);
			
			component =
				new com.infodesire.v20.gui.ViewComponent(view,
						 (byte) 1,
						 "Label_Active",
						 0,4,1,1);
			component.setCaption(application.getCaption("Application", "New Project State") + ": ");
			activeView.install(component);
			
			component =
				new ViewComponent(view,
						 (byte) 3,
						 "Active",
						 1,4,1,1);
			activeView.install(component);
			
			component =
				new ViewComponent(view,
						 (byte) 2,
						 "OK",
						 1,5,1,1);
			component.setCaption("OK");
			component.setOnAction("actionEvent:OK");
			activeView.install(component);
			// This same instance handles the dialog, so its OK command comes back here and finds
			// original.
			activeView.setActionListener(this);
			
			// Show new view
			application.showView(activeView);
						
		}
		else if (e.getActionCommand().equals("OK")) {
				
			// Reloaded so the checks and the save use the stored project rather than the copy kept
			// since SetActivity.
			original.reload();
			// Read the new Value
			Document dialogData = view.getDocument();
			// The source of OK is the activity dialog, so view and activeView name the same view
			// and dialogData is the dialog's document.
			View activeView = (View) e.getSource();
			dialogData = activeView.getDocument();
			
			// Only act if a new activity was chosen
			String activity = null;
			// A null choice changes nothing and only closes the dialog.
			if (!dialogData.getValue("Active").isNull()){
				activity = dialogData.stringValue("Active");
				
			}
			
			if (activity != null) {

				// If Project is closed
				if (activity.equals("ClosedLive")) {

					// ClosedLive goes through closeAllSubs, which handles the subprojects, instead
					// of the value being written directly.
					Project projectUtil = projectile.createProject(original);

					try {
						if (!projectUtil.closeAllSubs()) {
							view.showDialog(new ViewDialog((byte) 1,
														   application.getCaption("Warning", "Insufficent rights to activate all neccessary projects"),
														   null));
						}
					} catch (DatastoreException ex) {
						view.showDialog(new ViewDialog((byte) 1,
													   application.getCaption("Error", "Failure while activating projects: Database error"),
													   null));
						application.log(ex);
					}

					// If Project is elsewise changed
				} else {
					
					// Validity checking for Aareon SAPCO
					AareonSapCo2Module aareonSapCoModule = null;
					// Same SAP order number rule as ActivateAll, here tested against the chosen
					// target state Active rather than a Passive source. A refusal returns and
					// keeps the dialog open.
					aareonSapCoModule = (AareonSapCo2Module) Server.getServer().getModule("AareonSapCo2");

					if ( aareonSapCoModule != null &&
						 !original.getValue("Category").isNull()
						) {
						
						// Get not exportable categories
						AareonSapCo2Config sapCoConfig = aareonSapCoModule.getAareonSapCo2Config();
						Collection nonExportableProjectCategories = sapCoConfig.getNonExportableProjectCategories();
											
						// If project category should be exported
						if ( !nonExportableProjectCategories.contains(original.getValue("Category")) ) {
							boolean orderNumber10Filled = true;
							if ( original.hasValue("SAP_OrderNo0010") &&
									original.getValue("SAP_OrderNo0010").isNull()
								) {
								orderNumber10Filled = false;
							}
											
							boolean orderNumber50Filled = true;
							if ( original.hasValue("SAP_OrderNo0050") &&
								 original.getValue("SAP_OrderNo0050").isNull()
								) {
								orderNumber50Filled = false;
							}

							// At least one order number is needed for activation
							if ( activity.equals("Active") &&
								 !orderNumber10Filled &&
								 !orderNumber50Filled 
								) {
								view.showDialog(new ViewDialog((byte) 1,
										   application.getCaption("Warning", "Before activating this project at least one order number field must be filled"),
										   null));
								return;
							}
													
							// Order numbers may only be edited while the project is passive
							else if (original.hasValue("SAP_OrderNo0010") &&
									 original.hasValue("SAP_OrderNo0050")
									) {
								// When the check passes and both fields exist, the fields are
								// enabled only if the new state is Passive. This changes field
								// properties on the document, not stored values.
								if (!activity.equals("Passive")) {
									original.setProperty("SAP_OrderNo0010", "Enabled", new Value(0));
									original.setProperty("SAP_OrderNo0050", "Enabled", new Value(0));
								} else {
									original.setProperty("SAP_OrderNo0010", "Enabled", new Value(1));
									original.setProperty("SAP_OrderNo0050", "Enabled", new Value(1));
								}
							}
						}
					}
					
					// The new state is written to the project and then to all subprojects.
					// A datastore failure on save is reported and stops the change.
					original.setValue("Active", activity);
					try {
						original.save(true);
					} catch (DatastoreException ex) {
						application.log(ex);
						view.showDialog(new ViewDialog((byte) 1,
													   application.getCaption("Error", "Failure while activating projects: Database error"),
													   null));
						return;
					}

					// Subprojects follow the project. The first failing save stops the loop and
					// leaves the dialog open.
					CollectionDocument allSubs = new Project(original).getSubprojects(true, false);

					for (int i=0; i<allSubs.getDocumentCount(); i++) {
						Document subProject = allSubs.getDocument(i);
						subProject.setValue("Active", activity);
						try {
							subProject.save(true);
						} catch (DatastoreException ex) {
							application.log(ex);
							view.showDialog(new ViewDialog((byte) 1,
														   application.getCaption("Error", "Failure while activating projects: Database error"),
														   null));
							return;
						}
					}
				}
			}
			
			// View closen
			application.close(activeView);
		} else if (e.getActionCommand().equals("SetProjectProperties")) {

			// Only saved top projects open the properties dialog. An ApplicationException while
			// building it is shown to the user.
			if (!project.getValue("ParentProject").isNull()) {
				view.showError("Error", "Project properties can only be managed for top projects");
			} else if (project.getState() == 0) {
				view.showWarning("System", "Please save the Document before performing Actions with it");
			} else {
				try {
					application.show(new ProjectPropertiesDialog(project).getView());
				} catch (ApplicationException ex) {
					application.show(ex);
				}
			}

		} else if (e.getActionCommand().equals("PrintStammblatt_IHF")) {
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			// Prints the master sheet for the stored project.
			Stammblatt_IHF.print(project);
							
		} else if (e.getActionCommand().equals("DeliverySheet")
				   && project.getState() != 0) {
			Project_DeliverySheet.printDeliveryTable(application, project);
		} else if (e.getActionCommand().equals("AareonReports")
				   && project.getState() != 0) {
			new AareonReports_View(application, project);
		} else if (e.getActionCommand().equals("AutomaticDistributionPercentage")) {
					
			if (project.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			// Open view SplitProjectFixedPrice
			application.showView(new SplitProjectFixedPriceView(application, project));
			
			// The current view is redrawn after the split view opens.
			view.redisplay();
			
		} else if (e.getActionCommand().equals("MakeProjectwiseResourceItem")) {

			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}

			// Same generator setup as for occupations, here over all ResourceItems sorted by
			// Resource.
			Query q = new Query();
			q.setDocumentType("ResourceItem");

			Sorting sorting = new Sorting(application);
			sorting.sort("Resource", true);
			q.setSorting(sorting);

			CollectionDocument resourceItems = application.performQuery(q);
			resourceItems.setType("ProjectwiseResourceItemGenerator");
			resourceItems.setProperty("Entries",
									"Action_GenerateProjectwiseResourceItem",
									new Value("actionEvent:GenerateProjectwiseResourceItem"));
			// Unlike the occupation generator, the name is set from the display name string
			// directly.
			resourceItems.setValue("Name", project.getDisplayName());

			resourceItems.setProperty("Name",
									"Enabled",
									new Value(false));
			resourceItems.setProperty("Entries",
									"ShowListTag",
									new Value(false));

			application.putData("CurrentProject", new DocumentLink(project));

			View temp = application.getViewManager().createView();
			temp.setDocument(resourceItems);
			temp.install((byte) 0, true);

			application.showView(temp);
		} else if (e.getActionCommand().equals("GetProjectwiseResourceItems")
				   && project.getState() != 0) {
			Query query = new Query();

			query.setDocumentType("ProjectwiseResourceItem");

			// Only the project itself is queried here, without its subprojects.
			query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));

			Sorting sorting = new Sorting(application);
			sorting.sort("ResourceItem", true);
			query.setSorting(sorting);

			CollectionDocument resourceItems = application.performQuery(query);
			resourceItems.setValue("Name", new StringBuffer().append(application.getCaption("Application", "ProjectwiseResourceItems for")).append(" ").append(project).toString());

			application.showDocument(resourceItems);
		}  else if (e.getActionCommand().equals("SaveProjectHistory")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			// Stores a history entry for the project and requires state exactly 1.
			ProjectHistory.saveProjectHistory(project);
		} else if (e.getActionCommand().equals("ShowProjectHistory")) {
			CollectionDocument entries = new CollectionDocumentImpl(application, application.getCaption("Application", "Project history entries"));
			Query query = new Query();
			query.setDocumentType("ProjectHistory");
			// Access control is off for this query, so every history entry of the project is
			// listed.
			query.setAccessControl(false);
			query.add(Query.exp("Project",
								"=",
								new Value(new DocumentLink(project))));

			Sorting sorting = new Sorting(application);
			sorting.sort("Id", true);
			query.setSorting(sorting);

			CollectionDocument result = application.performQuery(query);
			// Entries sorted by Id are copied into the titled collection, which is then shown.
			entries.add(result, false, (byte) 1);

			application.show(entries);
		} else if (e.getActionCommand().equals("DuplicateProject")) {
			// Duplication is handed to Project together with the current view.
			new Project(project).duplicateProject(view);
		} else if (e.getActionCommand().equals("CreateProjectStates")) {

			// The factory works on the Default datastore. The project states are computed without
			// the time tracking cache.
			DocumentEntityFactory factory = new DocumentEntityFactory(application.getDatastore("Default"));
			de.norvovex.pmkernel.Project projectEntity = (de.norvovex.pmkernel.Project) DocumentEntityFactory.create(project);

			projectEntity.calculateAndAddProjectStates(factory, TimeTrackingCache.NO_CACHE);

		} else if (e.getActionCommand().equals("ForceReload")) {
			// A reload error is only logged, and the view is redrawn in either case.
			try {
				project.reload();
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			view.redisplay();
		} else if (e.getActionCommand().equals("RefreshJobCaptions")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			Project projectUtil = new Project(project);
			
			// All jobs of the project are refreshed in one pass with datastore actions off. The
			// finally block turns actions back on even if numbering or a save throws, and that
			// exception then leaves this method.
			CollectionDocument allJobs = projectUtil.getJobs(false, false);
			
			// disable actions while the jobs are updated
			project.getDatastore().activateActions(false);
			try {

			String projectDescription = "";

			if (!project.getValue("Description").isNull()) {
				projectDescription = project.stringValue("Description");					
			}				
			
			for (int i=0; i<allJobs.getDocumentCount(); i++) {
				Document jobDoc = allJobs.getDocument(i);
					
				// Fixes the job's link captions, then renumbers Number and ProcessNumber before
				// the job is saved.
				DocumentLinkCaptions.fix(jobDoc);
				
				jobDoc.autoNumber("Number");
				jobDoc.autoNumber("ProcessNumber");
					
				// Replace the job description up to the first "(" with the project description
				if (!jobDoc.getValue("Description").isNull() && !projectDescription.equals("")) {
					
					// The text before the first "(" is replaced by the project description. With
					// project description Rollout, "Old name (Phase 2)" becomes "Rollout (Phase
					// 2)", and a description without "(" becomes just "Rollout". An empty project
					// description or a null job description leaves the text unchanged.
					String jobDescription = jobDoc.stringValue("Description");
					
					int bracketIndex = jobDescription.indexOf("(");
					
					// if "(" is not found
					if (bracketIndex < 0) {
						jobDescription = projectDescription;
					} else {
											
						String rest = jobDescription.substring(bracketIndex);
							
						jobDescription = projectDescription + " " + rest;
					}
					
					jobDoc.setValue("Description", jobDescription);

				}
											
				jobDoc.save(true);					
			}

			} finally {
			// enable actions again				
			project.getDatastore().activateActions(true);
			}
			
			// Reloaded after the job saves so the redrawn view shows stored data.
			try {
				project.reload();
			} catch (DatastoreException ex) {
				application.log(ex);
			}
			view.redisplay();
		}
		else if (e.getActionCommand().equals("Edit_SAPOrderNumbers")) {

			// Only projects with the SAP_OrderNo0010 field offer this editor; otherwise the
			// command does nothing.
			if (project.hasValue("SAP_OrderNo0010")) {

				if (project.getState() == 0) {
					view.showDialog(new ViewDialog((byte) 1,
												   application.getCaption("System", "Please save the Document before performing Actions with it"),
												   null));
					return;
				}
							
				View editView = application.getViewManager().createView();
				editView.setProperty("Caption", new Value(application.getCaption("Application", "Alter SAP_Ordernumber")));
	
				// The edit view's document holds the project link and copies of both order
				// numbers, so edits stay in the view until OK writes them back.
				Document editViewDocument = editView.getDocument(true);						
				editViewDocument.addValue("Document", new Value(new DocumentLink(project)), false);
				
				editViewDocument.addValue("SAP_OrderNumber10", new Value(project.getValue("SAP_OrderNo0010")), false);
				editViewDocument.addValue("SAP_OrderNumber50", new Value(project.getValue("SAP_OrderNo0050")), false);												
		
				// Rows: the prompt is at row 0, number 10 at row 1, number 50 at row 2, and the OK
				// button at row 4 after a blank row.
				int row = 0;
				ViewComponent component = editView.createViewComponent((byte) 1, "label", 0, row, 1, 1);
				component.setCaption(application.getCaption("Please alter field") + "   ");										
				row++;
				
				editView.addLabel(new Geometry(1,1,0,row), application.getCaption("Document", "SAP_OrderNo0010"), null);
				component = editView.createViewComponent((byte) 3, "SAP_OrderNumber10", 1, row, 1, 1);
				row++;
				
				editView.addLabel(new Geometry(1,1,0,row), application.getCaption("Document", "SAP_OrderNo0050"), null);
				component = editView.createViewComponent((byte) 3, "SAP_OrderNumber50", 1, row, 1, 1);
				row += 2;				
	
				component = editView.createViewComponent((byte) 2, "Button_OK", 1, row, 1, 1);
				component.setCaption(application.getCaption("OK"));														
				component.setOnAction("actionEvent:OK");					
										
				// The editor has its own listener, so its OK does not reach the activity OK branch
				// of this class.
				editView.setActionListener(new ExtendedActionListener() {
					public void actionPerformed(ActionEvent e)
						throws Exception {				    									
							
						View view = (View) e.getSource();							
						Application application = view.getApplication();
						
						if (e.getActionCommand().equals("OK")) {
							
							Document editViewDocument = view.getDocument(); 
							Document project = editViewDocument.documentLinkValue("Document").getDocument();				
	
							// Both values are set, then the ValidityChecking document action and
							// validate run, and a non-zero validity becomes a log. If the log has
							// entries, the editor shows it and nothing is saved; otherwise the
							// project is saved and the editor closes.
							project.setValue("SAP_OrderNo0010", editViewDocument.stringValue("SAP_OrderNumber10"));
							project.setValue("SAP_OrderNo0050", editViewDocument.stringValue("SAP_OrderNumber50"));							
							
							// Validate document
							application.performDocumentAction(project, "actionEvent:ValidityChecking");
							project.validate();
							
							DocumentValidity validity = project.getValidity();
							Log currentLog = new Log();
							if (validity != null) {
								if (validity.getValidity() != 0) {
									currentLog.logAll(validity.createLog(project));
								}
							}
							
							if (currentLog != null && currentLog.size() > 0) {
								view.createLogView(currentLog, false);											
							} else {
								project.save(true);
							
								application.close(view);
							}
						}
					}										
				});
				
				application.showView(editView);
			}
		} else if (e.getActionCommand().equals("BilledEffort")) {
			// Starts the billed effort chart for the project.
			new ReportBilledEffortChartStarter(project);
		} else if (e.getActionCommand().equals("SetActualCosts")) {
			if (project.getState() != 1) {
				view.showDialog(new ViewDialog((byte) 1,
											   application.getCaption("System", "Please save the Document before performing Actions with it"),
											   null));
				return;
			}
			
			// setActualCosts fills projectParentMap with links keyed by project. Each linked
			// document is saved, then the project itself. Datastore actions stay off throughout,
			// and the finally block turns them back on.
			project.getDatastore().activateActions(false);
			
			try {
			Map projectParentMap = new HashMap();
			
			Project projectUtil = new Project(project);
			projectUtil.setActualCosts(project, projectile, projectParentMap);
				
			Iterator iterator = projectParentMap.keySet().iterator();
			
			while( iterator.hasNext() ) {
					
				// Get project document link
				DocumentLink projectLink = (DocumentLink) iterator.next();
				Document subDoc = projectLink.getDocument();
				subDoc.save(true);
			}
			
			project.save(true);
			} finally {
			project.getDatastore().activateActions(true);
			}
						
			view.redisplay();
		}  else if (e.getActionCommand().equals("BilledEffort")) {
					
			new ReportBilledEffortChartStarter(project);
			
		} else if (e.getActionCommand().equals("CalculateFunctionPoints")) {

			// Shows the function point chart for the project.
			FunctionPointUtils.showFunctionPointsChart(project);
		}  else if (e.getActionCommand().equals("FindJobsFP")) {

			// Finds jobs through the function point utilities for the project.
			FunctionPointUtils.findJobs(project);
			
		} else if (e.getActionCommand().equals("ExecuteJobDelta")) {

			Project projectUtil = new Project(project);
			// Each chart below runs for the top project over its planned begin and end dates. The
			// parameters document gets the top project's link in Inputdata and the ChartAction
			// value dummy.
			Document topProject = projectUtil.getTopProject(false);
			
			String chartName = "JobDelta";
			String chartType = "JobDelta";
			Document parameters = application.createDocument("ProjectChart");
			parameters.setValue("ChartAction", "dummy");
			
			DocumentLink projectLink = new DocumentLink(topProject);
			parameters.collectionValue("Inputdata").add(new Value(projectLink));

			parameters.setValue("Start", new DateTime(topProject.dateValue("ProjectBeginDatePlanning")));
			parameters.setValue("End", new DateTime(topProject.dateValue("ProjectEndDatePlanning")));
							
			// The chart is drawn with these parameters into the current view.
			JobDelta chart = new JobDelta(application);
			
			chart.doChart(chart, parameters, view);
			
		} else if (e.getActionCommand().equals("ExecuteProjectDelta")) {

			Project projectUtil = new Project(project);
			Document topProject = projectUtil.getTopProject(false);
			
			String chartName = "ProjectDelta";
			String chartType = "ProjectDelta";
			Document parameters = application.createDocument("ProjectChart");
			parameters.setValue("ChartAction", "dummy");
			
			DocumentLink projectLink = new DocumentLink(topProject);
			parameters.collectionValue("Inputdata").add(new Value(projectLink));

			parameters.setValue("Start", new DateTime(topProject.dateValue("ProjectBeginDatePlanning")));
			parameters.setValue("End", new DateTime(topProject.dateValue("ProjectEndDatePlanning")));
							
			// Same parameters as the job delta chart, drawn by ProjectDelta.
			ProjectDelta chart = new ProjectDelta(application);
			
			chart.doChart(chart, parameters, view);
			
		} else if (e.getActionCommand().equals("ExecuteEmployeeOccupation")) {

			Project projectUtil = new Project(project);
			Document topProject = projectUtil.getTopProject(false);
			
			String chartName = "EmployeeOccupation";
			String chartType = "EmployeeOccupation";
			Document parameters = application.createDocument("ProjectChart");
			parameters.setValue("ChartAction", "dummy");
			
			DocumentLink projectLink = new DocumentLink(topProject);
			parameters.collectionValue("Inputdata").add(new Value(projectLink));

			parameters.setValue("Start", new DateTime(topProject.dateValue("ProjectBeginDatePlanning")));
			parameters.setValue("End", new DateTime(topProject.dateValue("ProjectEndDatePlanning")));
							
			// Same parameters, drawn by EmployeeOccupation.
			EmployeeOccupation chart = new EmployeeOccupation(application);
			
			chart.doChart(chart, parameters, view);
			
		} else if (e.getActionCommand().equals("ExecuteProjectDetail_Customerwise")) {

			Project projectUtil = new Project(project);
			Document topProject = projectUtil.getTopProject(false);
			
			String chartName = "ProjectDetail_Customerwise";
			String chartType = "ProjectDetail_Customerwise";
			// This chart and BilledTime use an AssessmentChart parameters document instead of a
			// ProjectChart one.
			Document parameters = application.createDocument("AssessmentChart");
			parameters.setValue("ChartAction", "dummy");
			
			DocumentLink projectLink = new DocumentLink(topProject);
			parameters.collectionValue("Inputdata").add(new Value(projectLink));

			parameters.setValue("Start", new DateTime(topProject.dateValue("ProjectBeginDatePlanning")));
			parameters.setValue("End", new DateTime(topProject.dateValue("ProjectEndDatePlanning")));
							
			ProjectDetail_Customerwise chart = new ProjectDetail_Customerwise(application);
		
			chart.doChart(chart, parameters, view);
			
		} else if (e.getActionCommand().equals("ExecuteBilledTime")) {

			Project projectUtil = new Project(project);
			Document topProject = projectUtil.getTopProject(false);
			
			String chartName = "BilledTime";
			String chartType = "BilledTime";
			Document parameters = application.createDocument("AssessmentChart");
			parameters.setValue("ChartAction", "dummy");
			
			DocumentLink projectLink = new DocumentLink(topProject);
			parameters.collectionValue("Inputdata").add(new Value(projectLink));

			parameters.setValue("Start", new DateTime(topProject.dateValue("ProjectBeginDatePlanning")));
			parameters.setValue("End", new DateTime(topProject.dateValue("ProjectEndDatePlanning")));
							
			// Same assessment parameters, drawn by BilledTime.
			BilledTime chart = new BilledTime(application);
			
			chart.doChart(chart, parameters, view);
			
		}

	}
	
	/**
	 * Validates the job and stores the resulting validity on it.
	 *
	 * @param job
	 * @return
	 */
	protected DocumentValidity valid(Document job ) {
		
		// Do normal validity
		DocumentValidator validator = new DocumentValidator();
		// Runs the standard validator, calls acceptChange, then merges in the job's stored
		// validity. If the validator returned null, the stored validity is used; otherwise the
		// stored one is added to the result. A non-null result is stored back on the job, and the
		// return value can be null.
		DocumentValidity validity = validator.validate( job );
		
		// Accept changes on gui for this job
		acceptChange( job );
		
		if (validity == null) {
			validity = job.getValidity();
		} else {
			validity.add(job.getValidity());
		}
		
		if (validity != null) {
			job.setValidity(validity);
			return (validity) ;
		} else {
			return (validity) ;
		}
	}	

	
	/**
	 * Accept changes on gui for this job
	 * @param job
	 * @return
	 */
	protected boolean acceptChange(Document job) {
		
		DocumentValidity validity = null;
		
		if (validity != null) {
			job.setValidity(validity);
			return false;
		}
		
		return true;
	}
}
