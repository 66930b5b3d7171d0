/*
 * Fills the table in evaluate and writes it in format, both working from the project and plan
 * fixed at construction. evaluate declares the columns, flattens the project, keeps only the jobs
 * and writes one row per job: the earliest and latest dates and both buffers come from the plan,
 * and the planned begin and end from the job itself. format writes a bold title, the bordered
 * spreadsheet and the default parameter info.
 */
package de.norvovex.charts.projectCharts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.CriticalPathPlan;

import java.util.Date;
import java.util.Iterator;

/**
 * The critical path of a project as a table: one row per job of the project tree with its
 * planned, earliest and latest begin and end and its free and total buffer (working days), from
 * a calculated critical path plan. Jobs without total buffer are marked red, the others green.
 * Made with its project and plan by the project planning; it is not registered.
 */
public class CriticalPathPlanning extends AbstractProjectileChart {

   private Project project;
   private CriticalPathPlan plan;

   public CriticalPathPlanning( Application application, Project project, CriticalPathPlan plan ) {
      super( application, "Chart_CriticalPathPlanning" );
      this.project = project;
      this.plan = plan;
   }

   public void registerChart() {
   }

   /**
    * The x counter fixes the order, Job at column 0 to Total Buffer[d] at 9; setFieldValue and
    * getColumn look columns up by these exact names, so a rename must be made on both sides.
    */
   private void addColumns() {
      int x = 0;
      addColumn( "default", x++, "Job", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "EarliestBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "EarliestEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "LatestBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "LatestEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "PlanBegin", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "PlanEnd", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "Free Buffer[d]", new TemplateBasedValueFormat() );
      addColumn( "default", x++, "Total Buffer[d]", new TemplateBasedValueFormat() );
   }

   /**
    * The parameters document is not read; columns and headers are set up before any row, because
    * rows are written by column name.
    */
   public boolean evaluate( Document parameters, ChartResult result ) {
      addColumns();
      generateColumnHeaders();

      // The flat list can hold entities other than jobs; the loop below keeps only those of
      // EntityType.JOB.
      FlatListConfiguration configuration = new FlatListConfiguration();
      configuration.addJobs();
      configuration.addProjects();
      configuration.setIncludeProjects( false );

      // Row 0 holds the headers, so row is raised before the first write and jobs start at row 1;
      // with no jobs only the header row remains.
      int row = 0;
      for ( Iterator i = project.flatten( configuration ).iterator(); i.hasNext(); ) {
         Entity entity = (Entity) i.next();
         if ( entity.getEntityType() != EntityType.JOB )
            continue;
         Job job = (Job) entity;
         row++;
         setFieldValue( "Job", row, job.getCaption( false ) );
         // A job without a project gets an empty caption instead of a null.
         setFieldValue( "Project", row, job.getProject() == null ? "" : job.getProject().getCaption( false ) );
         // Plan dates are PersonDayTime and planning dates are Date; the two dateString overloads
         // format both, giving an empty string for null.
         setFieldValue( "EarliestBegin", row, dateString( plan.getEarliestStart( job ) ) );
         setFieldValue( "EarliestEnd", row, dateString( plan.getEarliestEnd( job ) ) );
         setFieldValue( "LatestBegin", row, dateString( plan.getLatestStart( job ) ) );
         setFieldValue( "LatestEnd", row, dateString( plan.getLatestEnd( job ) ) );
         setFieldValue( "PlanBegin", row, dateString( job.getBeginDatePlanning() ) );
         setFieldValue( "PlanEnd", row, dateString( job.getEndDatePlanning() ) );
         // Read once because it fills its column and also picks the row color.
         double totalBuffer = plan.getTotalBufferTime( job );
         setFieldValue( "Free Buffer[d]", row, plan.getFreeBufferTime( job ) );
         // Only the Job cell is colored: a total buffer of 0 or -2 gives #FF3232, one of 0.5 gives
         // #8bc5c5.
         setFieldValue( "Total Buffer[d]", row, totalBuffer );
         // red: no buffer, the job is on the critical path
         spreadSheet.get( getColumn( "Job" ).index, row ).setProperty( "BGCOLOR", totalBuffer <= 0 ? "#FF3232" : "#8bc5c5" );
      }
      // Returns true whether or not any job row was written.
      return true;
   }

   private static String dateString( PersonDayTime time ) {
      // Only the day of the PersonDayTime is formatted; any time of day is dropped.
      return time == null ? "" : dateString( time.getDay() );
   }

   private static String dateString( Date date ) {
      return date == null ? "" : new DateTime( date ).getDateString();
   }

   public void format( DocumentWriter output ) {
      // The title is the chart caption from the Chart group, then ": " and the project caption.
      Text title = new Text( application.getCaption( "Chart", "Chart_CriticalPathPlanning" ) + ": " + project.getCaption( false ) );
      title.setBold( true );
      output.add( title );
      output.add( new DocumentWriter.Space() );

      // The default worksheet, the one evaluate filled, is selected before the border and the
      // header formatting are applied.
      spreadSheet.selectWorksheet( "default" );
      spreadSheet.setWorksheetProperty( "BORDER", "1" );
      // Row 0 is the header row from generateColumnHeaders, formatted with style byte 1.
      format( spreadSheet.selectRow( 0 ), (byte) 1 );
      output.add( spreadSheet );
      output.add( new DocumentWriter.Space() );

      ChartUtils.addDefaultParameterInfo( this, output );
   }
}
