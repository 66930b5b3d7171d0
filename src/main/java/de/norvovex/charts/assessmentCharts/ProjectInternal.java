/*
 * Builds an assessment report of internal effort per job for a set of projects. Construction
 * through the application registers a report document template whose monetary column is named
 * after the localized overall caption and the default currency symbol; that name is kept in
 * overallCaption and reused when lines are filled, so createTemplate must run before evaluate.
 * evaluate resolves the projects from the chart input filter or from a query, adds their
 * subprojects, and turns each job of each non-external, non-passive project into one line document
 * via fillReportDocuments. It then binds the line template to the report definition, writes the
 * report into the first downloadable charts directory and puts default parameter info into the
 * footer.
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
import com.infodesire.v20.document.template.DocumentTemplate;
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
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Assessment chart about internal cost of projects
 *
 */
public class ProjectInternal extends AbstractReportBasedChart {

    /**
     * Field name of the cost column, built in createTemplate from the localized caption plus the
     * currency symbol in brackets, with spaces and dots turned into underscores (for example
     * "Overall [EUR]" becomes "Overall_[EUR]"); it stays null until createTemplate runs.
     */
    protected String overallCaption;

    /**
     * Document type of the report lines; evaluate, fillReportDocuments and createReportSamples
     * repeat the same string literally, so a rename must touch all of them.
     */
    private static final String chartDocumentType = "Report_ProjectInternal";

    /**
     * Does not call createTemplate, so overallCaption remains null and no template is registered
     * on this path.
     */
    public ProjectInternal() {
        super();
    }

    public ProjectInternal( Application application ) {

        super( application, "ProjectInternal" );
        // Registers the line template during construction, before any evaluate call creates
        // documents of this type.
        createTemplate();
    }

    /**
     * Creates the template for the report documents
     */
    public void createTemplate() {

        // The default currency's print constant supplies the symbol shown in the cost column's
        // caption.
        Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
        String symbol = projectile.getDefaultCurrency().stringValue("PrintConstant");
        overallCaption = application.getCaption( "Chart", "Overall" )+" [" + symbol+ "]";
        // DocumentHelper definitions separate their settings with spaces, so a space left in the
        // caption would break the FieldName entry built from it.
        overallCaption = StringUtils.change(" ", "_", overallCaption);
        overallCaption =StringUtils.change(".", "_", overallCaption);

        try {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=Job_of_Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0" );
            dh.put( "FieldName=ProjectTimespan IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=ActualHoursInternal IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=State_of_Completion_QL_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=State_of_Completion_QN_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName="+overallCaption+" IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=Excess_in_percent IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

            Document template = dh.getDocument( application );

            // The helper-built document is wrapped by createChartTemplate and added to the current
            // datastore's template container.
            application.getCurrentDatastore().getTemplateContainer().add( createChartTemplate( template ) );
        } catch ( DuplicateValueException ex ) {
            // A duplicate template is only logged, so construction still completes when the
            // template already exists.
            application.log( ex );
        }
    }

    /**
     * Creates the report for the selected projects
     *
     * @param parameters ChartParameters
     * @param result     ChartResult
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        // get input data
        ChartInputDataFilter filter = new ChartInputDataFilter(
                application
                , new ProjectChartFilter( application ), application.fullname( "./config/charts/ChartCost.xml" ) );
        // Source data is keyed by document type; the "Project" entry is absent when no projects
        // were selected.
        Hashtable data = filter.getSourceData( parameters );
        CollectionDocument projects = (CollectionDocument) data.get( "Project" );
        // get all projects if nothing passed
        if ( projects == null ) {
            // Falls back to a query over all Project documents, filtered by an expression on the
            // Active field against the passive activity value.
            Query q = new Query();
            q.setDocumentType( "Project" );
            q.addQueryExpression(
                    new QueryExpression(
                            "Active"
                            , (byte) 1
                            , new Value( ProjectActivity.PASSIVE.toString() )
                    )
            );
            projects = application.performQuery( q );
        } else {
            // add subprojects of the selected projects
            for ( int projectIndex = 0
                  ; projectIndex < projects.getDocumentCount()
                  ; projectIndex++ ) {

                // A project that cannot be read is reported through handleException and skipped
                // instead of aborting the chart.
                Document project = null;
                try {
                    project = application.getDocument( projects.getDocumentLink( projectIndex ) );
                } catch ( AccessException ex1 ) {
                    application.handleException( ex1 );
                } catch ( DataNotFoundException ex1 ) {
                    application.handleException( ex1 );
                }
                if ( project == null ) {
                    continue;
                }
                Project projectUtil = new Project( project );
                // Subprojects are appended to the collection being iterated, and the loop re-reads
                // getDocumentCount on each pass, so appended subprojects are visited and expanded
                // in turn.
                CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
                for ( int subprojectIndex = 0
                      ; subprojectIndex < subprojects.getDocumentCount()
                      ; subprojectIndex++ ) {
                    Document subproject = subprojects.getDocument( subprojectIndex );
                    projects.addDocument( subproject, (byte) 1 );
                }
            }
        }

        // fill list of reportline-documents, that contain all records to be printed (instances from type Report_xxx)
        // this functionality depends on chart-type
        CollectionDocument reportData = fillReportDocuments( projects
                , parameters.dateTimeValue( "Start" )
                , parameters.dateTimeValue( "End" ) );

        // get report definition for the current chart
        ReportDefinition reportDefinition = getReportDefinition( "Report_ProjectInternal", parameters );
        // Only a non-empty result supplies a template; the first line's template is used, or one
        // is built from that line when it has none.
        if ( reportData.getDocumentCount() > 0 ) {

            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if ( template == null ) {

                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
        }

        // get output format from parameters
        byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

        // get output directory from properties
        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        // The first returned directory is the report's output location.
        String outputDirectory = fileNames[ 0 ];

        String urlBase = null;
        // Servlet deployments use the servlet URL as link base; other applications take it from
        // the ApplicationURL system property.
        if ( application instanceof ServletApplication ) {
            urlBase = ( (ServletApplication) application ).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
        }

        // produce report
        try {
            // create report
            Report report = Report.createReport( reportDefinition
                    , reportData, format, urlBase, parameters );

            // Default parameter info is formatted first, then any existing footer is evaluated and
            // flushed after it, so the new footer shows the parameters followed by the original
            // footer content.
            TokenStream parameterInfo = new TokenStream();
            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
            Block reportFooter = report.getReportFooter();
            if ( reportFooter != null ) {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }
            report.setReportFooter( parameterInfo );
            // create file
            result.addFiles( report.generate( outputDirectory ) );
        } catch ( ParseException ex ) {
            // Every failure type is handled alike: logged, result marked invalid and the exception
            // message stored as its error text.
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

        // Returns true even after a failure; callers must check the result's validity instead.
        return true;
    }

    protected CollectionDocument fillReportDocuments( CollectionDocument projects
            , DateTime start, DateTime end ) {

        // Holds one line per job across all accepted projects, in project order and then job
        // order.
        CollectionDocument result = new CollectionDocumentImpl( application );
        Document line = application.create( "Report_ProjectInternal" );
        for ( int projectIndex = 0
              ; projectIndex < projects.getDocumentCount()
              ; projectIndex++ ) {

            Document project = null;
            try {
                project = application.getDocument( projects.getDocumentLink( projectIndex ) );
            } catch ( AccessException ex1 ) {
                application.handleException( ex1 );
            } catch ( DataNotFoundException ex1 ) {
                application.handleException( ex1 );
            }

            // filter out external and passive projects
            if ( ( project != null )
                    && ( ( project.getValue( "External" ) == null )
                    || !project.booleanValue( "External" ) )
                    && ( ( project.getValue( "Active" ) == null )
                    || !project.stringValue( "Active" ).equals( ProjectActivity.PASSIVE.toString() ) )
                    ) {

                // getJobs flags are passed through unchanged; every returned job yields one report
                // line.
                Project projectUtil = new Project( project );
                CollectionDocument jobs = projectUtil.getJobs( false, true );
                // These values are reset inside the job loop, so nothing accumulates from one job
                // to the next.
                double completionQL = 0;
                double completionQN = 0;
                double plannedHours = 0;
                double actualHours = 0;
                double perHour = 0;

                for ( int jobIndex = 0
                      ; jobIndex < jobs.getDocumentCount()
                      ; jobIndex++ ) {

                    Document job = jobs.getDocument( jobIndex );
                    Job jobUtil = new Job( job );
                    // calculate process data
                    String span = "";
                    // The timespan comes from the project's planned dates and is therefore the
                    // same for every job of a project; with only an end date it starts with the "
                    // -  " separator.
                    if ( ( project.getValue( "ProjectBeginDatePlanning" ) != null )
                            && !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {

                        span = project.dateValue( "ProjectBeginDatePlanning" ).getDateString();
                    }
                    if ( ( project.getValue( "ProjectEndDatePlanning" ) != null )
                            && !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {

                        span += " -  " + project.dateValue( "ProjectEndDatePlanning" ).getDateString();
                    }
                    // completion quantity planned
                    plannedHours = 0;
                    // Jobs without an estimated time keep 0 planned hours, which also leaves
                    // completionQN at 0 below.
                    if ( ( job.getValue( "EstimatedTime" ) != null )
                            && !job.getValue( "EstimatedTime" ).isNull() ) {

                        plannedHours = job.doubleValue( "EstimatedTime" );
                    }

                    // completion quantity actual
                    actualHours = jobUtil.getWorkingTime( start, true, end, true, null, false );
                    // completion quality
                    completionQL = getCompletionQL( job );
                    // If the hourly production price lookup fails, perHour stays 0 and the job's
                    // cost column becomes 0.
                    perHour = 0;
                    try {
                        perHour = jobUtil.getHourlyPriceProduction();
                    } catch ( DatastoreException ex ) {
                        application.handleException( ex );
                    }
                    // completion quantity in %
                    completionQN = 0;
                    // Guarding on plannedHours avoids division by zero; for 40 planned and 30
                    // actual hours, completionQN is 30 / 40 * 100 = 75.
                    if ( plannedHours > 0 ) {

                        completionQN = ( actualHours / ( plannedHours )) * 100;
                    }

                    // create instance of dwf-type, that will be printed in the report
                    line = application.create( "Report_ProjectInternal" );
                    line.setValue( "Job_of_Project", new Value( new DocumentLink( job ) ) );
                    line.setValue( "ProjectTimespan", new Value( span ) );
                    line.setValue( "PlannedHours", new Value( plannedHours ) );
                    line.setValue( "ActualHoursInternal", new Value( actualHours ) );
                    line.setValue( "State_of_Completion_QL_in_percent", new Value( completionQL ) );
                    line.setValue( "State_of_Completion_QN_in_percent", new Value( completionQN ) );
                    // Cost is actual hours times hourly price, for example 30 hours at 80 per hour
                    // gives 2400.
                    line.setValue( overallCaption , new Value( actualHours * perHour ) );
                    // Excess is quantity minus quality completion; with completionQN 75 and
                    // completionQL 60 it is 15, and it is negative when quality runs ahead.
                    line.setValue( "Excess_in_percent", new Value( completionQN - completionQL ) );

                    // insert current line in result
                    result.addDocument( line );
                }
            }
        }
        return result;
    }

    /**
     * returns the completion quality of a job
     *
     * @param job Job as document
     * @return completion quality as double
     */
    public double getCompletionQL( Document job ) {
        // Quality completion is read from the state value of the job's actual-time status and
        // returned as a double without rescaling.
        Job jobUtil = new Job( job );

        // state of the job's actual time status
        Status status = jobUtil.getActualTime();
        Value state = status.getState();
        return ( state.doubleValue() );
    }

    @Override
    public void registerChart() {

        // Registers this class under the "AssessmentChart" group with the name
        // "PerformProjectInternal".
        ChartRegistry.registerChart( "AssessmentChart", "PerformProjectInternal", getClass() );
    }

    /**
     * Returns the chart type
     */
    public byte getType() {
        // Fixed chart type value reported to callers.
        return 2;
    }

    /**
     * Returns the report samples of this chart
     */
    @Override
    public DocumentTemplate[] createReportSamples() {
        // create array of report samples
        DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
        // add template files to array
        samples[ 0 ] = application.getTemplate( "Report_ProjectInternal" );
        // A single sample is returned: the template registered for the report line type.
        return ( samples );
    }

    /*
     * Report can be designed
     */
    @Override
    public boolean isDesigneableReport() {
        // Always true, so this report may be designed.
        return true;
    }
}
