/*
 * Builds job documents for a parent project from one template document. The template collects
 * field values and a list of employee links, and prepareSave then copies it once for each employee
 * into a separate, saved job. With time splitting on, each copy gets the template's estimated time
 * divided by the employee count; with it off, each copy gets the full time. Copies share one
 * process number. Jobs are made only when an occupation is set and the estimate fits within
 * getMaximumTime. The stages run in the same order as for the other builders, and delete works
 * only on the copies.
 */
package de.norvovex.projectCreation;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Job;

import java.util.Enumeration;
import java.util.Vector;

public class JobLet extends BobLet {
  /**
   * Employee links that receive one job copy each; filled by addEmployee or setEmployees before
   * prepareSave.
   */
  protected Collection employees;
  protected boolean splitTimes = true;
  protected boolean saved = false;
  protected boolean savePrepared = false;
  /**
   * Null until prepareSave; afterwards it holds the per-employee job copies, and it stays empty
   * when no jobs were produced.
   */
  protected Vector documents;

  public JobLet(ProjectCreator pr, String n, String p) {
    super(pr,n,p);
    employees = new Collection(pr.getApplication());
  }

  public void setFieldValue(String f, String v) {
    // Occupation is intercepted so that the identifier is resolved into a link, not stored as
    // plain text.
    if(f.equals("Occupation")) {
      setOccupation(v);
    } else {
      super.setFieldValue(f,v);
    }
  }

  public void move(int i, int j) {
    DateTime dt;
    dt = document.dateTimeValue("BeginDatePlanning");
    if(dt != null) {
      dt.add(i,j);
      document.setValue("BeginDatePlanning",dt);
    }
    dt = document.dateTimeValue("EndDatePlanning");
    if(dt != null) {
      dt.add(i,j);
      document.setValue("EndDatePlanning",dt);
    }
  }

  public String getName() {
    return name;
  }

  /**

    Use this method to add a single employee. You can call this method
    several times.

    @param newEmployee Identifier of the employee, resolved through the project creator

  */

  public void addEmployee(String newEmployee) {
    // The identifier is first mapped through the creator's employee lookup when that yields a
    // value; otherwise it is used as given. It is then resolved to a link, and a null link is
    // ignored by the overload.
    if(projectCreator.getEmployee(newEmployee) != null)
      newEmployee = projectCreator.getEmployee(newEmployee);
    addEmployee(projectCreator.getLink("Employee","Employee",newEmployee));
  }
  public void addEmployee(DocumentLink dl) {
    if(dl == null)
      return;
    try {
      // Any exception from the collection is swallowed, so a link that cannot be added is dropped
      // without notice.
      employees.add(new Value(dl),(byte) 1);
    } catch(Exception e) { }
  }

  /**

    Use this method to clear the list of employees.
    Order of calling this method and addEmployee method is relevant

  */

  public void clearEmployees() {
    employees.clear();
  }

  /**

    Use this method to add more than one employees with the same job.
    Order of calling this method and addEmployee method is relevant

    @param newEmployees A collection of documentlinks. Usually something like someDocument.collectionValue("Employees")

  */

  public void setEmployees(Collection newEmployees) {
    // Replaces the current list instead of appending to it, so employees added earlier are lost.
    clearEmployees();
    try {
      employees.add(newEmployees,false,(byte) 1);
    } catch(Exception e) { }
  }

  /**

    Use this method to set the occupation for the job.

    @param occ Identifier of the occupation, resolved through the project creator; null clears it

  */

  public void setOccupation(String occ) {
    if( occ == null  ) {
      document.setValue("Occupation",new Value((byte) 8));
    } else {
      // As with employees, an identifier the creator cannot map is passed to getLink unchanged.
      if(projectCreator.getOccupation(occ) != null)
        occ = projectCreator.getOccupation(occ);
      document.setValue("Occupation",projectCreator.getLink("Occupation","Occupation",occ));
    }
  }

  public Collection getEmployees() {
    return new Collection(employees);
  }

  /**

    Use this method to control the estimated time of the job.
    If set to true (default), the estimated time of the job is split up when several
    employees use the same job and all jobs get only the splitted time. If set to false,
    every job gets the same estimated time.

  */

  public boolean isTimeSplit() {
    return splitTimes;
  }
  public void setTimeSplit(boolean st) {
    splitTimes = st;
  }

  public void prepare() {
    ProjectLet parentP = projectCreator.getProject(parent);
    // The parent is prepared first, so its description, priority and planning dates exist before
    // they are copied.
    parentP.prepareDown();
    Document parentProject = parentP.getDocument();
    // set document field values
    projectCreator.setValue(document,"Description",false,parentProject,"Description");
    projectCreator.setValue(document,"Priority",false,parentProject,"Priority");
    projectCreator.setValue(document,"BeginDatePlanning",false,parentProject,"ProjectBeginDatePlanning");
    projectCreator.setValue(document,"EndDatePlanning",false,parentProject,"ProjectEndDatePlanning");
    Document projectileConfig = projectCreator.getProjectile().getCustomization("Projectile");
    // External is copied from the parent unless the Projectile customization sets SetJobExternal
    // to true. Even then it is copied only when the job document already has an External value.
    if(projectileConfig == null || !projectileConfig.hasValue("SetJobExternal") || !projectileConfig.booleanValue("SetJobExternal")){
      Value checkExternal = parentProject.getValue("External");
      if(document.hasValue("External")) {
          document.setValue("External",checkExternal);
      }
    }
    // Location is taken from the parent's Filiale only when the customization flag checked here is
    // on and the parent's Filiale is not null.
    if(projectileConfig != null && projectileConfig.hasValue("CommerzbankRelease") && projectileConfig.booleanValue("CommerzbankRelease") && parentProject.hasValue("Filiale") && !parentProject.getValue("Filiale").isNull())
      projectCreator.setValue(document,"Location",false,parentProject,"Filiale");
  }

  public void validate(ItemString progress) {
    document.validate();
    DocumentValidity documentValidity= document.getValidity();
    if(documentValidity == null)
      return;
    String name = document.stringValue("Description");
    for(Enumeration i=documentValidity.invalidFields(); i != null && i.hasMoreElements(); ) {
      String fieldname = (String)i.nextElement();
      // These fields are skipped because prepareSave fills them on each copy: Employee,
      // ProcessNumber, and Number through autonumbering. A missing Occupation only means that no
      // jobs are produced.
      if( fieldname.equals("Occupation") || fieldname.equals("Employee") || fieldname.equals("Number") || fieldname.equals("ProcessNumber"))
        continue;
      byte validityLevel = documentValidity.getValidity(fieldname);
      if(validityLevel == 2) {
        progress.add("Job      : " + projectCreator.getApplication().getCaption("Error","Error") + ": "
                               + projectCreator.getApplication().getCaption("Document",fieldname) + " "
                               + projectCreator.getApplication().getCaption("ProjectCreator","at job")
                               + name);
        projectCreator.setValidity((byte) 2);
      }//if
      if(validityLevel == 1) {
        progress.add("Job      : " + projectCreator.getApplication().getCaption("Error","Warning") + " "
                               + projectCreator.getApplication().getCaption("Document",fieldname) + " "
                               + projectCreator.getApplication().getCaption("ProjectCreator","at job")
                               + name);
        if(projectCreator._getValidity() == 0)
          projectCreator.setValidity((byte) 1);
      }//if
    }//for
  }

  protected void prepareSave() throws Exception {
    if(savePrepared)
      return;
    // Created even when no job is produced, so save and delete see an empty list.
    documents = new Vector();
    // Jobs are produced only when an occupation is set and isEstimatedTimePossible holds.
    // Otherwise nothing is saved, but the builder is still marked prepared.
    if(document.getValue("Occupation") != null && !document.getValue("Occupation").isNull() && isEstimatedTimePossible()) {
      ProjectLet projectUtil = getParentObject();
      projectUtil.prepareSave();
      projectCreator.disableActions();
      Document project = projectUtil.getDocument();
      // Number is read before Project is set and written back afterwards when imported numbers are
      // in use.
      String jobNumber = document.stringValue("Number");
      document.setValue("Project",new DocumentLink(project));
      if(projectCreator.getImportNumbers())
        document.setValue("Number",jobNumber);
      String processNumber = null;
      String processId = "";
      // One copy per employee; with no employees, no job document is produced at all.
      for(int j=0; j<employees.size(); j++) {
        Document job = new DocumentImpl(document,true,false);
        DocumentLink employeeLink = employees.get(j).documentLinkValue();
        if(isTimeSplit()) {
          // The copy's own time is divided, so the template keeps its value: 12 hours with 3
          // employees gives each copy 4.0.
          job.setValue("EstimatedTime",job.doubleValue("EstimatedTime")/ ((double)employees.size()));
        }//if
        if(job.hasValue("ProcessEstimatedTime"))
            job.setValue("ProcessEstimatedTime",document.getValue("EstimatedTime"));
        job.setValue("Employee",employeeLink);
        // If the job belongs to an event release, set the job's branch from the employee's branch.
        Document projectileConfig = projectCreator.getProjectile().getCustomization("Projectile");
        if(projectileConfig != null && projectileConfig.hasValue("CommerzbankRelease") && projectileConfig.booleanValue("CommerzbankRelease")) {
            Document employeeDoc = null;
            Value filialeValue = null;
            // A lookup failure leaves employeeDoc null, and FilialeJob is then left alone. A found
            // employee with no Filiale sets FilialeJob to null.
            try {employeeDoc = projectCreator.getApplication().getDocument(employeeLink);}
            catch (DataNotFoundException ex) {}
            catch (DatastoreException ex) {projectCreator.getApplication().log(ex);}
            catch (AccessException ex) {projectCreator.getApplication().log(ex);}
            if(employeeDoc != null) {
                if(employeeDoc.getValue("Filiale") != null && !employeeDoc.getValue("Filiale").isNull())
                    filialeValue = employeeDoc.getValue("Filiale");
                if(job.hasValue("FilialeJob"))
                    job.setValue("FilialeJob",filialeValue);
            }
        }
        documents.add(job);
        projectCreator.autonumbers(job);
        // The first copy that has a ProcessNumber supplies the number and ProcessId, and later
        // copies get the same number. Actions are briefly switched on around these writes. Writing
        // "" first makes the second write a change of value even though the value itself is
        // unchanged.
        if(processNumber != null) {
          projectCreator.enableActions();
          job.setValue("ProcessNumber",processNumber);
          projectCreator.disableActions();
        } else if(job.hasValue("ProcessNumber")) {
          processNumber = job.stringValue("ProcessNumber");
          processId = job.stringValue("ProcessId");
          projectCreator.enableActions();
          job.setValue("ProcessNumber","");
          job.setValue("ProcessNumber",processNumber);
          projectCreator.disableActions();
        }//if
        // With more than one employee, each copy is flagged as part of a process group and gets
        // the ProcessId taken from the first copy.
        if(employees.size() > 1 && job.hasValue("ProcessGroup")) {
          job.setValue("ProcessGroup",true);
          job.setValue("ProcessId",processId);
        }//if
        // Each copy is saved here; save() saves it again after its rights are created.
        job.save(true);
      }//for
      // add to project
      for(int h=0; h<documents.size(); h++) {
        try {
          // Each copy is linked into the project's Jobs, and its employee into ProjectTeam.
          // Failures are ignored per entry.
          project.collectionValue("Jobs").add(new Value(new DocumentLink((Document)documents.elementAt(h))));
        } catch(Exception e) {
        }
        try {
          project.collectionValue("ProjectTeam").add(new Value(((Document)documents.elementAt(h)).documentLinkValue("Employee")),(byte) 1);
        } catch(Exception e) {
        }
      }
      savePrepared = true;
      // Actions were switched off only on this path, so they are switched back on only here.
      projectCreator.enableActions();
      return;
    }
    savePrepared = true;
  }

  public void save() throws Exception {
    if(saved)
      return;
    if(!savePrepared)
      return;
    // The parent is saved before each copy gets its rights and its second save.
    getParentObject().save();
    projectCreator.disableActions();
    for(int h=0; documents != null && h<documents.size(); h++) {
      Document job = (Document)documents.elementAt(h);
      (new Job(job)).createRights();
      job.save(true);
    }//for
    saved = true;
    projectCreator.enableActions();
  }

  public void delete() {
    if(documents != null) {
      projectCreator.disableActions();
      for(int h=0; h<documents.size(); h++) {
        Document job = (Document)documents.elementAt(h);
        try {
          if(job.getState() != 0)
            job.delete(false,true);
        } catch(Exception e) {
          projectCreator.getApplication().log(e);
        }
      }//for
      projectCreator.enableActions();
    }//if
  }

  protected int getDocumentCount() {
    // After prepareSave this is the real number of copies. Before it, the count is predicted: 3
    // employees with an occupation give 3, and no occupation gives 0. After prepareSave, an
    // estimate that does not fit gives 0.
    if(documents != null)
      return documents.size();
    if(document.getValue("Occupation") != null && !document.getValue("Occupation").isNull())
      return employees.size();
    return 0;
  }
  protected DocumentLink getDocumentLink(int i) {
    // Valid only after prepareSave has filled documents.
    return new DocumentLink((Document)documents.elementAt(i));
  }
  protected Document getDocument(int i) {
    return (Document)documents.elementAt(i);
  }

  public boolean isEstimatedTimePossible() {
    // With no employees, or with no EstimatedTime, the check always passes.
    if(employees.size() == 0)
      return true;
    double estimatedTime = 0.0;
    if(document.getValue("EstimatedTime") != null && !document.getValue("EstimatedTime").isNull()) {
      estimatedTime = document.doubleValue("EstimatedTime");
      return getMaximumTime() >= estimatedTime;
    }
    return true;
  }

  /**
   * Capacity in hours: inclusive planning days times working hours per day, times the employee
   * count when splitting is on. If daysTill returns 4, that makes 5 days; at 8 hours a day with 3
   * employees the result is 120. Without a config or a calendar, the working hours stay 0.
   */
  public double getMaximumTime() {
    double daysSpan=0.0;
    double workingHoursDay = 0.0;
    Document config = projectCreator.getProjectile().getConfig();
    if(config != null) {
      Value branch = config.getValue("Filiale");
      Calendar calendar = projectCreator.getProjectile().getCalendar(branch.stringValue());

      if(calendar != null) {
        workingHoursDay = calendar.getWorkingHoursDay();
      }
    }
    if(document.getValue("BeginDatePlanning") != null && !document.getValue("BeginDatePlanning").isNull() && document.getValue("EndDatePlanning") != null && !document.getValue("EndDatePlanning").isNull()) {
      daysSpan = document.dateTimeValue("BeginDatePlanning").daysTill(document.dateTimeValue("EndDatePlanning"));
      // Adds one so that both the begin day and the end day count.
      daysSpan += 1.0;
    }
    int employeeModifier = 1;
    // With splitting off, each copy carries the full estimate, so the capacity is not multiplied
    // by the employee count.
    if(isTimeSplit() && employees.size()>0) {
        employeeModifier = employees.size();
    }
    return daysSpan*workingHoursDay*employeeModifier;
  }

  public String getDocumentType() {
    return "Job";
  }

}
