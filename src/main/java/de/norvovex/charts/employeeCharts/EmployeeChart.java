/*
 * Builds a schedule report that lists each employee's jobs under a heading line for that employee.
 * The application constructor registers the "EmployeeOverview" template, so later calls to
 * application.create can build lines of that type. evaluate gets the jobs from the chart filter,
 * or from a Job query when the filter returns none, and passes them to fillReportDocuments. That
 * method groups the job lines by employee display name and returns them as headings followed by
 * job lines. evaluate then generates the report files with a parameter footer. The
 * requireEmployeeAccess flag is set true by the application constructor and cleared by
 * setPerformingSource; it decides the access-control flag passed to the filter, the query and each
 * link.
 */
package de.norvovex.charts.employeeCharts;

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
import com.infodesire.v20.document.Collection;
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
import com.infodesire.v20.util.ItemString;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The Employee Chart gives a schedule of all jobs for each employee
 */
public class EmployeeChart extends AbstractReportBasedChart {

  /** whether the usual security context is used (for GUI reports) */
  private boolean requireEmployeeAccess;

  /** the document type of this chart's report lines */
  private final static String chartDocumentType = "EmployeeOverview";


  /**
   * Does not call createTemplate and leaves requireEmployeeAccess at its default false.
   */
  public EmployeeChart() {
  }

  /**
   * @param application the application context
   */
  public EmployeeChart( Application application ) {
    super( application, chartDocumentType );
    requireEmployeeAccess = true;
    // Registers the line template now, so fillReportDocuments and createReportSamples can create
    // documents of this type later.
    createTemplate();
  }

  /**
   * @param source the name of the performing source
   */
  public void setPerformingSource( String source ) {
    // Only the exact name "TimeTracker" clears the flag; null or any other name leaves it
    // unchanged, and nothing sets it back to true.
    if (source!=null && source.equals("TimeTracker")) {
      requireEmployeeAccess = false;
    }
  }

  /**
   * Provide the template for this chart's report in the template datastore
   */
  public void createTemplate() {
    Projectile projectile = (Projectile) application.getData("Projectile");
    Document config = projectile.getCustomization("Projectile");

    // documenttype "EmployeeOverview"
    try {
      DocumentHelper dh = new DocumentHelper();
      dh.put("DocumentType=" + chartDocumentType);
      dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=Job IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=CategoryProject IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=Occupation IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
      // The Unit field is added only when the customization has Unit set to true;
      // fillReportDocuments checks the same condition before it fills Unit, so lines only set a
      // field the template has.
      if (config != null && config.hasValue("Unit") && config.booleanValue("Unit"))
        dh.put("FieldName=Unit IsKey=0 Type=STRING Descriptive=0");
      dh.put("FieldName=JobBegin IsKey=0 Type=DATE Descriptive=0");
      dh.put("FieldName=JobEnd IsKey=0 Type=DATE Descriptive=0");

      Document template = dh.getDocument(application);

      // define target datastore and put it into the respective datastore
      template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
      // Stores the template in the template datastore under the document type name.
      application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
    }
    catch (DuplicateValueException e) {
      // On a duplicate value only the error is logged, and no template is stored.
      application.log(e);
    }

  }

  public boolean evaluate( Document parameters, ChartResult result ) {
    Projectile projectile = (Projectile) application.getData("Projectile");

    ChartInputDataFilter filter =
      new ChartInputDataFilter( application,
        new EmployeeChartFilter(application),
        application.fullname("./config/charts/EmployeeChart.xml"));
    // The second argument is the inverse of requireEmployeeAccess, the same value given to the
    // query and links below.
    Hashtable data = filter.getSourceData(parameters, !requireEmployeeAccess);

    CollectionDocument jobs = (CollectionDocument) data.get("Job");
    // With no "Job" entry from the filter, all Job documents are queried; either way the jobs are
    // put in descriptive order, which becomes the order of jobs within each employee group.
    if (jobs == null) {
      Query query = new Query();
      query.setDocumentType("Job");
      query.setSorting(application.getDescriptiveSorting());
      query.setAccessControl(!requireEmployeeAccess);
      jobs = application.performQuery( query );
    } else {
      jobs.getCollection().sort(application.getDescriptiveSorting());
    }

    CollectionDocument reportData = fillReportDocuments(jobs);
    ReportDefinition reportDefinition = getReportDefinition( this.chartDocumentType );

    // use the first line as the report template
    if (reportData.getDocumentCount() > 0) {
      Document line =  reportData.getDocument(0);
      reportDefinition.setTemplate( line );
    }

    byte format = Report.outputFormat( parameters.stringValue("Display") );
    String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
    // Index 0 is the directory that report.generate writes into.
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];
    String urlBase = null;
    if( application instanceof ServletApplication ) {
      urlBase = ((ServletApplication)application).getServletURL();
    } else {
      // The string concatenation turns the property value into a String for the URL base.
      urlBase = ""+application.getSystemProperty("ApplicationURL");
    }
    try {
      Report report = Report.createReport( reportDefinition, reportData, format, urlBase );

      //Set the default parameterInfo as Footer of the Report.
      TokenStream parameterInfo = new TokenStream();
      // The default parameter info is written first, and the original footer's evaluated content
      // is then appended after it before the combined stream replaces the footer.
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if (reportFooter != null) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );

      result.addFiles( report.generate(outputDirectory) );
    }
    catch (ParseException e) {
      // All four catch blocks log the error and mark the result invalid with the exception
      // message.
      application.log(e);
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
    }
    catch (ApplicationException e) {
      application.log(e);
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
    }
    catch (IOException e) {
      application.log(e);
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
    }	catch (BaseException e) {
      application.log(e);
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, e.getMessage() ) );
    }
    // Returns true even after a failure; callers must check the result's validity instead.
    return true;
  }


  /**
   * Returns a collection of documents of type "EmployeeOverview" with the filled fields out of the jobs parameter.
   * Each employee gets a heading line followed by the lines of his jobs.
   *
   * @param jobs - A documentCollection of the jobs to arrange per employee
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument jobs ) {

    // arrange jobs per employee
    TreeMap employeeData = new TreeMap();
    for (int i = 0; i < jobs.getDocumentCount(); i++) {
      // A fresh line is created for each job, even one that is later skipped.
      Document line = application.create(chartDocumentType);

      try {
        DocumentLink link = jobs.getDocumentLink( i );
        link.setAccessControl(!requireEmployeeAccess);
        Document data = application.getDocument( link );
        // With employee access required and a job access level below 2, the job is kept only if
        // its employee, fetched without access control, has access 2 or more. An AccessException
        // skips the job, while a DatastoreException is only logged and the job is still processed.
        if (requireEmployeeAccess && data.getAccess() < 2) {
          // is even the employee visible?
          DocumentLink employeeLink = data.documentLinkValue("Employee");
          employeeLink.setAccessControl(false);
          try {
            Document employee = application.getDocument(employeeLink);
            if( employee.getAccess() < 2)
              continue;
          }
          catch (DatastoreException e) {
            application.log(e);
          }
          catch (AccessException e) {
            continue;
          }
        }

        Job jobUtil = new Job( data );
        Document employee = jobUtil.getEmployee(false);
        // Jobs without an employee produce no line.
        if (employee == null)
          continue;
        Document project = jobUtil.getProject(false);
        Document occupation = jobUtil.getOccupation(false);
        String employeeName = employee.getDisplayName(false);
        line.setValue("Job", new Value( data.getDisplayName(false) ) );
        if (project != null) {
          line.setValue("Project", new Value( project.getDisplayName(false) ) );
          line.setValue("CategoryProject", new Value( project.stringValue("Category") ) );
        }
        if (occupation != null) {
          line.setValue("Occupation", new Value( occupation.getDisplayName(false) ) );
        }
        else {
          // A missing occupation shows the "not found" caption rather than an empty cell.
          line.setValue("Occupation", new Value( application.getCaption( "not found" ) ) );
        }
        // The employee's cost center is shown through its "Value.CostCenter" caption.
        line.setValue("CostCenter", new Value( application.getCaption("Value.CostCenter", employee.stringValue("CostCenter"))  ) );
        // The planning dates are passed through Value with format code 4 and stored as strings.
        line.setValue("JobBegin", new Value( data.dateTimeValue("BeginDatePlanning"), (byte) 4 ).stringValue()  );
        line.setValue("JobEnd", new Value( data.dateTimeValue("EndDatePlanning"), (byte) 4 ).stringValue()  );

        Projectile projectile = (Projectile) application.getData("Projectile");
        Document config = projectile.getCustomization("Projectile");
        if (config != null && config.hasValue("Unit") && config.booleanValue("Unit")) {
          ItemString units = new ItemString("; ");
          Collection unitCollection = employee.collectionValue("Unit");
          for (int j = 0; j < unitCollection.size(); j++) {
            // An already loaded unit document is used directly; otherwise it is fetched, and units
            // that are not found or not accessible are reported and skipped. The names are joined
            // with "; ".
            Document unit = unitCollection.get(j).documentLinkValue().getDocument();
            if (unit == null) {
              try {
                unit = application.getDocument(unitCollection.get(j).documentLinkValue());
              }
              catch (DataNotFoundException e) {
                application.handleException(e);
                continue;
              }
              catch (AccessException e) {
                application.handleException(e);
                continue;
              }
            }
            units.add(unit.getDisplayName());
          }
          line.setValue("Unit", new Value( units.toString() ));
        }

        // add this line in the table
        CollectionDocument jobData = new CollectionDocumentImpl(application);
        // Groups by display name, so two employees with the same name share one group. Example:
        // jobs A (Smith), B (Jones), C (Smith) give Jones → [B] and Smith → [A, C].
        if (employeeData.containsKey( employeeName )) {
          jobData = (CollectionDocument) employeeData.get( employeeName );
        }
        jobData.addDocument( line );
        employeeData.put(employeeName, jobData);
      }
      catch (AccessException e) {
        // A failure on one job is handled and the loop goes on with the next job.
        application.handleException(e);
      }
      catch (DataNotFoundException e) {
        application.handleException(e);
      }
    }

    // put arranged jobs together
    CollectionDocument result = new CollectionDocumentImpl( application );
    // TreeMap keys come out in natural String order, so the example above gives heading Jones, B,
    // then heading Smith, A, C.
    Iterator iterator = employeeData.keySet().iterator();
    while (iterator.hasNext()) {
      String employeeName = (String) iterator.next();
      // The heading line sets only Employee, and job lines never set Employee, so each kind of
      // line fills a different set of columns.
      Document line = application.create(chartDocumentType);
      line.setValue("Employee", new Value( employeeName ) );
      result.addDocument( line );
      CollectionDocument employeeJobs = (CollectionDocument) employeeData.get( employeeName );
      for (int jobIndex = 0; jobIndex < employeeJobs.getDocumentCount(); jobIndex++) {
        line = employeeJobs.getDocument( jobIndex );
        result.addDocument( line );
      }
    }
    return result;
  }


  /**
   * Registers this Chart in the charts registry
   *
   * @see com.infodesire.v20.chart.ChartRegistry#registerChart(java.lang.String, java.lang.String, Class)
   */
  public void registerChart() {
    // Registers this class under the chart name "EmployeeChart" and the name
    // "PerformEmployeeChart".
    ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeChart", this.getClass() );
  }

  public byte getType() {
    return 2;
  }

  /**
   * Creates a single empty sample document for the report template.
   */
  public Document[] createReportSamples() {
    // The single sample is a blank line of the chart's document type with no values set.
    Document[] samples = new Document[1];

    samples[0] = application.create(chartDocumentType);

    return samples;
  }

}
