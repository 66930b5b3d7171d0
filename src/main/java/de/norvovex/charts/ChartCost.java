/*
 * Builds a cost report that sets each project's internal budget against its actual internal cost,
 * grouped by cost type, in a default currency and optionally a second one. The public evaluate
 * loads the source data, works out one conversion factor and the project list, and calls the
 * protected per-project evaluate once per project. That method writes the project's block of rows
 * and legend line and adds its per-cost-type figures into a shared map. Afterwards evaluate writes
 * the rows that add all projects together. format later writes both worksheets and can draw a
 * chart through createImage, which relies on the row positions that evaluate recorded.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.Address;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.GraphicChart;
import com.infodesire.v20.chart.Range;
import com.infodesire.v20.chart.Selection;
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
import com.infodesire.v20.gui.cgi.html.Image;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.project.Project;
import de.norvovex.project.ResourceUsage;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Fills two worksheets, "default" for the figures and "legend" for project details, through the
 * column helpers of AbstractProjectileChart. The fields set by evaluate are read later by format
 * and createImage, so evaluate must run first on an instance.
 */
public class ChartCost
        extends AbstractProjectileChart
{
    /**
     * Set at the start of evaluate and read by format and createImage; it stays null until
     * evaluate has run.
     */
    protected Document          parameters;
    protected Sorting           sorting;
    protected Projectile        projectile;
    /**
     * Decides whether addColumns creates the Currency2 and second-currency figure columns and
     * whether writeToOne fills the Currency2 header.
     */
    private boolean             secondCurrency;
    /**
     * Maps each cost type to the row just above its all-projects row, filled in evaluate.
     * createImage adds one to the first entry to find where the block of cost-type rows starts.
     */
    protected TreeMap           costTypeCoordiantes;    //Coordinates for the costType
    /**
     * When true, getCost resolves every cost link to its top cost, so the figures are grouped
     * under top-level cost types.
     */
    protected boolean           groupByTopCost;



    /**
     * Leaves every field declared here at its Java default, so evaluate and format cannot run on
     * an instance built this way.
     */
    public ChartCost () {

    }



    public ChartCost ( Application application ) {
        super ( application, "ChartCost" );
        projectile = (Projectile) application.getData ( "Projectile" );
        sorting = new Sorting ( application );
        sorting.sort ( "Project", true );

        // A second currency is shown by default, and the ShowSecondCurrency system property
        // overrides this only when it exists and is not null.
        secondCurrency = true;
        if (
            application.hasSystemProperty ( "ShowSecondCurrency" ) &&
                    !application.getSystemProperty ( "ShowSecondCurrency" ).isNull ()
        ) {
            secondCurrency = application.getSystemProperty ( "ShowSecondCurrency" ).booleanValue ();
        }

        // A TreeMap keeps the cost types in key order, which the all-projects rows and createImage
        // both depend on.
        costTypeCoordiantes = new TreeMap();
        groupByTopCost = false;

    }



    /**
     * Columns are numbered with a running index for each worksheet, so their order here sets the
     * column positions. The index restarts at 0 for the legend sheet. With the second currency on,
     * the default sheet has ten columns (0 to 9); without it, six.
     */
    protected void addColumns () {
        int x = 0;

        addColumn ( "default", x++, "Project", new TemplateBasedValueFormat () );
        addColumn ( "default", x++, "CostType", new TemplateBasedValueFormat () );
        addColumn ( "default", x++, "Currency1", new TemplateBasedValueFormat () );
        // The first-currency amounts use the BudgetIntern field format of the Budget template,
        // while the second-currency amounts below use DoubleFormat.
        addColumn ( "default", x++, "InternalBudget1", new TemplateBasedValueFormat ( application.getTemplate ( "Budget" ), "BudgetIntern" ) );
        addColumn ( "default", x++, "InternalCost1", new TemplateBasedValueFormat ( application.getTemplate ( "Budget" ), "BudgetIntern" ) );
        addColumn ( "default", x++, "Differences1", new TemplateBasedValueFormat ( application.getTemplate ( "Budget" ), "BudgetIntern" ) );

        if ( secondCurrency ) {
            addColumn ( "default", x++, "Currency2", new TemplateBasedValueFormat () );
            addColumn ( "default", x++, "InternalBudget2", new DoubleFormat () );
            addColumn ( "default", x++, "InternalCost2", new DoubleFormat () );
            addColumn ( "default", x++, "Differences2", new DoubleFormat () );
        }

        x = 0;
        addColumn ( "legend", x++, "Project", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "Activity", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "Customer", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "Contact", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "ProjectCurrency", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "ProjectLeaders", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "CostCenter", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "EstimatedBegin", new TemplateBasedValueFormat () );
        addColumn ( "legend", x++, "EstimatedEnd", new TemplateBasedValueFormat () );

    }



    public boolean evaluate ( Document parameters, ChartResult result ) {
        /**
         * Perform the evaluation of the chart here.
         * if true is returned, output will be done, otherwise not.
         */
        this.parameters = parameters;
        // Columns are set up on every call, before any setFieldValue, because setFieldValue looks
        // columns up by name.
        addColumns ();

        // The filter is built from the ChartCostFilter and the ChartCost.xml configuration, and it
        // returns the preloaded source collections keyed by document type name ("Project",
        // "ItemSheet", "Receipt" and so on). A type may be missing from the table, and the code
        // then queries the datastore for it.
        ChartInputDataFilter filter = new ChartInputDataFilter ( application, new ChartCostFilter ( application ), application.fullname ( "./config/charts/ChartCost.xml" ) );

        Hashtable data = filter.getSourceData ( parameters );

        String fromCurrency = projectile.getDefaultCurrency ().stringValue ( "PrintConstant" );
        String toCurrency = projectile.getSecondaryCurrency ().stringValue ( "PrintConstant" );
        int precision1 = projectile.getDefaultCurrency ().intValue ( "CurrencyPrecision" );
        int precision2 = projectile.getSecondaryCurrency ().intValue ( "CurrencyPrecision" );
        // The precisions read above are passed into the per-project evaluate.
        MoneyExchange moneyExchange = (MoneyExchange) application.getData ( "MoneyExchange" );

        //check config document if Cost should be Grouped by top cost
        Document config = projectile.getCustomization ( "Projectile" );
        if ( config.hasValue ( "GroupByTopCost" ) ) {
            groupByTopCost = config.booleanValue ( "GroupByTopCost" );
        }

        // The factor is the value of one unit of the default currency in the secondary currency at
        // the current time. Every second-currency figure is a first-currency figure times this
        // factor. For example, a factor of 1.1 turns a budget of 1000 into 1100. With no exchange
        // rate the factor stays 0, so all second-currency columns show 0.
        double factor = 0d;
        try {
            factor = moneyExchange.convert ( 1.0, fromCurrency, toCurrency, new DateTime () );
        }
        catch ( NoExchangeRateException ex ) {
            //fall back to a factor of 0.0
        }

        // With no preloaded Project collection, every Project document is loaded from the
        // datastore.
        CollectionDocument projects = (CollectionDocument) data.get ( "Project" );
        if ( projects == null ) {
            Query q = new Query ();
            q.setSpecialProperty ( "SQL_LoadAll", new Value ( true ) );
            q.setDocumentType ( "Project" );
            projects = application.performQuery ( q );
        }


        // The list is reduced to top projects first. Unless TopProjectsOnly is set, the
        // subprojects are then added back, so each subproject gets its own block of rows, and the
        // per-project evaluate then counts only that project's own data.
        projects = projectile.getTopProjects ( projects );
        if ( !parameters.booleanValue ( "TopProjectsOnly" ) ) {
            projects = projectile.addSubProjects ( projects );
        }

        projects.sort ( application.getDescriptiveSorting () );

        // Holds budget, actual cost and difference, in that order, summed over every project that
        // evaluated without an exception.
        double[] sum = new double[ 3 ];

        for ( int i = 0; i < 3; i++ ) {
            sum[ i ] = 0;
        }

        // Passed to each per-project call, which adds its cost-type figures here. Stored arrays
        // are added to in place, so the map ends up holding the all-projects total for each cost
        // type.
        TreeMap costMap = new TreeMap (); //contains the sum for each costType of the three currencies
        for ( int i = 0; i < projects.getDocumentCount (); i++ ) {

            double[] localSum = null;
            try {
                localSum = evaluate (
                        application.getDocument ( projects.getDocumentLink ( i ) ),
                        parameters.booleanValue ( "TopProjectsOnly" ),
                        data,
                        parameters.dateTimeValue ( "Start" ),
                        parameters.dateTimeValue ( "End" ),
                        factor,
                        precision1,
                        precision2,
                        costMap
                );
            }
            catch ( AccessException ex ) {
                // If a project document cannot be read, the error is reported, localSum stays null
                // and that project adds nothing to the totals.
                application.handleException ( ex );
            }
            catch ( DataNotFoundException ex ) {
                application.handleException ( ex );
            }

            if ( localSum != null ) {
                sum[ 0 ] += localSum[ 0 ];
                sum[ 1 ] += localSum[ 1 ];
                sum[ 2 ] += localSum[ 2 ];
            }
        }
        spreadSheet.selectWorksheet ( "default" );
        // Each block of rows starts one row below the lowest row written so far, so rows are
        // appended in the order they are produced.
        int row = spreadSheet.getMaxY () + 1;
        setFieldValue ( "Project", row, application.getCaption ( "Chart", "AllProjectsTotal" ) );

        //put costs in Table
        Iterator iterator = costMap.keySet ().iterator ();
        while ( iterator.hasNext () ) {
            String costType = (String) iterator.next ();
            // The row stored is the one before this cost type's own row. The first key points at
            // the AllProjectsTotal caption row, and createImage adds one to reach the first
            // cost-type row. The cost-type rows follow one another in key order.
            costTypeCoordiantes.put ( costType, new Value ( row ) );
            double[] array = (double[]) costMap.get ( costType );
            row = spreadSheet.getMaxY () + 1;

            setFieldValue ( "Project", row, " " );
            setFieldValue ( "CostType", row, costType );
            setFieldValue ( "InternalBudget1", row, array[ 0 ] );
            setFieldValue ( "InternalCost1", row, array[ 1 ] );
            setFieldValue ( "Differences1", row, array[ 2 ] );
            // The second-currency values are computed from the first-currency sums, so they depend
            // only on the factor and not on any stored exchange data.
            setFieldValue ( "InternalBudget2", row, array[ 0 ] * factor );
            setFieldValue ( "InternalCost2", row, array[ 1 ] * factor );
            setFieldValue ( "Differences2", row, array[ 2 ] * factor );
        }

        //add totals to spreadsheet
        row = spreadSheet.getMaxY () + 1;
        setFieldValue ( "Project", row, application.getCaption ( "Chart", "Total" ) );
        setFieldValue ( "CostType", row, " " );
        setFieldValue ( "InternalBudget1", row, sum[ 0 ] );
        setFieldValue ( "InternalCost1", row, sum[ 1 ] );
        setFieldValue ( "Differences1", row, sum[ 2 ] );
        setFieldValue ( "InternalBudget2", row, sum[ 0 ] * factor );
        setFieldValue ( "InternalCost2", row, sum[ 1 ] * factor );
        setFieldValue ( "Differences2", row, sum[ 2 ] * factor );
        // Runs after all rows are written, so the headers and the currency codes in row 0 are set
        // up over the finished sheets.
        writeToOne ( factor, fromCurrency, toCurrency );

        return true;
    }



    /**
     * Needs evaluate to have filled the worksheets and stored parameters first. The image is made
     * and added only when WithImage is present and true.
     */
    public void format ( DocumentWriter output ) {
        /**
         * output the data to the given outputstream
         */
        Text title = new Text ( getTitle () );
        title.setBold ( true );
        output.add ( title );
        output.add ( new DocumentWriter.Space () );

        ChartUtils.addWorksheet ( this, output, application.getCaption ( "Chart", "Cost" ), "default" );
        ChartUtils.addWorksheet ( this, output, application.getCaption ( "Chart", "Legend" ), "legend" );

        ChartUtils.addDefaultParameterInfo ( this, output );

        if ( parameters.hasValue ( "WithImage" ) && parameters.booleanValue ( "WithImage" ) ) {
            String filename = ChartUtils.getDefaultImageFileName ( parameters );
            // createImage can return null (no cost types, or drawing failed); the file is then
            // still passed to setImage, but no Image element is added to the output.
            File imageFile = createImage ( filename );
            setImage ( imageFile );
            if ( imageFile != null ) {
                output.add ( new Image ( filename ) );
            }
        }

    }



    /**
     * creates an image and gives back a file
     * @param filename the image name
     * @return the image as file
     */
    public File createImage ( String filename ) {

        // Width has no default and is read as given. Height falls back to 600 and the chart type
        // to 2 when the parameter is missing or null. The chart type is read as a string and then
        // turned into an int.
        int width = (int) parameters.intValue ( "Width" );

        // get Height and Layout
        int height = 600; //default Height
        if ( parameters.hasValue ( "Height" ) && !parameters.getValue ( "Height" ).isNull () )
            height = parameters.intValue ( "Height" );

        //get Chart Type
        int chartType = 2;
        if ( parameters.hasValue ( "ChartType" ) && !parameters.getValue ( "ChartType" ).isNull () )
            chartType = new Value ( parameters.stringValue ( "ChartType" ) ).intValue ();

        // The column indexes come from the default worksheet, which holds the all-projects
        // cost-type rows written by evaluate.
        spreadSheet.selectWorksheet ( "default" );
        int costTypeID = (int) getColumn ( "CostType" ).index;
        int budgetID = (int) getColumn ( "InternalBudget1" ).index;
        int costID = (int) getColumn ( "InternalCost1" ).index;
        int differenceID = (int) getColumn ( "Differences1" ).index;
        // Without any cost type recorded by evaluate there is nothing to draw, and null is
        // returned.
        if ( costTypeCoordiantes.isEmpty () ) {
            return null;
        }
        String startKey = (String) costTypeCoordiantes.firstKey ();
        // The cost-type rows are consecutive, so the range runs from the first stored row plus one
        // over as many rows as there are cost types. For example, if the first key maps to row 40
        // and there are 3 cost types, rows 41 to 43 are charted.
        int startRow = ( (Value) costTypeCoordiantes.get ( startKey ) ).intValue () + 1;
        int maxRow = startRow + costTypeCoordiantes.size () - 1;

        // The cost-type names in these rows become the categories of the chart, and the three
        // series below take budget, cost and difference from the same rows.
        Selection costTypes = new Selection ( new Range ( new Address ( costTypeID, startRow, false ), new Address ( costTypeID, maxRow, false ) ) );
        GraphicChart chart = new GraphicChart ( spreadSheet, costTypes );
        Iterator iterator = costTypeCoordiantes.keySet ().iterator ();

        //put the the different costTypes to Graphic
        if ( iterator.hasNext () ) {
            String costTypesKey = (String) iterator.next ();
            ( (Value) costTypeCoordiantes.get ( costTypesKey ) ).intValue ();

            // Only first-currency columns are charted, which matches the default currency passed
            // as the axis label to draw.
            Selection budget = new Selection ( new Range ( new Address ( budgetID, startRow, false ), new Address ( budgetID, maxRow, false ) ) );
            chart.addSeries ( budget, application.getCaption ( "Chart", "InternalBudget1" ) );

            Selection cost = new Selection ( new Range ( new Address ( costID, startRow, false ), new Address ( costID, maxRow, false ) ) );
            chart.addSeries ( cost, application.getCaption ( "Chart", "InternalCost1" ) );

            Selection difference = new Selection ( new Range ( new Address ( differenceID, startRow, false ), new Address ( differenceID, maxRow, false ) ) );
            chart.addSeries ( difference, application.getCaption ( "Chart", "Differences1" ) );

        }

        try {
            File file = new File ( filename );

            // Any failure while drawing is logged and the method returns null instead of a file.
            chart.draw ( getTitle (), application.getCaption ( "Chart", "CostType" ), projectile.getDefaultCurrency ().stringValue ( "PrintConstant" ), width, height, (byte) chartType, true, file, (byte) 0 );
            return file;
        }
        catch ( Exception ex ) {
            application.log ( ex );
        }
        return null;
    }



    /**
     * Builds the column headers of both worksheets. Row 0 of the Currency1 column, and of
     * Currency2 when the second currency is shown, gets the print constant of that currency. The
     * default sheet is handled first and the legend sheet is left selected afterwards.
     */
    protected void writeToOne ( double factor, String currency1, String currency2 ) {

        spreadSheet.selectWorksheet ( "default" );
        generateColumnHeaders ();

        int currencyID1 = getColumn ( "Currency1" ) == null ? -1 : (int) getColumn ( "Currency1" ).index;
        spreadSheet.set ( currencyID1, 0, new Cell ( currency1 ) );
        if ( secondCurrency ) {
            int currencyID2 = getColumn ( "Currency2" ) == null ? -1 : (int) getColumn ( "Currency2" ).index;
            spreadSheet.set ( currencyID2, 0, new Cell ( currency2 ) );
        }
        spreadSheet.selectWorksheet ( "legend" );
        generateColumnHeaders ();
    }



    /**
     * Writes one project's block to the default sheet and returns the block's budget, cost and
     * difference totals. The block has a name row, a work-cost row, one row per budgeted cost
     * type, one row per cost type that has costs but no budget, and a Total row. The method also
     * writes the project's legend row. Each cost-type array is added into costMap, and a new key
     * stores the local array itself, so later calls add into that array.
     */
    protected double[] evaluate (
            Document topProject,
            boolean topProjectsOnly,
            Hashtable data,
            DateTime begin,
            DateTime end, double factor,
            int precision1,
            int precision2, TreeMap costMap
    )
    {
        spreadSheet.selectWorksheet ( "default" );
        int row = spreadSheet.getMaxY () + 1;

        double[] array = new double[3];
        for ( int i = 0; i < 3; i++ ) {
            array[ i ] = 0;
        }

        double[] sum = new double[3];
        for ( int i = 0; i < 3; i++ ) {
            sum[ i ] = 0;
        }

        Project projectUtil = null;

        // The Project helper built here supplies job cost, subprojects, budgets, foreign invoice
        // lines and time for the rest of the method.
        projectUtil = projectile.createProject ( topProject );
        setFieldValue ( "Project", row, topProject.getDisplayName ( false ) );
        setFieldValue ( "CostType", row, "" );
        setFieldValue ( "InternalBudget1", row, "" );
        setFieldValue ( "InternalCost1", row, "" );
        setFieldValue ( "Differences1", row, "" );
        setFieldValue ( "InternalBudget2", row, "" );
        setFieldValue ( "InternalCost2", row, "" );
        setFieldValue ( "Differences2", row, "" );


        // The name row keeps its figure cells empty, and the cost rows start directly below it.
        row++;

        try {
            // Gets the work cost of the period from begin to end. A datastore failure is reported
            // and skips the work-cost row, so array stays all zero and is not added to costMap or
            // sum.
            Cost jobCost = projectUtil.getTotalJobCost (
                    topProjectsOnly,
                    begin,
                    end,
                    projectile.getRecalculateCache (),
                    new Hashtable ()
            );

            String costType = application.getCaption ( "Chart", "WorkCost" );
            setFieldValue ( "CostType", row, costType );
            setFieldValue ( "InternalBudget1", row, jobCost.getInternalEstimated ().doubleValue () );
            array[ 0 ] = jobCost.getInternalEstimated ().doubleValue ();
            setFieldValue ( "InternalCost1", row, jobCost.getInternalActual ().doubleValue () );
            array[ 1 ] = jobCost.getInternalActual ().doubleValue ();
            setFieldValue ( "Differences1", row, jobCost.getInternalEstimated ().doubleValue () - jobCost.getInternalActual ().doubleValue () );
            // The difference is budget minus actual. For example, an estimate of 1200 and an
            // actual of 900 give 300, and an overrun gives a negative value.
            array[ 2 ] = jobCost.getInternalEstimated ().doubleValue () - jobCost.getInternalActual ().doubleValue ();

            if ( !costMap.containsKey ( costType ) ) { //add values in costMap for Total
                costMap.put ( costType, array );
            }
            else {
                double[] sumArray = (double[]) costMap.get ( costType );
                sumArray = addArray ( sumArray, array );
                costMap.put ( costType, sumArray );
            }

            // The second-currency value reads back the first-currency cell just written in this
            // row and multiplies it by factor. The index becomes -1 only when the column lookup
            // returns null.
            setFieldValue ( "InternalBudget2", row, spreadSheet.get ( getColumn ( "InternalBudget1" ) == null ? -1 : (int) getColumn ( "InternalBudget1" ).index, row ).getNumber () * factor );
            setFieldValue ( "InternalCost2", row, spreadSheet.get ( getColumn ( "InternalCost1" ) == null ? -1 : (int) getColumn ( "InternalCost1" ).index, row ).getNumber () * factor );

            setFieldValue ( "Differences2", row, spreadSheet.get ( getColumn ( "Differences1" ) == null ? -1 : (int) getColumn ( "Differences1" ).index, row ).getNumber () * factor );

            sum = addArray ( sum, array );
            row++;
        }
        catch ( DatastoreException ex ) {
            application.handleException ( ex );
        }

        Hashtable costs = new Hashtable ();
        Hashtable budgets = new Hashtable ();

        // One query selects the documents of every cost source below. With topProjectsOnly it
        // combines one expression for each subproject and one for the top project itself, so their
        // data count under the top project. Otherwise it matches only this project.
        Query q = new Query ();
        if ( topProjectsOnly ) {
            Projectile projectile = (Projectile) application.getData ( "Projectile" );

            CollectionDocument subProjects = projectUtil.getSubprojects ( true );
            if ( subProjects.getDocumentCount () != 0 ) {
                QueryExpression[] qe = new QueryExpression[ subProjects.getDocumentCount () + 1 ];
                for ( int i = 0; i < subProjects.getDocumentCount (); i++ ) {
                    qe[ i ] = new QueryExpression ( "Project", (byte) 0, new Value ( subProjects.getDocumentLink ( i ) ) );
                }
                qe[ subProjects.getDocumentCount () ] = new QueryExpression ( "Project", (byte) 0, new Value ( new DocumentLink ( topProject ) ) );
                q.addQueryExpression ( new QueryExpression (
                                false,
                                qe
                        )
                );
            }
            else {
                q.addQueryExpression ( new QueryExpression ( "Project", (byte) 0, new Value ( new DocumentLink ( topProject ) ) ) );
            }
        }
        else {
            q.addQueryExpression ( new QueryExpression ( "Project", (byte) 0, new Value ( new DocumentLink ( topProject ) ) ) );
        }
        CollectionDocument itemSheets = (CollectionDocument) data.get ( "ItemSheet" );
        CollectionDocument receipts = (CollectionDocument) data.get ( "Receipt" );
        CollectionDocument travels = (CollectionDocument) data.get ( "Travel" );
        CollectionDocument drives = (CollectionDocument) data.get ( "Drive" );
        CollectionDocument directCosts = (CollectionDocument) data.get ( "DirectCost" );
        CollectionDocument resourceUsages = (CollectionDocument) data.get ( "ResourceUsage" );
        // Budgets are added up per cost type, named by the Cost field of the resolved cost
        // document. A budget whose cost cannot be resolved is dropped.
        CollectionDocument allBudgets = projectUtil.getActualBudgets ( topProjectsOnly );

        //get all Budgets and sum it by Costs

        for ( int i = 0; i < allBudgets.getDocumentCount (); i++ ) {
            Document budget = allBudgets.getDocument ( i );
            double budgetAmount = budget.doubleValue ( "BudgetIntern" );
            DocumentLink link = budget.documentLinkValue ( "Cost" );
            Document costDoc = getCost ( application, link, groupByTopCost );
            if ( costDoc != null ) {
                String costType = costDoc.stringValue ( "Cost" );
                Double temp = (Double) budgets.get ( costType );
                if ( temp == null ) {
                    temp = new Double ( budgetAmount );
                    budgets.put ( costType, temp );
                }
                else {
                    temp = new Double ( temp.doubleValue () + budgetAmount );
                    budgets.put ( costType, temp );
                }
            }
        }

        // Preloaded collections are filtered in memory with the same query. A missing type is
        // loaded from the datastore after the query's document type is set to that type.
        q.setSpecialProperty ( "SQL_LoadAll", new Value ( true ) );

        if ( itemSheets != null ) {
            itemSheets = itemSheets.filterDocuments ( q );
        }
        else {
            q.setDocumentType ( "ItemSheet" );
            itemSheets = application.performQuery ( q );
        }
        if ( receipts != null ) {
            receipts = receipts.filterDocuments ( q );
        }
        else {
            q.setDocumentType ( "Receipt" );
            receipts = application.performQuery ( q );
        }

        if ( directCosts != null ) {
            directCosts = directCosts.filterDocuments ( q );
        }
        else {
            q.setDocumentType ( "DirectCost" );
            directCosts = application.performQuery ( q );
        }

        if ( travels != null ) {
            travels = travels.filterDocuments ( q );
        }
        else {
            q.setDocumentType ( "Travel" );
            travels = application.performQuery ( q );
        }
        if ( drives != null ) {
            drives = drives.filterDocuments ( q );
        }
        else {
            q.setDocumentType ( "Drive" );
            drives = application.performQuery ( q );
        }
        if ( resourceUsages != null ) {
            resourceUsages = resourceUsages.filterDocuments ( q );
        }
        else {
            q.setDocumentType ( "ResourceUsage" );
            resourceUsages = application.performQuery ( q );
        }

        // Item sheets without a Cost link are pooled under "Sachkosten", valued at the linked
        // item's PurchasePrice. A sheet without an Item link adds nothing, and one whose item
        // cannot be loaded is reported and skipped.
        double sachKosten = 0;
        double kosten;
        for ( int i = 0; i < itemSheets.getDocumentCount (); i++ ) {
            Document itemSheet = itemSheets.getDocument ( i );
            DocumentLink link;
            DocumentLink itemLink = itemSheet.documentLinkValue ( "Item" );
            if ( itemLink != null ) {
                itemLink.setAccessControl ( false );
                Document item = null;
                try {
                    item = application.getDocument ( itemLink );
                }
                catch ( Exception ex ) {
                    application.handleException ( ex );
                    continue;
                }

                kosten = item.doubleValue ( "PurchasePrice" );
                if ( itemSheet.hasValue ( "Cost" ) && !itemSheet.getValue ( "Cost" ).isNull () ) {
                    link = itemSheet.documentLinkValue ( "Cost" );
                    Document costDoc = getCost ( application, link, groupByTopCost );
                    if ( costDoc != null ) {
                        String costType = costDoc.stringValue ( "Cost" );
                        Double temp = (Double) costs.get ( costType );
                        if ( temp == null ) {
                            temp = new Double ( kosten );
                            costs.put ( costType, temp );
                        }
                        else {
                            temp = new Double ( temp.doubleValue () + kosten );
                            costs.put ( costType, temp );
                        }
                    }
                }
                else {
                    sachKosten += kosten;
                }
            }
        }

        // The pooled entry is added only when it is nonzero. It is added to any entry already stored
        // under the same name, and the same holds for "Fahrtkosten" and "Reisekosten" below.
        if ( sachKosten != 0.0 ) {
            costs.put ( "Sachkosten", new Double ( sachKosten + ( costs.get ( "Sachkosten" ) == null ? 0.0 : ( (Double) costs.get ( "Sachkosten" ) ).doubleValue () ) ) );
        }
        // Only drives not linked to a Travel are counted. Their Amount goes to the resolved cost
        // type, or into the "Fahrtkosten" pool when no Cost is set.
        double fahrtKosten = 0;
        for ( int i = 0; i < drives.getDocumentCount (); i++ ) {
            Document drive = drives.getDocument ( i );
            if ( drive.documentLinkValue ( "Travel" ) == null ) {
                kosten = drive.doubleValue ( "Amount" );
                if ( drive.hasValue ( "Cost" ) && !drive.getValue ( "Cost" ).isNull () ) {
                    DocumentLink link = drive.documentLinkValue ( "Cost" );
                    Document costDoc = getCost ( application, link, groupByTopCost );
                    if ( costDoc != null ) {
                        String costType = costDoc.stringValue ( "Cost" );
                        Double temp = (Double) costs.get ( costType );
                        if ( temp == null ) {
                            temp = new Double ( kosten );
                            costs.put ( costType, temp );
                        }
                        else {
                            temp = new Double ( temp.doubleValue () + kosten );
                            costs.put ( costType, temp );
                        }
                    }
                }
                else {
                    fahrtKosten += kosten;
                }
            }
        }

        if ( fahrtKosten != 0.0 ) {
            costs.put ( "Fahrtkosten", new Double ( fahrtKosten + ( costs.get ( "Fahrtkosten" ) == null ? 0.0 : ( (Double) costs.get ( "Fahrtkosten" ) ).doubleValue () ) ) );
        }
        // Each travel's Sum goes to its cost type, or into the "Reisekosten" pool when no Cost is
        // set.
        double reiseKosten = 0;
        for ( int i = 0; i < travels.getDocumentCount (); i++ ) {
            Document travel = travels.getDocument ( i );
            kosten = travel.doubleValue ( "Sum" );
            if ( travel.hasValue ( "Cost" ) && !travel.getValue ( "Cost" ).isNull () ) {
                DocumentLink link = travel.documentLinkValue ( "Cost" );
                Document costDoc = getCost ( application, link, groupByTopCost );
                if ( costDoc != null ) {
                    String costType = costDoc.stringValue ( "Cost" );
                    Double temp = (Double) costs.get ( costType );
                    if ( temp == null ) {
                        temp = new Double ( kosten );
                        costs.put ( costType, temp );
                    }
                    else {
                        temp = new Double ( temp.doubleValue () + kosten );
                        costs.put ( costType, temp );
                    }
                }
            }
            else {
                reiseKosten += kosten;
            }
        }
        if ( reiseKosten != 0.0 ) {
            costs.put ( "Reisekosten", new Double ( reiseKosten + ( costs.get ( "Reisekosten" ) == null ? 0.0 : ( (Double) costs.get ( "Reisekosten" ) ).doubleValue () ) ) );
        }
        // Receipts linked to a Travel are skipped. The rest have no pool, so when getCost returns
        // null the receipt adds nothing.
        for ( int i = 0; i < receipts.getDocumentCount (); i++ ) {
            Document receipt = receipts.getDocument ( i );

            if ( receipt.documentLinkValue ( "Travel" ) == null ) {
                kosten = receipt.doubleValue ( "Amount" );
                DocumentLink link = receipt.documentLinkValue ( "Cost" );
                Document costDoc = getCost ( application, link, groupByTopCost );
                if ( costDoc != null ) {
                    String costType = costDoc.stringValue ( "Cost" );
                    Double temp = (Double) costs.get ( costType );
                    if ( temp == null ) {
                        temp = new Double ( kosten );
                        costs.put ( costType, temp );
                    }
                    else {
                        temp = new Double ( temp.doubleValue () + kosten );
                        costs.put ( costType, temp );
                    }
                }
            }
        }
        // Direct costs use the same rule as receipts: Amount goes to the resolved cost type, or is
        // dropped when getCost returns null.
        for ( int i = 0; i < directCosts.getDocumentCount (); i++ ) {
            Document directCost = directCosts.getDocument ( i );
            kosten = directCost.doubleValue ( "Amount" );
            DocumentLink link = directCost.documentLinkValue ( "Cost" );
            Document costDoc = getCost ( application, link, groupByTopCost );
            if ( costDoc != null ) {
                String costType = costDoc.stringValue ( "Cost" );
                Double temp = (Double) costs.get ( costType );
                if ( temp == null ) {
                    temp = new Double ( kosten );
                    costs.put ( costType, temp );
                }
                else {
                    temp = new Double ( temp.doubleValue () + kosten );
                    costs.put ( costType, temp );
                }
            }
        }
        // Only foreign invoice lines whose invoice header has InvoiceStatus "Billed" count, with
        // their AmountInternal. A line whose header cannot be read, including one with no Invoice
        // link, is reported and skipped.
        CollectionDocument foreignInvoices = projectUtil.getActualForeignInvoiceLines ( topProjectsOnly );
        for ( int i = 0; i < foreignInvoices.getDocumentCount (); i++ ) {
            Document foreignInvoice = foreignInvoices.getDocument ( i );
            //check if Status is billed
            DocumentLink foreignInvoiceHeaderLink = foreignInvoice.documentLinkValue ( "Invoice" );
            Document foreignInvoiceHeader = null;
            try {
                foreignInvoiceHeaderLink.setAccessControl ( false );
                foreignInvoiceHeader = application.getDocument ( foreignInvoiceHeaderLink );
                if ( foreignInvoiceHeader.stringValue ( "InvoiceStatus" ) == null || !foreignInvoiceHeader.stringValue ( "InvoiceStatus" ).equals ( "Billed" ) ) {
                    continue; //not billed? than go next.
                }
            }
            catch ( Exception ex ) {
                application.handleException ( ex );
                continue;
            }

            kosten = foreignInvoice.doubleValue ( "AmountInternal" );
            DocumentLink link = foreignInvoice.documentLinkValue ( "Cost" );
            Document costDoc = getCost ( application, link, groupByTopCost );
            if ( costDoc != null ) {
                String costType = costDoc.stringValue ( "Cost" );
                Double temp = (Double) costs.get ( costType );
                if ( temp == null ) {
                    temp = new Double ( kosten );
                    costs.put ( costType, temp );
                }
                else {
                    temp = new Double ( temp.doubleValue () + kosten );
                    costs.put ( costType, temp );
                }
            }

        }
        // Every resource usage is counted under the cost type of the ProjectCost document held as
        // application data, using the first value of getPrices(true).
        for ( int i = 0; i < resourceUsages.getDocumentCount (); i++ ) {
            Document resourceUsage = resourceUsages.getDocument ( i );

            ResourceUsage resUtil = new ResourceUsage ( resourceUsage );
            double[] prices = resUtil.getPrices ( true );
            kosten = prices[ 0 ];
            DocumentLink link = new DocumentLink ( (Document) application.getData ( "ProjectCost" ) );
            Document costDoc = getCost ( application, link, groupByTopCost );
            if ( costDoc != null ) {
                String costType = costDoc.stringValue ( "Cost" );
                Double temp = (Double) costs.get ( costType );
                if ( temp == null ) {
                    temp = new Double ( kosten );
                    costs.put ( costType, temp );
                }
                else {
                    temp = new Double ( temp.doubleValue () + kosten );
                    costs.put ( costType, temp );
                }
            }

        }
        // Hashtable enumeration order is not defined, so the row order of the budget rows is not
        // set here. When a budgeted type has no actual cost, cost is 0 and the difference equals
        // the budget. For example, budget 500 and actual 320 give a difference of 180.
        Enumeration budgetKeys = budgets.keys ();
        while ( budgetKeys.hasMoreElements () ) {
            String costType = (String) budgetKeys.nextElement ();
            setFieldValue ( "CostType", row, costType );
            setFieldValue ( "InternalBudget1", row, ( (Double) budgets.get ( costType ) ).doubleValue () );

            double[] temp = new double[3];
            for ( int i = 0; i < 3; i++ ) {
                temp[ i ] = 0;
            }

            temp[ 0 ] = ( (Double) budgets.get ( costType ) ).doubleValue ();
            Double actual = (Double) costs.get ( costType );
            if ( actual == null ) {
                setFieldValue ( "InternalCost1", row, 0.0 );
                setFieldValue ( "Differences1", row, ( (Double) budgets.get ( costType ) ).doubleValue () );
                temp[ 2 ] = ( (Double) budgets.get ( costType ) ).doubleValue ();
            }
            else {
                setFieldValue ( "InternalCost1", row, actual.doubleValue () );
                temp[ 1 ] = actual.doubleValue ();

                double difference = ( (Double) budgets.get ( costType ) ).doubleValue () - actual.doubleValue ();
                setFieldValue ( "Differences1", row, difference );
                temp[ 2 ] = difference;
            }
            setFieldValue ( "InternalBudget2", row, spreadSheet.get ( getColumn ( "InternalBudget1" ) == null ? -1 : (int) getColumn ( "InternalBudget1" ).index, row ).getNumber () * factor );
            setFieldValue ( "InternalCost2", row, spreadSheet.get ( getColumn ( "InternalCost1" ) == null ? -1 : (int) getColumn ( "InternalCost1" ).index, row ).getNumber () * factor );
            setFieldValue ( "Differences2", row, spreadSheet.get ( getColumn ( "Differences1" ) == null ? -1 : (int) getColumn ( "Differences1" ).index, row ).getNumber () * factor );

            sum = addArray ( sum, temp );

            if ( !costMap.containsKey ( costType ) ) { //add values in costMap for Total
                costMap.put ( costType, temp );
            }
            else {
                double[] sumArray = (double[]) costMap.get ( costType );
                sumArray = addArray ( sumArray, temp );
                costMap.put ( costType, sumArray );
            }

            row++;
        }

        Enumeration costKeys = costs.keys ();
        while ( costKeys.hasMoreElements () ) {
            double[] temp = new double[3];
            for ( int i = 0; i < 3; i++ ) {
                temp[ i ] = 0;
            }

            String costType = (String) costKeys.nextElement ();
            // Types that have a budget already got their row in the loop above, so only unbudgeted
            // costs get a row here.
            if ( budgets.get ( costType ) != null )
                continue;

            setFieldValue ( "CostType", row, costType );
            setFieldValue ( "InternalBudget1", row, 0.0 );
            double costFigure = ( (Double) costs.get ( costType ) ).doubleValue ();
            setFieldValue ( "InternalCost1", row, costFigure );

            temp[ 1 ] = costFigure;
            // With no budget, the difference is the negative cost. For example, a cost of 75 gives
            // -75.
            temp[ 2 ] = 0.0 - costFigure;

            setFieldValue ( "Differences1", row, 0.0 - costFigure );

            setFieldValue ( "InternalBudget2", row, spreadSheet.get ( getColumn ( "InternalBudget1" ) == null ? -1 : (int) getColumn ( "InternalBudget1" ).index, row ).getNumber () * factor );
            setFieldValue ( "InternalCost2", row, spreadSheet.get ( getColumn ( "InternalCost1" ) == null ? -1 : (int) getColumn ( "InternalCost1" ).index, row ).getNumber () * factor );
            setFieldValue ( "Differences2", row, spreadSheet.get ( getColumn ( "Differences1" ) == null ? -1 : (int) getColumn ( "Differences1" ).index, row ).getNumber () * factor );

            sum = addArray ( sum, temp );

            if ( !costMap.containsKey ( costType ) ) { //add values in costMap for Total
                costMap.put ( costType, temp );
            }
            else {
                double[] sumArray = (double[]) costMap.get ( costType );
                sumArray = addArray ( sumArray, temp );
                costMap.put ( costType, sumArray );
            }

            row++;
        }

        // The project's Total row sums the work-cost row and every cost-type row written above.
        setFieldValue ( "CostType", row, application.getCaption ( "Chart", "Total" ) );
        setFieldValue ( "InternalBudget1", row, sum[ 0 ] );
        setFieldValue ( "InternalCost1", row, sum[ 1 ] );
        setFieldValue ( "Differences1", row, sum[ 2 ] );
        setFieldValue ( "InternalBudget2", row, sum[ 0 ] * factor );
        setFieldValue ( "InternalCost2", row, sum[ 1 ] * factor );
        setFieldValue ( "Differences2", row, sum[ 2 ] * factor );
        spreadSheet.selectWorksheet ( "legend" );
        row = spreadSheet.getMaxY () + 1;

        // Project leaders are joined with "<br>" into one legend cell, using the caption of each
        // linked manager.
        ItemString projectLeaders = new ItemString ( "<br>" );
        Collection pl = null;

        pl = (Collection) topProject.collectionValue ( "ProjectManagers" );
        if ( pl != null ) {
            for ( int i = 0; i < pl.size (); i++ ) {
                projectLeaders.add (
                        application.getCaption (
                                pl.get ( i ).documentLinkValue (),
                                false
                        )
                );
            }
        }

        setFieldValue ( "Project", row, topProject.getDisplayName ( false ) );
        setFieldValue ( "ProjectLeaders", row, projectLeaders.toString () );

        // Uses the estimated time from the Project helper's getTime.
        double estimatedTimeDouble = projectUtil.getTime ( true, true, new Hashtable (), false ).getEstimatedTime ().doubleValue ();

        setFieldValue ( "EstimatedTime", row, estimatedTimeDouble );

        setFieldValue ( "Activity", row, application.getCaption ( "Value.Active", topProject.stringValue ( "Active" ) ) );
        if ( topProject.documentLinkValue ( "Customer" ) != null )
            setFieldValue ( "Customer", row, application.getCaption ( topProject.documentLinkValue ( "Customer" ), false ) );
        if ( topProject.documentLinkValue ( "Contact" ) != null )
            setFieldValue ( "Contact", row, application.getCaption ( topProject.documentLinkValue ( "Contact" ), false ) );
        // Customer and Contact are written only when their links exist, while Currency is passed
        // to getCaption without such a check.
        setFieldValue ( "ProjectCurrency", row, application.getCaption ( topProject.documentLinkValue ( "Currency" ), false ) );
        setFieldValue ( "CostCenter", row, topProject.stringValue ( "CostCenter" ) );
        setFieldValue ( "EstimatedBegin", row, topProject.stringValue ( "ProjectBeginDatePlanning" ) );
        setFieldValue ( "EstimatedEnd", row, topProject.stringValue ( "ProjectEndDatePlanning" ) );
        setFieldValue ( "BudgetExternal", row, topProject.doubleValue ( "ProjectBudget" ) );

        //make Sorting for spreadsheet Values
        ChartUtils.sortWorkSheet ( spreadSheet, 2, true, false );
        return sum;
    }

    //add two Arrays and give one back



    protected double[]  addArray ( double[] sumArray, double[] addArray )
    {
        // Adds addArray into sumArray element by element, changes sumArray in place and returns
        // it. The loop follows sumArray's length, so addArray must be at least that long. For
        // example, {1, 2, 3} plus {4, 5, 6} gives {5, 7, 9}.
        int length = sumArray.length;

        for ( int i = 0; i < length; i++ ) {
            sumArray[ i ] += addArray[ i ];
        }
        return sumArray;
    }

    /**
     * gives the costDocument back. If top cost is to be given, then the top cost document will be given!
     * @param application
     * @param costLink
     * @param getTopCost
     * @return costDocument
     */
    public static Document getCost (
            Application application, DocumentLink costLink,
            boolean getTopCost
    ) {
        // With getTopCost, the link goes to Cost.getTopCost of the project package. Otherwise a
        // null link gives null. A non-null link is loaded with access control switched off, and an
        // access or not-found error is reported and also gives null. Callers drop or pool the
        // amount when the result is null.
        Document costDoc = null;
        if ( getTopCost ) {
            costDoc = de.norvovex.project.Cost.getTopCost ( application, costLink, false );
        }
        else {
            if ( costLink != null ) {
                costLink.setAccessControl ( false );
                try {
                    costDoc = application.getDocument ( costLink );
                }
                catch ( AccessException ex ) {
                    application.handleException ( ex );
                }
                catch ( DataNotFoundException ex ) {
                    application.handleException ( ex );
                }
            }
        }
        return costDoc;
    }



    /**
     * Registers this class as "CostChart" in the "AssessmentChart" group of the ChartRegistry.
     */
    public void registerChart () {
        /**
         * register the chart for the given charts
         */
        ChartRegistry.registerChart ( "AssessmentChart", "CostChart", getClass () );
    }



}
