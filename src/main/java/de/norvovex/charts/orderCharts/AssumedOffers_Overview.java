/*
 * Builds an offer overview report for a date range: it loads offer headers whose status is "Offer
 * Included" and keeps only those whose linked project is active, or only those whose project is
 * not active when showIncludedOffers is false. The kept offers are grouped in classifyOffers by
 * customer, project and offer description, with amounts summed for duplicates. fillReportDocuments
 * then turns each group into one report line document. evaluate runs these steps in order and
 * writes the report files into the ChartResult. The constructors read the user's working hours per
 * day, which converts planned project hours into days, and make sure both line templates exist
 * before any line is created.
 */
package de.norvovex.charts.orderCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.Filter;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * AssumedOffers_Overview
 * Displays all active offers for given time range.
 * By default "include offers" is selected.
 *
 */
public class AssumedOffers_Overview extends AbstractReportBasedChart {

	
	/**
	 * Indicates has to be "included offers" as true or "unincluded offers".
	 */	
	protected boolean showIncludedOffers = true;

    /**
     * working hours per day
     **/
    private double workTimeDay = 8.;
	
    /**
     * Document type of this chart.
     */
    private final static String chartDocumentType = "AssumedOffers_Overview";

    /**
     * Standard constructor.
     */
    public AssumedOffers_Overview() {

        // Unlike the other constructors, this one neither reads the user's calendar nor creates
        // templates, so workTimeDay stays 8 and the report templates may not be registered yet.
        super();

    }

    /**
     * Constructor.
     * @param application the application
     */
    public AssumedOffers_Overview( Application application ) {

        super( application, chartDocumentType );
        // get employee from user ref. check that request's session contains user
        Document user = projectile.getUser();

        // Without a user, workTimeDay keeps its default of 8 hours.
        if ( user != null ) {
            Employee u = new Employee(user);
            Calendar cal = u.getCalendar();
            if ( cal != null ) workTimeDay = cal.getWorkingHoursDay();
            // A missing or non-positive calendar value falls back to 8, so the division of
            // ProjectHours in fillReportDocuments never divides by zero or by a negative number.
            if ( workTimeDay <= 0.0 ) workTimeDay = 8.0;
        }

        // Templates must exist before evaluate or createReportSamples call application.create for
        // the line document types.
        createTemplate();

    }

    /**
     * Constructor.
     * @param application the application
     */
    protected AssumedOffers_Overview( Application application, String doctype ) {

        // Lets a subclass pass its own chart document type; AssumedOffers_Reduced uses it and sets
        // showIncludedOffers to false after this returns.
        super( application, doctype );
        // get employee from user ref. check that request's session contains user
        Document user = projectile.getUser();

        if ( user != null ) {
            Employee u = new Employee(user);
            Calendar cal = u.getCalendar();
            if ( cal != null ) workTimeDay = cal.getWorkingHoursDay();
            if ( workTimeDay <= 0.0 ) workTimeDay = 8.0;
        }

        // Registers the same two line templates as the public constructor, so either report
        // variant can be created.
        createTemplate();

    }



    /***********************************************************************
     * Evaluates the chart and generates the report files.
     ***********************************************************************/
    public boolean evaluate( Document parameters, ChartResult result ) {

        // Evaluates the chart and always returns true, including on failure; report errors are
        // logged and signalled only through result.setValid(false) and an error message.
        Projectile projectile = (Projectile) application.getData("Projectile");
        DateTime start = parameters.dateValue( "Start" );
        DateTime end = parameters.dateValue( "End" );

        // get user's filter data
        ChartInputDataFilter dataFilter = new ChartInputDataFilter(
                application,
                new Filter(application),
                application.fullname("./config/charts/Empty.xml") );

        // Source data is keyed by document type; "Project" holds the projects picked by the user's
        // filter, and "OfferHeader" any pre-selected offer headers.
        Hashtable data = dataFilter.getSourceData( parameters );

        // Get all offers/projects for adhoc selection and classifying
        Vector projectLinks = new Vector();
        CollectionDocument projects = (CollectionDocument) data.get("Project");
        CollectionDocument offers = new CollectionDocumentImpl(application);
        // Offer headers already supplied by the filter are added before the query results are
        // appended.
        if (data.containsKey("OfferHeader"))
            offers.add((CollectionDocument) data.get("OfferHeader"), false);

        // The links of the filtered projects are collected so the offer query can be restricted to
        // exactly those projects.
        if (projects != null) for ( int i = 0; i < projects.getDocumentCount(); i++ ) projectLinks.addElement( projects.getDocumentLink(i) );

        // Extract only relevant offers headers into a document collection
        Query qryOfferInit = new Query();
        qryOfferInit.setDocumentType("OfferHeader");
        qryOfferInit.setSpecialProperty("SQL_LoadAll",new Value(true));
        qryOfferInit.add( Query.exp("OfferStatus","=",new Value("Offer Included")));
        // Start and end are optional; a missing bound leaves that side of the OfferDate range
        // open.
        if (start!=null) qryOfferInit.add(Query.exp("OfferDate",">=",new Value(start)));
        if (end!=null) qryOfferInit.add(Query.exp("OfferDate","<=",new Value(end)));

        // With filtered projects, the offer query is bulk-loaded in packages that restrict the
        // Project field to the collected links; without them, every included offer in the date
        // range is queried.
        if (projects != null)
            offers.add( projectile.bulkLoad(
                    qryOfferInit,
                    projectile.getQueryPackages( "Project", "=", projectLinks) ), false);

        else offers.add(application.performQuery(qryOfferInit),false);

        // Doing filter stuff: either "included offers" or "unincluded offers"
        CollectionDocument filteredEvaluationOffers = new CollectionDocumentImpl(application);
        // Offers whose project link is empty or cannot be loaded keep prj as null and are dropped
        // from both report variants.
        for ( int counter = 0; counter < offers.getDocumentCount(); counter++ ) {
            Document doc = offers.getDocument(counter);
            if (doc != null) {

                Document prj = null;

                // get the project's active status and select the offer accordingly

                try {
                    if (!doc.getValue("Project").isNull())
                        prj = application.getDocument(doc.documentLinkValue("Project"));
                }
                catch ( AccessException ae ) {
                    application.log( ae );
                }

                catch ( DataNotFoundException dnfe ) {
                    application.log( dnfe );
                }

                // Status defaults to an empty string, so a project without an Active value counts
                // as not active and lands in the reduced (unincluded) list.
                String status = "";
                if (prj != null) {
                    if (!prj.getValue("Active").isNull()) status = prj.stringValue("Active");

                    if (showIncludedOffers) {
                        // get only "included offers"
                        if (status.equals("Active")) filteredEvaluationOffers.addDocument(doc, (byte) 1);
                    }
                    else {
                        // get only "unincluded offers"
                        if (!status.equals("Active")) filteredEvaluationOffers.addDocument(doc, (byte) 1);
                    }
                }
            }
        }

        // get classified and summarized offers for report
        TreeMap classifiedOfferMap = new TreeMap();
        // The TreeMap keeps the groups ordered by their compound key, which fixes the order of the
        // report lines.
        classifiedOfferMap = classifyOffers(filteredEvaluationOffers);

        // transform to document collection for report
        CollectionDocument reportIndexDocuments = fillReportDocuments(classifiedOfferMap);

        ReportDefinition definition = null;
        // The definition name must match the document type created in fillReportDocuments for the
        // same showIncludedOffers setting.
        if (showIncludedOffers) definition = getReportDefinition("AssumedOffers_Overview");
        else definition = getReportDefinition("AssumedOffers_OverviewReduced");

        // use the first report line as template of the report definition
        if (reportIndexDocuments.getDocumentCount() > 0) {
            // The first line document serves as the definition's template; with no lines at all
            // the definition is used unchanged.
            Document tempDoc = reportIndexDocuments.getDocument(0);
            definition.setTemplate(tempDoc);
        }

        // get report display format
        byte displayFormat = Report.outputFormat( parameters.stringValue( "Display" ) );

        // Index 0 is the local output directory the report files are written to.
        String[] localAndWebDir = application.getDownloadableDirectories( "./charts", "$charts", true );
        String outputDir = localAndWebDir[0];
        String webdir = localAndWebDir[1];

        // create report
        String baseURL = null;
        // Servlet applications use their servlet URL as the report base URL; otherwise the
        // ApplicationURL system property is used.
        if (application instanceof ServletApplication) baseURL = ((ServletApplication) application).getServletURL();
        else baseURL ="" + application.getSystemProperty("ApplicationURL");

        try {

            Report report = Report.createReport( definition, reportIndexDocuments, displayFormat, baseURL );

            // add default parameter information
            TokenStream tokens = new TokenStream();

            // The default parameter description is written into the token stream first, so it
            // comes before any existing footer content.
            ChartUtils.createDefaultParameterInfo(this).format( application, tokens );

            Block footer = report.getReportFooter();
            // The existing footer is evaluated and appended after the parameter info; the combined
            // tokens then replace the footer.
            if (footer!=null) footer.evaluate( null ).flush( tokens );

            report.setReportFooter(tokens);

            // Only reached when report creation succeeded; the generated files are added to the
            // result.
            result.addFiles(report.generate( outputDir ));

        }
        catch ( ParseException pe ) {
            application.log(pe);
            result.setValid( false );
            result.setErrorMessage(new LocalizedString(null,pe.getMessage()));
        }
        catch ( ApplicationException pe ) {
            application.log(pe);
            result.setValid( false );
            result.setErrorMessage(new LocalizedString(null,pe.getMessage()));
        }
        catch ( IOException ie ) {
            application.log(ie);
            result.setValid( false );
            result.setErrorMessage(new LocalizedString(null,ie.getMessage()));
        }
        catch ( BaseException be ) {
            application.log(be);
            result.setValid( false );
            result.setErrorMessage(new LocalizedString(null,be.getMessage()));
        }

        return true;


    }


    /***********************************************************************
     * Create templates for reports.
     **********************************************************************/
    public void createTemplate() {

        /**
         * Template for the report lines
         */
        Document overview = application.getTemplate("AssumedOffers_Overview");
        // Each template is built and stored only when the template datastore lacks it, so repeated
        // construction does not redefine it.
        if (overview == null) {
            try {
                DocumentHelper helper = new DocumentHelper();
                // Both templates carry the same fields and differ only in document type, which
                // lets fillReportDocuments fill either with identical code.
                helper.put("DocumentType=AssumedOffers_Overview");
                helper.put("FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0");
                helper.put("FieldName=ProjectLeaders IsKey=0 Type=STRING Descriptive=0");
                helper.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
                helper.put("FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0");
                helper.put("FieldName=ProjectHours IsKey=0 Type=FLOAT Precision=3 Descriptive=0");
                helper.put("FieldName=OfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                helper.put("FieldName=Quantifier IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                helper.put("FieldName=QuantifiedOfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                helper.put("FieldName=AcceptDate IsKey=0 Type=DATE Descriptive=0");

                overview = helper.getDocument(application);
                // The template is bound to the template datastore before being stored there under
                // its document type name.
                overview.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
                application.getCurrentDatastore().getTemplateDatastore().put("AssumedOffers_Overview",overview);
            }
            catch (DuplicateValueException ex) {
                // On a duplicate value the template is only logged and not stored, so a later
                // application.create of this type may not find it.
                application.log(ex);
            }
        }

        // Same procedure for the reduced variant used when showIncludedOffers is false.
        Document overviewReduced = application.getTemplate("AssumedOffers_OverviewReduced");
        if (overviewReduced == null) {
            try {
                DocumentHelper helper = new DocumentHelper();
                helper.put("DocumentType=AssumedOffers_OverviewReduced");
                helper.put("FieldName=CustomerName IsKey=0 Type=STRING Descriptive=0");
                helper.put("FieldName=ProjectLeaders IsKey=0 Type=STRING Descriptive=0");
                helper.put("FieldName=Description IsKey=0 Type=STRING Descriptive=0");
                helper.put("FieldName=PlannedEnd IsKey=0 Type=DATE Descriptive=0");
                helper.put("FieldName=ProjectHours IsKey=0 Type=FLOAT Precision=3 Descriptive=0");
                helper.put("FieldName=OfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                helper.put("FieldName=Quantifier IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                helper.put("FieldName=QuantifiedOfferAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0");
                helper.put("FieldName=AcceptDate IsKey=0 Type=DATE Descriptive=0");

                overviewReduced = helper.getDocument(application);
                overviewReduced.setDatastore( application.getCurrentDatastore().getTemplateDatastore().getDatastore() );
                application.getCurrentDatastore().getTemplateDatastore().put("AssumedOffers_OverviewReduced",overviewReduced);
            }
            catch (DuplicateValueException ex) {
                application.log(ex);
            }
        }
    }


    /***********************************************************************
     * Creates the report line documents from the classified offers.
     **********************************************************************/
	protected CollectionDocument fillReportDocuments(TreeMap classifiedOfferMap) {
    	
	    // transform TreeMap to a document collection for report generation

        CollectionDocument docs = new CollectionDocumentImpl(application);

        // iterate TreeMap to create documents


        for (Iterator iterator = classifiedOfferMap.keySet().iterator(); iterator.hasNext();) {
                // Keys hold customer name, project text and offer description; only the first two
                // appear in the line, the description only separates groups.
                SimpleCompoundComparable key = (SimpleCompoundComparable) iterator.next();
                // Slot layout set by classifyOffers: 0 planned end, 1 planned time, 2 offer
                // amount, 3 probability or merge marker, 4 offer date, 5 weighted amount, 6
                // project manager name.
                Value[] order = (Value[]) classifiedOfferMap.get(key);
                String customerName = (String) key.getComparable(0);
                String projectName = (String) key.getComparable(1);

                Document doc = null;
                // The line document type follows showIncludedOffers, matching the report
                // definition chosen in evaluate.
                if (showIncludedOffers) doc = application.create("AssumedOffers_Overview");
                else doc = application.create("AssumedOffers_OverviewReduced");

                doc.setValue("CustomerName", customerName);
                doc.setValue("ProjectLeaders", order[6].stringValue());
                doc.setValue("Description", projectName);
                // Dates are stored as date strings; a missing planned end leaves the field empty.
                if (order[0].dateValue() != null) doc.setValue("PlannedEnd", order[0].dateValue().getDateString());
                // Planned hours are converted into working days, e.g. 40 planned hours with an
                // 8-hour day gives 5.
                doc.setValue("ProjectHours", order[1].doubleValue()/workTimeDay);
                doc.setValue("OfferAmount", order[2].doubleValue());

                // Slot 3 is null when the single offer had no probability, so no Quantifier is
                // written for such a line.
                if (order[3] != null) {
                    // with additional offers for a project the quantifier is
						// the percentage of quantified amount to offer amount
                    if (order[3].compareTo((byte)0,new Value("AdditionalOffer"))) { 
                        // For a merged group the quantifier is the weighted share in percent, e.g.
                        // offers of 1000 at 50% and 3000 at 10% give (500 + 300) / 4000 * 100 =
                        // 20.00; a zero total amount leaves Quantifier unset.
                        if (order[2].doubleValue() > 0) { 
                            doc.setValue("Quantifier", new Value(Value.round(
                                order[5].doubleValue() /
                                order[2].doubleValue() * 100,2)));
                        }
                    }
                    else doc.setValue("Quantifier", order[3].doubleValue());
                }

                // Weighted amount is the offer amount times probability percent, summed over every
                // offer in the group.
                doc.setValue("QuantifiedOfferAmount",order[5].doubleValue());
                if (order[4].dateValue() != null) doc.setValue("AcceptDate", order[4].dateValue().getDateString());

                // Lines are appended in key order, so the report keeps the TreeMap ordering.
                docs.addDocument( doc );
        }

        return docs;
    }


    /***********************************************************************
     * Classifying data for sales report.
     **********************************************************************/
    protected TreeMap classifyOffers( CollectionDocument offers ) {

        // Groups offers by customer, project and offer description into value arrays that
        // fillReportDocuments reads by slot index.
        TreeMap classifiedOfferMap = new TreeMap();

        for ( int counter = 0; counter < offers.getDocumentCount(); counter++ ) {

            // load offer documents
            Document offer = null;
            DocumentLink link = offers.getDocumentLink(counter);
            link.setAccessControl( false );

            try {
                // Offers that cannot be loaded because of access or missing data are logged and
                // skipped.
                offer = application.getDocument( link );
            }
            catch ( AccessException ae ) {
                application.log( ae );
            }
            catch ( DataNotFoundException dnfe ) {
                application.log( dnfe );
            }
            if ( offer != null ) {

                // load project documents
                Document projectDoc = null;
                try {
                    // An offer without a loadable project keeps customerName as null and is later
                    // left out of the map.
                    if (!offer.getValue("Project").isNull())
                        projectDoc = application.getDocument(offer.documentLinkValue("Project"));
                }
                catch ( AccessException ae ) {
                    application.log( ae );
                }
                catch ( DataNotFoundException dnfe ) {
                    application.log( dnfe );
                }

                // set variables for classified offers
                double orderAmount = 0;
                double orderQuantified = 0;
                String orderNumber = null;
                String customerName = null;
                String projectNumber = null;
                String projectName = "";
                String projectManagerName = "";
                DateTime projectEnd = null;
                double planTime = 0;

                if ( projectDoc != null ) {

                    // get project
                    projectNumber = projectDoc.stringValue("Project");
                    // The project's Description replaces its Project value when present, so the
                    // project text in the key and report is the description if there is one.
                    if ( !projectDoc.getValue("Description").isNull() )
                        projectNumber = projectDoc.stringValue("Description");

                    // get customer
                    if ( !projectDoc.getValue("Customer").isNull() ) {
                        DocumentLink customerLink = projectDoc.documentLinkValue("Customer");
                        // The customer name is taken from the link caption without loading the
                        // customer document.
                        customerName = customerLink.getCaption();
                    }

                    // get planned end date
                    if ( !projectDoc.getValue("ProjectEndDatePlanning").isNull() )
                        projectEnd = projectDoc.dateValue("ProjectEndDatePlanning");

                    // get planned time
                    if ( !projectDoc.getValue("ProjectTimePlanning").isNull() )
                        planTime = projectDoc.doubleValue("ProjectTimePlanning");

                    // get project manager name
                    Collection pmCollection = projectDoc.collectionValue("ProjectManagers");
                    // Only the first listed project manager is used; the name is built as
                    // "FirstName Name", and either part may be missing, leaving just the other or
                    // an empty string.
                    if ( pmCollection.size() > 0 ) {
                        DocumentLink pmLink = pmCollection.get(0).documentLinkValue();
                        pmLink.setAccessControl( false );
                        Document pmDoc = null;
                        try {
                            pmDoc = application.getDocument(pmLink);
                        }
                        catch ( AccessException ae ) {
                            application.log( ae );
                        }
                        catch ( DataNotFoundException dnfe ) {
                            application.log( dnfe );
                        }
                        if (pmDoc != null) {
                            // get the first name of the project manager
                            if (!pmDoc.getValue("FirstName").isNull())
                                projectManagerName += pmDoc.stringValue("FirstName") + " ";
                            // get last name of the project manager
                            if (!pmDoc.getValue("Name").isNull())
                                projectManagerName += pmDoc.stringValue("Name");
                        }
                    }
                }

                // get offer name
                if ( !offer.getValue("Description").isNull() )
                    orderNumber = offer.stringValue("Description");

                // get ordered amount
                orderAmount = offer.doubleValue("Amount");

                // Without a probability the weighted amount stays 0; otherwise, e.g. an amount of
                // 2000 at probability 25 gives 2000 * 25 / 100 = 500.
                if ( offer.hasValue("Probability") && !offer.getValue("Probability").isNull() ) {
                    orderQuantified = orderAmount *
                        offer.doubleValue("Probability") / 100;
                }

                // Offers lacking a customer, a project text or an offer description never reach
                // the map.
                if (customerName != null && projectNumber != null && orderNumber != null) {

                    // generate classifier for order
                    SimpleCompoundComparable key = new SimpleCompoundComparable(
                            customerName, projectNumber, orderNumber );

                    // classify orders
                    Value[] order = new Value[7];
                    // The slot order here must stay in step with the indices read in
                    // fillReportDocuments.
                    order[0] = new Value(projectEnd);
                    order[1] = new Value(planTime);
                    order[2] = new Value(orderAmount);
                    if ( offer.hasValue("Probability") && !offer.getValue("Probability").isNull() )
                        order[3] = new Value(offer.getValue("Probability"));
                    order[4] = new Value(offer.getValue("OfferDate"));
                    order[5] = new Value(orderQuantified);
                    order[6] = new Value(projectManagerName);


                    // The first offer of a group fixes planned end, planned time, offer date and
                    // manager name for the whole group.
                    if (!classifiedOfferMap.containsKey(key)) {
                        // if classifier is new, set up a entry
                        classifiedOfferMap.put(key, order);
                    }
                    else {
                        // if classifier is known, add up the order values
                        Value[] o = (Value[]) classifiedOfferMap.get(key);
                        // Later offers with the same key add their amount and weighted amount, and
                        // slot 3 is replaced by the "AdditionalOffer" marker, which makes
                        // fillReportDocuments compute the quantifier from the sums.
                        o[2] = new Value(o[2].doubleValue() + orderAmount);
                        o[3] = new Value("AdditionalOffer");
                        o[5] = new Value(o[5].doubleValue() + orderQuantified);
                        classifiedOfferMap.put(key, o);
                    }
                }
            }
        }

        return classifiedOfferMap;
    }

    /***********************************************************************
     * Register this chart.
     **********************************************************************/
    public void registerChart() {

        // The chart is registered in the "OrderChart" group under its own key and class;
        // AssumedOffers_Reduced registers itself under a separate key.
        ChartRegistry.registerChart( "OrderChart",
            "PerformAssumedOffers_Overview", this.getClass() );

    }

    public byte getType() {

		return 2;

	}


	/**
	 * Returns one empty line document of the active variant so the report layout can be shown
	 * without data.
	 */
	public Document[] createReportSamples() {

		// create sample documents for displaying report layout
		Document[] samples = new Document[1];
		if (showIncludedOffers) samples[0] = application.create("AssumedOffers_Overview");
		else samples[0] = application.create("AssumedOffers_OverviewReduced");

		return samples;
	}

}
