/*
 * Builds a multi-sheet revenue and cost report for a set of projects over an optional date window.
 * The sheets are billed invoices with their credit notes, optional down-payment invoices, billed
 * supplier invoice lines, job work costs, receipts grouped by cost type, period costs prorated to
 * the window, and a final result sheet. evaluate reads the Start, End and ShowAdvances parameters
 * and resolves the projects. It then calls the create methods in a fixed order, because each one
 * stores totals in instance fields that createResult combines last. format renders the filled
 * worksheets, and second-currency columns appear only when the ShowSecondCurrency property is set.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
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
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Job_PricingInformationInternal;
import de.norvovex.project.PeriodicCost;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This builds a chart showing the revenue and costs within a specified period of time.
 */
public class ResultChart extends AbstractProjectileChart {

	/**
	 * Net default-currency total of billed invoices minus their credit notes. createInvoices
	 * zeroes and fills it, createAdvances adds its own sum, and createResult reads it as external
	 * receipts.
	 */
	double invoiceSummation;
	/**
	 * Sum of AmountInternal over billed supplier invoice lines, zeroed and filled by
	 * createForeignInvoices and subtracted from invoiceSummation in createResult.
	 */
	double foreignInvoiceSummation;

	/**
	 * Written only by createResult, as invoiceSummation minus foreignInvoiceSummation.
	 */
	double intReceiptsDefaultCurrency;
	/**
	 * createJobCost overwrites this with the job cost total, and createResult then adds period and
	 * receipt costs into it. createJobCost must therefore run before createResult, or those
	 * additions would be lost.
	 */
	double intCostsDefaultCurrency;

	/**
	 * Running sum of prorated period-cost netto totals, increased in createPeriodCosts; it is
	 * zeroed only in the constructor.
	 */
	double intPeriodCostsDefaultCurrency;
	/**
	 * Running sum of receipt Amount values, increased in createOtherCosts; it is zeroed only in
	 * the constructor.
	 */
	double intReceiptCostsDefaultCurrency;
	double resultDefaultCurrency;
	
	/**
	 * Both labels become part of column names, so the names built in the add...Columns methods
	 * must match the strings passed to setFieldValue character for character, including the two
	 * spaces.
	 */
	String defaultCurrencyLabel;
	String alternativeCurrencyLabel;
	
	/**
	 * Used for every conversion from the default to the alternative currency; the constructor
	 * dereferences it at once, so the application must provide it under MoneyExchange.
	 */
	protected MoneyExchange moneyExchange;
	protected Projectile projectile;
	/**
	 * Filled lazily by getCostTypes and extended by addSubCostTypes; null means it has not been
	 * loaded yet, and once filled it holds Document objects sorted by Cost.
	 */
	protected Vector costTypes;
	/**
	 * Same lazy scheme as costTypes, filled by getPeriodCostTypes from the VariousCost root; it
	 * stays an empty Vector when that root is absent.
	 */
	protected Vector periodCostTypes;
	/**
	 * Starts true; evaluate sets it false when any input document is of type Project, which skips
	 * createPeriodCosts and hides the PeriodCosts sheet in format.
	 */
	protected boolean usePeriodCosts;
	/**
	 * Controls every alternative-currency column and conversion; it stays false unless the
	 * ShowSecondCurrency system property exists and is not null.
	 */
	protected boolean secondCurrency; 

	/**
	 * When true, the JobCost sheet gets the secondary price and amount columns, and
	 * getWorkCostTotal is also evaluated for each job.
	 */
	protected boolean showInternalTotalPrice;
	/**
	 * Set from the ShowAdvances parameter in evaluate; it adds the BillingPeriod condition in
	 * createInvoices and enables the Advances sheet.
	 */
	private boolean showAdvances = false;
	/**
	 * Chart window bounds taken from the Start and End parameters; null means that side is
	 * unbounded, and comparePeriods returns a factor of 1 when either bound is null.
	 */
	protected DateTime beginChart;
	protected DateTime endChart;

	/**
	 * Passed as the last argument of Job.getWorkingTime; it becomes true only when the Consulting
	 * module is registered.
	 */
	private boolean takeAssessableTime = false;

	
	/**
	 * Constructor.
	 */
	public ResultChart() {
	}


	/**
	 * Constructor with an application-parameter as input.
	 * @param application The Application used as input-parameter.
	 */
	public ResultChart(Application application) {
		// The name passed to the superclass is the chart name used by the base class.
		super(application, "ResultChart");

		// MoneyExchange and Projectile are shared application objects fetched by key, and both
		// must exist before this constructor runs.
		moneyExchange = (MoneyExchange)application.getData("MoneyExchange");
		
		defaultCurrencyLabel = moneyExchange.getDefaultCurrency(); 
		alternativeCurrencyLabel = moneyExchange.getAlternativeCurrency();
		
		// The projectile field is used for the customization lookup below and for getTopProjects
		// and createProject in the create methods.
		projectile = (Projectile)application.getData("Projectile");
		usePeriodCosts = true;
		intPeriodCostsDefaultCurrency = 0;
		intReceiptCostsDefaultCurrency = 0;
		beginChart = null;
		endChart = null;

		
		// The property is checked for presence and non-null before booleanValue is read, so a
		// missing or empty property leaves secondCurrency false.
		if (application.hasSystemProperty("ShowSecondCurrency") && 
		!application.getSystemProperty("ShowSecondCurrency").isNull()) {
			secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
		}

		
		
		// the customization parameter ShowInternalPrice2 determines whether the
		// secondary internal prices and amounts are shown
		showInternalTotalPrice = false;
		// A missing Projectile customization or a missing ShowInternalPrice2 value both leave
		// showInternalTotalPrice false.
		Document config = projectile.getCustomization("Projectile");
		if (config != null && config.hasValue("ShowInternalPrice2")) {
			if (config.booleanValue("ShowInternalPrice2")) {
				showInternalTotalPrice = true;
			} 
		}
		
		// Only the presence of the Consulting module matters; the module object itself is not used
		// further.
		ConsultingModule consultingModule = (ConsultingModule) application.getModule("Consulting");
		if (consultingModule != null) {
			takeAssessableTime = true;
		}
		
		
	}
	
	
	/**
	 * Renders the chart title followed by one captioned table per worksheet in a fixed order.
	 * Advances and PeriodCosts appear only when their flags are true, and the Projects worksheet
	 * filled in evaluate is not rendered. Each block selects its worksheet first, because the
	 * border property and the formatting of column 0 and row 0 apply to the selected sheet.
	 */
	public void format(DocumentWriter output) {
		Text title = new Text(getTitle());
		
		format(title, (byte) 3);
		output.add(title);
		output.add(new DocumentWriter.Space());
		
		// Paragraph caption for Invoices, Foreign Invoices, Jobs/Employees, Receipts, Period Costs
		
		title = new Text(application.getCaption("Chart", "Invoices"));
		title.setBold(true);
		title.setSize(4);
		output.add(title);
		spreadSheet.selectWorksheet("Invoices");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());
		
		if (showAdvances) {
			title = new Text(application.getCaption("Chart", "Advances"));
			title.setBold(true);
			title.setSize(4);
			output.add(title);
			spreadSheet.selectWorksheet("Advances");
			spreadSheet.setWorksheetProperty("BORDER", "1");
			format(spreadSheet.selectColumn(0), (byte) 2);
			format(spreadSheet.selectRow(0), (byte) 1);
			output.add(spreadSheet);
			output.add(new DocumentWriter.Space());
		}

		title = new Text(application.getCaption("Chart", "ForeignInvoices"));
		title.setBold(true);
		title.setSize(4);
		output.add(title);
		spreadSheet.selectWorksheet("ForeignInvoices");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());


		title = new Text(application.getCaption("Chart", "JobCost"));
		title.setBold(true);
		title.setSize(4);
		output.add(title);
		spreadSheet.selectWorksheet("JobCost");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());

		title = new Text(application.getCaption("Chart", "OtherCosts"));
		title.setBold(true);
		title.setSize(4);
		output.add(title);
		spreadSheet.selectWorksheet("OtherCosts");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());

		if (usePeriodCosts) {
			title = new Text(application.getCaption("Chart", "PeriodCosts"));
			title.setBold(true);
			title.setSize(4);
			output.add(title);
			spreadSheet.selectWorksheet("PeriodCosts");
			spreadSheet.setWorksheetProperty("BORDER", "1");
			format(spreadSheet.selectColumn(0), (byte) 2);
			format(spreadSheet.selectRow(0), (byte) 1);
			output.add(spreadSheet);
			output.add(new DocumentWriter.Space());
		}

		title = new Text(application.getCaption("Chart", "Result"));
		title.setBold(true);
		title.setSize(4);
		output.add(title);
		spreadSheet.selectWorksheet("Result");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());

		
		// Default parameter information is appended after all tables.
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	
	/**
	 * Column layout of the Projects sheet. It is called once before the rows are filled and again
	 * in evaluate before the headers are generated, so both calls must produce the same layout.
	 */
	protected void addProjectColumns() {
		int column = 0;
		addColumn("Projects", column++, "Project-ID", new TemplateBasedValueFormat());
		addColumn("Projects", column++, "Project-Name", new TemplateBasedValueFormat());
	}

	
	/**
	 * The column index is counted up, so the alternative amount column shifts Note to the right.
	 * Without a second currency the order is Customer 0, Description 1, Date 2, Project 3, net
	 * amount 4 and Note 5; with it, Note becomes 6. The same method serves the Invoices and
	 * Advances sheets.
	 */
	protected void addInvoiceColumns(String sheet) {
		int column = 0;
		addColumn(sheet, column++, "Customer", new TemplateBasedValueFormat());
		addColumn(sheet, column++, "Description", new TemplateBasedValueFormat());
		addColumn(sheet, column++, "Date", new TemplateBasedValueFormat());
		addColumn(sheet, column++, "Project", new TemplateBasedValueFormat());
		String columnName = application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel;
		addColumn(sheet, column++, columnName, new DoubleFormat());
		if (secondCurrency) {
			columnName = application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel;
			addColumn(sheet, column++, columnName, new DoubleFormat());	
		}
		addColumn(sheet, column++, "Note", new TemplateBasedValueFormat());
	}
	

	/**
	 * Same layout rule as addInvoiceColumns, with Supplier in place of Customer and the sheet
	 * fixed to ForeignInvoices.
	 */
	protected void addForeignInvoiceColumns() {
		int column = 0;
		addColumn("ForeignInvoices", column++, "Supplier", new TemplateBasedValueFormat());
		addColumn("ForeignInvoices", column++, "Description", new TemplateBasedValueFormat());
		addColumn("ForeignInvoices", column++, "Date", new TemplateBasedValueFormat());
		addColumn("ForeignInvoices", column++, "Project", new TemplateBasedValueFormat());
		String columnName = application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel;
		addColumn("ForeignInvoices", column++, columnName, new DoubleFormat());
		if (secondCurrency) {
			columnName = application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel;
			addColumn("ForeignInvoices", column++, columnName, new DoubleFormat());	
		}
		addColumn("ForeignInvoices", column++, "Note", new TemplateBasedValueFormat());
	}


	/**
	 * With showInternalTotalPrice false the columns are Project, Job, Employee, Hours, internal
	 * Price (4) and Amount (5). With it true, internal secondary Price takes 5, Amount moves to 6
	 * and Amount secondary is 7.
	 */
	protected void addJobColumns() {
		int column = 0;
		addColumn("JobCost", column++, "Project", new TemplateBasedValueFormat());
		addColumn("JobCost", column++, "Job", new TemplateBasedValueFormat());
		addColumn("JobCost", column++, "Employee", new TemplateBasedValueFormat());
		addColumn("JobCost", column++, "Hours", new DurationFormat(application));
		addColumn("JobCost", column++, "internal Price", new DoubleFormat());
		if (showInternalTotalPrice) {
			addColumn("JobCost", column++, "internal secondary Price", new DoubleFormat());
		}
		addColumn("JobCost", column++, "Amount", new DoubleFormat());
		if (showInternalTotalPrice) {
			addColumn("JobCost", column++, "Amount secondary", new DoubleFormat());
		}
	}

	
	/**
	 * The first column has a single-space name, which createResult uses to write the row captions;
	 * the amount columns are named "in " plus the currency label.
	 */
	protected void addResultColumns() {

		int column = 0;
		addColumn("Result", column++, " ", new TemplateBasedValueFormat());
		String columnName = "in " +  defaultCurrencyLabel;
		addColumn("Result", column++, columnName, new DoubleFormat());
		if (secondCurrency) {
			columnName = "in " +  alternativeCurrencyLabel;
			addColumn("Result", column++, columnName, new DoubleFormat());
		}	
	}

	
	/**
	 * Loads the cost types first, because createOtherCosts iterates costTypes right after this
	 * call. Each currency gets a text column headed by the currency label, followed by its netto
	 * and brutto columns.
	 */
	protected void addOtherCostColumns() {
		getCostTypes();

		int column = 0;
		addColumn("OtherCosts", column++, "CostType", new TemplateBasedValueFormat());
		addColumn("OtherCosts", column++, defaultCurrencyLabel, new TemplateBasedValueFormat());
		addColumn("OtherCosts", column++, "Netto1", new DoubleFormat());
		addColumn("OtherCosts", column++, "Brutto1", new DoubleFormat());
		if (secondCurrency) {		
			addColumn("OtherCosts", column++, alternativeCurrencyLabel, new TemplateBasedValueFormat());
			addColumn("OtherCosts", column++, "Netto", new DoubleFormat());
			addColumn("OtherCosts", column++, "Brutto", new DoubleFormat());
		}
	}

	
	/**
	 * Loads the period cost types before createPeriodCosts iterates them; the layout mirrors
	 * addOtherCostColumns, with Total columns in place of Brutto.
	 */
	protected void addPeriodCostColumns() {
		getPeriodCostTypes();

		int column = 0;
		addColumn("PeriodCosts", column++, "CostType", new TemplateBasedValueFormat());
		addColumn("PeriodCosts", column++, defaultCurrencyLabel, new TemplateBasedValueFormat());
		addColumn("PeriodCosts", column++, "Netto1", new DoubleFormat());
		addColumn("PeriodCosts", column++, "Total1", new DoubleFormat());
		if (secondCurrency) {
			addColumn("PeriodCosts", column++, alternativeCurrencyLabel, new TemplateBasedValueFormat());
			addColumn("PeriodCosts", column++, "Netto", new DoubleFormat());
			addColumn("PeriodCosts", column++, "Total2", new DoubleFormat());
		}
	}

	
	/**
	 * Writes one row per project, starting at row 1 (row i+1 for document i), taking the first two
	 * document values by position as ID and name. A project that cannot be read is reported
	 * through handleException and its row stays empty.
	 */
	protected void createProjects(CollectionDocument projects) {
		spreadSheet.selectWorksheet("Projects");
		addProjectColumns();
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			try {
				Document document = application.getDocument(projects.getDocumentLink(i));
				setFieldValue("Project-ID", i+1, document.getValue(0).stringValue());
				setFieldValue("Project-Name", i+1, document.getValue(1).stringValue());
			} catch( DataNotFoundException e ) {
				application.handleException(e);
			} catch( AccessException e ) {
				application.handleException(e);
			}
		}
	}
	
	
	/**
	 * Lists billed invoices of each top project, with credit-note rows directly below their
	 * invoice, and ends with a sum row. invoiceSummation is reset here, so this must run before
	 * createAdvances, which adds to it.
	 */
	protected void createInvoices(CollectionDocument projects) {
		invoiceSummation = 0;
		double invoiceSummationAlternativeCurrency = 0;
		spreadSheet.selectWorksheet("Invoices");
		addInvoiceColumns("Invoices");

		// New rows are appended below whatever the sheet already holds.
		int row = spreadSheet.getMaxY() + 1;
		CollectionDocument topProjects = projectile.getTopProjects(projects);
		for( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
			Project project = new Project(topProjects.getDocument(p));
			// Every query requires InvoiceStatus Billed. With showAdvances set, a BillingPeriod
			// condition on DownPayment is added as well.
			Vector qv = new Vector();
			QueryExpression queryExpression1 = new QueryExpression("InvoiceStatus", (byte) 0,
					new Value("Billed"));
			qv.add(queryExpression1);
			if (showAdvances == true) {
				QueryExpression queryExpression2 = new QueryExpression("BillingPeriod", (byte) 1,
						new Value("DownPayment"));
				qv.add(queryExpression2);
			}
			CollectionDocument invoices = project.getActualOfType(true, true, "InvoiceHeader", null, qv);
			for( int i = 0; i < invoices.getDocumentCount(); i++ ) {
				Document invoiceHeader = invoices.getDocument(i);
				DateTime date = invoiceHeader.dateTimeValue("InvoiceDate");
				// A missing invoice date leaves the Date cell empty, but the null date is still
				// handed to the currency conversion below.
				if (date != null) {
					setFieldValue("Date", row, date.getDateString());
				}
				setFieldValue("Project", row, application.getCaption(invoiceHeader.documentLinkValue("Project"), false));
				double invoiceAmount = invoiceHeader.doubleValue("InvoiceAmount");
				setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, invoiceAmount);
				double invoiceAmountAlternativeCurrency = 0;
				if (secondCurrency) {
					try {
						// If no rate exists the exception is reported and the alternative amount
						// stays 0, and that 0 is still added to the alternative sum.
						invoiceAmountAlternativeCurrency = moneyExchange.convert(invoiceAmount, 
								moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), date);
					} catch (NoExchangeRateException ex) {
						application.handleException(ex);
					}
					setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel, row, invoiceAmountAlternativeCurrency);
				}
				invoiceSummation += invoiceAmount;
				invoiceSummationAlternativeCurrency += invoiceAmountAlternativeCurrency;
				String note = invoiceHeader.stringValue("Note");
				setFieldValue("Note", row, note);

				
				// Customer, description and credit notes are filled only when the invoice has a
				// Project link; otherwise those cells stay empty.
				if (invoiceHeader.getValue("Project").documentLinkValue() != null) {

					Document invoiceProject = null;
					try {
						DocumentLink projectLink = invoiceHeader.getValue("Project").documentLinkValue();
						// Access control is turned off on the link so that the project loads
						// regardless of the current user's rights.
						projectLink.setAccessControl(false);
						invoiceProject = application.getDocument(projectLink);
					} catch (DatastoreException ex) {
						application.handleException(ex);
						
					} catch (AccessException ex) {
						application.handleException(ex);
					}

					DocumentLink customerLink = invoiceProject.getValue("Customer").documentLinkValue();
					setFieldValue("Customer", row, application.getCaption(customerLink, false));

					String invoiceKey = "";
					String invoiceDescription = "";

					// An empty branch leaves invoiceKey as the empty string, so the description
					// reads " : text" when the Invoice value is missing.
					if (invoiceHeader.getValue("Invoice") == null || invoiceHeader.getValue("Invoice").isNull()) {
					} else {
						invoiceKey = invoiceHeader.stringValue("Invoice");
					}

					if (invoiceHeader.getValue("Description") == null || invoiceHeader.getValue("Description").isNull()) {
					} else {
						invoiceDescription = invoiceHeader.stringValue("Description");
					}
					setFieldValue("Description", row, invoiceKey + " : " + invoiceDescription);

					// create credit-rows
					if (invoiceHeader.hasValue("CreditNotes")) {
						// The invoice's VAT rate is read once and used to turn every gross credit
						// amount into a net amount.
						double vatAmount = InvoiceHeader.getVatAmount(invoiceHeader);
						Collection creditNotes = invoiceHeader.collectionValue("CreditNotes");
						for (int creditIndex = 0; creditIndex < creditNotes.size(); creditIndex++) {
							DocumentLink link = creditNotes.get(creditIndex).documentLinkValue();

							link.setAccessControl(false);
							Document creditNoteDoc = null;
							try {
								creditNoteDoc = application.getDocument(link);
							} catch (DataNotFoundException ex) {
								application.handleException(ex);
							} catch (AccessException ex) {
								application.handleException(ex);
							}

							if (creditNoteDoc != null) {
								row++;

								setFieldValue("Customer", row, application.getCaption(customerLink, false));
								setFieldValue("Description", row, creditNoteDoc.getDisplayName());

								// A credit note without a Date uses the current date, both for
								// display and for the conversion.
								DateTime creditDate = new DateTime();
								if (creditNoteDoc.getValue("Date").isNull() == false) {
									creditDate = creditNoteDoc.dateValue("Date");
								}

								setFieldValue("Date", row, creditDate.getDateString());
								setFieldValue("Project", row, application.getCaption(invoiceHeader.documentLinkValue("Project"), false));

								double creditNetto = 0;
								if (creditNoteDoc.getValue("Amount").isNull() == false) {
									creditNetto = creditNoteDoc.doubleValue("Amount");
									// Strips VAT from the gross credit amount: with an Amount of
									// 119 and a VAT of 19, 119 / (119 / 100) gives 100.
									creditNetto = creditNetto / ((100 + vatAmount) / 100);
									// Credits reduce the invoice total. The alternative sum is
									// reduced too, but no alternative-currency cell is written on
									// credit rows.
									invoiceSummation -= creditNetto;
									if (secondCurrency) {
										try {
											invoiceSummationAlternativeCurrency -= moneyExchange.convert(creditNetto, 
													moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), creditDate);
										} catch (NoExchangeRateException ex) {
											application.handleException(ex);
										}
									}
								}
								// The net credit is shown as a negative value; a credit note
								// without Amount shows 0 and changes no total.
								setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, 0 - creditNetto);
								String noteCred = "";
								if (creditNoteDoc.getValue("Note").isNull() == false) {
									noteCred = creditNoteDoc.stringValue("Note");
									setFieldValue("Note", row, noteCred);
								}
							}
						}
					}
				}

				// Moves past the invoice row, or past its last credit row when credits were
				// written.
				row++;
			}
		}
		// Skips one row, so a blank line separates the entries from the sum row.
		row++;
		setFieldValue("Customer", row, application.getCaption("Chart", "SumSheet"));
		setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, invoiceSummation);
		setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel, row, invoiceSummationAlternativeCurrency);
	}

	
	/**
	 * Lists billed down-payment invoices on the Advances sheet, keeping its own running total in a
	 * local variable. It adds that total to invoiceSummation at the end, so it must run after
	 * createInvoices has reset that field.
	 */
	protected void createAdvances(CollectionDocument projects) {
		double invoiceSum = 0;
		double invoiceSummationAlternativeCurrency = 0;
		spreadSheet.selectWorksheet("Advances");
		addInvoiceColumns("Advances");

		int row = spreadSheet.getMaxY() + 1;
		CollectionDocument topProjects = projectile.getTopProjects(projects);
		for( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
			Project project = new Project(topProjects.getDocument(p));
			Vector qv = new Vector();
			QueryExpression queryExpression1 = new QueryExpression("InvoiceStatus", (byte) 0,
					new Value("Billed"));
			qv.add(queryExpression1);
			// Here the BillingPeriod condition uses operator code 0, while the one in
			// createInvoices uses 1.
			QueryExpression queryExpression2 = new QueryExpression("BillingPeriod", (byte) 0,
					new Value("DownPayment"));
			qv.add(queryExpression2);
			CollectionDocument invoices = project.getActualOfType(true, true, "InvoiceHeader", null, qv);
			for( int i = 0; i < invoices.getDocumentCount(); i++ ) {
				Document invoiceHeader = invoices.getDocument(i);
				
				//invoice date
				DateTime date = invoiceHeader.dateTimeValue("InvoiceDate");
				if (date != null) {
					setFieldValue("Date", row, date.getDateString());
				}
				
				//project name
				setFieldValue("Project", row, application.getCaption(invoiceHeader.documentLinkValue("Project"), false));
				
				//Amount
				double invoiceAmount = invoiceHeader.doubleValue("InvoiceAmount");
				setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, invoiceAmount);
				double invoiceAmountAlternativeCurrency = 0;
				if (secondCurrency) {
					try {
						invoiceAmountAlternativeCurrency = moneyExchange.convert(invoiceAmount, 
								moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), date);
					} catch (NoExchangeRateException ex) {
						application.handleException(ex);
					}
					setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel, row, invoiceAmountAlternativeCurrency);
				}
				invoiceSum += invoiceAmount;
				invoiceSummationAlternativeCurrency += invoiceAmountAlternativeCurrency;
				
				//Note
				String note = invoiceHeader.stringValue("Note");
				setFieldValue("Note", row, note);

				
				//Customer
				if (invoiceHeader.getValue("Project").documentLinkValue() != null) {

					Document invoiceProject = null;
					try {
						DocumentLink projectLink = invoiceHeader.getValue("Project").documentLinkValue();
						projectLink.setAccessControl(false);
						invoiceProject = application.getDocument(projectLink);
					} catch (DatastoreException ex) {
						application.handleException(ex);
						
					} catch (AccessException ex) {
						application.handleException(ex);
					}

					DocumentLink customerLink = invoiceProject.getValue("Customer").documentLinkValue();
					setFieldValue("Customer", row, application.getCaption(customerLink, false));

					// Unlike createInvoices, the Invoice value is read here without a null check.
					String invoiceKey = invoiceHeader.stringValue("Invoice");
					String invoiceDescription = "";

					if (invoiceHeader.getValue("Description").isNull()) {
					} else {
						invoiceDescription = invoiceHeader.stringValue("Description");
					}
					setFieldValue("Description", row, invoiceKey + " : " + invoiceDescription);

				}

				row++;
			}
		}
		row++;
		setFieldValue("Customer", row, application.getCaption("Chart", "SumSheet"));
		setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, invoiceSum);
		setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel, row, invoiceSummationAlternativeCurrency);
		// Folds the advance total into the invoice total used by createResult.
		invoiceSummation += invoiceSum;
	}


	/**
	 * Lists each billed supplier invoice line of the top projects with the invoice's supplier,
	 * date, note and description, then writes a sum row. foreignInvoiceSummation is reset here and
	 * read later by createResult.
	 */
	protected void createForeignInvoices(CollectionDocument projects) {
		foreignInvoiceSummation = 0;
		double foreignInvoiceSummationEuro = 0;
		spreadSheet.selectWorksheet("ForeignInvoices");
		addForeignInvoiceColumns();

		// Starts at the current last row because row is incremented before each line is written.
		int row = spreadSheet.getMaxY();

		CollectionDocument topProjects = projectile.getTopProjects(projects);
		for( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
			Document doc = null;
			try {
				// A top project that cannot be read is reported, and the null document is still
				// passed on to createProject.
				doc = application.getDocument(topProjects.getDocumentLink(p));
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			Project project = projectile.createProject(doc);
			// The foreign invoice lines come from the project helper; the two true flags are
			// passed as they stand.
			CollectionDocument invoiceLines = project.getActualForeignInvoiceLines(true, true);

			for( int fil = 0; fil < invoiceLines.getDocumentCount(); fil++ ) {
				Document invoiceLine = invoiceLines.getDocument(fil);

				DocumentLink invoiceLink = invoiceLine.documentLinkValue("Invoice");

				Document foreignInvoice = null;
				DocumentLink supplier = null;
				String invoiceStatus = "";
				try {
					// Each line points to its invoice header, which holds the supplier, date, note
					// and status; a line whose invoice cannot be loaded is skipped.
					foreignInvoice = application.getDocument(invoiceLink);
				} catch( DataNotFoundException e ) {
					application.handleException(e);
				} catch( AccessException e ) {
					application.handleException(e);
				}
				if (foreignInvoice == null) {
					continue;
				}
				supplier = foreignInvoice.documentLinkValue("Supplier");
				DateTime date = foreignInvoice.dateValue("InvoiceDate");
				String note = foreignInvoice.stringValue("Note");
				invoiceStatus = foreignInvoice.stringValue("InvoiceStatus");
				// Only lines whose invoice status is Billed are listed and summed.
				if( invoiceStatus.equals("Billed") ) {
					// The internal amount of the line, not of the whole invoice, is listed and
					// summed.
					double netto = invoiceLine.doubleValue("AmountInternal");
					foreignInvoiceSummation += netto;
					row++;
					if( supplier != null ) {
						setFieldValue("Supplier", row, application.getCaption(supplier, false));
					} else {
						setFieldValue("Supplier", row, "");
					}
					setFieldValue("Date", row, date.getDateString());
					setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, netto);
					setFieldValue("Note", row, note);
					setFieldValue("Project", row, application.getCaption(invoiceLine.documentLinkValue("Project"), false));
					
					String invoiceKey = "";
					String invoiceDescription = "";

					if (foreignInvoice.getValue("Invoice") == null || foreignInvoice.getValue("Invoice").isNull()) {
					} else {
						invoiceKey = foreignInvoice.stringValue("Invoice");
					}

					if (foreignInvoice.getValue("Description") == null || foreignInvoice.getValue("Description").isNull()) {
					} else {
						invoiceDescription = foreignInvoice.stringValue("Description");
					}
				
					setFieldValue("Description", row, invoiceKey + " : " + invoiceDescription);
					
					double nettoEuro = 0;
					if (secondCurrency) {
						try {
							nettoEuro = moneyExchange.convert(netto, 
									moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), date);
						} catch (NoExchangeRateException ex) {
							application.handleException(ex);
						}

						foreignInvoiceSummationEuro += nettoEuro;
						setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel, row, nettoEuro);
					}
				}
			}
		}
		// row points at the last written line, so adding 2 leaves one blank row before the sum.
		row = row + 2;
		setFieldValue("Supplier", row, application.getCaption("Chart", "SumSheet"));
		setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + defaultCurrencyLabel, row, foreignInvoiceSummation);
		setFieldValue(application.getCaption("Chart", "NetAmount") + "  " + alternativeCurrencyLabel, row, foreignInvoiceSummationEuro);
	}


	/**
	 * Iterates only the top projects, because createJobCost_addProjectData reaches their
	 * subprojects by recursion. It stores the summed job cost in intCostsDefaultCurrency,
	 * overwriting any earlier value.
	 */
	protected void createJobCost(CollectionDocument projects, ComputationCache recalculateCache) {

		spreadSheet.selectWorksheet("JobCost");
		addJobColumns();

		double totalTime = 0;
		double totalValue = 0;
		double totalValueAlternativeCurrency = 0;

		CollectionDocument topProjects = projectile.getTopProjects(projects);
		for( int p = 0; p < topProjects.getDocumentCount(); p++ ) {
			CollectionDocument jobs = null;
			Document project = null;
			try {
				// If the project cannot be read, the error is reported and the null document is
				// still passed to the helper below.
				project = application.getDocument(topProjects.getDocumentLink(p));
			} catch( DataNotFoundException e ) {
				application.handleException(e);
			} catch( AccessException ex ) {
				application.handleException(ex);
			}
			
			// data[0] is working time and data[1] is cost, for this project and all of its
			// subprojects.
			double[] data = createJobCost_addProjectData(project, recalculateCache);
			totalTime += data[0];
			totalValue += data[1];
		}
		intCostsDefaultCurrency = totalValue;
	}

	
	/**
	 * Returns working time and work cost for one project plus its whole subproject tree, and
	 * writes one JobCost row for each job with a positive partial cost.
	 */
	private double[] createJobCost_addProjectData(Document project, ComputationCache recalculateCache) {
		double[] data = new double[2];
		
		Project projectUtil = new Project(project);
		CollectionDocument jobs = projectUtil.getJobs(false, true);
		
		for( int i = 0; i < jobs.getDocumentCount(); i++ ) {
			Document job = jobs.getDocument(i);
			Job jobUtil = new Job(job);
			try {
				// The internal pricing of each job is computed through the shared recalculation
				// cache.
				Job_PricingInformationInternal pricing = jobUtil.getPricingInformationInternal(recalculateCache);
				// Cost of the work inside the chart window; null bounds are passed through
				// unchanged.
				double job_Cost = pricing.getWorkCostPartial(beginChart, endChart, null, recalculateCache);
				
				double jobCostTotal = 0.;
				if (showInternalTotalPrice) {				
					// The secondary total is computed before the cost check below, so it is
					// evaluated even for jobs that are then skipped.
					jobCostTotal = pricing.getWorkCostTotal(beginChart, endChart, null, recalculateCache);
				}
				
				// Jobs with zero or negative partial cost get no row, and their working time is
				// not counted.
				if( job_Cost <= 0 ) {
					continue;
				}
				// Working time inside the same window, with takeAssessableTime chosen by the
				// Consulting module check in the constructor.
				double jobTime = jobUtil.getWorkingTime(beginChart, true, endChart, true, null, takeAssessableTime);
				data[0] += jobTime;	//data[0] = totalTimeJob
				
				data[1] += job_Cost;	//data[1] = totalValueJob

				//Build chart list
				ItemString hourlyPrice = new ItemString("; ");
				ItemString hourlyPriceTotal = new ItemString("; ");

				// Collects the hourly price of every partial pricing element into one ";
				// "-separated cell; a null price adds an empty entry. For example, two elements
				// overlapping the window give two entries joined by "; ".
				for( int e = 0; e < pricing.getPricingElementsPartialCount(); e++ ) {
					Job_PricingInformationInternal.PricingElement element = pricing.getPricingElementPartial(e);

					// Filtering by overlap needs both bounds. With only Start or only End set, the
					// else branch lists every element.
					if( beginChart != null && endChart != null ) {
						TimePeriod elementPeriod = new TimePeriod(element.getBeginDate(), element.getEndDate());
						TimePeriod chartPeriod = new TimePeriod(beginChart, endChart);
						if( elementPeriod.overlaps(chartPeriod) ) {
							if( element.getHourlyPrice().isNull() ) {
								hourlyPrice.add("");
							} else {
								hourlyPrice.add(StringUtils.printPrecision(element.getHourlyPrice().doubleValue(), 2));
							}
						}
					} else {
						if( element.getHourlyPrice().isNull() ) {
							hourlyPrice.add("");
						} else {
							hourlyPrice.add(StringUtils.printPrecision(element.getHourlyPrice().doubleValue(), 2));
						}
					}
				}
				// Same collection for the total pricing elements, done only when the secondary
				// columns exist.
				if (showInternalTotalPrice) {
					for( int e = 0; e < pricing.getPricingElementsTotalCount(); e++ ) {
						Job_PricingInformationInternal.PricingElement element = pricing.getPricingElementTotal(e);

						if( beginChart != null && endChart != null ) {
							TimePeriod elementPeriod = new TimePeriod(element.getBeginDate(), element.getEndDate());
							TimePeriod chartPeriod = new TimePeriod(beginChart, endChart);
							if( elementPeriod.overlaps(chartPeriod) ) {
								if( element.getHourlyPrice().isNull() ) {
									hourlyPriceTotal.add("");
								} else {
									hourlyPriceTotal.add(StringUtils.printPrecision(
										element.getHourlyPrice().doubleValue(), 2));
								}
							}
						} else {
							if( element.getHourlyPrice().isNull() ) {
								hourlyPriceTotal.add("");
							} else {
								hourlyPriceTotal.add(StringUtils.printPrecision(element.getHourlyPrice().doubleValue(),
										2));
							}
						}
					}
				}
				// Each job row is appended below the current last row, so the rows of a subproject
				// follow those of its parent.
				int row = spreadSheet.getMaxY() + 1;
				setFieldValue("Project", row, project.getDisplayName(false));
				setFieldValue("Job", row, job.getDisplayName(false));
				setFieldValue("Employee", row, application.getCaption(job.documentLinkValue("Employee"), false));
				setFieldValue("Hours", row, jobTime);
				setFieldValue("internal Price", row, hourlyPrice.toString());
				// The secondary cells are written unconditionally. With showInternalTotalPrice
				// false, jobCostTotal is 0 and hourlyPriceTotal is empty.
				setFieldValue("internal secondary Price", row, hourlyPriceTotal.toString());
				setFieldValue("Amount", row, job_Cost);
				setFieldValue("Amount secondary", row, jobCostTotal);
			} catch( Exception ex ) {
				application.log(ex);
			}
		}
		
		//include subprojects
		CollectionDocument subProjects = projectUtil.getSubprojects(false, true);
		for (int i = 0; i < subProjects.getDocumentCount(); i++) {
			double[] subData = createJobCost_addProjectData(subProjects.getDocument(i), recalculateCache);
			data[0] += subData[0];
			data[1] += subData[1];
		}
		
		return data;
	}


	/**
	 * Combines the totals of the earlier create methods into five rows: external receipts,
	 * external costs, internal receipts, internal costs and result. It must run last, after all
	 * sheets that feed those fields.
	 */
	protected void createResult() {

		spreadSheet.selectWorksheet("Result");
		addResultColumns();

		// Example: invoices 10000 and foreign invoices 2000 give internal receipts of 8000.
		intReceiptsDefaultCurrency = (invoiceSummation - foreignInvoiceSummation);
		// Continuing the example: job costs 3000, period costs 500 and receipt costs 700 make 4200
		// in costs, so the result below is 8000 - 4200 = 3800.
		intCostsDefaultCurrency += intPeriodCostsDefaultCurrency + intReceiptCostsDefaultCurrency; // here gather costs(int
		// costs+ periods costs + other costs in one field
		resultDefaultCurrency = intReceiptsDefaultCurrency - intCostsDefaultCurrency;

		// Row captions go in the single-space column, rows 1 to 5, matching the amount rows
		// written below.
		setFieldValue(" ", 1, application.getCaption("Chart", "external Receipts"));
		setFieldValue(" ", 2, application.getCaption("Chart", "minus external Costs"));
		setFieldValue(" ", 3, application.getCaption("Chart", "internal Receipts"));
		setFieldValue(" ", 4, application.getCaption("Chart", "minus internal Costs"));
		setFieldValue(" ", 5, application.getCaption("Chart", "Result"));

		double invoiceSummationAlternativeCurrency = 0;
		if (secondCurrency) {
			try {
				// Totals are converted at the current date, so these alternative figures can
				// differ from the sheet sums, which used per-document dates.
				invoiceSummationAlternativeCurrency = moneyExchange.convert(invoiceSummation, 
						moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), new DateTime());
			} catch (NoExchangeRateException ex) {
				application.handleException(ex);
			}
		}
		double foreignInvoiceSummationEuro = 0;
		if (secondCurrency) {
			try {
				foreignInvoiceSummationEuro = moneyExchange.convert(foreignInvoiceSummation, 
						moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), new DateTime());
			} catch (NoExchangeRateException ex) {
				application.handleException(ex);
			}
		}
		double intCostsAlternateCurrency = 0.;
		if (secondCurrency) {
			try {
				intCostsAlternateCurrency = moneyExchange.convert(intCostsDefaultCurrency, 
						moneyExchange.getDefaultCurrency(), moneyExchange.getAlternativeCurrency(), new DateTime());
			} catch (NoExchangeRateException ex) {
				application.handleException(ex);
			}
			// Alternative-currency receipts and result are derived from the converted totals
			// rather than by converting the default-currency results.
			double intReceiptsAlternativeCurrency = invoiceSummationAlternativeCurrency - foreignInvoiceSummationEuro; 
			double resultAlternativeCurrency = intReceiptsAlternativeCurrency - intCostsAlternateCurrency;
			setFieldValue("in " + alternativeCurrencyLabel, 1, invoiceSummationAlternativeCurrency);
			setFieldValue("in " + alternativeCurrencyLabel, 2, foreignInvoiceSummationEuro);
			setFieldValue("in " + alternativeCurrencyLabel, 3, intReceiptsAlternativeCurrency);
			setFieldValue("in " + alternativeCurrencyLabel, 4, intCostsAlternateCurrency);
			setFieldValue("in " + alternativeCurrencyLabel, 5, resultAlternativeCurrency);
		}
		setFieldValue("in " + defaultCurrencyLabel, 1, invoiceSummation);
		setFieldValue("in " + defaultCurrencyLabel, 2, foreignInvoiceSummation);
		setFieldValue("in " + defaultCurrencyLabel, 3, intReceiptsDefaultCurrency);
		setFieldValue("in " + defaultCurrencyLabel, 4, intCostsDefaultCurrency);
		setFieldValue("in " + defaultCurrencyLabel, 5, resultDefaultCurrency);
	}
	

	/**
	 * Sums receipt Amount and AmountTotal per cost type over all given projects, not only the top
	 * ones. It writes one row per cost type that has receipts, in cost-type order, then a total
	 * row.
	 */
	protected void createOtherCosts(CollectionDocument projects) {

		spreadSheet.selectWorksheet("OtherCosts");
		addOtherCostColumns();

		Sorting s = new Sorting(application);
		s.sort("Project", true);
		// Sorts the shared projects collection in place; this runs after the sheets that iterate
		// the projects earlier.
		projects.sort(s);

		// Keys are the receipts' Cost links. The lookup below builds new DocumentLink objects, so
		// matching relies on DocumentLink equality and hashing.
		Hashtable costs = new Hashtable(); // Table where the different CostTypes will be stored with their netto and brutto values
		for( int i = 0; i < projects.getDocumentCount(); i++ ) {
			Query q = new Query();
			q.setDocumentType("Receipt");
			// SQL_LoadAll is set on the query so the receipts load with all their values.
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			q.addQueryExpression(new QueryExpression("Project", (byte) 0,
					new Value(projects.getDocumentLink(i))));
			CollectionDocument receipts = application.performQuery(q);
			for( int counter = 0; counter < receipts.getDocumentCount(); counter++ ) {
				Document receipt = receipts.getDocument(counter);
				DocumentLink costType = receipt.documentLinkValue("Cost");
				// The first receipt of a type creates the pair; later receipts add into the same
				// array.
				if( !costs.containsKey(costType) ) {
					double[] cost = new double[2];
					cost[0] = receipt.doubleValue("Amount");
					cost[1] = receipt.doubleValue("AmountTotal");
					costs.put(costType, cost);
				} else {
					double[] array = (double[])costs.get(costType);
					array[0] += receipt.doubleValue("Amount");
					array[1] += receipt.doubleValue("AmountTotal");
					costs.put(costType, array);
				}
				// Every receipt adds to the receipt cost total, even when its cost type is not in
				// costTypes and so gets no row.
				intReceiptCostsDefaultCurrency += receipt.doubleValue("Amount");
			}
		}

		double[] sum = new double[4];
		for( int i = 0; i < 4; i++ ) {
			sum[i] = 0;
		}
		// Rows start at 1, and only cost types with receipts take a row, so no gaps appear.
		int row = 1;
		for( int costType = 0; costType < costTypes.size(); costType++ ) {
			DocumentLink costTypeLink = new DocumentLink((Document)costTypes.elementAt(costType));
			double[] cost = (double[])costs.get(costTypeLink);
			if( cost != null ) {
				setFieldValue("CostType", row, application.getCaption(costTypeLink, false));
				setFieldValue("Netto1", row, cost[0]);
				setFieldValue("Brutto1", row, cost[1]);
				sum[0] += cost[0];
				sum[1] += cost[1];
				// Both conversions share one try block, so a missing rate skips the remaining
				// alternative cells and sums for that row.
				if (secondCurrency) {
					try {
						double converted = moneyExchange.convert(cost[0], moneyExchange.getDefaultCurrency(), 
								moneyExchange.getAlternativeCurrency(), new DateTime());
						setFieldValue("Netto", row, converted);
						sum[2] += converted;
						converted = moneyExchange.convert(cost[1], moneyExchange.getDefaultCurrency(), 
								moneyExchange.getAlternativeCurrency(), new DateTime());
						setFieldValue("Brutto", row, converted);
						sum[3] += converted;
					} catch (NoExchangeRateException ex) {
						application.handleException(ex);
					}
				}
				row++;
			}
		}
		// The total row sits directly below the last cost row.
		setFieldValue("Netto1", row, sum[0]);
		setFieldValue("Brutto1", row, sum[1]);
		setFieldValue("Netto", row, sum[2]);
		setFieldValue("Brutto", row, sum[3]);
		setFieldValue("CostType", row, application.getCaption("Chart", "Total"));
	}

	/**
	 * Reads every PeriodCosts document, without a project filter. It groups them by cost type,
	 * with the raw Amount in the first value and the netto total prorated to the chart window in
	 * the second.
	 */
	protected void createPeriodCosts() {

		spreadSheet.selectWorksheet("PeriodCosts");
		addPeriodCostColumns();

		Hashtable costs = new Hashtable(); // Table where the different CostTypes will be stored with their netto and total values
		Query q = new Query();
		q.setDocumentType("PeriodCosts");
		q.setSpecialProperty("SQL_LoadAll", new Value(true));
		CollectionDocument periodCosts = application.performQuery(q);
		for( int counter = 0; counter < periodCosts.getDocumentCount(); counter++ ) {
			Document periodCost = periodCosts.getDocument(counter);
			DateTime beginDate = null;
			// Missing begin or end dates stay null, which makes comparePeriods return a factor of
			// 1.
			if( !periodCost.getValue("DateBegin").isNull() ) {
				beginDate = periodCost.dateValue("DateBegin");
			}
			DateTime endDate = null;
			if( !periodCost.getValue("DateEnd").isNull() ) {
				endDate = periodCost.dateValue("DateEnd");
			}
			DocumentLink costType = periodCost.documentLinkValue("Cost");
			PeriodicCost costUtil = new PeriodicCost(periodCost);
			
			// Example: a netto total of 1200 with a factor of 0.25 adds 300 to the cost type and
			// to the period cost total.
			double totalNetto = costUtil.calculateNettoTotals();
			double periodQuota = 1;
			periodQuota = comparePeriods(beginChart, endChart, beginDate, endDate);
			if( !costs.containsKey(costType) ) {
				double[] cost = new double[2];
				// The first value is not prorated; only the second value and the period cost total
				// use the factor.
				cost[0] = periodCost.doubleValue("Amount");
				cost[1] = totalNetto * periodQuota;
				costs.put(costType, cost);
			} else {
				double[] array = (double[])costs.get(costType);
				array[0] += periodCost.doubleValue("Amount");
				array[1] += totalNetto * periodQuota;
				costs.put(costType, array);
			}
			intPeriodCostsDefaultCurrency += totalNetto * periodQuota;
		}

		double[] sum = new double[4];
		for( int i = 0; i < 4; i++ ) {
			sum[i] = 0;
		}
		int row = 1;
		// Iterates the sorted period cost types, so rows follow that order and types without any
		// period cost are left out.
		for( int costType = 0; costType < periodCostTypes.size(); costType++ ) {
			DocumentLink costTypeLink = new DocumentLink((Document)periodCostTypes.elementAt(costType));
			double[] cost = (double[])costs.get(costTypeLink);
			if( cost != null ) {
				setFieldValue("CostType", row, application.getCaption(costTypeLink, false));
				setFieldValue("Netto1", row, cost[0]);
				setFieldValue("Total1", row, cost[1]);
				sum[0] += cost[0];
				sum[1] += cost[1];

				// Same per-row conversion rule as in createOtherCosts, using the current date.
				if( secondCurrency ) {
					try {
						double converted = moneyExchange.convert(cost[0], moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(), new DateTime());
						setFieldValue("Netto", row, converted);
						sum[2] += converted;
						converted = moneyExchange.convert(cost[1], moneyExchange.getDefaultCurrency(),
								moneyExchange.getAlternativeCurrency(), new DateTime());
						setFieldValue("Total2", row, converted);
						sum[3] += converted;
					} catch( NoExchangeRateException ex ) {
						application.handleException(ex);
					}
				}
				row++;
			}
		}
		setFieldValue("Netto1", row, sum[0]);
		setFieldValue("Total1", row, sum[1]);
		setFieldValue("Netto", row, sum[2]);
		setFieldValue("Total2", row, sum[3]);
		setFieldValue("CostType", row, application.getCaption("Chart", "Total"));
	}

	/**
	 * Entry point: it reads the parameters, resolves the projects, fills all sheets in dependency
	 * order and finally generates column headers. It returns true on every path shown.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// The local projectile shadows the field; it is used only to obtain the recalculation
		// cache.
		Projectile projectile = (Projectile)application.getData("Projectile");
		ComputationCache recalculateCache = projectile.getRecalculateCache();

		// The source data filter is configured from the AssessmentChart XML file under
		// config/charts.
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new ResultChartFilter(application),
				application.fullname("./config/charts/AssessmentChart.xml"));

		Hashtable data = filter.getSourceData(parameters);

		// Start and End are optional; a null value keeps the bound as it was, which is null on a
		// fresh instance.
		if( !parameters.getValue("Start").isNull() ) {
			beginChart = parameters.dateValue("Start");
		}
		if( !parameters.getValue("End").isNull() ) {
			endChart = parameters.dateValue("End");
		}
		// A missing ShowAdvances parameter keeps the previous value, which is false on a fresh
		// instance.
		if( parameters.hasValue("ShowAdvances") ) {
			showAdvances = parameters.booleanValue("ShowAdvances");
		}
		
		
		Collection inputData = parameters.collectionValue("Inputdata");
		
		for( int i = 0; i < inputData.size(); i++ ) {
			DocumentLink link = inputData.get(i).documentLinkValue();
			// Access control is disabled so that every input document can be loaded to check its
			// type.
			link.setAccessControl(false);
			Document doc = null;
			try {
				doc = application.getDocument(link);
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
			// One Project-type input is enough to disable the period cost sheet, since
			// createPeriodCosts reads all period costs without a project filter.
			if (doc != null && doc.getType().equals("Project")) {
				usePeriodCosts = false;
			}
		}
		
		// Without a Project entry from the filter, every Project document is queried.
		CollectionDocument projects = (CollectionDocument)data.get("Project");
		if( projects == null ) {
			Query q = new Query();
			q.setDocumentType("Project");
			projects = application.performQuery(q);
		}
		// The order matters: createInvoices resets the invoice total before createAdvances adds to
		// it, createJobCost sets the cost total before createResult adds to it, and createResult
		// runs last.
		createProjects(projects);
		createInvoices(projects);
		if (showAdvances) {
			createAdvances(projects);
		}
		createForeignInvoices(projects);
		createJobCost(projects, recalculateCache);
		createOtherCosts(projects);
		if( usePeriodCosts ) {
			createPeriodCosts();
		}
		createResult();

		// The columns are added again before generateColumnHeaders on each sheet. The flags are
		// unchanged since the fill step, so the layouts match.
		spreadSheet.selectWorksheet("Projects");
		addProjectColumns();
		generateColumnHeaders();

		spreadSheet.selectWorksheet("Invoices");
		addInvoiceColumns("Invoices");
		generateColumnHeaders();
		
		if (showAdvances) {
			spreadSheet.selectWorksheet("Advances");
			addInvoiceColumns("Advances");
			generateColumnHeaders();
		}
		
		
		spreadSheet.selectWorksheet("ForeignInvoices");
		addForeignInvoiceColumns();
		generateColumnHeaders();

		spreadSheet.selectWorksheet("JobCost");
		addJobColumns();
		generateColumnHeaders();

		spreadSheet.selectWorksheet("OtherCosts");
		addOtherCostColumns();
		generateColumnHeaders();

		// Headers for PeriodCosts are generated even when usePeriodCosts is false and the sheet
		// was not filled.
		spreadSheet.selectWorksheet("PeriodCosts");
		addPeriodCostColumns();
		generateColumnHeaders();

		spreadSheet.selectWorksheet("Result");
		addResultColumns();
		generateColumnHeaders();

		return true;
	}

	
	/**
	 * Builds the cached list of cost types once: the ProjectCost root plus all of its descendants,
	 * sorted by Cost. The local collection shadows the field, so this.costTypes refers to the
	 * field that addSubCostTypes fills.
	 */
	protected void getCostTypes() {
		if( costTypes != null ) {
			return;
		}
		Document projectCost = (Document)application.getData("ProjectCost");
		costTypes = new Vector();
		CollectionDocument costTypes = new CollectionDocumentImpl(application, "");
		try {
			// Failures when adding to the temporary collection are ignored.
			costTypes.addDocument(projectCost);
		} catch( Exception ex ) {
		}
		// Recursively appends every descendant of the root to this.costTypes, the field, not the
		// local collection.
		addSubCostTypes(costTypes, true);
		CollectionDocument temp = new CollectionDocumentImpl(application, "");
		Sorting s = new Sorting(application);
		s.sort("Cost", true);
		// The root is added to the sort collection separately, because the field holds only
		// descendants at this point.
		temp.addDocument(projectCost);
		for( int i = 0; i < this.costTypes.size(); i++ ) {
			try {
				temp.addDocument((Document)this.costTypes.elementAt(i));
			} catch( Exception ex ) {
			}
		}
		temp.sort(s);
		// Replaces the unsorted field with a fresh Vector in sorted order.
		this.costTypes = new Vector();
		for( int i = 0; i < temp.getDocumentCount(); i++ ) {
			this.costTypes.add(temp.getDocument(i));
		}
	}
	

	/**
	 * Same scheme as getCostTypes with the VariousCost root. Without that root the list stays
	 * empty, so createPeriodCosts writes only a zero total row.
	 */
	protected void getPeriodCostTypes() {
		if( periodCostTypes != null ) {
			return;
		}
		Document periodCost = null;
		periodCost = (Document)application.getData("VariousCost");
		periodCostTypes = new Vector();
		CollectionDocument collCostTypes = new CollectionDocumentImpl(application, "");
		if( periodCost != null ) {

			try {
				collCostTypes.addDocument(periodCost);
			} catch( Exception ex ) {
			}
			addSubCostTypes(collCostTypes, false);
			CollectionDocument temp = new CollectionDocumentImpl(application, "");
			Sorting s = new Sorting(application);
			s.sort("Cost", true);
			temp.addDocument(periodCost);
			for( int i = 0; i < periodCostTypes.size(); i++ ) {
				try {
					temp.addDocument((Document)periodCostTypes.elementAt(i));
				} catch( Exception ex ) {
				}
			}
			temp.sort(s);
			periodCostTypes = new Vector();
			for( int i = 0; i < temp.getDocumentCount(); i++ ) {
				periodCostTypes.add(temp.getDocument(i));
			}
		}
	}

	
	/**
	 * Depth-first walk over Cost documents by ParentCost. For each document its direct children
	 * are queried, appended to costTypes or periodCostTypes according to the flag, and then walked
	 * in turn.
	 */
	protected void addSubCostTypes(CollectionDocument costTypes, boolean projectCost) {
		for( int i = 0; i < costTypes.getDocumentCount(); i++ ) {
			Query subQuery = new Query();
			subQuery.setDocumentType("Cost");
			subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			subQuery.addQueryExpression(new QueryExpression("ParentCost", (byte) 0,
					new Value(costTypes.getDocumentLink(i))));
			CollectionDocument subCosts = application.performQuery(subQuery);
			for( int cost = 0; cost < subCosts.getDocumentCount(); cost++ ) {
				if( projectCost ) {
					this.costTypes.addElement(subCosts.getDocument(cost));
				} else {
					periodCostTypes.addElement(subCosts.getDocument(cost));
				}
			}
			addSubCostTypes(subCosts, projectCost);
		}
	}
	

	/**
	 * Returns the fraction of the second period that lies inside the first, used to prorate period
	 * costs. A missing bound on either side gives 1. Example: a 40-day cost period overlapping a
	 * 10-day chart window by 10 days gives 10 / 40 = 0.25.
	 */
	protected double comparePeriods(DateTime start1, DateTime end1, DateTime start2, DateTime end2) {
		double result = 1;
		if ((start1 == null) || (end1 == null)) {
			return 1;
		} else if ((start2 == null) || (end2 == null)) {
			return 1;
		}
		
		// getTime() on DateTime returns a java.util.Date, whose getTime() gives epoch
		// milliseconds.
		long chartStart = start1.getTime().getTime();
		long chartEnd = end1.getTime().getTime();
		long costStart = start2.getTime().getTime();
		long costEnd = end2.getTime().getTime();
		long msecs2 = costEnd - costStart;
		// A cost period of zero or negative length counts fully if its start lies inside the chart
		// window, and not at all otherwise, which avoids dividing by zero.
		if (msecs2 <= 0) {
			return (costStart >= chartStart && costStart <= chartEnd) ? 1 : 0;
		}
		long overlap = Math.min(chartEnd, costEnd) - Math.max(chartStart, costStart);
		// Disjoint periods, or periods that only touch, contribute nothing.
		if (overlap <= 0) {
			return 0;
		}
		result = (double)overlap / (double)msecs2;
		return result;
	}
	

	/**
	 * Registers this class in the chart registry under the AssessmentChart and PerformResultChart
	 * names.
	 */
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "PerformResultChart", getClass());
	}

}
