/*
 * Builds a tabular report of hours, completion and cost per job for internal projects and writes
 * it as downloadable files. Constructing with an application registers a document template whose
 * fields are the report columns; evaluate then gathers projects, expands their subprojects, has
 * fillReportDocuments turn every job into one row of that template, and renders the rows into the
 * charts download directory. The field overallCaption is shared state: createTemplate computes it
 * and uses it as a column name, and fillReportDocuments writes the cost value under the same name,
 * so createTemplate must have run before rows are filled.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

/**
 *  Generate a chart with the completion of jobs and the list of hours produced.
 *
 */
public class ProjectInternal
    extends AbstractReportBasedChart {

    /**
     * Name of the cost column, built from the "Overall" caption plus the currency symbol; it must
     * stay identical between the template and every row.
     */
    protected String overallCaption;

  /**
   * Does not call createTemplate, so overallCaption stays null and no template is registered until
   * createTemplate is called.
   */
  public ProjectInternal() {
  }

  public ProjectInternal( Application app ) {
	  super(app, "ProjectInternal");
	  // Runs after super has stored the application, because createTemplate reads data and
	  // captions from it.
	  this.createTemplate();
  }

  /**
   * Document type of the template, of each report row and of the report definition looked up in
   * evaluate.
   */
  private static final String chartDocumentType
	  = "Report_ProjectInternal";

  public void createTemplate() {
	  Projectile projectile = (Projectile)application.getData("Projectile");
	  String symbol = projectile.getDefaultCurrency().stringValue("PrintConstant");
	  // With a symbol such as "Fr." this gives "Overall [Fr.]", which the two replacements turn
	  // into "Overall_[Fr_]", so the caption can serve as a field name.
	  overallCaption = application.getCaption("Chart", "Overall") + " [" + symbol + "]";
	  overallCaption = StringUtils.change(" ", "_", overallCaption);
	  overallCaption = StringUtils.change(".", "_", overallCaption);
	  try
	  {
		  DocumentHelper dh = new DocumentHelper();
		  // Each put declares one field of the row type; together they form the report columns.
		  dh.put("DocumentType=" + chartDocumentType);
		  dh.put("FieldName=Job_of_Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0");
		  dh.put("FieldName=ProjectTimespan IsKey=0 Type=STRING Descriptive=0");
		  dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
		  dh.put( "FieldName=ActualHoursInternal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
		  dh.put( "FieldName=State_of_Completion_QL_in_percent IsKey=0 Type=FLOAT Precision=2"
				  + " Descriptive=0");
		  dh.put( "FieldName=State_of_Completion_QN_in_percent IsKey=0 Type=FLOAT Precision=2"
				  + " Descriptive=0");
		  // Field name is computed, so fillReportDocuments must set the cost value under the same
		  // overallCaption string.
		  dh.put( "FieldName=" + overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
		  dh.put("FieldName=Excess_in_percent IsKey=0 Type=FLOAT Precision=2"
				  + " Descriptive=0");
		  Document template = dh.getDocument(application);
		  // Stored in the template datastore under chartDocumentType so that
		  // application.create(chartDocumentType) can build rows and samples from it.
		  template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
		  application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
	  }
	  catch (DuplicateValueException ex)
	  {
		  // Only logged; the template may then not be registered and later creates of this type
		  // depend on whatever is already stored.
		  application.log(ex);
	  }
  }

  /**
   * Always returns true; failures while generating are reported through result.setValid(false) and
   * an error message instead.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {

	Projectile projectile = (Projectile)application.getData("Projectile");
    /*
     * First, collect all source data.
     */
    // 1. Get the projects by any possible search criteria
    ChartInputDataFilter filter =
        new ChartInputDataFilter( application,
                                  new ProjectChartFilter(application),
                                  application.fullname("./config/charts/ChartCost.xml") );

    // Source data is keyed by document type; the "Project" entry is absent when the filter
    // selected no projects.
    Hashtable data = filter.getSourceData( parameters );

    // 2. Without filtered projects, take all projects that are not passive
    CollectionDocument projects = (CollectionDocument)data.get( "Project" );
    // Fallback query on Project documents with a condition on the Active field against "Passive";
    // in this branch no subprojects are added.
    if (projects == null) {
    	Query q = new Query();
    	q.setDocumentType("Project");
    	q.addQueryExpression(new QueryExpression("Active", (byte) 1, new Value("Passive")));
    	projects = application.performQuery(q);
    }
    else {
      // collect all subprojects of the filtered projects
      for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); ++projectIndex)
      {
    	  Document project = null;
    	  try {
    		  // On access or not-found errors the exception is handled and project stays null, so
    		  // it is skipped below.
    		  project = application.getDocument(projects.getDocumentLink(projectIndex));
    	  }
    	  catch (AccessException ex)
    	  {
    		  application.handleException(ex);
    	  }
    	  catch (DataNotFoundException ex)
    	  {
    		  application.handleException(ex);
    	  }

    	  if (project == null)
    		  continue;
    	  Project projectUtil = projectile.createProject(project);
    	  CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
    	  for (int subprojectIndex=0; subprojectIndex < subprojects.getDocumentCount(); ++subprojectIndex)
    	  {
    		  Document subproject = subprojects.getDocument(subprojectIndex);
    		  projects.addDocument(subproject, (byte) 1);
    	  }
      }
    }

    // 3 fill in report documents
    // for all jobs, take the data needed for the chart

    CollectionDocument reportData = fillReportDocuments( projects, parameters.dateTimeValue("Start"), parameters.dateTimeValue( "End" ) );

    // take visual attributes from the first document
    ReportDefinition reportDefinition = getReportDefinition(chartDocumentType);
    // Visual attributes come from the first row only when rows exist; otherwise the report
    // definition keeps its own template.
    if (reportData.getDocumentCount() > 0)
    {
    	Document line = reportData.getDocument(0);
    	reportDefinition.setTemplate(line);
    }
    byte format =
        Report.outputFormat(parameters.stringValue( "Display" ));

    // Get a directory and a URL where we can store the output.
    //
    String[] download = application.getDownloadableDirectories( "./charts",
                                                                "$charts",
                                                                true );
    // First entry is the filesystem directory the report files are written into.
    String outputDirectory = download[ 0 ];
    String downloadDirectory = download[ 1 ];
    String urlBase = null;
    // Links in the report are based on the servlet URL when running as a servlet, otherwise on the
    // ApplicationURL system property.
    if ( application instanceof ServletApplication ) {
      urlBase = ( ( ServletApplication )application ).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    try {
      // Generate the report.
      // Write any output into outputDirectory.
      Report report = Report.createReport( reportDefinition,
                                           reportData,
                                           format,
                                           urlBase );
      // Parameter info is formatted first, then the existing footer content is flushed after it,
      // and the combined stream replaces the footer.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo( this ).format( application,
          parameterInfo );
      // add parameter information to report footer.
      Block reportFooter = report.getReportFooter();
      if (reportFooter != null)
    	  reportFooter.evaluate(null).flush(parameterInfo);
      report.setReportFooter(parameterInfo);
      // Generated files are attached to the result so the caller can offer them for download.
      result.addFiles( report.generate( outputDirectory ) );
    } catch ( ParseException ex ) {
      // Every failure is handled the same way: logged, result marked invalid and the exception
      // message used as the error text.
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch ( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch ( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch ( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    return true;
  }

  /**
   * Collect all report info
   */
  protected CollectionDocument fillReportDocuments(
      CollectionDocument jobs, DateTime start, DateTime end ) {

    // The collection passed in holds the projects gathered by evaluate; each one is resolved and,
    // if it qualifies, contributes one row per job.
    CollectionDocument result = new CollectionDocumentImpl( application );
    // This first row is replaced for every job before it is added.
    Document line = application.create(chartDocumentType);

    for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); ++jobIndex ) {

    	// External projects should not appear in this kind of report.
    	Document project = null;
  	  	try {
  		  // On failure the exception is handled and project stays null, so nothing is produced for
  		  // this entry.
  		  project = application.getDocument(jobs.getDocumentLink(jobIndex));
  	  	}
  	  	catch (AccessException ex)
  	  	{
  		  application.handleException(ex);
  	  	}
  	  	catch (DataNotFoundException ex)
  	  	{
  		  application.handleException(ex);
  	  	}
  	  	// No "internal" report for external projects
  	  	if (project != null && (project.getValue("External") == null || !project.booleanValue("External")))
  	  	{
  	  		// No "internal" report for passive projects
  	  		if (project != null && (project.getValue("Active") == null || !project.stringValue("Active").equals("Passive") ))
  	  		{
  	  			// Reached only for projects whose External value is absent or false and whose
  	  			// Active value is absent or not "Passive".
  	  			Projectile projectile = (Projectile)application.getData("Projectile");
  	  			Project projectUtil = projectile.createProject(project);

  	  			CollectionDocument projectJobs = projectUtil.getJobs(false);
  	  			double completionQL = 0.0;
  	  			double completionQN = 0.0;
  	  			double plannedHours = 0.0;
  	  			double actualHours = 0.0;
  	  			double perHour = 0.0;
  	  			for (int jobIndex2 = 0; jobIndex2 < projectJobs.getDocumentCount(); ++jobIndex2) 
  	  			{
  	  				Document job = projectJobs.getDocument(jobIndex2);
  	  				Job j = new Job( job );
  	  				// Timespan comes from the project's planned dates, so all rows of a project
  	  				// carry the same text; with only an end date it starts with " -  ".
  	  				String span = "";
  	  				if (project.getValue( "ProjectBeginDatePlanning" ) != null && !project.getValue( "ProjectBeginDatePlanning" ).isNull())
  	  				{
  	  					span = project.dateValue("ProjectBeginDatePlanning").getDateString(); 
  	  				}
  	  				if (project.getValue( "ProjectEndDatePlanning" ) != null && !project.getValue( "ProjectEndDatePlanning" ).isNull()) 
  	  				{
  	  					span += " -  " + project.dateValue("ProjectEndDatePlanning").getDateString();
  	  				}
  	  				// Reset for every job so a job without EstimatedTime does not inherit the
  	  				// previous job's planned hours.
  	  				plannedHours = 0.0;
  	  				if (job.getValue( "EstimatedTime" ) != null && !job.getValue( "EstimatedTime" ).isNull()) 
  	  				{
  	  					plannedHours = job.doubleValue( "EstimatedTime" );
  	  				}
  	  				// Working time is counted only between the Start and End parameters.
  	  				actualHours = j.getWorkingTime( start,
  	  						true,
  	  						end,
  	  						true,
  	  						null,
  	  						false );

  	  				completionQL = getCompletionQL( job );
  	  				perHour = 0.0;
  	  				// If the hourly price cannot be read, perHour stays 0 and the cost column for
  	  				// this job becomes 0.
  	  				try {
  	  					perHour = j.getHourlyPriceProduction();
  	  				} catch (DatastoreException ex) {
  	  					application.handleException(ex);
  	  				}
  	  				completionQN = 0;
  	  				// Actual hours as a percentage of planned hours, for example 30 of 40 planned
  	  				// gives 75; with no planned hours it stays 0 instead of dividing by zero.
  	  				if ( plannedHours > 0 ) {
  	  					completionQN = actualHours / plannedHours*100 ;
  	  				}

  	  				line = application.create(chartDocumentType);
  	  				line.setValue( "Job_of_Project", new Value(new DocumentLink(
  	  						job )) );
  	  				line.setValue( "ProjectTimespan", new Value(span) );
  	  				line.setValue( "PlannedHours", new Value(plannedHours ));
  	  				line.setValue( "ActualHoursInternal", new Value(actualHours ));
  	  				line.setValue( "State_of_Completion_QL_in_percent", new Value(completionQL ));
  	  				line.setValue( "State_of_Completion_QN_in_percent", new Value(completionQN ));
  	  				// Cost is actual hours times the hourly production price, for example 30 hours
  	  				// at 50 gives 1500.
  	  				line.setValue( overallCaption , new Value(actualHours*perHour));
  	  				// Positive when the hours used run ahead of the recorded state, for example QN
  	  				// 75 and QL 60 give 15.
  	  				line.setValue( "Excess_in_percent", new Value( completionQN - completionQL ));
  	  				// Rows are appended in project order and, within a project, in job order.
  	  				result.addDocument( line );
  	  			}
  	  		}
  	  	}
    }
    return result;
  }


	  /**
	   * Takes the state of the job's actual-time status and returns it as a double; this feeds the
	   * QL completion column.
	   */
	  public double getCompletionQL( Document job )
	  {
		  Job j = new Job(job);
		  Status stat = j.getActualTime();
		  Value val = stat.getState();
		  return val.doubleValue();
	  }

	  // Register chart at ChartRegistry
	  public void registerChart() {
		  // Registers the runtime class, so a subclass registers itself under the same group and
		  // name.
		  ChartRegistry.registerChart("AssessmentChart", "PerformProjectInternal", this.getClass());	    
	  }

	  public byte getType() 
	  {
		  return 2;
	  }

	  // Return an array of document samples that demonstrate the main purpose of
	  // the chart.
	  @Override
	  public Document[] createReportSamples() {
	    // One empty row of the chart's document type, which exists only once createTemplate has
	    // registered the template.
	    Document[] samples = new Document[ 1 ];
	    samples[ 0 ] = application.create(chartDocumentType);
	    return samples;
	  }	  
	  

}
