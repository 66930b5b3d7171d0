/*
 * Exports the hours tracked on each job over a period into a semicolon-separated file and mails a
 * report of the jobs it skipped. The constructor reads three options from the "ExportNavision"
 * customization. performAction then works in stages. It fixes the period, sums the TimeTracking
 * times by job name, and builds lookups for occupations and employee cost centers. It then walks
 * every Job, resolving the project, parent project, skill and manager, and writes one line per
 * exportable job. It collects the reason for each skipped job and finally mails that list to the
 * employees returned by getRecipients.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This plugin exports job tracking times to a csv file (default 'ExportNavision.csv')
 * for the NAVISION ERP system. The options are read from the
 * customization object 'ExportNavision'.
 */
class Plugin_ExportNavision implements TimedActionPlugin {

	/**
	 * Fetched from the server when the plugin is constructed; performAction uses it only to queue
	 * the report mails into the mail table.
	 */
	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	
	/**
	 * Owning timed-action object; its getEmployees call supplies the mail recipients.
	 */
	protected TimedAction2 timedActions=null;
	
	public Plugin_ExportNavision(Application application, TimedAction2 timedActions) {
		
		this.timedActions = timedActions;
		
		Projectile projectile = (Projectile) application.getData("Projectile");
		// May be null when no such customization exists, in which case the defaults below stay in
		// force.
		Document config = projectile.getCustomization("ExportNavision");

		// Default configuration options (overwritten below):
        trackedZeroTimes = false;
        // Only options that the customization actually contains override these values, so a
        // partial configuration keeps the defaults for the rest.
        showAllJobs = true;
        exportFileName = "ExportNavision.csv";
        
		//load more configuration options from a customization object with the name "ExportNavision":
		if (config!=null)
		{
			// Additional Configuration Option need to be processed HERE 
	        // process additional configuration option TrackedZeroTimes:
			if (config.hasValue("TrackedZeroTimes"))
	        	trackedZeroTimes = config.booleanValue("TrackedZeroTimes");
	        // process additional configuration option ShowAllJobs:
			if (config.hasValue("ShowAllJobs"))
				showAllJobs = config.booleanValue("ShowAllJobs");
	        // process additional configuration option ExportFileName:
			if (config.hasValue("ExportFileName"))
				exportFileName = config.stringValue("ExportFileName");
		}
	}
	
	/**
	 * When true, every tracked entry is summed, not only entries with a positive time. A job whose
	 * only entries are zero then still gets a sum and is exported even with showAllJobs off.
	 */
	protected boolean trackedZeroTimes=false;
	/**
	 * When true, every Job is exported and jobs without a sum get "0" hours; when false, only jobs
	 * present in the summed map are considered.
	 */
	protected boolean showAllJobs=true;
	/**
	 * Path handed to FileWriter, so each run truncates and rewrites the file; a relative name
	 * resolves against the process working directory.
	 */
	protected String exportFileName="ExportNavision.csv";
	
    /**
	 * returns true, if the plugin handles an option.
	 */
	public boolean doesHandle(Document action)
	{
		// The null check keeps equals from failing on an empty option; the match is exact and
		// case-sensitive.
		if (action.hasValue("Option")&&action.stringValue("Option")!=null&&
		action.stringValue("Option").equals("ExportNavision"))
			return true;
		else
			return false;
	}

    public boolean isActionSplittedByUsers(Document action) {
        return false;
    }

	public CollectionDocument getRecipients(Application application, Document action, Document source)
	{
		// The source document is not used; recipients depend only on the action.
		return timedActions.getEmployees(application, action);
	}


    /**
	 * performs the action and adds mails to the table.
	 */
	public void performAction
	(
		Application application,
		Document action, 
		Document source, 
		CollectionDocument recipients, 
		Hashtable mailTable
	)
	{
        // Needed later to build the Project helper that supplies the project managers.
        Projectile projectile = (Projectile) application.getData("Projectile");
 
        // determine subject of message:
		String subject = application.getCaption("TimedActions", "Navision Export");
        
		// Begin of period:
        DateTime begin = null;
 
		// End of period:
        DateTime end = null;
 
        // May be null; then both period bounds fall through to the previous-month defaults below.
        Document addInfo = action.getAdditionalInformation(false);
 
        if (addInfo!=null)
        {
			// A non-null Text01 takes precedence and is parsed as a period string; only without it
			// are DateTime01 and DateTime02 read. Either bound may still be null afterwards and is
			// filled independently below.
			String period = addInfo.stringValue("Text01");
			if (period==null)
			{
   	            begin = addInfo.dateTimeValue("DateTime01");
				end = addInfo.dateTimeValue("DateTime02");
			}
			else
			{
				// Extract begin and end from the period string:
				TimePeriod timePeriod = DateUtils.createPeriod(period);
				begin = timePeriod.getStart();
				end = timePeriod.getEnd();
			}
        }
 
        // default: the previous month
        if (begin==null)
        {
            // The default start is the first day of the previous month, e.g. a run on 15 March
            // yields 1 February.
            begin = new DateTime();
            begin.setMidnight(false);
            begin.set(Calendar.DATE,1);
            begin.add(Calendar.MONTH,-1);
        }
        if (end==null)
        {
            // End is one month after begin minus one day. A default begin of 1 February gives 28
            // or 29 February; a configured begin of 10 January without an end gives 9 February.
            end = new DateTime(begin);
            end.add(Calendar.MONTH,1);
            end.add(Calendar.DATE,-1);
        }
		
		
        // load all TimeTrackings...
		Query q = new Query();
		// Access control is switched off so that the entries of all users are summed, not just
		// those visible to the running account.
		q.setDocumentType("TimeTracking");
		q.setAccessControl(false);
		q.setSpecialProperty("SQL_LoadAll",new Value(true));
        // Both bounds are inclusive, so entries dated on the end day are counted.
        q.add(Query.exp("Date",">=",new Value(begin)));
        q.add(Query.exp("Date","<=",new Value(end)));
        CollectionDocument timeTrackings = application.performQuery(q);
 
        // Maps the job name stored in each TimeTracking to its total time. It is keyed by name,
        // not by link, and is matched later against each Job's "Job" value. Example: entries of
        // 2.5 and 1.25 for the same job sum to 3.75.
        Hashtable jobSums = new Hashtable();
        for(int i=0;i<timeTrackings.getDocumentCount();i++)
        {
            Document tt = timeTrackings.getDocument(i);
			
			String job = tt.stringValue("Job");
			double time = tt.doubleValue("Time");
 
			if (trackedZeroTimes||time>0.0)
			{
				// time tracked!
				Double jobTime = (Double) jobSums.get(job);
				if (jobTime==null)
					jobSums.put(job,new Double(time));
				else
					jobSums.put(job,new Double(jobTime.doubleValue()+time));
			}
        }
		
		// load depending objects...
		Hashtable skillLookUp = new Hashtable();
						  
        Query occupationsQuery = new Query();
		occupationsQuery.setAccessControl(false);
        occupationsQuery.setDocumentType("Occupation");
		occupationsQuery.setSpecialProperty("SQL_LoadAll",new Value(true));
		
		CollectionDocument occupations = application.performQuery(occupationsQuery);
		for(int i=0;i<occupations.getDocumentCount();i++)
		{
			Document occupation = occupations.getDocument(i);
			
			String[] occupationStrings = new String[2];
            occupationStrings[0] = occupation.stringValue("Occupation");
			occupationStrings[1] = occupation.stringValue("Description");
			
			// The link built from the occupation document is the key that the job's Occupation
			// link must equal for the skill to be found.
			skillLookUp.put(new DocumentLink(occupation),occupationStrings);
		}
		
        // Maps an Employee link to its cost center, stored as "" when the field is empty. A null
        // lookup later therefore means the job's employee was not among the loaded employees.
        Hashtable employeeCostCenterLookUp = new Hashtable();
						  
        Query employeeQuery = new Query();
		employeeQuery.setAccessControl(false);
        employeeQuery.setDocumentType("Employee");
		employeeQuery.setSpecialProperty("SQL_LoadAll",new Value(true));
		
		CollectionDocument employees = application.performQuery(employeeQuery);
		for(int i=0;i<employees.getDocumentCount();i++)
		{
			Document employee = employees.getDocument(i);
			
            String employeeCostCenter = "";
            if (!employee.getValue("CostCenter").isNull())
                employeeCostCenter = employee.stringValue("CostCenter");
			
			employeeCostCenterLookUp.put(new DocumentLink(employee),employeeCostCenter);
		}
		
        PrintWriter writer = null;
        try {
			// The file is opened before any job is examined; if opening fails, the exception is
			// handled and the method returns without sending any mail.
			writer = new PrintWriter(new FileWriter(exportFileName));
		} catch (IOException ex) {
			application.handleException(ex);
			return;
		}
		
        // Maps job name to a caption giving the reason for skipping it; a later failure for the
        // same name replaces the earlier reason.
        Hashtable failedJobs = new Hashtable();
		
		// The finally block closes the file even if a query or lookup throws inside the loop; such
		// an exception then propagates and no mail is sent.
		try {
		// write the export file:
        Query jobs = new Query();
		jobs.setAccessControl(false);
		jobs.setDocumentType("Job");
		jobs.setSpecialProperty("SQL_LoadAll",new Value(true));
		
		CollectionDocument allJobs = application.performQuery(jobs);
		
		// The CRLF separator is printed before every line except the first, so the file ends
		// without a trailing line break.
		boolean firstJob = true;
		for (int i=0; i<allJobs.getDocumentCount(); i++)
		{
			Document job = allJobs.getDocument(i);
			
			String jobName = job.stringValue("Job");

			String jobDescription = job.stringValue("Description");
			
			// Null when the job had no summed entries in the period.
			Double time = (Double) jobSums.get(jobName);
			
			if (showAllJobs || time != null )
			{
			
				// A job without a project link is reported as "job has no project".
				DocumentLink projectLink = job.documentLinkValue("Project");
	
				if (projectLink!=null)
				{
					projectLink.setAccessControl(false);
					Document project = null;
					try
					{
						// A DatastoreException records the reason and skips to the next job via
						// continue, so nothing is written for that job.
						project = application.getDocument(projectLink);
					}
					catch (AccessException ex)
					{
					}
					catch (DatastoreException ex)
					{
						failedJobs.put(jobName,application.getCaption("TimedActions", "could not load project"));
						continue;
					}
		            
						// Only projects flagged External are exported; all others are reported as
						// "internal project".
						if (!project.booleanValue("External"))
						{
							// project internal... not MY job!
							failedJobs.put(jobName,application.getCaption("TimedActions", "internal project"));
						}
						else
						{
							String projectName = project.stringValue("Project");
							String projectDescription = project.stringValue("Description");
							
							DocumentLink parentProjectLink = project.documentLinkValue("ParentProject");
							
							Document parentProject = null;
				
							// A project without a parent acts as its own parent, so the first two
							// columns then repeat the project's name and description.
							if (parentProjectLink==null)
							{
								parentProject = project;
							}
							else
							{
								parentProjectLink.setAccessControl(false);
								
								try
								{
									parentProject = application.getDocument(parentProjectLink);
								}
								catch (AccessException ex)
								{
								}
								catch (DatastoreException ex)
								{
									failedJobs.put(jobName,application.getCaption("TimedActions", "could not load parentproject"));
									continue;
								}
							}
							String parentProjectName = parentProject.stringValue("Project");
							String parentProjectDescription = parentProject.stringValue("Description");
							
							// A job whose Occupation link has no entry in the lookup is reported
							// as "could not load skill" and produces no line.
							String[] skillStrings = (String[]) skillLookUp.get(job.documentLinkValue("Occupation"));
							
							if (skillStrings==null)
							{
								failedJobs.put(jobName,application.getCaption("TimedActions", "could not load skill"));
							}
							else
							{
			                    String customerKey = "";
								
	                            String projectCostCenter = "";

	                            String projectManagerName = "";
								
				                String projectActualEnd = "";

			                    if ( ! project.getValue("Customer").isNull() )
	                            {
	                                DocumentLink customerLink = project.documentLinkValue("Customer");
	                                customerLink.setAccessControl(false);
				                    // use the key of the referenced customer
	                                	customerKey = customerLink.getKey(0);
	                            }

	                            //CostUnit:
	                            if (!project.getValue("Category3").isNull())
	                            {
	                            	projectCostCenter = project.stringValue("Category3");
	                            }
	
	                            //Project Managers
								Project projectUtil = projectile.createProject(project);
								// Only the first listed project manager contributes to the export.
								ValueList managers = projectUtil.getProjectManagers();
                                if (managers.size()>0)
                                {
                                    DocumentLink managerLink = managers.get(0).documentLinkValue();
									Document manager = null;
                                    managerLink.setAccessControl(false);
				                
									try
									{
										manager = application.getDocument(managerLink);
									}
									catch (AccessException ex)
									{
									}
									catch (DatastoreException ex)
									{
										// A load failure is reported, but the export continues
										// with an empty manager name.
										application.handleException(ex);
									}
				                
				                
                                    if (manager!=null)
                                    {
                                        // The name is built as FirstName, then a space, then Name.
                                        // For example "Anna" and "Berg" give "Anna Berg", while a
                                        // missing first name gives " Berg".
                                        if (manager.hasValue("FirstName")&&!manager.getValue("FirstName").isNull())
                                            projectManagerName = projectManagerName+manager.stringValue("FirstName");
                                        if (manager.hasValue("Name")&&!manager.getValue("Name").isNull())
                                        projectManagerName = projectManagerName+" "+
                                        manager.stringValue("Name");
                                    }
                                }

								//ActualEnd
								projectActualEnd = projectUtil.getEndDateTracking(true).getDateString();
								
								// The fifteen columns are, in order: parent project name and
								// description, project name and description, job name and
								// description, occupation and its description, period end, hours,
								// employee cost center, customer key, project cost center, manager
								// and actual end. Every text field has ';' replaced by ',' so
								// embedded semicolons cannot shift the columns.
								ItemString dataLine = new ItemString(";");
								dataLine.add(StringUtils.change(";",",",parentProjectName));
								dataLine.add(StringUtils.change(";",",",parentProjectDescription));
								dataLine.add(StringUtils.change(";",",",projectName));
								dataLine.add(StringUtils.change(";",",",projectDescription));
								dataLine.add(StringUtils.change(";",",",jobName));
								dataLine.add(StringUtils.change(";",",",jobDescription));
								dataLine.add(StringUtils.change(";",",",skillStrings[0]));
								dataLine.add(StringUtils.change(";",",",skillStrings[1]));
								// The date column is the end of the export period, not the date of
								// any individual entry.
								dataLine.add(StringUtils.change(";",",",end.getDateString()));
								if (time==null)
									dataLine.add("0");
								else
								{
									// round to at most 2 decimal places:
									Value v = new Value(time.doubleValue());
									v.round(2);
									
									// Double.toString always uses '.' as the decimal separator and
									// keeps one decimal for whole numbers, e.g. 4 becomes "4.0"
									// and 3.75 stays "3.75".
									time = new Double(v.doubleValue());
									
									dataLine.add(time.toString());
								}
											   
                                String employeeCostCenter = 
                                        (String) employeeCostCenterLookUp.get(job.documentLinkValue("Employee"));
                                
				                // When the job's employee is unknown the whole line is dropped,
				                // even though its first ten columns are already built.
				                if (employeeCostCenter==null)
									failedJobs.put(jobName,
										application.getCaption("TimedActions", "could not load cost center of employee"));
				                else
								{
									dataLine.add(StringUtils.change(";",",",employeeCostCenter));
									dataLine.add(StringUtils.change(";",",",customerKey));
									dataLine.add(StringUtils.change(";",",",projectCostCenter));
									dataLine.add(StringUtils.change(";",",",projectManagerName));
									dataLine.add(StringUtils.change(";",",",projectActualEnd));
									
									if (!firstJob)
									{
										writer.print("\r\n");
									}
									else
										firstJob=false;
									
									writer.print(dataLine.toString());
								}
											   
							}
						}
				}
				else
				{
					failedJobs.put(jobName,application.getCaption("TimedActions", "job has no project"));
				}
			}
		}
		
		} finally {
			// Flushing before closing pushes out any buffered lines; the writer may hold lines
			// written before an exception.
			writer.flush();
			writer.close();
		}

		// make failure report:
		
		ItemString msg = new ItemString("<br>");
		
		// The report contains one "job:reason" entry per skipped job, joined with "<br>";
		// Hashtable enumeration gives no defined order.
		Enumeration failed = failedJobs.keys();
		while(failed.hasMoreElements())
		{
			String job = (String) failed.nextElement();
			String reason = (String) failedJobs.get(job);
			
			msg.add(job+":"+reason);
		}
		
		// send to all recipients:
        for(int i=0;i<recipients.getDocumentCount();i++)
        {
			try
			{
	            // Each recipient gets the same subject and body; a mail error for one recipient is
	            // handled and the loop continues with the next.
	            this.manager.addMail(mailTable,recipients.getDocumentLink(i),subject,
			    application.getCaption("TimedActions", "Navision Export performed"),
				application.getCaption("TimedActions", "Navision Export performed")+
				"<br>"+msg);
			}
			catch (EMailException ex2)
			{
				ExceptionHandler.handle(ex2);
			}
        }
	
    }

	/**
	 * Ignored.
	 */
	public void performAction(Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable) {
        // ignore this call!
    }


    /**
	 * returns the action as the only source.
	 */
	public CollectionDocument getSources(Application application, Document action)
	{
		// set only the action as a source:
		CollectionDocument sources = new CollectionDocumentImpl(application,"");
		// The collection holds only the action document itself.
		sources.addDocument(action);
		return sources;
	}

	
}
