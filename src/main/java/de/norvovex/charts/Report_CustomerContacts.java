/*
 * Builds a per-employee sales contact report: one row per employee with counts of contact
 * statuses, offers and active projects. evaluate resolves the employees and customers from the
 * chart filter, and fillReportDocuments turns them into CustomerContacts rows. It then renders
 * them with the stored "CustomerContacts" report definition, or a default one, into the charts
 * download directory. The constructor first calls createTemplate, which registers the
 * CustomerContacts document type that the rows are created from. Errors during rendering are
 * recorded on the ChartResult rather than thrown.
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

import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

public class Report_CustomerContacts extends AbstractReportBasedChart {

    private static final String chartDocumentType = "CustomerContacts";
    
    /**
     * Set only by the one-argument constructor; an instance from the no-argument constructor has a
     * null application, and every method that uses it would fail.
     */
    private Application application;
    
    public Report_CustomerContacts() { }
	
    public Report_CustomerContacts( Application application ) {
		super( application, "Report_CustomerContacts");
		this.application = application;
        
		// This must run before any rows are created, because
		// application.create("CustomerContacts") needs the template it registers.
		createTemplate();
    }

	public boolean evaluate( Document parameters, ChartResult result ) {
		Projectile projectile = (Projectile) application.getData("Projectile");

		ChartInputDataFilter filter = new ChartInputDataFilter(application, new Report_CustomerContactsFilter(application), application.fullname("./config/charts/Empty.xml"));
		Hashtable data = filter.getSourceData(parameters);
		CollectionDocument employees = (CollectionDocument)data.get("Employee");
		CollectionDocument customers = (CollectionDocument)data.get("Customer");
		// Neither filter set: all employees are queried. Only customers set: the employee list
		// starts empty and is filled from the customers' Employees. Missing customers become an
		// empty collection.
		if (employees == null) {
			if (customers == null) {
				// allow evaluation even without filter criteria
				Query query = new Query();
				query.setAccessControl(false);
				query.setDocumentType("Employee");
				employees = application.performQuery(query);
			} else {
				employees = new CollectionDocumentImpl(application);
			}
		}
		if (customers == null) {
			customers = new CollectionDocumentImpl(application);
		}
		CollectionDocument reportData = fillReportDocuments(employees, customers);
		
		// get the report definition
		Document reportDefinitionDocument = null;
		try {
			// The stored definition is looked up in the Reports datastore by key
			// "CustomerContacts"; if it is missing or access is denied, the default definition
			// built just below is used.
			DocumentLink defiLink = new DocumentLink(".", "Reports", "Report", new Value("CustomerContacts"));
			defiLink.setAccessControl(false);
			reportDefinitionDocument = application.getDocument(defiLink);
		} catch (DataNotFoundException ex) {
			application.log(ex.toString());
		} catch (AccessException ex) {
		}
        
		ReportDefinition reportDefinition = new ReportDefinition("CustomerContacts");
		if (reportDefinitionDocument != null) {
			reportDefinition = new ReportDefinition(reportDefinitionDocument);
		}
		
		// The first row serves as the definition's template, and sorting is done only when there
		// are rows to sort.
		if (reportData.getDocumentCount() > 0) {
			Document line = reportData.getDocument(0);
			reportDefinition.setTemplate(line);
			sort(parameters, reportData);
		}
		byte format = Report.outputFormat(parameters.stringValue("Display"));
		
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		// Index 0 is the output directory on disk and index 1 is its download alias.
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];		

		String urlBase = null;
		// Outside a servlet context, the base URL comes from the ApplicationURL system property;
		// the "" + concatenation turns it into a string.
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}
		
		try {
			Report report = Report.createReport(reportDefinition, reportData, format, urlBase );

			// add footer
			TokenStream parameterInfo = new TokenStream();
			// The default parameter info is written first, and any footer from the definition is
			// flushed after it, so the parameters come before the original footer content.
			ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
			Block reportFooter = report.getReportFooter();
			if (reportFooter != null) {
				reportFooter.evaluate(null).flush(parameterInfo);
			}
			report.setReportFooter(parameterInfo);
			
			result.addFiles(report.generate(outputDirectory));
		} catch (ParseException ex) {
			// Each failure is logged and marks the result invalid with the exception message;
			// evaluate still returns true, so callers must check the result's validity.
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
	 * create the template of the report document type
	 */
	public void createTemplate() {
		// The type is built only once; an already registered CustomerContacts template is left
		// unchanged.
		Document template = application.getTemplate("CustomerContacts");
		if (template == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=CustomerContacts");
				// Name is the only key field, with "Default" as its value, so rows are told apart
				// by their Employee link and counts rather than by a key.
				dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");
				dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee IsKey=0 Size=50");
				dh.put("FieldName=Erstansprache Type=INTEGER IsKey=0 Size=0");
				dh.put("FieldName=Erstkontakt Type=INTEGER IsKey=0 Size=0");
				dh.put("FieldName=Folgekontakt Type=INTEGER IsKey=0 Size=0");
				dh.put("FieldName=Offers Type=INTEGER IsKey=0 Size=0");
				dh.put("FieldName=ActiveProjects Type=INTEGER IsKey=0 Size=0");
				template = dh.getDocument(application);
				// The template is bound to the template datastore's own datastore before it is
				// stored under "CustomerContacts" there.
				template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());
				application.getCurrentDatastore().getTemplateDatastore().put("CustomerContacts", template);
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}
	
	/**
	 * create the documents for report
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument employees, CollectionDocument customers) {
		CollectionDocument result = new CollectionDocumentImpl(application);
		// The customers' employees are added into the collection taken from the employees set, and
		// the combined list is then sorted.
		Collection relevantEmployees = employees.getCollection();
		
		// add the employees from the customers
		for (int customerIndex=0; customerIndex<customers.getDocumentCount(); customerIndex++) {
			Document customerDoc = customers.getDocument(customerIndex);
			Collection customerEmployees = customerDoc.collectionValue("Employees");
			if (customerEmployees.size() > 0) {
				relevantEmployees.add(customerEmployees, false, (byte) 1);
			}
		}
		
		relevantEmployees.sort(application);
		
		// for all employees
		for (int employeeIndex=0; employeeIndex<relevantEmployees.size(); employeeIndex++) {
			DocumentLink employeeLink = relevantEmployees.get(employeeIndex).documentLinkValue();
			
			int erstAnsprache = 0;
			int erstKontakt = 0;
			int folgeKontakt = 0;
			int offers = 0;
			int activeProjects = 0;

			// get Status
			Query query = new Query();
			query.setAccessControl(false);
			query.setDocumentType("TimeEntry");
			// All time entries whose Users field contains this employee are counted, with no date
			// or customer restriction.
			query.add( Query.exp("Users", "contains", new Value(employeeLink)));
			CollectionDocument set = application.performQuery(query);
			
			for (int teIndex=0; teIndex<set.getDocumentCount(); teIndex++) {
				Document timeEntryDoc = set.getDocument(teIndex);
				Collection teStatus = new Collection();
				// Entries without a Status field are skipped, and a null Status leaves an empty
				// collection that counts nothing. An entry whose Status holds several values
				// raises each matching counter, so one entry can count as both Erstansprache and
				// Erstkontakt.
				if (timeEntryDoc.hasValue("Status")) {
					if (!timeEntryDoc.getValue("Status").isNull()) {
						teStatus = timeEntryDoc.collectionValue("Status");
					}
					if (teStatus.contains( new Value("Erstansprache")) ) { erstAnsprache++; }
					if (teStatus.contains( new Value("Erstkontakt")) ) { erstKontakt++; }
					if (teStatus.contains( new Value("Folgekontakt")) ) { folgeKontakt++; }
				}
			}
			
			offers = getOffersForEmployee(employeeLink);
			activeProjects = getProjectsForEmployee(employeeLink);
			
			// create the report row
			Document line = application.create("CustomerContacts");
			
			// The Name key field is not set, so it keeps the template default.
			line.setValue("Employee", new Value( employeeLink ));
			line.setValue("Erstansprache", new Value( erstAnsprache ));
			line.setValue("Erstkontakt", new Value( erstKontakt ));
			line.setValue("Folgekontakt", new Value( folgeKontakt ));
			line.setValue("Offers", new Value( offers ));
			line.setValue("ActiveProjects", new Value( activeProjects ));

			// add report row to the result set
			result.addDocument( line );
		}

		return result;
	}
	
	public void registerChart() {
		// Registers this class under the "SalesChart" group with the name
		// "Report_CustomerContacts".
		ChartRegistry.registerChart( "SalesChart", "Report_CustomerContacts", this.getClass());
	}
	
	public byte getType() {
		return 2;
	}
	
	public String getTemplateName() {
		return "CustomerContacts";
	}
    
	/**
	 * get the offers for the employee to count
	 * @param employeeLink link to the employee
	 * @return number of offers where the employee is assigned to the offer
	 */
	protected int getOffersForEmployee(DocumentLink employeeLink) {
		int offerCount = 0;

		Query query = new Query();
		query.setDocumentType("OfferHeader");
		query.setAccessControl(false);
		query.add(Query.exp("Employee", "=", new Value(employeeLink)));
		query.add(Query.exp("OfferStatus", "!=", new Value("Offer Cancelled")));

		CollectionDocument offers = application.performQuery(query);
		offerCount = offers.getDocumentCount();

		return offerCount;
	}

	/**
	 * get the active projects for the employee
	 * @param employeeLink link to the employee
	 * @return number of projects
	 */
	protected int getProjectsForEmployee(DocumentLink employeeLink) {
		int projectCount = 0;
		Query query = new Query();
		query.setAccessControl(false);
		query.setDocumentType("Project");

		Document projectTemplate = application.getTemplate("Project");
		// The Project template must exist. Without a SalesPerson field, projects are matched
		// through the link from Project.Contact to the Contact's Employee; otherwise SalesPerson
		// is compared directly.
		if (!projectTemplate.hasValue("SalesPerson")) {
			query.add( Query.exp("Project.Contact", "->", "Contact") );
			query.add( Query.exp("Contact.Employee", "=", new Value(employeeLink)) );
		} else {
			query.add( Query.exp("SalesPerson", "=", new Value(employeeLink)) );
		}

		// A grouped expression over the two Active values "Active" and "Open" is added to the
		// query.
		query.addQueryExpression(new QueryExpression(false, new QueryExpression[] {
													 Query.exp( "Active", "=", new Value("Active")),
													 Query.exp( "Active", "=", new Value("Open"))
													 }));
		CollectionDocument result = application.performQuery( query );
		projectCount = result.getDocumentCount();

		return projectCount;
	}
	
	public Document[] createReportSamples() {
		Document[] samples = new Document[1];
		// A single blank CustomerContacts row serves as the sample document.
		samples[0] = application.create("CustomerContacts");
		return samples;
	}
}
