package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.projectile.Projectile;
import java.util.Hashtable;
import java.util.Vector;

/** Project business class */
public class Project extends BusinessObjectImpl {

  /**
   * Computes and returns the estimated cost of this project.
   * 
   * @param deep If deep, all subprojects are also included
   * @param recalculateCache Cache for recalculating the exchange rate
   * @return The estimated cost for this project
   */

  public de.norvovex.projectile.Cost getEstimatedCost(boolean deep, boolean useAccess,
      com.infodesire.v20.util.DateTime begin, com.infodesire.v20.util.DateTime end,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache) throws DatastoreException {
    // this is quite hard, we must pull all different cost types together..
    // and the subprojects, of course.

    if (document == null)
      return null;

    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
    // sum up for this project..
    Value actualCost = new Value(0.0);

    // Only this project's own job and budget costs. Subprojects are added by the deep branch
    // below.
    actualCost.setValue(getJobCost(true, begin, end, recalculateCache) + getBudgetCost(true, begin, end));
    Value externalCost = new Value(0.0);
    externalCost.setValue(getJobCost(false, begin, end, recalculateCache) + getBudgetCost(false, begin, end));

    if (deep) {
      // add all costs for subprojects
      CollectionDocument allSubs = getSubprojects(false, useAccess);

      for (int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);
        de.norvovex.projectile.Cost temp =
            new Project(subProject).getEstimatedCost(true, useAccess, begin, end, recalculateCache);

        Value subCost = temp.getInternalEstimated();

        // add to all costs
        actualCost.setValue(actualCost.doubleValue() + subCost.doubleValue());

        externalCost.setValue(externalCost.doubleValue() + temp.getExternalEstimatedNetto().doubleValue());
      }
    }

    // In Cost, the first and fifth arguments hold internal and external estimated cost. The actual
    // slots stay null.
    return new de.norvovex.projectile.Cost(actualCost, null, null, null, externalCost, null, projectile);
  }

  /** Gets the total budget cost. */
  public double getBudgetCost(boolean internal, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end) {
    CollectionDocument allBudgets = getActualBudgets(false, false);
    double budgetTotal = 0;

    for (int i = 0; i < allBudgets.getDocumentCount(); i++) {
      Document budget = allBudgets.getDocument(i);
      // Each budget amount is scaled by its overlap factor with begin..end. Null bounds are passed
      // straight to Budget.getOverlap.
      double factor = Budget.getOverlap(budget, begin, end);

      if (internal)
        budgetTotal += factor * budget.doubleValue("BudgetIntern");
      else
        budgetTotal += factor * budget.doubleValue("BudgetExtern");
    }

    return budgetTotal;
  }

  /** gets the cost of all jobs */
  public double getJobCost(boolean internal, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end, de.norvovex.pmkernel.cache.ComputationCache recalculateCache)
      throws DatastoreException {

    Application application = document.getApplication();

    CollectionDocument allJobs = getJobs(false, true, true, true);
    double cost = 0;

    for (int i = 0; i < allJobs.getDocumentCount(); i++) {
      DocumentLink jobLink = allJobs.getDocumentLink(i);
      // The link is resolved with access control switched off. A job that still throws
      // AccessException is logged and left out, so one unreadable job does not abort the whole
      // sum.
      jobLink.setAccessControl(false);

      Document job = null;
      try {
        job = application.getDocument(jobLink);
      }
      catch (AccessException ex) {
        application.log(ex);
        continue;
      }

      Job jobUtil = new Job(job);
      cost += jobUtil.getCostDouble(internal, begin, end, recalculateCache);
    }
    return cost;
  }

  /** Gets the total cost of all periodic costs */
  protected double getPeriodCost() {
    double cost = 0;

    Application application = document.getApplication();
    Query q = new Query();
    // Sums SumTotal over all PeriodCosts documents linked to this project, regardless of how many
    // periods have passed.
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setDocumentType("PeriodCosts");
    q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));

    CollectionDocument allPeriodic = application.performQuery(q);

    for (int i = 0; i < allPeriodic.getDocumentCount(); i++) {
      Document periodicCost = allPeriodic.getDocument(i);
      cost += periodicCost.doubleValue("SumTotal");
    }
    return cost;
  }

  /**
   * Computes and returns the actual cost of this project so far.
   * 
   * @param deep If deep, all subprojects are also included
   * @param recalculateCache Cache for recalculating the exchange rate
   * @param jobTimes Hashtable with booked job times
   * @return The cost for this project
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache, Hashtable jobTimes)
          throws DatastoreException {
    // Whole lifetime of the project: partial is on and there are no date bounds.
    return getTrackedCost(deep, true, null, null, recalculateCache, jobTimes);
  }

  /**
   * Sums seven kinds of tracked cost. In every array, index 0 is internal cost and index 1 is
   * external cost.
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep, boolean partial,
      com.infodesire.v20.util.DateTime begin, com.infodesire.v20.util.DateTime end,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache, Hashtable jobTimes)
          throws DatastoreException {
    if (document == null)
      return null;

    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    // the jobs
    CollectionDocument allJobs = getJobs(deep, false, true, true);

    Value actualCost = new Value(0.0);

    // jobs
    double[] jobCost = getActualJobCost(partial, begin, end, recalculateCache, jobTimes, allJobs, deep);

    // receipts
    double[] receiptCost = getActualReceiptCost(begin, end, deep);

    // drive
    double[] driveCost = getActualDriveCost(begin, end, deep);

    // travels
    double[] travelCost = getActualTravelCost(begin, end, deep);

    // item sheets
    double[] itemCost = getActualItemCost(begin, end, deep);

    // foreign invoices
    double[] foreignInvoiceCost = getActualForeignInvoiceCost(begin, end, deep);

    // direct costs
    double[] directCost = getActualDirectCost(begin, end, deep);

    // sum
    actualCost.setValue(jobCost[0] + receiptCost[0] + driveCost[0] + travelCost[0] + itemCost[0]
        + foreignInvoiceCost[0] + directCost[0]);
    Value externalCost = new Value(0.0);
    externalCost.setValue(jobCost[1] + receiptCost[1] + driveCost[1] + travelCost[1] + itemCost[1]
        + foreignInvoiceCost[1] + directCost[1]);
    // Results go into the actual slots of Cost (second and sixth arguments). The estimated slots
    // stay null.
    return new de.norvovex.projectile.Cost(null, actualCost, null, null, null, externalCost, projectile);
  }

  /** Gets the whole cost including estimated and actual */
  public de.norvovex.projectile.Cost getCost(boolean deep,
      de.norvovex.pmkernel.cache.ComputationCache recalculateCache, Hashtable jobTimes)
          throws DatastoreException {
    de.norvovex.projectile.Cost tracked = getTrackedCost(deep, recalculateCache, jobTimes);
    de.norvovex.projectile.Cost estimated = getEstimatedCost(deep, recalculateCache);

    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    // Estimated values are taken from one computation and actual values from the other, so both
    // halves follow the same deep setting.
    return new de.norvovex.projectile.Cost(estimated.getInternalEstimated(), tracked.getInternalActual(), null,
        null, estimated.getExternalEstimatedNetto(), tracked.getExternalActualNetto(), projectile);
  }

  /**
   * Returns the cost of jobs only (job time * hourly rate). Optionally, the job cost of all subprojects is
   * also added. This method differs from getActualJobCost in the fact that it might be used for estimated
   * cost, too.
   */
  public de.norvovex.projectile.Cost getTotalJobCost(boolean deep, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end, de.norvovex.pmkernel.cache.ComputationCache recalculateCache,
      Hashtable jobTimes) throws DatastoreException {

    // Only this project's own jobs. Subproject jobs are covered by the deep branch.
    CollectionDocument allJobs = getJobs(false, true);

    double estimatedInternal = getJobCost(true, begin, end, recalculateCache);
    double estimatedExternal = getJobCost(false, begin, end, recalculateCache);

    // deep is false here because subprojects are added by the recursion below. Passing true as
    // well would count their time tracking twice.
    double[] actual = getActualJobCost(true, begin, end, recalculateCache, jobTimes, allJobs, false);
    double actualInternal = actual[0];
    double actualExternal = actual[1];

    if (deep) {
      CollectionDocument subProjects = getSubprojects(false);

      for (int i = 0; i < subProjects.getDocumentCount(); i++) {
        Document sub = subProjects.getDocument(i);
        Project subUtil = new Project(sub);

        // The same jobTimes table is passed through every level, so times found for one subproject
        // are visible to the following ones.
        de.norvovex.projectile.Cost subCost =
            subUtil.getTotalJobCost(true, begin, end, recalculateCache, jobTimes);

        estimatedInternal += subCost.getInternalEstimated().doubleValue();
        estimatedExternal += subCost.getExternalEstimatedNetto().doubleValue();
        actualInternal += subCost.getInternalActual().doubleValue();
        actualExternal += subCost.getExternalActualNetto().doubleValue();
      }
    }
    Application application = document.getApplication();

    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

    return new de.norvovex.projectile.Cost(new Value(estimatedInternal), new Value(actualInternal), null,
        null, new Value(estimatedExternal), new Value(actualExternal), projectile);
  }

  /** Get time recording sheets cost */
  public double[] getActualJobCost(boolean partial, com.infodesire.v20.util.DateTime begin,
      com.infodesire.v20.util.DateTime end, de.norvovex.pmkernel.cache.ComputationCache recalculateCache,
      Hashtable jobTimes, CollectionDocument allJobs, boolean deep) throws DatastoreException {

    Projectile projectile = (Projectile) document.getApplication().getComponentOfType(Projectile.class);

    // With no job list supplied, only this project's own jobs are used, and deep is forced off so
    // the time-tracking query matches that list.
    if (allJobs == null) {
      allJobs = getJobs(false, true);
      deep = false;
    }

    ConsultingModule consultingModule = (ConsultingModule) application.getModule("Consulting");
    boolean takeAssessableTime = false;
    if (consultingModule != null) {
      takeAssessableTime = consultingModule.getConsultingConfig().getUseAssessableTime();
    }

    double[] cost = new double[2];
    cost[0] = 0;
    cost[1] = 0;
    // The consulting configuration chooses between assessable and actual time. The same field name
    // is used for the stored job total and for the template check.
    String timeField = "ActualTime";
    if (takeAssessableTime)
      timeField = "AssessableTime";

    // A total stored on the job itself is used only when no period is requested and the Job
    // template has that field. With begin or end set, times always come from getJobTime or the
    // time-tracking query below.
    boolean useActualTime =
        (begin == null && end == null && application.getTemplate("Job").hasValue(timeField));

    // Hashtable that maps a job id to its associated external pay level

    Hashtable jobPricesExternal = new Hashtable();

    for (int i = 0; i < allJobs.getDocumentCount(); i++) {
      Document job = allJobs.getDocument(i);
      Job jobUtil = new Job(job);

      double external;

      external = jobUtil.getHourlyPriceExternal(recalculateCache, true);

      if (useActualTime) {
        // Uses the job's stored time if present, otherwise the cached time in jobTimes. If neither
        // exists, the external hourly rate is remembered under the job id so the query below can
        // price the job's tracked rows.
        if (!job.getValue(timeField).isNull()) {
          double jobTime = job.doubleValue(timeField);
          cost[1] += jobTime * external;
        }
        else {

          Double jobTime = projectile.getJobTime(jobTimes, new DocumentLink(job), begin, end);
          if (jobTime == null) {
            jobPricesExternal.put(job.stringValue("Job"), new Double(external));
          }
          else
            cost[1] += jobTime.doubleValue() * external;
        }
      }
      else {
        Double jobTime = projectile.getJobTime(jobTimes, new DocumentLink(job), begin, end);
        if (jobTime == null) {
          jobPricesExternal.put(job.stringValue("Job"), new Double(external));
        }
        else
          cost[1] += jobTime.doubleValue() * external;
      }

      // Internal pay level
      boolean takeSalary = jobUtil.compareProjectEmployeeSociety(recalculateCache);
      
      // The internal side counts salary only, and only when partial is requested and
      // compareProjectEmployeeSociety is true. In every other case it counts the full cost of the
      // job pricing.
      if( partial && takeSalary )
        cost[0] += jobUtil.getJobPricing(recalculateCache).getSalary(begin, end, null, recalculateCache);
      else
        cost[0] += jobUtil.getJobPricing(recalculateCache).getFullCost(begin, end, null, recalculateCache);      
      // Resource usage is charged to the external figure only.
      double resourceTime = Job.getTrackedResourceTime(job, begin, end);
      double resourcePrice = Job.getResourcePrice(job, recalculateCache);
      cost[1] += resourceTime * resourcePrice;

    }

    // The time-tracking query runs only when at least one job had no usable time, i.e. no stored
    // value and no entry in jobTimes. These jobs are priced from their individual time-tracking
    // rows instead.
    if (jobPricesExternal.size() != 0) {
      Query q = new Query();
      q.setAccessControl(false);
      q.setDocumentType("TimeTracking");
      q.setSpecialProperty("SQL_FieldRequired_1", new Value("Job"));
      q.setSpecialProperty("SQL_FieldRequired_2", new Value("Time"));

      q.setAccessControl(false);

      q.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));

      if (useActualTime)
        q.add(Query.exp("Job.ActualTime", "=", new Value((byte) 2)));
      if (begin != null)
        q.add(Query.exp("TimeTracking.Date", ">=", new Value(begin)));
      if (end != null)
        q.add(Query.exp("TimeTracking.Date", "<=", new Value(end)));
      // Without deep, the time-tracking query is limited to this project's jobs. With deep, it
      // reads all time tracking, and only rows whose job id was put into jobPricesExternal above
      // are counted.
      if (!deep) {
        q.add("Job.Project", "=", new Value(document.createDocumentLink()));
      }

      // The iterator shares the caller's cost array, so its additions to cost[1] land directly in
      // the array returned at the end of this method.
      class IterateTimetrackings extends QueryResultIterator {

        private Hashtable jobPricesExternal;
        private boolean takeAssessableTime;
        private double cost[];
        private DateTime begin;
        private DateTime end;
        private Hashtable jobTimes;

        public IterateTimetrackings(Application application, Hashtable jobPricesExternal,
            boolean takeAssessableTime, double[] cost, DateTime begin, DateTime end, Hashtable jobTimes) {
          super(application, false);
          this.jobPricesExternal = jobPricesExternal;
          this.takeAssessableTime = takeAssessableTime;
          this.cost = cost;
          this.begin = begin;
          this.end = end;
          this.jobTimes = jobTimes;
        }

        public boolean iterateImpl(Document tt) {
          String job = tt.stringValue("Job");
          Double prices = (Double) jobPricesExternal.get(job);
          if (prices != null) {
            double time = 0;
            // With assessable time configured, each row's time comes from
            // TimeTracking.getAssessableTime instead of the raw Time field.
            if (!takeAssessableTime)
              time = tt.doubleValue("Time");
            else {
              TimeTracking ttUtil = new TimeTracking(tt);
              time = ttUtil.getAssessableTime();
            }
            cost[1] += prices.doubleValue() * time;
            // add the job time to jobTimes of projectile
            addJobTime(jobTimes, tt.stringValue("Job"), begin, end, time);
          }
          return true;
        }
      }

      QueryResultIterator iterateTimeTrackings =
          new IterateTimetrackings(application, jobPricesExternal, takeAssessableTime, cost, begin, end, jobTimes);
      application.getDefaultDatastore().query(q, iterateTimeTrackings);

      // now we have jobTimes. Apply these to cost
      projectile.applyJobTimes(jobTimes, begin, end);
    }
    return cost;
  }

  /** Gets the total cost of all periodic costs, but only those that occured so far */
  protected double getActualPeriodCost() {
    double cost = 0;

    Application application = document.getApplication();
    Query q = new Query();
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setDocumentType("PeriodCosts");
    q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(
        document))));

    CollectionDocument allPeriodic = application.performQuery(q);
    for (int i = 0; i < allPeriodic.getDocumentCount(); i++) {
      Document periodicCost = allPeriodic.getDocument(i);
      int periods = 0;
      DateTime now = new DateTime();

      DateTime begin = periodicCost.dateTimeValue("DateBegin");
      DateTime end = periodicCost.dateTimeValue("DateEnd");

      // Stepping works on a copy, so the document's DateBegin value is not moved.
      DateTime actual = new DateTime(begin);

      // period field codes passed to DateTime.add
      int periodType = -1;
      int periodMultiplier = 1; // normally, one period per period

      String periodTypeString = periodicCost.stringValue("Period");
      if (periodTypeString.equals("Daily"))
        periodType = 6;
      if (periodTypeString.equals("Weekly"))
        periodType = 3;
      if (periodTypeString.equals("Monthly"))
        periodType = 2;
      // A quarter is counted as three monthly steps.
      if (periodTypeString.equals("Quartal")) {
        periodType = 2;
        periodMultiplier = 3;
      }
      if (periodTypeString.equals("Yearly"))
        periodType = 1;

      // Counts every period whose start lies neither after now nor after DateEnd, so a period is
      // charged as soon as it begins. For example, monthly from January 1 with now on March 15
      // gives three periods: January, February and March.
      while (actual.compare(now) != 1) {
        if (actual.compare(end) == 1)
          break;
        actual.add(periodMultiplier, periodType);
        periods++;
      }

      // Each counted period is charged the full AmountTotal. For example, 3 periods at 100.0 give
      // 300.0.
      cost += periodicCost.doubleValue("AmountTotal") * periods;
    }

    return cost;
  }
  
  /** Gets the total cost made for all receipts */
  public double[] getActualReceiptCost() {
    // No date bounds and this project only.
    return getActualReceiptCost(null, null, false);
  }
  
  /** Gets the total cost made for all receipts */
  public double[] getActualReceiptCost(DateTime begin, DateTime end, boolean deep) {
    double[] cost = new double[2];
    cost[0] = 0;
    cost[1] = 0;

    Vector queryExpressions = new Vector();
    
    QueryExpression expression1 =
      new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);

    if( begin != null ) {
      // A date bound is added only when it is given, so a null begin or end leaves that side of
      // the range open.
      queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));      
    }
    if( end != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));      
    }
    
    Vector queryProjectExpressions = new Vector();    
    CollectionDocument allReceipt = getActualOfType(deep, false, "Receipt", queryProjectExpressions, queryExpressions);

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      // Amount feeds the internal figure and AmountTotal the external one, matching the boolean
      // overloads.
      cost[0] += receipt.doubleValue("Amount");
      cost[1] += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  /** Gets the total cost made for all receipts */
  public double getActualReceiptCost(boolean internal) {
    double cost = 0;

    Vector queryExpressions = new Vector();
    QueryExpression expression1 =
        new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);

    Vector queryProjectExpressions = new Vector();
    CollectionDocument allReceipt =
        getActualOfType(false, true, "Receipt", queryProjectExpressions, queryExpressions);

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      if (internal)
        cost += receipt.doubleValue("Amount");
      else
        cost += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  /** Gets the total cost made for all direct cost items */
  public double[] getActualDirectCost() {
    return getActualDirectCost(null, null, false);
  }
  
  /** Gets the total cost made for all direct cost items */
  public double[] getActualDirectCost(DateTime begin, DateTime end, boolean deep) {
    double[] cost = new double[2];
    cost[0] = 0;
    cost[1] = 0;

    Vector queryExpressions = new Vector();
    if( begin != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 5, new Value(begin)));      
    }
    if( end != null ) {
      queryExpressions.addElement(new QueryExpression("Date", (byte) 3, new Value(end)));      
    }
    
    CollectionDocument allReceipt = getActualOfType(deep, false, "DirectCost", null, queryExpressions);

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      cost[0] += receipt.doubleValue("Amount");
      cost[1] += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  
  /** Gets the total cost made for all direct cost items */
  public double getActualDirectCost(boolean internal) {
    double cost = 0;

    CollectionDocument allReceipt = getActualOfType(false, true, "DirectCost");

    for (int i = 0; i < allReceipt.getDocumentCount(); i++) {
      Document receipt = allReceipt.getDocument(i);
      if (internal)
        cost += receipt.doubleValue("Amount");
      else
        cost += receipt.doubleValue("AmountTotal");
    }
    return cost;
  }

  /** Gets the total cost made for all driving related documents */
  public double[] getActualDriveCost(DateTime begin, DateTime end, boolean deep) {

    Vector queryExpressions = new Vector();
    QueryExpression expression1 =
        new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);
    
    // If no interval expression is returned, drives are not limited by date.
    QueryExpression timeFrameExpression = Travel.getIntervalQuery(begin, end, "DriveBegin", "DriveEnd");
    if( timeFrameExpression != null ) {
      queryExpressions.add(timeFrameExpression);
    }

    Vector queryProjectExpressions = new Vector();
    CollectionDocument allDocuments =
        getActualOfType(deep, false, "Drive", queryProjectExpressions, queryExpressions);

    double[] sum = new double[2];
    sum[0] = 0;
    sum[1] = 0;
    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Drive documentUtil = new Drive(document);

      sum[0] += documentUtil.driveCost(documentUtil.getAlternative())[0];
      sum[1] += documentUtil.driveCost(documentUtil.getAlternative())[1];
    }

    return sum;
  }

  /** Gets the total cost made for all driving related documents */
  public double getActualDriveCost(boolean internal) {

    Vector queryExpressions = new Vector();
    QueryExpression expression1 =
        new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
    queryExpressions.addElement(expression1);

    Vector queryProjectExpressions = new Vector();
    CollectionDocument allDocuments =
        getActualOfType(false, true, "Drive", queryProjectExpressions, queryExpressions);

    double sum = 0;
    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Drive documentUtil = new Drive(document);

      if (internal)
        sum += documentUtil.driveCost(documentUtil.getAlternative())[0];
      else
        sum += documentUtil.driveCost(documentUtil.getAlternative())[1];
    }

    return sum;
  }
  
  /** Gets the total cost made for all travelings */
  public double[] getActualTravelCost() {
    // No date bounds and this project only.
    return getActualTravelCost(null, null);
  }
  
  /** Gets the total cost made for all travelings */
  public double[] getActualTravelCost(DateTime begin, DateTime end) {
    return getActualTravelCost(begin, end, false);
  }

  /** Gets the total cost made for all travelings */
  public double[] getActualTravelCost(DateTime begin, DateTime end, boolean deep) {

    // Travels are selected by begin and end inside getActualTravels.
    CollectionDocument allDocuments = getActualTravels(deep, false, begin, end);
    double[] sum = new double[2];
    sum[0] = 0;
    sum[1] = 0;

    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Travel documentUtil = new Travel(document);
      sum[0] += documentUtil.travelCost()[0];
      sum[1] += documentUtil.travelCost()[1];
    }

    return sum;
  }

  /** Gets the total cost made for all travelings */
  public double getActualTravelCost(boolean internal) {

    CollectionDocument allDocuments = getActualTravels(false, false);
    double sum = 0;

    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      Travel documentUtil = new Travel(document);

      if (internal)
        sum += documentUtil.travelCost()[0];
      else
        sum += documentUtil.travelCost()[1];
    }

    return sum;
  }

  /** Gets the total cost made for all item sheets */
  public double[] getActualItemCost() {
    // No date bounds and this project only.
    return getActualItemCost(null, null, false);
  }

  /** Gets the total cost made for all item sheets */
  public double[] getActualItemCost(DateTime begin, DateTime end, boolean deep) {
    Application application = document.getApplication();

    CollectionDocument allDocuments = getActualItemSheets(deep, false, begin, end);
    double[] sum = new double[2];
    sum[0] = 0;
    sum[1] = 0;

    for (int i = 0; i < allDocuments.getDocumentCount(); i++) {
      Document document = allDocuments.getDocument(i);
      ItemSheet itemUtil = new ItemSheet(document);

      // An item whose price lookup fails is logged and skipped. If only the external price fails,
      // its internal price has already been added, so the two sums can cover different items.
      try {
        sum[0] += itemUtil.getPriceInternal();
        sum[1] += itemUtil.getPriceExternal();
      }
      catch (DatastoreException ex) {
        application.log(ex);
      }
      catch (AccessException ex) {
        application.log(ex);
      }
    }

    return sum;
  }

  /**
   * The document these methods read. getEstimatedCost and getTrackedCost return null when it is
   * null, while the other methods dereference it directly.
   */
  protected Document document;
}
