/*
 * Builds an HTML project report from a template, with one page for the project and one for each of
 * its subprojects. drawDocumentation resolves the template file, creates a per-user charts
 * directory, and calls collateProjectData for the project (index 0) and then for each subproject
 * (index 1 upward). Each collateProjectData call fills the placeholders of the one shared
 * TemplateReplacer and prints a page file. It loads documents, sums collections through
 * getCollectionSum and formats numbers through toString. Only after every page is printed does
 * drawDocumentation finalize the template and show the first page file as a download.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.FileServlet;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.HtmlUtils;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class ProjectDocumentation {

  /**
   * Entry point: collects every page into one TemplateReplacer, then opens a download view.
   * Failures while loading a subproject or showing the view are only logged; a failing system
   * property or template lookup propagates as an exception.
   */
  public static void drawDocumentation( View view, Document project ) throws ApplicationException {

    final Application application = view.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

    // The template path is the ApplicationPath system property joined with the relative
    // DocumentationTemplate property by the platform file separator.
    String template = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar
            + application.getSystemProperty( "DocumentationTemplate" ).stringValue();

    TemplateReplacer docuTemplate = new TemplateReplacer( template );

    // printName is the project number made usable as a file name; every page file name and the
    // download path are built from it.
    String printName = StringUtils.purifyFileName( project.stringValue( "Project" ) );

    Project projectUtil = new Project( project );

    CollectionDocument subprojectQuery = projectUtil.getSubprojects( true, true );

    // Spaces in the current user's employee name become underscores before purification, so "first
    // last" becomes "first_last". collateProjectData repeats this exact derivation, so both must
    // stay in step or pages land outside the offered directory.
    String userName = ( (Projectile) application.getComponentOfType( Projectile.class ) )
            .getUser()
            .stringValue( "Employee" );

    if ( userName.indexOf( " " ) > -1 ) {
      userName = userName.replace( ' ', '_' );
    }
    userName = StringUtils.purifyFileName( userName );


    String pathName = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar
            + "charts" + File.separatorChar + userName;

    // The per-user charts directory has to exist before any page is printed into it. mkdirs also
    // creates missing parents and just returns false when the directory already exists.
    new File( pathName ).mkdirs();

    // The top project is page index 0. The subproject count is passed so each call can work out
    // how many pages still follow.
    collateProjectData( view, project, docuTemplate, printName, 0, subprojectQuery.getCollection()
            .size() );

    for ( int projectIndex = 0; projectIndex < subprojectQuery.getCollection()
            .size(); projectIndex++ ) {

      Value subprojectKey = subprojectQuery.getCollection()
              .get( projectIndex );

      DocumentLink link = subprojectKey.documentLinkValue();

      Document subprojectDoc = null;

      try {

        // If a subproject cannot be loaded, the error is logged and that page is skipped.
        // projectIndex still advances, so page numbers follow the position in the query, not the
        // number of pages printed.
        subprojectDoc = application.getDocument( link );

      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }

      if ( subprojectDoc != null ) {
        collateProjectData( view, subprojectDoc, docuTemplate, printName, projectIndex + 1, subprojectQuery.getCollection()
                .size() );
      }
    }


    // Called once, after all collateProjectData calls have printed their pages.
    docuTemplate.finalize();

    // The "$charts/" + userName location matches the directory created above under
    // ApplicationPath/charts.
    DownloadableFileset fileset = new DownloadableFileset( "$charts/" + userName, (ServletApplication) application, false );

    // Only the first page file is offered. The _pageN files of the subprojects are not added to
    // the fileset.
    fileset.add( "ProjectReport_" + printName + ".html" );

    FilesetView filesetView = new FilesetView( (ServletApplication) application,
            application.getCaption( "Application", "ProjectReport" ), fileset, "_new" );

    try {

      // A failure to show the download view is logged and not rethrown.
      application.show( filesetView );

    } catch ( ApplicationException ex ) {
      application.log( ex );
    }

    return;
  }


  /**
   * Fills every placeholder for one project and prints one page. projectIndex is 0 for the top
   * project and n for the n-th subproject; subprojectsSize is the total number of subprojects.
   */
  private static void collateProjectData( View view,
          Document project,
          TemplateReplacer docuTemplate,
          String printName,
          int projectIndex,
          int subprojectsSize ) {

    final Application application = view.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
    Project projectUtil = new Project( project );

    AccessManager accessManager = application.getAccessManager();


    // The argument counts the pages still to come after this one. With 3 subprojects, the top
    // project passes 3 - 0 = 3 and the last subproject (index 3) passes 0.
    docuTemplate.forceNewPage( subprojectsSize - projectIndex );

    String projectNr = "";
    String projectName = "";
    String projektLeiter = "";
    String vertreter = "";
    String anlage = "";
    // The "Anlage" field shows the caption of the employee linked to the project's owner. It stays
    // empty if there is no owner or no employee for that owner.
    User owner = accessManager.getOwner( project );

    if ( owner != null ) {
      Employee ownerEmployee = projectile.getEmployeeForUser( owner );
      if ( ownerEmployee != null ) {
        anlage = ownerEmployee.getCaption( false );
      }
    }

    DateTime anlageDatum = new DateTime();

    DateTime sollStart = new DateTime();
    DateTime sollEnde = new DateTime();

    // Planned dates come straight from the project's planning fields, replacing the defaults
    // created just above.
    sollStart = new DateTime( project.dateValue( "ProjectBeginDatePlanning" ) );
    sollEnde = new DateTime( project.dateValue( "ProjectEndDatePlanning" ) );

    DateTime istStart = null;
    DateTime istEnde = null;

    // The activity defaults to PASSIVE when the Active field is missing or null.
    Value projectActivity = new Value( ProjectActivity.PASSIVE.toString() );

    if ( project.getValue( "Active" ) != null && !project.getValue( "Active" ).isNull() ) {
      projectActivity = project.getValue( "Active" );
    }

    // Element 0 is the actual start and element 1 the actual end. The end is only shown when a
    // start exists and the activity value is one of the workflow's closed states, so open projects
    // show no actual end.
    DateTime[] temp = projectUtil.getActualStartAndEnd();

    if ( temp[ 0 ] != null ) {

      istStart = new DateTime( temp[ 0 ] );

      ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig) application.getComponentOfType( ProjectWorkflowConfig.class );

      Collection closedStates = projectWorkflowConfig.getClosedStates();

      if ( closedStates.contains( projectActivity ) ) {
        istEnde = new DateTime( temp[ 1 ] );
      }
    }

    String sollDauer = "";
    String mitarbeiter = "";
    String unterProjekteMenge = "";
    String unterProjekteBezeichnung = "";
    String arbeitsPaket = "";
    String arbeitsPaketBezeichnung = "";

    projectNr = project.stringValue( "Project" );
    projectName = project.stringValue( "Description" );

    // Managers, team members and the hourly price are read from the top project. A project without
    // a top project uses itself.
    Document topProject = projectUtil.getTopProject();

    if ( topProject == null ) {
      topProject = project;
    }
    com.infodesire.v20.document.Collection managers = topProject.collectionValue( "ProjectManagers" );

    // The first entry in ProjectManagers becomes the project leader and the second becomes the
    // deputy. Any further entries are ignored.
    if ( managers.size() > 0 ) {

      if ( managers.size() >= 1 ) {
        Value employeeKey = new Value( managers.get( 0 )
                .documentLinkValue() );

        DocumentLink link = employeeKey.documentLinkValue();

        Document employeeDoc = null;

        try {
          employeeDoc = application.getDocument( link );
        } catch ( DatastoreException ex ) {
          application.log( ex );
        } catch ( AccessException ex ) {
          application.log( ex );
        }

        if ( employeeDoc != null ) {

          // firstName carries its trailing space only when present, so a missing first name yields
          // just the surname without a leading blank.
          String firstName = "";
          String name = "";

          if ( !employeeDoc.getValue( "FirstName" )
                  .isNull() ) {
            firstName = employeeDoc.stringValue( "FirstName" ) + " ";
          }
          if ( !employeeDoc.getValue( "Name" )
                  .isNull() ) {
            name = employeeDoc.stringValue( "Name" );
          }

          projektLeiter = firstName + name;
        }
      }

      if ( managers.size() >= 2 ) {
        Value employeeKey = new Value( managers.get( 1 )
                .documentLinkValue() );
        DocumentLink link = employeeKey.documentLinkValue();

        Document employeeDoc = null;

        try {
          employeeDoc = application.getDocument( link );
        } catch ( DatastoreException ex ) {
          application.log( ex );
        } catch ( AccessException ex ) {
          application.log( ex );
        }

        if ( employeeDoc != null ) {

          String firstName = "";
          String name = "";

          if ( !employeeDoc.getValue( "FirstName" )
                  .isNull() ) {
            firstName = employeeDoc.stringValue( "FirstName" ) + " ";
          }
          if ( !employeeDoc.getValue( "Name" )
                  .isNull() ) {
            name = employeeDoc.stringValue( "Name" );
          }

          vertreter = firstName + name;
        }
      }
    }

    // Team members are joined with ", " in collection order. Members whose document cannot be
    // loaded are skipped, but the lookup error is logged.
    com.infodesire.v20.document.Collection employees = topProject.collectionValue( "ProjectTeam" );

    for ( int i = 0; i < employees.size(); i++ ) {
      Value employeeKey = new Value( employees.get( i )
              .documentLinkValue() );
      DocumentLink link = employeeKey.documentLinkValue();

      Document employeeDoc = null;

      try {
        employeeDoc = application.getDocument( link );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }

      String separator = "";
      if ( i > 0 ) {
        separator = ", ";
      }

      if ( employeeDoc != null ) {

        String firstName = "";
        String name = "";

        if ( !employeeDoc.getValue( "FirstName" )
                .isNull() ) {
          firstName = employeeDoc.stringValue( "FirstName" ) + " ";
        }
        if ( !employeeDoc.getValue( "Name" )
                .isNull() ) {
          name = employeeDoc.stringValue( "Name" );
        }
        mitarbeiter += separator + firstName + name;
      }
    }


    // Unlike the team, subprojects are read from this project itself. Each number and description
    // is HTML-filtered and followed by <br>, so the two columns line up row by row.
    com.infodesire.v20.document.Collection subProjects = project.collectionValue( "Subprojects" );

    for ( int i = 0; i < subProjects.size(); i++ ) {
      Value projectKey = new Value( subProjects.get( i )
              .documentLinkValue() );

      DocumentLink link = projectKey.documentLinkValue();

      Document projectDoc = null;

      try {
        projectDoc = application.getDocument( link );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }

      if ( projectDoc != null ) {
        unterProjekteMenge += HtmlUtils.filterHtml( projectDoc.stringValue( "Project" ) ) + "<br>";
        unterProjekteBezeichnung += HtmlUtils.filterHtml( projectDoc.stringValue( "Description" ) ) + "<br>";
      }
    }


    // Work packages are the jobs of this project, each followed by <br> like the subproject rows.
    com.infodesire.v20.document.Collection jobs = project.collectionValue( "Jobs" );

    for ( int i = 0; i < jobs.size(); i++ ) {
      Value jobKey = new Value( jobs.get( i )
              .documentLinkValue() );

      DocumentLink link = jobKey.documentLinkValue();

      Document jobDoc = null;

      try {
        jobDoc = application.getDocument( link );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }

      if ( jobDoc != null ) {
        arbeitsPaket += jobDoc.stringValue( "Job" ) + "<br>";
        arbeitsPaketBezeichnung += jobDoc.stringValue( "Description" ) + "<br>";
      }
    }

    docuTemplate.replace( "Projekt", projectNr );
    docuTemplate.replace( "Beschreibung", HtmlUtils.filterHtml( projectName ) );
    docuTemplate.replace( "Projektleiter", projektLeiter );
    docuTemplate.replace( "Stellvertreter", vertreter );
    docuTemplate.replace( "Mitarbeiter", mitarbeiter );
    docuTemplate.replace( "Anlage", anlage );
    docuTemplate.replace( "Anlagedatum", anlageDatum.getDateString() );
    docuTemplate.replace( "Soll-Beginn", sollStart.getDateString() );
    docuTemplate.replace( "Soll-Ende", sollEnde.getDateString() );
    // The actual-date placeholders are only replaced when a value was found; otherwise they are
    // left as the template has them.
    if ( istStart != null ) {
      docuTemplate.replace( "Ist-Beginn", istStart.getDateString() );
    }
    if ( istEnde != null ) {
      docuTemplate.replace( "Ist-Ende", istEnde.getDateString() );
    }

    // A leading <br> is prepended to each list, so the first row starts on its own line.
    docuTemplate.replace( "Unterprojekt", "<br>" + unterProjekteMenge );
    docuTemplate.replace( "Unterprojektbezeichnung", "<br>" + unterProjekteBezeichnung );
    docuTemplate.replace( "Arbeitspaket", "<br>" + arbeitsPaket );
    docuTemplate.replace( "Arbeitspaketbezeichnung", "<br>" + arbeitsPaketBezeichnung );


    String auftragGeber = "";
    String ansprechPartner = "";
    String anschrift = "";
    String postLeitZahl = "";
    String ort = "";
    String land = "";
    String kontakt = "";

    Document customer = null;

    // The customer is only loaded when a Customer link is set. This block catches
    // DataNotFoundException and AccessException rather than DatastoreException, and a caught
    // failure leaves the remaining customer fields empty.
    if ( project.hasValue( "Customer" ) && project.getValue( "Customer" )
            .documentLinkValue() != null ) {
      try {
        customer = application.getDocument( project.getValue( "Customer" )
                .documentLinkValue() );

        // The customer line is the contact number, a space, then the Customer1 name.
        auftragGeber = customer.stringValue( "ContactNumber" ) + " " + customer.stringValue( "Customer1" );
        anschrift = customer.stringValue( "Address" );
        postLeitZahl = customer.stringValue( "PostalCode" );
        ort = customer.stringValue( "City" );
        land = customer.stringValue( "Country" );

      } catch ( DataNotFoundException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }
    }

    Document contact = null;

    if ( project.hasValue( "Contact" ) && project.getValue( "Contact" )
            .documentLinkValue() != null ) {
      try {
        contact = application.getDocument( project.getValue( "Contact" )
                .documentLinkValue() );

        String firstName = contact.stringValue( "ContactFirstName" );

        // A first name that is null, empty or the literal text "null" is left out, so only the
        // contact's surname is shown.
        if ( firstName != null && !firstName.equals( "" ) && !firstName.equals( "null" ) ) {

          ansprechPartner += firstName + " ";
        }

        ansprechPartner += contact.stringValue( "ContactName" );

      } catch ( DataNotFoundException ex ) {
      } catch ( AccessException ex ) {
        application.log( ex );
      }
    }

    docuTemplate.replace( "Kunde", auftragGeber );
    docuTemplate.replace( "Kontaktperson", ansprechPartner );
    docuTemplate.replace( "Adresse", anschrift );
    docuTemplate.replace( "PLZ", postLeitZahl );
    docuTemplate.replace( "Ort", ort );
    docuTemplate.replace( "Land", land );


    double budgets = 0.0;



    double offers = 0.0;

    Vector queryExpressions = new Vector();
    // Offers are limited to OfferHeader documents whose OfferStatus matches "Offer Included". The
    // operator byte is passed through as it stands.
    QueryExpression queryExpression = new QueryExpression( "OfferStatus", (byte) 0, new Value( "Offer Included" ) );
    queryExpressions.addElement( queryExpression );

    Vector queryProjectExpressions = new Vector();

    // The project-expression vector is empty, so only the status filter narrows the offers.
    CollectionDocument offerCollection = projectUtil.getActualOfType( true, true, "OfferHeader", queryProjectExpressions, queryExpressions );

    offers = getCollectionSum( view, offerCollection.getCollection(), "Amount" );

    // Budget is used first. When it is zero or negative, ProjectBudget is used instead, if
    // present.
    if ( project.hasValue( "Budget" ) ) {
      budgets = project.doubleValue( "Budget" );

      if ( budgets <= 0 && project.hasValue( "ProjectBudget" ) ) {
        budgets = project.doubleValue( "ProjectBudget" );
      }
    }

    // The offer share of the budget is (offers / budgets) * 100. For offers 4500 and budget 6000
    // this is 75, printed with precision 2 inside "; ( ...% )". A zero budget yields an empty
    // string instead of a division by zero.
    String budPercent = budgets != 0 ? "; ( " + toString( ( offers / budgets ) * 100, 2 ) + "% )" : "";

    docuTemplate.replace( "Projektbudget", toString( budgets, 2 ) );
    docuTemplate.replace( "Angebotspreis", toString( offers, 2 ) );
    docuTemplate.replace( "BudgetProzent", budPercent );


    double arbKostenGesamt = 0.0;
    double arbIstKostenGesamt = 0.0;
    double arbIstKostenAZR = 0.0;


    ComputationCache recalculateCache = projectile.getComputationCache();

    // The same jobTimes table is handed to getActualJobCost and later to getTrackedCost, so both
    // calls work with one table.
    Hashtable jobTimes = new Hashtable();

    try {

      // Planned job cost, and the first element of the actual job-cost result. If either call
      // throws a DatastoreException, the values not yet assigned stay 0.0.
      arbKostenGesamt = projectUtil.getJobCost( true, null, null, recalculateCache );

      arbIstKostenGesamt = projectUtil.getActualJobCost( true, null, null, recalculateCache, jobTimes, null, false )[ 0 ];

    } catch ( DatastoreException ex ) {
      application.log( ex );
    }

    // The actual-versus-planned job-cost percentage is built the same way as the budget percentage
    // and left empty when planned cost is zero.
    String arbPercent = arbKostenGesamt != 0 ? "; ( " + toString( ( arbIstKostenGesamt / arbKostenGesamt ) * 100, 2 ) + "% )" : "";

    docuTemplate.replace( "ArbKostenGesamt", toString( arbKostenGesamt, 2 ) );
    docuTemplate.replace( "ArbIstKostenGesamt", toString( arbIstKostenGesamt, 2 ) );
    docuTemplate.replace( "ArbProzent", arbPercent );


    double sollKostenGesamt = 0.0;
    double istKostenGesamt = 0.0;
    double istKostenAZR = 0.0;

    try {
      // The internal estimated cost and the internal tracked cost form the overall cost
      // comparison. A DatastoreException here also leaves the affected values at 0.0.
      sollKostenGesamt = projectUtil.getEstimatedCost( true, recalculateCache ).getInternalEstimated()
              .doubleValue();


      istKostenGesamt = projectUtil.getTrackedCost( true, recalculateCache, jobTimes ).getInternalActual()
              .doubleValue();

    } catch ( DatastoreException ex ) {
      application.log( ex );
    }

    String projPercent = sollKostenGesamt != 0 ? "; ( " + toString( ( istKostenGesamt / sollKostenGesamt ) * 100, 2 ) + "% )" : "";

    docuTemplate.replace( "SollKostenGesamt", toString( sollKostenGesamt, 2 ) );
    docuTemplate.replace( "IstKostenGesamt", toString( istKostenGesamt, 2 ) );
    docuTemplate.replace( "ProjProzent", projPercent );

    double sollStundenGesamt = 0.0;
    double istStundenGesamt = 0.0;
    double istStundenAZR = 0.0;

    // Estimated and booked hours come from one Status result, built with a fresh Hashtable.
    Status status = projectUtil.getTime( true, true, new Hashtable(), false );

    sollStundenGesamt = status.getEstimatedTime()
            .doubleValue();

    istStundenGesamt = status.getTime()
            .doubleValue();

    // For 40 planned and 30 booked hours this gives 75, shown as "; ( 75...% )". Zero planned
    // hours gives an empty string.
    String hourPercent = sollStundenGesamt != 0 ? "; ( " + toString( ( istStundenGesamt / sollStundenGesamt ) * 100, 2 ) + "% )" : "";

    docuTemplate.replace( "SollStundenGesamt", toString( sollStundenGesamt, 2 ) );
    docuTemplate.replace( "IstStundenGesamt", toString( istStundenGesamt, 2 ) );
    docuTemplate.replace( "StundenProzent", hourPercent );


    double invoices = 0.0;

    queryExpressions = new Vector();
    queryExpression = new QueryExpression( "InvoiceStatus", (byte) 0, new Value( InvoiceStatus.BILLED.toString() ) );
    queryExpressions.addElement( queryExpression );

    queryProjectExpressions = new Vector();

    CollectionDocument invoiceCollection = projectUtil.getActualOfType( true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions );

    // The invoice total sums InvoiceTotal over InvoiceHeader documents whose InvoiceStatus matches
    // BILLED.
    invoices = getCollectionSum( view, invoiceCollection.getCollection(), "InvoiceTotal" );

    docuTemplate.replace( "RechnungenGesamt", toString( invoices, 2 ) );


    queryExpressions = new Vector();
    queryProjectExpressions = new Vector();

    // Payments are all Payment documents of the project, with no filter, summed over Receipt.
    CollectionDocument paymentCollection = projectUtil.getActualOfType( true, true, "Payment", queryProjectExpressions, queryExpressions );

    double payments = 0.0;

    payments = getCollectionSum( view, paymentCollection.getCollection(), "Receipt" );

    docuTemplate.replace( "ZahlungenGesamt", toString( payments, 2 ) );


    // Open invoices are billed invoices minus payments, and can turn negative when more was
    // received than billed.
    docuTemplate.replace( "OffeneRechnungenGesamt", toString( invoices - payments, 2 ) );

    // Quantitative completion is the booked-hours percentage again, as a bare number, and 0 when
    // no hours are planned.
    double quantit = sollStundenGesamt != 0 ? ( istStundenGesamt / sollStundenGesamt ) * 100 : 0;


    double qualit = 0.0;

    queryExpressions = new Vector();
    queryProjectExpressions = new Vector();

    CollectionDocument stateCollection = projectUtil.getActualOfType( true, true, "State", queryProjectExpressions, queryExpressions );

    Document state = null;
    ValueList states = stateCollection.getCollection();

    // newest report first, so the first entry is the latest state
    Sorting sorting = new Sorting( application );
    sorting.sort( "ReportDate", false );
    states.sort( sorting );

    // Qualitative completion is the State value of the newest state report. It stays 0.0 when
    // there is no report or the newest one cannot be loaded.
    if ( states.size() > 0 ) {
      Value stateKey = new Value( states.get( 0 )
              .documentLinkValue() );
      DocumentLink stateLink = stateKey.documentLinkValue();

      try {
        state = application.getDocument( stateLink );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }

      if ( state != null ) {
        qualit = state.doubleValue( "State" );
      }
    }

    docuTemplate.replace( "FertigGradQuant", toString( quantit, 2 ) );
    docuTemplate.replace( "FertigGradQual", toString( qualit, 2 ) );


    double stundenpreis = 0.0;

    double verrechSoll = 0.0;
    double verrechIst = 0.0;

    // topProject is never null here because of the fallback above, so only the HourlyPrice field
    // decides whether a price is used.
    if ( topProject != null && topProject.hasValue( "HourlyPrice" ) ) {
      stundenpreis = topProject.doubleValue( "HourlyPrice" );
    }

    // Billable amounts are hourly price times hours. A price of 80 and 12.5 booked hours gives
    // 1000 for VerrechIst.
    verrechSoll = stundenpreis * sollStundenGesamt;
    verrechIst = stundenpreis * istStundenGesamt;

    docuTemplate.replace( "VerrechSoll", toString( verrechSoll, 2 ) );
    docuTemplate.replace( "VerrechIst", toString( verrechIst, 2 ) );

    String printFileName = "";

    // Rebuilt exactly as in drawDocumentation, so the page is written into the directory that
    // method created and offers.
    String userName = ( (Projectile) application.getComponentOfType( Projectile.class ) )
            .getUser()
            .stringValue( "Employee" );

    if ( userName.indexOf( " " ) > -1 ) {
      userName = userName.replace( ' ', '_' );
    }
    userName = StringUtils.purifyFileName( userName );

    String filename = "/ProjectReport_" + printName;

    // the first page keeps the plain report name, following pages get a page suffix
    if ( projectIndex < 1 ) {
      // Index 0 writes ProjectReport_<printName>.html. Index n writes
      // ProjectReport_<printName>_page(n+1).html, so the first subproject gets _page2 and the
      // numbers follow the top page without a gap.
      printFileName = application.getSystemProperty( "ApplicationPath" ).stringValue() + "/charts/" + userName + "/ProjectReport_"
              + printName + ".html";
    } else {
      printFileName = application.getSystemProperty( "ApplicationPath" ).stringValue() + "/charts/" + userName + "/ProjectReport_"
              + printName + "_page" + ( projectIndex + 1 ) + ".html";
    }

    // The download path depends only on printName, so every page of one report shares it.
    String path = FileServlet.getChartDownloadPath( (ServletApplication) application, printName );

    // Prints the page with the placeholders filled so far into printFileName.
    docuTemplate.print( printFileName, path );

    return;
  }



  /**
   * Loads each document linked from the collection and adds its valueName field to the sum.
   * Documents that fail to load are logged and skipped, and an empty collection yields 0.0.
   */
  protected static double getCollectionSum( View view, ValueList collection, String valueName ) {
    double sum = 0.0;

    final Application application = view.getApplication();

    for ( int i = 0; i < collection.size(); i++ ) {
      Value documentKey = new Value( collection.get( i )
              .documentLinkValue() );
      DocumentLink link = documentKey.documentLinkValue();

      Document document = null;

      try {
        document = application.getDocument( link );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      } catch ( AccessException ex ) {
        application.log( ex );
      }

      if ( document != null ) {
        sum += document.doubleValue( valueName );
      }
    }

    return sum;
  }



  /**
   * Every amount, hour count and percentage in the report is printed through this with precision
   * 2.
   */
  protected static String toString( double dbl, int precision ) {
    String result = StringUtils.printPrecision( dbl, precision );
    return result;
  }

}
