package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Project document and some additional functionality
 */
public class Project extends BusinessObjectImpl {
  
  /**
   * When this is null, getTime, getEstimatedCost and getTrackedCost return null. The job cost
   * methods require it to be set.
   */
  protected Document document;
  
  /**
   * Groups time trackings by their Job string into one collection per job. Entries already in the
   * table are added to, never replaced, so loading the same trackings twice counts them twice.
   */
  private void addTimeTrackingsToTable(Hashtable timetrackings, CollectionDocument allTT) {
    Application application = document.getApplication();
    
    // store time trackings in table
    for(int i = 0; i < allTT.getDocumentCount(); i++) {
      Document tt = allTT.getDocument(i);
      
      CollectionDocument ttsForJob = (CollectionDocument)timetrackings.get(tt.stringValue("Job"));
      if(ttsForJob == null) {
        ttsForJob = new CollectionDocumentImpl(application, "");
        timetrackings.put(tt.stringValue("Job"), ttsForJob);
      }
      ttsForJob.addDocument(tt);
      
    }
    
  }
    
  /**
   * Get total time for this project. 
   *
   * The total time is either null (unable to calculeate the worked time) or a
   * valid number. The state is a percent number or an explanatoy (multi-line)
   * text. If the state is an explanatory text, the total time is always null. The
   * estimated time may be undefined (null). If state is calulated, estimated is
   * never undefined.
   *
   * The achieved state is the state according to time plan. This means that for
   * every project-job the percent state is time plan is multiplied with the
   * estimated total job time. The sum of the calculated achieved times is then
   * divided by the estimated total project time. The result is the achieved
   * state.<p>
   * 
   * @param deep recursively add times for subprojects
   * @param useAccessControl use access control to query all sub projects
   * @param timetrackings an optional hashtable containing all optionally required
   * time trackings. If noEntryIsZero is <code>false</code> and this table is
   * empty, it is filled with required time trackings before continuing
   * @param noEntryIsZero if <code>true</code>, jobs without a mapping to their
   * tracked times will use zero as tracked times comparing timetrackings,
   * otherwise query is performed. If false and timetrackings is empty, timetrackings
   * will be filled with times using query. If timtrackings is not empty and
   * noEntryIsZero is <code>false</code>, jobs without associated times in 
   * timetrackings or with zero are checked using query. 
   */
  public Status getTime(boolean deep, boolean useAccessControl, Hashtable timetrackings, boolean noEntryIsZero) {
    return getTime(deep, useAccessControl, timetrackings, noEntryIsZero, null, null);
  }
  
  /**
   * Get total time for this project.
   *
   * The total time is either null (unable to calculate the worked time) or a
   * valid number. The state is a percent number or an explanatory (multi-line)
   * text. If the state is an explanatory text, the total time is always null. The
   * estimated time may be undefined (null). If state is calculated, estimated is
   * never undefined.
   *
   * The achieved state is the state according to time plan. This means that for
   * every project-job the percent state is time plan is multiplied with the
   * estimated total job time. The sum of the calculated achieved times is then
   * divided by the estimated total project time. The result is the achieved
   * state.
   *
   * @param deep recursively add times for subprojects
   * @param useAccessControl use access control to query all sub projects
   * @param timetrackings an optional hashtable containing all optionally required
   * time trackings. If noEntryIsZero is <code>false</code> and this table is
   * empty, it is filled with required time trackings before continuing
   * @param noEntryIsZero if <code>true</code>, jobs without a mapping to their
   * tracked times will use zero as tracked times comparing timtrackings,
   * otherwise query is performed. If false and timetrackings is empty,
   * timetrackings will be filled with times for this project using query.
   * If timtrackings is not empty and noEntryIsZero is <code>false</code>, jobs
   * without associated times in timetrackings or with zero are checked using
   * query.
   * @param start the optional start date, will only consider time trackings
   * being after
   * @param end the optional end date, will only consider time trackings
   * being before
   * @return the status
   */
  public Status getTime(boolean deep, 
                        boolean useAccessControl, 
                        Hashtable timetrackings, 
                        boolean noEntryIsZero,
                        DateTime start,
                        DateTime end) {
    
    Value time             = new Value(0.0);
    Value estimated        = new Value(0.0);
    Value state            = new Value(0.0);
    Vector comment        = new Vector();
    Vector allStates = new Vector();
    double totalTime     = 0.0;

    if(document == null) return null;
    
    Application application = document.getApplication();
    
    boolean useActualTime = application.getTemplate("Job").hasValue("ActualTime");
    // A job's stored actual time is not limited to a period, so it is only used when no start or
    // end is given. As a result, the date filters are only ever needed in the query branch below.
    if (start != null || end != null)
      useActualTime = false;
    
    CollectionDocument jobs = getJobs(deep, useAccessControl);

    // fill the table with time trackings when none are given
    if (noEntryIsZero == false && timetrackings.size() == 0)
    {
      // Only jobs without a stored actual time are queried. Jobs that have one get no table entry
      // and fall through to the stored value further down.
      if (useActualTime) {
        // only load missing actual times
        Vector jobsWoActual = new Vector();
        
        // select actual times missing
        for(int i = 0; i < jobs.getDocumentCount(); i++) {
          Document job = jobs.getDocument(i);
          
          if (job.getValue("ActualTime").isNull())
            jobsWoActual.addElement(job);
          
        }

        // query 
        Projectile projectile = (Projectile)document.getApplication().getData("Projectile");
        int maxPackageSize = projectile.getMaxQueryExpressions();
        
        Vector queryPackages = new Vector();
        
        Vector actualQueryPackage = new Vector();
        
        // Job conditions are grouped into packages of at most maxPackageSize expressions, so each
        // query stays within that limit. For example, 7 jobs with a limit of 3 give packages of 3,
        // 3 and 1. If the limit is zero, every condition ends up in the single remainder package.
        for(int jobID = 0; jobID < jobsWoActual.size(); jobID++) {
          Document job = (Document)jobsWoActual.elementAt(jobID);
          
          actualQueryPackage.addElement(Query.exp("Job", "=", job.getValue("Job")));
          
          if (actualQueryPackage.size() == maxPackageSize)
          {
            QueryExpression[] expressions = new QueryExpression[maxPackageSize];
            for(int i = 0; i < maxPackageSize; i++) { 
              expressions[i] =  (QueryExpression)actualQueryPackage.elementAt(i);
            }
            queryPackages.addElement(new QueryExpression(false, expressions));
            
            actualQueryPackage = new Vector();
          }
        }
        
        if (actualQueryPackage.size() != 0)
        {
          // A remainder of one condition is queried as it stands, without a wrapping expression.
          if (actualQueryPackage.size() == 1)
            queryPackages.addElement(actualQueryPackage.elementAt(0));
          else {
            QueryExpression[] expressions = new QueryExpression[actualQueryPackage.size()];
            for(int i = 0; i < actualQueryPackage.size(); i++) { 
              expressions[i] =  (QueryExpression)actualQueryPackage.elementAt(i);
            }
            queryPackages.addElement(new QueryExpression(false, expressions));
          }
        }
        
        
        for(int i = 0; i < queryPackages.size(); i++) {
          Query q = new Query();
          q.setDocumentType("TimeTracking");
          
          // Only the Time and Job fields of each time tracking are requested. These are what the
          // table grouping and the time calculation read.
          q.setSpecialProperty("SQL_FieldRequired_1", new Value("Time"));
          q.setSpecialProperty("SQL_FieldRequired_2", new Value("Job"));
           
          q.add((QueryExpression)queryPackages.elementAt(i));
          CollectionDocument timeTrackingsCollection = application.performQuery(q);
          
          addTimeTrackingsToTable(timetrackings, timeTrackingsCollection);
        }  
      } else {
        Query q = new Query();
        q.setSpecialProperty("SQL_FieldRequired_1", new Value("Time"));
        q.setSpecialProperty("SQL_FieldRequired_2", new Value("Job")); 
        
        q.setDocumentType("TimeTracking");
        
        // This joins each time tracking to its job and keeps only jobs whose Project link is this
        // project's document.
        q.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
        q.add(Query.exp("Job.Project", "=", new Value(new DocumentLink(document))));
        
        // optional query on dates
        if (start != null)
          q.add(Query.exp("Date", ">=", new Value(start)));

        if (end != null)
          q.add(Query.exp("Date", "<=", new Value(end)));
        
        CollectionDocument allTT = application.performQuery(q);
        addTimeTrackingsToTable(timetrackings, allTT);
      }
    }
    
    for(int i = 0; i < jobs.getDocumentCount(); i++) {
        
      DocumentLink jobLink = jobs.getDocumentLink(i);
      Document job  = null;
      // With access control off, the job is read even if the current user may not see it.
      if(!useAccessControl) jobLink.setAccessControl(false);

      try {
        job = application.getDocument(jobLink);
      } catch (AccessException ex) {
        ExceptionHandler.handle(ex);
        comment.addElement(application.getCaption(jobLink) + ":" + application.getCaption("AccessException"));
        continue;
      } catch (DataNotFoundException ex) {
        ExceptionHandler.handle(ex);
        comment.addElement(application.getCaption(jobLink) + ":" + application.getCaption("DataNotFoundException"));
        continue;
      }

      Job jobUtil    = new Job(job);
      Status jobState = null;

      CollectionDocument ttForJob = (CollectionDocument)timetrackings.get(job.stringValue("Job"));
      
      new Employee(jobUtil.getEmployee(false)).getCalendar();
      
      // No table entry means either that no time was loaded for this job or that its stored actual
      // time is to be used.
      if(ttForJob == null) // either compute or are zero
      {
        if(noEntryIsZero) {
          jobState = new Status(new Value(0.0), 
                                  new Value(0.0), 
                                  new Vector(), 
                                  new Value(0.0));
        }
        else {
          // either use actual times of job or compute
          if (useActualTime && !job.getValue("ActualTime").isNull())
            jobState = jobUtil.getActualTime(false);
          else {
            jobState = jobUtil.getActualTime(new CollectionDocumentImpl(application, ""));
            // With a period, the job's estimate is replaced by its estimated working time inside
            // that period. A missing bound falls back to the job's planning dates. If the estimate
            // fails, it is logged and left at 0, so the job then has no weight in the state.
            if (start != null || end != null)
            {
              DateTime realStart = start;
              if (realStart == null)
                realStart = job.dateTimeValue("BeginDatePlanning");
              DateTime realEnd = end;
              if (realEnd == null)
                realEnd = job.dateTimeValue("EndDatePlanning");
              
              double estimatedTime = 0;
              try {
                estimatedTime = 
                        jobUtil.getEstimatedWorkingTime(realStart, realEnd, false, false, null, null);
              } catch(DatastoreException ex) {
                application.log(ex);
              }
                
              // sadly the state must be modified by the estimated time
              jobState = new Status(jobState.getTime(), 
                                    jobState.getState(), 
                                    jobState.getComment(), 
                                    new Value(estimatedTime));
            }
          }
        }
      }
      else // values are given as input :-)
      {
        // Same period rule as above, applied to the times taken from the table.
        jobState = jobUtil.getActualTime(ttForJob);
        if (start != null || end != null)
        {
          DateTime realStart = start;
          if (realStart == null)
            realStart = job.dateTimeValue("BeginDatePlanning");
          DateTime realEnd = end;
          if (realEnd == null)
            realEnd = job.dateTimeValue("EndDatePlanning");

          double estimatedTime = 0;
          try {
            estimatedTime = 
                    jobUtil.getEstimatedWorkingTime(realStart, realEnd, false, false, null, null);
          } catch(DatastoreException ex) {
            application.log(ex);
          }

          // sadly the state must be modified by the estimated time
          jobState = new Status(jobState.getTime(), 
                                jobState.getState(), 
                                jobState.getComment(), 
                                new Value(estimatedTime));
        }
      }

      allStates.addElement(jobState);

      // Once one job has no time, the project time becomes null and stays null, because the sum
      // below is only updated while the total is not null. The job's comment lines are then
      // collected under its display name.
      if(jobState.getTime() == null || jobState.getTime().isNull()) {
        if(!time.isNull())
          time = new Value((String)null);
        
        // Comment lines of one job are joined with tabs into a single entry.
        ItemString commentString = new ItemString("\t");
        Vector comments = jobState.getComment();
        for(int j = 0; j < comments.size(); j++) {
          commentString.add((String)comments.elementAt(j));
        }
        comment.addElement(job.getDisplayName()+":"+commentString.toString());
      } else {
        if(!time.isNull()) {
          time.setValue(time.doubleValue() + jobState.getTime().doubleValue());
        }
      }

      // Same rule as for the time: one job without an estimate makes the project estimate null for
      // good, and its comments are collected.
      if(jobState.getEstimatedTime() == null || jobState.getEstimatedTime().isNull()) {
        if(!estimated.isNull())
          estimated = new Value((String)null);
        
        ItemString commentString = new ItemString("\t");
        Vector comments = jobState.getComment();
        for(int j = 0; j < comments.size(); j++) {
          commentString.add((String)comments.elementAt(j));
        }
        comment.addElement(job.getDisplayName()+":"+commentString.toString());
      } else {
        if(!estimated.isNull()) {
          estimated.setValue(estimated.doubleValue() + jobState.getEstimatedTime().doubleValue());
        }
      }
    
    }

    // From here on, a time that could not be calculated is carried as caption text instead of a
    // number.
    if(time.isNull())
      time = new Value(application.getCaption("UnableToCalculateProjectTime"));
    
    // Without a total estimate no state can be weighted, so the state and the estimate are both
    // returned as the caption text.
    if(estimated.isNull())
      return new Status(time,
                        new Value(application.getCaption("UnableToCalculateEstimatedProjectTime")),
                        comment,
                        new Value(application.getCaption("UnableToCalculateEstimatedProjectTime")));

    // A total estimate of zero would divide by zero when weighting, so the state is reported as
    // 100 instead.
    if(estimated.doubleValue() == 0) { // cannot determine time sheet state
      return new Status(time, new Value(100), comment, estimated);
    }
    
    // The achieved state is a weighted mean: each job's state counts by its share of the total
    // estimate. For example, jobs estimated at 30 and 10 with states 50 and 100 give 0.75 * 50 +
    // 0.25 * 100 = 62.5. A job with no estimate gets weight zero, and a job with no state adds
    // nothing.
    for(int i = 0; i < allStates.size(); i++) {
      Status jobState = (Status)allStates.elementAt(i);
      
      double relevance = 0.0;
      if(jobState.getEstimatedTime() != null && !jobState.getEstimatedTime().isNull()) {
        relevance = jobState.getEstimatedTime().doubleValue() / estimated.doubleValue();
      }
      
      if(jobState.getState() != null && !jobState.getState().isNull()) {
        state.setValue(state.doubleValue() + (relevance * jobState.getState().doubleValue()));
      }
      
    }
    return new Status(time, state, comment, estimated);
  }
  
  /**
   * Get the estimated cost for the hole project. Cost information is added
   * for subprojects, when deep is set to true.
   *
   * The estimated cost is the job cost plus the budget cost.
   * Internal values with units are costs.
   */
  public de.norvovex.projectile.Cost getEstimatedCost(boolean deep,
                               RecalculateCache recalculateCache)
                               throws DatastoreException {
    return getEstimatedCost(deep, null, null, recalculateCache);
  }
  
  /**
   * Get the estimated cost for the hole project. Cost information is added
   * for subprojects, when deep is set to true.
   *
   * The estimated cost is the job cost plus the budget cost.
   * Internal values with units are costs.
   *
   * @param start the optional start date
   * @param end the optional end date
   */
  public de.norvovex.projectile.Cost getEstimatedCost(boolean deep,
                               DateTime start,
                               DateTime end,
                               RecalculateCache recalculateCache) 
                               throws DatastoreException {
    
    if(document == null) return null;

    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
    
    Value actualCost = new Value(0.0);
    actualCost.setValue(getJobCost(true, start, end, recalculateCache) + 
                        getBudgetCost(true, start, end));
    
    Value externalCost = new Value(0.0);
    externalCost.setValue(getJobCost(false, start, end, recalculateCache) +
                          getBudgetCost(false, start, end));
                                                     
    // Each subproject is asked with deep set, so any subprojects below it are added by that call
    // and not here.
    if(deep) {
      CollectionDocument allSubs = getSubprojects(false);  

      for(int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);

        de.norvovex.projectile.Cost temp = new Project(subProject).getEstimatedCost(true, start, end, recalculateCache);
        Value subCost = temp.getInternalEstimated();

        actualCost.setValue(actualCost.doubleValue() + subCost.doubleValue());
        externalCost.setValue(externalCost.doubleValue() + 
                              temp.getExternalEstimatedNetto().doubleValue());
      }
    }

    // Cost arguments by position: internal estimated first and external estimated net fifth,
    // matching the order used in getCost.
    return new de.norvovex.projectile.Cost(actualCost, null, null, null, externalCost, null, projectile);
  }
  
  /**
   * Get the budget cost for this project. Budget costs are simple summands to
   * the estimated internal cost and the estimated extern cost.
   * With a period given, each budget is weighted by the share of its days
   * lying within the period.
   */
  protected double getBudgetCost(boolean internal, 
                                 DateTime begin,
                                 DateTime end) {
    CollectionDocument allBudgets = getActualBudgets(false, false);
    
    double budgetTotal = 0.0;
    
    for(int i = 0; i < allBudgets.getDocumentCount(); i++) {
      Document budget = allBudgets.getDocument(i);
      
      double factor = 1.0;
      
      // With a period, a budget counts only by the share of its days that lie inside that period.
      // For example, a budget running from day 0 to day 30, with a period from day 10 to day 40,
      // overlaps for 20 days and so counts 20/30 of its amount. A budget with no overlap counts
      // zero.
      if (begin != null || end != null)
      {
        DateTime latestBegin = budget.dateTimeValue("DateBegin");
        if (begin != null && latestBegin.compare(begin) < 0)
          latestBegin = begin;
        
        DateTime earliestEnd = budget.dateTimeValue("DateEnd");
        if (end != null && earliestEnd.compare(end) > 0)
          earliestEnd = end;
        
        if (latestBegin.compare(earliestEnd) > 0) 
          factor = 0.0;
        else {
          factor = latestBegin.daysTill(earliestEnd) / 
                   (double)budget.dateTimeValue("DateBegin").daysTill(budget.dateTimeValue("DateEnd"));
        }
      }
      
      if(internal) budgetTotal+= factor * budget.doubleValue("BudgetIntern");
      else budgetTotal+= factor * budget.doubleValue("BudgetExtern");
    }
    
    return budgetTotal;
  }

  /**
   * Get job cost, including the job cost of all subprojects when deep is set.
   */
  public double getJobCost(boolean internal, boolean deep, RecalculateCache recalculateCache) throws DatastoreException {

    double jobCost = 0.0;
    
    // Each subproject adds only the jobs of its own, through the non-deep overload. Levels further
    // down are counted only if getSubprojects(true) lists them.
    if(deep) {
      CollectionDocument allSubs = getSubprojects(true);

      for(int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);
        jobCost += new Project(subProject).getJobCost(internal, recalculateCache);
      }      
    }
    jobCost += getJobCost(internal, recalculateCache);

    return jobCost;
  }
  
  public double getJobCost(boolean internal, RecalculateCache recalculateCache) throws DatastoreException {

    return getJobCost(internal, null, null, recalculateCache);
  }

  public double getJobCost(boolean internal, 
                           DateTime begin,
                           DateTime end,
                           RecalculateCache recalculateCache) throws DatastoreException {

    Application application = document.getApplication();
    CollectionDocument allJobs = getJobs(false);

    double cost = 0.0;

    for(int i = 0; i < allJobs.getDocumentCount(); i++) {
      DocumentLink jobLink = allJobs.getDocumentLink(i);

      Document job = null;
      // A job that access control denies is logged and left out of the cost.
      try {
        job = application.getDocument(jobLink);
      } catch (AccessException ex) {
        application.log(ex);
        continue;
      }

      Job jobUtil = new Job(job);
      cost += jobUtil.getCostDouble(internal, begin, end, recalculateCache);
    }


    return cost;

  }
  
  /**
   * Sums SumTotal over all PeriodCosts documents linked to this project only. Subprojects are not
   * included.
   */
  protected double getPeriodCost() {
    double cost = 0.0;
    
    Application application = document.getApplication();
    
    Query q = new Query();
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setDocumentType("PeriodCosts");
    q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
    
    CollectionDocument allPeriodic = application.performQuery(q);
    
    for(int i = 0; i < allPeriodic.getDocumentCount(); i++) {
      Document periodicCost = allPeriodic.getDocument(i);
      
      cost += periodicCost.doubleValue("SumTotal");
    }
    
    return cost;
  }
  
  /**
   * Get the tracked cost hole project. Cost information is added for
   * subprojects, when deep is set to true.
   *
   * Internal values with units are costs.
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep,
                             RecalculateCache recalculateCache,
                             Hashtable jobTimes) throws DatastoreException {
    // The short form always uses partial mode and has no period limits.
    return getTrackedCost(deep, true, null, null, recalculateCache, jobTimes);
  }
                             
  /**
   * Get the tracked cost hole project. Cost information is added for
   * subprojects, when deep is set to true.
   *
   * The tracked cost is the sum of job, receipt, drive, travel, item,
   * foreign invoice and direct costs.
   * Internal values with units are costs.
   *
   * @param begin the optional start date
   * @param end the optional end date
   */
  public de.norvovex.projectile.Cost getTrackedCost(boolean deep,
                             boolean partial,
                             DateTime begin,
                             DateTime end,
                             RecalculateCache recalculateCache,
                             Hashtable jobTimes) throws DatastoreException {
    
    
    if(document == null) return null;
    
    Application application  = document.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
     
    // The job list read here is handed to the job cost calculation, so the jobs are not read a
    // second time.
    CollectionDocument allJobs = getJobs(false, false);
    
    Value actualCost = new Value(0.0);

    // index 0 holds the internal, index 1 the external cost
    double[] jobCost = getActualJobCost(partial, begin, end, recalculateCache, jobTimes, allJobs);
    double[] receiptCost = getActualReceiptCost(begin, end);
    double[] driveCost = getActualDriveCost(begin, end);
    double[] travelCost = getActualTravelCost(begin, end);
    double[] itemCost = getActualItemCost(begin, end);
    double[] foreignInvoiceCost = getActualForeignInvoiceCost(begin, end);
    double[] directCost = getActualDirectCost(begin, end);
    
    actualCost.setValue(jobCost[0] + receiptCost[0] + driveCost[0] + travelCost[0] +
                        itemCost[0] + foreignInvoiceCost[0] + directCost[0]);
    
    Value externalCost = new Value(0.0);
    externalCost.setValue(jobCost[1] + receiptCost[1] + driveCost[1] + travelCost[1] +
                          itemCost[1] + foreignInvoiceCost[1] + directCost[1]);
    
    if(deep) {
      CollectionDocument allSubs = getSubprojects(false);
      
      for(int i = 0; i < allSubs.getDocumentCount(); i++) {
        Document subProject = allSubs.getDocument(i);
        
        de.norvovex.projectile.Cost temp = new Project(subProject).getTrackedCost(true, partial, begin, end, recalculateCache, jobTimes);
        Value subCost = temp.getInternalActual();
        
        actualCost.setValue(actualCost.doubleValue() + subCost.doubleValue());
        externalCost.setValue(externalCost.doubleValue() + 
                              temp.getExternalActualNetto().doubleValue());
      }
    }
    
    // Cost arguments by position: internal actual second and external actual net sixth.
    return new de.norvovex.projectile.Cost(null, 
                     actualCost, 
                     null, 
                     null, 
                     null, 
                     externalCost, projectile);
  }
  
  /**
   * Get the cost data for the whole project. 
   * 
   * @param deep if true, recursively add data for subprojects
   * @param jobTimes table of job times
   * @return object containing all relevant cost / budget data for the hole project
   */
  public de.norvovex.projectile.Cost getCost(boolean deep,
                      RecalculateCache recalculateCache,
                      Hashtable jobTimes) throws DatastoreException {
    
    // Both parts are computed over the whole time range with the same deep setting. Only the
    // estimated values of one and the actual values of the other go into the result.
    de.norvovex.projectile.Cost tracked = getTrackedCost(deep, recalculateCache, jobTimes);
    de.norvovex.projectile.Cost estimated = getEstimatedCost(deep, recalculateCache);
    
    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData("Projectile");
    
    return new de.norvovex.projectile.Cost(estimated.getInternalEstimated(), 
                    tracked.getInternalActual(), 
                    null, null, 
                    estimated.getExternalEstimatedNetto(), 
                    tracked.getExternalActualNetto(), projectile);
  }
}
