/*
 * Builds a report matrix of planned and booked working days per section and project. evaluate
 * picks the projects from the filter parameters and creates a template with one column per
 * displayed project. It then calls fillReportDocuments, which maps each job to a displayed project
 * and fills a TreeMap keyed by section and project. getPlannedTimesAndFTE adds planned days, split
 * over the employee's contracts, and getActualTimesAndFTE adds booked days from time trackings;
 * fillSectionReport then turns each section into five rows, and five grand-total rows are
 * appended. Hours become days through workTimeDay, which the constructor sets, and FTE values
 * divide days by a branch calendar factor. The report engine renders the lines into files, which
 * are added to the chart result.
 */
package de.norvovex.charts.projectCharts.projectSectionMatrix;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The report column order is fixed by createTemplate: Section, Data, one duration column per
 * displayed project, then TotalResult. The caption loop and the index arithmetic in
 * fillReportDocuments depend on that order.
 */
public class ProjectSectionMatrixChart extends AbstractReportBasedChart {

  /**
   * Names the document type of the generated template and of every report line, and is also the
   * key used in registerChart.
   */
  private static final String chartDocumentType = "ProjectSectionMatrix";
  /**
   * Holds the query expression limit that the constructor reads from Projectile.
   */
  private int maxPackageSize;
  /**
   * Holds the number of hours that make one working day, and every hour figure in this class is
   * divided by it. It stays 8 when there is no user and is reset to 8 when the user's calendar
   * yields zero or less.
   */
  private double workTimeDay = 8;

  public ProjectSectionMatrixChart() {
    super();
  }


  public ProjectSectionMatrixChart( Application application ) {
    super( application, "Project_Section_MatrixChart" );

    // Projectile is dereferenced without a null check, so it must already be stored in the
    // application data when this chart is built.
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    this.maxPackageSize = projectile.getMaxQueryExpressions();
    // get the working hours for the calendar of the user
    Document employee = projectile.getUser();
    if ( employee != null ) {
      Calendar calendar = new Employee( employee ).getCalendar();
      if ( calendar != null ) {
        workTimeDay = calendar.getWorkingHoursDay();
      }
      // Keeps the later divisions by workTimeDay meaningful, because a calendar reporting 0 hours
      // a day would turn every day figure into infinity.
      if ( workTimeDay <= 0 ) {
        workTimeDay = 8;
      }
    }
  }


  @Override
  public boolean evaluate( Document parameters, ChartResult result ) {

    // The filter turns the request parameters into source data grouped by document type, using the
    // ProjectChart configuration. Only the Project collection is read from that data here.
    ChartInputDataFilter filter
        = new ChartInputDataFilter( application,
            new ProjectSectionMatrixChartFilter( application ),
                application.fullname( "./config/charts/ProjectChart.xml" ) );
    Hashtable data = filter.getSourceData( parameters );
    CollectionDocument projects = (CollectionDocument) data.get( "Project" );

    // Projects are ordered by Number, then by Description, and this order also fixes the
    // left-to-right column order of the report.
    Sorting sorting = new Sorting( application );
    sorting.sort( "Number", true );
    sorting.sort( "Description", true );

    // Without a project selection, all projects matching the ParentProject condition are loaded.
    // With a selection, it is narrowed to its top projects and then extended by their subprojects.
    if ( projects == null ) {
      Query q = new Query();
      q.setDocumentType( "Project" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.add( Query.exp( "ParentProject", "=", new Value( (byte)8 ) ) );
      q.setSorting( sorting );
      projects = application.performQuery( q );
    } else {
      // query subprojects
      Projectile projectile = (Projectile) application.getData( "Projectile" );
      projects = projectile.getTopProjects( projects );
      projects = projectile.addSubProjects( projects );
      projects.sort( sorting );
    }
    // Jobs are later gathered per top project, including subprojects, so these projects drive the
    // data pass whatever level is displayed.
    CollectionDocument topProjects = projectile.getTopProjects( projects );

    // build a map which translates a project key to a column in which this project will appear
    Map projectColumnMap = new HashMap();
    CollectionDocument displayProjects = new CollectionDocumentImpl( application );
    Map displayedProjectsMap = new HashMap();

    // handle ProjectLevel if set
    if ( parameters.hasValue( "ProjectLevel" ) && !parameters.getValue( "ProjectLevel" ).isNull() ) {
      int level = parameters.intValue( "ProjectLevel" );
      displayProjects = getDisplayProject( projects, level, displayedProjectsMap );
      displayProjects.sort( sorting );
    } else {
      displayProjects = topProjects;
    }

    // create document template
    Document chartDocumentDoc = createTemplate( displayProjects, projectColumnMap );
    ReportDefinition reportDefinition = new ReportDefinition( chartDocumentType, chartDocumentDoc );
    int templateSize = chartDocumentDoc.size();

    // set captions for projects
    for ( int i = 2; i < templateSize - 1; i++ ) {
      ReportDefinition.ReportColumn rc = reportDefinition.get( i );
      Document projectDoc = displayProjects.getDocument( i - 2 );
      String projectName = projectDoc.stringValue( "Number" ) + " " + projectDoc.stringValue( "Description" );
      rc.setCaption( projectName );
    }
    CollectionDocument reportData = new CollectionDocumentImpl( application );
    reportData = fillReportDocuments( parameters, topProjects, projectColumnMap, displayedProjectsMap );
    // The first data line becomes the report template. The engine's own totals are switched off
    // because fillReportDocuments appends its own total rows.
    if ( reportData.getDocumentCount() > 0 ) {
      Document line = reportData.getDocument( 0 );
      reportDefinition.setTemplate( line );
      // disable globals
      reportDefinition.setShowTotals( false );
    }

    // generate report
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );
    // The first returned directory is where the report files are written.
    String fileNames[] = application.getDownloadableDirectories( "./charts", "$charts", true );
    String outputDirectory = fileNames[0];

    String downloadDirectory = fileNames[1];
    String urlBase = null;
    // Inside a servlet the URL base comes from the servlet. Otherwise it comes from the
    // ApplicationURL system property, and string concatenation turns an unset property into the
    // text null.
    if ( application instanceof ServletApplication ) {
      urlBase = ((ServletApplication)application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    try {
      Report report = Report.createReport( reportDefinition, reportData, format, urlBase );
      // parameter footer
      TokenStream parameterInfo = new TokenStream();
      // The new footer starts with the chart parameters. Any footer the report already had is
      // evaluated and appended after them before the new footer replaces it.
      ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );

      result.addFiles( report.generate( outputDirectory ) );
    }
    catch( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    catch( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }
    // Failures were logged and recorded on result, which is marked invalid, and evaluate returns
    // true in every case.
    return true;
  }


  /**
   * Produces every report line: five rows per section from fillSectionReport, then five total rows
   * summing each column over all sections. projects must be the top projects, because jobs are
   * gathered per project together with its subprojects.
   */
  protected CollectionDocument fillReportDocuments( Document parameters, CollectionDocument projects, Map projectColumnMap, Map displayedProjectsMap ) {

    CollectionDocument result = new CollectionDocumentImpl( application );
    // Start and End may be null, and each null bound leaves that side open in both the planned and
    // the actual pass.
    DateTime start = parameters.dateTimeValue( "Start" );
    DateTime end = parameters.dateTimeValue( "End" );

    // jobsStringVector feeds the time tracking query and allJobsList feeds the planned pass.
    // jobToProjectMap maps a job key to the key of the project whose column receives the job's
    // hours.
    Vector jobsStringVector = new Vector();
    List allJobsList = new ArrayList();
    Map jobToProjectMap = new HashMap();
          // loop over all projects
          for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
            Document projectDoc = projects.getDocument( projectIndex );
            Project projectUtil = new Project( projectDoc );
            // get all jobs of the project and its sub projects
            CollectionDocument jobs = projectUtil.getJobs( true, false );
            for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {

              Document jobDoc = jobs.getDocument( jobIndex );
              DocumentLink jobProjectLink = null;
              if ( !jobDoc.getValue( "Project" ).isNull() ) {
                jobProjectLink = jobDoc.documentLinkValue( "Project" );
                jobProjectLink.setAccessControl( false );
              }
              // map the job to its displayed project, otherwise to the top project
              if ( jobProjectLink != null ) {
                // A job whose project was folded into an ancestor by getDisplayProject is booked
                // under that ancestor's key. Jobs of projects not in the map, and jobs without a
                // project, go to the top project being iterated.
                if ( displayedProjectsMap.containsKey( jobProjectLink ) ) {
                  DocumentLink displayLink =(DocumentLink)displayedProjectsMap.get( jobProjectLink );
                  jobToProjectMap.put( jobDoc.stringValue( "Job" ), displayLink.getKey( 0 ) );
                } else {
                  jobToProjectMap.put( jobDoc.stringValue( "Job" ), projectDoc.stringValue( "Project" ) );
                }
              } else {
                jobToProjectMap.put( jobDoc.stringValue( "Job" ), projectDoc.stringValue( "Project" ) );
              }
              jobsStringVector.add( jobDoc.stringValue( "Job" ) );
              // save all relevant jobs for processing (planned times)
              allJobsList.add( jobDoc );
            }
          }


    // MatrixEntry per section and project
    TreeMap matrixData = new TreeMap();

    // determine the planned times and values for working times (fte) for each section and project
    Map contractCache = new HashMap();
    // The planned pass runs first and creates entries. The actual pass then adds to the same
    // entries or creates its own, so a section and project that has only bookings still gets a
    // cell.
    getPlannedTimesAndFTE( matrixData, start, end, allJobsList, jobToProjectMap, contractCache );

    // determine the actual times and values for working times (fte) for each section and project
    Map sectionCache = new HashMap();
    getActualTimesAndFTE( matrixData, start, end, jobsStringVector, jobToProjectMap, sectionCache );

    // put the information into the proper data structure
    result = fillSectionReport( matrixData, projectColumnMap );

    // calculate total planned times, actual times and percentages
    int projectColumns = projectColumnMap.size() + 1;
    // Each array has one slot per project column plus one for TotalResult.
    double totalPlannedTimes[] = new double[projectColumns];
    double totalActualTimes[] = new double[projectColumns];
    double totalPlannedTimesFTE[] = new double[projectColumns];
    double totalActualTimesFTE[] = new double[projectColumns];
    // fillSectionReport always returns at least five lines, so the total block is added even when
    // no job or booking was found.
    if ( result.getDocumentCount() > 0 ) {
      // calculate totals of planned times and actual times over all lines
      for ( int resultIndex = 0; resultIndex < result.getDocumentCount(); resultIndex++ ) {
        for ( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ ) {
          Document lineDoc = result.getDocument( resultIndex );
          // Field index projectColumn + 2 skips Section and Data, so the last slot reads
          // TotalResult.
          double figure = lineDoc.doubleValue( projectColumn + 2 );
          // Rows come in groups of five per section, so the row position modulo 5 gives the row
          // kind. Remainder 4, the percentage row, is not summed because the total percentage is
          // recomputed from the summed times below.
          if ( resultIndex % 5 == 0 ) {
            // planned times line
            totalPlannedTimes[projectColumn] += figure;
          } else if ( resultIndex % 5 == 1 ) {
            totalActualTimes[projectColumn] += figure;
          } else if ( resultIndex % 5 == 2 ) {
            totalPlannedTimesFTE[projectColumn] += figure;
          } else if ( resultIndex % 5 == 3 ) {
            totalActualTimesFTE[projectColumn] += figure;
          }
        }
      }
      for ( int i = 0; i < 5; i++ ) {
        Document line = application.create( chartDocumentType );
        if ( i == 0 ) {
          // Only the first total row carries the Total label in the Section column.
          line.setValue( "Section", application.getCaption( "Document", "Total" ) );
          line.setValue( "Data", application.getCaption( "Chart", "Plan[Pd]" ) );
          for ( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ ) {
            line.setValue( projectColumn + 2, totalPlannedTimes[projectColumn] );
          }
        } else if ( i == 1 ) {
          line.setValue( "Data", application.getCaption( "Chart", "Actual[Pd]" ) );
          for ( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ ) {
            line.setValue( projectColumn + 2, totalActualTimes[projectColumn] );
          }
        } else if ( i == 2 ) {
          line.setValue( "Data", application.getCaption( "Chart", "Plan FTE" ) );
          for ( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ ) {
            line.setValue( projectColumn + 2, totalPlannedTimesFTE[projectColumn] );
          }
        } else if ( i == 3 ) {
          line.setValue( "Data", application.getCaption( "Chart", "Actual FTE" ) );
          for ( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ ) {
            line.setValue( projectColumn + 2, totalActualTimesFTE[projectColumn] );
          }
        } else if ( i == 4 ) {
          line.setValue( "Data", application.getCaption( "Chart", "Sum Actual[%]" ) );
          for ( int projectColumn = 0; projectColumn < projectColumns; projectColumn++ ) {
            double plannedTime = totalPlannedTimes[projectColumn];
            double actualTime = totalActualTimes[projectColumn];
            double percentage = 0;
            // Computes the percentage from the grand totals, e.g. 30 actual days against 40
            // planned gives 75. Zero planned time gives 0 instead of a division by zero.
            if ( plannedTime > 0 ) {
              percentage = actualTime / plannedTime * 100;
            }
            line.setValue( projectColumn + 2, percentage );
          }
        }
        result.addDocument( line );
      }
    }
    return result;
  }


  /**
   * Defines the chart document type with Section and Data as strings, one duration column per
   * entry of projects, and TotalResult. The project columns are named Project0, Project1, and so
   * on, in the current order of projects. It records in projectColumnMap which column belongs to
   * which project key, and stores the definition in the template datastore under
   * chartDocumentType.
   */
  public Document createTemplate( CollectionDocument projects, Map projectColumnMap ) {

    Document template = null;

    try {
      // create new template instance
      DocumentHelper dh = new DocumentHelper();
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=Section IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=Data IsKey=0 Type=STRING Descriptive=0" );
      template = dh.getDocument( application );
      // add a column for each project
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {
        Document projectDoc = projects.getDocument( projectIndex );
        projectDoc.stringValue( "Description" );
        // Column names follow the position in projects, not the project key, so they match the
        // captions that evaluate sets by position.
        String projectColumn = "Project" + projectIndex;
        template.addValue( projectColumn, new Value( (byte)2 ), false );
        template.setProperty( projectColumn, "SubType", new Value( "DURATION" ) );
        template.setValue( projectColumn, new Value( 0d ) );
        // If two entries share a project key, the later column name replaces the earlier one in
        // the map.
        projectColumnMap.put( projectDoc.stringValue( "Project" ), projectColumn );
      }
      template.addValue( "TotalResult", new Value( 0d ), false );
      template.setProperty( "TotalResult", "SubType", new Value( "DURATION" ) );
      // put the instance into the template store
      template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
      application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType, template );
    }
    catch( DuplicateValueException ex ) {
      // A duplicate field name is only logged, and the template built so far is still returned.
      application.log( ex );
    }
    return template;
  }


  /**
   * Walks matrixData in key order and emits five rows per section: planned days, actual days,
   * planned FTE, actual FTE, and actual as a percentage of planned. Each row carries a TotalResult
   * over that section's projects. The grouping relies on the TreeMap order keeping all keys of one
   * section next to each other.
   */
  protected CollectionDocument fillSectionReport( Map matrixData, Map projectColumnMap ) {

    CollectionDocument result = new CollectionDocumentImpl( application );

    // Stays null until the first key is read, and the five line documents always hold the section
    // in progress.
    String lastSection = null;
    Document line1 = application.create( chartDocumentType );
    Document line2 = application.create( chartDocumentType );
    Document line3 = application.create( chartDocumentType );
    Document line4 = application.create( chartDocumentType );
    Document line5 = application.create( chartDocumentType );
    line1.setValue( "Data", application.getCaption( "Chart", "Plan[Pd]" ) );
    line2.setValue( "Data", application.getCaption( "Chart", "Actual[Pd]" ) );
    line3.setValue( "Data", application.getCaption( "Chart", "Plan FTE" ) );
    line4.setValue( "Data", application.getCaption( "Chart", "Actual FTE" ) );
    line5.setValue( "Data", application.getCaption( "Chart", "Sum Actual[%]" ) );
    double plannedTimeSum = 0;
    double actualTimeSum = 0;
    double plannedTimeSumFTE = 0;
    double actualTimeSumFTE = 0;
    String section;
    Iterator iterator = matrixData.keySet().iterator();
    while ( iterator.hasNext() ) {
      SimpleCompoundComparable simpComp = (SimpleCompoundComparable)iterator.next();
      section = (String)simpComp.getComparable( 0 );
      String projectKey = (String)simpComp.getComparable( 1 );
      // A null lastSection means no section has been seen yet, so the first entry opens a group
      // without flushing.
      if ( lastSection == null ) {
        lastSection = section;
      } else {
        // On a section change, the finished group is closed with its totals and added. Fresh lines
        // and zeroed sums then start the next section.
        if ( !section.equals( lastSection ) ) {
          line1.setValue( "TotalResult", plannedTimeSum );
          line2.setValue( "TotalResult", actualTimeSum );
          line3.setValue( "TotalResult", plannedTimeSumFTE );
          line4.setValue( "TotalResult", actualTimeSumFTE );
          double percentageSum = 0;
          if ( plannedTimeSum > 0 ) {
            // Computes the section percentage from the summed days, e.g. 6 actual days of 8
            // planned gives 75.
            percentageSum = actualTimeSum / plannedTimeSum * 100;
          }
          line5.setValue( "TotalResult", percentageSum );
          result.addDocument( line1 );
          result.addDocument( line2 );
          result.addDocument( line3 );
          result.addDocument( line4 );
          result.addDocument( line5 );
          // create a new line
          plannedTimeSum = 0;
          actualTimeSum = 0;
          plannedTimeSumFTE = 0;
          actualTimeSumFTE = 0;
          line1 = application.create( chartDocumentType );
          line2 = application.create( chartDocumentType );
          line3 = application.create( chartDocumentType );
          line4 = application.create( chartDocumentType );
          line5 = application.create( chartDocumentType );
          line1.setValue( "Data", application.getCaption( "Chart", "Plan[Pd]" ) );
          line2.setValue( "Data", application.getCaption( "Chart", "Actual[Pd]" ) );
          line3.setValue( "Data", application.getCaption( "Chart", "Plan FTE" ) );
          line4.setValue( "Data", application.getCaption( "Chart", "Actual FTE" ) );
          line5.setValue( "Data", application.getCaption( "Chart", "Sum Actual[%]" ) );
          lastSection = section;
        }
      }
      // Every key was put by one of the two filling passes, so an entry exists. projectColumn is
      // the template column of the key's project.
      MatrixEntry matrixEntry = (MatrixEntry)matrixData.get( simpComp );
      String projectColumn = (String)projectColumnMap.get( projectKey );
      // Only the first row of a group carries the section name.
      line1.setValue( "Section", section );
      double plannedTime = matrixEntry.getPlannedTime();
      double actualTime = matrixEntry.getActualTime();
      double plannedTimeFTE = matrixEntry.getPlannedTimeFTE();
      double actualTimeFTE = matrixEntry.getActualTimeFTE();
      plannedTimeSum += plannedTime;
      actualTimeSum += actualTime;
      plannedTimeSumFTE += plannedTimeFTE;
      actualTimeSumFTE += actualTimeFTE;
      double percentage = 0;
      // Computes the percentage per cell, and a cell with no planned time shows 0 even when time
      // was booked.
      if ( plannedTime > 0 ) {
        percentage = actualTime / plannedTime * 100;
      }
      line1.setValue( projectColumn, plannedTime );
      line2.setValue( projectColumn, actualTime );
      line3.setValue( projectColumn, plannedTimeFTE );
      line4.setValue( projectColumn, actualTimeFTE );
      line5.setValue( projectColumn, percentage );
    }
    // Closes the last group after the loop. With an empty matrix this still adds five rows with
    // zero totals and no section.
    line1.setValue( "TotalResult", plannedTimeSum );
    line2.setValue( "TotalResult", actualTimeSum );
    line3.setValue( "TotalResult", plannedTimeSumFTE );
    line4.setValue( "TotalResult", actualTimeSumFTE );
    double percentageSum = 0;
    if ( plannedTimeSum > 0 ) {
      percentageSum = actualTimeSum / plannedTimeSum * 100;
    }
    line5.setValue( "TotalResult", percentageSum );
    result.addDocument( line1 );
    result.addDocument( line2 );
    result.addDocument( line3 );
    result.addDocument( line4 );
    result.addDocument( line5 );
    return result;
  }


  /**
   * The values for planned times and working times (fte) are calculated in this method
   *
   * @param matrixData
   * @param start
   * @param end
   * @param allJobsList
   * @param jobToProjectMap
   * @param contractsCache
   */
  protected void getPlannedTimesAndFTE( TreeMap matrixData, DateTime start, DateTime end, List allJobsList, Map jobToProjectMap, Map contractsCache ) {
    /**
     * Map term: <employee,Vector<contract>>
     */
    double totalEstimatedTime = 0;
    // Holds hours until they are converted to days, and is reset before each use.
    double estimatedTime;

    // Caches calendar documents by branch, shared by all getFTEFactor calls in this pass.
    Map calendarCache = new HashMap();




    for ( int jobIndex = 0; jobIndex < allJobsList.size(); jobIndex++ ) {

      Document jobDoc = (Document)allJobsList.get( jobIndex );
      String jobKey = jobDoc.stringValue( "Job" );

      // check if job is relevant
      if ( !isJobRelevant( jobDoc, start, end ) || !jobToProjectMap.containsKey( jobKey ) ) {
        // Skips jobs that lack an estimate or planning dates, lie outside the period, or have no
        // mapped project.
        continue;
      }
      String projectKey = (String)jobToProjectMap.get( jobKey );

      Job jobUtil = new Job( jobDoc );
      Document employeeDoc = jobUtil.getEmployee( false );
      String employeeKey = employeeDoc.stringValue( "Employee" );

      Vector employeeContracts = new Vector();
      // Contracts are loaded once per employee key and reused for that employee's later jobs. A
      // failed load is logged and cached as an empty list.
      if ( contractsCache.containsKey( employeeKey ) ) {
        employeeContracts = (Vector)contractsCache.get( employeeKey );
      } else {
        Employee empUtil = new Employee( employeeDoc );
        CollectionDocument contracts = new CollectionDocumentImpl( application );
        try {
          contracts = empUtil.getContracts();
        } catch ( DatastoreException ex ) {
          application.log( ex );
        }
        for ( int contractIndex = 0; contractIndex < contracts.getDocumentCount(); contractIndex++ ) {
          Document contractDoc = contracts.getDocument( contractIndex );
          employeeContracts.addElement( contractDoc );
        }
        contractsCache.put( employeeKey, employeeContracts );
      }
      // Stays empty when the employee has no section, and time that would go to the employee
      // section is then not booked.
      String employeeSection = "";
      if( employeeDoc.hasValue( "Section" ) && !employeeDoc.getValue( "Section" ).isNull() ) {
        employeeSection = employeeDoc.stringValue( "Section" );
      }
      String employeeBranch = "";
      if ( !employeeDoc.getValue( "Filiale" ).isNull() ) {
        employeeBranch = employeeDoc.stringValue( "Filiale" );
      }
      // An employee without contracts gets the job's whole estimate for the period under their own
      // section. An employee with contracts has the estimate split by contract. An employee with
      // neither contracts nor a section contributes nothing.
      if ( employeeContracts.size() < 1 && !employeeSection.equals( "" ) ) {
        estimatedTime = 0;
        try {
          estimatedTime = jobUtil.getEstimatedWorkingTime( start, end );
        } catch ( DatastoreException ex ) {
          application.log( ex );
        }
        // Hours become days, e.g. 20 hours at 8 hours a day give 2.5 days.
        if ( estimatedTime > 0 ) {

          // calculate to days
          estimatedTime = estimatedTime / workTimeDay;

          SimpleCompoundComparable simpComp = new SimpleCompoundComparable( employeeSection, projectKey );
          MatrixEntry matrixEntry = new MatrixEntry();
          if ( matrixData.containsKey( simpComp ) ) {
            matrixEntry = (MatrixEntry)matrixData.get( simpComp );
          }
          // planned time
          matrixEntry.setPlannedTime( matrixEntry.getPlannedTime() + estimatedTime );
          // fte
          double fte = getFTEFactor( employeeDoc, calendarCache );
          // FTE days are days divided by the branch calendar's factor, e.g. 5 days at factor 0.5
          // give 10. When no factor is found, only the plain days are added.
          if ( fte > 0 ) {
            double plannedTimeFTE = estimatedTime / fte;
            double oldPlannedTimeFTE = matrixEntry.getPlannedTimeFTE();
            matrixEntry.setPlannedTimeFTE( oldPlannedTimeFTE + plannedTimeFTE );
          }
          matrixData.put( simpComp, matrixEntry );
        }
      } else {
        estimatedTime = 0;
        totalEstimatedTime = 0;
        try {
          // Holds the job's estimate for the whole report period, from which the contract shares
          // are subtracted later.
          totalEstimatedTime = jobUtil.getEstimatedWorkingTime( start, end );
        } catch ( DatastoreException ex ) {
          application.log( ex );
        }
        double contractEstimatedTime = 0;
        // isJobRelevant already ensured that both planning dates are set.
        DateTime jobBegin = jobDoc.dateValue( "BeginDatePlanning" );
        DateTime jobEnd = jobDoc.dateValue( "EndDatePlanning" );
        DateTime checkBegin = null;
        DateTime checkEnd = null;
        // An open report bound is replaced by the job's own planning date, so the check period is
        // always closed.
        if ( start == null ) {
          checkBegin = new DateTime( jobBegin );
        } else {
          checkBegin = new DateTime( start );
        }
        if ( end == null ) {
          checkEnd = new DateTime( jobEnd );
        } else {
          checkEnd = new DateTime( end );
        }
        TimePeriod period = new TimePeriod( checkBegin, checkEnd );
        // evaluate the job and the employee's contracts
        for ( int i = 0; i < employeeContracts.size(); i++ ) {
          Document contractDoc = (Document)employeeContracts.elementAt( i );
          // Contracts without a section or a begin date are ignored, and their time is left to the
          // remainder below.
          if ( contractDoc.hasValue( "Section" ) && !contractDoc.getValue( "Section" ).isNull() ) {
            String section = contractDoc.stringValue( "Section" );
            if ( !contractDoc.getValue( "ContractBegin" ).isNull() ) {
              DateTime contractBegin = contractDoc.dateValue( "ContractBegin" );
              // end of contract is optional ?
              estimatedTime = 0;
              // estimatedTime was reset just above, so a contract that does not qualify adds
              // nothing to the matrix.
              if ( contractDoc.getValue( "ContractEnd" ).isNull() ) {
                // An open-ended contract only counts if it begins on or before the job's planned
                // end. Its share runs from the later of contract begin and period begin to the
                // report end, which may be null.
                if ( contractBegin.compare( jobEnd ) <= 0 && contractBegin.compare( checkEnd ) <= 0 ) {
                  DateTime from = contractBegin.compare( checkBegin ) < 0 ? checkBegin : contractBegin;
                  try {
                    estimatedTime = jobUtil.getEstimatedWorkingTime( from, end );
                    contractEstimatedTime += estimatedTime;
                  } catch ( DatastoreException ex ) {
                    application.log( ex );
                  }
                }
              } else {
                DateTime contractEnd = contractDoc.dateValue( "ContractEnd" );
                // The contract's share is the overlap of contract and period, from the later begin
                // to the earlier end. When from lies after to they do not overlap and no estimate
                // is requested.
                DateTime from = contractBegin.compare( checkBegin ) < 0 ? checkBegin : contractBegin;
                DateTime to = checkEnd.compare( contractEnd ) < 0 ? checkEnd : contractEnd;
                try {
                  if ( from.compare( to ) <= 0 ) {
                    estimatedTime = jobUtil.getEstimatedWorkingTime( from, to );
                    contractEstimatedTime += estimatedTime;
                  }
                } catch ( DatastoreException ex ) {
                  application.log( ex );
                }
              }
              //estimated time was added to a special section
              if ( estimatedTime > 0 ) {

                // calculate to days
                estimatedTime = estimatedTime / workTimeDay;

                // The share goes to the contract's section, which can differ from the employee's
                // own section.
                SimpleCompoundComparable simpComp = new SimpleCompoundComparable( section, projectKey );
                MatrixEntry matrixEntry = new MatrixEntry();
                if ( matrixData.containsKey( simpComp ) ) {
                  matrixEntry = (MatrixEntry)matrixData.get( simpComp );
                }
                // planned time
                matrixEntry.setPlannedTime( matrixEntry.getPlannedTime() + estimatedTime );
                // fte
                double fte = getFTEFactor( employeeDoc, calendarCache );
                if ( fte > 0 ) {
                  double plannedTimeFTE = estimatedTime / fte;
                  double oldPlannedTimeFTE = matrixEntry.getPlannedTimeFTE();
                  matrixEntry.setPlannedTimeFTE( oldPlannedTimeFTE + plannedTimeFTE );
                }
                matrixData.put( simpComp, matrixEntry );
              }
            }
          }
        }
        //take the cumulative times and check if complete time for job was calculated
        double timeUnaccountedFor = totalEstimatedTime - contractEstimatedTime;
        // Whatever the contracts did not cover goes to the employee's own section, e.g. 40 hours
        // estimated with 24 covered leaves 16 hours, which is 2 days at 8 hours a day. A zero or
        // negative remainder adds nothing.
        if ( timeUnaccountedFor > 0 && !employeeSection.equals( "" ) ) {

          // calculate to days
          timeUnaccountedFor = timeUnaccountedFor / workTimeDay;

          SimpleCompoundComparable simpComp = new SimpleCompoundComparable( employeeSection, projectKey );
          MatrixEntry matrixEntry = new MatrixEntry();
          if ( matrixData.containsKey( simpComp ) ) {
            matrixEntry = (MatrixEntry)matrixData.get( simpComp );
          }
          // planned time
          matrixEntry.setPlannedTime( matrixEntry.getPlannedTime() + timeUnaccountedFor );
          // fte
          double fte = getFTEFactor( employeeDoc, calendarCache );
          if ( fte > 0 ) {
            double plannedTimeFTE = timeUnaccountedFor / fte;
            double oldPlannedTimeFTE = matrixEntry.getPlannedTimeFTE();
            matrixEntry.setPlannedTimeFTE( oldPlannedTimeFTE + plannedTimeFTE );
          }
          matrixData.put( simpComp, matrixEntry );
        }
      }
    }
  }


  /**
   * The values for actual times and working times (fte) are calculated in this method
   *
   * @param matrixData
   * @param start
   * @param end
   * @param jobsStringVector
   * @param jobToProjectMap
   * @param sectionCache
   */
  protected void getActualTimesAndFTE( TreeMap matrixData, DateTime start, DateTime end, Vector jobsStringVector, Map jobToProjectMap, Map sectionCache) {

    // calendarCache feeds getFTEFactor and employeeCache serves the employee lookups here.
    // sectionCache is handed to getSection for its own lookups.
    Map calendarCache = new HashMap();
    Map employeeCache = new HashMap();

    // Load time trackings
    Query query = new Query();
    // Only bookings with positive time are loaded, without access control, bounded inclusively by
    // Start and End when those are given.
    query.setAccessControl( false );
    query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    query.setDocumentType( "TimeTracking" );
    query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
    if ( start != null ) {
      query.add( Query.exp( "Date", ">=", new Value( start ) ) );
    }
    if ( end != null ) {
      query.add( Query.exp( "Date", "<=", new Value( end ) ) );
    }

    // bulkLoad runs the base query with the job condition built in packages from jobsStringVector,
    // loading the bookings on the collected jobs.
    CollectionDocument timeTrackings = projectile.bulkLoad( query, projectile.getQueryPackagesString( "Job", "=", jobsStringVector ) );
    for ( int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex++ ) {

      Document timeTracking = timeTrackings.getDocument( ttIndex );
      if ( !timeTracking.getValue( "Job" ).isNull() ) {
        String jobKey = timeTracking.stringValue( "Job" );
        double trackedTime = timeTracking.doubleValue( "Time" );
        // Bookings on jobs outside jobToProjectMap are skipped. The section comes from the
        // contract valid on the booking date, so booked time can land in a different section from
        // the planned time.
        if ( jobToProjectMap.containsKey( jobKey ) ) {
          String projectKey = (String)jobToProjectMap.get( jobKey );
          String section = getSection( timeTracking, sectionCache );
          // put tracked time with project and section into matrixEntry
          if ( trackedTime > 0 ) {

            // calculate to days
            trackedTime = trackedTime / workTimeDay;

            // The employee is looked up for the FTE factor, e.g. 4 booked hours are already 0.5
            // days here at 8 hours a day. Without an employee, getFTEFactor returns 0 and only
            // actual days are added.
            Document employeeDoc = TimeTracking.getEmployee( timeTracking, employeeCache );
            SimpleCompoundComparable simpComp = new SimpleCompoundComparable( section, projectKey );
            MatrixEntry matrixEntry = new MatrixEntry();
            if ( matrixData.containsKey( simpComp ) ) {
              matrixEntry = (MatrixEntry)matrixData.get( simpComp );
            }
            // actual time
            matrixEntry.setActualTime( matrixEntry.getActualTime() + trackedTime );
            // fte
            double fte = getFTEFactor( employeeDoc, calendarCache );
            if ( fte > 0 ) {
              double actualTimeFTE = trackedTime / fte;
              double oldActualTimeFTE = matrixEntry.getActualTimeFTE();
              matrixEntry.setActualTimeFTE( oldActualTimeFTE + actualTimeFTE );
            }
            matrixData.put( simpComp, matrixEntry );
          }
        }
      }
    }
  }


  /**
   * Returns the section of the employee's contract valid on the booking date, falling back to the
   * employee's own section. The result is empty when the booking is null or undated, has no
   * employee, or neither source has a section, and an empty result becomes its own section key in
   * the matrix.
   */
  protected String getSection( Document timeTracking, Map cache ) {
    String section = "";
    if ( timeTracking == null ) {
      return section;
    }
    DateTime date = null;
    if ( !timeTracking.getValue( "Date" ).isNull() ) {
      date = timeTracking.dateValue( "Date" );
    }
    if ( date != null ) {
      Document employeeDoc = TimeTracking.getEmployee( timeTracking, cache );
      if ( employeeDoc != null ) {
        Employee empUtil = new Employee( employeeDoc );
        Document contractDoc = empUtil.getContract( date );
        if ( contractDoc != null ) {
          if ( contractDoc.hasValue( "Section" ) && !contractDoc.getValue( "Section" ).isNull() ) {
            section = contractDoc.stringValue( "Section" );
          }
        }
        if ( section.equals( "" ) && employeeDoc.hasValue( "Section" ) && !employeeDoc.getValue( "Section" ).isNull() ) {
          section = employeeDoc.stringValue( "Section" );
        }
      }
    }
    return section;
  }


  /**
   * Returns the FTEJanuary value of the calendar whose Filiale matches the employee's branch. It
   * returns 0 when there is no employee, branch, matching calendar or value, and callers then skip
   * the FTE figure.
   */
  protected double getFTEFactor( Document employeeDoc, Map cache ) {
    double fte = 0;
    Document calendarDoc = null;
    if ( employeeDoc == null ) {
      return fte;
    }
    String branch = "";
    if ( !employeeDoc.getValue( "Filiale" ).isNull() ) {
      branch = employeeDoc.stringValue( "Filiale" );
    }
    if ( !branch.equals( "" ) ) {
      // On a cache miss, all calendars are loaded into the cache keyed by branch, and a later
      // calendar with the same branch replaces an earlier one.
      if ( cache.containsKey( branch ) ) {
        calendarDoc = (Document)cache.get( branch );
      } else {
        // load all calendars into the cache
        Query query = new Query();
        query.setDocumentType( "Calendar" );
        query.setAccessControl( false );
        CollectionDocument calendars = application.performQuery( query );
        for ( int i = 0; i < calendars.getDocumentCount(); i++ ) {
          Document calDoc = calendars.getDocument( i );
          String calendarBranch = calDoc.stringValue( "Filiale" );
          cache.put( calendarBranch, calDoc );
          if ( branch.equals( calendarBranch ) ) {
            calendarDoc = calDoc;
          }
        }
      }
    }
    if ( calendarDoc != null ) {
      // take the full time equivalent of January
      if ( calendarDoc.hasValue( "FTEJanuary" ) && !calendarDoc.getValue( "FTEJanuary" ).isNull() ) {
        fte = calendarDoc.doubleValue( "FTEJanuary" );
      }
    }
    return fte;
  }


  /**
   * A job counts only if it has an estimate, both planning dates, and a planning range that
   * overlaps the report period with inclusive bounds. A job ending on the Start day is kept, while
   * one ending the day before is not, and a null Start or End leaves that side open.
   */
  protected boolean isJobRelevant( Document jobDoc, DateTime start, DateTime end ) {
    boolean isRelevant = true;

    if ( jobDoc.getValue( "EstimatedTime" ).isNull() ) {
      return false;
    }
    if ( jobDoc.getValue( "BeginDatePlanning" ).isNull() || jobDoc.getValue( "EndDatePlanning" ).isNull() ) {
      return false;
    }
    DateTime jobBegin = jobDoc.dateValue( "BeginDatePlanning" );
    DateTime jobEnd = jobDoc.dateValue( "EndDatePlanning" );

    // check if job lies within selected time period
    if ( start != null ) {
      if ( jobEnd.compare( start ) < 0 ) {
        return false;
      }
    }
    if ( end != null ) {
      if ( end.compare( jobBegin ) < 0 ) {
        return false;
      }
    }
    return isRelevant;
  }


  /**
   * Chooses the project shown for each project at the selected level. Projects with ProjectLevel
   * at most that level, and projects without a ProjectLevel field, show as themselves. Deeper
   * projects climb to their ancestor, e.g. with level 2 a level-4 project is shown under its
   * level-2 ancestor. Projects whose ProjectLevel is null are left out, and displayedProjectsMap
   * maps each project link to its displayed link.
   */
  private CollectionDocument getDisplayProject( CollectionDocument projects, int level, Map displayedProjectsMap ) {

    CollectionDocument displayProjects = new CollectionDocumentImpl( application );

    for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
      Document project = projects.getDocument( i );
      // check project level
      if ( project.hasValue( "ProjectLevel" ) ) {
        if ( !project.getValue( "ProjectLevel" ).isNull() ) {
          if ( project.intValue( "ProjectLevel" ) <= level ) {
            displayProjects.addDocument( project, (byte)1 );
            DocumentLink link = new DocumentLink( project );
            displayedProjectsMap.put( link, link );
          } else {
            // display this project under its ancestor at the selected level
            Project projectUtil = new Project( project );
            Document parent = projectUtil.getParent();
            // The walk stops at the first ancestor whose level is at most the selected one.
            while ( parent.intValue( "ProjectLevel" ) > level ) {
              projectUtil = new Project( parent );
              parent = projectUtil.getParent();
            }
            displayProjects.addDocument( parent, (byte)1 );
            displayedProjectsMap.put( new DocumentLink( project ), new DocumentLink( parent ) );
          }
        }
      } else {
        displayProjects.addDocument( project, (byte)1 );
        DocumentLink link = new DocumentLink( project );
        displayedProjectsMap.put( link, link );
      }
    }
    return displayProjects;
  }


  /**
   * Registers this class in the ProjectChart group under chartDocumentType.
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart( "ProjectChart", chartDocumentType, getClass() );
  }


  @Override
  public byte getType() {
    return 2;
  }


  /**
   * Returns a single empty line of the chart document type as the sample.
   */
  public Document[] createReportSamples() {
    Document[] samples = new Document[1];
    samples[0] = application.create( chartDocumentType );
    return samples;
  }
}
