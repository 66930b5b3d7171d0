/*
 * Runs a multi-step project creation wizard. The user picks a source (saved template, MS Project
 * CSV upload or a manual empty project), loads it into a ProjectCreator, edits the top project's
 * parameters, reviews validity, assigns employees and times to jobs, and saves. The int field
 * state (0 to 5) picks which install step builds the screen. install() clears the view and its
 * document and dispatches on state. Each step then registers its own action listener, which
 * changes state and the shared flags and calls install() again. Employee capacities and
 * suitable-employee lists are cached in hashtables for the life of the view.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.SimpleUploadDialog;
import com.infodesire.v20.gui.Tabs;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.msproject.MSProject;
import de.norvovex.modules.msproject.Records;
import de.norvovex.project.Employee;
import de.norvovex.project.Employee.EmployeeCapacity;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class ProjectCreationView extends BasicView {

	/* Values required */
	protected ProjectCreator projectCreator;
	/**
	 * Index of the wizard step that install() builds: 0 select source, 1 choose file, 2
	 * parameters, 3 occupation check, 4 jobs, 5 final; the help caption shows it as state + 1 of
	 * 5.
	 */
	protected int state;
	/**
	 * Decides which branch installFileSelect and load take; set by installSelect or
	 * continueProjectCreation and not changed afterwards.
	 */
	protected byte creator = 0; // TEMPLATE or MS_PROJECT

	/* local values to create Document */
	protected String templateFilename;
	/**
	 * Directory holding the chosen file, ending in a separator, so load can build the template
	 * path as templateDirectory + templateFilename and the CSV upload can place the file there.
	 */
	protected String templateDirectory;
	/**
	 * The "ProjectCreation" customization; it supplies ImportOptions, the directories and the
	 * translation tables, and the constructor refuses to run without it.
	 */
	protected Document importDefinition;
	protected Projectile projectile;
	/**
	 * When true, installJobs offers every employee through the "Employees" query instead of a list
	 * filtered by occupation.
	 */
	protected boolean allEmployees = false;
	/**
	 * Set only by the "Next" command of the occupation step; installJobs consumes it once,
	 * auto-assigns employees, then resets it to false.
	 */
	protected boolean preselect = false;
	/**
	 * When true, each employee choice in installJobs is captioned with capacity percentages.
	 */
	protected boolean showCapacity = false;
	protected boolean employeeCollectionsCreated = false;
	/**
	 * Set by installFinal after the project was shown, so that install() closes the wizard instead
	 * of redisplaying it.
	 */
	protected boolean complete = false;
	/**
	 * While true, install() opens the separate move view instead of rebuilding the wizard steps.
	 */
	protected boolean move = false;
	/**
	 * True for the MS Project path, which makes addInstallParameterData offer the Move button.
	 */
	protected boolean showMoveButton = false;
	/**
	 * Cache from employee DocumentLink to EmployeeCapacity; entries are kept across redraws and
	 * only their planned amounts are cleared and re-planned by generateCapacities.
	 */
	protected Hashtable employeeCapacities;
	/**
	 * Cache from occupation DocumentLink to the CollectionDocument of suitable employees, so each
	 * occupation is looked up in the datastore once per view.
	 */
	protected Hashtable occupationEmployeeMap;
	/**
	 * CSV chosen in the upload dialog; load parses it on the MS Project path.
	 */
	private File uploadedFile;

	/* control values */
	public static final byte TEMPLATE = 0;
	public static final byte MS_PROJECT = 1;
	/**
	 * Exception thrown by the save in createProject; installFinal reports it instead of opening
	 * the project.
	 */
	protected Exception failed;
	/**
	 * Tab to select when the jobs step is rebuilt; -1 selects the last tab ("All"), otherwise it
	 * is the tab that was open when the last jobs action fired.
	 */
	private int installJobsTab = -1;

	/**
	 * Jobs per numbered tab in the jobs step; for example 12 jobs give tabs 1, 2 and 3 holding 5,
	 * 5 and 2 jobs.
	 */
	public static final int MAX_ELEMENTS_ON_TAB = 5;

	/**
	 * Project creation takes a previously defined project structure and fills the
	 * project accordingly. A project structure can either be generated from a
	 * previously saved template or it can be imported from an MS Project csv export.
	 * @param app
	 */
	public ProjectCreationView(Application app) throws NullPointerException{
		super(app);
		// The Projectile object is taken from application data and provides both the customization
		// and employee creation later on.
		projectile = (Projectile)application.getData("Projectile");
		importDefinition = projectile.getCustomization("ProjectCreation");
		// Without the ProjectCreation definition there would be no import options or directories,
		// so construction fails here rather than producing an empty wizard.
		if(importDefinition == null){
			throw new NullPointerException("ProjectCreation definition required in config");
		}
		occupationEmployeeMap = new Hashtable();
		employeeCapacities = new Hashtable();
		// Starts at source selection; install() builds that screen at once and may advance on its
		// own when only one option is enabled.
		state = 0;
		install();
	}

	/**
	 * Rebuilds the wizard for the current state and then either closes it or redisplays it; every
	 * listener returns here after changing state or flags.
	 */
	protected void install(){

		// In move mode the wizard's own components and document are left as they are, because
		// installMove works in a separate view that shares the document.
		if(move){
			installMove();
		} else {

			// clear old grid
			getDocument(true).setTemplate(null);
			clear();
			while(document.size() > 0){
				document.removeValue(0);			
			}

			// A state outside 0 to 5 matches no case, and only the help text is installed.
			switch(state){
			case 0:	installSelect();
			break;
			case 1: installFileSelect();
			break;
			case 2: installParameter();
			break;
			case 3: installOccupations();
			break;
			case 4: installJobs();
			break;
			case 5: installFinal();
			break;
			}
			// The help text spans four columns at the top row; its caption key carries the step
			// number, for example state 2 gives "ProjectCreator HelpPage step 3/5".
			ViewComponent view = new ViewComponent(this, (byte) 1, "help", 0, 0, 4, 1);
			view.setCaption(application.getCaption("ProjectCreator", "ProjectCreator HelpPage step " + (state + 1) + "/5"));
			view.setAutoTranslate(false);
			setProperty("Caption", new Value(application.getCaption("Application", "ProjectCreator")));
			install(view);
		}

		// complete is only set by installFinal, so a successful save closes this view after the
		// top project document has been shown.
		if(complete){
			application.close(this);
		} else {
			redisplay();
		}
	}

	/**
	 * Builds the source selection buttons, or jumps straight to the next step when exactly one
	 * option is enabled.
	 */
	protected void installSelect(){

		// how many project import options are available?
		Collection importOptions = importDefinition.collectionValue("ImportOptions");
		// The count is taken before any button is created, because a single enabled option must
		// skip the choice screen entirely.
		int enabledOptions = 0;
		{
			for(int i = 0; i < importOptions.size(); i++){
				String option = importOptions.get(i).stringValue();
				if(isEnabled(option)){
					enabledOptions++;
				}
			}
		}

		// show the project creation options
		for(int i = 0; i < importOptions.size(); i++){
			String option = importOptions.get(i).stringValue();
			if(isEnabled(option)){
				// Options are matched by exact string; "Template", "MSProject" and "Manual" are
				// handled and anything else gets an inert button.
				if(option.equals("Template")){ // create project from template

					// With a single option, the state is advanced and install() is called again
					// here, so the file selection appears without a click.
					if(enabledOptions == 1){
						state++;
						creator = TEMPLATE;
						showMoveButton = false;
						install();
						return;
					}

					// The component id is the option's index, and the row is 2 + 2 * i counted
					// over all configured options, so disabled options leave gaps; for example
					// options 0 and 2 enabled give rows 2 and 6.
					ViewComponent selectTemplateComponent = new ViewComponent(this, (byte) 2, new Value(i).stringValue(), 0, 2 + 2 * i, 1, 1);
					selectTemplateComponent.setCaption(application.getCaption("ProjectCreator", "Template"));
					selectTemplateComponent.setAutoTranslate(false);
					selectTemplateComponent.setOnAction("actionEvent:Select Template");                    
					selectTemplateComponent.setImage("projecttemplate_b1_lightgray_32.gif");
					install(selectTemplateComponent);
				} else if(option.equals("MSProject")){ // import MS Project via csv export

					// MS Project is the only source that shows the Move button in the parameter
					// step.
					if(enabledOptions == 1){
						state++;
						creator = MS_PROJECT;
						showMoveButton = true;
						install();
						return;
					}

					ViewComponent selectImporterByNameComponent = new ViewComponent(this, (byte) 2, new Value(i).stringValue(), 0, 2 + 2 * i, 1, 1);
					selectImporterByNameComponent.setCaption(application.getCaption("ProjectCreator", "MSProject"));
					selectImporterByNameComponent.setAutoTranslate(false);
					selectImporterByNameComponent.setOnAction("actionEvent:Select MSProject Importer");                    
					selectImporterByNameComponent.setImage("importproject_b1_lightgray_32.gif");
					install(selectImporterByNameComponent);
				} else if(option.equals("Manual")){ // create a new, empty project document

					// A single Manual option skips the wizard: a new Project document is opened
					// and this view closed; if creation fails an error dialog is shown and the
					// exception logged.
					if(enabledOptions == 1){
						state++;
						try {
							application.showDocument(application.createDocument("Project"));
							application.close(this);
						} catch (ApplicationException ex) {
							showDialog(new ViewDialog((byte) 2, application.getCaption("Error", "Could not create Project-Document"),null));
							application.log(ex);
						}
						return;
					}

					ViewComponent selectImporterByNameComponent = new ViewComponent(this, (byte) 2, new Value(i).stringValue(), 0, 2 + 2 * i, 1, 1);
					selectImporterByNameComponent.setCaption(application.getCaption("ProjectCreator", "Manual Project Creation"));
					selectImporterByNameComponent.setAutoTranslate(false);
					selectImporterByNameComponent.setOnAction("actionEvent:Manual");
					selectImporterByNameComponent.setImage("new_b1_lightgray_32.gif");
					install(selectImporterByNameComponent);
				}else { // unknown option
					ViewComponent selectSomethingComponent = new ViewComponent(this, (byte) 2, new Value(i).stringValue(), 0, 2 + 2 * i, 1, 1);
					selectSomethingComponent.setCaption(application.getCaption("Undefined"));
					selectSomethingComponent.setAutoTranslate(false);
					selectSomethingComponent.setOnAction("actionEvent:None");
					selectSomethingComponent.setImage("project_b1_lightgray_32.gif");
					install(selectSomethingComponent);
				}
			}
		}
		// Translates the button commands into the same state changes that the single-option
		// shortcuts above perform.
		setActionListener(new ExtendedActionListener(){

			public void actionPerformed(ActionEvent ae) throws Exception{
				if(ae.getActionCommand().equals("Select Template")){
					state++;
					creator = TEMPLATE;
					showMoveButton = false;
					install();
				} else if(ae.getActionCommand().equals("Select MSProject Importer")){
					state++;
					creator = MS_PROJECT;
					showMoveButton = true;
					install();
				} else if(ae.getActionCommand().equals("Manual")){
					// Manual closes the current view first and then opens a new Project document.
					application.close(application.getCurrentView());
					application.showDocument(application.createDocument("Project"));
				}
			}
		});
	}

	/**
	 * Lists the project templates of the configured directory for selection; the MS Project source
	 * is diverted to an upload dialog instead.
	 */
	protected void installFileSelect(){
		if(creator == MS_PROJECT){
			uploadMSProject();
			return;
		}
		String directory = "";
		if(creator == TEMPLATE){
			// An empty or missing TemplateDirectory falls back to ./config/ resolved by
			// application.fullname.
			directory = importDefinition.stringValue("TemplateDirectory");
			if(directory == null || directory.equals("")) directory = application.fullname("./config/");
		} else if(creator == MS_PROJECT){
			directory = importDefinition.stringValue("MSProjectDirectory");
			if(directory == null || directory.equals("")) directory = application.fullname("./import/");
		}


		// If no directory can be determined, the error is shown and state is stepped back to the
		// selection step.
		if( (directory == null) || (directory.trim().length() == 0) ){
			showError("ProjectCreator", "unable to find import directory");
			state--;

			return;
		}
		// The path is resolved and given a trailing separator, because file patterns and later
		// file paths are built by plain concatenation.
		directory = application.fullname(directory);
		if(!directory.endsWith(File.separator)) directory = directory + File.separator;

		String[] file = null;
		if(creator == TEMPLATE){
			// Only files ending in .projectTemplate are offered.
			file = FileUtils.dir(directory + "*.projectTemplate", false);
		} else if(creator == MS_PROJECT){
			file = FileUtils.dir(directory + "*.csv", false);
		}
		// A null listing is treated like a missing directory and state returns to the selection
		// step.
		if(file == null){

			showDialog(new ViewDialog((byte) 2, application.getCaption("ProjectCreator", "unable to find import directory"),null));
			state--;
			return;
		}
		templateDirectory = directory;
		// The shared collection "ProjectCreator_Files" supplies the choices of the Template field;
		// it is cleared first so that names from an earlier visit do not remain.
		Collection filenames = application.getCollectionManager().getCollection("ProjectCreator_Files");
		filenames.clear();
		for(int i = 0; i < file.length; i++){
			try {
				// A name that cannot be added is skipped silently.
				filenames.add(new Value(file[i]));
			} catch (Exception ex) {}
		}

		// create a Template Value that we can use to select the file
		while(document.size() > 0){
			document.removeValue(0);
		}

		try {
			// The field starts with the last chosen filename, so returning to this step shows the
			// previous choice; an add failure is ignored.
			document.addValue("Template", new Value(templateFilename), false);
		} catch (Exception ex) {}
		// Confirming the Template field raises an action event, which the listener below handles.
		document.setProperty("Template", "OnConfirm", new Value("actionEvent:OnConfirm"));
		document.setProperty("Template", "Collection", new Value("ProjectCreator_Files"));
		install(TEMPLATE, false, 1);
		setActionListener(new ExtendedActionListener(){

			// Any action with a non-null Template value advances to the parameter step; load()
			// builds the ProjectCreator and steps state back itself if that fails, so install()
			// then shows the file list again.
			public void actionPerformed(ActionEvent ae) throws Exception{
				if(document.hasValue("Template")){
					templateFilename = document.stringValue("Template");
					if(templateFilename == null) return;
					state++;
					load();
					install();
				}
			}
		});
	}

	/**
	 * Opens an upload dialog for the MS Project CSV; the uploaded file is stored in the configured
	 * import directory, which defaults to ./import.
	 */
	protected void uploadMSProject(){
		String directory = importDefinition.stringValue("MSProjectDirectory");
		if(directory == null || directory.equals("")) directory = "./import";
		templateDirectory = application.fullname(directory) + "/";
		
		ExtendedActionListener extActionListener = new ExtendedActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) throws Exception {
				// On OK only the first uploaded file is used, and its name must end in .CSV in any
				// case; for example "plan.Csv" passes and "plan.txt" produces an error dialog
				// while the upload view stays open.
				if(ae.getActionCommand().equals("OK")){
					SimpleUploadDialog suDialog = ((SimpleUploadDialog)ae.getSource());
					
					// File check
					if( (suDialog.getFiles()[0].getName() == null) || (! suDialog.getFiles()[0].getName().toUpperCase().endsWith(".CSV")) ) {
						View view = application.getCurrentView();
						ViewDialog viewDialog = new ViewDialog((byte) 2,application.getCaption("Error", "File must be of type .csv"), null);
						view.showDialog(viewDialog);
						return;
					}
					// The file is expected under templateDirectory with the uploaded name.
					uploadedFile = new File(application.fullname(templateDirectory + suDialog.getFiles()[0].getName()));
					if(uploadedFile == null) return;
					// State is raised before load() because load() lowers it again on failure and
					// returns false; only on success is the wizard rebuilt at the parameter step
					// and the upload view closed.
					state++;
					if(load()){
						install();						
						application.close(application.getCurrentView());
					}
				} else if(ae.getActionCommand().equals("CANCEL")){
					// Cancel closes only the upload view; state stays at the file step.
					application.close(application.getCurrentView());
				}
			}
		};

		try {
			// Cleared before the dialog opens so that a file from an earlier upload is not reused.
			uploadedFile = null;
			String caption = application.getCaption("Application", "Import MS Project data file");
			String msg = application.getCaption("Application", "Please select a csv-file and acknowledge by clicking on the green check mark");
			new SimpleUploadDialog(application, caption, msg, "csv", 1, new File(templateDirectory), extActionListener);
			// The current view is given the "Data import" caption and name, then redisplayed.
			application.getCurrentView().setProperty("Caption" , new Value(application.getCaption("Application", "Data import")));			
			application.getCurrentView().setProperty("Name" , new Value(application.getCaption("Application", "Data import")));			
			application.getCurrentView().redisplay();
		} catch (IOException ex) {
			showDialog(new ViewDialog((byte) 2, "Fehler bei Import: " + ex.toString(), null));
			state--;
			return;
		}
	}

	/**
	 * Shows an editable copy of the loaded top project so the user can set customer, contacts,
	 * parent project and dates before jobs are assigned.
	 */
	protected void installParameter(){
		ProjectLet topProjectLet = projectCreator.getTopProject();
		// Without a top project nothing can be edited, so only an error is shown and no fields or
		// listener are installed.
		if(topProjectLet == null){
			showError("ProjectCreator","No TopProject Found");
			return;
		}
		Document topProject = topProjectLet.getDocument();

		// When the Projectile customization sets ShowProjectTemplateTopProjects to true, the
		// parent project choice is limited to the "TopProjects" query instead of "Projects".
		boolean ShowProjectTemplateTopProjects = false;
		Document config_Projectile = projectile.getCustomization("Projectile");
		if(config_Projectile != null && config_Projectile.hasValue("ShowProjectTemplateTopProjects")){
			if(config_Projectile.booleanValue("ShowProjectTemplateTopProjects")){
				ShowProjectTemplateTopProjects = true;
						
			}
		}
		

		// at this point, the project structure has been loaded (template or csv file) and needs to be customized to the project environment we are in

		ProjectCreator.Validity validity = projectCreator.getParameterValidity();

		// add all fields from ProjectTemplate form
		int row = addInstallParameterData(validity);

		// editable copy of the top project document
		{  
			// The copy is marked unchanged so that afterwards hasChanged is true only for values
			// the user edits; the listener copies back exactly those.
			Document projectTemplateDocument = new DocumentImpl(topProject, true, false);
			projectTemplateDocument.setUnchanged();
			
			// need to delete existing tabs information
			projectTemplateDocument.removeProperty("Tabs");

			// remove the detail fields that should not be set here
			projectTemplateDocument.removeValue("Link") ;
			// These fields are always removed; the ones below are removed only when present, since
			// a project document may lack them.
			projectTemplateDocument.removeValue("ProjectTeam") ;
			projectTemplateDocument.removeValue("Subprojects") ;
			projectTemplateDocument.removeValue("Jobs") ;
			projectTemplateDocument.removeValue("Project") ;
			projectTemplateDocument.removeValue("Budgets") ;
			projectTemplateDocument.removeValue("ProjectTimePlanning") ;
			projectTemplateDocument.removeValue("Resources") ;
			projectTemplateDocument.removeValue("InvoiceRecipients") ;
			projectTemplateDocument.removeValue("Milestones") ;
			projectTemplateDocument.removeValue("States") ;
			projectTemplateDocument.removeValue("Active") ;
			projectTemplateDocument.removeValue("ProjectBudget") ;
			projectTemplateDocument.removeValue("ProjectWorkCost") ;
			projectTemplateDocument.removeValue("ProjectMiscCost") ;
			projectTemplateDocument.removeValue("Fixed") ;
			projectTemplateDocument.removeValue("MSProjectId") ;
			projectTemplateDocument.removeValue("MSProjectDuration") ;
			projectTemplateDocument.removeValue("ProjectCostPlanning") ;
			if ((projectTemplateDocument.hasValue("CurrentInvoiceAmountNetto"))) {
				projectTemplateDocument.removeValue("CurrentInvoiceAmountNetto");
			}
			if ((projectTemplateDocument.hasValue("CurrentOfferAmountNetto"))) {
				projectTemplateDocument.removeValue("CurrentOfferAmountNetto");
			}
			if ((projectTemplateDocument.hasValue("ProjectInvoicePlan"))) {
				projectTemplateDocument.removeValue("ProjectInvoicePlan");
			}
			if ((projectTemplateDocument.hasValue("AccountingBegin"))) {
				projectTemplateDocument.removeValue("AccountingBegin");
			}
			if ((projectTemplateDocument.hasValue("AccountingEnd"))) {
				projectTemplateDocument.removeValue("AccountingEnd");
			}
			if ((projectTemplateDocument.hasValue("AccountingMode"))) {
				projectTemplateDocument.removeValue("AccountingMode");
			}
			if ((projectTemplateDocument.hasValue("CashDiscount"))) {
				projectTemplateDocument.removeValue("CashDiscount");
			}
			if ((projectTemplateDocument.hasValue("PaymentPeriod"))) {
				projectTemplateDocument.removeValue("PaymentPeriod");
			}
			if ((projectTemplateDocument.hasValue("PaymentModus"))) {
				projectTemplateDocument.removeValue("PaymentModus");
			}
			if ((projectTemplateDocument.hasValue("AccountingBasis"))) {
				projectTemplateDocument.removeValue("AccountingBasis");
			}
			if ((projectTemplateDocument.hasValue("TravelCostAssumption"))) {
				projectTemplateDocument.removeValue("TravelCostAssumption");
			}
			if ((projectTemplateDocument.hasValue("MiscCostAssumption"))) {
				projectTemplateDocument.removeValue("MiscCostAssumption");
			}
			if ((projectTemplateDocument.hasValue("TravelTimeAssumption"))) {
				projectTemplateDocument.removeValue("TravelTimeAssumption");
			}
			if ((projectTemplateDocument.hasValue("ActualTime"))) {
				projectTemplateDocument.removeValue("ActualTime");
			}
			if ((projectTemplateDocument.hasValue("BilledTime"))) {
				projectTemplateDocument.removeValue("BilledTime");
			}
			if ((projectTemplateDocument.hasValue("TimeToCompletion"))) {
				projectTemplateDocument.removeValue("TimeToCompletion");
			}
			if ((projectTemplateDocument.hasValue("TopProject"))) {
				projectTemplateDocument.removeValue("TopProject");
			}
			if ((projectTemplateDocument.hasValue("ProjectInvoicePositions"))) {
				projectTemplateDocument.removeValue("ProjectInvoicePositions");
			}
			if ((projectTemplateDocument.hasValue("ModuleHeads"))) {
				projectTemplateDocument.removeValue("ModuleHeads");
			}
			if ((projectTemplateDocument.hasValue("Tickets"))) {
				projectTemplateDocument.removeValue("Tickets");
			}
			if ((projectTemplateDocument.hasValue("ReleaseHeads"))) {
				projectTemplateDocument.removeValue("ReleaseHeads");
			}
			if ((projectTemplateDocument.hasValue("ReleaseVersions"))) {
				projectTemplateDocument.removeValue("ReleaseVersions");
			}
			if ((projectTemplateDocument.hasValue("Goal"))) {
				projectTemplateDocument.removeValue("Goal");
			}
			if ((projectTemplateDocument.hasValue("Processes"))) {
				projectTemplateDocument.removeValue("Processes");
			}
			if ((projectTemplateDocument.hasValue("Escalation"))) {
				projectTemplateDocument.removeValue("Escalation");
			}
			if ((projectTemplateDocument.hasValue("InvoiceContact"))) {
				projectTemplateDocument.removeValue("InvoiceContact");
			}
			

			
			// insert all additional document properties required
			for(int i = 0; i < projectTemplateDocument.size() ; i++ ){
				// Display properties are looked up in the top project by field name, because the
				// copy's indexes shift after the removals above.
				Value valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "Tab");
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "SubType");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "SubType", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "Unit");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "Unit", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "Collection");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "Collection", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "Query"); 
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "Query", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "Size");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "Size", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "Visible");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "Visible", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "OnConfirm");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "OnConfirm", valueToCopy);
				}
				valueToCopy = topProject.getProperty(topProject.getIndex(projectTemplateDocument.getName(i)), "ShowNew");
				if(valueToCopy != null){
					projectTemplateDocument.setProperty(i, "ShowNew", valueToCopy);
				}
				// Every remaining field gets the caption of the same field in the top project.
				valueToCopy = new Value(topProject.getCaption(topProject.getIndex(projectTemplateDocument.getName(i))));
				projectTemplateDocument.setProperty(i, "Caption", valueToCopy);
			}
			
			// we want only contacts that are in the list
			projectTemplateDocument.setProperty("Contact", "Collection", new Value("ProjectCreator_Contacts"));
			// The partner contact is restricted only when both partner fields exist, matching the
			// guard before loadPartners in the listener.
			if(projectTemplateDocument.hasValue("PartnerCustomer") && projectTemplateDocument.hasValue("PartnerContact")){
				projectTemplateDocument.setProperty("PartnerContact", "Collection", new Value("ProjectCreator_PartnerContacts"));
			}
			if(projectTemplateDocument.hasValue("OrderContact")){
				projectTemplateDocument.setProperty("OrderContact", "Collection", new Value("ProjectCreator_Contacts"));
			}

			if(ShowProjectTemplateTopProjects){
				// we want only TopProjects to be parent projects
				projectTemplateDocument.setProperty("ParentProject", "Query", new Value("TopProjects"));							
			} else {
				// we want only Projects to be parent projects
				projectTemplateDocument.setProperty("ParentProject", "Query", new Value("Projects"));			
			}
			// The parent project field is explicitly enabled for editing in this step.
			projectTemplateDocument.setProperty("ParentProject", "Enabled", new Value(true));			
			
			projectTemplateDocument.setTemplate(null);			
			// set configured fields as new document
			setDocument(projectTemplateDocument);			
		}

		//install data and set action listener
		install(TEMPLATE, false, row++);

		// add all functions again
		addInstallParameterData(validity);
		setActionListener(new ExtendedActionListener(){

			public void actionPerformed(ActionEvent ae) throws Exception{
				// The event source is this view, so its current document is the edited copy and
				// getTopProject() is the creator's original top project document.
				ProjectCreationView pcv = (ProjectCreationView) ae.getSource();
				Document thisDocument = pcv.getDocument();
				Document topProjectDocument = pcv.getTopProject();
				
				// Without a parent project the chosen beautify option is used; with a parent the
				// mode is forced to 0.
				if(thisDocument.getValue("ParentProject").isNull()){
					projectCreator.setBeautifyBeginEndDatesMode(thisDocument.getValue("ProjectCreationView_BeautifyDateOptions"));
				} else {
					projectCreator.setBeautifyBeginEndDatesMode(new Value(0,(byte)1));
				}

				// copy changes
				for(int i = 0; i < thisDocument.size(); i++){
					if(thisDocument.getValue(i).hasChanged() && !thisDocument.getName(i).equals("ParentProject") && !thisDocument.getName(i).equals("ProjectCreationView_BeautifyDateOptions")){
						projectCreator.disableActions();
						topProjectDocument.setValue(thisDocument.getName(i), thisDocument.getValue(i));
						projectCreator.enableActions();
					}
				}

				// A changed parent link is stored, and when not null a fixed set of settings from
				// External to Category is copied from the parent document, loaded with access
				// control switched off; any failure goes to ExceptionHandler and actions are
				// re-enabled either way.
				if(!thisDocument.getValue("ParentProject").equals(topProjectDocument.getValue("ParentProject"))){
					projectCreator.disableActions();
					DocumentLink parentProject = thisDocument.documentLinkValue("ParentProject");					
					topProjectDocument.setValue("ParentProject", parentProject);
					if(parentProject != null){
						try{
							parentProject.setAccessControl(false);
							Document parentDocument = application.getDocument(parentProject);							
							// copy project settings
							topProjectDocument.setValue("External", parentDocument.getValue("External"));
							topProjectDocument.setValue("Customer", parentDocument.getValue("Customer"));
							topProjectDocument.setValue("Contact", parentDocument.getValue("Contact"));
							topProjectDocument.setValue("ProjectBeginDatePlanning", parentDocument.getValue("ProjectBeginDatePlanning"));
							topProjectDocument.setValue("ProjectEndDatePlanning", parentDocument.getValue("ProjectEndDatePlanning"));
							topProjectDocument.setValue("Unit", parentDocument.getValue("Unit"));
							topProjectDocument.setValue("Priority", parentDocument.getValue("Priority"));
							topProjectDocument.setValue("Currency", parentDocument.getValue("Currency"));
							topProjectDocument.setValue("Rate", parentDocument.getValue("Rate"));
							topProjectDocument.setValue("CostCenter", parentDocument.getValue("CostCenter"));
							topProjectDocument.setValue("Category", parentDocument.getValue("Category"));						
						} catch (Exception ex) {
							ExceptionHandler.handle(ex);
						}
					}
					projectCreator.enableActions();
				}

				// "Set" comes from the Check button and "OnConfirm..." from confirmed fields; both
				// reload the contact choices for the possibly new customer and rebuild the same
				// step.
				if(ae.getActionCommand().equals("Set") || ae.getActionCommand().startsWith("OnConfirm")){
					loadContacts(topProjectDocument);
					if(thisDocument.hasValue("PartnerCustomer") && thisDocument.hasValue("PartnerContact")){
						loadPartners(topProjectDocument);
					}
					install();
				} else if(ae.getActionCommand().equals("Next")){
					// The step advances only when validation leaves no validity object or validity
					// 0 or 1; otherwise install() redraws the step, and the failure message is
					// shown through addInstallParameterData.
					topProjectDocument.validate();
					DocumentValidity validity = topProjectDocument.getValidity();
					if(
							( validity == null) || 
							( validity.getValidity() == 0 ) || 
							( validity.getValidity() == 1 ) ){
						state++;
						// formDataCompleted returns the adjustments it applied; they are sorted
						// and shown as one info dialog whose lines are joined with <br>.
						Collection warnings = projectCreator.formDataCompleted();
						warnings.sort();
						if(warnings.size() != 0){
							ItemString message = new ItemString("<br>");
							message.add(application.getCaption("ProjectCreator", "The following changes have been applied:"));
							for(int i = 0; i < warnings.size(); i++){
								message.add(warnings.get(i).stringValue());
							}
							showDialog(new ViewDialog((byte) 1, message.toString(), null));
						}
					}
					install();
				} else if(ae.getActionCommand().equals("Move")){
					// The move view is opened by install() while move is set; state is unchanged,
					// so closing it returns to this step.
					move = true;
					install();
				} else if(ae.getActionCommand().equals("Back")){
					state--;
					install();
				}
			}
		});
	}

	/**
	 * Shows the creator's validity report and five ways to continue to job assignment or straight
	 * to saving.
	 */
	protected void installOccupations(){
		int row = 1;
		
		// Row layout from here: button table at row 1, then an action image at column 0 with its
		// label at column 2 on rows 3, 5, 7, 9 and 11, and the validity message at row 13.
		addTable("ButtonTable", new Geometry(3,1,0,row++), null);
		addButton(new Geometry(1,1,0,0) , application.getCaption("ProjectCreator", "Back"), null, null, "actionEvent:Back", "ButtonTable");
		projectCreator.getJobsWithoutOccupation();

		ViewComponent nextButtonInBlueComponent2 = null;
		row++;
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 2, "" + row, 0, row, 1, 1);
		nextButtonInBlueComponent2.setImage("perform_b1_green_22.gif");
		nextButtonInBlueComponent2.setOnAction("actionEvent:Next");
		install(nextButtonInBlueComponent2);
		
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 1, "" + row + ",2", 2, row++, 1, 1);
		nextButtonInBlueComponent2.setCaption(application.getCaption("ProjectCreator", "Next Step with capacity and Preselection"));
		install(nextButtonInBlueComponent2);
		row++;
		
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 2, "" + row + ",0", 0, row, 1, 1);
		nextButtonInBlueComponent2.setImage("perform_b1_green_22.gif");
		nextButtonInBlueComponent2.setOnAction("actionEvent:Next2");
		install(nextButtonInBlueComponent2);
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 1, "" + row + ",2", 2, row++, 1, 1);
		nextButtonInBlueComponent2.setCaption(application.getCaption("ProjectCreator", "Next Step with Capacity"));
		install(nextButtonInBlueComponent2);
		row++;

          
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 2, "" + row + ",0", 0, row, 1, 1);
		nextButtonInBlueComponent2.setImage("perform_b1_green_22.gif");
		nextButtonInBlueComponent2.setOnAction("actionEvent:Next3");
		install(nextButtonInBlueComponent2);
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 1, "" + row + ",2", 2, row++, 1, 1);
		nextButtonInBlueComponent2.setCaption(application.getCaption("ProjectCreator", "Next Step without Capacity"));
		install(nextButtonInBlueComponent2);
		row++;
		
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 2, "" + row + ",0", 0, row, 1, 1);
		nextButtonInBlueComponent2.setImage("perform_b1_green_22.gif");
		nextButtonInBlueComponent2.setOnAction("actionEvent:Next4");
		install(nextButtonInBlueComponent2);
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 1, "" + row + ",2", 2, row++, 1, 1);
		nextButtonInBlueComponent2.setCaption(application.getCaption("ProjectCreator", "All Employees"));
		install(nextButtonInBlueComponent2);
		row++;

		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 2, "" + row + ",0", 0, row, 1, 1);
		nextButtonInBlueComponent2.setImage("perform_b1_green_22.gif");
		nextButtonInBlueComponent2.setOnAction("actionEvent:Finish");
		install(nextButtonInBlueComponent2);
		nextButtonInBlueComponent2 = new ViewComponent(this, (byte) 1, "" + row + ",2", 2, row++, 1, 1);
		nextButtonInBlueComponent2.setCaption(application.getCaption("ProjectCreator", "Finish without check"));
		install(nextButtonInBlueComponent2);
		row++;

		// The validity text uses newline separators, which are turned into <br> for the label.
		String validity = projectCreator.validityCheck();
		validity = StringUtils.change("\n","<br>",validity);
		ViewComponent validitiyComponent = new ViewComponent(this, (byte) 1, "message", 0, row, 1, 1);		
		validitiyComponent.setCaption(validity);
		validitiyComponent.setAutoTranslate(false);
		install(validitiyComponent);
		row++;
		
		setActionListener(new ExtendedActionListener(){

			public void actionPerformed(ActionEvent ae) throws Exception{
				ProjectCreationView pcv = (ProjectCreationView) ae.getSource();
				pcv.getDocument();

				if(ae.getActionCommand().equals("Back")){
					state--;
					install();

				}
				
				else if(ae.getActionCommand().startsWith("Next")){
					// The check is run again and only validity 0 or 1 moves to the jobs step;
					// otherwise state is unchanged and the screen is rebuilt with the new message.
					projectCreator.validityCheck();
					byte vt = projectCreator._getValidity();					
					if((vt == 0) || (vt == 1)){
							state++;
					}
					// The flags are reset and then set per command: Next sets preselect and
					// showCapacity, Next2 sets showCapacity, Next3 sets neither, and Next4 sets
					// showCapacity and allEmployees.
					showCapacity = false;
					preselect = false;
					allEmployees = false;

					if(ae.getActionCommand().equals("Next")){
						preselect = true;
						showCapacity = true;
					} else if(!ae.getActionCommand().equals("Next3")){
						showCapacity = true;
						if(ae.getActionCommand().equals("Next4")){
							allEmployees = true;
						}
					} else { 						
						if(ae.getActionCommand().equals("Next4")){
							allEmployees = true;
						}
					}
					install();
				}

				else if(ae.getActionCommand().equals("Finish")){
					// "Finish" skips the jobs step: state moves to 4 once saving is confirmed, and
					// createProject() moves it to 5, which shows the final step.
					checkJobsEmployeesOccupationsAndTimes();
				} 
				else if(ae.getActionCommand().equals("JobsOKConfirmed")){
					// The increment to 4 here plus the one in createProject leads to state 5, the
					// final step.
					state++;
					createProject(false);
				} 
				else if(ae.getActionCommand().equals("JobsOKConfirmed_GenerateEmptyProjectsAlso")){
					state++;
					createProject(true);
				} 
			}
		});
	}

	/**
	 * Lays out one row per job with employee, estimated time, split and occupation fields, paged
	 * over numbered tabs plus an "All" tab; the listener writes edits back into the JobLets.
	 */
	protected void installJobs(){
		int row = 1;
		Vector allJobItems = projectCreator.getAllJobs();
		// A new Tabs object is built on every redraw, so tabs never accumulate across redraws.
		tabs = new Tabs(new DocumentImpl(application), AllTab.NONE);

		// one tab per MAX_ELEMENTS_ON_TAB jobs
		for(int pageCount = 0; pageCount < (allJobItems.size() % MAX_ELEMENTS_ON_TAB == 0 ? allJobItems.size() / MAX_ELEMENTS_ON_TAB : allJobItems.size() / MAX_ELEMENTS_ON_TAB + 1); pageCount++){
			tabs.addTab("" + (pageCount + 1));
		}

		// "All" is added last, so its index is getTabCount() - 1, the one selected by default
		// below.
		tabs.addTab("All", application.getCaption("All"));
				
		// Capacities are planned from the current assignments before any capacity is shown or
		// preselection chooses employees.
		generateCapacities();

		Collection allJobItemsOrdered = new Collection(application);
		// Rows follow the jobs' original order, whereas the estimated-time check and the listener
		// iterate getAllJobs.
		Vector jobsVector = projectCreator.getJobsInOriginalOrder();
	
		for(int i = 0; i < jobsVector.size(); i++){
			JobLet jobLet = (JobLet) jobsVector.get(i);
			String id = jobLet.getName();

				try {
				allJobItemsOrdered.add(new Value(id));
			} catch (Exception ex) {}
		}

		// preselect the suitable employee with the lowest capacity for jobs without employees
		if(preselect){
			preselect = false;
			double probability = projectCreator.getTopProject().getDocument().doubleValue("Probability");
			for(int i = 0; i < allJobItemsOrdered.size(); i++){
				String id = allJobItemsOrdered.get(i).stringValue();
				JobLet jobLet = projectCreator.getJob(id);
				if(jobLet.getEmployees().size() == 0){
					Document job = jobLet.getDocument();
					if(job.documentLinkValue("Occupation") != null){
						try {
							CollectionDocument suitableEmployees = getSuitableEmployees(job.documentLinkValue("Occupation"));
							int employeeToUseIndex = -1;
							double employeeToUseCapacity = - 1;
							// The first suitable employee seeds the choice and only a strictly
							// lower capacity replaces it; for example capacities 40, 25, 25 pick
							// index 1.
							for(int employeeCounter = 0; employeeCounter < suitableEmployees.getDocumentCount(); employeeCounter++){
								Document employeeLetGeneric = suitableEmployees.getDocument(employeeCounter);
								double capacity = getEmployeeCapacity(employeeLetGeneric, jobLet);
								if(employeeToUseIndex == -1){ // first capacity?
									employeeToUseIndex = employeeCounter;
									employeeToUseCapacity = capacity;
								}

								if(capacity < employeeToUseCapacity){
									employeeToUseIndex = employeeCounter;
									employeeToUseCapacity = capacity;
								}
							}
								if(employeeToUseIndex != -1){
								// The chosen employee's capacity is planned with this job straight
								// away, so later jobs in the loop see the added load when they
								// compare candidates.
								jobLet.addEmployee(suitableEmployees.getDocumentLink(employeeToUseIndex));
								EmployeeCapacity capacity = getEmployeeCapacity(suitableEmployees.getDocumentLink(employeeToUseIndex));
								capacity.plan(id, job.doubleValue("EstimatedTime"), probability, job.dateTimeValue("BeginDatePlanning"), job.dateTimeValue("EndDatePlanning"));
							}
						} catch (DatastoreException ex) {
							application.log(ex);
						}
					}
				}
			}
			// Re-plans from scratch over all assignments, including the ones just added.
			generateCapacities();
		}

		{
			ViewComponent nextButtonComponent = null;
			// Every tab gets its own Back, Next Step and Set Values buttons at row 1, columns 0, 2
			// and 4.
			for(int i = 0; i < tabs.getTabCount();i++){
				
				nextButtonComponent = createViewComponent((byte) 2, "" + row, 0, row, 1, 1,tabs.getTab(i));
				nextButtonComponent.setCaption(application.getCaption("ProjectCreator", "Back"));
				nextButtonComponent.setAutoTranslate(false);
				nextButtonComponent.setOnAction("actionEvent:Back");
				
				nextButtonComponent = createViewComponent((byte) 2, "" + 2 + row , 2, row, 1, 1,tabs.getTab(i));
				nextButtonComponent.setCaption(application.getCaption("ProjectCreator", "Next Step"));
				nextButtonComponent.setAutoTranslate(false);
				nextButtonComponent.setOnAction("actionEvent:Next");
				
				nextButtonComponent = createViewComponent((byte) 2, "4," + row, 4, row, 1, 1,tabs.getTab(i));
				nextButtonComponent.setCaption(application.getCaption("ProjectCreator", "Set Values"));
				nextButtonComponent.setAutoTranslate(false);
				nextButtonComponent.setOnAction("actionEvent:Set");
			}
		}

		row++;
		// the estimated time of a job must not exceed its job time
		ItemString wrongEstimatedTime = new ItemString("<br>");
		for(int k = 0; k < allJobItems.size(); k++){
			String id = (String)allJobItems.elementAt(k);
			JobLet jobUtil = projectCreator.getJob(id);
			if(!jobUtil.isEstimatedTimePossible()){
				wrongEstimatedTime.add(application.getCaption("Error", "Error") + " " + jobUtil.getDocument().stringValue("Description") + ": " + application.getCaption("ProjectCreator", "Estimated Time exceeds Job Time of") + " " + jobUtil.getMaximumTime() + " h");
			}
		}

		// When there are errors, the text goes at row 3 on every tab spanning nine columns and the
		// row advances past it; otherwise the rows continue directly.
		if(!wrongEstimatedTime.toString().equals("")){
			row++;

			for(int i = 0; i < tabs.getTabCount();i++){
				ViewComponent errorComponent = createViewComponent((byte) 1, "" + row + ",0", 0, row, 9, 1,tabs.getTab(i));
				errorComponent.setCaption(wrongEstimatedTime.toString());
				errorComponent.setAutoTranslate(false);
			}

			row++;
			row++;
		}
		row++;

		// Each tab is selected in turn, and the tabs component and help text are created for it.
		for(int i = 0; i < tabs.getTabCount();i++){
			tabs.select(i);
			ViewComponent tabComponent = createViewComponent((byte) 6,"Tabs",0,row,15,1);
			tabComponent.setBackgroundColor(15461355);
			ViewComponent helpComponent = createViewComponent((byte) 1, "help", 0, 0, 4, 1);
			String captionHelpText = application.getCaption("ProjectCreator", "ProjectCreator HelpPage step " + (state + 1) + "/5"); 
			helpComponent.setCaption(captionHelpText);
			helpComponent.setAutoTranslate(false);
		}

		row++;
		// Column headers on every tab: Job 0, Employee 2, Time 4, SplitTimes 6, Occupation 8,
		// SubProject 10, BeginDatePlanning 12 and EndDatePlanning 14.
		for(int i = 0; i < tabs.getTabCount();i++){
			ViewComponent helpComponent = createViewComponent((byte) 1, "" + row + ",0", 0, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "Job"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",2", 2, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "Employee"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",4", 4, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "Time"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",6", 6, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "SplitTimes"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",8", 8, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "Occupation"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",10", 10, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "SubProject"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",12", 12, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "BeginDatePlanning"));
			helpComponent.setAutoTranslate(false);

			helpComponent = createViewComponent((byte) 1, "" + row + ",14", 14, row, 1, 1,tabs.getTab(i));
			helpComponent.setCaption(application.getCaption("ProjectCreator", "EndDatePlanning"));
			helpComponent.setAutoTranslate(false);

		}

		row++;
		ViewComponent jobComponent = null;
		Document config_Projectile = projectile.getCustomization("Projectile");
		// Keeps the last used row per numbered tab, so every tab starts its jobs at
		// jobStartRowNumber, while "All" keeps its own running row; for example job k = 7 lands on
		// tab "2" at jobStartRowNumber + 2 and on "All" at jobStartRowNumber + 7.
		Hashtable rowsForTabs = new Hashtable();
		int jobStartRowNumber = row;
		int jobRowNumberAllTab = row;
		for(int k = 0; k < allJobItemsOrdered.size(); k++){
			String id = allJobItemsOrdered.get(k).stringValue();
			JobLet jobUtil = projectCreator.getJob(id);

			String tabNumber = "" + (k / MAX_ELEMENTS_ON_TAB + 1);
			Integer rowForTabNumber = (Integer) rowsForTabs.get(tabNumber);
			if(rowForTabNumber == null){
				rowForTabNumber = new Integer(jobStartRowNumber);
				rowsForTabs.put(tabNumber,rowForTabNumber);
			} else {
				rowForTabNumber = new Integer (rowForTabNumber.intValue() + 1);
				rowsForTabs.put(tabNumber,rowForTabNumber);
			}
			row = rowForTabNumber.intValue();

			Document job = jobUtil.getDocument();

			boolean preselectNeeded = preselect && (jobUtil.getEmployees().size() == 0);

			// Each read-only cell is created twice with the same id, once on its numbered tab and
			// once on "All".
			jobComponent = createViewComponent((byte) 1, id + "_label", 0, row, 1, 1,tabNumber);
			jobComponent.setCaption(job.stringValue("Description"));
			jobComponent.setAutoTranslate(false);
			jobComponent = createViewComponent((byte) 1, id + "_label", 0, jobRowNumberAllTab, 1, 1,"All");
			jobComponent.setCaption(job.stringValue("Description"));
			jobComponent.setAutoTranslate(false);

			jobComponent = createViewComponent((byte) 1, id + "_project", 10, row, 1, 1,tabNumber);
			jobComponent.setCaption(jobUtil.getParentObject().getDocument().stringValue("Description"));
			jobComponent.setAutoTranslate(false);
			jobComponent = createViewComponent((byte) 1, id + "_project", 10, jobRowNumberAllTab, 1, 1,"All");
			jobComponent.setCaption(jobUtil.getParentObject().getDocument().stringValue("Description"));
			jobComponent.setAutoTranslate(false);

			jobComponent = createViewComponent((byte) 1, id + "_begin", 12, row, 1, 1,tabNumber);
			jobComponent.setCaption(jobUtil.getDocument().dateTimeValue("BeginDatePlanning").getDateString());
			jobComponent.setAutoTranslate(false);
			jobComponent = createViewComponent((byte) 1, id + "_begin", 12, jobRowNumberAllTab, 1, 1,"All");
			jobComponent.setCaption(jobUtil.getDocument().dateTimeValue("BeginDatePlanning").getDateString());
			jobComponent.setAutoTranslate(false);

			jobComponent = createViewComponent((byte) 1, id + "_end", 14, row, 1, 1,tabNumber);
			jobComponent.setCaption(jobUtil.getDocument().dateTimeValue("EndDatePlanning").getDateString());
			jobComponent.setAutoTranslate(false);
			jobComponent = createViewComponent((byte) 1, id + "_end", 14, jobRowNumberAllTab, 1, 1,"All");
			jobComponent.setCaption(jobUtil.getDocument().dateTimeValue("EndDatePlanning").getDateString());
			jobComponent.setAutoTranslate(false);

			String employeeField = id + "_employees";
			// The employee choices are filtered to employees suitable for the job's occupation; a
			// job without an occupation gets an empty list, and any exception leaves the choices
			// untouched.
			if(!allEmployees){
				// Collection needs to be filtered
				try{
					// get Occupation needed for job
					CollectionDocument suitableEmployees = getSuitableEmployees(job.documentLinkValue("Occupation"));
					DateTime dateTimeBegin = new DateTime(job.dateTimeValue("BeginDatePlanning"));
					new DateTime(job.dateTimeValue("EndDatePlanning"));
					CollectionDocument collDoc = new CollectionDocumentImpl(application,"") ;
					for(int employeeCounter = 0; employeeCounter < suitableEmployees.getDocumentCount(); employeeCounter++){
						Document employeeDoc = suitableEmployees.getDocument(employeeCounter);
						DocumentLink employeeDocLink = new DocumentLink(employeeDoc);
						String captionForCollection;
						// With capacities shown, an employee's caption reads for example "Name:
						// 40.0% (80.0 %)"; the estimated share is inserted after "| " only when
						// EmployeeCapacityCaptionWithEstimated is true, and the bracketed value is
						// the employee's maximum capacity at the job's begin date.
						if(showCapacity){
							Employee employee = projectile.createEmployee(employeeDoc);
							double capacity = getEmployeeCapacity(employeeDoc, jobUtil);
							double estimatedCapacity = getEstimatedEmployeeCapacity(employeeDoc, jobUtil);
							double freeCapacity = employee.getMaxCapacity(dateTimeBegin);                        
							captionForCollection = employee.getName() + ": " + capacity + "% ";
							if(config_Projectile != null){
								if(config_Projectile.hasValue("EmployeeCapacityCaptionWithEstimated")){
									if(config_Projectile.booleanValue("EmployeeCapacityCaptionWithEstimated")){
										captionForCollection = captionForCollection + "| " +  estimatedCapacity + "% ";
									}
								} 
							}
							captionForCollection = captionForCollection + "(" + freeCapacity + " %" + ")";									
							
							employeeDocLink.setCaption(captionForCollection);
							
						}

							collDoc.addDocumentLink(employeeDocLink);

					}
					
					//SetCollection for MLS-Fields
					Collection employeeDocLinkCollectionForMLS = application.getCollectionManager().getCollection("ProjectCreator_" + employeeField);
					employeeDocLinkCollectionForMLS.clear();					
					employeeDocLinkCollectionForMLS.add(collDoc.getCollection(), false);
				} catch (Exception ex){}
			}

			try {
				// The employee field starts with the job's current employees; both tab components
				// bind to this single document value, so an edit on a numbered tab and an edit on
				// "All" change the same data.
				document.addValue(employeeField, new Value(jobUtil.getEmployees()), false);

				if(!allEmployees){
					document.setProperty(employeeField, "Collection", new Value("ProjectCreator_" + employeeField));
				} else {
					document.setProperty(employeeField, "Query", new Value("Employees"));
					document.setProperty(employeeField, "IsSelectBox", new Value(true));
				}
				document.setProperty(employeeField, "DefaultType", new Value("DOCUMENT_LINK"));
				document.setProperty(employeeField, "AllowedDocumentType", new Value("Employee"));
				document.setProperty(employeeField, "AllowDuplicates", new Value(false));
				document.setProperty(employeeField, "ShowNew", new Value(false));            
				ViewComponent collectionComponent = null;
				collectionComponent = createViewComponent((byte) 3, employeeField, 2, row, 1, 1,tabNumber);
				collectionComponent = createViewComponent((byte) 3, employeeField, 2, jobRowNumberAllTab, 1, 1,"All");

				String timeField = id + "_time";
				// Estimated time is shown as a duration in hours and written back to the job's
				// EstimatedTime by the listener.
				document.addValue(timeField, new Value(job.getValue("EstimatedTime")), false);
				document.setProperty(timeField, "SubType", new Value("DURATION"));
				document.setProperty(timeField, "Unit", new Value("h"));
				collectionComponent = createViewComponent((byte) 3, timeField, 4, row, 1, 1,tabNumber);
				collectionComponent = createViewComponent((byte) 3, timeField, 4, jobRowNumberAllTab, 1, 1,"All");
				

				String splitField = id + "_split";
				document.addValue(splitField, new Value(jobUtil.isTimeSplit()), false);
				collectionComponent = createViewComponent((byte) 3, splitField, 6, row, 1, 1,tabNumber);
				collectionComponent = createViewComponent((byte) 3, splitField, 6, jobRowNumberAllTab, 1, 1,"All");

				String occupationField = id + "_occupation";
				// The occupation field offers the "Occupations" query, and its goto, paste and
				// remove controls are hidden.
				document.addValue(occupationField, new Value(job.getValue("Occupation")), false);
				document.setProperty(occupationField, "ShowGoto", new Value(false));
				document.setProperty(occupationField, "ShowPaste", new Value(false));                
				document.setProperty(occupationField, "ShowRemove", new Value(false));

				collectionComponent = createViewComponent((byte) 3, occupationField, 8, row, 1, 1, tabNumber);
				collectionComponent.setQuery("Occupations");

				collectionComponent = createViewComponent((byte) 3, occupationField, 8, jobRowNumberAllTab, 1, 1,"All");
				collectionComponent.setQuery("Occupations");
				

			} catch (Exception ex) {}
			row++;
			jobRowNumberAllTab++;
		}

		row=jobRowNumberAllTab;

		
		if(installJobsTab == -1){
			tabs.select(tabs.getTabCount() - 1);
		} else {
			tabs.select(installJobsTab);
		}

		setActionListener(new ExtendedActionListener(){
			public void actionPerformed(ActionEvent ae) throws Exception{
				ProjectCreationView pcv = (ProjectCreationView) ae.getSource();
				Document jobsDocument = pcv.getDocument();

				// Remembers the open tab so that a redraw after "Set" returns to it.
				installJobsTab = tabs.getSelectedTabNumber();
				
				if(ae.getActionCommand().equals("Back")){
					// Going back drops every job's employee assignments before returning to the
					// occupation step.
					Vector allJobItemsForSetting = projectCreator.getAllJobs();
					for(int i = 0; i < allJobItemsForSetting.size(); i++){
						String id = (String)allJobItemsForSetting.elementAt(i);
						JobLet jobUtil = projectCreator.getJob(id);
						jobUtil.setEmployees(new Collection(application));
					}
				state--;
				install();
				}
				
				
				// For Set and Next, each job takes the employees, split flag, estimated time and
				// occupation from its four fields.
				if(ae.getActionCommand().equals("Set") | ae.getActionCommand().equals("Next")){
					Vector allJobItemsForSetting = projectCreator.getAllJobs();
					for(int i = 0; i < allJobItemsForSetting.size(); i++){
						String id = (String)allJobItemsForSetting.elementAt(i);
						JobLet jobUtil = projectCreator.getJob(id);
						Document job = jobUtil.getDocument();

						String employeeField = id + "_employees";
						String timeField = id + "_time";
						String splitField = id + "_split";
						String occupationField = id + "_occupation";
						jobUtil.setEmployees(jobsDocument.collectionValue(employeeField));
						jobUtil.setTimeSplit(jobsDocument.booleanValue(splitField));
						job.setValue("EstimatedTime", jobsDocument.getValue(timeField));
						job.setValue("Occupation", jobsDocument.getValue(occupationField));
					}
				}

				// Set redraws, which re-plans capacities from the new assignments; Next runs the
				// completeness check, whose confirmation comes back here as JobsOKConfirmed.
				if(ae.getActionCommand().equals("Set")){
					install();
				} else if(ae.getActionCommand().equals("Next")){
					checkJobsEmployeesOccupationsAndTimes();
				} 
				else if(ae.getActionCommand().equals("JobsOKConfirmed")){
					// Here state is already 4, so the single increment in createProject reaches
					// the final step.
					createProject(false);				
				} 
				else if(ae.getActionCommand().equals("JobsOKConfirmed_GenerateEmptyProjectsAlso")){
					createProject(true);
				} 
			}
		});
	}
	
	
	
	/**
	 * Adds a tab for the named project and then, depth first, for each of its subprojects,
	 * captioned with their Description.
	 */
	private void addTabsFor(String projectName){
		ProjectLet projectLet = projectCreator.getProject(projectName);
		tabs.addTab(projectLet.name, projectLet.getDocument().stringValue("Description"));
		for(int m = 0; m < projectLet.subProjects.size(); m++){
			addTabsFor((String)projectLet.subProjects.elementAt(m));
		}
	}

	/**
	 * Opens a separate view over the wizard's current document in which the user can shift the
	 * whole project structure in time by an amount, a unit and a direction.
	 */
	protected void installMove(){
		int row = 1;
		View moveView = application.getViewManager().createView();
		moveView.setDocument(document);

		ViewComponent moveViewText = new ViewComponent(this, (byte) 1, "" + row + ",0", 0, row, 1, 1);
		moveViewText.setCaption(application.getCaption("ProjectCreator_Move","Move Structure"));
		moveViewText.setAutoTranslate(false);
		moveView.install(moveViewText);

		moveViewText = new ViewComponent(this, (byte) 1, "" + row + ",3", 3, row, 1, 1);
		moveViewText.setCaption(" " + application.getCaption("ProjectCreator_Move","into the") + " ");
		moveViewText.setAutoTranslate(false);
		moveView.install(moveViewText);

		moveViewText = new ViewComponent(this, (byte) 1, "" + row + ",5", 5, row, 1, 1);
		moveViewText.setCaption(" " + application.getCaption("ProjectCreator_Move",".") );
		moveViewText.setAutoTranslate(false);
		moveView.install(moveViewText);

		// Time, Type and Direction are added to the shared document with defaults 0, DAYS and
		// FUTURE; a failing addValue is ignored.
		String moveOffsetField = "Time";
		try{
			document.addValue(moveOffsetField, new Value( 0 ),false);
		} catch(Exception e){};
		moveViewText = new ViewComponent(this, (byte) 3, moveOffsetField, 1, row, 5, 1);
		moveView.install(moveViewText);

		String moveOffsetTypeField = "Type";
		try{
			document.addValue(moveOffsetTypeField, new Value("DAYS"),false);
		} catch(Exception e){};
		moveViewText = new ViewComponent(this, (byte) 3, moveOffsetTypeField, 2, row, 1, 1);
		moveViewText.setCollection("ProjectCreator_Move_Type");
		moveView.install(moveViewText);

		String moveOffsetPastField = "Direction";
		try{
			document.addValue(moveOffsetPastField, new Value("FUTURE"),false);
		} catch(Exception e){};
		moveViewText = new ViewComponent(this, (byte) 3, moveOffsetPastField, 4, row, 1, 1);
		moveViewText.setCollection("ProjectCreator_Move_Direction");
		moveView.install(moveViewText);

		// The unit and direction choice collections are rebuilt on each opening.
		Collection moveOffsetTypeCollection = application.getCollectionManager().getCollection("ProjectCreator_Move_Type");
		moveOffsetTypeCollection.clear();
		try{
			moveOffsetTypeCollection.add(( new Value("DAYS" )));
			moveOffsetTypeCollection.add(( new Value("WEEKS" )));
			moveOffsetTypeCollection.add(( new Value("MONTHS" )));
			moveOffsetTypeCollection.add(( new Value("YEARS" )));
		}catch(Exception e){};

		Collection moveOffsetPastCollection = application.getCollectionManager().getCollection("ProjectCreator_Move_Direction");
		moveOffsetPastCollection.clear();
		try{
			moveOffsetPastCollection.add(( new Value("FUTURE" )));
			moveOffsetPastCollection.add(( new Value("PAST" )));
		}catch(Exception e){};

		row++;
		ViewComponent moveButton = new ViewComponent(this, (byte) 2, "0" + row, 0, row, 1, 1);
		moveButton.setCaption(application.getCaption("ProjectCreator","Move"));
		moveButton.setAutoTranslate(false);
		moveButton.setOnAction("actionEvent:Move");
		moveView.install(moveButton);
		moveButton = new ViewComponent(this, (byte) 2, "1" + row, 1, row, 1, 1);
		moveButton.setCaption(application.getCaption("ProjectCreator","Abort"));
		moveButton.setAutoTranslate(false);
		moveButton.setOnAction("actionEvent:Abort");
		moveView.install(moveButton);

		moveViewText = new ViewComponent(this, (byte) 1, "help", 0, 0, 4, 1);
		moveViewText.setCaption(application.getCaption("ProjectCreator","ProjectCreator HelpPage: Move Structure"));
		moveViewText.setAutoTranslate(false);
		moveView.setProperty("Caption", new Value(application.getCaption("Application", "ProjectCreator")));
		moveView.install(moveViewText);

		try {
			// The view is shown before its listener is attached; a failure to show it is only
			// logged.
			application.showView(moveView);
		} catch (ApplicationException ex) {
			application.log(ex);
		}

		moveView.setActionListener(new ExtendedActionListener(){

			public void actionPerformed(ActionEvent ae) throws Exception{
				View thisView = (View) ae.getSource();
				Document moveDocument = thisView.getDocument();;
				if(ae.getActionCommand().equals("Move")){
					move = false;

					int offset = moveDocument.intValue("Time");
					String past = moveDocument.stringValue("Direction");
					// PAST negates the amount; for example 3 WEEKS PAST gives offsetType 3 and
					// offset -3 for moveStructure.
					if(past.equals("PAST")) offset = - offset;

					String type = moveDocument.stringValue("Type");
					// offset unit: 6 days, 3 weeks, 2 months, 1 years
					int offsetType = 6;
					if(type.equals("WEEKS")){
						offsetType = 3;
					} else if(type.equals("MONTHS")) {
						offsetType = 2;
					} else if(type.equals("YEARS")){
						offsetType = 1;
					}

					projectCreator.moveStructure(offsetType,offset);

					// Move and Abort both clear the move flag, close the move view and rebuild the
					// wizard at its unchanged state.
					application.close(thisView);
					install();
				} else if(ae.getActionCommand().equals("Abort")){
					move = false;
					application.close(thisView);
					install();
				}
			}
		});
	}

	/**
	 * Shows the save error and keeps the wizard open, or opens the new top project and marks the
	 * wizard complete.
	 */
	protected void installFinal(){
		if(failed != null){
			ViewComponent errorComponent = new ViewComponent(this, (byte) 1, "1,0", 0, 1, 1, 1);
			// The error text combines the caption with the exception message, and the exception is
			// also logged.
			errorComponent.setCaption(application.getCaption("ProjectCreator", "An Error occured while saving the Documents") + ":" + failed.getMessage());
			application.log(failed);
			errorComponent.setAutoTranslate(false);
			install(errorComponent);
		} else {

			try {
				// If the document cannot be shown, the exception goes to ExceptionHandler, and
				// complete is still set so the wizard closes.
				application.showDocument(projectCreator.getTopProject().getDocument());
			} catch (ApplicationException ex) {
				ExceptionHandler.handle(ex);
			}                
			complete = true;
		}
	}

	/**
	 * Builds projectCreator from the selected source and returns true once setupComplete has run;
	 * on failure it steps state back, reports the error and returns false.
	 */
	protected boolean load(){
		switch(creator){
		case TEMPLATE: try{
			Datastore targetDs = application.getCurrentDatastore();
			Collection employeeTranslationTable = null;
			// The employee translation table is optional and passed as null when absent; the
			// occupation table is always read.
			if(importDefinition.hasValue("EmployeeTranslationTable")){
				employeeTranslationTable = importDefinition.collectionValue("EmployeeTranslationTable");                    
			}
			// The template's full path is templateDirectory + templateFilename, which is why the
			// directory keeps a trailing separator.
			projectCreator = new ProjectTemplatesCreator(application, targetDs, importDefinition.collectionValue("OccupationTranslationTable"), employeeTranslationTable, templateDirectory + templateFilename);
		} catch(Exception ex){
			application.log(ex);
			state--;
			showDialog(new ViewDialog((byte) 2, application.getCaption("ProjectCreator", "error import importing file:") + ex.getMessage(),null));
			return false;
		}
		break;
		case MS_PROJECT: try{
			MSProject project = new MSProject(application);
			Datastore targetDs = application.getCurrentDatastore();
			Collection employeeTranslationTable = null;
			if(importDefinition.hasValue("EmployeeTranslationTable")){
				employeeTranslationTable = importDefinition.collectionValue("EmployeeTranslationTable");                    
			}
			// For MS Project, an empty creator is made first, and the parsed CSV records are then
			// filled into it by the msproject module.
			projectCreator = new ProjectCreator(application, targetDs, importDefinition.collectionValue("OccupationTranslationTable"), employeeTranslationTable );
			Records data = project.getFormat().parse(uploadedFile);
			de.norvovex.modules.msproject.ProjectCreator creator = new de.norvovex.modules.msproject.ProjectCreator(project);
			creator.fill( projectCreator, data);
		} catch(ParseException ex) {
			state--;
			application.getCurrentView().showError(application.getCaption("ProjectCreator","error import importing file") + ": " + ex.getMessage());
			return false;
		} catch(Exception ex){
			state--;
			application.log(ex);
			application.getCurrentView().showError(application.getCaption("ProjectCreator", "error import importing file") + ": " + ex.getMessage(), null);
			return false;
		}
		break;
		default: state--;
		showDialog(new ViewDialog((byte) 2, application.getCaption("ProjectCreator", "importer not implemented yet"),null));
		break;
		}
		// Runs once the creator has been filled, before any later step reads from it.
		projectCreator.setupComplete();
		return true;
	}

	/**
	 * Returns null when the creator has no top project.
	 */
	protected Document getTopProject(){
		ProjectLet topProject = projectCreator.getTopProject();
		if(topProject == null){
			return null;
		} else {
			return topProject.getDocument();
		}
	}

	/**
	 * Places the parameter step's buttons, beautify option, optional Move button and validity
	 * message, and returns the first free row for the form fields.
	 */
	protected int addInstallParameterData(ProjectCreator.Validity validity){
		int row = 1;
		addTable("ButtonTable", new Geometry(3,1,0,row++), null);
		addButton(new Geometry(1,1,0,0) , application.getCaption("ProjectCreator", "Back"), null, null, "actionEvent:Back", "ButtonTable");
		addButton(new Geometry(1,1,2,0) , application.getCaption("ProjectCreator", "Next Step"), null, null, "actionEvent:Next", "ButtonTable");
		// The Check button raises "Set", which the parameter listener treats like a confirmation.
		addButton(new Geometry(1,1,4,0) ,application.getCaption("ProjectCreator", "Check"), null, null, "actionEvent:Set", "ButtonTable");

		// options for beautifying the begin and end dates
		Collection beautifyDateOptions = application.getCollectionManager().getCollection("ProjectCreation_BeautifyDateOptions");
		// The beautify options 0 to 4 are rebuilt on every call in the shared collection
		// "ProjectCreation_BeautifyDateOptions".
		beautifyDateOptions.clear();
		beautifyDateOptions.add(new Value(0, (byte) 1));
		beautifyDateOptions.add(new Value(1, (byte) 1));
		beautifyDateOptions.add(new Value(2, (byte) 1));
		beautifyDateOptions.add(new Value(3, (byte) 1));
		beautifyDateOptions.add(new Value(4, (byte) 1));
		try{
			document.addValue("ProjectCreationView_BeautifyDateOptions",new Value(projectCreator.getBeautifyBeginEndDatesMode(), (byte) 1),false);
			document.setProperty("ProjectCreationView_BeautifyDateOptions", "Collection", new Value("ProjectCreation_BeautifyDateOptions"));
			document.setProperty("ProjectCreationView_BeautifyDateOptions", "CaptionsCategory", new Value("ProjectCreation_BeautifyDateOptions"));
		} catch(DuplicateValueException ex){}                        
		addField(new Geometry(3,1,0,3), "ProjectCreationView_BeautifyDateOptions", "ButtonTable");

		ViewComponent movePlanText = null;
		// Returned row example: starting at 2 after the button table, the Move button takes row 2
		// and a validity message row 3, so the method returns 4; without either it returns 2.
		if(showMoveButton){
			movePlanText = new ViewComponent(this, (byte) 2, ""+ row + ",2", 2, row, 1, 1);
			movePlanText.setCaption(application.getCaption("ProjectCreator", "Move"));
			movePlanText.setAutoTranslate(false);
			movePlanText.setOnAction("actionEvent:Move");
			install(movePlanText);
			row++;
		}

		if(validity.validity != 0){
			movePlanText = new ViewComponent(this, (byte) 1, "" + row, 0, row, 3, 1);
			movePlanText.setCaption(validity.message);
			install(movePlanText);
			row++;
		}
		return row;
	}

	/**
	 * Fills "ProjectCreator_Contacts" with the customer's unblocked contacts sorted by caption,
	 * and resets Contact when the current choice is not among them.
	 */
	public void loadContacts(Document projectTemplateDocument){
		// set all contacts to be displayed according to the project template
		Document customer = null;
		String collectionName = "ProjectCreator_Contacts";
		Application app = projectTemplateDocument.getApplication();
		try{
			// A datastore error goes to ExceptionHandler, and a missing access right is ignored;
			// both leave customer null.
			DocumentLink customerLink = projectTemplateDocument.getValue("Customer").documentLinkValue();
			if(customerLink != null){
				customer = app.getDocument(customerLink);
			}
		} catch (DatastoreException ex){
			ExceptionHandler.handle(ex);
		} catch (AccessException ex){}

		// Without a customer, the cleared "Empty" collection is registered under the contacts
		// name, so no contact can be chosen.
		if(customer == null) {
			CollectionManager cm = app.getCollectionManager();
			Collection collection = cm.getCollection("Empty");
			collection.clear();
			app.getCollectionManager().setCollection(collectionName,collection);	
			projectTemplateDocument.setValue("Contact",new Value((byte) 8));
		} else {
			// A new Collection built from the customer's Contacts is filtered, so removals act on
			// that collection rather than directly on the customer's value.
			Collection contacts = new Collection(customer.getValue("Contacts").collectionValue());
			for(int i = 0; i < contacts.size(); i++){
				Value value_i = contacts.get(i);
				DocumentLink contact_i = value_i.documentLinkValue();
				// Contacts are loaded with access control off; a contact that still cannot be
				// loaded stays in the list, because doc_i remains null.
				contact_i.setAccessControl(false);
				Document doc_i = null;
				try {
					doc_i = app.getDocument(contact_i);
					value_i.setValue(contact_i);
				} catch (DatastoreException ex) {
					app.log(ex);
				} catch (AccessException ex) {
					app.log(ex);
				}

				// remove contacts marked as blocked
				if(  (doc_i != null) && (doc_i.hasValue("Blocked")) && (doc_i.booleanValue("Blocked")) ){
					// After a removal the index steps back so that the element moved into this
					// slot is checked too.
					contacts.remove(i);
					i--;
				}
			}
			// update collection
			Collection contacts_sorted = new Collection();
			// Sorting goes through a TreeMap keyed by caption, so contacts sharing a caption
			// collapse into the one put last.
			TreeMap treemap = new TreeMap();
			for(int k = 0; k < contacts.size(); k++){
				Value contactValue = contacts.get(k);
				DocumentLink contact_k = contactValue.documentLinkValue();
				String caption = app.getCaption(contact_k);
				treemap.put(caption, contactValue);
			}

			for( Iterator i = treemap.keySet().iterator() ; i.hasNext() ; ) {
                String str = (String) i.next() ;
                // get what corresponds                
                Value contactValue = (Value)treemap.get(str) ;
                contacts_sorted.add(contactValue);
            }

			app.getCollectionManager().setCollection(collectionName, contacts_sorted);
			// The check runs against the filtered list, so a blocked or foreign contact is reset
			// while a valid choice is kept.
			if(!contacts.contains(projectTemplateDocument.getValue("Contact"))){
				projectTemplateDocument.setValue("Contact",new Value((byte) 8));
			}
		}
	}
	
	
	/**
	 * Same procedure as loadContacts, applied to PartnerCustomer and PartnerContact with the
	 * collections "ProjectCreator_PartnerContacts" and "EmptyPartner".
	 */
	public void loadPartners(Document projectTemplateDocument){
		// set all partner contacts to be displayed according to the project template
		Document partner = null;
		String collectionName = "ProjectCreator_PartnerContacts";
		Application app = projectTemplateDocument.getApplication();
		try{
			DocumentLink partnerLink = projectTemplateDocument.getValue("PartnerCustomer").documentLinkValue();
			if(partnerLink != null){
				partner = app.getDocument(partnerLink);
			}
		} catch (DatastoreException ex){
			ExceptionHandler.handle(ex);
		} catch (AccessException ex){}

		if(partner == null) {
			CollectionManager cm = app.getCollectionManager();
			Collection collection = cm.getCollection("EmptyPartner");
			collection.clear();
			app.getCollectionManager().setCollection(collectionName,collection);	
			projectTemplateDocument.setValue("PartnerContact",new Value((byte) 8));
		} else {
			Collection contacts = new Collection(partner.getValue("Contacts").collectionValue());
			for(int i = 0; i < contacts.size(); i++){
				Value value_i = contacts.get(i);
				DocumentLink contact_i = value_i.documentLinkValue();
				contact_i.setAccessControl(false);
				Document doc_i = null;
				try {
					doc_i = app.getDocument(contact_i);
					value_i.setValue(contact_i);
				} catch (DatastoreException ex) {
					app.log(ex);
				} catch (AccessException ex) {
					app.log(ex);
				}

				// remove contacts marked as blocked
				if(  (doc_i != null) && (doc_i.hasValue("Blocked")) && (doc_i.booleanValue("Blocked")) ){
					contacts.remove(i);
					i--;
				}
			}
			// update collection
			Collection contacts_sorted = new Collection();
			TreeMap treemap = new TreeMap();
			for(int k = 0; k < contacts.size(); k++){
				Value contactValue = contacts.get(k);
				DocumentLink contact_k = contactValue.documentLinkValue();
				String caption = app.getCaption(contact_k);
				treemap.put(caption, contactValue);
			}

			for( Iterator i = treemap.keySet().iterator() ; i.hasNext() ; ) {
                String str = (String) i.next() ;
                // get what corresponds                
                Value contactValue = (Value)treemap.get(str) ;
                contacts_sorted.add(contactValue);
            }

			app.getCollectionManager().setCollection(collectionName, contacts_sorted);
			if(!contacts.contains(projectTemplateDocument.getValue("PartnerContact"))){
				projectTemplateDocument.setValue("PartnerContact",new Value((byte) 8));
			}
		}
	}


	/**
	 * Recomputes every cached capacity from the current assignments: planned amounts are cleared,
	 * then each job's time is planned for each of its employees over the job's dates, weighted by
	 * the top project's Probability.
	 */
	public void generateCapacities(){
		// clear all 
		clearCapacities();

		// fill employeeCapacities
		Vector allJobs = projectCreator.getAllJobs();
		double probability = projectCreator.getTopProject().getDocument().doubleValue("Probability");
		for(int i = 0; i < allJobs.size(); i++){
			String id = (String)allJobs.elementAt(i);
			JobLet job = projectCreator.getJob(id);
			Collection employees = job.getEmployees();
			Document jobDoc = job.getDocument();
			double requiredTime = jobDoc.doubleValue("EstimatedTime");
			// A split job divides its time among its employees, for example 30 h over 3 employees
			// plans 10 h each, while an unsplit job plans 30 h for each; with no employees the
			// inner loop does not run.
			if(job.isTimeSplit()) requiredTime = requiredTime / (double) employees.size();
			for(int k = 0; k < employees.size(); k++){
				DocumentLink employeeLet = employees.get(k).documentLinkValue();
				EmployeeCapacity capacity = getEmployeeCapacity(employeeLet);
				capacity.plan(id, requiredTime, probability, jobDoc.dateTimeValue("BeginDatePlanning"), jobDoc.dateTimeValue("EndDatePlanning"));
			}
		}
	}

	/**
	 * Only the planned amounts are cleared; the cached capacity objects are kept.
	 */
	protected void clearCapacities(){
		Enumeration keys = employeeCapacities.keys();
		while(keys.hasMoreElements()){
			Object key = keys.nextElement();
			EmployeeCapacity capacity = (EmployeeCapacity) employeeCapacities.get(key);
			capacity.clearPlanned();
		}
	}

	/**
	 * Capacity of the employee over the job's planning dates, passing the job's name to
	 * getCapacity.
	 */
	protected double getEmployeeCapacity(Document employeeDoc, JobLet job){
		return getEmployeeCapacity(new DocumentLink(employeeDoc)).getCapacity(job.getDocument().dateTimeValue("BeginDatePlanning"), job.getDocument().dateTimeValue("EndDatePlanning"), false, null, job.getName());
	}

	protected double getEstimatedEmployeeCapacity(Document employeeDoc, JobLet job){
		return getEmployeeCapacity(new DocumentLink(employeeDoc)).getEstimatedCapacity(job.getDocument().dateTimeValue("BeginDatePlanning"), job.getDocument().dateTimeValue("EndDatePlanning"), false, null, job.getName());
	}

	/**
	 * On a cache miss the employee is loaded with access control off through a copy of the link,
	 * and the new capacity is stored under that copy; a failed load is logged and the null
	 * document goes to createEmployee.
	 */
	protected EmployeeCapacity getEmployeeCapacity(DocumentLink employeeDocLink){
		EmployeeCapacity capacity = (EmployeeCapacity) employeeCapacities.get(employeeDocLink);
		if(capacity == null){
			employeeDocLink = new DocumentLink(employeeDocLink);
			employeeDocLink.setAccessControl(false);
			Document employeeDoc = null;
			try {
				employeeDoc = application.getDocument(employeeDocLink);
			} catch (Exception ex) {
				application.log(ex);
			}            
			
			capacity = projectile.createEmployee(employeeDoc).getCapacity();
			employeeCapacities.put(employeeDocLink, capacity);
		}
		return capacity;
	}

	/**
	 * A null occupation yields a new empty list that is not cached; any other occupation is looked
	 * up once through Job.getSuitableEmployees and then served from the map.
	 */
	protected CollectionDocument getSuitableEmployees(DocumentLink occupation) throws DatastoreException{
		if(occupation == null){
			return new CollectionDocumentImpl(application, "");
		} else {
			CollectionDocument suitableEmployees = (CollectionDocument) occupationEmployeeMap.get(occupation);
			if(suitableEmployees == null){
				suitableEmployees = Job.getSuitableEmployees(application, occupation);
				occupationEmployeeMap.put(occupation, suitableEmployees);
			}
			return suitableEmployees;
		}
	}

	/**
	 * Reopens a wizard with an existing creator; the constructor first builds step 0, then the
	 * fields are overwritten and the view is rebuilt and shown.
	 */
	public static void continueProjectCreation(Application application, ProjectCreator creator, int state, byte creatorType, boolean showMoveButton){
		ProjectCreationView pcv = new ProjectCreationView(application);
		pcv.creator = creatorType;
		pcv.projectCreator = creator;
		// States below 2 or above 5 restart at the parameter step, since a creator already exists;
		// for example 1 or 7 become 2.
		if(state < 2 || state > 5){
			pcv.state = 2;
		} else {
			pcv.state = state;
		}
		pcv.showMoveButton = showMoveButton;
		pcv.install();

		try {
			application.showView(pcv);
		} catch (ApplicationException ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/**
	 * An option is enabled when the action "ProjectCreation_" + option is enabled; for example
	 * "Template" checks "ProjectCreation_Template".
	 */
	private boolean isEnabled(String option){
		String actionName = "ProjectCreation_" + option;
		return application.getActionManager().getAction(actionName).getEnabled();
	}

	/**
	 * Checks all jobs for missing employees, a missing occupation or an impossible estimated time,
	 * and asks for confirmation when any is found, or confirms directly when none is.
	 */
	private void checkJobsEmployeesOccupationsAndTimes(){
		List missingEmployees = new ArrayList();
		List missingOccupation = new ArrayList();
		List wrongEstimatedTime = new ArrayList();
		// check if every job has at least one employee and one occupation and if estimated time is possible
		List allJobs = projectCreator.getAllJobs();
		for(int i = 0; i < allJobs.size(); i++){
			String id = (String) allJobs.get(i);
			JobLet job = projectCreator.getJob(id);
			if(job.getEmployees().size() == 0){
				// Each problem line reads "id: Description", with the maximum job time appended
				// for time problems.
				missingEmployees.add(id + ": " + job.getDocument().stringValue("Description"));
			}
			if(job.getDocument().getValue("Occupation").isNull()){
				missingOccupation.add(id + ": " + job.getDocument().stringValue("Description"));
			}
			if(!job.isEstimatedTimePossible()){
				wrongEstimatedTime.add(id + ": " + job.getDocument().stringValue("Description") + " - " + application.getCaption("ProjectCreator","Estimated Time exceeds Job Time of") + " " + job.getMaximumTime() + " h");
			}
		}

		// A structure with no jobs also gets the dialog, although its message is then empty.
		if(missingEmployees.size() + missingOccupation.size() + wrongEstimatedTime.size() > 0 ||
				allJobs.size() < 1){ // a structure without jobs also needs confirmation

			String[] actions = null;
			String[] captions = null;
			// When some projects have no jobs, a second choice also creates those empty projects;
			// in every case the last button has no action and leaves the user in the current step.
			if (projectCreator.hasProjectsWithoutJobs()) {
				actions = new String[3];
				actions[0] = "actionEvent:JobsOKConfirmed"; 
				actions[1] = "actionEvent:JobsOKConfirmed_GenerateEmptyProjectsAlso";
				actions[2] = null;
                   
				captions = new String[3];
				captions[0] = application.getCaption("ProjectTemplate", "Projekt erzeugen");
				captions[1] = application.getCaption("ProjectTemplate", "Projekt erzeugen (komplette Struktur)");
				captions[2] = application.getCaption("ProjectTemplate", "Zuweisung fortsetzen");
			} else {
				actions = new String[2];
				actions[0] = "actionEvent:JobsOKConfirmed"; 
				actions[1] = null;
               
                captions = new String[2];
				captions[0] = application.getCaption("ProjectTemplate", "Projekt erzeugen");
				captions[1] = application.getCaption("ProjectTemplate", "Zuweisung fortsetzen");
			}

			// compose message
			String msgYesNo = "";
			if(missingEmployees.size() > 0){
				msgYesNo += application.getCaption("ProjectTemplate", "Nicht allen Arbeitspaketen sind Mitarbeiter zugewiesen.") + "\n" + 
					application.getCaption("ProjectTemplate", "Folgende Arbeitspakete werden nicht erzeugt:") + "\n" + 
				 	CollectionUtils.toString(missingEmployees, "\n") + 
				 	"\n\n";
			}
			if(missingOccupation.size() > 0){
				msgYesNo += application.getCaption("ProjectTemplate", "Nicht allen Arbeitspaketen sind T\u00e4tigkeiten zugewiesen.") + "\n" + 
					application.getCaption("ProjectTemplate", "Folgende Arbeitspakete werden nicht erzeugt:") + "\n" + 
		 			CollectionUtils.toString(missingOccupation, "\n") + 
 					"\n\n";
			}
			if(wrongEstimatedTime.size() > 0){
				msgYesNo += application.getCaption("ProjectTemplate", "Arbeitspakete, bei denen die Soll-Zeit nicht m\u00f6glich ist.") + "\n" + 
					application.getCaption("ProjectTemplate", "Folgende Arbeitspakete werden nicht erzeugt:") + "\n" + 
	 				CollectionUtils.toString(wrongEstimatedTime, "\n") + 
 					"\n\n";
			}
			showDialog(new ViewDialog((byte) 4, msgYesNo, null, actions, captions));
		} else { 
			try {
				// Without problems the confirmation is raised programmatically, so the current
				// step's listener handles "JobsOKConfirmed" exactly as if it had been clicked.
				application.performViewAction(this, "actionEvent:JobsOKConfirmed");
			} catch (Exception ex) {
				application.show(ex);
			}
		}
	}
	
	/**
	 * Saves the structure; a failure is logged and kept in failed rather than thrown, and the
	 * state still advances, so installFinal decides between showing the error and opening the
	 * project.
	 */
	private void createProject(boolean createEmptyProjects){
		try {
			projectCreator.setCreateEmptyProjects(createEmptyProjects);
			projectCreator.save();
		} catch (Exception ex) {
			application.log(ex);
			failed = ex;
		}
		state++;
		install();
	}
}
