/*
 * Builds a spreadsheet chart that breaks hours down per unit, employee, project and occupation,
 * and shows each row's share of its unit's base hours as a percentage. evaluate takes projects,
 * jobs, units and employees from the filter result, or queries all of a type when the filter has
 * none. groupEmployees maps each employee display name to a unit key. evaluate then loads time
 * trackings in batches of job expressions, loads working times, and sorts both into nested
 * TreeMaps per unit. calculate walks those maps in key order and writes one block per unit in four
 * passes: productive occupations, unproductive occupations, absences and other working times. The
 * lookup caches, unitsMap, unitHours and totalTime are instance state shared by these steps, so
 * groupEmployees must run before both classify methods, and both must finish before calculate.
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

import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * State is filled by evaluate and read by calculate. The maps are created once per instance and
 * evaluate only adds to them, so totals and buckets carry over if evaluate runs twice on the same
 * object.
 */
public class ProjectControlling_Percentage_Unit
        extends AbstractProjectileChart {

    /**
     * Upper bound on job expressions per TimeTracking query, read from
     * Projectile.getMaxQueryExpressions. evaluate groups the jobs into packages of exactly this
     * size plus at most one smaller remainder.
     */
    protected int maxPackageSize;
    /**
     * Occupation links from the ProjectControlling customization; a time tracking whose occupation
     * is found here goes to the unproductive pass. It stays null when the customization or its
     * UnproductiveOccupations value is absent, and then every accepted tracking counts as
     * productive.
     */
    protected Collection unproductiveOccupations;
    /**
     * Cache of resolved jobs keyed by a time tracking's Job string value, so all trackings of one
     * job share one lookup; only non-null jobs are stored.
     */
    protected Hashtable jobForTimeTracking;
    /**
     * Cache of resolved occupations, keyed by the same Job string as the job cache; only non-null
     * occupations are stored.
     */
    protected Hashtable occupationForTimeTracking;
    /**
     * Cache of resolved employees, keyed by the Job string of the tracking; only non-null
     * employees are stored.
     */
    protected Hashtable employeeForTimeTracking;
    /**
     * Maps a Job string value to its project document; classifyTimeTracking drops any tracking
     * whose job has no entry here.
     */
    protected Hashtable projectLookUp;
    /**
     * Maps an employee display name to a unit key, set by groupEmployees. Because it is keyed by
     * display name, two employees with the same display name share one entry and one unit.
     */
    protected TreeMap unitMembersMap;
    protected Hashtable unitMembership;   // Hashtable with <unit key> => <vector of member names>
    /**
     * Base hours per unit as a Value: hours of every accepted time tracking plus working times
     * counted as absences. Other working times never add to it.
     */
    protected Hashtable unitHours;

    /**
     * Maps a unit key to an array of four TreeMaps: productive, unproductive, absences and other
     * working times. Each of those maps is itself keyed by the same unit key, so it holds at most
     * that one entry, and calculate's loop over it runs at most once per unit.
     */
    protected TreeMap unitsMap;
    /**
     * Sum of accepted time-tracking hours and of working-time durations counted as absences, over
     * all units; shown in the Total row.
     */
    protected double totalTime = 0;
    /**
     * Date bounds from the Start and End parameters; either may be null, and then that side of the
     * Date range is left open in the queries.
     */
    protected DateTime start = null;
    protected DateTime end = null;

    /**
     * Leaves every map and the configuration null; evaluate depends on the fields that the
     * Application constructor creates.
     */
    public ProjectControlling_Percentage_Unit() {
    }

    public ProjectControlling_Percentage_Unit( Application application ) {
        super( application, "ProjectControlling_Percentage_Unit" );

        Projectile projectile = (Projectile) application.getData(
                "Projectile" );
        // The customization document may be absent, and then unproductiveOccupations stays null.
        Document config = projectile.getCustomization( "ProjectControlling" );
        if( config != null ) {
            if( config.hasValue( "UnproductiveOccupations" ) ) {
                unproductiveOccupations = config.collectionValue(
                        "UnproductiveOccupations" );
            }
        }

        jobForTimeTracking = new Hashtable();
        occupationForTimeTracking = new Hashtable();
        employeeForTimeTracking = new Hashtable();
        projectLookUp = new Hashtable();
        unitMembersMap = new TreeMap();
        unitMembership = new Hashtable();
        unitHours = new Hashtable();

        unitsMap = new TreeMap();

        // The packaging loop in evaluate compares each package's size against this value.
        maxPackageSize = projectile.getMaxQueryExpressions();
    }

    /**
     * Writes the output in this order: the bold title, a spacer, the default worksheet and the
     * summary of the parameters.
     */
    public void format( DocumentWriter output ) {
        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );
        ChartUtils.addWorksheet( this, output, null, "default" );
        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Runs the whole pipeline and returns true. projectLookUp and unitMembersMap must be filled
     * before classifyTimeTracking reads them, columns must be added before generateColumnHeaders,
     * and calculate needs the filled unitsMap and unitHours. A document that fails to load is
     * passed to application.handleException and skipped, and the chart goes on without it.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        // The filter combines the project filter with the chart's XML configuration. getSourceData
        // returns a table of collections keyed by document type, and any type may be missing from
        // it.
        ChartInputDataFilter filter = new ChartInputDataFilter( application,
                new ProjectControlling_Percentage_Project_Filter( application ),
                application.fullname(
                "./config/charts/ProjectControlling_Percentage_Unit.xml" ) );

        spreadSheet.setWorksheetProperty( "BORDER", "1" );

        Hashtable data = filter.getSourceData( parameters );

        // Inputdata is read without a null check, so the parameters must carry this collection.
        Collection inputData = parameters.collectionValue( "Inputdata" );
        start = parameters.dateTimeValue( "Start" );
        end = parameters.dateTimeValue( "End" );

        // Groups the input links by document type into one collection per type. For example, two
        // Unit links and one Customer link give a Unit collection of two and a Customer collection
        // of one.
        Hashtable documents = new Hashtable();   // Hashtable<CollectionDocuments>
        for( int i = 0; i < inputData.size(); i++ ) {
            DocumentLink link = inputData.get( i ).documentLinkValue();
            CollectionDocument cdoc = (CollectionDocument) documents.get(
                    link.getType() );
            if( cdoc == null ) {
                cdoc = new CollectionDocumentImpl( application, "" );
                documents.put( link.getType(), cdoc );
            }
            cdoc.addDocumentLink( link );
        }

        // Each source type missing from the filter result falls back to a query over all documents
        // of that type.
        CollectionDocument projects = (CollectionDocument) data.get(
                "Project" );
        if( projects == null ) {
            Query q = new Query();
            q.setDocumentType( "Project" );
            projects = application.performQuery( q );
        }
        CollectionDocument jobs = (CollectionDocument) data.get(
                "Job" );
        if( jobs == null ) {
            Query q = new Query();
            q.setDocumentType( "Job" );
            jobs = application.performQuery( q );
        }

        // Built before time trackings are classified, since classifyTimeTracking reads projects
        // from this table.
        projectLookUp = getProjectsForJobs( jobs );

        CollectionDocument units = (CollectionDocument) data.get(
                "Unit" );
        if( units == null ) {
            Query q = new Query();
            q.setDocumentType( "Unit" );
            units = application.performQuery( q );
        }
        CollectionDocument employees = (CollectionDocument) data.get(
                "Employee" );
        if( employees == null ) {
            Query q = new Query();
            q.setDocumentType( "Employee" );
            employees = application.performQuery( q );
        }

        // Must come before both classify methods, which place every hour under the unit key that
        // groupEmployees stores for the employee's display name.
        groupEmployees( units, employees );

        // Splits the job list so that no single TimeTracking query carries more than
        // maxPackageSize job expressions. With maxPackageSize 3 and seven jobs, two full packages
        // of three are flushed inside the loop and the last job is added after it.
        Vector queryPackages = new Vector();
        Vector actualQueryPackage = new Vector();
        int jobID = 0;
        for( ; jobID < jobs.getDocumentCount(); jobID++ ) {
            Document job = jobs.getDocument( jobID );

            actualQueryPackage.addElement(
                    Query.exp( "Job", "=", job.getValue( "Job" ) ) );
            // A full package is copied into an array and combined into one compound expression,
            // and a fresh Vector starts the next package.
            if( actualQueryPackage.size() == maxPackageSize ) {
                QueryExpression[] expressions = new QueryExpression[ maxPackageSize ];
                for( int i = 0; i < maxPackageSize; i++ ) {
                    expressions[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );
                }
                queryPackages.addElement( new QueryExpression( false, expressions ) );
                actualQueryPackage = new Vector();
            }

        }
        // Handles the remainder after the loop: a single leftover expression is used as it is, and
        // two or more are combined like the full packages. With no jobs there are no packages and
        // no TimeTracking query runs.
        if( actualQueryPackage.size() != 0 ) {
            if( actualQueryPackage.size() == 1 ) {
                queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ actualQueryPackage.size() ];
                for( int i = 0; i < actualQueryPackage.size(); i++ ) {
                    expressions[ i ] = (QueryExpression) actualQueryPackage.elementAt( i );
                }
                queryPackages.addElement( new QueryExpression( false, expressions ) );
            }
        }
        // Runs one query per package, each with the same optional Date range. The results of all
        // packages are added into the same maps and totals.
        for( int i = 0; i < queryPackages.size(); i++ ) {
            Query q = new Query();
            q.setDocumentType( "TimeTracking" );
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            if( start != null ) {
                q.add( Query.exp( "Date", ">=", new Value( start ) ) );
            }
            if( end != null ) {
                q.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }
            q.add( (QueryExpression) queryPackages.elementAt( i ) );
            classifyTimeTracking( application.performQuery( q ) );
        }

        CollectionDocument workingTimes = (CollectionDocument) data.get(
                "WorkingTime" );
        // This is the fallback when the filter returned no working times. Only this fallback
        // restricts by Presence; Start and End bound Date as for the time trackings.
        if( workingTimes == null ) {
            Query q = new Query();
            q.setDocumentType( "WorkingTime" );
            q.addQueryExpression( new QueryExpression( "Presence", (byte) 1, new Value( "Present" ) ) );
            if( start != null ) {
                q.add( Query.exp( "Date", ">=", new Value( start ) ) );
            }
            if( end != null ) {
                q.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }
            workingTimes = application.performQuery( q );
        }
        // Runs after the time trackings, so the absence hours it adds land on top of unitHours
        // that already hold the booked hours.
        classifyWorkingTimes( workingTimes );
        // The column order fixes the worksheet layout. Every setFieldValue call in calculate
        // addresses columns by these names, so a renamed column must be renamed there as well.
        int column = 0;
        String worksheetName = "default";
        Document jobTemplate = application.getTemplate( "Job" );
        // Unit and TypeTime use a plain format; the other columns borrow formats from fields of
        // the Job template.
        addColumn( worksheetName, column++, "Unit", new TemplateBasedValueFormat() );
        addColumn( worksheetName, column++, "TypeTime", new TemplateBasedValueFormat() );
        addColumn( worksheetName, column++, "Employee", new TemplateBasedValueFormat( jobTemplate, "Employee" ) );
        addColumn( worksheetName, column++, "Project", new TemplateBasedValueFormat( jobTemplate, "Project" ) );
        addColumn( worksheetName, column++, "Occupation", new TemplateBasedValueFormat( jobTemplate, "Occupation" ) );
        addColumn( worksheetName, column++, "Duration", new TemplateBasedValueFormat( jobTemplate, "EstimatedTime" ) );
        addColumn( worksheetName, column++, "%", new TemplateBasedValueFormat( jobTemplate, "State" ) );

        generateColumnHeaders();


        // Rows go below whatever the headers occupy, because calculate starts at getMaxY plus one.
        calculate();
        return true;
    }

    /**
     * Writes all units in the key order of unitsMap. Each unit gets a header row followed by up to
     * four TypeTime blocks, coded 1 to 4 for productive, unproductive, absences and other working
     * times. Employee and project rows are reserved first and receive their bold sums only after
     * their detail rows are written.
     */
    protected void calculate() {
        int row = spreadSheet.getMaxY() + 1;

        // The grand total row is written only when there are at least two units.
        if( unitsMap.size() > 1 ) {
            // TOTAL
            setFieldValue( "Unit", row, application.getCaption( "Document", "Total" ) );
            // PRECISION 2 is set only on this total cell; other Duration cells keep the column's
            // format.
            Cell c = new Cell( totalTime );
            c.setProperty( "FONT.STYLE", "BOLD" );
            c.setProperty( "PRECISION", "2" );
            c.setProperty( "ALIGN", "RIGHT" );
            setFieldValue( "Duration", row, c );
            row++;

        }

        Iterator iteratorTop = unitsMap.keySet().iterator();
        while( iteratorTop.hasNext() ) {
            String unitNameTop = (String) iteratorTop.next();
            TreeMap[] map = (TreeMap[]) unitsMap.get( unitNameTop );
            // final TreeMap: <unit name> => (<employee display name> => (<project> => (<occupation; units> => <units>)))
            TreeMap units4EmployeesWithProductiveOccupations = map[ 0 ];
            TreeMap units4EmployeesWithUnproductiveOccupations = map[ 1 ];
            // final TreeMap: <unit name> => (<employee display name> => (<presence> => <units>))
            TreeMap unitAbsencesMap = map[ 2 ];
            TreeMap unitWorkingTimesMiscMap = map[ 3 ];


            Cell c = new Cell( unitNameTop );
            // PAGEBREAK on the unit cell starts each unit on a new page.
            c.setProperty( "PAGEBREAK", "1" );
            setFieldValue( "Unit", row, c );
            // Saved so the unit's sum can be written back to its header row after all four passes.
            int unitRow = row;
            double unitSum = 0;
            // The base of every percentage of the unit, whichever of its passes below has rows:
            // the unit's booked hours plus its absences, as summed in unitHours.
            if( unitHours.containsKey( unitNameTop ) ) {
                unitSum = ( (Value) unitHours.get( unitNameTop ) ).doubleValue();
            }
            row++;



            // typetime: productive time
            Iterator iterator = units4EmployeesWithProductiveOccupations.keySet().iterator();
            // Productive pass: a TypeTime row, then per employee a total row, per project a total
            // row, and one row per occupation. Every percentage is time times 100 divided by
            // unitSum: with unitSum 40, an occupation of 10 hours shows 25. When unitSum is 0 the
            // row shows 100.
            while( iterator.hasNext() ) {
                String unitName = (String) iterator.next();
                setFieldValue( "TypeTime", row, "1" );
                row++;

                TreeMap membersMap = (TreeMap) units4EmployeesWithProductiveOccupations.get( unitName );
                Iterator iteratorMember = membersMap.keySet().iterator();
                while( iteratorMember.hasNext() ) {
                    String memberName = (String) iteratorMember.next();

                    setFieldValue( "Employee", row, memberName );
                    // employeeRow is reserved here and filled after the project loop, once
                    // employeeSum holds all of the employee's occupation hours.
                    int employeeRow = row;
                    double employeeSum = 0;
                    row++;

                    TreeMap projectsMap = (TreeMap) membersMap.get( memberName );
                    Iterator iteratorProject = projectsMap.keySet().iterator();
                    while( iteratorProject.hasNext() ) {
                        String projectName = (String) iteratorProject.next();

                        setFieldValue( "Project", row, projectName );
                        int projectRow = row;
                        double projectSum = 0;
                        row++;

                        TreeMap occupations = (TreeMap) projectsMap.get( projectName );
                        Iterator iteratorOccupation = occupations.keySet().iterator();
                        while( iteratorOccupation.hasNext() ) {
                            String occupationName = (String) iteratorOccupation.next();
                            // Each occupation value is already the sum of all trackings with that
                            // occupation, built up in classifyTimeTracking.
                            double time = ( (Value) occupations.get( occupationName ) ).doubleValue();
                            employeeSum += time;
                            projectSum += time;

                            setFieldValue( "Occupation", row, occupationName );
                            setFieldValue( "Duration", row, Value.create( time ) );
                            // The default of 100 holds when the unit has no base hours, so every
                            // row of such a unit reads 100.
                            double percent = 100;
                            if( unitSum > 0 ) {
                                percent = ( time * 100 ) / unitSum;
                            }
                            setFieldValue( "%", row, Value.create( percent ) );
                            row++;
                        }
                        // Project totals go on the reserved project row; the extra row++ leaves an
                        // empty row before the next project.
                        c = new Cell( projectSum );
                        c.setProperty( "FONT.STYLE", "BOLD" );
                        setFieldValue( "Duration", projectRow, c );
                        double percentproject = 100;
                        if( unitSum > 0 ) {
                            percentproject = ( projectSum * 100 ) / unitSum;
                        }
                        c = new Cell( percentproject );
                        c.setProperty( "FONT.STYLE", "BOLD" );
                        setFieldValue( "%", projectRow, c );
                        row++;


                    }
                    // Employee totals go on the reserved employee row, and again one empty row
                    // follows.
                    c = new Cell( employeeSum );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "Duration", employeeRow, c );
                    double percentEmployee = 100;
                    if( unitSum > 0 ) {
                        percentEmployee = ( employeeSum * 100 ) / unitSum;
                    }
                    c = new Cell( percentEmployee );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "%", employeeRow, c );
                    row++;

                }
            }
            // typetime: unproductive time
            Iterator iteratorUnproductive = units4EmployeesWithUnproductiveOccupations.keySet().iterator();
            // Unproductive pass under TypeTime 2, with the same percentages as the productive
            // pass. The employee sum and percentage are rewritten after each project, so the last
            // write holds the total over all of that employee's projects. No empty row is inserted
            // after a project or an employee here.
            while( iteratorUnproductive.hasNext() ) {
                String unitName = (String) iteratorUnproductive.next();

                setFieldValue( "TypeTime", row, "2" );
                row++;

                TreeMap membersMap = (TreeMap) units4EmployeesWithUnproductiveOccupations.get( unitName );
                Iterator iteratorMember = membersMap.keySet().iterator();
                while( iteratorMember.hasNext() ) {
                    String memberName = (String) iteratorMember.next();

                    setFieldValue( "Employee", row, memberName );
                    int employeeRow = row;
                    double employeeSum = 0;
                    row++;

                    TreeMap projectsMap = (TreeMap) membersMap.get( memberName );
                    Iterator iteratorProject = projectsMap.keySet().iterator();
                    while( iteratorProject.hasNext() ) {
                        String projectName = (String) iteratorProject.next();

                        setFieldValue( "Project", row, projectName );
                        int projectRow = row;
                        double projectSum = 0;
                        row++;

                        TreeMap occupations = (TreeMap) projectsMap.get( projectName );
                        Iterator iteratorOccupation = occupations.keySet().iterator();
                        while( iteratorOccupation.hasNext() ) {
                            String occupationName = (String) iteratorOccupation.next();
                            double time = ( (Value) occupations.get( occupationName ) ).doubleValue();
                            employeeSum += time;
                            projectSum += time;

                            setFieldValue( "Occupation", row, occupationName );
                            setFieldValue( "Duration", row, Value.create( time ) );
                            double percent = 100;
                            if( unitSum > 0 ) {
                                percent = ( time * 100 ) / unitSum;
                            }
                            setFieldValue( "%", row, Value.create( percent ) );
                            row++;
                        }

                        c = new Cell( projectSum );
                        c.setProperty( "FONT.STYLE", "BOLD" );
                        setFieldValue( "Duration", projectRow, c );
                        double percentproject = 100;
                        if( unitSum > 0 ) {
                            percentproject = ( projectSum * 100 ) / unitSum;
                        }
                        c = new Cell( percentproject );
                        c.setProperty( "FONT.STYLE", "BOLD" );
                        setFieldValue( "%", projectRow, c );
                        c = new Cell( employeeSum );
                        c.setProperty( "FONT.STYLE", "BOLD" );
                        setFieldValue( "Duration", employeeRow, c );
                        double percentEmployee = 100;
                        if( unitSum > 0 ) {
                            percentEmployee = ( employeeSum * 100 ) / unitSum;
                        }
                        c = new Cell( percentEmployee );
                        c.setProperty( "FONT.STYLE", "BOLD" );
                        setFieldValue( "%", employeeRow, c );
                    }
                }
            }

            // typetime: absences
            Iterator iteratorAbsence = unitAbsencesMap.keySet().iterator();
            // Absence pass under TypeTime 3. Each row is one presence caption, written to both the
            // Project and Occupation columns, with its hours and its share of unitSum.
            while( iteratorAbsence.hasNext() ) {
                String unitName = (String) iteratorAbsence.next();

                setFieldValue( "TypeTime", row, "3" );
                row++;

                TreeMap membersMap = (TreeMap) unitAbsencesMap.get( unitName );
                Iterator iteratorMember = membersMap.keySet().iterator();
                while( iteratorMember.hasNext() ) {
                    String memberName = (String) iteratorMember.next();

                    setFieldValue( "Employee", row, memberName );
                    int employeeRow = row;
                    double employeeSum = 0;
                    row++;

                    TreeMap presenceMap = (TreeMap) membersMap.get( memberName );
                    Iterator iteratorPresence = presenceMap.keySet().iterator();
                    while( iteratorPresence.hasNext() ) {
                        String presenceName = (String) iteratorPresence.next();
                        double time = ( (Value) presenceMap.get( presenceName ) ).doubleValue();
                        employeeSum += time;

                        setFieldValue( "Project", row, presenceName );
                        setFieldValue( "Occupation", row, presenceName );
                        setFieldValue( "Duration", row, Value.create( time ) );
                        double percent = 100;
                        if( unitSum > 0 ) {
                            percent = ( time * 100 ) / unitSum;
                        }
                        setFieldValue( "%", row, Value.create( percent ) );
                        row++;
                    }
                    // Employee absence totals go on the reserved row, and no empty row follows,
                    // unlike in the productive pass.
                    c = new Cell( employeeSum );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "Duration", employeeRow, c );
                    double percentEmployee = 100;
                    if( unitSum > 0 ) {
                        percentEmployee = ( employeeSum * 100 ) / unitSum;
                    }
                    c = new Cell( percentEmployee );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "%", employeeRow, c );
                }
            }


            // typetime: working times
            Iterator iteratorWorkingTimesMisc = unitWorkingTimesMiscMap.keySet().iterator();
            // Other working times under TypeTime 4. Hours are listed per presence caption, but
            // their percentage is fixed at 0 because these hours are not part of unitSum.
            while( iteratorWorkingTimesMisc.hasNext() ) {
                String unitName = (String) iteratorWorkingTimesMisc.next();

                setFieldValue( "TypeTime", row, "4" );
                row++;

                TreeMap membersMap = (TreeMap) unitWorkingTimesMiscMap.get( unitName );
                Iterator iteratorMember = membersMap.keySet().iterator();
                while( iteratorMember.hasNext() ) {
                    String memberName = (String) iteratorMember.next();

                    setFieldValue( "Employee", row, memberName );
                    int employeeRow = row;
                    double employeeSum = 0;
                    row++;

                    TreeMap presenceMap = (TreeMap) membersMap.get( memberName );
                    Iterator iteratorPresence = presenceMap.keySet().iterator();
                    while( iteratorPresence.hasNext() ) {
                        String presenceName = (String) iteratorPresence.next();
                        double time = ( (Value) presenceMap.get( presenceName ) ).doubleValue();
                        employeeSum += time;

                        setFieldValue( "Project", row, presenceName );
                        setFieldValue( "Duration", row, Value.create( time ) );
                        setFieldValue( "%", row, Value.create( 0.0 ) );
                        row++;
                    }
                    c = new Cell( employeeSum );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "Duration", employeeRow, c );
                    c = new Cell( 0.0 );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "%", employeeRow, c );
                }
            }

             // The unit header row gets unitSum and a fixed 100 percent, since the unit is its own
             // base.
             c = new Cell( unitSum );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "Duration", unitRow, c );
                    double percentunit = 100;

                    c = new Cell( percentunit );
                    c.setProperty( "FONT.STYLE", "BOLD" );
                    setFieldValue( "%", unitRow, c );
            // One blank row separates units.
            row++;
        }
    }

    /**
     * Reads the tracking's Time value as a double; classifyTimeTracking keeps a tracking only when
     * this value is above zero.
     */
    protected double getTime( Document timeTracking ) {
        Value temp = timeTracking.getValue( "Time" );
        return temp.doubleValue();

    }

    // return dedicated Occupation of given Time Tracking, if no dedicated Occupation, return null
    protected Document getOccupation( Document timeTracking ) {
        // Resolves the job through getJob, follows its Occupation link and caches the occupation
        // under the Job string. A failed load is reported through handleException and yields null.
        // Null is not cached, so a missing occupation is looked up again for the next tracking of
        // that job.
        Document occupation = null;
        String jobKey = timeTracking.stringValue( "Job" );
        if( occupationForTimeTracking.containsKey( jobKey ) ) {
            occupation = (Document) occupationForTimeTracking.get( jobKey );
        } else {
            Value temp = null;
            TimeTracking ttUtil = new TimeTracking( timeTracking );
            Document job = null;
                job = getJob( timeTracking );
            if( job != null ) {
                temp = job.getValue( "Occupation" );
            }
            if( temp != null && !temp.isNull() ) {
                try {
                    occupation = application.getDocument(
                            temp.documentLinkValue() );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                } catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                }
                if( occupation != null ) {
                    occupationForTimeTracking.put( jobKey, occupation );
                }
            }
        }
        return occupation;
    }

    /**
     * Delegates to TimeTracking.getJob and caches non-null jobs under the tracking's Job string
     * value, so trackings of one job resolve it only once.
     */
    protected Document getJob( Document timeTracking ) {
        Document job = null;
        String jobKey = timeTracking.stringValue( "Job" );
        if( jobForTimeTracking.containsKey( jobKey ) ) {
            job = (Document) jobForTimeTracking.get( jobKey );
        } else {
            Value temp = null;
            TimeTracking ttUtil = new TimeTracking( timeTracking );
            job = ttUtil.getJob();
            if( job != null ) {
                jobForTimeTracking.put( jobKey, job );
            }

        }
        return job;
    }

    /**
     * Follows the job's Employee link in the same way as getOccupation. The job here comes from
     * TimeTracking directly rather than through the getJob cache.
     */
    protected Document getEmployee( Document timeTracking ) {
        Document employee = null;
        String jobKey = timeTracking.stringValue( "Job" );
        if( employeeForTimeTracking.containsKey( jobKey ) ) {
            employee = (Document) employeeForTimeTracking.get( jobKey );
        } else {
            Value temp = null;
            TimeTracking ttUtil = new TimeTracking( timeTracking );
            Document job = null;
                job = ttUtil.getJob();
            if( job != null ) {
                temp = job.getValue( "Employee" );
            }
            if( temp != null && !temp.isNull() ) {
                try {
                    employee = application.getDocument(
                            temp.documentLinkValue() );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                } catch( DataNotFoundException ex ) {
                    application.handleException( ex );
                }
                if( employee != null ) {
                    employeeForTimeTracking.put( jobKey, employee );
                }
            }
        }
        return employee;
    }

    public void createImage( SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight ) {
    }

    /**
     * Builds one Project query from the Unit and Customer collections in documents and from the
     * CostCenter, CategoryProject, Priority, External and Activity parameters. A criterion with
     * one entry becomes a single equality; one with several entries becomes a compound expression
     * over all of them. all stays true only when no criterion applies.
     */
    private HashSet getProjects( Document parameters, Hashtable documents ) {
        CollectionDocument projects = (CollectionDocument) documents.get( "Project" );
        Query q = new Query();
        q.setDocumentType( "Project" );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        // check all

        boolean all = true;
        CollectionDocument units = (CollectionDocument) documents.get( "Unit" );
        if( units != null && units.getDocumentCount() != 0 ) {
            all = false;
            QueryExpression unitExpr = null;
            if( units.getDocumentCount() == 1 ) {
                unitExpr = Query.exp( "Project.Unit", "=", new Value( units.getDocumentLink( 0 ) ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ units.getDocumentCount() ];
                for( int i = 0; i < units.getDocumentCount(); i++ ) {
                    expressions[ i ] = Query.exp( "Project.Unit", "=", new Value( units.getDocumentLink( i ) ) );
                }
                unitExpr = new QueryExpression( false, expressions );
            }
            q.add( unitExpr );
        }
        if( documents.get( "Customer" ) != null ) {
            all = false;
            CollectionDocument allCustomers = (CollectionDocument) documents.get( "Customer" );
            if( allCustomers.getDocumentCount() == 1 ) {
                q.add( Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( 0 ) ) ) );
            } else {
                QueryExpression[] customers = new QueryExpression[ allCustomers.getDocumentCount() ];
                for( int i = 0; i < allCustomers.getDocumentCount(); i++ ) {
                    customers[ i ] = Query.exp( "Customer", "=", new Value( allCustomers.getDocumentLink( i ) ) );
                }
                q.add( new QueryExpression( false, customers ) );
            }
        }

        // check on common parameters
        Collection costCenters = parameters.collectionValue( "CostCenter" );
        if( costCenters != null && costCenters.size() > 0 ) {
            all = false;
            QueryExpression costCenterExpr = null;
            if( costCenters.size() == 1 ) {
                costCenterExpr = Query.exp( "Project.CostCenter", "=", costCenters.get( 0 ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ costCenters.size() ];
                for( int i = 0; i < costCenters.size(); i++ ) {
                    expressions[ i ] = Query.exp( "Project.CostCenter", "=", costCenters.get( i ) );
                }
                costCenterExpr = new QueryExpression( false, expressions );
            }
            q.add( costCenterExpr );
        }
        Collection categoryProjects = parameters.collectionValue( "CategoryProject" );
        if( categoryProjects != null && categoryProjects.size() > 0 ) {
            all = false;
            QueryExpression categoryProjectExpr = null;
            if( categoryProjects.size() == 1 ) {
                categoryProjectExpr = Query.exp( "Project.Category", "=", categoryProjects.get( 0 ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ categoryProjects.size() ];
                for( int i = 0; i < categoryProjects.size(); i++ ) {
                    expressions[ i ] = Query.exp( "Project.Category", "=", categoryProjects.get( i ) );
                }
                categoryProjectExpr = new QueryExpression( false, expressions );
            }
            q.add( categoryProjectExpr );
        }
        Collection priorityProjects = parameters.collectionValue( "Priority" );
        if( priorityProjects != null && priorityProjects.size() > 0 ) {
            all = false;
            QueryExpression priorityProjectExpr = null;
            if( priorityProjects.size() == 1 ) {
                priorityProjectExpr = Query.exp( "Project.Priority", "=", priorityProjects.get( 0 ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ priorityProjects.size() ];
                for( int i = 0; i < priorityProjects.size(); i++ ) {
                    expressions[ i ] = Query.exp( "Project.Priority", "=", priorityProjects.get( i ) );
                }
                priorityProjectExpr = new QueryExpression( false, expressions );
            }
            q.add( priorityProjectExpr );
        }

        Collection externalProjects = parameters.collectionValue( "External" );
        if( externalProjects != null && externalProjects.size() > 0 ) {
            all = false;
            QueryExpression externalProjectExpr = null;
            if( externalProjects.size() == 1 ) {
                externalProjectExpr = Query.exp( "Project.External", "=", externalProjects.get( 0 ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ externalProjects.size() ];
                for( int i = 0; i < externalProjects.size(); i++ ) {
                    expressions[ i ] = Query.exp( "Project.External", "=", externalProjects.get( i ) );
                }
                externalProjectExpr = new QueryExpression( false, expressions );
            }
            q.add( externalProjectExpr );
        }

        Collection activityProjects = parameters.collectionValue( "Activity" );
        if( activityProjects != null && activityProjects.size() > 0 ) {
            all = false;
            QueryExpression activityProjectExpr = null;
            if( activityProjects.size() == 1 ) {
                activityProjectExpr = Query.exp( "Project.Active", "=", activityProjects.get( 0 ) );
            } else {
                QueryExpression[] expressions = new QueryExpression[ activityProjects.size() ];
                for( int i = 0; i < activityProjects.size(); i++ ) {
                    expressions[ i ] = Query.exp( "Project.Active", "=", activityProjects.get( i ) );
                }
                activityProjectExpr = new QueryExpression( false, expressions );
            }
            q.add( activityProjectExpr );
        }

        // With a Project collection given, the query only filters that collection. Without one and
        // without any criterion, the method returns null instead of loading every project.
        // Otherwise the query runs with an added ParentProject condition.
        if( projects != null ) {
            projects = projects.filterDocuments( q );
        } else {
            if( all ) {
                return null;
            }
            q.add( Query.exp( "Project.ParentProject", "=", new Value( (byte) 8 ) ) );
            projects = application.performQuery( q );
        }
        // The result holds each selected project's link plus the links of its subprojects from
        // getSubprojects(true, true). The HashSet stores a link only once when a subproject is
        // also selected directly.
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        HashSet set = new HashSet();
        for( int i = 0; i < projects.getDocumentCount(); i++ ) {
            set.add( projects.getDocumentLink( i ) );
            CollectionDocument subProjects = projectile.createProject( projects.getDocument( i ) ).getSubprojects( true, true );
            for( int j = 0; j < subProjects.getDocumentCount(); j++ ) {
                set.add( subProjects.getDocumentLink( j ) );
            }
        }
        return set;
    }

    /**
     * Maps each job's Job string value to its project document. Access control is switched off on
     * the link before loading. Jobs without a Project link are skipped, and any exception while
     * loading is reported and leaves that job out of the table.
     */
    private Hashtable getProjectsForJobs( CollectionDocument jobs ) {
        Hashtable projects = new Hashtable();
        for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
            Document job = jobs.getDocument( i );
            DocumentLink projectLink = job.documentLinkValue( "Project" );
            if( projectLink != null ) {
                projectLink.setAccessControl( false );
                try {
                    Document project = application.getDocument( projectLink );
                    projects.put( job.stringValue( "Job" ), project );
                } catch( Exception ex ) {
                    application.handleException( ex );
                }
            }
        }
        return projects;
    }

    /**
     * Resolves each tracking to an occupation, employee, job and project, then adds its time to
     * the unit's hours and to one leaf of the productive or unproductive map. A tracking is kept
     * only when all four resolve and its time is above zero; otherwise it adds nothing, not even
     * to totalTime.
     */
    protected void classifyTimeTracking( CollectionDocument timeTrackings ) {
        for( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {
            // ttValue = <time tracking link>
            Value ttValue = timeTrackings.getCollection().get( ttIndex );
            Document timeTracking = null;
            try {
                // A tracking that cannot be loaded is reported and skipped.
                timeTracking = application.getDocument( ttValue.documentLinkValue() );
            } catch( AccessException ex ) {
                application.handleException( ex );
            } catch( DataNotFoundException ex ) {
                application.handleException( ex );
            }
            if( timeTracking != null ) {
                Document occupation = null;
                Document employee = null;
                Document job = null;
                Document project = null;


                occupation = getOccupation( timeTracking );
                employee = getEmployee( timeTracking );
                job = getJob( timeTracking );
                if( job != null ) {
                    project = (Document) projectLookUp.get( job.stringValue( "Job" ) );
                }
                String projectName = "";
                if( project != null ) {
                    // The project label is its Project value and Description joined by a space;
                    // trackings of different projects with the same label merge into one row.
                    projectName = project.stringValue( "Project" ) + " " + project.stringValue( "Description" );
                }
                String employeeName = "";
                if( employee != null ) {
                    employeeName = employee.getDisplayName( false );
                }
                double time = getTime( timeTracking );

                if( ( occupation != null ) && ( employee != null ) && ( job != null ) && ( project != null ) && ( time > 0 ) ) {
                    totalTime += time;
                    // An employee absent from unitMembersMap, such as one missing from the loaded
                    // employee list, falls under the no-membership caption, the same key
                    // groupEmployees uses for employees without units.
                    String unitName = (String) unitMembersMap.get( employeeName );

                    if( unitName == null ) {
                        unitName = application.getCaption( "Application", "no unit membership" );
                    }



                    // store working hours
                    if( !unitHours.containsKey( unitName ) ) {
                        unitHours.put( unitName, new Value( time ) );
                    } else {
                        double unitTimeSum = ( (Value) unitHours.get( unitName ) ).doubleValue();
                        unitTimeSum += time;
                        unitHours.put( unitName, new Value( unitTimeSum ) );
                    }

                    // unitHours already includes this tracking before the bucket is chosen, so
                    // both productive and unproductive hours count toward the unit's base.
                    TreeMap units4EmployeesWithProductiveOccupations;
                    TreeMap units4EmployeesWithUnproductiveOccupations;
                    // The first tracking or working time of a unit creates its four-map array.
                    // classifyWorkingTimes builds the same layout, so whichever method reaches a
                    // unit first creates the array.
                    if( !unitsMap.containsKey( unitName ) ) {
                        units4EmployeesWithProductiveOccupations = new TreeMap();
                        units4EmployeesWithUnproductiveOccupations = new TreeMap();
                        // map: productive occupations, unproductive occupations, absences, other working times
                        TreeMap[] map = new TreeMap[ 4 ];
                        map[ 0 ] = units4EmployeesWithProductiveOccupations;
                        map[ 1 ] = units4EmployeesWithUnproductiveOccupations;
                        map[ 2 ] = new TreeMap();
                        map[ 3 ] = new TreeMap();
                        unitsMap.put( unitName, map );
                    } else {
                        TreeMap[] map = (TreeMap[]) unitsMap.get( unitName );
                        units4EmployeesWithProductiveOccupations = map[ 0 ];
                        units4EmployeesWithUnproductiveOccupations = map[ 1 ];
                    }
                // <unit name> =>  (<employee display name> => (<project> => (<occupation; units> => <units>)))
                    int index = -1;
                    // Equal to employeeName, since employee is non-null in this branch.
                    String employeeKey = employee.getDisplayName( false );
                    //check UnproductiveOccupations
                    if( unproductiveOccupations != null ) {
                        // The occupation is wrapped as a link Value so that find can match it
                        // against the configured list. -1 means not found and selects the
                        // productive bucket.
                        index = unproductiveOccupations.find( new Value( new DocumentLink( occupation ) ) );
                    }
                    // Each level of unit, employee, project and occupation is created on first
                    // use, and the leaf holds the summed hours. For example, trackings of 2 and 3
                    // hours for the same employee, project and occupation end as one leaf of 5.
                    if( index != -1 ) {
                        if( !units4EmployeesWithUnproductiveOccupations.containsKey( unitName ) ) {
                            TreeMap occupations = new TreeMap();
                            occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                            TreeMap projects = new TreeMap();
                            projects.put( projectName, occupations );
                            TreeMap members = new TreeMap();
                            members.put( employeeKey, projects );
                            units4EmployeesWithUnproductiveOccupations.put( unitName,
                                    members );
                        } else {
                            TreeMap members = (TreeMap) units4EmployeesWithUnproductiveOccupations.get( unitName );
                            if( !members.containsKey( employeeKey ) ) {
                                TreeMap occupations = new TreeMap();
                                occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                                TreeMap projects = new TreeMap();
                                projects.put( projectName, occupations );
                                members.put( employeeKey, projects );
                            } else {
                                TreeMap projects = (TreeMap) members.get( employeeKey );
                                if( !projects.containsKey( projectName ) ) {
                                    TreeMap occupations = new TreeMap();
                                    occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                                    projects.put( projectName, occupations );
                                    members.put( employeeKey, projects );
                                } else {
                                    TreeMap occupations = (TreeMap) projects.get( projectName );
                                    if( !occupations.containsKey( occupation.stringValue( "Occupation" ) ) ) {
                                        occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                                    } else {
                                        Value oldTime = ( (Value) occupations.get( occupation.stringValue( "Occupation" ) ) );
                                        double sum = oldTime.doubleValue() + time;
                                        // Removing and then putting the same key leaves the
                                        // TreeMap's order unchanged; the new Value carries the
                                        // running sum.
                                        occupations.remove( occupation.stringValue( "Occupation" ) );
                                        occupations.put( occupation.stringValue( "Occupation" ), new Value( sum ) );
                                    }
                                }
                            }
                        }
                    } // productive occupation
                    else {
                        if( !units4EmployeesWithProductiveOccupations.containsKey( unitName ) ) {
                            TreeMap occupations = new TreeMap();
                            occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                            TreeMap projects = new TreeMap();
                            projects.put( projectName, occupations );
                            TreeMap members = new TreeMap();
                            members.put( employeeKey, projects );
                            units4EmployeesWithProductiveOccupations.put( unitName,
                                    members );
                        } else {
                            TreeMap members = (TreeMap) units4EmployeesWithProductiveOccupations.get( unitName );
                            if( !members.containsKey( employeeKey ) ) {
                                TreeMap occupations = new TreeMap();
                                occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                                TreeMap projects = new TreeMap();
                                projects.put( projectName, occupations );
                                members.put( employeeKey, projects );
                            } else {
                                TreeMap projects = (TreeMap) members.get( employeeKey );
                                if( !projects.containsKey( projectName ) ) {
                                    TreeMap occupations = new TreeMap();
                                    occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                                    projects.put( projectName, occupations );
                                    members.put( employeeKey, projects );
                                } else {
                                    TreeMap occupations = (TreeMap) projects.get( projectName );
                                    if( !occupations.containsKey( occupation.stringValue( "Occupation" ) ) ) {
                                        occupations.put( occupation.stringValue( "Occupation" ), new Value( time ) );
                                    } else {
                                        Value oldTime = ( (Value) occupations.get( occupation.stringValue( "Occupation" ) ) );
                                        double sum = oldTime.doubleValue() + time;
                                        occupations.remove( occupation.stringValue( "Occupation" ) );
                                        occupations.put( occupation.stringValue( "Occupation" ), new Value( sum ) );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sorts working times per unit into absences or other working times, keyed by the caption of
     * the Presence value. Holyday, Sickness and a missing Presence count as absent. Absent hours
     * also go into totalTime and unitHours; other hours go only into the map[3] bucket.
     */
    protected void classifyWorkingTimes( CollectionDocument workingTimes ) {
        for( int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex++ ) {
            // ttValue = <working time link>
            Value ttValue = workingTimes.getCollection().get( wtIndex );
            Document workingTime = null;
            try {
                workingTime = application.getDocument( ttValue.documentLinkValue() );
            } catch( AccessException ex ) {
                application.handleException( ex );
            } catch( DataNotFoundException ex ) {
                application.handleException( ex );
            }

            if( workingTime != null ) {

                Document employee = null;
                String presence = null;
                String absenceName = null;
                // Without a Presence value, both presence and absenceName stay null, so the entry
                // is later kept out of every bucket.
                if( !workingTime.getValue( "Presence" ).isNull() ) {
                    presence = workingTime.stringValue( "Presence" );
                    absenceName = application.getCaption( "Value.Presence", presence );
                }

                employee = employeeFromWorkingTime( workingTime );
                String employeeName = null;
                if( employee != null ) {
                    employeeName = employee.getDisplayName( false );
                }

                // isAbsent starts true, so a working time without Presence counts as absent at
                // this point.
                boolean isAbsent = true;
                if( presence != null &&
                        !presence.equals( "Holyday" ) &&
                        !presence.equals( "Sickness" ) ) {
                    isAbsent = false;
                }

                // totalTime grows before the employee and positive-time checks, so an absent entry
                // without an employee, or one without Presence, still adds its Duration.
                double time = workingTime.doubleValue( "Duration" );
                if( isAbsent ) {
                    totalTime += time;
                }

                // An entry needs a Presence caption, a resolved employee and a positive Duration
                // to reach any unit.
                if( ( absenceName != null ) && ( employeeName != null ) && ( time > 0 ) ) {

                    String unitName = (String) unitMembersMap.get( employeeName );
                    if( unitName == null ) {
                        unitName = application.getCaption( "Application", "no unit membership" );
                    }

                    // store working hours
                    if( isAbsent ) {
                        // Only absences raise the unit's base: 8 hours of Sickness add 8 to
                        // unitHours, while 8 present hours do not.
                        if( !unitHours.containsKey( unitName ) ) {
                            unitHours.put( unitName, new Value( time ) );
                        } else {
                            double unitTimeSum = ( (Value) unitHours.get( unitName ) ).doubleValue();
                            unitTimeSum += time;
                            unitHours.put( unitName, new Value( unitTimeSum ) );
                        }
                    }

                    TreeMap absences;
                    TreeMap workingTimesMisc;
                    if( !unitsMap.containsKey( unitName ) ) {
                        absences = new TreeMap();
                        workingTimesMisc = new TreeMap();
                        TreeMap[] map = new TreeMap[ 4 ];
                        map[ 0 ] = new TreeMap();     // Productive occp
                        map[ 1 ] = new TreeMap();     // Unproductive occp
                        map[ 2 ] = absences;
                        map[ 3 ] = workingTimesMisc;
                        unitsMap.put( unitName, map );
                    } else {
                        TreeMap[] map = (TreeMap[]) unitsMap.get( unitName );
                        absences = map[ 2 ];
                        workingTimesMisc = map[ 3 ];
                    }

                    // Both buckets nest the unit, the employee display name and the presence
                    // caption, and they sum repeated captions. Three present entries of 8 hours
                    // for one employee end as one leaf of 24.
                    if( isAbsent ) {
                        if( !absences.containsKey( unitName ) ) {
                            TreeMap members = new TreeMap();
                            absences.put( unitName, members );
                        }
                        TreeMap members = (TreeMap) absences.get( unitName );
                        if( !members.containsKey( employeeName ) ) {
                            TreeMap presences = new TreeMap();
                            members.put( employeeName, presences );
                        }

                        TreeMap presences = (TreeMap) members.get( employeeName );
                        if( !presences.containsKey( absenceName ) ) {
                            presences.put( absenceName, new Value( time ) );
                        } else {
                            Value oldTime = ( (Value) presences.get( absenceName ) );
                            double sum = oldTime.doubleValue() + time;
                            presences.put( absenceName, new Value( sum ) );
                        }
                    } else {
                        if( !workingTimesMisc.containsKey( unitName ) ) {
                            TreeMap members = new TreeMap();
                            workingTimesMisc.put( unitName, members );
                        }
                        TreeMap members = (TreeMap) workingTimesMisc.get( unitName );
                        if( !members.containsKey( employeeName ) ) {
                            TreeMap presences = new TreeMap();
                            members.put( employeeName, presences );
                        }

                        TreeMap presences = (TreeMap) members.get( employeeName );
                        if( !presences.containsKey( absenceName ) ) {
                            presences.put( absenceName, new Value( time ) );
                        } else {
                            Value oldTime = ( (Value) presences.get( absenceName ) );
                            double sum = oldTime.doubleValue() + time;
                            presences.put( absenceName, new Value( sum ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks one unit key per employee display name. It first collects every unit each member
     * belongs to through Unit.getMembers(true), then gives each loaded employee with no unit an
     * empty list. One unit yields that unit's first link key; none yields the no-membership
     * caption; several yield the multiple-membership caption.
     */
    protected void groupEmployees( CollectionDocument units, CollectionDocument employees ) {
        Hashtable employeeMap = new Hashtable();       // <member display name> => <vector of units>

        String noUnit = application.getCaption( "Application", "no unit membership" );
        String severalUnits = application.getCaption( "Application", "multiple unit memberships" );

        for( int unitIndex = 0; unitIndex < units.getDocumentCount(); unitIndex++ ) {
            Document unit = null;
            unit = units.getDocument( unitIndex );
            if( unit != null ) {
                Unit unitUtil = new Unit( unit );
                CollectionDocument members = unitUtil.getMembers( true );

                for( int memberIndex = 0; memberIndex < members.getDocumentCount(); memberIndex++ ) {
                    Document member = null;
                    member = members.getDocument( memberIndex );
                    // Members are identified by display name, so a member who appears in two units
                    // extends one list.
                    String memberLink = member.getDisplayName( false );
                    if( member != null ) {
                        if( !employeeMap.containsKey( memberLink ) ) {
                            Vector employeeUnits = new Vector();
                            employeeUnits.addElement( unit );
                            employeeMap.put( memberLink, employeeUnits );
                        } else {
                            Vector employeeUnits = ( (Vector) employeeMap.get( memberLink ) );
                            employeeUnits.addElement( unit );
                            employeeMap.remove( memberLink );
                            employeeMap.put( memberLink, employeeUnits );
                        }
                    }

                }

            }
        }
        // Only employees from the employees collection are added here; unit members not in that
        // collection keep their entries from the loop above.
        for( int employeeIndex = 0; employeeIndex < employees.getDocumentCount(); employeeIndex++ ) {
            Document employee = employees.getDocument( employeeIndex );
            String employeeName = employee.getDisplayName( false );
            if( !employeeMap.containsKey( employeeName ) ) {
                // employee not in map yet, put him into the map with an empty "units" vector
                Vector employeeUnits = new Vector();
                employeeMap.put( employeeName, employeeUnits );
            }
        }

        Enumeration employeeKeys = employeeMap.keys();
        while( employeeKeys.hasMoreElements() ) {
            String membersKey = (String) employeeKeys.nextElement();
            Vector employeeUnits = (Vector) employeeMap.get( membersKey );
            String unitKey = null;
            // The three branches cover every list size, so unitKey is never null after them.
            if( employeeUnits.size() > 1 ) {
                unitKey = severalUnits;
            } else if( employeeUnits.size() > 0 ) {
                Document unit = (Document) employeeUnits.elementAt( 0 );
                // The key is the first key of the unit's document link, not its display name;
                // calculate prints this key in the Unit column.
                unitKey = new DocumentLink( unit ).getKey( 0 );
            } else if( employeeUnits.size() < 1 ) {
                unitKey = noUnit;
            }

            if( unitKey != null ) {
                // employeeMap keys are distinct, so each display name is stored only once.
                if( !unitMembersMap.containsKey( membersKey ) ) {
                    unitMembersMap.put( membersKey, unitKey );
                }

                // unitMembership collects the display names for each unit key in the enumeration
                // order of employeeMap.
                if( !unitMembership.containsKey( unitKey ) ) {
                    Vector vector = new Vector();
                    vector.addElement( membersKey );
                    unitMembership.put( unitKey, vector );
                } else {
                    Vector vector = (Vector) unitMembership.get( unitKey );
                    vector.addElement( membersKey );
                    unitMembership.remove( unitKey );
                    unitMembership.put( unitKey, vector );
                }
            }
        }
    }

    /**
     * Resolves the Employee link of a working time. A null link, an access failure or a missing
     * document gives null, and the two exceptions are reported through handleException.
     */
    protected Document employeeFromWorkingTime( Document workingTime ) {
        Document employee = null;
        Value temp = workingTime.getValue( "Employee" );
        if( !temp.isNull() ) {
            try {
                employee = application.getDocument( temp.documentLinkValue() );
            } catch( AccessException ex ) {
                application.handleException( ex );
            } catch( DataNotFoundException ex ) {
                application.handleException( ex );
            }
        }
        return employee;
    }

    /**
     * The registered name differs from the internal name passed to the superclass constructor.
     */
    public void registerChart() {
        ChartRegistry.registerChart( "ProjectChart",
                "PerformPersonnelPercentageChart_Unit", this.getClass() );

    }


}
