/*
 * Builds a tabular report that compares, per project, estimated, worked, assessable and billed
 * hours together with tracked and invoiced costs. The constructor makes sure a report document
 * type with the needed fields exists. evaluate reads the filter parameters into the fields
 * topProjectsOnly, begin and end, picks the projects and passes them to fillReportDocuments, which
 * writes one line per project. Per job, fillReportDocuments calls getBilledTimeJob; per project,
 * it calls getBilledCosts, and both read those fields. evaluate must set the fields before the
 * per-line methods run, and the values stay in the fields between calls.
 */
package de.norvovex.charts.assessmentCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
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

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectStructureChartFilter;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ProjectBilledTime
extends AbstractReportBasedChart {

   /**
    * Distinct from the local variable of the same name in evaluate, which holds the projects that
    * are actually reported.
    */
   private CollectionDocument projects = new CollectionDocumentImpl(application);
   /**
    * Persists across evaluate calls, so a later call without a TopProjectsOnly parameter keeps the
    * previous setting.
    */
   private boolean topProjectsOnly = false;
   /**
    * Either bound may be null, which leaves that side of the period open in the time and invoice
    * filters.
    */
   private DateTime begin = null;
   private DateTime end = null;

   static private final String chartDocumentType = "Report_ProjectBilledTime";


   //----------------------------------------------------------------------------


   public ProjectBilledTime () {

   }



   /**
    * Creating the template here means that evaluate and createReportSamples can later create
    * documents of this type.
    */
   public ProjectBilledTime (Application application) {
      super(application, "ProjectBilledTime");

      createTemplate();
   }



   //----------------------------------------------------------------------------


   public void createTemplate() {

      // Does nothing if the type is already registered, so repeated construction does not redefine
      // the fields.
      Document template = application.getTemplate(chartDocumentType);
      Document jobTemplate = application.getTemplate("Job");

      if (template==null) {
         try {

            DocumentHelper dh = new DocumentHelper();

            dh.put("DocumentType="+chartDocumentType);

            dh.put("FieldName=Project IsKey=0 Type=STRING Descriptive=0");
            dh.put("FieldName=EstimatedTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=ActualTime[h] IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            dh.put("FieldName=AssessableTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            dh.put("FieldName=BilledTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            // The report gets a ModifiedTime column only when the Job template has that field, and
            // fillReportDocuments fills it only when the line has it.
            if (jobTemplate.hasValue("ModifiedTime")) {
                dh.put("FieldName=ModifiedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
            }
            dh.put("FieldName=DeltaTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

            dh.put("FieldName=ActualCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
            dh.put("FieldName=BilledCost IsKey=0 Type=FLOAT Precision=2 Descriptive=0");

            template = dh.getDocument(application);
            // The template is bound to the template datastore before it is registered there.
            template.setDatastore(application.getCurrentDatastore().getTemplateDatastore().getDatastore());

            application.getCurrentDatastore().getTemplateDatastore().put(chartDocumentType, template);

         } catch(DuplicateValueException ex) {
            // On a duplicate field definition the error is only logged and no template is
            // registered.
            application.log(ex);
         }
      }
   }





   //----------------------------------------------------------------------------


   public boolean evaluate (Document parameters,
                            ChartResult result) {

      // This local shadows any inherited projectile, while fillReportDocuments and getBilledCosts
      // use the projectile in scope at class level.
      Projectile projectile = (Projectile)application.getData("Projectile");

      ChartInputDataFilter filter =
         new ChartInputDataFilter(application,
                                  new ProjectStructureChartFilter(application),
                                  application.fullname("./config/charts/ProjectChart.xml"));

      // The filtered source documents come back keyed by document type, and only the "Project"
      // entry is used below.
      Hashtable data = filter.getSourceData(parameters);


      if (parameters.hasValue("TopProjectsOnly")) {
         topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
      }

      // These become the period bounds used by every per-job and per-invoice calculation in this
      // run.
      begin = parameters.dateValue("Start");
      end = parameters.dateValue("End");

      // get document set to be returned back


      CollectionDocument projects = (CollectionDocument)data.get("Project");

      // if no input data collections are returned, use all top-level projects


      if (projects==null) {
         Query q = new Query();
         q.setDocumentType("Project");
         // An empty ParentProject selects projects that have no parent.
         q.add(Query.exp("ParentProject", "=", new Value("")));
         projects = application.performQuery(q);
      }

      if (topProjectsOnly) {
         // Applied after the fallback query too, so it filters either source of projects.
         projects = projectile.getTopProjects(projects);
      }

      projects.sort(application.getDescriptiveSorting());

      CollectionDocument reportData = fillReportDocuments(projects);
      ReportDefinition reportDefinition = getReportDefinition(chartDocumentType);

      // The first report line serves as the report template only when there is at least one line;
      // otherwise the definition keeps its own template.
      if (reportData.getDocumentCount()>0) {
         Document line = reportData.getDocument(0);
         reportDefinition.setTemplate(line);
      }

      byte format = Report.outputFormat(parameters.stringValue("Display"));

      // Element 0 is the directory the report files are written to.
      String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
      String outputDirectory = fileNames[0];
      String downloadDirectory = fileNames[1];

      String urlBase = null;
      // A servlet supplies its own URL as base, and any other application falls back to the
      // ApplicationURL system property.
      if (application instanceof ServletApplication) {
         urlBase = ((ServletApplication)application).getServletURL();
      } else {
         urlBase = "" + application.getSystemProperty("ApplicationURL");
      }

      Report report;

      try {
         report = Report.createReport(reportDefinition, reportData, format, urlBase);

         TokenStream parameterInfo = new TokenStream();
         // The default parameter description is written first, so the old footer ends up after it
         // in the same stream.
         ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

         // append the existing report footer after the parameter info

         Block reportFooter = report.getReportFooter();

         if (reportFooter!=null) {
            // The existing footer is evaluated and its output is appended to parameterInfo, then
            // the combined stream replaces it below.
            reportFooter.evaluate(null).flush(parameterInfo);
         }

         report.setReportFooter(parameterInfo);


         result.addFiles(report.generate(outputDirectory));



      } catch (ParseException ex) {
         // Each failure type is handled the same way: logged, and the result marked invalid with
         // the exception message.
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

      // Returns true even after an error; callers learn of failures only through result.isValid
      // and its error message.
      return true;
   }


   //----------------------------------------------------------------------------


   protected CollectionDocument fillReportDocuments (CollectionDocument projects) {
      // Returns one report line per input project, in the order of the sorted collection.
      CollectionDocument result = new CollectionDocumentImpl(application);

      Document line = application.create(chartDocumentType);

      for (int projectIndex = 0; projectIndex<projects.getDocumentCount(); projectIndex++) {

         Document project = projects.getDocument(projectIndex);
         // Each project gets its own helper, which supplies the jobs and tracked cost for that
         // project.
         Project projectUtil = projectile.createProject(project);


         double estimatedTime = 0.0;
         double actualTime = 0.0;
         double assessableTime = 0.0;
         double billedTime = 0.0;
         double delta = 0.0;

         double modifiedTime = 0.0;

         double actualCosts = 0.0;
         double billedCosts = 0.0;

         // topProjectsOnly is passed on, so the job set may include the subtree for top projects.
         CollectionDocument jobs = projectUtil.getJobs(topProjectsOnly);

         for (int jobIndex = 0; jobIndex<jobs.getDocumentCount(); jobIndex++) {
            Document job = jobs.getDocument(jobIndex);
            Job jobUtil = new Job(job);

            double jobEstimatedTime = 0.0;
            // If estimating fails for a job, that job adds nothing to estimatedTime, but its other
            // sums are still counted.
            try {
               jobEstimatedTime = jobUtil.getEstimatedWorkingTime(begin, end);
               estimatedTime += jobEstimatedTime;
            } catch (DatastoreException ex) {
               application.handleException(ex);
            }

            // Worked time in the period, with both bounds passed as inclusive flags and a fresh
            // cache each call.
            double jobActualTime = jobUtil.getWorkingTime(begin, true, end, true, new Hashtable(), false);
            actualTime += jobActualTime;

            double jobAssessableTime = jobUtil.getAssessableTime(begin, end);
            assessableTime += jobAssessableTime;

            double jobBilledTime = getBilledTimeJob(job, begin, end);
            billedTime += jobBilledTime;

            // Jobs without the field or with a null value add nothing, so the sum can be 0 even
            // when the column exists.
            if (job.hasValue("ModifiedTime") && !job.getValue("ModifiedTime").isNull())
                modifiedTime += job.doubleValue("ModifiedTime");
         }

         // Get actual costs
         try {
            // On a datastore error actualCosts stays 0.0 for this project and the line is still
            // written.
            Cost trackedCost = projectUtil.getTrackedCost(topProjectsOnly, true, begin, end, projectile.getRecalculateCache(), new Hashtable());

            actualCosts = trackedCost.getInternalActual().doubleValue();

         } catch (DatastoreException ex) {
            application.handleException(ex);
         }

         // Get billed costs
         billedCosts = getBilledCosts(project);


         line.setValue ("Project", new Value(project.getDisplayName(false)));
         line.setValue("EstimatedTime[h]", new Value(estimatedTime));
         line.setValue ("ActualTime[h]", new Value(actualTime));

         line.setValue ("AssessableTime", new Value(assessableTime));
         line.setValue ("BilledTime", new Value(billedTime));
        // ModifiedTime is written only when the report line has that field; the sum comes from
        // the project's jobs.
        if (line.hasValue("ModifiedTime")) {
            line.setValue("ModifiedTime", new Value(modifiedTime));
        }

         // Positive means more time was billed than assessable; for example 8 billed and 10
         // assessable give -2.
         delta = billedTime - assessableTime;

         line.setValue ("DeltaTime", new Value(delta));

         line.setValue ("ActualCost", new Value(actualCosts));
         line.setValue ("BilledCost", new Value(billedCosts));


         result.addDocument(line);

         // A fresh document per project keeps each added line separate rather than reusing and
         // overwriting one instance.
         line = application.create(chartDocumentType);
      }

      return result;
   }


   /**
    * Get the time that has been billed for the given job.
    *
    * If the start resp. end date is not null, only those times are taken into
    * account, that have been billed and where the range from InvoiceHeader.DateBegin
    * to InvoiceHeader.DateEnd overlaps start and end, if InvoiceHeader.DateBegin and
    * InvoiceHeader.DateEnd are not null. If one of those dates is null, take
    * InvoiceHeader.InvoiceDate as effective date.
    */


   public double getBilledTimeJob (Document job, DateTime begin, DateTime end) {

      // Sums the Hours of billed invoice lines whose Source links to the job and whose invoice
      // falls in the period.
      double billedTime = 0.0;

      // get all invoice lines that have been billed

      Query query = new Query();

      // Access control is off, so lines are counted whatever the current user may see.
      query.setAccessControl(false);

      query.setDocumentType("InvoiceLine");
      query.addQueryExpression(
         new QueryExpression("Source", (byte)0, new Value(new DocumentLink(job))));
      // Joins each line to its header so that only headers with status Billed match.
      query.add(Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
      query.add(Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value("Billed")));


      CollectionDocument jobLines =  application.performQuery(query);

      for (int lineIndex=0; lineIndex<jobLines.getDocumentCount(); lineIndex++) {
         Document line = jobLines.getDocument(lineIndex);

         Document invoice = null;

         double hours = 0.0;

         // A line with null Hours contributes 0 but is otherwise treated normally.
         if (!line.getValue("Hours").isNull()) {
            hours = line.doubleValue("Hours");
         }

         try {
            if (!line.getValue("Invoice").isNull()) {
               DocumentLink invoiceLink = line.documentLinkValue("Invoice");
               invoiceLink.setAccessControl(false);
               invoice = application.getDocument(invoiceLink);
            }
         } catch (AccessException ex) {
         } catch (DatastoreException ex) {
            application.handleException(ex);
         }

         if (invoice!=null) {

            // if both start and end are null, it doesn't matter, if an invoice
            // is in the query range or not
            if ((begin==null) && (end==null)) {
               // With both bounds open, every billed line counts.
               billedTime += hours;

            // If the invoice has no complete date range, the invoice date
            // decides whether the invoice is taken into account or not.
            } else if (invoice.getValue("DateBegin").isNull() || invoice.getValue("DateEnd").isNull()) {

               DateTime invoiceDate = null;

               // With at least one bound set and no InvoiceDate, the line is not counted.
               if (!invoice.getValue("InvoiceDate").isNull()) {
                  invoiceDate = invoice.dateValue("InvoiceDate");

                  if (begin!=null && end!=null) {
                     // Both bounds are inclusive: an invoice dated exactly on begin or end counts.
                     if (begin.compareTo(invoiceDate)<=0 && invoiceDate.compareTo(end)<=0) {
                        billedTime += hours;
                     }
                  } else if (begin!=null) {
                     if (begin.compareTo(invoiceDate)<=0) {
                        billedTime += hours;
                     }
                  } else if (end!=null) {
                     if (invoiceDate.compareTo(end)<=0) {
                        billedTime += hours;
                     }
                  }
               }

            // Otherwise the invoice head begin and end dates are used as range
            // indicators to check inclusion in the search range.

            } else {

               DateTime invoiceBegin = invoice.dateValue("DateBegin");
               DateTime invoiceEnd = invoice.dateValue("DateEnd");

               // if both start and end are set, the invoice range must overlap the search range

               if (begin!=null && end!=null) {
                  // The first test catches invoices that span begin, the second those that span
                  // end, and the third those inside the period. For a period of days 10 to 20, an
                  // invoice from day 5 to 12 passes the first test and one from day 12 to 15
                  // passes the third.
                  if (invoiceEnd.compareTo(begin)>=0 && invoiceBegin.compareTo(begin)<=0) {
                     billedTime += hours;
                  } else if (invoiceEnd.compareTo(end)>=0 && invoiceBegin.compareTo(end)<=0) {
                     billedTime += hours;
                  } else if (invoiceEnd.compareTo(end)<=0 && invoiceBegin.compareTo(begin)>=0) {
                     billedTime += hours;
                  }

               // only begin is set
               } else if (begin!=null) {
                  // With only begin set, any invoice ending on or after begin overlaps.
                  if (invoiceEnd.compareTo(begin)>=0) {
                     billedTime += hours;
                  }

               // only end is set
               } else if (end!=null) {
                  // With only end set, any invoice starting on or before end overlaps.
                  if (invoiceBegin.compareTo(end)<=0) {
                     billedTime += hours;
                  }
               }
            }
         }
      }

      return billedTime;
   }



   /**
    * Sums InvoiceTotal of billed invoices for the project, ignoring the period bounds begin and
    * end.
    */
   protected double getBilledCosts (Document project) {
      double billedCosts = 0.0;

      CollectionDocument billedInvoices = new CollectionDocumentImpl(application);

      // With topProjectsOnly off, only invoices whose Project links to exactly this project count.
      if (!topProjectsOnly) {
         // Direct Invoicing only for this project

         Query query = new Query();

         // As for invoice lines, access control is off so all matching invoices are summed.
         query.setAccessControl(false);

         query.setDocumentType("InvoiceHeader");

         query.add(Query.exp("Project", "=", new Value(new DocumentLink(project))));
         query.add(Query.exp("InvoiceStatus", "=", new Value("Billed")));

         billedInvoices = application.performQuery(query);




      } else {

         // Indirect Invoicing from subtree

         Project projectUtil = projectile.createProject(project);

         Vector queryExpressions = new Vector();
         QueryExpression queryExpression1 =
            new QueryExpression("InvoiceStatus", (byte)0, new Value("Billed"));

         queryExpressions.addElement(queryExpression1);

         Vector queryProjectExpressions = new Vector();

         // With topProjectsOnly on, the project helper collects billed InvoiceHeader documents
         // across the subtree, with no extra project filter.
         billedInvoices = projectUtil.getActualOfType(true, true, "InvoiceHeader", queryProjectExpressions, queryExpressions);


      }

      for (int invoiceIndex=0; invoiceIndex<billedInvoices.getDocumentCount(); invoiceIndex++) {
         Document invoice = billedInvoices.getDocument(invoiceIndex);

         // Invoices with a null total add nothing to the sum.
         if (!invoice.getValue("InvoiceTotal").isNull()) {
            billedCosts += invoice.doubleValue("InvoiceTotal");
         }
      }
      return billedCosts;
   }

   //----------------------------------------------------------------------------


   public void registerChart () {
      // Registers this class under the assessment chart category so it can be looked up by that
      // name.
      ChartRegistry.
         registerChart("AssessmentChart", "PerformProjectBilledTime", getClass());
   }

   //----------------------------------------------------------------------------


   public byte getType() {
      return 2;
   }

   //----------------------------------------------------------------------------

   public Document[] createReportSamples () {
      Document[] samples = new Document[1];

      // A single empty document of the report type serves as the sample; it exists only once the
      // constructor has registered the template.
      samples[0] = application.create(chartDocumentType);

      return samples;
   }





}
