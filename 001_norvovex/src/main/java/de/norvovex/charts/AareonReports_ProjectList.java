/*
 * Builds an Excel project list for the root projects selected in a chart view. It loads each
 * linked Project that has no parent and derives per-project figures: names, managers, volume,
 * planned and actual days, costs, size class, employee count and progress. These go into one
 * context map whose keys carry the 1-based row number. That map is merged into the configured XLS
 * template, the result is written to a per-user charts folder, and the file is offered for
 * download. Hours per day and the hourly price come from the Projectile config and are the same
 * for every row.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.poi.XlsTemplate;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.DirectCost;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Has only a static entry point and no fields, so each call starts from scratch.
 */
public class AareonReports_ProjectList {

    /** 
     * Creates Complete ProjectList
     */
    public static void createProjectList( Application application, View view ) {

	// ausgewählte Top-Projekte sammeln
	CollectionDocument topProjects = new CollectionDocumentImpl( application );
	
	//get Projectile
        Projectile projectile = ( Projectile )application.getData( "Projectile" );
	// The selection comes from the view document's "Inputdata" collection; entries whose link type
	// is not "Project" are skipped.
	Document chartIntro = view.getDocument();
	Collection inputData = chartIntro.collectionValue("Inputdata");
	for (int dataIndex = 0 ; dataIndex < inputData.size() ; dataIndex++) {
	    DocumentLink dataLink = inputData.get(dataIndex).documentLinkValue();

	    if (dataLink.getType().equals("Project")) {
		// Access control is switched off on the link before loading; if loading still throws
		// AccessException, projectDoc stays null and the entry is dropped without a message.
		dataLink.setAccessControl(false);

		Document projectDoc = null;

		try {
		    projectDoc = application.getDocument( dataLink );
		}
		catch( AccessException tooBad ) {
		    
		    //do nothing
		    
		}
		catch( DatastoreException e ) {
		    
		    //handle error
		    application.handleException( e );
		    
		}

		// Only root projects (null "ParentProject") are kept, so a subproject selected alongside
		// its parent gets no row of its own.
		if (projectDoc != null && projectDoc.getValue("ParentProject").isNull()) {
		    topProjects.addDocument(projectDoc);
		}
	    }
	}

	// With no root project left, an error dialog of type 2 is shown and no file is written.
	if (topProjects.getDocumentCount() < 1) {
	    ViewDialog errorDialog = new ViewDialog((byte)2,
						    application.getCaption("Error", "At least one project must be selected"), 
						    null);
	    view.showDialog(errorDialog);
	    return;
	}

	CollectionDocument outputJobs = new CollectionDocumentImpl(application);

	// Hours per day fall back to 8 when the branch ("Filiale") has no calendar or its value is
	// zero or less, because every time total below is divided by it.
	double workingHoursDay = 8;
	Document config = projectile.getConfig();
	Value branch = config.getValue( "Filiale" );
	Calendar calendar = projectile.getCalendar(branch.stringValue());

	if( calendar != null )
	    workingHoursDay = calendar.getWorkingHoursDay();

	// Just to be sure that we don't divide by zero...
	if (workingHoursDay <= 0) {
	    workingHoursDay = 8.0;
	}

	// Keys are a field name plus the 1-based project position, e.g. the second project fills
	// "ProjektNummer2", so the template needs placeholders for each row used.
	Map context = new HashMap();

	for (int projectIndex = 0 ; projectIndex < topProjects.getDocumentCount() ; projectIndex++) {
	    Document project = topProjects.getDocument(projectIndex);
	    Project projectUtil = projectile.createProject(project);

	    String projectName = "";
	    String projectNumber = "";
	    String customerName = "";
	    String customerNumber = "";
	    String employerName = "";
	    String userName = "";

	    projectName = project.stringValue( "Description" );
	    projectNumber = project.stringValue( "Project" );

	    // A non-null "Number" replaces the "Project" value as the shown project number.
	    if( !project.getValue( "Number" ).isNull(  ) ) projectNumber = project.stringValue( "Number" );

	    // The user is the current Projectile user, the same for every row.
	    Document user = ( ( Projectile )application.getData( "Projectile" ) ).getUser(  );
	    userName = user.getDisplayName( false );

	    if( !project.getValue( "Customer" ).isNull(  ) ) {
		Document customer = projectUtil.getCustomer(  );
		if( customer != null ) {
		    customerName = customer.getDisplayName( false );
		    customerNumber = customer.stringValue( "ContactNumber" );
		}
	    }

	    // evt. Auftraggeber bereits gegeben?
	    if ( project.hasValue( "Employer" ) && !project.getValue( "Employer" ).isNull( ) ) {
		// The employer name is FirstName then " " plus Name; with only Name set it starts with a
		// space, and an unreadable employer leaves it empty.
		DocumentLink employerLink = project.documentLinkValue( "Employer" );
		Document employer = null;
		employerLink.setAccessControl( false );

		try {
		    employer = application.getDocument( employerLink );
		}
		catch( AccessException tooBad ) {
		    //do nothing
		}
		catch( DatastoreException e ) {
		    //handle error
		    application.handleException( e );
		}
		if (employer != null) {
		    if (employer.hasValue("FirstName") && !employer.getValue("FirstName").isNull()) {
			employerName +=  employer.stringValue( "FirstName" );
		    }
		    if (employer.hasValue("Name") && !employer.getValue("Name").isNull()) {
			employerName +=  " " + employer.stringValue( "Name" );
		    }
		}
	    } 

	    // ProjektManager
	    String projectManagerString = "";
	    // Manager names are joined with ", " in collection order; an unreadable manager still adds
	    // an empty entry, e.g. a readable first and a failing second give "First Last, ".
	    Collection projectManagers = project.collectionValue( "ProjectManagers" );
	    for (int managerIndex = 0 ; managerIndex < projectManagers.size() ; managerIndex++) {
		DocumentLink managerLink = projectManagers.get(managerIndex).documentLinkValue();
		Document manager = null;
                managerLink.setAccessControl( false );

		try {
		    manager = application.getDocument( managerLink );
		}
		catch( AccessException tooBad ) {
		    
		    //do nothing
		    
		}
		catch( DatastoreException e ) {
		    
		    //handle error
		    application.handleException( e );
		    
		}
		
		// sicherheitshalber auf null prüfen
		String managerName = "";
		if (manager != null) {
		    if ( manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull()) {
			managerName +=  manager.stringValue( "FirstName" );
		    }
		    if ( manager.hasValue("Name") && !manager.getValue("Name").isNull()) {
			managerName +=  " " + manager.stringValue( "Name" );
		    }
		}
		if (managerIndex < 1) {
		    projectManagerString += managerName;
		} else {
		    projectManagerString += (", " + managerName);		
		}
	    }

	    // Volumen ?
	    double volume = 0;
	    // "Volume" wins whenever the project has that field, even when it is null (then 0);
	    // otherwise "ProjectBudget" is used. Both are divided by 1000, e.g. 250000 becomes 250.0.
	    if ( project.hasValue( "Volume" ) ) {
		// Volumen dem Projekt direkt zugewiesen ??
		if ( !project.getValue( "Volume" ).isNull( ) ) {
		    volume = ( ( project.doubleValue( "Volume" ) ) / (1000.0) );
		}
	    }
	    else {
	    if ( !project.getValue( "ProjectBudget" ).isNull( ) ) {
		// sicherstellen,das Volumen in [t€] ausgewiesen wird
		volume = ( ( project.doubleValue( "ProjectBudget" ) ) / (1000.0) );
	    }
	    }

	    double plannedTime = 0.0;
	    double actualTime = 0.0;

	    double internalPlannedTime = 0.0;
	    double internalActualTime = 0.0;

	    double externalPlannedTime = 0.0;
	    double externalActualTime = 0.0;

	    // Zeiten auslesen.
            CollectionDocument allJobs = projectUtil.getJobs( true, false );
	    // Jobs are split by Job.isExternalEffort into external and internal sums of EstimatedTime
	    // and ActualTime; the same job collection is reused below to count employees.
	    for( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
		Document job = allJobs.getDocument(jobIndex);
		if ( Job.isExternalEffort(job) ) {
		    externalPlannedTime += job.doubleValue( "EstimatedTime" ); 
		    externalActualTime += job.doubleValue( "ActualTime" ); 
		}
		else {
		    internalPlannedTime += job.doubleValue( "EstimatedTime" );
		    internalActualTime += job.doubleValue( "ActualTime" ); 

		}
	    }

	    // Hours are turned into days, e.g. 40 planned hours at 8 hours per day give 5.0.
	    internalPlannedTime /= workingHoursDay;
	    externalPlannedTime /= workingHoursDay;

	    internalActualTime /= workingHoursDay;
	    externalActualTime /= workingHoursDay;

	    plannedTime = internalPlannedTime + externalPlannedTime;
	    actualTime = internalActualTime + externalActualTime;

	    // zeitlicher Aufwand (Ist) im Verhältnis zum Plan
	    double effortPercent = 0.0;
	    // The ratio stays 0 when nothing is planned; 6 actual over 5 planned days gives 1.2, a
	    // fraction rather than a percent value.
	    if (plannedTime > 0) {
		effortPercent = actualTime / plannedTime;
	    }

	    double factor = 0.0;
	    Document configDoc = projectile.getConfig(  );

	    // When "HourlyPriceProduction" is null the factor stays 0, and every time-based cost below
	    // is 0.
	    if( !configDoc.getValue( "HourlyPriceProduction" ).isNull(  ) )
		factor = configDoc.doubleValue( "HourlyPriceProduction" );

	    // Costs multiply days, not hours, by the factor and divide by 1000, e.g. 5 planned days at
	    // factor 100 give 0.5.
	    double projectEstimatedCost = plannedTime * factor  / 1000;
	    double projectActualCost = actualTime * factor / 1000;
	    double projectInternalActualCost = internalActualTime * factor / 1000;
	    double projectExternalActualCost = externalActualTime * factor / 1000;

	    // Direct costs from DirectCost.getDirectCosts are scaled to thousands like the other
	    // costs.
	    double realCosts = ( DirectCost.getDirectCosts( project ) ) / 1000.0;

	    DateTime plannedBegin = null;
	    DateTime plannedEnd = null;
	    if( !project.getValue( "ProjectBeginDatePlanning" ).isNull(  ) ) plannedBegin = project.dateValue( "ProjectBeginDatePlanning" );
	    if( !project.getValue( "ProjectEndDatePlanning" ).isNull(  ) ) plannedEnd = project.dateValue( "ProjectEndDatePlanning" );

	    int involvedEmployees = 0;

	    // Mitarbeiter
	    Hashtable jobEmployees = new Hashtable();

	    // Distinct employees are counted by using each job's Employee link as a Hashtable key;
	    // jobs without an employee are ignored.
	    for( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
		Document currentJob = allJobs.getDocument(jobIndex);
		if( !currentJob.getValue( "Employee" ).isNull(  ) ) {
		    
		    DocumentLink employeeLink = currentJob.documentLinkValue( "Employee" ); 
		    employeeLink.setAccessControl( false );
		    if ( !jobEmployees.containsKey(employeeLink) ) {
			jobEmployees.put(employeeLink, " ");
		    }
		}
	    }
	    involvedEmployees = jobEmployees.size();

	    // Fertigstellung
	    double progress = (projectUtil.getCompletion( new DateTime( ) ))/100.0;

	    // The row suffix is 1-based, matching the key naming described for the context map.
	    int i = projectIndex + 1;
	    context.put("ProjektNummer" + i, projectNumber);
	    context.put("ProjektName" + i, projectName);

	    String projectClass = "";

	    // Tage statt Stunden
	    int calendarDays = 0;
	    // Planned calendar days are the millisecond gap truncated to whole days; if either date is
	    // missing they stay 0, which lands in class C.
	    if ( plannedBegin != null && plannedEnd != null ) {
		long msecs = plannedEnd.getTime().getTime() - plannedBegin.getTime().getTime();
		calendarDays = (int) ( msecs  / (1000*60*60*24) );
	    }

	    boolean internalProject = false;

	    // Class by planned duration: over 200 days A, 51 to 200 B, 21 to 50 C if the "External"
	    // flag is true and B otherwise, 20 or fewer C; e.g. 30 days with the flag false gives B.
	    internalProject = project.booleanValue( "External" );

	    // nu mal ganz simpel
	    if ( calendarDays > 200 ) {
		projectClass = "A";
	    } else if ( calendarDays > 50 ) {
		projectClass = "B";
	    } else if ( calendarDays > 20 ) {
		if ( internalProject ) {
		    projectClass = "C";
		} else {
		    projectClass = "B";
		}
	    } else {
		projectClass = "C";
	    }	 	 

	    context.put("KundenName" + i, customerName);
	    context.put("KundenNummer" + i, customerNumber);
	    context.put("User" + i, userName );
	    context.put("Klasse" + i, projectClass);
	    context.put("Volumen" + i, new Double( volume ) );
	    context.put("Manager" + i, projectManagerString);
	    context.put("Auftraggeber" + i, employerName);
	    // Plan dates are stored only when set, so the template gets no key at all for a missing
	    // date.
	    if ( plannedBegin != null)  context.put("PlanBegin" + i, plannedBegin.getTime() );
	    if ( plannedEnd != null) context.put("PlanEnde" + i, plannedEnd.getTime() );
	    // PlanDauer and DiffDauer are working days derived from hours; DiffDauer is negative when
	    // actual time is below plan.
	    context.put("PlanDauer" + i, new Double( plannedTime ) ); // in Tagen ...
	    context.put("DiffDauer" + i, new Double( actualTime-plannedTime ) ); // in Tagen ...
	    context.put("ProzAufwand" + i, new Double( effortPercent ) ); // Prozentuale Angabe
	    context.put("PlanKosten" + i, new Double( projectEstimatedCost ) ); // Kosten in t€
	    context.put("IstKosten" + i, new Double( projectActualCost ) ); // Kosten in t€
	    context.put("IstKostenInt" + i, new Double( projectInternalActualCost ) ); // Kosten in t€
	    context.put("IstKostenExt" + i, new Double( projectExternalActualCost ) ); // Kosten in t€
	    context.put("SachKosten" + i, new Double( realCosts ) ); // Kosten in t€
	    context.put("Faktor" + i, new Double( factor ) ); // Stundensatz 
	    // The employee count is stored as an Integer, unlike the Double figures around it.
	    context.put("Mitarbeiter" + i, new Integer( involvedEmployees ));
	    context.put("Fortschritt" + i, new Double( progress ) ); // Prozentuale Angabe
	}


	// The user's "Employee" value, with spaces turned into underscores and then purified, names
	// the per-user folder under ApplicationPath/charts; mkdirs creates it if it is missing.
	String userString = ( ( Projectile )application.getData( "Projectile" ) ).getUser(  ).stringValue( "Employee" );

	if( userString.indexOf( " " ) > -1 )
	    userString = userString.replace( ' ', '_' );
	
	userString = StringUtils.purifyFileName( userString );


	String pathName;
	pathName = application.getSystemProperty( "ApplicationPath" ).stringValue(  ) + File.separatorChar + "charts" + File.separatorChar + userString;

	( new File( pathName ) ).mkdirs();


	String printFileName;

	// The file name is fixed, so a later run by the same user overwrites the earlier list.
	printFileName = application.getSystemProperty( "ApplicationPath" ).stringValue(  ) + File.separator + "charts" + File.separator + userString + File.separator + "Projektliste.xls";

	String filesetName;
	filesetName = "Projektliste.xls";

	//get AareonReports customization
	Document aareonReportConfig = projectile.getCustomization( "AareonReports" );

	//get AareonReports configuration
	String reportTemplate = "";
	// The template path is ApplicationPath plus the "ProjektListeTemplate" customization value,
	// which is only read when the field exists and is non-null.
	if (aareonReportConfig.hasValue("ProjektListeTemplate") && 
	    !aareonReportConfig.getValue( "ProjektListeTemplate" ).isNull(  ) ) {
	    reportTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue(  ) + File.separatorChar + aareonReportConfig.stringValue("ProjektListeTemplate");
	}

	// merge xls template and context data
	XlsTemplate template = null;

	// Each stream is closed in a finally block, so it is released even when load or merge throws.
	try {
	    FileInputStream inputStream = new FileInputStream(reportTemplate);
	    try {
		template = XlsTemplate.load(inputStream);
	    } finally {
		inputStream.close();
	    }

	    FileOutputStream outFile = new FileOutputStream(printFileName);
	    try {
		template.merge(context, outFile);
	    } finally {
		outFile.close();
	    }

	
	    String purpose = "Projektliste";

	    // "$charts/" + userString must name the same per-user folder written above, and
	    // filesetName must match the written file, or the download will not find it.
	    DownloadableFileset fileset = new DownloadableFileset( "$charts/" + userString, ( ServletApplication )application, false );
	    fileset.add( filesetName );
	    
	    FilesetView filesetView = new FilesetView( 
		(ServletApplication)application, application.getCaption( "Application", purpose ), fileset, "_new" );     
	    
	    try {
		// The viewer opens with target "_new"; if showing fails, the error goes to handleException
		// while the file stays on disk.
		application.show( filesetView );
	    }
	    catch( ApplicationException ex ) {
		
		//handle error
		application.handleException( ex );
		
	    }

	} catch (IOException ex) {
	    // An IOException from loading the template, writing the output or building the download is
	    // only logged; the user gets no dialog.
	    application.log(ex);
	}
    }
}
