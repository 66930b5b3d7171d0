/*
 * Builds a capacity chart for employees. evaluate loads the employees from the filtered source
 * data and fills one worksheet per employee with daily loads computed by UtilizationChartModel.
 * createImage later turns those worksheets into a bar image. Each employee worksheet keeps the
 * total load percentage in row 0 and one row per displayed job below it, with job names in column
 * 0 and one day per column from column 1 on. The chart range is kept as text in the default
 * worksheet, and the lowerLimit and upperLimit fields set during evaluate decide both the bar
 * colors and the legend text, so evaluate must run before format or createImage.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.ImageMaker;
import com.infodesire.v20.chart.ImageOnlyChart;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.chart.TimeLegend;
import com.infodesire.v20.chart.TimeLines;
import com.infodesire.v20.chart.TimeScale;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityIdComparator;
import de.norvovex.project.LegacyTimeAccountingSystem;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.ComparatorUtils;

public class UtilizationChart extends AbstractProjectileChart
        implements ImageOnlyChart {

    /** Lower limit for percentage value for capacity. Percent values up to it are
     *  displayed as green, values above it up to the upper limit as yellow in the capacity chart. */
    private double lowerLimit = 95;
    /** Upper limit for percentage value for capacity. Percent values above it will be
     *  displayed as red in the capacity chart. */
    private double upperLimit = 115;

    /** Creates a new instance of UtilizationChart */
    public UtilizationChart() {
        
    }
    
    public UtilizationChart( Application application ) {
        super( application, "UtilizationChart" );
    }

    /**
     * Always returns true; an employee whose link cannot be loaded is logged and left out instead
     * of failing the whole chart.
     */
    public boolean evaluate( Document parameters,
            ChartResult result ) {
        ChartInputDataFilter filter = new ChartInputDataFilter( application,
                new ProducingChartFilter( application ),
                application.fullname( "./config/charts/EmployeeChart.xml" ) );
        Map data = filter.getSourceData( parameters );

        SpreadSheet s = spreadSheet;
        // createImage reads these two cells back from the worksheet named default to get the time
        // range it draws.
        s.set( 0, 0, new Cell( parameters.stringValue( "Start" ) ) );
        s.set( 1, 0, new Cell( parameters.stringValue( "End" ) ) );

        CollectionDocument employeeDocuments = (CollectionDocument)data.get( "Employee" );
        // Employees are ordered by caption and then by id, so two employees with the same caption
        // stay separate keys; this order also decides which of them gets the plain caption as
        // worksheet name.
        SortedMap employees = new TreeMap( ComparatorUtils.chainedComparator(
                new EntityCaptionComparator( false ),
                new EntityIdComparator() ) );

        // A limit is replaced only when the parameter is present and non-null; otherwise the value
        // from an earlier run on this instance, or the default 95 or 115, stays in force.
        Value lowerLimitValue = parameters.getValue( "LowerLimit" );
        if( lowerLimitValue != null && ! lowerLimitValue.isNull() )
            this.lowerLimit = lowerLimitValue.doubleValue();
        Value upperLimitValue = parameters.getValue( "UpperLimit" );
        if( upperLimitValue != null && ! upperLimitValue.isNull() )
            this.upperLimit = upperLimitValue.doubleValue();
        // Raising upperLimit to lowerLimit keeps the color ranges ordered; with equal limits no
        // value falls into the yellow range.
        if( this.upperLimit < this.lowerLimit )
            this.upperLimit = this.lowerLimit;

        // A missing Employee entry in the source data makes the loop run zero times, so the chart
        // simply has no employee worksheets.
        for( int i = 0; employeeDocuments != null
                && i < employeeDocuments.getDocumentCount(); i++ ) {
            try {
                Employee employee = (Employee)DocumentEntityFactory.load(
                        employeeDocuments.getDocumentLink( i ), application );
                SortedSet jobs = new TreeSet( ComparatorUtils.chainedComparator(
                        new EntityCaptionComparator( false ),
                        new EntityIdComparator() ) );
                jobs.addAll( employee.getJobs() );
                employees.put( employee, jobs );
            } catch( BrokenLinkException ex ) {
                application.log( ex );
            }
        }

        Date start = parameters.dateValue( "Start" ).getTime();
        Date end = parameters.dateValue( "End" ).getTime();

        UtilizationChartModel model = new UtilizationChartModel( start, end );
        ComputationCache cache = new ComputationCache();
        // The cache and the time accounting system are created once and shared by the addToSheet
        // call of every employee.
        TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();

        Iterator i = employees.keySet().iterator();
        while( i.hasNext() ) {
            Employee employee = (Employee)i.next();
            SortedSet jobs = (SortedSet)employees.get( employee );
            addToSheet( model, timeAccountingSystem, cache, employee, jobs, s, start, end );
        }

        return true;
    }

    /**
     * The employee goes into the model first, because every cell written below is read back from
     * the loads the model has just computed.
     */
    private void addToSheet( UtilizationChartModel model,
            TimeAccountingSystem timeAccountingSystem, ComputationCache cache,
            Employee employee, Set jobs, SpreadSheet sheet, Date start, Date end ) {
        model.addEmployee( employee, jobs, timeAccountingSystem, cache );
        sheet.selectWorksheet( uniqueWorksheetName( sheet, employee.getCaption( false ) ) );

        int column = 1;

        // One column per date from start to end; columns start at 1 because column 0 holds the job
        // names.
        Iterator d = DateUtils.iterator( start, end );
        while( d.hasNext() ) {
            Date date = (Date)d.next();
            int row = 1;
            // getDisplayedJobs lists only jobs with at least one loaded day, and rows follow the
            // iteration order of that set.
            Iterator j = model.getDisplayedJobs( employee ).iterator();
            while( j.hasNext() ) {
                Job job = (Job)j.next();
                String jobName = job.getCaption( false );
                // The name in column 0 is written again for every date with the same value;
                // createImage reads it back as the legend label of the row.
                sheet.set( 0, row, new Cell( jobName ) );
                Double load = model.getLoad( employee, job, date );
                // A day with load gets the job name as a marker; days without load stay empty and
                // createImage draws no bar for them.
                if( load != null && load > 0.0 ) {
                    sheet.set( column, row, new Cell( jobName ) );
                }
                row++;
            }
            final double cHundred = 100.0;
            // Row 0 holds the summed daily factors as a percentage: factors 0.6 and 0.5 give 110,
            // which getUtilizationColor shows as yellow with the default limits 95 and 115.
            sheet.set( column, 0, new Cell( cHundred * model.getLoad( employee, date ) ) );
            column++;
        }
    }

    /**
     * Returns the caption, or the caption with a running number when a worksheet of that name
     * already exists, so each employee keeps a worksheet of its own.
     */
    private static String uniqueWorksheetName( SpreadSheet sheet, String caption ) {
        String name = caption;
        int n = 2;
        boolean taken = true;
        // Example: with worksheets A and A (2) present, A is taken, then A (2) is taken, and the
        // loop returns A (3).
        while( taken ) {
            taken = false;
            for( int k = 0; k < sheet.getWorksheetCount() && ! taken; k++ ) {
                taken = name.equals( sheet.getWorksheetName( k ) );
            }
            if( taken ) {
                name = caption + " (" + n++ + ")";
            }
        }
        return name;
    }


    /**
     * createImage writes the file and setImage keeps it; the HTML image element refers to the same
     * filename, so the file must exist before the page is shown.
     */
    public void format( DocumentWriter output ) {
        com.infodesire.v20.gui.cgi.html.Text title = new com.infodesire.v20.gui.cgi.html.Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );
        String filename = ChartUtils.getDefaultImageFileName( parameters );
        setImage( createImage( filename ) );
        output.add( new com.infodesire.v20.gui.cgi.html.Image( filename ) );
        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Sizes the image from the worksheets, then draws the employee list, time scale, bars and
     * color legend and saves to filename.
     */
    public File createImage( String filename ) {
        int width = parameters.intValue( "Width" );

        int rowHeight = 2 * parameters.intValue( "LineHeight" );
        int textHeight = parameters.intValue( "LineHeight" );
        SpreadSheet sheet = this.spreadSheet;
        ImageMaker imageMaker = new ImageMaker();

        int lineCount = 0;
        Collection sortedList = new Collection( application );
        for( int sheetIndex = 0; sheetIndex < sheet.getWorksheetCount();
                sheetIndex++ ) {
            String name = sheet.getWorksheetName( sheetIndex );
            sortedList.add( new Value( name ) );
        }
        Sorting s = new Sorting( application );
        sortedList.sort( s );
        // Worksheets named default and message hold no employee data and are skipped here and in
        // both later loops; each employee adds getMaxY() + 1 lines, its total row plus one per
        // job.
        for( int sheetIndex = 0; sheetIndex < sortedList.size(); sheetIndex++ ) {
            String name = sortedList.get( sheetIndex ).stringValue();
            if( ! name.equals( "default" ) && ! name.equals( "message" ) ) {
                sheet.selectWorksheet( name );
                sheet.setWorksheetProperty( "BORDER", "1" );
                lineCount += sheet.getMaxY() + 1;
            }
        }

        // The range comes from the text cells evaluate wrote, not from the parameters.
        DateTime begin = new Value( sheet.get( "default", 0, 0 ).getString() ).dateTimeValue();
        DateTime end = new Value( sheet.get( "default", 1, 0 ).getString() ).dateTimeValue();
        final int cFour = 4;
        int timeScaleHeight = cFour * textHeight;

        final int cSeven = 7;
        int legendHeight = cSeven * textHeight;
        // With LineHeight 12 and two employees showing 2 and 3 jobs, lineCount is 3 + 4 = 7 and
        // the height is 48 + 84 + 84 = 216 pixels: time scale, legend and data lines.
        imageMaker.createImage( width, timeScaleHeight + legendHeight + lineCount * textHeight,
                filename );

        TimeLegend employeeList = new TimeLegend( imageMaker, 0, timeScaleHeight, lineCount * textHeight );
        int legendLineCount = 0;
        for( int sheetIndex = 0; sheetIndex < sortedList.size();
                sheetIndex++ ) {
            String name = sortedList.get( sheetIndex ).stringValue();
            if( ! name.equals( "default" ) && ! name.equals( "message" ) ) {
                legendLineCount++;
                sheet.selectWorksheet( name );
                // The employee name takes its own line with last argument 1, and each job follows
                // on the next line, indented by three spaces with 0; legendLineCount advances in
                // the same order as line in the drawing loop, so labels and bars share rows.
                employeeList.add( legendLineCount, name, -1, 1 );
                for( int jobIndex = 1; jobIndex <= sheet.getMaxY(); jobIndex++ ) {
                    legendLineCount++;
                    String jobName = "   " + new Value(
                            sheet.get( name, 0, jobIndex ).getString() ).stringValue();
                    employeeList.add( legendLineCount, jobName, -1, 0 );
                }
            }
        }
        // The measured label width decides where the time scale and the bars begin, so the labels
        // must all be added before this call.
        int employeeListWidth = employeeList.calculateWidth();
        new TimeScale( application, imageMaker, begin, end, employeeListWidth, -1,
                width - employeeListWidth, timeScaleHeight );
        TimeLines dataLines = new TimeLines( imageMaker, begin, end,
                employeeListWidth, timeScaleHeight, width - employeeListWidth,
                lineCount * textHeight, false );
        int line = 0;
        for( int sheetIndex = 0; sheetIndex < sortedList.size();
                sheetIndex++ ) {
            String name = sortedList.get( sheetIndex ).stringValue();
            if( ! name.equals( "default" ) && ! name.equals( "message" ) ) {
                sheet.selectWorksheet( name );
                // yPos starts at 0 so the total row gets its own line above the job rows, matching
                // the legend.
                for( int yPos = 0; yPos <= sheet.getMaxY(); yPos++ ) {
                    line++;
                    DateTime date = new DateTime( begin );
                    dataLines.add( new TimeLines.Symbol( null, line, date, 0, 0 ) );
                    // Column xPos covers begin plus xPos - 1 days up to the next day: the date
                    // advances only from the second column on, matching addToSheet, which put the
                    // first date into column 1.
                    for( int xPos = 1; xPos <= sheet.getMaxX(); xPos++ ) {
                        if( xPos > 1 ) {
                            date.add( Calendar.DATE, 1 );
                        }
                        DateTime date2 = new DateTime( date );
                        date2.add( Calendar.DATE, 1 );
                        Cell cell = sheet.get( xPos, yPos );
                        if( cell != null ) {
                            Value value = cell.getValue();
                            if( value != null ) {
                                // Cells of type 2 get their color from getUtilizationColor on
                                // their numeric value, which gives no bar for 0 or less; any other
                                // non-null cell, such as a job-name marker, is drawn in the
                                // planned-job color.
                                if( cell.getType() == 2 ) {
                                    Color utilizationColor = getUtilizationColor( value.doubleValue() );
                                    if( utilizationColor != null ) {
                                        dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,
                                                utilizationColor, 0 ) );
                                    }
                                } else {
                                    dataLines.add( new TimeLines.Line( null, line, new DateTime( date ), date2,
                                            GanttColors.PLANNED_JOB, 0 ) );
                                }
                            }
                        }
                    }
                }
            }
        }
        // Bars are drawn before the employee labels, and the color legend goes below the last data
        // line.
        dataLines.draw();
        employeeList.draw();
        drawLegend( imageMaker, employeeListWidth, timeScaleHeight + lineCount * textHeight, textHeight );
        // A failed save is only logged; the File for filename is still returned.
        try {
            imageMaker.save();
        } catch( IOException ex ) {
            application.log( ex );
        }
        return new File( filename );
    }


    /**
     * Draws three entries two text lines apart, starting two lines below y: a square swatch of
     * side textHeight at x and its caption 2 * textHeight to the right; the last entry sits six
     * lines below y, inside the seven-line area createImage reserves.
     */
    protected void drawLegend( ImageMaker imageMaker, int x, int y,
            int textHeight ) {
        y += 2 * textHeight;

        imageMaker.setColor( Color.black );
        // The limits are printed as doubles, so the default upper limit reads ( >115.0 % ).
        imageMaker.drawString( application.getCaption( "Chart", "OverLoaded" )
                + " ( >" + upperLimit + " % )", x + 2 * textHeight, y );
        imageMaker.setColor( Color.red );
        imageMaker.fillRect( x, y - textHeight, textHeight, textHeight );

        imageMaker.setColor( Color.black );
        imageMaker.drawString( application.getCaption( "Chart", "FullCapacity" )
                + " ( >" + lowerLimit + " % )", x + 2 * textHeight, y + 2 * textHeight );
        imageMaker.setColor( Color.yellow );
        imageMaker.fillRect( x, y + 2 * textHeight - textHeight, textHeight, textHeight );

        imageMaker.setColor( Color.black );
        imageMaker.drawString( application.getCaption( "Chart", "Normal" ), x + 2 * textHeight, y + 4 * textHeight );
        imageMaker.setColor( Color.green );
        imageMaker.fillRect( x, y + 4 * textHeight - textHeight, textHeight, textHeight );
    }

    public void registerChart() {
        ChartRegistry.registerChart( "CapacityChart", "PerformUtilizationChart", getClass() );
    }

    /**
     * The ranges are closed at the top: with limits 95 and 115, 95 is green, 95.5 and 115 are
     * yellow and 120 is red; 0 or less gives null, so a day without load gets no bar.
     */
    public Color getUtilizationColor( double utilization ) {
        if( utilization > 0.0
                && utilization <= lowerLimit ) {
            return Color.green;
        } else if( utilization > lowerLimit
                && utilization <= upperLimit ) {
            return Color.yellow;
        } else if( utilization > upperLimit ) {
            return Color.red;
        }
        return null;
    }
}
