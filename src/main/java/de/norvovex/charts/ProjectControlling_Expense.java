/*
 * Builds one controlling report page per top-level project. Each page compares tracked and
 * estimated hours, revenue and expense per job occupation, split into billing categories, for the
 * month of a cutoff date and for everything up to that date. evaluate picks the projects and, for
 * each page number N, defines the fourteen data columns on worksheet "default_N" and calls
 * calculate, which fills "header_N", "default_N" and "footer_N". calculate groups hours with
 * addToTable into nested maps, and addToSheet turns them into rows and totals. format later
 * renders the three worksheets of each page in that order.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueFormat;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A Project Chart
 *
 *
 */
public class ProjectControlling_Expense extends AbstractProjectileChart {
  
  
  /**
   * Occupations read from the "ProjectControlling" customization; isProductive treats any
   * occupation contained here as unproductive. The field stays null with the no-argument
   * constructor or when the customization lacks the value, and then every occupation counts as
   * productive. Inside calculate a local Hashtable of the same name hides this field, but
   * isProductive still reads the field.
   */
  private Collection unproductiveOccupations;
  
  /**
   * Set only by setPerformingSource for the source "TimedAction"; evaluate then skips projects
   * that have no time tracking in the month of the cutoff date.
   */
  private boolean timedActionRun;
  
  
  
  /**
   * Creates an instance with no application and with no unproductive occupations.
   */
  public ProjectControlling_Expense () {
  }
  
  
  
  /**
   * Registers the chart name with the base class, then loads the optional list of unproductive
   * occupations from the Projectile object stored in the application data.
   */
  public ProjectControlling_Expense ( Application application ) {
    
    super( application, "ProjectControlling_Expense" );
    
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    
    Document config = projectile.getCustomization( "ProjectControlling" );
          
    // A missing customization document or a missing value leaves the field null, which
    // isProductive reads as "every occupation is productive".
    if ( config != null && config.hasValue( "UnproductiveOccupations" ) ) {
      unproductiveOccupations = config.collectionValue( "UnproductiveOccupations" );
    }
  }
  
  
  
  /**
   * Defines the data columns of worksheet "default_<page>" in fixed order, indexes 0 to 13.
   * calculate and addToSheet pass these same names to setFieldValue and getColumn, so a column
   * renamed here has to be renamed there too. Time columns use the "ProjectTimePlanning" format of
   * the Project template and money columns its "HourlyPrice" format.
   */
  private void addColumns ( int page ) {
    
    Document projectTemplate = application.getTemplate( "Project" );
    
    ValueFormat timeFormat = new TemplateBasedValueFormat( projectTemplate, "ProjectTimePlanning" );
    ValueFormat moneyFormat = new TemplateBasedValueFormat( projectTemplate, "HourlyPrice" );
    
    int column = 0;
    // Has to match the worksheet evaluate selects just before this call; page 2, for example,
    // gives "default_2".
    String worksheetName = new StringBuffer()
        .append( "default" )
        .append( "_" )
        .append( page )
        .toString();
    
    addColumn( worksheetName, column++, "Category", new TemplateBasedValueFormat( projectTemplate, "Category" ) );
    addColumn( worksheetName, column++, "Actual Time", timeFormat );
    addColumn( worksheetName, column++, "ActualHourlyPriceExternal", moneyFormat );    
    addColumn( worksheetName, column++, "ActualRevenue", moneyFormat );
    addColumn( worksheetName, column++, "ActualHourlyPriceInternal", moneyFormat );
    addColumn( worksheetName, column++, "ActualExpense", moneyFormat );
    addColumn( worksheetName, column++, "Estimated Time", timeFormat );
    addColumn( worksheetName, column++, "EstimatedHourlyPriceExternal", moneyFormat );    
    addColumn( worksheetName, column++, "EstimatedRevenue", moneyFormat );
    addColumn( worksheetName, column++, "EstimatedHourlyPriceInternal", moneyFormat );
    addColumn( worksheetName, column++, "EstimatedExpense", moneyFormat );
    addColumn( worksheetName, column++, "DivergenceTime", timeFormat );
    addColumn( worksheetName, column++, "DivergenceRevenue", moneyFormat );
    addColumn( worksheetName, column++, "DivergenceExpense", moneyFormat );
    
  }
  
  
  
  /**
   * Runs the chart: resolves the projects, fixes the cutoff date, then builds one page of
   * worksheets for each project that passes the timed-action check. Returns true on every path. A
   * project whose loading raises AccessException or DataNotFoundException is skipped and gets no
   * page.
   */
  public boolean evaluate ( Document parameters, ChartResult result ) {
    
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    ComputationCache recalculateCache = projectile.getRecalculateCache();
    
    // Shared by all projects of this run, so an occupation found on a billed invoice of one
    // project is also reported as billed for every later project.
    Hashtable occupationAlreadyInInvoice = new Hashtable();
    
    // Only the "Project" entry of the returned source data is read below.
    ChartInputDataFilter filter = new ChartInputDataFilter( application, new Filter( application ), application.fullname( "./config/charts/Empty.xml" ) );
    Hashtable data = filter.getSourceData( parameters );
    
    spreadSheet.setWorksheetProperty( "BORDER", "1" );
    
    // Without a project selection, the projects matching the ParentProject query are loaded. With
    // a selection, getTopProjects reduces it to its top projects.
    CollectionDocument projects = (CollectionDocument) data.get( "Project" );
    
    if ( projects == null ) {
      Query query = new Query();
      query.setType( "Project" );
      query.add( Query.exp( "ParentProject", "=", Value.create( (byte) 8 ) ) );
      projects = application.perform( query );
    }
    else {
      projects = projectile.getTopProjects( projects );
    }
    
    // The cutoff is now, or the "End" parameter when that lies earlier; a later End is ignored.
    // Example: today is the 20th and End is the 10th of the same month, so hours count up to the
    // 10th and the month runs from the 1st to the 10th.
    DateTime end = application.now();
    
    if ( parameters.dateTimeValue( "End" ) != null && parameters.dateTimeValue( "End" ).compare( end ) < 0 ) {
      end = parameters.dateTimeValue( "End" );
    }
    
    end.setMidnight( false );
    
    // Starts at -1 and is incremented before use, so pages are numbered 0, 1, 2 without gaps even
    // when projects are skipped. format stops at the first missing "default_<n>" worksheet, so a
    // gap would hide every later page.
    int counter = -1;
    for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
      try {
        Document project = application.getDocument( projects.getDocumentLink( i ) );
        if ( (!timedActionRun) || hasTTsInMonth( project, end ) ) {
          counter++;
          // The page's worksheet is selected before its columns, headers and figures are written.
          spreadSheet.selectWorksheet( "default_" + counter );
          addColumns( counter );
          generateColumnHeaders();
          
          calculate( project, counter, end, occupationAlreadyInInvoice, recalculateCache );
        }
      } catch ( com.infodesire.v20.access.AccessException ex ) {
      } catch ( DataNotFoundException ex ) {}
    }
    
    return true;
  }
  
  
  
  /**
   * Renders each page as title, header sheet without border, data sheet with border and formatted
   * first column and first row, then footer sheet without border, with spaces between them. A page
   * break comes before every page except the first.
   */
  public void format ( DocumentWriter output ) {
    
    // Runs while "default_<i>" exists, which relies on evaluate numbering pages from 0 without
    // gaps.
    for ( int i = 0; spreadSheet.hasWorksheet( "default_" + i ); i++ ) {
      if ( i > 0 ) {
        output.add( new DocumentWriter.PageBreak() );
      }
      Text title = new Text( getTitle() );
      format( title, (byte) 3 );
      output.add( title );
      
      output.add( new DocumentWriter.Space() );
      
      spreadSheet.selectWorksheet( "header_" + i );
      spreadSheet.setWorksheetProperty( "BORDER", "0" );
      output.add( spreadSheet );
      
      output.add( new DocumentWriter.Space() );
      
      spreadSheet.selectWorksheet( "default_" + i );
      spreadSheet.setWorksheetProperty( "BORDER", "1" );
      format( spreadSheet.selectColumn( 0 ), (byte) 2 );
      format( spreadSheet.selectRow( 0 ), (byte) 1 );
      output.add( spreadSheet );
      
      output.add( new DocumentWriter.Space() );
      
      spreadSheet.selectWorksheet( "footer_" + i );
      spreadSheet.setWorksheetProperty( "BORDER", "0" );
      output.add( spreadSheet );
    }
    
  }
  
  
  
  /**
   * Fills the three worksheets of one top project: header fields, then category tables of job
   * hours and money on "default_<page>", then margin figures and sign-off fields on
   * "footer_<page>". Each job is classified by productivity, by the External flag and
   * TypeCommision of its own project, and by whether its occupation is billed. It is then added to
   * an overall table and a monthly table. The shared occupationAlreadyInInvoice may gain entries
   * here.
   */
  protected void calculate ( Document project, int page, DateTime end, Hashtable occupationAlreadyInInvoice, ComputationCache recalculateCache ) {
    
    // monthBegin is day 1 of the cutoff's month, keeping the cutoff's time of day; for a cutoff on
    // the 17th it is the 1st of that month.
    DateTime monthBegin = new DateTime( end );
    monthBegin.set( Calendar.DATE, 1 );
    
    Project projectUtil = new Project( project );
    
    // In the header sheet the first argument of set is the column and the second the row. Labels
    // sit in columns 0, 4 and 7, and each value goes in the next column to the right on the same
    // row.
    spreadSheet.selectWorksheet( "header_" + page );
    spreadSheet.getBase();
    
    spreadSheet.set( 0, 0, new Cell( "Projektnummer:" ) );
    spreadSheet.set( 0, 1, new Cell( "Teilprojekte:" ) );
    spreadSheet.set( 0, 4, new Cell( "Kunde:" ) );
    spreadSheet.set( 0, 5, new Cell( "Projektbeschreibung:" ) );    
    spreadSheet.set( 4, 0, new Cell( "Thema:" ) );
    spreadSheet.set( 4, 1, new Cell( "Mitarbeiter:" ) );
    spreadSheet.set( 4, 4, new Cell( "Projektleiter:" ) );    
    spreadSheet.set( 7, 0, new Cell( "Anfang:" ) );
    spreadSheet.set( 7, 1, new Cell( "Ende:" ) );
    spreadSheet.set( 7, 2, new Cell( "Auftragsart:" ) );
    spreadSheet.set( 7, 3, new Cell( "Status:" ) );
    spreadSheet.set( 7, 4, new Cell( "Zeitraum:" ) );  

    spreadSheet.set( 1, 0, new Cell( project.getDisplayName( false ) ) );
    
    if ( project.documentLinkValue( "Customer" ) != null ) {
      try {
        Document customer  = application.getDocument( project.documentLinkValue( "Customer" ) );
        spreadSheet.set( 1, 4, new Cell( customer.stringValue( "Customer1" ) ) ); 
      }
      catch ( Exception ex ) {
      }
    }
    
    if ( project.stringValue( "Note" ) != null ) {
      spreadSheet.set( 1, 5, new Cell( project.stringValue( "Note" ) ) );
    }
    
    // Subproject names go one per line into a cell that spans three columns beside the
    // "Teilprojekte:" label.
    CollectionDocument subProjects = projectUtil.getSubprojects( false, true );
    
    ItemString projectParts = new ItemString( "\n" );
    
    for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
      projectParts.add( subProjects.getDocument( i ).getDisplayName( false ) );
    }
    
    Cell cell = new Cell( projectParts.toString() );
    cell.setProperty( "COLSPAN", "3" );
    spreadSheet.set( 1, 1, cell );
    
    spreadSheet.set( 5, 0, new Cell( project.stringValue( "Category" ) ) );
    
    // Team logins are joined with commas. Counting by position in the team list, entries 5, 10, 15
    // and so on start a new line, so at most five logins share a line. Skipped members still count
    // toward that position. A member that raises AccessException is left out silently; a
    // DatastoreException goes to handleException.
    Collection team = project.collectionValue( "ProjectTeam" );
    
    ItemString teamString = new ItemString( "," );
        
    for ( int i = 0; i < team.size(); i++ ) {
      
      DocumentLink teamLink = team.get( i ).documentLinkValue();
        
      try {
        Document employee = application.getDocument( teamLink );
        String textToAdd = employee.stringValue( "Login" );
        if (i%5 == 0 && i != 0) {
          textToAdd = "\n" + textToAdd;
        }
          
        teamString.add( textToAdd );
      }
      catch ( com.infodesire.v20.access.AccessException ex ) {
      }
      catch ( DatastoreException ex ) {
        application.handleException( ex );
      }
    }
    
    spreadSheet.set( 5, 1, new Cell( teamString.toString() ) );
    
    Collection managers = project.collectionValue( "ProjectManagers" );
    
    ItemString managersString = new ItemString( "\n" );
    
    for ( int i = 0; i < managers.size(); i++ ) {
      
      DocumentLink managersLink = managers.get( i ).documentLinkValue();
      
      try {
        
        Document employee = application.getDocument( managersLink );
        String name = "";
        
        // Without a first name only the Name value is used; with one the entry reads "FirstName
        // Name". Managers are listed one per line.
        if (employee.stringValue( "FirstName" ) != null) {
          name = employee.stringValue( "FirstName" ) + " ";
        }
        
        name += employee.stringValue( "Name" ); 
       
        managersString.add( name );
      }
      catch ( com.infodesire.v20.access.AccessException ex ) {
      }
      catch ( DatastoreException ex ) {
        application.handleException( ex );
      }
    }
    
    spreadSheet.set( 5, 4, new Cell( managersString.toString() ) );
    
    if ( project.dateTimeValue( "ProjectBeginDatePlanning" ) != null ) {
      spreadSheet.set( 8, 0, new Cell( project.dateTimeValue( "ProjectBeginDatePlanning" ).getDateString() ) );
    }
    if ( project.dateTimeValue( "ProjectEndDatePlanning" ) != null ) {
      spreadSheet.set( 8, 1, new Cell( project.dateTimeValue( "ProjectEndDatePlanning" ).getDateString() ) );
    }
    spreadSheet.set( 8, 2, new Cell( project.stringValue( "TypeCommision" ) ) );
    // Status shows the caption of the Active value, in bold.
    Cell c = new Cell( application.getCaption( "Value.Active", project.stringValue( "Active" ) ) );
    c.setProperty( "FONT.STYLE", "BOLD" );
    spreadSheet.set( 8, 3, c );
    // Shows the covered month: from monthBegin to the cutoff date.
    spreadSheet.set( 8, 4, new Cell( monthBegin.getDateString() + " - " + end.getDateString() ) );     
    spreadSheet.selectWorksheet( "default_" + page );
    
    // These jobs are the row source. The category of each job is decided below by the job's own
    // project, not by the top project.
    CollectionDocument allJobs = projectUtil.getJobs( true, true );
    
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    boolean topProjectIsFixedPrice = false;
    boolean topProjectIsFixedPriceAndClosed = false;
    
    // The top project counts as "Festpreis" only when it is External and its TypeCommision equals
    // "Festpreis". It counts as closed when, in addition, its Active value starts with "Closed".
    // The closed case changes the layout below: one "Billed" label, an "Invoice" row, and no
    // per-category labels or subtotals.
    if ( project.booleanValue( "External" ) && project.stringValue( "TypeCommision" ) != null && project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
      topProjectIsFixedPrice = true;
      if ( project.stringValue( "Active" ).startsWith( "Closed" ) ) {
        topProjectIsFixedPriceAndClosed = true;
      }
    }
    
    double[] fixedPriceData = new double[ 4 ];
    fixedPriceData[ 0 ] = 0; // Gesamtbuettet
    fixedPriceData[ 1 ] = 0; // Abgerechnet in diesem Monat
    fixedPriceData[ 2 ] = 0; // Gesamte Stunden
    fixedPriceData[ 3 ] = 0; // Stunden in diesem Monat
    // Fills fixedPriceData from the Billed invoices of the project and its subprojects and from
    // tracked hours of "Festpreis" projects. Returns the latest invoice end or invoice date, which
    // is null when no invoice has either.
    DateTime dateOfLastInvoice = getFixedPriceData( project, fixedPriceData, monthBegin, end );
    
    double fixedPriceHourlyPriceTotal = 0;
    double fixedPriceHourlyPriceMonth = 0;
    
    // Average billed hourly price: 12000 billed over 150 tracked hours gives 80. With zero hours
    // it stays 0 instead of dividing; the month figure below works the same way.
    if ( fixedPriceData[ 2 ] != 0 ) {
      fixedPriceHourlyPriceTotal = fixedPriceData[ 0 ] / fixedPriceData[ 2 ];
    }
    
    if ( fixedPriceData[ 3 ] != 0 ) {
      fixedPriceHourlyPriceMonth = fixedPriceData[ 1 ] / fixedPriceData[ 3 ];
    }
    
    // Index 0 sums included offer amounts, index 1 budgets, index 2 estimated hours of productive
    // jobs, over the "Festpreis" projects found by recursing through subprojects.
    double[] fixedPriceOfferData = new double[ 3 ];
    getFixedPriceOfferData( project, fixedPriceOfferData, false );
    
    double fixedPriceHourlyPriceEstimated = 0;
    
    // Offers take precedence over budget. With no offers, a budget of 20000 and 250 estimated
    // hours give 80 per hour; an offer of 24000 would give 96. Zero estimated hours leave the
    // price at 0.
    if ( fixedPriceOfferData[ 2 ] != 0 ) {
      if ( fixedPriceOfferData[ 0 ] > 0 ) {
        fixedPriceHourlyPriceEstimated = fixedPriceOfferData[ 0 ] / fixedPriceOfferData[ 2 ];
      }
      else {
        fixedPriceHourlyPriceEstimated = fixedPriceOfferData[ 1 ] / fixedPriceOfferData[ 2 ];
      }
    }
    
    // Each table maps an occupation to the nested TreeMaps built by addToTable. The ForMonth
    // tables get month hours and drop zero amounts; the others get overall hours and keep
    // zero-hour entries so that estimates still show.
    Hashtable billedOccupations = new Hashtable();
    Hashtable billedOccupationsForMonth = new Hashtable();
    Hashtable completedOccupations = new Hashtable();
    Hashtable incompleteOccupations = new Hashtable();
    Hashtable internalOccupations = new Hashtable();
    Hashtable otherOccupations = new Hashtable();
    Hashtable unproductiveOccupations = new Hashtable();
    
    Hashtable completedOccupationsForMonth = new Hashtable();
    Hashtable incompleteOccupationsForMonth = new Hashtable();
    Hashtable internalOccupationsForMonth = new Hashtable();
    Hashtable otherOccupationsForMonth = new Hashtable();
    Hashtable unproductiveOccupationsForMonth = new Hashtable();
    
    // Maps an occupation to [hours tracked up to the last invoice, internal price, estimated
    // price, estimated hours]. Filled in the "Festpreis" branch and turned into billed rows after
    // the loop, once the billed hourly price over all these hours is known.
    Hashtable hoursForBilledOccupations = new Hashtable();
    
    for ( int i = 0; i < allJobs.getDocumentCount(); i++ ) {
      
      Document job = allJobs.getDocument( i );
      
      DocumentLink occupation = job.documentLinkValue( "Occupation" );
      
      // Evaluated before the job's project is loaded, so it depends only on the occupation, the
      // top project's billed invoices and the shared cache.
      boolean isBilled = isOccupationBilled( occupation, project, occupationAlreadyInInvoice );      
      
      try {
        
        // The external price is read through the recalculation cache; the internal one is the
        // production price. A DatastoreException from either skips this job and goes to
        // handleException.
        double hourlyPriceExternal = new Job( job ).getHourlyPriceExternal( recalculateCache );
        
        double hourlyPriceInternal = new Job( job ).getHourlyPriceProduction();
        
        if ( isProductive( occupation ) ) {
          
          DocumentLink projectLink = job.documentLinkValue( "Project" );
          
          try {
            
            Document jobProject = application.getDocument( projectLink );
            
            // Jobs of projects that are not External go to the internal tables. External ones are
            // split by their project's TypeCommision: null, "Aufwand", "Festpreis", or any other
            // value.
            if ( jobProject.booleanValue( "External" ) ) {
              
              if ( jobProject.stringValue( "TypeCommision" ) == null ) {
                
                double[] currentTime = getCurrentTime( job, monthBegin, end );
                              
                // getBilledTime also writes billed hours directly into billedOccupations and
                // billedOccupationsForMonth; only the remainder goes to the other tables. Example:
                // 30 hours tracked and 20 on billed invoices leave 10 in otherOccupations.
                double[] billedTime = getBilledTime( job, hourlyPriceInternal, hourlyPriceExternal, occupation, billedOccupations, billedOccupationsForMonth, monthBegin, end );
                
                if ( isBilled ) {
                  // Creates a zero entry in the billed table. The job's estimate reaches a table
                  // here only if getBilledTime found billed hours and added it itself.
                  addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, 0, true );
                  addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 0 ] - billedTime[ 0 ], true );
                  addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ] - billedTime[ 1 ], false );
                }
                else {
                  addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[ 0 ] - billedTime[ 0 ], true );
                  addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ] - billedTime[ 1 ], false );
                }
              }
              else if ( jobProject.stringValue( "TypeCommision" ).equals( "Aufwand" ) ) {
                
                // billedTime[0] is the hours on Billed invoices that pass isInvoiceInPeriod;
                // billedTime[1] is those whose invoice overlaps the month.
                double[] billedTime = getBilledTime( job, hourlyPriceInternal, hourlyPriceExternal, occupation, billedOccupations, billedOccupationsForMonth, monthBegin, end );
                
                double[] currentTime = getCurrentTime( job, monthBegin, end );
                
                if ( isBilled ) {
                  
                  addToTable( completedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal , 0, currentTime[ 0 ] - billedTime[ 0 ], true );
                  
                  // The estimate goes into the billed table here only when getBilledTime found no
                  // billed hours. Otherwise getBilledTime has already added it, so it is not
                  // counted twice.
                  if ( billedTime[ 0 ] <= 0 ) {
                    addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
                  }
                }
                else {
                  // For an unbilled occupation the estimate goes into the finished table unless
                  // getBilledTime already put it into the billed table.
                  if ( billedTime[ 0 ] > 0 ) {
                    addToTable( completedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal , 0, currentTime[ 0 ] - billedTime[ 0 ], true );
                  }
                  else {
                    addToTable( completedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal , job.doubleValue( "EstimatedTime" ), currentTime[ 0 ] - billedTime[ 0 ], true );
                  }
                }
                // Adds the month remainder; a zero result is dropped because alsoAddZeroAmount is
                // false.
                addToTable( completedOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal , 0, currentTime[ 1 ] - billedTime[ 1 ], false );
              }
              else if ( jobProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
                
                double[] currentTime = getCurrentTime( job, monthBegin, end );
                
                // When the top project itself is "Festpreis", every such job row uses the
                // estimated hourly price from offers or budget and an actual price of 0. The
                // revenue of these rows is therefore 0; the billed amount appears in the "Partial"
                // or "Invoice" row instead.
                if ( topProjectIsFixedPrice ) {
                  
                  addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0.0, job.doubleValue( "EstimatedTime" ), currentTime[ 0 ], true );
                  addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0.0, 0, currentTime[ 1 ], false );
                }
                else if ( fixedPriceData[ 0 ] > 0 ) {
                  
                  // Sums the hours tracked after dateOfLastInvoice and up to the cutoff. This
                  // branch runs only when billed fixed amounts exist in the period.
                  double timeAfterLastInvoice = getTimeAfter( job, dateOfLastInvoice, end );
                  
                  double timeBilledThisMonth = 0;
                  
                  // If the last invoice ends within the current month, the month's billed figure
                  // is the hours after that invoice. Otherwise all month hours move to
                  // timeBilledThisMonth and the month count is cleared. Example: last invoice on
                  // the 20th, 15 month hours, 10 of them after the 20th: timeBilledThisMonth is 10
                  // and 5 remain after the subtraction below.
                  if ( dateOfLastInvoice.compare( monthBegin ) >= 0 ) {
                    timeBilledThisMonth =  timeAfterLastInvoice;
                  }
                  else {
                    timeBilledThisMonth =  currentTime[ 1 ];
                    currentTime[ 1 ] = 0;
                  }
                  
                  // currentTime[0] now holds the hours up to the last invoice: 40 total with 10
                  // after it leaves 30.
                  currentTime[ 0 ] -= timeAfterLastInvoice;
                  
                  // Positive hours before the last invoice mark the occupation billed for this job
                  // and, through the shared map, for later projects. The hours collect in
                  // hoursForBilledOccupations and are priced after the loop.
                  if ( currentTime[ 0 ] > 0 ) {
                    
                    isBilled = true;
                    occupationAlreadyInInvoice.put( occupation, this );
                    
                    if ( ! hoursForBilledOccupations.containsKey( occupation ) ) {
                      double[] array = new double[ 4 ];
                      array[ 0 ] = currentTime[ 0 ];
                      array[ 1 ] = hourlyPriceInternal;
                      array[ 2 ] = fixedPriceHourlyPriceEstimated;
                      array[ 3 ] = job.doubleValue( "EstimatedTime" );
                      hoursForBilledOccupations.put( occupation, array );
                    }
                    else {
                      double[] array = (double[])hoursForBilledOccupations.get( occupation );
                      array[ 0 ] += currentTime[ 0 ];
                      array[ 3 ] += job.doubleValue( "EstimatedTime" );
                      hoursForBilledOccupations.put( occupation, array );
                    }
                  }
                  
                  // Month hours before the last invoice. In the example, 15 - 10 = 5 hours go to
                  // the monthly billed table at the month's billed price.
                  currentTime[ 1 ] -= timeBilledThisMonth;
                  
                  if ( currentTime[ 1 ] > 0 ) {
                    addToTable( billedOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, currentTime[ 1 ], false );
                  }
                  
                  // For a billed occupation, hours after the last invoice go to the unfinished
                  // tables. The estimate is recorded once in hoursForBilledOccupations even when
                  // no hours fell before the invoice, so the billed row still carries it.
                  if ( isBilled ) {
                    
                    if ( timeAfterLastInvoice > 0 ) {
                      
                      if ( currentTime[ 0 ] <= 0 ) {
                        
                        if ( ! hoursForBilledOccupations.containsKey( occupation ) ) {
                          double[] array = new double[ 4 ];
                          array[ 0 ] = 0;
                          array[ 1 ] = hourlyPriceInternal;
                          array[ 2 ] = fixedPriceHourlyPriceEstimated;
                          array[ 3 ] = job.doubleValue( "EstimatedTime" );
                          hoursForBilledOccupations.put( occupation, array );
                        }
                        else {
                          double[] array = (double[])hoursForBilledOccupations.get( occupation );
                          array[ 3 ] += job.doubleValue( "EstimatedTime" );
                          hoursForBilledOccupations.put( occupation, array );
                        }
                      }
                      
                      addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, timeBilledThisMonth, false );                    
                      addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, timeAfterLastInvoice, true );
                      
                    }
                    
                    if ( timeAfterLastInvoice <= 0 && currentTime[ 0 ] <= 0 ) {
                      
                      if ( ! hoursForBilledOccupations.containsKey( occupation ) ) {
                        double[] array = new double[ 4 ];
                        array[ 0 ] = 0;
                        array[ 1 ] = hourlyPriceInternal;
                        array[ 2 ] = fixedPriceHourlyPriceEstimated;
                        array[ 3 ] = job.doubleValue( "EstimatedTime" );
                        hoursForBilledOccupations.put( occupation, array );
                      }
                      else {
                        double[] array = (double[])hoursForBilledOccupations.get( occupation );
                        array[ 3 ] += job.doubleValue( "EstimatedTime" );
                        hoursForBilledOccupations.put( occupation, array );
                      }
                    }
                  }
                  else {
                    
                    // For an unbilled occupation, hours after the last invoice go to the
                    // unfinished table with the job's estimate and an actual price of 0.
                    if ( timeAfterLastInvoice > 0 ) {
                      addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0, job.doubleValue( "EstimatedTime" ), timeAfterLastInvoice, true );
                      addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, timeBilledThisMonth, false );
                    }
                    
                    // With no hours after the last invoice and none before it, only the estimate
                    // is added to the unfinished table.
                    if ( timeAfterLastInvoice <= 0 && currentTime[ 0 ] <= 0 ) {
                      addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0, job.doubleValue( "EstimatedTime" ), 0, true );
                    }
                    else if ( timeAfterLastInvoice > 0 && currentTime[ 0 ] > 0 ) {
                      addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, 0, -job.doubleValue( "EstimatedTime" ), 0, true );
                    }
                  }
                }
                else if ( isBilled ) {
                  // A billed occupation without billed fixed amounts in the period: the estimate
                  // goes to the billed table at the overall billed price, and the tracked hours go
                  // to the unfinished tables.
                  addToTable( billedOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceTotal, job.doubleValue( "EstimatedTime" ), 0, true );
                  addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceTotal, 0, currentTime[ 0 ], true );
                  addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, currentTime[ 1 ], false );
                }
                else {
                  // An unbilled occupation without billed fixed amounts: estimate and hours both
                  // go to the unfinished tables.
                  addToTable( incompleteOccupations, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceTotal, job.doubleValue( "EstimatedTime" ), currentTime[ 0 ], true );
                  addToTable( incompleteOccupationsForMonth, occupation, hourlyPriceInternal, fixedPriceHourlyPriceEstimated, fixedPriceHourlyPriceMonth, 0, currentTime[ 1 ], false );
                }
              }
              else {
                
                double[] billedTime = getBilledTime( job, hourlyPriceInternal, hourlyPriceExternal, occupation, billedOccupations, billedOccupationsForMonth, monthBegin, end );
                
                double[] currentTime = getCurrentTime( job, monthBegin, end );
                
                if ( isBilled ) {
                  addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
                  addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 0 ] - billedTime[ 0 ], true );
                  addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ] - billedTime[ 1 ], false );
                }
                else {
                  addToTable( otherOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[ 0 ] - billedTime[ 0 ], true );
                  addToTable( otherOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ] - billedTime[ 1 ], false );
                }
              }
            }
            
            else {
              
              // Jobs of projects that are not External put their full tracked hours into the
              // internal tables; no invoice lines are read.
              double[] currentTime = getCurrentTime( job, monthBegin, end );
              
              if ( isBilled ) {
                addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
                addToTable( internalOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 0 ], true );
                addToTable( internalOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ], false );
              }
              else {
                addToTable( internalOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[ 0 ], true );
                addToTable( internalOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ], false );
              }
            }
          }
          
          catch ( Exception ex ) {
            application.handleException( ex );
          }
        }
        else { // unproductive occupation
          
          // Unproductive occupations skip the project lookup, and their hours go to the
          // unproductive tables.
          double[] currentTime = getCurrentTime( job, monthBegin, end );
          
          if ( isBilled ) {
            addToTable( billedOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
            addToTable( unproductiveOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 0 ], true );
            addToTable( unproductiveOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ], false );
          }
          else {
            addToTable( unproductiveOccupations, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), currentTime[ 0 ], true );
            addToTable( unproductiveOccupationsForMonth, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, 0, currentTime[ 1 ], false );
          }
        }
      }
      catch ( DatastoreException ex ) {
        application.handleException( ex );
      }
    }
    
    // Totals the hours before the last invoice over all collected occupations; this is the divisor
    // for the billed hourly price.
    Enumeration billedOcc = hoursForBilledOccupations.keys();
    double totalFixedPriceHours = 0;
    
    while ( billedOcc.hasMoreElements() ) {
      
      DocumentLink occupation = (DocumentLink)billedOcc.nextElement();
      
      double[] array = (double[])hoursForBilledOccupations.get( occupation );
      
      totalFixedPriceHours += array[ 0 ];
    }
    
    // Unless the top project is closed "Festpreis", the overall billed price is recomputed over
    // these hours: 12000 billed over 150 such hours gives 80. For a closed top project the price
    // over all tracked hours is kept, and those hours are shown instead.
    if ( ! topProjectIsFixedPriceAndClosed ) {
      fixedPriceHourlyPriceTotal = 0;
      
      if ( totalFixedPriceHours != 0 ) {
        fixedPriceHourlyPriceTotal = fixedPriceData[ 0 ] / totalFixedPriceHours;
      }
    }
    else {
      totalFixedPriceHours = fixedPriceData[ 2 ];
    }
    
    billedOcc = hoursForBilledOccupations.keys();
    
    while ( billedOcc.hasMoreElements() ) {
      
      DocumentLink occupation = (DocumentLink)billedOcc.nextElement();
      
      double[] array = (double[])hoursForBilledOccupations.get( occupation );
      
      double sumCurrentTime = array[ 0 ];
      
      double hourlyInternal = array[ 1 ];
      
      double fixed = array[ 2 ];
      
      double jobEstimatedTime = array[ 3 ];
      
      double billedPrice = fixedPriceHourlyPriceTotal;
      
      // Each collected occupation becomes one billed entry at the recomputed price, so its row
      // revenue is hours times that price.
      addToTable( billedOccupations, occupation, hourlyInternal, fixed, billedPrice, jobEstimatedTime, sumCurrentTime, true );
    }
    
    // The yearly block starts at row 1 unless a monthly block comes first; in that case it starts
    // two rows below it.
    int yearlyStartRow = 1;
    
    // The monthly block is written when any of the billed, finished, unfinished, internal or other
    // monthly tables has entries. Its tables get no sums array and no subtotal rows, so they do
    // not feed the grand total.
    if ( billedOccupationsForMonth.size() != 0 || completedOccupationsForMonth.size() != 0 || incompleteOccupationsForMonth.size() != 0 || internalOccupationsForMonth.size() != 0 || otherOccupationsForMonth.size() != 0 ) {
      c = new Cell( application.getCaption( "Chart", "Monthly" ) );
      c.setProperty( "FONT.STYLE", "BOLD" );
      setFieldValue( "Category", 1, c );
      // For a closed top project a single "Billed" label replaces the per-category labels, which
      // are suppressed below.
      if ( topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Billed" ) );
      
      if ( billedOccupationsForMonth.size() != 0 ) {
        if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Billed" ) );
        
        addToSheet( billedOccupationsForMonth, null, false );
      }
      if ( completedOccupationsForMonth.size() != 0 ) {
        if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Finished" ) );
        
        addToSheet( completedOccupationsForMonth, null, false );
      }
      if ( incompleteOccupationsForMonth.size() != 0 ) {
        if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Unfinished" ) );
        
        addToSheet( incompleteOccupationsForMonth, null, false );
      }
      if ( internalOccupationsForMonth.size() != 0 ) {
        if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Internal" ) );
        
        addToSheet( internalOccupationsForMonth, null, false );
      }
      if ( otherOccupationsForMonth.size() != 0 ) {
        if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Other" ) );
        
        addToSheet( otherOccupationsForMonth, null, false );
      }
      
      yearlyStartRow = spreadSheet.getMaxY() + 2;
    }
    
    c = new Cell( application.getCaption( "Chart", "Yearly" ) );
    c.setProperty( "FONT.STYLE", "BOLD" );
    setFieldValue( "Category", yearlyStartRow, c );
    
    // Grand totals over the overall tables, filled by addToSheet and by the fixed-price rows, in
    // the order of the trailing comment.
    double[] sums = new double[ 6 ];  // actualTime, estimatedTime, actualRevenue, actualExpense, estimatedRevenue, estimatedExpense
    
    // A closed top project gets a single "Billed" label, directly followed by the "Invoice" row.
    if ( topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 1, application.getCaption( "Chart", "Billed" ) );
    
    // topProjectIsFixedPrice is always true when the closed flag is. The "Invoice" row shows the
    // billed amount as revenue with its negative as divergence, and the fixed-price hours and
    // price in the actual columns. Every other value is 0.
    if ( topProjectIsFixedPriceAndClosed && topProjectIsFixedPrice ) {
      int row = spreadSheet.getMaxY() + 1;
      setFieldValue( "Category", row, application.getCaption( "Chart", "Invoice" ) );
      setFieldValue( "ActualRevenue", row, fixedPriceData[ 0 ] );
      setFieldValue( "DivergenceRevenue", row, -1.0 * fixedPriceData[ 0 ] );
      sums[ 2 ] += fixedPriceData[ 0 ];
      setFieldValue( "ActualExpense", row, 0.0 );
      setFieldValue( "Actual Time", row, totalFixedPriceHours );
      setFieldValue( "ActualHourlyPriceExternal", row, fixedPriceHourlyPriceTotal );
      setFieldValue( "ActualHourlyPriceInternal", row, 0.0 );
      setFieldValue( "EstimatedRevenue", row, 0.0 );
      setFieldValue( "EstimatedExpense", row, 0.0 );
      setFieldValue( "Estimated Time", row, 0.0 );
      setFieldValue( "EstimatedHourlyPriceExternal", row, 0.0 );
      setFieldValue( "EstimatedHourlyPriceInternal", row, 0.0 );
      setFieldValue( "DivergenceExpense", row, 0.0 );
      setFieldValue( "DivergenceTime", row, 0.0 );
    }    
    
    // Subtotal rows appear only when the top project is not closed "Festpreis".
    boolean showIndividualSums = ! topProjectIsFixedPriceAndClosed;
    
    // The billed section is written when the billed table has entries or when a "Festpreis" top
    // project has billed amounts.
    if ( billedOccupations.size() != 0 || ( topProjectIsFixedPrice && fixedPriceData[ 0 ] > 0 ) ) {
      
      if ( ! topProjectIsFixedPriceAndClosed ) {
        setFieldValue( "Category", spreadSheet.getMaxY() + 1, application.getCaption( "Chart", "Billed" ) );
        
        if ( topProjectIsFixedPrice ) {
          // The "Partial" row has the same layout as the "Invoice" row and adds the billed amount
          // to the grand revenue total.
          int row = spreadSheet.getMaxY() + 1;
          setFieldValue( "Category", row, application.getCaption( "Chart", "Partial" ) );
          setFieldValue( "ActualRevenue", row, fixedPriceData[ 0 ] );
          setFieldValue( "DivergenceRevenue", row, -1.0 * fixedPriceData[ 0 ] );
          sums[ 2 ] += fixedPriceData[ 0 ];
          setFieldValue( "ActualExpense", row, 0.0 );
          setFieldValue( "Actual Time", row, totalFixedPriceHours );
          setFieldValue( "ActualHourlyPriceExternal", row, fixedPriceHourlyPriceTotal );
          setFieldValue( "ActualHourlyPriceInternal", row, 0.0 );
          setFieldValue( "EstimatedRevenue", row, 0.0 );
          setFieldValue( "EstimatedExpense", row, 0.0 );
          setFieldValue( "Estimated Time", row, 0.0 );
          setFieldValue( "EstimatedHourlyPriceExternal", row, 0.0 );
          setFieldValue( "EstimatedHourlyPriceInternal", row, 0.0 );
          setFieldValue( "DivergenceExpense", row, 0.0 );
          setFieldValue( "DivergenceTime", row, 0.0 );
        }
      }
      
      addToSheet( billedOccupations, sums, showIndividualSums );
      
      // The billed subtotal is the last row after addToSheet. Its revenue is raised and its
      // divergence lowered by fixedPriceData[0], so it includes the invoiced fixed amount: a
      // subtotal revenue of 2000 with 12000 billed becomes 14000.
      if ( showIndividualSums ) {
        c = spreadSheet.get( getColumn( "ActualRevenue" ).index, spreadSheet.getMaxY() );
        if ( c != null ) setFieldValue( "ActualRevenue", spreadSheet.getMaxY(), fixedPriceData[ 0 ] + c.getNumber() );
        
        c = spreadSheet.get( getColumn( "DivergenceRevenue" ).index, spreadSheet.getMaxY() );
        if ( c != null ) setFieldValue( "DivergenceRevenue", spreadSheet.getMaxY(), c.getNumber() - fixedPriceData[ 0 ] );
      }
    }
    
    // Each remaining category gets a label two rows below the current last row, then its rows,
    // with a subtotal when showIndividualSums is true.
    if ( completedOccupations.size() != 0 ) {
      if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Finished" ) );
      
      addToSheet( completedOccupations, sums, showIndividualSums );
    }
    if ( incompleteOccupations.size() != 0 ) {
      if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Unfinished" ) );
      
      addToSheet( incompleteOccupations, sums, showIndividualSums );
    }
    if ( internalOccupations.size() != 0 ) {
      if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Internal" ) );
      
      addToSheet( internalOccupations, sums, showIndividualSums );
    }
    if ( otherOccupations.size() != 0 ) {
      if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Other" ) );
      
      addToSheet( otherOccupations, sums, showIndividualSums );
    }
    if ( unproductiveOccupations.size() != 0 ) {
      if ( ! topProjectIsFixedPriceAndClosed ) setFieldValue( "Category", spreadSheet.getMaxY() + 2, application.getCaption( "Chart", "Unproductive" ) );
      
      addToSheet( unproductiveOccupations, sums, showIndividualSums );
    }
    
    // The total row sits two rows below the last row, or one row below when there are no subtotal
    // rows.
    int row = spreadSheet.getMaxY() + 2;
    
    if ( ! showIndividualSums ) row--;
    setFieldValue( "Category", row, application.getCaption( "Chart", "Total" ) );
    
    double actualTime = sums[ 0 ];
    double estimatedTime = sums[ 1 ];
    
    // Divergences are estimate minus actual, so a positive value means less was used than planned.
    double divergenceTime = estimatedTime - actualTime;
    
    double actualRevenue = sums[ 2 ];
    double actualExpense = sums[ 3 ];
    double estimatedRevenue = sums[ 4 ];
    double estimatedExpense = sums[ 5 ];
    
    double divergenceRevenue = estimatedRevenue - actualRevenue;
    double divergenceExpense = estimatedExpense - actualExpense;
    
    setFieldValue( "Actual Time", row, actualTime );
    setFieldValue( "ActualRevenue", row, actualRevenue );
    setFieldValue( "ActualExpense", row, actualExpense );
    setFieldValue( "Estimated Time", row, estimatedTime );
    setFieldValue( "EstimatedRevenue", row, estimatedRevenue );
    setFieldValue( "EstimatedExpense", row, estimatedExpense );
    setFieldValue( "DivergenceTime", row, divergenceTime );
    setFieldValue( "DivergenceRevenue", row, divergenceRevenue );
    setFieldValue( "DivergenceExpense", row, divergenceExpense );
    
    // Switches to the footer sheet; the labels below sit in row 0 and the figures in row 2.
    spreadSheet.selectWorksheet( "footer_" + page );
    
    // The percentages use the format of the Job template's "State" field.
    ValueFormat percentageFormat = new TemplateBasedValueFormat( application.getTemplate( "Job" ), "State" );
    
    spreadSheet.set( 0, 0, new Cell( application.getCaption( "Chart", "Completion" ) ) );
    spreadSheet.set( 0, 1, new Cell( application.getCaption( "Chart", "Marge Plan [%]" ) ) );
    spreadSheet.set( 0, 2, new Cell( application.getCaption( "Chart", "Marge Ist [%]" ) ) );
    spreadSheet.set( 0, 3, new Cell( application.getCaption( "Chart", "Marge Differenz [%]" ) ) );
    spreadSheet.set( 1, 1, new Cell( "&nbsp;&nbsp;" ) );
    // Completion is actual over estimated hours, and each margin is expense as a share of revenue.
    // Example: estimated expense 5000 of revenue 8000 gives 62.5, actual 6000 of 8000 gives 75,
    // and the difference is -12.5.
    spreadSheet.set( 2, 0, new Cell( actualTime * 100 / estimatedTime ) );
    spreadSheet.get( 2, 0 ).setFormat( percentageFormat );
    spreadSheet.set( 2, 1, new Cell( estimatedExpense * 100 / estimatedRevenue ) );
    spreadSheet.get( 2, 1 ).setFormat( percentageFormat );
    spreadSheet.set( 2, 2, new Cell( actualExpense * 100 / actualRevenue ) );
    spreadSheet.get( 2, 2 ).setFormat( percentageFormat );
    spreadSheet.set( 2, 3, new Cell( estimatedExpense * 100 / estimatedRevenue - actualExpense * 100 / actualRevenue ) );
    spreadSheet.get( 2, 3 ).setFormat( percentageFormat );
    
    
    // The rest of the footer is fixed text for a written assessment and two signatures.
    spreadSheet.set( 4, 0, new Cell( "Beurteilung, ggf. Begr\u00fcndung bei Planabweichung" ) );
    spreadSheet.get( 4, 0 ).setProperty( "COLSPAN", "4" );
    
    spreadSheet.set( 4, 2, new Cell( "Liegt im Plan" ) );
    spreadSheet.set( 5, 2, new Cell( "[_]" ) );
    spreadSheet.set( 4, 3, new Cell( "Liegt nicht im Plan" ) );
    spreadSheet.set( 5, 3, new Cell( "[_]" ) );
    spreadSheet.set( 6, 2, new Cell( "Begr\u00fcndung:" ) );
    spreadSheet.set( 7, 2, new Cell( "______________________________________________" ) );
    
    spreadSheet.set( 4, 4, new Cell( "_________________" ) );
    spreadSheet.set( 4, 5, new Cell( "Unterschrift (TV)" ) );
    spreadSheet.set( 7, 4, new Cell( "____________________________" ) );
    spreadSheet.set( 7, 5, new Cell( "Unterschrift (Projektleiter)" ) );
    spreadSheet.set( 7, 3, new Cell( "______________________________________________" ) );
    
  }
  
  
  
  /**
   * Returns true when the occupation is already in the cache. Otherwise loads the Billed invoice
   * headers of the project and follows each line to its Source. A Job Source with the same
   * occupation marks it billed. Only positive results are cached, so each later job with an
   * unbilled occupation runs the query again.
   */
  private boolean isOccupationBilled ( DocumentLink occupation, Document project, Hashtable occupationAlreadyInInvoice ) {
    
    boolean isBilled = false;
    if ( occupationAlreadyInInvoice.containsKey( occupation ) ) {
      isBilled = true;
    }
    else {
      
      Query q = new Query();
      q.setDocumentType( "InvoiceHeader" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) ) );
      q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
      CollectionDocument billed = application.performQuery( q );          
      
      for ( int j = 0; j < billed.getDocumentCount(); j++ ) {
        
        Document invoiceHeader = billed.getDocument( j );

        Collection invoiceLines = invoiceHeader.collectionValue( "InvoiceLines" );

        for ( int i= 0; i < invoiceLines.size(); i++ ) {

          Value lineKey = new Value( invoiceLines.get( i ).documentLinkValue() );
          
          DocumentLink link = lineKey.documentLinkValue();
          Document invoiceLineDoc = null;
          try {
            invoiceLineDoc = application.getDocument( link );
          }
          catch ( DatastoreException ex ) {
            application.handleException( ex );
          }
          catch ( com.infodesire.v20.access.AccessException ex ) {
            application.handleException( ex );
          }
          // Lines that failed to load or have no Source are skipped.
          if ( ( invoiceLineDoc != null ) && ( !invoiceLineDoc.getValue( "Source" ).isNull() ) ) {
            
            Document sourceDoc = null;
            try {
              // A Source that no longer exists is ignored. Other load errors go to handleException
              // and leave sourceDoc null.
              sourceDoc = application.getDocument( invoiceLineDoc.getValue( "Source" ).documentLinkValue() );
            }
            catch ( com.infodesire.v20.datastore.DataNotFoundException ex ) {}
            catch ( DatastoreException ex ) {
              application.handleException( ex );
            }
            catch ( com.infodesire.v20.access.AccessException ex ) {
              application.handleException( ex );
            }
            if ( ( sourceDoc != null ) && ( sourceDoc.getType().equals( "Job" ) ) ) {
              if ( ( !sourceDoc.getValue( "Occupation" ).isNull() ) && sourceDoc.getValue( "Occupation" ).compareTo( (byte) 0, new Value( occupation ) ) ) {
                occupationAlreadyInInvoice.put( occupation, this );
                isBilled= true;
              }
            }
          }
        }
      }
    }
    
    return isBilled;
  }
  
  
  
  /**
   * Reads the job's lines on Billed invoices and returns [hours in period, hours in month]. Each
   * line is added at its own price, AmountExternal divided by Hours: 1200 for 15 hours gives 80,
   * and zero hours give price 0. A line whose invoice overlaps the month goes into monthlyData,
   * and one passing isInvoiceInPeriod into allData; a line can land in both.
   */
  private double[] getBilledTime ( Document job, double hourlyPriceInternal, double hourlyPriceExternal, DocumentLink occupation, Hashtable allData, Hashtable monthlyData, DateTime monthBegin, DateTime end ) throws DatastoreException {
    
    Query q = new Query();
    q.setDocumentType( "InvoiceLine" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    q.add( Query.exp( "Source", "=", new Value( new DocumentLink( job ) ) ) );
    // The "->" expression links the line's Invoice to InvoiceHeader, so the next condition can be
    // written on the header's status.
    q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
    q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( "Billed" ) ) );
    CollectionDocument billed = application.performQuery( q );
    double billedTime = 0;
    double billedTimeInMonth = 0;
    
    for ( int j = 0; j < billed.getDocumentCount(); j++ ) {
      
      Document position = billed.getDocument( j );
      
      // Access control is switched off on the link before loading; an AccessException still leaves
      // invoiceHeader null.
      DocumentLink invoiceHeaderLink = position.documentLinkValue( "Invoice" );
      invoiceHeaderLink.setAccessControl( false );
      Document invoiceHeader = null;
      try {
        invoiceHeader = application.getDocument( invoiceHeaderLink );
      }
      catch ( com.infodesire.v20.access.AccessException ex ) {
      }
      
      double time = position.doubleValue( "Hours" );
      
      double hourlyPrice = 0;
      
      if ( time != 0 ) {
        hourlyPrice = position.doubleValue( "AmountExternal" ) / time;
      }
      
      if ( isInvoiceInMonth( invoiceHeader, monthBegin, end ) ) {
        addToTable( monthlyData, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPrice, 0, time, false );
        billedTimeInMonth += time;
      }
      
      if ( isInvoiceInPeriod( invoiceHeader, monthBegin, end ) ) {
        addToTable( allData, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPrice, 0, time, true );
        billedTime += time;
      }
    }
    
    // Once any billed hour exists, the job's estimate is added to allData as a zero-hour entry at
    // the job's external price. calculate relies on this and does not add that estimate again.
    if ( billedTime != 0 ) {
      addToTable( allData, occupation, hourlyPriceInternal, hourlyPriceExternal, hourlyPriceExternal, job.doubleValue( "EstimatedTime" ), 0, true );
    }
    double[] times = new double[ 2 ];
    times[ 0 ] = billedTime;
    times[ 1 ] = billedTimeInMonth;
    return times;
  }
  
  
  
  /**
   * From every Billed invoice of the project and of each subproject, addFixedPriceData accumulates
   * amounts into indexes 0 and 1. For every External "Festpreis" project among them,
   * addFixedPriceTime adds tracked hours into indexes 2 and 3. Returns the latest DateEnd among
   * those invoices, using InvoiceDate where DateEnd is missing.
   */
  private DateTime getFixedPriceData ( Document project, double[] fixedPriceData, DateTime monthBegin, DateTime end ) {
    
    DateTime dateOfLastInvoice = null;
    
    Project projectUtil = new Project( project );
    
    CollectionDocument subProjects = projectUtil.getSubprojects( true, true );
    
    Query q = new Query();
    q.setDocumentType( "InvoiceHeader" );
    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    Query query = q;
    q.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
    Query query1 = q;
    q.add( Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ) );
    CollectionDocument allInvoicesForProject = application.performQuery( q );
    
    for ( int i = 0; i < allInvoicesForProject.getDocumentCount(); i++ ) {
      
      Document invoice = allInvoicesForProject.getDocument( i );
      
      addFixedPriceData( invoice, fixedPriceData, monthBegin, end );
      
      DateTime invoiceEnd = invoice.dateTimeValue( "DateEnd" );
      if ( invoiceEnd == null ) invoiceEnd = invoice.dateTimeValue( "InvoiceDate" );
      
      // Keeps the later of the running value and this invoice's date; invoices with neither date
      // are ignored here.
      if ( invoiceEnd != null ) {
        if ( dateOfLastInvoice == null ) {
          dateOfLastInvoice = invoiceEnd;
        }
        else if ( dateOfLastInvoice.compare( invoiceEnd ) < 0 ) {
          dateOfLastInvoice = invoiceEnd;
        }
      }
    }
    
    // Subprojects are handled one at a time with their own invoice query, without recursion.
    for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
      
      Document subProject = subProjects.getDocument( i );
      
      q = new Query();
      q.setDocumentType( "InvoiceHeader" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      Query query2 = q;
      q.add( Query.exp( "Project", "=", new Value( new DocumentLink( subProject ) ) ) );
      Query query3 = q;
      q.add( Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ) );
      allInvoicesForProject = application.performQuery( q );
      
      for ( int j = 0; j < allInvoicesForProject.getDocumentCount(); j++ ) {
        
        Document invoice = allInvoicesForProject.getDocument( j );
        
        addFixedPriceData( invoice, fixedPriceData, monthBegin, end );
        
        DateTime invoiceEnd = invoice.dateTimeValue( "DateEnd" );
        if ( invoiceEnd == null ) invoiceEnd = invoice.dateTimeValue( "InvoiceDate" );
        
        if ( invoiceEnd != null ) {
          if ( dateOfLastInvoice == null ) {
            dateOfLastInvoice = invoiceEnd;
          }
          else if ( dateOfLastInvoice.compare( invoiceEnd ) < 0 ) {
            dateOfLastInvoice = invoiceEnd;
          }
        }
      }
      
      // Hours count only for External projects whose TypeCommision is "Festpreis".
      if ( subProject.booleanValue( "External" ) && subProject.stringValue( "TypeCommision" ) != null && subProject.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
        addFixedPriceTime( subProject, fixedPriceData, monthBegin, end );
      }
    }
    
    if ( project.booleanValue( "External" ) && project.stringValue( "TypeCommision" ) != null && project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
      addFixedPriceTime( project, fixedPriceData, monthBegin, end );
    }
    
    return dateOfLastInvoice;
  }
  
  
  
  /**
   * Adds the hours of the project's productive jobs: those up to the cutoff into index 2 and those
   * in the month into index 3.
   */
  private void addFixedPriceTime ( Document project, double[] fixedPriceData, DateTime monthBegin, DateTime end ) {
    
    Project projectUtil = new Project( project );
    
    CollectionDocument jobs = projectUtil.getJobs( false, true );
    
    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      
      Document job = jobs.getDocument( i );
      
      if ( isProductive( job.documentLinkValue( "Occupation" ) ) ) {
        
        double[] currentTime = getCurrentTime( job, monthBegin, end );
        
        fixedPriceData[ 2 ] += currentTime[ 0 ];
        fixedPriceData[ 3 ] += currentTime[ 1 ];
      }
    }
  }
  
  
  /**
   * Sums AmountExternal over invoice lines that have no Source or have a Project as Source. Adds
   * the sum to index 1 if the invoice overlaps the month and to index 0 if it passes
   * isInvoiceInPeriod. An AccessException skips a line; a DatastoreException goes to handle.
   */
  private void addFixedPriceData ( Document invoiceHeader, double[] fixedPriceData, DateTime monthBegin, DateTime end ) {
    
    double fixedPriceAmount = 0;
    
    Collection positions = invoiceHeader.collectionValue( "InvoiceLines" );
    
    for ( int i = 0; i < positions.size(); i++ ) {
      
      DocumentLink positionLink = positions.get( i ).documentLinkValue();
      
      try {
        
        Document position = application.getDocument( positionLink );
        
        if ( position.documentLinkValue( "Source" ) == null || position.documentLinkValue( "Source" ).getType().equals( "Project" ) ) {
          
          fixedPriceAmount += position.doubleValue( "AmountExternal" );
        }
      }
      catch ( com.infodesire.v20.access.AccessException ex ) {
      }
      catch ( DatastoreException ex ) {
        application.handle( ex );
      }
    }
    
    if ( isInvoiceInMonth( invoiceHeader, monthBegin, end ) ) {
      fixedPriceData[ 1 ] += fixedPriceAmount;
    }
    
    if ( isInvoiceInPeriod( invoiceHeader, monthBegin, end ) ) {
      fixedPriceData[ 0 ] += fixedPriceAmount;
    }
  }
  
  
  /**
   * True when the invoice period overlaps monthBegin to the cutoff; a missing DateBegin or DateEnd
   * leaves that side open. With neither date, InvoiceDate must fall inside the range. Example:
   * month from the 1st to the 17th, invoice from the 25th of last month to the 5th gives true; one
   * ending on the 30th of last month gives false.
   */
  private boolean isInvoiceInMonth ( Document invoiceHeader, DateTime monthBegin, DateTime end ) {

    if ( invoiceHeader.dateTimeValue( "DateBegin" ) == null ) {

      if ( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) {
        DateTime invoiceDate =  invoiceHeader.dateTimeValue( "InvoiceDate" );
        if ( end.compare( invoiceDate ) >= 0 && monthBegin.compare( invoiceDate ) <= 0 ) {
        return true;
        }
      }
      else {
        DateTime invoiceEnd = invoiceHeader.dateTimeValue( "DateEnd" );
        if ( monthBegin.compare( invoiceEnd ) <= 0 ) {
          return true;
        }
      }
    }
    else {
      DateTime invoiceBegin = invoiceHeader.dateTimeValue( "DateBegin" );
      if ( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) {
        if ( end.compare( invoiceBegin ) >= 0 ) {
          return true;
        }
      }
      else {
        if ( end.compare( invoiceBegin ) >= 0 ) {
          DateTime invoiceEnd = invoiceHeader.dateTimeValue( "DateEnd" );
          if ( monthBegin.compare( invoiceEnd ) <= 0 ) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  
  
  /**
   * True when the invoice starts on or before the cutoff. Without DateBegin, any DateEnd makes it
   * true; otherwise InvoiceDate must not be after the cutoff. monthBegin is not read.
   */
  private boolean isInvoiceInPeriod ( Document invoiceHeader, DateTime monthBegin, DateTime end ) {
    
    if ( invoiceHeader.dateTimeValue( "DateBegin" ) == null ) {
      
      if ( invoiceHeader.dateTimeValue( "DateEnd" ) != null ) {
        return true;
      }
      else {
        DateTime invoiceDate =  invoiceHeader.dateTimeValue( "InvoiceDate" );
        if ( end.compare( invoiceDate ) >= 0 ) {
          return true;
        }        
      }
    }
    else {
      DateTime invoiceBegin = invoiceHeader.dateTimeValue( "DateBegin" );
      if ( invoiceHeader.dateTimeValue( "DateEnd" ) == null ) {
        if ( end.compare( invoiceBegin ) >= 0 ) {
          return true;
        }
      }
      else {
        if ( end.compare( invoiceBegin ) >= 0 ) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  
  
  /**
   * Returns [hours tracked on the job up to the cutoff, the part of them dated on or after
   * monthBegin]. One query loads the trackings, matched through the job's "Job" value, and the
   * month is filtered in memory. Example: 4 hours last month and 6 this month give [10, 6].
   */
  private double[] getCurrentTime ( Document job, DateTime monthBegin, DateTime end ) {
    
    Query ttQuery = new Query();
    ttQuery.setDocumentType( "TimeTracking" );
    ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
    ttQuery.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
    
    CollectionDocument timeTrackings = application.performQuery( ttQuery );
    
    Query monthQuery = new Query();
    monthQuery.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );
    CollectionDocument ttForMonth = timeTrackings.filterDocuments( monthQuery );
    
    double totalTime = 0;
    double timeInMonth = 0;
    
    for ( int j = 0; j < ttForMonth.getDocumentCount(); j++ ) {
      
      timeInMonth += ttForMonth.getDocument( j ).doubleValue( "Time" );
    }
    
    for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
      
      totalTime += timeTrackings.getDocument( j ).doubleValue( "Time" );
    }
    
    double[] times = new double[ 2 ];
    times[ 0 ] = totalTime;
    times[ 1 ] = timeInMonth;
    return times;
  }
  
  
  
  /**
   * Same as getCurrentTime, but sums each tracking's assessable time from TimeTracking instead of
   * its Time value.
   */
  private double[] getAssessableTime ( Document job, DateTime monthBegin, DateTime end ) {
    
    Query ttQuery = new Query();
    ttQuery.setDocumentType( "TimeTracking" );
    ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
    ttQuery.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
    
    CollectionDocument timeTrackings = application.performQuery( ttQuery );
    
    Query monthQuery = new Query();
    monthQuery.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );
    CollectionDocument ttForMonth = timeTrackings.filterDocuments( monthQuery );
    
    double totalTime = 0;
    double timeInMonth = 0;
    
    for ( int j = 0; j < ttForMonth.getDocumentCount(); j++ ) {
      
      timeInMonth += new TimeTracking( ttForMonth.getDocument( j ) ).getAssessableTime();
    }
    
    for ( int j = 0; j < timeTrackings.getDocumentCount(); j++ ) {
      
      totalTime += new TimeTracking( timeTrackings.getDocument( j ) ).getAssessableTime();
    }
    
    double[] times = new double[ 2 ];
    times[ 0 ] = totalTime;
    times[ 1 ] = timeInMonth;
    return times;
  }
  
  
  
  /**
   * Adds hours to data along occupation, internal price, estimated external price and actual
   * external price, ending in [estimated hours, actual hours]. Equal price triples merge. Example:
   * (50, 90, 90, estimate 10, 4 hours) and then (50, 90, 90, 0, 3) give [10, 7]; an actual price
   * of 80 instead would make a second leaf. Double keys keep the prices sorted ascending.
   */
  private void addToTable ( Hashtable data, DocumentLink occupation, double internal, double externalEstimated, double external, double estimated, double amount, boolean alsoAddZeroAmount ) {
    
    // Monthly calls pass false so zero hours create no empty rows; overall calls pass true so
    // estimate-only entries still appear.
    if ( ( ! alsoAddZeroAmount ) && ( amount == 0 ) ) return;
    
    TreeMap occupationMap = (TreeMap) data.get( occupation );
    
    if ( occupationMap == null ) {
      occupationMap = new TreeMap();
      data.put( occupation, occupationMap );
    }
    
    TreeMap internalMap = (TreeMap) occupationMap.get( new Double( internal ) );
    
    if ( internalMap == null ) {
      internalMap = new TreeMap();
      occupationMap.put( new Double( internal ), internalMap );
    }
    
    TreeMap externalEstimatedMap = (TreeMap) internalMap.get( new Double( externalEstimated ) );
    
    if ( externalEstimatedMap == null ) {
      externalEstimatedMap = new TreeMap();
      internalMap.put( new Double( externalEstimated ), externalEstimatedMap );
    }
    
    double[] amounts = (double[]) externalEstimatedMap.get( new Double( external ) );
    
    if ( amounts == null ) {
      amounts = new double[ 2 ];
      amounts[ 0 ] = estimated;
      amounts[ 1 ] = amount;
      externalEstimatedMap.put( new Double( external ), amounts );
    }
    else {
      amounts[ 0 ] += estimated;
      amounts[ 1 ] += amount;
    }
  }
  
  
  
  /**
   * Writes one row per leaf from addToTable, starting below the current last row, with occupations
   * in descriptive sort order and prices ascending. Revenue is hours times external price, and
   * expense is hours times internal price. Example: leaf [10, 7] at prices 50/90/90 gives actual
   * revenue 630 and expense 350, estimated revenue 900 and expense 500, and time divergence 3.
   */
  private void addToSheet ( Hashtable data, double[] sums, boolean showSums ) {
    
    int row = spreadSheet.getMaxY() + 1;
    
    Enumeration occupations = data.keys();
    
    Collection sortedOccupations = new Collection();
    
    while ( occupations.hasMoreElements() ) {
      sortedOccupations.add( new Value( (DocumentLink)occupations.nextElement() ) );
    }
    
    // Hashtable keys come back in no defined order, so they are sorted before any row is written.
    sortedOccupations.sort( application.getDescriptiveSorting() );
    
    double[] localSums = new double[ 6 ]; // ActualTime, EstimatedTime, ActualRevenue, ActualExpense, EstimatedRevenue, EstimatedExpense
    
    
    for ( int i = 0; i < sortedOccupations.size(); i++ ) {
      
      DocumentLink occupation = sortedOccupations.get( i ).documentLinkValue();
      
      TreeMap internalMap = (TreeMap) data.get( occupation );
      
      Iterator internalIterator = internalMap.keySet().iterator();
      
      while ( internalIterator.hasNext() ) {
        
        Double internal = (Double) internalIterator.next();
        
        TreeMap externalMap = (TreeMap) internalMap.get( internal );
        
        Iterator externalIterator = externalMap.keySet().iterator();
        
        while ( externalIterator.hasNext() ) {
          
          Double externalEstimated = (Double) externalIterator.next();
          
          TreeMap externalEstimatedMap = (TreeMap) externalMap.get( externalEstimated );
          
          Iterator externalEstimatedIterator = externalEstimatedMap.keySet().iterator();
          
          while ( externalEstimatedIterator.hasNext() ) {
            
            Double external = (Double) externalEstimatedIterator.next();
            
            double[] times = (double[]) externalEstimatedMap.get( external );
            
            // The occupation caption is repeated on each of its rows.
            setFieldValue( "Category", row, application.getCaption( occupation, false ) );
            
            double actualTime = times[ 1 ];
            double estimatedTime = times[ 0 ];
            
            double divergenceTime = estimatedTime - actualTime;
            
            double internalPrice = internal.doubleValue();
            double externalPrice = external.doubleValue();
            double externalEstimatedPrice = externalEstimated.doubleValue();
            
            double actualRevenue = actualTime * externalPrice;
            double actualExpense = actualTime * internalPrice;
            double estimatedRevenue = estimatedTime * externalEstimatedPrice;
            double estimatedExpense = estimatedTime * internalPrice;
            
            double divergenceRevenue = estimatedRevenue - actualRevenue;
            double divergenceExpense = estimatedExpense - actualExpense;
            
            setFieldValue( "Actual Time", row, actualTime );
            setFieldValue( "ActualHourlyPriceExternal", row, externalPrice );
            setFieldValue( "ActualRevenue", row, actualRevenue );
            setFieldValue( "ActualHourlyPriceInternal", row, internalPrice );
            setFieldValue( "ActualExpense", row, actualExpense );
            setFieldValue( "Estimated Time", row, estimatedTime );
            setFieldValue( "EstimatedHourlyPriceExternal", row, externalEstimatedPrice );
            setFieldValue( "EstimatedRevenue", row, estimatedRevenue );
            setFieldValue( "EstimatedHourlyPriceInternal", row, internalPrice );
            setFieldValue( "EstimatedExpense", row, estimatedExpense );
            setFieldValue( "DivergenceTime", row, divergenceTime );
            setFieldValue( "DivergenceRevenue", row, divergenceRevenue );
            setFieldValue( "DivergenceExpense", row, divergenceExpense );
            
            localSums[ 0 ] += actualTime;
            localSums[ 1 ] += estimatedTime;
            localSums[ 2 ] += actualRevenue;
            localSums[ 3 ] += actualExpense;
            localSums[ 4 ] += estimatedRevenue;
            localSums[ 5 ] += estimatedExpense;
            
            row++;
          }
        }
      }
    }
    
    
    // The subtotal goes on the row right after the last data row.
    if ( showSums ) {
      setFieldValue( "Category", row, application.getCaption( "Chart", "Total" ) );
      
      
      
      double actualTime = localSums[ 0 ];
      double estimatedTime = localSums[ 1 ];
      
      double divergenceTime = estimatedTime - actualTime;
      
      double actualRevenue = localSums[ 2 ];
      double actualExpense = localSums[ 3 ];
      double estimatedRevenue = localSums[ 4 ];
      double estimatedExpense = localSums[ 5 ];
      
      double divergenceRevenue = estimatedRevenue - actualRevenue;
      double divergenceExpense = estimatedExpense - actualExpense;
      
      setFieldValue( "Actual Time", row, actualTime );
      setFieldValue( "ActualRevenue", row, actualRevenue );
      setFieldValue( "ActualExpense", row, actualExpense );
      setFieldValue( "Estimated Time", row, estimatedTime );
      setFieldValue( "EstimatedRevenue", row, estimatedRevenue );
      setFieldValue( "EstimatedExpense", row, estimatedExpense );
      setFieldValue( "DivergenceTime", row, divergenceTime );
      setFieldValue( "DivergenceRevenue", row, divergenceRevenue );
      setFieldValue( "DivergenceExpense", row, divergenceExpense );
    }
    
    // A null sums array, as passed by the monthly block, leaves the grand totals untouched.
    if ( sums != null ) {
      sums[ 0 ] += localSums[ 0 ];
      sums[ 1 ] += localSums[ 1 ];
      sums[ 2 ] += localSums[ 2 ];
      sums[ 3 ] += localSums[ 3 ];
      
      sums[ 4 ] += localSums[ 4 ];
      sums[ 5 ] += localSums[ 5 ];
    }
    
  }
  
  
  
  /**
   * Productive unless the field lists the occupation; a null field makes every occupation
   * productive.
   */
  private boolean isProductive ( DocumentLink occupation ) {
    
    if ( unproductiveOccupations != null && unproductiveOccupations.contains( new Value( occupation ) ) ) {
      
      return false;
    }
    
    return true;
  }
  
  
  
  /**
   * Recurses through getSubprojects(false, true). haveFixedPriceForStructure is passed down: once
   * a "Festpreis" project is met on the path, budgets of "Festpreis" descendants are skipped,
   * while their offers and estimated hours still count. Example: a "Festpreis" parent with budget
   * 20000 and a "Festpreis" child with 5000 give index 1 = 20000.
   */
  private void getFixedPriceOfferData ( Document project, double[] fixedPriceOfferData, boolean haveFixedPriceForStructure ) {
    
    boolean fixedPrice = haveFixedPriceForStructure;
    
    if ( project.booleanValue( "External" ) && project.stringValue( "TypeCommision" ) != null && project.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) {
      
      Query q = new Query();
      q.setDocumentType( "OfferHeader" );
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      q.add( Query.exp( "Project", "=", new Value( new DocumentLink( project ) ) ) );
      // Counts only offers with status "Offer Included".
      q.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ) );
      CollectionDocument offers = application.performQuery( q );
      
      for ( int i = 0; i < offers.getDocumentCount(); i++ ) {
        
        fixedPriceOfferData[ 0 ] += offers.getDocument( i ).doubleValue( "Amount" );
      }
      
      if ( ! haveFixedPriceForStructure ) {
        fixedPriceOfferData[ 1 ] += project.doubleValue( "Budget" );
      }
      
      CollectionDocument jobs = new Project( project ).getJobs( false, true );
      
      for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
        
        Document job = jobs.getDocument( i );
        
        if ( isProductive( job.documentLinkValue( "Occupation" ) ) ) {
          
          fixedPriceOfferData[ 2 ] += job.doubleValue( "EstimatedTime" );
        }
      }
      
      fixedPrice = true;
    }
    
    CollectionDocument subProjects = new Project( project ).getSubprojects( false, true );
    
    for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
      
      getFixedPriceOfferData( subProjects.getDocument( i ), fixedPriceOfferData, fixedPrice );
    }
  }
  
  
  
  /**
   * Sums the hours tracked on the job strictly after dateOfLastInvoice and up to the cutoff,
   * inclusive.
   */
  private double getTimeAfter ( Document job, DateTime dateOfLastInvoice, DateTime end ) {
    
    Query ttQuery = new Query();
    ttQuery.setDocumentType( "TimeTracking" );
    ttQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
    ttQuery.add( Query.exp( "Date", "<=", new Value( end ) ) );
    ttQuery.add( Query.exp( "Date", ">", new Value( dateOfLastInvoice ) ) );
    ttQuery.add( Query.exp( "Job", "=", job.getValue( "Job" ) ) );
    
    CollectionDocument timeTrackings = application.performQuery( ttQuery );
    
    double time = 0;
    
    for ( int i = 0; i < timeTrackings.getDocumentCount(); i++ ) {
      
      time += timeTrackings.getDocument( i ).doubleValue( "Time" );
    }
    
    return time;
  }
  
  
  
  public void setPerformingSource ( String source ) {
    
    // Any other source leaves the flag as it is, so once set it stays set for this instance.
    if ( source.equals( "TimedAction" ) ) {
      timedActionRun = true;
    }
  }
  
  
  
  /**
   * Checks, wether there exist timetrackings for a given month for a given project
   *
   * @param project the project
   * @param monthEnd month to check as a DateTime instance, indicating the END date of the month
   * @return true, if TTs were found for any of the project's jobs, in the given month
   */
  
  public static boolean hasTTsInMonth ( Document project, DateTime monthEnd ) {
    
    // The month range runs from day 1 of monthEnd's month to monthEnd itself, both inclusive in
    // the query below.
    DateTime monthBegin = new DateTime( monthEnd );
    monthBegin.set( Calendar.DATE, 1 );
   
    // The jobs' "Job" values are collected as strings; getQueryPackagesString turns them into Job
    // conditions for bulkLoad.
    CollectionDocument jobs = new Project( project ).getJobs( true, false );
    
    Vector jobsVector = new Vector();
    
    for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {
      
      jobsVector.add( jobs.getDocument( i ).stringValue( "Job" ) );
    }
    
    Application application = project.getApplication();
    
    Projectile projectile = (Projectile) application.getData( "Projectile" );
    
    Query q = new Query();
    q.setDocumentType( "TimeTracking" );
    // The query runs with access control switched off.
    q.setAccessControl( false );
    q.add( Query.exp( "Date", ">=", new Value( monthBegin ) ) );
    q.add( Query.exp( "Date", "<=", new Value( monthEnd ) ) );
    
    // A single tracking in the range for any listed job is enough for true.
    boolean hasTTsInMonth = projectile.bulkLoad( q, projectile.getQueryPackagesString( "Job", "=", jobsVector ) ).getDocumentCount() > 0;
    
    return hasTTsInMonth;
  }
  
  
  
  public void registerChart () {
    // Registers this class under "ProjectChart" with the key
    // "PerformProjectControllingExpenseChart".
    ChartRegistry.registerChart( "ProjectChart", "PerformProjectControllingExpenseChart", this.getClass() );
  }
  
}
