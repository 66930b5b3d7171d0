/*
 * Builds an employee utilization report that compares each employee's estimated working time with
 * booked time on P, I, A and V projects and with holiday and sickness absences, then groups the
 * lines by unit with sum and percentage rows. evaluate gathers projects, units, employees, jobs,
 * time trackings and absence times from the parameters, sorts A and V projects into per-category
 * columns and builds the report template before any line is filled. The three Hashtable fields are
 * filled by the two static mapping methods and then read by fillReportDocuments, so the mappings
 * must exist before lines are built. The category-to-column maps from createTemplate decide both
 * the column captions and the field positions where fillReportDocuments writes A and V times.
 * groupAccordingToUnit then adds row totals, unit sums and percentages before the report is
 * generated into the charts directory.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentHelper;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.format.Block;
import com.infodesire.v20.format.token.TokenStream;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.parser.report.ParseException;
import com.infodesire.v20.report.OutputFormat;
import com.infodesire.v20.report.Report;
import com.infodesire.v20.report.ReportColumn;
import com.infodesire.v20.report.base.ShowSums;
import com.infodesire.v20.report.definition.BasicReportDefinition;
import com.infodesire.v20.report.definition.StandardReport;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.CostCenterChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * UtilizationTimesChart-Bean
 */
public class UtilizationTimesChart extends AbstractReportBasedChart {

  /**
   * Type name of the per-employee line documents; groupAccordingToUnit also gives this type to its
   * sum and percentage lines so they are reported together with the employee lines.
   */
  private static final String chartDocumentType = "UtilizationTimesChart";
  /**
   * Type name of the sum-line template, which differs from the line template in holding Employee
   * as a string so sum lines can carry a text label.
   */
  private static final String chartDocumentTypeSum = "UtilizationTimesChartSum";
  /**
   * Field index of the first A category column in a line document: Unit, Employee, EstimatedTime,
   * PProjectsTime and IProjectsTime occupy indices 0 to 4 in the template built by createTemplate.
   */
  protected final int offset = 5;

  /**
   * Period bounds read in evaluate and passed to fillReportDocuments, which clips them per
   * employee to hire and leaving dates.
   */
  private DateTime chartBegin;
  private DateTime chartEnd;

  /**
   * Keyed by the string value of a time tracking's Job field and holding the job document; the
   * first job stored for a key is kept.
   */
  protected Hashtable jobForTimeTracking = new Hashtable();  
  /**
   * Keyed by a job's Job string and holding the project used to classify bookings: the job's own
   * project when it is A or V, otherwise its top project.
   */
  protected Hashtable projectForJob = new Hashtable();
  /**
   * Keyed by employee DocumentLink and holding a collection of that employee's time trackings,
   * where the employee is taken from the job rather than from the time tracking.
   */
  protected Hashtable timeTrackingsForEmployee = new Hashtable();
  
  /**
   * Category key for projects whose Category field is null; evaluate replaces it in column
   * captions with the localized "No project category set" text.
   */
  protected static final String NO_CATEGORY = "no category";
  

  /**
   * Constructor
   */
  public UtilizationTimesChart() {
    super();
  }

  /**
   * Constructor
   * 
   * @param application Application
   */
  public UtilizationTimesChart(Application application) {
    super(application, "UtilizationTimesChart");
  }

  /**
   * Method to execute the chart process
   * 
   * @param parameters Document with parameter data
   * @param result ChartResult object(contains files)
   * 
   * @return always true; errors are reported in the result
   */
  public boolean evaluate(com.infodesire.v20.document.Document parameters, ChartResult result) {

    Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

	// Start and End are optional; End gets the same midnight setting that getEmployees applies, so
	// both use the same period boundary.
	if ( ! parameters.getValue("Start").isNull() ) {
		chartBegin = parameters.dateValue("Start"); 	
	}

	if ( ! parameters.getValue("End").isNull() ) {
		chartEnd = parameters.dateValue("End");
		chartEnd.setMidnight(true);		
	}
    
    // getProjects returns null when neither projects nor customers were chosen; otherwise the
    // selection is reduced to top projects and their sub-projects are added, so bookings anywhere
    // in a chosen tree are covered.
    CollectionDocument projects = getProjects(application, parameters);
    if (projects != null){
    	projects = projectile.getTopProjects(projects);
    	projects = projectile.addSubProjects(projects);
    }

    // getting units
    CollectionDocument units = CostCenterChart.getUnits(application, parameters);
    // getting employees for the units
    CollectionDocument employees = getEmployees(application, parameters, units, projects);

    // getting jobs for the projects
    CollectionDocument jobs = CostCenterChart.getJobs(application, parameters, projects, employees);

    // Without a project or customer selection the project list is rebuilt from the projects the
    // selected jobs point to; projects the user may not access are left out without logging.
    if (projects == null && jobs != null){
      projects = new CollectionDocumentImpl(application);
      for (int jobID = 0; jobID < jobs.getDocumentCount(); jobID++){
        
        Document job = jobs.getDocument(jobID);
        if (! job.getValue("Project").isNull()){
          try{
            Document project = application.getDocument(job.documentLinkValue("Project"));
            projects.addDocument(project, (byte) 1);
          }
          catch (AccessException ex){
          }
          catch (DataNotFoundException ex){
            application.log(ex);
          }
        }
      }
    }

    // Absence entries loaded here that have no Employee link are later counted for every employee.
    CollectionDocument timeTrackings = CostCenterChart.getTimeTrackings(application, parameters, jobs);

    CollectionDocument allAbsenceTimes = getAbsenceTimes(application, parameters, employees);

    // Collections of A and V projects whose Category values become the per-category report
    // columns.
    CollectionDocument aProjects = new CollectionDocumentImpl(application);
    CollectionDocument vProjects = new CollectionDocumentImpl(application);

    // Top-level A and V projects without planned time are added so that their categories also get
    // columns.
    projects.add( getEmptyProjects(application), false, (byte) 1 );	

    if(projects != null) {
      // filling the arrays
      for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++){

        Document project = projects.getDocument(projectIndex);
        // A project whose own Category5 is A or V is taken directly; any other project is replaced
        // by its top project, which is kept only when that top project's Category5 is A or V, so
        // trees of other kinds never produce columns.
        if ((! project.getValue("Category5").isNull()) && (project.stringValue("Category5").equals("A")||project.stringValue("Category5").equals("V"))){

          if (project.stringValue("Category5").equals("A"))
            aProjects.addDocument(project, (byte) 1);
          else
            vProjects.addDocument(project, (byte) 1);
        }
        else{
          Project projectUtil = new Project(project);
          Document topProject = projectUtil.getTopProject(false);
          if (! topProject.getValue("Category5").isNull())
          if (topProject.stringValue("Category5").equals("A"))
            aProjects.addDocument(topProject, (byte) 1);
          else
            if (topProject.stringValue("Category5").equals("V"))
              vProjects.addDocument(topProject, (byte) 1);
        }
      }      //for
    }

    // Both mapping steps must run before fillReportDocuments, which resolves every time tracking
    // through jobForTimeTracking and then projectForJob.
    fillProjectForJobMapping(application, jobs, projectForJob); // projectForJob
    fillJobForTTAndTTForEmployeeMappings(application, timeTrackings, jobForTimeTracking, timeTrackingsForEmployee); // jobForTimeTracking and timeTrackingsForEmployee
    
    // TreeMaps keep the categories sorted, so the caption loops below visit them in the same order
    // in which createTemplate assigned column indices.
    SortedMap aProjectColumnMap = new TreeMap();
    SortedMap vProjectColumnMap = new TreeMap();    
      
    // The first call yields the employee-line template used by the report definition; the second
    // only registers the sum-line template, and it refills the maps with identical indices because
    // the category sets are the same.
    DocumentTemplate chartDocumentDoc = createTemplate(aProjects, vProjects, aProjectColumnMap, vProjectColumnMap, false);
    createTemplate(aProjects, vProjects, aProjectColumnMap, vProjectColumnMap, true);
    
    BasicReportDefinition reportDefinition = new StandardReport(application, "UtilizationTimesChart", chartDocumentDoc);

    int aProjectsSize = aProjectColumnMap.size();

    // A-Projekte
    int j = 5;
    
    // Report columns from index 5, matching offset, are the A category columns in sorted category
    // order, captioned like "A <category> Time".
    Iterator iterator = aProjectColumnMap.keySet().iterator();
    while (iterator.hasNext()){
      
      String category = (String)iterator.next();

      if (category.equals(NO_CATEGORY))
        category = application.getCaption("Chart", "No project category set");

      ReportColumn rcTime = reportDefinition.get(j);
      String projectNameTime = "A " + category + " " + application.getCaption("Document", "Time");

      rcTime.setCaption(projectNameTime);
      j++;
    }

    // V columns follow directly after the A columns; with two A categories the first V caption
    // goes to column 7.
    j = 5 + aProjectsSize;
    // V-Projekte
    iterator = vProjectColumnMap.keySet().iterator();
    while (iterator.hasNext()){

      String category = (String)iterator.next();

      if (category.equals(NO_CATEGORY))
        category = application.getCaption("Chart", "No project category set");

      ReportColumn rcTime = reportDefinition.get(j);
      String projectNameTime = "V " + category + " " + application.getCaption("Document", "Time");

      rcTime.setCaption(projectNameTime);
      j++;
    }

    // Lines are built per employee; groupAccordingToUnit then sorts them and inserts sum,
    // percentage and blank lines between units.
    CollectionDocument reportData = fillReportDocuments(timeTrackings, employees, allAbsenceTimes, chartBegin, chartEnd, aProjectColumnMap, vProjectColumnMap);

    CollectionDocument groupedReportData = groupAccordingToUnit(reportData);
    if (groupedReportData.getDocumentCount() > 0) {
      Document line = groupedReportData.getDocument(0);
      DocumentTemplate template = line.getTemplate();
      // The report definition switches to the template of the first grouped line, built from that
      // line with createChartTemplate when it has none; with no lines it keeps the template from
      // createTemplate.
      if (template == null){
        template = createChartTemplate(line);
      }
      reportDefinition.setTemplate(template);
    }

    // Built-in totals are turned off because groupAccordingToUnit already writes its own sum and
    // percentage lines per unit.
    reportDefinition.setShowTotals(ShowSums.NONE);

    // An unset Display keeps DEFAULT, and a name OutputFormat cannot resolve is logged and also
    // falls back to DEFAULT.
    OutputFormat format = OutputFormat.DEFAULT;
    try {
      if ( ! parameters.getValue("Display").isNull() ) {
        format = OutputFormat.forName(parameters.stringValue("Display"));
        if (format == OutputFormat.CHART)
          format = OutputFormat.DEFAULT; // DEFAULT not CHART!
      }
    }
    catch (ClassNotFoundException ex) {
      application.log(ex);
      format = OutputFormat.DEFAULT;
    }

    // The report files are written into the first of the downloadable charts directories.
    String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);

    String outputDirectory = fileNames[0];

    // Report links are based on the servlet URL when running as a servlet, otherwise on the
    // ApplicationURL system property.
    String urlBase = null;
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication)application).getServletURL();
    }
    else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }
    try {
      
      Report report = Report.createReport(reportDefinition, groupedReportData, format, urlBase, parameters);

      // The footer is rebuilt as the chart's default parameter description followed by whatever
      // footer the report already had.
      TokenStream parameterInfo = new TokenStream();
      ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
      Block reportFooter = report.getReportFooter();
      if ( reportFooter != null ) {
        reportFooter.evaluate( null ).flush( parameterInfo );
      }
      report.setReportFooter( parameterInfo );

      result.addFiles(report.generate(outputDirectory));
    }
    catch (ParseException ex) {
      // Each failure is logged and stored in the result as invalid with the exception message, and
      // evaluate still returns normally.
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));

    }
    catch (ApplicationException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));
    }
    catch (IOException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));
    }
    catch (BaseException ex) {
      application.log(ex);
      result.setValid(false);
      result.setErrorMessage(new LocalizedString( null, ex.getMessage() ));
    }

    return true;
  }
  
  /**
   * Creates and registers the report template with one time column per A and V project category
   * 
   * @param aProjects Collection of A projects
   * @param vProjects Collection of V projects
   * @param aProjectColumnMap filled with the column index for each A project category
   * @param vProjectColumnMap filled with the column index for each V project category
   * @param createSumLine true for the template of the sum lines
   * @return the created template
   */
  public DocumentTemplate createTemplate(CollectionDocument aProjects, CollectionDocument vProjects, Map aProjectColumnMap, Map vProjectColumnMap, boolean createSumLine){    
      
    // The fixed fields come first, so Unit, Employee, EstimatedTime, PProjectsTime and
    // IProjectsTime take indices 0 to 4, which offset and the caption loops in evaluate depend on.
    DocumentHelper dh = new DocumentHelper();
    
    if(createSumLine)
      dh.put("DocumentType=" + UtilizationTimesChart.chartDocumentTypeSum);
    else
      dh.put("DocumentType=" + UtilizationTimesChart.chartDocumentType);
    
  
      dh.put("FieldName=Unit IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Unit Descriptive=1");     
    
    // In the sum template Employee is a string so sum and percentage lines can hold a label
    // instead of an employee link.
    if(createSumLine)
      dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=1");
    else
      dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=1");
    
    dh.put("FieldName=EstimatedTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
    dh.put("FieldName=PProjectsTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
    dh.put("FieldName=IProjectsTime IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");    
           

    Document templateDocument = dh.getDocument(application);

    // One duration column per distinct A category, named AProject0Time, AProject1Time and so on in
    // sorted order; the index is stored in aProjectColumnMap so fillReportDocuments can find the
    // column for a category.
    TreeMap aProjectCategories = groupProjectsToCategory(aProjects);

    int columnIndex = 0;

    Iterator iterator = aProjectCategories.keySet().iterator();
    while (iterator.hasNext()){
      
      String category = (String)iterator.next(); 
      String projectColumnTime = "AProject" + columnIndex + "Time";

        templateDocument.addValue(projectColumnTime, new Value((byte) 2), false);
        templateDocument.setProperty(projectColumnTime, "SubType", new Value("DURATION"));
        templateDocument.setValue(projectColumnTime, new Value((byte) 2));        
      aProjectColumnMap.put(category, new Integer(columnIndex));
      columnIndex++;
    }

    TreeMap vProjectCategories = groupProjectsToCategory(vProjects);

    // V columns are numbered from 0 again under their own VProject prefix and follow the A columns
    // in field order.
    columnIndex = 0;      
    iterator = vProjectCategories.keySet().iterator();

    while (iterator.hasNext()){
      
      String category = (String)iterator.next();
      String projectColumnTime = "VProject" + columnIndex + "Time";

        templateDocument.addValue(projectColumnTime, new Value((byte) 2), false);
        templateDocument.setProperty(projectColumnTime, "SubType", new Value("DURATION"));
        templateDocument.setValue(projectColumnTime, new Value(0.0));        
      vProjectColumnMap.put(category, new Integer(columnIndex));
      columnIndex++;
    }

    // HolidayTime, SicknessTime and Total come last; groupAccordingToUnit treats the last field as
    // Total and the fields before it as parts of the row total.
    templateDocument.addValue("HolidayTime", new Value((byte) 2), false);
    templateDocument.setProperty("HolidayTime", "SubType", new Value("DURATION"));
  
    templateDocument.addValue("SicknessTime", new Value((byte) 2), false);
    templateDocument.setProperty("SicknessTime", "SubType", new Value("DURATION"));
    
    templateDocument.addValue("Total", new Value((byte) 2), false);
    templateDocument.setProperty("Total", "SubType", new Value("DURATION"));

    
    // The template is registered in the current datastore's template container, and the documents
    // created later under these type names use it.
    DocumentTemplate template = createChartTemplate(templateDocument);

    application.getCurrentDatastore().getTemplateContainer().add(template);
    
    return template;
  }

  /**
   * Collects the distinct Category values, with null ones under NO_CATEGORY; the TreeMap maps each
   * key to itself and serves as a sorted set, so duplicate categories collapse into one column.
   */
  protected TreeMap groupProjectsToCategory(CollectionDocument projects){
    
    TreeMap categoryMap = new TreeMap();
    
    for(int index = 0; index < projects.getDocumentCount(); index++){

      Document projectDoc = projects.getDocument(index);

      String category = NO_CATEGORY;
      if (! projectDoc.getValue("Category").isNull())
        category = projectDoc.stringValue("Category");
      
      categoryMap.put(category, category);
    }
    
    return categoryMap;
  }

  
  protected CollectionDocument fillReportDocuments(CollectionDocument timeTrackings, CollectionDocument employees, CollectionDocument allAbsenceTimes, DateTime chartBegin, DateTime chartEnd, Map aProjectColumnMap, Map vProjectColumnMap){

    CollectionDocument result = new CollectionDocumentImpl(application);

    for (int index = 0; index < employees.getDocumentCount(); index++){
      
      Document employeeDoc = employees.getDocument(index);
      DocumentLink employeeLink = new DocumentLink(employeeDoc);
      DocumentLink unitLink = new Value((byte) 8).documentLinkValue();

		// Only the first entry of the Unit collection is used, so an employee in several units is
		// reported under that first unit alone.
		if(employeeDoc.collectionValue("Unit").size() > 0)
			unitLink = employeeDoc.collectionValue("Unit").get(0).documentLinkValue();
      
      Employee employeeUtil = new Employee(employeeDoc);

      double workingTime = 0;
      // The arrays get one slot beyond the number of categories; that extra slot stays 0 because
      // every mapped category has an index below the map size.
      int aProjectColumns = aProjectColumnMap.size() + 1;
      int vProjectColumns = vProjectColumnMap.size() + 1;
      double timePProjects = 0;
      double timeIProjects = 0;      
      double[] timeAProjects = new double[aProjectColumns];
      double[] timeVProjects = new double[vProjectColumns];

		// angepasst wg. Eintrittsdatum
		DateTime plannedTimeBegin = new DateTime(chartBegin);
		DateTime plannedTimeEnd = new DateTime(chartEnd);

		// Beginn evtl. setzen...
		ValueList contracts = employeeDoc.collectionValue("Contracts");
		// Only for employees without contracts is the period clipped: a chart start before the
		// hire date moves to the hire date, and a leaving date (Extradate) before the chart end
		// becomes the end.
		if (contracts.size() < 1) {
			DateTime entryDate = null;
			if(! employeeDoc.getValue("DateHired").isNull()){
				entryDate = employeeDoc.dateTimeValue("DateHired");
				if (plannedTimeBegin.compare(entryDate) < 0) {
				    plannedTimeBegin = new DateTime(entryDate);
				}
			}
			
			DateTime leavingDate = null;
			if(! employeeDoc.getValue("Extradate").isNull()){
				leavingDate = employeeDoc.dateTimeValue("Extradate");
				// Ende evtl. setzen
				if (leavingDate.compare(plannedTimeEnd) < 0) {
				    plannedTimeEnd = new DateTime(leavingDate);
				}
			}
		}
		
		try {
		  // On a DatastoreException the failure is logged and workingTime stays 0, which drops the
		  // employee from the result.
		  workingTime = employeeUtil.getEstimatedWorkingTime(plannedTimeBegin, plannedTimeEnd, null);
      }
      catch (DatastoreException ex) {
        application.log(ex);
      }        
      
      CollectionDocument employeeTTs = new CollectionDocumentImpl(application);
      // An employee with no time trackings is processed with an empty collection, so only
      // estimated time and absences are filled.
      if (timeTrackingsForEmployee.containsKey(employeeLink)){
        
        employeeTTs = (CollectionDocument)timeTrackingsForEmployee.get(employeeLink);
      }

      for (int ttID = 0; ttID < employeeTTs.getDocumentCount(); ttID++){
        
        Document timeTracking = employeeTTs.getDocument(ttID);
        Document job = null;
        Document topProject = null;

        // A time tracking counts only when its Job key resolves to a job and that job's Job key
        // resolves to a classification project; otherwise it contributes nothing.
        if (! timeTracking.getValue("Job").isNull()){
          
          String jobKey = timeTracking.stringValue("Job");

          if (jobForTimeTracking.containsKey(jobKey)){

            job = (Document)jobForTimeTracking.get(jobKey);
          }
        }

        if (job != null){
          
          String jobKey = job.stringValue("Job");

          if (projectForJob.containsKey(jobKey)){

            topProject = (Document)projectForJob.get(jobKey);
          }
        }

        if ((topProject != null) && (! topProject.getValue("Category5").isNull())){

          String projectTopCategory = topProject.stringValue("Category5");
          String projectSubCategory = NO_CATEGORY;
          if (! topProject.getValue("Category").isNull())
            projectSubCategory = topProject.stringValue("Category");


          if (projectTopCategory.equals("P")){

            timePProjects += timeTracking.doubleValue("Time");
          }
          else
          if (projectTopCategory.equals("I")){
            
            timeIProjects += timeTracking.doubleValue("Time");
          }
          else
          if (projectTopCategory.equals("A")){

            Integer aIndex = (Integer)aProjectColumnMap.get(projectSubCategory);

            timeAProjects[aIndex.intValue()] += timeTracking.doubleValue("Time");
          }
          else
          if (projectTopCategory.equals("V")){

            Integer vIndex = (Integer)vProjectColumnMap.get(projectSubCategory);
            timeVProjects[vIndex.intValue()] += timeTracking.doubleValue("Time");
          }
        }
      }
      double holidayTime = 0;
      double sicknessTime = 0;            

      for (int wtIndex = 0; wtIndex < allAbsenceTimes.getDocumentCount(); wtIndex++){
        
        Document absenceTime = allAbsenceTimes.getDocument(wtIndex);
        // An absence counts when it has no Employee link or links to this employee and has a
        // Presence value; only the "Holyday" and "Sickness" presence strings are summed, and other
        // absence kinds are dropped.
        if ((absenceTime.getValue("Employee").isNull() || absenceTime.documentLinkValue("Employee").equals(employeeLink)) && (! absenceTime.getValue("Presence").isNull())){

          if(absenceTime.stringValue("Presence").equals("Holyday"))
            holidayTime += absenceTime.doubleValue("Duration");
          else
          if(absenceTime.stringValue("Presence").equals("Sickness"))
            sicknessTime += absenceTime.doubleValue("Duration");        
        }        
      }
            
      if (workingTime != 0){
        
        // Lines are created with the chartDocumentType template so their field indices match the
        // ones laid out in createTemplate.
        Document lineDocument = application.create(chartDocumentType);
        lineDocument.setValue("Unit", unitLink);
        lineDocument.setValue("Employee", employeeLink);
        lineDocument.setValue("EstimatedTime", workingTime);        
        lineDocument.setValue("PProjectsTime", timePProjects);
        lineDocument.setValue("IProjectsTime", timeIProjects);        

        // A values are written by index starting at offset, covering all aProjectColumns slots
        // including the extra one.
        int aOffset = offset;
        for (int aProjectColumn = 0; aProjectColumn < aProjectColumns; aProjectColumn++){
          
          lineDocument.setValue(aOffset, timeAProjects[aProjectColumn]);
          aOffset++;
        }

        // V values start on the extra A slot, overwriting its 0 with V column 0. With two A and
        // one V category, A writes indices 5, 6 and 7, V writes 7 and 8, and index 8, HolidayTime
        // in template order, is then set by name below.
        int vOffset = offset + (aProjectColumns - 1);
        for (int vProjectColumn = 0; vProjectColumn < vProjectColumns; vProjectColumn++){
          
          lineDocument.setValue(vOffset, timeVProjects[vProjectColumn]);
          vOffset++;          
        }

        lineDocument.setValue("HolidayTime", holidayTime);
        lineDocument.setValue("SicknessTime", sicknessTime);
        
        result.addDocument(lineDocument);        
      }

    }
    
    return result;
  }
  
  /**
   * Returns a Collection of all projects for parameters
   * 
   * @param application application object
   * @param parameters parameter document
   * 
   * @return Collection of all projects for parameters
   */
  public static CollectionDocument getProjects(Application application, Document parameters){
    
    CollectionDocument projects = new CollectionDocumentImpl(application, "");
    ValueList customers = new ValueListImpl(application);

    // Inputdata links of type Project are collected directly, links of type Customer become a
    // filter, and other link types are ignored here.
    ValueList parameterDocs = parameters.collectionValue("Inputdata");
    for (int i = 0; i < parameterDocs.size(); i++) {
      DocumentLink link = parameterDocs.get(i).documentLinkValue();
      if (link.getType().equals("Project")) {
        projects.addDocumentLink(link);
      }
      if (link.getType().equals("Customer")) {
        customers.add(new Value(link), (byte) 1);
      }
    }

    // The query loads every project of the chosen customers and is only run when customers were
    // chosen.
    Query q = new Query();
    q.setDocumentType("Project");
    q.setSpecialProperty("SQL_LoadAll", new Value(true));

    if (customers.size() > 0) {
      CostCenterChart.addExpression(q, "Customer", (byte) 0, customers);
    }

    // Four outcomes: null for an empty selection, only the customers' projects, only the selected
    // projects, or the customers' projects with the selected projects added.
    if (projects.getDocumentCount() < 1 && customers.size() < 1) {
      return null;
    }
    else if (projects.getDocumentCount() < 1 && customers.size() > 0) {
      CollectionDocument result = application.perform(q);
      return result;
    }
    else if (projects.getDocumentCount() > 0 && customers.size() < 1) {
      return projects;
    }
    else {
      CollectionDocument filteredDocuments = application.perform(q);
      filteredDocuments.add(projects, false, (byte) 1);
      return filteredDocuments;
    }
  }

  
  /**
   * Returns a Collection of all top-level A and V projects without a planned project time
   * 
   * @param application application object
   * @return Collection of all top-level A and V projects without a planned project time
   */
  private CollectionDocument getEmptyProjects(Application application){
  
    Query qEmpty = new Query();
    qEmpty.setDocumentType( "Project" );
    qEmpty.setSpecialProperty("SQL_LoadAll", new Value(true));
    qEmpty.add(Query.exp("ParentProject", "=", new Value("")));

    QueryExpression[] subExp1 = new QueryExpression[2];
    subExp1[0] = Query.exp("Category5", "=", new Value("A"));
    subExp1[1] = Query.exp("Category5", "=", new Value("V"));

    qEmpty.addQueryExpression(new QueryExpression(false, subExp1));

    QueryExpression[] subExp2 = new QueryExpression[2];
    subExp2[0] = Query.exp("ProjectTimePlanning", "=", new Value((byte) 2));
    subExp2[1] = Query.exp("ProjectTimePlanning", "=", new Value(0.0));
  
    qEmpty.addQueryExpression(new QueryExpression(false, subExp2));
  
    
    CollectionDocument emptyProjects = application.performQuery(qEmpty);
  
    return emptyProjects;
  }
  
  /**
   * Returns a Collection of all employees for parameters
   * 
   * @param application application object
   * @param parameters parameter document
   * @param units Collection of units to examine
   * @param projects Collection of projects to examine
   * 
   * @return Collection of all employees for parameters
   */
  public static CollectionDocument getEmployees(Application application, Document parameters, CollectionDocument units, CollectionDocument projects){
   
    // Start and End are read the same way evaluate reads them and are used only for the final date
    // check.
    DateTime begin = null;
    DateTime end = null;
    if ( ! parameters.getValue("Start").isNull() ) {
      begin = parameters.dateValue("Start");
    }
    if ( ! parameters.getValue("End").isNull() ) {
      end = parameters.dateValue("End"); 
      end.setMidnight(true);
    }
    

    // putting all employees 
    CollectionDocument employees = new CollectionDocumentImpl(application, "");

    // Employees named directly in Inputdata are added first; those the user cannot access are
    // skipped without logging.
    ValueList parameterDocs = parameters.collectionValue("Inputdata");
    for (int i=0; i<parameterDocs.size(); i++) {
      DocumentLink link = parameterDocs.get(i).documentLinkValue();
      if (link.getType().equals("Employee"))
        try {
          employees.addDocument(application.getDocument(link));
        }
        catch (DatastoreException ex) {
          application.log(ex);
        }
        catch (AccessException ex) {
        }
    }

    // Managers and team members of every selected project are added as well, so a project
    // selection alone yields its staff.
    if (projects != null && projects.getDocumentCount() > 0){

      for (int projectID = 0; projectID < projects.getDocumentCount(); projectID++){

        Document project = projects.getDocument(projectID);
        
        if (project.collectionValue("ProjectManagers").size() > 0){
          
          ValueList projectManagers = project.collectionValue("ProjectManagers");
          for (int managerID = 0; managerID < projectManagers.size(); managerID++){
            
            DocumentLink employeeLink = projectManagers.get(managerID).documentLinkValue();

            try{
              employees.addDocument(application.getDocument(employeeLink), (byte) 1);
            }
            catch (AccessException ex){
            }
            catch (DataNotFoundException ex){
              application.log(ex);
            }
          }
        }

        if (project.collectionValue("ProjectTeam").size() > 0){
          
          ValueList projectTeam = project.collectionValue("ProjectTeam");
          for (int teamID = 0; teamID < projectTeam.size(); teamID++){
            
            DocumentLink employeeLink = projectTeam.get(teamID).documentLinkValue();

            try{
              employees.addDocument(application.getDocument(employeeLink), (byte) 1);
            }
            catch (AccessException ex){
            }
            catch (DataNotFoundException ex){
              application.log(ex);
            }
          }
        }
      }
    }

    // Only when no unit was chosen and no employee was gathered are all employees with Status
    // Fixed loaded; otherwise Fixed members of each unit are added to those already gathered, and
    // directly chosen or project employees are not checked for status.
    Query q = new Query();
    q.add(Query.exp("Status", "=", new Value("Fixed")));
    CollectionDocument relevantEmployees = new CollectionDocumentImpl(application, "");
    if (units.getDocumentCount() < 1 && employees.getDocumentCount() < 1){

      q.setDocumentType("Employee");
      q.setSpecialProperty("SQL_LoadAll", new Value(true));
      employees = application.perform(q);
    }
    else{

      for (int unitID = 0; unitID < units.getDocumentCount(); unitID++){

        Document unit = units.getDocument(unitID, true);        
        Unit unitUtil = new Unit(unit);

        CollectionDocument unitMembers = unitUtil.getMembers(true, false);

        for (int e = 0; e < unitMembers.getDocumentCount(); e++){
          
          Document employeeDoc = unitMembers.getDocument(e, true);
          if (employeeDoc.stringValue("Status").equals("Fixed")){
            employees.addDocument(employeeDoc, (byte) 1);
          }
        }
      }
    }
   
    // Every gathered employee must pass Employee.checkEmployeeDates for the period to appear in
    // the result.
    for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {
      
      Document employeeDoc = employees.getDocument(empIndex);
    
      if (Employee.checkEmployeeDates(employeeDoc, begin, end)) {
        relevantEmployees.addDocument(employeeDoc);
      }        
    }

    return relevantEmployees;
  }
  
  
  /**
   * Fills the projectForJob Mapping
   * 
   * @param application Application
   * @param jobs Collection of jobs
   * @param projectForJob Hashtable that should be filled
   */
  public static void fillProjectForJobMapping(Application application, CollectionDocument jobs, Hashtable projectForJob){
   
    if (jobs != null){
      
      for (int jobID = 0; jobID < jobs.getDocumentCount(); jobID++){
        
        Document job = jobs.getDocument(jobID);
        // The key is the job's Job string, the same key fillReportDocuments reads from the
        // resolved job; the first project stored for a key is kept.
        String jobKey = job.stringValue("Job");

        if (! job.getValue("Project").isNull()){
          
          try{
            Document project = application.getDocument(job.documentLinkValue("Project"));

            // An A or V project is its own classification target; any other project is represented
            // by its top project, whose Category5 then decides how bookings count, including P and
            // I.
            if ((! project.getValue("Category5").isNull()) && (project.stringValue("Category5").equals("A")||project.stringValue("Category5").equals("V"))){
              
              if (! projectForJob.containsKey(jobKey)){

                projectForJob.put(jobKey, project);
              }
            }
            else{
              Project projectUtil = new Project(project);
              Document topProject = projectUtil.getTopProject(false);
              
              if (! projectForJob.containsKey(jobKey)){
                
                projectForJob.put(jobKey, topProject);
              }
            }                                    
          }
          catch (AccessException ex){
          }
          catch (DataNotFoundException ex){
            application.log(ex);
          }
        }
      }
    }
  }
  
  /**
   * Fills the jobForTimeTracking and the timeTrackingsForEmployee Mappings
   * 
   * @param application Application
   * @param timeTrackings Collection of TimeTrackings
   * @param jobForTimeTracking Hashtable that should be filled
   * @param timeTrackingsForEmployee Hashtable that should be filled
   */
  public static void fillJobForTTAndTTForEmployeeMappings(Application application, CollectionDocument timeTrackings, Hashtable jobForTimeTracking, Hashtable timeTrackingsForEmployee){
    
    if (timeTrackings != null) {
      
      for(int ttID = 0; ttID < timeTrackings.getDocumentCount(); ttID++){ 
        
        Document timeTracking = timeTrackings.getDocument(ttID);
        Document job = null;
        String jobKey = null;

        // The time tracking's Job string is the key; a time tracking without a Job value can still
        // get a job through TimeTracking.getJob and be grouped by employee, but
        // fillReportDocuments cannot resolve it and does not count it.
        if (! timeTracking.getValue("Job").isNull()){

          jobKey = timeTracking.stringValue("Job");
        }
        
        TimeTracking ttUtil = new TimeTracking(timeTracking);
        job = ttUtil.getJob();
        
        if ((jobKey != null) && (job != null) && ! jobForTimeTracking.containsKey(jobKey)){
          
          jobForTimeTracking.put(jobKey, job);
        }

        // time tracking for employee
        DocumentLink employeeLink = null;
        // The employee comes from the job's Employee field, so a time tracking whose job has no
        // employee is not grouped at all.
        if ((job != null) && (! job.getValue("Employee").isNull())){

          employeeLink = job.documentLinkValue("Employee");
        }

        if (employeeLink != null){
          
          // Time trackings are appended to the employee's collection, which is created with the
          // first one.
          if (!timeTrackingsForEmployee.containsKey(employeeLink)){
          
            CollectionDocument ttsColl = new CollectionDocumentImpl(application);
          
            ttsColl.addDocument(timeTracking, (byte) 1);
            timeTrackingsForEmployee.put(employeeLink, ttsColl);         
          }
          else{
            CollectionDocument ttsColl = (CollectionDocument)timeTrackingsForEmployee.get(employeeLink);
          
            ttsColl.addDocument(timeTracking, (byte) 1);
            timeTrackingsForEmployee.put(employeeLink, ttsColl);
          }
        }                
      }
    }    
  }
  
  /**
   * Returns a Collection of absence times for the specified period
   * 
   * @param application Application
   * @param parameters Parameter document that specifies the boundaries for analysis
   * @param employees Collection of employees for whom the absence times should be retrieved
   * @return Collection of absence times
   */
  public static CollectionDocument getAbsenceTimes(Application application, Document parameters, CollectionDocument employees){
    
    Query q = new Query();
    q.setDocumentType("WorkingTime");
    q.setSpecialProperty("SQL_LoadAll", new Value(true));

    // Date bounds are added only for Start and End values that are set.
    if (parameters.dateTimeValue("Start") != null) {
      q.add("Date", ">=", parameters.getValue("Start"));
    }
    if (parameters.dateTimeValue("End") != null) {
      q.add("Date", "<=", parameters.getValue("End"));
    }

    // Present and planned-present entries, entries without a positive duration and every
    // preliminary working time type are excluded, leaving actual absences.
    q.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT.toString())));
    q.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.PRESENT_PLANNED.toString())));
    q.add(Query.exp("Duration", ">", new Value(0.0)));

	// Ignore preliminary working times
	List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
	Iterator iterator = preliminaryAbsences.iterator();
	while ( iterator.hasNext() ) {
		WorkingTimeType type = (WorkingTimeType)iterator.next();
		q.add(Query.exp("Presence", "!=", new Value(type.toString())));
	}


    // With an employee collection the query runs through Projectile.bulkLoad with Employee
    // conditions built from the employees' links; with null, every matching absence is loaded.
    if(employees != null){
      
      Vector employeeVector = new Vector();
      
      for(int i = 0; i < employees.getDocumentCount(); i++){
        
        employeeVector.addElement(employees.getDocumentLink(i));
      }
  
      Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

      return projectile.bulkLoad(q, projectile.getQueryPackages("Employee", "=", employeeVector));
    }
    else
      return application.performQuery(q);   
  }
  
  
  
  /**
   * Sorts the employee lines, adds a row total to each and keeps a running sum line and percentage
   * line that are emitted with a blank line whenever the unit changes and once at the end. Sum and
   * percentage lines are created from the sum template but retyped to chartDocumentType so they
   * sit in the same report as the employee lines.
   */
  private CollectionDocument groupAccordingToUnit(CollectionDocument reportData){

    CollectionDocument groupReportData = new CollectionDocumentImpl(application);

    // Sorting brings lines of the same unit together, which the group break below relies on.
    reportData.getCollection().sort(application);

    Value lastUnitLink = new Value((byte) 8);
    Document sumLineDoc = application.create(chartDocumentTypeSum);
    sumLineDoc.setType(chartDocumentType);
    Document percentLineDoc = application.create(chartDocumentTypeSum);
    percentLineDoc.setType(chartDocumentType);

    Document emptyLine = application.create(chartDocumentType);

    // Field count of the sum template, whose last field is Total; offSet 2 is the EstimatedTime
    // field, the base for the percentages.
    int docSize = sumLineDoc.size();
    int offSet = 2;
    
    for (int lineIndex = 0; lineIndex < reportData.getDocumentCount(); lineIndex++){
    
      Document lineDoc = reportData.getDocument(lineIndex);
 
      // Total is increased by every field from PProjectsTime up to SicknessTime; P 10, I 5, one A
      // column 3, holiday 8 and sickness 0 add 26 to it.
      for (int docIndex = (offSet + 1); docIndex < (docSize - 1); docIndex++)
        lineDoc.setValue((docSize - 1), lineDoc.doubleValue(docSize - 1) + lineDoc.doubleValue(docIndex));
      
      Value currentUnitLink = lineDoc.getValue("Unit");

      // After the first line, a true result of compareTo against the previous line's unit closes
      // the group: copies of the sum and percentage lines and the blank line are added, and fresh
      // sum and percentage lines are started.
      if (lineIndex > 0 && currentUnitLink.compareTo((byte) 1, lastUnitLink)){            
        Document copy = application.create(chartDocumentType);
        copy.cloneFrom(sumLineDoc, true, false);
        groupReportData.addDocument(copy);
        
        sumLineDoc = application.createDocument(chartDocumentTypeSum);
        sumLineDoc.setType(chartDocumentType);
        
        Document copy2 = application.create(chartDocumentType);
        copy2.cloneFrom(percentLineDoc, true, false);        
        groupReportData.addDocument(copy2);        
        
        percentLineDoc = application.createDocument(chartDocumentTypeSum);
        percentLineDoc.setType(chartDocumentType);
        
        // The same emptyLine document is added as the spacer after every group.
        groupReportData.addDocument(emptyLine);
      }  

      // Labels and the 100 for EstimatedTime are set on every pass so that freshly started sum and
      // percentage lines carry them too.
      sumLineDoc.setValue("Employee", new Value("Absolut"));        
    
      percentLineDoc.setValue("Employee", application.getCaption( "Chart", "Percentage"));        
      percentLineDoc.setValue(offSet, 100.0);

      // Every field from EstimatedTime on, Total included, is added into the sum line, and each
      // later field gets its share of the summed EstimatedTime: 160 estimated and 40 on P give 25
      // in the PProjectsTime percentage. With no estimated time the share stays 0.
      for (int docIndex = offSet; docIndex < docSize; docIndex++){

        sumLineDoc.setValue(docIndex, sumLineDoc.doubleValue(docIndex) + lineDoc.doubleValue(docIndex));

        double sumProjectTime = sumLineDoc.doubleValue(offSet);
        
        if (docIndex > offSet){
          
          double percentColumn = 0.0;
          double sumColumn = sumLineDoc.doubleValue(docIndex);
        
          if (sumProjectTime > 0.0)
            percentColumn = 100.0 * sumColumn / sumProjectTime;
          
          percentLineDoc.setValue(docIndex, percentColumn); 
        }
      }        
              
      groupReportData.addDocument(lineDoc);
      lastUnitLink = currentUnitLink;
    }

    // The last group is closed without a unit check, so even an empty input yields a sum line, a
    // percentage line and a blank line.
    sumLineDoc.setValue("Employee", new Value("Absolut"));        
 
    percentLineDoc.setValue("Employee", application.getCaption( "Chart", "Percentage"));        
    percentLineDoc.setValue(offSet, 100.0);    
    
    groupReportData.addDocument(sumLineDoc);
    groupReportData.addDocument(percentLineDoc);
    groupReportData.addDocument(emptyLine);    

    return groupReportData;
  }  

  
  /**
   * Registers this chart class under the EmployeeChart group with the PerformUtilizationTimesChart
   * key.
   */
  @Override
  public void registerChart() {
    ChartRegistry.registerChart("EmployeeChart", "PerformUtilizationTimesChart", this.getClass());
  }

  public byte getType() {
    return 2;
  }

  /**
   * Offers the template stored under the UtilizationTimesChart name, the one createTemplate
   * registers for the employee lines.
   */
  @Override
  public DocumentTemplate[] createReportSamples() {
    DocumentTemplate[] samples = new DocumentTemplate[ 1 ];
    samples[ 0 ] =  application.getTemplate("UtilizationTimesChart");
    return samples;
  }

  @Override
  public boolean isDesigneableReport() {
    return false;
  }
}
