/*
 * Builds a billing comparison chart that sets offers, budgets, advances, invoices, payments,
 * tracked cost, foreign invoices, foreign payments and the resulting differences and cover figures
 * side by side for each project. The top-level evaluate gathers the source documents for the
 * Start/End range, then reduces the project list to top projects (adding subprojects unless
 * TopProjectsOnly is set) and sorts it. For each project, the per-project evaluate writes three
 * rows (internal, external netto, external brutto), pulling totals from getCostOfType and adding
 * them into twelve shared three-slot sum arrays. printSums then writes those arrays as three
 * closing rows, and writeToOne writes the currency header cells. Each value goes to the "default"
 * worksheet and, when the second currency is enabled, also to a "secondary" worksheet multiplied
 * by a single exchange factor.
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
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.ForeignInvoiceLine;
import de.norvovex.project.ForeignPayment;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Payment;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.PreCaching;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.Hashtable;

/**
 * 
 * Creates a chart to compare offers, budgets, invoices and costs.
 * Displays status of invoices and payments of customers.
 * 
 * Parameters
 * 
 * Start: Date, End: Date, ShowAdvances: boolean, TopProjectsOnly: boolean
 * 
 * 
 */

public class FakturaChart extends AbstractProjectileChart {

	
	/**
	 * Each sum array has three slots that match the three row kinds written per project: index 0
	 * internal, index 1 external netto, index 2 external brutto; printSums reads them back in that
	 * order.
	 */
	protected double[] advancesSum;
	protected double[] offersSum;
	protected double[] budgetsSum;
	protected double[] invoicesSum;
	protected double[] paymentsSum;
	protected double[] trackedSum;
	protected double[] difference1Sum;
	protected double[] foreignInvoicesSum;
	protected double[] foreignPaymentsSum;
	protected double[] difference2Sum;
	protected double[] theoCoverSum;
	protected double[] coverSum;
	
  
  /**
   * Set only by the Application constructor, where it sorts on the "Project" value; evaluate
   * applies it to the project list before any rows are written.
   */
  protected Sorting sorting;
  /**
   * When true, every value is written a second time to the "secondary" worksheet, multiplied by
   * the exchange factor.
   */
  private boolean secondCurrency;
  /**
   * Read from the ShowAdvances parameter in evaluate before addColumns runs, because it decides
   * whether the Advances column exists at all.
   */
  private boolean showAdvances;
  
  /**
   * Holds the source data's project collection as received in evaluate, before it is reduced to
   * top projects or expanded with subprojects.
   */
  protected CollectionDocument filteredProjects;
  
  /**
   * Allocates the sum arrays only; sorting stays null and secondCurrency stays false here, unlike
   * the Application constructor.
   */
  public FakturaChart()
  {
    advancesSum = new double[3];
    offersSum = new double[3];
    budgetsSum = new double[3];
    invoicesSum = new double[3];
    paymentsSum = new double[3];
    trackedSum = new double[3];
    difference1Sum = new double[3];
    foreignInvoicesSum = new double[3];
    foreignPaymentsSum = new double[3];
    difference2Sum = new double[3];
    theoCoverSum = new double[3];
    coverSum = new double[3];
    
    advancesSum[0] = 0.0;
    advancesSum[1] = 0.0;
    advancesSum[2] = 0.0;
    
    offersSum[0] = 0.0;
    offersSum[1] = 0.0;
    offersSum[2] = 0.0;
    
    budgetsSum[0] = 0.0;
    budgetsSum[1] = 0.0;
    budgetsSum[2] = 0.0;
    
    invoicesSum[0] = 0.0;
    invoicesSum[1] = 0.0;
    invoicesSum[2] = 0.0;
    
    paymentsSum[0] = 0.0;
    paymentsSum[1] = 0.0;
    paymentsSum[2] = 0.0;
    
    trackedSum[0] = 0.0;
    trackedSum[1] = 0.0;
    trackedSum[2] = 0.0;
    
    difference1Sum[0] = 0.0;
    difference1Sum[1] = 0.0;
    difference1Sum[2] = 0.0;
    
    foreignInvoicesSum[0] = 0.0;
    foreignInvoicesSum[1] = 0.0;
    foreignInvoicesSum[2] = 0.0;
      
    foreignPaymentsSum[0] = 0.0;
    foreignPaymentsSum[1] = 0.0;
    foreignPaymentsSum[2] = 0.0;
      
    difference2Sum[0] = 0.0;
    difference2Sum[1] = 0.0;
    difference2Sum[2] = 0.0;
      
    theoCoverSum[0] = 0.0;
    theoCoverSum[1] = 0.0;
    theoCoverSum[2] = 0.0;
      
    coverSum[0] = 0.0;
    coverSum[1] = 0.0;
    coverSum[2] = 0.0;
    	    
  }
  
	/**
	 * Registers under the name "FakturaChart", sets up the project sorting and decides whether the
	 * secondary worksheet is filled.
	 */
	public FakturaChart(Application application)
  {
    super(application, "FakturaChart");
    
    this.advancesSum = new double[3];
    this.offersSum = new double[3];
    this.budgetsSum = new double[3];
    this.invoicesSum = new double[3];
    this.paymentsSum = new double[3];
    this.trackedSum = new double[3];
    this.difference1Sum = new double[3];
    this.foreignInvoicesSum = new double[3];
    this.foreignPaymentsSum = new double[3];
    this.difference2Sum = new double[3];
    this.theoCoverSum = new double[3];
    this.coverSum = new double[3];
    
    // Sorting on the "Project" value; this is the order in which evaluate writes the project rows.
    sorting = new Sorting( application );
    sorting.sort("Project",true);
    
    // The second currency is on by default and is switched off only by a non-null
    // ShowSecondCurrency system property whose boolean value is false.
    secondCurrency = true;
    if (application.hasSystemProperty("ShowSecondCurrency") &&
    		!application.getSystemProperty("ShowSecondCurrency").isNull()) {
    	secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
    }


  }
  
  /**
   * Renders the title, then the default worksheet, then the secondary worksheet, and finally the
   * parameter summary.
   */
  public void format( DocumentWriter output )
  {
    Text title = new Text(getTitle());
    format( title, (byte) 3 );
    output.add( title );
    output.add( new DocumentWriter.Space() );
    
    spreadSheet.selectWorksheet( "default" );
    spreadSheet.setWorksheetProperty( "BORDER", "1" );
    format( spreadSheet.selectColumn( 0 ), (byte) 2 );
    format( spreadSheet.selectRow( 0 ), (byte) 1 );
    output.add( spreadSheet );

    
    // Row 0 holds the headers, so a max row index above 0 means the secondary worksheet received
    // data rows and is worth printing.
    getSpreadSheet().selectWorksheet( "secondary" );
    if( getSpreadSheet().getMaxY() > 0 )
    {
      spreadSheet.selectWorksheet( "secondary" );
      spreadSheet.setWorksheetProperty( "BORDER", "1" );
      format( spreadSheet.selectColumn( 0 ), (byte) 2 );
      format( spreadSheet.selectRow( 0 ), (byte) 1 );
      output.add( spreadSheet );                   
    }
    
    // Show parameter information
    ChartUtils.addDefaultParameterInfo( this, output );    
  }
  
  /**
   * Column indexes are handed out in order, so with ShowAdvances on, Advances takes index 4 and
   * every later column moves right by one; with it off, Invoices sits at index 4.
   */
  protected void addColumns() {
      int column = 0;
      addColumn("default", column++, "Project", new TemplateBasedValueFormat());
      addColumn("default", column++, "Currency", new TemplateBasedValueFormat());
      addColumn("default", column++, "Offers", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "Budgets", new de.norvovex.util.DoubleFormat());
      if (showAdvances) {
    	  addColumn("default", column++, "Advances", new de.norvovex.util.DoubleFormat());
      }
      addColumn("default", column++, "Invoices", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "Payments", new de.norvovex.util.DoubleFormat()); 
      addColumn("default", column++, "Difference1", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "TrackedCost", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "ForeignInvoices", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "ForeignPayments", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "Difference2", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "Theoretical Cover", new de.norvovex.util.DoubleFormat());
      addColumn("default", column++, "Cover", new de.norvovex.util.DoubleFormat());
      
  }  
    
  
  /**
   * Drives the whole chart and always returns true; failures on single projects go to
   * handleException and do not stop the loop.
   */
  public boolean evaluate( Document parameters, ChartResult result )
  {    
    // The input filter is set up with the AssessmentChart.xml configuration and a project filter,
    // and it produces a map from document type to collection.
    ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChartFilter( application ), 
                                                            application.fullname("./config/charts/AssessmentChart.xml") );
    Hashtable data = filter.getSourceData( parameters );
    
    // This must run before addColumns, otherwise the Advances column would follow the previous
    // run's setting.
    showAdvances = false;
    if (parameters.hasValue("ShowAdvances")) {
    	showAdvances = parameters.booleanValue("ShowAdvances");
    }    
              
    addColumns();        
    generateColumnHeaders();
    
    // Replaces the six document-type entries in data with date- and status-filtered collections,
    // which getCostOfType later relies on.
    fillDocumentsOfType(parameters,data);
    
    Projectile projectile = (Projectile)application.getData("Projectile");
    String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant"  );
    String toCurrency   = projectile.getSecondaryCurrency().stringValue( "PrintConstant"  );
            
    // Conversion factor from the default to the secondary currency
    MoneyExchange moneyExchange = (MoneyExchange)application.getData("MoneyExchange");
    // Stays 0.0 when no exchange rate is found, which makes every secondary-worksheet amount zero;
    // with a rate of 1.1, for example, 250.0 becomes 275.0.
    double factor = 0.0;
    
    // The sums are reset on every evaluation, so calling evaluate again on the same instance does
    // not add to an earlier run's totals.
    advancesSum[0] = 0.0;
    advancesSum[1] = 0.0;
    advancesSum[2] = 0.0;
    
    offersSum[0] = 0.0;
    offersSum[1] = 0.0;
    offersSum[2] = 0.0;
    
    budgetsSum[0] = 0.0;
    budgetsSum[1] = 0.0;
    budgetsSum[2] = 0.0;
    
    invoicesSum[0] = 0.0;
    invoicesSum[1] = 0.0;
    invoicesSum[2] = 0.0;
    
    paymentsSum[0] = 0.0;
    paymentsSum[1] = 0.0;
    paymentsSum[2] = 0.0;
    
    trackedSum[0] = 0.0;
    trackedSum[1] = 0.0;
    trackedSum[2] = 0.0;
    
    difference1Sum[0] = 0.0;
    difference1Sum[1] = 0.0;
    difference1Sum[2] = 0.0;
    
    foreignInvoicesSum[0] = 0.0;
    foreignInvoicesSum[1] = 0.0;
    foreignInvoicesSum[2] = 0.0;
      
    foreignPaymentsSum[0] = 0.0;
    foreignPaymentsSum[1] = 0.0;
    foreignPaymentsSum[2] = 0.0;
      
    difference2Sum[0] = 0.0;
    difference2Sum[1] = 0.0;
    difference2Sum[2] = 0.0;
      
    theoCoverSum[0] = 0.0;
    theoCoverSum[1] = 0.0;
    theoCoverSum[2] = 0.0;
      
    coverSum[0] = 0.0;
    coverSum[1] = 0.0;
    coverSum[2] = 0.0;
    
    try {
      // Converts one unit of the default currency at the current date to get a multiplier; a
      // missing rate is ignored and leaves factor at 0.0.
      factor = moneyExchange.convert(1.0,fromCurrency,toCurrency,new DateTime());
    } catch( NoExchangeRateException ex ) {

    }
  
    // Kept before the project list below is reassigned by getTopProjects and addSubProjects.
    filteredProjects = (CollectionDocument)data.get("Project");
    
      
    
    // Get all projects out
    CollectionDocument projects = (CollectionDocument)data.get("Project");

    // When the source data has no project collection, every project is loaded with the SQL_LoadAll
    // property.
    if (projects==null) {
      // No projects in the source data: load all projects
      Query q = new Query();
      q.setDocumentType("Project");        
      q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
    
      projects = application.performQuery(q);
    }

    
    
    // Reduces the list to top-level projects; only when TopProjectsOnly is false are the
    // subproject trees added back, and each then gets its own rows.
    boolean topOnly = parameters.booleanValue("TopProjectsOnly");
    // Reduce to top projects; unless only top projects are wanted, add their subproject trees
    projects = projectile.getTopProjects( projects );
    if (!parameters.booleanValue("TopProjectsOnly")) {
        projects = projectile.addSubProjects( projects );  
    }       
    
	
    // Sort the projects
    projects.sort( sorting );
  
    // The recalculate cache is filled with job tracking periods once, before the loop, and then
    // passed to every project's budget and tracked-cost lookup.
    ComputationCache recalculateCache = projectile.getRecalculateCache();
    // Cache job tracking periods before evaluation
    PreCaching.cacheJobTrackingPeriods( application, recalculateCache );

    
    // Evaluate all projects
    for (int i=0; i<projects.getDocumentCount(); i++) {
      try {
		  // Each project is loaded from its link and appends three rows; an access or datastore
		  // error on one project is handled and the loop carries on with the next.
		  evaluate(application.getDocument(projects.getDocumentLink(i)),data,factor,topOnly,recalculateCache); 
      } catch (AccessException ex) {
    	  application.handleException(ex);
      } catch (DatastoreException ex) {
    	  application.handleException(ex);
      }      
    } 

    // The sums must be printed after all project rows, because printSums starts below the current
    // last row.
    printSums(data,factor);     
        

    
    
    // Writes the currency names into the Currency column headers last, so they replace the plain
    // column caption in row 0.
    writeToOne( factor );

    
    return true;
  }
  
  /**
   * Puts the default currency's print constant into header row 0 of the default worksheet and the
   * secondary currency's into the secondary worksheet; the factor argument is not read here.
   */
  protected void writeToOne( double factor )
  {
    Projectile projectile = (Projectile)application.getData("Projectile");
    String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant"  );
    String toCurrency   = projectile.getSecondaryCurrency().stringValue( "PrintConstant"  );    
    
    spreadSheet.selectWorksheet( "default" );
    // getColumn returns null when no "Currency" column was registered, which is mapped to -1 and
    // skips the default header write.
    int column = getColumn("Currency") == null ? -1 : getColumn("Currency").index;
    if( column > -1 )
    {
      spreadSheet.set( column, 0, new Cell( fromCurrency ) );
    }
    
    if( secondCurrency )
    {
      spreadSheet.selectWorksheet( "secondary" );
      spreadSheet.set( column, 0, new Cell( toCurrency ) );
    }    
  }  

  
  /**
   * Appends three rows for one project starting right below the current last row and adds its
   * figures into the shared sum arrays; the cost objects must all be non-null, and advanceCost is
   * read only when showAdvances is set.
   */
  protected void evaluate( Document project, Hashtable data, double factor, boolean topOnly, ComputationCache recalculateCache ) throws DatastoreException 
  {
    int row = spreadSheet.getMaxY()+1;
    Projectile projectile = (Projectile)application.getData("Projectile");
    projectile.getDefaultCurrency().stringValue( "PrintConstant"  );
    
    // Wraps the project document so budget and tracked cost can be computed through the
    // recalculate cache.
    Project projectUtil = projectile.createProject( project );
         
    
    
    Cost offerCost = null;
    Cost budgetCost = null;
    Cost advanceCost = null;
    Cost invoiceCost = null;
    Cost paymentCost = null;
    Cost trackedCost = null;
    Cost foreignInvoiceCost = null;
    Cost foreignPaymentCost = null;
    Hashtable jobTimes = new Hashtable();

    
    
    // Sums of this project's own offers, invoices, payments, foreign lines and foreign payments;
    // getCostOfType never returns null, so a project without documents yields zeros.
    offerCost = getCostOfType(data, "OfferHeader", project);
    if (showAdvances) {
    	advanceCost  = getCostOfType(data, "Advances", project);
    }
    invoiceCost = getCostOfType(data, "InvoiceHeader", project);
    paymentCost = getCostOfType(data, "Payment", project);
    foreignInvoiceCost = getCostOfType(data, "ForeignInvoiceLine", project);
    foreignPaymentCost = getCostOfType(data, "ForeignPayment", project);

   
    
    // With subprojects listed separately, each project passes false and shows only its own
    // figures, so nothing is counted twice.
    if (!topOnly) {
      budgetCost = projectUtil.getEstimatedCost( false, recalculateCache );
      trackedCost = projectUtil.getTrackedCost( false, recalculateCache, jobTimes );
    } else {

      //Following calculations are needed in case of topOnly calculation.

      CollectionDocument subProjects = projectUtil.getSubprojects(true);
      // In top-only mode the budget and tracked cost calls get true, and the document-based costs
      // of every subproject are added below, because subprojects get no rows of their own.
      budgetCost = projectUtil.getEstimatedCost( true, recalculateCache );
      trackedCost = projectUtil.getTrackedCost( true, recalculateCache, jobTimes );
      
      
      // getSubprojects is called with true, and each returned subproject's offers, invoices,
      // payments and foreign documents are added to the top project's totals.
      for (int subProjectIndex=0;subProjectIndex<subProjects.getCollection().size();subProjectIndex++) {
        Document subProjectDoc = null;
        try {
          subProjectDoc =  application.getDocument(subProjects.getDocumentLink(subProjectIndex));
        } catch (AccessException ex) {
            application.handleException(ex);
        } catch (DataNotFoundException ex) {
            application.handleException(ex);
        }
        
        // A subproject that could not be loaded contributes nothing; its error has already gone to
        // handleException.
        if (subProjectDoc!=null) {

          
          Cost tempCost = null;
          tempCost = getCostOfType(data, "OfferHeader", subProjectDoc);
          offerCost = addCosts(offerCost, tempCost);
        
          if (showAdvances) {
        	  tempCost = getCostOfType(data, "Advances", subProjectDoc);
        	  advanceCost = addCosts(advanceCost, tempCost);
          }
          
          tempCost = getCostOfType(data, "InvoiceHeader", subProjectDoc);
          invoiceCost = addCosts(invoiceCost, tempCost);

          tempCost = getCostOfType(data, "Payment", subProjectDoc);
          paymentCost = addCosts(paymentCost, tempCost);

          tempCost = getCostOfType(data, "ForeignInvoiceLine", subProjectDoc);
          foreignInvoiceCost = addCosts(foreignInvoiceCost, tempCost);

          tempCost = getCostOfType(data, "ForeignPayment", subProjectDoc);
          foreignPaymentCost = addCosts(foreignPaymentCost, tempCost);
          
        }
      }
      

    }

    
    
    
    
    
    
    // Create column entries  
    // Line 1 - Internal
    
    setFieldValue("default", "Project",  row, new Value(project.getDisplayName(false)));
    // The first row of each project is labeled with the "Internal" caption and carries internal
    // amounts.
    setFieldValue("default", "Currency", row, new Value(application.getCaption("Chart", "Internal")));
    if (secondCurrency) {
      setFieldValue("secondary", "Project",  row, new Value(project.getDisplayName(false)));
      setFieldValue("secondary", "Currency",  row, new Value(application.getCaption("Chart", "Internal")));
    }

    // Internal offer value is the internal actual of the summed offer cost; budgets use the
    // internal estimated value instead.
    double offersInt = offerCost.getInternalActual().doubleValue();
    offersSum[0] += offersInt;
    setFieldValue("default", "Offers",  row, new Value(offersInt));
    if (secondCurrency) setFieldValue("secondary", "Offers",  row, new Value(offersInt*factor));

    
    double budgetsInt = budgetCost.getInternalEstimated().doubleValue();
    budgetsSum[0] += budgetsInt;
    setFieldValue("default", "Budgets",  row, new Value(budgetsInt));
    if (secondCurrency) setFieldValue("secondary", "Budgets",  row, new Value(budgetsInt*factor));
    
    if (showAdvances) {
    	double advancesInt = advanceCost.getInternalActual().doubleValue();
    	advancesSum[0] += advancesInt;
    	setFieldValue("default", "Advances",  row, new Value(advancesInt));
    	if (secondCurrency) setFieldValue("secondary", "Advances",  row, new Value(advancesInt*factor));
    }
    
    double invoicesInt = invoiceCost.getInternalActual().doubleValue();
    invoicesSum[0] += invoicesInt;
    setFieldValue("default", "Invoices",  row, new Value(invoicesInt));
    if (secondCurrency) setFieldValue("secondary", "Invoices",  row, new Value(invoicesInt*factor));

    
    
    
    // Payments, Difference1, foreign payments, Difference2 and both cover values are written as
    // 0.0 on the internal row.
    setFieldValue("default", "Payments",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Payments",  row, new Value(0.0));
    
    
    
    difference1Sum[0] += 0.0;
    setFieldValue("default", "Difference1",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Difference1",  row, new Value(0.0));
    
    
    
    
    // The netto value of the foreign invoices is subtracted from internal tracked cost; for
    // example, tracked 5000 with foreign lines of 1200 netto shows 3800.
    double foreignInvoicesNetto = foreignInvoiceCost.getExternalActualNetto().doubleValue();
    double trackedInt = trackedCost.getInternalActual().doubleValue() - foreignInvoicesNetto;
    trackedSum[0] += trackedInt;
    setFieldValue("default", "TrackedCost",  row, new Value(trackedInt));
    if (secondCurrency) setFieldValue("secondary", "TrackedCost",  row, new Value(trackedInt*factor));

    // The same foreign netto amount is added to both slot 0 here and slot 1 on the netto row.
    foreignInvoicesSum[0] += foreignInvoicesNetto;
    setFieldValue("default", "ForeignInvoices",  row, new Value(foreignInvoicesNetto));
    if (secondCurrency) setFieldValue("secondary", "ForeignInvoices",  row, new Value(foreignInvoicesNetto*factor));
    
    setFieldValue("default", "ForeignPayments",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "ForeignPayments",  row, new Value(0.0));
    
    setFieldValue("default", "Difference2",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Difference2",  row, new Value(0.0));
    
    
    setFieldValue("default", "Theoretical Cover", row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Theoretical Cover",  row, new Value(0.0));
    setFieldValue("default", "Cover",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Cover",  row, new Value(0.0));
    
    row++;
    
    
    
    // Line 2 - EXTERNAL Netto
    
    setFieldValue("default", "Currency",  row, new Value(application.getCaption("Chart", "External Netto")));
    if (secondCurrency) setFieldValue("secondary", "Currency",  row, new Value(application.getCaption("Chart", "External Netto")));

    // The second row uses external netto values for every column.
    double offersExt = offerCost.getExternalActualNetto().doubleValue();
    offersSum[1] += offersExt;
    setFieldValue("default", "Offers",  row, new Value(offersExt));
    if (secondCurrency) setFieldValue("secondary", "Offers",  row, new Value(offersExt*factor));

    
    
    
    double budgetsExt = budgetCost.getExternalEstimatedNetto().doubleValue();
    budgetsSum[1] += budgetsExt;
    setFieldValue("default", "Budgets",  row, new Value(budgetsExt));
    if (secondCurrency) setFieldValue("secondary", "Budgets",  row, new Value(budgetsExt*factor));

    if (showAdvances) {
    	double advancesExt = advanceCost.getExternalActualNetto().doubleValue();
    	advancesSum[1] += advancesExt;
    	setFieldValue("default", "Advances",  row, new Value(advancesExt));
    	if (secondCurrency) setFieldValue("secondary", "Advances",  row, new Value(advancesExt*factor));
    }
    

    double invoicesExt = invoiceCost.getExternalActualNetto().doubleValue();
    invoicesSum[1] += invoicesExt;
    setFieldValue("default", "Invoices",  row, new Value(invoicesExt));
    if (secondCurrency) setFieldValue("secondary", "Invoices",  row, new Value(invoicesExt*factor));

    double paymentsExt = paymentCost.getExternalActualNetto().doubleValue();
    paymentsSum[1] += paymentsExt;
    setFieldValue("default", "Payments",  row, new Value(paymentsExt));
    if (secondCurrency) setFieldValue("secondary", "Payments",  row, new Value(paymentsExt*factor));

    // Difference1 = invoiced minus paid netto; the sum receives the exact value, but a slightly
    // negative result in the open range (-0.008, 0) is shown as 0, e.g. 100.00 - 100.005 = -0.005
    // displays as 0.
    double diff = invoicesExt - paymentsExt;
    difference1Sum[1] += diff;
    if (diff < 0 && diff > -0.008) {
    	diff = 0;
    }
    setFieldValue("default", "Difference1",  row, new Value(diff));
    if (secondCurrency) setFieldValue("secondary", "Difference1",  row, new Value(diff*factor));
    
    
    
    
    
    // External tracked cost is the external netto tracked value minus the brutto, not netto,
    // amount of the foreign invoices.
    double foreignInvoicesBrutto = foreignInvoiceCost.getExternalActualBrutto().doubleValue();
    double trackedExt = trackedCost.getExternalActualNetto().doubleValue() - foreignInvoicesBrutto;
    trackedSum[1] += trackedExt;
    setFieldValue("default", "TrackedCost",  row, new Value(trackedExt));
    if (secondCurrency) setFieldValue("secondary", "TrackedCost",  row, new Value(trackedExt*factor));

    foreignInvoicesSum[1] += foreignInvoicesNetto;
    setFieldValue("default", "ForeignInvoices",  row, new Value(foreignInvoicesNetto));
    if (secondCurrency) setFieldValue("secondary", "ForeignInvoices",  row, new Value(foreignInvoicesNetto*factor));
    
    // Only payments that getCostOfType kept for this project (receipt above zero, invoice billed
    // and linked to one of the project's foreign lines) are counted.
    double foreignPaymentsNetto = foreignPaymentCost.getExternalActualNetto().doubleValue();
    foreignPaymentsSum[1] += foreignPaymentsNetto;
    setFieldValue("default", "ForeignPayments",  row, new Value(foreignPaymentsNetto));
    if (secondCurrency) setFieldValue("secondary", "ForeignPayments",  row, new Value(foreignPaymentsNetto*factor));
    
    
    // Difference2 = foreign invoices netto minus foreign payments netto; unlike Difference1, it is
    // not rounded to 0 near zero.
    difference2Sum[1] += foreignInvoicesNetto - foreignPaymentsNetto;
    setFieldValue("default", "Difference2",  row, new Value(foreignInvoicesNetto - foreignPaymentsNetto));
    if (secondCurrency) setFieldValue("secondary", "Difference2",  row, new Value( (foreignInvoicesNetto - foreignPaymentsNetto) *factor));
    
    // Theoretical cover
    
    double theoCover = invoicesExt - trackedExt-foreignInvoicesNetto;
    // Theoretical cover = invoices netto - external tracked - foreign invoices netto; e.g. 10000 -
    // 3000 - 2000 = 5000.
    theoCoverSum[1] += invoicesExt - trackedExt-foreignInvoicesNetto;
    setFieldValue("default", "Theoretical Cover",  row, new Value( theoCover ) );
    if (secondCurrency) setFieldValue("secondary", "Theoretical Cover",  row, new Value( theoCover *factor));
    
    // Real cover
    double cover = paymentsExt - trackedExt-foreignPaymentsNetto;
    // Real cover uses payments instead of invoices: payments netto - external tracked - foreign
    // payments netto; e.g. 8000 - 3000 - 1500 = 3500.
    coverSum[1] += paymentsExt - trackedExt-foreignPaymentsNetto;
    setFieldValue("default", "Cover",  row, new Value( cover ) );
    if (secondCurrency) setFieldValue("secondary", "Cover",  row, new Value( cover*factor));
    
    
    
    
    
    
    
    row++;   
    
 


    
    
    // Line 3 - EXTERNAL Brutto
    
    setFieldValue("default", "Currency",  row, new Value(application.getCaption("Chart", "External Brutto")));
    if (secondCurrency) setFieldValue("secondary", "Currency",  row, new Value(application.getCaption("Chart", "External Brutto")));

    // The third row uses external brutto values; budgets, tracked cost and both cover columns are
    // written as 0.0 on it.
    double offersBrutto = offerCost.getExternalActualBrutto().doubleValue();
    offersSum[2] += offersBrutto;
    setFieldValue("default", "Offers",  row, new Value(offersBrutto));
    if (secondCurrency) setFieldValue("secondary", "Offers",  row, new Value(offersBrutto*factor));
    
    
    setFieldValue("default", "Budgets",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Budgets",  row, new Value(0.0));

    if (showAdvances) {
    	double advancesBrutto = advanceCost.getExternalActualBrutto().doubleValue();
    	advancesSum[2] += advancesBrutto;
    	setFieldValue("default", "Advances",  row, new Value(advancesBrutto));
        if (secondCurrency) setFieldValue("secondary", "Advances",  row, new Value(advancesBrutto*factor));
    }
    
    double invoicesBrutto = invoiceCost.getExternalActualBrutto().doubleValue();
    invoicesSum[2] += invoicesBrutto;
    setFieldValue("default", "Invoices",  row, new Value(invoicesBrutto));
    if (secondCurrency) setFieldValue("secondary", "Invoices",  row, new Value(invoicesBrutto*factor));

    double paymentsBrutto = paymentCost.getExternalActualBrutto().doubleValue();
    paymentsSum[2] += paymentsBrutto;
    setFieldValue("default", "Payments",  row, new Value(paymentsBrutto));
    if (secondCurrency) setFieldValue("secondary", "Payments",  row, new Value(paymentsBrutto*factor));

    // Brutto Difference1 is invoices minus payments with no near-zero rounding.
    difference1Sum[2] += invoicesBrutto - paymentsBrutto;
    setFieldValue("default", "Difference1",  row, new Value(invoicesBrutto - paymentsBrutto));
    if (secondCurrency) setFieldValue("secondary", "Difference1", row, new Value((invoicesBrutto - paymentsBrutto)*factor));   
    

    
    
    
    
    
    setFieldValue("default", "TrackedCost",  row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "TrackedCost", row, new Value(0.0));

    // Reads the same brutto foreign invoice value already used for trackedExt, this time to fill
    // the ForeignInvoices column of the brutto row.
    double foreignIvoicesBrutto = foreignInvoiceCost.getExternalActualBrutto().doubleValue();
    foreignInvoicesSum[2] += foreignIvoicesBrutto;
    setFieldValue("default", "ForeignInvoices",  row, new Value(foreignIvoicesBrutto));
    if (secondCurrency) setFieldValue("secondary", "ForeignInvoices", row, new Value(foreignIvoicesBrutto*factor));   

    double foreignPaymentsBrutto = foreignPaymentCost.getExternalActualBrutto().doubleValue();
    foreignPaymentsSum[2] += foreignPaymentsBrutto;
    setFieldValue("default", "ForeignPayments",  row, new Value(foreignPaymentsBrutto));
    if (secondCurrency) setFieldValue("secondary", "ForeignPayments", row, new Value(foreignPaymentsBrutto*factor));   
    

    
    difference2Sum[2] += foreignIvoicesBrutto - foreignPaymentsBrutto;
    setFieldValue("default", "Difference2",  row, new Value(foreignIvoicesBrutto - foreignPaymentsBrutto));
    if (secondCurrency) setFieldValue("secondary", "Difference2", row, new Value((foreignIvoicesBrutto - foreignPaymentsBrutto)*factor));   
    

 
    setFieldValue("default", "Theoretical Cover", row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Theoretical Cover", row, new Value(0.0));

    setFieldValue("default", "Cover", row, new Value(0.0));
    if (secondCurrency) setFieldValue("secondary", "Cover", row, new Value(0.0));

    
    
    row++;
    

  }
  
  /**
   * Appends three total rows below the last project row; only the first of them carries the "Sum"
   * caption in the Project column.
   */
  public void printSums( Hashtable data, double factor )
  {
    int row = spreadSheet.getMaxY()+1;
    // Create sum rows: internal, external netto, external brutto
    
    setFieldValue("default", "Project",  row, new Value(application.getCaption("Chart", "Sum")));
    if (secondCurrency) setFieldValue("secondary", "Project",  row, new Value(application.getCaption("Chart", "Sum")));
    

    // k walks the three sum slots in the same internal, netto, brutto order that evaluate used
    // when adding into them.
    for (int k=0;k<3;k++) {
      
      if (k==0) {
        setFieldValue("default", "Currency", row, new Value(application.getCaption("Chart", "Internal")));
        if (secondCurrency) setFieldValue("secondary", "Currency", row, new Value(application.getCaption("Chart", "Internal")));
      } else if (k==1) {
        setFieldValue("default", "Currency", row, new Value(application.getCaption("Chart", "External Netto")));
        if (secondCurrency) setFieldValue("secondary", "Currency", row, new Value(application.getCaption("Chart", "External Netto")));
      } else {
        setFieldValue("default", "Currency", row, new Value(application.getCaption("Chart", "External Brutto")));
        if (secondCurrency) setFieldValue("secondary", "Currency", row, new Value(application.getCaption("Chart", "External Brutto")));
      }      
      
      setFieldValue("default", "Offers", row, new Value(offersSum[k]));
      if (secondCurrency) setFieldValue("secondary", "Offers", row, new Value(offersSum[k]*factor));      
      setFieldValue("default", "Budgets", row, new Value(budgetsSum[k]));
      if (secondCurrency) setFieldValue("secondary", "Budgets", row, new Value(budgetsSum[k]*factor));
      // Advances sums are printed only when the column exists, matching addColumns.
      if (showAdvances) {
    	  setFieldValue("default", "Advances", row, new Value(advancesSum[k]));
    	  if (secondCurrency) setFieldValue("secondary", "Advances", row, new Value(advancesSum[k]*factor));
      }
      setFieldValue("default", "Invoices", row, new Value(invoicesSum[k]));
      if (secondCurrency) setFieldValue("secondary", "Invoices", row, new Value(invoicesSum[k]*factor));      
      setFieldValue("default", "Payments", row, new Value(paymentsSum[k]));
      if (secondCurrency) setFieldValue("secondary", "Payments", row, new Value(paymentsSum[k]*factor));      


      setFieldValue("default", "Difference1", row, new Value(difference1Sum[k]));
      if (secondCurrency) setFieldValue("secondary", "Difference1", row, new Value(difference1Sum[k]*factor));      

      
      
      setFieldValue("default", "TrackedCost", row, new Value(trackedSum[k]));
      if (secondCurrency) setFieldValue("secondary", "TrackedCost", row, new Value(trackedSum[k]*factor));      
      setFieldValue("default", "ForeignInvoices", row, new Value(foreignInvoicesSum[k]));
      if (secondCurrency) setFieldValue("secondary", "ForeignInvoices", row, new Value(foreignInvoicesSum[k]*factor));      
      setFieldValue("default", "ForeignPayments", row, new Value(foreignPaymentsSum[k]));
      if (secondCurrency) setFieldValue("secondary", "ForeignPayments", row, new Value(foreignPaymentsSum[k]*factor));      
      setFieldValue("default", "Difference2", row, new Value(difference2Sum[k]));
      if (secondCurrency) setFieldValue("secondary", "Difference2", row, new Value(difference2Sum[k]*factor));      
      
      
      setFieldValue("default", "Theoretical Cover", row, new Value(theoCoverSum[k]));
      if (secondCurrency) setFieldValue("secondary", "Theoretical Cover", row, new Value(theoCoverSum[k]*factor));      
      setFieldValue("default", "Cover", row, new Value(coverSum[k]));
      
      
      if (secondCurrency) setFieldValue("secondary", "Cover", row, new Value(coverSum[k]*factor));      


      
      row++;
    }
    

  }
  
  /**
   * Returns one Cost holding the summed internal actual, external netto and external brutto for
   * one project and one document kind; an empty or fully unreadable group gives a Cost of zeros.
   */
  public Cost getCostOfType(Hashtable data, String documentType, Document project) {
    Projectile projectile = (Projectile)application.getData("Projectile");
    Value v = new Value(0.0);
    Cost costSum   = new Cost(v,v,v,v,v,v,projectile);
    
    double internal = 0.0;
    double nettoExternal = 0.0;
    double bruttoExternal = 0.0;
    
    CollectionDocument group;
    // The group comes from data, so fillDocumentsOfType must have run first; "Advances" is not a
    // data key and instead reuses the invoice collection.
    group = (CollectionDocument)data.get(documentType);
    if (documentType.equals("Advances")) {
    	group = (CollectionDocument)data.get("InvoiceHeader");
    }
    Query query = new Query();
    
    
    if (documentType.equals("OfferHeader")) {
       query.setDocumentType( "OfferHeader" );
       // Restricts the offers to those whose Project value is a link to the given project.
       query.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
       group =  group.filterDocuments( query );
    } else if (documentType.equals("InvoiceHeader") || documentType.equals("Advances")) {
       query.setDocumentType( "InvoiceHeader" );
       query.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
       group = group.filterDocuments( query );
       
       
       Document invoiceTemplate = application.getTemplate("InvoiceHeader");
       // The allocation split only applies when the invoice template has an InvoiceAllocation
       // field; without it, "Advances" and "InvoiceHeader" return the same invoices.
       if (invoiceTemplate.hasValue("InvoiceAllocation")) {
 	     if (documentType.equals("InvoiceHeader")) {
 	        // Invoices: drop those allocated as MA or UA
 	        for (int i=0;i<group.getDocumentCount();i++) {
 	          boolean removeDoc = false;
 	          
 	          Document invoiceHeader = group.getDocument(i);
 	          if (!invoiceHeader.getValue("InvoiceAllocation").isNull()) {
 	            String allocation = invoiceHeader.stringValue("InvoiceAllocation");
 	            if (allocation.equals("MA") || allocation.equals("UA")) {
 	              removeDoc = true;
 	            }
 	          }
 	          
 	          if (removeDoc) {
 	            group.removeDocument(invoiceHeader);
 	            // Removing a document shifts the next one into index i, so i is stepped back to
 	            // check that index again.
 	            i--;
 	          }
 	          
 	        }
 	     } else {
 	        // Advances: keep only those allocated as MA or UA
 	        for (int i=0;i<group.getDocumentCount();i++) {
 		          boolean removeDoc = false;
 		          
 		          Document invoiceHeader = group.getDocument(i);
 		          if (invoiceHeader.getValue("InvoiceAllocation").isNull()) {
 		            removeDoc = true;
 		          } else {
 			          String allocation = invoiceHeader.stringValue("InvoiceAllocation");
 			          if (!allocation.equals("MA") && !allocation.equals("UA")) {
 			            removeDoc = true;
 			          }
 		          }
 		          
 		          if (removeDoc) {
 		            group.removeDocument(invoiceHeader);
 		            i--;
 		          }
         }       
 	     }

    	
       }
       
       
    } else if (documentType.equals("Payment")) {
       query.setDocumentType( "Payment" );
       query.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
       group = group.filterDocuments( query ); 
    } else if (documentType.equals("ForeignInvoiceLine")) {
       query.setDocumentType( "ForeignInvoiceLine" );
       query.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
       // First the project's own foreign invoice lines, then a new empty collection that takes
       // over the group's settings and is filled below.
       CollectionDocument oldGroup = group.filterDocuments( query );
       
       CollectionDocument newGroup = new CollectionDocumentImpl(group);
       newGroup.getCollection().clear();
       
       
       CollectionDocument invoiceGroup = (CollectionDocument)data.get("ForeignInvoice");
       // Loads all billed foreign invoices; this query runs again on every call, so once per
       // project and once per subproject.
       Query q = new Query(invoiceGroup);
       q.setDocumentType("ForeignInvoice");        
       q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
       q.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) ) );
      
       invoiceGroup = application.performQuery(q);
       
       
       // Keep only lines whose invoice is billed
       for (int k=0;k<oldGroup.getCollection().size();k++) {
    	   DocumentLink link = oldGroup.getCollection().get(k).documentLinkValue();
           Document foreignInvoiceLine = null;
           try {
            foreignInvoiceLine = application.getDocument(link);
           } catch( AccessException ex ) {  
            application.handleException(ex);
           } catch( DataNotFoundException ex ) {
            application.handleException(ex);
           }
           if (foreignInvoiceLine!=null) {
        	   ForeignInvoiceLine forUtil = new ForeignInvoiceLine(foreignInvoiceLine);
        	   Document foreignInvoice = forUtil.getInvoice();
        	   
        	   if (foreignInvoice!=null) {
        		   if (invoiceGroup.getCollection().contains(new Value(new DocumentLink(foreignInvoice)))) {
        			   newGroup.getCollection().add(new Value(new DocumentLink(foreignInvoiceLine)));
        		   }
        	   }
       
           }
       }
       
       group = newGroup;
       
    } else if (documentType.equals("ForeignPayment")) {
        // Foreign payments are not filtered by project directly; they are matched to the project
        // through the invoices of its foreign lines.
        CollectionDocument paymentGroup = (CollectionDocument)data.get("ForeignPayment");
        CollectionDocument lineGroup = (CollectionDocument)data.get("ForeignInvoiceLine");
        CollectionDocument invoiceGroup = (CollectionDocument)data.get("ForeignInvoice");
        query.setDocumentType( "ForeignInvoiceLine" );
        query.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( project ) ) ) );
        lineGroup = lineGroup.filterDocuments( query );        
       
        CollectionDocument newGroup = new CollectionDocumentImpl(group);
        newGroup.getCollection().clear();

        // Collects the billed invoices referenced by the project's lines; a duplicate entry does
        // no harm because it is only checked with contains.
        CollectionDocument tempGroup = new CollectionDocumentImpl(group);
        tempGroup.getCollection().clear();
        	
        // Collect the billed invoices of the project's lines
    	for (int k=0;k<lineGroup.getCollection().size();k++) {
        	DocumentLink link = lineGroup.getCollection().get(k).documentLinkValue();
        	Document line = null;
            try {
            	line = application.getDocument(link);
            } catch( AccessException ex ) {  
             application.handleException(ex);
            } catch( DataNotFoundException ex ) {
             application.handleException(ex);
            }
            if (line!=null) {
            	ForeignInvoiceLine lineUtil = new ForeignInvoiceLine(line);
            	Document foreignInvoice = lineUtil.getInvoice();
            	if (foreignInvoice!=null) {
	     			   if (foreignInvoice.stringValue("InvoiceStatus").equals("Billed")) {
	     				     tempGroup.getCollection().add(new Value(new DocumentLink(foreignInvoice)));
	     			   }
            	}
            }
    	}
                
        // Keep only payments with a receipt that belong to one of these invoices
        for (int k=0;k<paymentGroup.getCollection().size();k++) {
         DocumentLink link = paymentGroup.getCollection().get(k).documentLinkValue();
         Document payment = null;
         try {
          payment = application.getDocument(link);
         } catch( AccessException ex ) {  
          application.handleException(ex);
         } catch( DataNotFoundException ex ) {
          application.handleException(ex);
         }
         if (payment!=null) {

           // Only payments with a positive Receipt are considered, and only those whose invoice is
           // in the collected set are kept.
           if (payment.doubleValue("Receipt")>0.0) {
	        	 ForeignPayment paymentUtil = new ForeignPayment(payment);
	        	 Document foreignInvoice = paymentUtil.getInvoice();
	        	 
	        	 if (foreignInvoice!=null) {
	        		   if (tempGroup.getCollection().contains(new Value(new DocumentLink(foreignInvoice)))) {
	        			   newGroup.getCollection().add(new Value(new DocumentLink(payment)));
	        		   }
	        	 }
           }
         }
        }
    	
    	
    	group = newGroup;
    }
    
    // Each kept document is loaded and turned into a Cost by the helper for its type; a document
    // that fails to load adds a zero Cost.
    Collection collection = group.getCollection();
    for (int i=0; i<collection.size(); i++) {
      Cost cost = new Cost(v,v,v,v,v,v,projectile);
      DocumentLink link = collection.get(i).documentLinkValue();
      Document document = null;
      
      try {
       document = application.getDocument(link);
      } catch( AccessException ex ) {  
       application.handleException(ex);
      } catch( DataNotFoundException ex ) {
       application.handleException(ex);
      }
      
      if (document!=null) {
        
        
        if (documentType.equals("OfferHeader")) {
          OfferHeader offerUtil = new OfferHeader(document);
          cost = offerUtil.getCosts();
        } else if (documentType.equals("InvoiceHeader") || documentType.equals("Advances")) {
          InvoiceHeader invoiceUtil = new InvoiceHeader(document);
          cost = invoiceUtil.getCosts();
        } else if (documentType.equals("Payment")) {
          Payment paymentUtil = new Payment(document);
          cost = paymentUtil.getCosts();
        } else if (documentType.equals("ForeignInvoiceLine")) {
          ForeignInvoiceLine forUtil = new ForeignInvoiceLine(document);
          cost = forUtil.getCosts();
        } else if (documentType.equals("ForeignPayment")) {
            ForeignPayment forUtil = new ForeignPayment(document);
            // Foreign payment costs are asked for with the project's link, unlike the other types,
            // which take no argument.
            cost = forUtil.getCosts(new DocumentLink(project));
        }
      } 
      internal += cost.getInternalActual().doubleValue();
      nettoExternal += cost.getExternalActualNetto().doubleValue();
      bruttoExternal += cost.getExternalActualBrutto().doubleValue(); 
      
      // Rebuilt after every document with the running totals in the internal-actual,
      // external-brutto and external-netto positions; all other positions stay zero.
      costSum   = new Cost( v, new Value(internal), v, new Value(bruttoExternal),v,new Value(nettoExternal),projectile);
      
   }   

    return costSum;
  }  
  
  
  /**
   * Adds the internal actual, external netto and external brutto of two costs into a new Cost;
   * both arguments must be non-null, and estimated values are not carried over.
   */
  protected Cost addCosts(Cost costA, Cost costB) {
    Projectile projectile = (Projectile)application.getData("Projectile");
    Value v = new Value(0.0);
    Cost costSum   = new Cost(v,v,v,v,v,v,projectile);    
    
    double internal = 0.0;
    double nettoExternal = 0.0;
    double bruttoExternal = 0.0;
    
    internal += costA.getInternalActual().doubleValue();
    nettoExternal += costA.getExternalActualNetto().doubleValue();
    bruttoExternal += costA.getExternalActualBrutto().doubleValue();
    internal += costB.getInternalActual().doubleValue();
    nettoExternal += costB.getExternalActualNetto().doubleValue();
    bruttoExternal += costB.getExternalActualBrutto().doubleValue();
    
    costSum   = new Cost( v, new Value(internal), v, new Value(bruttoExternal),v,new Value(nettoExternal),projectile);
    
    return costSum;
  }
  
  /**
   * Fills data with six filtered collections, one per document type, overwriting any earlier
   * entry; Start and End are optional and inclusive, and a null value leaves that side open.
   */
  protected void fillDocumentsOfType( Document parameters, Hashtable data )
  {
      Projectile projectile = (Projectile)application.getData("Projectile");
      DateTime start = null;

      if( !parameters.getValue("Start").isNull() )
      {
        start = parameters.dateTimeValue("Start");
      }

      DateTime end = null;
      if( !parameters.getValue("End").isNull() )
      {
        end = parameters.dateTimeValue("End");
      }

      String documentType = "";

      String[] documentTypes = new String[6];
	  documentTypes[0] = "InvoiceHeader";
      documentTypes[1] = "OfferHeader";         
      documentTypes[2] = "Payment";
      documentTypes[3] = "ForeignInvoiceLine";
      documentTypes[4] = "ForeignInvoice";
      documentTypes[5] = "ForeignPayment";


      // The loop runs over all six types, so every type that getCostOfType reads is present in
      // data afterwards.
      for (int i=0; i<6; i++) {
        documentType = documentTypes[i];  

        CollectionDocument group = null;
        group = (CollectionDocument)data.get(documentType);
        Query query = new Query();
        query.setDocumentType( documentType );        
        query.setSpecialProperty( "SQL_LoadAll", new Value(true) );
        
        // Invoices and foreign invoices must be "Billed" and fall in range by InvoiceDate.
        if( documentType.equals("InvoiceHeader") || documentType.equals("ForeignInvoice") ) {

          query.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) ) );

          if( start != null )
          {
            query.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );
          }

          if( end != null )
          {
            query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
          }        

        } else if (documentType.equals("OfferHeader")) {
          // Offers must have status "Offer Included" and are limited by OfferDate.
          query.addQueryExpression( new QueryExpression( "OfferStatus", (byte) 0, new Value( "Offer Included" ) ) );

          if( start != null )
          {
            query.add( Query.exp( "OfferDate", ">=", new Value( start ) ) );
          }

          if( end != null )
          {
            query.add( Query.exp( "OfferDate", "<=", new Value( end ) ) );
          }          
        } else if (documentType.equals("Payment") || documentType.equals("ForeignPayment")) {
            // Payments and foreign payments are limited by Date only; foreign invoice lines get no
            // extra expression, so only their type restricts them.
            if( start != null )
            {
              query.add( Query.exp( "Date", ">=", new Value( start ) ) );
            }

            if( end != null )
            {
              query.add( Query.exp( "Date", "<=", new Value( end ) ) );
            }          
        }   

        CollectionDocument result =  new CollectionDocumentImpl(application);
        // With no source collection for the type, the query loads everything of that type;
        // otherwise it filters the collection the input filter returned.
        if (group==null) {
        	result =  application.performQuery(query);
        } else {
        	result = group.filterDocuments(query);
        }
        data.put(documentType, result);        
      }
  }
  
  
  /**
   * Registers this class with ChartRegistry under "AssessmentChart" and "FakturaChart" so it can
   * be found and created by those names.
   */
  public void registerChart()
  {
    //Register this chart
    ChartRegistry.registerChart("AssessmentChart", "FakturaChart", getClass() );
  }  
  
}
