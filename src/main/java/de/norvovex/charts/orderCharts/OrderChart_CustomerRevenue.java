/*
 * Builds a revenue report from included offers and billed invoices, grouped by customer, then
 * project, then project description. evaluate(Document, ChartResult) loads both document sets.
 * classifyOffers and then classifyInvoices fill one shared sorted map whose leaves are six-slot
 * Value arrays: planned end, planned hours, offer amount, invoice amount, open amount and probable
 * amount. They also fill side maps for managers, budgets and customer captions. The sheet-writing
 * evaluate walks that map in key order and writes a row block with subtotals for each customer,
 * then a grand total row. Columns must be added before any cell is written, and headers are
 * generated last.
 */
package de.norvovex.charts.orderCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Statistik nach Umsatz
 */
public class OrderChart_CustomerRevenue extends AbstractProjectileChart {

    /**
     * Set from the OfferHeader template in the application constructor. It decides whether the
     * probable-amount column is added and whether classifyOffers computes probable amounts. It
     * keeps its default false when the no-argument constructor is used.
     */
    private boolean hasProbability;

    /**
     * Skips the application-taking super constructor and the template check, so hasProbability
     * stays false.
     */
    public OrderChart_CustomerRevenue() {
    }

    /**
     * Constructor
     * 
     * @param application
     *            Application
     */
    public OrderChart_CustomerRevenue(Application application) {
        super(application, "OrderChart_CustomerRevenue");

        // True only when the OfferHeader template defines a Probability value. It is checked once
        // here, so the column layout of this instance is fixed at construction.
        hasProbability = application.getTemplate("OfferHeader").hasValue("Probability");
    }

    /**
     * Add columns
     */
    protected void addColumns() {
        // x is the next free column index. Because the probable column is optional, every later
        // column shifts by one: Revenue lands at index 6 without Probability and at 7 with it.
        // Cells are later addressed by these names, not by index.
        int x = 0;
        addColumn("default", x++, "CustomerOffer", new TemplateBasedValueFormat());
        addColumn("default", x++, "ProjectLeaders", new TemplateBasedValueFormat());
        addColumn("default", x++, "Description", new TemplateBasedValueFormat());
        addColumn("default", x++, "Planned End", new TemplateBasedValueFormat());
        addColumn("default", x++, "Project Hours", new DurationFormat(application));
        addColumn("default", x++, "OfferAmount", new DoubleFormat());
        if (hasProbability) {
            addColumn("default", x++, "ProbableOfferAmount", new DoubleFormat());
        }
        addColumn("default", x++, "Revenue", new DoubleFormat());
        addColumn("default", x++, "Active Difference", new DoubleFormat());
        addColumn("default", x++, "Open Offers", new TemplateBasedValueFormat());
    }

    /**
     * Write chart into result
     * 
     * @param parameters
     *            Document
     * @param result
     *            ChartResult
     * @return boolean
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // kunde -> projekt -> auftragstitel -> werte
        SortedMap customersMap = new TreeMap();
        // projektnr -> budget
        Map projectFixedPrices = new HashMap();
        // projektnr -> projektleiter
        Map projectManager = new HashMap();
        // cache for customer names
        Map customerNames = new HashMap();

        // add columns
        addColumns();

        // now get input data
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new OrderChartFilter(application), application
                        .fullname("./config/charts/OrderChartRevenue.xml"));
        // Source data is keyed by document type name, and either entry may be absent. When one is
        // absent, the fallback queries below load every document of that type.
        Hashtable data = filter.getSourceData(parameters);
        // Writes go to the spreadsheet held by the base class; the local name just shortens the
        // calls.
        SpreadSheet sheet = spreadSheet;
        sheet.setWorksheetProperty("BORDER", "1");

        // offers
        CollectionDocument offers = (CollectionDocument) data.get("OfferHeader");
        // Without filtered input the whole OfferHeader set is queried, and only the status filter
        // below narrows it.
        if (offers == null) {
            Query q = new Query();
            q.setDocumentType("OfferHeader");
            offers = application.performQuery(q);
        }
        // Filter
        Query included = new Query();
        // Only offers whose OfferStatus equals exactly "Offer Included" are classified; offers
        // with any other status never reach the report.
        included.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));
        CollectionDocument includedOffers = offers.filterDocuments(included);

        // Offers must be classified before invoices. classifyOffers is the only step that fills
        // projectManager, and whichever step creates a leaf first fixes its planned end date and
        // hours.
        classifyOffers(includedOffers, customersMap, projectManager, projectFixedPrices,
                customerNames);

        // invoices
        CollectionDocument invoices = (CollectionDocument) data.get("InvoiceHeader");
        // Same fallback as for offers: no InvoiceHeader entry in the source data means all
        // invoices are queried.
        if (invoices == null) {
            Query q = new Query();
            q.setDocumentType("InvoiceHeader");
            invoices = application.performQuery(q);
        }
        // Filter
        included = new Query();
        // Only invoices with status "Billed" contribute revenue.
        included.add(Query.exp("InvoiceStatus", "=", new Value("Billed")));
        CollectionDocument includedInvoices = invoices.filterDocuments(included);

        // Invoices merge into the same maps. For leaves already created by offers, only the
        // invoice slot is added to.
        classifyInvoices(includedInvoices, customersMap, projectManager, projectFixedPrices,
                customerNames);

        // The overloaded evaluate writes every row, and it relies on addColumns having registered
        // the named fields above.
        evaluate(sheet, customersMap, projectManager, projectFixedPrices, customerNames);

        // Headers are generated after the data rows, from the columns registered in addColumns.
        generateColumnHeaders();

        // Always reports success, because lookup failures are logged and skipped inside the
        // classify steps instead of failing the chart.
        return true;
    }

    /**
     * Evaluate
     * 
     * @param sheet
     *            sheet
     * @param customersMap
     *            kunden
     * @param projectManager
     *            projektleiter
     * @param projectFixedPrices
     *            s.o.
     * @param customerNames
     *            s.o.
     */
    protected void evaluate(SpreadSheet sheet, SortedMap customersMap, Map projectManager,
            Map projectFixedPrices, Map customerNames) {
        // determine start row
        int row = sheet.getMaxY() + 1;

        // Grand totals across all customers. They are kept as doubles, so long sums may carry
        // floating-point rounding, which the cells hide by showing two decimals.
        double totalHoursSum = 0.0;
        double totalOfferSum = 0.0;
        double totalInvoiceSum = 0.0;
        double totalOpenOfferSum = 0.0;
        double totalProbableOfferSum = 0.0;

        // klassifiziere
        Iterator iteratorCust = customersMap.keySet().iterator();
        // TreeMap keys iterate in ascending natural string order, so customers, projects and
        // descriptions all appear sorted by character code. No collator is used, so uppercase
        // names sort before lowercase ones.
        while (iteratorCust.hasNext()) {
            String customerName = (String) iteratorCust.next();

            // Each customer value is a TreeMap from project number to a TreeMap from description
            // to Value[6].
            TreeMap projectsMap = (TreeMap) customersMap.get(customerName);

            // write customer name
            Cell cell = new Cell(customerName);
            cell.setProperty("FONT.STYLE", "BOLD");
            // The customer name sits alone on its row in the first column; the project rows start
            // on the next line.
            setFieldValue("CustomerOffer", row, cell);
            row++;

            // Per-customer subtotals reset for each customer. diffSum has no grand-total
            // counterpart because the total difference is recomputed from the totals at the end.
            double hoursSum = 0;
            double offerSum = 0;
            double invoiceSum = 0;
            double diffSum = 0;
            double openOfferSum = 0;
            double probableOfferSum = 0;

            Iterator iteratorPro = projectsMap.keySet().iterator();
            while (iteratorPro.hasNext()) {
                String projectNumber = (String) iteratorPro.next();

                // Projects reached only through invoices, or whose manager list was empty, have no
                // entry, so a single space is written.
                String managerName = " ";
                if (projectManager.containsKey(projectNumber)) {
                    managerName = (String) projectManager.get(projectNumber);
                }

                // write manager name
                cell = new Cell(managerName);
                cell.setProperty("FONT.STYLE", "BOLD");
                setFieldValue("ProjectLeaders", row, cell);
                // The manager row heads each project block. The project number itself is only a
                // grouping key and is never written to the sheet.
                row++;

                TreeMap offersMap = (TreeMap) projectsMap.get(projectNumber);

                Iterator iteratorOffer = offersMap.keySet().iterator();
                while (iteratorOffer.hasNext()) {
                    String projectDescription = (String) iteratorOffer.next();

                    // write project description
                    cell = new Cell(projectDescription);
                    cell.setProperty("FONT.STYLE", "BOLD");
                    // The description gets its own row. The values for that description go on the
                    // following row, which the row++ at the end of this loop closes.
                    setFieldValue("Description", row, cell);
                    row++;

                    // Slots: 0 planned end, 1 planned hours, 2 offer amount, 3 invoice amount, 4
                    // open amount, 5 probable amount.
                    Value[] array = (Value[])offersMap.get(projectDescription);

                    // A leaf without a planned end date shows an empty cell instead of failing on
                    // the null date.
                    cell = new Cell(array[0].dateValue() == null ? ""
                            : array[0].dateValue().getDateString());
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    setFieldValue("Planned End", row, cell);

                    // Hours are counted once per leaf, not once per offer or invoice, because
                    // merging in the classify methods only adds to the amount slots.
                    double hours = array[1].doubleValue();
                    cell = new Cell(hours);
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    cell.setProperty("PRECISION", "2");
                    setFieldValue("Project Hours", row, cell);
                    // Hours feed both the customer subtotal and the grand total.
                    hoursSum += hours;
                    totalHoursSum += hours;

                    // Offertwert aufsummieren
                    double offerAmount = array[2].doubleValue();

                    // without an offer sum use the budget setting of the project instead
                    if (offerAmount <= 0.0 && projectFixedPrices.containsKey(projectNumber)) {
                        // With a non-positive offer total, the project budget replaces it when one
                        // is known. For example, an offer total of 0 with a budget of 10000 shows
                        // 10000, and with 4000 invoiced the difference becomes 6000.
                        offerAmount = ((Value)projectFixedPrices.get(projectNumber)).doubleValue();
                    }

                    // Probable offer Sum
                    double probableOfferAmount = array[5].doubleValue();


                    cell = new Cell(offerAmount);
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    cell.setProperty("PRECISION", "2");
                    setFieldValue("OfferAmount", row, cell);

                    // Subtotals add the displayed amount, so a substituted budget is summed, not
                    // the raw offer total.
                    offerSum += offerAmount;
                    totalOfferSum += offerAmount;
                    
                    // Written for every leaf. When hasProbability is false, slot 5 is always 0
                    // because classifyOffers only computes it when the flag is set.
                    cell = new Cell(probableOfferAmount);
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    cell.setProperty("PRECISION", "2");
                    setFieldValue("ProbableOfferAmount", row, cell);
                    
                    probableOfferSum += probableOfferAmount;
                    totalProbableOfferSum += probableOfferAmount;


                    // Rechnungswert aufsummieren
                    double invoiceAmount = array[3].doubleValue();
                    cell = new Cell(invoiceAmount);
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    cell.setProperty("PRECISION", "2");
                    setFieldValue("Revenue", row, cell);

                    invoiceSum += invoiceAmount;
                    totalInvoiceSum += invoiceAmount;

                    // Differenz jetzt
                    double diffAmount = offerAmount - invoiceAmount;
                    // The difference uses the possibly budget-substituted offer amount. It goes
                    // negative when billing exceeds it: 5000 offered and 6500 billed gives -1500.
                    cell = new Cell(diffAmount);
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    cell.setProperty("PRECISION", "2");
                    setFieldValue("Active Difference", row, cell);
                    diffSum += diffAmount;

                    // Offene Autraege
                    double openOfferAmount = array[4].doubleValue();
                    // The open amount holds offers from Passive or Advance projects, which are
                    // kept out of the offer amount and the difference.
                    cell = new Cell(openOfferAmount);
                    cell.setProperty("ALIGN", "RIGHT");
                    cell.setProperty("FONT.STYLE", "BOLD");
                    cell.setProperty("PRECISION", "2");
                    setFieldValue("Open Offers", row, cell);
                    openOfferSum += openOfferAmount;
                    totalOpenOfferSum += openOfferAmount;

                    // increase line
                    row++;
                } // while
            } // while

            // write summe
            cell = new Cell(application.getCaption("Chart", "Result") + " " + customerName);
            // The subtotal row is labelled with the Result caption followed by the customer name,
            // in the first column.
            cell.setProperty("FONT.STYLE", "BOLD");
            setFieldValue("CustomerOffer", row, cell);

            cell = new Cell(hoursSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Project Hours", row, cell);

            cell = new Cell(offerSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("OfferAmount", row, cell);
            
            cell = new Cell(probableOfferSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("ProbableOfferAmount", row, cell);

            cell = new Cell(invoiceSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Revenue", row, cell);

            cell = new Cell(diffSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Active Difference", row, cell);

            cell = new Cell(openOfferSum);
            cell.setProperty("ALIGN", "RIGHT");
            cell.setProperty("FONT.STYLE", "BOLD");
            cell.setProperty("PRECISION", "2");
            setFieldValue("Open Offers", row, cell);

            // The two increments leave one empty row between a customer's subtotal and the next
            // customer's name.
            row++;
            row++;
        } // while

        // write full summe
        Cell cell = new Cell(application.getCaption("Chart", "TotalResult"));
        // The grand total row follows the last customer's spacer row. With an empty map it lands
        // on the start row with all zeros.
        cell.setProperty("FONT.STYLE", "BOLD");
        setFieldValue("CustomerOffer", row, cell);

        cell = new Cell(totalHoursSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Project Hours", row, cell);

        cell = new Cell(totalOfferSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("OfferAmount", row, cell);

        cell = new Cell(totalProbableOfferSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("ProbableOfferAmount", row, cell);

        cell = new Cell(totalInvoiceSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Revenue", row, cell);

        // Equals the sum of all per-line differences, since each line difference is its offer
        // amount minus its invoice amount.
        cell = new Cell(totalOfferSum - totalInvoiceSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Active Difference", row, cell);

        cell = new Cell(totalOpenOfferSum);
        cell.setProperty("ALIGN", "RIGHT");
        cell.setProperty("FONT.STYLE", "BOLD");
        cell.setProperty("PRECISION", "2");
        setFieldValue("Open Offers", row, cell);

    }

    /**
     * Turns each included offer into a leaf of customersMap keyed by customer caption, project
     * number and project description. It also records each project's manager and budget. The offer
     * amount is read first, then the offer is dropped from aggregation when its project yields no
     * customer or number. Repeated keys accumulate in slots 2, 4 and 5.
     */
    protected void classifyOffers(CollectionDocument offers, SortedMap customersMap,
            Map projectManager, Map projectFixedPrices, Map customerNames) {
        // Iterate through documents and classify documents by customer/project
        for (int i = 0; i < offers.getDocumentCount(); i++) {

            Document offerDoc = null;
            DocumentLink link = offers.getDocumentLink(i);
            // Access control is switched off on the offer link before loading. The project link
            // loaded below does not get this call.
            link.setAccessControl(false);
            try {
                offerDoc = application.getDocument(link);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }

            // A failed load from either catch leaves offerDoc null, and the offer is skipped
            // without stopping the loop.
            if (offerDoc == null) {
                continue;
            }

            Document projectDoc = null;
            try {
                // An offer without a Project link leaves projectDoc null. Then neither customer
                // nor project number is set, so the offer is not aggregated.
                if (!offerDoc.getValue("Project").isNull()) {
                    projectDoc = application.getDocument(offerDoc.documentLinkValue("Project"));
                }
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }

            // Defaults used when the project is absent or a field is null: empty description and
            // state, no end date, zero hours.
            double offerAmount = 0.0;
            double probableOfferAmount = 0.0;
            double offerAmountOpen = 0.0;
            String customerName = null;
            String projectNumber = null;
            String projectDescription = "";
            String projectState = "";
            DateTime projectEnd = null;
            double projectHours = 0.0;

            // Get infos from project
            if (projectDoc != null) {

                projectNumber = projectDoc.stringValue("Project");
                if (!projectDoc.getValue("Description").isNull()) {
                    projectDescription = projectDoc.stringValue("Description");
                }

                if (!projectDoc.getValue("Customer").isNull()) {
                    // cache the caption per customer link
                    DocumentLink custLink = projectDoc.documentLinkValue("Customer");

                    // Captions are cached by customer link. A cached null is treated as a miss and
                    // read again from the link.
                    if (!customerNames.containsKey(custLink)) {
                        customerName = custLink.getCaption();
                        customerNames.put(custLink, customerName);
                    } else {
                        customerName = (String)customerNames.get(custLink);
                        if (customerName == null) {
                            customerName = custLink.getCaption();
                            customerNames.put(custLink, customerName);
                        }
                    }
                }

                if (!projectDoc.getValue("ProjectEndDatePlanning").isNull()) {
                    projectEnd = projectDoc.dateValue("ProjectEndDatePlanning");
                }

                if (!projectDoc.getValue("ProjectTimePlanning").isNull()) {
                    projectHours = projectDoc.doubleValue("ProjectTimePlanning");
                }

                if (!projectDoc.getValue("Active").isNull()) {
                    projectState = projectDoc.stringValue("Active");
                }

                // The manager name is built as "FirstName Name". If only Name is set there is no
                // leading space; if only FirstName is set a trailing space remains.
                String managerName = "";
                // Determine project manager if not exists
                if (!projectManager.containsKey(projectNumber)) {
                    Collection managers = projectDoc.collectionValue("ProjectManagers");
                    // Found
                    if (managers.size() > 0) {
                        // Only the first entry of ProjectManagers is used, and its link also has
                        // access control switched off.
                        DocumentLink managerLink = managers.get(0).documentLinkValue();
                        managerLink.setAccessControl(false);
                        Document managerDoc = null;
                        try {
                            managerDoc = application.getDocument(managerLink);
                        } catch (AccessException ex) {
                            application.log(ex);
                        } catch (DataNotFoundException ex) {
                            application.log(ex);
                        }
                        if (managerDoc != null) {
                            if (!managerDoc.getValue("FirstName").isNull()) {
                                managerName += managerDoc.stringValue("FirstName") + " ";
                            }
                            if (!managerDoc.getValue("Name").isNull()) {
                                managerName += managerDoc.stringValue("Name");
                            }
                        }
                        if (!projectManager.containsKey(projectNumber)) {
                            projectManager.put(projectNumber, managerName);
                        }
                    }
                }
            }

            // Passive and Advance projects put the whole amount into the open slot. Every other
            // state, including the empty default for missing projects, counts it as offer amount.
            if (projectState.equals("Passive")) {
                offerAmountOpen = offerDoc.doubleValue("Amount");
            } else if (projectState.equals("Advance")) {
                offerAmountOpen = offerDoc.doubleValue("Amount");
            } else {
                offerAmount = offerDoc.doubleValue("Amount");
                if (hasProbability) {
                    // Probability is read as a percentage: an amount of 2000 with Probability 25
                    // yields 500.
                    probableOfferAmount = offerAmount * offerDoc.doubleValue("Probability") / 100.0;
                }
            }

            // no aggregate by customer
            if (customerName == null) {
                continue;
            }

            // no aggregate by project
            if (projectNumber == null) {
                continue;
            }

            // Reaching this line means projectNumber came from projectDoc, so projectDoc is
            // non-null. The first non-null Budget seen for a project number wins, and later offers
            // or invoices never overwrite it.
            if (!projectFixedPrices.containsKey(projectNumber) &&
                    !projectDoc.getValue("Budget").isNull()) {
                projectFixedPrices.put(projectNumber, projectDoc.getValue("Budget"));
            }

            // new customer?
            if (!customersMap.containsKey(customerName)) {
                // The three branches create whichever map level is missing and seed a fresh leaf.
                // For offers, invoice slot 3 starts at 0 and is filled later by classifyInvoices.
                TreeMap offersMap = new TreeMap();
                Value[] array = new Value[6];
                array[0] = new Value(projectEnd);
                array[1] = new Value(projectHours);
                array[2] = new Value(offerAmount);
                array[3] = new Value(0D);
                array[4] = new Value(offerAmountOpen);
                array[5] = new Value(probableOfferAmount);
                offersMap.put(projectDescription, array);
                TreeMap projectsMap = new TreeMap();
                projectsMap.put(projectNumber, offersMap);
                customersMap.put(customerName, projectsMap);
            } else {
                // get customer ref
                TreeMap projectsMap = (TreeMap) customersMap.get(customerName);

                // project seen already?
                if (!projectsMap.containsKey(projectNumber)) {
                    TreeMap offersMap = new TreeMap();
                    Value[] array = new Value[6];
                    array[0] = new Value(projectEnd);
                    array[1] = new Value(projectHours);
                    array[2] = new Value(offerAmount);
                    array[3] = new Value(0D);
                    array[4] = new Value(offerAmountOpen);
                    array[5] = new Value(probableOfferAmount);
                    offersMap.put(projectDescription, array);

                    projectsMap.put(projectNumber, offersMap);
                } else {
                    TreeMap offersMap = (TreeMap) projectsMap.get(projectNumber);

                    // description seen already?
                    if (!offersMap.containsKey(projectDescription)) {
                        Value[] array = new Value[6];
                        array[0] = new Value(projectEnd);
                        array[1] = new Value(projectHours);
                        array[2] = new Value(offerAmount);
                        array[3] = new Value(0D);
                        array[4] = new Value(offerAmountOpen);
                        array[5] = new Value(probableOfferAmount);
                        offersMap.put(projectDescription, array);
                    } else {
                        // Merging adds to slots 2, 4 and 5, storing new Value objects, so offers
                        // of 1000 and 500 on one description give 1500. Planned end and hours keep
                        // the values from the first offer.
                        Value[] array = (Value[])offersMap.get(projectDescription);
                        double sum = array[2].doubleValue();
                        sum += offerAmount;
                        array[2] = new Value(sum);
                        double sum2 = array[4].doubleValue();
                        sum2 += offerAmountOpen;
                        array[4] = new Value(sum2);
                        double sum3 = array[5].doubleValue();
                        sum3 += probableOfferAmount;
                        array[5] = new Value(sum3);
                    }
                }
            }
        }
    }

    /**
     * Mirrors classifyOffers for billed invoices but fills only slot 3 of each leaf and never
     * touches projectManager. The customer caption is read from the link every time instead of
     * through customerNames. New leaves get zero offer, open and probable amounts.
     */
    protected void classifyInvoices(CollectionDocument invoices, SortedMap customersMap,
            Map projectManager, Map projectFixedPrices, Map customerNames) {
        // Iterate through documents and classify documents by customer/project
        for (int i = 0; i < invoices.getDocumentCount(); i++) {

            Document invoiceDoc = null;
            DocumentLink link = invoices.getDocumentLink(i);
            // As for offers, access control is switched off on the invoice link only, not on the
            // project link.
            link.setAccessControl(false);
            try {
                invoiceDoc = application.getDocument(link);
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }

            if (invoiceDoc == null) {
                continue;
            }

            Document projectDoc = null;
            try {
                // A missing or unloadable project leaves customer and number unset, so the invoice
                // is not aggregated.
                if (!invoiceDoc.getValue("Project").isNull()) {
                    projectDoc = application.getDocument(invoiceDoc.documentLinkValue("Project"));
                }
            } catch (AccessException ex) {
                application.log(ex);
            } catch (DataNotFoundException ex) {
                application.log(ex);
            }

            double invoiceAmount = 0.0;
            String customerName = null;
            String projectNumber = null;
            String projectDescription = "";
            String projectState = "";
            DateTime projectEnd = null;
            double projectHours = 0.0;

            // Get infos from project
            if (projectDoc != null) {

                projectNumber = projectDoc.stringValue("Project");
                if (!projectDoc.getValue("Description").isNull()) {
                    projectDescription = projectDoc.stringValue("Description");
                }

                if (!projectDoc.getValue("Customer").isNull()) {
                    customerName = projectDoc.documentLinkValue("Customer").getCaption();
                }

                if (!projectDoc.getValue("ProjectEndDatePlanning").isNull()) {
                    projectEnd = projectDoc.dateValue("ProjectEndDatePlanning");
                }

                if (!projectDoc.getValue("ProjectTimePlanning").isNull()) {
                    projectHours = projectDoc.doubleValue("ProjectTimePlanning");
                }

                if (!projectDoc.getValue("Active").isNull()) {
                    projectState = projectDoc.stringValue("Active");
                }

            }
            // InvoiceAmount is read even for invoices that the checks just below then skip.
            invoiceAmount = invoiceDoc.doubleValue("InvoiceAmount");

            // An invoice whose project has no customer is dropped, just as offers are.
            if (customerName == null) {
                continue;
            }

            if (projectNumber == null) {
                continue;
            }

            // projectDoc is non-null here because projectNumber was set from it. Budgets found
            // only through invoices are recorded too.
            if (!projectFixedPrices.containsKey(projectNumber) &&
                    !projectDoc.getValue("Budget").isNull()) {
                projectFixedPrices.put(projectNumber, projectDoc.getValue("Budget"));
            }

            // new customer?
            if (!customersMap.containsKey(customerName)) {
                // An invoice for a project without an included offer still gets a leaf. Its offer
                // column then shows the project budget, if any, through the fallback in evaluate.
                TreeMap invoicesMap = new TreeMap();
                Value[] array = new Value[6];
                array[0] = new Value(projectEnd);
                array[1] = new Value(projectHours);
                array[2] = new Value(0D);
                array[3] = new Value(invoiceAmount);
                array[4] = new Value(0D);
                array[5] = new Value(0D);
                invoicesMap.put(projectDescription, array);
                TreeMap projectsMap = new TreeMap();
                projectsMap.put(projectNumber, invoicesMap);
                customersMap.put(customerName, projectsMap);
            } else {
                // get customer ref
                TreeMap projectsMap = (TreeMap) customersMap.get(customerName);

                // project seen already?
                if (!projectsMap.containsKey(projectNumber)) {
                    TreeMap invoicesMap = new TreeMap();
                    Value[] array = new Value[6];
                    array[0] = new Value(projectEnd);
                    array[1] = new Value(projectHours);
                    array[2] = new Value(0D);
                    array[3] = new Value(invoiceAmount);
                    array[4] = new Value(0D);
                    array[5] = new Value(0D);
                    invoicesMap.put(projectDescription, array);
                    projectsMap.put(projectNumber, invoicesMap);
                } else {
                    TreeMap invoicesMap = (TreeMap) projectsMap.get(projectNumber);

                    // description seen already?
                    if (!invoicesMap.containsKey(projectDescription)) {
                        Value[] array = new Value[6];
                        array[0] = new Value(projectEnd);
                        array[1] = new Value(projectHours);
                        array[2] = new Value(0D);
                        array[3] = new Value(invoiceAmount);
                        array[4] = new Value(0D);
                        array[5] = new Value(0D);
                        invoicesMap.put(projectDescription, array);
                    } else {
                        // Repeated invoices on one leaf add up: 1200 and 800 billed give 2000
                        // revenue. All other slots stay unchanged.
                        Value[] array = (Value[])invoicesMap.get(projectDescription);
                        double sum = array[3].doubleValue();
                        sum += invoiceAmount;
                        array[3] = new Value(sum);
                    }
                }
            }
        }
    }

    /**
     * Register chart
     */
    public void registerChart() {
        // Registers this class under the names "OrderChart" and "CustomerRevenueChart" in the
        // chart registry.
        ChartRegistry.registerChart("OrderChart", "CustomerRevenueChart", getClass());
    }

    /**
     * Format
     * 
     * @param output
     *            DocumentWriter
     */
    public void format(DocumentWriter output) {
        // Output order is a bold title, a spacer, the "default" worksheet filled by evaluate, and
        // then the standard parameter info.
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());

        ChartUtils.addWorksheet(this, output, null, "default");

        // Parameter info comes after the worksheet, so it appears below the table.
        ChartUtils.addDefaultParameterInfo(this, output);
    }

}
