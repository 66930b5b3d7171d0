/*
 * Builds a resource overview: a "resources" table listing each resource's planned jobs with their
 * dates and employees, plus one worksheet per resource whose daily cells mark planned job time
 * (row 0) and tracked time (row 1). It then draws those worksheets as a timeline bar image with a
 * name column and a color legend. evaluate fills the spreadsheet and stores the parameters, and
 * format and createImage later read both back, so evaluate must run first. The colors list is
 * shared by every step that writes or draws a label, and a label's position in it is its color
 * index.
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
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ResourceOverviewChart export all resources containing the jobs
 * and times
 */
public class ResourceOverviewChart extends AbstractProjectileChart {

    /**
     * Distinct cell labels in first-seen order; an index here is both the bar color index in
     * createImage and the NiceColors index in drawLegend, and evaluate empties it at the start of
     * each run.
     */
    protected Vector colors;
    /**
     * Read from the application data under "Projectile"; in the shown code it only supplies the
     * query batch size.
     */
    protected Projectile projectile;
    /**
     * Stored by evaluate; format and createImage read Start, End, Width and LineHeight from it, so
     * calling them before evaluate fails on a null reference.
     */
    protected Document parameters;
    /**
     * How many "Job = key" expressions addToSheet packs into one combined expression for a single
     * TimeTracking query.
     */
    protected int maxPackageSize;
    /**
     * Maps a resource link to a Vector of job keys; addToSheet appends to it while scanning jobs
     * and reads it back to write the table rows.
     */
    protected Hashtable jobsForResource;
    /**
     * Next free row of the "resources" worksheet; it starts at 1, and each job written there moves
     * it down one row.
     */
    protected int tableRow = 1;

    /**
     * Default-Konstruktor
     */
    public ResourceOverviewChart() {
    }

    /**
     * Constructor
     *
     * @param application
     */
    public ResourceOverviewChart( Application application ) {
        // The constructor reads the Projectile object from the application data, so that data must
        // already be stored or the batch size lookup below throws a NullPointerException.
        super( application, "ResourceOverviewChart" );
        colors = new Vector();
        projectile = ( Projectile )application.getData( "Projectile" );
        maxPackageSize = projectile.getMaxQueryExpressions();
        jobsForResource = new Hashtable();
    }

    /**
     * The five columns take x positions 0 to 4 in this order on the "resources" sheet; the names
     * are the ones addToSheet passes to setFieldValue.
     */
    protected void addColumns() {
        int x = 0;
        addColumn( "resources", x++, "Resource", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "Job", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "Begin", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "End", new TemplateBasedValueFormat() );
        addColumn( "resources", x++, "Employee", new TemplateBasedValueFormat() );
    }

    /**
     * Picks the set of resources, writes one block per resource through addToSheet in sorted
     * order, then fills the message sheet; it returns true on every path.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        this.parameters = parameters;

        // The filter reads its settings from the ProducingChart config file and returns source
        // documents keyed by document type, which is why the lookups below use "ResourceItem" and
        // "Job".
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProducingChartFilter( application ), application.fullname( "./config/charts/ProducingChart.xml" ) );
        Hashtable data = filter.getSourceData( parameters, false );
        CollectionDocument resources;
        CollectionDocument jobs;

        // Without this reset, labels from an earlier run would stay in the legend and move the
        // color indexes.
        colors.removeAllElements();

        // add date
        spreadSheet.set( 0, 0, new Cell( parameters.stringValue( "Start" ) ) );
        // Start and End go to row 0 of whatever worksheet is current at this point, before
        // "resources" is selected.
        spreadSheet.set( 1, 0, new Cell( parameters.stringValue( "End" ) ) );


        resources = ( CollectionDocument )data.get( "ResourceItem" );
        jobs = ( CollectionDocument )data.get( "Job" );

        // Three cases: resources from the filter are used as given; with neither resources nor
        // jobs, every ResourceItem is queried sorted by "Resource"; with only jobs, the resources
        // are collected from each job's ResourceItems.
        if ( resources == null ) {

            if ( jobs == null ) {

                Query q = new Query();
                q.setDocumentType( "ResourceItem" );
                // Access control is turned off so resources the user cannot read still appear in
                // the chart.
                q.setAccessControl( false );

                Sorting sorting = new Sorting( application );
                sorting.sort( "Resource", true );

                q.setSorting( sorting );
                resources = application.performQuery( q );

                for ( int g = 0; g < resources.getDocumentCount(); g++ ) {
                    resources.getDocument( g );
                }

            } else {

                resources = new CollectionDocumentImpl( application, "" );

                for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {

                    DocumentLink jobLink = jobs.getDocumentLink( jobIndex );
                    // Access checks are turned off on the link before loading, so only a missing
                    // job or an access failure still leaves it out.
                    jobLink.setAccessControl( false );

                    Document job = null;
                    try {
                        job = application.getDocument( jobLink );
                    } catch ( DataNotFoundException ex ) {
                    } catch ( AccessException ex ) {
                    }

                    // A job that could not be loaded stays null here and adds no resources.
                    if ( job != null ) {
                        Collection jobResources = job.collectionValue( "ResourceItems" );
                        for ( int resourceIndex = 0;resourceIndex < jobResources.size(); resourceIndex++ ) {
                            resources.addDocumentLink( jobResources.get( resourceIndex ).documentLinkValue(), ( byte )1 );
                        }
                    }

                }
            }
        }

        // The "resources" sheet must be current before addColumns and generateColumnHeaders, so
        // the columns and headers land on it.
        spreadSheet.selectWorksheet( "resources" );

        addColumns();
        generateColumnHeaders();

        // This sort fixes the order in which resources get their rows in the "resources" table.
        resources.sort( application.getDescriptiveSorting() );

        for ( int i = 0; i < resources.getDocumentCount(); i++ ) {

            DocumentLink resourceLink = resources.getDocumentLink( i );
            // Start and End are passed as DateTime bounds; the returned link is not used.
            addToSheet( resourceLink, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
        }
        messages();
        return true;
    }


    /**
     * Become the messages
     */
    protected void messages() {
        // If the message sheet already has rows beyond row 0, it is left as it is; otherwise a
        // caption and the "EverythingOK" text are written at (0,0) and (1,0).
        spreadSheet.selectWorksheet( "message" );

        int i = spreadSheet.getMaxY();
        if ( i != 0 ) {
            return;
        }

        spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Messages" ) ) );
        spreadSheet.set( 1, 0, new Cell( application.getCaption( "Chart", "EverythingOK" ) ) );
    }


    /**
     * Become the color-nummer of the name
     */
    protected int getColor( String name ) {
        // Linear search for the first equal label; a new label is appended and gets the next
        // index, e.g. with ["Planned Job Time"] stored, "Tracked Time" returns 1.
        for ( int i = 0; i < colors.size(); i++ ) {
            if ( ( ( String )colors.elementAt( i ) ).equals( name ) ) {
                return i;
            }
        }

        colors.addElement( name );
        return colors.size() - 1;
    }


    /**
     * Helper-Objekt
     */
    class Helper {
        public boolean lastDay;
        public DateTime date;

        public Helper( boolean lastDay, DateTime date ) {
            this.date = date;
            this.lastDay = lastDay;
        }
    }

    /**
     * Insert all Jobs to this sheet
     */
    protected DocumentLink addToSheet( DocumentLink resourceLink, DateTime begin, DateTime end ) {

        // Set only when some TimeTracking query returns documents; a resource with no tracked time
        // in the range gets no worksheet and no table rows, even if it has planned jobs.
        boolean hasEntries = false;
        Query q = new Query();

        q.setDocumentType( "Job" );
        q.setAccessControl( false );
        // Selects every Job whose ResourceItems field matches this resource, with access control
        // off.
        q.addQueryExpression( new QueryExpression( "ResourceItems", ( byte )9, new Value( resourceLink ) ) );

        CollectionDocument allJobs = application.performQuery( q );
        CollectionDocument allTimeTrackings = new CollectionDocumentImpl( application, "" );

        // execute query with all jobs
        Vector queryPackages = new Vector();
        // Jobs are batched so each TimeTracking query carries at most maxPackageSize job
        // expressions, e.g. with a size of 3 and 7 jobs, the packages hold 3, 3 and 1.
        Vector actualQueryPackage = new Vector();

        for ( int jobID = 0; jobID < allJobs.getDocumentCount(); jobID++ ) {
            Document job = allJobs.getDocument( jobID );
            actualQueryPackage.addElement( Query.exp( "Job", "=", job.getValue( "Job" ) ) );

            Vector jobsWithResource = new Vector();

            // The same Vector is fetched and put back, so the job keys pile up in the order the
            // job query returned them.
            if ( jobsForResource.containsKey( resourceLink ) ) {
                jobsWithResource = ( Vector )jobsForResource.get( resourceLink );
            }

            jobsWithResource.addElement( job.stringValue( "Job" ) );
            jobsForResource.put( resourceLink, jobsWithResource );

            // Exact equality is the trigger; once the package is full it is copied into an array
            // and a fresh Vector is started.
            if ( actualQueryPackage.size() == maxPackageSize ) {

                QueryExpression[] expressions = new QueryExpression[maxPackageSize];

                // build new OR expression
                for ( int i = 0; i < maxPackageSize; i++ ) {
                    expressions[i] = ( QueryExpression )actualQueryPackage.elementAt( i );
                }

                // The false flag builds the OR expression, so one query matches time entries of
                // any job in the package.
                queryPackages.addElement( new QueryExpression( false, expressions ) );
                actualQueryPackage = new Vector();
            }
        }

        // insert the last query expression package if exists
        if ( actualQueryPackage.size() != 0 ) {

            // A single leftover expression is added on its own rather than wrapped in a
            // one-element OR.
            if ( actualQueryPackage.size() == 1 ) {

                queryPackages.addElement( actualQueryPackage.elementAt( 0 ) );

            } else {

                QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];

                for ( int i = 0; i < actualQueryPackage.size(); i++ ) {
                    expressions[i] = ( QueryExpression )actualQueryPackage.elementAt( i );
                }

                queryPackages.addElement( new QueryExpression( false, expressions ) );
            }
        }

        // execute all query-packages
        for ( int i = 0; i < queryPackages.size(); i++ ) {

            // One query per package, limited to Date from begin to end inclusive; all results are
            // merged into allTimeTrackings.
            Query trackingQuery = new Query();
            trackingQuery.setAccessControl( false );
            trackingQuery.setDocumentType( "TimeTracking" );
            trackingQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            trackingQuery.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            trackingQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
            trackingQuery.add( ( QueryExpression )queryPackages.elementAt( i ) );

            CollectionDocument timeTrackingsCollection = application.performQuery( trackingQuery );

            if ( timeTrackingsCollection.getDocumentCount() > 0 ) {
                hasEntries = true;
            }

            allTimeTrackings.add( timeTrackingsCollection, false );
        }

        // make sheet entries
        if ( hasEntries ) {

            // The worksheet is named by the resource caption, so two resources with the same
            // caption write into one worksheet.
            spreadSheet.selectWorksheet( application.getCaption( resourceLink, false ) );

            // Row 0 of the resource worksheet gets the planned job days; tracked days go to row 1
            // further down.
            int row = 0;

            // insert planned jobs for this resource

            Vector jobsWithResource = ( Vector )jobsForResource.get( resourceLink );
            if ( jobsWithResource != null ) {

                spreadSheet.selectWorksheet( "resources" );
                // The resource caption goes on the same table row as its first job that is
                // written, since tableRow only moves when a job row is written.
                setFieldValue( "Resource", tableRow, new Value( application.getCaption( resourceLink, false ) ) );

                for ( int jobIndex = 0; jobIndex < jobsWithResource.size(); jobIndex++ ) {

                    String jobKey = ( String )jobsWithResource.elementAt( jobIndex );
                    // The link is rebuilt from the stored key in the "." / "Default" / "Job"
                    // namespace and loaded without access checks.
                    DocumentLink jobLink = new DocumentLink( ".", "Default", "Job", new Value( jobKey ) );
                    Document jobDoc = null;

                    jobLink.setAccessControl( false );
                    // On failure the exception is reported and jobDoc stays null, so both dates
                    // stay null and the job writes nothing.
                    try {
                        jobDoc = application.getDocument( jobLink );
                    } catch ( AccessException ex ) {
                        application.handleException( ex );
                    } catch ( DataNotFoundException ex ) {
                        application.handleException( ex );
                    }

                    // Access control is turned back on for the link once the job is loaded.
                    jobLink.setAccessControl( true );

                    DateTime jobBegin = null;
                    DateTime jobEnd = null;
                    String employeeName = "";

                    if ( jobDoc != null ) {
                        if ( !jobDoc.getValue( "BeginDatePlanning" ).isNull() ) {
                            jobBegin = jobDoc.dateValue( "BeginDatePlanning" );
                        }
                        if ( !jobDoc.getValue( "EndDatePlanning" ).isNull() ) {
                            jobEnd = jobDoc.dateValue( "EndDatePlanning" );
                        }

                        // A job whose employee document loads with access below 2, or cannot be
                        // loaded at all, is skipped outright: it gets no table row and no planned
                        // days.
                        if ( !jobDoc.getValue( "Employee" ).isNull() ) {
                            DocumentLink empLink = jobDoc.documentLinkValue( "Employee" );
                            try {
                                empLink.setAccessControl( false );
                                // skip jobs whose employee is not readable
                                if ( application.getDocument( empLink ).getAccess() < 2 ) {
                                    continue;
                                }
                            } catch ( Exception ex ) {
                                continue;
                            }
                            employeeName = application.getCaption( empLink, false );
                        }
                    }

                    // A job without both planning dates adds nothing to either sheet.
                    if ( ( jobBegin == null ) || ( jobEnd == null ) ) {
                    } else {
                        spreadSheet.selectWorksheet( "resources" );
                        setFieldValue( "Job", tableRow, new Value( jobKey ) );
                        setFieldValue( "Begin", tableRow, new Value( jobBegin.getDateString() ) );
                        setFieldValue( "End", tableRow, new Value( jobEnd.getDateString() ) );
                        setFieldValue( "Employee", tableRow, new Value( employeeName ) );

                        tableRow++;

                        // insert job data to resource workseet
                        spreadSheet.selectWorksheet( application.getCaption( resourceLink, false ) );

                        // Example: begin 1st, end 3rd, job planned 2nd to 5th; days 1 and 2 fall
                        // inside, so cells (2,0) and (4,0) get the label and (3,0) and (5,0) get
                        // 8.0. Every job writes into row 0, so a later job overwrites the same
                        // day's cells.
                        DateTime actual = null;
                        String presence = application.getCaption( "Chart", "Planned Job Time" );
                        int day = 0;

                        // The do-while checks the date after writing, so the last pass runs on
                        // End. For Start on the 1st and End on the 3rd, the passes cover the 1st
                        // to the 3rd as days 0 to 2.
                        do {
                            if ( actual != null ) {
                                actual.add( Calendar.DAY_OF_MONTH, 1 );
                                day++;
                            } else {
                                actual = new DateTime( begin );
                            }

                            if ( ( actual.compare( jobBegin ) >= 0 ) && ( actual.compare( jobEnd ) <= 0 ) ) {

                                // The label is registered here so it has a color index before the
                                // image is drawn.
                                getColor( presence );
                                spreadSheet.set( 2 * day, row, new Cell( presence ) );
                                spreadSheet.set( 2 * day + 1, row, new Cell( 8.0 ) );
                            }
                        } while ( actual.compare( end ) < 0 );
                    }
                }
            }

            // go through each day

            DocumentLink stopped = null;
            // Tracked time goes on row 1, under the planned row.
            row = 1;
         // The entries are grouped by date string once, so each day below is a single table lookup
         // instead of a scan.
         Hashtable allTimeTrackingsSorted = sortDocuments( allTimeTrackings );
                    // select the resource sheet
                    spreadSheet.selectWorksheet( application.getCaption( resourceLink, false ) );

                    // Walks the same days as the planned loop, from begin up to and including end.
                    DateTime actual = null;
                    int day = 0;

                    do {

                        if ( actual != null ) {
                            actual.add( Calendar.DAY_OF_MONTH, 1 );
                            day++;
                        } else {
                            actual = new DateTime( begin );
                        }

                        // The lookup key is the day's date string, the same key sortDocuments
                        // uses.
                        CollectionDocument selectedTimeTrackings = getAllEntries( actual, allTimeTrackingsSorted );

                        // make inventory for that day
                        String presence;

                        if ( selectedTimeTrackings.getDocumentCount() > 0 ) {

                            // Each pass writes the same two cells, so a day with several entries
                            // shows the same as a day with one.
                            for ( int i = 0; i < selectedTimeTrackings.getDocumentCount(); i++ ) {

                                presence = application.getCaption( "Chart", "Tracked Time" );
                                getColor( presence );
                                spreadSheet.set( 2 * day, row, new Cell( presence ) );
                                spreadSheet.set( 2 * day + 1, row, new Cell( 8.0 ) );
                            }
                        }

                    } while ( actual.compare( end ) < 0 );



            // stopped is never assigned, so the method returns null in both branches.
            return stopped;
        } else {
            return null;
        }
    }


    /**
     * Group TimeTrackings by day
     *
     * @param  allDocuments : determine TimeTrackings to group
     * @return Hashtable mapping each date string to a CollectionDocument with its TimeTrackings
     */
    protected Hashtable sortDocuments( CollectionDocument allDocuments ) {

        // Keys are date strings, so entries with different times on the same day, e.g. 09:00 and
        // 15:30, land in one collection.
        Hashtable sorted = new Hashtable();

        for ( int i = 0; i < allDocuments.getDocumentCount(); i++ ) {

            Document actual = allDocuments.getDocument( i );
            DateTime date = actual.dateTimeValue( "Date" );

            CollectionDocument entriesForDay = ( CollectionDocument )sorted.get( date.getDateString() );
            if ( entriesForDay == null ) {
                entriesForDay = new CollectionDocumentImpl( application, "" );
                sorted.put( date.getDateString(), entriesForDay );
            }

            entriesForDay.addDocument( actual );
        }

        return sorted;
    }


    /**
     * get all TimeTrackings for selected day
     *
     * @param  day to determine TimesTrackings from
     * @param  all TimeTrackings
     * @return CollectionDocument with TimeTrackings from day
     */
    protected CollectionDocument getAllEntries( DateTime day, Hashtable all ) {

        // An empty collection is returned rather than null, so callers can take the count without
        // a null check.
        CollectionDocument entries = ( CollectionDocument )all.get( day.getDateString() );

        if ( entries == null ) {
            return new CollectionDocumentImpl( application, "" );
        }

        return entries;
    }


    /**
     * Format the style
     */
    public void format( DocumentWriter output ) {
        // Writes the title, then the image built from the worksheets, then the "resources" table,
        // then the parameter info; it relies on evaluate having stored the parameters.
        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        // The same file name is passed to createImage for writing and to the Image element for
        // display.
        String filename = ChartUtils.getDefaultImageFileName( parameters );

        setImage( createImage( filename ) );
        output.add( new Image( filename ) );
        ChartUtils.addWorksheet( this, output, null, "resources" );

        ChartUtils.addDefaultParameterInfo( this, output );
    }


    /**
     * Create Bar chart
     *
     * @param filename
     */
    public File createImage( String filename ) {

        DateTime s;
        DateTime t;

        int textHeight;
        int blockHeight;
        int width = parameters.intValue( "Width" );

        int height;

        // Determine the text line height
        blockHeight = 2 * parameters.intValue( "LineHeight" );
        textHeight = parameters.intValue( "LineHeight" );

        ImageMaker imageMaker = new ImageMaker();

        // compute height of all lines
        int lineCount = 0;

        Collection sortedList = new Collection( application );

        // The worksheet names are sorted once, and all three passes below use this order, so the
        // name column and the bars line up.
        for ( int i = 0; i < spreadSheet.getWorksheetCount();i++ ) {

            String name = spreadSheet.getWorksheetName( i );
            sortedList.add( new Value( name ) );
        }

        Sorting nameSorting = new Sorting( application );

        sortedList.sort( nameSorting );

        for ( int i = 0; i < sortedList.size();i++ ) {

            String name = sortedList.get( i ).stringValue();

            if ( name.equals( "default" ) || name.equals( "message" ) || name.equals( "resources" ) ) {
                continue;
            }

            spreadSheet.selectWorksheet( name );
            spreadSheet.setWorksheetProperty( "BORDER", "1" );
            // Each resource sheet adds one line per row, e.g. a sheet with rows 0 and 1 adds 2.
            lineCount += spreadSheet.getMaxY() + 1;
        }

        s = parameters.dateTimeValue( "Start" );
        t = parameters.dateTimeValue( "End" );

        // A missing Start or End falls back to the current time.
        if ( s == null ) {
            s = application.now();
        }
        if ( t == null ) {
            t = application.now();
        } else {
            // The axis end moves one day on, so it also covers the day End itself that the sheet
            // loops fill last.
            t.add( Calendar.DAY_OF_YEAR, 1 );
        }

        // insert the time axis
        int timeScaleHeight = 4 * textHeight;
        // Example: with LineHeight 10, 4 lines and 2 colors, the height is 40 + (4 + 4 + 1) * 10 =
        // 130 pixels, leaving two text heights per legend entry.
        height = timeScaleHeight + ( lineCount + 2 * colors.size() + 1 ) * textHeight;
        imageMaker.createImage( width, height, filename );

        TimeLegend employeeList = new TimeLegend( imageMaker, 0,  timeScaleHeight, lineCount * textHeight );
        int legendLine = 0;

        for ( int i = 0; i < sortedList.size();i++ ) {

            String name = sortedList.get( i ).stringValue();

            if ( name.equals( "default" ) || name.equals( "message" ) || name.equals( "resources" ) ) {
                continue;
            }

            // The counter is raised before use, so lines are numbered from 1; each sheet gets its
            // name on its first line and blank entries for rows 1 to getMaxY, which matches
            // lineCount.
            legendLine++;
            spreadSheet.selectWorksheet( name );
            employeeList.add( legendLine, name, -1, 1 );

            for ( int j = 1; j <= spreadSheet.getMaxY(); j++ ) {
                legendLine++;
                employeeList.add( legendLine, "", -1, 1 );
            }
        }

        // The name column's width sets where the time axis starts, and the axis gets the rest of
        // the image width.
        int employeeListWidth = employeeList.calculateWidth();

        new TimeScale( application, imageMaker, s,  t, employeeListWidth,  -1, width - employeeListWidth,  timeScaleHeight );
        TimeLines lines = new TimeLines( imageMaker, s, t, employeeListWidth, timeScaleHeight, width - employeeListWidth, lineCount * textHeight, false );
        int line = 0;

        // lines for every worksheet
        for ( int i = 0; i < sortedList.size();i++ ) {

            String name = sortedList.get( i ).stringValue();

            if ( name.equals( "default" ) || name.equals( "message" ) || name.equals( "resources" ) ) {
                continue;
            }

            spreadSheet.selectWorksheet( name );

            // The line numbering runs from 1 in the same order as the name column, so each bar row
            // sits beside its name.
            for ( int y = 0; y <= spreadSheet.getMaxY();y++ ) {
                line++;
                DateTime date = new DateTime( s );
                lines.add( new TimeLines.Symbol( null, line, date, 0, 0 ) );

                // Even columns hold labels and odd columns hold the 8.0 values, so column x stands
                // for day x/2, e.g. column 4 is Start plus 2 days, drawn up to the next day.
                for ( int x = 0; x <= spreadSheet.getMaxX();x += 2 ) {
                    if ( x != 0 ) {
                        date.add( Calendar.DAY_OF_MONTH, 1 );
                    }

                    DateTime dayEnd = new DateTime( date );
                    dayEnd.add( Calendar.DAY_OF_MONTH, 1 );

                    Cell cell = spreadSheet.get( x, y );
                    if ( cell != null ) {
                        // The bar color is the label's index in colors, the same index drawLegend
                        // uses for its swatch.
                        lines.add( new TimeLines.Line( null, line, new DateTime( date ), dayEnd, getColor( cell.getString() ), 0 ) );
                    }
                }
            }
        }

        // Bars, then the name column, then the color legend below the bar area at timeScaleHeight
        // + lineCount * textHeight.
        lines.draw();

        // insert employee list
        employeeList.draw();

        // draw the legend
        drawLegend( imageMaker,  employeeListWidth,  timeScaleHeight + lineCount * textHeight, textHeight );

        // save
        try {
            imageMaker.save();
        } catch ( IOException ex ) {
            // A failed save is passed to the application's handler, and the File is still
            // returned.
            application.handle( ex );
        }
        return new File( filename );
    }


    /**
     * Draw the legend
     */
    protected void drawLegend( ImageMaker imageMaker, int x, int y, int textHeight ) {
        // Each label moves down two text heights, with a square swatch at x and the text two text
        // heights to its right; e.g. with textHeight 10 and y 140, the first entry's text baseline
        // is 160 and its swatch spans 150 to 160.
        NiceColors nc = new NiceColors();

        for ( int i = 0; i < colors.size(); i++ ) {
            y += 2 * textHeight;

            imageMaker.setColor( Color.black );
            imageMaker.drawString(( String )colors.elementAt( i ), x + 2 * textHeight, y );
            imageMaker.setColor( nc.getColor( i ) );
            imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );
        }
    }


    /**
     * Registers this class with the chart registry under "EmployeeChart" with the name
     * "PerformResourceOverviewChart".
     */
    public void registerChart() {
        ChartRegistry.registerChart( "EmployeeChart", "PerformResourceOverviewChart", getClass() );
    }
}
