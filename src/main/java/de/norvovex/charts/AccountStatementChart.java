/*
 * Builds an account statement table from transaction positions supplied by a filter configured in
 * an XML file. evaluate fetches the source data and drops positions that have no account. It then
 * checks whether every remaining position shares one account, and only then adds the
 * account-currency columns, the running balance and a total row. After sorting, each position
 * becomes one row through createChart, which looks up the linked header, currency, source and
 * account documents. The account sums and the running balance live in fields that carry over
 * between createChart calls, so rows accumulate in the order they are written.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;

import java.util.Enumeration;
import java.util.Hashtable;

public class AccountStatementChart extends AbstractProjectileChart {
	/**
	 * Set from the AvisOnly parameter; when true, only positions whose State is Avis get rows.
	 */
	private boolean avisOnly;
	/**
	 * Decides whether the four account columns exist, so it must be settled before addColumns runs
	 * and before any row is written.
	 */
	private boolean isSameAccount = true;
	/**
	 * Running account balance carried from one written row to the next.
	 */
	private double previousAmount;
	private double sumPositive = 0;
	private double sumNegative = 0;

	public AccountStatementChart() {
	}

	public AccountStatementChart(Application application) {
		super(application, "AccountStatementChart");
	}

	/**
	 * Column order follows the x counter, so the eight base columns take indexes 0 to 7 and the
	 * account columns 8 to 11 when present.
	 */
	protected void addColumns() {

		int x = 0;
		addColumn("default", x++, "Date", new TemplateBasedValueFormat());
		addColumn("default", x++, "Transaction No:", new TemplateBasedValueFormat());
		addColumn("default", x++, "Transaction Position", new TemplateBasedValueFormat());
		addColumn("default", x++, "Description", new TemplateBasedValueFormat());
		addColumn("default", x++, "Currency", new TemplateBasedValueFormat());
		addColumn("default", x++, "+", new TemplateBasedValueFormat());
		addColumn("default", x++, "-", new TemplateBasedValueFormat());
		addColumn("default", x++, "Source", new TemplateBasedValueFormat());
		if (isSameAccount) {
			addColumn("default", x++, "Account Currency", new TemplateBasedValueFormat());
			addColumn("default", x++, "Account +", new TemplateBasedValueFormat());
			addColumn("default", x++, "Account -", new TemplateBasedValueFormat());
			addColumn("default", x++, "Account Sum", new TemplateBasedValueFormat());
		}
	}

	public boolean evaluate(Document parameters, ChartResult result) {

		ChartInputDataFilter filter = new ChartInputDataFilter(application, new AccountStatementChartFilter(application), application.fullname("./config/charts/AccountStatementChart.xml"));

		avisOnly = parameters.booleanValue("AvisOnly");

		SpreadSheet s = new SpreadSheet();
		s.setWorksheetProperty("BORDER", "1");

		int row = 0;
		int avisRowCount = 0;

		Hashtable data = filter.getSourceData(parameters);
		Enumeration datakeys = data.keys();
		while (datakeys.hasMoreElements()) {
			String type = (String) datakeys.nextElement();
			if (type.equals("TransactionPosition")) {
				CollectionDocument transactionPositions = (CollectionDocument) data.get(type);

				int documentCount = transactionPositions.getDocumentCount();

				// Removing a document shifts the later ones down, so the index and the count both
				// step back to re-check the same slot.
				for (int i = 0; i < documentCount; i++) {
					Document d = transactionPositions.getDocument(i);
					String account = d.stringValue("Account");

					if (account == null) {
						transactionPositions.removeDocument(d);
						i--;
						documentCount--;
					}
				}

				documentCount = transactionPositions.getDocumentCount();

				String previousAccount = "";

				// Compares each account with the first; the first mismatch sets isSameAccount
				// false and stops the scan. With no documents the loop does not run and the flag
				// keeps its value.
				for (int j = 0; j < documentCount; j++) {
					Document d = transactionPositions.getDocument(j);
					String currentAccount = d.stringValue("Account");

					if (j == 0) {
						previousAccount = currentAccount;
					}

					if (!(currentAccount.equals(previousAccount))) {
						isSameAccount = false;
						break;
					} else {
						isSameAccount = true;
						previousAccount = currentAccount;
					}
				}

				// Placed after the account check because the account columns depend on
				// isSameAccount.
				addColumns();

				// Sorts by transaction header, then by position within a header, so the running
				// balance follows that order.
				Sorting sorting = new Sorting(application);
				sorting.sort("TransactionHeader", true);
				sorting.sort("TransactionPosition", true);
				transactionPositions.sort(sorting);

				// Row indexes are zero-based here; createChart shifts them by one because row 0
				// holds the column headers.
				for (row = 0; row < documentCount; row++) {
					Document transactionPosition = transactionPositions.getDocument(row);
					if (!avisOnly) {
						createChart(transactionPosition, s, row);
					} else {
						if (avisOnly) {
							if ("Avis".equalsIgnoreCase(transactionPosition.stringValue("State"))) {
								// avisRowCount keeps Avis rows contiguous instead of leaving gaps
								// where other positions are skipped.
								createChart(transactionPosition, s, avisRowCount);
								avisRowCount++;
							}
						}
					}
				}
			}
		}

		// The total row goes at row + 1. For example, with 3 documents, data fills rows 1 to 3,
		// the loop ends with row at 3, and Total lands on row 4.
		if (isSameAccount) {
			setFieldValue("Date", row + 1, "Total");

			Cell sumPositiveCell = getAmountCell(sumPositive);
			setFieldValue("Account +", row + 1, sumPositiveCell);

			Cell sumNegativeCell = getAmountCell(sumNegative);
			setFieldValue("Account -", row + 1, sumNegativeCell);
		}

		generateColumnHeaders();
		return true;
	}

	private void createChart(Document transactionPosition, SpreadSheet s, int row) {
		// Moves past the header row, so position 0 is written on spreadsheet row 1.
		row++;
		// Date
		String dateString = transactionPosition.stringValue("Date");
		setFieldValue("Date", row, dateString);

		setFieldValue("Transaction No:", row, transactionPosition.stringValue("TransactionHeader"));
		setFieldValue("Transaction Position", row, transactionPosition.stringValue("TransactionPosition"));

		Value transactionHeader = transactionPosition.getValue("TransactionHeader");
		if (transactionHeader != null) {
			DocumentLink transactionHeaderLink = new DocumentLink();
			transactionHeaderLink.setServer(".");
			transactionHeaderLink.setDatastore("Default");
			transactionHeaderLink.setDocumentType("TransactionHeader");
			// Builds a link to the TransactionHeader document in the Default datastore, keyed by
			// this position's header value, to read its Description.
			transactionHeaderLink.setKey(0, transactionHeader);

			Document transactionHeaderDocument = null;
			try {
				transactionHeaderDocument = application.getDocument(transactionHeaderLink);
			} catch (Exception e) {
				System.out.println("Exception in application.getDocument()");
			}

			if (transactionHeaderDocument != null) {
				setFieldValue("Description", row, transactionHeaderDocument.stringValue("Description"));
			}
		}

		String transactionCurrency = "";
		Document currencyDocument = getFieldDocument(transactionPosition, "Currency");
		if (currencyDocument != null) {
			transactionCurrency = currencyDocument.stringValue("Currency");
			setFieldValue("Currency", row, transactionCurrency);
		}

		double amount = transactionPosition.doubleValue("Amount");

		Cell cell = getAmountCell(amount);

		// Zero counts as positive, so it appears in the + column.
		if (amount >= 0) {
			setFieldValue("+", row, cell);
		} else {
			setFieldValue("-", row, cell);
		}

		Document sourceDocument = getFieldDocument(transactionPosition, "Source");

		if (sourceDocument != null) {
			setFieldValue("Source", row, sourceDocument.toString());
		}

		if (isSameAccount) {
			Document accountDocument = getFieldDocument(transactionPosition, "Account");
			if (accountDocument != null) {
				String accountCurrency = "";
				Document acctCurrencyDocument = getFieldDocument(accountDocument, "Currency");
				if (acctCurrencyDocument != null) {
					accountCurrency = acctCurrencyDocument.stringValue("Currency");
					setFieldValue("Account Currency", row, accountCurrency);
				}

				double accountAmount = transactionPosition.doubleValue("AccountAmount");

				Cell accountAmountCell = getAmountCell(accountAmount);

				if (accountAmount >= 0) {
					sumPositive += accountAmount;
					setFieldValue("Account +", row, accountAmountCell);
				} else {
					sumNegative += accountAmount;
					setFieldValue("Account -", row, accountAmountCell);
				}

				// Running balance: account amounts of 100 and then -30 show sums of 100 and 70.
				accountAmount += previousAmount;

				Cell sumCell = getAmountCell(accountAmount);
				setFieldValue("Account Sum", row, sumCell);
				previousAmount = accountAmount;
			}
		}
	}

	/**
	 * Returns null when the field holds no link or when the lookup throws, so callers must check
	 * for null.
	 */
	private Document getFieldDocument(Document sourceDocument, String field) {
		Document fieldDocument = null;
		DocumentLink sourceDocumentFieldLink = sourceDocument.documentLinkValue(field);
		if (sourceDocumentFieldLink != null) {
			try {
				fieldDocument = application.getDocument(sourceDocumentFieldLink);
			} catch (Exception e) {
				System.out.println("Exception in application.getDocument()");
			}
		}
		return fieldDocument;
	}

	/**
	 * Shows the amount with two decimals, aligned right.
	 */
	private Cell getAmountCell(double amount) {
		Cell cell = new Cell(amount);

		cell.setProperty("PRECISION", "2");
		cell.setProperty("ALIGN", "RIGHT");

		return cell;
	}

	/**
	 * Renders the title at level 3, then the sheet with the first column styled at level 2 and the
	 * header row at level 1.
	 */
	public void format(DocumentWriter output) {
		spreadSheet.selectWorksheet("default");
		Text title = new Text(getTitle());
		format(title, (byte) 3);

		output.add(title);
		output.add(new DocumentWriter.Space());

		spreadSheet.setWorksheetProperty("BORDER", "1");

		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);

		output.add(spreadSheet);

		output.add(new DocumentWriter.Space());

	}

	/**
	 * Registers this class in the chart registry under the AccountChart name.
	 */
	public void registerChart() {
		ChartRegistry.registerChart("AccountChart", "PerformChart2", getClass());
	}
}
