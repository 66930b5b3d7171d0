/*
 * Builds the Faktura assessment report. For the selected projects it totals offers, budgets,
 * optional advances, invoices, payments, tracked cost, foreign invoices and foreign payments, and
 * writes three rows per project (internal, external net, external gross) followed by three Sum
 * rows. A second report holds the same rows converted into the secondary currency. The constructor
 * reads the settings and registers the row templates through createTemplate. evaluate loads and
 * filters the source groups with fillDocumentsOfType, takes one exchange factor and zeroes the
 * shared sum arrays. It then has fillReportDocuments build the rows from getCostOfType and
 * addCosts before it renders the compound report.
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
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChartFilter;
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

import java.io.IOException;
import java.util.Hashtable;

/**
 * A report-based chart whose totals for one evaluation are kept in the twelve protected sum arrays
 * below. evaluate zeroes these arrays and fillReportDocuments fills them, so the two must run in
 * that order for each report.
 */
public class Faktura extends AbstractReportBasedChart {
    /**
     * Project rows are sorted on their Project field before rows are built. The sort key is set
     * only in the Application constructor.
     */
    protected Sorting sorting = new Sorting(application);
    /**
     * Controls whether a second report in the secondary currency is produced. It defaults to true
     * and is overridden only when the ShowSecondCurrency system property exists and is not null.
     * It decides whether the Second template is registered, how many report definitions and
     * samples exist, and whether the second rows get values.
     */
    private boolean secondCurrency = true;

    /**
     * showAdvances is the value used by the current evaluation. configShowAdvances keeps the
     * setting read at construction, so each evaluate can start again from it.
     */
    private boolean showAdvances = false;
    private boolean configShowAdvances = false;
    /**
     * Currency print constants whose text becomes the name of the label column in the first and
     * the second template. The underscore remains only when the no-argument constructor is used.
     */
    private String fromCurrency = "_";
    private String toCurrency = "_";
    /**
     * Running totals indexed by row kind: 0 internal, 1 external net, 2 external gross. An element
     * whose project rows always carry a fixed 0, such as paymentsSum[0] or budgetsSum[2], is never
     * added to and stays 0 on the Sum rows.
     */
    protected double[] advancesSum = {0,0,0};
    protected double[] offersSum = {0,0,0};
    protected double[] budgetsSum = {0,0,0};
    protected double[] invoicesSum = {0,0,0};
    protected double[] paymentsSum = {0,0,0};
    protected double[] trackedSum = {0,0,0};
    protected double[] difference1Sum = {0,0,0};
    protected double[] foreignInvoicesSum = {0,0,0};
    protected double[] foreignPaymentsSum = {0,0,0};
    protected double[] difference2Sum = {0,0,0};
    protected double[] theoCoverSum = {0,0,0};
    protected double[] coverSum = {0,0,0};

    /**
     * Document type of the rows in the first report. The second report uses this name with Second
     * appended. Both templates and every row created in fillReportDocuments depend on these two
     * names matching.
     */
    private static final String chartDocumentType = "Report_Faktura";


    /** Placeholder for default constructor */
    public Faktura(){
        // Leaves the currencies, settings and templates unset. Only the Application constructor
        // reads the configuration and registers the templates.
        super();
    }

    public Faktura(Application application){
        // Reads all display settings before calling createTemplate, because the template fields
        // depend on secondCurrency, showAdvances and both currency codes. Calling it any earlier
        // would build the templates from the defaults.
        super(application, "Faktura");

        sorting.sort("Project", true);
        if( application.hasSystemProperty("ShowSecondCurrency") && !application.getSystemProperty("ShowSecondCurrency").isNull()){
            secondCurrency = application.getSystemProperty("ShowSecondCurrency").booleanValue();
        }

        // Both currency codes come from the Projectile object's default and secondary currency,
        // each taken as its PrintConstant string.
        Projectile projectile = (Projectile) application.getData("Projectile");
        fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        toCurrency = projectile.getSecondaryCurrency().stringValue("PrintConstant");
        Document config = projectile.getCustomization("Projectile");
        // ShowAdvances is taken from the Projectile customization only when the entry is present
        // and true. A missing or false entry leaves advances off, so the assignment below can only
        // store true.
        if (config != null && config.hasValue("ShowAdvances") &&
                      config.booleanValue("ShowAdvances") ){

            this.showAdvances = config.booleanValue("ShowAdvances");
        }
        // Saved separately because evaluate overwrites showAdvances on every call.
        this.configShowAdvances = this.showAdvances;
        createTemplate();
    }

    /**
     * Builds and stores up to two row templates in the current datastore's template store, one per
     * currency. Fields are listed in report column order. The Advances column exists only if
     * showAdvances is true at this moment, so turning advances on in a later evaluation cannot add
     * the column. A DuplicateValueException is logged and the rest of that template's block is
     * skipped.
     */
    public void createTemplate(){
        // REVISIT: check if template matches with the necessary fields
        // for this chart

        try{
            DocumentHelper dh = new DocumentHelper();
            dh.put("DocumentType="+chartDocumentType);
            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            // The column named after the default currency code holds the row kind caption
            // (Internal, External Netto or External Brutto), not an amount, which is why it is a
            // STRING field.
            dh.put("FieldName="+fromCurrency+" IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=Offers IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Budgets IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            if( showAdvances ){
                dh.put("FieldName=Advances IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            }
            dh.put("FieldName=Invoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Payments IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=TrackedCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=ForeignInvoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=ForeignPayments IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=TheoreticalCover IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=Cover IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            // The template is given the template datastore's underlying datastore and then
            // registered under the row document type. application.create uses that same name later
            // for each row.
            Document template = dh.getDocument(application);
            template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
            application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);
        } catch( DuplicateValueException ex ){
            // Only logged; construction continues without this template.
            application.log(ex);
        }
        // The Second template mirrors the first field for field, except that its label column is
        // named after the secondary currency code. It is built only when secondCurrency is true.
        if( secondCurrency ){
            try{
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType="+chartDocumentType+"Second");
                dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName="+toCurrency+" IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Offers IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Budgets IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                if( showAdvances ){
                    dh.put("FieldName=Advances IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                }
                dh.put("FieldName=Invoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Payments IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Difference1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=TrackedCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=ForeignInvoices IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=ForeignPayments IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Difference2 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=TheoreticalCover IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                dh.put("FieldName=Cover IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
                Document template = dh.getDocument(application);
                template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
                application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType+"Second", template);
            } catch( DuplicateValueException ex ){
                application.log(ex);
            }
        }
    }

    /**
     * Produces the report files for one request. It loads and filters the source documents, fixes
     * one exchange factor, rebuilds all rows and renders one or two reports into a compound report
     * whose files are added to result. Both return statements return true; failures are reported
     * by marking result invalid with the error message, not through the return value.
     */
    @Override
    public boolean evaluate( Document parameters, ChartResult result ){
        // Each evaluation starts from the configured value; a ShowAdvances parameter can only turn
        // advances off. The templates have an Advances column only if showAdvances was
        // true in the constructor.
        this.showAdvances = configShowAdvances;
        if( parameters.hasValue("ShowAdvances") ){
            this.showAdvances = configShowAdvances && parameters.booleanValue("ShowAdvances");
        }
        Projectile projectile = (Projectile) application.getData("Projectile");
        // Source documents are chosen by the project filter together with the AssessmentChart
        // configuration file, and come back as a table keyed by document type. fillDocumentsOfType
        // then adds or narrows the six groups this chart reads.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChartFilter(application), application.fullname("./config/charts/AssessmentChart.xml"));
        Hashtable data = filter.getSourceData( parameters );

        // Create missing document groups in data
        fillDocumentsOfType( parameters, data);

        // These local copies shadow the fields and are used only for the exchange. Row building
        // uses the field values, which also named the template columns.
        String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
        String toCurrency = projectile.getSecondaryCurrency().stringValue("PrintConstant");

        MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");

        // If no exchange rate exists, the error is logged, and with a second currency the chart
        // is marked invalid. The rate is taken once, for the current moment, and applied to all
        // documents whatever their dates.
        double factor = 0;
        // Example: a rate of 1.1 from the default to the secondary currency gives a factor of 1.1,
        // so an offer of 1000 becomes 1100 in the second report. If no rate exists and
        // secondCurrency is false, factor stays 0, and it reaches only second rows that are then
        // left unfilled.
        try{
            factor = moneyExchange.convert(1.0, fromCurrency, toCurrency, new DateTime());
        }catch(NoExchangeRateException nere){
            application.log( nere );
            // With a second currency, a missing rate ends the evaluation before any rows are
            // built, and the rate's error message is passed on through result.
            if( secondCurrency ){
                result.setValid( false );
                result.setErrorMessage( new LocalizedString(null,nere.getMessage()) );
                return true;
            }
        }

        // The sum arrays are instance fields, so they are zeroed at the start of every evaluation.
        // Without this, totals from the previous evaluation would carry over into the Sum rows.
        advancesSum[0] = 0;
        advancesSum[1] = 0;
        advancesSum[2] = 0;
        offersSum[0] = 0;
        offersSum[1] = 0;
        offersSum[2] = 0;
        budgetsSum[0] = 0;
        budgetsSum[1] = 0;
        budgetsSum[2] = 0;
        invoicesSum[0] = 0;
        invoicesSum[1] = 0;
        invoicesSum[2] = 0;
        paymentsSum[0] = 0;
        paymentsSum[1] = 0;
        paymentsSum[2] = 0;
        trackedSum[0] = 0;
        trackedSum[1] = 0;
        trackedSum[2] = 0;
        difference1Sum[0] = 0;
        difference1Sum[1] = 0;
        difference1Sum[2] = 0;
        foreignInvoicesSum[0] = 0;
        foreignInvoicesSum[1] = 0;
        foreignInvoicesSum[2] = 0;
        foreignPaymentsSum[0] = 0;
        foreignPaymentsSum[1] = 0;
        foreignPaymentsSum[2] = 0;
        difference2Sum[0] = 0;
        difference2Sum[1] = 0;
        difference2Sum[2] = 0;
        theoCoverSum[0] = 0;
        theoCoverSum[1] = 0;
        theoCoverSum[2] = 0;
        coverSum[0] = 0;
        coverSum[1] = 0;
        coverSum[2] = 0;

        // Project group from the filtered source data. When the filter returned none, every
        // Project document is loaded instead.
        CollectionDocument projects = (CollectionDocument) data.get("Project");

        if (projects == null ){
            Query q = new Query();
            q.setDocumentType("Project");
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            projects = application.performQuery(q);
        }
        // TopProjectsOnly decides both the row set and how costs are gathered. With it, only top
        // projects get rows, and each row folds in its subprojects' document costs. Without it,
        // subprojects are added back to the list and get rows of their own.
        boolean topOnly = parameters.booleanValue("TopProjectsOnly");

        projects = projectile.getTopProjects(projects);

        if(!parameters.booleanValue("TopProjectsOnly")){
            projects = projectile.addSubProjects(projects);
        }

        // Sorting is done before rows are built because rows are appended in the order of this
        // list.
        projects.sort( sorting );
        // Returns two parallel row collections, the first in the default currency and the second
        // converted by factor. Each project adds three rows to each collection, and three Sum rows
        // follow.
        CollectionDocument[] reportData = fillReportDocuments( projects, data, factor, topOnly );
        // One definition per report to produce. Each definition is looked up by the same document
        // type name as its template.
        ReportDefinition[] reportDefinition = new ReportDefinition[ secondCurrency ? 2 : 1 ];

        reportDefinition[0] = this.getReportDefinition(chartDocumentType);
        if( secondCurrency )
            reportDefinition[1] = this.getReportDefinition(chartDocumentType+"Second");
        // The Sum lines are written above; the report's own totals would count every line twice.
        for( int i = 0; i < reportDefinition.length; i++ )
            reportDefinition[i].setShowTotals( false );

        // set template in reportdefinition
        if( reportData[0].getDocumentCount() > 0 ){
            // The first row becomes the report template. fillReportDocuments always appends the
            // three Sum rows, so the collection is never empty here. With no projects, the first
            // row is the Internal Sum row.
            Document line = reportData[0].getDocument(0);
            reportDefinition[0].setTemplate( line );
        }
        // secondCurrency is checked as well, because reportDefinition has a second slot only when
        // a second currency is shown.
        if( reportData[1].getDocumentCount() > 0 && secondCurrency ){
            Document line = reportData[1].getDocument(0);
            reportDefinition[1].setTemplate( line );
        }

        // The Display parameter picks the output format, and both reports use it.
        byte format = Report.outputFormat( parameters.stringValue("Display") );

        // The first entry is the directory the generated report files are written to.
        String[] fileNames = application.getDownloadableDirectories("./charts","$charts",true);
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        // Base URL passed to each report. It is the servlet URL when running as a servlet,
        // otherwise the ApplicationURL system property as text.
        String urlBase = null;
        if( application instanceof ServletApplication ){
            urlBase = ((ServletApplication)application).getServletURL();
        }else{
            urlBase = ""+application.getSystemProperty("ApplicationURL");
        }

        try{
            // Both reports go into one compound report titled with the chart's Document caption,
            // so they are generated together into the same directory.
            CompoundReport compoundReport = new CompoundReport(application.getCaption("Document",this.getName()));
            FormatingReport report = (FormatingReport)Report.createReport(reportDefinition[0],reportData[0], format, urlBase);
            compoundReport.add( report, false );

            if( secondCurrency ){
                report = (FormatingReport)Report.createReport(reportDefinition[1],reportData[1], format, urlBase);
                compoundReport.add( report, false );
            }

            try{
                // The footer is rebuilt as this chart's default parameter info followed by
                // whatever the existing footer evaluates to, so the report shows the chosen
                // parameters. A failure in this step is logged, and the report is still generated.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                Block reportFooter = compoundReport.getReportFooter();
                if( reportFooter != null )
                    reportFooter.evaluate(null).flush(parameterInfo);
                compoundReport.setReportFooter( parameterInfo );
            }catch(BaseException ex){
                application.log(ex);
            }

            // Files are added to result only if every step above succeeded. Each catch below logs
            // the failure and marks the result invalid with the exception message; evaluate still
            // returns true.
            result.addFiles( compoundReport.generate(outputDirectory) );
        }catch(ParseException ex ){
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(null,ex.getMessage()) );
        }catch(ApplicationException ex){
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(null,ex.getMessage()) );
        }catch(IOException ex){
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(null,ex.getMessage()) );
        }catch(BaseException ex ){
            application.log(ex);
            result.setValid( false );
            result.setErrorMessage( new LocalizedString(null,ex.getMessage()) );
        }
        return true;
    }

    /**
     * Builds the rows for both reports from the sorted projects. For each project it gathers
     * document costs with getCostOfType, and budget and tracked cost from the project itself. It
     * then writes an Internal, an External Netto and an External Brutto row, adding each shown
     * amount to the matching sum array element. Columns that do not apply to a row kind are
     * written as 0 and are not summed. Each second-currency row gets every value multiplied by
     * factor, and three Sum rows close both collections.
     */
    protected CollectionDocument[] fillReportDocuments( final CollectionDocument projects, final Hashtable data, double factor, boolean topOnly ){
        CollectionDocument[] result = new CollectionDocument[2];
        result[0] = new CollectionDocumentImpl( application );
        result[1] = new CollectionDocumentImpl( application );

        ComputationCache recalculateCache = projectile.getRecalculateCache();
        // Job tracking periods are cached into the recalculation cache once, before the loop. The
        // same cache is passed to every getEstimatedCost and getTrackedCost call below.
        PreCaching.cacheJobTrackingPeriods(application, recalculateCache);

        for( int i = 0; i < projects.getDocumentCount(); i++ ){

            try{
                // Each project is loaded from its link. An AccessException or DatastoreException
                // anywhere in this block is passed to the application, and the loop continues with
                // the next project. Rows already added for the failing project stay in place.
                Document project = application.getDocument(projects.getDocumentLink(i));
                Document line = application.create( chartDocumentType );
                // A fresh row pair is created for each row kind. Second rows are added to the
                // second collection even when secondCurrency is false, where they stay empty.
                Document lineSecond = application.create( chartDocumentType+"Second" );

                Projectile projectile = (Projectile) application.getData("Projectile");
                String fromCurrency = projectile.getDefaultCurrency().stringValue("PrintConstant");
                Project projectUtil = projectile.createProject(project);
                Cost offerCost = null;
                Cost budgetCost = null;
                Cost advanceCost = null;
                Cost invoiceCost = null;
                Cost paymentCost = null;
                Cost trackedCost = null;
                Cost foreignInvoiceCost = null;
                Cost foreignPaymentCost = null;
                Hashtable jobTimes = new Hashtable();

                // Document costs come from the prefiltered groups in data. getCostOfType returns a
                // Cost of zeros when nothing matches, so these results are never null.
                offerCost = getCostOfType(data, "OfferHeader", project);

                // Fetch missing costs:
                if( showAdvances ){
                    // advanceCost stays null when advances are off. Every later read of it is
                    // guarded by the same flag.
                    advanceCost = getCostOfType(data, "Advances", project);
                }
                invoiceCost = getCostOfType(data, "InvoiceHeader", project);
                paymentCost = getCostOfType(data,"Payment", project);
                foreignInvoiceCost = getCostOfType(data, "ForeignInvoiceLine", project);
                foreignPaymentCost = getCostOfType(data, "ForeignPayment", project);

                // Budgets and trackedTime depend on topOnly
                if(!topOnly){
                    // Without TopProjectsOnly, each project, subprojects included, has its own
                    // row. Estimated and tracked cost are therefore requested with false, and the
                    // document costs cover only this project's own documents.
                    budgetCost = projectUtil.getEstimatedCost(false, recalculateCache);
                    trackedCost = projectUtil.getTrackedCost(false, recalculateCache, jobTimes);
                } else{
                    // With TopProjectsOnly, the estimated and tracked cost calls get true. The
                    // document costs of each subproject returned by getSubprojects(true) are added
                    // to this project's costs with addCosts, so the top project row carries its
                    // subprojects' figures.
                    CollectionDocument subProjects = projectUtil.getSubprojects(true);
                    budgetCost = projectUtil.getEstimatedCost(true, recalculateCache);
                    trackedCost = projectUtil.getTrackedCost(true, recalculateCache, jobTimes);

                    for(int subProjectIndex = 0; subProjectIndex < subProjects.getCollection().size(); subProjectIndex++){
                        Document subProjectDoc = null;
                        try {
                            subProjectDoc = application.getDocument(subProjects.getDocumentLink(subProjectIndex));
                        } catch (AccessException e) {
                            application.handleException(e);
                        } catch (DataNotFoundException e) {
                            application.handleException(e);
                        }
                        // A subproject that cannot be loaded is reported and skipped, so its costs
                        // are left out of this row and of the sums.
                        if(subProjectDoc != null){
                            Cost tempCost = null;

                            tempCost = getCostOfType(data, "OfferHeader", subProjectDoc);
                            offerCost = addCosts(offerCost, tempCost);
                            if(this.showAdvances){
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

                // assemble result:
                line.setValue("Project",new Value(project.getDisplayName(false)));
                // Only the Internal row carries the project name. The External Netto and External
                // Brutto rows that follow leave Project empty, so each project appears as a block
                // of three rows.
                line.setValue(fromCurrency, new Value(application.getCaption("Chart","Internal")));
                // The second row gets the same project name and caption; its caption column is the
                // one named after the secondary currency code.
                if( secondCurrency ){
                    lineSecond.setValue("Project",new Value(project.getDisplayName(false)));
                    lineSecond.setValue(toCurrency, new Value(application.getCaption("Chart","Internal")));
                }


                // On the Internal row, offers, budgets, advances and invoices use internal
                // amounts. Payments and all differences and covers are written as 0 and are not
                // summed, which is why their index 0 sums stay 0.
                double offersInt = offerCost.getInternalActual().doubleValue();
                line.setValue("Offers", new Value(offersInt));
                offersSum[0] += offersInt;
                if( secondCurrency ){
                    lineSecond.setValue("Offers", new Value(offersInt * factor));
                }

                // Budgets use the project's estimated internal cost rather than an actual amount.
                double budgetsInt = budgetCost.getInternalEstimated().doubleValue();
                budgetsSum[0] += budgetsInt;
                line.setValue("Budgets", new Value(budgetsInt));
                if( secondCurrency ){
                    lineSecond.setValue("Budgets", new Value(budgetsInt * factor));
                }

                if( showAdvances ){
                    double advancesInt = advanceCost.getInternalActual().doubleValue();
                    advancesSum[0] += advancesInt;
                    line.setValue("Advances", new Value(advancesInt));
                    if( secondCurrency ){
                        lineSecond.setValue("Advances", new Value( advancesInt * factor ));
                    }
                }

                double invoicesInt = invoiceCost.getInternalActual().doubleValue();
                invoicesSum[0] += invoicesInt;
                line.setValue("Invoices", new Value(invoicesInt));
                if( secondCurrency ){
                    lineSecond.setValue("Invoices", new Value(invoicesInt * factor));
                }

                // cast payments internal value to 0 for project line
                line.setValue("Payments" , new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("Payments", new Value(0.0));
                }

                // cast difference to 0 for project line
                line.setValue("Difference1", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("Difference1", new Value( 0.0 ));
                }

                // The foreign invoice lines' net amount is subtracted from the internal tracked
                // cost. Example: a tracked internal cost of 5000 and foreign net invoices of 1200
                // give a TrackedCost of 3800.
                double foreignInvoicesNetto = foreignInvoiceCost.getExternalActualNetto().doubleValue();
                double trackedInt = (trackedCost.getInternalActual().doubleValue()) - foreignInvoicesNetto;
                trackedSum[0] += trackedInt;
                line.setValue("TrackedCost", new Value(trackedInt));
                if( secondCurrency ){
                    lineSecond.setValue("TrackedCost", new Value(trackedInt * factor));
                }

                // On the Internal row, ForeignInvoices shows the net amount, the same figure as on
                // the External Netto row.
                foreignInvoicesSum[0] += foreignInvoicesNetto;
                line.setValue("ForeignInvoices", new Value(foreignInvoicesNetto));
                if( secondCurrency ){
                    lineSecond.setValue("ForeignInvoices", new Value(foreignInvoicesNetto * factor));
                }

                // project line for foreign payments is alway 0
                line.setValue("ForeignPayments", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("ForeignPayments", new Value( 0.0 ));
                }

                // cast difference to 0 for project line
                line.setValue("Difference2", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("Difference2", new Value( 0.0 ));
                }

                // cast theo cover to 0 for project line
                line.setValue("TheoreticalCover", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("TheoreticalCover", new Value( 0.0 ));
                }

                // cast cover to 0 for project line
                line.setValue("Cover", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("Cover", new Value( 0.0 ));
                }

                // Rows are appended in the order Internal, External Netto, External Brutto, and
                // the Sum rows repeat the same order.
                result[0].addDocument( line );
                result[1].addDocument( lineSecond );

                line = application.create( chartDocumentType );
                lineSecond = application.create( chartDocumentType+"Second" );

                // External Netto row: every amount column uses net external values, and this is
                // the only row kind with a non-zero TheoreticalCover and Cover.
                line.setValue(fromCurrency, new Value(application.getCaption("Chart","External Netto")));
                if( secondCurrency ){
                    lineSecond.setValue(toCurrency, new Value(application.getCaption("Chart","External Netto")));
                }

                double offersExt = offerCost.getExternalActualNetto().doubleValue();
                offersSum[1] += offersExt;
                line.setValue("Offers", new Value(offersExt));
                if( secondCurrency ){
                    lineSecond.setValue("Offers", new Value(offersExt * factor));
                }

                double budgetsExt = budgetCost.getExternalEstimatedNetto().doubleValue();
                budgetsSum[1] += budgetsExt;
                line.setValue("Budgets", new Value(budgetsExt));
                if( secondCurrency ){
                    lineSecond.setValue("Budgets", new Value(budgetsExt * factor));
                }

                // advancesExt stays 0 when advances are off, so Difference1 below then reduces to
                // invoices minus payments.
                double advancesExt = 0;
                if( showAdvances ){
                    advancesExt = advanceCost.getExternalActualNetto().doubleValue();
                    advancesSum[1] += advancesExt;
                    line.setValue("Advances", new Value(advancesExt));
                    if( secondCurrency ){
                        lineSecond.setValue("Advances", new Value(advancesExt * factor));
                    }
                }

                double invoicesExt = invoiceCost.getExternalActualNetto().doubleValue();
                invoicesSum[1] += invoicesExt;
                line.setValue("Invoices", new Value(invoicesExt));
                if( secondCurrency ){
                    lineSecond.setValue("Invoices", new Value(invoicesExt * factor));
                }

                double paymentsExt = paymentCost.getExternalActualNetto().doubleValue();
                paymentsSum[1] += paymentsExt;
                line.setValue("Payments", new Value(paymentsExt));
                if( secondCurrency ){
                    lineSecond.setValue("Payments", new Value(paymentsExt * factor));
                }

                // Difference1 is advances plus invoices minus payments. The sum takes the exact
                // value, while the row clears small negative remainders above -0.008. Example:
                // invoices of 100.00 and payments of 100.005 give -0.005, which is shown as 0 but
                // still added to the sum as -0.005. Small positive remainders are shown unchanged.
                double diff = (advancesExt + invoicesExt) - paymentsExt;
                difference1Sum[1] += diff;
                if( diff < 0 && diff > -0.008 ){
                    diff = 0;
                }
                line.setValue("Difference1", new Value(diff));
                if( secondCurrency ){
                    lineSecond.setValue("Difference1", new Value(diff * factor));
                }

                double foreignInvoicesBrutto = foreignInvoiceCost.getExternalActualBrutto().doubleValue();
                // The tracked external cost holds the foreign lines' AmountExternal, their gross
                // amount, so the gross amount is taken off.
                double trackedExt = (trackedCost.getExternalActualNetto().doubleValue()) - foreignInvoicesBrutto;
                trackedSum[1] += trackedExt;
                line.setValue("TrackedCost", new Value(trackedExt));
                if( secondCurrency ){
                    lineSecond.setValue("TrackedCost", new Value(trackedExt * factor));
                }

                foreignInvoicesSum[1] += foreignInvoicesNetto;
                line.setValue("ForeignInvoices", new Value(foreignInvoicesNetto));
                if( secondCurrency ){
                    lineSecond.setValue("ForeignInvoices", new Value(foreignInvoicesNetto * factor));
                }

                // Only the foreign payments that getCostOfType matched to this project's billed
                // foreign invoices are counted here.
                double foreignPaymentsNetto = foreignPaymentCost.getExternalActualNetto().doubleValue();
                foreignPaymentsSum[1] += foreignPaymentsNetto;
                line.setValue("ForeignPayments", new Value(foreignPaymentsNetto));
                if( secondCurrency ){
                    lineSecond.setValue("ForeignPayments", new Value(foreignPaymentsNetto * factor));
                }

                // Difference2 is net foreign invoices minus net foreign payments. Example: 1500
                // invoiced and 1000 paid give 500.
                difference2Sum[1] += foreignInvoicesNetto - foreignPaymentsNetto;
                line.setValue("Difference2", new Value( foreignInvoicesNetto - foreignPaymentsNetto ));
                if( secondCurrency ){
                    lineSecond.setValue("Difference2", new Value( (foreignInvoicesNetto - foreignPaymentsNetto) * factor ));
                }

                // TheoreticalCover is net invoices minus net tracked cost minus net foreign
                // invoices. Example: invoices of 10000, tracked cost of 6000 and foreign invoices
                // of 1500 give 2500.
                double theoCover = (invoicesExt - trackedExt) - foreignInvoicesNetto;
                theoCoverSum[1] += theoCover;
                line.setValue("TheoreticalCover", new Value( theoCover ));
                if( secondCurrency ){
                    lineSecond.setValue("TheoreticalCover", new Value( theoCover * factor ));
                }

                // Cover uses payments instead of invoices: net payments minus net tracked cost
                // minus net foreign payments. Example: payments of 8000, tracked cost of 6000 and
                // foreign payments of 1000 give 1000.
                double cover = (paymentsExt - trackedExt) - foreignPaymentsNetto;
                coverSum[1] +=cover;
                line.setValue("Cover", new Value(  cover  ));
                if( secondCurrency ){
                    lineSecond.setValue("Cover", new Value( cover * factor ));
                }

                result[0].addDocument( line );
                result[1].addDocument( lineSecond );

                line = application.create( chartDocumentType );
                lineSecond = application.create( chartDocumentType+"Second" );

                // External Brutto row: offers, advances, invoices, payments and foreign items use
                // gross amounts. Budgets, tracked cost and both covers are fixed at 0 and are not
                // summed.
                line.setValue(fromCurrency, new Value(application.getCaption("Chart","External Brutto")));
                if( secondCurrency ){
                    lineSecond.setValue(toCurrency, new Value(application.getCaption("Chart","External Brutto")));
                }

                double offersBrutto = offerCost.getExternalActualBrutto().doubleValue();
                offersSum[2] += offersBrutto;
                line.setValue("Offers", new Value(offersBrutto));
                if( secondCurrency ){
                    lineSecond.setValue("Offers", new Value(offersBrutto * factor));
                }

                // such entries have no part in budgets
                line.setValue("Budgets", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("Budgets", new Value( 0.0 ));
                }

                double advancesBrutto = 0;
                if( showAdvances ){
                    advancesBrutto = advanceCost.getExternalActualBrutto().doubleValue();
                    advancesSum[2] += advancesBrutto;
                    line.setValue("Advances", new Value(advancesBrutto));
                    if( secondCurrency ){
                        lineSecond.setValue("Advances", new Value(advancesBrutto * factor));
                    }
                }

                double invoicesBrutto = invoiceCost.getExternalActualBrutto().doubleValue();
                invoicesSum[2] += invoicesBrutto;
                line.setValue("Invoices", new Value(invoicesBrutto));
                if( secondCurrency ){
                    lineSecond.setValue("Invoices", new Value(invoicesBrutto * factor));
                }

                double paymentsBrutto = paymentCost.getExternalActualBrutto().doubleValue();
                paymentsSum[2] += paymentsBrutto;
                line.setValue("Payments", new Value(paymentsBrutto));
                if( secondCurrency ){
                    lineSecond.setValue("Payments", new Value(paymentsBrutto * factor));
                }

                // Unlike the net row, the gross Difference1 does not clear small negative
                // remainders.
                difference1Sum[2] += (advancesBrutto + invoicesBrutto) - paymentsBrutto;
                line.setValue("Difference1",new Value( advancesBrutto + invoicesBrutto - paymentsBrutto ));
                if( secondCurrency ){
                    lineSecond.setValue("Difference1", new Value( (advancesBrutto + invoicesBrutto - paymentsBrutto) * factor ));
                }

                // entries like these have no part in tracked cost
                line.setValue("TrackedCost", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("TrackedCost", new Value( 0.0 ));
                }

                double foreignIvoicesBrutto = foreignInvoiceCost.getExternalActualBrutto().doubleValue();
                foreignInvoicesSum[2] += foreignInvoicesBrutto;
                line.setValue("ForeignInvoices", new Value(foreignInvoicesBrutto));
                if( secondCurrency ){
                    lineSecond.setValue("ForeignInvoices", new Value(foreignInvoicesBrutto * factor));
                }

                double foreignPaymentsBrutto = foreignPaymentCost.getExternalActualBrutto().doubleValue();
                foreignPaymentsSum[2] += foreignPaymentsBrutto;
                line.setValue("ForeignPayments", new Value(foreignPaymentsBrutto));
                if( secondCurrency ){
                    lineSecond.setValue("ForeignPayments", new Value(foreignPaymentsBrutto * factor));
                }

                difference2Sum[2] += foreignIvoicesBrutto - foreignPaymentsBrutto;
                line.setValue("Difference2", new Value(foreignIvoicesBrutto - foreignPaymentsBrutto ));
                if( secondCurrency ){
                    lineSecond.setValue("Difference2", new Value((foreignIvoicesBrutto - foreignPaymentsBrutto) * factor ));
                }

                // such entries have no impact on theo cover or cover
                line.setValue("TheoreticalCover", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("TheoreticalCover", new Value( 0.0 ));
                }

                line.setValue("Cover", new Value( 0.0 ));
                if( secondCurrency ){
                    lineSecond.setValue("Cover", new Value( 0.0 ));
                }

                result[0].addDocument( line );
                result[1].addDocument( lineSecond );

                line = application.create( chartDocumentType );
                lineSecond = application.create( chartDocumentType+"Second" );
            }catch(AccessException ex){
                application.handleException(ex);
            } catch (DatastoreException ex) {
                application.handleException(ex);
            }
        }

        // sum up
        Document line = application.create( chartDocumentType );
        // The three Sum rows read the sum arrays by index k (0 internal, 1 external net, 2
        // external gross), so each one lines up with the matching caption of the project blocks.
        Document lineSecond = application.create( chartDocumentType+"Second" );
        // The Sum caption is set only on the first Sum row. After each pass a fresh row replaces
        // the current one, so the net and gross Sum rows have no Project value, like the project
        // blocks.
        line.setValue("Project", new Value( application.getCaption("Chart","Sum") ));
        if( secondCurrency ){
            lineSecond.setValue("Project", new Value( application.getCaption("Chart","Sum") ));
        }
        // add all lines and result is sum
        for( int k = 0; k < 3; k++ ){
            if( k == 0){
                line.setValue(fromCurrency, new Value(application.getCaption("Chart","Internal")));
                if( secondCurrency ){
                    lineSecond.setValue(toCurrency, new Value(application.getCaption("Chart","Internal")));
                }
            }
            else if( k == 1){
                line.setValue(fromCurrency, new Value(application.getCaption("Chart","External Netto")));
                if( secondCurrency ){
                    lineSecond.setValue(toCurrency, new Value(application.getCaption("Chart","External Netto")));
                }
            }
            else{
                line.setValue(fromCurrency, new Value(application.getCaption("Chart","External Brutto")));
                if( secondCurrency ){
                    lineSecond.setValue(toCurrency, new Value(application.getCaption("Chart","External Brutto")));
                }
            }


            // Second-currency sums are the default-currency sums times factor. Because one factor
            // applies to every row, this equals the sum of the converted rows, up to floating
            // point rounding.
            line.setValue("Offers", new Value(offersSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Offers", new Value(offersSum[k] * factor));
            }

            line.setValue("Budgets", new Value(budgetsSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Budgets", new Value(budgetsSum[k] * factor));
            }

            // Advances are written only when the column is in use for this evaluation.
            if( showAdvances ){
                line.setValue("Advances", new Value(advancesSum[k]));
                if( secondCurrency ){
                    lineSecond.setValue("Advances", new Value(advancesSum[k] * factor));
                }
            }

            line.setValue("Invoices", new Value(invoicesSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Invoices", new Value(invoicesSum[k] * factor));
            }

            line.setValue("Payments", new Value(paymentsSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Payments", new Value(paymentsSum[k] * factor));
            }

            line.setValue("Difference1", new Value(difference1Sum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Difference1", new Value(difference1Sum[k] * factor));
            }

            line.setValue("TrackedCost", new Value(trackedSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("TrackedCost", new Value(trackedSum[k] * factor));
            }

            line.setValue("ForeignInvoices", new Value(foreignInvoicesSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("ForeignInvoices", new Value(foreignInvoicesSum[k] * factor));
            }

            line.setValue("ForeignPayments", new Value(foreignPaymentsSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("ForeignPayments", new Value(foreignPaymentsSum[k] * factor));
            }

            line.setValue("Difference2", new Value(difference2Sum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Difference2", new Value(difference2Sum[k] * factor));
            }

            line.setValue("TheoreticalCover", new Value(theoCoverSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("TheoreticalCover", new Value(theoCoverSum[k] * factor));
            }

            line.setValue("Cover", new Value(coverSum[k]));
            if( secondCurrency ){
                lineSecond.setValue("Cover", new Value(coverSum[k] * factor));
            }

            result[0].addDocument( line );
            result[1].addDocument( lineSecond );

            line = application.create( chartDocumentType );
            lineSecond = application.create( chartDocumentType+"Second" );
        }

        // Both collections end with the three Sum rows. The second collection holds rows even when
        // secondCurrency is false, but evaluate uses them only when a second currency is shown.
        return result;
    }

    // takes Project and returns all positions from fitting document sort as a Cost object
    // contains the sum of all positions
    public Cost getCostOfType(final Hashtable data, final String documentType, Document project){
        // Sums the actual internal, net external and gross external amounts of all documents of
        // one type that belong to the given project. It narrows that type's group from data, as
        // prepared by fillDocumentsOfType, then loads each document and adds up the Cost from its
        // helper class. Advances are read from the InvoiceHeader group. When nothing matches, a
        // Cost of zeros is returned.
        Projectile projectile = (Projectile) application.getData("Projectile");


        Value v = new Value(0.0);
        // Default result for an empty match. Inside the loop it is replaced after each document
        // with the running totals.
        Cost costSum = new Cost(v,v,v,v,v,v,projectile);
        double internal = 0;
        double nettoExternal = 0;
        double bruttoExternal = 0;

        CollectionDocument group = (CollectionDocument) data.get( documentType );
        // Advances are invoices whose BillingPeriod is DownPayment, so they are taken from the
        // invoice group and split off below.
        if( documentType.equals("Advances") )
            group = (CollectionDocument) data.get( "InvoiceHeader" );
        Query query = new Query();

        if( documentType.equals("OfferHeader") ){
            query.setDocumentType("OfferHeader");
            // Keeps only the documents whose Project field matches a link to this project. The
            // filters for the other types below use the same project expression.
            query.addQueryExpression( new QueryExpression("Project", (byte) 0, new Value( new DocumentLink( project ) ) ));
            group = group.filterDocuments( query );
        }
        else if( documentType.equals("InvoiceHeader" )|| documentType.equals("Advances") ){
            query.setDocumentType("InvoiceHeader");
            query.addQueryExpression( new QueryExpression("Project", (byte) 0, new Value( new DocumentLink( project ) ) ));
            group = group.filterDocuments( query );

            CollectionDocument newGroup = new CollectionDocumentImpl( application );
            // Invoices and down payments are split only when advances are on for this evaluation
            // and the InvoiceHeader template has an InvoiceAllocation field. Otherwise
            // InvoiceHeader and Advances both return every invoice of the project in the group.
            Document invoiceTemplate = application.getTemplate("InvoiceHeader");

            if( this.showAdvances && invoiceTemplate.hasValue("InvoiceAllocation") ){
                if( documentType.equals("InvoiceHeader") ){
                    Document invoiceHeader;
                    for( int i = 0; i < group.getDocumentCount(); i++ ){
                        invoiceHeader = group.getDocument(i);
                        // InvoiceHeader keeps every invoice except down payments, and Advances
                        // keeps only down payments, so each invoice counts in exactly one of the
                        // two columns.
                        if( !invoiceHeader.stringValue("BillingPeriod").equals("DownPayment")){
                            newGroup.addDocument( invoiceHeader );
                        }
                    }
                    group = newGroup;
                }
                else{
                    Document invoiceHeader;
                    for( int i = 0; i < group.getDocumentCount(); i++ ){
                        boolean removeDoc = false;
                        invoiceHeader = group.getDocument(i);
                        if( invoiceHeader.stringValue("BillingPeriod").equals("DownPayment")){
                            newGroup.addDocument( invoiceHeader );
                        }
                    }
                    group = newGroup;
                }
            }
        }
        else if( documentType.equals("Payment")){
            query.setDocumentType("Payment");
            query.addQueryExpression( new QueryExpression("Project", (byte) 0, new Value( new DocumentLink( project ) ) ));
            group = group.filterDocuments( query );
        }
        else if( documentType.equals("ForeignInvoiceLine")){
            // Foreign invoice lines count only when their foreign invoice is billed. This
            // project's lines are filtered first, then each line's invoice is looked up in a set
            // of billed ForeignInvoice documents.
            query.setDocumentType("ForeignInvoiceLine");
            query.addQueryExpression( new QueryExpression("Project", (byte) 0, new Value( new DocumentLink( project ) ) ));
            CollectionDocument oldGroup = group.filterDocuments( query );
            // An emptied copy of the group collects the links of the lines that pass.
            CollectionDocument newGroup = new CollectionDocumentImpl( group );
            newGroup.getCollection().clear();
            CollectionDocument invoiceGroup = (CollectionDocument) data.get("ForeignInvoice");
            // The billed invoices are found with a query built over the ForeignInvoice group from
            // data, with status Billed and load-all set.
            Query q = new Query(invoiceGroup);
            q.setDocumentType("ForeignInvoice");
            q.setSpecialProperty("SQL_LoadAll",new Value(true));
            q.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));

            invoiceGroup = application.performQuery(q);
            // A line is left out when it cannot be loaded, when it has no invoice, or when its
            // invoice is not in the billed set. The check compares links wrapped in Value objects.
            for(int k = 0; k < oldGroup.getCollection().size(); k++){
                DocumentLink link = oldGroup.getCollection().get( k ).documentLinkValue();
                Document foreignInvoiceLine = null;
                try{
                  foreignInvoiceLine = application.getDocument(link);
                }catch(AccessException ex){
                  application.handleException(ex);
                }catch(DataNotFoundException ex){
                  application.handleException(ex);
                }
                if (foreignInvoiceLine != null){
                  ForeignInvoiceLine forUtil = new ForeignInvoiceLine( foreignInvoiceLine );
                  Document foreignInvoice = forUtil.getInvoice();
                    // add items only for invoices that are billed
                    if(foreignInvoice != null){
                      if(invoiceGroup.getCollection().contains(new Value(new DocumentLink(foreignInvoice)))){
                          newGroup.getCollection().add( new Value( new DocumentLink( foreignInvoiceLine ) ));
                        }
                    }
                }
            }
            group = newGroup;
        }
        else if( documentType.equals("ForeignPayment")){
            // Foreign payments are not filtered by project directly but matched through invoices.
            // First, the billed foreign invoices behind this project's lines are collected; then
            // the payments with a positive Receipt whose invoice is among them are kept.
            CollectionDocument paymentGroup = (CollectionDocument) data.get( "ForeignPayment" );
            CollectionDocument lineGroup;
            lineGroup = (CollectionDocument) data.get( "ForeignInvoiceLine" );
            CollectionDocument invoiceGroup;
            invoiceGroup = (CollectionDocument) data.get( "ForeignInvoice" );

            query.setDocumentType("ForeignInvoiceLine");
            query.addQueryExpression( new QueryExpression("Project", (byte) 0, new Value( new DocumentLink( project ) ) ));
            lineGroup = lineGroup.filterDocuments( query );

            CollectionDocument newGroup = new CollectionDocumentImpl( group );
            newGroup.getCollection().clear();

            // add ForeignInvoices' id to tempGroup for each ForeignInvoiceLine with the project and status Billed
            CollectionDocument tempGroup = new CollectionDocumentImpl( group );
            tempGroup.getCollection().clear();
            // An invoice with several lines in this project is added once per line. Later only
            // membership is tested, so the repeats do not change the result.
            for(int k = 0; k < lineGroup.getCollection().size(); k++){
                DocumentLink link = lineGroup.getCollection().get( k ).documentLinkValue();
                Document line = null;

                try{
                  line = application.getDocument(link);
                }catch(AccessException ex){
                  application.handleException(ex);
                }catch(DataNotFoundException ex){
                  application.handleException(ex);
                }
                if (line != null){
                  ForeignInvoiceLine lineUtil = new ForeignInvoiceLine( line );
                  Document foreignInvoice = lineUtil.getInvoice();
                    if(foreignInvoice != null){
                        // add documents only for invoices with status "billed"
                        if(foreignInvoice.stringValue("InvoiceStatus").equals("Billed")){
                            tempGroup.getCollection().add( new Value( new DocumentLink( foreignInvoice )));
                        }
                    }
                }
            }

            // add ForeignPayment with a receipt to newGroup if its invoice is contained in tempGroup
            for(int k = 0; k < paymentGroup.getCollection().size(); k++){
                DocumentLink link = paymentGroup.getCollection().get( k ).documentLinkValue();
                Document payment = null;
                try{
                  payment = application.getDocument(link);
                }catch(AccessException ex){
                  application.handleException(ex);
                }catch(DataNotFoundException ex){
                  application.handleException(ex);
                }
                if (payment != null){
                    // Payments with a Receipt of 0 or less are skipped.
                    if( payment.doubleValue("Receipt") > 0){
                      ForeignPayment paymentUtil = new ForeignPayment(payment);
                      Document foreignInvoice = paymentUtil.getInvoice();
                        // only add if Invoice Status is Billed
                        if(foreignInvoice != null){
                          if(tempGroup.getCollection().contains(new Value(new DocumentLink(foreignInvoice)))){
                                newGroup.getCollection().add( new Value( new DocumentLink( payment ) ));
                            }
                        }
                    }
                }
            }
            group = newGroup;
        }

        // The collection holds links; each one is loaded and passed to the helper class for its
        // type.
        Collection collection = group.getCollection();
        // calculate cost for all items in collection
        for(int i = 0; i < collection.size(); i++){
            // A zero Cost is the fallback when the document cannot be loaded, so such a document
            // adds nothing to the totals.
            Cost cost = new Cost(v,v,v,v,v,v,projectile);
            DocumentLink link = collection.get( i ).documentLinkValue();

            Document document = null;

            try{
                document = application.getDocument(link);
            }catch(AccessException ex){
              application.handleException(ex);
            }catch(DataNotFoundException ex){
              application.handleException(ex);
            }

            if ( document != null){

              if( documentType.equals("OfferHeader")){
                OfferHeader offerUtil = new OfferHeader(document);
                cost = offerUtil.getCosts();
              }
              else if( documentType.equals("InvoiceHeader") || documentType.equals("Advances") ){
                InvoiceHeader invoiceUtil = new InvoiceHeader(document);
                cost = invoiceUtil.getCosts();
              }
              else if( documentType.equals("Payment")){
                Payment paymentUtil = new Payment(document);
                cost = paymentUtil.getCosts();
              }
              else if( documentType.equals("ForeignInvoiceLine") ){
                ForeignInvoiceLine forUtil = new ForeignInvoiceLine( document );
                cost = forUtil.getCosts();
              }
              else if( documentType.equals("ForeignPayment") ){
                ForeignPayment forUtil = new ForeignPayment( document );
                // Unlike the other types, foreign payment costs are requested with this project's
                // link.
                cost = forUtil.getCosts(new DocumentLink(project));
              }
           }
           // Example: two invoices with internal amounts of 300 and 200, net amounts of 1000 and
           // 500, and gross amounts of 1190 and 595 give totals of 500, 1500 and 1785.
           internal += cost.getInternalActual().doubleValue();
           nettoExternal += cost.getExternalActualNetto().doubleValue();
           bruttoExternal += cost.getExternalActualBrutto().doubleValue();

           // Only the three actual figures are filled. Net and gross go into separate constructor
           // positions, and the positions passed v stay 0.
           costSum = new Cost(v, new Value( internal ), v, new Value( bruttoExternal ), v, new Value(nettoExternal),projectile);
        }

        return costSum;
    }

    // adds two cost objects, returns their sum
    protected Cost addCosts(Cost costA, Cost costB){
        // Adds the actual internal, net external and gross external amounts of two costs into a
        // new Cost laid out like getCostOfType's result; all other parts are 0. Both arguments are
        // dereferenced, so neither may be null. Example: 100, 200, 238 plus 50, 100, 119 gives
        // 150, 300, 357.
        Projectile projectile = (Projectile) application.getData("Projectile");

        Value v = new Value(0.0);
        Cost costSum = new Cost(v,v,v,v,v,v,projectile);
        double internal = 0;
        double nettoExternal = 0;
        double bruttoExternal = 0;

        internal += costA.getInternalActual().doubleValue();
        nettoExternal += costA.getExternalActualNetto().doubleValue();
        bruttoExternal += costA.getExternalActualBrutto().doubleValue();
        internal += costB.getInternalActual().doubleValue();
        nettoExternal += costB.getExternalActualNetto().doubleValue();
        bruttoExternal += costB.getExternalActualBrutto().doubleValue();

        costSum = new Cost(v, new Value( internal ), v, new Value( bruttoExternal ), v, new Value(nettoExternal),projectile);

        return costSum;
    }

    /**
     * Makes sure data holds a group for each of the six document types that getCostOfType reads,
     * narrowed by status and by the Start and End parameters. An existing group is filtered with
     * the query, and a missing one is loaded through the query. Each result replaces its entry in
     * data, so later lookups see only the matching documents.
     */
    protected void fillDocumentsOfType( Document parameters, Hashtable data ){

        Projectile projectile = (Projectile) application.getData("Projectile");
        // get Start and End from parameters
        DateTime start = null;
        // Start and End are each optional. A null value leaves that side of the date range open,
        // and both limits include the boundary date.
        if( !parameters.getValue("Start").isNull()){
            start = parameters.dateTimeValue("Start");
        }
        DateTime end = null;
        if( !parameters.getValue("End").isNull()){
            end = parameters.dateTimeValue("End");
        }

        String documentType = "";
        // ForeignInvoiceLine gets no status or date condition. Its lines are limited later, in
        // getCostOfType, through their billed foreign invoice.
        String[] documentTypes = { "InvoiceHeader",
                "OfferHeader",
                "Payment",
                "ForeignInvoiceLine",
                "ForeignInvoice",
                "ForeignPayment" };

        for(int i = 0; i < documentTypes.length; i++){
            documentType = documentTypes[i];
            CollectionDocument group = null;
            group = (CollectionDocument) data.get( documentType );
            Query query = new Query();
            query.setDocumentType( documentType );
            query.setSpecialProperty("SQL_LoadAll",new Value(true));
            // get results for every date filter
            if( documentType.equals("InvoiceHeader") || documentType.equals("ForeignInvoice")){
                // Invoices and foreign invoices count only when billed and when their InvoiceDate
                // falls within the range.
                query.addQueryExpression(new QueryExpression("InvoiceStatus",(byte) 0,new Value("Billed")));
                if( start != null)
                    query.add(Query.exp("InvoiceDate",">=",new Value(start)));
                if( end != null)
                    query.add(Query.exp("InvoiceDate","<=",new Value(end)));
            }
            else if( documentType.equals("OfferHeader") ){
                // Offers count only with the status Offer Included, and are dated by OfferDate.
                query.addQueryExpression(new QueryExpression("OfferStatus",(byte) 0,new Value("Offer Included")));
                if( start != null)
                    query.add(Query.exp("OfferDate",">=",new Value(start)));
                if( end != null)
                    query.add(Query.exp("OfferDate","<=",new Value(end)));
            }
            else if( documentType.equals("Payment") || documentType.equals("ForeignPayment")){
                // Payments and foreign payments have no status condition, only the range on Date.
                if( start != null)
                    query.add(Query.exp("Date",">=",new Value(start)));
                if( end != null)
                    query.add(Query.exp("Date","<=",new Value(end)));
            }
            CollectionDocument result = new CollectionDocumentImpl( application );
            if( group == null)
                result = application.performQuery(query);
            else
                result = group.filterDocuments( query );
            // The entry is replaced even when it already existed, so getCostOfType sees the
            // narrowed group.
            data.put( documentType, result );
        }
    }

    public void registerChart(){
        // Registers this class under the AssessmentChart group with the PerformFaktura key.
        ChartRegistry.registerChart( "AssessmentChart", "PerformFaktura", this.getClass() );
    }

    public byte getType(){
        return 2;
    }

    public Document[] createReportSamples(){
        // Returns one empty row per registered template: two when secondCurrency is true,
        // otherwise one.
        Document[] samples = new Document[ secondCurrency ? 2 : 1];
        samples[0] = application.create( chartDocumentType );
        if( secondCurrency )
            samples[1] = application.create( chartDocumentType+"Second" );
        return samples;
    }
}
