/*
 * A step-by-step wizard view that builds a new project from a stored template, from an uploaded MS
 * Project CSV export, or by handing off to a blank "Project" document. The int field state chooses
 * the step. install() clears the view and its document and calls one step builder. That builder
 * lays out components and registers an action listener, which changes state and calls install()
 * again. load() turns the chosen source into a ProjectCreator. That creator holds the top project
 * and its jobs, and the later steps edit it: project parameters, the employee allocation mode, and
 * per-job employee assignment with capacity figures. createProject() saves it, and installFinal()
 * opens the result or reports the error. Two maps, filled on demand and kept for the view's
 * lifetime, cache employee capacities and the suitable employees per occupation.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.DocumentBasedTabs;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.SimpleUploadDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.FieldComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.LocalizeableComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.modules.msproject.MSProject;
import de.norvovex.modules.msproject.Records;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectCreation.access.ImportOptionAccess;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.ProjectTemplate;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The configuration View of the {@link ProjectCreationView}
 * 
 */
public class ProjectCreationView extends BasicView
{

    /**
     * The project structure being built. It is null until load() succeeds or
     * continueProjectCreation supplies one. Every step from the parameter step on reads it without
     * a null check, so those steps must only be reached after one of those two.
     */
    protected ProjectCreator projectCreator;
    /**
     * Set in the parameter step to the top project document just before the creator's top project
     * is rebound to a chosen parent project. "Set", "OnConfirm…" and "Back" from the occupations
     * step use it to put that document back.
     */
    protected Document originalDocument = null;

    // States
    protected int state;                        // actual state
    /**
     * Passed as the creator to the public constructor, it makes the wizard start at the choice
     * step. The constructor does not store it in the creator field.
     */
    public static final byte UNDEFINED = -1;    // no information was given, so
    // every creator will be enabled

    public static final byte TEMPLATE = 0;      // importer information

    /**
     * Used both as a creator code and as the state number of the file-selection step. TEMPLATE
     * likewise doubles as state 0, the choice step.
     */
    public static final byte MS_PROJECT = 1;

    /**
     * Number of job rows on each numbered tab of the jobs step. For example, 12 jobs give tabs
     * "1", "2" and "3" holding 5, 5 and 2 rows, plus the "All" tab that lists all 12.
     */
    public final static int MAX_ELEMENTS_ON_TAB = 5;

    /**
     * Captions for the choice buttons. They are localized against the application by
     * toString(application) when the buttons are built, and automatic translation is then switched
     * off.
     */
    public static final LocalizedString CAPTION_TEMPLATE =
        new LocalizedString( "ProjectCreator", "Template" );
    public static final LocalizedString CAPTION_MSPROJECT =
        new LocalizedString( "ProjectCreator", "MSProject" );

    public static final String ICON_TEMPLATE = "projecttemplate";
    public static final String ICON_MSPROJECT = "importproject";

    /**
     * Chooses the branch taken by installFileSelect and load(). The choice-step listener, the byte
     * constructor and continueProjectCreation set it.
     */
    protected byte creator = TEMPLATE;          // initial creator value if no
    // information was given

    protected String templateFilename;
    /**
     * Looked up once in the constructor. Its "Projectile" customization supplies the
     * ShowProjectTemplateTopProjects flag for the parameter step and the
     * EmployeeCapacityCaptionWithEstimated flag for the jobs step.
     */
    protected Projectile projectile;
    /**
     * The occupations step's Next buttons set these three flags and installJobs reads them.
     * installJobs resets preselect after acting on it, so automatic assignment runs only on the
     * first build of the jobs step, not on each "Set".
     */
    protected boolean allEmployees = false;
    protected boolean preselect = false;
    protected boolean showCapacity = false;
    protected boolean employeeCollectionsCreated = false;

    /**
     * Set only by installFinal after the project was shown. When it is true, install() closes this
     * view instead of redisplaying it.
     */
    protected boolean complete = false;

    /**
     * While true, install() shows the separate move dialog and leaves the current step's
     * components and document as they are. The move dialog's Move and Abort buttons reset it.
     */
    protected boolean move = false;
    /**
     * Decides whether addInstallParameterData adds a Move button to the parameter step. It is true
     * for the MS Project creator and false for templates.
     */
    protected boolean showMoveButton = false;
    /**
     * Cache of capacity objects keyed by employee link. Entries are created on first use and kept
     * across installs. generateCapacities only clears their planned hours before planning again.
     */
    protected Map<DocumentLink, Employee.EmployeeCapacity> employeeCapacities =
        new HashMap<DocumentLink, Employee.EmployeeCapacity>();
    /**
     * Cache of suitable-employee collections keyed by occupation link. It saves repeating the
     * lookup each time the jobs step is rebuilt.
     */
    protected Map<DocumentLink, CollectionDocument> occupationEmployeeMap =
        new HashMap<DocumentLink, CollectionDocument>();

    /**
     * The CSV picked in the upload dialog, located inside a fresh temporary directory. load()
     * parses it for the MS Project creator, and uploadMsProject resets it to null before each new
     * dialog.
     */
    private File uploadedFile;
    /**
     * Exception from the last save, if any. installFinal shows its message and logs it instead of
     * opening the project.
     */
    protected Exception failed;
    /**
     * Tab index recorded at the start of every jobs-step action, so that rebuilding the step
     * reselects the tab the user was on. While it is still -1, the last tab ("All") is selected.
     */
    private int installJobsTab = -1;
    /**
     * Supplies the import options for the choice step, the template directory check, and the
     * occupation and employee translation tables passed to each creator.
     */
    private ProjectCreationConfig projectCreationConfig;

    /**
     * Registered as the listener of the file-selection step. There the upload button and the
     * template field fire "UploadMsProject" and "OnConfirmTemplateSelection", which match the
     * public methods uploadMsProject(ActionEvent, View) and onConfirmTemplateSelection.
     */
    private ActionListenerHelper actionListenerHelper =
        new ActionListenerHelper( this );


    /**
     * The wizard with the application's project creation configuration, starting at the choice.
     */
    public ProjectCreationView( Application p_application )
        throws NullPointerException
    {
        // Takes the configuration registered in the application and continues through the
        // two-argument constructor, so the wizard opens at the choice step.
        this( p_application,
            (ProjectCreationConfig) p_application.getComponentOfType( ProjectCreationConfig.class ) );
    }


    /**
     * Like the one-argument constructor, but with an explicitly given configuration. It delegates
     * with UNDEFINED.
     */
    public ProjectCreationView(
        Application p_application,
        ProjectCreationConfig projectCreationConfig )
        throws NullPointerException
    {
        this( p_application, projectCreationConfig, UNDEFINED );
    }


    /**
     * @param p_application
     * @param projectCreationConfig
     * @param creator
     * @throws NullPointerException
     */
    public ProjectCreationView(
        Application p_application,
        ProjectCreationConfig projectCreationConfig,
        byte creator )
        throws NullPointerException
    {
        // Builds the bare view without a ProjectCreator; load() creates one later. With UNDEFINED
        // the wizard starts at choice step 0. Any other creator skips the choice and starts at
        // state 1, the file-selection step. For example, passing TEMPLATE sets state 1 and keeps
        // showMoveButton false, so installFileSelect offers the template list.
        this( p_application, projectCreationConfig, (ProjectCreator) null );
        if ( creator == UNDEFINED ) {
            state = TEMPLATE;
        }
        else {
            state = MS_PROJECT;
            this.creator = creator;
            showMoveButton = creator != TEMPLATE;
            // The view is shown before its first step is installed. A failure to show is ignored,
            // and install() still runs.
            try {
                p_application.show( this );
            }
            catch ( ApplicationException ex ) {
            }
        }
        // Builds the step chosen above. For UNDEFINED the choice step may itself jump ahead when
        // only one option is enabled.
        install();
    }


    /**
     * Builds the wizard, for an existing creator or none, without installing any step.
     */
    private ProjectCreationView(
        Application p_application,
        ProjectCreationConfig projectCreationConfig,
        ProjectCreator projectCreator )
    {
        // Every constructor path ends here. projectCreator stays null unless
        // continueProjectCreation supplies one; the public constructors pass null.
        super( p_application );
        this.projectCreationConfig = projectCreationConfig;
        this.projectCreator = projectCreator;

        projectile =
            (Projectile) p_application
                .getComponentOfType( Projectile.class );

        // The caption and icon are fixed for all steps. Only the help label changes from step to
        // step.
        setCaption( application.getCaption( "Application", "ProjectCreator" ) );
        setIcon( "magicwand" );
    }


    /**
     * installiert die Teile des Dialogs. Je nach State verschieden.
     * 
     */
    protected void install() {
        // In move mode the step's components and document values are left untouched, because the
        // move dialog is a separate view working on this view's document. The close-or-redisplay
        // check below still runs.
        if ( move ) {
            installMove();
        }
        else {
            // Dropping the template, every component and every document value gives each step an
            // empty form. Steps then add fields under the same names again through addValue on
            // each rebuild.
            getDocument( true ).setTemplate( null );
            clear();
            while ( document.size() > 0 ) {
                document.removeValue( 0 );
            }
            // Steps by state: 0 choice, 1 file or template selection, 2 project parameters, 3
            // allocation mode, 4 job assignment, 5 result. Any other value installs only the help
            // label below.
            switch ( state ) {
                case TEMPLATE:
                    installSelect();
                    break;

                case MS_PROJECT:
                    installFileSelect();
                    break;

                case 2:
                    installParameter();
                    break;

                case 3:
                    installOccupations();
                    break;

                case 4:
                    installJobs();
                    break;

                case 5:
                    installFinal();
                    break;

                default:
                    break;
            }
            // The help label sits in row 0 and spans 4 columns. Its caption key is built from the
            // step number, so state 2 looks up "ProjectCreator HelpPage step 3/5".
            ViewComponent component =
                createViewComponent( (byte) 1, "help", 0, 0,
                    4, 1 );
            ((LabelComponent) component).setCaption( application.getCaption(
                "ProjectCreator", "ProjectCreator HelpPage step "
                    + (state + 1) + "/5" ) );
            ((LocalizeableComponent) component).setAutoTranslate( false );
            install( component );
        }
        // After installFinal succeeds, complete is set and this same call closes the wizard. In
        // every other case the freshly built step is redisplayed.
        if ( complete ) {
            application.close( this );
        }
        else {
            redisplay();
        }
    }


    /**
     * Installiert Auswahlfeld - Template oder Importer?
     * 
     */
    protected void installSelect() {
        // The options come from the configuration in order, and each must pass the access check in
        // isEnabled to appear.
        ValueList importOptions = projectCreationConfig.getImportOptions();

        // Calculate the number of options enabled.
        int enabledOptions = 0;
        // A first pass counts the enabled options, so that a single enabled option can skip the
        // choice screen entirely.
        for ( int i = 0; i < importOptions.size(); i++ ) {
            String option = importOptions.get( i ).stringValue();
            if ( isEnabled( option ) ) {
                enabledOptions++;
            }
        }

        // Now create the UI components for all enabled options and skip if only
        // one option is enabled.
        for ( int i = 0; i < importOptions.size(); i++ ) {
            // Each enabled option gets a button in column 0, row 2 + 2·i, where i is its index in
            // the configured list. Disabled options therefore leave gaps. For example, enabled
            // options at indexes 0 and 2 land in rows 2 and 6.
            String option = importOptions.get( i ).stringValue();
            if ( isEnabled( option ) ) {
                // When this is the only enabled option, state moves to 1 and install() recurses at
                // once into the template list. The return stops the loop, so no buttons are added.
                // The outer install() call then continues with its help label and redisplay.
                if ( option.equals( "Template" ) ) {
                    if ( enabledOptions == 1 ) {
                        // Skip if only template option is enabled.
                        state++;
                        creator = TEMPLATE;
                        showMoveButton = false;
                        install();
                        return;
                    }
                    // Show choice, if multiple choices are available.
                    ViewComponent component =
                        createViewComponent( (byte) 2, new Value(
                            i ).stringValue(), 0, 2 + 2 * i, 1, 1 );
                    ((LabelComponent) component).setCaption( CAPTION_TEMPLATE
                        .toString( application ) );
                    ((LocalizeableComponent) component).setAutoTranslate( false );
                    ((ButtonComponent) component )
                        .setOnAction( "actionEvent:Select Template" );
                    ((LabelComponent) component )
                        .setImage( "projecttemplate_b1_lightgray_32.gif" );
                    install( component );
                }
                else if ( option.equals( "MSProject" ) ) {
                    // The single-option shortcut for MS Project jumps straight to the upload step,
                    // and it also enables the Move button for the later parameter step.
                    if ( enabledOptions == 1 ) {
                        // Skip if only Microsoft Project option is enabled.
                        state++;
                        creator = MS_PROJECT;
                        showMoveButton = true;
                        install();
                        return;
                    }
                    // Show choice, if multiple choices are available.
                    ViewComponent component =
                        createViewComponent( (byte) 2, new Value(
                            i ).stringValue(), 0, 2 + 2 * i, 1, 1 );
                    ((LabelComponent) component )
                        .setCaption( CAPTION_MSPROJECT
                            .toString( application ) );
                    ((LocalizeableComponent) component ).setAutoTranslate( false );
                    ((ButtonComponent) component )
                        .setOnAction( "actionEvent:Select MSProject Importer" );
                    ((LabelComponent) component ).setImage( "importproject_b1_lightgray_32.gif" );
                    install( component );
                }
                else if ( option.equals( "Manual" ) ) {
                    // The only option is to create a project by hand. The wizard opens a new
                    // "Project" document and closes itself without installing a further step. If
                    // that fails, it shows an error dialog on this view and logs the exception.
                    if ( enabledOptions == 1 ) {
                        // Skip if only option is to create a project manually.
                        state++;
                        try {
                            application.showDocument( application
                                .createDocument( "Project" ) );
                            application.close( this );
                        }
                        catch ( ApplicationException ex ) {
                            showDialog( new ViewDialog(
                                (byte) 2,
                                application.getCaption( "Error",
                                    "Could not create Project-Document" ),
                                null ) );
                            application.log( ex );
                        }
                        return;
                    }
                    // Show choice, if multiple choices are available.
                    ViewComponent component =
                        createViewComponent( (byte) 2, new Value(
                            i ).stringValue(), 0, 2 + 2 * i, 1, 1 );
                    ((LabelComponent) component ).setCaption( application
                        .getCaption( "ProjectCreator",
                            "Manual Project Creation" ) );
                    ((LocalizeableComponent) component ).setAutoTranslate( false );
                    ((ButtonComponent) component )
                        .setOnAction( "actionEvent:Manual" );
                    ((LabelComponent) component ).setImage( "new_b1_lightgray_32.gif" );
                    install( component );
                }
                else {
                    // Keine Option -> Aktion nicht definiert.
                    ViewComponent component =
                        createViewComponent( (byte) 2, new Value(
                            i ).stringValue(), 0, 2 + 2 * i, 1, 1 );
                    ((LabelComponent) component ).setCaption( application
                        .getCaption( "Undefined" ) );
                    ((LocalizeableComponent) component ).setAutoTranslate( false );
                    ((ButtonComponent) component )
                        .setOnAction( "actionEvent:None" );
                    ((LabelComponent) component ).setImage( "project_b1_lightgray_32.gif" );
                    install( component );
                }
            }
        }
        // The listener handles the buttons built above. Both import choices move state from 0 to 1
        // and set the creator and Move-button flag before rebuilding. "Manual" closes the current
        // view and opens a new Project document. The "None" command of an undefined option falls
        // through every branch and does nothing.
        setActionListener( new ExtendedActionListener()
        {
            public void actionPerformed( ActionEvent e )
                throws Exception
            {
                if ( e.getActionCommand().equals( "Select Template" ) ) {
                    state++;
                    creator = TEMPLATE;
                    showMoveButton = false;
                    install();
                }
                else if ( e.getActionCommand().equals(
                    "Select MSProject Importer" ) ) {
                    state++;
                    creator = MS_PROJECT;
                    showMoveButton = true;
                    install();
                }
                else if ( e.getActionCommand().equals( "Manual" ) ) {
                    application
                        .close( application.getCurrentView() );
                    application
                        .showDocument( application
                            .createDocument( "Project" ) );
                }
            }
        } );
    }


    /**
     * Installiert Auswahl der Import-Datei
     * 
     */
    protected void installFileSelect() {
        // The helper routes this step's named actions to the public methods of this class, unlike
        // the other steps, which use anonymous listeners.
        setActionListener( actionListenerHelper );
        // For MS Project, the step only shows a button to reopen the upload dialog, and it opens
        // that dialog right away. The dialog's own listener drives the wizard to the next step.
        if ( creator == ProjectCreationView.MS_PROJECT ) {

            String caption =
                application.getCaption( "Application",
                    "Import MS Project data file" );
            Geometry geometry = new Geometry( 1, 1, 0, 3 );
            ViewComponent c =
                this.addButton( geometry, caption, null, null,
                    "actionEvent:UploadMsProject", null );
            ((ButtonComponent) c ).setShowButtonAsText( true );
            uploadMsProject();
        }
        else {
            // Wenn wir hier angekommen sind, dann war der creator kein
            // MS_PROJECT also muss er template sein.
            String directory =
                projectCreationConfig.getTemplateDirectory();
            // A missing or blank template directory shows an error and steps state back to 0. The
            // return happens before any field is installed, so only the help label is shown for
            // this build.
            if ( directory == null || directory.trim().length() == 0 ) {
                showError( "ProjectCreator",
                    "unable to find import directory" );
                state--;
                return;
            }
            // The directory is expanded to a full name and given a trailing separator.
            directory = Fullname.fullname( directory );
            if ( !directory.endsWith( File.separator ) ) {
                directory += File.separator;
            }
            String[] file = null;
            // The "*" pattern asks templateHandling for the available template file names. An IO
            // or application error is logged and leaves file null, which takes the error path
            // below.
            try {
                file = ProjectTemplate.templateHandling( application, "*" );
            }
            catch ( IOException ex ) {
                application.log( ex );
            }
            catch ( ApplicationException ex ) {
                application.log( ex );
            }
            // With no template list the step shows a dialog, moves state back to 0 and returns.
            if ( file == null ) {
                showDialog( new ViewDialog( (byte) 2,
                    application.getCaption( "ProjectCreator",
                        "unable to find import directory" ), null ) );
                state--;
                return;
            }

            // The shared collection "ProjectCreator_Files" is emptied and refilled with the
            // template names. The Template field below uses it as its choice list. A name that
            // fails to be added is skipped silently.
            ValueList filenames =
                application.getCollectionManager().getCollection(
                    "ProjectCreator_Files" );
            filenames.clear();
            for ( int i = 0; i < file.length; i++ ) {
                try {
                    filenames.add( new Value( file[i] ) );
                }
                catch ( Exception ex ) {
                }
            }
            while ( document.size() > 0 ) {
                document.removeValue( 0 );
            }
            try {
                // The Template field is preset with the last confirmed template name, which is
                // null on the first visit. Confirming a choice fires OnConfirmTemplateSelection,
                // which advances the wizard.
                document.addValue( "Template", new Value( templateFilename ),
                    false );
            }
            catch ( Exception ex ) {
            }
            document.setProperty( "Template", "OnConfirm",
                "actionEvent:OnConfirmTemplateSelection" );
            document.setProperty( "Template", "Collection",
                "ProjectCreator_Files" );
            // Installs the document's single Template field into the view; the step has no other
            // fields.
            install( (byte) 0, false, 1 );
        }
    }


    public void onConfirmTemplateSelection( ActionEvent actionEvent,
                                            View view )
        throws Exception
    {
        // This is reached through the helper when the Template field is confirmed. state moves
        // from 1 to 2 before load(). If loading fails, load() decrements it back to 1, so the
        // following install() shows the template list again instead of the parameter step.
        if ( document.hasValue( "Template" ) ) {
            templateFilename = document.stringValue( "Template" );
            if ( templateFilename != null ) {
                state++;
                load();
                install();
            }
        }
    }


    /**
     * Target of the "UploadMsProject" button on the file-selection step. It simply reopens the
     * upload dialog.
     */
    public void uploadMsProject( ActionEvent actionEvent, View view )
        throws Exception
    {
        uploadMsProject();
    }


    /**
     * Opens an upload dialog limited to one CSV file, which is written into a new temporary
     * directory. The wizard reacts only through the listener defined below, not through a return
     * value.
     */
    private void uploadMsProject() {

        ExtendedActionListener actionListener = new ExtendedActionListener()
        {
            public void actionPerformed( ActionEvent e )
                throws Exception
            {
                // The dialog is the event source. Only the first uploaded file is examined, which
                // matches the one-file limit given to the dialog.
                if ( e.getActionCommand().equals( "OK" ) ) {
                    SimpleUploadDialog uploadDialog =
                        (SimpleUploadDialog) e.getSource();

                    // prüfen ob .CSV
                    if ( uploadDialog.getFiles()[0].getName() == null
                        || !uploadDialog.getFiles()[0].getName()
                            .toUpperCase().endsWith( ".CSV" ) ) {
                        // A name that is missing or does not end in ".csv", in any case, gets an
                        // error on the still-open dialog, and the wizard state is not changed.
                        application.getCurrentView().showDialog(
                            new ViewDialog( (byte) 2,
                                application.getCaption( "Error",
                                    "File must be of type .csv" ), null ) );
                        return;
                    }

                    // The file path is the dialog's target directory plus "/" plus the uploaded
                    // name.
                    uploadedFile =
                        new File( uploadDialog.getTargetDir() + "/"
                            + uploadDialog.getFiles()[0].getName() );
                    if ( uploadedFile != null ) {
                        state++;
                        // state moves from 1 to 2 before loading. On failure, load() moves it back
                        // to 1 and shows an error while the dialog stays open. On success the
                        // parameter step is built, and then the dialog is closed.
                        if ( load() ) {
                            install();
                            application
                                .close( application.getCurrentView() );
                        }
                    }
                }
                else if ( e.getActionCommand().equals( "CANCEL" ) ) {
                    application
                        .close( application.getCurrentView() );
                }
            }
        };
        try {
            // Clears any earlier file, so that load() can only see a file chosen in this dialog.
            this.uploadedFile = null;
            String topic =
                this.application.getCaption( "Application",
                    "Import MS Project data file" );
            String message =
                this.application
                    .getCaption(
                        "Application",
                        "Please select a csv-file and acknowledge by clicking on the green check mark" );
            // A failure to create the temporary directory is caught below. There an error dialog
            // is shown on this view and state is stepped back by one.
            File targetDir =
                FileUtils.createTempDir( "ms-project", "upload" );

            new SimpleUploadDialog( this.application, topic, message,
                "csv", 1, 1, targetDir, actionListener, null );
            // Once the dialog has been constructed, these calls retitle, rename and redisplay
            // whatever view the application reports as current.
            application
                .getCurrentView()
                .setCaption(
                    application.getCaption( "Application", "Data import" ) );
            application
                .getCurrentView()
                .setName(
                    application.getCaption( "Application", "Data import" ) );
            application.getCurrentView().redisplay();
        }
        catch ( IOException ex ) {
            this.showDialog( new ViewDialog( (byte) 2,
                "Fehler bei Import: " + ex.toString(), null ) );
            state--;
        }
    }


    /**
     * Installiert Auswahl der Angaben zu Projekt (Kunde, Priorität, ...)
     * 
     */
    protected void installParameter() {
        // The parameter step edits a copy of the top project document rather than the document
        // itself. Without a top project it shows an error and installs nothing else; install()
        // then adds only the help label.
        ProjectLet topProject = projectCreator.getTopProject();
        if ( topProject == null ) {
            showError( "ProjectCreator", "No TopProject Found" );
            return;
        }

        Document document = topProject.getDocument();

        // should Topprojects be shown in the ParentProjectField?
        boolean showProjectTemplateTopProjects = false;
        {
            // When the customization document sets this flag, the ParentProject field queries
            // "TopProjects" instead of "Projects".
            Document extraConfig = projectile.getCustomization( "Projectile" );
            if ( extraConfig != null
                && extraConfig
                    .hasValue( "ShowProjectTemplateTopProjects" )
                && extraConfig
                    .booleanValue( "ShowProjectTemplateTopProjects" ) )
            {
                showProjectTemplateTopProjects = true;
            }
        }

        // The creator's validity is passed to addInstallParameterData, which shows its message
        // whenever the validity code is not 0.
        ProjectCreator.Validity validity =
            projectCreator.getParameterValidity();

        // addInstallParameterData works on the view's own document field, not the local top
        // project document. This first call lays out the buttons and returns the next free row for
        // the project fields. The second call, made after setDocument(copy), puts the
        // beautify-date field into the copy as well.
        int row = addInstallParameterData( validity );

        // hide unwanted fields of the document copy
        Document copy = new DocumentImpl( document, true, false );
        copy.setUnchanged();
        // These fields are hidden unconditionally. The ones after this list are hidden only if
        // hasValue finds them, because not every project document carries them.
        copy.removeProperty( "Tabs" );
        copy.setProperty( "Link", "Visible", "0" );
        copy.setProperty( "ProjectTeam", "Visible", "0" );
        copy.setProperty( "Subprojects", "Visible", "0" );
        copy.setProperty( "Jobs", "Visible", "0" );
        copy.setProperty( "Project", "Visible", "0" );
        copy.setProperty( "Budgets", "Visible", "0" );
        copy.setProperty( "ProjectTimePlanning", "Visible", "0" );
        copy.setProperty( "Resources", "Visible", "0" );
        copy.setProperty( "InvoiceRecipients", "Visible", "0" );
        copy.setProperty( "Milestones", "Visible", "0" );
        copy.setProperty( "States", "Visible", "0" );
        copy.setProperty( "Active", "Visible", "0" );
        copy.setProperty( "ProjectBudget", "Visible", "0" );
        copy.setProperty( "ProjectWorkCost", "Visible", "0" );
        copy.setProperty( "ProjectMiscCost", "Visible", "0" );
        copy.setProperty( "Fixed", "Visible", "0" );
        copy.setProperty( "MSProjectId", "Visible", "0" );
        copy.setProperty( "MSProjectDuration", "Visible", "0" );
        copy.setProperty( "ProjectCostPlanning", "Visible", "0" );

        if ( copy.hasValue( "CurrentInvoiceAmountNetto" ) ) {
            copy.setProperty( "CurrentInvoiceAmountNetto", "Visible", "0" );
        }
        if ( copy.hasValue( "CurrentForeignInvoiceAmountNetto" ) ) {
            copy.setProperty( "CurrentForeignInvoiceAmountNetto", "Visible",
                "0" );
        }
        if ( copy.hasValue( "CurrentOfferAmountNetto" ) ) {
            copy.setProperty( "CurrentOfferAmountNetto", "Visible", "0" );
        }
        if ( copy.hasValue( "ProjectInvoicePlan" ) ) {
            copy.setProperty( "ProjectInvoicePlan", "Visible", "0" );
        }
        if ( copy.hasValue( "AccountingBegin" ) ) {
            copy.setProperty( "AccountingBegin", "Visible", "0" );
        }
        if ( copy.hasValue( "AccountingEnd" ) ) {
            copy.setProperty( "AccountingEnd", "Visible", "0" );
        }
        if ( copy.hasValue( "AccountingMode" ) ) {
            copy.setProperty( "AccountingMode", "Visible", "0" );
        }
        if ( copy.hasValue( "CashDiscount" ) ) {
            copy.setProperty( "CashDiscount", "Visible", "0" );
        }
        if ( copy.hasValue( "PaymentPeriod" ) ) {
            copy.setProperty( "PaymentPeriod", "Visible", "0" );
        }
        if ( copy.hasValue( "PaymentModus" ) ) {
            copy.setProperty( "PaymentModus", "Visible", "0" );
        }
        if ( copy.hasValue( "AccountingBasis" ) ) {
            copy.setProperty( "AccountingBasis", "Visible", "0" );
        }
        if ( copy.hasValue( "TravelCostAssumption" ) ) {
            copy.setProperty( "TravelCostAssumption", "Visible", "0" );
        }
        if ( copy.hasValue( "MiscCostAssumption" ) ) {
            copy.setProperty( "MiscCostAssumption", "Visible", "0" );
        }
        if ( copy.hasValue( "TravelTimeAssumption" ) ) {
            copy.setProperty( "TravelTimeAssumption", "Visible", "0" );
        }
        if ( copy.hasValue( "ActualTime" ) ) {
            copy.setProperty( "ActualTime", "Visible", "0" );
        }
        if ( copy.hasValue( "BilledTime" ) ) {
            copy.setProperty( "BilledTime", "Visible", "0" );
        }
        if ( copy.hasValue( "TimeToCompletion" ) ) {
            copy.setProperty( "TimeToCompletion", "Visible", "0" );
        }
        if ( copy.hasValue( "TopProject" ) ) {
            copy.setProperty( "TopProject", "Visible", "0" );
        }
        if ( copy.hasValue( "ProjectInvoicePositions" ) ) {
            copy.setProperty( "ProjectInvoicePositions", "Visible", "0" );
        }
        if ( copy.hasValue( "ModuleHeads" ) ) {
            copy.setProperty( "ModuleHeads", "Visible", "0" );
        }
        if ( copy.hasValue( "Tickets" ) ) {
            copy.setProperty( "Tickets", "Visible", "0" );
        }
        if ( copy.hasValue( "ReleaseHeads" ) ) {
            copy.setProperty( "ReleaseHeads", "Visible", "0" );
        }
        if ( copy.hasValue( "ReleaseVersions" ) ) {
            copy.setProperty( "ReleaseVersions", "Visible", "0" );
        }
        if ( copy.hasValue( "Goal" ) ) {
            copy.setProperty( "Goal", "Visible", "0" );
        }
        if ( copy.hasValue( "Processes" ) ) {
            copy.setProperty( "Processes", "Visible", "0" );
        }
        if ( copy.hasValue( "Escalation" ) ) {
            copy.setProperty( "Escalation", "Visible", "0" );
        }
        if ( copy.hasValue( "InvoiceContact" ) ) {
            copy.setProperty( "InvoiceContact", "Visible", "0" );
        }

        // Field names are collected first, then any field marked HideInProjectCreator, or carrying
        // a Figure property, is hidden as well.
        List<String> fieldList = new ArrayList<String>();

        for ( int i = 0; i < copy.size(); i++ ) {
            fieldList.add( copy.getName( i ) );
        }

        for ( int i = 0; i < fieldList.size(); i++ ) {
            String name = fieldList.get( i );
            Value hideProperty =
                copy.getProperty( name, "HideInProjectCreator" );
            if ( hideProperty != null && hideProperty.booleanValue() ) {
                copy.setProperty( name, "Visible", new Value( "0" ) );
            }

            Value figureProperty = copy.getProperty( name, "Figure" );
            if ( figureProperty != null ) {
                copy.setProperty( name, "Visible", new Value( "0" ) );
            }
        }

        // CreateProject defaults to true when the project has no parent. It can only be toggled
        // when a parent is set, in which case it starts out false.
        boolean hasParentProject =
            !document.getValue( "ParentProject" ).isNull();

        copy.addValue( "CreateProject", new Value( !hasParentProject ),
            false );
        copy.setProperty( "CreateProject", "Enabled", new Value(
            hasParentProject ) );
        // Confirming ParentProject fires "OnConfirm_TopProject". The listener's
        // startsWith("OnConfirm") branch handles it by reloading contacts and rebuilding the step.
        copy.setProperty( "ParentProject", "OnConfirm", new Value(
            "actionEvent:OnConfirm_TopProject" ) );

        // For each field except the newly added CreateProject, display properties are copied by
        // name from the original document, and its caption is set explicitly. This keeps the
        // copy's fields showing the same formatting, lookups and labels as the project form.
        for ( int i = 0; i < copy.size(); i++ ) {
            if ( !copy.getName( i ).equals( "CreateProject" ) ) {
                Value value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "Tab" );
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "SubType" );
                if ( value != null ) {
                    copy.setProperty( i, "SubType", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "Unit" );
                if ( value != null ) {
                    copy.setProperty( i, "Unit", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "Collection" );
                if ( value != null ) {
                    copy.setProperty( i, "Collection", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "Query" );
                if ( value != null ) {
                    copy.setProperty( i, "Query", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "Size" );
                if ( value != null ) {
                    copy.setProperty( i, "Size", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "Visible" );
                if ( value != null ) {
                    copy.setProperty( i, "Visible", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "OnConfirm" );
                if ( value != null ) {
                    copy.setProperty( i, "OnConfirm", value );
                }
                value =
                    document.getProperty( document.getIndex( copy
                        .getName( i ) ), "ShowNew" );
                if ( value != null ) {
                    copy.setProperty( i, "ShowNew", value );
                }
                value = new Value( document.getCaption( document.getIndex( copy
                    .getName( i ) ) ) );
                copy.setProperty( i, "Caption", value );
            }
        }
        // The contact fields draw from "ProjectCreator_Contacts", which loadContacts fills.
        // PartnerContact gets its own collection only when PartnerCustomer exists too, the same
        // condition under which the listener calls loadPartners.
        copy.setProperty( "Contact", "Collection", new Value(
            "ProjectCreator_Contacts" ) );
        if ( copy.hasValue( "Contact2" ) ) {
            copy.setProperty( "Contact2", "Collection", new Value(
                "ProjectCreator_Contacts" ) );
        }
        if ( copy.hasValue( "Contact3" ) ) {
            copy.setProperty( "Contact3", "Collection", new Value(
                "ProjectCreator_Contacts" ) );
        }
        if ( copy.hasValue( "PartnerCustomer" )
            && copy.hasValue( "PartnerContact" ) ) {
            copy.setProperty( "PartnerContact", "Collection", new Value(
                "ProjectCreator_PartnerContacts" ) );
        }
        if ( copy.hasValue( "OrderContact" ) ) {
            copy.setProperty( "OrderContact", "Collection", new Value(
                "ProjectCreator_Contacts" ) );
        }

        // ParentProject stays editable in both cases; only its lookup query changes with the
        // customization flag.
        if ( showProjectTemplateTopProjects ) {
            copy.setProperty( "ParentProject", "Query", new Value(
                "TopProjects" ) );
        }
        else {
            copy.setProperty( "ParentProject", "Query", new Value(
                "Projects" ) );
        }
        copy.setProperty( "ParentProject", "Enabled", new Value( true ) );

        // The copy, now without a template, becomes the view's document, so every edit in the form
        // goes to the copy until the listener pushes it to the top project.
        copy.setTemplate( null );
        setDocument( copy );

        // Projektdaten
        install( (byte) 0, false, row++ );

        addInstallParameterData( validity );

        // The view's document is the edited copy, while topProject is the live document of the
        // creator's top project. Changes only reach the project through this listener.
        setActionListener( new ExtendedActionListener()
        {

            public void actionPerformed( ActionEvent e )
                throws Exception
            {
                ProjectCreationView view =
                    (ProjectCreationView) e.getSource();
                Document document = view.getDocument();
                Document topProject = view.getTopProject();

                // The date-beautify mode is taken from the form only for a project without a
                // parent. With a parent it is fixed to mode value 0.
                if ( document.getValue( "ParentProject" ).isNull() ) {
                    projectCreator.setBeautifyBeginEndDatesMode( document
                        .getValue( "ProjectCreationView_BeautifyDateOptions" ) );
                }
                else {
                    projectCreator.setBeautifyBeginEndDatesMode(
                        new Value( 0, (byte) 1 ) );
                }

                // Each field the user changed is written into the top project, except the three
                // wizard control fields. Each setValue is wrapped in disableActions/enableActions
                // on the creator.
                for ( int i = 0; i < document.size(); i++ ) {
                    if ( document.getValue( i ).hasChanged()
                        && !document.getName( i ).equals( "ParentProject" )
                        && !document.getName( i ).equals(
                            "ProjectCreationView_BeautifyDateOptions" )
                        && !document.getName( i ).equals( "CreateProject" ) ) {
                        projectCreator.disableActions();
                        topProject.setValue( document.getName( i ), document
                            .getValue( i ) );
                        projectCreator.enableActions();
                    }
                }

                // When the chosen parent differs from the project's, the new parent is stored. The
                // creator's top project is then rebound to the loaded parent document, and the
                // former document is remembered in originalDocument. External, Customer, Contact,
                // planning dates, Unit, Priority, Currency, Rate, CostCenter and Category are then
                // copied from the parent into that former document. Load errors are logged.
                if ( !document.getValue( "ParentProject" ).equals(
                    topProject.getValue( "ParentProject" ) ) )
                {
                    projectCreator.disableActions();
                    DocumentLink parentLink =
                        document.documentLinkValue( "ParentProject" );
                    topProject.setValue( "ParentProject", parentLink );
                    if ( parentLink != null ) {
                        try {
                            parentLink.setAccessControl( false );
                            Document parent =
                                application.getDocument( parentLink );
                            projectCreator.getTopProject().setDocument(
                                parent );

                            originalDocument = topProject;

                            topProject.setValue( "External", parent
                                .getValue( "External" ) );
                            topProject.setValue( "Customer", parent
                                .getValue( "Customer" ) );
                            topProject.setValue( "Contact", parent
                                .getValue( "Contact" ) );
                            topProject.setValue( "ProjectBeginDatePlanning",
                                parent.getValue( "ProjectBeginDatePlanning" ) );
                            topProject.setValue( "ProjectEndDatePlanning",
                                parent.getValue( "ProjectEndDatePlanning" ) );
                            topProject.setValue( "Unit",
                                parent.getValue( "Unit" ) );
                            topProject.setValue( "Priority",
                                parent.getValue( "Priority" ) );
                            topProject.setValue( "Currency",
                                parent.getValue( "Currency" ) );
                            topProject.setValue( "Rate",
                                parent.getValue( "Rate" ) );
                            topProject.setValue( "CostCenter",
                                parent.getValue( "CostCenter" ) );
                            topProject.setValue( "Category",
                                parent.getValue( "Category" ) );

                        }
                        catch ( Exception ex ) {
                            application.log( ex );
                        }
                    }
                    projectCreator.enableActions();
                }
                else if ( originalDocument != null
                    && !document.booleanValue( "CreateProject" ) )
                {
                    // The parent is unchanged, an earlier parent choice exists, and CreateProject
                    // is unticked. In that case the creator's top project is bound to the parent
                    // document again.
                    DocumentLink parentLink =
                        document.documentLinkValue( "ParentProject" );
                    topProject.setValue( "ParentProject", parentLink );
                    if ( parentLink != null ) {
                        try {
                            parentLink.setAccessControl( false );
                            Document parent =
                                application.getDocument( parentLink );
                            projectCreator.getTopProject().setDocument(
                                parent );
                        }
                        catch ( Exception ex ) {
                            application.log( ex );
                        }
                    }
                }

                // "Set" and any "OnConfirm…" put the remembered document back as the creator's top
                // project. They then refresh the contact lists from its customer and partner, and
                // rebuild the step from it.
                if ( e.getActionCommand().equals( "Set" )
                    || e.getActionCommand().startsWith( "OnConfirm" ) )
                {
                    if ( originalDocument != null ) {
                        topProject = originalDocument;
                        projectCreator.getTopProject().setDocument(
                            topProject );
                    }
                    loadContacts( topProject );
                    if ( document.hasValue( "PartnerCustomer" )
                        && document.hasValue( "PartnerContact" ) )
                    {
                        loadPartners( topProject );
                    }
                    install();
                }
                else if ( e.getActionCommand().equals( "Next" ) ) {
                    // Validation passes when the validity is absent or its code is 0 or 1; only
                    // then does state move from 2 to 3. In either case install() follows, so a
                    // failed validation rebuilds the same step.
                    topProject.validate();
                    DocumentValidity validity = topProject.getValidity();
                    if ( validity == null
                        || validity.getValidity() == 0
                        || validity.getValidity() == 1 )
                    {
                        state++;
                        ValueList changed = new ValueListImpl( application );
                        // Only template creators report the changes made by formDataCompleted,
                        // sorted and shown in a dialog, one change per line. For MS Project the
                        // list stays empty and no dialog appears.
                        if ( creator != MS_PROJECT ) {
                            changed =
                                projectCreator.formDataCompleted( true );
                            changed.sort();
                        }
                        else {
                            projectCreator.formDataCompleted( false );
                        }
                        if ( changed.size() != 0 ) {
                            StringList message =
                                new StringList( "<br>" );
                            message
                                .add( application
                                    .getCaption(
                                        "ProjectCreator",
                                        "The following changes have been applied:" ) );
                            for ( int i = 0; i < changed.size(); i++ ) {
                                message.add( changed.get( i )
                                    .stringValue() );
                            }
                            showDialog( new ViewDialog(
                                (byte) 1, message
                                    .toString(), null ) );
                        }
                    }
                    install();
                }
                else if ( e.getActionCommand().equals( "Move" ) ) {
                    // Move only raises the flag; install() then opens the move dialog instead of
                    // rebuilding the step.
                    move = true;
                    install();
                }
                else if ( e.getActionCommand().equals( "Back" ) ) {
                    // Back returns from state 2 to the file-selection step.
                    state--;
                    install();
                }
            }
        } );
    }


    /**
     * Installiert Auswahl, wie die Zuordnung der Mitarbeiter fortgesetzt
     * wird.
     * 
     */
    protected void installOccupations() {
        // Lays out one image button per continuation, with its caption two columns to the right.
        // Counting rows: the button table takes row 1, then Next, Next2, Next3 and Next4 take rows
        // 3, 5, 7 and 9. For MS Project, Finish takes row 11. The validity message goes below
        // that.
        int row = 1;
        // Tabelle für Navigation
        addTable( "ButtonTable", new Geometry( 3, 1, 0, row++ ), null );

        // 1 Feld zum Zurückblättern
        addButton( new Geometry( 1, 1, 0, 0 ), application.getCaption(
            "ProjectCreator", "Back" ), null, null, "actionEvent:Back",
                "ButtonTable" );

        row++;

        // Each image button is created with a numeric component name built from its row, so the
        // buttons do not clash with the label names, which carry a ",2" suffix.
        ViewComponent stepComponent =
            createViewComponent( (byte) 2, "" + row, 0, row, 1,
                1 );
        ((LabelComponent) stepComponent ).setImage( "perform_b1_green_22.gif" );
        ((ButtonComponent) stepComponent ).setOnAction( "actionEvent:Next" );
        install( stepComponent );

        stepComponent =
            createViewComponent( (byte) 1, "" + row + ",2", 2,
                row++, 1, 1 );
        ((LabelComponent) stepComponent ).setCaption( application.getCaption(
            "ProjectCreator", "Next Step with capacity and Preselection" ) );
        install( stepComponent );

        row++;

        stepComponent =
            createViewComponent( (byte) 2, "" + row + ",0", 0,
                row, 1, 1 );
        ((LabelComponent) stepComponent ).setImage( "perform_b1_green_22.gif" );
        ((ButtonComponent) stepComponent ).setOnAction( "actionEvent:Next2" );
        install( stepComponent );

        stepComponent =
            createViewComponent( (byte) 1, "" + row + ",2", 2,
                row++, 1, 1 );
        ((LabelComponent) stepComponent ).setCaption( application.getCaption(
            "ProjectCreator", "Next Step with Capacity" ) );
        install( stepComponent );

        row++;

        stepComponent =
            createViewComponent( (byte) 2, "" + row + ",0", 0,
                row, 1, 1 );
        ((LabelComponent) stepComponent ).setImage( "perform_b1_green_22.gif" );
        ((ButtonComponent) stepComponent ).setOnAction( "actionEvent:Next3" );
        install( stepComponent );
        stepComponent =
            createViewComponent( (byte) 1, "" + row + ",2", 2,
                row++, 1, 1 );
        ((LabelComponent) stepComponent ).setCaption( application.getCaption(
            "ProjectCreator", "Next Step without Capacity" ) );
        install( stepComponent );

        row++;
        stepComponent =
            createViewComponent( (byte) 2, "" + row + ",0", 0,
                row, 1, 1 );
        ((LabelComponent) stepComponent ).setImage( "perform_b1_green_22.gif" );
        ((ButtonComponent) stepComponent ).setOnAction( "actionEvent:Next4" );
        install( stepComponent );
        stepComponent =
            createViewComponent( (byte) 1, "" + row + ",2", 2,
                row++, 1, 1 );
        ((LabelComponent) stepComponent ).setCaption( application.getCaption(
            "ProjectCreator", "All Employees" ) );
        install( stepComponent );

        row++;

        // "Finish without check" goes straight to the job checks and saving, skipping the
        // assignment step. It is offered only for MS Project.
        if ( creator == ProjectCreationView.MS_PROJECT ) {
            stepComponent =
                createViewComponent( (byte) 2, "" + row + ",0",
                    0, row, 1, 1 );
            ((LabelComponent) stepComponent )
                .setImage( "perform_b1_green_22.gif" );
            ((ButtonComponent) stepComponent ).setOnAction( "actionEvent:Finish" );
            install( stepComponent );
            stepComponent =
                createViewComponent( (byte) 1, "" + row + ",2",
                    2, row++, 1, 1 );
            ((LabelComponent) stepComponent ).setCaption( application.getCaption(
                "ProjectCreator", "Finish without check" ) );
            install( stepComponent );
        }

        row++;

        // The creator's validity report is shown as a label, with newlines turned into "<br>" line
        // breaks.
        String message = projectCreator.validityCheck();
        message = StringUtils.change( "\n", "<br>", message );

        stepComponent =
            createViewComponent( (byte) 1, "message", 0, row, 1,
                1 );
        ((LabelComponent) stepComponent ).setCaption( message );
        ((LocalizeableComponent) stepComponent ).setAutoTranslate( false );
        install( stepComponent );
        row++;

        setActionListener( new ExtendedActionListener()
        {

            public void actionPerformed( ActionEvent e )
                throws Exception
            {
                // If a parent project was chosen in the parameter step, Back first rebinds the top
                // project to its own document, then returns to state 2.
                if ( e.getActionCommand().equals( "Back" ) ) {
                    if ( state == 3 && originalDocument != null ) {
                        ProjectCreationView.this.projectCreator
                            .getTopProject().setDocument( originalDocument );
                    }
                    state--;
                    install();
                }
                else if ( e.getActionCommand().startsWith( "Next" ) ) {
                    // The validity check is run again. Only codes 0 or 1 move state from 3 to 4,
                    // but install() rebuilds either way. The flags come out as follows: Next sets
                    // preselect and capacity; Next2 sets capacity only; Next3 sets none; Next4
                    // sets capacity and the full employee list.
                    projectCreator.validityCheck();
                    byte validity = projectCreator._getValidity();
                    if ( validity == 0 || validity == 1 ) {
                        state++;
                    }
                    showCapacity = false;
                    preselect = false;
                    allEmployees = false;
                    if ( e.getActionCommand().equals( "Next" ) ) {
                        preselect = true;
                        showCapacity = true;
                    }
                    else if ( !e.getActionCommand().equals( "Next3" ) ) {
                        showCapacity = true;
                        if ( e.getActionCommand().equals( "Next4" ) ) {
                            allEmployees = true;
                        }
                    }
                    else {
                        if ( e.getActionCommand().equals( "Next4" ) ) {
                            allEmployees = true;
                        }
                    }
                    install();
                }
                else if ( e.getActionCommand().equals( "Finish" ) ) {
                    // Finish runs the job checks directly. If they pass, or the user confirms the
                    // dialog, the JobsOKConfirmed actions below save the project.
                    checkJobsEmployeesOccupationsAndTimes();
                }
                else if ( e.getActionCommand().equals( "JobsOKConfirmed" ) ) {
                    // state moves from 3 to 4 here, and createProject moves it on to 5, so the
                    // final step is what gets installed.
                    state++;
                    createProject( false );
                }
                else if ( e.getActionCommand().equals(
                    "JobsOKConfirmed_GenerateEmptyProjectsAlso" ) )
                {
                    state++;
                    createProject( true );
                }
            }
        } );

    }


    /**
     * Installiert die Zuordnung der Mitarbeiter zu den Jobs.
     * 
     */
    protected void installJobs() {
        int row = 1;

        // allJobs holds job ids. Its size decides the number of tabs, and it drives the time
        // checks; the row order uses jobsInOriginalOrder below.
        Vector allJobs = projectCreator.getAllJobs();

        // The tab set is based on an empty document. It gets one numbered tab per five jobs and a
        // final "All" tab.
        tabs =
            new DocumentBasedTabs( new DocumentImpl( application ),
                AllTab.NONE, this );

        // compute tabs
        int tabCount = 0;
        // This is a ceiling division. For example, 7 jobs give 7 / 5 + 1 = 2 tabs, 10 jobs give
        // exactly 2, and 0 jobs give none, leaving only "All".
        if ( allJobs.size() % MAX_ELEMENTS_ON_TAB == 0 ) {
            tabCount = allJobs.size() / MAX_ELEMENTS_ON_TAB;
        }
        else {
            tabCount = allJobs.size() / MAX_ELEMENTS_ON_TAB + 1;
        }

        for ( int i = 0; i < tabCount; i++ ) {
            tabs.addTab( "" + (i + 1) );
        }
        tabs.addTab( "All", application.getCaption( "All" ) );

        // Planned hours are rebuilt from the current assignments before any capacity is read for
        // preselection or captions.
        generateCapacities();

        // Alle anzuplanenden Jobs
        // Die aktuell behandelte ValueList
        ValueList coll = new ValueListImpl( application );

        // coll lists job names in their original order. A job's position in it decides which tab
        // and row it occupies.
        Vector jobsInOriginalOrder = projectCreator.getJobsInOriginalOrder();
        for ( int i = 0; i < jobsInOriginalOrder.size(); i++ ) {
            JobLet job = (JobLet) jobsInOriginalOrder.get( i );
            String id = job.getName();
            try {
                coll.add( new Value( id ) );
            }
            catch ( Exception ex ) {
            }
        }

        // Preselection gives each job that has no employee and has an occupation the suitable
        // employee with the lowest capacity figure over that job's planned dates. That job's
        // estimated hours are planned straight away, so the jobs after it see the added load. For
        // example, figures of 40, 25 and 25 pick the second employee.
        if ( preselect ) {
            preselect = false;
            double probability =
                projectCreator.getTopProject().getDocument().doubleValue(
                    "Probability" );
            for ( int i = 0; i < coll.size(); i++ ) {
                String id = coll.get( i ).stringValue();
                JobLet jobUtil = projectCreator.getJob( id );
                if ( jobUtil.getEmployees().size() == 0 ) {
                    Document job = jobUtil.getDocument();
                    if ( job.documentLinkValue( "Occupation" ) != null ) {
                        try {
                            CollectionDocument suitableEmployees =
                                getSuitableEmployees( job
                                    .documentLinkValue( "Occupation" ) );
                            // finding employee with lowest load
                            int lowestEmployee = -1;
                            double lowestCapacity = -1.0;
                            for ( int employeeCount = 0; employeeCount < suitableEmployees
                                .getDocumentCount(); employeeCount++ ) {
                                Document employee =
                                    suitableEmployees
                                        .getDocument( employeeCount );
                                double capacity =
                                    getEmployeeCapacity( employee,
                                        jobUtil );
                                // The first employee seeds the minimum. The strict comparison
                                // keeps the earliest employee when figures tie.
                                if ( lowestEmployee == -1 ) {
                                    lowestEmployee = employeeCount;
                                    lowestCapacity = capacity;
                                }
                                if ( capacity < lowestCapacity ) {
                                    lowestEmployee = employeeCount;
                                    lowestCapacity = capacity;
                                }
                            }
                            if ( lowestEmployee != -1 ) {
                                jobUtil.addEmployee( suitableEmployees
                                    .getDocumentLink( lowestEmployee ) );
                                Employee.EmployeeCapacity capacity =
                                    getEmployeeCapacity( suitableEmployees
                                        .getDocumentLink( lowestEmployee ) );
                                capacity.plan( id, job
                                    .doubleValue( "EstimatedTime" ),
                                    probability, job
                                        .dateTimeValue( "BeginDatePlanning" ),
                                    job
                                        .dateTimeValue( "EndDatePlanning" ) );
                            }
                        }
                        catch ( DatastoreException ex ) {
                            application.log( ex );
                        }
                    }
                }
            }
            // Planning is rebuilt once preselection has added employees, so the captions below
            // reflect the new assignments.
            generateCapacities();
        }

        ViewComponent component = null;

        // Every tab gets Back, Next Step and Set Values buttons in row 1, at columns 0, 2 and 4.
        for ( int i = 0; i < tabs.getTabCount(); i++ ) {
            component =
                createViewComponent( (byte) 2, "" + row, 0,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Back" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            ((ButtonComponent) component ).setOnAction( "actionEvent:Back" );
            component =
                createViewComponent( (byte) 2, "2" + row, 2,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Next Step" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            ((ButtonComponent) component ).setOnAction( "actionEvent:Next" );
            component =
                createViewComponent( (byte) 2, "4," + row, 4,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Set Values" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            ((ButtonComponent) component ).setOnAction( "actionEvent:Set" );
        }

        row++;

        StringList estimatedTimeMessages = new StringList( "<br>" );

        // Jobs whose estimated time exceeds their maximum time are listed as error lines, joined
        // by "<br>". The joined text is shown on each tab across 9 columns, followed by two spare
        // rows.
        for ( int i = 0; i < allJobs.size(); i++ ) {
            String id = (String) allJobs.elementAt( i );
            JobLet job = projectCreator.getJob( id );
            if ( !job.isEstimatedTimePossible() ) {
                estimatedTimeMessages.add( application.getCaption(
                    "Error", "Error" )
                    + " "
                    + job.getDocument().stringValue( "Description" )
                    + ": "
                    + application.getCaption( "ProjectCreator",
                        "Estimated Time exceeds Job Time of" )
                    + " "
                    + job.getMaximumTime() + " h" );
            }
        }

        if ( !estimatedTimeMessages.toString().equals( "" ) ) {
            row++;
            for ( int i = 0; i < tabs.getTabCount(); i++ ) {
                component =
                    createViewComponent( (byte) 1, "" + row
                        + ",0", 0, row, 9, 1, tabs.getTabName( i ) );
                ((LabelComponent) component ).setCaption( estimatedTimeMessages
                    .toString() );
                ((LocalizeableComponent) component ).setAutoTranslate( false );
            }
            row++;
            row++;
        }

        row++;
        // Each tab is selected in turn, so that the tab-strip component and the help label are
        // created while that tab is active.
        for ( int i = 0; i < tabs.getTabCount(); i++ ) {
            tabs.select( i );
            component =
                createViewComponent( (byte) 6, "Tabs", 0, row, 15,
                    1 );
            component.setBackgroundColor( 0xEBEBEB );

            component =
                createViewComponent( (byte) 1, "help", 0, 0, 4,
                    1 );

            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "ProjectCreator HelpPage step "
                    + (state + 1) + "/5" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
        }

        row++;
        // Header labels are placed every two columns, from 0 to 14: Job, Employee, Time,
        // SplitTimes, Occupation, SubProject, BeginDatePlanning and EndDatePlanning.
        for ( int i = 0; i < tabs.getTabCount(); i++ ) {
            component =
                createViewComponent( (byte) 1, "" + row + ",0", 0,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Job" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",2", 2,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Employee" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",4", 4,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Time" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",6", 6,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "SplitTimes" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",8", 8,
                    row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Occupation" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",10",
                    10, row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "SubProject" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",12",
                    12, row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "BeginDatePlanning" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            component =
                createViewComponent( (byte) 1, "" + row + ",14",
                    14, row, 1, 1, tabs.getTabName( i ) );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "EndDatePlanning" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
        }
        row++;

        // Read for the EmployeeCapacityCaptionWithEstimated flag, which adds the estimated
        // capacity to each employee caption.
        Document config = projectile.getCustomization( "Projectile" );

        // jobs (begin)
        Map<String, Integer> rowsForTabs = new HashMap<String, Integer>();
        // Each numbered tab keeps its own row counter, which starts at jobStartRow, while maxRow
        // counts rows on "All". For example, the job at index 7 goes to tab "2". It is the third
        // job there, so it sits at jobStartRow + 2 on that tab and at jobStartRow + 7 on "All".
        int jobStartRow = row;
        int maxRow = row;
        for ( int i = 0; i < coll.size(); i++ ) {
            String id = coll.get( i ).stringValue();
            JobLet jobUtil = projectCreator.getJob( id );
            // This tab name matches the names given to the numbered tabs above: index 0 to 4 gives
            // "1", index 5 to 9 gives "2".
            String tab = "" + (i / MAX_ELEMENTS_ON_TAB + 1);
            Integer localRowInt = rowsForTabs.get( tab );
            if ( localRowInt == null ) {
                localRowInt = new Integer( jobStartRow );
                rowsForTabs.put( tab, localRowInt );
            }
            else {
                localRowInt = new Integer( localRowInt.intValue() + 1 );
                rowsForTabs.put( tab, localRowInt );
            }
            row = localRowInt;
            final Document job = jobUtil.getDocument();

            // Each label and field is created twice under the same name: once on the job's
            // numbered tab and once on "All".
            component =
                createViewComponent( (byte) 1, id + "_label", 0,
                    row, 1, 1, tab );
            ((LabelComponent) component ).setCaption( job
                .stringValue( "Description" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_label", 0,
                    maxRow, 1, 1, "All" );
            ((LabelComponent) component ).setCaption( job
                .stringValue( "Description" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_project",
                    10, row, 1, 1, tab );
            ((LabelComponent) component ).setCaption( jobUtil.getParentObject()
                .getDocument().stringValue( "Description" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_project",
                    10, maxRow, 1, 1, "All" );
            ((LabelComponent) component ).setCaption( jobUtil.getParentObject()
                .getDocument().stringValue( "Description" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_begin", 12,
                    row, 1, 1, tab );
            ((LabelComponent) component ).setCaption( jobUtil.getDocument()
                .dateTimeValue( "BeginDatePlanning" ).getDateString() );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_begin", 12,
                    maxRow, 1, 1, "All" );
            ((LabelComponent) component ).setCaption( jobUtil.getDocument()
                .dateTimeValue( "BeginDatePlanning" ).getDateString() );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_end", 14,
                    row, 1, 1, tab );
            ((LabelComponent) component ).setCaption( jobUtil.getDocument()
                .dateTimeValue( "EndDatePlanning" ).getDateString() );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            component =
                createViewComponent( (byte) 1, id + "_end", 14,
                    maxRow, 1, 1, "All" );
            ((LabelComponent) component ).setCaption( jobUtil.getDocument()
                .dateTimeValue( "EndDatePlanning" ).getDateString() );
            ((LocalizeableComponent) component ).setAutoTranslate( false );

            String employeeField =
                id
                    + "_employees";
            // Unless the full employee list was requested, each job gets its own collection of
            // employees suitable for its occupation. With capacity shown, each entry reads "name:
            // capacity% ", optionally followed by "| estimated% ", then "(maximum %)". An example
            // is "N: 40.0% (100.0 %)".
            if ( !allEmployees ) {
                try {
                    CollectionDocument suitableEmployees =
                        getSuitableEmployees( job
                            .documentLinkValue( "Occupation" ) );
                    DateTime begin =
                        new DateTime( job
                            .dateTimeValue( "BeginDatePlanning" ) );
                    CollectionDocument suitableEmployeesWithCaptions =
                        new CollectionDocumentImpl( application, "", false );
                    for ( int employeeCount = 0; employeeCount < suitableEmployees
                        .getDocumentCount(); employeeCount++ ) {
                        Document employee =
                            suitableEmployees.getDocument( employeeCount );

                        DocumentLink employeeLink =
                            new DocumentLink( employee );
                        if ( showCapacity ) {
                            Employee employeeUtil = new Employee( employee );
                            double capacity =
                                getEmployeeCapacity( employee, jobUtil );
                            double estCapacity =
                                getEstimatedEmployeeCapacity( employee,
                                    jobUtil );
                            double maxCapacity =
                                employeeUtil.getMaxCapacity( begin );
                            // The capacity is the employee's load over the job's dates. The
                            // maximum is taken at the job's begin date.
                            String caption =
                                employeeUtil.getName() + ": " + capacity
                                    + "% ";
                            if ( config != null
                                && config
                                    .hasValue( "EmployeeCapacityCaptionWithEstimated" )
                                && config
                                    .booleanValue( "EmployeeCapacityCaptionWithEstimated" ) )
                            {
                                caption += "| " + estCapacity + "% ";
                            }
                            caption += "(" + maxCapacity + " %)";
                            employeeLink.setTempCaption( caption );
                        }
                        suitableEmployeesWithCaptions
                            .addDocumentLink( employeeLink );
                    }

                    // The collection is named after the field, "ProjectCreator_<id>_employees". On
                    // any failure it is emptied and the error is logged.
                    ValueList data =
                        application.getCollectionManager().getCollection(
                            "ProjectCreator_" + employeeField );
                    data.clear();
                    data.add( suitableEmployeesWithCaptions
                        .getCollection(), false );
                }
                catch ( Exception ex ) {
                    application.log( ex );
                    application.getCollectionManager().getCollection(
                        "ProjectCreator_" + employeeField ).clear();
                }
            }
            // Each job gets four editable fields: employees, estimated time in hours, a split flag
            // and an occupation. Any failure here is ignored, and the rest of that job's fields
            // are left out.
            try {
                document.addValue( employeeField, new Value(
                    jobUtil.getEmployees() ), false );
                // With allEmployees, the field becomes a select box over the "Employees" query
                // instead of using the per-job collection.
                if ( !allEmployees ) {
                    document.setProperty( employeeField, "Collection",
                        new Value( "ProjectCreator_"
                            + employeeField ) );
                }
                else {
                    document.setProperty( employeeField, "Query",
                        new Value( "Employees" ) );
                    document.setProperty( employeeField, "IsSelectBox",
                        new Value( true ) );
                }
                document.setProperty( employeeField, "DefaultType",
                    new Value( "DOCUMENT_LINK" ) );
                document.setProperty( employeeField,
                    "AllowedDocumentType", new Value( "Employee" ) );
                document.setProperty( employeeField, "AllowDuplicates",
                    new Value( false ) );
                document.setProperty( employeeField, "ShowNew", new Value( false ) );
                component =
                    createViewComponent( (byte) 3, employeeField,
                        2, row, 1, 1, tab );
                component =
                    createViewComponent( (byte) 3, employeeField,
                        2, maxRow, 1, 1, "All" );

                String timeField =
                    id
                        + "_time";
                document.addValue( timeField, new Value( job
                    .getValue( "EstimatedTime" ) ), false );
                document.setProperty( timeField, "SubType", new Value(
                    "DURATION" ) );
                document.setProperty( timeField, "Unit", new Value( "h" ) );
                component =
                    createViewComponent( (byte) 3, timeField, 4, row,
                        1, 1, tab );
                component =
                    createViewComponent( (byte) 3, timeField, 4, maxRow,
                        1, 1, "All" );

                String splitField =
                    id
                        + "_split";
                document
                    .addValue( splitField, new Value( jobUtil
                        .isTimeSplit() ), false );
                component =
                    createViewComponent( (byte) 3, splitField, 6, row,
                        1, 1, tab );
                component =
                    createViewComponent( (byte) 3, splitField, 6, maxRow,
                        1, 1, "All" );

                String occupationField =
                    id
                        + "_occupation";
                document.addValue( occupationField, new Value( job
                    .getValue( "Occupation" ) ), false );
                document
                    .setProperty( occupationField, "ShowGoto", new Value( false ) );
                document.setProperty( occupationField, "ShowPaste", new Value(
                    false ) );
                document.setProperty( occupationField, "ShowRemove", new Value(
                    false ) );
                component =
                    createViewComponent( (byte) 3, occupationField,
                        8, row, 1, 1, tab );
                ((FieldComponent) component ).setQuery( "Occupations" );
                component =
                    createViewComponent( (byte) 3, occupationField,
                        8, maxRow, 1, 1, "All" );
                ((FieldComponent) component ).setQuery( "Occupations" );
            }
            catch ( Exception ex ) {
            }
            // maxRow moves on once per job, whatever happened in the block above, so "All" keeps
            // one row per job.
            maxRow++;
        }
        row = maxRow;

        // The first build selects "All". Later builds return to the tab recorded by the listener.
        if ( installJobsTab == -1 ) {
            tabs.select( tabs.getTabCount() - 1 );
        }
        else {
            tabs.select( installJobsTab );
        }

        setActionListener( new ExtendedActionListener()
        {

            public void actionPerformed( ActionEvent e )
                throws Exception
            {
                ProjectCreationView view =
                    (ProjectCreationView) e.getSource();
                Document document = view.getDocument();
                // The selected tab is recorded before any branch runs, so every rebuild triggered
                // below reopens it.
                installJobsTab = tabs.getSelectedTabIndex();
                // Back removes every employee assignment and returns to the allocation-mode step.
                // A later visit therefore starts empty, or freshly preselected.
                if ( e.getActionCommand().equals( "Back" ) ) {
                    Vector allJobs = projectCreator.getAllJobs();
                    for ( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ ) {
                        String id = (String) allJobs.elementAt( jobIndex );
                        JobLet jobUtil = projectCreator.getJob( id );
                        jobUtil.setEmployees( new ValueListImpl(
                            application ) );
                    }
                    state--;
                    install();
                }
                // Set and Next copy each job's form values back into its JobLet and job document:
                // employees, split flag, estimated time and occupation.
                if ( e.getActionCommand().equals( "Set" )
                    || e.getActionCommand().equals( "Next" ) )
                {
                    Vector allJobs = projectCreator.getAllJobs();
                    for ( int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++ ) {
                        String id = (String) allJobs.elementAt( jobIndex );
                        JobLet jobUtil = projectCreator.getJob( id );
                        final Document job = jobUtil.getDocument();
                        String employeeField =
                            id
                                + "_employees";
                        String timeField =
                            id
                                + "_time";
                        String splitField =
                            id
                                + "_split";
                        String occupationField =
                            id
                                + "_occupation";
                        jobUtil.setEmployees( document
                            .collectionValue( employeeField ) );
                        jobUtil.setTimeSplit( document
                            .booleanValue( splitField ) );
                        job.setValue( "EstimatedTime", document
                            .getValue( timeField ) );
                        job.setValue( "Occupation", document
                            .getValue( occupationField ) );
                    }
                }
                // Set rebuilds the step. Because installJobs calls generateCapacities, the
                // capacity captions reflect the new assignments.
                if ( e.getActionCommand().equals( "Set" ) ) {
                    install();
                }

                else if ( e.getActionCommand().equals( "Next" ) ) {
                    checkJobsEmployeesOccupationsAndTimes();
                }
                else if ( e.getActionCommand().equals( "JobsOKConfirmed" ) ) {
                    // From state 4 the increment inside createProject leads to state 5, the result
                    // step.
                    createProject( false );
                }
                else if ( e.getActionCommand().equals(
                    "JobsOKConfirmed_GenerateEmptyProjectsAlso" ) )
                {
                    createProject( true );
                }
            }
        } );
    }


    /**
     * Move the Project.
     * 
     */
    protected void installMove() {
        // The move dialog is a separate view working on this wizard's document. Row 1 reads as a
        // sentence: "Move Structure", the amount, the unit, "into the", the direction, ".". The
        // Move and Abort buttons sit in row 2.
        int row = 1;

        View moveView = application.getViewManager().createView();
        moveView.setDocument( document );

        ViewComponent component =
            createViewComponent( (byte) 1, "" + row + ",0", 0,
                row, 1, 1 );
        ((LabelComponent) component )
            .setCaption( application.getCaption( "ProjectCreator_Move",
                "Move Structure" ) );
        ((LocalizeableComponent) component ).setAutoTranslate( false );
        moveView.install( component );

        component =
            createViewComponent( (byte) 1, "" + row + ",3", 3,
                row, 1, 1 );
        ((LabelComponent) component )
            .setCaption( " " + application.getCaption( "ProjectCreator_Move",
                "into the" )
                + " " );
        ((LocalizeableComponent) component ).setAutoTranslate( false );
        moveView.install( component );

        component =
            createViewComponent( (byte) 1, "" + row + ",5", 5,
                row, 1, 1 );
        ((LabelComponent) component )
            .setCaption( " "
                + application.getCaption( "ProjectCreator_Move", "." ) );
        ((LocalizeableComponent) component ).setAutoTranslate( false );
        moveView.install( component );

        String timeField = "Time";
        try {
            // Failed adds, such as a field that already exists from an earlier move, are ignored.
            // Because install() skips clearing in move mode, earlier values can still be present.
            document.addValue( timeField, new Value( 0 ), false );
        }
        catch ( Exception ex ) {
        }

        component =
            createViewComponent( (byte) 3, timeField, 1, row, 1,
                1 );
        moveView.install( component );

        String typeField = "Type";
        try {
            document.addValue( typeField, new Value( "DAYS" ), false );
        }
        catch ( Exception ex ) {
        }

        component =
            createViewComponent( (byte) 3, typeField, 2, row, 1,
                1 );
        ((FieldComponent) component )
            .setCollection( "ProjectCreator_Move_Type" );
        moveView.install( component );

        String directionField = "Direction";
        try {
            document.addValue( directionField, new Value( "FUTURE" ), false );
        }
        catch ( Exception ex ) {
        }

        component =
            createViewComponent( (byte) 3, directionField, 4, row,
                1, 1 );
        ((FieldComponent) component )
            .setCollection( "ProjectCreator_Move_Direction" );
        moveView.install( component );

        // The unit and direction choice lists are emptied and refilled with fixed values on every
        // build.
        ValueList types =
            application.getCollectionManager().getCollection(
                "ProjectCreator_Move_Type" );
        types.clear();
        try {
            types.add( new Value( "DAYS" ) );
            types.add( new Value( "WEEKS" ) );
            types.add( new Value( "MONTHS" ) );
            types.add( new Value( "YEARS" ) );
        }
        catch ( Exception ex ) {
        }

        ValueList directions =
            application.getCollectionManager().getCollection(
                "ProjectCreator_Move_Direction" );
        directions.clear();
        try {
            directions.add( new Value( "FUTURE" ) );
            directions.add( new Value( "PAST" ) );
        }
        catch ( Exception ex ) {
        }

        row++;

        component =
            createViewComponent( (byte) 2, "0" + row, 0, row, 1,
                1 );
        ((LabelComponent) component ).setCaption( application.getCaption(
            "ProjectCreator", "Move" ) );
        ((LocalizeableComponent) component ).setAutoTranslate( false );
        ((ButtonComponent) component ).setOnAction( "actionEvent:Move" );
        moveView.install( component );

        component =
            createViewComponent( (byte) 2, "1" + row, 1, row, 1,
                1 );
        ((LabelComponent) component ).setCaption( application.getCaption(
            "ProjectCreator", "Abort" ) );
        ((LocalizeableComponent) component ).setAutoTranslate( false );
        ((ButtonComponent) component ).setOnAction( "actionEvent:Abort" );
        moveView.install( component );

        component =
            createViewComponent( (byte) 1, "help", 0, 0, 4, 1 );
        ((LabelComponent) component )
            .setCaption( application.getCaption( "ProjectCreator",
                "ProjectCreator HelpPage: Move Structure" ) );
        ((LocalizeableComponent) component ).setAutoTranslate( false );

        moveView.setCaption( application.getCaption( "Application",
            "ProjectCreator" ) );
        moveView.install( component );

        try {
            // The dialog is shown before its listener is registered. A failure to show is only
            // logged.
            application.showView( moveView );
        }
        catch ( ApplicationException ex ) {
            application.log( ex );
        }

        moveView.setActionListener( new ExtendedActionListener()
        {

            public void actionPerformed( ActionEvent e )
                throws Exception
            {
                View view = (View) e.getSource();
                Document document = view.getDocument();
                // Move turns the amount and direction into a signed amount and maps the unit to a
                // Calendar field. For example, 2 WEEKS PAST becomes moveStructure(WEEK_OF_YEAR,
                // -2); any unit not matched uses DAY_OF_YEAR. Both buttons clear the move flag,
                // close the dialog and rebuild the wizard's current step.
                if ( e.getActionCommand().equals( "Move" ) ) {
                    move = false;
                    int amount = document.intValue( "Time" );
                    String direction = document.stringValue( "Direction" );
                    if ( direction.equals( "PAST" ) ) {
                        amount = -amount;
                    }
                    String typeString = document.stringValue( "Type" );
                    int type = Calendar.DAY_OF_YEAR;

                    if ( typeString.equals( "WEEKS" ) ) {
                        type = Calendar.WEEK_OF_YEAR;
                    }
                    else if ( typeString.equals( "MONTHS" ) ) {
                        type = Calendar.MONTH;
                    }
                    else if ( typeString.equals( "YEARS" ) ) {
                        type = Calendar.YEAR;
                    }
                    projectCreator.moveStructure( type, amount );
                    application.close( view );
                    install();
                }
                else if ( e.getActionCommand().equals( "Abort" ) ) {
                    move = false;
                    application.close( view );
                    install();
                }
            }
        } );
    }


    /**
     * Installiere Information über (fehlgeschlagene oder geklappte)
     * Projektanlage.
     * 
     */
    protected void installFinal() {
        // After a failed save, the step shows the error message and logs it, and the wizard stays
        // open.
        if ( failed != null ) {
            ViewComponent component =
                createViewComponent( (byte) 1, "1,0", 0, 1, 1, 1 );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "An Error occured while saving the Documents" )
                + ":" + failed.getMessage() );
            application.log( failed );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            install( component );
        }
        else {
            // On success, the saved top project is opened, and complete makes the surrounding
            // install() close the wizard.
            try {
                application.showDocument( projectCreator.getTopProject()
                    .getDocument() );
            }
            catch ( ApplicationException ex ) {
                application.log( ex );
            }
            complete = true;
        }
    }


    /**
     * Liest das ausgewählte Template bzw. die hochgeladene Datei ein.
     * 
     */
    protected boolean load() {
        // Builds projectCreator from the chosen source. On failure it logs, decrements state,
        // reports the error and returns false. Callers rely on that decrement to stay on the
        // selection step.
        switch ( creator ) {
            case TEMPLATE:
                try {
                    Datastore targetDs =
                        application.getCurrentDatastore();
                    ValueList employeeTranslation =
                        projectCreationConfig
                            .getEmployeeTranslationTable();
                    String loadFileName =
                        templateFilename;
                    // The stored template name is resolved through templateHandling, and its first
                    // result is the file the template creator loads.
                    loadFileName =
                        ProjectTemplate.templateHandling( application,
                            loadFileName )[0];
                    projectCreator =
                        new ProjectTemplatesCreator( application, targetDs,
                            projectCreationConfig
                                .getOccupationTranslationTable(),
                                    employeeTranslation, loadFileName );
                }
                catch ( Exception ex ) {
                    application.log( ex );
                    state--;
                    showDialog( new ViewDialog(
                        (byte) 2, application
                            .getCaption( "ProjectCreator",
                                "error import importing file:" )
                            + ex.getMessage(), null ) );

                    return false;
                }
                break;

            // For MS Project, a fresh creator is filled from the records parsed out of the
            // uploaded CSV. A ParseException is only shown to the user; any other error is also
            // logged.
            case MS_PROJECT:
                try {
                    MSProject msProject = new MSProject( application );
                    Datastore targetDatastore =
                        application.getCurrentDatastore();
                    ValueList employeeTranslation =
                        projectCreationConfig
                            .getEmployeeTranslationTable();

                    projectCreator =
                        new ProjectCreator( application, targetDatastore,
                            projectCreationConfig
                                .getOccupationTranslationTable(),
                                    employeeTranslation );

                    Records records =
                        msProject.getFormat().parse( uploadedFile,
                            application );
                    de.norvovex.modules.msproject.ProjectCreator msProjectCreator =
                        new de.norvovex.modules.msproject.ProjectCreator(
                            msProject );
                    msProjectCreator.fill( projectCreator, records );
                }
                catch ( ParseException ex ) {
                    state--;
                    application
                        .getCurrentView()
                        .showError(
                            application.getCaption( "ProjectCreator",
                                "error import importing file" )
                                + ": " + ex.getMessage() );
                    return false;
                }
                catch ( Exception ex ) {
                    state--;
                    application.log( ex );
                    application.getCurrentView().showError(
                        application.getCaption( "ProjectCreator",
                            "error import importing file" )
                            + ": " + ex.getMessage(), null );
                    return false;
                }

                break;

            // Any other creator code steps state back and shows a dialog.
            default:
                state--;
                showDialog( new ViewDialog( (byte) 2,
                    application.getCaption( "ProjectCreator",
                        "importer not implemented yet" ), null ) );
                break;
        }
        // The creator is completed once its source has been read, before any later step reads it.
        projectCreator.setupComplete();
        return true;
    }


    /**
     * Liefere das Projekt-Dokument
     * 
     * @return Projektdokument.
     */
    protected Document getTopProject() {
        // Returns null when the creator has no top project; otherwise it returns that project's
        // document.
        ProjectLet topProject = projectCreator.getTopProject();
        if ( topProject == null ) {
            return null;
        }
        return topProject.getDocument();
    }


    /**
     * Schreibt Auswahl der Projektdaten.
     * 
     */
    protected int addInstallParameterData( ProjectCreator.Validity validity ) {
        // Fills the button table in row 1 with Back, Next Step and Check (which fires "Set"), and
        // then the date-beautify field. Counting rows: with the Move button it goes to row 2, and
        // a validity message goes to the next row. With both, the method returns 4; with neither,
        // it returns 2.
        int row = 1;
        ViewComponent component = null;
        // Tabelle für Buttons
        addTable( "ButtonTable", new Geometry( 3, 1, 0, row++ ), null );

        // Buttons: zurück, nächster Schritt, prüfen
        addButton( new Geometry( 1, 1, 0, 0 ), application.getCaption(
            "ProjectCreator", "Back" ), null, null, "actionEvent:Back",
                "ButtonTable" );
        addButton( new Geometry( 1, 1, 2, 0 ), application.getCaption(
            "ProjectCreator", "Next Step" ), null, null,
                "actionEvent:Next", "ButtonTable" );
        addButton( new Geometry( 1, 1, 4, 0 ), application.getCaption(
            "ProjectCreator", "Check" ), null, null, "actionEvent:Set",
                "ButtonTable" );

        // collection of BeautifyOptions
        ValueList beautifyDateOptions =
            application.getCollectionManager().getCollection(
                "ProjectCreation_BeautifyDateOptions" );
        // The choice list is refilled with the five beautify modes, 0 to 4.
        beautifyDateOptions.clear();
        beautifyDateOptions.add( new Value( 0, (byte) 1 ) );
        beautifyDateOptions.add( new Value( 1, (byte) 1 ) );
        beautifyDateOptions.add( new Value( 2, (byte) 1 ) );
        beautifyDateOptions.add( new Value( 3, (byte) 1 ) );
        beautifyDateOptions.add( new Value( 4, (byte) 1 ) );
        // The field starts at the creator's current mode. If the field already exists, the
        // DuplicateValueException is ignored and the earlier value kept, but then its properties
        // are not set again.
        try {
            document.addValue(
                "ProjectCreationView_BeautifyDateOptions",
                new Value( projectCreator.getBeautifyBeginEndDatesMode(),
                    (byte) 1 ), false );
            document.setProperty(
                "ProjectCreationView_BeautifyDateOptions", "Collection",
                new Value( "ProjectCreation_BeautifyDateOptions" ) );
            document.setProperty(
                "ProjectCreationView_BeautifyDateOptions",
                "CaptionsCategory", new Value(
                    "ProjectCreation_BeautifyDateOptions" ) );
        }
        catch ( DuplicateValueException ex ) {
            // do nothing
        }
        addField( new Geometry( 3, 1, 0, 3 ),
            "ProjectCreationView_BeautifyDateOptions", "ButtonTable" );

        // The Move button opens the move dialog through the parameter step's listener.
        if ( showMoveButton ) {
            component =
                createViewComponent( (byte) 2, "" + row + ",2",
                    2, row, 1, 1 );
            ((LabelComponent) component ).setCaption( application.getCaption(
                "ProjectCreator", "Move" ) );
            ((LocalizeableComponent) component ).setAutoTranslate( false );
            ((ButtonComponent) component ).setOnAction( "actionEvent:Move" );
            install( component );
            row++;
        }

        if ( validity.validity != 0 ) {
            component =
                createViewComponent( (byte) 1, "" + row, 0, row,
                    3, 1 );
            ((LabelComponent) component ).setCaption( validity.message );
            install( component );
            row++;
        }
        return row;
    }


    /**
     * Fills "ProjectCreator_Contacts" with the unblocked contacts of the project's customer,
     * sorted by caption. If the customer cannot be read, the list is emptied and Contact, Contact2
     * and Contact3 are reset.
     */
    public void loadContacts( Document document ) {
        Document customer = null;
        String collectionName = "ProjectCreator_Contacts";
        Application application = document.getApplication();
        // A datastore error is logged. An access error is ignored silently, and both leave
        // customer null.
        try {
            DocumentLink customerLink =
                document.getValue( "Customer" ).documentLinkValue();
            if ( customerLink != null ) {
                customer = application.getDocument( customerLink );
            }
        }
        catch ( DatastoreException ex ) {
            application.log( ex );
        }
        catch ( AccessException ex ) {
        }
        // Without a customer, the shared "Empty" collection is cleared and installed under the
        // contacts name.
        if ( customer == null ) {
            CollectionManager collectionManager =
                application.getCollectionManager();
            ValueList coll = collectionManager.getCollection( "Empty" );
            coll.clear();
            application.getCollectionManager().setCollection(
                collectionName, coll );

            document.setValue( "Contact", new Value( (byte) 8 ) );
            if ( document.hasValue( "Contact2" ) ) {
                document.setValue( "Contact2", new Value(
                    (byte) 8 ) );
            }
            if ( document.hasValue( "Contact3" ) ) {
                document.setValue( "Contact3", new Value(
                    (byte) 8 ) );
            }
        }
        else {
            // The customer's Contacts are copied into a new list. Each link has access control
            // switched off before loading, so that blocked contacts can be detected and dropped.
            ValueList contacts =
                new ValueListImpl( customer.getValue( "Contacts" )
                    .collectionValue() );
            for ( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ ) {
                Value contactValue = contacts.get( contactIndex );
                DocumentLink link = contactValue.documentLinkValue();
                link.setAccessControl( false );
                Document contactDoc = null;
                try {
                    contactDoc = application.getDocument( link );
                    contactValue.setValue( link );
                }
                catch ( DatastoreException ex ) {
                    application.log( ex );
                }
                catch ( AccessException ex ) {
                    application.log( ex );
                }
                if ( contactDoc != null ) {
                    if ( contactDoc.hasValue( "Blocked" )
                        && contactDoc.booleanValue( "Blocked" ) )
                    {
                        // After a removal the index steps back, so that the element moved into
                        // this slot is not skipped. For example, removing index 2 leaves the index
                        // at 1, and the loop's increment examines the new index 2.
                        contacts.remove( contactIndex );
                        contactIndex--;
                    }
                }
            }

            ValueList contactsSorted = new ValueListImpl();

            // The TreeMap orders contacts by caption. Contacts with equal captions share one key,
            // so the later one replaces the earlier in the sorted list.
            SortedMap<String, Value> map = new TreeMap<String, Value>();
            for ( int k = 0; k < contacts.size(); k++ ) {
                Value v = contacts.get( k );
                DocumentLink link = v.documentLinkValue();
                map.put( application.getCaption( link ), v );
            }
            Iterator<String> i = map.keySet().iterator();
            while ( i.hasNext() ) {
                String caption = i.next();
                Value v = map.get( caption );
                contactsSorted.add( v );
            }

            application.getCollectionManager().setCollection(
                collectionName, contactsSorted );

            // A selected Contact that is no longer in the filtered list, for example because it is
            // blocked, is reset. Contact2 and Contact3 are not checked here.
            if ( !contacts.contains( document.getValue( "Contact" ) ) ) {
                document.setValue( "Contact", new Value(
                    (byte) 8 ) );
            }

        }
    }


    /**
     * Mirrors loadContacts for the partner customer. It fills "ProjectCreator_PartnerContacts",
     * and when no partner can be read it uses the shared "EmptyPartner" collection and resets
     * PartnerContact.
     */
    public void loadPartners( Document document ) {
        Document partner = null;
        String collectionName = "ProjectCreator_PartnerContacts";
        Application application = document.getApplication();
        try {
            DocumentLink partnerLink =
                document.getValue( "PartnerCustomer" )
                    .documentLinkValue();
            if ( partnerLink != null ) {
                partner = application.getDocument( partnerLink );
            }
        }
        catch ( DatastoreException ex ) {
            application.log( ex );
        }
        catch ( AccessException ex ) {
        }
        // No partner, or one that failed to load, empties the list and resets the selected partner
        // contact.
        if ( partner == null ) {
            CollectionManager collectionManager =
                application.getCollectionManager();
            ValueList coll =
                collectionManager.getCollection( "EmptyPartner" );
            coll.clear();
            application.getCollectionManager().setCollection(
                collectionName, coll );

            document.setValue( "PartnerContact", new Value(
                (byte) 8 ) );
        }
        else {
            // Blocked partner contacts are removed with the same index step-back used in
            // loadContacts.
            ValueList contacts =
                new ValueListImpl( partner.getValue( "Contacts" )
                    .collectionValue() );
            for ( int contactIndex = 0; contactIndex < contacts.size(); contactIndex++ ) {
                Value contactValue = contacts.get( contactIndex );
                DocumentLink link = contactValue.documentLinkValue();
                link.setAccessControl( false );
                Document contactDoc = null;
                try {
                    contactDoc = application.getDocument( link );
                    contactValue.setValue( link );
                }
                catch ( DatastoreException ex ) {
                    application.log( ex );
                }
                catch ( AccessException ex ) {
                    application.log( ex );
                }
                if ( contactDoc != null ) {
                    if ( contactDoc.hasValue( "Blocked" )
                        && contactDoc.booleanValue( "Blocked" ) )
                    {
                        contacts.remove( contactIndex );
                        contactIndex--;
                    }
                }
            }

            ValueList contactsSorted = new ValueListImpl();

            SortedMap<String, Value> map = new TreeMap<String, Value>();
            for ( int k = 0; k < contacts.size(); k++ ) {
                Value v = contacts.get( k );
                DocumentLink link = v.documentLinkValue();
                map.put( application.getCaption( link ), v );
            }
            Iterator<String> iterator = map.keySet().iterator();
            while ( iterator.hasNext() ) {
                String caption = iterator.next();
                Value v = map.get( caption );
                contactsSorted.add( v );
            }
            application.getCollectionManager().setCollection(
                collectionName, contactsSorted );

            // A selected partner contact missing from the filtered list is reset.
            if ( !contacts.contains( document.getValue( "PartnerContact" ) ) ) {
                document.setValue( "PartnerContact", new Value(
                    (byte) 8 ) );
            }

        }
    }


    /**
     * Plant alle Jobs.
     * 
     */
    public void generateCapacities() {
        // Rebuilds every planned load from scratch, so repeated calls do not add hours twice. Each
        // job's estimated hours are planned for every assigned employee over the job's dates,
        // weighted by the top project's Probability.
        clearCapacities();
        Vector allJobs = projectCreator.getAllJobs();
        double probability =
            projectCreator.getTopProject().getDocument().doubleValue(
                "Probability" );
        for ( int i = 0; i < allJobs.size(); i++ ) {
            String id = (String) allJobs.elementAt( i );
            JobLet jobUtil = projectCreator.getJob( id );
            ValueList employees = jobUtil.getEmployees();
            Document job = jobUtil.getDocument();
            double time = job.doubleValue( "EstimatedTime" );
            // A split job divides its hours among its employees: 30 h over 3 employees plans 10 h
            // each, while an unsplit job plans the full 30 h for each of them. With no employees,
            // the inner loop does not run.
            if ( jobUtil.isTimeSplit() ) {
                time = time / employees.size();
            }
            for ( int e = 0; e < employees.size(); e++ ) {
                DocumentLink employee =
                    employees.get( e ).documentLinkValue();
                Employee.EmployeeCapacity capacity =
                    getEmployeeCapacity( employee );
                capacity.plan( id, time, probability, job
                    .dateTimeValue( "BeginDatePlanning" ), job
                    .dateTimeValue( "EndDatePlanning" ) );
            }
        }
    }


    /**
     * Löscht alle geplanten Zeiten.
     * 
     */
    protected void clearCapacities() {
        // Only the planned hours are cleared. The cached capacity objects are kept for reuse.
        Iterator<Employee.EmployeeCapacity> employees =
            employeeCapacities.values().iterator();
        while ( employees.hasNext() ) {
            Employee.EmployeeCapacity employeeCapacity =
                employees.next();
            employeeCapacity.clearPlanned();
        }
    }


    /**
     * Liefere die Auslastung des Mitarbeiters im Zeitraum des Auftrags.
     * 
     * @param employee
     *        der Mitarbeiter.
     * @param job
     *        der Auftrag.
     * @return Auslastung in Prozent.
     */
    protected double getEmployeeCapacity( Document employee, JobLet job ) {
        // The load is measured over the job's planned begin and end dates, with the job's name
        // passed to getCapacity.
        return getEmployeeCapacity( new DocumentLink( employee ) )
            .getCapacity(
                job.getDocument().dateTimeValue( "BeginDatePlanning" ),
                job.getDocument().dateTimeValue( "EndDatePlanning" ), false,
                null, job.getName() );

    }


    /**
     * Liefere die geschätzte Auslastung des Mitarbeiters im Zeitraum des
     * Auftrags.
     * 
     * @param employee
     *        der Mitarbeiter.
     * @param job
     *        der Auftrag.
     * @return geschätzte Auslastung in Prozent.
     */
    protected double getEstimatedEmployeeCapacity( Document employee,
                                                   JobLet job ) {
        // Same window as getEmployeeCapacity, but it reads the estimated capacity instead.
        return getEmployeeCapacity( new DocumentLink( employee ) )
            .getEstimatedCapacity(
                job.getDocument().dateTimeValue( "BeginDatePlanning" ),
                job.getDocument().dateTimeValue( "EndDatePlanning" ), false,
                null, job.getName() );
    }


    /**
     * Liefere das EmployeeCapacity Objekt zu einem Nutzer.
     * 
     * @param employee
     *        der Nutzer.
     * @return EmployeeCapacity Objekt.
     */
    protected Employee.EmployeeCapacity getEmployeeCapacity( DocumentLink employee )
    {
        // Created on first request. A copy of the link with access control switched off is used to
        // load the employee, and the new entry is stored under that copy. A load failure is
        // logged, and the Employee is then built from a null document.
        Employee.EmployeeCapacity employeeCapacity =
            employeeCapacities.get( employee );
        if ( employeeCapacity == null ) {
            employee = new DocumentLink( employee );
            employee.setAccessControl( false );
            Document document = null;
            try {
                document = application.getDocument( employee );
            }
            catch ( Exception ex ) {
                application.log( ex );
            }
            employeeCapacity = new Employee( document ).getCapacity();
            employeeCapacities.put( employee, employeeCapacity );
        }
        return employeeCapacity;
    }


    /**
     * Liefere alle geeigneten Nutzer für eine Tätigkeit.
     * 
     * @param occupation
     *        die Tätigkeit.
     * @throws DatastoreException
     */
    protected CollectionDocument getSuitableEmployees( DocumentLink occupation )
        throws DatastoreException
    {
        // A job without an occupation gets a new empty collection, which is not cached.
        if ( occupation == null ) {
            return new CollectionDocumentImpl( application, "", false );
        }
        CollectionDocument suitable =
            occupationEmployeeMap.get( occupation );
        // The lookup through Job.getSuitableEmployees runs once per occupation and is reused for
        // the lifetime of this view.
        if ( suitable == null ) {
            suitable = Job.getSuitableEmployees( application, occupation );
            occupationEmployeeMap.put( occupation, suitable );
        }
        return suitable;
    }


    /**
     * Weitermachen der Projekterzeugung.
     * 
     * @param application
     *        die Anwendung.
     * @param creator
     *        der Projekterzeuger.
     * @param step
     *        welcher Schritt.
     */
    public static void continueProjectCreation( Application application,
                                                ProjectCreator creator,
                                                int step,
                                                byte type,
                                                boolean showMoveButton )
    {
        // Reopens the wizard at a later step with an existing creator, skipping selection and
        // loading. Steps outside 2 to 5 fall back to 2. For example, step 7 opens the parameter
        // step and step 4 opens job assignment.
        ProjectCreationConfig projectCreationConfig =
            (ProjectCreationConfig) application
                .getComponentOfType( ProjectCreationConfig.class );
        // The view is built without installing a step. creator, projectCreator and state are
        // set afterwards, and install() builds the requested step.
        ProjectCreationView view =
            new ProjectCreationView( application, projectCreationConfig,
                creator );
        view.creator = type;
        view.projectCreator = creator;
        if ( step >= 2 && step <= 5 ) {
            view.state = step;
        }
        else {
            view.state = 2;
        }
        view.showMoveButton = showMoveButton;
        view.install();
        try {
            application.showView( view );
        }
        catch ( ApplicationException ex ) {
            application.log( ex );
        }
    }


    /**
     * An import option is offered only if the ACL's enabledOrNull check on its ImportOptionAccess
     * passes, with true passed as the second argument.
     */
    private boolean isEnabled( String option ) {
        return application.getAcl().enabledOrNull(
            new ImportOptionAccess( option ), true );
    }


    /**
     * Collects three lists of "id: Description" entries: jobs without employees, jobs without
     * occupation, and jobs whose estimated time exceeds their maximum.
     */
    private void checkJobsEmployeesOccupationsAndTimes() {
        List<String> jobsWithoutEmployees = new ArrayList<String>();
        List<String> jobsWithoutOccupation = new ArrayList<String>();
        List<String> jobsEstimatedTimeError = new ArrayList<String>();
        final List allJobs = projectCreator.getAllJobs();
        for ( int i = 0; i < allJobs.size(); i++ ) {
            final String id = (String) allJobs.get( i );
            final JobLet jobUtil = projectCreator.getJob( id );
            if ( jobUtil.getEmployees().size() == 0 ) {
                jobsWithoutEmployees.add( id + ": "
                    + jobUtil.getDocument().stringValue( "Description" ) );
            }
            if ( jobUtil.getDocument().getValue( "Occupation" ).isNull() ) {
                jobsWithoutOccupation.add( id + ": "
                    + jobUtil.getDocument().stringValue( "Description" ) );
            }
            if ( !jobUtil.isEstimatedTimePossible() ) {
                jobsEstimatedTimeError.add( id
                    + ": "
                    + jobUtil.getDocument().stringValue( "Description" )
                    + " - "
                    + application.getCaption( "ProjectCreator",
                        "Estimated Time exceeds Job Time of" ) + " "
                    + jobUtil.getMaximumTime() + " h" );
            }
        }

        // alles ok
        if ( jobsWithoutEmployees.size() + jobsWithoutOccupation.size()
            + jobsEstimatedTimeError.size() <= 0 && allJobs.size() >= 1 )
        {
            // Only when nothing is open and there is at least one job does the check fire
            // JobsOKConfirmed on this view itself. The current step's listener then saves the
            // project.
            try {
                application.performViewAction( this,
                    "actionEvent:JobsOKConfirmed" );
            }
            catch ( Exception ex ) {
                application.show( ex );
            }
        }
        else {
            // Es gibt noch "offene" Jobs
            // Message-String bilden
            final String[] options, captions;
            // When the creator has projects without jobs, a second save option builds the complete
            // hierarchy. The last option has no action and is captioned "Proceed with allocation".
            if ( projectCreator.hasProjectsWithoutJobs() ) {
                options = new String[3];
                options[0] =
                    "actionEvent:JobsOKConfirmed";
                options[1] =
                    "actionEvent:JobsOKConfirmed_GenerateEmptyProjectsAlso";
                options[2] = null;
                captions = new String[3];
                captions[0] =
                    application.getCaption( "ProjectCreator", "Create project" );
                captions[1] =
                    application.getCaption( "ProjectCreator",
                        "Create project (complete hierarchy)" );
                captions[2] =
                    application.getCaption( "ProjectCreator",
                        "Proceed with allocation" );
            }
            else {
                options = new String[2];
                options[0] =
                    "actionEvent:JobsOKConfirmed";
                options[1] = null;
                captions = new String[2];
                captions[0] =
                    application.getCaption( "ProjectCreator", "Create project" );
                captions[1] =
                    application.getCaption( "ProjectCreator",
                        "Proceed with allocation" );
            }
            // Each non-empty problem list adds a paragraph naming the jobs that will not be
            // created. With zero jobs the lists are empty, so the dialog appears without such
            // text.
            String message = "";
            if ( jobsWithoutEmployees.size() > 0 ) {
                message +=
                    application
                        .getCaption( "ProjectCreator",
                            "Not every job has been allocated to an employee." )
                        + "\n"
                        + application.getCaption( "ProjectCreator",
                            "Following jobs will therefore not be created:" )
                        + "\n"
                        + CollectionUtils.toString( jobsWithoutEmployees,
                            "\n" ) + "\n\n";
            }
            if ( jobsWithoutOccupation.size() > 0 ) {
                message +=
                    application
                        .getCaption( "ProjectCreator",
                            "Not every job has been allocated to an occupation." )
                        + "\n"
                        + application.getCaption( "ProjectCreator",
                            "Following jobs will therefore not be created:" )
                        + "\n"
                        + CollectionUtils.toString( jobsWithoutOccupation,
                            "\n" ) + "\n\n";
            }
            if ( jobsEstimatedTimeError.size() > 0 ) {
                message +=
                    application.getCaption( "ProjectCreator",
                        "Jobs with implausible estimated time." )
                        + "\n"
                        + application.getCaption( "ProjectCreator",
                            "Following jobs will therefore not be created:" )
                        + "\n"
                        + CollectionUtils.toString( jobsEstimatedTimeError,
                            "\n" ) + "\n\n";
            }
            showDialog( new ViewDialog( (byte) 4,
                message, null, options, captions ) );
        }
    }


    /**
     * @param generateProjectsEvenIfJobWereNotGenerated
     *        ob auch Projekte ohne Jobs angelegt werden.
     */
    private void createProject(
        boolean generateProjectsEvenIfJobWereNotGenerated )
    {
        // The creator's empty-project flag is set before saving. Any failure is logged and kept in
        // failed for the result step.
        try {
            projectCreator
                .setCreateEmptyProjects( generateProjectsEvenIfJobWereNotGenerated );
            projectCreator.save();
        }
        catch ( Exception ex ) {
            application.log( ex );
            failed = ex;
        }
        // The increment takes the wizard to state 5 whether the save failed or not. installFinal
        // then either opens the project or shows the error.
        state++;
        install();
    }

}
