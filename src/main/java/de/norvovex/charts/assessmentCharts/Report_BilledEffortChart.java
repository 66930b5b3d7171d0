/*
 * Builds a report with one line per top-level project, comparing planned effort and budget against
 * tracked time, priced work, invoiced amounts and billed hours. evaluate takes projects from the
 * chart filter, or else queries projects with an empty ParentProject, and reduces them to top
 * projects. It then sorts them and passes them to fillReportDocuments, which builds the line
 * documents. begin and end are set in evaluate and read by fillReportDocuments, so evaluate must
 * run first for the period to apply. createTemplate, called by the constructor, registers the line
 * document type in the template datastore when it is not there yet.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Report chart comparing planned, tracked and billed effort per top-level
 * project.
 */
public class Report_BilledEffortChart extends AbstractReportBasedChart {

  /**
   * Serves as both the template name and the document type of each report line, so the template
   * and the created lines match.
   */
  private static final String chartDocumentType = "BilledEfforts";

  /**
   * Period start from the "Start" parameter; when null, the invoice queries drop their lower date
   * bound.
   */
  private DateTime begin;

  private DateTime end;

  /**
   * Basic Constructor for reflective creation
   */
  public Report_BilledEffortChart() {
  }

  /**
   * Registers the chart name with the base class, then makes sure the line template exists before
   * any evaluation.
   */
  public Report_BilledEffortChart( Application application ) {
    super( application, "Report_BilledEfforts" );

    createTemplate();
  }

  /**
   * Returns true on every path that reaches the end; generation failures are signalled only
   * through result.setValid(false) and the error message.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    Projectile projectile = (Projectile) application.getData( "Projectile" );

    ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChart_SkillMatrix_Filter( application ),
      application.fullname( "./config/charts/ProjectChart.xml" ) );

    // Get source data
    Hashtable data = filter.getSourceData( parameters );

    // Stored in fields rather than passed on, because fillReportDocuments reads them for each
    // project.
    begin = parameters.dateValue( "Start" );
    end = parameters.dateValue( "End" );

    CollectionDocument projects = (CollectionDocument) data.get( "Project" );
    // Used when the filter supplied no "Project" entry: every project whose ParentProject is empty
    // is queried instead.
    if ( projects == null ) {
      Query q = new Query();
      q.setDocumentType( "Project" );
      q.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );

      projects = application.performQuery( q );
    }


    projects = projectile.getTopProjects( projects );
    projects.getCollection()
            .sort( application );

    CollectionDocument reportData = fillReportDocuments( projects );
    ReportDefinition reportDefinition = getReportDefinition( getTemplateName() );

    // With no lines, the report keeps the definition's default template and no sorting happens;
    // otherwise the first line serves as the template.
    if ( reportData.getDocumentCount() > 0 ) {
      Document line = reportData.getDocument( 0 );
      reportDefinition.setTemplate( line );
      sort( parameters, reportData );
    }

    reportDefinition.setShowAutoringInformation( false );
    // The "Display" parameter selects the output format passed to Report.createReport.
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    // Index 0 is the directory the report files are written to.
    String outputDirectory = fileNames[0];
    String downloadDirectory = fileNames[1];

    String urlBase = null;

    // The URL base comes from the servlet when running as one, otherwise from the ApplicationURL
    // system property.
    if ( application instanceof ServletApplication ) {
      urlBase = ((ServletApplication) application).getServletURL();
    }
    else {
      urlBase = application.getSystemProperty( "ApplicationURL" ) + "";
    }

    try {
      Report report = Report.createReport( reportDefinition, reportData, format, urlBase );
      TokenStream parameterInfo = new TokenStream();
      // The default parameter info is formatted first, so it comes before the report's own footer
      // content in the combined footer.
      ChartUtils.createDefaultParameterInfo( this )
                .format( application, parameterInfo );

      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        // The existing footer is evaluated and appended to the same token stream, which then
        // replaces the footer.
        reportFooter.evaluate( null )
                    .flush( parameterInfo );
      }

      report.setReportFooter( parameterInfo );

      result.addFiles( report.generate( outputDirectory ) );
    }
    catch ( ParseException ex ) {
      // Each handler logs, marks the result invalid and passes the exception message on as an
      // unlocalized string.
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch ( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    return true;
  }

  public void createTemplate() {
    Document template = application.getTemplate( getTemplateName() );

    // The template is built only when none exists, so repeated construction leaves an existing
    // template untouched.
    if ( template == null ) {
      try {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=" + getTemplateName() );
        dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Size=50 Descriptive=0" );
        dh.put( "FieldName=Description IsKey=0 Type=STRING Descriptive=0" );
        dh.put( "FieldName=Duration SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=EstimatedEarnings SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=ActualTime SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=ActualPrice SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=RemainingEffort SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=RemainingBudget SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=InvoicedAmount SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=BilledEffort SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=RemainingUnbilledEffort SubType=DURATION Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=RemainingUnbilledAmount Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=AdvanceEffort SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );
        dh.put( "FieldName=BilledWithoutEffort SubType=MONEY Type=FLOAT Descriptive=0 IsKey=0 " );

        template = dh.getDocument( application );
        // The template gets the template datastore's underlying datastore before it is stored
        // there under the template name.
        template.setDatastore( application.getCurrentDatastore()
                                          .getTemplateDatastore()
                                          .getDatastore() );
        application.getCurrentDatastore()
                   .getTemplateDatastore()
                   .put( getTemplateName(), template );
      }
      catch ( DuplicateValueException ex ) {
        // A duplicate value is only logged; the template stays unregistered and the chart
        // continues.
        application.log( ex );
      }
    }
  }

  /**
   * Produces one line per project, in the order given; the line fields match the template from
   * createTemplate.
   */
  protected CollectionDocument fillReportDocuments( CollectionDocument projects ) {
    CollectionDocument result = new CollectionDocumentImpl( application );

    ComputationCache recalculateCache = projectile.getRecalculateCache();
    Document project = null;
    for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
      project = projects.getDocument( projectIndex );

      Document line = application.create( chartDocumentType );

      Project projectUtil = new Project( project );

      line.setValue( "Project", new DocumentLink( project ) );
      line.setValue( "Description", project.getValue( "Description" ) );
      double estimatedTime = project.doubleValue( "ProjectTimePlanning" );
      line.setValue( "Duration", estimatedTime );
      double estimatedEarnings = 0.0;
      // A null Budget counts as zero, so RemainingBudget and RemainingUnbilledAmount still get
      // numbers.
      if ( !project.getValue( "Budget" )
                   .isNull() ) {
        estimatedEarnings = project.doubleValue( "Budget" );
      }
      line.setValue( "EstimatedEarnings", estimatedEarnings );

      // Get jobs and sum over hours
      CollectionDocument allJobs = projectUtil.getJobs( true, false );

      // Links of all the project's jobs, collected for the invoice-line query on Source further
      // down.
      Vector jobLinks = new Vector();
      Document jobDoc = null;
      double actualTime = 0.0;
      double totalPrice = 0.0;
      for ( int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++ ) {
        jobDoc = allJobs.getDocument( jobIndex );
        jobLinks.addElement( new DocumentLink( jobDoc ) );
        Job jobUtil = new Job( jobDoc );
        // Tracked working time of the job limited to the begin..end period; it is added to
        // actualTime before pricing, so a pricing failure still counts the hours.
        double jobActualTime = jobUtil.getWorkingTime( begin, true, end, true, null, false );
        actualTime += jobActualTime;

        DocumentLink resourceItemLink = null;
        double employeePrice = 0.0;
        double resourcePrice = 0.0;

        // The resource item is used only when the field exists and is not null; otherwise no
        // resource price is added.
        if ( jobDoc.hasValue( "ResourceItem" )
          && !jobDoc.getValue( "ResourceItem" )
                    .isNull() ) {
          resourceItemLink = jobDoc.documentLinkValue( "ResourceItem" );
        }

        try {
          Job.PricingInformation pricing = Job.getDetailedHourlyPriceExternal( application, jobDoc.documentLinkValue( "Project" ), jobDoc.documentLinkValue( "Occupation" ),
            jobDoc.documentLinkValue( "Employee" ), resourceItemLink, null, recalculateCache );
          // Example: 10 hours at a work price of 80 give 800; with a resource item, 2 tracked
          // resource hours at 50 add 100, so 900 goes into totalPrice.
          employeePrice = jobActualTime * pricing.workPrice;

          if ( resourceItemLink != null ) {
            double trackedResourceTime = Job.getTrackedResourceTime( jobDoc, begin, end );
            resourcePrice = trackedResourceTime * pricing.resourcePrice;
          }

          totalPrice += ( employeePrice + resourcePrice );

        }
        catch ( DatastoreException ex ) {
          // On a datastore error this job adds no price, but its time stays in actualTime.
          application.log( ex );
        }
      }

      line.setValue( "ActualTime", actualTime );
      line.setValue( "ActualPrice", totalPrice );
      // Both remaining values are plain differences and go negative when tracked time or cost
      // exceeds the plan.
      line.setValue( "RemainingEffort", estimatedTime - actualTime );
      line.setValue( "RemainingBudget", estimatedEarnings - totalPrice );

      double invoiceAmount = 0.0;
      // Get billed invoice headers within the period
      Vector queryExpressions = new Vector();
      // Only headers with InvoiceStatus "Billed" are counted; the date bounds are added only when
      // the period ends are set.
      QueryExpression statusExpression = new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) );
      queryExpressions.addElement( statusExpression );
      if ( begin != null ) {
        QueryExpression beginExpression = new QueryExpression( "InvoiceDate", (byte) 5, new Value( begin ) );
        queryExpressions.addElement( beginExpression );
      }
      if ( end != null ) {
        QueryExpression endExpression = new QueryExpression( "InvoiceDate", (byte) 3, new Value( end ) );
        queryExpressions.addElement( endExpression );
      }

      Vector queryProjectExpressions = new Vector();
      // The project expression list is passed empty, so only the status and date expressions
      // filter the headers.
      CollectionDocument invoices = projectUtil.getActualOfType( true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions );
      for ( int invoiceIndex = 0; invoiceIndex < invoices.getDocumentCount(); invoiceIndex++ ) {
        Document invoiceDoc = invoices.getDocument( invoiceIndex );

        // Sums InvoiceAmount over all matching headers.
        invoiceAmount += invoiceDoc.doubleValue( "InvoiceAmount" );
      }

      line.setValue( "InvoicedAmount", invoiceAmount );

      // Get billed invoice lines whose source is one of the project's jobs
      Query q = new Query();
      q.setDocumentType( "InvoiceLine" );
      // The InvoiceLine query is joined to its header through the Invoice link, so the status and
      // date filters apply to the header.
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
      q.add( Query.exp( "InvoiceHeader" + ".InvoiceStatus", "=", new Value( "Billed" ) ) );
      if ( begin != null ) {
        q.add( Query.exp( "InvoiceHeader" + ".InvoiceDate", ">=", new Value( begin ) ) );
      }
      if ( end != null ) {
        q.add( Query.exp( "InvoiceHeader" + ".InvoiceDate", "<=", new Value( end ) ) );
      }

      double billedEffort = 0.0;
      // bulkLoad splits the Source = job link condition into query packages over jobLinks; the
      // Hours of every matching line make up the billed effort.
      CollectionDocument billedJobInvoiceLines = projectile.bulkLoad( q, projectile.getQueryPackages( "Source", "=", jobLinks ) );
      for ( int lineIndex = 0; lineIndex < billedJobInvoiceLines.getDocumentCount(); lineIndex++ ) {
        Document lineDoc = billedJobInvoiceLines.getDocument( lineIndex );
        billedEffort += lineDoc.doubleValue( "Hours" );
      }

      line.setValue( "BilledEffort", billedEffort );
      // Unbilled effort compares the plan with billed hours, and unbilled amount compares the
      // budget with the invoiced total.
      line.setValue( "RemainingUnbilledEffort", estimatedTime - billedEffort );
      line.setValue( "RemainingUnbilledAmount", estimatedEarnings - invoiceAmount );
      // Example: price 900 and invoiced 600 give AdvanceEffort 300 and BilledWithoutEffort 0;
      // price 900 and invoiced 1000 give AdvanceEffort 0 and BilledWithoutEffort -100.
      double diff = totalPrice - invoiceAmount;
      if ( diff > 0 ) {
        line.setValue( "AdvanceEffort", diff );
        line.setValue( "BilledWithoutEffort", 0.0 );
      }
      else {
        line.setValue( "AdvanceEffort", 0.0 );
        line.setValue( "BilledWithoutEffort", diff );
      }

      result.addDocument( line );
    }

    return result;
  }

  /**
   * Register the chart with the system
   */
  public void registerChart() {
    // Registers this class under the "AssessmentChart" category with the id
    // "PerformReport_BilledEfforts".
    ChartRegistry.registerChart( "AssessmentChart", "PerformReport_BilledEfforts", getClass() );
  }


  /**
   * Return the chart's type
   */
  public byte getType() {
    return 2;
  }

  /**
   * Return the generated report's template name.
   */
  public String getTemplateName() {
    // Returning the document type keeps the template lookup in createTemplate and evaluate
    // consistent with the created lines.
    return chartDocumentType;
  }

  /**
   * Create some sample documents which use the report template.
   */
  public Document[] createReportSamples() {
    // A single empty line document of the report's type is the only sample.
    Document[] samples = new Document[1];

    samples[0] = application.create( chartDocumentType );

    return samples;
  }
}
