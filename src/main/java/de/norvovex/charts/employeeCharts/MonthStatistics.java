/*
 * Accumulates an employee's monthly totals per category, plus planned, tracked and tracked travel
 * time. The static classifiers read a time tracking document's Job and, in getType, the Job's
 * Project, and map them to a category string that addTime adds to the matching counter. Callers
 * own the job, project and config maps and reuse them across calls, so a document that loads once
 * is served from the cache afterwards.
 */
package de.norvovex.charts.employeeCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import java.util.Map;

public class MonthStatistics {

  /**
   * Category keys used by addTime and returned by getType; getType never returns TRAVEL or
   * VACATION, so those counters grow only when a caller passes these strings itself.
   */
  static final String PRODUCTIVE = "productive";
  static final String INTERNAL = "internal";
  static final String ADMIN = "admin";
  static final String ACQUISE = "acquise";
  static final String TRAVEL = "travel";
  static final String SICKNESS = "sickness";
  static final String VACATION = "vacation";

  /**
   * Each total starts at 0.0; each add method raises one of them and the matching set method
   * overwrites it.
   */
  private double productiveDays;
  private double internalDays;
  private double adminDays;
  private double acquiseDays;
  private double sickDays;
  private double travelDays;
  private double vacations;
  private double plannedWorkingTime;
  private double trackedTime;
  private double trackedTravelTime;

  public double getProductiveDays() {
    return productiveDays;
  }

  public void setProductiveDays(double d) {
    productiveDays = d;
  }

  public void addProductiveDays(double d) {
    productiveDays = productiveDays + d;
  }

  public double getInternalDays() {
    return internalDays;
  }

  public void setInternalDays(double d) {
    internalDays = d;
  }

  public void addInternalDays(double d) {
    internalDays = internalDays + d;
  }

  public double getAdminDays() {
    return adminDays;
  }

  public void setAdminDays(double d) {
    adminDays = d;
  }

  public void addAdminDays(double d) {
    adminDays = adminDays + d;
  }

  public double getAcquiseDays() {
    return acquiseDays;
  }

  public void setAcquiseDays(double d) {
    acquiseDays = d;
  }

  public void addAcquiseDays(double d) {
    acquiseDays = acquiseDays + d;
  }

  public double getSickDays() {
    return sickDays;
  }

  public void setSickDays(double d) {
    sickDays = d;
  }

  public void addSickDays(double d) {
    sickDays = sickDays + d;
  }

  public double getTravelDays() {
    return travelDays;
  }

  public void setTravelDays(double d) {
    travelDays = d;
  }

  public void addTravelDays(double d) {
    travelDays = travelDays + d;
  }

  public double getVacations() {
    return vacations;
  }

  public void setVacations(double d) {
    vacations = d;
  }

  public void addVacations(double d) {
    vacations = vacations + d;
  }

  public double getPlannedWorkingTime() {
    return plannedWorkingTime;
  }

  public void setPlannedWorkingTime(double d) {
    plannedWorkingTime = d;
  }

  public double getTrackedTime() {
    return trackedTime;
  }

  public void setTrackedTime(double d) {
    trackedTime = d;
  }

  public void addTrackedTime(double d) {
    trackedTime = trackedTime + d;
  }

  public double getTrackedTravelTime() {
    return trackedTravelTime;
  }

  public void setTrackedTravelTime(double d) {
    trackedTravelTime = d;
  }

  public void addTrackedTravelTime(double d) {
    trackedTravelTime = trackedTravelTime + d;
  }

  // ToDO Sonderurlaub etc.
  public double getSubTotal() {
    // Sums only the productive, internal, admin, acquise and sickness totals; travel days,
    // vacations and the three time fields are left out. Example: 10 + 2 + 1 + 0.5 + 1 gives 14.5.
    double sum = getProductiveDays() + getInternalDays()
        + getAdminDays() + getAcquiseDays() + getSickDays();
    return sum;
  }

  /**
   * Builds a new instance holding the field-by-field sum of both arguments, including all ten
   * totals; neither argument is changed, and a null argument throws NullPointerException.
   */
  public static MonthStatistics add(MonthStatistics ms1, MonthStatistics ms2) {
    MonthStatistics msSum = new MonthStatistics();
    msSum.setAcquiseDays(ms1.getAcquiseDays() + ms2.getAcquiseDays());
    msSum.setAdminDays(ms1.getAdminDays() + ms2.getAdminDays());
    msSum.setInternalDays(ms1.getInternalDays() + ms2.getInternalDays());
    msSum.setProductiveDays(ms1.getProductiveDays() + ms2.getProductiveDays());
    msSum.setSickDays(ms1.getSickDays() + ms2.getSickDays());
    msSum.setTravelDays(ms1.getTravelDays() + ms2.getTravelDays());
    msSum.setVacations(ms1.getVacations() + ms2.getVacations());
    msSum.setPlannedWorkingTime(ms1.getPlannedWorkingTime() + ms2.getPlannedWorkingTime());
    msSum.setTrackedTime(ms1.getTrackedTime() + ms2.getTrackedTime());
    msSum.setTrackedTravelTime(ms1.getTrackedTravelTime() + ms2.getTrackedTravelTime());
    return msSum;
  }

  /**
   * Matches with equals, so matching is case sensitive; an unknown type adds nothing and a null
   * type throws NullPointerException.
   */
  public void addTime(String type, double time) {
    if (type.equals(PRODUCTIVE)) {
      addProductiveDays(time);
    } else if (type.equals(ADMIN)) {
      addAdminDays(time);
    } else if (type.equals(ACQUISE)) {
      addAcquiseDays(time);
    } else if (type.equals(TRAVEL)) {
      addTravelDays(time);
    } else if (type.equals(SICKNESS)) {
      addSickDays(time);
    } else if (type.equals(VACATION)) {
      addVacations(time);
    } else if (type.equals(INTERNAL)) {
      addInternalDays(time);
    }
  }

  /**
   * True only when the Job's Occupation has a first key equal to the config value under "travel";
   * a null document, an unloadable job or an empty Occupation gives false, as does a config
   * without a "travel" entry.
   */
  public static boolean isTravelTime(Document ttDoc, Map jobCache,
      Map configMap) {
    if (ttDoc == null) {
      return false;
    }
    Application application = ttDoc.getApplication();
    String jobKey = ttDoc.stringValue("Job");
    Document jobDoc = null;
    // check if job is already in cache
    if (jobCache.containsKey(jobKey)) {
      jobDoc = (Document) jobCache.get(jobKey);
    } else // read from DB
    {
      try {
        // The job is loaded by key with access control switched off; an AccessException is dropped
        // silently and a DatastoreException is logged, leaving jobDoc null in both cases.
        DocumentLink jobLink = new DocumentLink(".", "Default", "Job",
            new Value(jobKey));
        jobLink.setAccessControl(false);
        jobDoc = application.getDocument(jobLink);
      } catch (AccessException ex) {

      } catch (DatastoreException ex) {
        application.log(ex);
      }
      // Only found jobs are cached, so a missing or failed job is looked up again on the next
      // call.
      if (jobDoc != null) {
        // insert into cache
        jobCache.put(jobKey, jobDoc);
      }
    }
    if (jobDoc == null) {
      return false;
    } else {
      if (!jobDoc.getValue("Occupation").isNull()) {
        // look if occupation is equal to travel occupation
        String travelOccupation = (String) configMap.get("travel");

        // get occupation key
        String occupationKey = jobDoc.documentLinkValue("Occupation").getKey(0);
        if (occupationKey.equals(travelOccupation)) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Returns null when the document is null or its job cannot be loaded. INTERNAL covers a job
   * without a project, an unloadable project, and a project whose category is empty or matches no
   * config value. An External project is PRODUCTIVE before its category is checked.
   */
  public static String getType(Document ttDoc, Map jobCache, Map projectCache,
      Map configMap) {
    String type = INTERNAL;
    if (ttDoc == null) {
      return null;
    }

    Application application = ttDoc.getApplication();

    // read job doc
    String jobKey = ttDoc.stringValue("Job");
    Document jobDoc = null;
    // check if job is already in cache
    if (jobCache.containsKey(jobKey)) {
      jobDoc = (Document) jobCache.get(jobKey);
    } else // read from DB
    {
      try {
        DocumentLink jobLink = new DocumentLink(".", "Default", "Job",
            new Value(jobKey));
        jobLink.setAccessControl(false);
        jobDoc = application.getDocument(jobLink);
      } catch (AccessException ex) {

      } catch (DatastoreException ex) {
        application.log(ex);
      }
      if (jobDoc != null) {
        // insert into cache
        jobCache.put(jobKey, jobDoc);
      }
    }
    if (jobDoc == null) {
      return null;
    } else {
      // now read project document and get category
      if (jobDoc.getValue("Project").isNull()) // internal job
      {
        return INTERNAL;
      } else {
        Document projectDoc = null;
        // check if project is already in cache
        if (projectCache.containsKey(jobKey)) {
          // Project documents are cached under the job key, not the project key, so each job gets
          // its own entry even when jobs share a project.
          projectDoc = (Document) projectCache.get(jobKey);
        } else // read from DB
        {
          try {
            DocumentLink projectLink = jobDoc.documentLinkValue("Project");
            // Loaded with access control off; as with the job, an AccessException is ignored and a
            // DatastoreException is logged.
            projectLink.setAccessControl(false);
            projectDoc = application.getDocument(projectLink);
          } catch (AccessException ex) {

          } catch (DatastoreException ex) {
            application.log(ex);
          }
          if (projectDoc != null) {
            // insert into cache
            projectCache.put(jobKey, projectDoc);
          }
        }
        if (projectDoc == null) {
          return INTERNAL;
        } else // project doc not null
        {
          if (projectDoc.booleanValue("External")) {
            //externe jobs sind immer produktiv
            return PRODUCTIVE;
          }

          if (projectDoc.getValue("Category").isNull()) {
            // no category -> internal
            return INTERNAL;
          } else // now look if we have admin, acquise or sick time 
          {
            String projectCategory = projectDoc.stringValue("Category");

            String adminType = (String) configMap.get("admin");
            String acquiseType = (String) configMap.get("acquise");
            String sickType = (String) configMap.get("sickness");
            // Checked in the order admin, acquise, sickness, so if two config entries hold the
            // same value the earlier one wins. Example: admin="X", acquise="X" and category "X"
            // return ADMIN.
            if (projectCategory.equals(adminType)) {
              return ADMIN;
            } else if (projectCategory.equals(acquiseType)) {
              return ACQUISE;
            } else if (projectCategory.equals(sickType)) {
              return SICKNESS;
            } else {
              return INTERNAL;
            }
          }

        }
      }

    }
  }
}
