package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Projecte, die endgültig verrechnet werden.
 * 
 */
public class ProjectFinished

  extends AbstractReportBasedChart {

  protected Sorting sorting = new Sorting( application );

  /**
   * These totals are added to by every fillReportDocuments call on this instance, across all
   * projects, and createSum reads them. Each row therefore counts once in its project subtotal and
   * once here.
   */
  protected double plannedHoursSum = 0.0D; //Summe für Kalkulierte Stunden im gesamten Report
  protected double actualHoursSum = 0.0D; //Summe für Zeiten im gesamten Report
  protected double overallHoursSum = 0.0D; //Summe für Gesamt im gesamten Report

  protected String perHourCaption = "";
  protected String overallCaption = "";


  /**
   * Default Constructor.
   */
  public ProjectFinished() {
    super();

  }


  /**
   * Constructor
   * 
   * @param application Instance of the type Application
   */
  public ProjectFinished( Application application ) {

    super( application, "ProjectFinished" );

    // Sortierung nach Projekten
    sorting.sort( "Project", true );

    // Templates are built only by this constructor. It needs the "Projectile" data and its default
    // currency to be available.
    createTemplate();

  }


  /**
   * Erzeugt die Templates für Detailzeilen und Summenzeile und legt sie im Template-Datastore ab.
   */
  public void createTemplate() {

    Projectile projectile = (Projectile) application.getData( "Projectile" );
    String symbol = projectile.getDefaultCurrency().stringValue( "PrintConstant" );

    // Überschriften durch Beschreibung ersetzen + Währung muss noch dazu
    perHourCaption = application.getCaption( "Chart", "Per Hour" ) + " [" + symbol + "]";
    // The caption becomes a field name inside a space-separated "Key=Value" definition, so a space
    // would split it. For example, "Per Hour [EUR]" becomes "Per_Hour_[EUR]".
    perHourCaption = StringUtils.change( " ", "_", perHourCaption );
    perHourCaption = StringUtils.change( ".", "_", perHourCaption );

    overallCaption = application.getCaption( "Chart", "Overall" ) + " [" + symbol + "]";
    overallCaption = StringUtils.change( " ", "_", overallCaption );
    overallCaption = StringUtils.change( ".", "_", overallCaption );

    // Template für Detailzeilen
    try {

      DocumentHelper dh = new DocumentHelper();

      dh.put( "DocumentType=Report_ProjectFinished" );
      dh.put( "FieldName=Occupation IsKey=0 Type=STRING Descriptive=0" );
      dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      // This name must stay identical to the one passed to line.setValue in fillReportDocuments,
      // or the per-hour values land in an undeclared field.
      dh.put( "FieldName=" + perHourCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
      dh.put( "FieldName=" + overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

      Document template = dh.getDocument( application );

      template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
      // The key must match the type name later passed to application.create and
      // getReportDefinition.
      application.getCurrentDatastore().getTemplateDatastore().put( "Report_ProjectFinished", template );

    } catch ( DuplicateValueException ex ) {
      // When this is logged, the template is not stored, and creating "Report_ProjectFinished"
      // lines depends on a template already being present.
      application.log( ex  );
    }

    // Template für Summenzeile
    try {

      DocumentHelper dh = new DocumentHelper();

      dh.put( "DocumentType=Report_ProjectFinishedSum" );
      // The sum row has no occupation column. "_" holds the "Total" label instead.
      dh.put( "FieldName=_ IsKey=0 Type=STRING Descriptive=0" ); // Beschriftungsspalte der Summenzeile
      dh.put( "FieldName=PlannedHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      dh.put( "FieldName=AssessableHours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
      // The per-hour column is left out because a grand-total price would be meaningless.
      dh.put( "FieldName=" + overallCaption + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

      Document template = dh.getDocument( application );

      template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
      application.getCurrentDatastore().getTemplateDatastore().put( "Report_ProjectFinishedSum", template );

    } catch ( DuplicateValueException ex ) {
      application.log( ex  );
    }


  }


  /**
   * 
   * @see com.infodesire.v20.chart.Chart#evaluate(Document, ChartResult)
   */
  public boolean evaluate( Document parameters, ChartResult result ) {

    Projectile projectile = (Projectile) application.getData( "Projectile" );

    ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChartFilter( application ),
        application.fullname( "./config/charts/ChartCost.xml" ) );

    Hashtable data = filter.getSourceData( parameters );

    // falls Projekt-Liste vorhanden, diese direkt verwenden
    // falls Untergeordnete Projekte zu den Top Projekten dazu genommen werden, diese noch ermitteln
    CollectionDocument projects = (CollectionDocument) data.get( "Project" );
    // If the filter supplies no project list, all projects matching the "Active"/"Passive"
    // condition are queried instead.
    if ( projects == null ) {

      Query q = new Query();
      q.setDocumentType( "Project" );
      q.addQueryExpression( new QueryExpression( "Active", (byte) 1, new Value( "Passive" ) ) );

      projects = application.performQuery( q );

    } else if ( !parameters.booleanValue( "TopProjectsOnly" ) ) {

      // The count is read again on every pass, so subprojects appended below are visited by this
      // loop too. Their own subprojects are then appended as well.
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {

        Document project = null;

        try {

          project = application.getDocument( projects.getDocumentLink( projectIndex ) );

        } catch ( AccessException ex ) {
          application.handleException( ex );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        }

        Project projectUtil = projectile.createProject( project );

        CollectionDocument subprojects = projectUtil.getSubprojects( true, false );

        for ( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {

          Document subproject = subprojects.getDocument( subprojectIndex );

          projects.addDocument( subproject, (byte) 1 );

        }

      }

    }

    // The sort uses the "Project" order set in the constructor. An instance made with the default
    // constructor has no sort key set here.
    projects.sort( sorting );

    // Ausgabeformat ermitteln
    byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

    // Index 0 is the directory files are written to, and index 1 is the download location.
    String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
    String outputDirectory = fileNames[ 0 ];
    String downloadDirectory = fileNames[ 1 ];

    String urlBase = null;
    if ( application instanceof ServletApplication ) {
      urlBase = ( (ServletApplication) application ).getServletURL();
    } else {
      // The concatenation turns the property value into a String.
      urlBase = "" + application.getSystemProperty( "ApplicationURL" );
    }

    try {

      CompoundReport compoundReport =
          new CompoundReport( application.getCaption( "Document", getName() ) );

      // Pro Projekt ein Teilreport
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {

        try {

          // Zeilen für das Projekt ermitteln
          Document projectDoc = application.getDocument( projects.getDocumentLink( projectIndex ) );

          CollectionDocument reportData = fillReportDocuments(
              projectDoc,
              parameters.booleanValue( "TopProjectsOnly" ),
              data,
              parameters.dateTimeValue( "Start" ),
              parameters.dateTimeValue( "End" ) );

          // Wenn keine Daten zum anzeigen vorhanden, Projekte/Sub-Projekte überspringen
          if ( reportData == null ) {
            // Projects that are not billable, are passive, have no "Aufwand" part or have no
            // occupations produce no subreport.
            continue;
          }

          // Report definieren
          ReportDefinition reportDefinition =
              getReportDefinition( "Report_ProjectFinished" );


          //Template hinzufügen
          if ( reportData.getDocumentCount() > 0 ) {

            // The first row is the project heading line and serves as the template for the whole
            // subreport.
            Document line = reportData.getDocument( 0 );

            reportDefinition.setTemplate( line );

          }


          // Keine Summenzeilen
          reportDefinition.setShowTotals( false );

          FormatingReport report = (FormatingReport)
              Report.createReport(
                  reportDefinition,
                  reportData,
                  format,
                  urlBase );

          // Subreports appear in the order added: one per project in sorted order, then the grand
          // total last.
          compoundReport.add( report, false );

        } catch ( AccessException ex ) {
          application.handleException( ex );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        }

      }


      // Zum Schluss wird die Summe angefügt
      CollectionDocument sumData = createSum();

      // Report definieren
      ReportDefinition sumDefinition =
          getReportDefinition( "Report_ProjectFinishedSum" );

      //Template hinzufügen
      if ( sumData.getDocumentCount() > 0 ) {

        // The sum collection always holds exactly one row, so this branch always runs.
        Document line = sumData.getDocument( 0 );

        sumDefinition.setTemplate( line );

      }


      // Keine Summenzeilen
      sumDefinition.setShowTotals( false );

      FormatingReport report = (FormatingReport)
          Report.createReport(
              sumDefinition,
              sumData,
              format,
              urlBase );

      compoundReport.add( report, false );


      // Fußzeileninhalt
      try {


        TokenStream parameterInfo = new TokenStream();

        ChartUtils.createDefaultParameterInfo( this ).format(
            application,
            parameterInfo );

      // Any existing footer is rendered after the parameter info, and the combined stream then
      // replaces the footer.
      Block reportFooter = compoundReport.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
          compoundReport.setReportFooter( parameterInfo );

      } catch ( BaseException ex ) {
        application.log( ex );
      }


      result.addFiles( compoundReport.generate( outputDirectory ) );

    } catch ( ParseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch ( ApplicationException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch ( IOException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    } catch ( BaseException ex ) {
      application.log( ex );
      result.setValid( false );
      result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
    }

    // The return is true even on failure. Errors are reported only through result.setValid(false)
    // and the error message.
    return true;
  }


  /**
   * Berechnungen pro Projekt und Tätigkeit durchführen, wenn
   * es ein Top-Projekt ist, wird der Rechenfunktion mitgegeben,
   * das untergeordnete Projekte ebenfalls zu berücksichtigen sind.
   *
   * @param project Projekt, für das Tätigkeiten zu ermitteln sind
   * @param topProjects true, wenn nur Top-Projekte + Filterung nach
   *        bestimmten Projekten durchgeführt wurde
   * @param data Hashtabelle mit Daten zur Filterung (Sub-Projekte)
   * @param start Startzeitpunkt oder null für "keine Filterung auf Anfang"
   * @param end Endzeitpunkt oder null für "keine Filterung auf Ende"
   *
   * @return Dokumentenliste (Zeilen) oder null, wenn nichts anzuzeigen ist
   */
  protected CollectionDocument fillReportDocuments(
      Document project,
      boolean topProjects,
      Hashtable data,
      DateTime start,
      DateTime end ) {

    CollectionDocument result = new CollectionDocumentImpl( application );

    Document line = application.create( "Report_ProjectFinished" );

    Projectile projectile = (Projectile) application.getData( "Projectile" );

    TreeMap allOccupations = new TreeMap();

    // Nur zu Fakturierende Projekte berücksichtigen
    if ( project.getValue( "External" ) != null && !project.booleanValue( "External" ) ) {
      return null;
    }

    // Passive Projekte werden übersprungen
    if ( project.getValue( "Active" ) != null && project.stringValue( "Active" ).equals( "Passive" ) ) {
      return null;
    }

    // In top-project mode, only a project whose ParentProject value exists and is null gets rows.
    // Its subprojects' jobs are summed into it, and any other project yields an empty map and so
    // null.
    if ( topProjects ) {

      // Wenn es sich um ein Top Projekt handelt, werden alle die Tätigkeiten der einzelnen
      // Projekte zusammengewürfelt
      if ( project.getValue( "ParentProject" ) != null
          && project.getValue( "ParentProject" ).isNull()
          && hasFinishedParts( project ) ) {

        // es sind möglicherweise mehrere Occupations pro Projekt vorhanden
        allOccupations = sumOccupations( project, start, end, topProjects );

      }

    } else {

      if ( hasFinishedParts( project ) ) {

        // Tätigkeitsobjekte müssen ermittelt werden
        allOccupations = sumOccupations( project, start, end, topProjects );

      }

    }

    // With no occupations there is nothing to show, and the null return makes evaluate skip this
    // project without adding an empty subreport.
    if ( allOccupations.size() <= 0 ) {
      return null;
    }

    // Pro Tätigkeit eine Zeile
    double plannedSubtotal = 0.0;
    double actualSubtotal = 0.0;
    double overallSubtotal = 0.0;

    // This first row carries only "Name:" in the Occupation column and acts as the project
    // heading. evaluate also uses it as the report template.
    line = application.create( "Report_ProjectFinished" );
    line.setValue( "Occupation", project.getDisplayName() + ":" );
    result.addDocument( line );

    Iterator keys = allOccupations.keySet().iterator();

    // TreeMap keys come out in ascending occupation-name order, so the rows are sorted by
    // occupation.
    while ( keys.hasNext() ) {

      String occupationName = (String) keys.next();
      OccupationStruct struct = (OccupationStruct) allOccupations.get( occupationName );

      double plannedHours = 0.0D;
      double actualHours = 0.0D;
      double perHour = 0.0D;

      if ( struct != null ) {

        plannedHours = struct.plannedHours;
        actualHours = struct.actualHours;
        perHour = struct.perHour;

      }


      line = application.create( "Report_ProjectFinished" );
      line.setValue( "Occupation", new Value( occupationName ) ); // Kontierungsgruppe
      line.setValue( "PlannedHours", new Value( plannedHours ) ); // Kalkulierte Stunden
      line.setValue( "AssessableHours", new Value( actualHours ) ); // Verrechenbare Stunden
      line.setValue( perHourCaption, new Value( perHour ) ); // Stundenpreis
      // Total = billable hours × hourly price. For example, 7.5 h at 80 gives 600.
      line.setValue( overallCaption, new Value( actualHours * perHour ) ); // Gesamt

      // für die Summe
      plannedSubtotal += plannedHours;
      actualSubtotal += actualHours;
      overallSubtotal += ( actualHours * perHour );

      // für die Gesamt-Summe im Report
      plannedHoursSum += plannedHours;
      actualHoursSum += actualHours;
      overallHoursSum += ( actualHours * perHour );

      result.addDocument( line );

    }

    // Zwischensumme für dieses Projekt
    line = application.create( "Report_ProjectFinished" );
    // The subtotal row leaves the per-hour column empty. Only hours and the total are summed.
    line.setValue( "Occupation", new Value( application.getCaption( "Chart", "Subtotal" ) ) );
    line.setValue( "PlannedHours", new Value( plannedSubtotal ) ); // Kalkulierte Stunden
    line.setValue( "AssessableHours", new Value( actualSubtotal ) ); // Verrechenbare Stunden
    line.setValue( overallCaption, new Value( overallSubtotal ) ); // Gesamt

    result.addDocument( line );


    return result;
  }


  /**
   * Erzeugen der Gesamtsumme
   *
   * @return CollectionDokument für Summenzeile
   */
  protected CollectionDocument createSum() {

    CollectionDocument result = new CollectionDocumentImpl( application );

    Document line = application.create( "Report_ProjectFinishedSum" );
    line.setValue( "_", new Value( application.getCaption( "Chart", "Total" ) ) );
    line.setValue( "PlannedHours", new Value( plannedHoursSum ) ); // Kalkulierte Stunden
    line.setValue( "AssessableHours", new Value( actualHoursSum ) ); // Verrechenbare Stunden
    line.setValue( overallCaption, new Value( overallHoursSum ) ); // Gesamt

    result.addDocument( line );


    return result;
  }


  /**
   * Summieren des Aufwandes gruppiert nach Tätigkeiten (kalkulierte und verrechenbare Stunden).
   * Wenn es sich um ein Top-Projekt handelt, werden auch die untergeordneten
   * Projekte zusammengewürfelt.
   *
   * @param project Projekt für das Tätigkeiten zu ermitteln sind
   * @param start Startzeitpunkt oder null für "keine Filterung auf Anfang"
   * @param end Endzeitpunkt oder null für "keine Filterung auf Ende"
   *
   * @return java.util.TreeMap mit einer OccupationStruct pro Tätigkeit
   */
  public TreeMap sumOccupations( Document project, DateTime start, DateTime end, boolean topProjects ) {

    TreeMap occupationFigures = new TreeMap();

    Projectile projectile = (Projectile) application.getData( "Projectile" );
    Project projectUtil = projectile.createProject( project );

    CollectionDocument jobs = projectUtil.getJobs( topProjects, true );

    for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {

      Document job = jobs.getDocument( jobIndex );

      Job jobUtil = new Job( job );

      // Nächste Occupation ermitteln
      Document occupation = null;

      occupation = jobUtil.getOccupation( false );

      if ( occupation != null ) {

        // Wenn noch keine Summe für diese Tätigkeit vorhanden ist,
        // aufbauen und in bekannte Tätigkeiten stellen
        if ( !occupationFigures.containsKey( occupation.stringValue( "Occupation" ) ) ) {

          double plannedHours = 0.0;
          double actualHours = 0.0;
          double perHour = 0.0;

          // Kalkulierte Stunden
          if ( job.getValue( "EstimatedTime" ) != null && !job.getValue( "EstimatedTime" ).isNull() ) {
            plannedHours = job.doubleValue( "EstimatedTime" );
          }

          // Verrechenbare Stunden, ggf. im Zeitraum
          if ( start == null && end == null ) {
            actualHours = jobUtil.getAssessableTime();
          } else {
            actualHours = jobUtil.getAssessableTime( start, end );
          }


          try {

            // If this throws, perHour stays 0, so this job's hours add nothing to the total.
            perHour = jobUtil.getHourlyPriceExternal( projectile.getRecalculateCache() );

          } catch ( DatastoreException ex ) {
            application.handleException( ex );
          }


          // The first job seen for an occupation starts its sum; later jobs of the same occupation
          // add their hours at their own price (see add). For example, job A with 10 h at 80 and
          // job B with 5 h at 100 give 15 h at 86.67, so the total is 1300.
          OccupationStruct struct = new OccupationStruct( occupation, plannedHours, actualHours, perHour );

          occupationFigures.put( occupation.stringValue( "Occupation" ), struct );
        } else {

          // Wenn schon Summe für diese Tätigkeit vorhanden ist,
          // wird sie um die neu ermittelten Stunden der aktuellen Projektposition vermehrt
          double plannedHours = 0.0D;
          double actualHours = 0.0D;
          double perHour = 0.0D;

          // Kalkulierte Stunden
          if ( job.getValue( "EstimatedTime" ) != null && !job.getValue( "EstimatedTime" ).isNull() ) {
            plannedHours = job.doubleValue( "EstimatedTime" );
          }

          // Verrechenbare Stunden, ggf. im Zeitraum
          if ( start == null && end == null ) {
            actualHours = jobUtil.getAssessableTime();
          } else {
            actualHours = jobUtil.getAssessableTime( start, end );
          }

          try {

            perHour = jobUtil.getHourlyPriceExternal( projectile.getRecalculateCache() );

          } catch ( DatastoreException ex ) {
            application.handleException( ex );
          }


          // The struct is changed in place by add, and the remove and put below store that same
          // object under the same key again.
          OccupationStruct struct = (OccupationStruct) occupationFigures.get( occupation.stringValue( "Occupation" ) );

          // Erhöhen der Summen für den Occupation
          struct.add( plannedHours, actualHours, perHour );

          occupationFigures.remove( occupation.stringValue( "Occupation" ) );
          occupationFigures.put( occupation.stringValue( "Occupation" ), struct );
        }
      }
    }


    return occupationFigures;
  }


  /**
   * Prüft, ob das Projekt oder eines seiner Unterprojekte nach Aufwand abgerechnet wird.
   */
  protected boolean hasFinishedParts( Document project ) {

    boolean isFinished = false;

    // Nur die Arbeitsaufwende fließen ein
    if ( project.hasValue( "TypeCommision" ) && !project.getValue( "TypeCommision" ).isNull()
        && project.stringValue( "TypeCommision" ).equals( "Aufwand" ) ) {
      isFinished = true;
    }

    if ( !isFinished ) {

      Projectile projectile = (Projectile) application.getData( "Projectile" );
      Project projectUtil = projectile.createProject( project );

      CollectionDocument projects = projectUtil.getSubprojects( true, false );

      // The loop does not stop at the first match. The result is the same, but every subproject is
      // checked.
      for ( int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++ ) {

        Document currentProject = projects.getDocument( projectIndex );

        // Nur die Arbeitsaufwende fließen ein
        if ( currentProject.hasValue( "TypeCommision" ) && !currentProject.getValue( "TypeCommision" ).isNull()
            && currentProject.stringValue( "TypeCommision" ).equals( "Aufwand" ) ) {
          isFinished = true;
        }
      }
    }


    return isFinished;
  }


  /**
   *  Struktur zum Zwischenspeichern der Daten pro Occupation, Summe kalkulierte Stunden
   */
  protected class OccupationStruct {

    public Document occupation = null;
    public double plannedHours = 0.0D;
    public double actualHours = 0.0D;
    public double perHour = 0.0D;

    /**
     * Konstruktor, Occupation und kalkulierte Stunden werden eingetragen
     * 
     * @param occupation Document vom Typ Occupation
     * @param plannedHours Anzahl kalkulierter Stunden
     * @param actualHours Anzahl verrechenbarer Stunden
     * @param perHour Stundenpreis der Occupation
     */
    public OccupationStruct( Document occupation, double plannedHours, double actualHours, double perHour ) {

      this.occupation = occupation;
      this.plannedHours = plannedHours;
      this.actualHours = actualHours;
      this.perHour = perHour;
    }


    /**
     * Addieren der übergebenen Summen auf die vorhandenen Summen
     * 
     * @param plannedHours Anzahl kalkulierter Stunden die errechnet wurden
     * @param actualHours Anzahl verrechneter Stunden die errechnet wurden
     * @param perHour Stundenpreis des Jobs dieser Stunden
     */
    public void add( double plannedHours, double actualHours, double perHour ) {

      // perHour becomes the mean of the prices weighted by hours, so hours times perHour is the
      // sum of each job's hours at its own price.
      if ( this.actualHours + actualHours != 0 ) {
        this.perHour = ( this.actualHours * this.perHour + actualHours * perHour ) / ( this.actualHours + actualHours );
      }
      this.plannedHours += plannedHours;
      this.actualHours += actualHours;
    }

  }


  /**
   * @see de.norvovex.charts.AbstractReportBasedChart#registerChart
   */
  public void registerChart() {
    ChartRegistry.registerChart( "AssessmentChart", "PerformProjectFinished", getClass() );
  }


  /**
   * @see de.norvovex.charts.AbstractReportBasedChart#getType
   */
  public byte getType() {
    return 2;
  }

  
  public Document[] createReportSamples() {
    // The sample order matches the two templates: detail rows first, then the sum row.
    Document[] samples = new Document[ 2 ];
    samples[ 0 ] = application.create( "Report_ProjectFinished" );
    samples[ 1 ] = application.create( "Report_ProjectFinishedSum" );
    return samples;
  }  


  // Konstanten
  private static final String chartDocumentType = "Report_ProjectFinished";


}
