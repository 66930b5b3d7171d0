/*
 * Builds a time report with three worksheets from time-tracking documents: Detail rows for each
 * tracked period, plus Customer and Project sums. evaluate() gets the filtered documents, or every
 * TimeTracking document when the filter returns none, and sorts them by Date. sortTimeTrackings()
 * then turns each period into a TimeEntry and files it into three shared tables: by customer, by
 * project, and by date, customer, project and job. createSpreadSheet() walks the date range day by
 * day to write detail rows and then lists the customer and project tables. createSums() appends
 * totals, and format() renders the sheets, so evaluate() must run before format().
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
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

import de.norvovex.project.TimeTracking;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AssessmentChart_ProjectDetail
    extends
      AbstractProjectileChart {


  /**
   * Key that stands in for a missing customer, project or job in the nested timeTable maps.
   * Because it is a String and not a DocumentLink, the sorted passes skip it and read it
   * explicitly afterwards, so its rows always come last.
   */
  protected static final String  system         = "System";

  /**
   * Maps a customer DocumentLink to a Vector of every TimeEntry for that customer.
   * sortTimeTrackings() fills it and addTable() reads it for the Customer sheet; entries with no
   * customer document are left out.
   */
  protected Hashtable            customerTable;

  /**
   * Maps a project DocumentLink to a Vector of TimeEntry and is the source of the Project sheet.
   * Entries without a project are not in it.
   */
  protected Hashtable            projectTable;

  /**
   * Maps a date string to a Hashtable keyed by customer, whose values are Hashtables keyed by
   * project, whose values are Hashtables keyed by job, whose values are Vectors of TimeEntry. Each
   * key is either a DocumentLink or system.
   */
  protected Hashtable            timeTable;

  /**
   * Maps a job name to the first Job document found for it, so getJob() queries a found name only
   * once per evaluate().
   */
  protected Hashtable            jobCache;

  /**
   * Links of jobs whose BilledTime getAssessed() has already counted. It is not created in
   * evaluate(), so clearAssessedTimes() must run before the first getAssessed() call.
   */
  protected Hashtable            assessedTimes;

  public AssessmentChart_ProjectDetail() {
    super();
  }


  public AssessmentChart_ProjectDetail( Application application ) {
    super( application, "AssessmentChart_ProjectDetail" );
  }


  /**
   * x restarts at 0 for each sheet, so each sheet's first column is index 0. Later setFieldValue()
   * calls address cells by these column names. Duration and Assessable Time carry the same name on
   * every sheet, so createSums() can total them by name on each one.
   */
  public void addColumns() {
    int x = 0;

    addColumn( "Detail", x++, "Date", new TemplateBasedValueFormat() );
    addColumn( "Detail", x++, "Duration", new DurationFormat( application ) );
    addColumn( "Detail", x++, "Assessable Time", new DurationFormat( application ) );
    addColumn( "Detail", x++, "Customer", new TemplateBasedValueFormat() );
    addColumn( "Detail", x++, "Project", new TemplateBasedValueFormat() );
    addColumn( "Detail", x++, "Job", new TemplateBasedValueFormat() );
    addColumn( "Detail", x++, "Employee", new TemplateBasedValueFormat() );
    addColumn( "Detail", x++, "Note", new TemplateBasedValueFormat() );

    x = 0;
    addColumn( "Project", x++, "Project", new TemplateBasedValueFormat() );
    addColumn( "Project", x++, "Duration", new DurationFormat( application ) );
    addColumn( "Project", x++, "Assessable Time", new DurationFormat( application ) );

    x = 0;
    addColumn( "Customer", x++, "Customer", new TemplateBasedValueFormat() );
    addColumn( "Customer", x++, "Duration", new DurationFormat( application ) );
    addColumn( "Customer", x++, "Assessable Time", new DurationFormat( application ) );
  }


  /**
   * Always returns true. The filter reads its settings from the XML config and returns collections
   * keyed by document type. When no Customer collection comes back, customers stays null and
   * sortTimeTrackings() keeps periods of every customer.
   */
  public boolean evaluate( Document parameters, ChartResult result ) {
    addColumns();

    ChartInputDataFilter filter = new ChartInputDataFilter( application,
        new AssessmentChart_ProjectDetail_Filter( application ), application.fullname( "./config/charts/AssessmentChart_ProjectDetail.xml" ) );

    Hashtable data = filter.getSourceData( parameters );
    CollectionDocument timeTrackings = (CollectionDocument) data.get( "TimeTracking" );
    CollectionDocument customers = (CollectionDocument) data.get( "Customer" );

    // Both branches leave timeTrackings in ascending Date order, which the begin and end lookups
    // below rely on.
    if ( timeTrackings == null ) {
      Query q = new Query();
      q.setDocumentType( "TimeTracking" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

      Sorting sorting = new Sorting( application );
      sorting.sort( "Date", true );
      q.setSorting( sorting );

      timeTrackings = application.performQuery( q );
    } else {
      Sorting sorting = new Sorting( application );
      sorting.sort( "Date", true );
      timeTrackings.sort( sorting );
    }

    // Fresh tables on each run, so a reused chart object does not mix in entries from an earlier
    // evaluation.
    customerTable = new Hashtable();
    projectTable = new Hashtable();
    timeTable = new Hashtable();
    jobCache = new Hashtable();

    sortTimeTrackings( timeTrackings, customers );

    // Tabelle erzeugen:
    DateTime begin = null;
    DateTime end = null;

    // With no documents, begin stays null and only headers and sums are written. Otherwise the
    // first and last documents give the range, for example Monday to Wednesday, because the list
    // is sorted.
    if ( timeTrackings.getDocumentCount() != 0 ) {
      begin = timeTrackings.getDocument( 0 ).dateTimeValue( "Date" );
      end = timeTrackings.getDocument( timeTrackings.getDocumentCount() - 1 ).dateTimeValue( "Date" );
    }

    createSpreadSheet( begin, end );
    createSums();
    return true;
  }


  /**
   * The flag is passed through both ChartUtils.createSum() calls, and the Total caption goes into
   * the sheet's first column at getMaxY() only when the flag comes back true. It is reset before
   * each sheet so one sheet's result never labels another.
   */
  protected void createSums() {
    // Sheet 1:
    spreadSheet.selectWorksheet( "Detail" );
    boolean hasSumFields = false;
    hasSumFields = ChartUtils.createSum( this, "Duration", hasSumFields );
    hasSumFields = ChartUtils.createSum( this, "Assessable Time", hasSumFields );
    if ( hasSumFields ) {
      setFieldValue( "Date", spreadSheet.getMaxY(), application.getCaption( "Chart", "Total" ) );
    }
    hasSumFields = false;

    // Sheet 2:
    spreadSheet.selectWorksheet( "Customer" );
    hasSumFields = ChartUtils.createSum( this, "Duration", hasSumFields );
    hasSumFields = ChartUtils.createSum( this, "Assessable Time", hasSumFields );
    if ( hasSumFields ) {
      setFieldValue( "Customer", spreadSheet.getMaxY(), application.getCaption( "Chart", "Total" ) );
    }
    hasSumFields = false;

    // Sheet 3:
    spreadSheet.selectWorksheet( "Project" );
    hasSumFields = ChartUtils.createSum( this, "Duration", hasSumFields );
    hasSumFields = ChartUtils.createSum( this, "Assessable Time", hasSumFields );
    if ( hasSumFields ) {
      setFieldValue( "Project", spreadSheet.getMaxY(), application.getCaption( "Chart", "Total" ) );
    }
    hasSumFields = false;
  }


  /**
   * The day loop runs while actual is not after end (compare() != 1), so both ends are included:
   * Monday to Wednesday gives three passes. A day's entries are found only if
   * actual.getDateString() yields the same text that sortTimeTrackings() stored from the Date
   * field.
   */
  protected void createSpreadSheet( DateTime begin, DateTime end ) {

    spreadSheet.selectWorksheet( "Detail" );
    generateColumnHeaders();

    if ( begin != null ) {

      DateTime actual = new DateTime( begin );

      while ( actual.compare( end ) != 1 ) {

        // Kunden abarbeiten
        String date = actual.getDateString();
        Hashtable dateTable = (Hashtable) timeTable.get( date );
        if ( dateTable != null ) {
          Enumeration customers = dateTable.keys();
          // Only DocumentLink keys go into the Collection. The String system key is left out here
          // and added after all customers. A key that fails to wrap in a Value is dropped without
          // notice.
          Collection collection = new Collection( application );
          Sorting newcoll = new Sorting( application );
          collection.sort( newcoll ); // sortieren standardmäßig nach denen in der Collection.
          while ( customers.hasMoreElements() ) {
            Object object = customers.nextElement();
            if ( object instanceof DocumentLink ) {
              try {
                Value value = new Value( (DocumentLink) object );
                collection.add( value );
              } catch ( Exception e ) {
              }
            }
          }

          for ( int i = 0; i < collection.size(); i++ ) {
            addDateCustomer( actual, (Hashtable) dateTable.get( collection.get( i ).documentLinkValue() ) );
          }

          // Entries with no customer come last for the day; addDateCustomer() returns at once when
          // the day has none.
          addDateCustomer( actual, (Hashtable) dateTable.get( AssessmentChart_ProjectDetail.system ) );
        }

        // Zum nächsten Tag.
        actual.add( Calendar.DAY_OF_YEAR, 1 );
      }

    }

    // Each sheet gets its header row first, because addTable() starts writing on the row after
    // getMaxY().
    spreadSheet.selectWorksheet( "Customer" );
    generateColumnHeaders();
    // Fügt die Hashtable dem Customer-Worksheet hinzu.
    addTable( customerTable, "ContactNumber" );

    spreadSheet.selectWorksheet( "Project" );
    generateColumnHeaders();
    // Fügt die Hashtable dem Project-Worksheet hinzu.
    addTable( projectTable, "Project" );
  }

  /**
   * Funktion fügt die übergebene Tabelle (Kunden oder Projekte) dem aktuellen Sheet hinzu.
   * Bei Projekten werden nur externe Projekte angezeigt.
   * @param data
   * @param sortField Mit diesem Feld werden die Einträge sortiert
   */
  void addTable( Hashtable data, String sortField ) {
    Enumeration elements = data.keys();
    Collection collection = new Collection( application );
    Sorting sorting = new Sorting( application );
    sorting.sort( sortField, true );
    collection.sort( sorting );
    while ( elements.hasMoreElements() ) {
      Object object = elements.nextElement();
      if ( object instanceof DocumentLink ) {
        try {
          Value value = new Value( (DocumentLink) object );
          collection.add( value );
        } catch ( Exception e ) {
        }
      }
    }

    // Rows start below the header. y advances only when a row is written, so a skipped project
    // leaves no blank line.
    int y = spreadSheet.getMaxY() + 1;
    for ( int i = 0; i < collection.size(); i++ ) {
      DocumentLink link = collection.get( i ).documentLinkValue();
      Vector allEntries = (Vector) data.get( link );
      // Cleared once for each link, so getAssessed() counts each job's BilledTime once within this
      // customer or project.
      clearAssessedTimes();
      double assessed = 0.0d;
      double assessable = 0.0d;
      double total = 0.0d;

      // Sums the row: two entries of 1.5 and 2.0 hours give a Duration of 3.5.
      for ( int entry = 0; entry < allEntries.size(); entry++ ) {
        TimeEntry e = (TimeEntry) allEntries.elementAt( entry );
        total += e.time;
        assessable += e.assessableTime;
        assessed += getAssessed( e.job );
      }

      // Customer and project tables share this method, and the link's document type picks the
      // first column. For projects, access control on the link is turned off before loading so
      // External can be read. A load failure is reported and the link is skipped.
      if ( link.getDocumentType().equals( "Customer" ) ) {
        setFieldValue( "Customer", y, application.getCaption( link, false ) );
      } else {
        // Project
        // Nur externe Projekte zeigen.
        Document project = null;
        link.setAccessControl( false );
        try {
          project = application.getDocument( link );
        } catch ( Exception e ) {
          application.handleException( e );
          continue;
        }

        boolean external = project.booleanValue( "External" );
        if ( !external ) {
          continue;
        }

        setFieldValue( "Project", y, application.getCaption( link, false ) );
      }
      setFieldValue( "Duration", y, total );
      setFieldValue( "Assessable Time", y, assessable );
      y++;
    }

  }


  /**
   * Starts a new set of counted jobs; addTable() calls it once per row.
   */
  protected void clearAssessedTimes() {
    assessedTimes = new Hashtable();
  }


  /**
   * Returns the job's BilledTime the first time a job is seen since the last clearAssessedTimes(),
   * and 0 after that, keyed by a DocumentLink built from the job. For example, three entries of
   * one job with BilledTime 4 add 4, 0 and 0. A null job adds 0.
   */
  protected double getAssessed( Document job ) {
    if ( job == null ) return 0.0d;

    DocumentLink jobLink = new DocumentLink( job );

    if ( assessedTimes.get( jobLink ) != null ) return 0.0d;

    assessedTimes.put( jobLink, new Boolean( true ) );
    return job.doubleValue( "BilledTime" );
  }


  /**
   * customerData maps a project key to its job table. Linked projects are written in the
   * Collection's default order, then the system key that holds entries without a project. A null
   * map, as when the day has no system key, writes nothing.
   */
  protected void addDateCustomer( DateTime actual, Hashtable customerData ) {
    if ( customerData == null ) return;

    Enumeration projects = customerData.keys();
    Collection collection = new Collection( application );
    Sorting sorting = new Sorting( application );
    collection.sort( sorting );
    while ( projects.hasMoreElements() ) {
      Object object = projects.nextElement();
      if ( object instanceof DocumentLink ) {
        try {
          Value value = new Value( (DocumentLink) object );
          collection.add( value );
        } catch ( Exception e ) {
        }
      }
    }

    for ( int i = 0; i < collection.size(); i++ ) {
      addDateCustomerProject( actual, (Hashtable) customerData.get( collection.get( i ).documentLinkValue() ) );
    }

    addDateCustomerProject( actual, (Hashtable) customerData.get( AssessmentChart_ProjectDetail.system ) );
  }


  /**
   * Same pattern one level down: projectData maps a job key to a Vector of TimeEntry. Jobs come
   * first in default order, then the system key, which holds the entries of a project-less branch.
   */
  protected void addDateCustomerProject( DateTime actual, Hashtable projectData ) {
    if ( projectData == null ) return;

    Enumeration jobs = projectData.keys();
    Collection collection = new Collection( application );
    Sorting sorting = new Sorting( application );
    collection.sort( sorting );
    while ( jobs.hasMoreElements() ) {
      Object object = jobs.nextElement();
      if ( object instanceof DocumentLink ) {
        try {
          Value value = new Value( (DocumentLink) object );
          collection.add( value );
        } catch ( Exception e ) {
        }
      }
    }

    for ( int i = 0; i < collection.size(); i++ ) {
      addDateCustomerProjectJob( actual, (Vector) projectData.get( collection.get( i ).documentLinkValue() ) );
    }

    addDateCustomerProjectJob( actual, (Vector) projectData.get( AssessmentChart_ProjectDetail.system ) );
  }


  /**
   * Writes one Detail row per entry, starting below the current last row, so successive calls
   * append in call order. A missing customer, project, job or employee leaves its cell empty. The
   * date shown is the loop day, not a value read from the entry.
   */
  protected void addDateCustomerProjectJob( DateTime actualDay, Vector projectData ) {
    if ( projectData == null ) return;

    int y = spreadSheet.getMaxY() + 1;

    for ( int i = 0; i < projectData.size(); i++ ) {
      TimeEntry entry = (TimeEntry) projectData.elementAt( i );
      setFieldValue( "Date", y, actualDay.getDateString() );

      if ( entry.customer != null ) {
        setFieldValue( "Customer", y, entry.customer.getDisplayName( false ) );
      }
      if ( entry.project != null ) {
        setFieldValue( "Project", y, entry.project.getDisplayName( false ) );
      }
      if ( entry.job != null ) {
        setFieldValue( "Job", y, entry.job.getDisplayName( false ) );
      }
      if ( entry.employee != null ) {
        setFieldValue( "Employee", y, entry.employee.getDisplayName( false ) );
      }
      setFieldValue( "Duration", y, entry.time );
      setFieldValue( "Assessable Time", y, entry.assessableTime );
      setFieldValue( "Note", y, entry.note );
      y++;
    }
  }


  /**
   * A document that cannot be loaded is reported and skipped. Project, job and employee are looked
   * up from the document's job, so all periods of one document share them, while the customer is
   * read per period.
   */
  protected void sortTimeTrackings( CollectionDocument timeTrackings, CollectionDocument customers ) {
    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
      DocumentLink timeTrackingLink = timeTrackings.getDocumentLink( i );
      Document timeTracking = null;
      try {
        timeTracking = application.getDocument( timeTrackingLink );
      } catch ( Exception e ) {
        application.handleException( e );
        continue;
      }

      TimeTracking ttUtil = new TimeTracking( timeTracking );
      for ( int period = 0; period < ttUtil.getPeriodCount(); period++ ) {
        double time = ttUtil.getPeriod( period ).getHours();
        double assessableTime = ttUtil.getAssessableTime( period );
        String note = ttUtil.getNote( period );

        DocumentLink customerLink = ttUtil.getCustomer( period );
        Document customer = null;
        // If the project fallback also finds nothing, customerLink stays null. The entry then goes
        // under system in timeTable and joins no customer row.
        if ( customerLink == null ) {
          // Kunde kann ueber das Projekt ermittelt werden.
          customer = getCustomer( timeTracking );
          if ( customer != null ) {
            customerLink = new DocumentLink( customer );
          }
        } else {
          // A customer that fails to load is reported, leaving customer null but customerLink
          // kept. The entry is then filed under system, yet the customer filter below still checks
          // it by its link.
          try {
            customer = application.getDocument( customerLink );
          } catch ( Exception e ) {
            application.handleException( e );
          }
        }

        // Hier wird ermittelt, ob die geforderten Kunden
        // in der Filtereinstellung enthalten sind.
        // Wenn Kunden in der Filtereinstellung angegeben wurden,
        // dann werden alle Zeiten von anderen Kunden ignoriert.
        if ( customers != null && !customers.getCollection().contains( new Value( customerLink ) ) ) continue;

        Document project = getProject( timeTracking );
        Document job = getJob( timeTracking );
        Document employee = getEmployee( timeTracking );

        // TODO: Assessed Time aus dem Job, oder nur einmal?
        double assessedTime = 0.0f;

        TimeEntry entry = new TimeEntry( customer, project, job, employee, time, assessableTime, assessedTime, note );

        // Zu den Tabellen vermerken.
        if ( customer != null ) {
          // The customer and project tables hold the same TimeEntry object, so a change to one
          // entry shows in both sums.
          Vector customerEntries = (Vector) customerTable.get( customerLink );
          if ( customerEntries == null ) {
            customerEntries = new Vector();
            customerTable.put( customerLink, customerEntries );
          }

          customerEntries.add( entry );
        }

        if ( project != null ) {
          DocumentLink projectLink = new DocumentLink( project );
          Vector entries = (Vector) projectTable.get( projectLink );
          if ( entries == null ) {
            entries = new Vector();
            projectTable.put( projectLink, entries );
          }

          entries.add( entry );
        }

        // Zur Datumstabelle (Datum) -> Kunde -> Projekt vermerken.
        String date = timeTracking.stringValue( "Date" );
        // Keyed by the Date field's string form. createSpreadSheet() looks days up by
        // getDateString(), so both must give the same text.
        Hashtable dates = (Hashtable) timeTable.get( date );
        if ( dates == null ) {
          dates = new Hashtable();
          timeTable.put( date, dates );
        }

        Hashtable customersDate = null;

        if ( customer != null ) {
          customersDate = (Hashtable) dates.get( customerLink );
          if ( customersDate == null ) {
            customersDate = new Hashtable();
            dates.put( customerLink, customersDate );
          }
        } else { // Ohne Kunde
          customersDate = (Hashtable) dates.get( AssessmentChart_ProjectDetail.system );
          if ( customersDate == null ) {
            customersDate = new Hashtable();
            dates.put( AssessmentChart_ProjectDetail.system, customersDate );
          }
        }

        Hashtable projectsCustomerDate = null;

        if ( project != null ) {
          DocumentLink projectLink = new DocumentLink( project );
          projectsCustomerDate = (Hashtable) customersDate.get( projectLink );
          if ( projectsCustomerDate == null ) {
            projectsCustomerDate = new Hashtable();
            customersDate.put( projectLink, projectsCustomerDate );
          }
        } else { // Ohne Projekt
          projectsCustomerDate = (Hashtable) customersDate.get( AssessmentChart_ProjectDetail.system );
          if ( projectsCustomerDate == null ) {
            projectsCustomerDate = new Hashtable();
            customersDate.put( AssessmentChart_ProjectDetail.system, projectsCustomerDate );
          }

        }

        // Hier sammeln wir die TimeEntries je Job.

        Vector jobsProjectCustomerDate = null;

        // A non-null project implies a non-null job, because getProject() returns null whenever
        // getJob() does, so new DocumentLink(job) always gets a job here. Without a project, the
        // job is ignored and all entries go into the system list.
        if ( project != null ) {
          DocumentLink jobLink = new DocumentLink( job );
          jobsProjectCustomerDate = (Vector) projectsCustomerDate.get( jobLink );
          if ( jobsProjectCustomerDate == null ) {
            jobsProjectCustomerDate = new Vector();
            projectsCustomerDate.put( jobLink, jobsProjectCustomerDate );
          }
        } else { // Ohne Projekt
          jobsProjectCustomerDate = (Vector) projectsCustomerDate.get( AssessmentChart_ProjectDetail.system );
          if ( jobsProjectCustomerDate == null ) {
            jobsProjectCustomerDate = new Vector();
            projectsCustomerDate.put( AssessmentChart_ProjectDetail.system, jobsProjectCustomerDate );
          }
        }

        jobsProjectCustomerDate.add( entry );
      }
    }
  }


  /**
   * Gibt für eine Stundeneintragung den entsprechenden Kunden zurück.
   * 
   * @param timeTracking
   *          Stundeneintragung
   * @return Entsprechender Kunde
   */
  protected Document getCustomer( Document timeTracking ) {
    Document project = getProject( timeTracking );
    if ( project == null ) {
      return null; // Ein fehlender Job wird bereits in getProject() gemeldet.
    }

    DocumentLink customerLink = project.documentLinkValue( "Customer" );
    Document customer = null;
    // A load failure is reported through handleException() and yields null rather than an
    // exception.
    try {
      customer = application.getDocument( customerLink );
    } catch ( Exception e ) {
      application.handleException( e );
    }
    return customer;
  }


  /**
   * Gibt für eine Stundeneintragung das entsprechende Projekt zurück.
   * 
   * @param timeTracking
   *          Stundeneintragung
   * @return Entsprechendes projekt
   */
  protected Document getProject( Document timeTracking ) {
    // Each call runs getJob() again. jobCache makes repeat calls for a found job cheap, but a
    // missing job is queried and reported on every call because misses are not cached.
    Document job = getJob( timeTracking );
    if ( job == null ) {
      application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
      return null;
    }

    // A job without a Project link quietly yields null, so the entry also gets no customer through
    // the project.
    DocumentLink projectLink = job.documentLinkValue( "Project" );
    if ( projectLink == null ) {
      return null; // Don't care about free jobs :-)
    }

    Document project = null;
    try {
      project = application.getDocument( projectLink );
    } catch ( Exception e ) {
      application.handleException( e );
    }
    return project;
  }


  /**
   * Gibt für eine Stundeneintragung den Mitarbeiter zurück.
   * 
   * @param timeTracking
   *          Stundeneintragung
   * @return Entsprechender Mitarbeiter
   */
  protected Document getEmployee( Document timeTracking ) {
    Document job = getJob( timeTracking );
    if ( job == null ) {
      application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
      return null;
    }

    // The employee comes from the job, not the time tracking, so every period of one document gets
    // the same employee.
    DocumentLink employeeLink = job.documentLinkValue( "Employee" );
    if ( employeeLink == null ) {
      return null; // Job ohne Mitarbeiter
    }

    Document employee = null;
    try {
      employee = application.getDocument( employeeLink );
    } catch ( Exception e ) {
      application.handleException( e );
    }
    return employee;
  }


  /**
   * Gibt für eine Stundeneintragung den Job zurueck.
   * 
   * @param timeTracking
   *          Stundeneintragung
   * @return Job oder null, wenn er nicht gefunden wurde
   */
  protected Document getJob( Document timeTracking ) {
    // The job name is the cache key. On a miss, full Job documents (SQL_LoadAll) are queried with
    // an expression on their Job field, and the first hit is used when several match.
    String jobName = timeTracking.stringValue( "Job" );

    Document job = (Document) jobCache.get( jobName );

    if ( job == null ) {
      // Job lesen.
      Query q = new Query();
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.setDocumentType( "Job" );
      q.addQueryExpression( new QueryExpression( "Job", (byte) 0, new Value( jobName ) ) );
      CollectionDocument allJobs = application.performQuery( q );
      // Kann passieren, z.B. wenn Projekte geloescht wurden.
      if ( allJobs.getDocumentCount() == 0 ) return null;

      // Only found jobs are cached; a name with no match is queried again on the next call.
      job = allJobs.getDocument( 0 );
      jobCache.put( jobName, job );
    }

    return job;
  }

  /**
   * One tracked period with its looked-up documents; a null field means the lookup found nothing,
   * and time holds the period's hours.
   */
  protected class TimeEntry {

    public Document customer;
    public Document project;
    public Document job;
    public Document employee;
    public double   time;
    public double   assessableTime;
    public String   note;

    public TimeEntry( Document customer, Document project, Document job, Document employee, double time, double assessableTime, double assessedTime, String note ) {
      this.customer = customer;
      this.project = project;
      this.job = job;
      this.employee = employee;
      this.time = time;
      this.assessableTime = assessableTime;
      this.note = note;
    }

  }


  /**
   * Renders the Customer sums, then the Project sums, then the Detail sheet, each under a
   * captioned title and a space. Each sheet gets a border, and its first column and header row get
   * their own formats. Each worksheet is selected before its properties are set and it is output,
   * because spreadSheet acts on the selected sheet.
   */
  public void format( DocumentWriter output ) {

    spreadSheet.selectWorksheet( "Customer" );

    Text title = new Text( application.getCaption( "Chart", "Customer Sums" ) );
    format( title, (byte) 3 );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty( "BORDER", "1" );
    format( spreadSheet.selectColumn( 0 ), (byte) 2 );
    format( spreadSheet.selectRow( 0 ), (byte) 1 );
    output.add( spreadSheet );
    output.add( new DocumentWriter.Space() );

    spreadSheet.selectWorksheet( "Project" );

    title = new Text( application.getCaption( "Chart", "Project Sums" ) );
    format( title, (byte) 3 );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty( "BORDER", "1" );
    format( spreadSheet.selectColumn( 0 ), (byte) 2 );
    format( spreadSheet.selectRow( 0 ), (byte) 1 );
    output.add( spreadSheet );
    output.add( new DocumentWriter.Space() );

    spreadSheet.selectWorksheet( "Detail" );

    title = new Text( application.getCaption( "Chart", "Details" ) );
    format( title, (byte) 3 );
    output.add( title );
    output.add( new DocumentWriter.Space() );

    spreadSheet.setWorksheetProperty( "BORDER", "1" );
    format( spreadSheet.selectColumn( 0 ), (byte) 2 );
    format( spreadSheet.selectRow( 0 ), (byte) 1 );
    output.add( spreadSheet );
    output.add( new DocumentWriter.Space() );
  }


  /**
   * Registers this class under the AssessmentChart group with the PerformProjectDetailChart key.
   */
  public void registerChart() {
    ChartRegistry.registerChart( "AssessmentChart", "PerformProjectDetailChart", this.getClass() );
  }

}
