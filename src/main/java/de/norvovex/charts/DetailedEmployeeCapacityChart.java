/*
 * Builds a spreadsheet of capacity figures per employee and project across a sequence of time
 * periods, and can render those figures as a bar image. The public evaluate picks the employees,
 * either from the linked employees in the input data or by loading all of them. It then calls the
 * per-employee evaluate, which writes one row per project with nonzero capacity, an N/A row and a
 * sum row. Those sums are also copied into a second worksheet named ImageData, which createImage
 * later reads to draw the bars. The fields parameters, startX, topProjectCache and
 * relevantProjectActivities are filled by evaluate, so format and createImage must run after it.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.project.CapacityChart;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Chart whose first columns hold the employee, an optional top project and the project, followed
 * by one column per period.
 */
public class DetailedEmployeeCapacityChart extends AbstractProjectileChart {

    /**
     * Set only by the application constructor, from the ShowTopProjectInChart customization; when
     * true, addColumns inserts a TopProject column and getTopProject resolves parents.
     */
    boolean useTopProject;
    /**
     * Column index of the first period column, computed by addColumns; period u is written to
     * column u + startX.
     */
    int startX;
    /**
     * When true, capacity values are multiplied by 100 before being stored; with the no-argument
     * constructor it keeps the default false.
     */
    boolean showPercentageValues;

    /**
     * Maps a project link to its resolved top-project link; recreated on every evaluate call so
     * results do not carry over between runs.
     */
    Hashtable topProjectCache;

    /**
     * Kept from evaluate because format and createImage read Start, End, WithImage, Width and
     * LineHeight from it.
     */
    Document parameters;

    /**
     * Activity values passed to getDetailedCapacity; evaluate fills it from the parameters or from
     * four default values.
     */
    private Collection relevantProjectActivities;


    public DetailedEmployeeCapacityChart() {

        super();

    }


    /**
     * Reads the Projectile customization; if it is null or lacks the keys, useTopProject stays
     * false and showPercentageValues becomes true.
     */
    public DetailedEmployeeCapacityChart( Application application ) {

        super( application, "DetailedEmployeeCapacityChart" );

        Projectile projectile = (Projectile)application.getData( "Projectile" );
        Document config = projectile.getCustomization( "Projectile" );
        if ( config != null && config.hasValue( "ShowTopProjectInChart" ) ) {
            if ( config.booleanValue( "ShowTopProjectInChart" ) ) {
                useTopProject = true;
            }
        }
        if ( config != null && config.hasValue( "ChartsShowPercentageValues" ) )
            showPercentageValues = config.booleanValue( "ChartsShowPercentageValues" );
        else
            showPercentageValues = true;

    }


    /**
     * Example: with useTopProject the columns are Employee 0, TopProject 1 and Project 2, leaving
     * startX at 3; without it, Project is column 1 and startX is 2.
     */
    protected void addColumns() {

        startX = 0;

        addColumn( "default", startX++, "Employee", new TemplateBasedValueFormat() );
        if ( useTopProject )
            addColumn( "default", startX++, "TopProject", new TemplateBasedValueFormat() );

        addColumn( "default", startX++, "Project", new TemplateBasedValueFormat() );

    }


    /**
     * Order matters: columns are added before any row is written, the cache and activity list are
     * set before the per-employee calls, and finish runs last to build the headers.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        this.parameters = parameters;

        addColumns();

        Collection inputData = parameters.collectionValue( "Inputdata" );

        topProjectCache = new Hashtable();

        // Without a RelevantProjectActivities parameter, the list defaults to Active, Passive,
        // Open and Advance.
        if ( parameters.hasValue( "RelevantProjectActivities" ) )
            relevantProjectActivities = parameters.collectionValue( "RelevantProjectActivities" );
        else {
            relevantProjectActivities = new Collection( application );
            relevantProjectActivities.add( new Value( "Active" ) );
            relevantProjectActivities.add( new Value( "Passive" ) );
            relevantProjectActivities.add( new Value( "Open" ) );
            relevantProjectActivities.add( new Value( "Advance" ) );
        }

        Collection employees = null;

        if ( inputData != null ) {
            for ( int i = 0; i < inputData.size(); i++ ) {
                Value value = inputData.get( i );
                if ( value.getType() == 8 ) {
                    if ( value.documentLinkValue().getType().equals( "Employee" ) ) {
                        // The collection is created lazily, so employees stays null when the input
                        // holds no employee links, and that null triggers the load-all query
                        // below.
                        if ( employees == null ) {
                            employees = new Collection( application );
                            employees.sort( application.getDescriptiveSorting() );
                        }
                        // A sort is set before any add, so the employee links are collected in
                        // descriptive order.
                        employees.add( value, (byte) 1 );
                    }
                }
            }
        }

        // The fallback loads every Employee document, sorted in the same descriptive order as the
        // collected links.
        if ( employees == null ) {
            Query query = new Query();
            query.setDocumentType( "Employee" );
            query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            query.setSorting( application.getDescriptiveSorting() );
            employees = application.performQuery( query ).getCollection();
        }

        SpreadSheet sheet = spreadSheet;

        sheet.setWorksheetProperty( "BORDER", "1" );

        // When true, getProjects and getCapacity are asked for top projects instead of all
        // projects.
        boolean topProjectsOnly = false;
        if ( parameters.hasValue( "TopProjectsOnly" ) )
            topProjectsOnly = parameters.booleanValue( "TopProjectsOnly" );

        // Unit links from the input become a filter; a null units collection means that no
        // employee is filtered out by unit.
        Collection units = null;
        if ( inputData != null ) {
            for ( int i = 0; i < inputData.size(); i++ ) {
                Value value = inputData.get( i );
                if ( value.getType() == 8 ) {
                    if ( value.documentLinkValue().getType().equals( "Unit" ) ) {
                        if ( units == null )
                            units = new Collection( application );
                        units.add( value, (byte) 1 );
                    }
                }
            }
        }

        // Each call appends the employee's rows below the current last row, so the employees
        // appear in the sheet in collection order.
        for ( int i = 0; i < employees.size(); i++ ) {

            DocumentLink employeeLink = employees.get( i ).documentLinkValue();
            evaluate( employeeLink, sheet, parameters.dateTimeValue( "Start" ),
                    parameters.dateTimeValue( "End" ), parameters.stringValue( "Period" ), topProjectsOnly, units );
        }

        finish( sheet );

        return true;

    }


    /**
     * Follows ParentProject links upward until one is null and returns a link to the last document
     * loaded; for example, A with parent B, whose parent C has none, gives C. It returns null when
     * useTopProject is false or the link is null.
     */
    protected DocumentLink getTopProject( DocumentLink projectLink ) {

        if ( useTopProject && projectLink != null ) {

            DocumentLink topProjectLink =
                    (DocumentLink)topProjectCache.get( projectLink );

            if ( topProjectLink != null )
                return topProjectLink;

            topProjectLink = new DocumentLink( projectLink );
            Document topProject = null;

            while ( topProjectLink != null ) {

                // Applied to every link in the chain, including the parent links read from each
                // loaded project.
                topProjectLink.setAccessControl( false );

                try {
                    topProject = application.getDocument( topProjectLink );
                    topProjectLink = topProject.documentLinkValue( "ParentProject" );
                } catch ( Exception ex ) {
                    // After a failure the walk stops; if no document was loaded yet, the copy of
                    // the original link is what gets cached and returned.
                    application.handleException( ex );
                    break;
                }

            }

            if ( topProject != null )
                topProjectLink = new DocumentLink( topProject );

            // Results, including those of failed walks, are cached so that repeated calls for the
            // same project within one run do not walk the chain again.
            topProjectCache.put( projectLink, topProjectLink );
            return topProjectLink;

        }
        else
            return null;

    }


    /**
     * Writes one employee's block: an employee label, one row per qualifying project, an N/A row
     * and a Summe row. It also appends one row of totals to ImageData.
     */
    protected void evaluate( DocumentLink employeeLink, SpreadSheet sheet,
                             DateTime begin, DateTime end, String period,
                             boolean topProjectsOnly, Collection units ) {

        Document employee = null;
        // Employees that cannot be accessed are skipped without reporting; datastore failures are
        // reported and then skipped.
        try {
            employee = application.getDocument( employeeLink );
        } catch ( AccessException e ) {
            return;
        } catch ( DatastoreException e ) {
            application.handleException( e );
            return;
        }

        // With a unit filter, the employee must have a Unit collection sharing at least one entry
        // with the selected units.
        if ( units != null ) {
            if ( ( employee.collectionValue( "Unit" ) == null ) || ( !employee.collectionValue( "Unit" ).containsAny( units ) ) )
                return;
        }

        employeeLink.toString();

        // The block starts on the first empty row of the current worksheet, so earlier employees'
        // rows are kept.
        int row = sheet.getMaxY() + 1; // first empty row
        Projectile projectile = (Projectile)application.getData( "Projectile" );
        Employee employeeUtil = projectile.createEmployee( employee );
        // The period string is turned into the constant and factor that getDetailedCapacity uses
        // to split begin to end into intervals.
        int periodConstant = CapacityChart.periodString2Constant( period );
        int periodFactor = CapacityChart.periodString2Factor( period );
        Employee.PeriodCapacityResult result = null;

        try {
            result = employeeUtil.getDetailedCapacity( begin, end,
                                                       periodConstant, periodFactor,
                                                       relevantProjectActivities );
        } catch ( DataNotFoundException ex ) {
            application.handleException( ex );
            return;
        }

        Collection projects = result.getProjects( !topProjectsOnly );
        projects.sort( application.getDescriptiveSorting() );
        // The employee name goes on the block's first row, which is also the first project row if
        // any project qualifies.
        Cell cell = new Cell( employee.getDisplayName( false ) );
        setFieldValue( "Employee", row, cell );
        // A project gets a row only if its document loads and its Active value is Active, Passive,
        // Open or Advance; this check is fixed and does not use relevantProjectActivities.
        for ( int u = 0; u < projects.size(); u++ ) {
            DocumentLink projectLink = projects.get( u ).documentLinkValue();

            projectLink.setAccessControl( false );
            Document projectDoc = null;
            try {
                projectDoc = application.getDocument( projectLink );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }

            if ( projectDoc != null ) {

                if ( projectDoc.getValue( "Active" ) != null ) {
                    if ( !projectDoc.getValue( "Active" ).isNull() ) {
                        String active = projectDoc.stringValue( "Active" );
                        if ( active.equals( "Active" ) || active.equals( "Passive" ) || active.equals( "Open" ) || active.equals( "Advance" ) )
                            row = addProjectData( result, projectLink, topProjectsOnly, row, sheet, period );
                    }
                }
            }
        }
        
        // A null project link yields the row captioned N/A; like the other rows, it is written
        // only when it has nonzero capacity.
        row = addProjectData( result, null, topProjectsOnly, row, sheet, period );

        // In ImageData, column 0 holds employee names, row 0 holds the period headers, and cells
        // from column 1 hold the values. The variable x here is a row index.
        sheet.selectWorksheet( "ImageData" );
        int x = sheet.getMaxY() + 1;
        sheet.set( 0, x, new Cell( employee.getDisplayName( false ) ) );
        sheet.selectWorksheet( "default" );

        double[] sumCapacities = result.getTotalCapacity();
        for ( int u = 0; u < sumCapacities.length; u++ ) {
            // The Summe label is written once, in the Project column of the sum row.
            if ( u == 0 ) {
                setFieldValue( "Project", row, "Summe" );
            }
            String columnName = "";
            TimePeriod interval = result.getPeriodInterval( u );
            DateTime begin2 = interval.getStart();
            DateTime end2 = interval.getEnd();
            columnName = CapacityChart.getPeriodStatement( period, begin2, end2 );
            // Example: a total of 0.75 is stored as 75.0 when percentages are on, displayed with
            // two decimals.
            double fak = sumCapacities[u];
            if ( showPercentageValues )
                fak *= 100.0;
            Cell temp = new Cell( columnName );
            // Row 0 gets the period names; project rows and the sum row write the same names again
            // for the same columns.
            sheet.set( u + startX, 0, temp );
            temp = new Cell( fak );
            temp.setProperty( "PRECISION", "2" );
            sheet.set( u + startX, row, temp );

            sheet.selectWorksheet( "ImageData" );

            // Only the first employee row in ImageData writes the header, as begin and end dates
            // separated by a newline, which createImage splits into two labels.
            if ( x == 1 )
                sheet.set( u + 1, 0, new Cell( begin2.getDateString() + "\n" + end2.getDateString() ) );

            // ImageData period columns start at 1, not at startX, because that sheet has only the
            // name column before them.
            sheet.set( u + 1, x, new Cell( temp ) );
            sheet.selectWorksheet( "default" );

        }
        row += 2;

    }


    /**
     * Returns row unchanged when every period value is zero, otherwise writes one row and returns
     * row + 1. For example, [0, 0] adds nothing, while [0, 0.5] adds a row.
     */
    private int addProjectData( Employee.PeriodCapacityResult result, DocumentLink projectLink,
                                 boolean topProjectsOnly, int row, SpreadSheet sheet, String period ) {

        double[] projectCapacities = result.getCapacity( projectLink, topProjectsOnly );
        boolean capacityUsed = false;
        for ( int u = 0; u < projectCapacities.length; u++ ) {
            double fak = projectCapacities[u];
            if ( fak != 0.0 )
                capacityUsed = true;
        }
        if ( !capacityUsed )
            return row;

        for ( int u = 0; u < projectCapacities.length; u++ ) {
            // Looked up once per period, but after the first lookup the cache answers.
            DocumentLink topProjectLink = getTopProject( projectLink );
            // The null link stands for the N/A row, so both label columns get the N/A caption.
            if ( projectLink == null ) {
                setFieldValue( "Project", row, application.getCaption( "Chart", "N/A" ) );
                setFieldValue( "TopProject", row, application.getCaption( "Chart", "N/A" ) );
            }
            else {
                setFieldValue( "Project", row, application.getCaption( projectLink, false ) );
                setFieldValue( "TopProject", row, application.getCaption( topProjectLink, false ) );
            }
            String columnName = "";
            TimePeriod interval = result.getPeriodInterval( u );
            DateTime begin2 = interval.getStart();
            DateTime end2 = interval.getEnd();
            columnName = CapacityChart.getPeriodStatement( period, begin2, end2 );
            double fak = projectCapacities[u];
            if ( showPercentageValues )
                fak *= 100.0;
            Cell temp = new Cell( columnName );
            sheet.set( u + startX, 0, temp );
            temp = new Cell( fak );
            temp.setProperty( "PRECISION", "2" );
            sheet.set( u + startX, row, temp );
        }
        row++;

        return row;

    }


    /**
     * Groups job documents by their Employee string into one collection per employee; jobs that
     * cannot be accessed or loaded are left out.
     */
    protected Hashtable sort( CollectionDocument jobs ) {

        Hashtable sorted = new Hashtable();

        for ( int u = 0; u < jobs.getDocumentCount(); u++ ) {
            DocumentLink jobLink = jobs.getDocumentLink( u );
            Document job = null;
            try {
                job = application.getDocument( jobLink );
            } catch ( AccessException e ) {
                continue;
            } catch ( DatastoreException e ) {
                application.handleException( e );
                continue;
            }

            String employee = job.stringValue( "Employee" );
            CollectionDocument employeeJob = (CollectionDocument)sorted.get( employee );
            if ( employeeJob == null ) {
                employeeJob = new CollectionDocumentImpl( application, "" );
                sorted.put( employee, employeeJob );
            }
            employeeJob.addDocument( job, (byte) 1 );
        }

        return sorted;

    }


    /**
     * Called once after all employee rows exist, so the headers cover every column that was
     * written.
     */
    public void finish( SpreadSheet sheet ) {

        generateColumnHeaders();

    }

    /**
     * Writes a bold title with the Start and End dates, then the default worksheet and the
     * parameter info, and adds the image only when WithImage is true.
     */
    public void format( DocumentWriter output ) {

        String titleString = getTitle();
        titleString = titleString + ":  " + parameters.dateValue( "Start" ).getDateString() + " - " +
                              parameters.dateValue( "End" ).getDateString();
        Text title = new Text( titleString );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        ChartUtils.addWorksheet( this, output, "", "default" );
        ChartUtils.addDefaultParameterInfo( this, output );

        /* create chart image */
        if ( parameters.hasValue( "WithImage" ) ) {
            if ( parameters.booleanValue( "WithImage" ) ) {
                String filename = ChartUtils.getDefaultImageFileName( parameters );
                File image = createImage( filename );
                setImage( image );
                output.add( new Image( filename ) );
            }
        }

    }


    /**
     * Draws grouped bars from ImageData: one group per period, one bar per employee in that group,
     * and a gap one bar wide after each group.
     */
    public File createImage( String filename ) {

        int width = parameters.intValue( "Width" );
        int height = 2 * parameters.intValue( "LineHeight" );
        int lineHeight = parameters.intValue( "LineHeight" );
        SpreadSheet sheet = spreadSheet;
        sheet.selectWorksheet( "ImageData" );

        int maxy = sheet.getMaxY();
        int maxx = sheet.getMaxX();

        ImageMaker maker = new ImageMaker();
        // With no period column or no employee row, it saves a small image that only holds the
        // NoImageData caption.
        if ( ( maxx == 0 ) || ( maxy == 0 ) ) {

            maker.createImage( width, 3 * lineHeight, filename );
            maker.setColor( java.awt.Color.black );
            maker.drawString( application.getCaption( "Chart", "NoImageData" ), 0, 2 * lineHeight );
            try {
                maker.save();
            } catch ( IOException ex ) {
                application.log( ex );
            }
            return new File( filename );

        }

        // Half of Width, clamped to the range 200 to 1000, is the vertical size of the plot, and
        // that size stands for 120 percent.
        width /= 2;

        NiceColors colors = new NiceColors();

        if ( lineHeight < 6 )
            lineHeight = 6;
        if ( lineHeight > 24 )
            lineHeight = 24;
        if ( width < 200 )
            width = 200;
        if ( width > 1000 )
            width = 1000;
        // height is the bar width: twice LineHeight, clamped to 6..24 separately from lineHeight.
        if ( height < 6 )
            height = 6;
        if ( height > 24 )
            height = 24;

        // Example: 3 periods, 2 employees, bar width 20 and lineHeight 10 give w = 3*3*20 + 20 +
        // 30 = 230.
        int w = maxx * ( maxy + 1 ) * height + 1*height + 3 * lineHeight;
        // Below the plot, the height adds room for two date rows and a legend entry every two
        // lines per employee.
        int h = width + 4 * lineHeight + 2 * maxy * lineHeight;
        maker.createImage( w, h, filename );
        maker.setColor( java.awt.Color.black );

        // The font is set only when a size fitting lineHeight was found.
        FontMetrics metrics = createFontForHeight( lineHeight );
        if ( metrics != null )
            maker.setFont( metrics.getFont() );

        int startx = (int)( 1.5 * lineHeight );
        int starty = lineHeight + width;

        int hundredPercent = width * 100 / 120;

        maker.setColor( java.awt.Color.black );
        maker.fillRect( startx,
                        starty,
                        (int)( w - startx - 1.5 * lineHeight ), 1 );
        maker.fillRect( startx, lineHeight, 1, width );

        /* axis labels */
        maker.drawString( "%", lineHeight, lineHeight );
        maker.drawString( "t", w - lineHeight, (int)( starty + 0.5 * lineHeight ) );

        /* captions of the period label rows */
        maker.drawString( application.getCaption( "Charts", "Begin" ), 0, starty + lineHeight );
        maker.drawString( application.getCaption( "Charts", "End" ), 0, starty + 2 * lineHeight );

        /* labels in x axis */
        for ( int u = 1; u <= maxx; u++ ) {
            // Each group label sits at the group's first bar, so the offset adds 1 bar width to
            // the group start.
            int x = ( ( u-1 ) * ( maxy + 1 ) + 1 ) * height;
            String value = sheet.get( u, 0 ).getString();
            String first = value.substring( 0, value.indexOf( "\n" ) );
            String second = value.substring( value.indexOf( "\n" ) + 1 );
            maker.drawString( first, startx + x, starty + lineHeight );
            maker.drawString( second, startx + x, starty + 2 * lineHeight );
        }

        /* y axis ticks and 100% line */
        for ( int u = 1; u < 10; u++ )
            maker.fillRect( startx - 5, starty - ( hundredPercent * u / 10 ), 10, 1 );

        maker.fillRect( startx, starty - hundredPercent,
                        (int)( w - startx - 1.5 * lineHeight ), 1 );
        maker.drawString( "100", 0, starty - hundredPercent + lineHeight / 2 );
        maker.drawString( "50", 0, starty - hundredPercent / 2 + lineHeight / 2 );

        for ( int u = 1; u <= maxx; u++ ) {
            for ( int i = 1; i <= maxy; i++ ) {
                // Example: period 2, employee 1, two employees and bar width 20 give ((1*3)+1)*20
                // = 80 pixels from startx.
                int x = ( ( u - 1 ) * ( maxy + 1 ) + i ) * height;
                double percent = sheet.get( u, i ).getNumber();
                // Example: 60 percent on a 300 plot gives a bar 150 pixels high.
                int h2 = (int)( percent / 120 * width );

                // Above 100 percent, the employee colour fills up to the 100 line and the excess
                // is drawn in red; above 120 percent the red part stops at the plot top.
                if ( percent > 100 ) {

                    maker.setColor( colors.getColor( i ) );
                    maker.fillRect( startx + x,
                                    starty - hundredPercent,
                                    height,
                                    hundredPercent );

                    maker.setColor( java.awt.Color.black );
                    maker.drawRect( startx + x,
                                    starty - hundredPercent,
                                    height,
                                    hundredPercent );

                    if ( percent > 120 ) {

                        maker.setColor( java.awt.Color.black );
                        maker.drawRect( startx + x,
                                        starty - width,
                                        height,
                                        width - hundredPercent );


                        maker.setColor( java.awt.Color.red );
                        maker.fillRect( startx + x + 1,
                                        starty - width,
                                        height - 1,
                                        width - hundredPercent );

                    }
                    else {

                        maker.setColor( java.awt.Color.black );
                        maker.drawRect( startx + x,
                                        starty - h2,
                                        height,
                                        h2 - hundredPercent );


                        maker.setColor( java.awt.Color.red );
                        maker.fillRect( startx + x + 1,
                                        starty - h2 + 1,
                                        height - 1,
                                        h2 - hundredPercent - 1 );

                    }

                }
                else {

                    maker.setColor( colors.getColor( i ) );
                    maker.fillRect( startx + x,
                                    starty - h2,
                                    height,
                                    h2 );

                    maker.setColor( java.awt.Color.black );
                    maker.drawRect( startx + x,
                                    starty - h2,
                                    height,
                                    h2 );

                }

            }

        }

        /* legend: one entry per employee */
        for ( int i = 1; i <= maxy; i++ ) {
            // Legend entries are two lines apart, starting below the begin and end label rows,
            // with a colour box to the left of the name.
            int y = starty + 3 * lineHeight + 2 * i * lineHeight;

            maker.setColor( java.awt.Color.black );
            String text = sheet.get( 0, i ).getString();
            maker.drawString( text, 2 * lineHeight, y );

            maker.setColor( colors.getColor( i ) );
            maker.fillRect( lineHeight, y - lineHeight, lineHeight, lineHeight );
        }

        try {
            maker.save();
        } catch ( IOException ex ) {
            application.log( ex );
        }

        // Switches back to the default worksheet so that later writes do not land in ImageData.
        sheet.selectWorksheet( "default" );
        return new File( filename );

    }


    /**
     * Find the biggest font (at most as big as the given one) whose height is small
     * enough.
     */
    private FontMetrics createFontForHeight( int fontHeight ) {

        // The font family comes from the DefaultGraphicsFont system property, or Dialog when that
        // is unset.
        String fontName = System.getProperty( "DefaultGraphicsFont" );
        if ( fontName == null )
            fontName = "Dialog";
        Font font = new Font( fontName, Font.PLAIN, fontHeight );
        int size = fontHeight;
        boolean found = false;
        // Shrinks the point size by one each pass until the measured line height fits, and returns
        // null if no size above zero does.
        while ( size > 0 ) {
            FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
            if ( fontMetrics.getHeight() <= fontHeight )
                return fontMetrics;
            size--;
            font = new Font( font.getName(), Font.PLAIN, size );
        }
        return null;

    }


    /**
     * Registers this chart at the ChartRegistry.
     */
    public void registerChart() {

        ChartRegistry.registerChart( "CapacityChart", "PerformDetailedCapacityChart",
                                     getClass() );
        // The same class and key are registered under the EmployeeChart group as well.
        ChartRegistry.registerChart( "EmployeeChart", "PerformDetailedCapacityChart",
                                     getClass() );

    }


}
