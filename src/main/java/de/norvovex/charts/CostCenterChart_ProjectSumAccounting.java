/*
 * Builds a report of hours grouped by the employee's cost center. Within each cost center it lists
 * hours per project and then hours per presence type, each broken down by employee and followed by
 * totals, and it ends with a grand total. evaluate(Document, ChartResult) gathers projects, units,
 * employees, jobs, time trackings and working times through the CostCenterChart helpers. The two
 * classify methods then fill costCenterMap, and evaluate(SpreadSheet) turns that map into rows.
 * Hashtables keyed by job strings cache the job, employee, project and cost center lookups across
 * time trackings, and format renders the finished sheet.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class CostCenterChart_ProjectSumAccounting extends AbstractProjectileChart {    
    /**
     * Keyed by the employee's cost center string, sorted. Each value is a TreeMap[2]: slot 0 maps
     * project label to (employee name to Value hours), and slot 1 maps presence caption to
     * (employee name to Value hours). Whichever classify method sees a cost center first creates
     * both slots, so neither slot is null when the rows are written.
     */
    protected TreeMap costCenterMap;
    /**
     * Job documents keyed by the time tracking's "Job" string. An entry is only stored when that
     * string is non-null.
     */
    protected Hashtable jobForTimeTracking;
    /**
     * Keyed by the job string, not by the time tracking, so every time tracking of one job reuses
     * the employee found for the first one.
     */
    protected Hashtable employeeForTimeTracking;
    /**
     * Keyed by the job document's own "Job" value (see getCostCenter). This is a different key
     * from the one used by the other caches.
     */
    protected Hashtable costCenterForJob;
    /**
     * Project documents keyed by the time tracking's "Job" string, filled by getProject.
     */
    protected Hashtable projectForJob;
    protected DateTime start;
    protected DateTime end;
    /**
     * Set to zero only in the constructor and added to while rows are written. It therefore covers
     * both project hours and presence hours.
     */
    protected double totalHours;
    
    /**
     * Leaves every map null. Only the Application constructor creates them, so the evaluation
     * methods need an instance built that way.
     */
    public CostCenterChart_ProjectSumAccounting() {
        
    }
    
    public CostCenterChart_ProjectSumAccounting(Application application) {
        // Passes the chart name to the superclass and starts every cache and the grouping map
        // empty.
        super(application, "CostCenterChart_ProjectSumAccounting");
        
        costCenterMap = new TreeMap();
        jobForTimeTracking = new Hashtable();
        employeeForTimeTracking  = new Hashtable();
        costCenterForJob  = new Hashtable();
        projectForJob = new Hashtable();
        totalHours = 0;
    }
    
    /**
     * Adds two columns at indices 0 and 1 to the "default" worksheet. The same caption strings are
     * later passed to setFieldValue to address these columns.
     */
    protected void addColumns() {
        int x = 0;
        
        this.addColumn("default", x++, "Project and Misc. Times", new TemplateBasedValueFormat());
        this.addColumn("default", x++, "Times (h)", new DurationFormat(this.application));
    }
    
    /**
     * Order matters here. Columns are added before any row is written, both classify passes finish
     * before rows are built, and column headers are generated last.
     */
    @Override
    public boolean evaluate(Document parameters, ChartResult result) {
        
        Projectile projectile = (Projectile)application.getData("Projectile");
        this.addColumns();
        start = parameters.dateValue("Start");
        end   = parameters.dateValue("End");
        
        SpreadSheet sheet = this.spreadSheet;
        sheet.setWorksheetProperty("BORDER", "1");        
        
        
        // The project list is narrowed to top projects and then widened by their subprojects. If
        // getProjects returns null, it stays null and is passed to getJobs as null.
        CollectionDocument projects = CostCenterChart.getProjects(application, parameters, true);
        
        if (projects!=null) {
            projects = projectile.getTopProjects(projects);
        }
        
        if (projects!=null) {
            projects = projectile.addSubProjects(projects);
        }
        
        CollectionDocument units = CostCenterChart.getUnits(application, 
                parameters);
        
        CollectionDocument employees = CostCenterChart.getEmployees(application,
                parameters, units, false);
    
        CollectionDocument jobs = CostCenterChart.getJobs(application,
                parameters, projects, employees);
        
        CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application,
                parameters, jobs);
        
        CollectionDocument workingTimes = CostCenterChart.getWorkingTimes(application,
                parameters, employees);
        
        // Time trackings are classified before working times. Both passes write into the same
        // costCenterMap and each creates the two-slot array for a cost center it sees first.
        this.classifyTimeTrackings(timeTrackings);
        this.classifyWorkingTimes(workingTimes);
        
        this.evaluate(sheet);
        
        this.generateColumnHeaders();
        return true;
    }
    
    @Override
    public void format(DocumentWriter output) {
        spreadSheet.selectWorksheet("default");
        
        Text title = new Text(this.getTitle());
        this.format(title, (byte) 3);
        output.add(title);
        output.add( new DocumentWriter.Space() );
        
        spreadSheet.setWorksheetProperty("BORDER", "1");
        this.format(spreadSheet.selectColumn(0), (byte) 2);
        this.format(spreadSheet.selectRow(0), (byte) 1);
        
        output.add(spreadSheet);
        output.add( new DocumentWriter.Space() );
        
        ChartUtils.addDefaultParameterInfo(this, output);        
    }
    
    
    /**
     * Walks costCenterMap in sorted key order. For each cost center it writes a bold name row,
     * then each project with one row per employee and a "Total <project>" row, then a "Total
     * Project Times" row, a blank row, and each presence type with its employees, total and a
     * trailing blank row. Example: project "Web / IT" with Anna 2.5 and Ben 1.25 gives rows Anna,
     * Ben and a project total of 3.75, each printed by printPrecision at precision 2.
     */
    protected void evaluate(SpreadSheet sheet) {
        
        /// SHOW PROJECT SUMS
        int row = sheet.getMaxY()+1;
        
        Cell c = null;
        
        // per cost center
        Iterator iteratorCost = costCenterMap.keySet().iterator();
        while (iteratorCost.hasNext()) {
            String costCenterName =  (String)iteratorCost.next();
            
            // Holds the cost center's project hours only. It is reset for each presence type
            // further down, so the project total must be written before that loop.
            double sumHours = 0;
            
            //setting title of costcenter
            c = new Cell(costCenterName);
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Project and Misc. Times", row, c);
            
            //next row
            row++;
            
            TreeMap [] map = (TreeMap [])costCenterMap.get(costCenterName);
            TreeMap projectsMap = map[0];
            TreeMap workingTimesMap = map[1];
            
            Iterator iteratorPro = projectsMap.keySet().iterator();
            while (iteratorPro.hasNext()) {
                String projectName =  (String)iteratorPro.next();
                
                c = new Cell(projectName);
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Project and Misc. Times", row, c);
                
                row++;
                
                double projectSum = 0;
                
                TreeMap employeeMap = (TreeMap)projectsMap.get(projectName);
                Iterator iteratorEmp = employeeMap.keySet().iterator();
                while (iteratorEmp.hasNext()) {
                    String employeeName = (String)iteratorEmp.next();
                    double hours = ((Value)employeeMap.get(employeeName)).doubleValue();
                    projectSum += hours;//sum per project
                    sumHours += hours;
                    // Each hour is counted three times: in the project total, the cost center's
                    // project total and the grand total.
                    totalHours += hours;
                    
                    setFieldValue("Project and Misc. Times", row, employeeName);
                    Cell cell = new Cell(StringUtils.printPrecision(hours, 2));
                    cell.setProperty("ALIGN", "RIGHT");
                    setFieldValue("Times (h)", row, cell);
                    
                    row++;
                }
                
                c = new Cell(application.getCaption("Chart","Total") +" "+ projectName);
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Project and Misc. Times", row, c);
                
                Cell cell = new Cell(StringUtils.printPrecision(projectSum, 2));
                cell.setProperty("ALIGN", "RIGHT");
                cell.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Times (h)", row, cell);
                
                row++;
            }
            
            // Uses the localized "Total" and "Project Times" captions. The value is sumHours, the
            // sum over all projects of this cost center.
            c = new Cell(application.getCaption("Chart","Total") + " " + application.getCaption("Chart", "Project Times"));
            c.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Project and Misc. Times", row, c);
            
            Cell cell = new Cell(StringUtils.printPrecision(sumHours, 2));
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("Times (h)", row, cell);
            
            row++;
            
            // The second increment leaves one empty row between the project total and the first
            // presence block.
            row++;
            
            Iterator iteratorWT = workingTimesMap.keySet().iterator();
            while (iteratorWT.hasNext()) {
                String absenceName = (String)iteratorWT.next();
                // Reused as the per-presence-type sum. Presence hours are not added to any cost
                // center total, only to totalHours.
                sumHours = 0;
                
                c = new Cell(absenceName);
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Project and Misc. Times", row, c);
                
                row++;
                
                
                TreeMap employeeMap = (TreeMap)workingTimesMap.get(absenceName);
                Iterator iteratorEmp = employeeMap.keySet().iterator();
                while (iteratorEmp.hasNext()) {
                    String employeeName = (String)iteratorEmp.next();
                    double hours = ((Value)employeeMap.get(employeeName)).doubleValue();
                    sumHours += hours;
                    totalHours += hours;
                    
                    setFieldValue("Project and Misc. Times", row, employeeName);
                    cell = new Cell(StringUtils.printPrecision(hours, 2));
                    cell.setProperty("ALIGN", "RIGHT");
                    setFieldValue("Times (h)", row, cell);
                    row++;
                }
                
                c = new Cell(application.getCaption("Chart","Total")+" "+absenceName);
                c.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Project and Misc. Times", row, c);
                
                cell = new Cell(StringUtils.printPrecision(sumHours, 2));
                cell.setProperty("ALIGN", "RIGHT");
                cell.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("Times (h)", row, cell);
                
                row++;
                // Leaves one empty row after each presence block.
                row++;
            }
            
        }
        
        // Written after every cost center. With an empty costCenterMap this is the only row and
        // shows totalHours as it stands, which is 0 on a fresh instance.
        c = new Cell(application.getCaption("Chart","Total") + " " + application.getCaption("Chart", "Tracked Time"));
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project and Misc. Times", row, c);
        
        Cell cell = new Cell(StringUtils.printPrecision(totalHours, 2));
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("ALIGN", "RIGHT");
        setFieldValue("Times (h)", row, cell);
        
        row++;
    }
    
    
    /**
     * Loads each linked time tracking and resolves its employee, job and project through the
     * cached lookups. Hours are added under employee cost center, then project label, then
     * employee name. A time tracking is dropped from the chart unless the employee, job, project
     * and the employee's cost center are all found.
     */
    protected void classifyTimeTrackings(CollectionDocument timeTrackings) {
        
        //now iterating all supplied TimeTrackings
        for (int ttIndex=0; 
        ttIndex<timeTrackings.getDocumentCount(); ttIndex++) {
 
            // Loops up to getDocumentCount and reads the collection entry at the same index as a
            // document link.
            Value ttValue = (Value)timeTrackings.getCollection().get(ttIndex);
            Document timeTracking = null;
            try {
                timeTracking = application.getDocument(
                        ttValue.documentLinkValue());
            } catch (AccessException ex) {
                // On a load failure the exception goes to the application handler and timeTracking
                // stays null, so the entry is skipped.
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
 
            
            if (timeTracking!=null) {
                
                Document employee = null;
                Document job = null;
                Document project = null;
                
                employee = getEmployee(timeTracking);
                
                job      = getJob(timeTracking);

                project  = getProject(timeTracking);
                
                String projectName = "";
                String costCenterProject = "";
                if (project!=null) {
                    projectName = project.getDisplayName();
                    // The label carries the project's own cost center. Project "Web" with cost
                    // center "IT" gives "Web / IT", and a project without a cost center gives "Web
                    // / " because getCostCenter then returns an empty string.
                    costCenterProject = getCostCenter(timeTracking);
                    projectName = projectName + " / " + costCenterProject;
                }
                               
                String employeeName = "";
                if (employee!=null) {
                    // Employees are keyed by display name, so two employees with the same name
                    // share one row and their hours are summed.
                    employeeName = employee.getDisplayName(false);
                }
                

                // check employee cost center if employee doc available
                String costCenterEmployee = null;
                costCenterEmployee = null;
                // The employee's cost center, not the project's, chooses the top-level group. It
                // stays null when the field is null, which excludes the entry below.
                if (employee!=null && !employee.getValue("CostCenter").isNull()) {
                    costCenterEmployee = employee.stringValue( "CostCenter");
                }
                
                DateTime date = new DateTime(timeTracking.dateValue("Date") );
                
                double time = getTime(timeTracking);
                              
                //only added if everything has been set correctly
                if (employee!=null && job!=null && project!=null && costCenterEmployee!=null) {
                    // First time this cost center is seen: slot 0 gets the project map and slot 1
                    // an empty map for the working-time pass.
                    if(!costCenterMap.containsKey(costCenterEmployee)) {
                        
                        TreeMap projectsMap = new TreeMap();
                        TreeMap employees = new TreeMap();
                        
                        employees.put(employeeName, new Value(time));
                        projectsMap.put(projectName, employees);
                        
                        TreeMap [] map = new TreeMap[2];
                        map[0] = projectsMap;
                        map[1] = new TreeMap();
                        
                        costCenterMap.put(costCenterEmployee, map);
                        
                    } else {       
                        TreeMap projectsMap = ((TreeMap [])costCenterMap.get(costCenterEmployee))[0];
                        
                        if (!projectsMap.containsKey(projectName)) {
                            
                            TreeMap employees = new TreeMap();
                            
                            employees.put(employeeName, new Value(time));
                            projectsMap.put(projectName, employees);
                        } else {
                            TreeMap employees = (TreeMap)projectsMap.get(projectName);
                            
                            if (!employees.containsKey(employeeName)) { 
                                
                                employees.put(employeeName, new Value(time));
                                projectsMap.put(projectName, employees);
                                
                            } else {
                                // Repeat entry for the same employee on the same project: the
                                // hours are summed and stored as a new Value, for example 1.5
                                // followed by 2.0 giving 3.5.
                                double sum = ((Value)employees.get(employeeName)).doubleValue();
                                sum += time;
                                employees.put(employeeName, new Value(sum));
                                projectsMap.put(projectName, employees);
                            }
                        }
                    }
                }               
            }
        }
    }
    
    
    /**
     * Mirrors classifyTimeTrackings for working times, filling slot 1 of the cost center's array.
     * An entry needs only an employee and that employee's cost center; no job or project is looked
     * up.
     */
    protected void classifyWorkingTimes(CollectionDocument workingTimes) {
        
        //now iterating all supplied WorkingTimes
        for (int wtIndex=0;
        wtIndex<workingTimes.getDocumentCount(); wtIndex++) {
          
            Value wtValue = (Value)workingTimes.getCollection().get(wtIndex);
            Document workingTime = null;
            try {
                workingTime = application.getDocument(
                        wtValue.documentLinkValue());
            } catch (AccessException ex) {
                // A failed load is reported and leaves workingTime null, so the entry is skipped.
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }

            
            if (workingTime!=null) {
                
                Document employee = null;
                
                employee = employeeFromWorkingTime(workingTime);
                
                String employeeName = "";
                if (employee!=null) {
                    employeeName = employee.getDisplayName(false);
                }
                

                // translate enum Presence
                String absenceName = application.getCaption("Value.Presence", workingTime.stringValue("Presence") );
                
                String costCenterName = null;
                if (employee!=null && !employee.getValue("CostCenter").isNull()) {
                    costCenterName = employee.stringValue("CostCenter");
                }
                
                DateTime date = new DateTime(workingTime.dateValue("Date") );
                
                // Hours come from the "Duration" field here, whereas time trackings use "Time".
                double time = workingTime.doubleValue("Duration");
                
                if (employee!=null && costCenterName!=null) {
                    // First time this cost center is seen: slot 0 gets an empty project map, so
                    // the row writer can still iterate it.
                    if(!costCenterMap.containsKey(costCenterName)) {
                        
                        TreeMap workingTimesMap = new TreeMap();
                        
                        TreeMap employees = new TreeMap();
                        employees.put(employeeName, new Value(time));
                        
                        workingTimesMap.put(absenceName, employees);
                        
                        TreeMap [] map = new TreeMap[2];
                        map[0] = new TreeMap();
                        map[1] = workingTimesMap;
                        
                        costCenterMap.put(costCenterName, map);
                    
                    } else {       
                        TreeMap workingTimesMap = ((TreeMap [])costCenterMap.get(costCenterName))[1];
                        
                        if (!workingTimesMap.containsKey(absenceName)) {
                            
                            TreeMap employees = new TreeMap();
                            
                            employees.put(employeeName, new Value(time));
                            workingTimesMap.put(absenceName, employees);
                        
                        } else {
                            TreeMap employees = (TreeMap)workingTimesMap.get(absenceName);
                            
                            if (!employees.containsKey(employeeName)) { 
                                
                                employees.put(employeeName, new Value(time));
                                workingTimesMap.put(absenceName, employees);
                                
                            } else {
                                // Repeat entry for the same employee and presence type: the
                                // durations are added.
                                double sum = ((Value)employees.get(employeeName)).doubleValue();
                                sum += time;
                                employees.put(employeeName, new Value(sum));
                                workingTimesMap.put(absenceName, employees);
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * On a cache hit it returns the stored employee for the job string. Otherwise it finds the job
     * through the TimeTracking helper, bypassing jobForTimeTracking, and loads the job's
     * "Employee" link.
     */
    protected Document getEmployee(Document timeTracking) {
        //getting employee for time tracking
        Document employee = null;
        String jobKey = timeTracking.stringValue("Job");
        
        if (jobKey!=null && employeeForTimeTracking.containsKey(jobKey)) {
            employee = (Document)employeeForTimeTracking.get(jobKey); 
        } else {       
        
            Value temp = null;
            TimeTracking ttUtil = new TimeTracking(timeTracking);
            
            Document job = null;
            
            job = ttUtil.getJob();
            if (job!=null) {
                temp = job.getValue("Employee");
            }

                
            if (temp==null || temp.isNull()) {
                // No job, or a job without an employee link, gives null. Nothing is cached, so the
                // lookup repeats for the next time tracking of that job.
                return null;
            } else {
                try {
                    employee = application.getDocument(
                            temp.documentLinkValue());
                } catch (AccessException ex) {
                    application.handleException(ex);
                } catch (DataNotFoundException ex) {
                    application.handleException(ex);
                }
                
                // Only a successfully loaded employee is cached. A failed load returns null and is
                // retried next time.
                if (employee!=null) {
                    employeeForTimeTracking.put(jobKey, employee);
                }

            }
        }
        
        return employee;
    }
    
    /**
     * The cache is used only when the time tracking's "Job" value is non-null. Without it the job
     * is resolved through the TimeTracking helper on every call and never stored.
     */
    protected Document getJob(Document timeTracking) {
      //getting job for time tracking
        Document job = null;
        String jobKey = null;
        if (!timeTracking.getValue("Job").isNull()) {
            jobKey = timeTracking.stringValue("Job");
        }
        
        if (jobKey!=null && jobForTimeTracking.containsKey(jobKey)) {
            job = (Document)jobForTimeTracking.get(jobKey);
        } else {
            Value temp = null;
            TimeTracking ttUtil = new TimeTracking(timeTracking);
            job = ttUtil.getJob();
            if (job!=null && jobKey!=null) {
                jobForTimeTracking.put(jobKey, job);
            }
        }
        return job;
    }
    
    /**
     * Cached per job string. On a miss it resolves the job with getJob and loads the job's
     * "Project" link.
     */
    protected Document getProject(Document timeTracking) {
        
        String jobKey = null;
        if (!timeTracking.getValue("Job").isNull()) {
            jobKey = timeTracking.stringValue("Job");
        }
        
        Document project = null;
        
        if (jobKey!=null && projectForJob.containsKey(jobKey)) {
            project = (Document)projectForJob.get(jobKey);
        } else {
            Document job = this.getJob(timeTracking);
            if (job==null) {
                // A missing job is reported to the handler as a NullPointerException naming the
                // time tracking, and null is returned. This happens again for each such time
                // tracking, since nothing is cached.
                application.handleException( new NullPointerException("TimeTracking " + 
                        timeTracking + " has no job"));
                return null;
            }
            
            DocumentLink projectLink = job.documentLinkValue("Project");
            if (projectLink==null) {
                // A job without a project link returns null without a report and without caching.
                return null;
            }
            try {
                project = application.getDocument(projectLink);
            } catch (Exception ex) {
                application.handleException(ex);
            }
            if (project!=null && jobKey!=null) {
                projectForJob.put(jobKey, project);
            }
        }
        
        return project;
    }
    
    /**
     * Loads the working time's "Employee" link with no caching. It returns null when the link
     * value is null or the load fails.
     */
    protected Document employeeFromWorkingTime(Document workingTime) {
        //getting employee per working time
        Document employee = null;
        Value temp = workingTime.getValue("Employee");
        
        if (temp.isNull()) {
            return null;
        } else {
            try {
                employee = application.getDocument(
                        temp.documentLinkValue());
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }
        return employee;
    }    
    
    protected double getTime(Document timeTracking) {
        
        //getting time tracking time
        Value temp = timeTracking.getValue("Time");
        // The value is read with no null check.
        return temp.doubleValue();
    }      
    
    /**
     * Returns the project's cost center for the time tracking's job, or an empty string when the
     * job, the project or its CostCenter value is missing.
     */
    protected String getCostCenter(Document timeTracking) {
        
        String costCenterName = "";
        Document job = null;
        job = getJob(timeTracking);
        
        if (job!=null) {
            Document employee = null;
            
            // The cache key is the job document's own "Job" field, not the time tracking's "Job"
            // string used by getJob and getProject.
            String jobKey = job.stringValue("Job");
            
            if (costCenterForJob.containsKey(jobKey)) {
                costCenterName = (String)costCenterForJob.get(jobKey);
            } else {
                Document project = null;
                
                project = getProject(timeTracking);
                
                // only if the project has a cost center
                if (project!=null && !project.getValue("CostCenter").isNull()) {
                    costCenterName = project.stringValue("CostCenter");
                    // Only found cost centers are cached. Empty results are worked out again on
                    // each call, though getProject serves them from its own cache.
                    costCenterForJob.put(jobKey, costCenterName);
                }
            }
        }
        return costCenterName;
    }
    
    @Override
    public void registerChart() {
        ChartRegistry.registerChart(
                "CostCenterChart",
                "PerformProjectSumAccountingChart",
                this.getClass() );
    }
}
