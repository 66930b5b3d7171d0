/*
 * Builds an RTF project plan from a template file and offers it for download. It fills in the
 * project's name and planned dates, then takes the working hours per day from the first Calendar
 * document found. It then adds one set of "Jobs" values per job that has a planned begin date,
 * ordered by that date. The filled template is printed into a per-user charts directory under the
 * application path and shown in a download view.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TreeMap;

public class ICDProjectPlan {
	
	/**
	 * The application must be castable to both ServletApplication and URLRewriter, and must hold a
	 * Projectile under the "Projectile" data key; otherwise the casts further down throw
	 * ClassCastException.
	 */
	public static void drawPlan(Document project) {
		Application application = project.getApplication();
		application.getSystemProperty("ProjectPlanTemplate").stringValue();
		String templateFileName = new StringBuffer()
                .append(application.getSystemProperty("ApplicationPath").stringValue())
                .append(File.separatorChar)
                .append(application.getSystemProperty("ProjectPlanTemplate").stringValue())
                .toString();
		TemplateReplacer replacer = new TemplateReplacer(templateFileName);
		replacer.replace("ProjektName", project.getDisplayName(false));
		replacer.replace("ProjektBeginn", project.dateTimeValue("ProjectBeginDatePlanning").getDateString());
		replacer.replace("ProjektEnde", project.dateTimeValue("ProjectEndDatePlanning").getDateString());
		
		// This is the fallback when no Calendar document exists; with 8, a job estimated at 20
		// hours shows as 2.5 days.
		double hoursPerDay = 8;
		
		// Arbeitszeit im Calender ermitteln:
		Query query = new Query();
		query.setDocumentType("Calendar");
		// The query runs with access control switched off.
		query.setAccessControl(false);
		CollectionDocument calendars = (CollectionDocument) application.performQuery(query);
		if (calendars.getDocumentCount() > 0) {
			Document calendar = (Document) calendars.getDocument(0);
			// Only the first calendar in the result is used, even if several exist.
			hoursPerDay = calendar.doubleValue("WorkingHoursDay");
		}
		   CollectionDocument allJobs = new Project(project).getJobs(true, true);
		      
		    // Liste sortieren nach (Jahr, Monat, Tag, Job); Jobs ohne Beginn werden nicht aufgenommen:
		    TreeMap sortMap = new TreeMap();
		    for (int i=0; i<allJobs.getDocumentCount(); i++) {
		       Document job          = (Document) allJobs.getDocument(i);
		       String   sortString = "";
		       // Jobs without a planned begin date get no key and are left out of the plan
		       // entirely.
		       if (!(job.getValue("BeginDatePlanning")).isNull()) {
		          // Calendar.MONTH is zero-based, so 5 March 2024 gives year 2024, month 2 and day
		          // of year 65, which becomes the prefix "202402065".
		          DateTime jobDate  = new DateTime(job.dateValue("BeginDatePlanning"));
		          // zero-padded so that the string order matches the date order
		          sortString = String.format("%04d%02d%03d",
		                   jobDate.get(Calendar.YEAR),
		                   jobDate.get(Calendar.MONTH),
		                   jobDate.get(Calendar.DAY_OF_YEAR))
		                   + job.stringValue("Job");
		       // Two jobs with the same begin date and the same "Job" value produce the same key,
		       // so the later one replaces the earlier and only one row appears.
		       sortMap.put(sortString, job);
		       }
		    }
		    
			// TreeMap iterates its keys in ascending string order, so the rows come out sorted by
			// date and then by job.
			Iterator mapIterator = sortMap.keySet().iterator();
		while (mapIterator.hasNext()) {
			String mapKey = (String) mapIterator.next();
			Document job = (Document) sortMap.get(mapKey);

			replacer.replacePosition("Jobs", "Name", job.getDisplayName(false));
			replacer.replacePosition("Jobs", "Mitarbeiter", application.getCaption(job.documentLinkValue("Employee"), false));
			
			DateTime jobBeginn = new DateTime();
			DateTime jobEnde = new DateTime();
			String kwLaenge = "";
			String beginEnde = "";
			// Every job taken from the map has a begin date, so this branch always runs here.
			if (!(job.getValue("BeginDatePlanning")).isNull()) {
				jobBeginn = new DateTime(job.dateValue("BeginDatePlanning"));
				int kw = jobBeginn.get(Calendar.WEEK_OF_YEAR);
				int kwJahr = jobBeginn.get(Calendar.YEAR);
				// The week number can belong to the neighbouring year; an early January day
				// counted in week 52 or 53 is labelled with the previous year, and a late December
				// day in week 1 with the next year.
				if (jobBeginn.get(Calendar.MONTH) == Calendar.JANUARY && kw > 50) kwJahr--;
				else if (jobBeginn.get(Calendar.MONTH) == Calendar.DECEMBER && kw == 1) kwJahr++;
				kwLaenge = "KW " + kw + " " + kwJahr;
				beginEnde = beginEnde+jobBeginn.getDateString();
			}
			if (!(job.getValue("EndDatePlanning")).isNull()) {
				jobEnde = new DateTime(job.dateValue("EndDatePlanning"));
				// With both dates set the text reads "<begin> - <end>"; with only an end date it
				// starts with " - ".
				beginEnde = beginEnde +" - "+jobEnde.getDateString();
			}
			replacer.replacePosition("Jobs", "Wann", kwLaenge);
			replacer.replacePosition("Jobs", "BeginnEnde", beginEnde);
			// Planned and actual hours are turned into working days, e.g. 12 hours over 8 hours
			// per day gives 1.5.
			replacer.replacePosition("Jobs", "Soll", StringUtils.printPrecision(job.doubleValue("EstimatedTime")/hoursPerDay, 2));
			replacer.replacePosition("Jobs", "Ist", StringUtils.printPrecision(job.doubleValue("ActualTime")/hoursPerDay, 2));
			
		}
		//this if makes sure, that leeren template is filled with spaces in spite of the fact there are no jobs with a begin date in the project
		if (sortMap.size() <1) {
			replacer.replacePosition("Jobs", "Name", " ");
			replacer.replacePosition("Jobs", "Mitarbeiter", " ");
			replacer.replacePosition("Jobs", "Wann", " ");
			replacer.replacePosition("Jobs", "BeginnEnde", " ");
			replacer.replacePosition("Jobs", "Soll", " ");
			replacer.replacePosition("Jobs", "Ist", " ");
			
		}
		
			
			//write the plan into the user's charts directory:
		      String userProject = project.stringValue("Project");
		      // Current user and user directory
		      String user = ((Projectile) application.getData("Projectile")).getUser().stringValue("Employee");
		      // Spaces are turned into underscores before purifying, so the employee name can
		      // serve as a directory and URL path segment.
		      if (user.indexOf(" ")>-1) user = user.replace(' ', '_');
		      user = StringUtils.purifyFileName(user);
		      String chartsDirectory = 
		         new StringBuffer()
		         .append(application.getSystemProperty("ApplicationPath").stringValue())                              
		         .append(File.separatorChar)
		         .append("charts")
		         .append(File.separatorChar)
		         .append(user)
		         .toString();
		      // Create directory:
		      new File(chartsDirectory).mkdirs();
		      // Create file:
		      String targetFileName = "";
		      String targetFileURL  = "";
		      // This names the same directory as chartsDirectory, with the file name
		      // "ProjectPlan_<project>.rtf".
		      targetFileName = 
		    		  new StringBuffer()
		         .append(application.getSystemProperty("ApplicationPath").stringValue())      
		         .append("/charts/")                        
		         .append(user)
		         .append("/ProjectPlan_")
		         .append(userProject)
		         .append(".rtf")
		         .toString();
		     // The URL points to the same file through the servlet's "File" handler, using the
		     // "$charts/" prefix that the download fileset uses as well.
		     targetFileURL =
		         new StringBuffer()
		         .append(((ServletApplication)application).getServletURL())
		         .append("File?f=$charts/")
		         .append(user)
		         .append("/ProjectPlan_")
		         .append(userProject)
		         .append(".rtf")
		         .toString();
		     targetFileURL = ((URLRewriter) application).rewrite(targetFileURL);
		     
		     
		      replacer.print(targetFileName, targetFileURL);
		      // This runs after print, once the output has been written.
		      replacer.finalize();

		   
		   
		   // Creating FilesetView:
		      DownloadableFileset  
		      downloadableFileset = new DownloadableFileset("$charts/" + user, (ServletApplication) application, false);
		      String filename = "ProjectPlan_" + userProject + ".rtf";
		      downloadableFileset.add(filename);
		      // The view is titled "Projektplan" and uses the target "_new".
		      FilesetView view = new FilesetView((ServletApplication) application, "Projektplan", downloadableFileset, "_new");
		      try {
		         // A failure to show the view is only logged, so drawPlan still returns normally
		         // after the file has been written.
		         application.show(view);
		         } catch (ApplicationException exc) {
		            application.log(exc);
		         }
		   
		
		
	}
}
