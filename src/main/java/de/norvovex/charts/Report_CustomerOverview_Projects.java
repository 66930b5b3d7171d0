/*
 * Builds a customer overview report of top-level projects for a selected date range and writes it
 * out as files through a compound report. evaluate gets source data through a chart input filter,
 * or queries root projects when none are supplied, then reduces them to top projects, sorts them,
 * and hands them to fillReportDocuments. That method turns each project into one line per included
 * offer in the range, or into a single line when there is none, and totals budgets and planned,
 * current and billed times over the project's jobs. When showEffortTable is set, an effort-jobs
 * report and a three-row sum table follow the main table. The fields begin, end and sumTable1 are
 * set by evaluate and read while the lines are filled, so evaluate must run before
 * fillReportDocuments and createSumReport. Document templates are added to the current datastore
 * only when they are not present yet.
 */
package de.norvovex.charts;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.base.DocumentBasedChartParameters;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.CompoundReport;
import com.infodesire.v20.report.FormatingReport;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportDefinition;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.orderCharts.OrderChartsUtils;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 *  The customer time chart.
 */
public class Report_CustomerOverview_Projects extends AbstractReportBasedChart{

   /** the document type for the chart without efforts */
   private static final String chartDocumentType =
      "CustomerOverview_Projects";

   /** the document type for the chart with efforts */
   private static final String chartDocumentTypeWithEfforts =
       "CustomerOverview_ProjectsWithEfforts";   
   
   /** the document type for the sum table */
   private static final String chartSumDocumentType = "CustomerOverview_Projects_Sum";

   
   /**
    * The application 
    */
   private Application application;      


   /**
    * Start of the selected range, from the "Start" parameter; when null, offer and invoice dates
    * get no lower bound.
    */
   private DateTime begin;
   
   /**
    * End of the selected range, from the "End" parameter; when null, offer and invoice dates get
    * no upper bound.
    */
   private DateTime end; 

   /**
    * Running total of project budgets, added once per project while the lines are filled; it
    * becomes the "Sum Orders" row of the sum table.
    */
   private double sumTable1;

   /**
    * Effort total taken from the effort-jobs report; it is only assigned when showEffortTable is
    * set.
    */
   private double sumTable2;
   
   /** whether or not to show the effort table */
   protected boolean showEffortTable;


   /**
    * @see ReportChart#ReportChart()
    */
   public Report_CustomerOverview_Projects() {
   }


   /**
    * @see ReportChart#ReportChart(Application,String)
    */
   public Report_CustomerOverview_Projects(Application application){
      // Delegates with the effort table off, so the template name is CustomerOverview_Projects.
      this(application, false);
   }
   
   
   /**
    * @see ReportChart#ReportChart(Application,String)
    * @param application
    * @param showEffortTable
    */
   public Report_CustomerOverview_Projects(Application application, boolean showEffortTable){
       super(application, "ProjectBilledTimeChart");
       this.application = application;
       // The flag must be set before createTemplate, because getTemplateName reads it to decide
       // which template type to create.
       this.showEffortTable = showEffortTable;
       createTemplate();
   }   
   
      

   /* (non-Javadoc)
    * @see ReportChart#evaluate(Document, ChartResult)
    */
   public boolean evaluate(Document parameters, ChartResult result) {
      // Used below to reduce the project collection to top projects.
      Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
      ChartInputDataFilter filter =
            new ChartInputDataFilter(
                  application,
                  new OrderChartFilter(application),
                  Fullname.fullname("./config/charts/ProjectChart.xml"));      
      
      // The returned table is keyed by document type; the "Project" and "Unit" entries are read
      // below.
      Hashtable data = filter.getSourceData(parameters);

      // These fields must be set before fillReportDocuments runs, because it and
      // getBilledResourceTime read the range from them.
      begin = parameters.dateValue("Start");
      end = parameters.dateValue("End");
      // The reset keeps budgets from a previous evaluate on the same instance out of this run's
      // sum.
      sumTable1 = 0;
      
      // Alle Project Dokumente
      CollectionDocument projects = (CollectionDocument)data.get("Project");
      // Fallback when the filter supplies no projects: all projects whose ParentProject is empty.
      if (projects == null) {
        Query q = new Query();        
        q.setDocumentType("Project");
        q.add(Query.exp("ParentProject","=",new Value("")));
        projects = application.performQuery(q);
      }
      
      // Alle gültige Units für diese Projekte
      CollectionDocument units = (CollectionDocument)data.get("Unit");
      // Empty list by default, so the unit-time calculation still gets a list when the filter
      // supplies no units.
      ValueList unitsList = new ValueListImpl(application);
      if (units!=null) {
    	  unitsList = units.getCollection();
      }
      
      // kalkuliert die Top-Projekte
      projects = projectile.getTopProjects(projects);
      // Top-Projekte sortieren
      projects.getCollection().sort(application);
      
      // Liste mit Zeilen zusammenstellen
      CollectionDocument reportData = fillReportDocuments(projects, unitsList);
      
      ReportDefinition reportDefinition = getReportDefinition(getTemplateName(), parameters);	
                // Only with at least one line is the template taken from the first line (built by
                // createChartTemplate if missing) and the lines sorted; with zero lines the
                // definition keeps the template it was given.
                if (reportData.getDocumentCount() > 0){      
                	 Document line = reportData.getDocument(0);
                	 DocumentTemplate template = line.getTemplate();
                	 if (template == null) {
                		 template = createChartTemplate(line);
                	 }
                	 reportDefinition.setTemplate(template);
                    sort(parameters, reportData);
                    
    
      }
      reportDefinition.setShowAutoringInformation(false);
      
      
	  // The "Display" parameter selects the format; CHART is mapped back to DEFAULT, and an
	  // unknown name throws ClassNotFoundException, which is logged and also ends in DEFAULT.
	  OutputFormat format = OutputFormat.DEFAULT;	  
      try {	    	  
    	  if(! parameters.getValue("Display").isNull()) {
    		  format = OutputFormat.forName(parameters.stringValue("Display"));
    		  if (format == OutputFormat.CHART){
    			  format = OutputFormat.DEFAULT;
    		  }
    	  }
      } catch (ClassNotFoundException ex){
    	  application.log(ex);
    	  format = OutputFormat.DEFAULT;

      }


      // Dateiname bestimmen
      String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
      // The first directory is the output target; createSumReport passes the second one as its URL
      // base.
      String outputDirectory = fileNames[0];

      String urlBase = null;
      if (application instanceof ServletApplication) {
        urlBase = ((ServletApplication)application).getServletURL();
      } else {
        // String concatenation turns whatever object the system property holds into a String.
        urlBase = "" + application.getSystemProperty("ApplicationURL");
      }
     
      
      
      try {
    	  // The compound report collects the main table and, with efforts, the effort table and
    	  // the sum table, in that order.
    	  CompoundReport compoundReport = new CompoundReport(application.getCaption("Document", getName()));
          FormatingReport report1 = (FormatingReport)Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
          compoundReport.add(report1, false);
          
          /*
           * add the effort report
           */
          if (showEffortTable){
              // The effort chart gets this chart's samples and report selection; createReport must
              // run before getReport and getEffortTableSum.
              Report_EffortJobs chart = new Report_EffortJobs(application);
              chart.setSamples(this.getSamples());
        	  chart.setReportSelection(getReportSelection(new DocumentBasedChartParameters(parameters)));
        	  chart.createReport(parameters);
              FormatingReport report2 = (FormatingReport)chart.getReport();
              
              compoundReport.add(report2, false);
              
              sumTable2 = chart.getEffortTableSum();
              
              // Sums passed in are budget total and effort total, e.g. budgets 10000 and 5000 with
              // efforts of 4000 give rows 15000, 4000 and 11000.
              FormatingReport report3 = createSumReport(sumTable1, sumTable2, format);
              compoundReport.add(report3, false);
          }
          
          /*
           * fill the report footer with the parameter information
           */
          try {
              // The new footer is the parameter information followed by any existing footer
              // content, which is flushed into the same stream before it replaces the footer.
              TokenStream parameterInfo = new TokenStream();          
              ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

              Block reportFooter = compoundReport.getReportFooter();
              if (reportFooter!=null){
                  reportFooter.evaluate(null).flush(parameterInfo);                  
              }
              
              compoundReport.setReportFooter(parameterInfo);          
          } catch (BaseException ex){
              application.log(ex);           
          }
                    
    	  // Files are written into outputDirectory and their list is handed to the result.
    	  result.addFiles(compoundReport.generate(outputDirectory));
          
      } catch (ParseException ex) {
    	  application.log(ex);
    	  result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));    	 
      } catch (IOException ex) {
    	  application.log(ex);
    	  result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));    	 
      } catch (ApplicationException ex) {
       	  application.log(ex);
    	  result.setValid(false);
         result.setErrorMessage(new LocalizedString(null, ex.getMessage()));    	  
      }
       // Always returns true; success or failure is carried by the result's valid flag.
       return true;

   }
   
   
   
   /**
    * Creates the document template of this chart
    *
    */
   public void createTemplate(){
      // Created only when absent, so repeated construction adds no second template; a
      // DuplicateValueException is logged.
      if (application.getTemplate(getTemplateName())==null){
         try {
	  		 DocumentHelper dh = new DocumentHelper();
	  		 dh.put("DocumentType="+getTemplateName());
			 dh.put("FieldName=Name Type=STRING IsKey=1 FieldValue=Default");//Name
			 dh.put("FieldName=Offer IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=OfferHeader Size=50 Descriptive=0");//Offer
			 dh.put("FieldName=OfferDate IsKey=0 Null=0 Type=DATE Size=0 Descriptive=0");//OfferDate
			 dh.put("FieldName=Project Size=50 Type=DOCUMENT_LINK Null=0 AllowedDocumentType=Project Query=ExternalProjects Descriptive=0 IsKey=0");//Project
			 dh.put("FieldName=Description Size=50 Type=STRING Null=0 Descriptive=1 IsKey=0 Enabled=1 AutoNumber=OfferHeader_Description");//Description
			 dh.put("FieldName=OfferAmountNetto IsKey=0 SubType=MONEY Type=FLOAT Size=0 Descriptive=0");//OfferAmountNetto
			 dh.put("FieldName=OfferAmountBrutto IsKey=0 SubType=MONEY Type=FLOAT Size=0 Descriptive=0");//OfferAmountBrutto
			 dh.put("FieldName=OrderNumber IsKey=0 Type=STRING Size=50 Descriptive=0");//OrderNumber
			 dh.put("FieldName=ProjectBudget SubType=MONEY Size=0 Type=FLOAT CopyToDuplicate=0 Descriptive=0 IsKey=0");//ProjectBudget
			 dh.put("FieldName=TotalTimePlanned SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");//TotalTimePlanned
			 dh.put("FieldName=TotalResTimePlanned SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");//TotalResTimePlanned
			 dh.put("FieldName=CurrentTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");//CurrentTime
			 dh.put("FieldName=CurrentResTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");//CurrentResTime
			 dh.put("FieldName=BilledTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");//BilledTime
			 dh.put("FieldName=BilledResTime SubType=DURATION Size=0 Type=FLOAT Min=0 Null=0 Descriptive=0 IsKey=0 Tab=Stammblatt");//BilledResTime
			 dh.put("FieldName=Note IsKey=0 Type=STRING Size=255 Descriptive=0");//Note
			 Document template = dh.getDocument(application);			             
            
             // The template is wrapped by createChartTemplate before it is added to the current
             // datastore's template container.
             application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
         } catch (DuplicateValueException ex){
        	 application.log(ex);
         }
      }	  
   }   
   
   

   /**
    * Creates the document template <code>CustomerOverview_Projects_Sum</code>
    *
    */
   public void createSumTemplate(){
      // Same pattern as createTemplate, but a DuplicateValueException is ignored without logging.
      if (application.getTemplate(chartSumDocumentType)==null){
         try {         
			DocumentHelper dh = new DocumentHelper();
			dh.put("DocumentType="+chartSumDocumentType);
			// Key is the key field, yet createSumReport sets only Name and Sum on its rows.
			dh.put("FieldName=Key Type=STRING IsKey=1 Size=50 ");
			dh.put("FieldName=Name Type=STRING IsKey=0 Size=50 ");
			dh.put("FieldName=Sum SubType=MONEY Size=0 Type=FLOAT Descriptive=0 IsKey=0 ");
			Document template = dh.getDocument(application);				             
            
            application.getCurrentDatastore().getTemplateContainer().add(createChartTemplate(template));
         } catch (DuplicateValueException ex){}
      }	  
   }      


   /**
    * Fills the data for the table. Each line is an offer of a project,
    * or the project itself if it has no offers in the selected time range
    * @param projects project Collection Dokument
    * @param units valid units Value List
    * @return the collection of the report lines
    */
   protected CollectionDocument fillReportDocuments (CollectionDocument projects,ValueList units){
	   CollectionDocument result = new CollectionDocumentImpl(application);
      
      // Accumulators are declared once but reset before each project's job loop, so totals never
      // leak between projects.
      double totalResourceTime = 0;
      double currentTime = 0;
      double currentResourceTime = 0;
      double billedTime = 0;
      double billedResourceTime = 0;
      
      // One cache is shared by every call to getActualTimeForUnit in this run, across all projects
      // and jobs.
      Map<String, CollectionDocument> contractsCache = new HashMap<String, CollectionDocument>();
      
      for (int projectIndex=0; projectIndex<projects.getDocumentCount();projectIndex++){
    	  Document project = projects.getDocument(projectIndex);
      	  Project projectUtil = new Project(project);

      	  // The jobs are fetched once per project and reused for the no-offer line or for the
      	  // first offer line.
      	  CollectionDocument jobs = projectUtil.getJobs(true, true);

      	  
          /*
           * Check if there are any offers in the selected time range
           * If so create one line for each offer
           * If not, create just one line for the project
           */
      	  Query offQuery = new Query();
    	  // Matching offers have status "Offer Included", an OfferDate inside the range (both
    	  // bounds inclusive, each bound only if set) and a link to this project.
    	  offQuery.setDocumentType("OfferHeader");
    	  offQuery.add( Query.exp("OfferStatus","=", new Value("Offer Included")));
          if (begin != null) offQuery.add( Query.exp("OfferDate",">=", new Value(begin)));
          if (end != null) offQuery.add( Query.exp("OfferDate","<=", new Value(end)));
          offQuery.add( Query.exp("Project","=", new Value(new DocumentLink(project))));
          CollectionDocument offers = application.performQuery(offQuery);
          // Without any matching offer, the project gets a single line carrying its budget and
          // time totals.
          if (offers.getDocumentCount() < 1)
          {
          Document line = application.create(getTemplateName());
	      DocumentLink projectLink = new DocumentLink(project);
	 	  projectLink.setAccessControl(false);
	 	  projectLink.setCaption(project.getDisplayName(false));
	      line.setValue("Project", projectLink);
	      line.setValue("Description", project.getValue("Description"));
	      line.setValue("OrderNumber", project.getValue("OrderNumber"));
   		  line.setValue("ProjectBudget", project.getValue("Budget"));
   		  // A null budget is left out of the sum instead of being counted as zero.
   		  if (! project.getValue("Budget").isNull()) sumTable1 += project.doubleValue("Budget");
   		  line.setValue("TotalTimePlanned", project.getValue("ProjectTimePlanning"));
   		  totalResourceTime = 0;
   		  currentResourceTime = 0;
          currentTime = 0;
          billedTime = 0;
          billedResourceTime = 0;
          // Per-project set of resource keys, so a resource used by several jobs is billed once;
          // e.g. two jobs with resource R and 6 invoiced hours give 6, not 12.
          Set<String> resourcesProcessed = new HashSet<String>();
	      for (int jobIndex=0; jobIndex< jobs.getDocumentCount();jobIndex++){
	      	  Document job = jobs.getDocument(jobIndex);
	      	  // Element 0 of the returned pair adds to current time for every job; element 1 adds
	      	  // only for resource jobs below.
	      	  double[] temp = OrderChartsUtils.getActualTimeForUnit(job, units, begin, end, contractsCache);
	      	  currentTime+=temp[0];
	      	  // Billed time comes from the job's own BilledTime field, with no date filter applied
	      	  // here.
	      	  billedTime+=job.doubleValue("BilledTime");
	      	  // Planned, current and billed resource times only count jobs whose ResourceItem is
	      	  // present and not null.
	      	  if ( (job.hasValue("ResourceItem")) && (! job.getValue("ResourceItem").isNull())){
	      		  totalResourceTime +=job.doubleValue("EstimatedTime");
	      		  currentResourceTime +=temp[1];
	      		  billedResourceTime += getBilledResourceTime(job, begin, end, resourcesProcessed);
	      	  }
	      }
	      line.setValue("TotalResTimePlanned", totalResourceTime);
	      line.setValue("CurrentResTime", currentResourceTime);
	      line.setValue("CurrentTime", currentTime);
	      line.setValue("BilledResTime", billedResourceTime);
	      line.setValue("BilledTime", billedTime);
          result.addDocument(line);
          }
          else {
        	  // With offers, each offer becomes its own line carrying the offer link, date,
        	  // amounts and note.
        	  for (int offerIndex = 0; offerIndex < offers.getDocumentCount(); offerIndex++) {
        		  Document offer = offers.getDocument(offerIndex);
            	  Document line = application.create(getTemplateName());
        	      DocumentLink offerLink = new DocumentLink(offer);
        	      offerLink.setCaption(offer.getDisplayName(false));
        	      line.setValue("Offer", offerLink);
        	      line.setValue("OfferDate", offer.getValue("OfferDate"));
        	      if (!offer.getValue("Project").isNull())
        	      {
        	    	  // The project link comes from the offer, but its caption is the current
        	    	  // project's display name.
        	    	  DocumentLink projectLink = offer.documentLinkValue("Project");
        	      	  projectLink.setAccessControl(false);
        	      	  projectLink.setCaption(project.getDisplayName(false));
        		      line.setValue("Project", projectLink);
        		      line.setValue("Description", project.getValue("Description"));
        		      line.setValue("OfferAmountNetto", offer.getValue("Amount"));
         	  		  line.setValue("OfferAmountBrutto", offer.getValue("OfferTotal"));
        		      line.setValue("OrderNumber", project.getValue("OrderNumber"));
        		      line.setValue("Note", offer.getValue("Note"));
        		      // Only the first offer line carries the budget and times, so a project with
        		      // three offers adds its budget to sumTable1 once and its totals appear on
        		      // one of its three lines.
        		      if (offerIndex < 1)
        		      {
        		    	  line.setValue("ProjectBudget", project.getValue("Budget"));
        		    	  if (! project.getValue("Budget").isNull()) sumTable1 += project.doubleValue("Budget");
        			 		  line.setValue("TotalTimePlanned", project.getValue("ProjectTimePlanning"));
        			 		  totalResourceTime = 0;
        			 		  currentResourceTime = 0;
        			         currentTime = 0;
        			         billedTime = 0;
        			         billedResourceTime = 0;
        			         Set<String> resourcesProcessed = new HashSet<String>();
        				      for (int jobIndex=0; jobIndex< jobs.getDocumentCount();jobIndex++){
        				      	  Document job = jobs.getDocument(jobIndex);
        				      	  double[] temp = OrderChartsUtils.getActualTimeForUnit(job, units, begin, end, contractsCache);
        				      	  currentTime+=temp[0];
        				      	  billedTime+=job.doubleValue("BilledTime");
        				      	  if ( (job.hasValue("ResourceItem")) && (! job.getValue("ResourceItem").isNull())){
        				      		  totalResourceTime +=job.doubleValue("EstimatedTime");
        				      		  currentResourceTime +=temp[1];
        				      		  billedResourceTime += getBilledResourceTime(job, begin, end, resourcesProcessed);
        				      	  }
        				      }
        				      line.setValue("TotalResTimePlanned", totalResourceTime);
        				      line.setValue("CurrentResTime", currentResourceTime);
        				      line.setValue("CurrentTime", currentTime);
        				      line.setValue("BilledResTime", billedResourceTime);
        				      line.setValue("BilledTime", billedTime);
        		      }
        	      }
                  // The line is added even when the offer has no project and holds only Offer and
                  // OfferDate.
                  result.addDocument(line);
        	  }
          }
      }
      return result;
   }   

   
   

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerChart(){
    // Registers this class under the "OrderChart" group with its report name.
    ChartRegistry.registerChart("OrderChart","PerformReport_CustomerOverview_Projects",this.getClass());
  }


  /**
   * {@inheritDoc}
   */
  public byte getType() {
    return 2;
  }   

  
  /**
   * @see de.norvovex.charts.AbstractReportBasedChart#getTemplateName()
   */
  public String getTemplateName() {
      // The effort variant uses a separate template type, so both variants can exist side by side.
      return showEffortTable ? chartDocumentTypeWithEfforts : chartDocumentType;
  }

  
  /**
   * creates a table with the total sum of offers and efforts
   * 
   * @param effortSum
   *            the total number of expenses
   * @param offerSum
   *            the total number of offers
   * @param format
   *            the desired output format
   * @return the created report
   * @throws ParseException
   *             if any error occurs
   */
  protected FormatingReport createSumReport(double offerSum, double effortSum, OutputFormat format) throws ParseException{
	  
      // Ensures the sum template exists before the three rows are created from it.
      createSumTemplate();

      // Summen-Zeile
  	  Document line = application.create(chartSumDocumentType);
  	  line.setValue("Name", new Value(application.getCaption("Chart", "Sum Orders")));
  	  line.setValue("Sum", new Value(offerSum));
	  ReportDefinition reportDefinition = getReportDefinition(chartSumDocumentType, chartParameters);
	  
	  // Aufwands-Zeile
	  
  	  Document line2 = application.create(chartSumDocumentType);
  	  line2.setValue("Name", new Value(application.getCaption("Chart", "Effort Jobs")));
  	  line2.setValue("Sum", new Value(effortSum));
  	  
  	  Document line3 = application.create(chartSumDocumentType);
  	  line3.setValue("Name", new Value(application.getCaption("Chart", "Total")));
  	  // Total row is offer sum minus effort sum, e.g. 15000 - 4000 = 11000.
  	  line3.setValue("Sum", new Value(offerSum-effortSum));
	  
	  CollectionDocument temp = new CollectionDocumentImpl(application);
	  temp.addDocument(line);
	  temp.addDocument(line2);
	  temp.addDocument(line3);
	  
	  reportDefinition.setShowAutoringInformation(false);
	  // Automatic totals are off because the three rows already include an explicit total.
	  reportDefinition.setShowTotals(ShowSums.NONE);
	  	  
      String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
      
      // The second downloadable directory is passed where evaluate passes its URL base.
      return (FormatingReport)Report.createReport(reportDefinition, temp, format, fileNames[1], parameters());
  }


/** 
   * {@inheritDoc}
   */
  @Override
  public DocumentTemplate[] createReportSamples() {
    // With the effort table there are three samples (main table, effort table, sum table) in the
    // order they appear in the compound report; otherwise only the main one.
    DocumentTemplate[] samples = new DocumentTemplate[showEffortTable ? 3 : 1];
    samples[0] = application.getTemplate(getTemplateName());

    /*
     * create the sum sample
     */
    if (showEffortTable){
        // The sum template is created first, so the lookup in samples[2] finds it.
        createSumTemplate();
        samples[1] = new Report_EffortJobs(application).createReportSamples()[0];
        samples[2] = application.getTemplate(chartSumDocumentType);
    }
    
    return samples;
  }


/**
 * @param job
 * @param begin
 * @param end
 * @param resourcesProcessed keys of the resources already counted
 * @return billed time or 0
 */
private double getBilledResourceTime(Document job, DateTime begin, DateTime end, Set<String> resourcesProcessed) {
	double billedResourceTime = 0;
	// A null job or a resource already counted yields 0, so each resource contributes its invoice
	// hours once per project.
	if (job == null) return billedResourceTime;
	DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
    // The first key part of the resource link identifies the resource in the processed set.
    String resKey = resourceLink.getKey(0);
	if (resourcesProcessed.contains(resKey))return 0;
	else  resourcesProcessed.add(resKey);
	Query query = new Query();
	query.setAccessControl(false);
	query.setDocumentType("InvoiceLine");
	// Matching invoice lines have this resource as Source and a billed invoice header of the job's
	// project, with the invoice date inside the range when bounds are set.
	query.add( Query.exp("Source", "=", new Value(job.getValue("ResourceItem"))));
	query.add( Query.exp("InvoiceLine.Invoice", "->", "InvoiceHeader"));
	query.add( Query.exp("InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
	query.add( Query.exp("InvoiceHeader.Project", "=", job.getValue("Project")));
	if (begin != null) query.add( Query.exp("InvoiceHeader.InvoiceDate", ">=", new Value(begin)));
	if (end != null) query.add( Query.exp("InvoiceHeader.InvoiceDate", "<=", new Value(end)));
	CollectionDocument result = application.performQuery(query);
	for (int i = 0; i < result.getDocumentCount(); i++)
	{
		Document invLine = result.getDocument(i);
		// Hours of all matching invoice lines are summed; with no match the result stays 0.
		billedResourceTime += invLine.doubleValue("Hours");
	}
	return billedResourceTime;
}


/**
 * {@inheritDoc}
 * 
 * all required fields are preset by this chart
 */
@Override
public boolean isDesigneableReport() {
    return true;
}   

}
