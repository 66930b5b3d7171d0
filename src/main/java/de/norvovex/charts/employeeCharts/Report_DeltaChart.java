/*
 * Builds a report with one line per employee that compares estimated working hours with recorded
 * hours, both in total and for the employee's jobs, and can draw those totals as a chart image
 * above the report. The public evaluate gets the selected employees and jobs from the chart
 * filter. sort loads the matching TimeTracking and WorkingTime documents and groups them into one
 * collection per employee link. fillReportDocuments keeps the employees the current user may see,
 * and the protected evaluate fills one DeltaChart line with estimates, actuals, differences and
 * capacity. Both flags are shared by all these steps, so setPerformingSource has to be called
 * before evaluate to have any effect.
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
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.PeriodicColumnMode;
import com.infodesire.v20.report.chart.ChartReport;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.StringList;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.OccupationChartFilter;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/*
 * Chart for each Employee: 
 * actual working times from TimeTracking are compared against the estimated working times
 */
public class Report_DeltaChart extends AbstractReportBasedChart {
    
    /**
     * Document type of every report line, and also the name under which the line template is
     * registered and later looked up by getTemplateName and createReportSamples.
     */
    private static final String chartDocumentType = "DeltaChart";
    /**
     * While true, fillReportDocuments only keeps employees with access level 2 or more or among
     * the user's unit subordinates, and the job queries run with access control off.
     * setPerformingSource clears it for the TimeTracker source, and nothing in this class sets it
     * back.
     */
    private boolean requireEmployeeAccess;
    /**
     * Chooses whether Capacity is stored as a percentage (75) or as a ratio (0.75). It also picks
     * the Capacity caption, but only at the moment the template is first created.
     */
    private boolean showPercentageValues;
    
    /**
     * Here the application stays unset, both flags keep Java's default of false, and no template
     * is created.
     */
    public Report_DeltaChart() {
    }
    
    public Report_DeltaChart( Application application ) {
        super( application, chartDocumentType );
        requireEmployeeAccess = true;
        showPercentageValues = true;
        
        // The customization is read before createTemplate runs, because the template's Capacity
        // caption depends on showPercentageValues. Reading it afterwards would register the
        // caption that belongs to the default.
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        
        Document config = projectile.getCustomization( "Projectile" );
        
        // When the key is missing, the default of percentage values stays in force.
        if ( config.hasValue( "ChartsShowPercentageValues" ) ) {
            showPercentageValues = config.booleanValue( "ChartsShowPercentageValues" );
        }
        
        createTemplate();
    }
    

    /**
     * Registers the line template only when the application has none for DeltaChart. A later
     * change of ChartsShowPercentageValues therefore leaves the caption of an existing template
     * unchanged. The field names must match the names evaluate writes on each line.
     */
    public void createTemplate() {

        if ( application.getTemplate( chartDocumentType ) == null ) {

            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );
            dh.put( "FieldName=EmployeeName IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK "
                      + "AllowedDocumentType=Employee Descriptive=0" );
            dh.put( "FieldName=ProjectNames IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Projects IsKey=0 Type=COLLECTION Descriptive=0" );
            // The Total fields compare the employee's overall estimate with all recorded working
            // time. The Project fields compare the sum of the job estimates with the project part
            // of the recorded time.
            dh.put( "FieldName=EstimatedWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=ActualWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=DifferenceWorkingTimeTotal[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=EstimatedWorkingTimeProject[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=ActualWorkingTimeProject[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=DifferenceWorkingTimeProject[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            if ( showPercentageValues ) {
                dh.put( "FieldName=Capacity Caption=Capacity[o/o] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            }
            else {
                dh.put( "FieldName=Capacity Caption=Capacity[norm_To_1] IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            }
            Document template = dh.getDocument( application );

            // The plain field document is wrapped by createChartTemplate and put into the current
            // datastore's template container, where later getTemplate calls find it.
            application.getCurrentDatastore().getTemplateContainer().add(
                createChartTemplate( template ) );
        }
    }


    @Override
    public void setPerformingSource( String source ) {
        // Only the exact string TimeTracker changes anything. A null or any other source leaves
        // the flag as it was.
        if ( source != null && source.equals( "TimeTracker" ) ) {
            requireEmployeeAccess = false;
        }
    }
    
    public boolean evaluate( Document parameters, ChartResult result ) {

        // The filter returns a table keyed by document type name. Below, only its Employee and Job
        // collections are read, and either of them may be missing.
        ChartInputDataFilter filter = new ChartInputDataFilter(
                application, new OccupationChartFilter( application ),
                application.fullname( "./config/charts/Empty.xml" ) );

        Hashtable inputData = filter.getSourceData(
                parameters, requireEmployeeAccess );
        
        // sort returns a table that maps each employee link to that employee's WorkingTime
        // documents plus the TimeTracking documents on the employee's jobs.
        Hashtable sorted = sort( inputData );
        
        ValueList employeeCollection = new ValueListImpl();
        // Without an Employee entry the list starts empty and ends up holding only the employees
        // that appear as keys in sorted.
        if( inputData.containsKey( "Employee" ) ) {
            employeeCollection = ((CollectionDocument)inputData.get("Employee")).getCollection();
        }
        
        // Every employee that has loaded data is added, so an employee outside the filter's
        // Employee collection can still get a report line.
        Enumeration employees = sorted.keys();
        
        while( employees.hasMoreElements() ) {
            DocumentLink employeeLink = (DocumentLink)employees.nextElement();
            employeeCollection.add( new Value( employeeLink ), (byte)1 );
        }
        
        // The report lines come out in this descriptive order, because fillReportDocuments walks
        // the list by index.
        employeeCollection.sort( application.getDescriptiveSorting() );

        // This may be null when the filter gave no Job entry. The per-employee evaluate then
        // queries the employee's jobs itself.
        CollectionDocument allJobs = (CollectionDocument)inputData.get( "Job" );

        CollectionDocument reportData = fillReportDocuments(
            employeeCollection, parameters, sorted, allJobs );

        ReportDefinition reportDefinition = getReportDefinition(
            getTemplateName(), parameters );

        // The report uses the template of the first line, or one derived from that line when it
        // has none. With no lines, the definition keeps whatever template getReportDefinition gave
        // it.
        if ( reportData.getDocumentCount() > 0 ) {
            Document line = reportData.getDocument( 0 );
            DocumentTemplate template = line.getTemplate();
            if ( template == null ) {
                template = createChartTemplate( line );
            }
            reportDefinition.setTemplate( template );
        }

        // The Display parameter selects the output format. The same byte is compared with 0 and 5
        // later, when the image file is attached.
        byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

        BasicReportDefinition imageDefinition = new BasicReportDefinition(
            "DeltaChartImage", application );

        // The image part runs only when WithImage is present and true. Otherwise imageDefinition
        // stays unconfigured and is never used.
        if ( parameters.hasValue( "WithImage" )
        &&   parameters.booleanValue( "WithImage" ) ) {
            // Width must be supplied whenever an image is requested. Height falls back to 600 and
            // the chart type to 2 when those parameters are missing or null.
            int width = parameters.intValue( "Width" );
            int height = 600;
            
            if ( parameters.hasValue( "Height" ) 
            &&   ! parameters.getValue( "Height" ).isNull() ) {
                height = parameters.intValue( "Height" );
            }

            int chartType = 2;
            if ( parameters.hasValue( "ChartType" ) 
            &&   ! parameters.getValue( "ChartType" ).isNull() ) {
                // ChartType is read as a string and converted through Value, so a numeric string
                // such as "3" gives 3.
                chartType = new Value( parameters.stringValue( "ChartType" ) ).intValue();
            }

            imageDefinition.setDocumentType( chartDocumentType );
            imageDefinition.setChartType( (byte)chartType );
            imageDefinition.setChartFileFormat( (byte)0 );
            imageDefinition.setChartHeight( height );
            imageDefinition.setChartWidth( width );
            
            // The employee column carries 1 in the position where each of the six hour columns
            // below carries -1, and the hour columns carry 1 where this one carries -1.
            imageDefinition.add(
                application.getCaption( "Document", "Employee" ),
                true, (byte)0, false, null,
                application.getCaption( "Document", "Employee" ),
                1, -1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
            
            // A column name is the localized caption with spaces turned into underscores, so
            // "Estimated hours" would become "Estimated_hours". The unchanged caption is passed as
            // the display text.
            String caption = application.getCaption( "Document", "EstimatedWorkingTimeTotal[h]" );
            caption = StringUtils.change( " ", "_", caption );

            imageDefinition.add(
                caption,
                true, (byte)0, false, null, 
                application.getCaption( "Document", "EstimatedWorkingTimeTotal[h]" ),
                -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption = application.getCaption( "Document", "ActualWorkingTimeTotal[h]" );
            caption = StringUtils.change( " ", "_", caption );
            
            imageDefinition.add(
                caption,
                true, (byte)0, false, null, 
                application.getCaption( "Document", "ActualWorkingTimeTotal[h]" ),
                -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );
            
            caption = application.getCaption( "Document", "DifferenceWorkingTimeTotal[h]" );
            caption = StringUtils.change( " ", "_", caption );
            
            imageDefinition.add(
                caption,
                true, (byte)0, false, null, 
                application.getCaption( "Document", "DifferenceWorkingTimeTotal[h]" ),
                -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption = application.getCaption( "Document", "EstimatedWorkingTimeProject[h]" );
            caption = StringUtils.change( " ", "_", caption );
            
            imageDefinition.add(
                caption,
                true, (byte)0, false, null, 
                application.getCaption( "Document", "EstimatedWorkingTimeProject[h]" ),
                -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption = application.getCaption( "Document", "ActualWorkingTimeProject[h]" );
            caption = StringUtils.change( " ", "_", caption );
            
            imageDefinition.add(
                caption,
                true, (byte)0, false, null, 
                application.getCaption( "Document", "ActualWorkingTimeProject[h]" ),
                -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            caption = application.getCaption( "Document", "DifferenceWorkingTimeProject[h]" );
            caption = StringUtils.change( " ", "_", caption );
            
            imageDefinition.add(
                caption,
                true, (byte)0, false, null, 
                application.getCaption( "Document", "DifferenceWorkingTimeProject[h]" ),
                -1, 1, -1, -1, false, PeriodicColumnMode.DEFAULT, false );

            // The image uses the same template choice as the report definition, so the chart and
            // the table read the same fields.
            if ( reportData.getDocumentCount() > 0 ) {
                Document line = reportData.getDocument( 0 );
                DocumentTemplate template = line.getTemplate();
                if ( template == null ) {
                    template = createChartTemplate( line );
                }
                imageDefinition.setTemplate( template );
            }
        }
        
        // Only the first returned directory is used, and it receives both the report files and the
        // image file.
        String[] fileNames = application.getDownloadableDirectories(
            "./charts", "$charts", true );
        String outputDirectory = fileNames[0];
        
        // The base URL for the report is the servlet URL when running as a servlet application,
        // and otherwise the ApplicationURL system property turned into a string.
        String urlBase = null;        
        if ( application instanceof ServletApplication ) {
            urlBase = ((ServletApplication)application).getServletURL();
        }
        else {
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
        }            
        
        try {
            Report report = Report.createReport(
                reportDefinition, reportData, format, urlBase, parameters );
            
            // parameterInfo is built up to become the new report footer. It holds the optional
            // image, then the default parameter info, then the old footer's content.
            TokenStream parameterInfo = new TokenStream();
            
            File imageFile = null;
            
            if ( parameters.hasValue( "WithImage" )
            &&   parameters.booleanValue( "WithImage" ) ) {
                Report imageReport = new ChartReport(
                    application, reportData, imageDefinition );
                // The image is taken to be the first file the chart report generates.
                Fileset imageReportFiles = imageReport.generate( outputDirectory );
                imageFile = imageReportFiles.get( 0 );

                Image image = new Image(
                    imageFile.getAbsolutePath() );

                // The same one-cell table holding a single blank cell is written both before and
                // after the image, to set it apart from the text around it.
                Table emptyLine = new Table(1);
                parameterInfo.write( emptyLine );
                parameterInfo.write( new SimpleCell(" ") );
                parameterInfo.close( emptyLine );
            
                parameterInfo.write( image );

                parameterInfo.write( emptyLine );
                parameterInfo.write( new SimpleCell(" ") );
                parameterInfo.close( emptyLine );
            }
            
            // add locator params and info from reportsample:
            
            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
            
            // The old footer is flushed into parameterInfo after the parameter info, because
            // setReportFooter replaces the footer and its content would otherwise be lost.
            Block reportFooter = report.getReportFooter();
            if ( reportFooter != null ) {
                reportFooter.evaluate( null ).flush( parameterInfo );
            }
            
            report.setReportFooter( parameterInfo );
            
            result.addFiles( report.generate( outputDirectory ) );

            // The image file is attached on its own, with the flag set only for output formats 0
            // and 5.
            if ( imageFile != null ) {
                result.addFile(
                    imageFile,
                    format == 0 || format == 5 );
            }

            
        } catch ( ParseException ex ) {
            // Every branch logs the exception, marks the result invalid and passes the message on.
            // evaluate still returns true, so callers have to check the result's validity.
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
     * Builds one line document for each listed employee that can be loaded and passes the access
     * and date checks. An employee that fails any of them gets no line at all.
     */
    protected CollectionDocument fillReportDocuments(
        ValueList employeeCollection, Document parameters,
        Hashtable sorted, CollectionDocument allJobs ) {
        
        // Start and End are optional; null stands for an open bound and is passed on as such to
        // the date check and to evaluate.
        DateTime begin = null;
        if ( ! parameters.getValue( "Start" ).isNull() ) {
            begin = parameters.dateValue( "Start" );
        }

        DateTime end = null;
        if ( ! parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }
        
        Document user = projectile.getUser();        
        
        // The subordinates of the current user are computed once and reused for every employee in
        // the loop.
        ValueList subordinates = Employee.getUnitSubordinates( user, application );

        CollectionDocument result = new CollectionDocumentImpl( application );

        for ( int empIndex = 0; empIndex < employeeCollection.size(); empIndex++ ) {

            DocumentLink employeeLink = employeeCollection.get( empIndex ).documentLinkValue();

            Document employeeDoc = null;

            // A load failure is only logged. employeeDoc stays null and the employee is skipped by
            // the check below.
            try {
                employeeDoc = application.getDocument( employeeLink );
            } catch ( DatastoreException ex ) {
                application.log( ex );
            } catch ( AccessException ex ) {
                application.log( ex );
            }
            
          // An employee is kept when access is not required, when its access level is at least 2,
          // or when it is one of the user's subordinates. In addition, it has to pass
          // checkEmployeeDates whenever the settings ask to filter by joining and leaving date.
          if ( employeeDoc != null && ( !requireEmployeeAccess 
          ||                               employeeDoc.getAccess() >= 2 
                                        || subordinates.contains( new Value( employeeLink ) ) )
          &&        ( !projectile.getSettings().getFilterJoiningLeavingDate()
                     || Employee.checkEmployeeDates( employeeDoc, begin, end ) ) ) {
      
                Document lineDoc = application.create( chartDocumentType );

                // With name N and first name F the result is "N, F". With only F it is ", F", with
                // only N it is "N", and with neither it stays empty.
                String employeeName = "";

                if ( ! employeeDoc.getValue( "Name" ).isNull() ) {
                    employeeName = employeeDoc.stringValue( "Name" );
                }
                if ( ! employeeDoc.getValue( "FirstName" ).isNull() ) {
                    employeeName = employeeName
                                 + ", " + employeeDoc.stringValue( "FirstName" );
                }
                
               // An employee without an entry in sorted gets an empty collection, so evaluate sees
               // no recorded time for them.
               CollectionDocument employeeData = new CollectionDocumentImpl( application );
               //Eliminiert ggf. die nullpointer.
               if ( sorted.containsKey(employeeLink) ) {
                employeeData = (CollectionDocument)sorted.get(employeeLink);
               }
             
               // evaluate fills the project and hour fields first; the name and link fields are
               // set on the same line afterwards.
               evaluate ( employeeDoc, employeeData, lineDoc, begin, end, allJobs );


                lineDoc.setValue( "EmployeeName", employeeName );
                lineDoc.setValue( "Employee",     employeeDoc.createDocumentLink() );

                result.addDocument( lineDoc );
            }
        }
        
        return result;
    }
    
    
    /**
     * This method sorts all documents by employees and projects
     * who are displayed within this pivot
     * @param raw filtered Hashtable
     * @return sorted the sorted input data
     */
    protected Hashtable sort( Hashtable raw ) {
        // sorted maps an employee link to one mixed collection of documents. jobsHT maps the Job
        // value of each tracking, as a string, to that job's trackings.
        Hashtable sorted = new Hashtable();
        Hashtable jobsHT = new Hashtable();
        
        CollectionDocument timetrackings  = new CollectionDocumentImpl( application );
        CollectionDocument workingTimes   = new CollectionDocumentImpl( application );

        // The range is read from parameters() rather than from the parameters passed to the public
        // evaluate.
        DateTime begin = null;
        if ( ! parameters().getValue( "Start" ).isNull() ) {
            begin = parameters().dateValue( "Start" );
        }

        DateTime end = null;
        if ( ! parameters().getValue( "End" ).isNull() ) {
            end = parameters().dateValue( "End" );
        }

        // With a Job entry, only trackings on those job keys are loaded, in query packages, with
        // access control off. Without one, every TimeTracking in the range is loaded. Both bounds
        // are inclusive.
        CollectionDocument filteredJobs = (CollectionDocument)raw.get( "Job" );
        if( filteredJobs != null ) {
            Vector jobsVector = new Vector();

            for( int i = 0; i < filteredJobs.getDocumentCount(); i++ ) {
                jobsVector.add( filteredJobs.getDocumentLink( i ).getKey( 0 ) );
            }
            
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "TimeTracking" );

            if ( begin != null ) {
                query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            }

            if ( end != null ) {
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }
            // SQL_LoadAll is set on each of the four data queries.
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            timetrackings = projectile.bulkLoad(
                query, projectile.getQueryPackagesString( "Job", "=", jobsVector ) );
        }
        else {
            Query query = new Query();
            query.setDocumentType( "TimeTracking" );
            query.setAccessControl( false );

            if ( begin != null ) {
                query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            }

            if ( end != null ) {
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            timetrackings = application.performQuery( query );
        }
        
        
        // Working times are loaded per employee link from the filter, or for all employees when
        // the filter has no Employee entry. Unlike the TimeTracking queries, neither of these
        // switches access control off.
        CollectionDocument filteredEmployees = (CollectionDocument)raw.get( "Employee" );
        if( filteredEmployees != null ) {
            Vector empsVector = new Vector();

            for( int i = 0; i < filteredEmployees.getDocumentCount(); i++ ) {
                empsVector.add( filteredEmployees.getDocument( i ).createDocumentLink() );
            }
            
            Query query = new Query();
            query.setDocumentType( "WorkingTime" );

            if ( begin != null ) {
                query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            }

            if ( end != null ) {
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }

            // Each preliminary type adds its own != condition, so working times of any preliminary
            // presence type are left out.
            List preliminaryAbsences = WorkingTimeType.getAllPreliminary();

            for ( Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
                WorkingTimeType type = (WorkingTimeType)iterator.next();
                
                query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );                
            }
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            workingTimes = projectile.bulkLoad(
                query, projectile.getQueryPackages( "Employee", "=", empsVector ) );
        }
        else {
            Query query = new Query();
            query.setDocumentType( "WorkingTime" );

            if ( begin != null ) {
                query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            }

            if ( end != null ) {
                query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }

            List preliminaryAbsences = WorkingTimeType.getAllPreliminary();

            for ( Iterator iterator = preliminaryAbsences.iterator(); iterator.hasNext(); ) {
                WorkingTimeType type = (WorkingTimeType)iterator.next();
                
                query.add( Query.exp( "Presence", "!=", new Value( type.toString() ) ) );                
            }
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

            workingTimes = application.performQuery( query );
        }

            
            //group the time trackings by job
         for( int i = 0; i < timetrackings.getDocumentCount(); i++ ) {
             // The grouping key is the tracking's Job value as a string, and the same string is
             // used later to find the trackings of each loaded job.
             Document tracking = timetrackings.getDocument( i );
             String job = tracking.stringValue( "Job" );
                
             CollectionDocument trackingJob = (CollectionDocument)jobsHT.get( job );
             
             if ( trackingJob == null ) {
                 trackingJob = new CollectionDocumentImpl( application, "" );
                 jobsHT.put( job, trackingJob );
             }
                
             trackingJob.addDocument( tracking );
         }
         //fill employees-hashtable with employee-collections, containing the working times of this employee
         for( int i = 0; i < workingTimes.getDocumentCount(); i++ ) {
            // Working times go straight into their employee's collection, which is created the
            // first time that employee link is seen.
            Document working           = workingTimes.getDocument( i );
            DocumentLink empLink       = working.documentLinkValue( "Employee" );
            CollectionDocument trackingEmployee = (CollectionDocument)sorted.get( empLink );
                
            if ( trackingEmployee == null ) {
                trackingEmployee = new CollectionDocumentImpl( application, "" );
                sorted.put( empLink, trackingEmployee );
            }
                
            trackingEmployee.addDocument( working );
        }    
                    
        //load the jobs referenced by the collected time trackings
        Enumeration jobList = jobsHT.keys();
        // Only jobs that have at least one tracking are loaded here, because the keys come from
        // jobsHT.
        Vector jobsVector = new Vector();

        while ( jobList.hasMoreElements() ) {
            String jobName = (String)jobList.nextElement();
            jobsVector.add( jobName );
        }
            
        Query q = new Query();
        q.setDocumentType( "Job" );
        // Access control on this query is on exactly when employee access is not required.
        q.setAccessControl( ! requireEmployeeAccess );
        
        //Obtain template for document Job 
        DocumentTemplate jobTemplate = application.getTemplate( "Job" );

        // The standby condition is added only when the Job template has a StandbyMode field.
        if ( jobTemplate.hasValue( "StandbyMode" ) ) {
            q.add( Job.getStandbyExpression() );
        }
                
        CollectionDocument localJobs = projectile.bulkLoad( q, projectile.getQueryPackagesString( "Job", "=", jobsVector ) );
            
        //add the time trackings of each job to the collection of the job's employee
        for ( int j = 0; j < localJobs.getDocumentCount(); j++ ) {
            // Each job's trackings are appended to the collection of the job's Employee. An
            // employee thus ends up with their own working times plus all trackings booked on
            // their jobs.
            Document job = localJobs.getDocument( j );
            DocumentLink empLink = job.documentLinkValue( "Employee" );
            CollectionDocument trackingEmployee = (CollectionDocument)sorted.get( empLink );
                
            if ( trackingEmployee == null ) {
                trackingEmployee = new CollectionDocumentImpl( application, "" );
                sorted.put( empLink, trackingEmployee );
            }
            trackingEmployee.add( (CollectionDocument)jobsHT.get( job.stringValue( "Job" ) ), false );
        }        
            
        return sorted;
    }
    
    
    /**
     * Splits one employee's documents into working times and trackings, finds the employee's jobs
     * and projects, and writes estimates, actuals, differences and capacity into lineDoc.
     */
    protected void evaluate( Document employee,
        CollectionDocument employeeData, Document lineDoc,
        DateTime begin, DateTime end, CollectionDocument jobs ) {
        Sorting sorting = new Sorting( application );
        sorting.sort( "Date", true );
        
        // The data is sorted by Date before the split, so both resulting collections keep date
        // order.
        employeeData.sort( sorting );
            
        DocumentLink employeeLink = employee.createDocumentLink();
        
        CollectionDocument workingTimes = new CollectionDocumentImpl( application, "" );
        CollectionDocument timeTracking = new CollectionDocumentImpl( application, "" );


            // Spare-time-compensation working times are dropped. Any document whose type is not
            // WorkingTime counts as a time tracking.
            String spareTimeCompensation = WorkingTimeType.SPARE_TIME_COMPENSATION.toString();
             
            for( int i = 0; i < employeeData.getDocumentCount(); i++ ) {
                Document data = employeeData.getDocument( i );

                if( data.getType().equals( "WorkingTime" ) ) {
                    if( spareTimeCompensation == null || ! data.stringValue( "Presence" ).equals( spareTimeCompensation ) ) {
                        workingTimes.addDocument( data );
                    }
                } else {
                    timeTracking.addDocument( data );
                }
            }
            
            CollectionDocument jobsHT = null;
            
            sorting.sort( "Project", true );
            //jobs from the filter are already loaded, so only select those of this employee
            if ( jobs != null ) {
                Query q = new Query();
                q.addQueryExpression ( new QueryExpression( "Employee", (byte)0, new Value(employeeLink)));
            
                //Obtain template for document Job 
                DocumentTemplate jobTemplate = application.getTemplate( "Job" );

                if ( jobTemplate.hasValue( "StandbyMode" ) ) {
                    q.add( Job.getStandbyExpression() );
                }
                
                jobsHT = jobs.filterDocuments( q );
                 
            } else {
            
            Query q  = new Query();
            //Obtain template for document Job 
            DocumentTemplate jobTemplate = application.getTemplate( "Job" );

            if ( jobTemplate.hasValue( "StandbyMode" ) ) {
                q.add( Job.getStandbyExpression() );
            }

            q.addQueryExpression ( new QueryExpression( "Employee", (byte)0, new Value( employeeLink ) ) );
            q.setDocumentType( "Job" );
            q.setAccessControl( ! requireEmployeeAccess );
                
            jobsHT = application.performQuery( q );
            }

            // Projects are keyed by caption, so ProjectNames and Projects come out in caption
            // order. Several jobs on the same project give a single entry.
            TreeMap projects = new TreeMap();
            //collect the projects of the employee's jobs, sorted by caption
            for (int i=0; i < jobsHT.getDocumentCount(); i++) {
                //access control only applies when employee access is required
                DocumentLink jobLink = jobsHT.getDocumentLink( i );
                jobLink.setAccessControl( ! requireEmployeeAccess );

                Document job = null;
                try {
                    // Jobs the user may not read are skipped. Datastore errors are handed to
                    // handleException and the job is skipped as well.
                    job = application.getDocument( jobLink );
                } catch ( AccessException e ) {
                    continue;
                } catch ( DatastoreException e ) {
                    application.handleException( e );
                    continue;
                }

                if ( ! job.getValue( "Project" ).isNull() ) {
                    projects.put( application.getCaption(
                        job.documentLinkValue( "Project" ), false ), job.getValue( "Project" ) );
                }
            }
            
            // The project captions are joined with line breaks to form ProjectNames.
            StringList projectString = new StringList( "\n" );
            ValueList projectsCollection = new ValueListImpl( application );

            for ( Iterator iterator = projects.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String)iterator.next();
                
                projectString.add( key );
                projectsCollection.add( (Value)projects.get( key ) );
            }

            //get informations over workingtime from employee:
            Employee employeeUtil = new Employee( employee );
            
            //extend the end by one day
            DateTime localEnd = new DateTime( end );
            // The employee estimate covers begin up to the day after end. The job estimates below
            // are given end unchanged.
            localEnd.add( Calendar.DAY_OF_YEAR, 1 );

            // The estimate stays 0 when loading it fails, which then makes Capacity N/A.
            double workingHoursSumEmployee = 0;

            try {
                workingHoursSumEmployee = employeeUtil.getEstimatedWorkingTime( begin, localEnd, null );
            } catch ( DatastoreException ex ) {
                application.handleException( ex );
            }

            lineDoc.setValue( "ProjectNames", projectString.toString() );
            lineDoc.setValue( "Projects", projectsCollection );

            // Sum of the estimates of all the employee's jobs. A job whose estimate fails adds 0.
            double projectTimeTotal = 0.0;
            for ( int i = 0; i < jobsHT.getDocumentCount(); i++ ) {
                Document job = jobsHT.getDocument( i );
            
                double estimatedWorkingTime = 0;
                try {
                    estimatedWorkingTime = new Job( job ).getEstimatedWorkingTime( begin, end );
                } catch ( DatastoreException ex ) {
                    application.log( ex );
                }

                projectTimeTotal += estimatedWorkingTime;
            }

            // From getTimes, index 0 is read as all recorded hours and index 1 as project hours.
            double[] employeeTimes = Employee.getTimes( timeTracking, workingTimes, application );

            double projectTimeActual = employeeTimes[1];
            double totalTimeActual = employeeTimes[0];
            
            lineDoc.setValue( "EstimatedWorkingTimeTotal[h]", workingHoursSumEmployee );
            lineDoc.setValue( "ActualWorkingTimeTotal[h]", totalTimeActual );

            // Each difference is actual minus estimate. An estimate of 160 with 172 recorded gives
            // +12, and recording less gives a negative value.
            double difference = totalTimeActual - workingHoursSumEmployee;
            lineDoc.setValue( "DifferenceWorkingTimeTotal[h]", difference );
            
            lineDoc.setValue( "EstimatedWorkingTimeProject[h]", projectTimeTotal );        
            lineDoc.setValue( "ActualWorkingTimeProject[h]", projectTimeActual );        
            difference = projectTimeActual - projectTimeTotal;
            lineDoc.setValue( "DifferenceWorkingTimeProject[h]", difference );
            
            // Capacity is project hours over the employee estimate, so 120 over 160 gives 75 in
            // percent mode and 0.75 otherwise. An estimate of zero writes the text N/A instead of
            // dividing.
            if ( workingHoursSumEmployee != 0 ) {
                if ( showPercentageValues ) {
                    lineDoc.setValue( "Capacity", projectTimeActual / workingHoursSumEmployee * 100 );
                }
                else {
                    lineDoc.setValue( "Capacity", projectTimeActual / workingHoursSumEmployee );
                }
            } else {
               lineDoc.setValue( "Capacity", "N/A" );
            }
    }



    
    
    
    @Override
    public void registerChart() {
        // Registers this class under the EmployeeChart group with the name
        // PerformReportDeltaChart.
        ChartRegistry.registerChart( "EmployeeChart", "PerformReportDeltaChart",  getClass() );
    }

    public byte getType() {
        return 2;    
    }

    public String getTemplateName() {
        return chartDocumentType;
    }
    
    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];

        // This returns the template registered by createTemplate, or null when none has been
        // registered.
        samples[0] = application.getTemplate( "DeltaChart" );
        
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return true;
    }

}
