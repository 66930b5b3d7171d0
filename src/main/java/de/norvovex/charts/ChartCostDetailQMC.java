/*
 * Builds a cost-detail chart for projects on two worksheets. The "Arbeitskosten" sheet gets one
 * row per job, holding work hours, hourly prices and internal and external work cost in the
 * default currency and, optionally, in a secondary currency. The "Kosten" sheet lists cost-bearing
 * documents grouped under a cost hierarchy of up to three levels. The public evaluate collects the
 * projects and calls the per-project evaluate for each, which writes job rows and files every
 * cost-bearing document into topCostMap, level2CostMap and documentCostHT. These maps are instance
 * state that builds up over all projects, so fillCostSheet can only turn them into rows after the
 * project loop, and writeToOne then adds headers and a sum row.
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
import com.infodesire.v20.document.Collection;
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

import de.norvovex.project.Drive;
import de.norvovex.project.Job;
import de.norvovex.project.Job_PricingInformationInternal;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Chart whose per-run state lives in the maps below; a single evaluate call fills them and then
 * reads them back.
 */
public class ChartCostDetailQMC extends AbstractProjectileChart {


    /**
     * Order applied to the project list in evaluate, keyed on the Project field.
     */
    protected Sorting   sorting;

    /**
     * Controls whether addColumns creates the six second-currency columns on the "Arbeitskosten"
     * sheet; it defaults to true.
     */
    private boolean     secondCurrency;

    /**
     * Maps a top-level cost name (the cost document's "Cost" string) to a TreeMap from
     * second-level cost name to that cost document. Because TreeMap keys sort in natural String
     * order, fillCostSheet prints the cost groups alphabetically.
     */
    protected TreeMap   topCostMap;
    /**
     * Maps a second-level cost name to a TreeMap from third-level cost name to that cost document;
     * it is filled only for costs that have both a parent and a grandparent.
     */
    protected TreeMap   level2CostMap;
    /**
     * Maps a cost name, at any level, to a TreeMap from a DocumentLink string to the document
     * booked on that cost. Because the key is the link string, a document classified more than
     * once, for example for several projects, is stored only once.
     */
    protected Hashtable documentCostHT;
    /**
     * Cache of foreign invoices loaded by getForeignInvoice, keyed by the invoice DocumentLink.
     */
    protected Hashtable foreignInvoicesHT;
    /**
     * Cache used by getParentCost, keyed by the child cost name and holding the loaded parent cost
     * document.
     */
    protected Hashtable parentCostLookUp;

    /**
     * Chart period taken from the Start and End parameters. fillWorkSheetLine uses it to prorate
     * period costs; when either bound is null, comparePeriods counts the cost in full.
     */
    protected DateTime  begin;
    protected DateTime  end;

    /**
     * Leaves every field at its default, so the maps, sorting and application-derived settings are
     * not set up by this constructor.
     */
    public ChartCostDetailQMC() {


    }

    /**
     * Prepares sorting, the currency setting and empty cost maps for one chart run.
     */
    public ChartCostDetailQMC( final Application application ) {


        super( application, "ChartCostDetail" );

        // Projects are later sorted by their Project field.
        sorting = new Sorting( application );
        sorting.sort( "Project", true );

        // The system property can only override the default when it both exists and is non-null;
        // otherwise both currencies are shown.
        this.secondCurrency = true;
        if ( application.hasSystemProperty("ShowSecondCurrency")
            && ! application.getSystemProperty("ShowSecondCurrency").isNull() ) {
          this.secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        // Fresh, empty maps; classifyCostOfDocument fills them and fillCostSheet reads them.
        topCostMap = new TreeMap();
        level2CostMap = new TreeMap();
        documentCostHT = new Hashtable();
        foreignInvoicesHT = new Hashtable();
        parentCostLookUp = new Hashtable();

        // No period is known until evaluate reads the parameters.
        begin = null;
        end = null;
    }
    
    
    /**
     * Defines the columns of both worksheets, with positions given by call order. The index
     * restarts at 0 for each sheet, so "Arbeitskosten" gets 15 columns when secondCurrency is true
     * (9 + 6) and 9 when it is false, while "Kosten" always gets 8.
     */
    protected void addColumns() {
      int x = 0;

      addColumn( "Arbeitskosten", x++, "Project", new TemplateBasedValueFormat() );
      addColumn( "Arbeitskosten", x++, "Job", new TemplateBasedValueFormat() );
      addColumn( "Arbeitskosten", x++, "Employee", new TemplateBasedValueFormat() );
      addColumn( "Arbeitskosten", x++, "Currency1", new TemplateBasedValueFormat() );
      addColumn( "Arbeitskosten", x++, "Hours1", new DurationFormat( application ) );
      addColumn( "Arbeitskosten", x++, "HourlyPrice1", new DoubleFormat() );
      addColumn( "Arbeitskosten", x++, "HourlyPriceExt1", new DoubleFormat() );
      addColumn( "Arbeitskosten", x++, "Internal1", new DoubleFormat() );
      addColumn( "Arbeitskosten", x++, "External1", new DoubleFormat() );
      if ( this.secondCurrency ) {
        addColumn( "Arbeitskosten", x++, "Currency2", new TemplateBasedValueFormat() );
        addColumn( "Arbeitskosten", x++, "Hours2", new DurationFormat( application ) );
        addColumn( "Arbeitskosten", x++, "HourlyPrice2", new DoubleFormat() );
        addColumn( "Arbeitskosten", x++, "HourlyPriceExt2", new DoubleFormat() );
        addColumn( "Arbeitskosten", x++, "Internal2", new DoubleFormat() );
        addColumn( "Arbeitskosten", x++, "External2", new DoubleFormat() );
      }


      // Column positions on the "Kosten" sheet count from 0 again, independent of the first sheet.
      x = 0;
      addColumn( "Kosten", x++, "Cost", new TemplateBasedValueFormat() );
      addColumn( "Kosten", x++, "Description", new TemplateBasedValueFormat() );
      addColumn( "Kosten", x++, "Total", new DoubleFormat() );
      addColumn( "Kosten", x++, "Employee", new TemplateBasedValueFormat() );
      addColumn( "Kosten", x++, "Date", new TemplateBasedValueFormat() );
      addColumn( "Kosten", x++, "Purpose", new TemplateBasedValueFormat() );
      addColumn( "Kosten", x++, "Netto", new DoubleFormat() );
      addColumn( "Kosten", x++, "Brutto", new DoubleFormat() );

    }




    /**
     * Runs the whole chart. It defines the columns, loads the source data, computes the currency
     * factor, evaluates each project in sorted order, then builds the cost sheet and the headers
     * and sums. It always returns true; errors on single projects are passed to the application's
     * handler and the loop continues.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {

        // The Projectile object supplies the currencies, the recalculation cache and the project
        // hierarchy helpers.
        Projectile projectile = (Projectile)application.getData( "Projectile" );

        // Get cached calculations
        ComputationCache recalculateCache = projectile.getRecalculateCache();
        
        // Columns must exist before any setFieldValue call in the per-project evaluate or in
        // fillCostSheet.
        addColumns();

        // The filter combines ChartCostDetailQMCFilter with the ChartCost.xml configuration to
        // select the source documents from the parameters.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ChartCostDetailQMCFilter( application ), application.fullname( "./config/charts/ChartCost.xml" ) );

        // Maps a document type name such as "Project", "Job" or "Receipt" to a CollectionDocument;
        // types missing from it are queried from the datastore later.
        Hashtable data = filter.getSourceData( parameters );

        // Stored in fields because fillWorkSheetLine has no period parameter and reads begin and
        // end directly.
        begin = parameters.dateTimeValue( "Start" );
        end = parameters.dateTimeValue( "End" );

        SpreadSheet s = spreadSheet;
        // Print constants of both currencies; writeToOne puts them into the header cells of the
        // currency columns.
        final String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
        final String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
        final int precision1 = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
        final int precision2 = projectile.getSecondaryCurrency().intValue( "CurrencyPrecision" );

        final MoneyExchange moneyExchange = (MoneyExchange)application.getData( "MoneyExchange" );

        // Rate for one unit of the default currency in the secondary currency, at the current
        // time. For example, a rate of 1.1 turns an internal cost of 200 into 220 in the
        // second-currency columns. When no rate exists, factor stays 0 and every second-currency
        // amount becomes 0.
        double factor = 0;
        try {
            factor = moneyExchange.convert( 1, fromCurrency, toCurrency, new DateTime() );
        } catch ( NoExchangeRateException ex ) {
        }

        // Without a filtered project list, every Project document is loaded.
        CollectionDocument projects = (CollectionDocument) data.get( "Project" );

        if ( projects == null ) {
            Query q = new Query();
            q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
            q.setDocumentType( "Project" );
            projects = (CollectionDocument) application.performQuery( q );
        }

        // Adjust project list
        projects = projectile.getTopProjects( projects );
        if ( ! parameters.booleanValue( "TopProjectsOnly" ) ) {
          projects = projectile.addSubProjects( projects );
        }

        // Sorted before the loop, so job rows appear in project order.
        projects.sort( sorting );


        /*
         * Loop over all projects
         */
        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {

            // Each project is evaluated on its own, so a missing or inaccessible project only
            // skips that one.
            try {

                // Start and End are passed again as arguments; the job cost and hour calculations
                // use these arguments, not the fields.
                evaluate( application.getDocument( projects.getDocumentLink( i ) ), parameters.booleanValue( "TopProjectsOnly" ), s, data, parameters.dateTimeValue( "Start" ), parameters
                        .dateTimeValue( "End" ), factor, precision1, precision2, recalculateCache );

            } catch ( AccessException ex ) {
                application.handleException( ex );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            }


        }

        // Must follow the loop, because the cost maps are complete only after every project has
        // been classified.
        fillCostSheet( s );


        // Selected output
        writeToOne( s, factor, fromCurrency, toCurrency, precision1, precision2 );

        return true;
    }




    /**
     * Renders the chart: the title, a costs caption, the bordered "Kosten" sheet, then the
     * "Arbeitskosten" sheet only if it has content, and finally the default parameter information.
     */
    public void format( DocumentWriter output ) {

        Text title = new Text( getTitle() );
        title.setBold( true );
        output.add( title );
        output.add( new DocumentWriter.Space() );

        title = new Text( application.getCaption( "Chart", "Costs" ) );
        title.setBold( true );
        title.setSize( 4 );
        output.add( title );

        // The worksheet must be selected before its properties and formats are set, because these
        // calls act on the current selection.
        spreadSheet.selectWorksheet( "Kosten" );
        spreadSheet.setWorksheetProperty( "BORDER", "1" );
        format( spreadSheet.selectColumn(0), (byte)2 );
        format( spreadSheet.selectRow(0), (byte)1 );
        output.add( spreadSheet );

        output.add( new DocumentWriter.Space() );

        // Unlike "Kosten", this sheet is left out of the output when it is empty.
        ChartUtils.addWorksheetIfNotEmpty( this, output, 
          application.getCaption( "Chart", "Arbeitskosten" ), "Arbeitskosten", true );

        ChartUtils.addDefaultParameterInfo( this, output );
    }

    /**
     * Finishes the "Arbeitskosten" sheet with headers, currency codes and totals, then adds
     * headers to "Kosten". The factor and precision arguments are not read in its body.
     */
    protected void writeToOne( SpreadSheet s, double factor, String currency1, String currency2, int precision1, int precision2 ) {

      int currencyID1 = getColumn( "Currency1" ) == null ? - 1 : getColumn( "Currency1" ).index;
      int currencyID2 = getColumn( "Currency2" ) == null ? - 1 : getColumn( "Currency2" ).index;

      // Header generation and the sums below act on the selected sheet, so it is selected first.
      s.selectWorksheet( "Arbeitskosten" );

      generateColumnHeaders();

      // Only the indices read after generateColumnHeaders are used by the following writes.
      currencyID1 = getColumn( "Currency1" ) == null ? - 1 : getColumn( "Currency1" ).index;
      currencyID2 = getColumn( "Currency2" ) == null ? - 1 : getColumn( "Currency2" ).index;

      // Replaces the Currency1 header in row 0 with the default currency's print constant.
      s.set( currencyID1, 0, new Cell( currency1 ) );
      // With secondCurrency false, no Currency2 column exists and currencyID2 would be -1, so the
      // write is skipped.
      if ( this.secondCurrency ) {
        s.set( currencyID2, 0, new Cell( currency2 ) );
      }

      createSum( s );

      // The "Kosten" sheet still needs its header row; its totals were already written by
      // fillCostSheet.
      s.selectWorksheet( "Kosten" );
      generateColumnHeaders();
    }



    /**
     * Sums the same columns in the same way as createSum(SpreadSheet) and writes the totals one
     * row below the last used row; the two precision arguments are not read.
     */
    protected void createSum( SpreadSheet sheet, int precision1, int precision2 ) {

        // lines serves both as the loop bound and as the target row of the totals. For example,
        // with maxY 5, rows 0 to 5 are summed and the totals go into row 6.
        int lines = sheet.getMaxY();
        lines++;

        // A column missing on the current sheet yields -1, and its sum is skipped and stays 0.
        int internal1 = getColumn( "Internal1" ) == null ? - 1 : getColumn( "Internal1" ).index;
        int internal2 = getColumn( "Internal2" ) == null ? - 1 : getColumn( "Internal2" ).index;
        int external1 = getColumn( "External1" ) == null ? - 1 : getColumn( "External1" ).index;
        int external2 = getColumn( "External2" ) == null ? - 1 : getColumn( "External2" ).index;
        int netto1 = getColumn( "Netto1" ) == null ? - 1 : getColumn( "Netto1" ).index;
        int netto2 = getColumn( "Netto2" ) == null ? - 1 : getColumn( "Netto2" ).index;
        int brutto1 = getColumn( "Brutto1" ) == null ? - 1 : getColumn( "Brutto1" ).index;
        int brutto2 = getColumn( "Brutto2" ) == null ? - 1 : getColumn( "Brutto2" ).index;
        // Only Hours1 is summed, because the per-project evaluate writes the same hour value to
        // Hours1 and Hours2.
        int hours = getColumn( "Hours1" ) == null ? - 1 : getColumn( "Hours1" ).index;

        double sum1 = 0;
        double sum2 = 0;
        double sum3 = 0;
        double sum4 = 0;
        double sum5 = 0;
        double sum6 = 0;
        double sum7 = 0;
        double sum8 = 0;
        double sum9 = 0;
        for ( int i = 0; i < lines; i++ ) {

            if ( internal1 != - 1 ) {
                Cell cell = sheet.get( internal1, i );
                if ( cell != null )
                    sum1 += cell.getNumber();
            }
            
            if ( internal2 != - 1 ) {
                Cell cell = sheet.get( internal2, i );
                if ( cell != null )
                    sum2 += cell.getNumber();
            }
            
            if ( external1 != - 1 ) {
                Cell cell = sheet.get( external1, i );
                if ( cell != null )
                    sum3 += cell.getNumber();
            }
            
            if ( external2 != - 1 ) {
                Cell cell = sheet.get( external2, i );
                if ( cell != null )
                    sum4 += cell.getNumber();
            }
            
            if ( netto1 != - 1 ) {
                Cell cell = sheet.get( netto1, i );
                if ( cell != null )
                    sum5 += cell.getNumber();
            }
            
            if ( netto2 != - 1 ) {
                Cell cell = sheet.get( netto2, i );
                if ( cell != null )
                    sum6 += cell.getNumber();
            }
            
            if ( brutto1 != - 1 ) {
                Cell cell = sheet.get( brutto1, i );
                if ( cell != null )
                    sum7 += cell.getNumber();
            }
            
            if ( brutto2 != - 1 ) {
                Cell cell = sheet.get( brutto2, i );
                if ( cell != null )
                    sum8 += cell.getNumber();
            }
            
            if ( hours != - 1 ) {
              Cell cell = sheet.get( hours, i );
              if ( cell != null )
                sum9 += cell.getNumber();
            }
            

        }

        // The sum row is labelled with the "Total" caption in the Currency1 column.
        setFieldValue( "Currency1", lines, application.getCaption( "Chart", "Total" ) );
        setFieldValue( "Internal1", lines, sum1 );
        setFieldValue( "Internal2", lines, sum2 );
        setFieldValue( "External1", lines, sum3 );
        setFieldValue( "External2", lines, sum4 );
        setFieldValue( "Netto1", lines, sum5 );
        setFieldValue( "Netto2", lines, sum6 );
        setFieldValue( "Brutto1", lines, sum7 );
        setFieldValue( "Brutto2", lines, sum8 );
        setFieldValue( "Hours1", lines, sum9 );
        // Hours do not depend on the currency, so both hour columns receive the same total.
        setFieldValue( "Hours2", lines, sum9 );

    }


    /**
     * Evaluate a single project
     *
     * @param project
     * @param sheet
     * @param data
     * @param begin
     * @param end
     * @param factor
     * @param precision1
     * @param precision2
     */
    protected void evaluate( Document project, boolean topProjectsOnly, SpreadSheet sheet, Hashtable data, DateTime begin, DateTime end, double factor, int precision1, int precision2, ComputationCache recalculateCache ) {

      final Projectile projectile = (Projectile)application.getData( "Projectile" );

      // Wraps the project document to reach its subprojects and its actual foreign invoice lines.
      final Project projectUtil = projectile.createProject( project );

      // Get main query
      Query q = new Query();

      // Get query for all subprojects
      if ( topProjectsOnly ) {
        // With TopProjectsOnly, documents of every subproject are included in the match.
        CollectionDocument subProjects = projectUtil.getSubprojects( true );

        if ( subProjects.getDocumentCount() != 0 ) {

          // One expression per subproject plus one last slot for the project itself. For example,
          // 3 subprojects give 4 expressions: indices 0 to 2 for the subprojects and index 3 for
          // the project.
          QueryExpression[] qe = new QueryExpression[subProjects.getDocumentCount() + 1];
          for ( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
            qe[i] = new QueryExpression( "Project", (byte)0, new Value( subProjects.getDocumentLink( i ) ) );

          }
          qe[subProjects.getDocumentCount()] = new QueryExpression( "Project", (byte)0, new Value( new DocumentLink( project ) ) );
          q.addQueryExpression( new QueryExpression( false, qe ) );   

        } else {
          // A top project without subprojects is matched on itself alone.
          q.addQueryExpression( new QueryExpression( "Project", (byte)0, new Value( new DocumentLink( project ) ) ) );
        } 
      }  

      else {
        // In the normal mode each project only matches its own documents, since subprojects get
        // their own pass.
        q.addQueryExpression( new QueryExpression( "Project", (byte)0, new Value( new DocumentLink( project ) ) ) );
      }                   



      // Any type missing from the filtered data is null here and is loaded by query below.
      CollectionDocument itemSheets = (CollectionDocument) data.get( "ItemSheet" );
      CollectionDocument receipts = (CollectionDocument) data.get( "Receipt" );
      CollectionDocument travels = (CollectionDocument) data.get( "Travel" );
      CollectionDocument drives = (CollectionDocument) data.get( "Drive" );
      CollectionDocument jobs = (CollectionDocument) data.get( "Job" );
      CollectionDocument directCosts = (CollectionDocument) data.get( "DirectCost" );
      // Foreign invoice lines come from the project helper rather than from the source data, and
      // the query q is not applied to them.
      CollectionDocument foreignInvoiceLines = projectUtil.getActualForeignInvoiceLines( topProjectsOnly );
      CollectionDocument periodCosts = (CollectionDocument) data.get( "PeriodCosts" );


      /*
       * 
       * Load all data 
       * 
       */
      q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );


      // Filter itemsheets
      if ( itemSheets != null ) {
        q.setDocumentType( "ItemSheet" );
        itemSheets = itemSheets.filterDocuments( q );
      } else {
        q.setDocumentType( "ItemSheet" );
        itemSheets = (CollectionDocument) application.performQuery( q );
      }

      // Filter Jobs
      if ( jobs != null ) {
        q.setDocumentType( "Job" );
        jobs = jobs.filterDocuments( q );
      } else {
        q.setDocumentType( "Job" );
        jobs = (CollectionDocument) application.performQuery( q );
      }

      // Filter receipts
      if ( receipts != null ) {
        q.setDocumentType( "Receipt" );
        receipts = receipts.filterDocuments( q );
      } else {
        q.setDocumentType( "Receipt" );
        receipts = (CollectionDocument) application.performQuery( q );
      }

      // Filter direct costs
      if ( directCosts != null ) {
        q.setDocumentType( "DirectCost" );
        directCosts = directCosts.filterDocuments( q );
      } else {
        q.setDocumentType( "DirectCost" );
        directCosts = (CollectionDocument) application.performQuery( q );
      }

      // Filter travels
      if ( travels != null ) {
        q.setDocumentType( "Travel" );
        travels = travels.filterDocuments( q );
      } else {
        q.setDocumentType( "Travel" );
        travels = (CollectionDocument) application.performQuery( q );
      }

      // Filter drives
      if ( drives != null ) {
        q.setDocumentType( "Drive" );
        drives = drives.filterDocuments( q );
      } else {
        q.setDocumentType( "Drive" );
        drives = (CollectionDocument) application.performQuery( q );
      }

      // Filter period costs
      Query query = new Query();
      query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

      if ( periodCosts != null ) {
        query.setDocumentType( "PeriodCosts" );
        periodCosts = periodCosts.filterDocuments( query );
      } else {
        query.setDocumentType( "PeriodCosts" );
        periodCosts = (CollectionDocument) application.performQuery( query );
      }


      // Classify travel costs
      for ( int i = 0; i < travels.getDocumentCount(); i++ ) {
        Document document = travels.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }

      // Classify drive costs
      for ( int i = 0; i < drives.getDocumentCount(); i++ ) {
        Document document = drives.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }

      // Classify direct costs
      for ( int i = 0; i < directCosts.getDocumentCount(); i++ ) {
        Document document = directCosts.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }

      // Classify receipts
      for ( int i = 0; i < receipts.getDocumentCount(); i++ ) {
        Document document = receipts.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }

      // Classify itemsheets
      for ( int i = 0; i < itemSheets.getDocumentCount(); i++ ) {
        Document document = itemSheets.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }


      // Classify foreign invoices
      for ( int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++ ) {
        Document document = foreignInvoiceLines.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }

      // Classify period costs
      for ( int i = 0; i < periodCosts.getDocumentCount(); i++ ) {
        Document document = periodCosts.getDocument( i );
        classifyCostOfDocument( this.application, document );
      }      

      // Job rows go onto the work-cost sheet, which must be selected before setFieldValue writes.
      sheet.selectWorksheet( "Arbeitskosten" );



      // Rows are appended after the last used row, so projects follow each other. For example, if
      // rows 0 to 4 are used, this project starts at row 5.
      int row = sheet.getMaxY() + 1;

      // Format project name
      if ( jobs.getDocumentCount() != 0 )
        setFieldValue( "Project", row, project.getDisplayName( false ) );

      // Copy all jobs into worksheet "Arbeitskosten"
      final Hashtable JobTimes = new Hashtable();
      for ( int i = 0; i < jobs.getDocumentCount(); i++ ) {

        // Job document
        final Document document = jobs.getDocument( i );
        final Job jobUtil = new de.norvovex.project.Job( document );

        try {
          // The internal and external costs come from the same method, differing only in the first
          // two flags; both use the chart period and the recalculation cache.
          final double costInternal = jobUtil.getWorkCostDouble( true, true, begin, end, recalculateCache, JobTimes, false );
          final double costExternal = jobUtil.getWorkCostDouble( false, false, begin, end, recalculateCache, JobTimes, false );

          // Collects the internal hourly prices as text joined by "; ", for example "50.00;
          // 55.00"; the second list holds the same prices converted with factor.
          ItemString hourlyPricesInternalPartial = new ItemString( "; " );
          ItemString hourlyPricesInternalPartial2 = new ItemString( "; " );

          final Job_PricingInformationInternal pricingInformationInternal;
          pricingInformationInternal = jobUtil.getPricingInformationInternal( recalculateCache );

          for ( int j = 0; j < pricingInformationInternal.getPricingElementsPartialCount(); j++ ) {
            Job_PricingInformationInternal.PricingElement element = pricingInformationInternal.getPricingElementPartial( j );

            // With a full chart period, only pricing elements whose period overlaps it are listed;
            // otherwise every element is listed.
            if ( begin != null && end != null ) {
              TimePeriod elementPeriod = new TimePeriod( element.getBeginDate(), element.getEndDate() );
              TimePeriod chartPeriod = new TimePeriod( begin, end );

              // Only price elements overlapping the chart period are listed
              if ( elementPeriod.overlaps( chartPeriod ) ) {
                Value hourlyPrice = element.getHourlyPrice();
                // A missing price still adds an empty entry, so both lists keep one slot per
                // listed element.
                if ( ! hourlyPrice.isNull() ) {
                  hourlyPricesInternalPartial.add( StringUtils.printPrecision( hourlyPrice.doubleValue(), 2 ) );
                  // The second-currency price is the rounded product, for example 50 × 1.1 printed
                  // as "55.00".
                  hourlyPricesInternalPartial2.add( StringUtils.printPrecision( hourlyPrice.doubleValue() * factor, 2 ) );
                } else {
                  hourlyPricesInternalPartial.add( "" );
                  hourlyPricesInternalPartial2.add( "" );
                }
              }
            } else {
              Value hourlyPrice = element.getHourlyPrice();
              if ( ! hourlyPrice.isNull() ) {
                hourlyPricesInternalPartial.add( StringUtils.printPrecision( hourlyPrice.doubleValue(), 2 ) );
                hourlyPricesInternalPartial2.add( StringUtils.printPrecision( hourlyPrice.doubleValue() * factor, 2 ) );
              } else {
                hourlyPricesInternalPartial.add( "" );
                hourlyPricesInternalPartial2.add( "" );
              }
            }
          }

          double hourlyPriceExt = jobUtil.getHourlyPriceExternal( recalculateCache );

          // Hours worked on the job inside the chart period, reported in both hour columns.
          double actualTime = jobUtil.getWorkingTime( begin, true, end, true, JobTimes, false );
          setFieldValue( "Employee", row, application.getCaption( document.documentLinkValue( "Employee" ), false ));


          setFieldValue( "Job", row, document.getDisplayName( false ) );
          setFieldValue( "Internal1", row, costInternal );
          setFieldValue( "External1", row, costExternal );
          setFieldValue( "Hours1", row, actualTime );
          setFieldValue( "HourlyPrice1", row, hourlyPricesInternalPartial.toString() );
          setFieldValue( "HourlyPriceExt1", row, hourlyPriceExt );

          // Second-currency values are the first-currency values times factor; with factor 0 they
          // are all 0.
          setFieldValue( "Internal2", row, costInternal * factor );
          setFieldValue( "External2", row, costExternal * factor );
          setFieldValue( "Hours2", row, actualTime );
          setFieldValue( "HourlyPrice2", row, hourlyPricesInternalPartial2.toString() );
          setFieldValue( "HourlyPriceExt2", row, hourlyPriceExt * factor );
          // The row advances only after a job succeeds, so a job that throws leaves its row to be
          // filled by the next job.
          row++;
        } catch ( DatastoreException ex ) {
          this.application.handleException( ex );
        }

      }


    }




    /**
     * Fill costs worksheet
     */
    protected void fillCostSheet( SpreadSheet sheet ) {

      sheet.selectWorksheet( "Kosten" );




      // Rows are appended below anything already on the sheet.
      int row = sheet.getMaxY() + 1;

      double overallSumNetto = 0;
      double overallSumBrutto = 0;

      // root level costs
      Iterator iterator = topCostMap.keySet().iterator();
      // Top costs come in sorted key order because topCostMap is a TreeMap.
      while ( iterator.hasNext() ) {
        String costKey = (String)iterator.next();

        // remeber row for sum
        int topCostRow = row;
        double topCostSum = 0;

        setFieldValue( "Cost", row, costKey );
        row++;

        // Add document lines under root
        if ( documentCostHT.containsKey( costKey ) ) {
          TreeMap topDocuments = (TreeMap)documentCostHT.get( costKey );
          Iterator iteratorDoc = topDocuments.keySet().iterator();
          while ( iteratorDoc.hasNext() ) {
            String link = (String)iteratorDoc.next();
            Document doc = (Document)topDocuments.get( link );
            double[] topCostAmount = fillWorkSheetLine( doc, row );
            // Group totals add up the brutto amount (index 1); netto (index 0) only feeds the
            // overall sum.
            topCostSum += topCostAmount[1];
            overallSumNetto += topCostAmount[0];
            overallSumBrutto += topCostAmount[1];
            row++;
          }
        }

        // This is never null for a key from topCostMap, because classifyCostOfDocument always
        // stores a TreeMap as the value, possibly empty.
        TreeMap subCostMap = (TreeMap)topCostMap.get( costKey );
        // sub level cots
        Iterator iteratorSub = subCostMap.keySet().iterator();
        while ( iteratorSub.hasNext() ) {
          String subCostKey = (String)iteratorSub.next();

          // remeber row for sum
          int costRow = row;
          double costSum = 0;

          // Dots show the level: four dots for second-level costs and eight for third-level costs.
          setFieldValue( "Cost", row, "...." + subCostKey );
          row++;

          // Add document lines under sub level cost
          if ( documentCostHT.containsKey( subCostKey ) ) {
            TreeMap topDocuments = (TreeMap)documentCostHT.get( subCostKey );
            Iterator iteratorDoc = topDocuments.keySet().iterator();
            while ( iteratorDoc.hasNext() ) {
              String link = (String)iteratorDoc.next();
              Document doc = (Document)topDocuments.get( link );
              double[] costAmount = fillWorkSheetLine( doc, row );
              costSum += costAmount[1];
              topCostSum += costAmount[1];
              overallSumNetto += costAmount[0];
              overallSumBrutto += costAmount[1];
              row++;
            }
          }

          // sub level 2 cots
          if ( level2CostMap.containsKey( subCostKey ) ) {
            TreeMap subSubCostMap = (TreeMap)level2CostMap.get( subCostKey );
            Iterator iteratorSubSub = subSubCostMap.keySet().iterator();
            while ( iteratorSubSub.hasNext() ) {
              String subSubCostKey = (String)iteratorSubSub.next();

              // A third-level cost gets a header row only if documents are booked on it directly.
              if ( documentCostHT.containsKey( subSubCostKey ) ) {

                // remeber row for sum
                int subCostRow = row;
                double subCostSum = 0;

                setFieldValue( "Cost", row, "........" + subSubCostKey );
                row++;

                // Add document lines under sub level cost
                TreeMap topDocuments = (TreeMap)documentCostHT.get( subSubCostKey );
                Iterator iteratorDoc = topDocuments.keySet().iterator();
                while ( iteratorDoc.hasNext() ) {
                  String link = (String)iteratorDoc.next();
                  Document doc = (Document)topDocuments.get( link );
                  double[] subCostAmount = fillWorkSheetLine( doc, row );
                  // Each brutto amount counts toward all three enclosing totals as well as the
                  // overall sums.
                  subCostSum += subCostAmount[1];
                  costSum += subCostAmount[1];
                  topCostSum += subCostAmount[1];
                  overallSumNetto += subCostAmount[0];
                  overallSumBrutto += subCostAmount[1];
                  row++;
                }

                // set subCostRow sum
                setFieldValue( "Total", subCostRow, subCostSum );
              }

            }

          }

          // set costRow sum
          setFieldValue( "Total", costRow, costSum );
        }

        // set topCostRow sum
        setFieldValue( "Total", topCostRow, topCostSum );

        // Add empty line after each root
        setFieldValue( " ", row, costKey );
        // The row counter advances once more, so a gap row separates the top-level groups.
        row++;

      }


      // set overall sums
      setFieldValue( "Cost", row, application.getCaption( "Chart", "Total" ) );
      setFieldValue( "Netto", row, overallSumNetto );
      setFieldValue( "Brutto", row, overallSumBrutto );
    }




    /**
     * Called by writeToOne on the "Arbeitskosten" sheet. It adds up every existing amount and hour
     * column over all used rows and writes the totals in the row just below them.
     */
    protected void createSum( SpreadSheet sheet ) {

        // For example, with maxY 12, rows 0 to 12 are summed and the totals land in row 13.
        int lines = sheet.getMaxY();
        lines++;

        // A column that getColumn does not know yields -1, and its sum stays 0.
        int internal1 = getColumn( "Internal1" ) == null ? - 1 : getColumn( "Internal1" ).index;
        int internal2 = getColumn( "Internal2" ) == null ? - 1 : getColumn( "Internal2" ).index;
        int external1 = getColumn( "External1" ) == null ? - 1 : getColumn( "External1" ).index;
        int external2 = getColumn( "External2" ) == null ? - 1 : getColumn( "External2" ).index;
        int netto1 = getColumn( "Netto1" ) == null ? - 1 : getColumn( "Netto1" ).index;
        int netto2 = getColumn( "Netto2" ) == null ? - 1 : getColumn( "Netto2" ).index;
        int brutto1 = getColumn( "Brutto1" ) == null ? - 1 : getColumn( "Brutto1" ).index;
        int brutto2 = getColumn( "Brutto2" ) == null ? - 1 : getColumn( "Brutto2" ).index;
        int hours = getColumn( "Hours1" ) == null ? - 1 : getColumn( "Hours1" ).index;

        double sum1 = 0;
        double sum2 = 0;
        double sum3 = 0;
        double sum4 = 0;
        double sum5 = 0;
        double sum6 = 0;
        double sum7 = 0;
        double sum8 = 0;
        double sum9 = 0;

        for ( int i = 0; i < lines; i++ ) {

            if ( internal1 != - 1 ) {
                Cell cell = sheet.get( internal1, i );
                if ( cell != null )
                    sum1 += cell.getNumber();
            }

            if ( internal2 != - 1 ) {
                Cell cell = sheet.get( internal2, i );
                if ( cell != null )
                    sum2 += cell.getNumber();
            }

            if ( external1 != - 1 ) {
                Cell cell = sheet.get( external1, i );
                if ( cell != null )
                    sum3 += cell.getNumber();
            }

            if ( external2 != - 1 ) {
                Cell cell = sheet.get( external2, i );
                if ( cell != null )
                    sum4 += cell.getNumber();
            }

            if ( netto1 != - 1 ) {
                Cell cell = sheet.get( netto1, i );
                if ( cell != null )
                    sum5 += cell.getNumber();
            }

            if ( netto2 != - 1 ) {
                Cell cell = sheet.get( netto2, i );
                if ( cell != null )
                    sum6 += cell.getNumber();
            }

            if ( brutto1 != - 1 ) {
                Cell cell = sheet.get( brutto1, i );
                if ( cell != null )
                    sum7 += cell.getNumber();
            }

            if ( brutto2 != - 1 ) {
                Cell cell = sheet.get( brutto2, i );
                if ( cell != null )
                    sum8 += cell.getNumber();
            }

            if ( hours != - 1 ) {
                Cell cell = sheet.get( hours, i );
                if ( cell != null )
                    sum9 += cell.getNumber();
            }

        }

        // The Currency1 column of the sum row is labelled with the "Total" caption.
        setFieldValue( "Currency1", lines, application.getCaption( "Chart", "Total" ) );
        setFieldValue( "Internal1", lines, sum1 );
        setFieldValue( "Internal2", lines, sum2 );
        setFieldValue( "External1", lines, sum3 );
        setFieldValue( "External2", lines, sum4 );
        setFieldValue( "Netto1", lines, sum5 );
        setFieldValue( "Netto2", lines, sum6 );
        setFieldValue( "Brutto1", lines, sum7 );
        setFieldValue( "Brutto2", lines, sum8 );
        setFieldValue( "Hours1", lines, sum9 );
        // Both hour columns receive the Hours1 sum, since the hours are the same in both
        // currencies.
        setFieldValue( "Hours2", lines, sum9 );                                

    }






    /**
     * Fill Cost Hashtables
     * 
     * @param application
     * @param document
     */
    protected void classifyCostOfDocument( Application application, Document document ) {

        // only if costs could be found
        if ( document.hasValue( "Cost" ) ) {

            // Find cost document
            Document costDoc = null;
            // Access control is switched off only for loading the cost document and switched back
            // on afterwards.
            if ( ! document.getValue( "Cost" ).isNull() ) {
                DocumentLink costLink = document.documentLinkValue( "Cost" );
                costLink.setAccessControl( false );
                try {
                    costDoc = application.getDocument( costLink );
                } catch ( DataNotFoundException ex ) {
                    application.handleException( ex );
                } catch ( AccessException ex ) {
                    application.handleException( ex );
                }
                costLink.setAccessControl( true );
            }

            // If cost document exists
            if ( costDoc != null ) {

                // Costs are merged by their "Cost" string, so two cost documents with the same
                // name share one group.
                String costKey = costDoc.stringValue( "Cost" );

                // Get document Map
                TreeMap documentsMap = new TreeMap();
                if ( documentCostHT.containsKey( costKey ) ) {
                    documentsMap = (TreeMap)documentCostHT.get( costKey );
                }

                // Add document to HT
                documentsMap.put( new DocumentLink( document ).toString(), document );
                documentCostHT.put( costKey, documentsMap );

                // if cost has no parent cost --> belongs to topCostMap
                if ( costDoc.getValue( "ParentCost" ).isNull() ) {

                    if ( ! topCostMap.containsKey( costKey ) ) {
                        topCostMap.put( costKey, new TreeMap() );
                    }

                }

                else {
                    // If the parent cannot be loaded, the cost is treated as top level and the
                    // hierarchy steps are skipped.
                    Document parentCostDoc = getParentCost( costDoc );
                    if ( parentCostDoc == null ) {
                        if ( ! topCostMap.containsKey( costKey ) ) {
                            topCostMap.put( costKey, new TreeMap() );
                        }
                        return;
                    }
                    // The grandparent decides whether the cost sits on the second or the third
                    // level.
                    Document topCostDoc = getParentCost( parentCostDoc );

                    String parentCostKey = parentCostDoc.stringValue( "Cost" );

                    // if parent cost has no parent cost --> belongs to level1Map
                    if ( topCostDoc == null ) {

                        // if no key for parentCostKey found 
                        if ( ! topCostMap.containsKey( parentCostKey ) ) {
                            TreeMap subCostMap = new TreeMap();
                            subCostMap.put( costKey, costDoc );
                            topCostMap.put( parentCostKey, subCostMap );                            
                        } else {
                            TreeMap subCostMap = (TreeMap)topCostMap.get( parentCostKey );

                            // if sub cost key not there
                            if ( ! subCostMap.containsKey( costKey ) ) {
                                subCostMap.put( costKey, costDoc );
                                topCostMap.put( parentCostKey, subCostMap );
                            }
                        }
                    }

                    // level2
                    else {

                        String topCostKey = topCostDoc.stringValue( "Cost" );

                        // if no key for topCostDoc exists
                        if ( ! topCostMap.containsKey( topCostKey ) ) {
                            TreeMap subCostMap = new TreeMap();
                            subCostMap.put( parentCostKey, parentCostDoc );
                            topCostMap.put( topCostKey, subCostMap );                            
                        } else {
                            TreeMap subCostMap = (TreeMap)topCostMap.get( topCostKey );

                            // if no sub cost exists
                            if ( ! subCostMap.containsKey( parentCostKey ) ) {
                                subCostMap.put( parentCostKey, parentCostDoc );
                                topCostMap.put( topCostKey, subCostMap );
                            }
                        }

                        // add in level2Map
                        // if no level2 element exists
                        if ( ! level2CostMap.containsKey( parentCostKey ) ) {
                            TreeMap subSubCostMap = new TreeMap();
                            subSubCostMap.put( costKey, costDoc );
                            level2CostMap.put( parentCostKey, subSubCostMap );
                        } else {
                            TreeMap subSubCostMap = (TreeMap)level2CostMap.get( parentCostKey );
                            if ( ! subSubCostMap.containsKey( costKey ) ) {
                                subSubCostMap.put( costKey, costDoc );
                                level2CostMap.put( parentCostKey, subSubCostMap );
                            }
                        }

                    }

                }
            }

        }



    }




    /**
     * Fills a line in a Worksheet
     * 
     * @param document
     * @param row
     * @return each bottom level cost is added to corresponding cost
     */
    protected double[] fillWorkSheetLine( Document document, int row ) {

        // Init variables
        String description = "";
        // Defaults keep the row complete when a field is null or the type is unknown.
        String employee = "";
        String date = "";
        String purpose = "";
        double netto = 0;
        double brutto = 0;

        // Travel documents
        if ( document.getType().equals( "Travel" ) ) {
            description = document.getDisplayName( true );

            if ( ! document.getValue( "Employee" ).isNull() )            
              employee = application.getCaption( document.documentLinkValue( "Employee" ), false );

            if ( ! document.getValue( "TimeBegin" ).isNull() )
                date = document.dateValue( "TimeBegin" ).getDateString();

            if ( ! document.getValue( "Purpose" ).isNull() )
                purpose = document.stringValue( "Purpose" );

            netto = document.doubleValue( "Sum" );
            final Collection receipts = document.collectionValue( "Receipts" );
            for ( int x = 0; x < receipts.size(); x++ ) {
              final DocumentLink receiptLink = (DocumentLink)receipts.get( x ).documentLinkValue();
              // Access control is lifted only for this load and restored right after it.
              receiptLink.setAccessControl( false );
              Document receiptDoc = null;
              try {
                receiptDoc = application.getDocument( receiptLink );
              } catch ( DataNotFoundException ex1 ) {
                application.handleException( ex1 );
              } catch ( AccessException ex1 ) {
                application.handleException( ex1 );
              }
              receiptLink.setAccessControl( true );
              // A receipt that cannot be loaded, or has no Amount, is not subtracted.
              if(receiptDoc != null){
                double netto2 = 0;
                if ( ! receiptDoc.getValue( "Amount" ).isNull() ) {
                  netto2 = receiptDoc.doubleValue( "Amount" );
                  netto = netto - netto2;
                }
              }
            }
            final Collection drives = document.collectionValue( "Drives" );
            for ( int x = 0; x < drives.size(); x++ ) {
              final DocumentLink driveLink = (DocumentLink)drives.get( x ).documentLinkValue();
              driveLink.setAccessControl( false );
              Document driveDoc = null;
              try {
                driveDoc = application.getDocument( driveLink );
              } catch ( DataNotFoundException ex1 ) {
                application.handleException( ex1 );
              } catch ( AccessException ex1 ) {
                application.handleException( ex1 );
              }
              driveLink.setAccessControl( true );
              if(driveDoc != null){
                double netto2 = 0;
                if ( ! driveDoc.getValue( "Amount" ).isNull() ) {
                  netto2 = driveDoc.doubleValue( "Amount" );
                  netto = netto - netto2;
                }

              }
            }
            // A travel reports no separate gross amount; brutto repeats the remaining netto.
            brutto = netto;
        

        } 
        // Drive documents
        else if ( document.getType().equals( "Drive" ) ) {
            description = document.getDisplayName( true );
            if ( ! document.getValue( "Employee" ).isNull() ) 
              employee = application.getCaption(document.documentLinkValue( "Employee" ), false );
            
            if ( ! document.getValue( "DriveBegin" ).isNull() )
                date = document.dateValue( "DriveBegin" ).getDateString();
            if ( ! document.getValue( "Purpose" ).isNull() )
                purpose = document.stringValue( "Purpose" );
            netto = document.doubleValue( "Amount" );

            Drive driveUtil = new Drive( document );
            // The gross amount of a drive comes from the Drive helper, taking the second element
            // of driveCost().
            brutto = driveUtil.driveCost()[1];

        } 
        // Reciept documents
        else if ( document.getType().equals( "Receipt" ) ) {

            description = document.getDisplayName( true );

            if ( ! document.getValue( "Employee" ).isNull() )
              employee = application.getCaption( document.documentLinkValue( "Employee" ), false );
            
            if ( ! document.getValue( "Date" ).isNull() )
                date = document.dateValue( "Date" ).getDateString();
            if ( ! document.getValue( "Description" ).isNull() )
                purpose = document.stringValue( "Description" );
            // Receipts and direct costs both take Amount as netto and AmountTotal as brutto.
            netto = document.doubleValue( "Amount" );
            brutto = document.doubleValue( "AmountTotal" );

        }
        // DirectCost documents
        else if ( document.getType().equals( "DirectCost" ) ) {

            description = document.getDisplayName( true );

            if ( ! document.getValue( "Employee" ).isNull() )
              employee = application.getCaption( document.documentLinkValue( "Employee" ), false );


            if ( ! document.getValue( "Date" ).isNull() )
                date = document.dateValue( "Date" ).getDateString();
            if ( ! document.getValue( "Description" ).isNull() )
                purpose = document.stringValue( "Description" );
            netto = document.doubleValue( "Amount" );
            brutto = document.doubleValue( "AmountTotal" );

        }
        // PeriodCost documents
        else if ( document.getType().equals( "PeriodCosts" ) ) {

            description = document.getDisplayName( true );

            // The date prefers ReceiptDate and falls back to DateBegin.
            if ( ! document.getValue( "ReceiptDate" ).isNull() )
                date = document.dateValue( "ReceiptDate" ).getDateString();
            else if ( ! document.getValue( "DateBegin" ).isNull() )
                date = document.dateValue( "DateBegin" ).getDateString();

            if ( ! document.getValue( "Description" ).isNull() )
                purpose = document.stringValue( "Description" );


            // Get period of costs
            DateTime beginDate = null;
            if ( ! document.getValue( "DateBegin" ).isNull() ) {
                beginDate = document.dateValue( "DateBegin" );
            }

            DateTime endDate = null;
            if ( ! document.getValue( "DateEnd" ).isNull() ) {
                endDate = document.dateValue( "DateEnd" );
            }

            double periodQuota = 1;

            // period quotation
            periodQuota = comparePeriods( begin, end, beginDate, endDate );


            netto = document.doubleValue( "Amount" );
            double subBrutto = document.doubleValue( "AmountTotal" );
            // Brutto is Total scaled by the period share, and netto is scaled by the same share of
            // AmountTotal. For example, Total 1200 with a share of 0.25 gives brutto 300; with
            // AmountTotal 1200 and Amount 1000 the proportion is 0.25 and netto is 250. If
            // AmountTotal is not positive, netto stays the full Amount.
            brutto = document.doubleValue( "Total" ) * periodQuota; 
            if ( subBrutto > 0 ) {
              double subProportion = brutto / subBrutto; 
              netto = subProportion* netto;
            }
        }
        // ForeignInvoiceLine documents
        else if ( document.getType().equals( "ForeignInvoiceLine" ) ) {

            description = document.getDisplayName( true );

            if ( ! document.getValue( "Invoice" ).isNull() ) {
                // Get foreign invoice
                final DocumentLink foreignInvoiceLink = document.documentLinkValue( "Invoice" );
                // The invoice is loaded through the cache; the employee and date of the line come
                // from it.
                final Document foreignInvoice = getForeignInvoice( application, foreignInvoiceLink );

                // Get information from foreign invoice
                if ( foreignInvoice != null ) {
                    
                  if ( ! foreignInvoice.getValue( "Employee" ).isNull()) {
                    employee = application.getCaption(foreignInvoice.documentLinkValue( "Employee" ), false );
                    
                  }
                  if ( ! foreignInvoice.getValue( "InvoiceDate" ).isNull() )
                    date = foreignInvoice.dateValue( "InvoiceDate" ).getDateString();
                }
            }

            if ( ! document.getValue( "Description" ).isNull() )
                purpose = document.stringValue( "Description" );
            // For foreign invoice lines, netto and brutto are the internal and external amounts.
            netto = document.doubleValue( "AmountInternal" );
            brutto = document.doubleValue( "AmountExternal" );
        } else if ( document.getType().equals( "ItemSheet" ) ) {

            description = document.getDisplayName( true );

            if ( ! document.getValue( "Employee" ).isNull() )
              employee = application.getCaption( document.documentLinkValue( "Employee" ), false );

            if ( ! document.getValue( "Date" ).isNull() )
                date = document.dateValue( "Date" ).getDateString();
            if ( ! document.getValue( "Item" ).isNull() )
                purpose = application.getCaption( document.documentLinkValue( "Item" ), false );
            // For item sheets, netto is the selling price and the purpose is the caption of the
            // linked item.
            netto = document.doubleValue( "SellingPrice" );
            brutto = document.doubleValue( "AmountTotal" );
        }

        // Write line
        setFieldValue( "Description", row, description );
        setFieldValue( "Employee", row, employee );
        setFieldValue( "Date", row, date );
        setFieldValue( "Purpose", row, purpose );
        setFieldValue( "Netto", row, netto );
        setFieldValue( "Brutto", row, brutto );

        // Index 0 holds netto and index 1 brutto; fillCostSheet adds index 1 to the group totals.
        double[] result = new double[2];
        result[0] = netto;
        result[1] = brutto;

        return result;

    }




    /**
     * Get parent cost
     * 
     * @param document
     * @return
     */
    protected Document getParentCost( Document document ) {

      if ( document == null )
        return null;

      Value temp = document.getValue( "ParentCost" );
      if ( temp == null || temp.isNull() )
        return null;

      Document parent = null;
      // Cost documents that share a name also share one cached parent.
      String key = document.stringValue("Cost");

      if ( parentCostLookUp.containsKey( key ) ) {
        parent = (Document)parentCostLookUp.get( key );
      } else {
        // The document's own application is used for the load, not a field of this chart.
        Application application = document.getApplication();

        DocumentLink parentLink = temp.documentLinkValue();
        // Access control is lifted only around the load.
        parentLink.setAccessControl( false );
        try {
          parent = application.getDocument( parentLink );      
        } catch ( AccessException ex ) {
          application.handleException( ex );
        } catch ( DataNotFoundException ex ) {
          application.handleException( ex );
        }
        parentLink.setAccessControl( true );     

        // The result is stored, so later calls for the same cost name skip the datastore.
        parentCostLookUp.put( key, parent );
      }

      return parent;
    }




    /**
     * Gets foreign invoice from datastore
     * 
     * @param link
     * @return
     */
    protected Document getForeignInvoice( Application application, DocumentLink link ) {


        // Init result
        Document foreignInvoice = null;


        // Check if foreign invoice exists in lookup
        if ( foreignInvoicesHT.containsKey( link ) ) {
            foreignInvoice = (Document)foreignInvoicesHT.get( link );

            // if new null object not retrieved again
            if ( foreignInvoice != null ) {
                return foreignInvoice;
            }
        }

        // Load foreign invoice and store in lookup
        else {
            // Access control is lifted only for this load and restored right after it.
            link.setAccessControl( false );
            try {
                foreignInvoice = application.getDocument( link );
            } catch ( DataNotFoundException ex ) {
                application.handleException( ex );
            } catch ( AccessException ex ) {
                application.handleException( ex );
            }
            link.setAccessControl( true );

            // Update lookup
            foreignInvoicesHT.put( link, foreignInvoice );
        }

        return foreignInvoice;

    }



    /**
     * Returns factor to scale period2 ot period1
     * 
     * @param start1
     * @param end1
     * @param start2
     * @param end2
     * @return
     */
    protected double comparePeriods(DateTime start1, DateTime end1,
        DateTime start2, DateTime end2) {
      
      // Returns the length of the overlap of both periods divided by the length of period 2, in
      // milliseconds. When either period lacks a start or an end, the factor is 1, so the cost
      // counts in full. The factor lies between 0 and 1; a period 2 of zero length counts in full
      // when it lies within period 1, else not at all.
      double result = 1;
      
      // The overlap is worked out only when both periods are complete.
      if(start1!= null && end1!= null){
        if(start2!= null && end2!= null){


          // For example, with period 1 from day 0 to day 30 and period 2 from day 20 to day 60,
          // the overlap runs from day 20 to day 30, 10 days out of 40, giving 0.25.
          long overlapStart = Math.max( start1.getTime().getTime(), start2.getTime().getTime() );
          long overlapEnd = Math.min( end1.getTime().getTime(), end2.getTime().getTime() );
          // Periods that do not touch give a negative difference, which is clamped to 0.
          long msecs1 = Math.max( 0, overlapEnd - overlapStart );
          long msecs2 = end2.getTime().getTime() - start2.getTime().getTime();

          // This also catches a period 2 that ends before it starts.
          if ( msecs2 <= 0 )
            return overlapEnd >= overlapStart ? 1 : 0;
          
          result = (double)msecs1/(double)msecs2;

          return result;
        }else
          return 1;
      }else
        return 1;
    }

    /**
     * Registers this class with ChartRegistry under the keys "AssessmentChart" and
     * "PerformChartCostDetailQMC".
     */
    public void registerChart() {

        ChartRegistry.registerChart( "AssessmentChart", "PerformChartCostDetailQMC", this.getClass() );
    }



}
