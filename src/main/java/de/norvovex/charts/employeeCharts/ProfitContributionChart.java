/*
 * Builds a profit contribution report that compares estimated and actual revenue and effort,
 * grouped by employee, top project, project category or project manager. The constructors register
 * a report template document type, and every line document is created from that type. evaluate
 * gathers projects and jobs, either through a chart input filter or, when grouping by project
 * manager, by querying top-level projects. It passes them to fillReportDocuments, which sums
 * figures per caption in a sorted map and appends subtotal, external invoice, travel and total
 * lines; calculateLine derives the differences and percentages. evaluate then renders the
 * collection with the report definition into the chart download directory.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.MalformedDocumentLinkException;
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

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Shared state is small: chartCategory selects the grouping branch used in both evaluate and
 * fillReportDocuments, and the fixed document type names the template, every line document and the
 * report definition.
 */
public class ProfitContributionChart extends AbstractReportBasedChart {

    /**
     * Grouping key: each job's line caption is the display name of the job's employee.
     */
    public final static String SORT_EMPLOYEE = "SORT_EMPLOYEE";

    /**
     * Grouping key: each job's line caption is the display name of the top project above the job's
     * project.
     */
    public final static String SORT_PROJECT = "SORT_PROJECT";

    /**
     * Grouping key: each job's line caption is the project's Category text, or a localized
     * placeholder when the project has no category.
     */
    public final static String SORT_PROJECT_CATEGORY = "SORT_PROJECT_CATEGORY";

    /**
     * Chart category separates per project manager?
     */
    public final static String SORT_PROJECT_MANAGER = "SORT_PROJECT_MANAGER";

    /**
     * Compared with equals against the four SORT_ constants. It must be non-null before evaluate
     * runs; the no-argument constructor leaves it unset. A value matching no constant gives every
     * job the empty caption "", so all figures fall into one line.
     */
    private String chartCategory;

    /**
     * A single name serves three purposes: the template registered by createTemplate, every line
     * created through application.create, and the report definition looked up in evaluate.
     */
    private final static String chartDocumentType =
        "ProfitContributionChart";


    /**
     * Registers no template and sets no category, so evaluate and application.create for this
     * chart type depend on a constructor that calls createTemplate having run first.
     */
    public ProfitContributionChart() {}


    /**
     * Defaults to grouping by employee; createTemplate runs after super so that the application
     * field is already set.
     */
    public ProfitContributionChart( Application application ) {
        super( application, chartDocumentType );
        this.chartCategory = SORT_EMPLOYEE;
        createTemplate();

    }

    /**
     * Expects one of the SORT_ constants; the template is registered the same way as in the
     * default constructor.
     */
    public ProfitContributionChart( Application application,
        String category ) {
        super( application, chartDocumentType );
        this.chartCategory = category;
        createTemplate();

    }

    /**
     * Deliberately empty: the data source comes from the chart input filter in evaluate, so a
     * performing source passed in here has no effect.
     */
    @Override
    public void setPerformingSource( String source ) {}

    /**
     * Defines the line document type with 17 fields and stores it in the current datastore's
     * template datastore under the chart type name. Later calls to
     * application.create(chartDocumentType) then return documents with these fields, which start
     * without values and are summed through doubleValue.
     */
    public void createTemplate() {

        Projectile projectile = (Projectile) application.getData( "Projectile" );
        Document defaultConfig = projectile.getCustomization( "Projectile" );

        try {

            DocumentHelper dh = new DocumentHelper();

            // The DocumentType line must come first so the field definitions below attach to this
            // type.
            dh.put( "DocumentType=" + chartDocumentType );

            // Category is the only text field; it holds the caption that also serves as the
            // grouping key in fillReportDocuments.
            dh.put( "FieldName=Category IsKey=0 Type=STRING Descriptive=0" );
            // Revenue in money: estimated time or billed time multiplied by the job's external
            // hourly price, plus invoice shares in the actual column.
            dh.put( "FieldName=EstRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            dh.put( "FieldName=ActRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            dh.put( "FieldName=DiffRevenue IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

            // Effort in person-days: hours divided by the employee calendar's working hours per
            // day, for example 16 hours / 8 = 2.00.
            dh.put( "FieldName=EstEffortPT IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=ActEffortPT IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh
                .put( "FieldName=DiffEffortPT IsKey=0 Type=FLOAT Precision=2  Descriptive=0" );

            // Effort in money: estimated or normalized time multiplied by the internal hourly
            // price.
            dh.put( "FieldName=EstEffort IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            dh.put( "FieldName=ActEffort IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            dh
                .put( "FieldName=DiffEffort IsKey=0 Type=FLOAT SubType=MONEY Precision=2 Descriptive=0" );

            // The five profit contribution fields are filled only by calculateLine;
            // PercentProfitContribution1 belongs to the estimated figures and
            // PercentProfitContribution2 to the actual figures.
            dh
                .put( "FieldName=EstimatedProfitContribution IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=PercentProfitContribution1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh
                .put( "FieldName=ActualProfitContribution IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh.put( "FieldName=PercentProfitContribution2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            dh
                .put( "FieldName=DifferenceProfitContribution1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

            // SupportCost and ProfitContributionMisc are set only on the final total line.
            dh.put( "FieldName=SupportCost IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            dh
                .put( "FieldName=ProfitContributionMisc IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

            // The template is bound to the template datastore before it is put there, so documents
            // created from it belong to that store.
            Document template = dh.getDocument( application );
            template.setDatastore( application.getCurrentDatastore()
                .getTemplateDatastore().getDatastore() );
            application.getCurrentDatastore().getTemplateDatastore().put(
                chartDocumentType, template );

        } catch ( DuplicateValueException ex ) {
            // A duplicate field definition is only logged; the constructor still completes, and no
            // template is put for this type.
            application.log( ex );
        }

    }

    /**
     * Flow: the filtered source data yields projects, jobs and employees; the SORT_PROJECT_MANAGER
     * branch replaces them with top-level projects managed by the chosen employees and all their
     * jobs. The line documents are then rendered. Errors are recorded in result, not thrown.
     */
    @Override
    public boolean evaluate( Document parameters, ChartResult result ) {

        Projectile projectile = (Projectile) application.getData( "Projectile" );

        CollectionDocument projects = null;
        CollectionDocument jobs = null;

        // The filter combines the employee chart filter with the XML configuration for this chart
        // and returns a table keyed by document type names such as Project, Job and Employee.
        ChartInputDataFilter filter = new ChartInputDataFilter(
            application,
            new EmployeeChartFilter( application ),
            application
                .fullname( "./config/charts/ProfitContributionChart.xml" ) );
        Hashtable data = filter.getSourceData( parameters );

        if ( !chartCategory.equals( SORT_PROJECT_MANAGER ) ) {

            // When the filter supplies no projects, every Project is loaded with access control
            // off, so the chart does not depend on the caller's read rights.
            projects = (CollectionDocument) data.get( "Project" );
            if ( projects == null ) {

                Query query = new Query();
                query.setAccessControl( false );
                query.setDocumentType( "Project" );

                projects = application.perform( query );

            }

            // Reduced to top projects, so the later share and cost queries run per top project.
            projects = projectile.getTopProjects( projects );

            // May be null; the fallback below then loads every Job.
            jobs = (CollectionDocument) data.get( "Job" );

        } else {
            // just get all projects which are not children of others
            // will filter this by checking what employees contributed as project manager

            CollectionDocument employees = (CollectionDocument) data.get( "Employee" );

            // Access control is off here as well. The ParentProject filter keeps only projects
            // with an empty parent, which are the roots of project trees.
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Project" );
            query.add( Query.exp( "ParentProject", "=", new Value( "" ) ) );

            // With no Employee entry in the source data empCount stays 0, and the query keeps
            // every top-level project without a manager restriction.
            int empCount = 0;
            if ( employees != null ) {

                empCount = employees.getDocumentCount();
            }

            // For one employee, a single contains test on ProjectManagers is added directly.
            if ( empCount == 1 ) {

                // let's check if at least one employee contributed as
                // project manager
                DocumentLink empLink = employees.getCollection().get( 0 )
                    .documentLinkValue();

                // add this to the query...
                query.add( Query.exp( "ProjectManagers", "contains", new Value(
                    empLink ) ) );
            } else if ( empCount > 1 ) {

                // For several employees, one contains test per employee is built, for example
                // three tests for three employees. They are joined as alternatives in one
                // expression, so a project matches if any chosen employee is among its managers.
                QueryExpression subExp[] = new QueryExpression[empCount];
                for ( int i = 0; i < empCount; i++ ) {

                    DocumentLink empLink = employees.getCollection().get( i )
                        .documentLinkValue();

                    subExp[i] = Query.exp( "ProjectManagers", "contains", new Value(
                        empLink ) );
                }

                query.addQueryExpression( new QueryExpression( false, subExp ) );

            }

            // Only top-level projects come back here, so each of them is its own top project when
            // captions are built later.
            projects = application.performQuery( query );

            // create new job collection document, where we put all jobs of all projects in
            jobs = new CollectionDocumentImpl( application );

            // Jobs of every matching project are merged into one new collection. jobs is therefore
            // never null in this branch and the fallback query below is skipped.
            for ( int p = 0; p < projects.getDocumentCount(); p++ ) {

                Document topProjectDoc = projects.getDocument( p );

                Project projectUtil = new Project( topProjectDoc );

                jobs.add( projectUtil.getJobs( true, false ), false,
                    (byte) 1 );

            }
        }

        // Reached only in the filtered branch when the source data had no Job entry; then every
        // Job is used, again without access control.
        if ( jobs == null ) {
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "Job" );

            jobs = application.perform( query );
        }

        // fillReportDocuments reads Start and End from the chart's parameters field, not from the
        // parameters argument of this method.
        CollectionDocument reportData = fillReportDocuments( projects, jobs );

        // Looked up by the chart document type, the same name under which createTemplate
        // registered the line fields.
        ReportDefinition reportDefinition = getReportDefinition(
            chartDocumentType );

        // now add correct display order
        if ( reportData.getDocumentCount() > 0 ) {
            // The first result line is the first category line, or the subtotal line when there
            // are no categories. It serves as the template that fixes column order and display.
            Document line = reportData.getDocument( 0 );
            reportDefinition.setTemplate( line );
        }

        // Totals are turned off because fillReportDocuments already appends its own subtotal and
        // total lines; report totals would also sum the subtotal into itself.
        reportDefinition.setShowTotals( false );

        // The Display parameter selects the output format through Report.outputFormat.
        byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

        // The returned array holds the output directory at index 0, where the report files are
        // written, and a download path at index 1.
        String fileNames[] = application.getDownloadableDirectories( "./charts",
            "$charts", true );
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        String urlBase = null;

        // Links in the report are based on the servlet URL when running as a servlet application;
        // otherwise the ApplicationURL system property is turned into a string.
        if ( application instanceof ServletApplication )
            urlBase = ( ( ServletApplication ) application ).getServletURL();
        else
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );

        try {

            Report report = Report.createReport( reportDefinition, reportData,
                format, urlBase );

            // this is needed to dynamically create parameter info again in
            // order to allow custom messages to be added to the footer now
            // without reevaluation every time the chart is displayed
            TokenStream parameterInfo = new TokenStream();
            // The default parameter description is formatted first, and any footer from the report
            // definition is evaluated and flushed after it. The combined stream then replaces the
            // footer, so the parameter info comes before custom footer text.
            ChartUtils.createDefaultParameterInfo( this ).format( application,
                parameterInfo );

            Block reportFooter = report.getReportFooter();
            if ( reportFooter != null ) {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }
            report.setReportFooter( parameterInfo );

            // The generated files are attached to the result so the chart can be downloaded.
            result.addFiles( report.generate( outputDirectory ) );

        } catch ( ParseException ex ) {
            // Each handler does the same three things: log the exception, mark the result invalid
            // and pass the exception message on as its error text.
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

        // Returns true in every case; whether the chart succeeded is carried only by result's
        // valid flag and error message.
        return true;

    }

    /**
     * Builds the ordered report lines. The output is one line per caption, each followed by an
     * empty spacer line. Then, outside manager mode, the external invoice line and a spacer; then
     * the subtotal and a spacer; then, outside manager mode, the travel line and a spacer; and
     * last the total. Jobs of support-status employees do not reach any caption and only feed the
     * support cost on the total.
     */
    protected CollectionDocument fillReportDocuments(
        CollectionDocument projects, CollectionDocument jobs ) {

        CollectionDocument result = new CollectionDocumentImpl( application );

        // The local variable shadows the field, so Start and End always come from the chart's
        // stored parameters document.
        Document parameters = this.parameters;

        // A missing Start or End leaves the bound null, which the job methods and later date
        // checks treat as an open end.
        DateTime begin = null;
        if ( !parameters.getValue( "Start" ).isNull() ) {
            begin = parameters.dateValue( "Start" );
        }

        DateTime end = null;
        if ( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }

        // The TreeMap keys are captions in natural String order, so category lines come out sorted
        // by caption. Job figures and invoice shares with the same caption are merged into one
        // line.
        SortedMap chartFiguresMap = new TreeMap();

        // which employee status are regarded as support employee status?
        Collection supportEmployeeStates = new Collection( application );

        // Without an EmployeeStatusSupport entry the collection stays empty and no employee counts
        // as support.
        Document defaultConfig = projectile.getCustomization( "Projectile" );
        if ( defaultConfig.hasValue( "EmployeeStatusSupport" ) ) {
            supportEmployeeStates = defaultConfig
                .collectionValue( "EmployeeStatusSupport" );
        }

        // The summed internal cost of support employees' jobs; it appears only on the final line.
        double supportCosts = 0;

        // The same cache is passed to every price lookup below.
        ComputationCache recalculateCache = projectile.getRecalculateCache();

        // first, go through all jobs and put them in the right section
        for ( int p = 0; p < jobs.getDocumentCount(); p++ ) {

            // A job without an employee adds nothing, not even to support costs.
            Document jobDoc = jobs.getDocument( p );
            Job jobUtil = new Job( jobDoc );
            Document employeeDoc = jobUtil.getEmployee( false );

            if ( employeeDoc == null )
                continue;

            // if the employee was not a support employee, sort to the chart correctly
            boolean regardAsSupport = false;

            Value employeeState = employeeDoc.getValue( "Status" );

            // The employee's Status value is matched against the configured support statuses; a
            // match sends the job to the support cost branch.
            if ( supportEmployeeStates.contains( employeeState ) ) {
                regardAsSupport = true;
            }

            if ( !regardAsSupport ) {

                // 8 hours is the default when the employee's branch has no calendar. The check
                // below also replaces zero or negative values with 8, since the person-day figures
                // divide by this number.
                double workingHoursDay = 8;
                Calendar calendar = projectile.getCalendar( employeeDoc
                    .stringValue( "Filiale" ) );

                if ( calendar != null ) {
                    workingHoursDay = calendar.getWorkingHoursDay();
                    // better be secure
                    if ( workingHoursDay <= 0 )
                        workingHoursDay = 8;
                }

                // A failing price lookup is logged and leaves the price at 0, so that job adds
                // time in person-days but no money.
                double externalPrice = 0;
                try {
                    externalPrice = jobUtil
                        .getHourlyPriceExternal( recalculateCache );
                } catch ( DatastoreException ex ) {
                    application.log( ex );

                }
                double internalPrice = 0;
                try {
                    // The internal hourly price is taken for the current moment (new DateTime()),
                    // not for the chosen period.
                    internalPrice = jobUtil.getPricingInformationInternal(
                        recalculateCache ).getHourlyPriceInternalPartial(
                            new DateTime(), recalculateCache ).doubleValue();
                } catch ( DatastoreException ex ) {
                    application.log( ex );

                }

                double estimatedTime = 0;
                try {
                    // A failure leaves the estimated time at 0, which also zeroes the estimated
                    // revenue and effort of this job.
                    estimatedTime = jobUtil.getEstimatedWorkingTime( begin, end );
                } catch ( DatastoreException ex ) {
                    application.log( ex );

                }

                // Billed time drives actual revenue and normalized time drives actual effort.
                // Example: 10 billed hours at 100 external gives 1000 ActRevenue; 12 normalized
                // hours at 60 internal gives 720 ActEffort.
                double normalizedTime = jobUtil.getNormalizedTime( begin, end );
                double billedTime = jobUtil.getBilledTime( begin, end, true );

                double estimatedRevenue = estimatedTime * externalPrice;
                double actualRevenue = billedTime * externalPrice;

                double estimatedEffort = estimatedTime * internalPrice;
                double actualEffort = normalizedTime * internalPrice;

                // get the right category document for this job
                String categoryCaption = "";

                // Only one branch applies. If chartCategory matches none, the caption stays "" and
                // the job lands on a line with an empty caption.
                if ( chartCategory.equals( SORT_EMPLOYEE ) ) {
                    // in this category, we just need to check against the employees
                    // and organize the categories by employees

                    categoryCaption = employeeDoc.getDisplayName( false );

                } else if ( chartCategory.equals( SORT_PROJECT )
                    || chartCategory.equals( SORT_PROJECT_MANAGER ) ) {
                    // in this category, we should look at the associated project
                    Document projectDoc = jobUtil.getProject( false );

                    if ( projectDoc != null ) {
                        Project projectUtil = new Project( projectDoc );
                        Document topProjectDoc = projectUtil
                            .getTopProject( false );

                        // Jobs in any subproject are grouped under the display name of the root
                        // project of their tree.
                        categoryCaption = topProjectDoc.getDisplayName( false );

                    } else {
                        // A localized placeholder caption groups all jobs without a project into
                        // one line.
                        categoryCaption = application.getCaption( "Chart",
                            "No project associated" );
                    }

                } else if ( chartCategory.equals( SORT_PROJECT_CATEGORY ) ) {
                    // in this category, we should look at the associated project and it's
                    // category
                    Document projectDoc = jobUtil.getProject( false );

                    if ( projectDoc != null ) {

                        // for a project in each subproject, get the
                        // project category string from the project header

                        if ( projectDoc.getValue( "Category" ).isNull() ) {
                            // Unlike the project grouping, the category is read from the job's own
                            // project, not from its top project.
                            categoryCaption = application.getCaption( "Chart",
                                "No project category set" );
                        } else {
                            categoryCaption = projectDoc
                                .stringValue( "Category" );
                        }

                    } else {
                        categoryCaption = application.getCaption( "Chart",
                            "No project associated" );
                    }

                }

                // A fresh line is created for every job and replaced by the stored line when the
                // caption already exists, so the sums below always add to the right running
                // totals.
                Document lineDoc = application
                    .create( chartDocumentType );
                lineDoc.setValue( "Category", categoryCaption );

                if ( chartFiguresMap.containsKey( categoryCaption ) ) {
                    lineDoc = (Document) chartFiguresMap
                        .get( categoryCaption );
                }

                // now just add on the work done to the corresponding
                // line document

                lineDoc.setValue( "EstRevenue", lineDoc
                    .doubleValue( "EstRevenue" ) + estimatedRevenue );
                lineDoc.setValue( "ActRevenue", lineDoc
                    .doubleValue( "ActRevenue" ) + actualRevenue );
                // The difference is rebuilt from the two running sums after each job;
                // calculateLine later recomputes it the same way.
                lineDoc.setValue( "DiffRevenue", lineDoc
                    .doubleValue( "ActRevenue" )
                    - lineDoc.doubleValue( "EstRevenue" ) );

                // Each job is divided by its own employee's working hours, so person-day sums can
                // mix calendars. Example: 16 estimated hours at 8 hours a day adds 2.0.
                lineDoc.setValue( "EstEffortPT", lineDoc
                    .doubleValue( "EstEffortPT" )
                    + estimatedTime
                    / workingHoursDay );
                lineDoc.setValue( "ActEffortPT", lineDoc
                    .doubleValue( "ActEffortPT" )
                    + normalizedTime
                    / workingHoursDay );
                lineDoc.setValue( "DiffEffortPT", lineDoc
                    .doubleValue( "ActEffortPT" )
                    - lineDoc.doubleValue( "EstEffortPT" ) );

                lineDoc.setValue( "EstEffort", lineDoc.doubleValue( "EstEffort" )
                    + estimatedEffort );
                lineDoc.setValue( "ActEffort", lineDoc.doubleValue( "ActEffort" )
                    + actualEffort );
                lineDoc.setValue( "DiffEffort", lineDoc
                    .doubleValue( "ActEffort" )
                    - lineDoc.doubleValue( "EstEffort" ) );

                // Stores a new caption, or puts back the same document object when the line
                // already existed.
                chartFiguresMap.put( categoryCaption, lineDoc );

            } else {
                // just add to the support costs

                double normalizedTime = jobUtil.getNormalizedTime( begin, end );

                // Support jobs add only actual internal cost, normalized time × internal price;
                // for example 5 hours at 80 adds 400. They add no revenue.
                double internalPrice = 0;
                try {
                    internalPrice = jobUtil.getPricingInformationInternal(
                        recalculateCache ).getHourlyPriceInternalPartial(
                            new DateTime(), recalculateCache ).doubleValue();
                } catch ( DatastoreException ex ) {
                    application.log( ex );

                }

                // Support time is added regardless of grouping, so it never appears on a category
                // line.
                supportCosts += normalizedTime * internalPrice;

            }
        }

        // now also gather the employees' shares in billed invoices for each project
        // and associate the entries from that with the right category

        for ( int projIndex = 0; projIndex < projects.getDocumentCount(); projIndex++ ) {

            // For every project in the list, billed employee shares from its invoices are added as
            // actual revenue. This matches each share on InvoiceHeader.Project equal to this exact
            // project document, not its subprojects.
            Document projectDoc = projects.getDocument( projIndex );

            //get all employee shares for all billed invoices for this project
            Query empShareQuery = new Query();

            // The "->" expression joins each EmployeeShare to its InvoiceHeader through the
            // Invoice field, so the status and project conditions below test the header.
            empShareQuery.setDocumentType( "EmployeeShare" );
            empShareQuery.setAccessControl( false );
            //inner join from EmployeeShare to InvoiceHeader
            empShareQuery
                .add( Query.exp( "EmployeeShare.Invoice", "->", "InvoiceHeader" ) );
            //select the billed InvoiceHeaders
            empShareQuery.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=",
                new Value( "Billed" ) ) );
            //fetch the project's invoice headers
            empShareQuery.add( Query.exp( "InvoiceHeader.Project", "=",
                new Value( new DocumentLink( projectDoc ) ) ) );

            CollectionDocument shares = application.perform( empShareQuery );

            for ( int shareIndex = 0; shareIndex < shares.getDocumentCount(); shareIndex++ ) {

                Document shareDoc = shares.getDocument( shareIndex );

                // The share amount goes only into ActRevenue; estimated figures and effort of the
                // line stay untouched.
                double amount = shareDoc.doubleValue( "AmountShare" );
                DocumentLink empLink = shareDoc.documentLinkValue( "Employee" );

                Document employeeDoc = null;

                try {

                    // Access control is switched off on the link before loading. An
                    // AccessException is ignored and leaves employeeDoc null; in employee grouping
                    // the share then falls on the line with the empty caption.
                    empLink.setAccessControl( false );
                    employeeDoc = application.getDocument( empLink );

                } catch ( AccessException ex ) {} catch ( DatastoreException ex ) {
                    application.log( ex );

                }

                String categoryCaption = "";

                // The same caption rules as in the job loop apply, so shares merge into the
                // matching job line.
                if ( chartCategory.equals( SORT_EMPLOYEE ) ) {

                    if ( employeeDoc != null ) {

                        // in this category, we just need to check against the employees
                        // and organize the categories by employees
                        categoryCaption = employeeDoc.getDisplayName( false );
                    }
                } else if ( chartCategory.equals( SORT_PROJECT )
                    || chartCategory.equals( SORT_PROJECT_MANAGER ) ) {

                    if ( projectDoc != null ) {
                        // in this category, we should look at the associated project
                        Project projectUtil = new Project( projectDoc );
                        // Shares, like jobs, are grouped under the root project's display name.
                        Document topProjectDoc = projectUtil
                            .getTopProject( false );

                        categoryCaption = topProjectDoc.getDisplayName( false );

                    } else {
                        categoryCaption = application.getCaption( "Chart",
                            "No project associated" );
                    }

                } else if ( chartCategory.equals( SORT_PROJECT_CATEGORY ) ) {

                    // in this category, we should look at the associated project and it's
                    // category
                    if ( projectDoc != null ) {
                        // for a project in each subproject, get the
                        // project category string from the project header

                        if ( projectDoc.getValue( "Category" ).isNull() ) {
                            categoryCaption = application.getCaption( "Chart",
                                "No project category set" );
                        } else {
                            categoryCaption = projectDoc
                                .stringValue( "Category" );
                        }

                    } else {
                        categoryCaption = application.getCaption( "Chart",
                            "No project associated" );
                    }

                }

                // Created fresh, then replaced by the stored line when the caption already exists,
                // exactly as in the job loop.
                Document lineDoc = application
                    .create( chartDocumentType );
                lineDoc.setValue( "Category", categoryCaption );

                if ( chartFiguresMap.containsKey( categoryCaption ) ) {
                    lineDoc = (Document) chartFiguresMap
                        .get( categoryCaption );
                }

                // No difference field is updated here; calculateLine recomputes DiffRevenue and
                // the profit fields before output.
                lineDoc.setValue( "ActRevenue", lineDoc
                    .doubleValue( "ActRevenue" )
                    + amount );

                chartFiguresMap.put( categoryCaption, lineDoc );
            }
        }

        // now that we have found all sums, it's the time to summarize on all of them!

        Document subTotalLine = application
            .create( chartDocumentType );
        // The subtotal sums the six base figures of all category lines. Its difference and profit
        // fields are derived only once, by calculateLine, after external invoice figures are
        // added.
        subTotalLine.setValue( "Category", application.getCaption( "Document",
            "SubTotal" ) );

        // Keys come in sorted caption order, which sets the order of the category lines in the
        // report.
        Iterator iterator = chartFiguresMap.keySet().iterator();

        while ( iterator.hasNext() ) {

            String key = (String) iterator.next();

            Document lineDoc = (Document) chartFiguresMap.get( key );

            // The subtotal is taken from the stored sums before calculateLine runs; calculateLine
            // does not change these six fields anyway.
            double estimatedRevenue = lineDoc.doubleValue( "EstRevenue" );
            double actualRevenue = lineDoc.doubleValue( "ActRevenue" );
            double estimatedEffort = lineDoc.doubleValue( "EstEffort" );
            double actualEffort = lineDoc.doubleValue( "ActEffort" );
            double estimatedEffortPT = lineDoc.doubleValue( "EstEffortPT" );
            double actualEffortPT = lineDoc.doubleValue( "ActEffortPT" );

            subTotalLine.setValue( "EstRevenue", subTotalLine
                .doubleValue( "EstRevenue" )
                + estimatedRevenue );
            subTotalLine.setValue( "ActRevenue", subTotalLine
                .doubleValue( "ActRevenue" )
                + actualRevenue );
            subTotalLine.setValue( "EstEffort", subTotalLine
                .doubleValue( "EstEffort" )
                + estimatedEffort );
            subTotalLine.setValue( "ActEffort", subTotalLine
                .doubleValue( "ActEffort" )
                + actualEffort );
            subTotalLine.setValue( "EstEffortPT", subTotalLine
                .doubleValue( "EstEffortPT" )
                + estimatedEffortPT );
            subTotalLine.setValue( "ActEffortPT", subTotalLine
                .doubleValue( "ActEffortPT" )
                + actualEffortPT );

            // Derives differences, profit contributions and percentages for this category line
            // from its final sums.
            calculateLine( lineDoc );

            result.addDocument( lineDoc );

            // An empty line document separates consecutive lines in the report.
            Document tempLine = application
                .create( chartDocumentType );
            result.addDocument( tempLine );

        }

        // One empty document is reused as the spacer at every later position in the result.
        Document tempLine = application.create( chartDocumentType );

        // for the "subtotal" of the list: sub in FMA

        // FMA
        double travelCosts[] = new double[2];
        // Index 0 holds cost and index 1 holds revenue. In manager mode both stay 0, so adding
        // them to the subtotal below changes nothing.
        double foreignInvoiceCost[] = new double[2];

        // Fremdrechnungen
        if ( !chartCategory.equals( SORT_PROJECT_MANAGER ) ) {

            // Reached only outside manager mode, where projects holds the top projects from
            // evaluate.
            foreignInvoiceCost = getForeignInvoiceCost( projects );

            Document foreignInvoiceCostLine = application.create(
                chartDocumentType );
            // Cost is shown as ActEffort and revenue as ActRevenue. calculateLine is not run on
            // this line, so its difference and profit fields stay empty.
            foreignInvoiceCostLine.setValue( "Category", application.getCaption(
                "Document", "FMA" ) );
            foreignInvoiceCostLine.setValue( "ActEffort", foreignInvoiceCost[0] );
            foreignInvoiceCostLine
                .setValue( "ActRevenue", foreignInvoiceCost[1] );

            result.addDocument( foreignInvoiceCostLine );

            result.addDocument( tempLine );
        }

        // The subtotal then includes external invoice cost and revenue in its actual columns, but
        // no travel figures.
        subTotalLine.setValue( "ActEffort", subTotalLine
            .doubleValue( "ActEffort" )
            + foreignInvoiceCost[0] );
        subTotalLine.setValue( "ActRevenue", subTotalLine
            .doubleValue( "ActRevenue" )
            + foreignInvoiceCost[1] );

        // CALCULATE ONCE more!!!
        calculateLine( subTotalLine );

        // The subtotal appears after all category lines and, outside manager mode, after the
        // external invoice line.
        result.addDocument( subTotalLine );

        result.addDocument( tempLine );

        // now add the travel costs line
        if ( !chartCategory.equals( SORT_PROJECT_MANAGER ) ) {

            // Travel cost and revenue are shown on their own line after the subtotal; like the
            // external invoice line, it gets no calculateLine pass.
            travelCosts = getTravelCosts( projects );

            Document travelCostLine = application.create( chartDocumentType );
            travelCostLine.setValue( "Category", application.getCaption(
                "Document", "TravelCosts" ) );
            travelCostLine.setValue( "ActEffort", travelCosts[0] );
            travelCostLine.setValue( "ActRevenue", travelCosts[1] );

            result.addDocument( travelCostLine );

            result.addDocument( tempLine );
        }

        // now let's create the final overview line
        Document finalLine = new DocumentImpl( subTotalLine );
        // The total is a copy of the subtotal, so later changes to it leave the subtotal line in
        // the result unchanged.
        finalLine.setValue( "Category", application.getCaption( "Chart",
            "Total" ) );

        // also subtract the travel costs
        finalLine.setValue( "ActEffort", finalLine.doubleValue( "ActEffort" )
            + travelCosts[0] );
        // Together with the ActEffort step above, travel cost and travel revenue go into the
        // total's actual columns. Example: subtotal effort 3000 and revenue 5000 with travel 200
        // and 150 gives 3200 and 5150.
        finalLine.setValue( "ActRevenue", finalLine.doubleValue( "ActRevenue" )
            + travelCosts[1] );

        // set the support costs and miscellaneous profit contribution in values
        finalLine.setValue( "SupportCost", supportCosts );

        // Example: ActRevenue 5150, ActEffort 3200 and support costs 400 give 1550.
        // ActualProfitContribution from calculateLine stays at 5150 − 3200 = 1950, because it
        // ignores support costs.
        finalLine
            .setValue( "ProfitContributionMisc", finalLine
                .doubleValue( "ActRevenue" )
                - finalLine.doubleValue( "ActEffort" )
                - supportCosts );

        //now calculate even another time
        calculateLine( finalLine );

        // The total is always the last document, even when there are no jobs, in which case all of
        // its figures are 0.
        result.addDocument( finalLine );

        return result;
    }

    /**
     * Derives the difference and profit fields of one line from its stored sums. Example:
     * estimated revenue 1000 and effort 600 give 400 and 40%; actual revenue 1200 and effort 900
     * give 300 and 25%; the difference is 300 − 400 = −100.
     */
    private void calculateLine( Document lineDoc ) {

        double estimatedRevenue = lineDoc.doubleValue( "EstRevenue" );
        double actualRevenue = lineDoc.doubleValue( "ActRevenue" );
        double estimatedEffort = lineDoc.doubleValue( "EstEffort" );
        double actualEffort = lineDoc.doubleValue( "ActEffort" );

        lineDoc.setValue( "DiffEffortPT", lineDoc.doubleValue( "ActEffortPT" )
            - lineDoc.doubleValue( "EstEffortPT" ) );

        lineDoc.setValue( "DiffEffort", lineDoc.doubleValue( "ActEffort" )
            - lineDoc.doubleValue( "EstEffort" ) );
        lineDoc.setValue( "DiffRevenue", lineDoc.doubleValue( "ActRevenue" )
            - lineDoc.doubleValue( "EstRevenue" ) );

        double estProfitContribution = 0;
        double estProfitContributionPercent = 0;
        double actProfitContribution = 0;
        double actProfitContributionPercent = 0;
        double diffProfitContribution = 0;

        estProfitContribution = estimatedRevenue - estimatedEffort;
        // With zero or negative estimated revenue the percentage stays 0, which avoids dividing by
        // zero.
        if ( estimatedRevenue > 0 ) {
            estProfitContributionPercent = ( estProfitContribution
                / estimatedRevenue ) * 100;
        }

        // The same guard applies to actual revenue; a line with only costs shows a negative
        // contribution and 0%.
        actProfitContribution = actualRevenue - actualEffort;
        if ( actualRevenue > 0 )
            actProfitContributionPercent = ( actProfitContribution
                / actualRevenue ) * 100;

        // Actual minus estimated, so a negative value means less profit than planned.
        diffProfitContribution = actProfitContribution
            - estProfitContribution;

        lineDoc.setValue( "EstimatedProfitContribution", estProfitContribution );
        lineDoc.setValue( "PercentProfitContribution1",
            estProfitContributionPercent );
        lineDoc.setValue( "ActualProfitContribution", actProfitContribution );
        lineDoc.setValue( "PercentProfitContribution2",
            actProfitContributionPercent );
        lineDoc.setValue( "DifferenceProfitContribution1",
            diffProfitContribution );

    }

    /**
     * Find all invoice documents that do not originate from within this system.
     * Add
     * these to the costs/effort of the project.
     *
     * @param projects CollectionDocument
     * @return double[2]
     */
    private double[] getForeignInvoiceCost( CollectionDocument projects ) {

        // Index 0 collects external invoice line cost and index 1 collects the revenue billed from
        // those lines.
        double foreignInvoiceCost[] = new double[2];

        // Start and End are read the same way as in fillReportDocuments, so both methods use the
        // same period.
        Document parameters = this.parameters;

        DateTime begin = null;
        if ( !parameters.getValue( "Start" ).isNull() ) {
            begin = parameters.dateValue( "Start" );
        }

        DateTime end = null;
        if ( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }

        // Collects a link to every external invoice line, whether or not its invoice falls in the
        // period. Revenue is limited by the invoice header dates in the query below instead.
        Vector costDocumentLinks = new Vector();
        CollectionDocument foreignInvoiceLines = new CollectionDocumentImpl(
            application );

        CollectionDocument topProjects = new CollectionDocumentImpl(
            application );

        // Duplicates of the same root are possible when several projects share a top project. The
        // second loop then counts that root's lines for each entry.
        for ( int projectIndex = 0; projectIndex < projects
            .getDocumentCount(); projectIndex++ ) {
            Project projectUtil = new Project( projects
                .getDocument( projectIndex ) );

            Document topProject = projectUtil.getTopProject();

            if ( topProject != null ) {
                topProjects.addDocument( topProject,
                    (byte) 1 );
            }
        }

        for ( int projectIndex = 0; projectIndex < topProjects
            .getDocumentCount(); projectIndex++ ) {
            Document project = topProjects.getDocument( projectIndex );

            Project projectUtil = new Project( project );

            Vector queryExpressions = new Vector();

            // getActualOfType is called with empty filter vectors, so it returns every
            // ForeignInvoiceLine of this top project.
            foreignInvoiceLines = projectUtil.getActualOfType( true, false,
                "ForeignInvoiceLine", new Vector(), queryExpressions );

            boolean useExpense = false;
            // presence of a foreignInvoice value indicates that the
            // expense matches the project but was not entered in this project tracking software
            // -> we need this for the respective project!
            for ( int foIndex = 0; foIndex < foreignInvoiceLines
                .getDocumentCount(); foIndex++ ) {
                Document foDoc = foreignInvoiceLines.getDocument( foIndex );

                Document foreignInvoice = null;
                try {

                    // Access control is disabled on the invoice link. An AccessException is
                    // ignored and leaves the invoice null, so that line's cost is skipped while
                    // its link is still collected.
                    DocumentLink link = foDoc.documentLinkValue( "Invoice" );
                    link.setAccessControl( false );

                    foreignInvoice = application.getDocument( link );

                } catch ( AccessException ex ) {} catch ( DatastoreException ex ) {
                    application.log( ex );
                }

                if ( foreignInvoice != null ) {

                    // Inclusive bounds: with a period from day 10 to day 20, invoices dated day 10
                    // or day 20 count, day 21 does not; a missing bound leaves that side open.
                    DateTime foDate = foreignInvoice.dateValue( "InvoiceDate" );

                    useExpense = false;

                    if ( begin != null && end != null ) {
                        if ( ( foDate.compare( begin ) >= 0 )
                            && ( foDate.compare( end ) <= 0 ) ) {
                            useExpense = true;
                        }
                    } else if ( begin != null ) {
                        if ( foDate.compare( begin ) >= 0 ) {
                            useExpense = true;
                        }
                    } else if ( end != null ) {
                        if ( foDate.compare( end ) <= 0 ) {
                            useExpense = true;
                        }
                    } else {
                        useExpense = true;
                    }

                    if ( useExpense ) {

                        // we are more interested in the internal amount value, as that
                        // should have
                        // final table prices assigned...
                        // we do not try to find a possible currency conversion table and calculate
                        // HERE in the report!

                        foreignInvoiceCost[0] += foDoc
                            .doubleValue( "AmountInternal" );

                    }
                }

                // Added after the date check, so billed revenue from this line is searched for
                // even when its cost lies outside the period.
                costDocumentLinks.add( new DocumentLink( foDoc ) );

            }

        }

        // now find all billed invoice lines that originate from these cost documents
        // and add them to the revenue.

        // ONLY Invoices, not orders! Those must not be counted accordingly!

        Query query = new Query();
        // Without access control, so billed invoice lines are found regardless of the user's read
        // rights.
        query.setAccessControl( false );
        // query InvoiceLines so that we do not get all other cost stuff
        query.setDocumentType( "InvoiceLine" );
        // link to the invoice header
        query.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
        // select only billed invoices, no orders!
        query.add( Query
            .exp( "InvoiceHeader.InvoiceStatus", "=", new Value( "Billed" ) ) );

        // we need to filter by date here, too.
        if ( begin != null && end != null ) {
            // Three alternatives select headers overlapping the period: the header spans begin,
            // the header spans end, or the header lies inside. Example with a period from day 10
            // to 20: headers 5–12, 18–25 and 12–15 match; 1–30 matches the first group; 21–25
            // matches none.
            QueryExpression qes1[] = new QueryExpression[2];
            QueryExpression qes2[] = new QueryExpression[2];
            QueryExpression qes3[] = new QueryExpression[2];
            QueryExpression qesCompound[] = new QueryExpression[3];

            qes1[0] = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value(
                begin ) );
            qes1[1] = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value(
                begin ) );
            qesCompound[0] = new QueryExpression( true, qes1 );

            qes2[0] = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value( end ) );
            qes2[1] = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value( end ) );
            qesCompound[1] = new QueryExpression( true, qes2 );

            qes3[0] = Query
                .exp( "InvoiceHeader.DateEnd", "<=", new Value( end ) );
            qes3[1] = Query.exp( "InvoiceHeader.DateBegin", ">=", new Value(
                begin ) );
            qesCompound[2] = new QueryExpression( true, qes3 );

            query.add( new QueryExpression( false, qesCompound ) );

        } else if ( begin != null ) {
            // With only a start, headers ending on or after it match; with only an end, headers
            // beginning on or before it match.
            query.add( Query.exp( "InvoiceHeader.DateEnd", ">=", new Value(
                begin ) ) );

        } else if ( end != null ) {
            query.add( Query.exp( "InvoiceHeader.DateBegin", "<=", new Value(
                end ) ) );
        }

        // The Source filter over all collected links is split into query packages and bulk loaded.
        // Only invoice lines created from those external invoice lines are found.
        CollectionDocument invoiceLines = projectile.bulkLoad( query, projectile
            .getQueryPackages( "Source", "=", costDocumentLinks ) );

        for ( int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++ ) {

            Document lineDoc = invoiceLines.getDocument( lineIndex );

            // get the external invoice line value for that document and add it
            // to the
            // revenue of the project
            foreignInvoiceCost[1] += lineDoc.doubleValue( "AmountExternal" );

        }

        return foreignInvoiceCost;
    }

    /**
     * Returns travel cost at index 0 and billed travel revenue at index 1 for the top projects of
     * the given projects. Cost comes from travels (their sum plus meals, optionally scaled by a
     * project percentage), from drives and from receipts whose cost is a travel cost. Revenue
     * comes from billed invoice lines of each project whose Source is one of those documents.
     */
    private double[] getTravelCosts( CollectionDocument projects ) {

        double travelCosts[] = new double[2];

        Document parameters = this.parameters;

        DateTime begin = null;
        if ( !parameters.getValue( "Start" ).isNull() ) {
            begin = parameters.dateValue( "Start" );
        }

        DateTime end = null;
        if ( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }

        CollectionDocument travels = new CollectionDocumentImpl( application );

        CollectionDocument drives = new CollectionDocumentImpl( application );

        CollectionDocument receipts = new CollectionDocumentImpl( application );

        // the default configuration will indicate which cost component
        // is regarded as pure costs for travel invoice lines

        Document defaultConfig = projectile.getCustomization( "Projectile" );

        // Without a TravelCost entry the list is empty, and receipts are then matched by a "~"
        // test on the Cost field against a fixed text.
        Collection travelCostLinks = new Collection( application );

        if ( defaultConfig.hasValue( "TravelCost" ) ) {
            travelCostLinks = defaultConfig.collectionValue( "TravelCost" );
        }

        CollectionDocument topProjects = new CollectionDocumentImpl(
            application );

        // Gathers the top project of every listed project; the loop below runs once per entry in
        // that collection.
        for ( int projectIndex = 0; projectIndex < projects
            .getDocumentCount(); projectIndex++ ) {
            Project projectUtil = new Project( projects
                .getDocument( projectIndex ) );

            Document topProject = projectUtil.getTopProject();

            if ( topProject != null ) {
                topProjects.addDocument( topProject,
                    (byte) 1 );
            }
        }

        for ( int projectIndex = 0; projectIndex < topProjects
            .getDocumentCount(); projectIndex++ ) {

            // Unlike getForeignInvoiceCost, the source links are collected per project, so each
            // invoice query looks only at this project's travel documents.
            Vector costDocumentLinks = new Vector();

            Document project = topProjects.getDocument( projectIndex );

            Project projectUtil = new Project( project );

            Vector queryExpressions = new Vector();

            // Starts with the travels that getActualOfType returns for this top project; shared
            // travels from part documents are added next.
            travels = projectUtil.getActualOfType( true, false,
                "Travel", new Vector(), queryExpressions );

            // query all the travels that may have parts of their work
            //assigned to this project; we have to add them with the correct
            // percentages and amount

            Query partQuery = new Query();
            // TravelProjectPart documents name this project directly, so travels belonging to
            // other projects but partly assigned here are picked up too.
            partQuery.setDocumentType( "TravelProjectPart" );
            partQuery.setAccessControl( false );
            partQuery.add( Query.exp( "Project", "=", new Value(
                new DocumentLink( project ) ) ) );

            CollectionDocument travelParts = application.perform( partQuery );

            for ( int tp = 0; tp < travelParts.getDocumentCount(); tp++ ) {

                Document partDoc = travelParts.getDocument( tp );
                Document partTravelDoc = null;

                try {

                    DocumentLink link = partDoc.documentLinkValue( "Travel" );
                    link.setAccessControl( false );

                    // Access control is disabled on the link. An AccessException is ignored and
                    // leaves the travel null, so it is not added.
                    partTravelDoc = application.getDocument( link );

                } catch ( AccessException ex ) {} catch ( DatastoreException ex ) {
                    application.log( ex );
                }

                if ( partTravelDoc != null ) {

                    travels.addDocument( partTravelDoc,
                        (byte) 1 );
                }

            }

            // Drives and receipts are both limited by the same Travel field condition; the receipt
            // query then adds a second condition on Cost.
            queryExpressions = new Vector();
            QueryExpression queryExpression1 = Query.exp( "Travel", "=",
                new Value( (byte) 8 ) );
            queryExpressions.addElement( queryExpression1 );

            drives = projectUtil.getActualOfType( true, false, "Drive", new Vector(),
                queryExpressions );

            queryExpressions = new Vector();
            queryExpression1 = Query.exp( "Travel", "=", new Value( (byte) 8 ) );
            queryExpressions.addElement( queryExpression1 );

            QueryExpression queryExpression2 = null;
            // Zero configured costs give a "~" text test; one gives a single equality; several
            // give one equality per link joined as alternatives, so a receipt matches any
            // configured travel cost.
            if ( travelCostLinks.size() < 1 ) {
                queryExpression2 = Query.exp( "Cost", "~", new Value(
                    "Reisekosten" ) );
            } else if ( travelCostLinks.size() == 1 ) {
                queryExpression2 = Query.exp( "Cost", "=", travelCostLinks
                    .get( 0 ) );
            } else {
                int size = travelCostLinks.size();
                QueryExpression subExp[] = new QueryExpression[size];

                for ( int linkIndex = 0; linkIndex < travelCostLinks.size(); linkIndex++ ) {

                    subExp[linkIndex] = Query.exp( "Cost", "=",
                        travelCostLinks.get( linkIndex ) );
                }

                queryExpression2 = new QueryExpression( false, subExp );
            }

            queryExpressions.addElement( queryExpression2 );

            // finally, get the travel reimbursements
            receipts = projectUtil.getActualOfType( true, false, "Receipt", new Vector(),
                queryExpressions );

            boolean useExpense = false;
            // now add them to the costs of the project
            for ( int travelIndex = 0; travelIndex < travels.getDocumentCount(); travelIndex++ ) {
                Document travelDoc = travels.getDocument( travelIndex );

                // check if this travel overlaps with the given period
                DateTime travelBegin = travelDoc.dateValue( "TimeBegin" );
                DateTime travelEnd = travelDoc.dateValue( "TimeEnd" );

                useExpense = false;

                if ( begin != null && end != null ) {

                    // if this travel started in this range or ended in this range
                    // or the whole range is inside this travel's range
                    // then, let's count this expense in it's entirety
                    if ( ( travelEnd.compare( begin ) >= 0
                        && travelBegin.compare( begin ) <= 0 )
                        || ( travelEnd.compare( end ) >= 0
                            && travelBegin.compare( end ) <= 0 )
                        || ( travelEnd.compare( end ) <= 0 && travelBegin
                            .compare( begin ) >= 0 ) ) {
                        useExpense = true;
                    }

                } else if ( begin != null ) {
                    if ( travelEnd.compare( begin ) >= 0 ) {
                        useExpense = true;
                    }
                } else if ( end != null ) {
                    if ( travelBegin.compare( end ) <= 0 ) {
                        useExpense = true;
                    }
                } else {
                    useExpense = true;
                }
                // now when we have it in the date range of our current job list

                if ( useExpense ) {

                    // The travel's Sum field plus the Amount of every meal document linked in
                    // Foods make up its cost.
                    double travelAmount = 0;
                    travelAmount += travelDoc.doubleValue( "Sum" );

                    // add the meal costs of this travel

                    Collection meals = travelDoc.collectionValue( "Foods" );
                    for ( int mealIndex = 0; mealIndex < meals.size(); mealIndex++ ) {

                        DocumentLink mealLink = meals.get( mealIndex )
                            .documentLinkValue();
                        // Meal links are read without access control; a meal that cannot be read
                        // adds nothing.
                        mealLink.setAccessControl( false );
                        try {
                            Document mealDoc = application
                                .getDocument( mealLink );
                            travelAmount += mealDoc.doubleValue( "Amount" );
                        } catch ( AccessException ex ) {} catch ( DatastoreException ex ) {
                            application.log( ex );

                        }
                    }

                    // maybe there are multiple project parts?
                    if ( travelDoc.hasValue( "TravelProjectParts" ) ) {
                        // A travel split across projects carries TravelProjectParts; only parts
                        // belonging to this project scale the amount.
                        Collection parts = travelDoc
                            .collectionValue( "TravelProjectParts" );
                        double percent = 0;

                        for ( int l = 0; l < parts.size(); l++ ) {

                            DocumentLink link = parts.get( l )
                                .documentLinkValue();

                            String projectKey = "";
                            try {
                                // The project key is read from key 1 of the part link, parsed
                                // again as a link and taking its key 0. A malformed link leaves
                                // the key empty and the part is skipped unless the project's own
                                // Project value is empty.
                                projectKey = new DocumentLink( link.getKey( 1 ) )
                                    .getKey( 0 );
                            } catch ( MalformedDocumentLinkException ex ) {

                            }

                            if ( projectKey.equals( project
                                .stringValue( "Project" ) ) ) {

                                Document partDoc = null;

                                try {

                                    link.setAccessControl( false );
                                    partDoc = application.getDocument( link );

                                } catch ( AccessException ex ) {} catch ( DatastoreException ex ) {
                                    application.log( ex );
                                }

                                if ( partDoc != null ) {

                                    // only use the amount according to the
                                    // percentage entered in the part document
                                    // for this project
                                    percent = partDoc
                                        .doubleValue( "Percentage" );

                                    // Example: a travel costing 500 with a 40 percent part for
                                    // this project adds 200.
                                    travelAmount = travelAmount
                                        * ( percent / 100 );
                                }

                            }

                        }
                    }

                    // add the travel amount to the resulting costs
                    travelCosts[0] += travelAmount;

                }

                // Added whether or not the travel falls in the period, so billed travel revenue is
                // searched for every travel of the project.
                costDocumentLinks.add( new DocumentLink( travelDoc ) );

            }

            // Drives use the same overlap test on DriveBegin and DriveEnd, and count their Amount
            // in full.
            for ( int driveIndex = 0; driveIndex < drives.getDocumentCount(); driveIndex++ ) {
                Document driveDoc = drives.getDocument( driveIndex );

                //check if this drive overlaps with the given period
                DateTime driveBegin = driveDoc.dateValue( "DriveBegin" );
                DateTime driveEnd = driveDoc.dateValue( "DriveEnd" );

                useExpense = false;

                if ( begin != null && end != null ) {

                    //if this drive covers the complete range
                    //or crosses one boundary or the other
                    //then, let's count this expense
                    if ( ( driveEnd.compare( begin ) >= 0 && driveBegin
                        .compare( begin ) <= 0 )
                        || ( driveEnd.compare( end ) >= 0 && driveBegin
                            .compare( end ) <= 0 )
                        || ( driveEnd.compare( end ) <= 0 && driveBegin
                            .compare( begin ) >= 0 ) ) {
                        useExpense = true;
                    }

                } else if ( begin != null ) {
                    if ( driveEnd.compare( begin ) >= 0 ) {
                        useExpense = true;
                    }
                } else if ( end != null ) {
                    if ( driveBegin.compare( end ) <= 0 ) {
                        useExpense = true;
                    }
                } else {
                    useExpense = true;
                }
                //<--now when we have it in the date range of our current job list

                if ( useExpense ) {
                    travelCosts[0] += driveDoc.doubleValue( "Amount" );

                }

                costDocumentLinks.add( new DocumentLink( driveDoc ) );

            }

            // Receipts have a single Date, tested inclusively against whichever bounds are set.
            for ( int receiptIndex = 0; receiptIndex < receipts.getDocumentCount(); receiptIndex++ ) {
                Document receiptDoc = receipts.getDocument( receiptIndex );

                DateTime receiptDate = receiptDoc.dateValue( "Date" );

                useExpense = false;

                if ( begin != null && end != null ) {

                    if ( ( receiptDate.compare( begin ) >= 0 && receiptDate
                        .compare( end ) <= 0 ) ) {
                        useExpense = true;
                    }

                } else if ( begin != null ) {
                    if ( receiptDate.compare( begin ) >= 0 ) {
                        useExpense = true;
                    }
                } else if ( end != null ) {
                    if ( receiptDate.compare( end ) <= 0 ) {
                        useExpense = true;
                    }
                } else {
                    useExpense = true;
                }
                // now that we know we have to use this expense

                if ( useExpense ) {

                    // now add the amount to the costs
                    travelCosts[0] += receiptDoc.doubleValue( "Amount" );

                }

                // Every receipt link is collected for the revenue query, including receipts
                // outside the period.
                costDocumentLinks.add( new DocumentLink( receiptDoc ) );

            }

            // now find all billed invoice lines of this project that originate
            // from these cost documents and add them to the revenue.

            // ONLY Invoices, not orders! Those must not be counted accordingly!

            Query query = new Query();
            // The same billed-invoice query as for external invoices, but limited to headers whose
            // Project is exactly this top project.
            query.setAccessControl( false );
            // query InvoiceLines so that we do not get all other cost stuff
            query.setDocumentType( "InvoiceLine" );
            // link to the invoice header
            query
                .add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
            // select only billed invoices, no orders!
            query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value(
                "Billed" ) ) );
            // select only this project
            query.add( Query.exp( "InvoiceHeader.Project", "=", new Value(
                new DocumentLink( project ) ) ) );

            // we need to filter by date here, too.
            if ( begin != null && end != null ) {
                // Same three overlap alternatives as in getForeignInvoiceCost; for a period from
                // day 10 to 20, a header from day 18 to 25 matches through the second group.
                QueryExpression qes1[] = new QueryExpression[2];
                QueryExpression qes2[] = new QueryExpression[2];
                QueryExpression qes3[] = new QueryExpression[2];
                QueryExpression qesCompound[] = new QueryExpression[3];

                qes1[0] = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value(
                    begin ) );
                qes1[1] = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value(
                    begin ) );
                qesCompound[0] = new QueryExpression( true, qes1 );

                qes2[0] = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value(
                    end ) );
                qes2[1] = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value(
                    end ) );
                qesCompound[1] = new QueryExpression( true, qes2 );

                qes3[0] = Query.exp( "InvoiceHeader.DateEnd", "<=", new Value(
                    end ) );
                qes3[1] = Query.exp( "InvoiceHeader.DateBegin", ">=", new Value(
                    begin ) );
                qesCompound[2] = new QueryExpression( true, qes3 );

                query.add( new QueryExpression( false, qesCompound ) );

            } else if ( begin != null ) {
                query.add( Query.exp( "InvoiceHeader.DateEnd", ">=", new Value(
                    begin ) ) );

            } else if ( end != null ) {
                query.add( Query.exp( "InvoiceHeader.DateBegin", "<=",
                    new Value( end ) ) );
            }

            // An empty source list leaves nothing to match, and the revenue for this project stays
            // 0.
            CollectionDocument invoiceLines = projectile.bulkLoad( query,
                projectile.getQueryPackages( "Source", "=", costDocumentLinks ) );

            for ( int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount(); lineIndex++ ) {

                Document lineDoc = invoiceLines.getDocument( lineIndex );

                // get the external invoice line value for that document and add it
                // to the
                // revenue of the project
                travelCosts[1] += lineDoc.doubleValue( "AmountExternal" );

            }

        }

        // Both sums cover all top projects, as cost in index 0 and revenue in index 1.
        return travelCosts;

    }

    @Override
    public void registerChart() {
        // Registers the class under the EmployeeChart group with the command name used to request
        // it.
        ChartRegistry.registerChart( "EmployeeChart",
            "PerformProfitContributionChart", getClass() );
    }

    /**
     * Return a type the chart creates. Current types include:
     *
     * Variable Charts, compare multiple employees or projects
     * Contextual charts, to be used for a certain employee or project
     * Both, if a charts is variable and contextual
     *
     * @return byte
     */
    @Override
    public byte getType() { // which entity kind does the chart relate to?
        return 2;
    }

    @Override
    public Document[] createReportSamples() {

        // A single empty line document of the chart type serves as the sample; it needs the
        // template registered by a constructor.
        Document[] samples = new Document[1];
        samples[0] = application.create( chartDocumentType );
        return samples;

    }

}
