/*
 * Builds a per-employee utilization spreadsheet. evaluate(Document, ChartResult) sets up the
 * columns, picks the relevant project activity states, collects employees and an optional unit
 * filter, and then calls the per-employee evaluate once for each employee. Each employee gets a
 * block of rows: name, salary and external price, one row per open project with non-zero capacity,
 * a non-project row, an absences row and a totals row. Hours per period come from
 * PeriodicEmployeeCapacity. The fields startX, topProjectCache, relevantProjectActivities and
 * parameters are shared between these steps, and format() relies on evaluate() having run first.
 */
package de.norvovex.charts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.DescriptiveSorting;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Employee;
import de.norvovex.project.PeriodicEmployeeCapacity;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.Iterator;

public class DetailedEmployeeUtilizationChart

      extends AbstractProjectileChart {

   /**
    * Set only by the Application constructor from the ShowTopProjectInChart customization flag. It
    * decides whether addColumns() adds a TopProject column and whether getTopProject() walks the
    * project tree or returns null.
    */
   private boolean useTopProject;
   /**
    * Column index of the first period column, equal to the number of fixed columns once
    * addColumns() has run: 5 with the TopProject column, 4 without it.
    */
   private int startX;

   /**
    * Cache of top-level projects, keyed by project link.
    */
   private Hashtable topProjectCache;

   /**
    * Parameters of the last evaluation, used by format() for the title.
    */
   private Document parameters;

   /**
    * Project activity states whose capacity is taken into account. Taken
    * from the parameters if given there, otherwise the passive, design and
    * active states of the project workflow are used.
    */
   private Collection relevantProjectActivities;

   /**
    * Unit suffix appended to the period column headers.
    */
   private String unitDuration = " [h]";

   /**
    * With this constructor useTopProject keeps its default of false, so no TopProject column is
    * produced.
    */
   public DetailedEmployeeUtilizationChart() {
   }

   public DetailedEmployeeUtilizationChart(
         Application application) {
      // The string passed to super is this chart's name.
      super(application, "DetailedEmployeeUtilizationChart");
      Projectile projectile = (Projectile)
            application.getComponentOfType(Projectile.class);
      Document customization = projectile.getCustomization(
            "Projectile");
      // If there is no customization document, or ShowTopProjectInChart is missing or false,
      // useTopProject stays false.
      if (customization != null) {
         if (customization.hasValue("ShowTopProjectInChart") &&
               customization.booleanValue("ShowTopProjectInChart")) {
            this.useTopProject = true;
         }
      }
   }

   /**
    * Adds the fixed columns of the worksheet; called by evaluate().
    */
   protected void addColumns() {
      // Starts at 0 again on every call, so startX ends up as the count of fixed columns rather
      // than growing across calls.
      startX = 0;
      addColumn("default", startX++, "Employee", new TemplateBasedValueFormat());

      // getTopProject() also checks useTopProject, so the TopProject column and the top-project
      // lookups are switched on and off together.
      if (useTopProject) {
         addColumn("default", startX++, "TopProject",
                   new TemplateBasedValueFormat());
      }

      addColumn("default", startX++, "Project", new TemplateBasedValueFormat());
      
      // The Salary and ExternalPrice headers are built from a caption plus the currency print
      // constant. The per-employee evaluate rebuilds these exact strings to address the columns
      // through setFieldValue, so both places must build them the same way.
      String currency = projectile.getDefaultCurrency().stringValue(
            "PrintConstant");
      String name = application.getCaption("Document", "Salary") + " [" +
            currency + "]";
      addColumn("default", startX++, name, new TemplateBasedValueFormat());

      name = application.getCaption("Document", "ExternalPrice") + " [" +
            currency + "]";
      // ExternalPrice holds a double and gets DoubleFormat. The Salary column holds a text list of
      // salaries, so it uses the template format.
      addColumn("default", startX++, name, new DoubleFormat());
   }

   public boolean evaluate(Document parameters, ChartResult result) {
      // Stored because format() later reads Start and End from it for the title.
      this.parameters = parameters;

      // The same cache instance is passed to every PeriodicEmployeeCapacity built in this run.
      ComputationCache cache = ComputationCache.getInstance(application);

      // Generate Columns
      addColumns();

      // Load Employee data
      Collection inputData = parameters.collectionValue("Inputdata");
      // Stays null unless the input data contains Employee links. A null list later triggers a
      // query that loads every employee.
      ValueList employees = null;

      // Top-level projects found so far, filled by getTopProject()
      topProjectCache = new Hashtable();

      // relevantProjectActivities is a field, so when this parameter is absent a non-empty value
      // left by an earlier evaluate on the same instance is reused.
      if (parameters.hasValue("RelevantProjectActivities")) {
         relevantProjectActivities = parameters.collectionValue(
               "RelevantProjectActivities");
      }

      // Still null? Use predefined set!
      if ((relevantProjectActivities == null) ||
          (relevantProjectActivities.size() == 0)) {
         // Default set: the passive, design and active states of the workflow config, added in
         // that order.
         relevantProjectActivities = new ValueListImpl(application);
         ProjectWorkflowConfig workflowConfig =
               (ProjectWorkflowConfig) application.
               getComponentOfType(ProjectWorkflowConfig.class);
         java.util.Collection passiveStates = workflowConfig.getPassiveStates();
         java.util.Collection designStates = workflowConfig.getDesignStates();
         java.util.Collection activeStates = workflowConfig.getActiveStates();

         for (Iterator iter = passiveStates.iterator(); iter.hasNext(); ) {
            relevantProjectActivities.add((Value) iter.next());
         }

         for (Iterator iter = designStates.iterator(); iter.hasNext(); ) {
            relevantProjectActivities.add((Value) iter.next());
         }

         for (Iterator iter = activeStates.iterator(); iter.hasNext(); ) {
            relevantProjectActivities.add((Value) iter.next());
         }
      }

      // Values of type 8 are read as document links, and only those whose document type is
      // Employee are kept.
      if (inputData != null) {
         for (int j = 0; j < inputData.size(); ++j) {
            Value datum = inputData.get(j);
            if (datum.getType() == 8) {
               if (datum.documentLinkValue().getType().equals("Employee")) {
                  if (employees == null) {
                     employees = new ValueListImpl(application);
                     // The sorting is set on the list before any links are added, so the input
                     // employees follow the same descriptive order as the queried ones.
                     employees.sort(new DescriptiveSorting(application));
                  }
                  employees.add(datum, (byte) 1);
               }
            }
         }
      }

      // Example: input data holding only Unit links leaves employees null, so every Employee is
      // loaded with the same sorting and then filtered by unit.
      if (employees == null) {
         Query query = new Query();
         query.setDocumentType("Employee");
         query.setSpecialProperty("SQL_LoadAll", new Value(true));
         query.setSorting(new DescriptiveSorting(application));
         employees = application.performQuery(query).getCollection();
      }

      // spreadSheet comes from the superclass. Each employee block is appended below whatever this
      // sheet already contains.
      SpreadSheet sheet = spreadSheet;
      sheet.setWorksheetProperty("BORDER", "1");

      // Are we interested in within-Top Projects, that is, only in top-level
      // project activities?
      boolean withinTopProjects = false;
      // Defaults to false. The per-employee evaluate passes its negation to capacity.getProjects()
      // and passes it unchanged to getCapacity().
      if (parameters.hasValue("TopProjectsOnly")) {
         withinTopProjects = parameters.booleanValue("TopProjectsOnly");
      }

      // We enable the option to display Employee information only which belong
      // to a certain Organization Unit:
      Collection unitFilter = null;
      // A second pass over the same input collects Unit links. If none are found, unitFilter stays
      // null and no employee is rejected by unit.
      if (inputData != null) {
         for (int j = 0; j < inputData.size(); ++j) {
            Value datum = inputData.get(j);
            if (datum.getType() == 8) {
               if (datum.documentLinkValue().getType().equals("Unit")) {
                  if (unitFilter == null) {
                     unitFilter = new ValueListImpl(application);
                  }
                  unitFilter.add(datum, (byte) 1);
               }
            }
         }
      }

      // Each employee is handled on its own and appends its own rows. Inactive, inaccessible or
      // filtered-out employees add nothing.
      for (int i = 0; i < employees.size(); ++i) {
         DocumentLink link = employees.get(i).documentLinkValue();

         // Start, End and Period are read from the parameters again for each employee, so every
         // block uses the same period grid.
         evaluate(link, sheet,
                  parameters.dateTimeValue("Start"),
                  parameters.dateTimeValue("End"),
                  parameters.stringValue("Period"),
                  withinTopProjects,
                  unitFilter,
                  cache);
      }

      // Column headers are generated only after all rows exist.
      finish(sheet);

      return true;
   }

   /**
    * Follows the ParentProject links of the given project up to its root
    * project and caches the result. Returns null if top projects are not
    * shown.
    */
   protected DocumentLink getTopProject(DocumentLink project) {
      // The cache is only consulted and filled when top projects are shown.
      if (useTopProject) {

         // First, do a lookup in the cache
         DocumentLink result = (DocumentLink) topProjectCache.get(project);
         // Cache hit: the root computed earlier for this project link is returned without loading
         // any documents.
         if (result != null) {
            return result;
         } else {
            // A copy is made so that setAccessControl below does not change the caller's link,
            // which also serves as the cache key.
            result = new DocumentLink(project);
         }

         // Start computing a topProject or use cache.
         Document topProjectDoc = null;
         // Walks up the tree, loading each document and moving to its ParentProject until that is
         // null. topProjectDoc then holds the root. Example: A→B→C, where C has no parent, loads
         // A, B and C, and the result becomes a link to C.
         while (result != null) {
            // Access control is turned off on every link in the chain, including the parent links
            // read from the documents.
            result.setAccessControl(false);
            try {
               topProjectDoc = application.getDocument(result);
               result = topProjectDoc.documentLinkValue("ParentProject");
            } catch (Exception exc) {
               application.handleException(exc);
               break;
            }
         } // end while

         if (topProjectDoc != null) {
            result = new DocumentLink(topProjectDoc);
         }

         // The result is cached under the original link, so later periods and later employees with
         // the same project skip the walk.
         topProjectCache.put(project, result);
         return result;

      } else {

         return null;
      }
   }

   protected void evaluate(DocumentLink link,
                           SpreadSheet sheet,
                           DateTime start,
                           DateTime end,
                           String period,
                           boolean topProjectsOnly,
                           Collection unitFilter,
                           ComputationCache cache) {
      Document employee = null;
      try {
         // An employee the user may not access is skipped silently. Other datastore errors are
         // reported, and that employee is skipped as well.
         employee = application.getDocument(link);
      } catch (AccessException e) {
         return;
      } catch (DatastoreException e) {
         application.handleException(e);
         return;
      }

      // Filter units
      if (unitFilter != null) {
         // With a unit filter, an employee passes only if its Unit collection shares at least one
         // link with the filter.
         if (employee.collectionValue("Unit") == null ||
             !employee.collectionValue("Unit").containsAny(unitFilter)) {
            return;
         }
      }

      if (employee == null)
         return;

      // Inactive employees produce no rows at all.
      if (!employee.booleanValue("Active")) {
         return;
      }

      String name = link.toString();

      int y;

      // One below the last used row, and the ++y below adds one more, leaving a blank separator
      // row. If the last used row is 7, the employee row becomes 9 and row 8 stays empty.
      y = sheet.getMaxY() + 1;

      Projectile projectile = ((Projectile) application.getComponentOfType(
            Projectile.class));

      // Wrap access to document data with some useful methods:
      new Employee(employee);

      // Period constant and factor
      int ip = CapacityChart.periodString2Constant(period);
      // The period string becomes a constant and a factor, which PeriodicEmployeeCapacity uses to
      // split Start–End into the intervals that become the period columns.
      int periodFactor = CapacityChart.periodString2Factor(period);

      // Compute capacity using class PeriodicEmployeeCapacity
      PeriodicEmployeeCapacity capacity;

      try {
         // Computes per-period hours for this employee, restricted to relevantProjectActivities.
         // If data is missing, the error is reported and the employee is skipped.
         capacity = new PeriodicEmployeeCapacity(employee,
                                                 start,
                                                 end,
                                                 ip,
                                                 periodFactor,
                                                 relevantProjectActivities,
                                                 cache);
      } catch (DataNotFoundException e) {
         application.handleException(e);
         return;
      }

      // Collect the projects the employee has capacity on.
      ValueList _relevant_project_ids = capacity.getProjects(!topProjectsOnly);
      // Sorted descriptively, so the project rows appear in that order.
      _relevant_project_ids.sort(new DescriptiveSorting(application));


      // sep
      ++y;
      // The first project row is written to this same row y, so the employee name, salary and
      // external price share a row with the first project that has capacity.
      Cell c = new Cell(employee.getDisplayName(false));

      setFieldValue("Employee", y, c);

      String currency = projectile.getDefaultCurrency().stringValue(
            "PrintConstant");
      // Must match the column name built in addColumns(), or the salary value will not land in the
      // Salary column.
      String name1 = application.getCaption("Document", "Salary") + " [" +
            currency + "]";
      // May contain several comma-separated salaries when the contracts overlapping the period
      // differ.
      String salaries = getSalaries(employee, start, end);
      c = new Cell(salaries);
      // Right-aligned because the cell holds text, not a number.
      c.setProperty("ALIGN",
                    "RIGHT");
      setFieldValue(name1, y, c);

      String name2 = application.getCaption("Document", "ExternalPrice") + " [" +
            currency + "]";
      c = new Cell(employee.doubleValue("ExternalPrice"));
      setFieldValue(name2, y, c);

      /**
       * Filter here all relevant projects for projects that are 
       * archived or closed, since they should not appear here.
       */
      ProjectWorkflowConfig workflow = (ProjectWorkflowConfig)
                                       application.getComponentOfType(
            ProjectWorkflowConfig.class);
      // Projects whose Active value is one of these closed states get no row.
      java.util.Collection closedStates = workflow.getClosedStates();
      
    
      // Each project is loaded with access control off. Access or not-found errors are reported
      // and leave pjDoc null, so that project is skipped.
      for (int j = 0; j < _relevant_project_ids.size(); ++j) {
         DocumentLink pj = _relevant_project_ids.get(j).documentLinkValue();

         // Filter out closed or archived projects, don't care them
         pj.setAccessControl(false);
         Document pjDoc = null;
         try {
            pjDoc = application.getDocument(pj);
         } catch (AccessException ax) {         
           application.handleException(ax);
         } catch (DataNotFoundException ax2) {
            application.handleException(ax2);        
         }
         
         // Ignore also broken or deleted document instances
         if (pjDoc != null && !pjDoc.getValue("Active").isNull()) {
           Value activeState = pjDoc.getValue("Active");
         if (!closedStates.contains(activeState)) {
            // y only moves on when addProjectData() actually wrote a row, meaning the project had
            // non-zero capacity in at least one period.
            y = addProjectData(capacity, pj, topProjectsOnly, y, sheet, period);
           }
         }

      }

      // Finally, add also data for other non-project activities
      y = addProjectData(capacity, null, topProjectsOnly, y, sheet, period);

      // Absences row
      double[] sum = capacity.getAbsenceCapacity(false);
      // The absences row is written only if some period has a non-zero value. Example: {0, 0, 4.5}
      // produces the row, while {0, 0, 0} does not.
      boolean absencesFound = false;
      for (int x2 = 0; x2 < sum.length; x2++) {
         double i = sum[x2];
         if (i != 0.0) {
            absencesFound = true;
         }
      }
      if (absencesFound) {
         // Period headers in row 0 are written again here with the same text as the project rows,
         // so the header row is filled even if no project row was written.
         for (int i = 0; i < sum.length; ++i) {
            // First, add absences header:
            if (i == 0) {
               // The Absences label goes into the Project column once, on the first period.
               setFieldValue("Project", y, application.getCaption("Chart", "Absences"));
            }

            String xHeaderString = "";
            TimePeriod period_i = capacity.getPeriodInterval(i);
            DateTime startDate_i = period_i.getStart();
            DateTime endDate_i = period_i.getEnd();
            xHeaderString = CapacityChart.getPeriodStatement(period,
                                                             startDate_i,
                                                             endDate_i) +
                                                             unitDuration;
            double sum_i = sum[i];
            c = new Cell(xHeaderString);
            // Period i goes to column i + startX. With startX 4, the first period sits in column
            // 4, right after the fixed columns.
            sheet.set(i + startX, 0, c);
            c = new Cell(sum_i);
            c.setProperty("PRECISION", "2");
            sheet.set(i + startX, y, c);
         }
         // Moves past the absences row. When there are no absences, y is left as it was.
         ++y;
      }

      // again a sep
      ++y;

      // Totals row
      sum = capacity.getTotalCapacity(false);
      // Unlike the absences row, the totals row is always written, even if every period is zero.
      // It sits one blank row below the rows above it.
      for (int i = 0; i < sum.length; ++i) {
         // First, add totals header:
         if (i == 0) {
            // The Total label goes into the Project column once, on the first period.
            setFieldValue("Project", y, application.getCaption("Chart", "Total"));
         }

         String xHeaderString = "";
         TimePeriod period_i = capacity.getPeriodInterval(i);
         DateTime startDate_i = period_i.getStart();
         DateTime endDate_i = period_i.getEnd();
         xHeaderString = CapacityChart.getPeriodStatement(period,
                                                          startDate_i, endDate_i) +
                                                          unitDuration;
         double sum_i = sum[i];
         c = new Cell(xHeaderString);
         sheet.set(i + startX, 0, c);
         c = new Cell(sum_i);
         c.setProperty("PRECISION", "2");  // Up to 2 digits
         sheet.set(i + startX, y, c);
      }

      y += 2;
   }

   /**
    * This method iterates through the periodic capacity for the given
    * project and add the results into the resulting spreadsheet.
    */
   private int addProjectData(PeriodicEmployeeCapacity peci,
                              DocumentLink pj,
                              boolean withinTopProjects,
                              int y,
                              SpreadSheet sheet,
                              String period) {

      // A null pj asks for the capacity of non-project activities. The array has one entry per
      // period interval.
      double[] capa = peci.getCapacity(pj, withinTopProjects, false);

      boolean capacityFound = false;
      // Checks every period. If all are zero, y is returned unchanged and no row is written.
      for (int x = 0; x < capa.length; x++) {
         double capa_i = capa[x];
         if (capa_i != 0) {
            capacityFound = true;
         }
      }

      if (!capacityFound) {
         return y;
      }

      for (int i = 0; i < capa.length; ++i) {
         // Looked up on every period. After the first call the result comes from topProjectCache,
         // and it is null when top projects are off.
         DocumentLink topmost_pj = (pj == null) ? null : getTopProject(pj);

         // NULL means Non-Project Activities: Don't use project + top project
         // columns here.
         if (pj == null) {
            // Non-project activities get the N/A caption in both the Project and TopProject
            // columns.
            setFieldValue("Project", y,
                          application.getCaption("Chart", "N/A"));
            setFieldValue("TopProject", y,
                          application.getCaption("Chart", "N/A"));
         } else {
            // Labels are written once per period with the same values, so the row ends up with a
            // single caption per column.
            setFieldValue("Project", y, application.getCaption(pj, false));
            setFieldValue("TopProject", y,
                          application.getCaption(topmost_pj, false));
         }

         String xHeaderString = "";
         TimePeriod period_i = peci.getPeriodInterval(i);
         DateTime startDate_i = period_i.getStart();
         DateTime endDate_i = period_i.getEnd();
         xHeaderString = CapacityChart.getPeriodStatement(period,
                                                          startDate_i,
                                                          endDate_i) +
                                                          unitDuration;
         double capa_i = capa[i];
         Cell c = new Cell(xHeaderString);
         // The column header is rewritten for every row with the same period statement plus unit
         // suffix.
         sheet.set(i + startX, 0, c);
         c = new Cell(capa_i);
         c.setProperty("PRECISION", "2");  // Up to 2 digits
         sheet.set(i + startX, y, c);
      }
      // Exactly one row is used per project, whatever the number of periods.
      ++y;

      return y;
   }


   /**
    * Groups the given jobs by their employee.
    */
   protected Hashtable sort(CollectionDocument jobs) {
      // Each link is loaded, and the loaded documents are grouped by the string value of their
      // Employee field. The table maps that string to a collection of the documents.
      Hashtable result = new Hashtable();
      for (int i = 0; i < jobs.getDocumentCount(); ++i) {
         DocumentLink employee = jobs.getDocumentLink(i);
         Document employeeData = null;
         try {
            employeeData = application.getDocument(employee);
         } catch (AccessException e) {
            // Documents the user may not access are left out silently. Other datastore errors are
            // reported and that document is left out.
            continue;
         } catch (DatastoreException e) {
            application.handleException(e);
            continue;
         }
         String link = employeeData.stringValue("Employee");
         CollectionDocument jl = (CollectionDocument) result.get(link);
         if (jl == null) {
            // A group is created the first time a key appears, and later documents with the same
            // key are added to it.
            jl = new CollectionDocumentImpl(application, "");
            result.put(link, jl);
         }
         jl.addDocument(employeeData, (byte) 1);
      }

      return result;
   }

   /**
    * Salaries can vary over time! Here, we try to find out and print them,
    * taking the employee contracts within the period into account.
    */
   private String getSalaries(Document employee,
                              DateTime startDate,
                              DateTime endDate) {
      String salaries = "";

      // Load relevant contracts:
      Query query = new Query();
      // Loads all contracts of this employee with access control off, sorted by ContractBegin, so
      // the salaries are listed in contract order.
      query.setDocumentType("EmployeeContract");
      query.setAccessControl(false);  // Ignore access control
      query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
      boolean activityFound = false;
      Sorting sorting = new Sorting(application);
      sorting.sort("ContractBegin", true);
      query.setSorting(sorting);
      double previousPrice = 0.0;

      CollectionDocument result = application.performQuery(query);
      // The chart's Start–End period, used in the overlap tests below.
      TimePeriod period = new TimePeriod(startDate, endDate);
      if (result.getDocumentCount() > 0) {

         for (int i = 0; i < result.getDocumentCount(); i++) {
            // Accept only if inside period:
            Document contract = result.getDocument(i);
            DateTime contractBegin = contract.dateValue("ContractBegin");
            // Stays null when ContractEnd is empty, which the code treats as an open-ended
            // contract.
            DateTime contractEnd = null;
            if (!contract.getValue("ContractEnd").isNull()) {
               contractEnd = contract.dateValue("ContractEnd");
            }

            // Case 1: contractBegin (and possibly contractEnd) lies inside
            // start and end date
            boolean isInside = false;
            // A contract counts if its begin or end lies in the period, if it surrounds the
            // period, or if it is open-ended and began before the start.
            if (period.isInside(contractBegin)) {
               isInside = true;
            } else {
               if (contractEnd != null) {
                  if (period.isInside(contractEnd)) {
                     isInside = true;
                  } else {
                     // Case 2: start date lies between contract_begin and
                     // contract_end:
                     // if (contractBegin < startDate < endDate < contractEnd)
                     if (contractBegin.compare(startDate) < 0 &&
                         endDate.compare(contractEnd) < 0) {
                        isInside = true;
                     }
                  }
               } else {
                  // ContractBegin < startDate
                  if (contractBegin.compare(startDate) < 0) {
                     isInside = true;
                  }
               }
            }

            if (isInside) {

               activityFound = true;

               double price = contract.doubleValue("Salary");
               // The first counted salary is always printed with two decimals. A later one is
               // appended only when it differs from the salary just before it, so 3000, 3000, 3200
               // gives two entries and 3000, 3200, 3000 gives three.
               if (salaries.equals("")) {
                  salaries += StringUtils.printPrecision(price, 2);
                  previousPrice = price;
               } else {
                  if (price != previousPrice) {
                     salaries += ", " + StringUtils.printPrecision(price, 2);
                  }
                  previousPrice = price;
               }
            }
         }  // end for
      }

      // If no contract overlaps the period, or the employee has no contracts at all, the Salary
      // value on the employee document is shown instead.
      if (!activityFound) {
         // Fallback: use the salary of the employee
         double salary = employee.doubleValue("Salary");
         salaries = StringUtils.printPrecision(salary, 2);
      }

      return salaries;
   }

   public void finish(SpreadSheet sheet) {
      // Called once by evaluate() after all rows have been written.
      generateColumnHeaders();
   }

   public void format(DocumentWriter out) {
      // title
      String title = getTitle();
      // Uses the parameters stored by evaluate(), so format() must come after evaluate(). The
      // title is followed by the Start–End dates.
      title += ":  " + parameters.dateValue("Start").getDateString() +
            " - " + parameters.dateValue("End").getDateString();
      Text text = new Text(title);
      text.setBold(true);
      out.add(text);
      out.add(new DocumentWriter.Space());

      // print output of first worksheet "default"
      ChartUtils.addWorksheet(this, out, "", "default");
      ChartUtils.addDefaultParameterInfo(this, out);
   }

   /**
    * Registers the same class under the name PerformDetailedUtilizationChart in both the
    * CapacityChart and EmployeeChart groups.
    */
   @Override
   public void registerChart() {
      /**
       * Register this chart class under multiple names.
       */
      ChartRegistry.registerChart(
            "CapacityChart",
            "PerformDetailedUtilizationChart", getClass());
      ChartRegistry.registerChart(
            "EmployeeChart",
            "PerformDetailedUtilizationChart", getClass());
   }
}
