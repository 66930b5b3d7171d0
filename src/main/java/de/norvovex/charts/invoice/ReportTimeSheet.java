/*
 * Builds a customer proof-of-work report for a set of invoices, made of three parts: a per-job
 * hour summary, a dated list of individual time trackings and a list of cost positions. The
 * constructors register one document template per part. evaluate loads the invoices, may switch
 * the application language to the customer's, and lets fillReportDocuments turn the invoice lines
 * into three document lists. Those lists are rendered either as one flat compound report or as one
 * sub-report per grouping project, found through groupLinesAccordingProject and
 * getGroupingProject. createHeader supplies the title block and createFooter the net total, and
 * the language is restored in a finally block once the input turned out non-empty.
 */
package de.norvovex.charts.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.FormatterException;
import com.infodesire.v20.format.token.SimpleCell;
import com.infodesire.v20.format.token.Table;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.Captions;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.printing.PrintingSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** Diese Klasse erzeugt einen Bericht für Kunden mit allen angebrochenen Arbeiten -
 * sowie Kosten.
 */

public class ReportTimeSheet extends AbstractReportBasedChart {
    /**
     * Document type of the per-job summary lines, stored at index 0 of every three-element array
     * in this class; it is also the chart's own type and the key under which registerChart
     * registers it.
     */
    private final static String chartDocumentType = "ReportTimeSheet";
    /**
     * Document type of the per-tracking detail lines, stored at index 1 of the report data,
     * definition and sample arrays.
     */
    private final static String chartDocumentDetailType = "ReportTimeSheetDetail";
    /**
     * Document type of the cost position lines, stored at index 2 of the report data, definition
     * and sample arrays.
     */
    private final static String chartDocumentCostType = "ReportTimeSheetCost";

    /** Internationale Kunden flag. */
    private boolean international;

    /** Second Currency field. */
    private boolean secondCurrency;

    /**
     * Creates a new ReportTimeSheet object.
     */
    public ReportTimeSheet() {}

    /**
     * Creates a new ReportTimeSheet object.
     *
     * @param application Application
     */
    public ReportTimeSheet(Application application) {
        // The international flag stays false here, so evaluate never switches to the customer's
        // language for an instance built with this constructor.
        super(application, chartDocumentType);

        this.international = false;

        // SecondCurrency
        if (application.hasSystemProperty("ShowSecondCurrency") &&
            (!application.getSystemProperty("ShowSecondCurrency").isNull())) {
            // secondCurrency is only set when the property exists and is non-null, otherwise it
            // keeps its default false; it has to be known before createTemplate runs, because the
            // cost template hides the second money column when it is false.
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        // Runs last so the templates see the final secondCurrency value; a change in this order
        // would register the cost template with the wrong visibility of the second currency
        // column.
        createTemplate();
    }

    /**
     * Creates a new ReportTimeSheet object.
     *
     * @param application Application
     * @param international boolean
     */
    public ReportTimeSheet(Application application, boolean international) {
        // Same setup as the single-argument constructor, except that the caller decides whether
        // evaluate may switch to the customer's language.
        super(application, chartDocumentType);

        this.international = international;

        // SecondCurrency
        if (application.hasSystemProperty("ShowSecondCurrency") &&
            (!application.getSystemProperty("ShowSecondCurrency").isNull())) {
            // Read from the same system property as in the other constructor, and before
            // createTemplate for the same reason.
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        // Registers the three templates only after both flags are set.
        createTemplate();
    }

    /**
     * Creates the templates for the report documents (sum, detail and cost).
     */
    public void createTemplate() {
        // The first template describes a summary line: one row per invoiced job with project, job,
        // occupation, employee and customer links and the hours as a duration float.
        DocumentHelper dh = new DocumentHelper();
        dh.put("DocumentType" + "=" + "ReportTimeSheet");

        dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
        dh.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
        dh.put("FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1");
        dh.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0");
        dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
        dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Descriptive=0");

        // The template is wrapped by createChartTemplate and added to the current datastore's
        // template container, so that application.create("ReportTimeSheet") in fillReportDocuments
        // yields documents with these fields.
        Document template = dh.getDocument(application);
        application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));

        DocumentHelper dh2 = new DocumentHelper();
        // The detail template keeps Date as a STRING because fillReportDocuments stores the
        // already formatted date string of each tracking, not a date value.
        dh2.put("DocumentType" + "=" + "ReportTimeSheetDetail");

        dh2.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
        dh2.put("FieldName=Hours IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0 Caption=Hours1");
        dh2.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
        dh2.put("FieldName=Job IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Job Descriptive=0");
        dh2.put("FieldName=Occupation IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Occupation Descriptive=0");
        dh2.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0");
        dh2.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");

        Document template2 = dh2.getDocument(application);
        application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template2));

        // Kosten
        String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        String toCurrency = projectile.getSecondaryCurrency().stringValue("PrintConstant");
        DocumentHelper dh3 = new DocumentHelper();
        dh3.put("DocumentType" + "=" + "ReportTimeSheetCost");

        // Cost receives the caption of the source document, Description a text that depends on the
        // source type, and NumberItem the invoice line's Hours as a quantity with two decimals.
        dh3.put("FieldName=Cost IsKey=0 Type=STRING Descriptive=0");
        dh3.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Descriptive=0");
        dh3.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
        dh3.put("FieldName=NumberItem IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
        dh3.put("FieldName=" + fromCurrency + " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");

        // The second currency column is always defined, so setValue on it cannot fail for a
        // missing field; when the flag is off, Visible=0 only hides it in the output.
        if (secondCurrency) {
            dh3.put("FieldName=" + toCurrency + " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
        } else {
            dh3.put("FieldName=" + toCurrency +
                " IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0 Visible=0");
        }

        Document template3 = dh3.getDocument(application);
        application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template3));
    }

    /**
     * Evaluates the result of this chart and generates the report files
     * for the invoices given in the 'Inputdata' parameter.
     *
     * @param parameters the parameters inserted by the user.  An optional
     *                   'Display' parameter selects the output format.
     * @param result the result, which should be created by this method
     *
     * @return always true; errors are reported through the result
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        // Sprache merken
        String originalLanguage = application.getLanguage();

        // diese Methode erzeugt ein Dokument aus der inputData Liste.
        ValueList inputData = parameters.collectionValue("Inputdata");
        // Collects the invoices in the order of the Inputdata links; an AccessException is
        // ignored, a DatastoreException is logged, and a null document is skipped, so any invoice
        // that cannot be read just drops out of the report.
        CollectionDocument invoices = new CollectionDocumentImpl(application);

        for (int i = 0; i < inputData.size(); i++) {
            try {
                DocumentLink link = inputData.get(i).documentLinkValue();
                // Access control is switched off on each link, so the invoices are read regardless
                // of the current user's rights.
                link.setAccessControl(false);

                Document invoiceDoc = application.getDocument(link);

                if (invoiceDoc != null) {
                    invoices.addDocument(invoiceDoc);
                }
            } catch (AccessException ex) {
                // noop, sollte nicht moeglich sein
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }

        Document customer = null;

        // With no readable invoice the method returns true without files; the language has not
        // been changed yet at this point, so leaving before the try/finally below is harmless.
        if (invoices.getDocumentCount() < 1) {
            return true;
        }

        // Only the first invoice supplies the customer; the customers of any further invoices play
        // no part in the language choice or in the header.
        InvoiceHeader invUtil = new InvoiceHeader(invoices.getDocument(0));
        customer = invUtil.getCustomer();

        // The language is only switched for international instances with a customer that has a
        // Language value; "German" leaves the current language, a language known to Captions is
        // used as it is, and any other value falls back to "English".
        if (international && (customer != null) && !customer.getValue("Language").isNull()) {
            String customerLanguage = customer.stringValue("Language");

            if (!customerLanguage.equals("German")) { // Standard do nothing
                Captions captions = (Captions) application.getComponentOfType(Captions.class);

                if (captions.hasLanguage(customerLanguage)) {
                    application.setLanguage(customerLanguage);
                } else {
                    application.setLanguage("English");
                }
            }
        }

        // Everything from here on runs inside try/finally, so the language set above is put back
        // even when report building throws an unchecked exception.
        try {
        // Alle Dokumente fuellen.
        CollectionDocument[] reportData = fillReportDocuments(invoices, international);

        // Suchen nach relevanten Definitionen
        ReportDefinition[] reportDefinition = new BasicReportDefinition[3];

        // reportData always has three entries; each index gets the definition of the matching
        // document type and a title caption, looked up after the language switch so the titles are
        // in the customer's language.
        for (int i = 0; i < reportData.length; i++) {
            if (i == 0) {
                reportDefinition[i] = getReportDefinition(chartDocumentType, parameters);
                reportDefinition[i].setTitle(application.getCaption("Document",
                                                                    "Sum proofs"));
            } else if (i == 1) {
                reportDefinition[i] = getReportDefinition(chartDocumentDetailType, parameters);
                reportDefinition[i].setTitle(application.getCaption("Document",
                                                                    "Detailed proofs"));
            } else if (i == 2) {
                reportDefinition[i] = getReportDefinition(chartDocumentCostType, parameters);
                reportDefinition[i].setTitle(application.getCaption("Document",
                                                                    "Positions"));
            }

            // A template is only attached when the list has data; it comes from the first line, or
            // is built from that line by createChartTemplate when the line carries none.
            if (reportData[i].getDocumentCount() > 0) {
                Document line = reportData[i].getDocument(0);
                DocumentTemplate template = line.getTemplate();

                if (template == null) {
                    template = createChartTemplate(line);
                }

                reportDefinition[i].setTemplate(template);
            }
        }

        // The optional Display parameter picks the output format; a request for CHART falls back
        // to DEFAULT, and an unknown format name is logged and also ends in DEFAULT.
        OutputFormat format = OutputFormat.DEFAULT;

        try {
            if (!parameters.getValue("Display").isNull()) {
                format = OutputFormat.forName(parameters.stringValue("Display"));

                if (format == OutputFormat.CHART) {
                    format = OutputFormat.DEFAULT;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Keine neue Formate
            application.log(ex);
            format = OutputFormat.DEFAULT;
        }

        // The printing settings decide whether the net total footer is shown, whether output is
        // grouped by project, and where the grouped header goes.
        PrintingSettings settings = (PrintingSettings) application.getComponentOfType(PrintingSettings.class);
        boolean showNetAmountInReport = settings.getShowNetAmountInReport();
        boolean groupAccordingToProject = settings.getGroupProjectInTimeSheet();

        // Only the first of the downloadable chart directories is used as the output directory for
        // the generated files.
        String[] fileNames = application.getDownloadableDirectories("./charts",
                                                                    "$charts", true);
        String outputDirectory = fileNames[0];
        String urlBase = null;

        // holen, wenn servlet
        if (application instanceof ServletApplication) {
            // The base URL comes from the servlet when running as one, otherwise from the
            // ApplicationURL system property turned into a string.
            urlBase = ((ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {
            // All sub-reports are collected into this one compound report, and generate writes it
            // to the output directory at the end.
            CompoundReport compoundReport = new CompoundReport("");

            // Reportausgabe nicht nach Hauptprojekt sortiert
            if (!groupAccordingToProject) {
                // Zusammenfassender Bericht
                if (reportData[0].getDocumentCount() > 0) {
                    // Flat mode: the summary report is only built when summary lines exist, and it
                    // carries the invoice header and, if enabled, the net total footer.
                    FormatingReport reportSum = (FormatingReport) Report.createReport(reportDefinition[0],
                                                                                      reportData[0],
                                                                                      format,
                                                                                      urlBase,
                                                                                      parameters);
                    compoundReport.add(reportSum, false);

                    TokenStream header = createHeader(invoices, customer, settings);

                    // Footer nur, wenn der Nettobetrag angezeigt werden soll
                    if (showNetAmountInReport) {
                        // The footer is built first, and an existing footer block of the report
                        // definition is evaluated and flushed into the same stream after it, so
                        // the definition's own footer content follows the net amount line; a
                        // FormatterException drops that block silently.
                        TokenStream footer = createFooter(invoices);
                        Block reportFooter = reportSum.getReportFooter();

                        if (reportFooter != null) {
                            try {
                                reportFooter.evaluate(null).flush(footer);
                            } catch (FormatterException ex) {}
                        }

                        reportSum.setReportFooter(footer);
                    }

                    // Header beifuegen
                    Block reportHeader = reportSum.getReportHeader();

                    if (reportHeader != null) {
                        try {
                            // Same merge for the header: the definition's report header is
                            // appended after the generated invoice title and customer lines and
                            // then replaces the report header.
                            reportHeader.evaluate(null).flush(header);
                        } catch (FormatterException ex) {}
                    }

                    reportSum.setReportHeader(header);

                    // Detailierter Bericht
                    FormatingReport reportDetail = (FormatingReport) Report.createReport(reportDefinition[1],
                                                                                         reportData[1],
                                                                                         format,
                                                                                         urlBase,
                                                                                         parameters);
                    // The detail report sits inside the summary branch; detail lines only come
                    // from trackings of Job lines, which always also produce a summary line, so an
                    // empty summary list means an empty detail list.
                    compoundReport.add(reportDetail, false);
                }

                // Kosten
                if (reportData[2].getDocumentCount() > 0) {
                    // The cost report is built on its own whenever cost lines exist, independent
                    // of the summary branch.
                    FormatingReport reportCost = (FormatingReport) Report.createReport(reportDefinition[2],
                                                                                       reportData[2],
                                                                                       format,
                                                                                       urlBase,
                                                                                       parameters);

                    // Wenn keine kompletten Jobs drucken, muessen Header und Footer trotzdem gemacht werden
                    if (reportData[0].getDocumentCount() < 1) {
                        // When there is no summary report, the cost report takes over the header
                        // and the optional net total footer, so the invoice title appears exactly
                        // once in the flat output.
                        TokenStream header = createHeader(invoices, customer, settings);

                        // Footer nur, wenn der Nettobetrag angezeigt werden soll
                        if (showNetAmountInReport) {
                            TokenStream footer = createFooter(invoices);
                            Block reportFooter = reportCost.getReportFooter();

                            if (reportFooter != null) {
                                try {
                                    reportFooter.evaluate(null).flush(footer);
                                } catch (FormatterException ex) {}
                            }

                            reportCost.setReportFooter(footer);
                        }

                        reportCost.setReportHeader(header);
                    }

                    // The cost report is always added after the summary and detail reports, so
                    // positions follow the hours in the flat output.
                    compoundReport.add(reportCost, false);
                }

                // Reportausgabe nach Hauptprojekt sortiert
            } else {
                // Alle Projekte im Vector, muessen verschiedene Einzelberichte sein (nicht mehr Gruppenwechsel)
                SortedSet projectsSet = new TreeSet();

                // Alle Dokumente nach Projekt gruppiert
                Map sumReports = groupLinesAccordingProject(reportDefinition[0],
                                                            reportData[0], format,
                                                            urlBase,
                                                            compoundReport);
                // Grouped mode: each of the three lists is split into one sub-report per grouping
                // project; the returned maps are keyed by the grouping project's Value.
                Map detailReports = groupLinesAccordingProject(reportDefinition[1],
                                                               reportData[1],
                                                               format, urlBase,
                                                               compoundReport);
                Map costReports = groupLinesAccordingProject(reportDefinition[2],
                                                             reportData[2], format,
                                                             urlBase,
                                                             compoundReport);

                // Alle Projekte sortieren
                Iterator iterator = sumReports.keySet().iterator();

                // The project keys of all three maps are merged into one TreeSet, so every project
                // that has summary, detail or cost lines gets a section, ordered by the natural
                // ordering of Value, the same ordering as the TreeMaps that produced the keys.
                while (iterator.hasNext()) {
                    Value value = (Value) iterator.next();

                    if (!projectsSet.contains(value)) {
                        projectsSet.add(value);
                    }
                }

                iterator = detailReports.keySet().iterator();

                while (iterator.hasNext()) {
                    Value value = (Value) iterator.next();

                    if (!projectsSet.contains(value)) {
                        projectsSet.add(value);
                    }
                }

                iterator = costReports.keySet().iterator();

                while (iterator.hasNext()) {
                    Value value = (Value) iterator.next();

                    if (!projectsSet.contains(value)) {
                        projectsSet.add(value);
                    }
                }

                // Header fuer jeden Bericht
                TokenStream header = createHeader(invoices, customer, settings);

                // Die einzelnen Arbeiten der Projekte nach Projektnummer in Bericht sortiert
                iterator = projectsSet.iterator();

                while (iterator.hasNext()) {
                    // jobsEncountered records whether this project's summary report already
                    // carries the header, so the cost report only takes the header when the
                    // project has no summary report.
                    boolean jobsEncountered = false;
                    Value value = (Value) iterator.next();

                    if (sumReports.containsKey(value)) {
                        FormatingReport reportSum = (FormatingReport) sumReports.get(value);

                        // The setting decides whether the generated header is merged into the page
                        // header or into the report header of the summary report; in both cases
                        // the existing block is evaluated and flushed into the header stream
                        // before it is set.
                        if (settings.getShowPageHeaderInReportTimeSheet()) {
                            Block reportHeader = reportSum.getPageHeader();

                            if (reportHeader != null) {
                                try {
                                    reportHeader.evaluate(null).flush(header);
                                } catch (FormatterException ex) {}
                            }

                            reportSum.setPageHeader(header);
                        } else {
                            Block reportHeader = reportSum.getReportHeader();

                            if (reportHeader != null) {
                                try {
                                    reportHeader.evaluate(null).flush(header);
                                } catch (FormatterException ex) {}
                            }

                            reportSum.setReportHeader(header);
                        }

                        // The summary report of each project is added with the flag true, while
                        // its detail and cost reports are added with false.
                        compoundReport.add(reportSum, true);
                        jobsEncountered = true;
                    }

                    if (detailReports.containsKey(value)) {
                        compoundReport.add((FormatingReport) detailReports.get(value),
                                           false);
                    }

                    if (costReports.containsKey(value)) {
                        // The cost report gets the header only when no summary report came first
                        // for this project, using the same page-or-report header choice as above.
                        FormatingReport costsReport = (FormatingReport) costReports.get(value);

                        if (!jobsEncountered) {
                            // Wenn keine kompletten Jobs drucken, muessen Header trotzdem gemacht werden
                            if (settings.getShowPageHeaderInReportTimeSheet()) {
                                costsReport.setPageHeader(header);
                            } else {
                                costsReport.setReportHeader(header);
                            }
                        }

                        compoundReport.add(costsReport, false);
                    }
                }
            }

            // Files are only generated when summary or cost lines exist; otherwise the result gets
            // no files but stays valid.
            if ((reportData[0].getDocumentCount() > 0) ||
                (reportData[2].getDocumentCount() > 0)) {
                result.addFiles(compoundReport.generate(outputDirectory));
            }
        } catch (ParseException ex) {
            // Parse, application and I/O failures are handled alike: they are logged, the result
            // is marked invalid with the exception message, and the method still returns true.
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (ApplicationException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        } catch (IOException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }

        } finally {
            // urspruengliche Sprache setzen
            application.setLanguage(originalLanguage);
        }

        return true;
    }

    /**
     * Methode fuellt die Daten fuer 3 Reports (jeweils Sum, Detailed und Cost).
     */
    protected CollectionDocument[] fillReportDocuments(CollectionDocument invoices,
                                                       boolean international) {
        // fuellt die Daten fuer den Report.
        ProjectileSettings projectileSettings = (ProjectileSettings) application.getComponentOfType(ProjectileSettings.class);
        // The three lists are created and placed in the result before the empty check, so callers
        // always get three non-null lists in summary, detail, cost order.
        CollectionDocument[] result = new CollectionDocument[3];

        CollectionDocument sumJobs = new CollectionDocumentImpl(application);
        CollectionDocument detailedTimes = new CollectionDocumentImpl(application);
        CollectionDocument costs = new CollectionDocumentImpl(application);

        result[0] = sumJobs;
        result[1] = detailedTimes;
        result[2] = costs;

        // A null or empty invoice collection returns the three empty lists unchanged.
        if ((invoices == null) || (invoices.getDocumentCount() < 1)) {
            return result;
        }

        // Waehrung holen
        String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        String toCurrency = projectile.getSecondaryCurrency().stringValue("PrintConstant");
        // The exchange service is read from application data and only used when secondCurrency is
        // set.
        MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");

        // Each invoice is handled in two passes: the first loops over its lines, fills summary and
        // cost lines and gathers the job trackings, and the second turns those trackings into
        // detail lines.
        for (int i = 0; i < invoices.getDocumentCount(); i++) {
            // Das eigentliche Rechnungsdokument
            Document invoiceDoc = invoices.getDocument(i);

            // Hilfsklasse fuer den Rechnungskopf (holt Rechnungsdaten)
            InvoiceHeader invUtil = new InvoiceHeader(invoiceDoc);

            // Holen des Projektes waehrend der Rechnungsbildung
            Document project = invUtil.getProjectDocument();
            CollectionDocument invoiceLines = invUtil.getLines();

            // Hilfs-Variablen
            Hashtable additionHT = new Hashtable(); // sagt wieviel zugerechnet werden muss fuer Job
            // allTrackings and additionHT are created per invoice, so the extra time computed for
            // one invoice is only ever added to that invoice's own trackings.
            CollectionDocument allTrackings = new CollectionDocumentImpl(application);

            double assessableTimeDouble = 0;
            double hourDouble = 0;
            double addition = 0;

            for (int lineIndex = 0; lineIndex < invoiceLines.getDocumentCount();
                     lineIndex++) {
                Document invoiceLine = invoiceLines.getDocument(lineIndex);
                // For job lines Hours is the invoiced working time; for cost lines the same field
                // is read again below as the quantity.
                hourDouble = invoiceLine.doubleValue("Hours"); // Ansetzbare Arbeitszeit fuer bestimmte Rechnungsposition
                // The tracked sum and the extra time are reset for each line, so they only ever
                // cover the trackings of the current job line.
                assessableTimeDouble = 0;
                addition = 0;

                // Source besorgen
                Document sourceDoc = null;

                try {
                    // A line without a source object raises DataNotFoundException and keeps
                    // sourceDoc null, which routes it to the no-source branch below; an
                    // AccessException is logged and has the same effect.
                    sourceDoc = application.getDocument(invoiceLine.getValue("Source")
                                                                   .documentLinkValue());
                } catch (DataNotFoundException ex) {
                    // source Lines don't have to relate to a source object
                } catch (AccessException ex) {
                    application.log(ex);
                }

                String desc = "";
                String number = "";
                double price1 = 0;
                double price2 = 0;

                if (sourceDoc != null) { // Source existiert
                    // 1.) fuer angebrochene Auftraege, um Detail-Seite zu bilden
                    if (sourceDoc.getType().equals("Job")) {
                        // neue Query, um alle Auftragstrackings dieser Rechnung zu bekommen
                        Query query = new Query();
                        query.setDocumentType("TimeTracking");
                        query.add(Query.exp("Job", "=", sourceDoc.getValue("Job")));

                        // Begin und Ende aus der Rechnung holen und uerbergeben (falls gesetzt)
                        DateTime start = null;
                        DateTime end = null;

                        // DateBegin and DateEnd of the invoice are optional; each one that is set
                        // limits the tracking query on Date, and both missing means no date limit.
                        if (!invoiceDoc.getValue("DateBegin").isNull()) {
                            start = invoiceDoc.dateValue("DateBegin");
                        }

                        if (!invoiceDoc.getValue("DateEnd").isNull()) {
                            end = invoiceDoc.dateValue("DateEnd");
                        }

                        if (start != null) {
                            query.add(Query.exp("Date", ">=", new Value(start)));
                        }

                        if (end != null) {
                            query.add(Query.exp("Date", "<=", new Value(end)));
                        }

                        // leere Zeiten sollten nicht geholt werden;
                        query.add(Query.exp("Time", ">", new Value(0.0)));

                        // Unless over-billing is allowed, only trackings booked to this very
                        // invoice are counted; with over-billing every tracking of the job in the
                        // date range is counted, with zero-time trackings always excluded.
                        if (!projectileSettings.getAllowOverBilling()) {
                            query.add(Query.exp("InvoiceHeader", "=",
                                                new Value(invoiceDoc.createDocumentLink())));
                        }

                        CollectionDocument jobHours = application.performQuery(query);

                        // The fetched trackings are kept for the detail pass after the line loop.
                        allTrackings.add(jobHours, false);

                        int trackedTimesCount = jobHours.getDocumentCount();
                        double jobSum = 0;

                        // summieren ueber alle Trackings
                        for (int trackingIndex = 0;
                                 trackingIndex < jobHours.getDocumentCount();
                                 trackingIndex++) {
                            // Each tracking counts with its assessable time from TimeTracking, and
                            // the total goes both into assessableTimeDouble and into jobSum.
                            TimeTracking ttUtil = new TimeTracking(jobHours.getDocument(trackingIndex));
                            double assTime = ttUtil.getAssessableTime();
                            assessableTimeDouble += assTime;
                            jobSum += assTime;
                        }

                        // Zuzurechnende Zeit bestimmen (in Stunden).
                        addition = (hourDouble - assessableTimeDouble) /
                                   trackedTimesCount;
                        // The difference between invoiced and tracked hours is spread evenly over
                        // the trackings; for example an invoice line of 10 hours with trackings of
                        // 3, 2 and 3 assessable hours gives (10 - 8) / 3 = 0.667, so the detail
                        // lines show 3.667, 2.667 and 3.667, which add up to the invoiced 10.
                        additionHT.put(sourceDoc.stringValue("Job"), new Double(addition));

                        // Zeile der Gruppe fuellen
                        Document jobSumDoc = application.create("ReportTimeSheet");
                        jobSumDoc.setValue("Project", sourceDoc.getValue("Project"));
                        jobSumDoc.setValue("Job", sourceDoc.createDocumentLink());
                        // Summary Hours is the tracked assessable sum, not the invoice line's
                        // Hours; in the example above the summary shows 8 while the detail lines
                        // add up to 10.
                        jobSumDoc.setValue("Hours", jobSum);
                        jobSumDoc.setValue("Occupation",
                                           sourceDoc.getValue("Occupation"));
                        jobSumDoc.setValue("Employee", sourceDoc.getValue("Employee"));
                        // The customer comes from the project of the invoice, not from the job.
                        jobSumDoc.setValue("Customer", project.getValue("Customer"));
                        sumJobs.addDocument(jobSumDoc); // Ins Ergebnisdokument damit

                        // 2.) Sammeln der Kosten
                    } else if (!sourceDoc.getType().equals("Job")) {
                        // Any source that is not a job becomes one cost line.
                        Document reportLineCost = application.create("ReportTimeSheetCost");

                        // The cost line's project is the invoice's project for a customer source,
                        // the source itself for a project source, and otherwise the source's
                        // Project field when it has one; other sources leave Project empty.
                        if (sourceDoc.getType().equals("Customer")) { // dann Projekt der Rechnung
                            reportLineCost.setValue("Project",
                                                    project.createDocumentLink());
                        } else if (sourceDoc.getType().equals("Project")) {
                            reportLineCost.setValue("Project",
                                                    sourceDoc.createDocumentLink());
                        } else if (sourceDoc.hasValue("Project")) {
                            reportLineCost.setValue("Project",
                                                    sourceDoc.getValue("Project"));
                        }

                        // The quantity is taken as the string form of the invoice line's Hours and
                        // stored in the FLOAT NumberItem field.
                        number = invoiceLine.stringValue("Hours");

                        // Beschreibung und Preis variieren
                        if (sourceDoc.getType().equals("Receipt")) { // Quittungen

                            // Receipts and direct costs take both description and amount from the
                            // source document.
                            desc = sourceDoc.stringValue("Description");
                            price1 = sourceDoc.doubleValue("Amount");
                        } else if (sourceDoc.getType().equals("DirectCost")) { // Direkte Kosten

                            desc = sourceDoc.stringValue("Description");
                            price1 = sourceDoc.doubleValue("Amount");
                        } else if (sourceDoc.getType().equals("Travel")) { // Reisen

                            if (!sourceDoc.getValue("Purpose").isNull()) {
                                // Travel and drive lines join Purpose and the destination or route
                                // with a space, skipping whichever is empty, and take the amount
                                // from the invoice line.
                                desc = sourceDoc.stringValue("Purpose") + " ";
                            }

                            if (!sourceDoc.getValue("Destination").isNull()) {
                                desc = desc + sourceDoc.stringValue("Destination");
                            }

                            price1 = invoiceLine.doubleValue("AmountExternal");
                        } else if (sourceDoc.getType().equals("Drive")) {
                            if (!sourceDoc.getValue("Purpose").isNull()) {
                                desc = sourceDoc.stringValue("Purpose") + " ";
                            }

                            if (!sourceDoc.getValue("Route").isNull()) {
                                desc = desc + sourceDoc.stringValue("Route");
                            }

                            price1 = invoiceLine.doubleValue("AmountExternal");
                        } else if (sourceDoc.getType().equals("ForeignInvoiceLine")) { // Fremde

                            desc = sourceDoc.stringValue("Description");
                            // Foreign invoice lines are priced with the source's internal amount.
                            price1 = sourceDoc.doubleValue("AmountInternal");
                        } else if (sourceDoc.getType().equals("ItemSheet")) { // Items

                            // Item sheets are described by the caption of the linked item and
                            // priced with their AmountTotal.
                            desc = application.getCaption(sourceDoc.documentLinkValue("Item"),
                                                          false);
                            price1 = sourceDoc.doubleValue("AmountTotal");
                        } else if (sourceDoc.getType().equals("Item")) {
                            desc = sourceDoc.stringValue("Description");
                            price1 = sourceDoc.doubleValue("SellingPrice");
                        } else if (sourceDoc.getType().equals("Budget")) { // Budgets

                            desc = sourceDoc.stringValue("Description");
                            // Budgets are priced with their external budget value.
                            price1 = sourceDoc.doubleValue("BudgetExtern");
                        } else if (sourceDoc.getType().equals("ResourceUsage")) { // Ressourcen

                            desc = sourceDoc.stringValue("Description");
                            // Resource usages and contracts take the description from the source
                            // and the amount from the invoice line.
                            price1 = invoiceLine.doubleValue("AmountExternal");
                        } else if (sourceDoc.getType().equals("Contract")) { // Vertraege

                            desc = sourceDoc.stringValue("Description");
                            price1 = invoiceLine.doubleValue("AmountExternal");
                        } else if (sourceDoc.getType().equals("Project") ||
                                       sourceDoc.getType().equals("Customer")) {
                            // Project and customer sources take both description and amount from
                            // the invoice line; any source type not handled in this chain leaves
                            // the description empty and the price at 0.
                            desc = invoiceLine.stringValue("Description");
                            price1 = invoiceLine.doubleValue("AmountExternal");
                        }

                        // Cost holds the caption of the source document, so each position names
                        // the object it was billed from.
                        reportLineCost.setValue("Cost",
                                                application.getCaption(sourceDoc.createDocumentLink(),
                                                                       true));
                        reportLineCost.setValue("Description", desc);
                        reportLineCost.setValue("NumberItem", number);

                        // The amount in the default currency is always set; the second currency
                        // value is converted with the current date and time, not the invoice date,
                        // and a missing exchange rate only leaves that column empty while the line
                        // is still added.
                        reportLineCost.setValue(fromCurrency, price1);
                        if (secondCurrency) {
                            try {
                                price2 = moneyExchange.convert(price1, fromCurrency,
                                                               toCurrency,
                                                               new DateTime());
                                reportLineCost.setValue(toCurrency, price2);
                            } catch (NoExchangeRateException ex) {
                                // dont do nothing at the moment
                            }
                        }

                        costs.addDocument(reportLineCost);
                    }

                    // Keine Source - es ist Schwund
                } else {
                    // A line without source becomes a cost line for the invoice's project, with
                    // quantity, description and amount all taken from the invoice line itself.
                    Document reportLineCost = application.create("ReportTimeSheetCost");
                    reportLineCost.setValue("Project", project.createDocumentLink());

                    number = invoiceLine.stringValue("Hours");
                    desc = invoiceLine.stringValue("Description");
                    price1 = invoiceLine.doubleValue("AmountExternal");

                    reportLineCost.setValue("Description", desc);
                    reportLineCost.setValue("NumberItem", number);
                    reportLineCost.setValue(fromCurrency, price1);
                    if (secondCurrency) {
                        try {
                            price2 = moneyExchange.convert(price1, fromCurrency,
                                                           toCurrency,
                                                           new DateTime());
                            // Same conversion rule as for sourced cost lines: current date, and an
                            // empty second column when no rate exists.
                            reportLineCost.setValue(toCurrency, price2);
                        } catch (NoExchangeRateException ex) {
                            // dont do nothing at the moment
                        }
                    }
                    costs.addDocument(reportLineCost);
                }
            }


            // ...Nun zweite Reihe zum Bilden der Detailsseite
            // diese Liste wird nun verwendet, um alle Details zu bilden.
            Sorting sorting = new Sorting(application);
            // Sorting by Date mixes the trackings of all jobs of this invoice into one
            // date-ordered list, so the detail report is sorted by day rather than by job.
            sorting.sort("Date", true);
            allTrackings.sort(sorting);

            for (int trackingIndex = 0;
                     trackingIndex < allTrackings.getDocumentCount(); trackingIndex++) {
                Document tracking = allTrackings.getDocument(trackingIndex);
                // The key is the same stringValue("Job") form that was used to fill additionHT, so
                // the lookup below finds the extra time of this tracking's job.
                String jobKey = tracking.stringValue("Job");

                // Document fuer den Job besorgen
                DocumentLink jobLink = new DocumentLink(".", "Default", "Job",
                                                        tracking.getValue("Job"));
                // The job is loaded through a link built from the tracking's Job value; a tracking
                // whose job cannot be loaded is skipped and gets no detail line.
                Document jobDoc = null;

                try {
                    jobDoc = application.getDocument(jobLink);
                } catch (DatastoreException ex) {
                    application.log(ex);
                } catch (AccessException ex) {
                    // Konnte nie passieren
                }

                if (jobDoc == null) {
                    continue;
                }

                // Zeile der Gruppe fuellen
                Document detailLine = application.create("ReportTimeSheetDetail");
                // The date is stored as its formatted string, matching the STRING Date field of
                // the detail template.
                detailLine.setValue("Date",
                                    tracking.dateValue("Date").getDateString());

                // ansetzbare Zeit
                TimeTracking ttUtil = new TimeTracking(tracking);
                double hours = ttUtil.getAssessableTime();

                // The per-tracking extra time of the job is added here; a job without an entry
                // keeps its pure assessable time.
                Double add = (Double) additionHT.get(jobKey);

                if (add != null) {
                    hours += add.doubleValue();
                }

                // ggf. die Notiz der Zeiterfassung
                String noteString = "";

                // The tracking's note from TimeTracking replaces the empty default.
                noteString = ttUtil.getNote();

                detailLine.setValue("Hours", hours);
                // Project, occupation and employee come from the job document, not from the
                // tracking.
                detailLine.setValue("Project", jobDoc.getValue("Project"));
                detailLine.setValue("Job", jobLink);
                detailLine.setValue("Occupation", jobDoc.getValue("Occupation"));
                detailLine.setValue("Employee", jobDoc.getValue("Employee"));
                detailLine.setValue("Note", noteString);

                detailedTimes.addDocument(detailLine);
            }
        }

        return result;
    }

    /**
     * Diese Methode erzeugt den Header eines Berichtes.
     *
     * @param invoices Rechnungsdokument
     * @param customer Kundendoc
     * @param settings Settings
     *
     * @return Token Stream mit Header
     */
    public TokenStream createHeader(CollectionDocument invoices,
                                    Document customer, PrintingSettings settings) {
        // The header is a one-column table holding the invoice title, the customer line and a
        // spacer cell.
        TokenStream stream = new TokenStream();
        Table headerInfo = new Table(1);
        headerInfo.setAlign((byte) 1);

        try {
            stream.write(headerInfo);

            String invoiceNames = "";

            // Invoice names are joined with ", ", leaving the last one without a separator; for
            // three invoices A, B and C this gives "A, B, C".
            for (int i = 0; i < invoices.getDocumentCount(); i++) {
                Document invoiceDoc = invoices.getDocument(i);

                // With the KHK setting the KHKInvoiceId is used instead of the display name; an
                // invoice without that id adds nothing, but the separator after it is still
                // written.
                if (settings.getTakeKHKField()) {
                    if (!invoiceDoc.getValue("KHKInvoiceId").isNull()) {
                        invoiceNames += invoiceDoc.stringValue("KHKInvoiceId");
                    }
                } else {
                    invoiceNames += invoiceDoc.getDisplayName(false);
                }

                if (i < (invoices.getDocumentCount() - 1)) { // Letzter Eintrag ohne ','
                    invoiceNames += ", ";
                }
            }

            // Rechnungs-Titeldaten
            SimpleCell cell = new SimpleCell(application.getCaption("Chart",
                                                                    "Proofs for sercives provided for") +
                                             " " +
                                             application.getCaption("Chart",
                                                                     "Invoice") + " " +
                                             invoiceNames);
            // The title cell is 12 point bold and combines the two captions with the joined
            // invoice names.
            cell.setFontSize(12f);
            cell.setBold(true);
            stream.write(cell);

            // Kundeninformationen
            String customerCaption = "";

            // A null customer leaves the name after the "Customer:" label empty.
            if (customer != null) {
                customerCaption = customer.getDisplayName(false);
            }

            cell = new SimpleCell(application.getCaption("Value.Category",
                                                         "Customer") + ": " +
                                  customerCaption);
            cell.setFontSize(12f);
            stream.write(cell);

            // A cell holding two spaces adds a blank row between the header and the report body.
            cell = new SimpleCell("  ");
            stream.write(cell);

            // Closing the table ends the header; a FormatterException is logged and whatever was
            // written up to that point is returned.
            stream.close(headerInfo);
        } catch (FormatterException ex) {
            application.log(ex);
        }
        return stream;
    }

    /**
     * Diese Methode erzeugt einen Footer mit der Nettosumme aller Rechnungen.
     *
     * @param invoices Rechnungsdokument
     *
     * @return Token Stream mit Footer
     */
    public TokenStream createFooter(CollectionDocument invoices) {
        TokenStream stream = new TokenStream();

        // Nettosumme aller Rechnungen
        double sumNet = 0;

        // The net total is the plain sum of InvoiceAmount over all invoices; for example 1000.5
        // and 249.5 give 1250.
        for (int i = 0; i < invoices.getDocumentCount(); i++) {
            Document invoiceDoc = invoices.getDocument(i);
            sumNet += invoiceDoc.doubleValue("InvoiceAmount");
        }

        // A two-column table puts the bold NetAmount label next to the amount.
        Table footerInfo = new Table(2);
        footerInfo.setAlign((byte) 1);

        try {
            stream.write(footerInfo);

            SimpleCell cell = new SimpleCell(application.getCaption("Chart",
                                                                    "NetAmount") +
                                             ":");
            cell.setFontSize(12f);
            cell.setBold(true);
            stream.write(cell);

            String defaultCurrency = projectile.getDefaultCurrency()
                                               .stringValue("PrintConstant");
            // The amount is printed with two decimals followed by the PrintConstant of the default
            // currency.
            cell = new SimpleCell(StringUtils.printPrecision(sumNet, 2) + " " +
                                  defaultCurrency);
            cell.setFontSize(12f);
            stream.write(cell);


            // On a FormatterException the error is logged and the partial stream is still
            // returned.
            stream.close(footerInfo);
        } catch (FormatterException ex) {
            application.log(ex);
        }
        return stream;
    }

    /**
     * nach Hauptprojekt sortierte Arbeiten
     *
     * @param definition ReportDefinition zum Drucken
     * @param reportData DocumentList mit sortierten Arbeiten
     * @param format Ausgabeformat
     * @param urlBase Server
     * @param compoundReport Bericht
     *
     * @return Map mit sortierten Arbeiten
     */
    private Map groupLinesAccordingProject(ReportDefinition definition,
                                           CollectionDocument reportData,
                                           OutputFormat format, String urlBase,
                                           CompoundReport compoundReport) {
        // Cache Projekt(Value) -> gruppierendes Projekt(Value)
        Map cacheMap = new HashMap();

        // type of report
        String lineType = chartDocumentType; // default

        // Upper Level Projekte, und ihre Eintraege
        SortedMap projectTimesMap = new TreeMap();

        // Each line is filed under its grouping project, so lines of sub-projects end up in the
        // list of the project they group under; the TreeMap keeps the groups sorted by Value.
        for (int i = 0; i < reportData.getDocumentCount(); i++) {
            Document lineDoc = reportData.getDocument(i);
            // lineType ends up as the type of the last line, which is the same for all lines of
            // one list; an empty list keeps the default and produces no groups.
            lineType = lineDoc.getType();

            Value projectValue = lineDoc.getValue("Project");
            Value groupingValue = getGroupingProject(projectValue, cacheMap);

            // Hilfsvector
            CollectionDocument projectTimes = new CollectionDocumentImpl(application);

            // schon vorhanden?
            if (projectTimesMap.containsKey(groupingValue)) {
                // An existing list for the group is reused, otherwise the new empty list becomes
                // the group's list.
                projectTimes = (CollectionDocument) projectTimesMap.get(groupingValue);
            }

            projectTimes.addDocument(lineDoc);
            projectTimesMap.put(groupingValue, projectTimes);
        }

        // One report definition is built per group, in the iteration order of the map.
        ReportDefinition[] subReports = new ReportDefinition[projectTimesMap.size()];
        int defIndex = 0;

        // Alle Reportobjekte bekommen Titel
        Iterator iterator = projectTimesMap.keySet().iterator();

        while (iterator.hasNext()) {
            Value value = (Value) iterator.next();
            // Each group gets its own copy, rebuilt from the definition's document form, so
            // setting a per-group title does not change the shared definition.
            subReports[defIndex] = new BasicReportDefinition(definition.toDocument(application));

            // Titel entsprechend Abrechnungsseite
            String title = "";

            // The base title depends on the line type, with the same captions that evaluate uses
            // for the three parts.
            if (lineType.equals(chartDocumentType)) {
                title = application.getCaption("Document", "Sum proofs");
            } else if (lineType.equals(chartDocumentDetailType)) {
                title = application.getCaption("Document", "Detailed proofs");
            } else if (lineType.equals(chartDocumentCostType)) {
                title = application.getCaption("Document", "Positions");
            }

            // Bezeichnung des Projektes attachen
            title = title + " " + application.getCaption(value.documentLinkValue());

            // The title ends with the caption of the grouping project, for example the positions
            // caption followed by the project's name.
            subReports[defIndex].setTitle(title);
            defIndex++;
        }

        // Wieder alle Projekte behandeln
        defIndex = 0;

        // neue Map mit Report
        SortedMap projectReportsMap = new TreeMap();

        // Wieder alle Projekte behandeln
        iterator = projectTimesMap.keySet().iterator();

        // Nun Gruppieren
        while (iterator.hasNext()) {
            // The same key set is walked again in the same order, so defIndex picks the definition
            // built for this group in the first pass.
            Value value = (Value) iterator.next();
            CollectionDocument data = (CollectionDocument) projectTimesMap.get(value);

            try {
                FormatingReport reportDetail = (FormatingReport) Report.createReport(subReports[defIndex],
                                                                                     data,
                                                                                     format,
                                                                                     urlBase,
                                                                                     null);
                // Each group's report is stored under its grouping project; a group that fails to
                // parse is logged and left out of the returned map, so evaluate shows no such
                // sub-report for it.
                projectReportsMap.put(value, reportDetail);
            } catch (ParseException ex) {
                application.log(ex);
            }

            defIndex++;
        }

        // Zurueckgeben
        return projectReportsMap;
    }

    /**
     * jetzt nach Project gruppieren
     *
     * @param projectValue Value
     * @param cacheMap Map mit Projekten
     *
     * @return Value des oberen Projektes
     */
    private Value getGroupingProject(Value projectValue, Map cacheMap) {
        // schon aufgeloest, also kein Suchbedarf
        if (cacheMap.containsKey(projectValue)) {
            // Values resolved earlier are answered from the cache, which lives for one
            // groupLinesAccordingProject call.
            return (Value) cacheMap.get(projectValue);
        }

        // sonst eigenes Objekt
        Value groupingValue = projectValue; // Default
        DocumentLink link = projectValue.documentLinkValue();
        // Access control is switched off so that parent projects are read regardless of the
        // current user's rights.
        link.setAccessControl(false);

        try {
            Document projectDoc = application.getDocument(link);

            // keine weitere Tiefe?
            if (projectDoc.getValue("ParentProject").isNull()) { // an deinem Platz bleiben
                // A project without a parent is its own group.
                cacheMap.put(projectValue, projectValue); // vermerken das direktes aufrufen klappt
                return projectValue;
                // dies ist Topprojekt. Chef
            } else if (projectDoc.getValue("ParentProject")
                                     .compareTo((byte) 0,
                                                projectDoc.getValue("TopProject"))) {
                // When ParentProject passes the compareTo check against TopProject, the project
                // stays its own group and the climb stops here.
                cacheMap.put(projectValue, projectValue);
                return projectValue;

                // auf jeden Fall noch hochparsen bis oben
            } else {
                Value parentValue = projectDoc.getValue("ParentProject");
                // Otherwise the search climbs to the parent; for a chain top T, child A,
                // grandchild B, the call for B moves on to A, whose parent T matches the top
                // project, so B is grouped under A.
                return getGroupingProject(parentValue, cacheMap);
            }

            // Kann wohl nie sein (Zugriffskontrolle ist abgeschaltet)
        } catch (AccessException ex) {
            // An access failure returns the project itself, so its lines are still reported under
            // their own project.
            return projectValue;
        } catch (DatastoreException ex) {
            // A datastore failure is logged and also falls back to the project itself.
            application.log(ex);

            // falls was schiefgeht, wenigstens entliefern
            return projectValue;
        }
    }

    /**
     * Methode zum Registrieren dieses Charts.
     */
    public void registerChart() {
        // Registers this class under the AssessmentChart category with its summary document type.
        ChartRegistry.registerChart("AssessmentChart", chartDocumentType,
                                    this.getClass());
    }

    public byte getType() {
        return 2;
    }

    /**
     * Diese Methode liefert die Vorlagen aller Reports dieses Charts.
     *
     * @return Vorlagen fuer Summen-, Detail- und Kostenbericht
     */
    public DocumentTemplate[] createReportSamples() {
        // The templates are returned in the same summary, detail, cost order as the report data
        // built by fillReportDocuments.
        DocumentTemplate[] samples = new DocumentTemplate[3];
        samples[0] = application.getTemplate(chartDocumentType);
        samples[1] = application.getTemplate(chartDocumentDetailType);
        samples[2] = application.getTemplate(chartDocumentCostType);

        return samples;
    }

    public boolean isDesigneableReport() {
        return true;
    }
}
