/*
 * Lists tickets in a downloadable report with no totals. Tickets come from the chart input filter
 * when it supplies a "Ticket" collection; otherwise a query is built from the Start, End, Type,
 * Severity, Status, Developers and Testers parameters. Each parameter that is present narrows the
 * query. The report definition comes from getReportDefinition for the "Ticket" template, and
 * report output, footer and error handling follow the usual chart path: format from Display, files
 * written to the first downloadable directory, and failures recorded on the result.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;

/**
 * <p>
 * Chart that reports the tickets matching the given parameters.
 * <P>
 *
 */
public class Report_TicketChart extends AbstractReportBasedChart {

	/**
	 * Reports run directly on Ticket documents, so this name is both the template and the
	 * definition lookup key.
	 */
	private final static String chartDocumentType = "Ticket";;

	/**
	 * Default constructor for the chart registry.
	 */
	public Report_TicketChart() {
		super();
	}

	/**
	 * Default constructor.
	 * 
	 * @param application
	 */
	public Report_TicketChart (Application application) {
		// Unlike the projects report, no template is created; the existing Ticket template is
		// used.
		super  (application, "Report_TicketChart");
	}


	/**
	 * Generates the report
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		// Getting Projectile
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		
		// Get source
		ChartInputDataFilter filter = new ChartInputDataFilter (
			application,
			new ProjectStructureChartFilter(application),
			application.fullname ("./config/charts/Empty.xml")
		);
		// Empty.xml configures the filter for this chart.
		Hashtable inputData = filter.getSourceData(parameters);
		
		// Get parameters
		DateTime begin = parameters.dateValue("Start");
		DateTime end = parameters.dateValue("End");
		String type = parameters.stringValue("Type");
		String severity = parameters.stringValue("Severity");
		String status  = parameters.stringValue("Status");
		Collection developers= parameters.collectionValue("Developers");
		Collection testers = parameters.collectionValue("Testers");

		
		// Add tickets to report
		CollectionDocument reportData			= (CollectionDocument) inputData.get ("Ticket");
		
		// Only when the filter supplied no Ticket collection are the parameters turned into a
		// query.
		if (reportData == null) {
			
			Query q = new Query();
			q.setDocumentType("Ticket");
			
			if (begin != null) {
				// Tickets must be scheduled from begin onward, using ">=" on ScheduledFrom.
				q.add (Query.exp ("ScheduledFrom","\u003e\u003d", new Value(begin)));
			}
			
			if (end != null) {
				// And scheduled to end or earlier, using "<=" on ScheduledTo.
				q.add (Query.exp ("ScheduledTo","\u003c\u003d", new Value(end)));
			}
			
			if (type != null) {
				q.add (Query.exp ("Type","==", new Value(type)));
			}

			if (severity != null) {
				q.add (Query.exp ("Severity","==", new Value(severity)));
			}

			if (status != null) {
				q.add (Query.exp ("Status","==", new Value(status)));
			}
			// One "contains" expression per selected developer, combined into a single grouped
			// expression added to the query.
			if( developers.size()!=0){
				QueryExpression[] developersExp = new QueryExpression[developers.size()];
			 	for(int developersIndex = 0; developersIndex < developers.size(); developersIndex++) {
		            Value developer = new Value(developers.get(developersIndex));
		            developersExp[developersIndex] = Query.exp("Developers","contains", developer);
		        }
		            q.addQueryExpression(new QueryExpression(false, developersExp));
	
			}
			
			// Testers are grouped the same way as developers.
			if (testers.size()!= 0){
				QueryExpression[] testersExp = new QueryExpression[testers.size()];
				for(int testersIndex = 0; testersIndex < testers.size(); testersIndex++) {
		            Value tester = new Value(testers.get(testersIndex));
		            testersExp[testersIndex] = Query.exp("Testers","contains", tester);
		        }
		            q.addQueryExpression(new QueryExpression(false, testersExp));
			}
			reportData = application.performQuery(q);
		}

		// Get Report Definition
		Document reportDefinitionDocument		= null;

		// The definition is resolved by template name "Ticket" together with the request
		// parameters.
		ReportDefinition reportDefinition =
			getReportDefinition (getTemplateName(), parameters);
		
		// No Subtotals please
		reportDefinition.setShowTotals(ShowSums.NONE);

		// Tell Report template and sorting fields
		if (reportData.getDocumentCount () > 0) {
			// The first ticket's template stands for all tickets; with zero tickets neither
			// template nor sorting is set.
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			if (template==null) {
				template = createChartTemplate (line);
			}
			reportDefinition.setTemplate (template);
			sort(parameters, reportData);
		}

		// The format is decoded from the Display parameter text into a byte code.
		byte format = Report.outputFormat (
			parameters.stringValue("Display")
		);
		
		// Tell Report where to save the generated files.
		String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
		// The first directory receives the generated files.
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
		// Run the report
		
		String urlBase = null;
		if (application instanceof ServletApplication) {
			urlBase = ((ServletApplication)application).getServletURL();
		} else {
			urlBase = "" + application.getSystemProperty("ApplicationURL");
		}
		
		try {
			Report report = Report.createReport (reportDefinition, reportData, format, urlBase, parameters);

			// Generate the report footer with the parameter info
			TokenStream parameterInfo = new TokenStream();
			// Parameter info is written first, then the definition's own footer is appended after
			// it, and the combined stream replaces the footer.
			ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
			Block reportFooter = report.getReportFooter();
			if (reportFooter!=null) {
				reportFooter.evaluate(null).flush(parameterInfo);
			}
			report.setReportFooter (parameterInfo);

			// Generate the report and add resulting file to result object
			result.addFiles (report.generate (outputDirectory));
		} catch (ParseException ex) {
			application.log (ex);
			// Each failure type is logged, the result marked invalid and the message passed on.
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		} catch (ApplicationException ex) {
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		} catch (IOException ex) {
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		} catch (BaseException ex) {
			application.log (ex);
			result.setValid (false);
			result.setErrorMessage (new LocalizedString(null,
				ex.getMessage()
			));
		}

		// Always true; success or failure is carried only by result.
		return true;
	}
	

	/**
	 * Register the chart in the Chartregistry
	 */
	@Override
	public void registerChart () {
		// Registers this class under the "ProductChart" group with the name "Report_TicketChart".
		ChartRegistry.registerChart ("ProductChart", "Report_TicketChart", this.getClass());
	}

	/**
	 * Return document type of this chart.
	 */
	public byte getType () {
		return 2;
	}	

	public String getTemplateName () {
		return chartDocumentType;
	}
	
	@Override
	public DocumentTemplate[] createReportSamples () {
		DocumentTemplate[]sample=new DocumentTemplate[1];
		// The single sample is the Ticket template itself.
		sample[0]=application.getTemplate("Ticket");
		return sample;
	}
	@Override
	public boolean isDesigneableReport () {
		return true;
	}


	
}
