/*
 * Builds a cost assessment chart: for each selected project it compares internal budgets with
 * internal actual costs per cost type, in the default currency and optionally converted to the
 * secondary currency, and renders the rows as a compound report with a project legend and an
 * optional chart image. The constructor reads the ShowSecondCurrency setting and then calls
 * createTemplate, which registers the row and legend document types that the rows are created
 * from. evaluate gathers the projects and calls fillReportDocuments once per project. That call
 * appends rows to the shared reportData and legendData fields and merges per-cost-type figures
 * into a TreeMap, after which evaluate appends the all-project summary and writes the report files
 * into the ChartResult. Cost links are resolved through the static getCost, optionally up to their
 * top cost, and addArray accumulates three-element budget, cost and difference arrays in place.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.Image;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.chart.ChartReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ChartCostFilter;
import de.norvovex.project.Project;
import de.norvovex.project.ResourceUsage;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 *  Cost chart
 */
public class CostChart extends AbstractReportBasedChart {
	protected Sorting sorting;
	/**
	 * When true, every cost link is resolved to its top cost through getCost, so amounts are keyed
	 * by the Cost string of that top cost and child costs merge into one row; evaluate reloads it
	 * from the Projectile customization on each call and keeps the previous value when the
	 * customization has no GroupByTopCost entry.
	 */
	protected boolean groupByTopCost;

    /**
     * Controls whether the template gets the second-currency fields and whether rows fill
     * InternalBudget2, InternalCost2 and Differences2; it must be set before createTemplate runs.
     */
    private boolean secondCurrency;

	/**
	 * Rows accumulate in call order: for each project a header row, the job cost row, budget rows,
	 * unbudgeted cost rows and a Total row, then the all-project block that evaluate appends; the
	 * instance is created during instance initialization, after the superclass constructor has
	 * run.
	 */
	CollectionDocument reportData = new CollectionDocumentImpl( application );
	/**
	 * Gets exactly one row per project handled by fillReportDocuments, in the same order as the
	 * project blocks in reportData.
	 */
	CollectionDocument legendData = new CollectionDocumentImpl( application );
	/**
	 * Name of the row document type; the legend type is this name plus "legend" and the image
	 * report definition is named with "Image" appended.
	 */
	private final static String chartDocumentType = "Report_CostChart";
	/**
	 * Runs none of the setup done by the other constructor, so secondCurrency stays false, sorting
	 * stays null and no templates are registered.
	 */
	public CostChart() {
	}


	/**
	 *  Constructor for the CostChart object
	 *
	 *@param  application the application
	 */
	public CostChart( Application application ) {
		super( application, "CostChart" );
		// Cached Projectile helper used by fillReportDocuments for project utilities and the
		// recalculate-cache flag.
		projectile = (Projectile) application.getData( "Projectile" );
		sorting = new Sorting( application );
		sorting.sort( "Project", true );

        // Second-currency columns are shown by default; the system property overrides this only
        // when it exists and is non-null.
        secondCurrency = true;
        if( application.hasSystemProperty( "ShowSecondCurrency" )
             && ! application.getSystemProperty( "ShowSecondCurrency" ).isNull() ) {
            secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
        }
		// createTemplate comes last because it reads secondCurrency to decide whether the
		// second-currency fields exist in the row template.
		groupByTopCost = false;
		createTemplate();
       
	}


	/**
	 *  Creates templates
	 */
	public void createTemplate() {
		// The template
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		// The print constants of both currencies become field names, so the template's column set
		// depends on the currencies configured at the time the chart is constructed.
		String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );


		// The row template is rebuilt and stored on every call; a DuplicateValueException is only
		// logged, and the method still goes on to the legend template.
		try {

			DocumentHelper dh = new DocumentHelper();

			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
			dh.put( "FieldName=CostType IsKey=0 Type=STRING Descriptive=0" );
		    dh.put( "FieldName=" + fromCurrency
					 + " IsKey=0 Type=STRING Descriptive=0" );
			// Primary-currency amounts are MONEY subtyped floats, while the second-currency fields
			// below are plain floats with precision 2.
			dh.put( "FieldName=InternalBudget1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=InternalCost1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
			dh.put( "FieldName=Differences1 IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );
            // Kept in step with the secondCurrency checks that fill these fields, so rows never
            // set a field the template lacks.
            if( secondCurrency ) {
                dh.put( "FieldName=" + toCurrency
                     + " IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );

                dh.put( "FieldName=InternalBudget2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=InternalCost2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
                dh.put( "FieldName=Differences2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0" );
            }

			Document template = dh.getDocument( application );
			// The template is bound to the template datastore before it is registered under
			// chartDocumentType, so application.create can build rows of this type.
			template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );

			application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType, template );

		} catch ( DuplicateValueException ex ) {
			application.log( ex );
		}

		// Unlike the row template, the legend template is built only when none is registered yet,
		// so an existing legend definition is reused unchanged.
		Document template = application.getTemplate( chartDocumentType + "legend" );
		if( template == null ) {

			try {

				DocumentHelper dh = new DocumentHelper();
				dh.put( "DocumentType=" + chartDocumentType + "legend" );
				dh.put( "FieldName=Project IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Activity IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Customer IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=Contact IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=ProjectCurrency IsKey=0 Type=STRING Descriptive=0" );
				// Filled per project with a copy of the project's ProjectManagers collection.
				dh.put( "FieldName=ProjectLeaders IsKey=0 Type=COLLECTION Descriptive=0" );
				dh.put( "FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0" );
				dh.put( "FieldName=EstimatedBegin IsKey=0 Type=DATE Descriptive=0" );
				dh.put( "FieldName=EstimatedEnd IsKey=0 Type=DATE Descriptive=0" );
				template = dh.getDocument( application );
				template.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );

				application.getCurrentDatastore().getTemplateDatastore().put( chartDocumentType + "legend", template );

			} catch ( DuplicateValueException ex ) {
				application.log( ex );
			}
		}
	}


	/**
	 *  Evaluates
	 *
	 *@param  parameters            parameters
	 *@param  result                result
	 *@return                       always true
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		// Flow: load filtered source data, work out currency factor and project list, fill
		// per-project rows, append summary rows, then build and generate the compound report; the
		// return value is true even when generation fails, failures being reported through result.
		Projectile projectile = (Projectile) application.getData( "Projectile" );

		// The filter applies ChartCost.xml and the parameters; the Hashtable it returns maps
		// document type names such as Project or ItemSheet to preselected collections, and a
		// missing key makes the later code query the datastore instead.
		ChartInputDataFilter filter = new ChartInputDataFilter( application, new ChartCostFilter( application ), application.fullname( "./config/charts/ChartCost.xml" ) );
		Hashtable data = filter.getSourceData( parameters );

		String fromCurrency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
		String toCurrency = projectile.getSecondaryCurrency().stringValue( "PrintConstant" );
		int precision1 = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
		int precision2 = projectile.getSecondaryCurrency().intValue( "CurrencyPrecision" );


		MoneyExchange moneyExchange = (MoneyExchange) application.getData( "MoneyExchange" );
		Document config = projectile.getCustomization( "Projectile" );
		// Without a GroupByTopCost entry the field keeps its current value, false on a fresh
		// instance.
		if ( config.hasValue( "GroupByTopCost" ) ) {
			groupByTopCost = config.booleanValue( "GroupByTopCost" );
		}
		// calc the conversion factor from the default to secondary currency
		double factor = 0;
		try {
			// The factor is the value of one default-currency unit in the secondary currency at
			// the current time; if 1 converts to 1.08, a budget of 500 shows 540 in the second
			// columns, and if no rate exists the factor stays 0 so every second-currency value is
			// 0.
			factor = moneyExchange.convert( 1, fromCurrency, toCurrency, new DateTime() );
		} catch ( NoExchangeRateException ex ) {
			application.log( ex );
		}

		CollectionDocument projects = (CollectionDocument) data.get( "Project" );
		// No preselected projects means every Project document is loaded before being reduced to
		// top projects.
		if ( projects == null ) {
			// load all
			Query q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.setDocumentType( "Project" );
			projects = application.performQuery( q );
		}

		// Only top projects remain at this point, so each one gets its own block.
		projects = projectile.getTopProjects( projects );

		// Without TopProjectsOnly every subproject is added and gets its own block with only its
		// own costs; with it, subprojects are folded into their top project's query in
		// fillReportDocuments.
		if ( ! parameters.booleanValue( "TopProjectsOnly" ) ) {
			projects = projectile.addSubProjects( projects );
		}
		projects.sort( application.getDescriptiveSorting() );

		// Index 0 holds budget, 1 cost and 2 difference, summed over all projects for the Sum row.
		double[] sum = new double[ 3 ];
		for ( int j = 0; j < 3; j ++ ) {
			sum[ j ] = 0.0;
		}

		// Maps cost type to a budget, cost, difference array summed over all projects; being a
		// TreeMap, the summary rows come out in the natural order of the cost type strings.
		TreeMap costMap = new TreeMap();
		for ( int i = 0; i < projects.getDocumentCount(); i ++ ) {
			// each top project
			double[] localSum = null;
			try {
				// If an AccessException or DataNotFoundException escapes, localSum stays null, so
				// that project adds nothing to the grand totals even though some of its rows may
				// already be in reportData.
				localSum = fillReportDocuments(
					application.getDocument( projects.getDocumentLink( i ) ),
					parameters.booleanValue( "TopProjectsOnly" ),
					data,
					parameters.dateTimeValue( "Start" ),
					parameters.dateTimeValue( "End" ),
					factor,
					precision1,
					precision2, costMap
					);
			} catch ( AccessException ex ) {
				application.handleException( ex );
			} catch ( DataNotFoundException ex ) {
				application.handleException( ex );
			}

			// add
			if ( localSum != null ) {
				sum[ 0 ] += localSum[ 0 ];
				sum[ 1 ] += localSum[ 1 ];
				sum[ 2 ] += localSum[ 2 ];
			}
		}
		// Holds only the per-cost-type summary rows, which become the data of the chart image.
		CollectionDocument imageData = new CollectionDocumentImpl( application );
		// Summary
		Document lineDoc = application.create( chartDocumentType );
		// Header row for the all-project block, placed after every project block in reportData.
		lineDoc.setValue( "Project", new Value( application.getCaption( "Chart", "AllProjectsTotal" ) ) );

		// now the summary lines for the chart report
		reportData.addDocument( lineDoc );
		lineDoc = application.create( chartDocumentType );

		// Each summary row is added to both reportData and imageData, so a fresh row document is
		// created after every pass instead of reusing the filled one.
		Iterator iterator = costMap.keySet().iterator();
		while ( iterator.hasNext() ) {
			String costType = (String) iterator.next();
			double[] array = (double[]) costMap.get( costType );
			lineDoc.setValue( "CostType", new Value( costType ) );

            lineDoc.setValue( "InternalBudget1", new Value( array[0] ) );
			lineDoc.setValue( "InternalCost1", new Value( array[1] ) );
			lineDoc.setValue( "Differences1", new Value( array[2] ) );

			if ( secondCurrency ) {
				// The converted figures use the same factor as the project rows; with factor 0
				// they all become 0.
				lineDoc.setValue( "InternalBudget2", new Value( array[0] * factor ) );
				lineDoc.setValue( "InternalCost2", new Value( array[1] * factor ) );
				lineDoc.setValue( "Differences2", new Value( array[2] * factor ) );
			}

			reportData.addDocument( lineDoc );
			imageData.addDocument( lineDoc );

			lineDoc = application.create( chartDocumentType );
		}


        // After the loop lineDoc is the last fresh document, so the Sum row carries only the
        // Project caption and the three totals; for budgets 1000 and 500 against costs 750 and 620
        // it shows 1500, 1370 and 130.
        lineDoc.setValue( "Project", new Value( application.getCaption( "Chart", "Sum" ) ) );

        lineDoc.setValue( "InternalBudget1", new Value( sum[0] ) );
        lineDoc.setValue( "InternalCost1", new Value( sum[1] ) );
        lineDoc.setValue( "Differences1", new Value( sum[2] ) );

        if ( secondCurrency ) {
            lineDoc.setValue( "InternalBudget2", new Value( sum[0] * factor ) );
            lineDoc.setValue( "InternalCost2", new Value( sum[1] * factor ) );
            lineDoc.setValue( "Differences2", new Value( sum[2] * factor ) );
        }

        reportData.addDocument( lineDoc );


		// create report
		lineDoc = application.create( chartDocumentType );


		ReportDefinition reportDefinition = getReportDefinition( chartDocumentType );

        // Totals are switched off because the Total and Sum rows are written explicitly.
        reportDefinition.setShowTotals( false );

		// reportData always holds at least the all-project header row here, so the template is
		// taken from the first row already in it.
		if ( reportData.getDocumentCount() > 0 ) {
			Document line = reportData.getDocument( 0 );

			reportDefinition.setTemplate( line );

		}

		ReportDefinition reportDefinitionLegend = getReportDefinition( chartDocumentType + "legend" );

		// legendData is empty only when no project was processed, and then the definition keeps
		// its own template.
		if ( legendData.getDocumentCount() > 0 ) {
			Document line = legendData.getDocument( 0 );
			reportDefinitionLegend.setTemplate( line );
		}

		ReportDefinition imageDefinition = new ReportDefinition( chartDocumentType + "Image" );

		// The image settings are applied only when WithImage is present and true; the same check
		// later decides whether the image is rendered.
		if ( parameters.hasValue( "WithImage" ) ) {
			if ( parameters.booleanValue( "WithImage" ) ) {

				// Width has no fallback, while height falls back to 600 and the chart type to 2
				// when their parameters are missing or null.
				int width = parameters.intValue( "Width" );
				int height = 600;
				if ( parameters.hasValue( "Height" ) && ! parameters.getValue( "Height" ).isNull() ) {
					height = parameters.intValue( "Height" );
				}
				int chartType = 2;
				if ( parameters.hasValue( "ChartType" ) && ! parameters.getValue( "ChartType" ).isNull() ) {
					chartType = new Value( parameters.stringValue( "ChartType" ) ).intValue();
				}

				imageDefinition.setDocumentType( chartDocumentType );
				imageDefinition.setChartType( (byte) chartType );
				imageDefinition.setChartFileFormat( (byte) 0 );
				imageDefinition.setChartHeight( height );
				imageDefinition.setChartWidth( width );
				// Each column key is the caption run through two StringUtils.change calls, while
				// the unchanged caption is passed as the label; the cost type column comes first,
				// then the three default-currency columns.
				String caption = application.getCaption( "Document", "CostType" );
				caption = StringUtils.change( " ", "_", caption );
				caption = StringUtils.change( ".", ",", caption );
				imageDefinition.add( caption, true, (byte) 0, false, null, application.getCaption( "Document", "CostType" ), 1, -1, -1, -1, false );

				caption = application.getCaption( "Document", "InternalBudget1" );
				caption = StringUtils.change( " ", "_", caption );
				caption = StringUtils.change( ".", ",", caption );
				imageDefinition.add( caption, true, (byte) 0, false, null, application.getCaption( "Document", "InternalBudget1" ), -1, 1, -1, -1, false );
				caption = application.getCaption( "Document", "InternalCost1" );
				caption = StringUtils.change( " ", "_", caption );
				caption = StringUtils.change( ".", ",", caption );
				imageDefinition.add( caption, true, (byte) 0, false, null, application.getCaption( "Document", "InternalCost1" ), -1, 1, -1, -1, false );
				caption = application.getCaption( "Document", "Differences1" );
				caption = StringUtils.change( " ", "_", caption );
				caption = StringUtils.change( ".", ",", caption );
				imageDefinition.add( caption, true, (byte) 0, false, null, application.getCaption( "Document", "Differences1" ), -1, 1, -1, -1, false );


				// The image template is the first summary row; with no cost types imageData is
				// empty and no template is set.
				if ( imageData.getDocumentCount() > 0 ) {
					Document line = imageData.getDocument( 0 );
					imageDefinition.setTemplate( line );
				}
			}
		}


		// The Display parameter picks the output format used for both the main and the legend
		// report.
		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );


		// Index 0 of the returned pair is the directory the report and image files are written to.
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[ 0 ];
		String downloadDirectory = fileNames[ 1 ];
		String urlBase = null;

		// Links in the reports are based on the servlet URL when running in the servlet
		// application, otherwise on the ApplicationURL system property.
		if ( application instanceof ServletApplication ) {
			// for web server
			urlBase = ( (ServletApplication) application ).getServletURL();
		} else {

			// for server
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );
		}



		try {
			// The compound report stacks the per-project cost table and the legend table under the
			// localized caption of this chart's name.
			CompoundReport compoundReport = new CompoundReport( application.getCaption( "Document", getName() ) );
			FormatingReport report = (FormatingReport) Report.createReport( reportDefinition, reportData, format, urlBase );
			compoundReport.add( report, false );
			FormatingReport reportLegend = (FormatingReport) Report.createReport( reportDefinitionLegend, legendData, format, urlBase );
			compoundReport.add( reportLegend, false );

			try {
				// Collects the footer content: the optional image between spacer rows, then the
				// default parameter info, then any footer the compound report already had.
				TokenStream parameterInfo = new TokenStream();

				if ( parameters.hasValue( "WithImage" ) ) {
					if ( parameters.booleanValue( "WithImage" ) ) {

						Report imageReport = new ChartReport( application, imageData, imageDefinition );
						Fileset imageReportFiles = imageReport.generate( outputDirectory );
						File imageFile = imageReportFiles.get( 0 );
						Image image = new Image( imageFile.getAbsolutePath() );
						// A one-column table holding a single blank cell serves as spacing; it is
						// written once above and once below the image.
						Table emptyLine = new Table( 1 );
						parameterInfo.write( emptyLine );
						parameterInfo.write( new SimpleCell( " " ) );
						parameterInfo.close( emptyLine );
						parameterInfo.write( image );
						parameterInfo.write( emptyLine );
						parameterInfo.write( new SimpleCell( " " ) );
						parameterInfo.close( emptyLine );
					}
				}

				// create chart info stuff
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );

				// The existing footer is evaluated and flushed after the parameter info, so it
				// ends up below it, and parameterInfo then replaces the footer.
				Block reportFooter = compoundReport.getReportFooter();
				if ( reportFooter != null ) {
					reportFooter.evaluate( null ).flush( parameterInfo );
				}
				compoundReport.setReportFooter( parameterInfo );

			} catch ( BaseException ex ) {
				application.log( ex );
			}

			// Every generated file is handed to the result, where the caller finds the output.
			result.addFiles( compoundReport.generate( outputDirectory ) );

		} catch ( ParseException ex ) {
			// Each of these failures is logged, marks the result invalid and carries the exception
			// message as the error text.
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

		return true;
	}

	/**
	 *  fills all report documents for one top project
	 *
	 *@param  topProject    top project document
	 *@return               sum
	 */
	protected double[] fillReportDocuments( Document topProject,
														boolean topProjectsOnly,
														Hashtable data,
														DateTime begin,
														DateTime end,
														double factor,
														int precision1,
														int precision2,
														TreeMap costMap ) {

		new CollectionDocumentImpl( application );

		// One line document is filled at a time and replaced by a fresh one after each addDocument
		// call, so rows never share an instance.
		Document line = application.create( chartDocumentType );

		// initialize sums
		double[] sum = new double[ 3 ];
		for ( int j = 0; j < 3; j ++ ) {
			sum[ j ] = 0.0;
		}

		Project projectUtil = null;

		// add project line into tables
		projectUtil = projectile.createProject( topProject );
		line.setValue( "Project", new Value( topProject.getDisplayName( false ) ) );
		reportData.addDocument( line );

		line = application.create( chartDocumentType );

		// add job costs
		try {
			// Job costs honour the TopProjectsOnly choice and the date range; a new Hashtable is
			// passed on every call.
			Cost jobCost = projectUtil.getTotalJobCost( topProjectsOnly, begin, end, projectile.getRecalculateCache(), new Hashtable() );
			String costType = application.getCaption( "Chart", "WorkCost" );
			line.setValue( "CostType", new Value( costType ) );

			double internalBudget1_ = jobCost.getInternalEstimated().doubleValue();
			double internalBudget1 = internalBudget1_;
			double internalCost1_ = jobCost.getInternalActual().doubleValue();
			double internalCost1 = internalCost1_;
			// The difference is budget minus actual: an estimate of 1000 against an actual of 750
			// gives 250, and with factor 1.1 the second columns show 1100, 825 and 275.
			double differences1_ = internalBudget1_ - internalCost1_;
			double differences1 = differences1_;
			line.setValue( "InternalBudget1", new Value( internalBudget1 ) );
			line.setValue( "InternalCost1", new Value( internalCost1 ) );
			line.setValue( "Differences1", new Value( differences1 ) );

			double[] theArray = new double[3];
			theArray[0] = internalBudget1;
			theArray[1] = internalCost1;
			theArray[2] = differences1;

			// The first project stores its array in costMap directly, and later projects are added
			// into that stored array in place.
			if ( ! costMap.containsKey( costType ) ) {
				costMap.put( costType, theArray );
			} else {
				double[] sumArray = (double[]) costMap.get( costType );
				sumArray = addArray( sumArray, theArray );
				costMap.put( costType, sumArray );
			}

			if ( secondCurrency ) {
				internalBudget1 = internalBudget1_ * factor;
				
				line.setValue( "InternalBudget2", new Value( internalBudget1 ) );
				internalCost1 = internalCost1_ * factor;

				line.setValue( "InternalCost2", new Value( internalCost1 ) );
				differences1 = differences1_ * factor;
				line.setValue( "Differences2", new Value( differences1 ) );
			}

			// The job cost figures go into this project's Total row in the default currency; the
			// second-currency Total is derived from these sums later.
			sum = addArray( sum, theArray );
			reportData.addDocument( line );

			line = application.create( chartDocumentType );
		} catch ( DatastoreException ex ) {
			// On a DatastoreException the job cost row is not added and the method continues with
			// the other cost sources.
			application.handleException( ex );
		}

		// now all other costs

		Hashtable costs = new Hashtable();
		Hashtable budgets = new Hashtable();

		// The query limits every cost source to this project; in TopProjectsOnly mode it holds one
		// Project condition for each subproject plus one for the top project.
		Query q = new Query();
		if ( topProjectsOnly ) {
			Projectile projectile = (Projectile) application.getData( "Projectile" );
			CollectionDocument subProjects = projectUtil.getSubprojects( true );
			if ( subProjects.getDocumentCount() != 0 ) {
				QueryExpression[] qe = new QueryExpression[ subProjects.getDocumentCount() + 1 ];
				for ( int i = 0; i < subProjects.getDocumentCount(); i ++ ) {
					qe[ i ] = new QueryExpression( "Project", (byte) 0, new Value( subProjects.getDocumentLink( i ) ) );
				}
				qe[ subProjects.getDocumentCount() ] = new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( topProject ) ) );
				q.addQueryExpression( new QueryExpression( false, qe ) );
			} else {
				q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( topProject ) ) ) );
			}
		} else {
			q.addQueryExpression( new QueryExpression( "Project", (byte) 0, new Value( new DocumentLink( topProject ) ) ) );
		}

		// Collections preselected by the chart filter; each one that is null is loaded with the
		// same query instead.
		CollectionDocument itemSheets = (CollectionDocument) data.get( "ItemSheet" );
		CollectionDocument receipts = (CollectionDocument) data.get( "Receipt" );
		CollectionDocument travels = (CollectionDocument) data.get( "Travel" );
		CollectionDocument drives = (CollectionDocument) data.get( "Drive" );
		CollectionDocument directCosts = (CollectionDocument) data.get( "DirectCost" );
		CollectionDocument resourceUsages = (CollectionDocument) data.get( "ResourceUsage" );

		// process budgets
		CollectionDocument allBudgets = projectUtil.getActualBudgets( topProjectsOnly );

		for ( int i = 0; i < allBudgets.getDocumentCount(); i ++ ) {
			Document budget = allBudgets.getDocument( i );

			double budgetAmount = budget.doubleValue( "BudgetIntern" );
			DocumentLink link = budget.documentLinkValue( "Cost" );

            Document costDoc = getCost( application, link, groupByTopCost );

            if(costDoc != null) {
            	String costType = costDoc.stringValue( "Cost" );
				Double temp = (Double) budgets.get( costType );
				if ( temp == null ) {
					temp = new Double( budgetAmount );
					budgets.put( costType, temp );
				} else {
					temp = new Double( temp.doubleValue() + budgetAmount );
					budgets.put( costType, temp );
				}
            }
			
		}

		// item sheets
		// we may have obtained a filtered item list from above
		q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		if ( itemSheets != null ) {
			itemSheets = itemSheets.filterDocuments( q );
		} else {
			q.setDocumentType( "ItemSheet" );
			itemSheets = application.performQuery( q );
		}

		// receipts
		if ( receipts != null ) {
			receipts = receipts.filterDocuments( q );
		} else {
			q.setDocumentType( "Receipt" );
			receipts = application.performQuery( q );
		}

		// direct costs
		if ( directCosts != null ) {
			directCosts = directCosts.filterDocuments( q );
		} else {
			q.setDocumentType( "DirectCost" );
			directCosts = application.performQuery( q );
		}

		// travels
		if ( travels != null ) {
			travels = travels.filterDocuments( q );
		} else {
			q.setDocumentType( "Travel" );
			travels = application.performQuery( q );
		}

		// drives
		if ( drives != null ) {
			drives = drives.filterDocuments( q );
		} else {
			q.setDocumentType( "Drive" );
			drives = application.performQuery( q );
		}

		// resourceUsages
		if ( resourceUsages != null ) {
			resourceUsages = resourceUsages.filterDocuments( q );
		} else {
			q.setDocumentType( "ResourceUsage" );
			resourceUsages = application.performQuery( q );
		}

		// get material costs
		double sachKosten = 0;

		// Each item sheet counts the PurchasePrice of its linked item; sheets without an item link
		// are skipped, and an item that fails to load is handled and skipped.
		for ( int i = 0; i < itemSheets.getDocumentCount(); i ++ ) {
			Document itemSheet = itemSheets.getDocument( i );

			DocumentLink itemLink = itemSheet.documentLinkValue( "Item" );
			if(itemLink != null) {
                itemLink.setAccessControl( false );
                Document item = null;
                try{
                    item = application.getDocument(itemLink);

                }
                catch( Exception ex){
                   application.handleException( ex );
                   continue;
                }
                double kosten = item.doubleValue( "PurchasePrice" );		
                // Sheets without a Cost link are pooled under the Sachkosten key instead of a cost
                // type.
                if ( ! itemSheet.hasValue( "Cost" ) || itemSheet.getValue( "Cost" ).isNull() ) {
                    // add to sachKosten
                    sachKosten += kosten;
                } else {
                    DocumentLink link = itemSheet.documentLinkValue( "Cost" );

                    Document costDoc = getCost( application, link, groupByTopCost );

                    if(costDoc != null) {
                    	String costType = costDoc.stringValue( "Cost" );
    					Double temp = (Double) costs.get( costType );
    					if ( temp == null ) {
    						temp = new Double( kosten );
    						costs.put( costType, temp );
    					} else {
    						temp = new Double( temp.doubleValue() + kosten );
    						costs.put( costType, temp );
    					}
                    }
                    
                }
			}
		}
		// The pooled key is only added when its sum is not zero.
		if ( sachKosten != 0.0 ) {
			costs.put( "Sachkosten", new Double( sachKosten ) );
		}
		// get drive costs
		double fahrtKosten = 0;
		for ( int i = 0; i < drives.getDocumentCount(); i ++ ) {
			Document drive = drives.getDocument( i );
			// Drives linked to a Travel are skipped; the others count their Amount, pooled under
			// Fahrtkosten when no Cost link is set.
			if ( drive.documentLinkValue( "Travel" ) == null ) {
				double kosten = drive.doubleValue( "Amount" );
				if ( ! drive.hasValue( "Cost" ) || drive.getValue( "Cost" ).isNull() ) {
					// add to fahrtKosten
					fahrtKosten += kosten;
				} else {
					DocumentLink link = drive.documentLinkValue( "Cost" );

					Document costDoc = getCost( application, link, groupByTopCost );

					if(costDoc != null) {
		                String costType = costDoc.stringValue( "Cost" );
	                    Double temp = (Double) costs.get( costType );
	                    if ( temp == null ) {
	                        temp = new Double( kosten );
	                        costs.put( costType, temp );
	                    } else {
	                        temp = new Double( temp.doubleValue() + kosten );
	                        costs.put( costType, temp );
	                    }
					}                    
				}
			}
		}
		if ( fahrtKosten != 0.0 ) {
			costs.put( "Fahrtkosten", new Double( fahrtKosten ) );
		}
		// get travel costs
		double reiseKosten = 0.0;
		for ( int i = 0; i < travels.getDocumentCount(); i ++ ) {
			Document travel = travels.getDocument( i );
			// Every travel counts its Sum; those without a Cost link are pooled under Reisekosten.
			double kosten = travel.doubleValue( "Sum" );
			if ( ! travel.hasValue( "Cost" ) || travel.getValue( "Cost" ).isNull() ) {
				// add to reiseKosten
				reiseKosten += kosten;
			} else {
				DocumentLink link = travel.documentLinkValue( "Cost" );

				Document costDoc = getCost( application, link, groupByTopCost );

				if(costDoc != null) {
	                String costType = costDoc.stringValue( "Cost" );
                    Double temp = (Double) costs.get( costType );
                    if ( temp == null ) {
                        temp = new Double( kosten );
                        costs.put( costType, temp );
                    } else {
                        temp = new Double( temp.doubleValue() + kosten );
                        costs.put( costType, temp );
                    }
				}                
			}
		}
		if ( reiseKosten != 0.0 ) {
			costs.put( "Reisekosten", new Double( reiseKosten ) );
		}
		// get expenses
		for ( int i = 0; i < receipts.getDocumentCount(); i ++ ) {
			Document receipt = receipts.getDocument( i );
			// Receipts linked to a Travel are skipped; receipts have no pooled key, so one whose
			// cost cannot be resolved is left out.
			if ( receipt.documentLinkValue( "Travel" ) == null ) {
				double kosten = receipt.doubleValue( "Amount" );
				DocumentLink link = receipt.documentLinkValue( "Cost" );

				Document costDoc = getCost( application, link, groupByTopCost );

				if(costDoc != null) {
	                String costType = costDoc.stringValue( "Cost" );
                    Double temp = (Double) costs.get( costType );
                    if ( temp == null ) {
                        temp = new Double( kosten );
                        costs.put( costType, temp );
                    } else {
                        temp = new Double( temp.doubleValue() + kosten );
                        costs.put( costType, temp );
                    }
				}                
			}
		}


		// cost from additional costs
		for ( int i = 0; i < directCosts.getDocumentCount(); i ++ ) {
			Document directCost = directCosts.getDocument( i );
			// Direct costs count their Amount under the resolved cost type; those whose cost
			// cannot be resolved are left out.
			double kosten = directCost.doubleValue( "Amount" );
			DocumentLink link = directCost.documentLinkValue( "Cost" );

			Document costDoc = getCost( application, link, groupByTopCost );

			if(costDoc != null) {
                String costType = costDoc.stringValue( "Cost" );
                Double temp = (Double) costs.get( costType );
                if ( temp == null ) {
                    temp = new Double( kosten );
                    costs.put( costType, temp );
                } else {
                    temp = new Double( temp.doubleValue() + kosten );
                    costs.put( costType, temp );
                }
			}            
		}
		// get foreign invoice costs
		CollectionDocument foreignInvoices = projectUtil.getActualForeignInvoiceLines( topProjectsOnly );
		for ( int i = 0; i < foreignInvoices.getDocumentCount(); i ++ ) {
			Document foreignInvoice = foreignInvoices.getDocument( i );
			DocumentLink foreignInvoiceHeaderLink = foreignInvoice.documentLinkValue( "Invoice" );
			try {
				foreignInvoiceHeaderLink.setAccessControl( false );
				Document foreignInvoiceHeader = application.getDocument( foreignInvoiceHeaderLink );
				// Only lines whose invoice header has the status Billed count; a missing status or
				// a header that fails to load skips the line.
				if ( foreignInvoiceHeader.stringValue( "InvoiceStatus" ) != null ) {
					if ( ! foreignInvoiceHeader.stringValue( "InvoiceStatus" ).equals( "Billed" ) ) {
						continue;
					}
				} else {
					continue;
				}
			} catch ( Exception ex ) {
				application.handleException( ex );
				continue;
			}

			double kosten = foreignInvoice.doubleValue( "AmountInternal" );
			DocumentLink link = foreignInvoice.documentLinkValue( "Cost" );

			Document costDoc = getCost( application, link, groupByTopCost );

			if(costDoc != null) {
                String costType = costDoc.stringValue( "Cost" );
                Double temp = (Double) costs.get( costType );
                if ( temp == null ) {
                    temp = new Double( kosten );
                    costs.put( costType, temp );
                } else {
                    temp = new Double( temp.doubleValue() + kosten );
                    costs.put( costType, temp );
                }
			}            
		}

		// get resource usage costs
		for ( int i = 0; i < resourceUsages.getDocumentCount(); i ++ ) {
			Document resourceUsage = resourceUsages.getDocument( i );
			ResourceUsage resUtil = new ResourceUsage( resourceUsage );
			// The first element of getPrices(true) is taken as the cost of the usage.
			double[] prices = resUtil.getPrices( true );
			double kosten = prices[ 0 ];

			// All resource usage costs are booked to the cost held in the application data under
			// ProjectCost, whatever the usage says.
			DocumentLink link = new DocumentLink( (Document) application.getData( "ProjectCost" ) );

			Document costDoc = getCost( application, link, groupByTopCost );

			if(costDoc != null) {
                String costType = costDoc.stringValue( "Cost" );
                Double temp = (Double) costs.get( costType );
                if ( temp == null ) {
                    temp = new Double( kosten );
                    costs.put( costType, temp );
                } else {
                    temp = new Double( temp.doubleValue() + kosten );
                    costs.put( costType, temp );
                }
			}            
		}


		// now write budgets and costs

		// first budget
		Enumeration budgetKeys = budgets.keys();

		while ( budgetKeys.hasMoreElements() ) {
			String costType = (String) budgetKeys.nextElement();
			line.setValue( "CostType", new Value( costType ) );

			line.setValue( "InternalBudget1", new Value(
					( (Double) budgets.get( costType ) ).doubleValue() ) );

			double[] temp = new double[3];
			// add to sum
			for ( int j = 0; j < 3; j ++ ) {
				temp[ j ] = 0.0;
			}

			temp[0] = (Double) budgets.get( costType );

			// is there a cost here?
			Double actual = (Double) costs.get( costType );

			double internalBudget1 = (Double) budgets.get( costType );
			double internalCost1 = 0.0;
			double differences1 = 0.0;

			// A budget with no matching cost keeps a cost of 0 and the whole budget as difference;
			// a budget of 500 against costs of 620 gives a difference of -120.
			if ( actual == null ) {
				differences1 = (Double) budgets.get( costType );
			} else {
			    internalCost1 = actual;
			    differences1 = (Double) budgets.get( costType ) -  actual;
			}

			line.setValue( "CostType", new Value( costType ) );
			line.setValue( "InternalBudget1", new Value( internalBudget1 ) );
			line.setValue( "InternalCost1", new Value( internalCost1 ) );
			line.setValue( "Differences1", new Value( differences1 ) );

			if ( secondCurrency ) {
				line.setValue( "InternalBudget2", new Value( internalBudget1 * factor ) );
				line.setValue( "InternalCost2", new Value( internalCost1 * factor ) );
				line.setValue( "Differences2", new Value( differences1 * factor ) );
			}

			temp[0] = internalBudget1;
            temp[1] = internalCost1;
            temp[2] = differences1;

			sum = addArray( sum, temp );

			// Budget rows merge into costMap the same way as the job cost row.
			if ( ! costMap.containsKey( costType ) ) {
				costMap.put( costType, temp );
			} else {
				double[] sumArray = (double[]) costMap.get( costType );
				sumArray = addArray( sumArray, temp );
				costMap.put( costType, sumArray );
			}
			reportData.addDocument( line );
			line = application.create( chartDocumentType );
		}

		// write all except budgets
		Enumeration costKeys = costs.keys();
		// Cost types that have no budget get rows of their own; budgeted types were already
		// written with their costs above.
		while ( costKeys.hasMoreElements() ) {
			double[] temp = new double[3];
			// add to sum
			for ( int j = 0; j < 3; j ++ ) {
				temp[ j ] = 0.0;
			}
			String costType = (String) costKeys.nextElement();
			if ( budgets.get( costType ) != null ) {
				continue; 
			}

			double costFigure = (Double) costs.get( costType );

			line.setValue( "CostType", new Value( costType ) );

			line.setValue( "InternalBudget1", new Value( 0.0 ) );

			line.setValue( "InternalCost1", new Value( costFigure ) );
			// With no budget the difference is the negated cost, so a cost of 300 shows budget 0,
			// cost 300 and difference -300.
			line.setValue( "Differences1", new Value( - costFigure ) );

			if ( secondCurrency ) {
				line.setValue( "InternalBudget2", new Value( 0.0 ) );
                line.setValue( "InternalCost2", new Value( costFigure * factor ) );
				line.setValue( "Differences2", new Value( -costFigure * factor ) );
			}

			temp[1] = costFigure; // cost
			temp[2] = -costFigure; // calculated differences

			sum = addArray( sum, temp );
			if ( ! costMap.containsKey( costType ) ) {
				costMap.put( costType, temp );
			} else {
				double[] sumArray = (double[]) costMap.get( costType );
				sumArray = addArray( sumArray, temp );
				costMap.put( costType, sumArray );
			}
			reportData.addDocument( line );

			line = application.create( chartDocumentType );
		}

		// write total sum
		line.setValue( "CostType", new Value( application.getCaption( "Chart", "Total" ) ) );

		line.setValue( "InternalBudget1", new Value( sum[0] ) );
		line.setValue( "InternalCost1", new Value( sum[1] ) );
		line.setValue( "Differences1", new Value( sum[2] ) );

		if ( secondCurrency ) {
			line.setValue( "InternalBudget2", new Value( sum[0] * factor ) );
			line.setValue( "InternalCost2", new Value( sum[1] * factor) );
			line.setValue( "Differences2", new Value( sum[2] * factor ) );
		}

		reportData.addDocument( line );

		// The legend row describes the same project, using the legend document type.
		line = application.create( chartDocumentType + "legend" );


		// add the project leaders
		Collection projectLeaders = new Collection();

		Collection pl = null;
		// Project managers are copied one by one into a new Collection; a project without them
		// gets an empty collection.
		pl = topProject.collectionValue( "ProjectManagers" );

		if ( pl != null ) {
			for ( int i = 0; i < pl.size(); i ++ ) {
				projectLeaders.add( pl.get( i ) );
			}
		}

		line.setValue( "Project", new Value( topProject.getDisplayName( false ) ) );
		line.setValue( "ProjectLeaders", new Value( projectLeaders ) );
		// The Active value is shown as its localized caption from the Value.Active captions.
		line.setValue( "Activity", new Value( application.getCaption( "Value.Active", topProject.stringValue( "Active" ) ) ) );
		// Customer and contact captions are set only when the project links to them.
		if ( topProject.documentLinkValue( "Customer" ) != null ) {
			line.setValue( "Customer", new Value( application.getCaption( topProject.documentLinkValue( "Customer" ), false ) ) );
		}
		if ( topProject.documentLinkValue( "Contact" ) != null ) {
			line.setValue( "Contact", new Value( application.getCaption( topProject.documentLinkValue( "Contact" ), false ) ) );
		}
		line.setValue( "ProjectCurrency", new Value( application.getCaption( topProject.documentLinkValue( "Currency" ), false ) ) );
		line.setValue( "CostCenter", topProject.getValue( "CostCenter" ) );
		// The planned begin and end values of the project are copied as they are.
		line.setValue( "EstimatedBegin", ( topProject.getValue( "ProjectBeginDatePlanning" ) ) );
		line.setValue( "EstimatedEnd", ( topProject.getValue( "ProjectEndDatePlanning" ) ) );
		legendData.addDocument( line );


		// The returned sums let evaluate build the grand total across all projects.
		return sum;
	}

	/**
	 * Adds the second array into the first one element by element, changes the first array in
	 * place and returns it; the loop runs over the first array's length, so the second must be at
	 * least as long.
	 */
	protected double[] addArray( double[] sumArray, double[] addArray ) {
		int length = sumArray.length;
		for ( int i = 0; i < length; i ++ ) {
			sumArray[ i ] += addArray[ i ];
		}
		return sumArray;

	}

    /**
     * Returns the top cost for the provided cost link if requested, otherwise the cost itself.
     * null is returned if the cost can't be loaded.
     */
    public static Document getCost(Application application, DocumentLink costLink, boolean getTopCost) {
        Document costDoc = null;
        
        // With grouping on, the lookup goes to the top cost, also when the link is null.
        if( getTopCost ) {
            costDoc = de.norvovex.project.Cost.getTopCost( application, costLink, false );
        }
        else if( costLink != null ) {
            // Access control is turned off on the link before loading, and a failed load is
            // handled and yields null, which callers skip.
            costLink.setAccessControl( false );
            try {
                costDoc = application.getDocument( costLink );
            }catch (AccessException ex) {
                application.handleException( ex );
            }catch(DataNotFoundException ex) {
                application.handleException( ex );
            }
        }

        return costDoc;
        
    }

	/**
	 *  Register this chart
	 */
	public void registerChart() {
		// Registers this class under the AssessmentChart group with the key PerformCost.
		ChartRegistry.registerChart( "AssessmentChart", "PerformCost", this.getClass() );
	}


	/**
	 *  Return type of chart
	 *
	 *@return    type
	 */
	public byte getType() {
		return 2;
	}


	/**
	 *  Creates sample documents for this Chart
	 *
	 *@return    sample
	 */
	public Document[] createReportSamples() {
		// One empty sample of the row type and one of the legend type, in the same order as the
		// cost and legend reports.
		Document[] samples = new Document[2];
		samples[0] = application.create( chartDocumentType );

		samples[1] = application.create( chartDocumentType + "legend" );

		return samples;
	}


}
