/*
 * Builds a multi-page HTML project report from one template, with one page for a project and one
 * for each of its subprojects, and then offers the main page for download. drawDocumentation loads
 * a single TemplateReplacer and creates the user's charts directory. It calls collateProjectData
 * for the project at index 0 and then for each subproject at index i+1, and finalizes the template
 * only after every page has been printed. collateProjectData reads the project, its top project,
 * linked employees, customer, contact, offers, invoices, payments, costs, hours and state reports.
 * It writes them into named placeholders and prints the page to a file. getCollectionSum and
 * toString are its helpers for summing linked values and formatting numbers.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stateless holder of static methods; the shared state is the TemplateReplacer that
 * drawDocumentation creates and hands to every collateProjectData call.
 */
public class ProjectDocumentation {

	/**
	 * @param view The view 
	 * @param project The project document
	 * @throws ApplicationException
	 */
	public static void drawDocumentation( View view, Document project ) throws ApplicationException {
		
		// The Projectile object is fetched from the application's data store under the key
		// "Projectile"; the cast assumes that entry holds a Projectile.
		Application application = view.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// The template path is the ApplicationPath system property, a platform separator, then the
		// DocumentationTemplate property, so the template file lives relative to the application
		// directory.
		String template = application.getSystemProperty( "ApplicationPath" )
				.stringValue() + File.separatorChar + 
				application.getSystemProperty( "DocumentationTemplate" ).stringValue();

		TemplateReplacer docuTemplate = new TemplateReplacer( template );
		
		// printName is the purified project number; it becomes part of every page file name and of
		// the download entry below, so all of them must use this same value.
		String printName			= StringUtils.purifyFileName( project.stringValue( "Project" ) );
		Project projectUtil 		= projectile.createProject( project );

		// Get project list
		CollectionDocument subprojectQuery	= projectUtil.getSubprojects( true, true );
		
		// determine username and remove space in between
		String userName = ((Projectile)application.getData("Projectile")).getUser().stringValue("Employee");
		// Spaces become underscores before purifyFileName runs, so an employee value like "first
		// last" yields a directory named "first_last".
		if (userName.indexOf(" ")>-1) {
			userName = userName.replace(' ', '_');
		}
		userName = StringUtils.purifyFileName( userName );

		// Make sure that the target dir for the files exists
		String pathName = application.getSystemProperty( "ApplicationPath" ).stringValue()
				+ File.separatorChar + "charts" + File.separatorChar + userName;
		// The per-user charts directory must exist before collateProjectData prints into it;
		// mkdirs also creates the charts parent if it is missing.
		new File( pathName ).mkdirs();
		
		// The main project is always page index 0; the subproject count tells collateProjectData
		// how many pages follow.
		ProjectDocumentation.collateProjectData(view,project,docuTemplate, printName, 0, subprojectQuery.getCollection().size());
		
		for ( int projectIndex = 0 ; projectIndex < subprojectQuery.getCollection().size() ; 
			++projectIndex ) {
			
			// Each collection entry is a key holding a document link, which is resolved to the
			// full subproject document below.
			Value subprojectKey 	= subprojectQuery.getCollection().get( projectIndex );
			DocumentLink link		= subprojectKey.documentLinkValue();
			
			Document subprojectDoc	= null;
			try {
				// A subproject that cannot be loaded is logged and skipped, but projectIndex still
				// advances, so later pages keep their numbers (the entry at index 2 is still
				// written as page 4).
				subprojectDoc = application.getDocument( link );
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}

			if ( subprojectDoc != null )
				ProjectDocumentation.collateProjectData(view,subprojectDoc,docuTemplate, printName, (projectIndex+1), subprojectQuery.getCollection().size() );
			
		}
		
		// Called only once after all pages are collated, so every page has been printed before the
		// template is finalized.
		docuTemplate.finalize();
		
		// The fileset root "$charts/" plus userName matches the directory created above; only the
		// main page file is added, and further pages are not listed in the fileset.
		DownloadableFileset fileset = new DownloadableFileset( "$charts/" + userName, 
			(ServletApplication) application, false );
		fileset.add( "ProjectReport_" + printName + ".html" );
		FilesetView filesetView = new FilesetView( (ServletApplication) application,
			application.getCaption("Application","ProjectReport") , fileset, "_new" );
		try {
			// A failure to show the download view is logged and not rethrown, so the report files
			// remain on disk even if the view fails.
			application.show( filesetView );
		}
		catch ( ApplicationException ex ) {
			application.log( ex );
		}
	}	
	
	/**
	 * Fills the template with the data of one project and prints its page.
	 * 
	 * @param projectIndex Index of the printed page, 0 for the main project
	 * @param subprojectsSize Number of subprojects
	 */
	private static void collateProjectData( View view, Document project, TemplateReplacer docuTemplate, String printName, int projectIndex, int subprojectsSize ){
		
		Application application = view.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		Project projectUtil = projectile.createProject( project );
		AccessManager accessManager = application.getAccessManager();
		// The remaining page count is passed, e.g. with 3 subprojects the main page passes 3 and
		// the last subproject (index 3) passes 0.
		docuTemplate.forceNewPage( subprojectsSize - projectIndex );
		
		String projectNr = "";
		String projectName = "";
		String projektLeiter = "";
		String vertreter = "";
		String anlage = "";
		
		// The owner name from the access manager fills the Anlage placeholder.
		anlage = accessManager.getOwnerName(project);

		DateTime anlageDatum = new DateTime();
		DateTime sollStart = new DateTime();
		DateTime sollEnde = new DateTime();
		DateTime istStart = null;
		DateTime istEnde = null;
		
		// Planned start and end come straight from the planning date fields.
		sollStart = new DateTime( project.dateValue( "ProjectBeginDatePlanning" ) );
		sollEnde = new DateTime( project.dateValue( "ProjectEndDatePlanning" ) );
		
		// When Active is missing or null the activity defaults to "Passive", which never triggers
		// the actual end date below.
		Value projectActivity = new Value("Passive");
		if (project.getValue("Active")!=null && !project.getValue("Active").isNull()) {
			projectActivity = project.getValue("Active");
		}
		// getActualStartAndEnd returns a two-element array; nothing actual is shown unless element
		// 0 is set.
		DateTime temp[] = projectUtil.getActualStartAndEnd();
		if ( temp[0] != null ) {
			istStart = new DateTime( temp[ 0 ] );
			// The actual end is only taken for activities starting with "Closed" or equal to
			// "Lost"; otherwise istEnde stays null and the Ist-Ende placeholder is left
			// unreplaced.
			if ( projectActivity.stringValue().startsWith("Closed") || projectActivity.stringValue().equals("Lost") ) {
				istEnde = new DateTime( temp[ 1 ] );
			}
		}
		
		String sollDauer = "";
		String mitarbeiter = "";
		String unterProjekteMenge = "";
		String unterProjekteBezeichnung = "";
		String arbeitsPaket = "";
	    String arbeitsPaketBezeichnung = "";
	
		projectNr = project.stringValue("Project");
		projectName = project.stringValue("Description");
	
		// Managers and team are taken from the top project
		  Document topProject = projectUtil.getTopProject();
		  // Without a top project the project itself supplies managers, team and hourly price.
		  if (topProject==null) topProject=project;
		  Collection managers =  topProject.collectionValue("ProjectManagers"); 
		  // ProjectManagers is ordered: entry 0 becomes projektLeiter and entry 1 becomes
		  // vertreter; further entries are ignored.
		  if ( managers.size() > 0) {
			//get manager
			  if ( managers.size() >=1 ){
				Value employeeKey 	= new Value(managers.get(0).documentLinkValue());
				DocumentLink link		= employeeKey.documentLinkValue();
			      
				Document employeeDoc	= null;
				 try{
					 employeeDoc = application.getDocument( link );
				 }
				 catch ( DatastoreException ex ){
					 application.log( ex );
				 }
				 catch ( AccessException ex ) {
					 application.log( ex );
				 }
				 if (employeeDoc != null){
					 String firstName = "";
					 String name = "";
					 // A null first name is dropped together with its trailing space, so only the
					 // Name value is printed; an unloadable employee leaves the field empty.
					 if (!employeeDoc.getValue( "FirstName" ).isNull()) firstName = employeeDoc.stringValue( "FirstName" )+ " ";
					 if (!employeeDoc.getValue( "Name" ).isNull()) name = employeeDoc.stringValue( "Name" );
					 projektLeiter = firstName+name;
				}
			 }
			 if ( managers.size() >=2 ){
			//get deputy
				Value employeeKey 	= new Value(managers.get(1).documentLinkValue());
				DocumentLink link		= employeeKey.documentLinkValue();
				 
				 Document employeeDoc	= null;
				 try{
					 employeeDoc = application.getDocument( link );
				 }
				 catch ( DatastoreException ex ){
					 application.log( ex );
				 }
				 catch ( AccessException ex ) {
					 application.log( ex );
				 }
				 if (employeeDoc != null){
					 String firstName = "";
					 String name = "";
					 if (!employeeDoc.getValue( "FirstName" ).isNull()) firstName = employeeDoc.stringValue( "FirstName" )+ " ";
					 if (!employeeDoc.getValue( "Name" ).isNull()) name = employeeDoc.stringValue( "Name" );
					 vertreter = firstName+name;
				}
	
			 }
		  }
	
		 //make team
		  Collection employees =  topProject.collectionValue("ProjectTeam"); 
		  // Team members are joined with ", " between entries into one string for the Mitarbeiter
		  // placeholder.
		  for (int i=0;i<employees.size();i++){
	
			  Value employeeKey 	= new Value(employees.get(i).documentLinkValue());
			  DocumentLink link		= employeeKey.documentLinkValue();
			  Document employeeDoc = null;
		      try{
		    	  employeeDoc = application.getDocument( link );
		      }
		      catch ( DatastoreException ex ) {
		    	  application.log( ex );
		      }
		      catch ( AccessException ex ) {
		    	  application.log( ex );
		      }
		      String separator = "";
		      if (i>0) separator = ", ";
		      if ( employeeDoc != null ){
	
		    	  String firstName = "";
		    	  String name = "";
		    	  if (!employeeDoc.getValue( "FirstName" ).isNull()) firstName = employeeDoc.stringValue( "FirstName" )+ " "; 
		    	  if (!employeeDoc.getValue( "Name" ).isNull()) name = employeeDoc.stringValue( "Name" );
		    	  mitarbeiter += separator+firstName+name;
		      }		  
		  }
	
		  // Only direct subprojects of this page's project are listed; their numbers and
		  // descriptions go into two parallel strings, each entry followed by "<br>".
		  Collection subProjects =  project.collectionValue("Subprojects"); 
		  for (int i=0;i<subProjects.size();i++){
	
			  Value projectKey 	= new Value(subProjects.get(i).documentLinkValue());
			  DocumentLink link		= projectKey.documentLinkValue();
			      Document projectDoc	= null;
			      try{
			    	  projectDoc = application.getDocument( link );
			      }
			      catch ( DatastoreException ex ){
			    	  application.log( ex );
			      }
			      catch ( AccessException ex ) {
			    	  application.log( ex );
			      }
			      if ( projectDoc != null ){
				      unterProjekteMenge=unterProjekteMenge+projectDoc.stringValue("Project")+"<br>";
				      unterProjekteBezeichnung=unterProjekteBezeichnung+projectDoc.stringValue("Description")+"<br>";
			      }
		  }
	
		  // Jobs are collected the same way as subprojects, with job number and description in two
		  // parallel "<br>"-terminated strings.
		  Collection jobs =  project.collectionValue("Jobs"); 
		  for (int i=0;i<jobs.size();i++){
	
			  Value jobKey 	= new Value(jobs.get(i).documentLinkValue());
			  DocumentLink link		= jobKey.documentLinkValue();
			  Document jobDoc	= null;
			    try{
			    	jobDoc = application.getDocument( link );
			    }
			    catch ( DatastoreException ex ){
			    	application.log( ex );
			    }
			    catch ( AccessException ex ) {
			    	application.log( ex );
			    }
			    if ( jobDoc != null ){
				arbeitsPaket=arbeitsPaket+jobDoc.stringValue("Job")+"<br>";
				arbeitsPaketBezeichnung=arbeitsPaketBezeichnung+jobDoc.stringValue("Description")+"<br>";
			    }
		  }
	
		  docuTemplate.replace("Projekt", projectNr );
		  docuTemplate.replace("Beschreibung", projectName );
		  docuTemplate.replace("Projektleiter", projektLeiter );
		  docuTemplate.replace("Stellvertreter", vertreter );
		  docuTemplate.replace("Mitarbeiter", mitarbeiter );
		  docuTemplate.replace("Anlage", anlage );
		  docuTemplate.replace("Anlagedatum", anlageDatum.getDateString() );
		  docuTemplate.replace("Soll-Beginn", sollStart.getDateString() );
		  docuTemplate.replace("Soll-Ende", sollEnde.getDateString() );
		  if (istStart!=null) docuTemplate.replace("Ist-Beginn", istStart.getDateString() );
		  if (istEnde!=null) docuTemplate.replace("Ist-Ende", istEnde.getDateString() );
		  // An extra leading "<br>" is added here, so subprojects A and B give "<br>A<br>B<br>".
		  docuTemplate.replace("Unterprojekt", "<br>"+unterProjekteMenge );
		  docuTemplate.replace("Unterprojektbezeichnung", "<br>"+unterProjekteBezeichnung );
		  docuTemplate.replace("Arbeitspaket", "<br>"+arbeitsPaket );
		  docuTemplate.replace("Arbeitspaketbezeichnung", "<br>"+arbeitsPaketBezeichnung );
	
		  //Bestimme Auftraggeber
	
		  String auftragGeber = "";
		  String ansprechPartner = "";
		  String anschrift = "";
		  String postLeitZahl = "";
		  String ort = "";
		  String land = "";
		  String kontakt = "";
	    	
		  Document customer = null;
		  // The customer is only read when the Customer value exists and holds a link; on a lookup
		  // failure the customer fields stay empty strings.
		  if ( project.hasValue( "Customer" ) && project.getValue("Customer").documentLinkValue() != null ) {
	
			  try{
				customer = application.getDocument( project.getValue("Customer").documentLinkValue() );
				// The customer line is ContactNumber, a space, then Customer1.
				auftragGeber = customer.stringValue( "ContactNumber" ) + " "+customer.stringValue( "Customer1" );
				anschrift = customer.stringValue( "Address" );
				postLeitZahl = customer.stringValue( "PostalCode" );
				ort = customer.stringValue( "City" );
				land = customer.stringValue( "Country" );
			  }
			  catch ( DataNotFoundException ex )
			  {
				  application.log( ex );
			  }
			  catch ( AccessException ex )
			  {
				  application.log( ex );
			  }
		  }
	
		  Document contact = null;
		  if ( project.hasValue( "Contact" ) && project.getValue("Contact").documentLinkValue() != null ) {
	
			  try {
				contact = application.getDocument( project.getValue("Contact").documentLinkValue() );
			    String firstName = contact.stringValue( "ContactFirstName" );
			    
				  // The first name is skipped when null, empty or the literal text "null"; the
				  // ContactName is appended in every case.
				  if (firstName != null && !firstName.equals("") && !firstName.equals("null") ) {
					  ansprechPartner = ansprechPartner+firstName+ " ";
				  }
				  
			 	  ansprechPartner = ansprechPartner+contact.stringValue( "ContactName" );
			  }
			  catch ( DataNotFoundException ex )
			  {
			  }
			  catch ( AccessException ex )
			  {
				  application.log( ex );
			  } 
		  }
	
		  docuTemplate.replace("Kunde", auftragGeber );
		  docuTemplate.replace("Kontaktperson", ansprechPartner );
		  docuTemplate.replace("Adresse", anschrift );
		  docuTemplate.replace("PLZ", postLeitZahl );
		  docuTemplate.replace("Ort", ort );
		  docuTemplate.replace("Land", land );
	
		  double budgets = 0;
  		  double offers = 0;
  			
		  Vector queryExpressions = new Vector();
		  // Only OfferHeader documents whose OfferStatus matches "Offer Included" are summed into
		  // offers.
		  QueryExpression queryExpression1 =
			  	   new QueryExpression( "OfferStatus", (byte) 0, 
			  			   new Value("Offer Included") );
		  queryExpressions.addElement( queryExpression1 );
		  Vector queryProjectExpressions = new Vector();
		  CollectionDocument offerCollection = projectUtil.getActualOfType( true, true, "OfferHeader", queryProjectExpressions, queryExpressions );
		  offers = getCollectionSum( view, offerCollection.getCollection(), "Amount" );
		  
		  if ( project.hasValue( "Budget" ) ) {
			  budgets = project.doubleValue( "Budget" );
			  // Budget is preferred; ProjectBudget is used only when Budget is zero or negative
			  // and ProjectBudget exists.
			  if (budgets <= 0 && project.hasValue("ProjectBudget")) {
				  budgets = project.doubleValue("ProjectBudget");
			  }
		  }
			
		  // The percentage is omitted when the budget is 0, avoiding a division by zero; e.g.
		  // offers 1500 against budget 2000 give 75 with two decimals.
		  String budPercent = budgets != 0 ? "; ( "+ProjectDocumentation.toString( offers/budgets*100, 2 )+"% )" : "";
		  docuTemplate.replace( "Projektbudget", ProjectDocumentation.toString( budgets, 2 ));
		  docuTemplate.replace( "Angebotspreis", ProjectDocumentation.toString( offers, 2 ) );
		  docuTemplate.replace( "BudgetProzent", budPercent);
	
		  double arbKostenGesamt = 0;
		  double arbIstKostenGesamt = 0;
		  double arbIstKostenAZR = 0;
		  
		  RecalculateCache recalculateCache = projectile.getRecalculateCache();
			// The same jobTimes table and recalculateCache are handed to the job cost and tracked
			// cost calls below, so those calls share them.
			Hashtable jobTimes = new Hashtable();
		  
		  try {
			arbKostenGesamt = projectUtil.getJobCost( true, recalculateCache );
			// Element 0 of the returned array is the total actual job cost; if a
			// DatastoreException is thrown, the values not yet assigned stay 0.
			arbIstKostenGesamt = projectUtil.getActualJobCost(true, null, null, recalculateCache, jobTimes, null)[0];
		} catch (DatastoreException ex) {
			 application.log( ex );
		}
		  
		  // As with the budget, the job cost percentage is only shown for a nonzero planned job
		  // cost.
		  String arbPercent = arbKostenGesamt != 0 ? "; ( "+ProjectDocumentation.toString(arbIstKostenGesamt/arbKostenGesamt*100, 2)+"% )" : "";
		  docuTemplate.replace("ArbKostenGesamt",ProjectDocumentation.toString(arbKostenGesamt, 2) );
		  docuTemplate.replace("ArbIstKostenGesamt",ProjectDocumentation.toString(arbIstKostenGesamt, 2) );
		  docuTemplate.replace("ArbProzent",arbPercent);
	
	
		  double sollKostenGesamt = 0;
		  double istKostenGesamt = 0;
		  double istKostenAZR = 0;
		  
		  
		  try {
			// Planned and tracked totals use the internal estimated and internal actual values of
			// the returned cost objects.
			sollKostenGesamt = projectUtil.getEstimatedCost(true, recalculateCache ).getInternalEstimated().doubleValue();
			istKostenGesamt = projectUtil.getTrackedCost(true, recalculateCache, jobTimes).getInternalActual().doubleValue();
		  } catch (DatastoreException ex) {
			 application.log( ex );
		  }
	
			
		  // Percentage of tracked against estimated internal cost, suppressed when the estimate is
		  // 0.
		  String projPercent = sollKostenGesamt != 0 ? "; ( "+toString(istKostenGesamt/sollKostenGesamt*100, 2)+"% )" : "";
		  docuTemplate.replace("SollKostenGesamt",ProjectDocumentation.toString(sollKostenGesamt, 2) );
		  docuTemplate.replace("IstKostenGesamt",ProjectDocumentation.toString(istKostenGesamt, 2) );
		  docuTemplate.replace("ProjProzent",projPercent );
	
		  double sollStundenGesamt = 0;
		  double istStundenGesamt = 0;
		  double istStundenAZR = 0;
		  // A fresh Hashtable is passed here, so this call shares no table with the cost calls
		  // above.
		  Status status =
				projectUtil.getTime(true, true, new Hashtable(), false );
	
		  sollStundenGesamt = status.getEstimatedTime().doubleValue();
		  istStundenGesamt = status.getTime().doubleValue();
	
		  // e.g. 30 actual of 40 estimated hours give 75 with two decimals; suppressed when no
		  // hours are estimated.
		  String hourPercent = sollStundenGesamt != 0 ? "; ( "+toString(istStundenGesamt/sollStundenGesamt*100, 2)+"% )" : "";
		  docuTemplate.replace("SollStundenGesamt",ProjectDocumentation.toString(sollStundenGesamt, 2) );
		  docuTemplate.replace("IstStundenGesamt",ProjectDocumentation.toString(istStundenGesamt, 2) );
		  docuTemplate.replace("StundenProzent",hourPercent );
	
			
		 double invoices = 0;
	
		 queryExpressions = new Vector();
		 // Only invoice headers whose InvoiceStatus matches "Billed" are summed, using their
		 // InvoiceTotal values.
		 queryExpression1 = 
			   new QueryExpression( "InvoiceStatus", (byte) 0, 
					   new Value("Billed") );
		 queryExpressions.addElement(queryExpression1);
		 queryProjectExpressions = new Vector();
		 CollectionDocument invoiceCollection = projectUtil.getActualOfType( true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions );
		 invoices = getCollectionSum( view, invoiceCollection.getCollection(), "InvoiceTotal" );
	
		
		  docuTemplate.replace( "RechnungenGesamt", 
				  ProjectDocumentation.toString( invoices, 2 ) ); 				
	
		 queryExpressions = new Vector();
		 queryProjectExpressions = new Vector();
		 // Payments are queried with empty expression vectors, so no status filter is applied;
		 // their Receipt values are summed.
		 CollectionDocument paymentCollection = projectUtil.getActualOfType( true, true, "Payment", queryProjectExpressions, queryExpressions );
	
		 double payments = 0;
	
		 payments = getCollectionSum( view, paymentCollection.getCollection(), "Receipt" );
					
		 docuTemplate.replace( "ZahlungenGesamt", 
				 ProjectDocumentation.toString( payments, 2 ) ); 
	
		  // Open invoices are billed minus received, e.g. 10000 billed and 6000 received give
		  // 4000; the result can go negative.
		  docuTemplate.replace( "OffeneRechnungenGesamt", 
				  ProjectDocumentation.toString( invoices-payments, 2 ) ); 
	
	
		  // Quantitative completion reuses the hour ratio, e.g. 30 of 40 hours give 75; it is 0
		  // when no hours are estimated.
		  double quantit = sollStundenGesamt != 0 ? istStundenGesamt/sollStundenGesamt*100 : 0;
		  double qualit = 0;
	
		  // The newest state report gives the qualitative degree of completion
		  queryExpressions = new Vector();
		  queryProjectExpressions = new Vector();
		  CollectionDocument stateCollection = 
			  projectUtil.getActualOfType( true, true, "State", queryProjectExpressions, queryExpressions );
		  Document state = null;
		  Collection states = stateCollection.getCollection();
		  Sorting sorting = new Sorting( application );
		  sorting.sort( "ReportDate", false );
		  // After sorting by ReportDate with the flag false, entry 0 is the report that is read;
		  // with no State documents qualit stays 0.
		  states.sort( sorting );
		  
		  if ( states.size() > 0 ) {
			  Value stateKey = new Value( states.get( 0 ).documentLinkValue() );
			  DocumentLink stateLink = stateKey.documentLinkValue();
			      try {
			    	  state = application.getDocument( stateLink );
			      }
			      catch( DatastoreException ex ) {
			    	  application.log( ex );
			      }
			      catch( AccessException ex ) {
			    	  application.log( ex );
			      }
			      if ( state != null ) {
			    	  // The qualitative completion is the numeric State value of that report,
			    	  // printed as is.
			    	  qualit = state.doubleValue( "State" );
			      }
	      }
	      
  		  docuTemplate.replace( "FertigGradQuant", toString( quantit, 2 ) );
	      docuTemplate.replace( "FertigGradQual", toString( qualit, 2 ) );
	
	
		  double stundenpreis = 0;
		  double verrechSoll = 0;
		  double verrechIst = 0;
		  
		  // The hourly price comes from the top project (or the project itself), so subproject
		  // pages use the parent's rate.
		  if (topProject!=null && topProject.hasValue("HourlyPrice")) {
			  stundenpreis = topProject.doubleValue("HourlyPrice");
		  }
		  // Billable amounts are the price times planned and actual hours, e.g. 80 per hour times
		  // 40 hours gives 3200.
		  verrechSoll = stundenpreis*sollStundenGesamt;
		  verrechIst = stundenpreis*istStundenGesamt;
	
		  docuTemplate.replace( "VerrechSoll",toString( verrechSoll, 2 ) );
		  docuTemplate.replace( "VerrechIst",toString( verrechIst, 2 ) );
		  
		  String printFileName = "";
		  String url = "";
		  
		  
		  
		// determine username and remove space in between
		String userName = ((Projectile)application.getData("Projectile")).getUser().stringValue("Employee");
		if (userName.indexOf(" ")>-1) {
			userName = userName.replace(' ', '_');
		}
		userName = StringUtils.purifyFileName( userName );

		  // the first page gets the main file name, further pages a numbered one
		  if (projectIndex < 1){
			  printFileName = application.getSystemProperty( "ApplicationPath" ).stringValue()
					+"/charts/"+userName+"/ProjectReport_" + printName + ".html";
			  url = ((ServletApplication)application).getServletURL()+"File?f=$charts/"+
				userName+"/ProjectReport_"+printName;
		  } else {
			  printFileName = application.getSystemProperty( "ApplicationPath" ).stringValue()
				+"/charts/"+userName+"/ProjectReport_" + printName + "_page"+(projectIndex+1)+".html";
			  url = ((ServletApplication)application).getServletURL()+"File?f=$charts/"+
			  	userName+"/ProjectReport_"+printName;
		  }
		  // The cast requires the application to also be a URLRewriter; the rewritten url is
		  // passed with the file name to print.
		  url=((URLRewriter)application).rewrite(url);
		  // Printing happens after all placeholders of this page are set; the next
		  // collateProjectData call fills the same template for the next page.
		  docuTemplate.print( printFileName,url );
	}
	
	  /**
	   * Sums up the given value over all documents of the collection
	   * 
	   * @param view
	   * @param collection
	   * @param valueName
	   * @return The sum
	   */
	protected static double getCollectionSum( View view, Collection collection, String valueName ) {
		// Returns 0 for an empty collection.
		double sum = 0;

		Application application = view.getApplication();
		for ( int i = 0 ; i < collection.size() ; ++i ) {
			Value documentKey 	= new Value( collection.get( i ).documentLinkValue() );
			DocumentLink link	= documentKey.documentLinkValue();
			
			Document document = null;
			try {
				// Documents that cannot be loaded are logged and left out of the sum rather than
				// aborting it.
				document =  application.getDocument( link );
			}
			catch ( DatastoreException ex ) {
				application.log( ex );
			}
			catch ( AccessException ex ) {
				application.log( ex );
			}

			if ( document != null )
				sum += document.doubleValue( valueName );
		}
		
		return sum;
	}	  
	
	/**
	 * Deliver number as human readable string
	 * 
	 * @param dbl Number
	 * @param precision Number of decimal places
	 * @return Human readable number
	 */
	protected static String toString( double dbl, int precision ) {
		// Formatting is delegated to StringUtils.printPrecision with the requested number of
		// decimal places; every amount and percentage in the report uses 2.
		String result = StringUtils.printPrecision( dbl, precision );
		return result;
	}
}
