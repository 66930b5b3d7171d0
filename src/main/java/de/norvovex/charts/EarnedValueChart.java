/*
 * Builds an earned-value report for one parent project: it reads the chart parameters, groups the
 * project's jobs, and for every group and reporting period works out planned, target, tracked,
 * progress and earned-value figures. Each figure lives in a row map keyed by the period's start
 * DateTime, plus the keys "Caption", "Part" and "Sum", and is folded into sum rows and
 * running-total rows. evaluate then saves two line charts as JPEG files with JFreeChart and writes
 * a landscape table document through the IOWriter chosen by "Display". It embeds both images,
 * optionally adds a project-state and cost table, and ends with the chart parameters. The private
 * writers emit cells one after another, so every row must supply exactly as many cells as its
 * table has columns.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.NiceColors;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.Text;
import com.infodesire.v20.format.writer.IOWriter;
import com.infodesire.v20.format.writer.itext.PdfWriter;
import com.infodesire.v20.format.writer.itext.RtfWriter;
import com.infodesire.v20.format.writer.poi.HSSFWriter;
import com.infodesire.v20.format.writer.view.CsvWriter;
import com.infodesire.v20.format.writer.view.HtmlWriter;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.earnedValue.EarnedValueConstants;
import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.TimeTrackingUtils;
import de.norvovex.project.BudgetLimit;
import de.norvovex.project.DirectCost;
import de.norvovex.project.Project;
import de.norvovex.project.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Registered as "EarnedValue"; evaluate does all computation and output in a single pass and keeps
 * its parameter document in instance state.
 */
public class EarnedValueChart extends AbstractProjectileChart
    implements EarnedValueConstants {
    /**
     * Overwritten at the start of every evaluate call, so one instance holds only the parameters
     * of its latest run.
     */
    private Document parameters;
    /**
     * Returned unchanged by createSpecialView.
     */
    private View specialView;
    /**
     * Looked up under the module name "EarnedValue" by the application constructor; it supplies
     * the period boundaries, the job groups and the project-based progress values.
     */
    private EarnedValueModule earnedValueModule;
    /**
     * Two-decimal pattern shared by all cells; each cell receives its own clone, so no writer ever
     * holds or changes the shared DecimalFormat, which is mutable and not synchronized.
     */
    private static NumberFormat numberFormat =
        new DecimalFormat( "0.00" );

    /**
     * Creates an instance with neither application nor module; registerChart uses only getClass
     * and needs neither.
     */
    public EarnedValueChart() {

    }

    /**
     * Passes the chart name to the base class and resolves the earned-value module once, so every
     * evaluate call on this instance shares it.
     */
    public EarnedValueChart( Application application ) {
        super( application, "EarnedValueChart" );
        earnedValueModule = ( EarnedValueModule ) application.getModule( "EarnedValue" );
    }

    /**
     * Returns true on every path that ends normally, including a caught BaseException or
     * IOException. A RuntimeException, such as an unsupported progress calculation, is not caught
     * and propagates, but the finally block still closes the output stream. Results reach the
     * caller only through the files registered on result.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        FileOutputStream out = null;
        try {
            this.parameters = parameters;
            new ChartInputDataFilter( application, new ProjectChartFilter( application ),
                application.fullname( "./config/charts/EarnedValue.xml" ) );

            // A Display value that matches none of the five names leaves format at 0, so an
            // unknown value such as "ODS" produces HTML just as a missing one does.
            byte format = 0;
            String display = parameters.stringValue( "Display" );

            // 0 = HTML, 3 = PDF, 4 = RTF, 2 = CSV, 7 = XLS
            if ( display == null || display.equals( "HTML" ) ) format = 0;
            else if ( display.equals( "PDF" ) ) format = 3;
            else if ( display.equals( "RTF" ) ) format = 4;
            else if ( display.equals( "CSV" ) ) format = 2;
            else if ( display.equals( "XLS" ) ) format = 7;

            // Only the first directory returned is used. The report file and two image files with
            // suffixes "_1" and "_2" are all created there.
            String[] path = application.getDownloadableDirectories( "./charts", "$charts", true );
            File file = getOutputFile( path[ 0 ], format );
            File file1_image = getOutputFile( path[ 0 ], "_1", ( byte ) 8 );
            File file2_image = getOutputFile( path[ 0 ], "_2", ( byte ) 8 );
            // The report file is registered at once with false; the two images are registered
            // later with true, right before they are written.
            result.addFile( file, false );

            // Opened before any computation, so the finally block must close it even when an
            // exception occurs mid-report.
            out = new FileOutputStream( file );
            IOWriter writer = null;

            // The HTML writer gets the servlet application only when the chart runs inside one;
            // every other format writes straight to the stream.
            if ( format == 0 ) {
                writer = new HtmlWriter( out );
                if ( application instanceof ServletApplication )
                    ( ( HtmlWriter ) writer ).setServletApplication( ( ServletApplication ) application );
            } else if ( format == 3 )
                writer = new PdfWriter( out );
            else if ( format == 4 )
                writer = new RtfWriter( out );
            else if ( format == 2 )
                writer = new CsvWriter( out );
            else if ( format == 7 )
                writer = new HSSFWriter( out );

            // With ShowDays every hour value is divided by hoursPerDay. A missing or non-positive
            // value becomes 8, which also rules out division by zero: 40 planned hours then show
            // as 5 person-days.
            boolean showDays = parameters.booleanValue( "ShowDays" );
            int hoursPerDay = parameters.intValue( "HoursPerDay" );
            if ( hoursPerDay <= 0 ) hoursPerDay = 8;

            // The project-state table is enabled only when the parameter exists and is true; a
            // missing value counts as false.
            boolean showProjectStateTable = false;
            if ( parameters.hasValue( "ShowProjectState" ) ) {
                if ( parameters.booleanValue( "ShowProjectState" ) ) showProjectStateTable = true;
            }


            // At least one "Inputdata" entry is required. Only the first entry is used, and it is
            // resolved to the parent project whose jobs are grouped below.
            Document parentProjectDocument = application.getDocument( parameters.collectionValue( "Inputdata" ).get( 0 ).documentLinkValue() );
            Project parentProject = new Project( parentProjectDocument );
            DateTime start = parameters.dateTimeValue( "Start" );
            DateTime end = parameters.dateTimeValue( "End" );

            // Without an explicit Start, the earlier of the planned begin and the tracked begin is
            // used. Planned 1 March and tracked 15 February give 15 February; with no tracking
            // date the planned begin is taken.
            if ( start == null ) {
                DateTime start1 = parentProjectDocument.dateTimeValue( "ProjectBeginDatePlanning" );
                DateTime start2 = parentProject.getBeginDateTracking( true );

                if ( start2 != null && start1.compareTo( start2 ) >= 0 ) start = start2;
                else start = start1;
            }

            // Mirrors the start rule: without an explicit End, the later of the planned end and
            // the tracked end is used, and the planned end is the fallback when nothing has been
            // tracked.
            if ( end == null ) {
                DateTime end1 = parentProjectDocument.dateTimeValue( "ProjectEndDatePlanning" );
                DateTime end2 = parentProject.getEndDateTracking( true );

                if ( end2 != null && end1.compareTo( end2 ) <= 0 ) end = end2;
                else end = end1;
            }

            // An empty string turns off every target row and the target chart series. Otherwise
            // the value is passed to getBudgetLimit, which recognises "first" and "last".
            String showTarget = "";
            if ( parameters.hasValue( "ShowTarget" ) && !parameters.getValue( "ShowTarget" ).isNull() )
                showTarget = parameters.stringValue( "ShowTarget" );

            // createTimeStamps fills this list in step with timeStamps. Index i of both lists
            // refers to the same period, and the last boundary only closes the final period, so
            // every loop below stops at size() - 1.
            List timeStampCaptions = new ArrayList();

            List timeStamps = earnedValueModule.createTimeStamps( start, end,
                parameters.stringValue( "Intervals" ), application, timeStampCaptions );

            // Each key is either a Project or a String caption, and each value is the list of job
            // Documents in that group. Because the map is sorted, groups appear in key order in
            // every table.
            SortedMap jobLists = earnedValueModule.createJobGroups(
                parentProject, parameters.stringValue( "Grouping" ),
                parameters.booleanValue( "IncludeParentProject" ) );

            // With no groups there is nothing to compute, so only a "No data" line is written. The
            // finally block closes the already closed stream again, which FileOutputStream
            // tolerates.
            if ( jobLists.size() == 0 ) {
                writer.write( Text.line( application.getCaption( "Chart", "No data" ) ) );
                writer.close();
                out.close();
                return true;
            }

            // Jobs from all groups are gathered by id, so a job that appears in two groups is
            // counted once here.
            TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
            Map jobsById = new HashMap();
            Iterator jobListIterator = jobLists.values().iterator();
            while ( jobListIterator.hasNext() ) {
                List jobDocuments = ( List ) jobListIterator.next();
                Iterator documentIterator = jobDocuments.iterator();
                while ( documentIterator.hasNext() ) {
                    Job job = new JobDocument( ( Document ) documentIterator.next() );
                    jobsById.put( job.getId(), job );
                }
            }
            // pre-cache time trackings when many jobs are involved
            if ( jobsById.size() > 20 )
                TimeTrackingUtils.preCacheTimeTrackings( application.getDefaultDatastore(), timeTrackingCache, jobsById, new Date() );

            // One computation cache per application, shared with every other user of
            // ComputationCache.getInstance.
            ComputationCache computationCache = ComputationCache.getInstance( application );

            // Each table gets one row per group, appended in the same order, so index i names the
            // same group in all five lists. The state and project-state sections depend on that
            // alignment.
            List planTable = new ArrayList();
            List targetTable = new ArrayList();
            List trackTable = new ArrayList();
            List progressTable = new ArrayList();
            List evaTable = new ArrayList();

            String sumCaption = application.getCaption( "EarnedValue", "Sum" );
            String accCaption = application.getCaption( "EarnedValue", "accumulated" );
            // These four totals span all groups and are collected only for the project-state
            // table. They stay in hours even with ShowDays, because the cost formulas divide by
            // hoursPerDay themselves.
            double internalPlannedTime = 0;
            double externalPlannedTime = 0;
            double internalActualTime = 0;
            double externalActualTime = 0;

            // The sum row's Part is a fixed 100, meaning the whole project, alongside the
            // per-group percentage shares computed later.
            Map planSum = new HashMap();
            planSum.put( "Caption", sumCaption );
            planSum.put( "Part", new Double( 100 ) );

            // Running-total rows store a caption String under "Sum", which writeRow prints as
            // text. For that reason add must never be called on their "Sum" key, since add casts
            // the old value to Double.
            Map planAcc = new HashMap();
            planAcc.put( "Caption", "" );
            planAcc.put( "Sum", accCaption );

            // Starting the target sum at 0 guarantees a Double under "Sum" even when no target
            // values are ever added.
            Map targetSum = new HashMap();
            targetSum.put( "Caption", sumCaption );
            targetSum.put( "Sum", new Double( 0 ) );

            Map targetAcc = new HashMap();
            targetAcc.put( "Caption", "" );
            targetAcc.put( "Sum", accCaption );

            // Unlike targetSum, no "Sum" is preset here; add creates it on the first tracked
            // period.
            Map trackSum = new HashMap();
            trackSum.put( "Caption", sumCaption );

            Map trackAcc = new HashMap();
            trackAcc.put( "Caption", "" );
            trackAcc.put( "Sum", accCaption );

            Map evaSum = new HashMap();
            evaSum.put( "Caption", sumCaption );

            Map evaAcc = new HashMap();
            evaAcc.put( "Caption", "" );
            evaAcc.put( "Sum", accCaption );

            Iterator groupKeyIterator = jobLists.keySet().iterator();
            while ( groupKeyIterator.hasNext() ) {
                Object groupKey = groupKeyIterator.next();
                List jobList = ( List ) jobLists.get( groupKey );
                Project project = null;
                String caption = null;

                // A Project key also makes project-based progress and budget limits available; a
                // String key only names the group.
                if ( groupKey instanceof Project ) {
                    project = ( Project ) groupKey;
                    caption = project.getDocument().getDisplayName( false );
                } else caption = ( String ) groupKey;

                Map planRow = new HashMap();
                planRow.put( "Caption", caption );
                planTable.add( planRow );

                Map targetRow = new HashMap();
                targetRow.put( "Caption", caption );
                targetTable.add( targetRow );

                Map trackRow = new HashMap();
                trackRow.put( "Caption", caption );
                trackTable.add( trackRow );

                Map progressRow = new HashMap();
                progressRow.put( "Caption", caption );
                progressTable.add( progressRow );

                Map evaRow = new HashMap();
                evaRow.put( "Caption", caption );
                evaTable.add( evaRow );

                // An empty group leaves states null, and every period's planned and tracked value
                // for it then becomes zero.
                Status[] states = null;
                if ( jobList.size() > 0 )
                    states = EarnedValueModule.getTimes( jobList, timeStamps, computationCache, timeTrackingCache );

                double[] progresses = null;
                double totalProgress = 0.0;
                // Read fresh for every group. A String group has no project, so
                // PROGRESS_FROM_PROJECT falls back to PROGRESS_FROM_JOB for that group only.
                String progressCalculation = parameters.stringValue( "ProgressCalculation" );
                if ( project == null && progressCalculation.equals( "PROGRESS_FROM_PROJECT" ) )
                    progressCalculation = "PROGRESS_FROM_JOB";
                if ( progressCalculation.equals( "PROGRESS_FROM_PROJECT" ) ) {
                    // One progress value per period, taken from the project as a whole.
                    progresses = earnedValueModule.calculateProgresses( project, timeStamps );
                } else if ( progressCalculation.equals( "PROGRESS_FROM_JOB" ) ) {
                    if ( states != null ) {
                        // Each period's progress is the state change that getTimes recorded for
                        // that period.
                        progresses = new double[ states.length ];

                        for ( int i = 0; i < states.length; i++ )
                            progresses[ i ] = states[ i ].getStateChange().doubleValue();
                    }
                } else if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) )
                {
                    // Allocated with zeros here and filled inside the first period loop, which is
                    // why the earned-value loop has to run after it.
                    progresses = new double[ timeStamps.size() - 1 ];
                } else if ( progressCalculation.equals( "PROGRESS_0_100" ) ) {
                    // Uses the per-period job states from getStates directly as progress values.
                    if ( jobList.size() > 0 ) {
                        double[] jobStates = EarnedValueModule.getStates( jobList, timeStamps );

                        if ( jobStates != null ) {

                            progresses = new double[ jobStates.length ];

                            for ( int i = 0; i < jobStates.length; i++ )
                                progresses[ i ] = jobStates[ i ];
                        }
                    }
                } else throw new RuntimeException( "Progress calculation type '" + progressCalculation + "' is not supported" );

                // Group totals come straight from the jobs' EstimatedTime and ActualTime fields,
                // not from the per-period values. The group's "Sum" for plan therefore need not
                // equal the sum of its period cells.
                double totalPlanned = 0;
                double totalTracked = 0;
                for ( int i = 0; i < jobList.size(); i++ ) {
                    Document job = ( Document ) jobList.get( i );

                    totalPlanned = totalPlanned + job.doubleValue( "EstimatedTime" );
                    totalTracked = totalTracked + job.doubleValue( "ActualTime" );
                    if ( showProjectStateTable ) {
                        // Each job counts toward either the external or the internal totals,
                        // depending on isExternalEffort.
                        if ( de.norvovex.project.Job.isExternalEffort( job ) ) {
                            externalPlannedTime = externalPlannedTime + job.doubleValue( "EstimatedTime" );
                            externalActualTime = externalActualTime + job.doubleValue( "ActualTime" );
                        } else {
                            internalPlannedTime = internalPlannedTime + job.doubleValue( "EstimatedTime" );
                            internalActualTime = internalActualTime + job.doubleValue( "ActualTime" );
                        }
                    }
                }

                // Converting the totals with the same divisor as the period values keeps the
                // progress ratios below unchanged by ShowDays.
                if ( showDays ) {
                    totalPlanned = totalPlanned / hoursPerDay;
                    totalTracked = totalTracked / hoursPerDay;
                }

                // planSum's "Sum" collects the planned totals of all groups and later serves as
                // the denominator for the percentage shares.
                planRow.put( "Sum", new Double( totalPlanned ) );
                add( planSum, "Sum", totalPlanned );

                // Sized to the full boundary list and left at zero unless a budget limit is found.
                // A String group gets a null project from getBudgetLimit and so always shows zero
                // targets.
                double[] budgetLimitInPeriods = new double[ timeStamps.size() ];
                if ( !showTarget.equals( "" ) ) {
                    Document budgetLimit = getBudgetLimit( showTarget, project != null ? project.getDocument() : null );
                    if ( budgetLimit != null ) {
                        budgetLimitInPeriods = BudgetLimit.getTimes( budgetLimit, timeStamps );
                    }
                }

                // First period pass, filling plan, target, tracked and, for PROGRESS_FROM_PLAN,
                // progress. Each running total is recomputed as acc[d1] = acc[d0] + sum[d1] for
                // every group, so once the last group is done it reflects all groups. With period
                // sums 10, 20 and 5 the running plan becomes 10, 30, 35.
                for ( int ts = 0; ts < timeStamps.size() - 1; ts++ ) {
                    DateTime d0 = null;

                    // d0 is the previous period's key; in the first period it stays null and the
                    // running total simply starts at that period's sum.
                    if ( ts > 0 ) d0 = new DateTime( ( DateTime ) timeStamps.get( ts - 1 ) );

                    // The keys are copies of the boundary DateTimes. Later lookups with the
                    // original objects therefore rely on DateTime comparing equal by value.
                    DateTime d1 = new DateTime( ( DateTime ) timeStamps.get( ts ) );
                    DateTime d2 = new DateTime( ( DateTime ) timeStamps.get( ts + 1 ) );

                    if ( ts < timeStamps.size() - 2 )
                        d2.add( Calendar.DATE, -1 );

                    Status status = null;
                    if ( states != null ) status = states[ ts ];

                    double planned = 0;
                    // A missing status counts as zero, and a NaN estimate is also reduced to zero
                    // so it cannot spread into the sums.
                    planned = ( status != null ) ? status.getEstimatedTime().doubleValue() : 0.0;
                    if ( Double.isNaN( planned ) ) planned = 0.0;
                    if ( showDays ) planned = planned / hoursPerDay;

                    // The group row holds the period value, while planSum adds it to the total
                    // across groups for that period.
                    planRow.put( d1, new Double( planned ) );
                    add( planSum, d1, planned );

                    if ( d0 != null ) planAcc.put( d1, new Double( get( planAcc, d0 ) + get( planSum, d1 ) ) );
                    else planAcc.put( d1, new Double( get( planSum, d1 ) ) );

                    // Unlike plan, a target row's "Sum" is built by adding up its period values.
                    if ( !showTarget.equals( "" ) ) {
                        double targetTime = budgetLimitInPeriods[ ts ];
                        if ( showDays ) targetTime = targetTime / hoursPerDay;
                        targetRow.put( d1, new Double( targetTime ) );
                        add( targetRow, "Sum", targetTime );

                        add( targetSum, d1, targetTime );
                        add( targetSum, "Sum", targetTime );

                        if ( d0 != null ) targetAcc.put( d1, new Double( get( targetAcc, d0 ) + get( targetSum, d1 ) ) );
                        else targetAcc.put( d1, new Double( get( targetSum, d1 ) ) );
                    }

                    // Tracked time per period comes from the status's recorded time, converted to
                    // days when ShowDays is set.
                    double tracked = status != null ? status.getTime().doubleValue() : 0;
                    if ( showDays ) tracked = tracked / hoursPerDay;

                    trackRow.put( d1, new Double( tracked ) );
                    add( trackRow, "Sum", tracked );

                    add( trackSum, d1, tracked );
                    add( trackSum, "Sum", tracked );

                    if ( d0 != null ) trackAcc.put( d1, new Double( get( trackAcc, d0 ) + get( trackSum, d1 ) ) );
                    else trackAcc.put( d1, new Double( get( trackSum, d1 ) ) );

                    // Progress is the period's tracked share of the group's planned total, in
                    // percent. If nothing is planned, the share of the total tracked time is used,
                    // and 0 if that is zero too. The running total is capped at 100: with planned
                    // 40 and tracked 20, 20, 10 the periods give 50, 50, 25, and the third is cut
                    // to 0 because the total would reach 125.
                    if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) ) {
                        double currentProgress = 0;

                        if ( totalPlanned == 0 )
                        {
                            if ( totalTracked == 0 )
                                currentProgress = 0;
                            else currentProgress = tracked / totalTracked * 100;
                        } else
                            currentProgress = tracked / totalPlanned * 100;

                        // cap the accumulated progress at 100 %
                        totalProgress = totalProgress + currentProgress;
                        double diff = 0.0;
                        if ( totalProgress > 100 ) {
                            diff = totalProgress - 100;
                            totalProgress = 100;
                            currentProgress = currentProgress - diff;
                        }

                        progresses[ ts ] = currentProgress;
                    }
                }

                // Second period pass. It must follow the first pass, because PROGRESS_FROM_PLAN
                // progress values exist only after that pass.
                for ( int ts = 0; ts < timeStamps.size() - 1; ts++ ) {
                    DateTime d0 = null;
                    if ( ts > 0 ) d0 = new DateTime( ( DateTime ) timeStamps.get( ts - 1 ) );

                    DateTime d1 = new DateTime( ( DateTime ) timeStamps.get( ts ) );
                    DateTime d2 = new DateTime( ( DateTime ) timeStamps.get( ts + 1 ) );

                    if ( ts < timeStamps.size() - 2 ) d2.add( Calendar.DATE, -1 );

                    // Without progress values, such as PROGRESS_FROM_JOB on an empty group, every
                    // period's progress is 0.
                    double progress = progresses != null ? progresses[ ts ] : 0;

                    progressRow.put( d1, new Double( progress ) );
                    // Summing the period progresses gives the group's overall progress percent,
                    // which the state column classifies later.
                    add( progressRow, "Sum", progress );

                    // Earned value is the group's planned total times the period's progress
                    // fraction: a planned total of 40 with 25 % progress earns 10.
                    double earnedValue = get( planRow, "Sum" ) * ( progress / 100 );

                    // If nothing is planned, progress was measured against tracked time, so the
                    // earned value uses totalTracked as its base.
                    if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) ) {
                        if ( totalPlanned == 0 )
                            earnedValue = totalTracked * ( progress / 100 );
                    }
                    evaRow.put( d1, new Double( earnedValue ) );
                    add( evaRow, "Sum", earnedValue );

                    add( evaSum, d1, earnedValue );
                    add( evaSum, "Sum", earnedValue );

                    if ( d0 != null ) evaAcc.put( d1, new Double( get( evaAcc, d0 ) + get( evaSum, d1 ) ) );
                    else evaAcc.put( d1, new Double( get( evaSum, d1 ) ) );
                }
            }


            DateTime endOfTrack = null;

            // Each difference row puts its formula text under "Sum" and one value per period. All
            // three use running totals: with plan 30, tracked 25 and earned 20, the time
            // difference is -10, the budget difference 5 and the cost difference -5.
            Map diffTime = new HashMap();
            diffTime.put( "Caption", application.getCaption( "EarnedValue", "Difference Time" ) );
            diffTime.put( "Sum", "BCWP - BCWS" );

            Map diffBudget = new HashMap();
            diffBudget.put( "Caption", application.getCaption( "EarnedValue", "Difference Budget" ) );
            diffBudget.put( "Sum", "BCWS - ACWP" );

            Map diffCost = new HashMap();
            diffCost.put( "Caption", application.getCaption( "EarnedValue", "Difference Cost" ) );
            diffCost.put( "Sum", "BCWP - ACWP" );

            for ( int i = 0; i < timeStamps.size() - 1; i++ ) {
                DateTime date = ( DateTime ) timeStamps.get( i );

                if ( endOfTrack != null && date.compareTo( endOfTrack ) >= 0 )
                    break;

                // jobLists is not empty at this point, so the group loop ran at least once and
                // every running-total map holds an entry for each period key.
                Double plan = ( Double ) planAcc.get( date );
                Double track = ( Double ) trackAcc.get( date );
                Double eva = ( Double ) evaAcc.get( date );

                diffTime.put( date, new Double( eva.doubleValue() - plan.doubleValue() ) );
                diffBudget.put( date, new Double( plan.doubleValue() - track.doubleValue() ) );
                diffCost.put( date, new Double( eva.doubleValue() - track.doubleValue() ) );
            }

            Map projectStateMap = new HashMap();
            projectStateMap.put( "Caption", application.getCaption( "EarnedValue", "Project State" ) );
            projectStateMap.put( "Sum", new Double( 0 ) );


            // Registered before the images exist; saveChartAsJPEG writes them further down.
            result.addFile( file1_image, true );
            result.addFile( file2_image, true );


            // Zero or negative sizes fall back to 800 by 600 pixels for both charts.
            int width = parameters.intValue( "Width" );
            if ( width <= 0 ) width = 800;
            int height = parameters.intValue( "Height" );
            if ( height <= 0 ) height = 600;

            NiceColors niceColors = new NiceColors();

            DefaultCategoryDataset dataset = new DefaultCategoryDataset();

            // The series keys double as legend labels. Because target is optional, the series
            // order is plan, target, tracked, earned value, or the same without target.
            String planKey = application.getCaption( "EarnedValue", "Planned" );
            String targetKey = application.getCaption( "EarnedValue", "Target" );
            String trackKey = application.getCaption( "EarnedValue", "Tracked" );
            String evaKey = application.getCaption( "EarnedValue", "Earned Value" );

            Double lastPlan = null;

            // Period captions are the category keys. In a DefaultCategoryDataset, two periods with
            // the same caption would share one category, and the later value would replace the
            // earlier one.
            for ( int i = 0; i < timeStamps.size() - 1; i++ ) {
                DateTime date = ( DateTime ) timeStamps.get( i );
                String caption = ( String ) timeStampCaptions.get( i );

                Double plan = ( Double ) planAcc.get( date );
                dataset.addValue( plan, planKey, caption );

                if ( plan != null && plan > 0.0 )
                    if ( lastPlan == null || plan > lastPlan )
                        lastPlan = plan;

                if ( !showTarget.equals( "" ) ) {
                    Double target = ( Double ) targetAcc.get( date );
                    dataset.addValue( target, targetKey, caption );
                }

                Double track = ( Double ) trackAcc.get( date );
                dataset.addValue( track, trackKey, caption );

                Double eva = ( Double ) evaAcc.get( date );
                dataset.addValue( eva, evaKey, caption );
            }

            // The axis label reads its unit caption from the "System" group, while the table units
            // below read from "Application".
            String label =
                application.getCaption( "System",
                showDays ? "Pd" : "h" );

            // In JFreeChart's parameter order the three flags turn on the legend and turn off
            // tooltips and URLs.
            JFreeChart chart =
                ChartFactory.createLineChart( application.getCaption( "EarnedValue", "Earned Value" ),
                "", label, dataset, PlotOrientation.VERTICAL, true, false, false );
            // The casts that follow rely on createLineChart producing a StandardLegend and a
            // LineAndShapeRenderer; they add shapes at every data point and in the legend.
            CategoryPlot plot = chart.getCategoryPlot();

            ( ( StandardLegend ) chart.getLegend() ).setDisplaySeriesShapes( true );
            ( ( LineAndShapeRenderer ) plot.getRenderer() ).setDrawShapes( true );

            // Series i gets color i. Four paints are set even when the target series is missing;
            // in that case tracked and earned value take colors 1 and 2.
            int index = 0;
            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;
            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;

            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;
            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;

            // Writes the cumulative chart into the file registered as file1_image.
            ChartUtilities.saveChartAsJPEG( file1_image, 100, chart, width, height );

            // A fresh dataset for the three difference series, which share the value-axis label
            // and image size of the first chart.
            dataset = new DefaultCategoryDataset();

            String diffTimeKey = application.getCaption( "EarnedValue", "Difference Time" );
            String diffBudgetKey = application.getCaption( "EarnedValue", "Difference Budget" );
            String diffCostKey = application.getCaption( "EarnedValue", "Difference Cost" );

            for ( int i = 0; i < timeStamps.size() - 1; i++ ) {
                DateTime date = ( DateTime ) timeStamps.get( i );
                String caption = ( String ) timeStampCaptions.get( i );

                Double diffTimeValue = ( Double ) diffTime.get( date );
                dataset.addValue( diffTimeValue, diffTimeKey, caption );

                Double diffBudgetValue = ( Double ) diffBudget.get( date );
                dataset.addValue( diffBudgetValue, diffBudgetKey, caption );

                Double diffCostValue = ( Double ) diffCost.get( date );
                dataset.addValue( diffCostValue, diffCostKey, caption );
            }

            chart =
                ChartFactory.createLineChart( application.getCaption( "EarnedValue", "Differences" ), "", label, dataset, PlotOrientation.VERTICAL, true, false, false );
            plot = chart.getCategoryPlot();

            ( ( StandardLegend ) chart.getLegend() ).setDisplaySeriesShapes( true );
            ( ( LineAndShapeRenderer ) plot.getRenderer() ).setDrawShapes( true );

            // The three difference series take colors 0 to 2, in the same order they were added.
            index = 0;
            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;
            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;

            plot.getRenderer().setSeriesPaint( index, niceColors.getColor( index ) );
            index++;

            ChartUtilities.saveChartAsJPEG( file2_image, 100, chart, width, height );

            // A row holds caption, Part and Sum plus one cell per period, and there is one period
            // fewer than there are boundaries. Five boundaries thus give four periods and 2 + 5 =
            // 7 columns, matching writeHeader and writeRow.
            int columns = 2 + ( timeStamps.size() );
            // Fully qualified because Document is already imported as the data document type.
            com.infodesire.v20.format.token.Document document = new com.infodesire.v20.format.token.Document();

            document.setLandscape( true );
            document.setFont( ( byte ) 2 );
            document.setFontSize( 10 );
            // Tokens are written in order: document settings, title lines, then the table, whose
            // cells follow until close(table).
            writer.write( document );

            Text text = Text.line( application.getCaption( "EarnedValue", "Earned Value" ) );
            text.setFontSize( 14 );
            text.setBold( true );
            writer.write( text );

            // Shows the period actually used, including any start and end defaults resolved above.
            text = Text.line( start.getDateString() + " - " + end.getDateString() );
            writer.write( text );

            writer.write( Text.line( "" ) );
            // Border, spacing and padding apply to the whole main table, while each cell sets its
            // own border.
            Table table = new Table( columns );

            table.setBorder( 2 );
            table.setCellspacing( 0 );
            table.setCellpadding( 2 );
            writer.write( table );

            // Every hour or day section header carries this unit suffix, for example " [h]".
            String unit = "";

            if ( showDays )
                unit = application.getCaption( "Application", "Pd" );
            else unit = application.getCaption( "Application", "h" );

            unit = " [" + unit + "]";

            // Only the plan header and the Figures header show the period captions; the plan
            // header labels its third column "Total".
            writeHeader( writer, application.getCaption( "EarnedValue", "Planned" ) + unit, application.getCaption( "EarnedValue", "Part" ),
                timeStampCaptions, false, true, true );

            // plannedTimeSum is the planned total over all groups and stays 0 if "Sum" is missing
            // or not a Double.
            double plannedTimeSum = 0;
            if ( planSum.containsKey( "Sum" ) ) {
                Object part = planSum.get( "Sum" );
                if ( part instanceof Double )
                    plannedTimeSum = ( ( Double ) part ).doubleValue();
            }

            // Per-group planned totals, indexed like the tables, are kept for the deviation and
            // state sections below.
            double[] plannedTimesArray = new double[ planTable.size() ];

            for ( int i = 0; i < planTable.size(); i++ ) {
                Map partMap = ( Map ) planTable.get( i );

                double percent = 0;
                if ( partMap.containsKey( "Sum" ) ) {
                    Object part = partMap.get( "Sum" );
                    if ( part instanceof Double ) {
                        double plannedTimePart = ( ( Double ) part ).doubleValue();
                        plannedTimesArray[ i ] = plannedTimePart;

                        if ( plannedTimeSum > 0 ) {
                            // Part becomes the group's share of all planned time: groups of 30 and
                            // 10 hours get 75 % and 25 %. It stays 0 when nothing is planned.
                            percent = ( plannedTimePart / plannedTimeSum ) * 100;
                        }
                    }
                }
                partMap.put( "Part", new Double( percent ) );
                writeRow( writer, timeStamps, partMap );
            }
            // The sum row keeps its fixed Part of 100, and the running-total row prints its
            // caption text in the Sum column.
            writeRow( writer, timeStamps, planSum );
            writeRow( writer, timeStamps, planAcc );
            writeEmptyRow( writer, columns );

            // Part here is the group's target total minus its planned total, and the differences
            // add up into the target sum row's Part.
            if ( !showTarget.equals( "" ) ) {
                writeHeader( writer, application.getCaption( "EarnedValue", "Target" ) + unit, application.getCaption( "EarnedValue", "Deviation from plan" ),
                    timeStampCaptions, true, false, false );

                // Local to the target section; the tracked section below keeps its own diffSum,
                // which the project-state table reuses.
                double diffSum = 0;
                for ( int i = 0; i < targetTable.size(); i++ ) {
                    Map partMap = ( Map ) targetTable.get( i );

                    double diff = 0;

                    if ( partMap.containsKey( "Sum" ) ) {
                        Object part = partMap.get( "Sum" );
                        double trackedTimePart = 0;
                        if ( part instanceof Double ) {
                            trackedTimePart = ( ( Double ) part ).doubleValue();

                            double plannedTimePart = plannedTimesArray[ i ];

                            diff = trackedTimePart - plannedTimePart;
                            diffSum = diffSum + diff;
                        }
                    }
                    partMap.put( "Part", new Double( diff ) );
                    writeRow( writer, timeStamps, partMap );
                }

                targetSum.put( "Part", new Double( diffSum ) );
                writeRow( writer, timeStamps, targetSum );
                writeRow( writer, timeStamps, targetAcc );
                writeEmptyRow( writer, columns );
            }

            writeHeader( writer, application.getCaption( "EarnedValue", "Tracked" ) + unit, application.getCaption( "EarnedValue", "Deviation from plan" ),
                timeStampCaptions, true, false, false );

            // Part becomes tracked minus planned per group: 46 hours tracked against 40 planned
            // gives +6. The total also feeds the sum row of the project-state table.
            double diffSum = 0;
            for ( int i = 0; i < trackTable.size(); i++ ) {
                Map partMap = ( Map ) trackTable.get( i );

                double diff = 0;

                if ( partMap.containsKey( "Sum" ) ) {
                    Object part = partMap.get( "Sum" );
                    double trackedTimePart = 0;
                    if ( part instanceof Double ) {
                        trackedTimePart = ( ( Double ) part ).doubleValue();

                        double plannedTimePart = plannedTimesArray[ i ];

                        diff = trackedTimePart - plannedTimePart;
                        diffSum = diffSum + diff;
                    }
                }
                partMap.put( "Part", new Double( diff ) );
                writeRow( writer, timeStamps, partMap );
            }

            trackSum.put( "Part", new Double( diffSum ) );
            writeRow( writer, timeStamps, trackSum );
            writeRow( writer, timeStamps, trackAcc );
            writeEmptyRow( writer, columns );





            // The rounded overall progress picks the state: above 100 is an error, exactly 100 is
            // completed, above 0 is in progress, and 0 is planned; a negative value leaves the
            // cell empty. Rounding matters, since 99.999 becomes 100.00 and reads as completed.
            writeHeader( writer, application.getCaption( "EarnedValue", "Progress" ) + " [%]",
                application.getCaption( "EarnedValue", "State" ), timeStampCaptions, false, false, false );

            for ( int i = 0; i < progressTable.size(); i++ ) {
                Map partMap = ( Map ) progressTable.get( i );
                String stateString = "";
                if ( partMap.containsKey( "Sum" ) ) {
                    Object part = partMap.get( "Sum" );
                    double partPercent = 0;
                    if ( part instanceof Double ) {
                        partPercent = ( ( Double ) part ).doubleValue();
                        partPercent = Value.round( partPercent, 2 );

                        if ( partPercent > 100.0 ) stateString = application.getCaption( "EarnedValue", "ERROR > Plan" );
                        else if ( partPercent == 100.0 ) stateString = application.getCaption( "EarnedValue", "completed" );
                        else if ( partPercent > 0.0 ) stateString = application.getCaption( "EarnedValue", "in progress" );
                        else if ( partPercent == 0.0 ) stateString = application.getCaption( "EarnedValue", "planned" );
                    }
                }
                // Part now holds a String, which the project-state table reads back as the
                // progress state.
                partMap.put( "Part", stateString );
                writeRow( writer, timeStamps, partMap );
            }
            writeEmptyRow( writer, columns );



            // Compares the group's rounded earned value with its rounded plan. The zero check
            // comes before the equality check, so a group with nothing planned and nothing earned
            // shows "planned", not "completed = Plan".
            writeHeader( writer, application.getCaption( "EarnedValue", "EarnedValue" ) + unit,
                application.getCaption( "EarnedValue", "State" ), timeStampCaptions, false, false, false );

            for ( int i = 0; i < evaTable.size(); i++ ) {
                Map partMap = ( Map ) evaTable.get( i );
                String stateString = "";
                if ( partMap.containsKey( "Sum" ) ) {
                    Object part = partMap.get( "Sum" );
                    double partEV = 0;
                    if ( part instanceof Double ) {
                        partEV = ( ( Double ) part ).doubleValue();
                        partEV = Value.round( partEV, 2 );

                        double plannedTimePart = Value.round( plannedTimesArray[ i ], 2 );

                        if ( partEV > plannedTimePart ) stateString = application.getCaption( "EarnedValue", "ERROR > Plan" );
                        else if ( partEV == 0 ) stateString = application.getCaption( "EarnedValue", "planned" );
                        else if ( partEV == plannedTimePart )
                            stateString = application.getCaption( "EarnedValue", "completed = Plan" );
                        else if ( partEV < plannedTimePart ) stateString = application.getCaption( "EarnedValue", "in progress < Plan" );
                    }
                }
                partMap.put( "Part", stateString );
                writeRow( writer, timeStamps, partMap );
            }

            // Same order of checks as the groups, but on unrounded totals. The result also fills
            // the last cell of the project-state sum row.
            String sumStateString = "";
            if ( evaSum.containsKey( "Sum" ) ) {
                Object sum = evaSum.get( "Sum" );
                if ( sum instanceof Double ) {
                    double earnedValueSum = ( ( Double ) sum ).doubleValue();

                    if ( earnedValueSum > plannedTimeSum )
                        sumStateString = application.getCaption( "EarnedValue", "ERROR > Plan" );
                    else if ( earnedValueSum == 0 ) sumStateString = application.getCaption( "EarnedValue", "planned" );
                    else if ( earnedValueSum == plannedTimeSum )
                        sumStateString = application.getCaption( "EarnedValue", "completed = Plan" );
                    else if ( earnedValueSum < plannedTimeSum )
                        sumStateString = application.getCaption( "EarnedValue", "in progress < Plan" );
                }
                evaSum.put( "Part", sumStateString );
            }
            writeRow( writer, timeStamps, evaSum );
            writeRow( writer, timeStamps, evaAcc );
            writeEmptyRow( writer, columns );

            writeHeader( writer, application.getCaption( "EarnedValue", "Figures" ) + unit,
                "", timeStampCaptions, false, false, true );

            // The running-total maps are reused with new captions and formula labels. This must
            // happen after their earlier rows were written, because writeRow reads the maps at
            // write time.
            planAcc.put( "Caption", application.getCaption( "EarnedValue", "Planned" ) );
            planAcc.put( "Sum", "BCWS" );
            writeRow( writer, timeStamps, planAcc );

            trackAcc.put( "Caption", application.getCaption( "EarnedValue", "Tracked" ) );
            trackAcc.put( "Sum", "ACWP" );
            writeRow( writer, timeStamps, trackAcc );

            evaAcc.put( "Caption", application.getCaption( "EarnedValue", "Earned Value" ) );
            evaAcc.put( "Sum", "BCWP" );
            writeRow( writer, timeStamps, evaAcc );
            writeEmptyRow( writer, columns );

            writeHeader( writer, application.getCaption( "EarnedValue", "Differences" ) + unit,
                "", timeStampCaptions, false, false, false );

            // The three rows built from the running totals earlier.
            writeRow( writer, timeStamps, diffTime );
            writeRow( writer, timeStamps, diffBudget );
            writeRow( writer, timeStamps, diffCost );
            writeEmptyRow( writer, columns );

            // The table is closed before the images, so the charts appear below it and are
            // referenced by absolute file path.
            writer.close( table );
            writer.write( Text.line( "" ) );

            Image image = new Image( file1_image.getAbsolutePath() );
            writer.write( image );
            image = new Image( file2_image.getAbsolutePath() );
            writer.write( image );
            writer.write( Text.line( "" ) );


            // The project-state table has 11 columns. Every row below writes exactly 11 cells so
            // the columns stay aligned.
            if ( showProjectStateTable ) {

                int table2Size = 11;
                Table table2 = new Table( table2Size );

                table2.setBorder( 2 );
                table2.setCellspacing( 0 );
                table2.setCellpadding( 2 );
                writer.write( table2 );

                writeProjectStateHeader( writer, unit );

                double trackedTimeSum = 0;
                double earnedValueSum = 0;

                // Reads values back from the aligned tables by group index: trackTable's Part now
                // holds the deviation and progressTable's Part the state string written above.
                for ( int i = 0; i < planTable.size(); i++ ) {
                    Map partMap = ( Map ) planTable.get( i );

                    String partCaption = "";
                    if ( partMap.containsKey( "Caption" ) ) partCaption = ( String ) partMap.get( "Caption" );

                    writeCell( writer, partCaption );

                    double percent = 0;
                    if ( partMap.containsKey( "Sum" ) ) {
                        Object part = partMap.get( "Sum" );
                        if ( part instanceof Double ) {
                            double plannedTimePart = ( ( Double ) part ).doubleValue();
                            plannedTimesArray[ i ] = plannedTimePart;

                            if ( plannedTimeSum > 0 )
                                percent = ( plannedTimePart / plannedTimeSum ) * 100;
                        }
                    }

                    Map trackMap = ( Map ) trackTable.get( i );
                    double trackedTime = 0;
                    if ( trackMap.containsKey( "Sum" ) ) {
                        Object part = trackMap.get( "Sum" );
                        if ( part instanceof Double ) {
                            trackedTime = ( ( Double ) part ).doubleValue();
                            trackedTimeSum = trackedTimeSum + trackedTime;
                        }
                    }

                    double differenceTime = 0;
                    if ( trackMap.containsKey( "Part" ) ) {
                        Object part = trackMap.get( "Part" );
                        if ( part instanceof Double ) differenceTime = ( ( Double ) part ).doubleValue();
                    }

                    Map evaMap = ( Map ) evaTable.get( i );
                    double earnedValue = 0;
                    if ( evaMap.containsKey( "Sum" ) ) {
                        Object part = evaMap.get( "Sum" );
                        if ( part instanceof Double ) {
                            earnedValue = ( ( Double ) part ).doubleValue();
                            earnedValueSum = earnedValueSum + earnedValue;
                        }
                    }

                    Map progressMap = ( Map ) progressTable.get( i );
                    double progress = 0;
                    if ( progressMap.containsKey( "Sum" ) ) {
                        Object part = progressMap.get( "Sum" );
                        if ( part instanceof Double ) progress = ( ( Double ) part ).doubleValue();
                    }

                    String progressState = "";
                    if ( progressMap.containsKey( "Part" ) ) {
                        Object part = progressMap.get( "Part" );
                        if ( part instanceof String ) progressState = ( String ) part;
                    }

                    writeCell( writer, new Double( percent ) );
                    writeCell( writer, new Double( plannedTimesArray[ i ] ) );
                    writeCell( writer, new Double( trackedTime ) );
                    writeCell( writer, new Double( differenceTime ) );
                    double diffPlanPercent = 0;

                    // Deviation as a percentage of plan: +6 on 40 planned hours gives 15 %. It
                    // stays 0 when nothing is planned.
                    if ( ( plannedTimesArray[ i ] ) > 0 )
                        diffPlanPercent = ( differenceTime / ( plannedTimesArray[ i ] ) ) * 100;

                    writeCell( writer, new Double( diffPlanPercent ) );
                    writeCell( writer, new Double( earnedValue ) );
                    // Earned minus planned, then as a percentage of plan: 30 earned on 40 planned
                    // gives -10 and -25 %.
                    double diffEarnedPlan = earnedValue - ( plannedTimesArray[ i ] );
                    writeCell( writer, new Double( diffEarnedPlan ) );
                    double earnedPlanPercent = 0;

                    if ( ( plannedTimesArray[ i ] ) > 0 )
                        earnedPlanPercent = ( diffEarnedPlan / ( plannedTimesArray[ i ] ) ) * 100;

                    writeCell( writer, new Double( earnedPlanPercent ) );
                    writeCell( writer, new Double( progress ) );

                    writeCell( writer, progressState );
                }

                // diffSum here is the tracked section's total deviation, and the last percentage
                // is total earned value over total plan.
                String sumSumCaption = application.getCaption( "EarnedValue", "Sum" );
                writeCell( writer, sumSumCaption );
                writeCell( writer, new Double( 100 ) );
                writeCell( writer, new Double( plannedTimeSum ) );
                writeCell( writer, new Double( trackedTimeSum ) );
                writeCell( writer, new Double( diffSum ) );
                double diffPlanPercentSum = 0;
                if ( plannedTimeSum > 0 ) {
                    diffPlanPercentSum = ( diffSum / plannedTimeSum ) * 100;
                }
                writeCell( writer, new Double( diffPlanPercentSum ) );
                writeCell( writer, new Double( earnedValueSum ) );
                double diffEarnedPlan = earnedValueSum - plannedTimeSum;
                writeCell( writer, new Double( diffEarnedPlan ) );
                double diffEarnedPlanPercentSum = 0;

                if ( plannedTimeSum > 0 ) diffEarnedPlanPercentSum = ( diffEarnedPlan / plannedTimeSum ) * 100;

                writeCell( writer, new Double( diffEarnedPlanPercentSum ) );
                double earnedPlanPercentSum = 0;

                if ( plannedTimeSum > 0 ) earnedPlanPercentSum = ( earnedValueSum / plannedTimeSum ) * 100;

                writeCell( writer, new Double( earnedPlanPercentSum ) );
                writeCell( writer, sumStateString );
                writeEmptyLine( writer, table2Size, "" );
                writeEmptyRow( writer, table2Size );

                // Cost figures are divided by 1000 for the TEUR unit. The hourly rate comes from
                // the configuration's HourlyPriceProduction and is 0 if that field is empty.
                writeProjectStateEURHeader( writer, " [TEUR]" );
                double factor = 0;

                Document configDoc = projectile.getConfig();
                if ( !configDoc.getValue( "HourlyPriceProduction" ).isNull() )
                    factor = configDoc.doubleValue( "HourlyPriceProduction" );

                double fixedPrice = 0;

                // If the project has a Volume field, it is used even when empty, which leaves 0,
                // and Budget is not consulted; Budget is read only when Volume is absent.
                if ( parentProjectDocument.hasValue( "Volume" ) ) {
                    if ( !parentProjectDocument.getValue( "Volume" ).isNull() )
                        fixedPrice = parentProjectDocument.doubleValue( "Volume" );
                } else {
                    if ( !parentProjectDocument.getValue( "Budget" ).isNull() )
                        fixedPrice = parentProjectDocument.doubleValue( "Budget" );
                }
                fixedPrice = fixedPrice / 1000;
                // Hours times rate, divided by 1000 and then by hoursPerDay: 80 hours at a rate of
                // 800 with 8 hours per day give 80 × 800 / 1000 / 8 = 8.
                double internalPlannedCosts = ( ( internalPlannedTime * factor ) / 1000 ) / hoursPerDay;
                double internalTrackedCosts = ( ( internalActualTime * factor ) / 1000 ) / hoursPerDay;
                double internalCostsDiff = ( internalTrackedCosts - internalPlannedCosts );

                double externalPlannedCosts = ( ( externalPlannedTime * factor ) / 1000 ) / hoursPerDay;
                double externalTrackedCosts = ( ( externalActualTime * factor ) / 1000 ) / hoursPerDay;
                double externalCostsDiff = ( externalTrackedCosts - externalPlannedCosts );


                // Direct costs go into the tracked cost total along with internal and external
                // tracked costs, all in thousands.
                double realCosts = DirectCost.getDirectCosts( parentProjectDocument ) / 1000;
                double allTrackedCosts = internalTrackedCosts + externalTrackedCosts + realCosts;
                double externalCosts = 0;
                // The cost-base row writes its 11 cells in header order: volume, planned, tracked,
                // remainder, total, factor, difference, difference percent, cover and cover ratio.
                writeCell( writer, application.getCaption( "EarnedValue", "Cost base" ) );
                writeCell( writer, new Double( fixedPrice ) );
                writeCell( writer, new Double( internalPlannedCosts + externalPlannedCosts ) );
                writeCell( writer, new Double( allTrackedCosts ) );
                writeCell( writer, new Double( externalCosts ) );
                writeCell( writer, new Double( allTrackedCosts + externalCosts ) );
                writeCell( writer, new Double( factor ) );
                writeCell( writer, new Double( ( internalCostsDiff + externalCostsDiff ) ) );
                double costsPercent = 0;
                if ( ( internalCostsDiff + externalCostsDiff ) > 0 )
                    costsPercent = ( allTrackedCosts / ( internalCostsDiff + externalCostsDiff ) ) * 100;
                writeCell( writer, new Double( costsPercent ) );
                // Cover is the volume minus all tracked costs. The following ratio is cover
                // divided by volume as a plain fraction: 20 left of 100 gives 0.2, and 0 when
                // there is no positive volume.
                double cover = fixedPrice - ( allTrackedCosts + externalCosts );
                writeCell( writer, new Double( cover ) );
                double cover2 = 0;
                if ( fixedPrice > 0 ) cover2 = cover / fixedPrice;
                writeCell( writer, new Double( cover2 ) );

                writeEmptyLine( writer, table2Size, "" );

                // A header row of 11 cells, followed by five detail rows of 11 cells each. Their
                // zeros, ones and captions are written as fixed values.
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, application.getCaption( "EarnedValue", "HK1 rate" ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Ratio" ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Class" ) );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, application.getCaption( "EarnedValue", "Own effort" ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( internalPlannedCosts ) );
                writeCell( writer, new Double( internalTrackedCosts ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( internalTrackedCosts ) );
                writeCell( writer, new Double( factor ) );
                writeCell( writer, new Double( 1 ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Junior Consultant" ) );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, application.getCaption( "EarnedValue", "Third party effort" ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( externalPlannedCosts ) );
                writeCell( writer, new Double( externalTrackedCosts ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( externalTrackedCosts ) );
                writeCell( writer, new Double( factor ) );
                writeCell( writer, new Double( 1 ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Consultant" ) );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, application.getCaption( "EarnedValue", "Real costs" ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( realCosts ) );
                writeCell( writer, new Double( 0 ) );
                writeCell( writer, new Double( realCosts ) );
                writeCell( writer, new Double( factor ) );
                writeCell( writer, new Double( 1 ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Senior Consultant" ) );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, application.getCaption( "EarnedValue", "Effort" ) + "[%]" );
                writeCell( writer, new Double( 0.0 ) );
                writeCell( writer, new Double( 0.0 ) );
                writeCell( writer, new Double( 0.0 ) );
                writeCell( writer, new Double( 0.0 ) );
                writeCell( writer, new Double( 0.0 ) );
                writeCell( writer, new Double( factor ) );
                writeCell( writer, new Double( 1 ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Management Consultant" ) );
                writeCell( writer, " " );
                writeCell( writer, " " );

                // Shows the total tracked time of all groups, in hours or days according to
                // ShowDays.
                writeCell( writer, application.getCaption( "EarnedValue", "Own effort until today" ) + unit );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeCell( writer, new Double( trackedTimeSum ) );
                writeCell( writer, " " );
                writeCell( writer, new Double( 4 ) );
                writeCell( writer, application.getCaption( "EarnedValue", "Employees pd / total" ) );
                writeCell( writer, " " );
                writeCell( writer, " " );
                writeEmptyLine( writer, table2Size, "" );
                writeEmptyRow( writer, table2Size );
                // Adds the fixed header row and the three caption lines of the bottom block; each
                // writes 11 cells to fit table2.
                setBottomTable( writer, table2Size );
                writer.close( table2 );
                writer.write( Text.line( "" ) );
            }

            // A two-column table of parameter names and values. Rows whose first cell is null are
            // skipped as a whole, so the pairs stay aligned.
            SpreadSheet parameterInfo = ChartUtils.createDefaultParameterInfo( this );
            Table parameterInfoTable = new Table( 2 );
            writer.write( parameterInfoTable );
            for ( int i = 0; i < parameterInfo.getMaxY(); i++ ) {
                if ( parameterInfo.get( 0, i ) != null ) {
                    writer.write( new SimpleCell( parameterInfo.get( 0, i ).getString() ) );
                    writer.write( new SimpleCell( parameterInfo.get( 1, i ).getString() ) );
                }
            }
            writer.close( parameterInfoTable );

            writer.close();
            out.close();
        } catch ( BaseException ex ) {
            // A BaseException is logged and shown to the user; an IOException below is only
            // logged. Both end in the normal return true.
            application.log( ex );
            application.show( ex );
        } catch ( IOException ex ) {
            application.log( ex );
        } finally {
            // A second close after the explicit one is harmless for FileOutputStream, and a
            // failure here is only logged.
            if ( out != null ) {
                try {
                    out.close();
                } catch ( IOException ex ) {
                    application.log( ex );
                }
            }
        }

        return true;
    }

    /**
     * Returns the project document followed by each resolved "Subprojects" document, in collection
     * order. Any link that cannot be resolved ends the method with the corresponding exception.
     */
    private List createJobsProjects( Document project )
        throws AccessException, DataNotFoundException {
        Vector result = new Vector();
        Collection documents = null;

        result.add( project );

        documents = project.collectionValue( "Subprojects" );

        for ( int i = 0; i < documents.size(); i++ )
            result.add( application.getDocument( ( ( DocumentLink ) documents.get( i ).documentLinkValue() ) ) );

        return result;
    }

    public View createSpecialView() {
        return specialView;
    }

    /**
     * Writes two fixed cells, the third column's label, and one cell per period. showSum wins over
     * showTotal when both are set. The caption list must match timeStamps in length so the header
     * lines up with writeRow.
     */
    private void writeHeader( IOWriter writer, String caption, String partCaption,
                              List timeStampCaptions, boolean showSum, boolean showTotal, boolean showDates )
        throws FormatterException {
        SimpleCell c = new SimpleCell( caption );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        c = new SimpleCell( partCaption );
        c.setBorder( 1 );
        writer.write( c );

        if ( showSum )
            c = new SimpleCell( application.getCaption( "EarnedValue", "Sum" ) );
        else if ( showTotal )
            c = new SimpleCell( application.getCaption( "EarnedValue", "Total" ) );
        else c = new SimpleCell( "" );
        c.setBorder( 1 );
        writer.write( c );

        for ( int i = 0; i < timeStampCaptions.size() - 1; i++ ) {
            String date = ( String ) timeStampCaptions.get( i );

            if ( showDates )
                c = new SimpleCell( date );
            else c = new SimpleCell( "" );
            c.setBorder( 1 );
            writer.write( c );
        }
    }

    /**
     * Writes caption, Part, Sum and one cell per period, the same count as writeHeader. A missing
     * Part prints a blank, and a missing period value prints an empty cell. "Sum" must be present,
     * because only String and Double values are handled there.
     */
    private void writeRow( IOWriter writer, List timeStamps, Map row )
        throws FormatterException {
        SimpleCell c;

        c = new SimpleCell( ( String ) row.get( "Caption" ) );
        c.setBorder( 1 );
        writer.write( c );

        if ( row.containsKey( "Part" ) ) {
            Object part = row.get( "Part" );

            if ( part instanceof String )
                c = new SimpleCell( ( String ) part );
            else c = new SimpleCell( Value.round( ( ( Double ) part ).doubleValue(), 2 ) );
        } else c = new SimpleCell( " " );
        c.setBorder( 1 );
        c.setAlign( ( byte ) 3 );
        // A cloned format per cell, so no writer shares the static instance.
        c.setNumberFormat( ( NumberFormat ) numberFormat.clone() );
        writer.write( c );

        Object sum = row.get( "Sum" );

        if ( sum instanceof String )
            c = new SimpleCell( ( String ) sum );
        else c = new SimpleCell( Value.round( ( ( Double ) sum ).doubleValue(), 2 ) );
        c.setBorder( 1 );
        c.setAlign( ( byte ) 3 );
        c.setNumberFormat( ( NumberFormat ) numberFormat.clone() );
        writer.write( c );

        for ( int i = 0; i < timeStamps.size() - 1; i++ ) {
            DateTime date = ( DateTime ) timeStamps.get( i );
            Double d = ( Double ) row.get( date );

            if ( d != null ) {
                c = new SimpleCell( Value.round( d.doubleValue(), 2 ) );
                c.setNumberFormat( ( NumberFormat ) numberFormat.clone() );
            } else c = new SimpleCell( "" );

            c.setBorder( 1 );
            c.setAlign( ( byte ) 3 );

            writer.write( c );
        }
    }

    /**
     * Eleven bold header cells, in the same order as the cells of each project-state data row.
     */
    private void writeProjectStateHeader( IOWriter writer, String unit )
        throws FormatterException {
        SimpleCell c = new SimpleCell( application.getCaption( "EarnedValue", "Project state" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        c = new SimpleCell( application.getCaption( "EarnedValue", "Part" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Planned" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Tracked" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Earned Value" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Progress" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        c = new SimpleCell( application.getCaption( "EarnedValue", "State" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
    }

    /**
     * Writes size bordered cells, with content only in the first; the rest hold a single space.
     */
    private void writeEmptyLine( IOWriter writer, int size, String content )
        throws FormatterException {
        for ( int i = 0; i < size; i++ ) {

            SimpleCell c;

            if ( i < 1 )
                c = new SimpleCell( content );
            else c = new SimpleCell( " " );

            c.setBorder( 1 );
            c.setBold( false );
            writer.write( c );
        }
    }

    /**
     * Eleven bold header cells for the cost rows; the unit is inserted into the first caption and
     * into the amount columns.
     */
    private void writeProjectStateEURHeader( IOWriter writer, String unit )
        throws FormatterException {
        SimpleCell c = new SimpleCell( application.getCaption( "EarnedValue", "Project state" ) + unit + " (" + application.getCaption( "EarnedValue", "net" ) + ")" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        c = new SimpleCell( application.getCaption( "EarnedValue", "Volumen net" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Planned" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Tracked" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Remainder Planned" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Total" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        c = new SimpleCell( application.getCaption( "EarnedValue", "HKI factor" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        c = new SimpleCell( application.getCaption( "EarnedValue", "Cost difference" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cost difference" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cover" ) + unit );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cover" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
    }

    /**
     * Only String and Double are accepted. A String is written as is, and a Double is rounded to
     * two places, gets a cloned two-decimal format and the same alignment as the table numbers.
     */
    private void writeCell( IOWriter writer, Object cellContent )
        throws FormatterException {
        if ( cellContent instanceof String ) {

            SimpleCell c = new SimpleCell( ( String ) cellContent );

            c.setBorder( 1 );
            writer.write( c );
        } else {

            SimpleCell c = new SimpleCell( Value.round( ( ( Double ) cellContent ).doubleValue(), 2 ) );

            c.setBorder( 1 );
            c.setAlign( ( byte ) 3 );
            c.setNumberFormat( ( NumberFormat ) numberFormat.clone() );

            writer.write( c );
        }
    }

    /**
     * Writes the given number of empty cells without border settings, acting as a spacer row that
     * keeps the column count.
     */
    private void writeEmptyRow( IOWriter writer, int columns )
        throws FormatterException {
        for ( int i = 0; i < columns; i++ )
            writer.write( new SimpleCell( "" ) );
    }

    /**
     * Writes the 11-cell header of the bottom block, then three caption lines that are otherwise
     * blank.
     */
    private void setBottomTable( IOWriter writer, int size )
        throws FormatterException {
        SimpleCell c = new SimpleCell( application.getCaption( "EarnedValue", "Project state misc" ) + " [TEUR]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );

        writeCell( writer, " " );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Monthly rate" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Begin date" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Duration in months" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Sum overall interval" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Sum end project" ) );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance total" ) + " [TEUR]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance total" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance" ) + " [TEUR]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance" ) + " [%]" );
        c.setBorder( 1 );
        c.setBold( true );
        writer.write( c );
        writeEmptyLine( writer, size, application.getCaption( "EarnedValue", "Program maintenance" ) );
        writeEmptyLine( writer, size, application.getCaption( "EarnedValue", "Earnings of maintenance" ) + " [TEUR]" );
        writeEmptyLine( writer, size, application.getCaption( "EarnedValue", "Costs external for maintenance" ) + " [TEUR]" );
    }

    /**
     * Choice must be "first" or "last" and selects that entry of the project's BudgetLimits.
     * Access control is turned off on the link before loading. A null project, no budget limits,
     * or a load error, which is logged, all return null, and the caller then keeps zero targets.
     */
    private Document getBudgetLimit( String choice, Document project ) {
        Document budgetLimit = null;

        if ( project != null ) {
            Application application = project.getApplication();

            if ( project.hasValue( "BudgetLimits" ) ) {
                Collection budgetLimits = project.collectionValue( "BudgetLimits" );
                int size = budgetLimits.size();

                if ( size > 0 ) {
                    DocumentLink link = null;

                    if ( choice.equals( "first" ) )
                        link = ( DocumentLink ) budgetLimits.get( 0 ).documentLinkValue();
                    else if ( choice.equals( "last" ) )
                        link = ( DocumentLink ) budgetLimits.get( size - 1 ).documentLinkValue();

                    link.setAccessControl( false );

                    try {
                        budgetLimit = application.getDocument( link );
                    } catch ( AccessException ex ) {
                        application.log( ex );
                    } catch ( DataNotFoundException ex ) {
                        application.log( ex );
                    }
                }
            }
        }
        return budgetLimit;
    }

    /**
     * Adds value to the Double under key, creating the entry if needed: two calls with 2.5 leave
     * 5.0. An existing non-Double value, such as a running-total row's caption under "Sum", would
     * fail the cast.
     */
    private void add( Map map, Object key, double value ) {
        Double oldValue = ( Double ) map.get( key );
        if ( oldValue == null ) {
            oldValue = new Double( value );
        } else {
            oldValue = new Double( oldValue.doubleValue() + value );
        }
        map.put( key, oldValue );
    }

    /**
     * A missing entry reads as 0.0, so running totals can look up a previous period that was never
     * filled.
     */
    private double get( Map map, Object key ) {
        Double oldValue = ( Double ) map.get( key );
        if ( oldValue == null ) {
            return 0.0;
        } else {
            return oldValue.doubleValue();
        }
    }

    /**
     * Fixed type code of this chart.
     */
    public byte getType() {
        return 3;
    }

    /**
     * Registers this class under "EarnedValue" with the second identifier "EVA"; only getClass is
     * used, so no application is needed.
     */
    public void registerChart() {
        ChartRegistry.registerChart( "EarnedValue", "EVA",
            this.getClass() );
    }
}
