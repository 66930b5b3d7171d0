/*
 * Turns a project tree into a line-based text template and finds template files on disk. The
 * format methods start at the top project and walk it depth-first through formatProject. That pass
 * writes project, job and milestone sections, each numbered by one running counter printed as five
 * digits, and records the link of every job and milestone it writes. Only after the whole tree is
 * written are ProjectTiming documents looked up for those links, so each timing can name both ends
 * by their assigned ids. Dates are written as a percentage of the top project's planned span,
 * counted from its planned start. templateHandling separately resolves the per-client template
 * directory and returns template paths.
 */
package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectCreation.ProjectCreationConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Provides methods for creating project templates
 */
public class ProjectTemplate {
    
    /**
     * Taken from the top project; used for every document lookup and the timing query.
     */
    private Application application;
    /**
     * Root of the export: its number is always 00000, and its planned begin and end dates are the
     * reference for every percentage date.
     */
    private Document topProject;
    /**
     * Zero-pads ids to five digits, e.g. 7 becomes "00007"; larger values such as 100000 print in
     * full.
     */
    private NumberFormat idFormat;
    
    /**
     * Prefix of each per-client template directory, which is named
     * "projectTemplates_cl_<clientId>".
     */
    public static final String TEMPLATE_DIR = "projectTemplates";
    /**
     * Used as the file pattern when listing or copying templates.
     */
    public static final String PROJECT_TEMPLATE_EXT = ".projectTemplate";
        
    public ProjectTemplate(Document project) {
        
        this.topProject = project;
        this.application = project.getApplication();
        this.idFormat = new DecimalFormat ("00000");    
    }
    
    /**
     * PrintWriter does not throw on write failures, so its error flag is checked after closing and
     * turned into an IOException.
     */
    public void format(String fileName) throws IOException, ApplicationException {
        
        PrintWriter out = new PrintWriter (new FileWriter (fileName));
        try {
            format (out);
        } finally {
            out.close();
        }
        if (out.checkError()) {
            throw new IOException ("Error writing " + fileName);
        }
        
    }
    
    /**
     * Two passes. First the project tree is written and jobIds is filled with job and milestone
     * links. Then ProjectTiming documents touching each link are written. A timing is written only
     * if both of its ends were exported, because the other end must already have an id.
     */
    public void format(Writer writer) {
        
        PrintWriter out = new PrintWriter (writer);
        Hashtable<DocumentLink, String> jobIds = new Hashtable<DocumentLink, String>();
        // The top project always gets id 0, which every relative date refers to as $00000.
        int id = 0;
        id = formatProject (topProject, out, id, null, jobIds);
        // Keys are "idA\nidB" pairs. A timing is found once from each of its ends, so this set
        // keeps it from being written twice.
        HashSet<String> timings = new HashSet<String>();
        // Hashtable iteration order is unspecified, so the order of timing sections and their ids
        // may differ between runs.
        Iterator i = jobIds.keySet().iterator();
        while (i.hasNext()) {
            
            DocumentLink jobLink = (DocumentLink) i.next();
            jobLink.setAccessControl(false);
            String jobId = jobIds.get(jobLink);
            
            // Timings
            Query q = new Query();
            q.setDocumentType ("ProjectTiming");
            q.setAccessControl (false);
            q.add(Query.or(Query.exp("JobA", "=", new Value(jobLink)), Query.exp("JobB", "=", new Value(jobLink))));
            CollectionDocument allTimings = application.performQuery(q);
            for (int t=0; t<allTimings.getDocumentCount(); t++) {
                
                Document timing = allTimings.getDocument(t);
                DocumentLink a = timing.documentLinkValue("JobA");
                DocumentLink b = timing.documentLinkValue("JobB");
                
                // The current link is placed on the side it matches, so the pair keeps the
                // JobA→JobB direction whichever end found the timing.
                if (a.equals(jobLink)) {
                    
                    if (jobIds.get(b) != null) {
                        
                        id = formatTiming (timing, out, id, jobId, jobIds.get(b), timings);
                        
                    }
                    
                } else {
                    
                    if (jobIds.get(a) != null) {
                    
                        id = formatTiming (timing, out, id, jobIds.get(a), jobId, timings);
                        
                    }
                    
                }
                
                
            }
            
        }
        
    }
    
    /**
     * Writes one project section, then its jobs, milestones and subprojects, passing the counter
     * along and returning the next free id. Example: a top project with jobs "A", "A", "B" and one
     * milestone gives project 00000, job A 00001 (both A links map to it), job B 00002 and
     * milestone 00003, and returns 4.
     */
    protected int formatProject (Document project, PrintWriter out, int id, String parentId, Hashtable<DocumentLink, String> jobIds) {
        
        String projectId = idFormat.format(id);
        out.println ("[Project]:" + projectId);
        print (out, project, "Name", "Description");
        if (parentId != null) out.println ("ParentProject:" + parentId);
        
        print (out, project, "External");
        print (out, project, "Customer");
        print (out, project, "Contact");
        // Only subprojects get Start and End, as offsets from the top project's start; the top
        // project itself writes neither.
        if (parentId != null) { // not a top-project
            String topId = idFormat.format(0);
            out.println ("Start:$" + topId + ".Start + " + 
                getPercentage(project.dateValue("ProjectBeginDatePlanning")) + "%");
            out.println ("End:$" + topId + ".Start + " + 
                getPercentage(project.dateValue("ProjectEndDatePlanning")) + "%");
        }
        
        // write out properties the user marked for writing out...
        
        print (out, project, "Priority");
        print (out, project, "Rate");
        print (out, project, "Budget");
        print (out, project, "CostCenter");
        print (out, project, "OrderNumber");
        print (out, project, "Probability");
        print (out, project, "Category");
        print (out, project, "Currency");
        print (out, project, "Link");
        
        // Any further property marked WriteToTemplate is also written, so a field listed above can
        // appear twice.
        for (int i=0; i<project.size(); i++) {
            Value writeOption = project.getProperty (i, "WriteToTemplate");
            if (writeOption != null && writeOption.booleanValue()) {
                print (out, project, project.getName (i));
            }
        }
        // The Note is copied only when its CopyToTemplate property is set.
        Value prop = project.getProperty("Note", "CopyToTemplate");
        if (prop != null && prop.booleanValue()) {
            print (out, project, "Note"); 
        }
        
        id++;
        out.println ("");
        
        // Jobs
        ValueList jobs = project.collectionValue ("Jobs");
        
        // Descriptions already written. Jobs sharing a description are merged into one job
        // section.
        HashSet<String> sumJobs = new HashSet<String>(); // Mengen aggregierter Jobs
        
        for (int i=0; i<jobs.size(); i++) {
            // The id is worked out before loading the job, but the counter moves only after a
            // section is written, so a job that cannot be read uses up no id.
            String jobId = idFormat.format(id);
            try {
                DocumentLink jobLink = (DocumentLink) jobs.get(i).documentLinkValue();
                jobLink.setAccessControl(false);
                Document job = application.getDocument (jobLink);
                String name = job.stringValue("Description");
                
                if (!sumJobs.contains(name)) {
                    
                    jobIds.put (jobLink, jobId);
                    
                    // A copy is edited, so adding up EstimatedTime does not change the stored job.
                    Document sumJob = new DocumentImpl(job);
                    
                    // Only later jobs are scanned. Those whose Description matches have their
                    // EstimatedTime added and are mapped to the same id, so timings on any of them
                    // point to the merged section.
                    for (int j=i+1; j<jobs.size(); j++) {
                        try {
                            DocumentLink link = (DocumentLink) jobs.get(j).documentLinkValue();
                            link.setAccessControl(false);
                            Document currentJob = application.getDocument (link);
                            if (currentJob.stringValue("Description").equals(name)) {
                                sumJob.setValue ("EstimatedTime", 
                                    sumJob.doubleValue("EstimatedTime") + currentJob.doubleValue("EstimatedTime"));
                                jobIds.put (link, jobId);
                            }
                        } catch (AccessException ex) {
                            
                        } catch (DataNotFoundException ex) {
                            
                        }
                    }
                    
                    formatJob (sumJob, out, jobId, projectId);
                    sumJobs.add(name);
                    
                    id++;
                    
                }
                
            } catch (AccessException ex) {
                
            } catch (DataNotFoundException ex) {
                
            }
        }
        
        // Milestones
        ValueList milestones = project.collectionValue ("Milestones");
        // Milestones are added to jobIds, so timings can also link jobs and milestones.
        for (int i=0; i<milestones.size(); i++) {
            DocumentLink milestoneLink = (DocumentLink) milestones.get(i).documentLinkValue();
            milestoneLink.setAccessControl(false);
            try {
                id = formatMilestone (application.getDocument (milestoneLink), out, id, projectId);
                // formatMilestone returns the next free id, so id - 1 is the id it just used.
                String msId = idFormat.format(id - 1);            
                jobIds.put (milestoneLink, msId);
            } catch (AccessException ex) {
                
            } catch (DataNotFoundException ex) {
                
            }
        }
        
        // Subprojects
        ValueList subProjects = project.collectionValue ("Subprojects");
        for (int i=0; i<subProjects.size(); i++) {
            DocumentLink subLink = (DocumentLink) subProjects.get(i).documentLinkValue();
            subLink.setAccessControl(false);
            try {
                // The subproject continues numbering from the current counter with this project as
                // its parent. Its ids therefore come after this project's jobs and milestones.
                id = formatProject (application.getDocument (subLink), out, id, projectId, jobIds);
            } catch (AccessException ex) {
                
            } catch (DataNotFoundException ex) {
                
            }
        }
        
        return id;
    
    }
    
    /**
     * Writes a job section. Start and End are percentages of the top project's span, not dates.
     */
    public void formatJob (Document job, PrintWriter out, String jobId, String projectId) {
        
        out.println ("[Job]:" + jobId);
        
        print (out, job, "Name", "Description");
        
        out.println ("Project:" + projectId);
        
        print (out, job, "External");
        
        print (out, job, "Priority");
        print (out, job, "Occupation");
        print (out, job, "EstimatedTime");
        print (out, job, "External");
        // Phase is written only when it has a value; print would skip a null anyway.
        if (job.hasValue("Phase")) print (out, job, "Phase");

        // write out properties the user marked for writing out...
        
        for (int i=0; i<job.size(); i++) {
            Value writeOption = job.getProperty (i, "WriteToTemplate");
            if (writeOption != null && writeOption.booleanValue()) {
                print (out, job, job.getName (i));
            }
        }
        
        String topId = idFormat.format(0);
        out.println ("Start:$" + topId + ".Start + " + 
            getPercentage(job.dateValue("BeginDatePlanning")) + "%");
        out.println ("End:$" + topId + ".Start + " + 
            getPercentage(job.dateValue("EndDatePlanning")) + "%");
        
        out.println ("");
        
    }
    
    /**
     * Returns id unchanged when this pair was already written, so skipped timings use up no
     * number.
     */
    private int formatTiming(Document timing, PrintWriter out, int id, String jobA, String jobB, HashSet<String> timings) {
        
        if (timings.contains (jobA + "\n" + jobB)) return id;
        
        String timingId = idFormat.format(id);
        out.println ("[Timing]:" + timingId);
        out.println ("ObjectA:" + jobA);
        out.println ("ObjectB:" + jobB);
        // The value of the ProjectOrder field is written under the key "Timing".
        print (out, timing, "Timing", "ProjectOrder");
        print (out, timing, "MinTime");
        print (out, timing, "MaxTime");
        print (out, timing, "DaysPerWeek");
        out.println ("");
        
        timings.add(jobA + "\n" + jobB);
        
        return id + 1;
        
    }
    
    /**
     * Returns id + 1 like the other section writers, so callers can pass the counter along.
     */
    public int formatBudget (Document budget, PrintWriter out, int id, String projectId) {
        
        String budgetId = idFormat.format(id);
        out.println ("[Budget]:" + budgetId);
        
        print (out, budget, "Name", "Description");
        
        out.println ("Project:" + projectId);
        
        print (out, budget, "Cost", "Cost");
        print (out, budget, "BudgetIntern", "BudgetIntern");
        print (out, budget, "BudgetExtern", "BudgetExtern");

        String topId = idFormat.format(0);
        out.println ("DateBegin:$" + topId + ".Start + " + 
            getPercentage(budget.dateValue("DateBegin")) + "%");
        out.println ("DateEnd:$" + topId + ".Start + " + 
            getPercentage(budget.dateValue("DateEnd")) + "%");
        
        out.println ("");
        
        // write out properties the user marked for writing out...
        
        for (int i=0; i<budget.size(); i++) {
            Value writeOption = budget.getProperty (i, "WriteToTemplate");
            if (writeOption != null && writeOption.booleanValue()) {
                print (out, budget, budget.getName (i));
            }
        }
        
        return id+1;
        
    }
    
    /**
     * Writes one milestone section at the given id and returns the next free id.
     */
    public int formatMilestone (Document milestone, PrintWriter out, int id, String projectId) {
        
        String milestoneId = idFormat.format(id);
        out.println ("[Milestone]:" + milestoneId);
        
        print (out, milestone, "Name", "Description");
        
        out.println ("Project:" + projectId);
        
        print (out, milestone, "Employee", "Employee");

        String topId = idFormat.format(0);
        // A single Date, written as an offset from the top project's start.
        out.println ("Date:$" + topId + ".Start + " + 
            getPercentage(milestone.dateValue("Date")) + "%");
        
        if (milestone.hasValue("Phase")) print (out, milestone, "Phase");

        // write out properties the user marked for writing out...
        
        for (int i=0; i<milestone.size(); i++) {
            Value writeOption = milestone.getProperty (i, "WriteToTemplate");
            if (writeOption != null && writeOption.booleanValue()) {
                print (out, milestone, milestone.getName (i));
            }
        }
        
        out.println ("");
        
        return id+1;
        
    }
    
    /**
     * Gives a date's position in the top project's planned span, from 0 to 100. Dates before the
     * start give 0 and dates after the end give 100. Example: a 200-day span and a date 50 days in
     * gives round(50 / 200 * 100) = 25.
     */
    private int getPercentage(DateTime date) {
        
        DateTime topProjectStart = topProject.dateTimeValue("ProjectBeginDatePlanning");
        int topProjectDays = (int) topProject.dateTimeValue("ProjectBeginDatePlanning").daysTill(topProject.dateTimeValue("ProjectEndDatePlanning"));
        
        int daysUntil = (int) topProjectStart.daysUntil(date);
        
        if (daysUntil < 0) return 0;
        if (daysUntil > topProjectDays) return 100;
        
        return (int) Value.round((double) daysUntil / topProjectDays * 100, 0);
        
    }
    
    /**
     * Writes the field under its own name.
     */
    private void print (PrintWriter out, Document document, String field) {
        print (out, document, field, field);
    }
    
    /**
     * Writes "name:value" on one line and writes nothing when the value is null.
     */
    private void print (PrintWriter out, Document document, String name, String field) {
        
        Value value = document.getValue(field);
        
        if (value.isNull()) return;
        
        // type 7: collection, type 0: string, type 8: document link
        if (value.getType() == 7) {
            ValueList collection = document.collectionValue(field);
            for (int i=0; collection != null && i<collection.size(); i++) {
                out.println ((i+1) + "." + field + ":" + ((Value) collection.get(i)).stringValue());
            }
        } else {
            String text = null;
            if (value.getType() == 0) {
                text = value.stringValue();
                // Line breaks are removed so a multi-line text cannot break the one-entry-per-line
                // format.
                text = StringUtils.change ("\n", " ", text);
                text = StringUtils.change ("\r", "", text);      
            } else if (value.getType() == 8) {
                // A link is written as its first key, not as the linked document's content.
                text = value.documentLinkValue().getKey(0);
            } else {
                text = value.stringValue();
            }
            out.println (name + ":" + text);
        }
        
    }
    
		/**
		 * Returns the template paths for the application's client. "*" lists all template files, a
		 * non-blank name returns a one-element array with its full path, and a blank name returns
		 * null. It throws if no template directory is configured or the name points outside the
		 * directory.
		 */
		public static String[] templateHandling (Application application,String fileName) throws IOException, ApplicationException {
			
			String clientId = application.getClientId();
			
            ProjectCreationConfig projectCreationConfig = (ProjectCreationConfig) application.getComponentOfType (ProjectCreationConfig.class);
            
            String baseTemplateDir = projectCreationConfig.getTemplateDirectory();            
            if (baseTemplateDir == null || baseTemplateDir.trim().length() == 0) 
                throw new ApplicationException(new LocalizedString("System", "Project template directory not found"));

			baseTemplateDir = Fullname.fullname(baseTemplateDir);
            // A trailing separator is needed because file names and patterns are joined onto this
            // path directly.
            if (!baseTemplateDir.endsWith(File.separator)) baseTemplateDir += File.separator;
            
			String clientDirName = baseTemplateDir;
			// Client "0" uses the base directory. Other clients get their own directory, seeded
			// with copies of the base templates only when it is first created.
			if (!clientId.equals("0")) {
				clientDirName = baseTemplateDir + ProjectTemplate.TEMPLATE_DIR + "_" + "cl_" + clientId;
				File clientTempDir = new File (clientDirName);
				if (!clientTempDir.exists()) {
					clientTempDir.mkdir();
					String[] file = FileUtils.dir(baseTemplateDir + "*" + ProjectTemplate.PROJECT_TEMPLATE_EXT,false);
					for (int f=0; f<file.length; f++) {
						File templateFile = new File(baseTemplateDir + File.separator + file[f]);
						FileUtils.copy(templateFile,clientTempDir);
					}
				}
			}
			
            if (!clientDirName.endsWith(File.separator)) clientDirName += File.separator;
            
            if (fileName.equals("*")) {
                String[] file = FileUtils.dir(clientDirName + "*" + ProjectTemplate.PROJECT_TEMPLATE_EXT,false);
                return file;
            } else if (!fileName.trim().equals("")) {
                // Stops names such as "../x" from reaching files outside the client's template
                // directory.
                if (!isInsideDirectory(clientDirName, clientDirName + fileName))
                    throw new IOException("Template file is outside the template directory: " + fileName);
                String[] file = {clientDirName + fileName};
                return file;
            } else {
                return null;
            }
            
		}

    /**
     * Both paths are made canonical, so ".." and symbolic links are resolved before comparing.
     * Path.startsWith compares whole name elements, so "/t/ab" is not inside "/t/a". The directory
     * itself is not counted as inside.
     */
    private static boolean isInsideDirectory(String dirName, String path) throws IOException {
        File dir = new File(dirName).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(dir.toPath()) && !target.equals(dir);
    }
}
