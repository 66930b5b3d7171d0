/*
 * Turns transaction positions into spreadsheet rows, one row each. The constructor wires in the
 * filter and the layout file. evaluate(Document) collects and sorts the positions, loads each one,
 * and hands it to evaluate(Document, SpreadSheet), which appends a row. generateHeaderLine then
 * runs once, after all rows exist. colorize and createHTML act on the finished sheet's "default"
 * worksheet.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartBase;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * One row per transaction position in ascending Date order. A position is shown only when its
 * TransactionHeader document can be loaded.
 */
public class TransactionPositionChart extends ChartBase {

    /**
     * The layout path is built from the ApplicationPath system property plus a fixed relative
     * path, so that property has to be readable when this chart is created.
     */
    public TransactionPositionChart(Application application) {
        super(application,
                new ChartInputDataFilter(application,
                new TransactionPositionChartFilter(application),
                application.getSystemProperty(
                "ApplicationPath").stringValue()
                + "/config/charts/"
                + "TransactionPositionChart.xml"));
    }

    /**
     * All fifteen names registered here, whether by addField or with -1, are written by
     * evaluate(Document, SpreadSheet), so removing any of them breaks a setFieldValue call there.
     */
    protected void generateFieldIDs() {
        addField("TransactionHeader");
        setFieldID("TransactionPosition", -1);
        addField("Date");
        setFieldID("State", -1);
        addField("Account");
        addField("Currency");
        setFieldID("Amount", -1);
        addField("AccountAmount");
        addField("AccountRate");
        setFieldID("SystemAmount", -1);
        setFieldID("SystemRate", -1);
        addField("AmountBefore");
        addField("AmountAfter");
        addField("Source");
        addField("Note");
    }

    protected void customisation(SpreadSheet data, int line) {
    }

    /**
     * Sorting happens after the fallback query too, because that query sets no sorting of its own.
     */
    public SpreadSheet evaluate(Document par) {
        Hashtable data = getSourceData(par);
        SpreadSheet sheet = new SpreadSheet();
        sheet.setWorksheetProperty("BORDER", "1");
        // The filter output is keyed by document type. A missing "TransactionPosition" entry means
        // the filter supplied nothing, and every position of that type is queried instead.
        CollectionDocument headers = (CollectionDocument) data.get("TransactionPosition");
        if (headers == null) {
            Query query = new Query();
            query.setDocumentType("TransactionPosition");
            headers = application.performQuery(query);
        }
        Sorting sort = new Sorting(application);
        sort.sort("Date", true);
        // Sorts the collection in place, so the loop below reads positions oldest first.
        headers.sort(sort);
        for (int i = 0; i < headers.getDocumentCount(); i++) {
            try {
                // A position that cannot be loaded is reported and skipped, so the sheet gets one
                // row fewer and no empty row.
                Document doc = application.getDocument(headers.getDocumentLink(i));
                evaluate(doc, sheet);
            } catch (AccessException ex) {
                application.handleException(ex);
            } catch (DataNotFoundException ex) {
                application.handleException(ex);
            }
        }

        // The header line is generated once, after the loop has placed every position row.
        generateHeaderLine(sheet);
        return sheet;
    }

    public void colorize(SpreadSheet sheet) {
        colorize(sheet, "default");
    }

    /**
     * Selects the named worksheet first so that both colorize calls paint that sheet, with the
     * same colour and index 0, differing only in their flags.
     */
    protected void colorize(SpreadSheet sheet, String name) {
        sheet.selectWorksheet(name);
        String color = "#8bc5c5";
        colorize(sheet, 0, color, true, true, true);
        colorize(sheet, 0, color, false, false, true);
    }

    public void createImage(SpreadSheet data, String pathname, int imageWidth, int rowHeight, int fontsize) {
    }

    /**
     * Writes only the worksheet table. Unlike the chart built in SalesPromotionChart, no beginHTML
     * or endHTML call wraps it here.
     */
    public void createHTML(SpreadSheet data, PrintWriter html) {
        data.selectWorksheet("default");
        data.setWorksheetProperty("BORDER", "1");
        data.createHTML(html);
    }

    /**
     * The header link is built from the position's TransactionHeader value in the "Default" store.
     * An AccessException drops the position silently, while a DatastoreException is reported. In
     * both cases nothing is written, and because the next row starts after the last used one, a
     * skipped position leaves no gap.
     */
    protected void evaluate(Document head, SpreadSheet sheet) {
        // Each position appends below the lowest used row. For example, if rows up to 4 are
        // filled, this position goes on row 5.
        int line = sheet.getMaxY() + 1;
        Document transactionHeader = null;
        Value number = head.getValue("TransactionHeader");
        // The position's TransactionHeader value is used unchanged as the key of the header
        // document, so it must hold that header's identifier.
        DocumentLink headerLink = new DocumentLink(".", "Default", "TransactionHeader", number);
        try {
            transactionHeader = application.getDocument(headerLink);
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.handleException(ex);
        }
        // The loaded header is used only as an existence check. None of its fields are read.
        if (transactionHeader != null) {
            // The header column shows the stored value itself, not a caption, unlike Account and
            // Currency below.
            setFieldValue(sheet, "TransactionHeader", line, head.stringValue("TransactionHeader"));
            setFieldValue(sheet, "TransactionPosition", line, head.stringValue("TransactionPosition"));
            // Date is written as a date-time string, from the same field the rows were sorted by.
            setFieldValue(sheet, "Date", line, head.dateValue("Date").getDateTimeString());
            setFieldValue(sheet, "State", line, head.stringValue("State"));
            setFieldValue(sheet, "Account", line, application.getCaption(head.documentLinkValue("Account"), false));
            setFieldValue(sheet, "Currency", line, application.getCaption(head.documentLinkValue("Currency"), false));
            
            // Each figure is passed as a numeric Cell with two decimals and right alignment, so
            // the amount and rate columns line up.
            double amount =head.doubleValue("Amount");
            Cell cell = new Cell(amount);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "Amount", line, cell);
            
            // The same precision and alignment settings are repeated for each numeric column. A
            // change to the formatting has to be made in all seven blocks.
            double accountAmount = head.doubleValue("AccountAmount");
            cell = new Cell(accountAmount);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "AccountAmount", line, cell);
            
            double accountRate = head.doubleValue("AccountRate");
            cell = new Cell(accountRate);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "AccountRate", line, cell);
            
            double systemAmount = head.doubleValue("SystemAmount");
            cell = new Cell(systemAmount);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "SystemAmount", line, cell);
            
            double rate = head.doubleValue("SystemRate");
            cell = new Cell(rate);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "SystemRate", line, cell);
            
            double amountBefore = head.doubleValue("AmountBefore");
            cell = new Cell(amountBefore);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "AmountBefore", line, cell);
            
            double amountAfter = head.doubleValue("AmountAfter");
            cell = new Cell(amountAfter);
            cell.setProperty("PRECISION", "2");
            cell.setProperty("ALIGN", "RIGHT");
            setFieldValue(sheet, "AmountAfter", line, cell);
            
            // Source is the only link here whose caption is fetched with the single-argument
            // getCaption.
            setFieldValue(sheet, "Source", line, application.getCaption(head.documentLinkValue("Source")));
            setFieldValue(sheet, "Note", line, head.stringValue("Note"));
        }
    }
}
