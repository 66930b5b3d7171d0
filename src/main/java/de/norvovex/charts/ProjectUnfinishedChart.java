/*
 * Builds a spreadsheet chart of projects with fixed-price parts, one row per project plus a totals
 * row. The public evaluate first defines the columns and resets the running sums. It then collects
 * projects from the filtered input data, queries all non-passive projects when none are selected,
 * or adds subprojects when TopProjectsOnly is off. Each project goes to the protected evaluate,
 * which skips it or writes a row from getProjectFigures and getCompletionQL and adds to the shared
 * sums and row counter. format later renders the title, the sheet and the parameter info.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The fields are running state shared between the public evaluate, which resets them, and the
 * per-project evaluate, which fills them row by row.
 */
public class ProjectUnfinishedChart extends AbstractProjectileChart {


  /**
   * Text for the title of the overall column.<br>
   */
  protected String overallCaption;


  /**
   * Sum planned hours.<br>
   */
  protected double plannedHoursSum;


  /**
   * Sum actual hours.<br>
   */
  protected double actualHoursSum;


  /**
   * Sum overall.<br>
   */
  protected double overallSum;


  /**
   * Current row of the spreadsheet.<br>
   */
  protected int row;


  /**
   * Precision of the default currency.<br>
   */
  protected int precision1;



  /**
   * Standard constructor.<br>
   */
  public ProjectUnfinishedChart() {
  }


  /**
   * @param pApplication application.
   */
  public ProjectUnfinishedChart( Application pApplication ) {

    super( pApplication, "ProjectUnfinishedChart" );

  }


  protected void addColumns() {

    int col = 0;
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    String currencySymbol = projectile.getDefaultCurrency().stringValue( "PrintConstant" );

    overallCaption = application.getCaption( "Chart", "Overall" );
    // With a caption C and currency symbol S the column title reads "C [S]"; this string is also
    // the column key for setFieldValue, so it has to be built before any row is written.
    overallCaption = overallCaption + " [" + currencySymbol + "]";

    // The column order fixes the sheet layout: Project lands in column 0, which format styles
    // separately, and these names are the keys later used by setFieldValue.
    addColumn( "default", col++, "Project", new TemplateBasedValueFormat() );
    addColumn( "default", col++, "Customer", new TemplateBasedValueFormat() );
    addColumn( "default", col++, "Project Timespan", new TemplateBasedValueFormat() );
    addColumn( "default", col++, "Planned Hours", new DurationFormat( application ) );
    addColumn( "default", col++, "Actual Hours", new DurationFormat( application ) );
    addColumn( "default", col++, "State of Completion QL [%]", new DoubleFormat() );
    addColumn( "default", col++, "State of Completion QN [%]", new DoubleFormat() );
    addColumn( "default", col++, overallCaption, new DoubleFormat() );
    addColumn( "default", col++, "Excess [%]", new DoubleFormat() );

  }


  /**
   * Format the output.<br>
   *
   */
  public void format( DocumentWriter output ) {

    Text finalCaption = new Text( getTitle() );
    // The title gets its own style code and is separated from the sheet by a space element.
    format( finalCaption, (byte)3 );
    output.add( finalCaption );
    output.add( new DocumentWriter.Space() );

    spreadSheet.selectWorksheet( "default" );
    spreadSheet.setWorksheetProperty( "BORDER", "1" );
    // Column 0 holds the project names and row 0 the headers from generateColumnHeaders, each
    // styled with its own code.
    format( spreadSheet.selectColumn( 0 ), (byte)2 );
    format( spreadSheet.selectRow( 0 ), (byte)1 );

    output.add( spreadSheet );

    ChartUtils.addDefaultParameterInfo( this, output );

  }


  /**
   * Evaluates chart.<br>
   */
  public boolean evaluate( Document parameters, ChartResult overallResult ) {

    // The filter evaluates the parameters against the elements of ProjectChartFilter and a
    // configuration file; its result is a table keyed by document type, from which the Project
    // entry is taken.
    ChartInputDataFilter filter = new ChartInputDataFilter(
      application,
      new ProjectChartFilter( application ),
      application.fullname( "./config/charts/ChartCost.xml" )
    );

    // Setup columns.
    addColumns();
    generateColumnHeaders();
    // The sums and row are fields shared with the per-project evaluate, so they are reset on each
    // call; without this a second evaluation would add onto the previous totals.
    plannedHoursSum = 0;
    actualHoursSum = 0;
    overallSum = 0;
    row = 0;

    Projectile projectile = (Projectile)application.getData( "Projectile" );
    precision1 = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );

    // Find the correct projects.
    Hashtable data = filter.getSourceData( parameters );
    CollectionDocument projects = (CollectionDocument)data.get( "Project" );

    // If no projects are set, get all projects which are not passive.
    if ( projects == null ) {

      Query q = new Query();
      q.setDocumentType( "Project" );
      q.addQueryExpression( new QueryExpression( "Active", (byte)1, new Value( "Passive" ) ) );
      // The query result replaces the missing selection, so the loops below always work on a
      // collection.
      projects = application.performQuery( q );

      // If not only top projects selected, get all subprojects of the selected projects.
    } else if ( !parameters.booleanValue( "TopProjectsOnly" ) ) {
      // Only the selected projects are expanded; a subproject already in the list is not added
      // again.
      int selected = projects.getDocumentCount();
      // listed starts with the selected links so that a subproject that was also selected directly
      // is not added twice; Vector.contains compares by equals.
      Vector listed = new Vector();
      for ( int i = 0 ; i < selected ; i++ ) {
        listed.add( projects.getDocumentLink( i ) );
      }
      // Looping only up to the original count means subprojects appended below are not expanded
      // again.
      for ( int project = 0 ; project < selected ; project++ ) {
        Document projDoc = null;
        try {
          projDoc = application.getDocument( projects.getDocumentLink( project ) );
        } catch ( AccessException ae ) {
          application.handleException( ae );
        } catch ( DataNotFoundException je ) {
          application.handleException( je );
        }
        // A project that could not be loaded has already been reported through handleException and
        // is skipped.
        if ( projDoc == null ) {
          continue;
        }
        Project projUtil = projectile.createProject( projDoc );
        CollectionDocument subProjects = projUtil.getSubprojects( true, false );
        for ( int subProject = 0 ; subProject < subProjects.getDocumentCount() ; subProject++ ) {
          Document subDoc = subProjects.getDocument( subProject );
          DocumentLink subLink = subProjects.getDocumentLink( subProject );
          if ( !listed.contains( subLink ) ) {
            listed.add( subLink );
            projects.addDocument( subDoc, (byte)1 );
          }
        }
      }
    }

    // Evaluate the data.
    for ( int count = 0 ; count < projects.getDocumentCount() ; count++ ) {
      try {
        // Each document is reloaded by its link; TopProjectsOnly is passed as the children flag,
        // and the Start and End parameters are passed as the period, so either may be null.
        evaluate( application.getDocument( projects.getDocumentLink( count ) ), parameters.booleanValue( "TopProjectsOnly" ), data, parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ) );
      } catch ( AccessException ae ) {
        application.handleException( ae );
      } catch ( DataNotFoundException je ) {
        application.handleException( je );
      }
    }

    // Print the sums.
    setFieldValue( "Project", row, application.getCaption( "Chart", "Total" ) );
    // After at least one project call, row points past the last written row, so the totals form
    // the final line; the two completion columns get no total.
    setFieldValue( "Planned Hours", row, plannedHoursSum );
    setFieldValue( "Actual Hours", row, actualHoursSum );
    setFieldValue( overallCaption, row, overallSum );

    // Always returns true; load failures are reported through handleException instead of ending
    // the evaluation.
    return true;

  }


  /**
   * Returns early, writing nothing and leaving the sums unchanged, for a project that is not
   * external, is passive, has a parent while children is set, or has no fixed-price part.
   */
  protected void evaluate( Document project, boolean children, Hashtable data, DateTime start, DateTime end ) {


    // Next free row of the spreadsheet.
    row = spreadSheet.getMaxY() + 1;

    // Only consider external projects.
    if ( project.getValue( "External" ) != null ) {
      // A project without an External value passes; only an explicit false excludes it.
      if ( !project.booleanValue( "External" ) ) {
        return;
      }
    }

    // Only consider active projects.
    if ( project.getValue( "Active" ) != null ) {
      if ( project.stringValue( "Active" ).equals( "Passive" ) ) {
        return;
      }
    }

    double[] projectFigures = new double[ 3 ];
    double completionQL = 0;
    double completionQN = 0;
    double plannedHours = 0;
    double actualHours = 0;
    double overallCost = 0;

    // If only the top projects should be considered.
    if ( children ) {

      // Check if it is a top project if no parents exist.
      if ( project.getValue( "ParentProject" ) != null ) {
        // With children set only top projects become rows: a non-null ParentProject value excludes
        // the project.
        if ( !project.getValue( "ParentProject" ).isNull() ) {
          return;
        }
      }

        // Only consider project if it has unfinished parts.
        if ( !hasUnfinishedParts( project ) ) {
          return;
        }

        completionQL = getCompletionQL( project );
        // children is passed on so that getProjectFigures hands it to getJobs when collecting the
        // jobs.
        projectFigures = getProjectFigures( project, start, end, children );

      // Only consider the selected project if it has unfinished parts.
    } else {

      // Only consider project if it has unfinished parts.
      if ( !hasUnfinishedParts( project ) ) {
        return;
      }

      completionQL = getCompletionQL( project );
      projectFigures = getProjectFigures( project, start, end, children );
    }

    plannedHours = projectFigures[0];
    actualHours = projectFigures[1];
    overallCost = projectFigures[2];

    if ( plannedHours > 0 ) {
      // Example: 40 planned and 30 actual hours give 75 %; with no planned hours QN stays 0
      // instead of dividing by zero.
      completionQN = ( actualHours / plannedHours ) * 100;
    } else {
      completionQN = 0;
    }

    // Name of selected project.
    String nameText = project.stringValue( "Project" ) + " - " + project.stringValue( "Description" );
    // The row label is number and description joined by " - ", e.g. P1 and Web give "P1 - Web".
    setFieldValue( "Project", row, nameText );

    // Name of customer.
    Document customerDocument = null;
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    Project projUtil = projectile.createProject( project );
    customerDocument = projUtil.getCustomer();
    String customerText = "";
    if ( customerDocument != null ) {
      // Customer1 is always used, and Customer2 and Customer3 are appended with a space only when
      // present and non-null; without a customer the cell is empty.
      customerText = customerDocument.stringValue( "Customer1" );
      if ( customerDocument.getValue( "Customer2" ) != null ) {
        if ( !customerDocument.getValue( "Customer2" ).isNull() ) {
          customerText = customerText + " " + customerDocument.stringValue( "Customer2" );
        }
      }
      if ( customerDocument.getValue( "Customer3" ) != null ) {
        if ( !customerDocument.getValue( "Customer3" ).isNull() ) {
          customerText = customerText + " " + customerDocument.stringValue( "Customer3" );
        }
      }
    }
    setFieldValue( "Customer", row, customerText );

    // Begin and End of Project.
    String projectSpanText = "";
    if ( project.getValue( "ProjectBeginDatePlanning" ) != null ) {
      if ( !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
        projectSpanText = project.dateValue( "ProjectBeginDatePlanning" ).getDateString();
      }
    }
    if ( project.getValue( "ProjectEndDatePlanning" ) != null ) {
      if ( !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
        // With only an end date the text starts with the separator; with only a begin date no
        // separator is added.
        projectSpanText = projectSpanText + " -  " + project.dateValue( "ProjectEndDatePlanning" ).getDateString();
      }
    }
    setFieldValue( "Project Timespan", row, projectSpanText );

    // Planned Hours.
    setFieldValue( "Planned Hours", row, plannedHours );

    // Actual Hours.
    setFieldValue( "Actual Hours", row, actualHours );

    // State of Completion QL [%].
    setFieldValue( "State of Completion QL [%]", row, completionQL );

    // State of Completion QN [%].
    setFieldValue( "State of Completion QN [%]", row, completionQN );

    // Overall Value of Project.
    setFieldValue( overallCaption, row, overallCost );

    // Excess [%]
    double excessValue = completionQN - completionQL;
    // Example: QN 75 and QL 60 give 15; a QL above QN gives a negative value.
    setFieldValue( "Excess [%]", row, excessValue );

    // Only written rows add to the totals, and row++ moves on to the next free row for the totals
    // line.
    plannedHoursSum += plannedHours;
    actualHoursSum += actualHours;
    overallSum += overallCost;
    row++;

  }


  /**
   * Calculates the planned hours, actual hours and actual cost of a project.<br>
   */
  public double[] getProjectFigures( Document project, DateTime start, DateTime end, boolean children ) {

    // Index 0 collects planned hours, 1 actual hours and 2 cost; every job adds to all three.
    double[] projectFigures = new double[ 3 ];

    Projectile projectile = (Projectile)application.getData( "Projectile" );
    Project projectUtil = projectile.createProject( project );
    CollectionDocument jobs = projectUtil.getJobs( children, false );

    double plannedHours = 0;
    double actualHours = 0;
    double perHour = 0;

    for ( int count = 0 ; count < jobs.getDocumentCount() ; count++ ) {

      Document job = jobs.getDocument( count );
      Job jobUtil = new Job( job );

      // Get planned hours.
      plannedHours = 0;
      // plannedHours is reset for each job, so a job without an EstimatedTime value adds 0.
      if ( job.getValue( "EstimatedTime" ) != null ) {
        if ( !job.getValue( "EstimatedTime" ).isNull() ) {
          plannedHours = job.doubleValue( "EstimatedTime" );
        }
      }

      // Get actual hours.
      if ( start == null && end == null ) {
        // Only when both Start and End are null is all assessable time counted; if either bound is
        // given, the period variant is used, even with the other bound null.
        actualHours = jobUtil.getAssessableTime();
      } else {
        actualHours = jobUtil.getAssessableTime( start, end );
      }

      // Get Cost.
      try {
        // A failed price lookup is reported, and the job's cost counts as 0 while its hours still
        // count.
        perHour = jobUtil.getHourlyPriceProduction();
      } catch ( DatastoreException e ) {
        application.handleException( e );
        perHour = 0;
      }

      projectFigures[ 0 ] = projectFigures[ 0 ] + plannedHours;
      projectFigures[ 1 ] = projectFigures[ 1 ] + actualHours;
      // Example: 30 actual hours at an hourly price of 80 add 2400 to the cost.
      projectFigures[ 2 ] = projectFigures[ 2 ] + ( perHour * actualHours );

    }

    return projectFigures;

  }


  /**
   * Gets the completion based on quality levels.<br>
   */
  public double getCompletionQL( Document project ) {

    double completion = 0;

    Projectile projectile = (Projectile)application.getData( "Projectile" );
    Project projectUtil = projectile.createProject( project );
    Vector queryExpressions = new Vector();
    Vector queryProjectExpressions = new Vector();

    // The State documents of the project are fetched through getActualOfType with two empty
    // expression vectors.
    CollectionDocument stateCollection = projectUtil.getActualOfType( true, true, "State", queryProjectExpressions, queryExpressions );
    Document state = null;
    Collection states = stateCollection.getCollection();
    Sorting sorting = new Sorting( application );
    sorting.sort( "ReportDate", false );
    states.sort( sorting );

    // Search the state with the latest report date.
    if ( states.size() > 0 ) {

      // The collection entries are links, so index 0 after the sort is resolved to the full state
      // document before its value is read.
      Value stateKey = new Value( states.get( 0 ).documentLinkValue() );
      DocumentLink stateLink = stateKey.documentLinkValue();
      try {
        state = application.getDocument( stateLink );
      } catch ( DatastoreException e ) {
        application.handleException( e );
      } catch ( AccessException e ) {
        application.handleException( e );
      }

      if ( state != null ) {
        // The result stays 0 when no state exists or the document could not be loaded.
        completion = state.doubleValue( "State" );
      }

    }

    return completion;

  }


  /**
   * Tests if the project or one of its subprojects is commisioned at a fixed price.<br>
   */
  protected boolean hasUnfinishedParts( Document project ) {

    // The result is true when the project itself or any subproject from getSubprojects(true,
    // false) has TypeCommision "Festpreis"; a missing or null value never counts.
    boolean isUnfinished = false;

    // Test if project itself is commissioned at a fixed price.
    if ( project.hasValue( "TypeCommision" ) ) {
      if ( !project.getValue( "TypeCommision" ).isNull() ) {
        if ( project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
          isUnfinished = true;
        }
      }
    }

    // Else check all subprojects whether one is commisioned at a fixed price.
    if ( !isUnfinished ) {

      Projectile projectile = (Projectile)application.getData( "Projectile" );
      Project projectUtil = projectile.createProject( project );
      CollectionDocument projects = projectUtil.getSubprojects( true, false );

      // The loop continues after a match, and the result can only turn from false to true.
      for ( int count = 0 ; count < projects.getDocumentCount() ; count++ ) {
        Document currentProject = projects.getDocument( count );

        if ( currentProject.hasValue( "TypeCommision" ) ) {
          if ( !currentProject.getValue( "TypeCommision" ).isNull() ) {
            if ( currentProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
              isUnfinished = true;
            }
          }
        }

      }

    }

    return isUnfinished;

  }


  /**
   * Registers the chart at the chart registry.<br>
   */
  public void registerChart() {

    // Registers this class under the keys AssessmentChart and PerformProjectUnfinishedChart.
    ChartRegistry.registerChart( "AssessmentChart", "PerformProjectUnfinishedChart", getClass() );

  }


}
