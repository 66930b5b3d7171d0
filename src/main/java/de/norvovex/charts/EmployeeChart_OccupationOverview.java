/*
 * Builds a flat spreadsheet of time-tracking periods, one row per period, ordered by date and then
 * by job, customer and occupation. evaluate sorts the input links by type. Customer and Occupation
 * links become filters. Job, Employee or Project links, checked in that order, choose which
 * TimeTracking documents are bulk-loaded within the optional Start/End range. addTimeTracking
 * splits each document into dependent periods and gives each period a customer and an occupation,
 * falling back to the job's project customer and the job's occupation. It then files every
 * accepted period into four nested tables, which evaluate must reset first. createDateTimeSheet
 * writes rows from the date table and ends with a total row.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.util.DurationFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class EmployeeChart_OccupationOverview extends AbstractProjectileChart {

    /**
     * Nested map customer link -> job link -> occupation link -> Vector of DependentTimePeriod,
     * filled by addToCustomerTable.
     */
    protected Hashtable customerTable;
    /**
     * Nested map occupation link -> job link -> customer link -> Vector of periods, filled by
     * addToOccupationTable.
     */
    protected Hashtable occupationTable;
    /**
     * Nested map job link -> customer link -> occupation link -> Vector of periods, filled by
     * addToJobTable.
     */
    protected Hashtable jobTable;
    /**
     * Map from the tracking date in epoch milliseconds (Long) -> job -> customer -> occupation ->
     * periods; a TreeMap so createDateTimeSheet visits dates in ascending order.
     */
    protected TreeMap dateTable;
    /**
     * Cache from job key string to the loaded Job document, so records sharing a job load it once
     * per evaluate run.
     */
    protected Hashtable jobsByName;

    /**
     * Occupation filter taken from the input's Occupation links; while null,
     * checkCustomerAndOccupation accepts every occupation.
     */
    protected Collection occupations;
    /**
     * Customer filter taken from the input's Customer links; while null, every customer is
     * accepted.
     */
    protected Collection customers;

    public EmployeeChart_OccupationOverview() {
    }

    /**
     * Splits one TimeTracking document into its dependent periods and files each accepted period
     * into all four tables. Every period gets the same job link and the document's own Date.
     */
    protected void addTimeTracking( Document timeTracking ) {
        TimeTracking util = new TimeTracking( timeTracking );
        String jobName = timeTracking.stringValue( "Job" );
        DateTime date = timeTracking.dateTimeValue( "Date" );
        Document job = getJob( jobName );
        // getJob returns null when the job can't be loaded or access is denied, so the whole
        // record is skipped.
        if( job == null ) return;
        DocumentLink jobLink = new DocumentLink( job );

        DocumentLink occupation = job.documentLinkValue( "Occupation" );
        // Looked up once per record and used only as the fallback for periods that name no
        // customer of their own.
        DocumentLink customer = getCustomerFor( job );

        for( int i = 0; i < util.getPeriodCount(); i++ ) {
            DependentTimePeriod period = util.getDependentPeriod( i );
            DocumentLink localCustomer = period.getCustomer();
            DocumentLink localOccupation = period.getOccupation();
            // A period's own customer or occupation wins over the one derived from the job.
            if( localCustomer == null ) localCustomer = customer;
            if( localOccupation == null ) localOccupation = occupation;

            // Replacing null with NULL_LINK keeps Hashtable keys non-null, since Hashtable rejects
            // null keys. It also gives the filter a concrete value to test.
            if( localCustomer == null ) localCustomer = DocumentLink.NULL_LINK;
            if( localOccupation == null ) localOccupation = DocumentLink.NULL_LINK;

            // A period is stored in all four tables or in none, so the tables always hold the same
            // set of periods.
            if( checkCustomerAndOccupation( localCustomer, localOccupation ) ) {
                addToCustomerTable( localCustomer, jobLink, localOccupation, period );
                addToOccupationTable( localOccupation, jobLink, localCustomer, period );
                addToJobTable( jobLink, localCustomer, localOccupation, period );
                addToDateTable( date, jobLink, localCustomer, localOccupation, period );
            }
        }
    }

    /**
     * Creates missing inner maps on demand and appends the period. Nothing is deduplicated: filing
     * the same period twice yields two entries. The locals jobTable and occupationTable here are
     * inner maps, not the fields of the same name.
     */
    protected void addToCustomerTable( DocumentLink customer, DocumentLink job, DocumentLink occupation,
                                       DependentTimePeriod period ) {
        Hashtable jobTable = (Hashtable) customerTable.get( customer );
        if( jobTable == null ) {
            jobTable = new Hashtable();
            customerTable.put( customer, jobTable );
        }

        Hashtable occupationTable = (Hashtable) jobTable.get( job );
        if( occupationTable == null ) {
            occupationTable = new Hashtable();
            jobTable.put( job, occupationTable );
        }

        Vector periods = (Vector) occupationTable.get( occupation );
        if( periods == null ) {
            periods = new Vector();
            occupationTable.put( occupation, periods );
        }

        periods.addElement( period );

    }

    /**
     * Same lazy creation as addToCustomerTable, but nested occupation -> job -> customer; the
     * local customerTable shadows the field.
     */
    protected void addToOccupationTable( DocumentLink occupation, DocumentLink job, DocumentLink customer,
                                         DependentTimePeriod period ) {
        Hashtable jobTable = (Hashtable) occupationTable.get( occupation );
        if( jobTable == null ) {
            jobTable = new Hashtable();
            occupationTable.put( occupation, jobTable );
        }

        Hashtable customerTable = (Hashtable) jobTable.get( job );
        if( customerTable == null ) {
            customerTable = new Hashtable();
            jobTable.put( job, customerTable );
        }

        Vector periods = (Vector) customerTable.get( customer );
        if( periods == null ) {
            periods = new Vector();
            customerTable.put( customer, periods );
        }

        periods.addElement( period );
    }

    /**
     * Same lazy creation, nested job -> customer -> occupation; the locals shadow the fields of
     * the same names.
     */
    protected void addToJobTable( DocumentLink job, DocumentLink customer, DocumentLink occupation,
                                  DependentTimePeriod period ) {
        Hashtable customerTable = (Hashtable) jobTable.get( job );
        if( customerTable == null ) {
            customerTable = new Hashtable();
            jobTable.put( job, customerTable );
        }

        Hashtable occupationTable = (Hashtable) customerTable.get( customer );
        if( occupationTable == null ) {
            occupationTable = new Hashtable();
            customerTable.put( customer, occupationTable );
        }

        Vector periods = (Vector) occupationTable.get( occupation );
        if( periods == null ) {
            periods = new Vector();
            occupationTable.put( occupation, periods );
        }

        periods.addElement( period );
    }

    /**
     * Keys the outer level by date.getTime().getTime(), the exact millisecond instant. Two Dates
     * on the same day with different times of day therefore form separate groups. A fresh Long is
     * equal by value, so lookups still find existing entries.
     */
    protected void addToDateTable( DateTime date, DocumentLink job, DocumentLink customer, DocumentLink occupation,
                                   DependentTimePeriod period ) {
        // The same millisecond value is computed again for the put below; both must stay identical
        // or entries would split.
        Hashtable jobTable = (Hashtable) dateTable.get( new Long( date.getTime().getTime() ) );
        if( jobTable == null ) {
            jobTable = new Hashtable();
            dateTable.put( new Long( date.getTime().getTime() ), jobTable );
        }

        Hashtable customerTable = (Hashtable) jobTable.get( job );
        if( customerTable == null ) {
            customerTable = new Hashtable();
            jobTable.put( job, customerTable );
        }

        Hashtable occupationTable = (Hashtable) customerTable.get( customer );
        if( occupationTable == null ) {
            occupationTable = new Hashtable();
            customerTable.put( customer, occupationTable );
        }

        Vector periods = (Vector) occupationTable.get( occupation );
        if( periods == null ) {
            periods = new Vector();
            occupationTable.put( occupation, periods );
        }

        periods.addElement( period );
    }

    /**
     * Walks dates in ascending order. Within each date it sorts job, customer and occupation links
     * using Collection.sort, then writes one row per stored period, starting at row 1. The Time of
     * every written row is added to a total, which goes on the row after the last period.
     */
    protected void createDateTimeSheet( SpreadSheet sheet ) {
        Iterator dates = dateTable.keySet().iterator();
        int row = 1;
        double totalTime = 0;
        while( dates.hasNext() ) {
            Long dateLong = (Long) dates.next();
            DateTime date = new DateTime( dateLong.longValue() );

            Hashtable jobTable = (Hashtable) dateTable.get( dateLong );
            Enumeration jobs = jobTable.keys();
            // Hashtable keys come out in no defined order, so each level is copied into a
            // Collection and sorted to make the row order stable.
            Collection jobsSorted = new Collection( application );
            while( jobs.hasMoreElements() ) {
                DocumentLink job = (DocumentLink) jobs.nextElement();
                jobsSorted.add( new Value( job ) );
            }
            jobsSorted.sort();
            for( int i = 0; i < jobsSorted.size(); i++ ) {
                DocumentLink jobLink = jobsSorted.get( i ).documentLinkValue();
                Document job = jobLink.getDocument();

                Hashtable customerMap = (Hashtable) jobTable.get( jobLink );
                Enumeration customers = customerMap.keys();
                Collection customersSorted = new Collection( application );
                while( customers.hasMoreElements() ) {
                    DocumentLink customer = (DocumentLink) customers.nextElement();
                    customersSorted.add( new Value( customer ) );
                }
                customersSorted.sort();
                for( int j = 0; j < customersSorted.size(); j++ ) {
                    DocumentLink customerLink = customersSorted.get( j ).documentLinkValue();

                    Hashtable occupationMap = (Hashtable) customerMap.get( customerLink );
                    Enumeration occupations = occupationMap.keys();
                    Collection occupationsSorted = new Collection( application );
                    while( occupations.hasMoreElements() ) {
                        DocumentLink occupation = (DocumentLink) occupations.nextElement();
                        occupationsSorted.add( new Value( occupation ) );
                    }
                    occupationsSorted.sort();
                    for( int k = 0; k < occupationsSorted.size(); k++ ) {
                        DocumentLink occupationLink = occupationsSorted.get( k ).documentLinkValue();

                        Vector periods = (Vector) occupationMap.get( occupationLink );
                        // Periods under the same date, job, customer and occupation keep the order
                        // in which addTimeTracking appended them.
                        for( int p = 0; p < periods.size(); p++ ) {
                            DependentTimePeriod period = (DependentTimePeriod) periods.elementAt( p );

                            setFieldValue( "Date", row, date.getDateString() );
                            // Project and Employee are read from the job document, not from the
                            // period.
                            setFieldValue( "Project", row, application.getCaption( job.documentLinkValue( "Project" ),
                                    false ) );
                            setFieldValue( "Job", row, job.getDisplayName( false ) );
                            setFieldValue( "Customer", row, application.getCaption( customerLink, false ) );
                            setFieldValue( "Occupation", row, application.getCaption( occupationLink, false ) );
                            setFieldValue( "Time", row, period.getHours() );
                            setFieldValue( "AssessableTime", row, period.getAssessableTime() );
                            // Hours-only periods leave the TimePeriod cell empty.
                            if( !period.isHoursOnly() ) {
                                setFieldValue( "TimePeriod", row, period.toString() );
                            }
                            setFieldValue( "Employee", row, application.getCaption( job.documentLinkValue("Employee"),
                                    false ) );
                            setFieldValue( "Note", row, period.getNote() );
                            row++;
                            // Only Time is totalled; AssessableTime has no total.
                            totalTime += period.getHours();
                        }
                    }
                }
            }
        }

        // The total row reuses the Date column for its caption. With no periods at all it lands on
        // row 1 with a total of 0.
        setFieldValue( "Date", row, application.getCaption( "Chart", "Total" ) );
        setFieldValue( "Time", row, totalTime );
    }

    public EmployeeChart_OccupationOverview( Application application ) {
        super( application, "EmployeeChart_OccupationOverview" );
    }

    /**
     * Column order here sets the sheet layout. Time and AssessableTime use DurationFormat; the
     * other columns use TemplateBasedValueFormat.
     */
    protected void addColumns() {
        int x = 0;

        x = 0;
        addColumn( "default", x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Job", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Customer", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Occupation", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Time", new DurationFormat( application ) );
        addColumn( "default", x++, "AssessableTime", new DurationFormat( application ) );
        addColumn( "default", x++, "TimePeriod", new TemplateBasedValueFormat() );
        addColumn( "default", x++, "Note", new TemplateBasedValueFormat() );
    }

    /**
     * Order matters: columns are added before headers are generated, the filters are set before
     * any record is filed, and the tables are reset before the addTimeTracking loop. Always
     * returns true.
     */
    @Override
    public boolean evaluate( Document parameters, ChartResult result ) {
        addColumns();

        Collection inputData = parameters.collectionValue( "Inputdata" );

        // Groups the Inputdata links by their document type. For example, two Job links and one
        // Customer link give a "Job" entry holding 2 links and a "Customer" entry holding 1.
        Hashtable documents = new Hashtable();
        for( int i = 0; i < inputData.size(); i++ ) {
            DocumentLink link = inputData.get( i ).documentLinkValue();
            CollectionDocument typeCollection = (CollectionDocument) documents.get( link.getType() );
            if( typeCollection == null ) {
                typeCollection = new CollectionDocumentImpl( application, "" );
                documents.put( link.getType(), typeCollection );
            }
            typeCollection.addDocumentLink( link );
        }

        // If no Customer links are given, the customers field is not assigned here.
        CollectionDocument inputCustomers = (CollectionDocument) documents.get( "Customer" );
        if( inputCustomers != null ) {
            customers = inputCustomers.getCollection();
        }

        CollectionDocument inputOccupations = (CollectionDocument) documents.get( "Occupation" );
        if( inputOccupations != null ) {
            occupations = inputOccupations.getCollection();
        }

        SpreadSheet s = spreadSheet;
        generateColumnHeaders();

        DateTime begin = parameters.dateTimeValue( "Start" );
        DateTime end = parameters.dateTimeValue( "End" );

        Query q = new Query();
        q.setDocumentType( "TimeTracking" );
        // Loads without access control and with SQL_LoadAll. The Start/End bounds are inclusive,
        // and each one is applied only if present.
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        if( begin != null ) {
            q.add( "Date", ">=", new Value( begin ) );
        }
        if( end != null ) {
            q.add( "Date", "<=", new Value( end ) );
        }

        CollectionDocument tts = null;
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        CollectionDocument inputJobs = (CollectionDocument) documents.get( "Job" );
        CollectionDocument inputEmployees = (CollectionDocument) documents.get( "Employee" );

        // Job links take priority over Employee links, which take priority over Project links.
        // With none of these, every TimeTracking in the date range is loaded.
        if( inputJobs != null ) {
            Vector jobs = new Vector();
            for( int i = 0; i < inputJobs.getDocumentCount(); i++ ) {
                // The first key value of each job link is matched against the tracking's Job
                // field.
                jobs.addElement( inputJobs.getDocumentLink( i ).getKey( 0 ) );
            }
            tts = projectile.bulkLoad( q, projectile.getQueryPackagesString( "Job", "=", jobs ) );
        } else if( inputEmployees != null ) {
            // Each employee is loaded as a full document. A load that throws is passed to
            // handleException and skipped, so tmp holds only the employees that loaded.
            CollectionDocument tmp = new CollectionDocumentImpl( application, "" );
            for( int i = 0; i < inputEmployees.getDocumentCount(); i++ ) {
                try {
                    tmp.addDocument( application.getDocument( inputEmployees.getDocumentLink( i ) ) );
                } catch( Exception ex ) {
                    application.handleException( ex );
                }
            }
            inputEmployees = tmp;

            Vector employees = new Vector();
            for( int i = 0; i < inputEmployees.getDocumentCount(); i++ ) {
                employees.addElement( inputEmployees.getDocumentLink( i ) );
            }
            // Adds the Job = Job.Job condition alongside the Job.Employee packages built below.
            q.add( "Job", "=", "Job.Job" );
            tts = projectile.bulkLoad( q, projectile.getQueryPackages( "Job.Employee", "=", employees ) );
        } else {
            CollectionDocument inputProjects = (CollectionDocument) documents.get( "Project" );
            if( inputProjects != null ) {
                CollectionDocument tmp = new CollectionDocumentImpl( application, "" );
                for( int i = 0; i < inputProjects.getDocumentCount(); i++ ) {
                    try {
                        // Failed project loads are handled and skipped in the same way as
                        // employees.
                        tmp.addDocument( application.getDocument( inputProjects.getDocumentLink( i ) ) );
                    } catch( Exception ex ) {
                        application.handleException( ex );
                    }
                }
                inputProjects = tmp;
                // The loaded projects pass through getTopProjects and then addSubProjects, and the
                // resulting links become the Job.Project filter.
                inputProjects = projectile.getTopProjects( inputProjects );
                inputProjects = projectile.addSubProjects( inputProjects );

                Vector projects = new Vector();
                for( int i = 0; i < inputProjects.getDocumentCount(); i++ ) {
                    projects.addElement( inputProjects.getDocumentLink( i ) );
                }
                q.add( "Job", "=", "Job.Job" );
                tts = projectile.bulkLoad( q, projectile.getQueryPackages( "Job.Project", "=", projects ) );
            } else {
                // Unfiltered branch: only the date bounds restrict the query.
                tts = application.performQuery( q );
            }
        }

        // Fresh tables on every run, so a reused chart instance does not mix in periods from an
        // earlier evaluate.
        customerTable = new Hashtable();
        occupationTable = new Hashtable();
        jobTable = new Hashtable();
        dateTable = new TreeMap();
        jobsByName = new Hashtable();

        for( int i = 0; i < tts.getDocumentCount(); i++ ) {
            addTimeTracking( tts.getDocument( i ) );
        }

        createDateTimeSheet( s );

        return true;
    }

    public void format( DocumentWriter output ) {
        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );
        ChartUtils.addWorksheet( this, output, null, "default" );
        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Returns the cached job, or loads it by key from the "Default" Job store. On
     * DatastoreException the error is handled; on AccessException it is ignored. In both cases
     * null is returned and nothing is cached, so a failing key is retried for each record that
     * names it.
     */
    protected Document getJob( String jobKey ) {
        Document job = (Document) jobsByName.get( jobKey );
        if( job == null ) {
            try {
                job = application.getDocument( new DocumentLink( ".", "Default", "Job", new Value( jobKey ) ) );
                jobsByName.put( jobKey, job );
            } catch( DatastoreException ex ) {
                application.handleException( ex );
            } catch( AccessException ex ) {
            }
        }
        return job;
    }

    /**
     * Reads the job's Project link, loads that project with access control turned off on the link,
     * and returns its Customer link. Returns null when there is no project or the load fails.
     */
    protected DocumentLink getCustomerFor( Document job ) {
        DocumentLink projectLink = job.documentLinkValue( "Project" );
        if( projectLink == null ) return null;

        try {
            projectLink.setAccessControl( false );
            Document project = application.getDocument( projectLink );
            return project.documentLinkValue( "Customer" );
        } catch( DatastoreException ex ) {
            application.handleException( ex );
        } catch( AccessException ex ) {
        }

        return null;
    }

    /**
     * A null filter accepts everything; both filters must pass. For example, with customers = [A],
     * a period whose customer became NULL_LINK is rejected. So with a customer filter, periods
     * that have no customer are dropped.
     */
    protected boolean checkCustomerAndOccupation( DocumentLink customer, DocumentLink occupation ) {
        if( customers != null && !customers.contains( new Value( customer ) ) ) return false;
        if( occupations != null && !occupations.contains( new Value( occupation ) ) ) return false;

        return true;
    }

    /**
     * Registers this class under the "EmployeeChart" group as "PerformOccupationOverview".
     */
    public void registerChart() {
        ChartRegistry.registerChart( "EmployeeChart", "PerformOccupationOverview", getClass() );
    }
}
