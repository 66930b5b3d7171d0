/*
 * Builds a per-project usage statement spreadsheet from receipts whose cost type lies directly
 * below the "ProjectCost" cost type. The cost types are loaded once into the costTypes field and
 * sorted by their Cost value. That order fixes the amount columns, the per-receipt match and the
 * sums. The public evaluate gathers and sorts the receipts, hands each to the single-receipt
 * evaluate, then calls createSums. Each receipt goes to a worksheet named after its project, and
 * format later writes every worksheet except "default".
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.Vector;

public class AssessmentChart_UsageStatement
		extends AbstractProjectileChart {

	protected static final String system = "System";
	
	/**
	 * Stays null until getCostTypes fills it, then is reused by addColumns, both evaluate methods
	 * and createSums.
	 */
	protected Vector costTypes;
	
	
	
	public AssessmentChart_UsageStatement() {
	}
	
	
	
	public AssessmentChart_UsageStatement( Application application ) {
		super( application, "AssessmentChart_UsageStatement" );
	}
	
	
	
	/**
	 * The six fixed columns come first, then one amount column per cost type in costTypes order.
	 * The column name built here must match the strings built in the single-receipt evaluate and
	 * in createSums character for character.
	 */
	protected void addColumns( String workSheetName ) {
		int x = 0;
		addColumn( workSheetName, x++, "Running Number", new TemplateBasedValueFormat() );
		addColumn( workSheetName, x++, "Receipt Number", new TemplateBasedValueFormat() );
		addColumn( workSheetName, x++, "Payment Day", new TemplateBasedValueFormat() );
		addColumn( workSheetName, x++, "Payment Reason", new TemplateBasedValueFormat() );
		addColumn( workSheetName, x++, "Cost", new TemplateBasedValueFormat() );
		addColumn( workSheetName, x++, "Position Precalculation", new TemplateBasedValueFormat() );
		getCostTypes();
		for (int i = 0; i < costTypes.size(); i++) {
			Document costType = (Document) costTypes.elementAt( i );
			addColumn( workSheetName, x++, 
					"Kostenart " + costType.stringValue( "Cost" ) + " " + costType.stringValue( "Description" ), new DoubleFormat() );
		}
	}
	
	protected void getCostTypes() {
		// The list is loaded only once; later calls keep the existing list.
		if (costTypes != null) return;
		Document projectCost = (Document) application.getData( "ProjectCost" );
		costTypes = new Vector<>();
		// This local collection shadows the field and holds only the "ProjectCost" root. The root
		// itself never enters the field; only its children found by addSubCostTypes do.
		CollectionDocument costTypes = new CollectionDocumentImpl( application, "" );
		try{
			costTypes.addDocument( projectCost );
		}
		catch (Exception ex) {}
		addSubCostTypes( costTypes );

		// Sorting goes through a temporary CollectionDocument, so the gathered documents are
		// copied in, sorted ascending by Cost, and read back into a fresh Vector. Failures while
		// adding a document are silently dropped.
		CollectionDocument temp = new CollectionDocumentImpl( application, "" );
		Sorting s = new Sorting( application );
		s.sort( "Cost", true );
		for (int i = 0; i < this.costTypes.size(); i++) {
			try{
			temp.addDocument( (Document)this.costTypes.elementAt( i ) );
			}
			catch (Exception ex) {}
		}
		temp.sort( s );
		this.costTypes = new Vector<>();
		for (int i = 0; i < temp.getDocumentCount(); i++) {
			this.costTypes.add( temp.getDocument(i) );
		}
	}
	
	/**
	 * For each document in the passed collection, this queries "Cost" documents whose ParentCost
	 * links to it, filtered on Cost against the funding prefix. It appends the hits to the field,
	 * not to the passed collection, so the loop covers the given documents only and reaches one
	 * level down.
	 */
	protected void addSubCostTypes( CollectionDocument costTypes ) {
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		String prefix = "";
		Document configFunding = projectile.getCustomization( "Funding" );
		// Without a Funding customization or a FoerderKostenPrefix value, the prefix stays the
		// empty string.
		if (configFunding != null && configFunding.hasValue( "FoerderKostenPrefix" )) {
			prefix = configFunding.stringValue( "FoerderKostenPrefix" );
		}
		for (int i = 0; i < costTypes.getDocumentCount(); i++) {
			Query subQuery = new Query();
			subQuery.setDocumentType( "Cost" );
			subQuery.addQueryExpression( new QueryExpression( "Cost", (byte) 6, new Value( prefix ) ) );
			subQuery.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			subQuery.addQueryExpression( new QueryExpression("ParentCost", (byte) 0, new Value( costTypes.getDocumentLink( i ) ) ));
			CollectionDocument subCosts = application.performQuery( subQuery );
			for (int cost = 0; cost < subCosts.getDocumentCount(); cost++) {
				this.costTypes.addElement( subCosts.getDocument( cost ) );
			}
		}
	}

	public boolean evaluate( Document parameters, ChartResult result ) {
		getCostTypes();
		ChartInputDataFilter filter = new ChartInputDataFilter( 
				application, 
				new AssessmentChart_UsageStatement_Filter( application ), 
				application.fullname( "./config/charts/AssessmentChart_UsageStatement.xml" ) );
		// The filter may supply a ready "Receipt" collection; a missing entry leads to the
		// date-bounded query below.
		Hashtable data = filter.getSourceData( parameters );
		CollectionDocument receipts = (CollectionDocument) data.get( "Receipt" );
		// Without receipts from the filter, all receipts dated from Start to End (either bound may
		// be open) are loaded; both paths sort by Receipt, so running numbers follow receipt order.
		if (receipts == null) {
			Query q = new Query();
			q.setDocumentType( "Receipt" );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			if (!parameters.getValue( "Start" ).isNull())
				q.add( Query.exp( "Date", ">=", parameters.getValue( "Start" ) ) );
			if (!parameters.getValue( "End" ).isNull())
				q.add( Query.exp( "Date", "<=", parameters.getValue( "End" ) ) );
			Sorting sorting = new Sorting( application );
			sorting.sort( "Receipt", true );
			q.setSorting( sorting );
			receipts = application.performQuery( q );
		}
		else {
			Sorting sorting = new Sorting( application );
			sorting.sort( "Receipt", true );
			receipts.sort( sorting );
		}
		// These bounds are passed on so the header line can show the reporting period.
		DateTime begin = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		for (int i = 0; i < receipts.getDocumentCount(); i++) {
			DocumentLink receiptLink = receipts.getDocumentLink( i );
			// A failing receipt is reported through handleException and skipped, so the remaining
			// receipts and the sums are still produced.
			try{
				Document receipt = application.getDocument( receiptLink );
				evaluate( receipt, begin, end );
			}
			catch (Exception ex) {
				application.handleException( ex );
			}
		}
		createSums();
		return true;
	}
	
	// evaluates a single receipt; derived charts may override this
	public void evaluate( Document receipt, DateTime begin, DateTime end ) 
			throws Exception {
		// Access control is turned off on the links before loading, so the cost type and project
		// are read regardless of the viewer's rights.
		DocumentLink costTypeLink = receipt.documentLinkValue( "Cost" );
		costTypeLink.setAccessControl( false );
		Document costType = application.getDocument( costTypeLink );
		boolean hasCostType = false;
		// Receipts are matched to the cost type list by comparing Cost strings, not document
		// identity. A receipt whose cost type is not in the list adds no row at all.
		for (int i = 0; i < costTypes.size(); i++) {
			Document costTypeCheck = (Document) costTypes.elementAt( i );
			if (costTypeCheck.stringValue( "Cost" ).equals( costType.stringValue( "Cost" ) )) {
				hasCostType = true;
				break;
			}
		}
		if (!hasCostType) return;
		DocumentLink projectLink = receipt.documentLinkValue( "Project" );
		projectLink.setAccessControl( false );
		Document project = application.getDocument( projectLink );
		// Each project gets its own worksheet, named by the project's Project value, and rows are
		// appended after its last used row.
		spreadSheet.selectWorksheet( project.stringValue( "Project" ) );
		int row = spreadSheet.getMaxY()+1;
		int headerLines = 2;
		// generate the header line
		if (row == 1) {
			addColumns( project.stringValue( "Project" ) );
			String projectDescription = project.stringValue( "Description" );
			String headerString = 
				application.getCaption( "Chart", "Zahlenm\u00e4\u00dfiger Nachweis zum Verwendungsnachweis f\u00fcr" ) 
				+ " " + projectDescription 
				+ " " + application.getCaption( "Chart", "vom" ) 
				+ " " + begin.getDateString()
				+ " " + application.getCaption( "Chart", "bis" ) 
				+ " " + end.getDateString();
			Cell headerLine = new Cell( headerString );
			headerLine.setProperty( "COLSPAN", "" + getColumnCount() );
			headerLine.setProperty( "FONT.SIZE", "+1" );
			headerLine.setProperty( "FONT.STYLE", "BOLD" );
			spreadSheet.set( 0, 0, headerLine );
			Cell emptyLine = new Cell( "" );
			emptyLine.setProperty( "COLSPAN", "" + getColumnCount() );
			spreadSheet.set( 0, 1, emptyLine );
			for (int column = 0; column < getColumnCount(); column++) {
				String name =  getColumnName( column );
				spreadSheet.set( getColumn( name ).index, 2, new Cell( application.getCaption( "Chart", name ) ) );
			}
			row = spreadSheet.getMaxY()+1;
		}
		// the running number counts the rows below the header lines
		int runningNumber = row - headerLines;
		setFieldValue( "Running Number", row, runningNumber );
		// generate the body for one receipt
		setFieldValue( "Receipt Number", row, receipt.stringValue( "Receipt" ) );
		setFieldValue( "Payment Reason", row, receipt.stringValue( "Description" ) );
		setFieldValue( "Payment Day", row, receipt.dateTimeValue( "Date" ).getDateString() );
		// The amount appears twice: in the Cost column and in the one column for this receipt's
		// cost type. The other cost type cells in the row stay empty, so the cost type totals add
		// up to the Cost total.
		setFieldValue( "Cost", row, receipt.doubleValue( "Amount" ) );
		setFieldValue( "Kostenart " + costType.stringValue( "Cost" ) + " " + costType.stringValue( "Description" ), row, receipt.doubleValue( "Amount" ) );
	}
	
	
	/**
	 * For every project worksheet, a sum is requested for Cost and for each cost type column. The
	 * flag returned by ChartUtils.createSum is threaded through, so the "Total" caption is written
	 * into Payment Reason on the last row only when some sum was created.
	 */
	public void createSums() {
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			if (spreadSheet.getWorksheetName( i ).equals( "default" )) continue;
			spreadSheet.selectWorksheet( spreadSheet.getWorksheetName( i ) );
			boolean hasSumFields = false;
			hasSumFields = ChartUtils.createSum( this, "Cost", hasSumFields );
			for (int cost = 0; cost < costTypes.size(); cost++) {
				Document costType = (Document) costTypes.elementAt( cost );
				hasSumFields = ChartUtils.createSum( this, "Kostenart " + costType.stringValue( "Cost" ) + " " + costType.stringValue( "Description" ), hasSumFields );
			}
			if (hasSumFields) {
				setFieldValue( "Payment Reason", spreadSheet.getMaxY(), application.getCaption( "Chart", "Total" ) );
			}
		}
	}
	
	
	/**
	 * Each project worksheet gets a border and special formatting on its first column and first
	 * row. It is then added to the output followed by a space, in worksheet order.
	 */
	public void format( DocumentWriter output ) {
		for (int i = 0; i < spreadSheet.getWorksheetCount(); i++) {
			if (spreadSheet.getWorksheetName( i ).equals( "default" )) continue;
			spreadSheet.selectWorksheet( spreadSheet.getWorksheetName( i ) );
			spreadSheet.setWorksheetProperty( "BORDER", "1" );
			format( spreadSheet.selectColumn( 0 ), (byte) 2 );
			format( spreadSheet.selectRow( 0 ), (byte) 1 );
			output.add( spreadSheet );
			output.add( new DocumentWriter.Space() );
		}
	}
	
	
	/**
	 * The same class is registered as "PerformUsageStatement" under both the assessment and the
	 * funding chart groups.
	 */
	public void registerChart() {
		ChartRegistry.registerChart( "AssessmentChart", "PerformUsageStatement", getClass() );
		ChartRegistry.registerChart( "FundingChart", "PerformUsageStatement", getClass() );
	}
	
}
