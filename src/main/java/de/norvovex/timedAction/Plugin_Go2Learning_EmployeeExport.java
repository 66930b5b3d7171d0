/*
 * Writes one XML file per employee listing that employee's jobs, grouped by top project and
 * project. getSources returns every Employee, and performAction handles one employee given as the
 * source. performAction has createJobsInXML build the whole document in memory and then writes it
 * in ISO-8859-1 to "<name>_Jobs.xml". The file goes into "./data/go2learning" or into the
 * directory named by the action's Text01. createJobsInXML collects the descriptions into nested
 * TreeMaps, so the output is sorted alphabetically and duplicate entries collapse. getRecipients
 * supplies employees, but no mail is ever added to the mail table.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This plugin creates a xml export for go2Learning.
 * Pfad für Exporte (Standard):   "./data/go2learning/"
 * 
 */
class Plugin_Go2Learning_EmployeeExport implements TimedActionPlugin {

	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	
	protected TimedAction2 timedActions;
	
	public Plugin_Go2Learning_EmployeeExport(Application application, TimedAction2 timedActions) {
		
		this.timedActions = timedActions;

	}
	

    /**
	 * returns true, if the plugin handles an option.
	 */
	public boolean doesHandle(Document action)
	{
		if (action.hasValue("Option")&&action.stringValue("Option")!=null&&
		action.stringValue("Option").equals("Go2LearningEmployeeJobs"))
			return true;
		else
			return false;
	}

    public boolean isActionSplittedByUsers(Document action) {
        return false;
    }

	public CollectionDocument getRecipients(Application application, Document action, Document source)
	{
		return timedActions.getEmployees(application, action);
	}
	     
    /**
	 * performs the action for the given source document.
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
        Projectile projectile = (Projectile) application.getData("Projectile");
        
        // additional intormation:
		Document detail = action.getAdditionalInformation(false);
		// A non-empty Text01 on the action overrides the default export directory.
		String addInfoPath = null;
		if (detail!=null && detail.hasValue("Text01") && !detail.getValue("Text01").isNull() ) 
		{
			addInfoPath = detail.stringValue("Text01");
		}
				
		
		// The source is treated as an Employee document, matching what getSources returns.
		Document employee = source;
		
		String employeeName = employee.stringValue("Employee");
		// The file name is derived from the purified name, so two employees whose names purify to
		// the same text write to the same file and the last one wins.
		employeeName = StringUtils.purifyFileName(employeeName);
		
		String jobsAndProjectsXML = "";
		// The XML is complete before any file is opened, so a failed write never leaves a
		// half-built document in memory.
		jobsAndProjectsXML = createJobsInXML(application, employee);

		try
		{
	        // create directories:
			String pathName = "./data/go2learning";
	        if ( addInfoPath!=null )
	        	pathName=addInfoPath;
	        new File(pathName).mkdirs();
	        String fileName=pathName+File.separator+employeeName+"_Jobs.xml";
			
			// The ISO-8859-1 writer encoding matches the encoding declared in the XML header;
			// passing false to FileOutputStream overwrites any existing file.
			PrintWriter jobFile = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName,false),"ISO-8859-1"));
			jobFile.print(jobsAndProjectsXML);
			jobFile.close();
		}
		catch (IOException ex)
		{
			// An error opening the file or the encoding is only reported; that employee simply
			// gets no file.
			application.handleException(ex);
		}
		
    }

	/**
	 * Ignored.
	 */
	public void performAction(Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable) {
        // ignore this call!
    }

    /**
	 * returns all employees as sources.
	 */
	public CollectionDocument getSources(Application application, Document action)
	{
		Query q = new Query();
		q.setDocumentType("Employee");
		q.setAccessControl(false);
		// No filter is applied and access control is off, so every employee becomes a source.
		return application.performQuery(q);
	}

	protected String createJobsInXML( Application application, Document employee)
	{
		// generate XML Text:
		String result = "";
				
		// generate first the struct:
		TreeMap topProjects = new TreeMap();
		
		String employeeName = employee.stringValue("Employee");
		// The name is escaped before it is inserted into the element text.
		employeeName= StringUtils.encodeXML(employeeName, "UTF-8", true, false);
		// output the employee first
		
		result+="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n";
		result+="<TeilnehmerTraining>\n";
		result+="  <Teilnehmer>"+employeeName+"</Teilnehmer>\n";
		result+="  <Trainings>\n";
		
		// find all jobs:
        Query q = new Query();
		q.setDocumentType("Job");
		// Restricts jobs by their Employee field against a link to this employee.
		q.addQueryExpression( new QueryExpression("Employee",(byte) 0,
                    new Value(new DocumentLink(employee))) );
		q.setAccessControl(false);
		CollectionDocument employeeJobs = application.performQuery(q);
		for (int i=0; i<employeeJobs.getDocumentCount(); i++)
		{
			Document jobDoc = employeeJobs.getDocument(i);
			
			// The empty defaults group a job without a project under an empty project name inside
			// an empty top project, and a project without a top project under an empty top
			// project.
			String topProject="";
			String project="";
			String job="";
			
			Job jobUtil = new Job(jobDoc);
			Document projectDoc=null;
			projectDoc = jobUtil.getProject(false);
			if(projectDoc!=null)
			{
				project = projectDoc.stringValue("Description");										
				Project projectUtil = new Project(projectDoc);
				Document topProjectDoc=null;                                    
				topProjectDoc = projectUtil.getTopProject(false);							
				if(topProjectDoc!=null)
				{									
					topProject = topProjectDoc.stringValue("Description");
				}
				
			}
			job = jobDoc.stringValue("Description");
									
			String trainingUEN = new Value(i+1).stringValue();
			// Escaping happens before the values become map keys, so the sort order is that of the
			// escaped text.
			topProject= StringUtils.encodeXML(topProject, "UTF-8", true, false);
			project= StringUtils.encodeXML(project, "UTF-8", true, false);
			job= StringUtils.encodeXML(job, "UTF-8", true, false);
			
			// fill the struct (no structural order was given to trainings, just alphabetic order of the lowest structural level
									
			// fill toplevel project
			if(!topProjects.containsKey(topProject))
			{							
				// A new top project needs both inner maps created at once. Jobs are stored as key
				// and value alike, so the innermost TreeMap works as a sorted set: jobs "B", "A",
				// "A" under one project yield the two courses A and B.
				TreeMap jobs = new TreeMap();
				jobs.put(job,job);
				
				TreeMap modules = new TreeMap();
				modules.put(project, jobs);
				
				topProjects.put(topProject, modules);				
			}
			else
			{
				// An existing top project either gains a new project map or adds the job to the
				// existing one.
				TreeMap modules = (TreeMap) topProjects.get(topProject);							
				if(!modules.containsKey(project))
				{
					TreeMap jobs = new TreeMap();
					jobs.put(job,job);
					modules.put(project, jobs);
				}
				else
				{
					TreeMap jobs = (TreeMap) modules.get(project);
					jobs.put(job,job);
				}						
			}					
		} // for all employeejobs
		
		// finally output the struct
		Iterator iteratorTop= topProjects.keySet().iterator();
		// The three nested loops emit Training, Modul and Kurs elements in the key order of each
		// TreeMap.
		while(iteratorTop.hasNext())
		{
			String topProject = (String)iteratorTop.next();
			TreeMap modules = (TreeMap) topProjects.get(topProject);
			// The names are inserted into attribute quotes exactly as they were escaped above.
			result+= "    <Training name=\""+topProject+"\">\n";
					
			Iterator iterator= modules.keySet().iterator();
			while(iterator.hasNext())
			{
				String project = (String)iterator.next();
				TreeMap jobs = (TreeMap) modules.get(project);
				result+= "      <Modul name=\""+project+"\">\n";
						
				Iterator iteratorJob= jobs.keySet().iterator();
				while(iteratorJob.hasNext())
				{
					String job = (String)iteratorJob.next();									
					result+= "        <Kurs name=\""+job+"\"/>\n";						
				}							
				result+= "      </Modul>\n";
			}							
			result +="    </Training>\n";
		}
		result+="  </Trainings>\n";
		result+="</TeilnehmerTraining>\n";
		// The whole document is returned as one string, which the caller writes unchanged.
		return result;
								
	}
	
	
}
