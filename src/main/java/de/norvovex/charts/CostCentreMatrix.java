/*
 * Builds a cost-centre matrix chart that totals tracked working time from employee cost centres to
 * project cost centres. evaluate loads the projects, employees, jobs and time trackings selected
 * by the chart parameters. classifyTimeTrackings then groups each time tracking's time by the
 * employee's and the project's cost centre, resolving job, employee and project through per-job
 * caches held in the instance's hashtables. evaluate writes one spreadsheet row per sorted
 * cost-centre pair plus a total row per employee cost centre, and format renders the sheet. When
 * the CalculateInternalPrices customization flag is set, extra columns come from
 * costCenterCompleteMap, so evaluate must read the flag before addColumns runs.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Job;
import de.norvovex.project.Job_PricingInformationInternal;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * All state lives in instance fields filled during evaluate; the caches and maps are not cleared
 * there, so they carry over if evaluate runs again on the same instance.
 */
public class CostCentreMatrix extends AbstractProjectileChart {



    private Hashtable colNum = new Hashtable();
    /**
     * Caches the job document per value of the time tracking's Job field, filled by getJob.
     */
    protected Hashtable jobForTimeTracking;
    /**
     * Caches the employee document per time tracking Job value; getEmployee stores only employees
     * it found, so a missing employee is looked up again on every call.
     */
    protected Hashtable employeeForTimeTracking;
    /**
     * Caches the project document per time tracking Job value, filled by getProject once a project
     * loads.
     */
    protected Hashtable projectForJob;
    /**
     * Cost centre found for a job's employee, keyed by the job's own Job value; together with
     * employeesWithoutCostCenterHT it keeps classifyTimeTrackings from scanning the same job
     * twice.
     */
    protected Hashtable employeeCostCenterHT;
    /**
     * Cost centre found for a job's project, keyed like employeeCostCenterHT and paired with
     * projectsWithoutCostCenterHT.
     */
    protected Hashtable projectCostCenterHT;

    /**
     * Keyed by a (employee cost centre, project cost centre) compound; each value is a four-entry
     * array of employee name, project name, hourly price text and internal cost.
     */
    protected TreeMap costCenterCompleteMap = new TreeMap();

    /**
     * Taken from the Start and End parameters in evaluate and used by getInternalPrice to limit
     * costs and pricing elements.
     */
    protected DateTime begin;
    protected DateTime end;

    /**
     * Switches addColumns, classifyTimeTrackings and the row output between the three-column and
     * the seven-column layout.
     */
    protected boolean calculateInternalPrices = false;

    /**
     * Job keys already known to lack an employee or project cost centre; only key presence is
     * checked, and the stored marker is never read.
     */
    protected Hashtable employeesWithoutCostCenterHT;
    protected Hashtable projectsWithoutCostCenterHT;

    /**
     * Leaves the lookup tables null; only the Application constructor creates them, and
     * classifyTimeTrackings and the get methods depend on them.
     */
    public CostCentreMatrix() {}


    /**
     * Creates every lookup table the classification and lookup methods read and write.
     */
    public CostCentreMatrix(Application application) {
        super(application, "CostCentreMatrix");

        jobForTimeTracking = new Hashtable();
        employeeForTimeTracking = new Hashtable();
        projectForJob = new Hashtable();
        employeeCostCenterHT = new Hashtable();
        projectCostCenterHT = new Hashtable();
        employeesWithoutCostCenterHT = new Hashtable();
        projectsWithoutCostCenterHT = new Hashtable();

    }


    /**
     * Defines the default worksheet's columns in display order, with x counting from 0: seven
     * columns when internal prices are calculated, three otherwise. setFieldValue later addresses
     * them by name.
     */
    protected void addColumns () {

        int x = 0;

        if ( calculateInternalPrices ) {
            addColumn( "default", x++, "Employee",          new TemplateBasedValueFormat() );
            addColumn( "default", x++, "CostCenterEmployee",new TemplateBasedValueFormat() );
            addColumn( "default", x++, "EmployeeSalary",    new TemplateBasedValueFormat() );
            addColumn( "default", x++, "Project",           new TemplateBasedValueFormat() );
            addColumn( "default", x++, "CostCenterProject", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "Hours1",            new DoubleFormat() );
            addColumn( "default", x++, "Amount",            new DoubleFormat() );
        } else {
            addColumn( "default", x++, "CostCenterEmployee",new TemplateBasedValueFormat() );
            addColumn( "default", x++, "CostCenterProject", new TemplateBasedValueFormat() );
            addColumn( "default", x++, "Amount",            new DoubleFormat() );
        }

    }



    /**
     * Reads the flag, builds the data sets, classifies the time trackings and writes the sorted
     * matrix rows; it always returns true.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        // The flag is only overwritten when the customization holds it, so a missing entry keeps
        // the current value, false on a new instance.
        Document config = projectile.getCustomization("Projectile");
        if ( config != null && config.hasValue("CalculateInternalPrices" ) )
            calculateInternalPrices = config.booleanValue( "CalculateInternalPrices" );

        // Must come after reading the flag, because the column set depends on it.
        addColumns();

        SpreadSheet s = spreadSheet;

        begin = parameters.dateValue( "Start" );
        end = parameters.dateValue( "End" );

        // Projects are narrowed to their top projects and then expanded with their sub-projects,
        // so time on sub-projects is counted; a null result is passed on to getJobs unchanged.
        CollectionDocument projects = CostCenterChart.getProjects( application, parameters, false );
        if ( projects != null )
            projects = projectile.getTopProjects( projects );
        if ( projects != null )
            projects = projectile.addSubProjects( projects );

        CollectionDocument units = CostCenterChart.getUnits( application, parameters );
        CollectionDocument employees = CostCenterChart.getEmployees( application, parameters, units, true );

        CollectionDocument jobs = CostCenterChart.getJobs( application, parameters, projects, employees );

        CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings( application, parameters, jobs );

        generateColumnHeaders();

        // Maps each employee cost centre to a Hashtable from project cost centre to a Value
        // holding the summed time.
        Hashtable sourceCostCenters = new Hashtable();
        classifyTimeTrackings( timeTrackings, sourceCostCenters );

        // Hashtable keys come in no fixed order, so they are copied into a Collection and sorted
        // to give a stable row order.
        Collection sourceCostCentersSorted = new Collection( application );
        Enumeration costCenters = sourceCostCenters.keys();
        while ( costCenters.hasMoreElements() ) {
            String costCenter = (String) costCenters.nextElement();
            sourceCostCentersSorted.add( new Value( costCenter ) );
        }
        sourceCostCentersSorted.sort( new Sorting( application ) );

        // Row 0 is left free; format styles row 0 apart from the body rows.
        int row = 1;

        for ( int i = 0; i < sourceCostCentersSorted.size(); i++ ) {

        String sourceCostCenter = sourceCostCentersSorted.get( i ).stringValue();

            Hashtable targetCostCenters = (Hashtable) sourceCostCenters.get( sourceCostCenter );

            Collection targetCostCentersSorted = new Collection( application );
            costCenters = targetCostCenters.keys();
            while ( costCenters.hasMoreElements() ) {
                String costCenter = (String) costCenters.nextElement();
                targetCostCentersSorted.add( new Value( costCenter ) );
            }
            targetCostCentersSorted.sort( new Sorting( application ) );


            // sum adds the time across this source's targets; sumAmounts adds the stored internal
            // costs and is used only in internal price mode.
            double sum = 0.0;
            double sumAmounts = 0.0;

            for ( int j = 0; j < targetCostCentersSorted.size(); j++ ) {

                String targetCostCenter = targetCostCentersSorted.get( j ).stringValue();

                Value amount =  (Value) targetCostCenters.get( targetCostCenter );


                // The employee, project, salary and amount shown come from the first time tracking
                // recorded for this cost-centre pair, while Hours1 is the summed time of the whole
                // pair.
                if(calculateInternalPrices){
                    SimpleCompoundComparable costCenterKey = new SimpleCompoundComparable( sourceCostCenter, targetCostCenter );

                    Value[] array = (Value[]) costCenterCompleteMap.get( costCenterKey );

                    sum += amount.doubleValue();

                    sumAmounts += array[3].doubleValue();

                    setFieldValue( "Employee", row, array[0].stringValue() );
                    setFieldValue( "CostCenterEmployee", row, sourceCostCenter );
                    setFieldValue( "EmployeeSalary", row, array[2].stringValue() );
                    setFieldValue( "Project", row, array[1].stringValue() );
                    setFieldValue( "CostCenterProject", row, targetCostCenter );
                    setFieldValue( "Hours1", row, amount.doubleValue() );
                    setFieldValue( "Amount", row, array[3].doubleValue() );

                    row++;

                }else{

                    sum += amount.doubleValue();

                    setFieldValue( "CostCenterEmployee", row, sourceCostCenter );
                    setFieldValue( "CostCenterProject", row, targetCostCenter );
                    setFieldValue( "Amount", row, amount.doubleValue() );

                    row++;
                }



            }


            // Example: employee cost centre A with 2 and 3 on project centre X and 1 on Y gives
            // rows A/X 5 and A/Y 1, then a total row of 6.
            setFieldValue( "CostCenterEmployee", row, application.getCaption( "Chart", "Total" ) );

            if(calculateInternalPrices){
                setFieldValue( "Hours1", row, sum);
                setFieldValue( "Amount", row, sumAmounts);
            }else{
                setFieldValue( "Amount", row, sum );
            }

            // Incremented twice so an empty row separates each cost-centre block.
            row++;
            row++;


        }


        return true;
    }



    /**
     * Fills sourceCostCenters with summed time per employee and project cost centre and, in
     * internal price mode, records one detail array per pair in costCenterCompleteMap.
     */
    protected void classifyTimeTrackings( CollectionDocument timeTrackings, Hashtable sourceCostCenters ) {

        //Loop TimeTrackings
        for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {

            // Each entry is a document link; a time tracking that cannot be read is reported
            // through handleException and skipped.
            Value ttValue = timeTrackings.getCollection().get( ttIndex );

            Document timeTracking = null;
            try {
                timeTracking = application.getDocument( ttValue.documentLinkValue() );
            } catch (AccessException ex) {
                application.handleException( ex );
            } catch (DataNotFoundException ex) {
                application.handleException( ex );
            }

            if ( timeTracking != null ) {

                Document employee = null;
                Document job = null;
                Document project = null;

                String employeeCostCenter = null;
                String projectCostCenter = null;

                job = getJob( timeTracking );


                if ( job != null ) {

                    // The cost-centre caches are keyed by the job's Job value, while the document
                    // caches use the time tracking's Job value.
                    String jobKey = job.stringValue( "Job" );

                    // A job is in one of three states: cost centre cached, known to have none, or
                    // not yet scanned; only the last state loads the project.
                    if ( !projectCostCenterHT.containsKey( jobKey ) ) {
                        //no project cost center in hashtable
                        if ( !projectsWithoutCostCenterHT.containsKey( jobKey ) ) {
                            //job not yet known to have no project cost center, so scan it
                            project = getProject( timeTracking );
                            if ( project != null )
                                if ( !project.getValue( "CostCenter" ).isNull() ) {
                                    projectCostCenter = project.stringValue( "CostCenter" );
                                    projectCostCenterHT.put( jobKey, projectCostCenter );
                                } else {
                                    // Marks the job so that later time trackings on it skip the
                                    // project lookup and keep a null cost centre.
                                    projectsWithoutCostCenterHT.put( jobKey, "v" );
                                    //holds this project job plus the information that the project holds no cost center information
                                } else
                                    projectsWithoutCostCenterHT.put( jobKey, "v" );
                            //no project has been found for that specific job

                        }
                    } else
                        projectCostCenter = (String) projectCostCenterHT.get( jobKey );

                    // Same three-state lookup for the employee; a missing employee and an employee
                    // without a cost centre both mark the job as without one.
                    if ( !employeeCostCenterHT.containsKey( jobKey ) ) {
                        //no employee cost center in ht
                        if ( !employeesWithoutCostCenterHT.containsKey( jobKey ) ) {
                            //job not yet known to have no employee cost center, so scan it
                            employee = getEmployee( timeTracking );
                            if ( employee != null && !employee.getValue( "CostCenter" ).isNull() ) {
                                employeeCostCenter = employee.stringValue( "CostCenter" );
                                employeeCostCenterHT.put( jobKey, employeeCostCenter );
                            } else
                                employeesWithoutCostCenterHT.put( jobKey, "v" );
                        }
                    } else
                        employeeCostCenter = (String) employeeCostCenterHT.get( jobKey );

                    double time = getTime( timeTracking );

                    // Time only counts when both cost centres are known and the time is positive;
                    // zero or negative entries and jobs marked as without a cost centre drop out.
                    if ( employeeCostCenter != null && projectCostCenter != null && time > 0 ) {

                        Hashtable targetCostCenter = (Hashtable) sourceCostCenters.get( employeeCostCenter );
                        if ( targetCostCenter == null ) {
                            targetCostCenter = new Hashtable();
                            sourceCostCenters.put( employeeCostCenter, targetCostCenter );
                        }

                        Value sum = (Value) targetCostCenter.get( projectCostCenter );
                        if ( sum == null ) {
                            sum = new Value( 0.0 );
                            targetCostCenter.put( projectCostCenter, sum );
                        }

                        // The Value is updated in place, so the hashtable entry accumulates
                        // without being put again.
                        sum.setValue( sum.doubleValue() + time );

                    }


                }

                // Runs for every readable time tracking, apart from the job branch above, and uses
                // "v" as the key part for a missing cost centre.
                if(calculateInternalPrices) {

                    String currentCostCenter = "";
                    String currentProjectCostCenter = "";
                    Document employeeDoc = null;
                    Document projectDoc = null;
                    Document jobDoc = null;

                    employeeDoc = getEmployee( timeTracking );
                    projectDoc = getProject( timeTracking );
                    jobDoc = getJob( timeTracking );

                    if ( employeeDoc != null && projectDoc != null ) {


                        DocumentLink employeeLink = new DocumentLink( employeeDoc );
                        String employeeName = application.getCaption( employeeLink, false );

                        DocumentLink projectLink = new DocumentLink( projectDoc );
                        String projectName = application.getCaption( projectLink, false );


                        if ( !employeeDoc.getValue( "CostCenter" ).isNull() )
                            currentCostCenter = employeeDoc.stringValue( "CostCenter" );
                        else
                            currentCostCenter = "v";

                        if ( !projectDoc.getValue( "CostCenter" ).isNull() )
                            currentProjectCostCenter = projectDoc.stringValue( "CostCenter" );
                        else
                            currentProjectCostCenter = "v";


                        SimpleCompoundComparable costCenterKey = new SimpleCompoundComparable( currentCostCenter, currentProjectCostCenter );

                        Value[] array = new Value[ 4 ];

                        array[ 0 ] = new Value( employeeName );
                        array[ 1 ] = new Value( projectName );
                        // Entry 0 of getInternalPrice is the hourly price text and entry 1 the
                        // internal cost for the chart period.
                        array[ 2 ] = new Value( getInternalPrice( job, begin, end )[ 0 ] );
                        array[ 3 ] = new Value( getInternalPrice( job, begin, end )[ 1 ] );


                        // Only the first array per cost-centre pair is kept; later time trackings
                        // for the same pair leave it unchanged.
                        if ( !costCenterCompleteMap.containsKey( costCenterKey ) ) {
                            costCenterCompleteMap.put( costCenterKey, array );
                        }

                    }
                }

            }
        }


    }



    /**
     * Renders the default worksheet with a title, a bordered table and the default parameter
     * information, in that order.
     */
    public void format( DocumentWriter output ) {


        spreadSheet.selectWorksheet( "default" );

        Text title = new Text( getTitle() );
        format( title, (byte) 3 );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        spreadSheet.setWorksheetProperty( "BORDER", "1" );

        // Column 0 and row 0 get their own format styles, set apart from the body cells.
        format( spreadSheet.selectColumn( 0 ), (byte) 2 );
        format( spreadSheet.selectRow( 0 ), (byte) 1 );

        output.add( spreadSheet );
        output.add( new DocumentWriter.Space() );

        ChartUtils.addDefaultParameterInfo( this, output );

    }


    /**
     * Returns the employee linked from the time tracking's job, cached by the time tracking's Job
     * value, or null when the job or its Employee link is missing or the load fails.
     */
    protected Document getEmployee( Document timeTracking ) {

        Document employee = null;

        String jobKey = timeTracking.stringValue( "Job" );

        if ( jobKey != null && employeeForTimeTracking.containsKey( jobKey ) ) {
            employee = (Document) employeeForTimeTracking.get( jobKey );

        } else {

            Value temp = null;
            TimeTracking ttUtil = new TimeTracking( timeTracking );

            Document job = null;
            job = ttUtil.getJob();
            if ( job != null )
                temp = job.getValue( "Employee" );

            // The employee is loaded only when the job has a non-null Employee link; read errors
            // are reported and leave the result null.
            if ( temp != null && !temp.isNull() ) {
                try {
                    employee = application.getDocument( temp.documentLinkValue() );
                } catch (AccessException ex) {
                    application.handleException( ex );
                } catch (DataNotFoundException ex) {
                    application.handleException( ex );
                }
                if ( employee != null )
                    employeeForTimeTracking.put( jobKey, employee );
            }
        }


        return employee;

    }



    /**
     * Returns the job of a time tracking, cached by its Job value; when the Job value is null
     * nothing is cached, and TimeTracking resolves the job on every call.
     */
    protected Document getJob( Document timeTracking ) {

        Document job = null;
        String jobKey = null;

        if ( !timeTracking.getValue( "Job" ).isNull() )
            jobKey = timeTracking.stringValue( "Job" );

        if ( jobKey != null && jobForTimeTracking.containsKey( jobKey ) ) {
            job = (Document) jobForTimeTracking.get( jobKey );

        } else {

            Value temp = null;
            TimeTracking ttUtil = new TimeTracking( timeTracking );
            job = ttUtil.getJob();

            if ( job != null && jobKey != null )
                jobForTimeTracking.put( jobKey, job );
        }


        return job;

    }




    /**
     * Returns the project linked from the time tracking's job, cached by the time tracking's Job
     * value; it resolves the job through getJob, so that cache fills as well.
     */
    protected Document getProject( Document timeTracking ) {

        String jobKey = null;
        if ( !timeTracking.getValue( "Job" ).isNull() )
            jobKey = timeTracking.stringValue( "Job" );

        Document project = null;
        if ( jobKey != null && projectForJob.containsKey( jobKey ) )
            project = (Document) projectForJob.get( jobKey );
        else {


            Document job = getJob( timeTracking );
            if ( job == null ) {
                // A time tracking without a job is reported as a NullPointerException through
                // handleException rather than thrown, and yields null.
                application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
                return null;
            }
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            // Jobs without a Project link return null without caching, so they are looked up again
            // next time.
            if ( projectLink == null )
                return null;

            // Any exception while loading is reported, leaving the project null and uncached.
            try {
                project = application.getDocument( projectLink );
            } catch ( Exception ex ) {
                application.handleException( ex );
            }


            if ( project != null && jobKey != null )
                projectForJob.put( jobKey, project );
        }


        return project;

    }



    /**
     * Reads the Time field as a double; classifyTimeTrackings adds it into the matrix only when it
     * is positive.
     */
    protected double getTime( Document timeTracking ) {

        Value temp = timeTracking.getValue( "Time" );

        return temp.doubleValue();

    }


    /**
     * Returns a two-entry array: the internal hourly prices of the job's partial pricing elements
     * as text, and the internal work cost between begin and end.
     */
    protected Value[] getInternalPrice( Document job, DateTime begin, DateTime end )
    {
        Job jobUtil = new Job( job );

        Value[] array = new Value[ 2 ];

        try {
            ItemString hourlyPricesInternalPartial = new ItemString( "; " );
            ItemString costsInternalPartial = new ItemString( "; " );

            Job_PricingInformationInternal pricingInformationInternal = jobUtil.getPricingInformationInternal( projectile.getRecalculateCache() );
            // Internal work cost limited to begin and end; a null begin or end is passed on as it
            // is.
            double costInternal = pricingInformationInternal.getWorkCostPartial( begin, end, null, projectile.getRecalculateCache() );

            for ( int j = 0; j < pricingInformationInternal.getPricingElementsPartialCount(); j++ ) {

                Job_PricingInformationInternal.PricingElement element = pricingInformationInternal.getPricingElementPartial( j );

                // With both dates set, only pricing elements whose own period overlaps the chart
                // period add a price; otherwise every partial element does.
                if ( begin != null && end != null ) {

                    TimePeriod elementPeriod = new TimePeriod( element.getBeginDate(), element.getEndDate() );
                    TimePeriod chartPeriod = new TimePeriod( begin, end );
                    if ( elementPeriod.overlaps( chartPeriod ) ) {

                        Value hourlyPrice = element.getHourlyPrice();
                        // A null price still adds an empty entry, so there is one slot per element
                        // used; for example, prices 45.5 and null give the entries 45.50 and an
                        // empty one.
                        if ( !hourlyPrice.isNull() )
                            hourlyPricesInternalPartial.add( StringUtils.printPrecision( hourlyPrice.doubleValue(), 2 ) );
                        else
                            hourlyPricesInternalPartial.add( "" );
                    }

                } else {
                    Value hourlyPrice = element.getHourlyPrice();
                    if ( !hourlyPrice.isNull() )
                        hourlyPricesInternalPartial.add( StringUtils.printPrecision( hourlyPrice.doubleValue(), 2 ) );
                    else
                        hourlyPricesInternalPartial.add( "" );
                }
            }

            array[ 0 ] = new Value( hourlyPricesInternalPartial.toString() );
            array[ 1 ] = new Value( costInternal );

        } catch ( DatastoreException ex ) {
            // On a datastore error both array entries stay null, and the caller wraps them in new
            // Value objects.
            application.handleException( ex );
        }

        return array;

    }


    /**
     * Registers this class in the CostCenterChart group under the name CostCentre_Matrix.
     */
    public void registerChart() {

        ChartRegistry.registerChart( "CostCenterChart", "CostCentre_Matrix", getClass() );

    }



}
