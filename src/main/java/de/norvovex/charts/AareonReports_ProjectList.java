/*
 * Builds a spreadsheet project list for the main projects selected in a chart view and offers it
 * as a download. One static method walks the view's Inputdata links and keeps projects without a
 * parent. For each one it gathers number, name, customer, employer, managers, volume, planned and
 * actual effort in days, costs in thousands, staff count, duration class and completion into one
 * flat map, with keys suffixed by the project's position (1, 2, ...). That map is merged into an
 * .xls template named in a customization document, written to a per-user charts folder under the
 * application path, and shown through a fileset view. Access, datastore and I/O errors are
 * skipped, handled or logged rather than thrown to the caller.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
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

public class AareonReports_ProjectList {


	/**
	 * Reads the selection from the view's document; if no main project is selected it shows an
	 * error dialog and returns without writing anything.
	 */
	public static void createProjectList (Application app, View view)
	{
	  /* create subset of selected projects */
      Map contextHashtable =new HashMap();
      // Only main projects end up here; a project's position in this collection, not in Inputdata,
      // becomes the key suffix later.
      CollectionDocument CollectionSelectedProjects = new CollectionDocumentImpl(app);
      Document ProjectDoc = null;
      DocumentLink projectdoclink;
      Projectile pt = (Projectile) app.getComponentOfType(de.norvovex.projectile.Projectile.class);
      Document ChartIntro =view.getDocument();
      ValueList vlInputdata = ChartIntro.collectionValue("Inputdata");
      for (int p = 0; p < vlInputdata.size(); p++) //only selected documents
      {
        projectdoclink=vlInputdata.get(p).documentLinkValue();
        // Links in Inputdata that are not of type Project are ignored.
        if (projectdoclink.getType().equals("Project"))
        {
          // Access control is switched off on the link before loading. An AccessException still
          // leaves the document null and the project is skipped silently, while a
          // DatastoreException goes to handleException and also leaves it null.
          projectdoclink.setAccessControl(false);
          ProjectDoc = null;
          try {
            ProjectDoc = app.getDocument(projectdoclink);
          } catch (AccessException e) { 	} catch (DatastoreException e) {
			  app.handleException(e);
			}
          // Projects with a ParentProject are subprojects and are left out of the list.
          if (ProjectDoc != null && ProjectDoc.getValue("ParentProject").isNull())//only main projects
          {
            CollectionSelectedProjects.addDocument(ProjectDoc);
          }
        }
      }
      if (CollectionSelectedProjects.getDocumentCount() < 1)
      {
        
    	  ViewDialog infoView =
                  new ViewDialog (
                      (byte) 2,
                      app.getCaption("Error", "At least one project must be selected"), null);
          view.showDialog(infoView);
    	  
        return;
      }
      
      // Working hours per day come from the calendar of the configured branch (Filiale). A missing
      // calendar, or a value of zero or less, falls back to 8, which keeps the day conversions
      // below from dividing by zero or a negative number.
      Document Config = pt.getConfig();
      Value branch = Config.getValue("Filiale");
      Calendar kal = pt.getCalendar(branch.stringValue());
      double betriebsTagesStdn = 8.0;//working hours per day
      if (kal != null)
      {
    	  betriebsTagesStdn = kal.getWorkingHoursDay();
      }
      if (betriebsTagesStdn <= 0)
      {
    	  betriebsTagesStdn = 8.0;  
      }
      //generate entries
      for (int p = 0; p < CollectionSelectedProjects.getDocumentCount(); p++) //only selected main projects
      {
        ProjectDoc = CollectionSelectedProjects.getDocument(p);
        Project projectClass = new Project(ProjectDoc);
        String ProjektName ="";
        String ProjektNummer ="";
        String KundenName ="";
        String KundenNummer ="";
        String Auftraggeber= "";
        String manager  ="";
        // When Number is set it replaces the Project value as the displayed project number.
        ProjektName = ProjectDoc.stringValue("Description");
        ProjektNummer =ProjectDoc.stringValue("Project");
        if (!ProjectDoc.getValue("Number").isNull()){
        	ProjektNummer =ProjectDoc.stringValue("Number");
        } 
			// The User column gets the logged-in user's display name, the same for every project,
			// not a project manager.
			Document user = ((Projectile)app.getComponentOfType(Projectile.class)).getUser();
		    manager = user.getDisplayName(false);
			
		        // Customer name and number stay empty when the Customer link is null or
		        // getCustomer returns null.
		        if (!ProjectDoc.getValue("Customer").isNull())
			      {
			        Document customer = projectClass.getCustomer();
			        if (customer != null) {
			          KundenName = customer.getDisplayName(false);
			          KundenNummer = customer.stringValue("ContactNumber");
			        }
			      }
          /*Client*/
          if (ProjectDoc.hasValue("Employer")) { 
          if (!ProjectDoc.getValue("Employer").isNull())
          {
            DocumentLink Auftraggeberlink = ProjectDoc.documentLinkValue("Employer");
            Document Auftraggeberdoc =null;
            Auftraggeberlink.setAccessControl(false);
            try {
              Auftraggeberdoc = app.getDocument(Auftraggeberlink);
            } catch (AccessException e) { } catch (DatastoreException e) {
			  app.handleException(e);
			}
            if( Auftraggeberdoc !=null)
            {
              if (Auftraggeberdoc.hasValue("FirstName"))
                {if (!Auftraggeberdoc.getValue("FirstName").isNull())
                  {
                  Auftraggeber = Auftraggeber + Auftraggeberdoc.stringValue("FirstName");
                  }
                }
              if (Auftraggeberdoc.hasValue("Name"))
                {if (!Auftraggeberdoc.getValue("Name").isNull())
                  {
                  Auftraggeber = Auftraggeber + " " + Auftraggeberdoc.stringValue("Name");
                  }
                }
            }
          }
          }
        /*Project_Managers*/
       
        String ListManager = "";
        // Managers are joined with ", " in list order; a manager whose document cannot be loaded
        // still adds its separator and an empty name, so two managers with the second unreadable
        // give the first name followed by ", ".
        ValueList vlProjectManager = ProjectDoc.collectionValue("ProjectManagers");
        String manager2 = "";
    
        for (int a =0; a < vlProjectManager.size(); a++)
        {
          DocumentLink Mlink = vlProjectManager.get(a).documentLinkValue();
          Document Mdoc = null;
          Mlink.setAccessControl(false);
          manager2 = "";
          try {
            Mdoc = app.getDocument(Mlink);
          } catch (AccessException e) {  } catch (DatastoreException e) {
			  app.handleException(e);
			}
          if( Mdoc != null )
          {
            if (Mdoc.hasValue("FirstName"))
              {if (!Mdoc.getValue("FirstName").isNull())
                {
                manager2 = manager2 + Mdoc.stringValue("FirstName");
              }
              }
            if (Mdoc.hasValue("Name"))
              {if (!Mdoc.getValue("Name").isNull())
                {
                manager2 = manager2 + " " + Mdoc.stringValue("Name");
              }
              }
          }
          if (a < 1)
          {
            ListManager = ListManager + manager2;
          }else
          {
            ListManager = ListManager + ", " + manager2;
          }
        }
        //calculate volume, period, manpower, etc.
        double volume = 0;
    
        // Volume is used when the field exists, otherwise ProjectBudget. If Volume exists but is
        // null, the result is 0 and ProjectBudget is not used. Either value is divided by 1000, so
        // 250000 becomes 250.0.
        if (ProjectDoc.hasValue("Volume"))
        {
          if (!ProjectDoc.getValue("Volume").isNull())
          {
            volume = ProjectDoc.doubleValue("Volume");
        	volume = volume / 1000.0;//in thousands
          }
        }else
        {
           if (!ProjectDoc.getValue("ProjectBudget").isNull())
           {
        	  volume = ProjectDoc.doubleValue("ProjectBudget");
        	  volume = volume / 1000.0;//in thousands
           }
        } 
        double effort = 0.0f;
        double effortPlanInternal = 0f;
        double effortActualInternal = 0f;
        double effortPlanExternal = 0f;
        double effortActualExternal = 0f;
        boolean external;
        // This one job collection feeds both the effort sums and the staff count below.
        CollectionDocument jobs = projectClass.getJobs(true, false);
        for( int j = 0; j < jobs.getDocumentCount(); j++)
        {
          Document job = jobs.getDocument(j);
          //distinguish external and internal effort
          if (Job.isExternalEffort(job)) {
           external = true;
          } else {
        	  external = false;
          }
          if (external){//external job
        	effortPlanExternal += job.doubleValue("EstimatedTime");
        	effortActualExternal += job.doubleValue("ActualTime");
          }else{//internal working time
          	effortPlanInternal += job.doubleValue("EstimatedTime");   
          	effortActualInternal += job.doubleValue("ActualTime");
          }
        }
        // Hours become days by dividing by the working hours per day: 40 estimated hours at 8
        // hours per day give 5.0 days.
        effortPlanInternal = effortPlanInternal / betriebsTagesStdn;
        effortPlanExternal = effortPlanExternal / betriebsTagesStdn;
        effortActualInternal = effortActualInternal / betriebsTagesStdn;
        effortActualExternal = effortActualExternal / betriebsTagesStdn;
        effort = effortPlanInternal + effortPlanExternal;
        double effortActual = effortActualInternal + effortActualExternal;
        double effortRatio;
        // Actual over planned days, e.g. 6 actual against 5 planned gives 1.2; with no planned
        // effort the ratio is 0 and no division is made.
        if (effort > 0){
        	effortRatio = effortActual / effort;
        }
        else
        {
        	effortRatio = 0f;
        }
        //cost rate from the configuration
        double costrateday=0.0;
        Document configDoc = pt.getConfig();
        // HourlyPriceProduction is multiplied by effort in days, so 5 days at 800 give 4000,
        // reported as 4.0 after the division by 1000; a null value makes every cost 0. The same
        // value is put under Faktor.
        if (!configDoc.getValue("HourlyPriceProduction").isNull()){
        	costrateday = configDoc.doubleValue("HourlyPriceProduction");
        }
        double costProject = effort * costrateday;
        double costProjectActual = effortActual * costrateday;
        costProject = costProject / 1000.0;
        costProjectActual = costProjectActual / 1000.0;
        double costProjectActualInternal = effortActualInternal * costrateday;
        double costProjectActualExternal = effortActualExternal * costrateday;
        costProjectActualInternal = costProjectActualInternal / 1000.0;
        costProjectActualExternal = costProjectActualExternal / 1000.0;
        // Direct costs come from DirectCost.getDirectCosts and are reported in thousands like the
        // other amounts.
        double directcosts = DirectCost.getDirectCosts(ProjectDoc);
        directcosts = directcosts / 1000.0; //in thousands
        //Planned begin and end of the project.
        DateTime ProjektAnfang = null;
        DateTime ProjektEnde = null;
        if (!ProjectDoc.getValue("ProjectBeginDatePlanning").isNull()){
        	ProjektAnfang = ProjectDoc.dateValue("ProjectBeginDatePlanning");
        }
        if (!ProjectDoc.getValue("ProjectEndDatePlanning").isNull()){
        	ProjektEnde = ProjectDoc.dateValue("ProjectEndDatePlanning");
        }
        int manpower = 0;   
		//Calculate number of involved employees.
		Document currentJob;
		// The Hashtable serves only as a set of distinct Employee links across all jobs; jobs
		// without an employee are not counted, so three jobs done by two people give 2.
		Hashtable htTimetableEmployee =new Hashtable();
		int nanzEmployees = 0;
		for( int j = 0; j < jobs.getDocumentCount(); j++)
        {
			currentJob = jobs.getDocument(j);
			if( !currentJob.getValue("Employee").isNull() )
			{
				DocumentLink dl = currentJob.documentLinkValue("Employee");
				dl.setAccessControl(false);
				if( !htTimetableEmployee.containsKey(dl))
				{
					htTimetableEmployee.put(dl," ");						
				}
			}
        }
		nanzEmployees = htTimetableEmployee.size();
        manpower = nanzEmployees;        
        // Completion is taken at the current time and divided by 100, so 75 becomes 0.75.
        double completion =projectClass.getCompletion(new DateTime()) / 100.0f;
        // Keys are numbered from 1 by position among the selected main projects, so the first
        // project gives ProjektNummer1, the second ProjektNummer2.
        int a =  p + 1;
        contextHashtable.put("ProjektNummer"+a,ProjektNummer);
        contextHashtable.put("ProjektName"+a,ProjektName);
        String projClass ="";
        //planned duration in calendar days
        int tage = 0;
        if (ProjektAnfang != null && ProjektEnde != null) {
            // Planned end minus begin in whole days, cut off by integer division; if either date
            // is missing it stays 0.
            long msecs = (ProjektEnde.getTime().getTime() - ProjektAnfang.getTime().getTime());
            tage = (int) (msecs / (60 * 60 * 24 * 1000));
        }
		boolean external2 = ProjectDoc.booleanValue("External");
		// Over 200 days is A, 51 to 200 is B, 21 to 50 is B for internal and C for projects marked
		// External, 20 or fewer is C. A 30-day external project is C, and so is one without plan
		// dates.
		if (tage > 200){
			projClass = "A";
		}else if (tage > 50){
			projClass = "B";
		}else if (tage > 20){
			if (external2 ){
				projClass = "C";
			}else{
				projClass = "B";
			}
		}else{
			projClass = "C";
		}
		contextHashtable.put("KundenName"+a,KundenName);
		contextHashtable.put("KundenNummer"+a,KundenNummer);
		contextHashtable.put("User"+a,manager);
        contextHashtable.put("Klasse"+a,projClass);
        contextHashtable.put("Volumen"+a,new Double(volume));
        contextHashtable.put("Manager"+a,ListManager);
        contextHashtable.put("Auftraggeber"+a,Auftraggeber);
		//attributes of projects
		if( ProjektAnfang != null )
		{
			// Plan dates are put only when set, so a project without them has no PlanBegin or
			// PlanEnde key.
			contextHashtable.put("PlanBegin"+a,ProjektAnfang.getTime());
		}
        if( ProjektEnde != null )
        { 
        	contextHashtable.put("PlanEnde"+a,ProjektEnde.getTime());
        }
        contextHashtable.put("PlanDauer"+a,new Double(effort));
        // Actual minus planned days, negative when the project is under plan.
        contextHashtable.put("DiffDauer"+a,new Double(effortActual-effort));        
        contextHashtable.put("ProzAufwand"+a,new Double(effortRatio));
        contextHashtable.put("PlanKosten"+a,new Double(costProject));
        contextHashtable.put("IstKosten"+a,new Double(costProjectActual));
        contextHashtable.put("IstKostenInt"+a,new Double(costProjectActualInternal));
        contextHashtable.put("IstKostenExt"+a,new Double(costProjectActualExternal));
        contextHashtable.put("SachKosten"+a,new Double(directcosts));
        contextHashtable.put("Faktor"+a,new Double(costrateday));
        contextHashtable.put("Mitarbeiter"+a,new Integer(manpower));
        contextHashtable.put("Fortschritt"+a,new Double(completion));
      }
      // The login comes from the user's Employee value; spaces become underscores and
      // purifyFileName cleans the rest before it names the output folder.
      String userloginname = ((Projectile)app.getComponentOfType(Projectile.class)).getUser().stringValue("Employee");
      if (userloginname.indexOf(" ")>-1)
  	  {
  		//replace blanks in user login with underscores
  		userloginname = userloginname.replace(' ', '_');
  	  }
      userloginname = StringUtils.purifyFileName(userloginname);
      String displayFileName = app.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar + "charts" + File.separatorChar + userloginname;
      // create dir if not existing
      File berichtDir = new File (displayFileName);
      // Creates ApplicationPath/charts/<login> if it is missing; if that fails, opening the output
      // stream below throws an IOException, which is logged.
      berichtDir.mkdirs();
      String printFileName = app.getSystemProperty("ApplicationPath").stringValue() + File.separator + "charts"+ File.separator+userloginname +
        File.separator + "Projektliste.xls";
      String filesetname = "Projektliste.xls";
      // The template path is the ProjektListeTemplate value, relative to the application path.
      // Without it, template stays empty, the FileInputStream constructor throws and the
      // IOException is logged, so no file is written or shown.
      Document aareonReports = pt.getCustomization("AareonReports");
      String template = "";
      if (! aareonReports.hasValue("ProjektListeTemplate")) {
        //no template to load
      } else if (! aareonReports.getValue("ProjektListeTemplate").isNull()) {
    	template = app.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar + aareonReports.stringValue("ProjektListeTemplate");
      }
      XlsTemplate templ=null;
      try{
        FileInputStream fin = new FileInputStream(template);
        // The template stream is closed before the output is opened, and each stream is closed in
        // a finally block even when load or merge fails.
        try {
          templ = XlsTemplate.load(fin);
        } finally {
          fin.close();
        }
        FileOutputStream fout = new  FileOutputStream(printFileName);
        try {
          templ.merge(contextHashtable, fout);
        } finally {
          fout.close();
        }
        String purpose = "Projektliste";
        // The fileset is built from the per-user charts folder and the workbook name; an
        // ApplicationException from show is handled here without affecting the written file.
        DownloadableFileset fileset = new DownloadableFileset ("$charts/" + userloginname, (ServletApplication) app, false);
        fileset.add(filesetname);
        FilesetView filesetview = new FilesetView ((ServletApplication) app, app.getCaption("Application","" + purpose), fileset, "_new");
        try {
			app.show (filesetview);
		} catch (ApplicationException e) {
			app.handleException(e);
		}
      }catch (IOException ex){
 	  // Any IOException from loading, merging or closing ends the method after logging, and
 	  // nothing is shown to the user.
 	  app.log(ex);
      }
   	}//createProjectList
}
