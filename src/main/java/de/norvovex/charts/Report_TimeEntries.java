/*
 * Builds a tabular time-entry report as a chart. evaluate reads the Start, End, Branch, Products
 * and Status parameters and the Employee and Customer collections from a chart input filter. It
 * loads TimeEntry documents either by one direct query or by a chain of customers, then their
 * contacts, then their time entries. fillReportDocuments turns each entry into a flat
 * "TimeEntries" document. The report definition and the Display format then render those documents
 * into the charts output directory, and the files are added to the ChartResult. createTemplate
 * runs from the owner constructor and stores the "TimeEntries" template that these report lines
 * are created from.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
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

import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Report_TimeEntries extends AbstractReportBasedChart {

    private static final String chartDocumentType = "TimeEntries";
    /**
     * Only the owner constructor assigns this; an instance made with the no-arg constructor keeps
     * it null, so evaluate, createTemplate and fillReportDocuments need the owner constructor
     * path.
     */
    private Application application;
    // extra Variables (beispielsweise für Start/Endzeiten):
    private DateTime begin;
    /**
     * begin and end are overwritten on every evaluate call and read only by its queries; a null
     * value means that side of the date range is left open.
     */
    private DateTime end;

    public Report_TimeEntries() {
    }

    /**
     * ParentClass-Constructor.
     *
     * @param owner Application
     */
    public Report_TimeEntries(Application owner) {
        // application is assigned before createTemplate because createTemplate reads and writes
        // through it.
        super(owner, "Report_TimeEntries");
        this.application = owner;
        createTemplate();
    }

    /**
     * ParentClass-Method.
     * Used to pass in Parameters (e.g. from RequestParameters), which the external Report should display.
     *
     * @param parameters Document
     * @param result ChartResult
     * @return boolean
     */
    public boolean evaluate(Document parameters, ChartResult result) {
        
        // The Projectile object is taken from application data under "Projectile" and is used only
        // in the filtered path, for its bulkLoad and getQueryPackages calls.
        Projectile projectile = (Projectile) application.getData("Projectile");
        
        // create empty InputData for ChartReportDefinitionTemplate
        ChartInputDataFilter filter = new ChartInputDataFilter(application,
                new ProjectStructureChartFilter(application),
                application.fullname("./config/charts/Empty.xml"));
        // The returned table is read below only under the keys "Employee" and "Customer"; a
        // missing key is replaced by an empty collection, so both later count checks work on an
        // empty input.
        Hashtable data = filter.getSourceData(parameters);

        // Starts empty, so if the filtered path below assigns nothing the report gets zero lines
        // rather than failing.
        CollectionDocument timeEntries = new CollectionDocumentImpl(application);

        // read & store parameters if needed (example: start/endtime):      
        begin = parameters.dateValue("Start");
        end = parameters.dateValue("End");
            
        // get Filters
        Collection branch = parameters.collectionValue("Branch");
        Collection products = parameters.collectionValue("Products");
        Collection status = parameters.collectionValue("Status");
        CollectionDocument employees = (CollectionDocument) data.get("Employee");
        if (employees == null) {
            employees = new CollectionDocumentImpl(application);
        }
        CollectionDocument customers = (CollectionDocument) data.get("Customer");
        if (customers == null) {
            customers = new CollectionDocumentImpl(application);
        }

        // When no filter of any kind is set, one direct query loads every time entry in the date
        // range instead of walking customers and contacts.
        if (branch.size() < 1 &&
            products.size() < 1 &&
            status.size() < 1 &&
            employees.getDocumentCount() < 1 &&
            customers.getDocumentCount() < 1) {
            
            // perform query
            Query q = new Query();
            q.setDocumentType("TimeEntry");
            // This path keeps only entries whose Contact is not the empty value; the employee-only
            // query further down adds no such condition.
            q.add(Query.exp("Contact", "!=", new Value("")));
            if (begin != null) {
                // Date is bounded from below and DateEnd from above, so an entry counts only if it
                // lies fully inside the range; an entry that starts before begin is dropped even
                // if it ends inside it.
                q.add(Query.exp("Date", ">=", new Value(begin)));
            }
            if (end != null) {
                q.add(Query.exp("DateEnd", "<=", new Value(end)));
            }
            q.sort("Date", true);

            timeEntries = application.performQuery(q);
            
        } else {
            // first, load all customers with the selected filters
            if (branch.size() > 0 ||
                    products.size() > 0 ||
                    status.size() > 0) {
                // do query on all Customer-Documents and get ResultSet
                Query customerQuery = new Query(); // declare Query
                customerQuery.setAccessControl(false); // set AccessControl to Off
                customerQuery.setDocumentType("Customer");
                // filter for branch
                int branchSize = branch.size();
                // Each selected branch yields one expression, and the expressions are wrapped into
                // a single combined expression added to the customer query; products and status
                // below follow the same pattern.
                if (branchSize > 0) {
                    // make array for Query-expressions
                    QueryExpression qes1[] = new QueryExpression[branchSize];
                    for (int i = 0; i < branchSize; i++) {
                        qes1[i] = Query.exp("Branch", "=", branch.get(i));
                    }
                    // add query-expression to Query
                    customerQuery.addQueryExpression(new QueryExpression(
                        false, qes1));
                }
                // filter for products
                int productsSize = products.size();
                if (productsSize > 0) {
                    // make array for Query-expressions
                    QueryExpression[] qes1 = new QueryExpression[productsSize];
                    for (int i = 0; i < productsSize; i++) {
                        qes1[i] = Query.exp("Products", "contains", products.get(i));
                    }
                    // add query-expression to Query
                    customerQuery.addQueryExpression(new QueryExpression(
                        false, qes1));
                }
                // filter for status
                int statusSize = status.size();
                 if (statusSize > 0) {
                    // make array for Query-expressions
                    QueryExpression qes1[] = new QueryExpression[statusSize];
                    for (int i = 0; i < statusSize; i++) {
                        qes1[i] = Query.exp("Status", "contains", status.get(
                            i));
                    }
                    // add query-expression to Query
                    customerQuery.addQueryExpression(new QueryExpression(
                        false, qes1));
                }
                // execute Query
                customers.add(application.performQuery(customerQuery), false, (byte)1);
            }

            // Links are built for every collected customer, whatever its source, and drive the
            // contact lookup.
            Vector customerLinks = new Vector();
            for (int i = 0; i < customers.getDocumentCount(); i++) {
                customerLinks.addElement(new DocumentLink(customers.getDocument(i)));
            }

            // second, load all contacts of the customers
            // do query on all Contact-Documents and get ResultSet 
            Query contactQuery = new Query();
            contactQuery.setDocumentType("Contact");
            contactQuery.setAccessControl(false);
            // Contacts are bulk-loaded with Customer = link conditions built from customerLinks by
            // getQueryPackages, with access control off as for the customer query.
            CollectionDocument contacts = projectile.bulkLoad(contactQuery, 
                                                              projectile.getQueryPackages("Customer", "=", customerLinks));
            Vector contactLinks = new Vector();
            for (int i = 0; i < contacts.getDocumentCount(); i++) {
                contactLinks.addElement(new DocumentLink(contacts.getDocument(i)));
            }

            // third, load all time entries of the selected employees and contacts
            Query timeEntryQuery = new Query();
            timeEntryQuery.setDocumentType("TimeEntry");
            if (begin != null) {
                timeEntryQuery.add(Query.exp("Date", ">=", new Value(begin)));
            }
            if (end != null) {
                timeEntryQuery.add(Query.exp("DateEnd", "<=", new Value(end)));
            }
            // Each selected employee becomes a Users contains condition; these are grouped into
            // one combined expression and added after the date bounds.
            int employeesSize = employees.getCollection().size();
            if (employeesSize > 0) {
                // make array for Query-expressions
                QueryExpression qes1[] = new QueryExpression[employeesSize];
                for (int i = 0; i < employeesSize; i++) {
                    qes1[i] = Query.exp("Users", "contains", employees.getCollection().get(i));
                }
                // add query-expression to Query
                timeEntryQuery.addQueryExpression(new QueryExpression(
                    false, qes1));
            }
            timeEntryQuery.sort("Date", true);
            // do query on all TimeEntry-Documents and get ResultSet
            if (contactLinks.size() > 0) {
                timeEntries = projectile.bulkLoad(timeEntryQuery, 
                                                  projectile.getQueryPackages("Contact", "=", contactLinks));                    
            } else if (branch.size() < 1 &&
                       products.size() < 1 &&
                       status.size() < 1 &&
                       customers.getDocumentCount() < 1) {
                timeEntries = application.performQuery(timeEntryQuery);
            }
        }


        // get the collection of documents which contains all report-data 
        CollectionDocument reportData = fillReportDocuments(timeEntries);

        Document reportDefinitionDocument = null;
        try {
            // The definition document is looked up in Reports with key "TimeEntries" with access
            // control off; a missing document is logged, a denied one is ignored, and both fall
            // back to a bare ReportDefinition named "TimeEntries".
            DocumentLink defiLink = new DocumentLink(".", "Reports", "Report",
                                                     new Value("TimeEntries"));
            defiLink.setAccessControl(false);
            reportDefinitionDocument = application.getDocument(defiLink);
        } catch (DataNotFoundException ex) {
            application.log(ex.toString());
        } catch (AccessException ex) {}
        ReportDefinition reportDefinition = new ReportDefinition("TimeEntries");
        if (reportDefinitionDocument != null) {
            reportDefinition = new ReportDefinition(reportDefinitionDocument);
        }


        // The template is taken from the first line only when there is data, and sorting is
        // skipped for an empty collection.
        if (reportData.getDocumentCount() > 0) {
            // define Template based on one reportdata-document
            Document line = reportData.getDocument(0);
            reportDefinition.setTemplate(line);

            // sort the report documents
            sort(parameters, reportData);
        }
        // The Display parameter string selects the output format passed to Report.createReport.
        byte format = com.infodesire.v20.report.Report.outputFormat(parameters.
            stringValue("Display"));

        // Element 0 is the directory the report files are written to; element 1 is read into
        // downloadDirectory.
        String[] outputDirectories = application.getDownloadableDirectories(
            "./charts", "$charts", true);
        String outputDirectory = outputDirectories[0];
        String downloadDirectory = outputDirectories[1];
        String urlBase = null;
        // In a servlet setting the servlet URL is the link base; otherwise the ApplicationURL
        // system property is used, turned into a String by concatenation.
        if (application instanceof ServletApplication) {
            urlBase = ( (ServletApplication) application).getServletURL();
        } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
        }

        try {

            // create report out of combined report definition, document and target format
            Report report = Report.createReport(reportDefinition, reportData,
                                                format, urlBase);
            // define TokenStream
            TokenStream parameterInfo = new TokenStream();
            // The default parameter information is written first and any existing footer is
            // appended after it; the combined stream then replaces the footer, so the parameter
            // summary sits above the definition's own footer text.
            ChartUtils.createDefaultParameterInfo(this).format(application,
                parameterInfo);
            Block reportFooter = report.getReportFooter();
            if (reportFooter != null) {
                // append the evaluated existing report footer
                reportFooter.evaluate(null).flush(parameterInfo);
            }
            // set parameter info as report footer
            report.setReportFooter(parameterInfo);

            // generate report
            result.addFiles(report.generate(outputDirectory));
        } catch (ParseException ex) {
            // Each failure type is handled alike: it is logged, the result is marked invalid and
            // the exception message is set as its error. The method still returns true, so callers
            // must check the result's valid flag, not the return value.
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
        } catch (BaseException ex) {
            application.log(ex);
            result.setValid(false);
            result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
        }
        return true;
    }

    /**
     * ParentClass-Method.
     * Creates Template for building the Report.
     */
    public void createTemplate() {
        // insert preconfigured Template into the template datastore
        Document template = application.getTemplate("TimeEntries");
        // The template is built only when none is registered under "TimeEntries", so repeated
        // construction does not rebuild or replace it.
        if (template == null) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=" + "TimeEntries");
                // Name is the only key field, with default value "Default"; the other fields match
                // the values fillReportDocuments writes into each report line.
                dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
                dh.put("FieldName=TimeEntry IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=TimeEntry Size=50 Descriptive=0");
                dh.put("FieldName=Date IsKey=0 Type=DATE Size=0 Descriptive=0");
                dh.put("FieldName=Status IsKey=0 Type=COLLECTION Size=0 Descriptive=0");
                dh.put("FieldName=Users IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Product IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=Customer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Customer Size=50 Descriptive=0");
                dh.put("FieldName=Department IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=Function IsKey=0 Type=STRING Size=50 Descriptive=0");
                dh.put("FieldName=Contact IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Contact Size=50 Descriptive=0");
                dh.put("FieldName=Branch IsKey=0 Type=STRING Size=50 Descriptive=0");

                template = dh.getDocument(application);
                // The template is bound to the template datastore before being stored there under
                // "TimeEntries"; a DuplicateValueException from building it is only logged.
                template.setDatastore(application.getCurrentDatastore().
                    getTemplateDatastore().getDatastore());
                application.getCurrentDatastore().getTemplateDatastore().put(
                    "TimeEntries", template);
            } catch (DuplicateValueException ex) {
                application.log(ex);

            }
        }
    }

    /**
     * Produces one report line per time entry, in the order of the input collection, so the
     * query's Date order holds until sort runs in evaluate.
     */
    protected CollectionDocument fillReportDocuments(CollectionDocument
        timeEntries) {
        CollectionDocument result = new CollectionDocumentImpl(application);
        for (int teIndex = 0; teIndex < timeEntries.getDocumentCount();
                       teIndex++) { // for each TimeEntry document
            Document timeEntryDoc = timeEntries.getDocument(teIndex);
            // create new report-document
            Document line = application.create("TimeEntries");
            line.setValue("TimeEntry", new Value(new DocumentLink(timeEntryDoc)));
            line.setValue("Date", timeEntryDoc.getValue("Date"));
            // Status is copied only when the entry has that field, so lines without it keep the
            // template default.
            if (timeEntryDoc.hasValue("Status")) {
                line.setValue("Status", timeEntryDoc.getValue("Status"));
            }
            // read time entry user names
            Collection users = timeEntryDoc.collectionValue("Users");
            // User names are joined with ", ". Each name is FirstName, then a space and Name; for
            // example FirstName X and Name Y give "X Y", and a second user Z W gives "X Y, Z W". A
            // user with only Name gives " Y" with a leading space.
            String userNames = "";
            for (int i = 0; i < users.size(); i++) {
                DocumentLink userLink = users.get(i).documentLinkValue();
                Document userDoc = null;
                // Access control is switched off so the name lookup works even where the viewer
                // may not open the user document; a user that still cannot be loaded is left out
                // of the list.
                userLink.setAccessControl(false);
                try {
                    userDoc = application.getDocument(userLink);
                } catch (com.infodesire.v20.access.AccessException ae) {
                    // no permission, do nothing
                } catch (com.infodesire.v20.datastore.DatastoreException e) {
                    // Datastore errors are passed to the application's handler rather than logged,
                    // and that user is skipped.
                    application.handleException(e);
                }
                if (userDoc != null) {
                    String userName = "";
                    if (userDoc.hasValue("FirstName") && !userDoc.getValue(
                            "FirstName").isNull()) {
                        userName += userDoc.stringValue("FirstName");
                    }
                    if (userDoc.hasValue("Name") &&
                        !userDoc.getValue("Name").isNull()) {
                        userName += " " + userDoc.stringValue("Name");
                    }
                    if (userNames.length() < 1) {
                        userNames = userName;
                    } else {
                        userNames += ", " + userName;
                    }
                }
            }
            line.setValue("Users", userNames);
            // read time entry contact
            DocumentLink contactLink = timeEntryDoc.documentLinkValue("Contact");
            // Contact, Department, Function and the customer fields are filled only when the entry
            // has a contact link; for entries without one those columns keep template defaults.
            if (contactLink != null) {
                line.setValue("Contact", timeEntryDoc.getValue("Contact"));
                Document contactDoc = null;
                contactLink.setAccessControl(false);
                try {
                    contactDoc = application.getDocument(contactLink);
                } catch (DataNotFoundException ex) {
                    application.log(ex.toString());
                } catch (AccessException ex) {}
                // Department and Function are copied only if the contact document loaded; a
                // missing one is logged and a denied one is ignored.
                if (contactDoc != null) {
                    // read contact-details
                    line.setValue("Department",
                                  contactDoc.getValue("Department"));
                    line.setValue("Function", contactDoc.getValue("Function"));
                    // read contact customer
                    DocumentLink customerLink = contactDoc.documentLinkValue("Customer");
                    if (customerLink != null) {
                        Document customerDoc = null;
                        customerLink.setAccessControl(false);
                        try {
                            customerDoc = application.getDocument(customerLink);
                        } catch (DataNotFoundException ex) {
                            application.log(ex.toString());
                        } catch (AccessException ex) {}
                        // Product, Customer and Branch are set only when the customer document
                        // itself loaded.
                        if (customerDoc != null) {
                            String product = "";
                            // Products are read only if the entry has a Products field. If that
                            // collection is empty the customer's Products are used instead; for
                            // example an empty entry list and customer products P1, P2 give "P1,
                            // P2". An entry without the field gives "" even when the customer has
                            // products.
                            if (timeEntryDoc.hasValue("Products")) {
                                Collection prods = timeEntryDoc.
                                    collectionValue("Products");
                                if (prods.size() < 1) {
                                    prods = customerDoc.collectionValue("Products");
                                }
                                for (int j = 0; j < prods.size(); j++) {
                                    if (j == 0) {
                                        product = prods.get(j).stringValue();
                                    } else {
                                        product += ", " +
                                            prods.get(j).stringValue();
                                    }
                                }
                            }
                            line.setValue("Product", new Value(product));
                            // read customer
                            line.setValue("Customer", new Value(customerLink));
                            // read customer branch
                            line.setValue("Branch",
                                          customerDoc.getValue("Branch"));
                        }
                    }
                }
            }
                
            result.addDocument(line);
        }
        
        return result;
    }

    /**
     * ParentClass-Method.
     * Create and Register new Chart
     */
    public void registerChart() {
        // Registers this class under the group "SalesChart" with the name "Report_TimeEntries",
        // the same name the owner constructor passes to the superclass.
        ChartRegistry.registerChart("SalesChart", "Report_TimeEntries",
                                    getClass());
    }


    /**
     * ParentClass-Method.
     * Used to determine the type of Chart which the external chart implements: 2 = External Report.
     *
     * @return byte
     */
    public byte getType() {
        return 2;
    }

    /**
     * ParentClass-Method.
     * Returns a String with the name of the Template, that was created for the External Report.
     *
     * @return String
     */
    public String getTemplateName() {
        // Must equal the type name createTemplate registers and fillReportDocuments creates lines
        // from.
        return "TimeEntries";
    }

    /**
     * ParentClass-Method.
     * Used to create Samples for test-purposes.
     *
     * @return Document[]
     */
    public Document[] createReportSamples() {
        // A single blank document created from the "TimeEntries" template serves as the sample.
        Document[] samples = new Document[1];

        // "New" Document
        samples[0] = application.create("TimeEntries");

        return samples;
    }

}
