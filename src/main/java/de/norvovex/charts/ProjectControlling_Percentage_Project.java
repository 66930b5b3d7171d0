/*
 * Builds a spreadsheet of booked time per project, broken down by occupation, with subtotals and a
 * grand total. evaluate loads the jobs, splits them into packages of at most maxPackageSize job
 * conditions, and runs one TimeTracking query per package. classifyTimeTracking resolves each
 * entry's job, occupation, employee and project through per-job caches and adds its time into
 * projectsMap and totalTime. calculate then writes these sums into the "default" worksheet, so it
 * must run after all entries have been classified.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class ProjectControlling_Percentage_Project extends AbstractProjectileChart {
	
	/**
	 * Upper limit of job conditions per TimeTracking query, taken from the Projectile settings in
	 * the constructor.
	 */
	protected int maxPackageSize;
	
	/**
	 * Caches keyed by the time tracking's "Job" string, so every entry of the same job shares one
	 * lookup; a failed lookup is not stored and is tried again next time.
	 */
	protected Hashtable jobForTimeTracking;
	protected Hashtable occupationForTimeTracking;
	protected Hashtable employeeForTimeTracking;
	/**
	 * Job key to project document, rebuilt in each evaluate by getProjectsForJobs.
	 */
	protected Hashtable projectLookUp;
	
	/**
	 * Sum of every time that classifyTimeTracking accepted; printed as the grand total.
	 */
	protected double totalTime = 0;
	protected DateTime start = null; 
	protected DateTime end = null;
	
	/**
	 * Project name to a TreeMap of occupation name to summed time as a Value; both levels iterate
	 * in sorted key order.
	 */
	TreeMap projectsMap;

	
	
	public ProjectControlling_Percentage_Project(Application applic) {
		super(applic, "ProjectControlling_Percentage_Project");

		jobForTimeTracking = new Hashtable();
		occupationForTimeTracking = new Hashtable();
		employeeForTimeTracking = new Hashtable();
		projectLookUp = new Hashtable();
		projectsMap = new TreeMap();
		
		// Assumes the application holds a Projectile object under "Projectile"; otherwise the cast
		// or the call fails.
		Projectile projectile = (Projectile) applic.getData("Projectile");
		this.maxPackageSize = projectile.getMaxQueryExpressions();
	}
	
	public ProjectControlling_Percentage_Project() {}
	
	/**
	 * Writes the bold chart title, a space, the "default" worksheet and the default parameter
	 * info, in that order.
	 */
	public void format(DocumentWriter out) {
        Text title = new Text(getTitle());
        title.setBold(true);
        out.add(title);
        out.add(new DocumentWriter.Space());

        ChartUtils.addWorksheet(this, out, null, "default");
        
        ChartUtils.addDefaultParameterInfo(this, out);
	}
	
	/**
	 * Fills the worksheet from the parameters "Start", "End" and "Inputdata" and the filtered
	 * source data; always returns true.
	 */
	public boolean evaluate(Document params, ChartResult result) {
        ChartInputDataFilter filter = 
            new ChartInputDataFilter(application, 
            		new ProjectControlling_Percentage_Project_Filter(application),
                    application.fullname("./config/charts/ProjectControlling_Percentage_Project.xml"));

        spreadSheet.setWorksheetProperty("BORDER", "1");

        Hashtable data = filter.getSourceData(params);
        
        Collection inputData = params.collectionValue("Inputdata");

        start = params.dateTimeValue("Start");
        end  = params.dateTimeValue("End");
        

        Hashtable documents = new Hashtable();

        // Groups the selected input links by document type, one collection per type.
        for (int i = 0; i < inputData.size(); i++) {
            DocumentLink link = inputData.get(i).documentLinkValue();

            CollectionDocument c = (CollectionDocument)documents.get(link.getType());

            if (c == null) {
                c = new CollectionDocumentImpl(application, "");
                documents.put(link.getType(), c);
            }

            c.addDocumentLink(link);
        }

        CollectionDocument projects = (CollectionDocument)data.get("Project");
        if (projects == null) {
            Query q = new Query();
            q.setDocumentType("Project");
            projects = application.performQuery(q);
        }
        
        // Without filtered jobs, all jobs are loaded, so time is collected for every job.
        CollectionDocument jobs = (CollectionDocument)data.get("Job");
        if (jobs == null) {
            Query q = new Query();
            q.setDocumentType("Job");
            jobs = application.performQuery(q);
        }
        
        this.projectLookUp = getProjectsForJobs(jobs);
        
        CollectionDocument employees = (CollectionDocument)data.get("Employee");
        if (employees == null) {
            Query q = new Query();
            q.setDocumentType("Employee");
            employees = application.performQuery(q);
        } 


        // Collect all Jobs
		Vector queryPackages = new Vector();
		Vector actualQueryPackage = new Vector();
		
        // Each job adds one "Job =" condition; a full package becomes a single combined
        // expression. With maxPackageSize 3 and 8 jobs this gives packages of 3, 3 and 2. If
        // maxPackageSize is zero or negative, the size check never matches and all jobs end up in
        // the final package.
        for (int jobID = 0; jobID < jobs.getDocumentCount(); jobID++) {
            Document job = jobs.getDocument(jobID);
			actualQueryPackage.addElement(Query.exp("Job", "=", job.getValue("Job")));
				
			if (actualQueryPackage.size() == maxPackageSize) {
				QueryExpression[] expressions2 = new QueryExpression[maxPackageSize];
				
				for(int i = 0; i < maxPackageSize; i++) {
					expressions2[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}
				queryPackages.addElement(new QueryExpression(false, expressions2));
				
				actualQueryPackage = new Vector();
			}

        }

        // Add last queryPackage, if its size is not zero  
        if (actualQueryPackage.size() != 0) {
            // if not more then one expression - do not use packaging 
        	if (actualQueryPackage.size() == 1) queryPackages.addElement(actualQueryPackage.elementAt(0));
        	else {
				QueryExpression[] expressions2 = new QueryExpression[actualQueryPackage.size()];
				
				for(int i = 0; i < actualQueryPackage.size(); i++)expressions2[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				queryPackages.addElement(new QueryExpression(false, expressions2));
        	}
        }
       
        // Collect timetracking
        // 		Each query holds at most maxPackageSize job expressions
        for (int i = 0; i < queryPackages.size(); i++) {
            Query q = new Query();
            q.setDocumentType("TimeTracking");
            
            q.setSpecialProperty("SQL_LoadAll", new Value(true)); // Lade ALLE Objekte
            
            // reduce resultset by date range
            if (start != null) q.add(Query.exp("Date", ">=", new Value(start)));
            if (end != null) q.add(Query.exp("Date", "<=", new Value(end)));

            q.add((QueryExpression) queryPackages.elementAt(i));

            classifyTimeTracking(application.performQuery(q));
        }
       

        int column = 0;
        String ws = "default";
        
        // Columns 0, 1 and 2 hold the project, occupation and duration; calculate addresses them
        // by these names.
        addColumn(ws, column++, "Project", new TemplateBasedValueFormat());
        
        addColumn(ws, column++, "Occupation", new TemplateBasedValueFormat());
        addColumn(ws, column++, "Duration", new TemplateBasedValueFormat());

        generateColumnHeaders();
        calculate();
		return true;

	}
	
	protected void calculate() {
		spreadSheet.selectWorksheet("default");
		
		// Output starts on the first row below the column headers.
		int row = spreadSheet.getMaxY()+1;
		String result = application.getCaption("Chart", "Result");
		String totalResult = application.getCaption("Chart", "TotalResult");
        
		Cell c = null;
		
		Iterator iteratorTop = projectsMap.keySet().iterator();
		
		while (iteratorTop.hasNext()) {
			String projectName = (String) iteratorTop.next();
			TreeMap occupationsMap = (TreeMap)projectsMap.get(projectName);
			
	        // Each project begins with its name row, marked for a page break.
	        c = new Cell(projectName);
	        c.setProperty("PAGEBREAK", "1");
	        setFieldValue("Project", row, c);
	        double projectSum = 0.0;
	        
	        row++;
	        
			Iterator iterator = occupationsMap.keySet().iterator();
			
			while (iterator.hasNext()) {
				String occupationName = (String) iterator.next();
				
				double time = ((Value)occupationsMap.get(occupationName)).doubleValue();
				projectSum += time;
				// Each occupation writes a detail row and then a bold subtotal row with the same
				// time, since projectsMap holds one sum per occupation.
				setFieldValue("Occupation", row, occupationName);
				setFieldValue("Duration", row, 
						StringUtils.printPrecision(time, 2));

				row++;

				c = new Cell(occupationName + " " + result);
		        c.setProperty("FONT.STYLE", "BOLD");
		        setFieldValue("Occupation", row, c);


		        c = new Cell(StringUtils.printPrecision(time, 2));
		        c.setProperty("FONT.STYLE", "BOLD");
		        setFieldValue("Duration", row, c);
				
		        row++;
			}
	        // Leaves an empty row before the project total and a second one after it. For a
	        // project with occupations of 2.5 and 1.0 starting at row r, the detail rows are r+1
	        // and r+3, the subtotals r+2 and r+4, the total of 3.50 is at r+6, and the next
	        // project starts at r+8.
	        row++;
			c = new Cell(projectName + " " + result);
	        c.setProperty("FONT.STYLE", "BOLD");
	        setFieldValue("Project", row, c);
	        c = new Cell(StringUtils.printPrecision(projectSum, 2));
	        c.setProperty("FONT.STYLE", "BOLD");
	        setFieldValue("Duration", row, c);
	        
	        row++;
	        row++;

		}
		
        // The grand total comes from totalTime, not from the project sums written above.
        c = new Cell(totalResult);
        c.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("Project", row, c);
		c = new Cell(StringUtils.printPrecision(totalTime, 2));
		c.setProperty("FONT.STYLE", "BOLD");
		setFieldValue("Duration", row, c);
		
        
	}
	
    /**
     * Reads "Time" as a double; classifyTimeTracking counts the entry only if this value is
     * positive.
     */
    protected double getTime(Document timeTracking) {
    	Value temp = timeTracking.getValue("Time");
    	return temp.doubleValue();
    }
    
	/**
	 * On a cache miss, the job is found through getJob and its "Occupation" link is loaded. Access
	 * and not-found errors are passed to the application handler, and null is returned.
	 */
	protected Document getOccupation(Document timeTracking) {
		Document occupation = null;
		String jobKey = timeTracking.stringValue("Job");
		
		if (occupationForTimeTracking.containsKey(jobKey)) {
			occupation = (Document) occupationForTimeTracking.get(jobKey);
		}
		else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking(timeTracking);
			Document job = null;
			job = getJob(timeTracking);

			if (job != null) {
				temp = job.getValue("Occupation");
			}

			if (temp != null && !temp.isNull()) {
				try {
					occupation = application.getDocument(temp.documentLinkValue());
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (occupation != null) {
					occupationForTimeTracking.put(jobKey, occupation);
				}
			}
		} //else
		return occupation;
	}
	
	/**
	 * Asks the TimeTracking helper for the job on the first entry of each job key, then answers
	 * from the cache.
	 */
	protected Document getJob(Document timeTracking) {
		Document job = null;
		String jobKey = timeTracking.stringValue("Job");
		
		if (jobForTimeTracking.containsKey(jobKey)) {
			job = (Document) jobForTimeTracking.get(jobKey);
		}
		else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking(timeTracking);
			job = ttUtil.getJob();
			if (job != null) {
				jobForTimeTracking.put(jobKey, job);
			}
		}
		
		return job;
	}
	
	/**
	 * Works like getOccupation but reads the job's "Employee" link, and gets the job straight from
	 * the TimeTracking helper instead of going through getJob's cache.
	 */
	protected Document getEmployee(Document timeTracking) {
		Document employee = null;
		String jobKey = timeTracking.stringValue("Job");
		
		if (employeeForTimeTracking.containsKey(jobKey)) {
			employee = (Document) employeeForTimeTracking.get(jobKey);
		}
		else {
			Value temp = null;
			TimeTracking ttUtil = new TimeTracking(timeTracking);
			Document job = null;
			job = ttUtil.getJob();

			if (job != null) {
				temp = job.getValue("Employee");
			}

			if (temp != null && !temp.isNull()) {
				try {
					employee = application.getDocument(temp.documentLinkValue());
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (employee != null) {
					employeeForTimeTracking.put(jobKey, employee);
				}
			}
		} // else
		return employee;
	}
	/**
	 * Gives every cell in the first row and the first column the same background colour, creating
	 * empty cells where none exist so the colour still shows.
	 */
	public void colorize(SpreadSheet data) {

	    data.selectWorksheet("default");

	    String property = "#8bc5c5"; 
	    
	    for (int i = 0; i <= data.getMaxX(); i++) {
	        Cell cell = data.get(i, 0);
	        if (cell == null) {
	            cell = new Cell("");
	            data.set(i, 0, cell);
	        }
	        cell.setProperty("BGCOLOR", property);
	    }

	    for (int i = 0; i <= data.getMaxY(); i++) {
	        Cell cell = data.get(0, i);
	        if (cell == null) {
	            cell = new Cell("");
	            data.set(0, i, cell);
	        }
	        cell.setProperty("BGCOLOR", property);
	    }
	}

	public void createImage(SpreadSheet data, 
	                            String fileName, int width, int r1, int r2) {
		// Image is not supported here

	}

	/**
	 * Selects the "default" worksheet and gives it a border before writing it out as HTML.
	 */
	public void createHTML(SpreadSheet data, PrintWriter out) {
	    data.selectWorksheet("default");
	    data.setWorksheetProperty("BORDER", "1");

	    data.createHTML(out);
	}
	/**
	 * Builds a map from job key to its project document. A job whose project cannot be loaded
	 * is reported and left out, and the remaining jobs are still looked up.
	 */
	private Hashtable getProjectsForJobs(CollectionDocument jobs) {
		// Keys are the job's "Job" string, the same key classifyTimeTracking uses to look up the
		// project. Jobs without a "Project" link are skipped.
		Hashtable projects = new Hashtable();
		
		for (int i=0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);
			DocumentLink projectLink = job.documentLinkValue("Project");
			
			if (projectLink != null) {
				projectLink.setAccessControl(false);
				
				try{
					Document project = application.getDocument(projectLink);
					projects.put(job.stringValue("Job"), project);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			}
		}
		return projects;
	}
	
	/**
	 * Adds each loaded time tracking into projectsMap and totalTime. An entry is counted only if
	 * its time is positive and its occupation, employee, job and project are all found; otherwise
	 * it is dropped.
	 */
	protected void classifyTimeTracking(CollectionDocument timeTrackings) {
    
		for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++) {
      
			Value ttValue = timeTrackings.getCollection().get(ttIndex);
			
			Document timeTracking = null;
			try {
				// If loading fails, the error is passed to the application handler and the entry
				// is skipped.
				timeTracking = application.getDocument(ttValue.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			
			if (timeTracking != null) {
				Document occupation = null;
				Document employee = null;
				Document job = null;
				Document project = null;
		            
				occupation = getOccupation(timeTracking);
				employee = getEmployee(timeTracking);
				job = getJob(timeTracking);
				if (job != null) {
					project = (Document)projectLookUp.get(job.stringValue("Job"));
				}
				
				String projectName = "";
				if (project != null) {
					// The project key joins "Project" and "Description" with a space, so projects
					// with the same text fall into one row.
					projectName = project.stringValue("Project") + " " + project.stringValue("Description");
				}
	            
				String employeeName = "";
				if (employee != null) {
					employeeName = employee.stringValue("Employee");
				}
	            
				String occupationName = "";
				if (occupation != null) {
					occupationName = occupation.stringValue("Occupation");
				}
	            
				double time = getTime(timeTracking);

				if (time > 0 && occupation != null && employee != null && job != null && project != null) {
					totalTime += time;

					if (!projectsMap.containsKey(projectName)) {
						TreeMap occupationsMap = new TreeMap();
						occupationsMap.put(occupationName, new Value(time));
						
						projectsMap.put(projectName, occupationsMap);
					}
					else {
						TreeMap occupationsMap = (TreeMap) projectsMap.get(projectName);

						// Times for the same project and occupation add up: 1.5 and then 2.0 give
						// a stored Value of 3.5.
						if (!occupationsMap.containsKey(occupationName)) {
							occupationsMap.put(occupationName, new Value(time));
							projectsMap.put(projectName, occupationsMap);
						}
						else {
							double sum = ((Value) occupationsMap.get(occupationName)).doubleValue();
							sum += time;
							occupationsMap.put(occupationName, new Value(sum));

							projectsMap.put(projectName, occupationsMap);
						}
					}	
				} // END IF (Zeit nicht Leer)
			}
		}
	}
	/**
	 * Registers this chart with the chart registry. */
	public void registerChart() {
		
		// Registers the class, not this instance, under the "ProjectChart" category.
		ChartRegistry.registerChart("ProjectChart", "PerformPersonnelPercentageChart_Project", this.getClass());
		
	}
}
