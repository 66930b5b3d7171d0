/*
 * Builds a detailed cost report per project on seven worksheets: travel, drive, labour, receipt,
 * direct, item-sheet and foreign-invoice costs. The public evaluate defines the columns and loads
 * pre-filtered source collections. It takes one exchange factor from the default to the secondary
 * currency, selects and sorts the projects, and hands each project to the per-project evaluate.
 * That method appends one row per cost entry to each worksheet, writes the project name only on
 * the first row of its block, and fills the second-currency columns by multiplying with the
 * factor. After all projects are done, writeToOne adds headers, currency labels in row 0 and a
 * totals row to each sheet, and format renders only the sheets that have content.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.project.DirectCost;
import de.norvovex.project.Drive;
import de.norvovex.project.ForeignInvoice;
import de.norvovex.project.ItemSheet;
import de.norvovex.project.Job;
import de.norvovex.project.Job_PricingInformationInternal;
import de.norvovex.project.Project;
import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;

/**
 * Its state is fixed by the application constructor, and addColumns, the per-project evaluate and
 * createSum read it afterwards. All cells are written through the inherited setFieldValue on
 * whichever worksheet was selected last, so each block of writes depends on the selectWorksheet
 * call before it.
 */
public class ChartCostDetail extends AbstractProjectileChart
  {

    /**
     * Set up in the application constructor to sort on the Project field. The public evaluate
     * applies it to the project list before any rows are written, so each worksheet lists the
     * project blocks in this order.
     */
    protected Sorting sorting;
    
    /**
     * Der Parameter "ShowSecondCurrency" regelt, ob auch in Zweitwährung ausgewiesen werden soll. Bei Null-Werten wird von true ausgegangen.
     */
    private boolean secondCurrency;
    
    /**
     * If set to true, the internal total prices will be displayed in addition to the partial ones
     */
    private boolean showInternalTotalPrices;

    /**
     * Set to true only when the Consulting module is registered. It is then passed to both the
     * external work cost and the working time calculation of every job.
     */
    private boolean takeAssessableTime = false;
    
    /**
     * Leaves sorting null and every flag at its Java default. The constructor that takes an
     * Application is the one that reads the settings and prepares the sorting.
     */
    public ChartCostDetail()
      {
      }

    public ChartCostDetail( Application application )
      {
        // Registers this chart under the name "ChartCostDetail" with the base chart class.
        super( application, "ChartCostDetail" );


        sorting = new Sorting( application );
        sorting.sort( "Project", true );
        
        // Second-currency columns are on by default. The property below can only switch them off
        // if it exists and holds a non-null value.
        secondCurrency = true;
        
        if( application.hasSystemProperty( "ShowSecondCurrency" ) && !application.getSystemProperty( "ShowSecondCurrency" ).isNull() )
        	{
        		secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
        	}
        
        showInternalTotalPrices = false;
        
        // The customization document may be missing, in which case the flag below stays false.
        Document config = projectile.getCustomization( "Projectile" );
        
        // The flag is switched on only when the ShowInternalPrice2 value is present and true. It
        // adds the "total" internal price columns and makes evaluate query the total work cost and
        // the total pricing elements.
        if( config != null && config.hasValue( "ShowInternalPrice2" ) && config.booleanValue( "ShowInternalPrice2" ) )
        	{
        		showInternalTotalPrices = true;
        	}
        
        
        // Take assessable time into account if the consulting module is available
        ConsultingModule consultingModule = (ConsultingModule) application.getModule("Consulting");
        // Only the presence of the module matters here. The module object itself is not used
        // further.
        if(consultingModule != null){
            takeAssessableTime = true;
        }
      }
    
    
    
    /**
     * Defines the column layout of all seven worksheets. The position counter x restarts at 0 for
     * every sheet, so the same column names (Project, Internal1, Currency2, ...) exist in several
     * sheets at different indexes. Optional columns shift every later column to the right. All of
     * this must run before any setFieldValue call, because cells are placed by column name.
     */
    protected void addColumns()
      {
        int x = 0;
        
        
        addColumn( "Reisekosten",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "Reisekosten",     x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "Reisekosten",     x++, "Purpose", new TemplateBasedValueFormat() );
        addColumn( "Reisekosten",     x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "Reisekosten",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "Reisekosten",     x++, "Internal1", new DoubleFormat() );
        addColumn( "Reisekosten",     x++, "External1", new DoubleFormat() );
        // When second currency is off, these columns are never created. getColumn then returns
        // null for them in writeToOne and createSum, and those methods skip them by using index
        // -1.
        if( secondCurrency )
        	{
        		addColumn( "Reisekosten",    x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "Reisekosten",     x++, "Internal2", new DoubleFormat() );
        		addColumn( "Reisekosten",     x++, "External2", new DoubleFormat() );
        	}
        
        x = 0;
        
        // The labour sheet has the most optional columns. With both flags on, Currency1 sits at
        // index 3, Hours1 at 4, HourlyPrice1 at 5, SecondaryHourlyPrice1 at 6, HourlyPriceExt1 at
        // 7, Internal1 at 8, SecondaryInternal1 at 9 and External1 at 10. With internal totals
        // off, HourlyPriceExt1 moves to index 6.
        addColumn( "Arbeitskosten",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "Arbeitskosten",     x++, "Job", new TemplateBasedValueFormat() );
        addColumn( "Arbeitskosten",     x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "Arbeitskosten",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "Arbeitskosten",     x++, "Hours1", new DurationFormat( application ) );
        addColumn( "Arbeitskosten",     x++, "HourlyPrice1", new DoubleFormat() );
        // The Secondary* columns hold values based on the total pricing elements. They appear only
        // when showInternalTotalPrices is set, and they are added again inside the second-currency
        // block.
        if( showInternalTotalPrices )
        	{
        		addColumn( "Arbeitskosten",     x++, "SecondaryHourlyPrice1", new DoubleFormat() );
        	}
        addColumn( "Arbeitskosten",     x++, "HourlyPriceExt1", new DoubleFormat() );
        addColumn( "Arbeitskosten",     x++, "Internal1", new DoubleFormat() );
        if( showInternalTotalPrices )
        	{
        		addColumn( "Arbeitskosten",     x++, "SecondaryInternal1", new DoubleFormat() );
        	}
        addColumn( "Arbeitskosten",     x++, "External1", new DoubleFormat() );
        if( secondCurrency )
        	{
        		addColumn( "Arbeitskosten",     x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "Arbeitskosten",     x++, "Hours2", new DurationFormat( application ) );
        		addColumn( "Arbeitskosten",     x++, "HourlyPrice2", new DoubleFormat() );
        		if( showInternalTotalPrices )
        			{
        				addColumn( "Arbeitskosten",     x++, "SecondaryHourlyPrice2", new DoubleFormat() );
        			}
        		addColumn( "Arbeitskosten",     x++, "HourlyPriceExt2", new DoubleFormat() );
        		addColumn( "Arbeitskosten",     x++, "Internal2", new DoubleFormat() );
        		if( showInternalTotalPrices )
        			{
        				addColumn( "Arbeitskosten",     x++, "SecondaryInternal2", new DoubleFormat() );
        			}
        		addColumn( "Arbeitskosten",     x++, "External2", new DoubleFormat() );
        	}
        
        x = 0;
        
        addColumn( "Fahrtkosten",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "Fahrtkosten",     x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "Fahrtkosten",     x++, "Purpose", new TemplateBasedValueFormat() );
        addColumn( "Fahrtkosten",     x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "Fahrtkosten",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "Fahrtkosten",     x++, "Internal1", new DoubleFormat() );
        addColumn( "Fahrtkosten",     x++, "External1", new DoubleFormat() );
        if( secondCurrency )
        	{
        		addColumn( "Fahrtkosten",    x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "Fahrtkosten",     x++, "Internal2", new DoubleFormat() );
        		addColumn( "Fahrtkosten",     x++, "External2", new DoubleFormat() );
        	}
        
        x = 0;
        
        addColumn( "Belegekosten",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "Belegekosten",     x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "Belegekosten",     x++, "Purpose", new TemplateBasedValueFormat() );
        addColumn( "Belegekosten",     x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "Belegekosten",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "Belegekosten",     x++, "Internal1", new DoubleFormat() );
        addColumn( "Belegekosten",     x++, "External1", new DoubleFormat() );
        if( secondCurrency )
        	{
        		addColumn( "Belegekosten",    x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "Belegekosten",     x++, "Internal2", new DoubleFormat() );
        		addColumn( "Belegekosten",     x++, "External2", new DoubleFormat() );
        	}
        
        x = 0;
        
        addColumn( "DirectCost",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "DirectCost",     x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "DirectCost",     x++, "Purpose", new TemplateBasedValueFormat() );
        addColumn( "DirectCost",     x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "DirectCost",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "DirectCost",     x++, "Internal1", new DoubleFormat() );
        addColumn( "DirectCost",     x++, "External1", new DoubleFormat() );
        if( secondCurrency )
        	{
        		addColumn( "DirectCost",    x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "DirectCost",     x++, "Internal2", new DoubleFormat() );
        		addColumn( "DirectCost",     x++, "External2", new DoubleFormat() );
        	}
        
        x = 0;
        
        addColumn( "Fremdkosten",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "Fremdkosten",     x++, "Employee", new TemplateBasedValueFormat() );
        addColumn( "Fremdkosten",     x++, "Purpose", new TemplateBasedValueFormat() );
        addColumn( "Fremdkosten",     x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "Fremdkosten",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "Fremdkosten",     x++, "Internal1", new DoubleFormat() );
        addColumn( "Fremdkosten",     x++, "External1", new DoubleFormat() );
        if( secondCurrency )
        	{
        		addColumn( "Fremdkosten",    x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "Fremdkosten",     x++, "Internal2", new DoubleFormat() );
        		addColumn( "Fremdkosten",     x++, "External2", new DoubleFormat() );
        	}
        
        x = 0;
        
        // Foreign invoices use Netto/Brutto columns instead of Internal/External. createSum
        // therefore keeps separate totals for these four column names.
        addColumn( "Fremdrechnungen",     x++, "Project", new TemplateBasedValueFormat() );
        addColumn( "Fremdrechnungen",     x++, "Invoice", new TemplateBasedValueFormat() );
        addColumn( "Fremdrechnungen",     x++, "Supplier", new TemplateBasedValueFormat() );
        addColumn( "Fremdrechnungen",     x++, "Date", new TemplateBasedValueFormat() );
        addColumn( "Fremdrechnungen",     x++, "Currency1", new TemplateBasedValueFormat() );
        addColumn( "Fremdrechnungen",     x++, "Netto1", new DoubleFormat() );
        addColumn( "Fremdrechnungen",     x++, "Brutto1", new DoubleFormat() );
        if( secondCurrency )
        	{
        		addColumn( "Fremdrechnungen",    x++, "Currency2", new TemplateBasedValueFormat() );
        		addColumn( "Fremdrechnungen",     x++, "Netto2", new DoubleFormat() );
        		addColumn( "Fremdrechnungen",     x++, "Brutto2", new DoubleFormat() );
        	}
      }
    
    
    
    /**
     * Always returns true. Access and missing-data failures for a single project go to the
     * application's exception handler, and the loop carries on with the next project.
     */
    public boolean evaluate( Document parameters, ChartResult result )
      {
      	// Columns have to exist before the per-project evaluate writes cells into them by name.
      	addColumns();
      	
        // The filter reads its settings from the shared ChartCost.xml configuration. It applies
        // the FakturaChartFilter to the request parameters to produce the preselected source
        // documents.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new FakturaChartFilter( application ), application.fullname("./config/charts/ChartCost.xml") );

        // Maps document type names ("Project", "Travel", "Job", ...) to preselected collections.
        // When a type is missing, a datastore query is run instead of filtering in memory.
        Hashtable data = filter.getSourceData( parameters );
        
        SpreadSheet s = spreadSheet;
        
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        
        // Currency print constants serve both as labels in row 0 of each sheet and as the source
        // and target of the exchange conversion.
        String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
        
        int precision1 = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
        int precision2 = projectile.getSecondaryCurrency().intValue( "CurrencyPrecision" );

        MoneyExchange moneyExchange = (MoneyExchange) application.getData( "MoneyExchange" );
        
        // Converting one unit gives a rate that is applied to every amount, whatever date the
        // entry has. For example, a factor of 0.9 turns an internal cost of 200 into 180 in the
        // second-currency column.
        double factor = 0.0;
        
        try
          {
            // The rate is taken at the current date. If no rate exists, the exception is swallowed
            // and the factor stays 0.0, so every second-currency amount comes out as 0.
            factor = moneyExchange.convert( 1.0, fromCurrency, toCurrency, new DateTime() );
          }
        catch( NoExchangeRateException ex )
          {
            // Ignorieren - der Faktor bleibt dann 0
          }
        
        CollectionDocument projects = (CollectionDocument) data.get( "Project" );
        
        // When the filter preselected no projects, every Project document is loaded.
        if( projects == null )
          {
            Query q = new Query();
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.setDocumentType( "Project" );
            projects = application.performQuery( q );
          }
        
        // The list is first reduced to top projects. Unless TopProjectsOnly is set, subprojects
        // are added back so that each one gets its own row block. With TopProjectsOnly, subproject
        // entries are instead merged into their top project's block by the per-project query.
        projects = projectile.getTopProjects( projects );
        
        if( !parameters.booleanValue( "TopProjectsOnly" ) )
          projects = projectile.addSubProjects( projects );
        
        // Sorting must happen before the loop, because rows are appended in the order projects are
        // evaluated.
        projects.sort( sorting );
        
        // Alle Projekte auswerten...
        for( int i = 0; i < projects.getDocumentCount(); i++ )
          {
            // Each project is loaded from its link inside the try block, so a project that cannot
            // be read or found is skipped without aborting the report.
            try
            {
              evaluate( application.getDocument( projects.getDocumentLink(i) ),
                        parameters.booleanValue( "TopProjectsOnly" ), s, data,
                        parameters.dateTimeValue( "Start" ), parameters.dateTimeValue( "End" ), factor, precision1, precision2 );
            }
          catch( AccessException ex )
            {
              application.handleException( ex );
            }
          catch( DataNotFoundException ex )
            {
              application.handleException( ex );
            }
          }
        
        // Headers, currency labels and totals are written only after every project has been
        // evaluated, so that each sum covers all appended rows.
        writeToOne( s, factor, fromCurrency, toCurrency, precision1, precision2 );
        
        return true;
      }
    
    
    
    /**
     * Renders the title in bold, then every worksheet that has content, in a fixed order that
     * differs from the definition order in addColumns. The worksheet named "DirectCost" is shown
     * under the caption "Direkte Kosten". The default parameter info comes last.
     */
    public void format( DocumentWriter output )
      {
        Text title = new Text( getTitle() );
        title.setBold( true );
        
        output.add( title );
        output.add( new DocumentWriter.Space() );
        
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Reisekosten" ), "Reisekosten", true );
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Fahrtkosten" ), "Fahrtkosten", true );
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Belegekosten" ), "Belegekosten", true );
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Fremdkosten" ), "Fremdkosten", true );
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Fremdrechnungen" ), "Fremdrechnungen", true );
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Arbeitskosten" ), "Arbeitskosten", true );
        ChartUtils.addWorksheetIfNotEmpty( this, output, application.getCaption( "Chart", "Direkte Kosten" ), "DirectCost", true );
        ChartUtils.addDefaultParameterInfo( this, output );
      }
    
    
    
    /**
     * Runs the same steps for each of the seven worksheets: select the sheet, generate the
     * headers, put the currency print constants into row 0 of the Currency1 and Currency2 columns,
     * then append the totals row. The precision arguments are taken but are not used in this body.
     */
    protected void writeToOne( SpreadSheet s, double factor, String currency1, String currency2, int precision1, int precision2 )
    {
    	int currencyID1;
    	int currencyID2;
    
    	s.selectWorksheet( "Reisekosten" );
      // Column lookups below work on the sheet that was just selected, so this order (select
      // first, then headers and getColumn) must be kept.
      generateColumnHeaders();
      
      // A missing column is recorded as -1. Currency2 is missing whenever second currency is off,
      // which is why writing it is guarded by secondCurrency below.
      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      // Currency1 exists in every sheet, so its label is written unconditionally.
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      // createSum places its totals row one row below the last used row, which makes it the final
      // row of the sheet.
      createSum( s );
      
      s.selectWorksheet( "Fahrtkosten" );
      generateColumnHeaders();

      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      createSum( s );
      
      s.selectWorksheet( "Belegekosten" );
      generateColumnHeaders();
      
      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      createSum( s );

      s.selectWorksheet( "DirectCost" );
      generateColumnHeaders();
      
      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      createSum( s );
      
      s.selectWorksheet( "Fremdkosten" );
      generateColumnHeaders();
      
      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      createSum( s );
      
      s.selectWorksheet( "Fremdrechnungen" );
      generateColumnHeaders();
      
      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      createSum( s );

      s.selectWorksheet( "Arbeitskosten" );
      generateColumnHeaders();
      
      currencyID1 = getColumn( "Currency1" ) == null ? -1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? -1 : getColumn( "Currency2" ).index;
      
      s.set( currencyID1, 0, new Cell( currency1 ) );
      if( secondCurrency ) s.set( currencyID2, 0, new Cell( currency2 ) );
      
      
      createSum( s );
    }
    
    
    
    /**
     * Appends one row block for this project to each worksheet. Entries are taken from the
     * preselected collections, filtered by a project query, or are queried from the datastore
     * directly. Second-currency values are the first-currency values multiplied by factor. Labour
     * rows additionally depend on begin and end, which may be null to mean an open period.
     */
    protected void evaluate( Document project, boolean topProjectsOnly,
                         SpreadSheet sheet, Hashtable data,
                         DateTime begin, DateTime end,
                         double factor, int precision1, int precision2 )
      {
        // The recalculation cache is passed to every job pricing and cost call below, so they
        // share cached computations.
        Projectile projectile = (Projectile) application.getData( "Projectile" );
        
        ComputationCache recalculateCache = projectile.getRecalculateCache();
        
        Project projectUtil = projectile.createProject( project );
        
        // Einträge in ItemSheet, Travel etc. suchen, die dem Projekt zugeordnet sind
        Query q = new Query();
        // With TopProjectsOnly, entries of all subprojects must also match, because the
        // subprojects were removed from the project list and get no rows of their own.
        if( topProjectsOnly )
          {
            CollectionDocument subProjects = projectUtil.getSubprojects( true );

            // The array holds one expression per subproject plus one for this project in the last
            // slot. With two subprojects it has three entries: indexes 0 and 1 for the subprojects
            // and index 2 for the project itself.
            if( subProjects.getDocumentCount() != 0 )
              {
                // Zusätzlich alle Unterprojekte prüfen
              QueryExpression qe[] = new QueryExpression[ subProjects.getDocumentCount() + 1 ];
              
                for( int i=0; i<subProjects.getDocumentCount(); i++ )
                    qe[i] = new QueryExpression( "Project", (byte) 0, new Value( subProjects.getDocumentLink(i) ) );
                
                qe[ subProjects.getDocumentCount() ] = new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) );
                
                // The per-project expressions are combined into a single compound expression on
                // the query.
                q.addQueryExpression( new QueryExpression( false, qe ) );
              }
            else
                q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
          }
        else
            q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
        
        // Each collection is null when the source data has no entry for that type. A null
        // collection is replaced by a datastore query further down.
        CollectionDocument itemSheets = (CollectionDocument) data.get( "ItemSheet" );
        CollectionDocument receipts = (CollectionDocument) data.get( "Receipt" );
        CollectionDocument travels = (CollectionDocument) data.get( "Travel" );
        CollectionDocument drives = (CollectionDocument) data.get( "Drive" );
        CollectionDocument jobs = (CollectionDocument) data.get( "Job" );
        CollectionDocument directCosts = (CollectionDocument) data.get( "DirectCost" );
        
        // One Query object is reused for all six document types. Only the document type changes
        // between uses, so the project condition stays the same for each of them.
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        // A preselected collection is narrowed in memory with the same query. Otherwise the query
        // is run against the datastore. The same pattern repeats for every type below.
        if( itemSheets != null )
          {
            q.setDocumentType( "ItemSheet" );
            itemSheets = itemSheets.filterDocuments( q );
          }
        else
          {
            q.setDocumentType( "ItemSheet" );
            itemSheets = application.performQuery( q );
          }

        if( jobs != null )
          {
            q.setDocumentType( "Job" );
            jobs = jobs.filterDocuments( q );
          }
        else
          {
            q.setDocumentType( "Job" );
            jobs = application.performQuery( q );
          }
        
        if( receipts != null )
          {
            q.setDocumentType( "Receipt" );
            receipts = receipts.filterDocuments( q );
          }
        else
          {
            q.setDocumentType( "Receipt" );
            receipts = application.performQuery( q );
          }
        
        if( directCosts != null )
          {
            q.setDocumentType( "DirectCost" );
            directCosts = directCosts.filterDocuments( q );
          }
        else
          {
            q.setDocumentType( "DirectCost" );
            directCosts = application.performQuery( q );
          }
        
        if( travels != null )
          {
            q.setDocumentType( "Travel" );
            travels = travels.filterDocuments( q );
          }
        else
          {
            q.setDocumentType( "Travel" );
            travels = application.performQuery( q );
          }
        
        if( drives != null )
          {
            q.setDocumentType( "Drive" );
            drives = drives.filterDocuments( q );
          }
        else
          {
            q.setDocumentType( "Drive" );
            drives = application.performQuery( q );
          }
        
        sheet.selectWorksheet( "Reisekosten" );
        
        // Rows are appended below everything already on the sheet, so earlier projects' blocks are
        // kept. On an empty sheet getMaxY decides the first row.
        int row = sheet.getMaxY() + 1;
        
        // The project name goes only on the first row of the block, and only when the block has
        // rows.
        if( travels.getDocumentCount() != 0 )
          setFieldValue( "Project", row, project.getDisplayName(false) );
        
        for( int i=0; i<travels.getDocumentCount(); i++ )
          {
            Document document = travels.getDocument( i );
            
            Travel travelUtil = new Travel( document );
            
            // The returned array is used as index 0 for the internal cost and index 1 for the
            // external cost.
            double[] cost = travelUtil.travelCost();
            
            setFieldValue( "Employee", row, application.getCaption( document.documentLinkValue( "Employee" ), false ) );
            setFieldValue( "Purpose", row, document.stringValue( "Purpose" ) );
            setFieldValue( "Date", row, document.stringValue( "TimeBegin" ) );
            setFieldValue( "Internal1", row, cost[0] );
            setFieldValue( "External1", row, cost[1] );
            // Second-currency cells are the first-currency values times factor. A factor of 0
            // after a missing exchange rate gives 0 here.
            setFieldValue( "Internal2", row, cost[0] * factor );
            setFieldValue( "External2", row, cost[1] * factor );
            
            row++;
          }
            
        sheet.selectWorksheet( "Fahrtkosten" );
        
        row = sheet.getMaxY() + 1;
        
        if( drives.getDocumentCount() != 0 )
          setFieldValue( "Project", row, project.getDisplayName(false) );
        
        for( int i=0; i<drives.getDocumentCount(); i++ )
          {
            Document document = drives.getDocument( i );
            
            // Drives linked to a travel entry get no row on this sheet, and row is not advanced
            // for them.
            if( document.documentLinkValue( "Travel" ) == null )
              {
                Drive driveUtil = new Drive( document );
                
                double[] cost = driveUtil.driveCost();
                
                setFieldValue( "Employee", row, application.getCaption( document.documentLinkValue( "Employee" ), false ) );
                setFieldValue( "Purpose", row, document.stringValue( "Purpose" ) );
                setFieldValue( "Date", row, document.stringValue( "DriveBegin" ) );
                setFieldValue( "Internal1", row, cost[0] );
                setFieldValue( "External1", row, cost[1] );
                setFieldValue( "Internal2", row, cost[0] * factor );
                setFieldValue( "External2", row, cost[1] * factor );
                
                row++;
              }
          }

        sheet.selectWorksheet( "Arbeitskosten" );
        
        row = sheet.getMaxY() + 1;
        
        if( jobs.getDocumentCount() != 0 )
          setFieldValue( "Project", row, project.getDisplayName(false) );
        
        // Shared by the cost and working time calculations of all jobs
        Hashtable jobTimes = new Hashtable();
    
        // Every job gets one row on the labour sheet unless its pricing or cost calculation
        // throws.
        for( int i=0; i < jobs.getDocumentCount(); i++ )
          {
            Document document = jobs.getDocument( i );
            
            Job jobUtil = new Job( document );

            // All values are computed before any cell is written. A DatastoreException therefore
            // leaves the row empty, and because row is not advanced, the next job fills that same
            // row.
            try
              {
                // Four price lists joined with "; ": partial and total prices, each in the first
                // and in the second currency.
                ItemString hourlyPricesInternalPartial = new ItemString("; ");
                ItemString hourlyPricesInternalPartial2 = new ItemString("; ");
                
                ItemString hourlyPricesInternalTotal = new ItemString("; ");
                ItemString hourlyPricesInternalTotal2 = new ItemString("; ");

                Job_PricingInformationInternal pricingInformationInternal = jobUtil.getPricingInformationInternal( recalculateCache );
                
                // The partial work cost within the period becomes Internal1. The total work cost
                // is computed only with showInternalTotalPrices and otherwise stays 0.0.
                double costInternal = pricingInformationInternal.getWorkCostPartial( begin, end, null, recalculateCache );
                
                double costInternalSecondary = 0.0;
                
                if( showInternalTotalPrices )
                	{
                		costInternalSecondary = pricingInformationInternal.getWorkCostTotal( begin, end, null, recalculateCache );
                	}
                
                for( int j = 0; j < pricingInformationInternal.getPricingElementsPartialCount(); j++ )
	                {
	                	Job_PricingInformationInternal.PricingElement e = pricingInformationInternal.getPricingElementPartial( j );
	                	
	                	// With both bounds set, only pricing elements whose validity period
	                	// overlaps the report period are listed. If either bound is null, every
	                	// element is listed.
	                	if( begin != null && end != null )
	                		{
	                			TimePeriod t1 = new TimePeriod( e.getBeginDate(), e.getEndDate() );
	                			
	                			TimePeriod t2 = new TimePeriod( begin, end );
	                			
	                			if( t1.overlaps( t2 ) == true )
	                				{
	                					Value price = e.getHourlyPrice();
	                				
	                					// A null hourly price still adds an empty entry to both
	                					// lists, so the two lists always keep the same number of
	                					// positions.
	                					if( !price.isNull() )
	                						{
	                							// Each price is printed with two decimals, and the
	                							// second-currency list uses price times factor.
	                							// Prices 80 and 95.5 with factor 1.1 give entries
	                							// for 80 and 95.5 in the first list and 88 and
	                							// 105.05 in the second.
	                							hourlyPricesInternalPartial.add( StringUtils.printPrecision( price.doubleValue() , 2 ) );
	                							hourlyPricesInternalPartial2.add( StringUtils.printPrecision( price.doubleValue() * factor, 2 ) );
	                						}
	                					else
	                						{
	                							hourlyPricesInternalPartial.add("");
	                							hourlyPricesInternalPartial2.add("");
	                						}
	                				}
	                		}
	                	else
	                		{
	                			Value price = e.getHourlyPrice();
		                				
			        							if( !price.isNull() )
			        								{
			        									hourlyPricesInternalPartial.add( StringUtils.printPrecision( price.doubleValue() , 2 ) );
			        									hourlyPricesInternalPartial2.add( StringUtils.printPrecision( price.doubleValue() * factor, 2 ) );
			        								}
			        							else
			        								{
			        									hourlyPricesInternalPartial.add("");
			        									hourlyPricesInternalPartial2.add("");
			        								}
	                		}
	                }
	                
	                // Same selection and formatting as above, applied to the total pricing
	                // elements. These fill the SecondaryHourlyPrice columns.
	                if( showInternalTotalPrices )
		                {
		                
		                for( int k = 0; k < pricingInformationInternal.getPricingElementsTotalCount(); k++ )
					                {
					                	Job_PricingInformationInternal.PricingElement e = pricingInformationInternal.getPricingElementTotal( k );
					                	
					                	if( begin != null && end != null )
					                		{
					                			TimePeriod t1 = new TimePeriod( e.getBeginDate(), e.getEndDate() );
					                			
					                			TimePeriod t2 = new TimePeriod( begin, end );
					                			
					                			if( t1.overlaps( t2 ) == true )
					                				{
					                					Value price = e.getHourlyPrice();
					                				
					                					if( !price.isNull() )
					                						{
					                							hourlyPricesInternalTotal.add( StringUtils.printPrecision( price.doubleValue() , 2 ) );
					                							hourlyPricesInternalTotal2.add( StringUtils.printPrecision( price.doubleValue() * factor, 2 ) );
					                						}
					                					else
					                						{
					                							hourlyPricesInternalTotal.add("");
					                							hourlyPricesInternalTotal2.add("");
					                						}
					                				}
					                		}
					                	else
					                		{
					                			Value price = e.getHourlyPrice();
						                				
						        							if( !price.isNull() )
						        								{
						        									hourlyPricesInternalTotal.add( StringUtils.printPrecision( price.doubleValue() , 2 ) );
						        									hourlyPricesInternalTotal2.add( StringUtils.printPrecision( price.doubleValue() * factor, 2 ) );
						        								}
						        							else
						        								{
						        									hourlyPricesInternalTotal.add("");
						        									hourlyPricesInternalTotal2.add("");
						        								}
					                		}
					                }
					                
		                }                
                
                // jobTimes is created once per project call and shared by all its jobs, for both
                // the cost calculation here and the working-time calculation below. The period
                // bounds are passed through unchanged.
                double costExternal = jobUtil.getWorkCostDouble( false, false, begin, end, recalculateCache, jobTimes, takeAssessableTime ); // takes assessable time sections into account
                
                // A single external hourly price per job. Its second-currency value is this price
                // times factor.
                double hourlyPriceExt = jobUtil.getHourlyPriceExternal( recalculateCache );
                
                // Working time of the job within begin and end, taking assessable time into
                // account when the Consulting module is present.
                double actualTime = jobUtil.getWorkingTime( begin, true, end, true, jobTimes, takeAssessableTime );
  
                setFieldValue( "Employee", row, application.getCaption( document.documentLinkValue( "Employee" ), false ) );
                setFieldValue( "Job", row, document.getDisplayName(false) );
                setFieldValue( "Internal1", row, costInternal );
                setFieldValue( "SecondaryInternal1", row, costInternalSecondary );
                setFieldValue( "External1", row, costExternal );
    
                // Hours are not converted, so Hours2 repeats the same value as Hours1.
                setFieldValue( "Hours1", row, actualTime );
                setFieldValue( "HourlyPrice1", row, hourlyPricesInternalPartial.toString() );
                setFieldValue( "SecondaryHourlyPrice1", row, hourlyPricesInternalTotal.toString() );
                setFieldValue( "HourlyPriceExt1", row, hourlyPriceExt );
                
                // Secondary and external costs are converted with the same factor as the partial
                // internal cost.
                setFieldValue( "Internal2", row, costInternal * factor );
                setFieldValue( "SecondaryInternal2", row, costInternalSecondary * factor );
                setFieldValue( "External2", row, costExternal * factor );
    
                setFieldValue( "Hours2", row, actualTime );
                setFieldValue( "HourlyPrice2", row, hourlyPricesInternalPartial2.toString() );
                setFieldValue( "SecondaryHourlyPrice2", row, hourlyPricesInternalTotal2.toString() );
                setFieldValue( "HourlyPriceExt2", row, hourlyPriceExt * factor );
    
                row++;
              }
            catch( DatastoreException ex )
              {
                application.handleException( ex );
              }
          }

        sheet.selectWorksheet("Belegekosten");
        
        row = sheet.getMaxY() + 1;
        
        if (receipts.getDocumentCount() != 0) {
          setFieldValue("Project", row, project.getDisplayName(false));
        }

        for (int i = 0; i<receipts.getDocumentCount(); i++) {
          Document document = receipts.getDocument(i);

          // Receipts linked to a travel entry are left off this sheet, and row is not advanced for
          // them.
          if (document.documentLinkValue("Travel") == null) {
            Receipt receiptUtil = new Receipt(document);

            // The net amount fills the Internal columns and the gross amount fills the External
            // columns.
            double costInternal = receiptUtil.getAmountNetto();
            double costExternal = receiptUtil.getAmountBrutto();

            setFieldValue("Employee", row, application.getCaption(document.documentLinkValue("Employee"), false));
            setFieldValue("Purpose", row, document.stringValue("Description"));
            setFieldValue("Date", row, document.stringValue("Date"));
            setFieldValue("Internal1", row, costInternal);
            setFieldValue("External1", row, costExternal);
            setFieldValue("Internal2", row, costInternal * factor);
            setFieldValue("External2", row, costExternal * factor);

            row++;
          }
        }

        sheet.selectWorksheet("DirectCost");

        row = sheet.getMaxY() + 1;

        if (directCosts.getDocumentCount() != 0) {
          setFieldValue("Project", row, project.getDisplayName(false));
        }

        // Unlike receipts and drives, direct costs are not filtered by a travel link. Each one
        // gets a row.
        for (int i = 0; i < directCosts.getDocumentCount(); i++) {
          Document document = directCosts.getDocument(i);

          DirectCost directCostUtil = new DirectCost(document);

          double costInternal = directCostUtil.getAmountNetto();
          double costExternal = directCostUtil.getAmountBrutto();

          setFieldValue("Employee", row, application.getCaption(document.documentLinkValue("Employee"), false));
          setFieldValue("Purpose", row, document.stringValue("Description"));
          setFieldValue("Date", row, document.stringValue("Date"));
          setFieldValue("Internal1", row, costInternal);
          setFieldValue("External1", row, costExternal);
          setFieldValue("Internal2", row, costInternal * factor);
          setFieldValue("External2", row, costExternal * factor);

          row++;
        }

        sheet.selectWorksheet("Fremdkosten");

        row = sheet.getMaxY() + 1;
        
        if( itemSheets.getDocumentCount() != 0 )
          setFieldValue( "Project", row, project.getDisplayName(false) );

        for( int i = 0; i<itemSheets.getDocumentCount(); i++ )
          {
            Document document = itemSheets.getDocument( i );
            
            ItemSheet itemUtil = new ItemSheet( document );
            
            // Both prices are read before any cell of the row is written. A failure therefore
            // leaves the row untouched.
            try
              {
                double costInternal = itemUtil.getPriceInternal();
                double costExternal = itemUtil.getPriceExternal();
                
                setFieldValue( "Employee", row, application.getCaption( document.documentLinkValue( "Employee" ), false ) );
                setFieldValue( "Purpose", row, application.getCaption( document.documentLinkValue( "Item" ), false ) );
                setFieldValue( "Date", row, document.stringValue( "Date" ) );
                setFieldValue( "Internal1", row, costInternal );
                setFieldValue( "External1", row, costExternal );
                setFieldValue( "Internal2", row, costInternal * factor );
                setFieldValue( "External2", row, costExternal * factor );
              }
            catch( AccessException ex )
              {
                // When access is denied, the entry is skipped without advancing row, so the next
                // item sheet takes over this row.
                continue; // Access forbidden
              }
            catch( DatastoreException ex )
              {
                // On a datastore failure the row keeps only an error caption in the Employee
                // column and is still advanced below.
                setFieldValue( "Employee", row, application.getCaption( "Error", "Unable to load Document" ) );
              }
            
            row++;
          }
        
        // Schließlich noch die Fremdrechnungen
        sheet.selectWorksheet( "Fremdrechnungen" );
        row = sheet.getMaxY() + 1;
        
        // Foreign invoices are read through the project helper, with topProjectsOnly passed along,
        // rather than from the filtered source data.
        CollectionDocument foreignInvoices = projectUtil.getActualForeignInvoiceLines( topProjectsOnly );
        
        // The block's first row is remembered because lines may be skipped. The project name is
        // written there at the end, and only if at least one line made it into the sheet.
        int invoiceRow = row;
        boolean hasInvoice = false;
        
        for( int i = 0; i<foreignInvoices.getDocumentCount(); i++ )
          {
            // Es handelt sich um die Rechnungszeilen
            Document document = foreignInvoices.getDocument( i );
            
            // Holen der eigentlichen ForeignInvoice
            Document header = null;
            try
              {
                // A header that cannot be loaded stays null, and its line is skipped just below.
                header = application.getDocument( document.documentLinkValue( "Invoice" ) );
              }
            catch( AccessException ex )
              {
              }
            catch( DatastoreException ex )
              {
              }
            
            if( header == null ) continue;
            
            // Each bound is checked on its own, and a null bound leaves that side open. A compare
            // result of -1 means the invoice date is before begin, and 1 means it is after end.
            // Invoices dated exactly on a bound are kept.
            if( begin != null )
              {
                if( header.dateTimeValue( "InvoiceDate" ).compare( begin ) == -1 ) continue;  // Zu frueh?
              }
            if( end != null )
              {
                if( header.dateTimeValue( "InvoiceDate" ).compare( end ) == 1 ) continue;  // Zu spaet?
              }
            
            // Nur fuer abgerechnete Rechnungen
            if( header.stringValue( "InvoiceStatus" ) == null ) continue;
            // Only headers whose InvoiceStatus is exactly "Billed" produce rows.
            if( !header.stringValue( "InvoiceStatus" ).equals( "Billed" ) ) continue;
            
            hasInvoice = true;
            
            ForeignInvoice foreignInvoiceUtil = new ForeignInvoice( header );
            foreignInvoiceUtil.getCosts( new DocumentLink( project ) );
            
            setFieldValue( "Invoice", row, application.getCaption( header.documentLinkValue( "Employee" ), false ) );
                
            if( ( header != null ) && !header.getValue( "Supplier" ).isNull() )
              {
                setFieldValue( "Supplier", row, application.getCaption( header.documentLinkValue( "Supplier" ), false ) );
              }
            setFieldValue( "Date", row, header.stringValue( "InvoiceDate" ) );
            // Amounts come from the invoice line, not from the header. AmountInternal goes to
            // Netto and AmountExternal goes to Brutto.
            setFieldValue( "Netto1", row, document.doubleValue( "AmountInternal" ) );
            setFieldValue( "Brutto1", row, document.doubleValue( "AmountExternal" ) );
            setFieldValue( "Netto2", row, document.doubleValue( "AmountInternal" ) * factor );
            setFieldValue( "Brutto2", row, document.doubleValue( "AmountExternal" ) * factor );
            
            row++;
          }
        if( hasInvoice ) setFieldValue( "Project", invoiceRow, project.getDisplayName(false) );
      }
    
    
    
    /**
     * Sums every numeric column that exists on the selected sheet over all used rows and writes
     * the totals one row below. If getMaxY returns 3, rows 0 to 3 are summed and the totals go
     * into row 4. Empty cells are skipped.
     */
    protected void createSum(SpreadSheet sheet)
      {
        int lines = sheet.getMaxY();
        
        lines++;
        
        int internal1;
        int internal2;
        int external1;
        int external2;
        int netto1;
        int netto2;
        int brutto1;
        int brutto2;
        int hours;
        int secondaryInternal1;
        int secondaryInternal2;
        
        // Columns not defined on this sheet get index -1, and their sums stay 0.
        internal1 = getColumn("Internal1") == null ? -1 : getColumn("Internal1").index;
        internal2 = getColumn("Internal2") == null ? -1 : getColumn("Internal2").index;
        external1 = getColumn("External1") == null ? -1 : getColumn("External1").index;
        external2 = getColumn("External2") == null ? -1 : getColumn("External2").index;
        netto1 = getColumn("Netto1") == null ? -1 : getColumn("Netto1").index;
        netto2 = getColumn("Netto2") == null ? -1 : getColumn("Netto2").index;
        brutto1 = getColumn("Brutto1") == null ? -1 : getColumn("Brutto1").index;
        brutto2 = getColumn("Brutto2") == null ? -1 : getColumn("Brutto2").index;
        hours = getColumn("Hours1") == null ? -1 : getColumn("Hours1").index;
        secondaryInternal1 = getColumn("SecondaryInternal1") == null ? -1 : getColumn("SecondaryInternal1").index;
        secondaryInternal2 = getColumn("SecondaryInternal2") == null ? -1 : getColumn("SecondaryInternal2").index;

        double sum1 = 0.0;
        double sum2 = 0.0;
        double sum3 = 0.0;
        double sum4 = 0.0;
        double sum5 = 0.0;
        double sum6 = 0.0;
        double sum7 = 0.0;
        double sum8 = 0.0;
        double sum9 = 0.0;
        double sum10 = 0.0;
        double sum11 = 0.0;
        
        for (int i=0; i<lines; i++)
          {
            if (internal1 != -1)
              {
                Cell cell = sheet.get( internal1, i );
                
                if( cell != null ) sum1 += cell.getNumber();
              }
            if (internal2 != -1)
              {
                Cell cell = sheet.get( internal2, i );
                
                if( cell != null ) sum2 += cell.getNumber();
              }
            if (external1 != -1)
              {
                Cell cell = sheet.get( external1, i );
                
                if( cell != null ) sum3 += cell.getNumber();
              }
            if (external2 != -1)
              {
                Cell cell = sheet.get( external2, i );
                
                if( cell != null ) sum4 += cell.getNumber();
              }
            if (netto1 != -1)
              {
                Cell cell = sheet.get( netto1, i );
                
                if( cell != null ) sum5 += cell.getNumber();
              }
            if (netto2 != -1)
              {
                Cell cell = sheet.get( netto2, i );

                if( cell != null ) sum6 += cell.getNumber();
              }
            if (brutto1 != -1)
              {
                Cell cell = sheet.get( brutto1, i );
                
                if( cell != null ) sum7 += cell.getNumber();
              }
            if (brutto2 != -1)
              {
                Cell cell = sheet.get( brutto2, i );
                
                if( cell != null ) sum8 += cell.getNumber();
              }
            if (hours != -1)
              {
                Cell cell = sheet.get( hours, i );

                if( cell != null ) sum9 += cell.getNumber();
              }
            if (secondaryInternal1 != -1)
              {
                Cell cell = sheet.get( secondaryInternal1, i );
                
                if( cell != null ) sum10 += cell.getNumber();
              }
            if (secondaryInternal2 != -1)
              {
                Cell cell = sheet.get( secondaryInternal2, i );
                
                if( cell != null ) sum11 += cell.getNumber();
              }
          }
        
        // The "Total" caption goes into the Currency1 column of the totals row, which every sheet
        // has.
        setFieldValue("Currency1", lines, application.getCaption( "Chart", "Total"));
        setFieldValue("Internal1", lines, sum1);
        setFieldValue("Internal2", lines, sum2);
        setFieldValue("External1", lines, sum3);
        setFieldValue("External2", lines, sum4);
        setFieldValue("Netto1", lines, sum5);
        setFieldValue("Netto2", lines, sum6);
        setFieldValue("Brutto1", lines, sum7);
        setFieldValue("Brutto2", lines, sum8);
        setFieldValue("Hours1", lines, sum9);
        // Hours2 reuses the Hours1 total because both hour columns hold the same values.
        setFieldValue("Hours2", lines, sum9);
        setFieldValue("SecondaryInternal1", lines, sum10);
        setFieldValue("SecondaryInternal2", lines, sum11);
      }

    public void registerChart()
      {
        // Registers this class under the "AssessmentChart" category with the name
        // "CostChartDetail".
        ChartRegistry.registerChart( "AssessmentChart", "CostChartDetail", this.getClass() );
      }

  }
