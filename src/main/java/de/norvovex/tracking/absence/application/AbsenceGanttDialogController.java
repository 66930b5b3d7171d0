/*
 * Lets an employee request, remove and document absences from a Gantt dialog, working on the
 * employee linked in the view's document through the field "Employee". A request flows through
 * applyForAbsence, which validates the range with checkDates, resolves the type with
 * getRelevantWorkingTimeType and warns about overlaps and overdrawn holiday before asking for a
 * yes/no answer. confirmApplicationYes then re-reads the same document fields and either starts an
 * approval workflow or creates scheduled vacation directly. Removal works the same way through
 * removeAbsence, followed by removeAbsenceYes or removalAbsenceWorkflowYes. All steps share state
 * only through the form fields of the view's document and the timeRestrictions field, which
 * checkDates rebuilds on each call.
 */
package de.norvovex.tracking.absence.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.Log;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.log.gui.LogView;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.gantt.dialog.GanttDialog;
import de.norvovex.gantt.dialog.impl.StandardGanttDialogController;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.EntityUtils;
import de.norvovex.pmkernel.util.WorkingTimeUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.JobAccessProvider;
import de.norvovex.tracking_2.PresenceAccessProvider;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeRestrictions;
import de.norvovex.tracking_2.config.TTScriptConfig;
import de.norvovex.workflow.access.ProjectileWorkflowAcl;
import de.norvovex.workflow.workflows.AbsenceApplication;
import de.norvovex.workflow.workflows.AbsenceApplicationPast;
import de.norvovex.workflow.workflows.AbsenceRemovalApplication;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;
import java.util.Iterator;

/**
 * The controller implements the job and presence access provider interfaces so that checkDates can
 * pass itself twice into TimeRestrictions. The job methods at the end return fixed answers, so
 * restriction checks never see any job as usable from this dialog.
 */
public class AbsenceGanttDialogController extends StandardGanttDialogController
        implements JobAccessProvider, PresenceAccessProvider, ProjectileWorkflowAcl {

    /**
     * Replaced with a new instance each time checkDates reaches its restriction step, and only
     * read within that same call, so no value carries over between user actions.
     */
    private TimeRestrictions timeRestrictions;

    public AbsenceGanttDialogController(ServletApplication application,
                                        AbsenceGanttDialogModel model, GanttDialog dialog) {
        super(application, model, dialog);
    }

    /**
     * Validates a requested range and asks for confirmation without saving anything. The log is
     * removed first because checkExistingAbsences and the holiday check below append to the view's
     * current log when one exists, so warnings from an earlier attempt would otherwise pile up.
     */
    public void applyForAbsence(ActionEvent actionEvent, View source) throws BaseException {
        if (source.getLogView() != null) {
            source.removeLog();
        }
        Document document = source.getDocument();

        DateTime start = document.dateValue("ApplyFrom");
        DateTime end = document.dateValue("ApplyTo");
        
        // With delete set to false, checkDates shows its own error and returns false for blocking
        // problems. A start in the past only adds a warning log and still returns true.
        if (checkDates(source, start, end, false)) {
            // Determine relevant holiday type:
            WorkingTimeType absenceType = getRelevantWorkingTimeType(source);

            // A null type means getRelevantWorkingTimeType has already shown "Please select an
            // absence type", so nothing more is reported here.
            if (absenceType != null) {
                Employee employee = getEmployee(document);
                Document employeeDoc = ((EmployeeDocument) employee).getDocument();
                // Only writes warnings about existing absences and job times in the range; it
                // never blocks the request.
                checkExistingAbsences(source, employeeDoc, start, end);

                // The budget check applies only to plain HOLIDAY. Example: a Mon–Fri request with
                // Wednesday a half holiday and no recorded times counts 4.5 days; with
                // RemainingHolidays at 3.0 the warning shows "4.5 d" against "3.0 d", but the
                // confirmation dialog below still appears.
                double remainingHoliday = document.doubleValue("RemainingHolidays");
                if (absenceType == WorkingTimeType.HOLIDAY) {
                    double applyForDays = calculateDaysToBeAppliedFor(employee, start.getTime(), end.getTime());
                    if (applyForDays > remainingHoliday) {
                        // A fresh log is used only when no log view is open; otherwise the warning
                        // joins the duplicate warnings already added by checkExistingAbsences.
                        MemoryLog log = new SimpleMemoryLog(application.getLocalTime());
                        LogView logView = source.getLogView();
                        if (logView != null) {
                            log = logView.getLog();
                        }
                        LocalizedString message = new LocalizedString("Holiday", "Number of days applied-for days ($0 d) exceed remaining holidays ($1 d)",
                                StringUtils.printPrecision(applyForDays, 1), StringUtils.printPrecision(remainingHoliday, 1));
                        log.log(LogLevel.WARNING, message);
                        source.showLog(log, false, false);
                    }
                }
                LocalizedString message = new LocalizedString("Holiday", "Please confirm application for $0: $1 - $2",
                        application.getCaption("Value.Presence", absenceType.getName()), start.getDateString(), end.getDateString());
                // Scheduled vacation gets "creation" wording because confirmApplicationYes creates
                // those absences directly instead of starting an approval workflow.
                if(absenceType == WorkingTimeType.SCHEDULED_VACATION) {
                    message = new LocalizedString("Holiday", "Please confirm creation of $0: $1 - $2",
                            application.getCaption("Value.Presence", absenceType.getName()), start.getDateString(), end.getDateString());
                }
                // The dialog carries the action string "actionEvent:ConfirmApplication" and no
                // dates. confirmApplicationYes re-reads ApplyFrom, ApplyTo and ChoiceOfAbsence
                // from the document, so whatever the fields hold when the user answers is what
                // gets applied.
                ViewDialog confirmation = new ViewDialog(
                        (byte) 4,
                        message.toString(application),
                        "actionEvent:ConfirmApplication",
                        ViewDialog.yesNoOptions(),
                        ViewDialog.yesNoCaptions(application));
                source.showDialog(confirmation);
            }
        }
    }

    /**
     * Acts on the confirmed request. It re-checks only that both dates exist and that start is not
     * after end; the employee restrictions of checkDates are not evaluated again at this step.
     */
    public void confirmApplicationYes(ActionEvent actionEvent, View source) throws BaseException {
        Document document = source.getDocument();
        DateTime start = document.dateValue("ApplyFrom");
        DateTime end = document.dateValue("ApplyTo");
        String comment = document.stringValue("Comment");
        String extraField1 = null;
        Date extraDate = null;
        String extraField3 = null;
        // The optional fields EF1–EF3 are read only when the document defines them and they are
        // non-null; otherwise null is passed on to the workflow for that slot.
        if (document.hasValue("EF1") && !document.getValue("EF1").isNull()){
            extraField1=document.stringValue("EF1");
        }
        if(document.hasValue("EF2") && !document.getValue("EF2").isNull())
            extraDate = document.dateValue("EF2").getTime() ;
        if (document.hasValue("EF3") && !document.getValue("EF3").isNull()){
            extraField3 = document.stringValue("EF3");
        }

        // getEmployee returns null when the linked employee document cannot be followed.
        Employee employee = getEmployee(document);

        if (start != null && end != null) {
            if (start.getTime().after(end.getTime())) {
                source.showError("Holiday", "Start date is after end date");
            } else {
                // Determine relevant holiday type:
                WorkingTimeType absenceType = getRelevantWorkingTimeType(source);

                if (absenceType != null) {

                    // Determine whether absence was applied for in past:
                    ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)
                            application.getComponentOfType(ProjectWorkflowConfig.class);

                    // The "in the past" workflow is chosen only when the workflow configuration
                    // enables it and start lies before the current local time. With the flag off,
                    // a start in the past still goes through the regular AbsenceApplication
                    // workflow.
                    boolean applicationInPast = false;
                    boolean specialWorkflowApplicationPast = projectWorkflowConfig.getAbsenceApplicationInPast();
                    if (specialWorkflowApplicationPast) {
                        DateTime now = application.getLocalTime().now();
                        if (start.compare(now) < 0) {
                            applicationInPast = true;
                        }
                    }

                    // Scheduled vacation bypasses both workflows: absences are created immediately
                    // through a DocumentEntityFactory on the default datastore.
                    if (absenceType != WorkingTimeType.SCHEDULED_VACATION) {
                        // Start workflow depending on whether absence was applied for in past:
                        if (applicationInPast) {
                            // The two workflow starts receive identical arguments except for the
                            // workflow class and the final boolean, true here and false below.
                            AbsenceApplicationPast.start(application, start.getTime(), end.getTime(),
                                    employee, absenceType, comment, extraField1, extraDate, extraField3, true);
                        } else {
                            AbsenceApplication.start(application, start.getTime(), end.getTime(),
                                    employee, absenceType, comment, extraField1, extraDate, extraField3, false);
                        }
                    } else {
                        EntityFactory entityFactory = new DocumentEntityFactory(
                                application.getDefaultDatastore());
                        employee.createAbsences(start.getTime(),end.getTime(), absenceType, entityFactory);
                    }

                    // Clear application fields only if the
                    // Absent Times Sheet button is not shown:
                    if(projectWorkflowConfig.getShowButtonAbsentTimesSheet() == false) {
                        // When the sheet button is shown, ApplyFrom and ApplyTo are kept because
                        // generateAbsentTimesSheet reads its range from these same fields.
                        document.setValue("ApplyFrom", new Value((byte) 4));
                        document.setValue("ApplyTo", new Value((byte) 4));
                    }
                    commit();
                }
            }
        }else{
            source.showError("Holiday", "Please enter start and end date");
        }
        // Runs on every path, including the error branches, so the day counters shown in the view
        // are refreshed after each attempt.
        AbsenceApplicationView.calculateDays(document, employee);
        if (source.getLogView() != null)
            source.removeLog();
    }

    /**
     * Reads ChoiceOfAbsence from the document on every call, so repeated calls within one action
     * return the same type. It returns null and shows the same error both when the field is empty
     * and when WorkingTimeType.forName rejects the stored name; every caller stops on null.
     */
    private WorkingTimeType getRelevantWorkingTimeType(View source) {
        WorkingTimeType relevantWorkingTimeType = null;
        Document document = source.getDocument();

        String choice = "";
        if(!document.getValue("ChoiceOfAbsence").isNull()){
            choice = document.stringValue("ChoiceOfAbsence");
            try {
                relevantWorkingTimeType = WorkingTimeType.forName(choice);
            } catch (ClassNotFoundException ex) {
                source.showError("Holiday", "Please select an absence type");
            }
        } else {
            source.showError("Holiday", "Please select an absence type");
        }
        return relevantWorkingTimeType;
    }

    /**
     * Only refreshes the day counters through AbsenceApplicationView.calculateDays and commits; no
     * date or restriction checks run here.
     */
    @Override
    public void confirm(ActionEvent actionEvent, View source) throws BaseException {
        Document document = source.getDocument();
        Employee employee = getEmployee(document);
        AbsenceApplicationView.calculateDays(document, employee);
        commit();
    }

    /**
     * Copies a chosen scheduled vacation period into the request fields. The text is split at its
     * first " - ": for "d1 - d2", ApplyFrom gets "d1" and ApplyTo gets the part after the
     * three-character separator, "d2". Without a separator nothing changes, including the absence
     * type.
     */
    public void selectForApplication(ActionEvent actionEvent, View source) throws BaseException {
        // Get chosen scheduled vacation period and put into ApplyFrom/To:
        Document document = source.getDocument();
        String periodString = document.stringValue("SheduledVacation");
        if (periodString != null) {
            // Fixme: Use constants:
            int sep = periodString.indexOf(" - ");
            if (sep != -1) {
                String date1String = periodString.substring(0, sep);
                String date2String = periodString.substring(sep + 3);
                document.setValue("ApplyFrom", date1String);
                document.setValue("ApplyTo", date2String);
                // Selects the approved variant of SCHEDULED_VACATION, as returned by
                // getApprovedType, so a later applyForAbsence resolves that type from
                // ChoiceOfAbsence.
                document.setValue("ChoiceOfAbsence",
                        WorkingTimeType.getApprovedType(WorkingTimeType.SCHEDULED_VACATION).getName());
            }
        }
    }

    /**
     * Declining only clears the warning log; the request fields stay filled so the user can adjust
     * and retry.
     */
    public void confirmApplicationNo(ActionEvent actionEvent, View source) throws BaseException {
        if (source.getLogView() != null) {
            source.removeLog();
        }
    }

    /**
     * Validates a removal range and asks for confirmation. Which dialog appears depends on the
     * user's rights and on the absence type.
     */
    public void removeAbsence(ActionEvent actionEvent, View source) throws BaseException {
        // Determine date range:
        Document document = source.getDocument();
        DateTime start = document.dateValue("RemoveFrom");
        DateTime end = document.dateValue("RemoveTo");
        if(checkDates(source, start, end, true)) {

            WorkingTimeType absenceType = getRelevantWorkingTimeType(source);

            if (absenceType != null) {
                // workflow is true only when removal may be applied for but not done directly.
                // With the remove right, removal is direct; with neither right it is also direct;
                // scheduled vacation is never routed through the removal workflow.
                boolean remove = application.getAcl().enabledOrNull(REMOVE_HOLIDAY, true);
                boolean apply = application.getAcl().enabledOrNull(APPLY_REMOVAL_HOLIDAY, true);
                boolean workflow = apply && !remove;
                if (workflow && absenceType == WorkingTimeType.SCHEDULED_VACATION) {
                    workflow = false;
                }

                Employee employee = getEmployee(document);
                Document employeeDoc = ((EmployeeDocument) employee).getDocument();
                 // Both dialogs appear only if matching absences exist; otherwise
                 // findDeleteableAbsences has already shown its "No deleteable absences" warning.
                 if (findDeleteableAbsences(source, employeeDoc, start, end, getRelevantWorkingTimeType(source))) {
                    if (workflow) {
                        LocalizedString message = new LocalizedString("Holiday", "Please confirm application for removal of $0: $1 - $2",
                                application.getCaption("Value.Presence", absenceType.getName()), start.getDateString(), end.getDateString());
                        // The action string "actionEvent:RemovalAbsenceWorkflow" differs from the
                        // direct-removal dialog below, which uses "actionEvent:RemoveAbsence".
                        ViewDialog confirmation = new ViewDialog(
                                (byte) 4,
                                message.toString(application),
                                "actionEvent:RemovalAbsenceWorkflow",
                                ViewDialog.yesNoOptions(),
                                ViewDialog.yesNoCaptions(application));
                        source.showDialog(confirmation);
                    } else {
                        LocalizedString message = new LocalizedString("Holiday", "Please confirm removal of $0: $1 - $2",
                                application.getCaption("Value.Presence", absenceType.getName()), start.getDateString(), end.getDateString());
                        ViewDialog confirmation = new ViewDialog(
                                (byte) 4,
                                message.toString(application),
                                "actionEvent:RemoveAbsence",
                                ViewDialog.yesNoOptions(),
                                ViewDialog.yesNoCaptions(application));
                        source.showDialog(confirmation);
                    }
                }
            }
        }
    }

    /**
     * Deletes absences in the confirmed range directly. Like confirmApplicationYes, it checks only
     * presence and order of the dates, not the checkDates restrictions.
     */
    public void removeAbsenceYes(ActionEvent actionEvent, View source) throws BaseException {
        Document document = source.getDocument();
        DateTime start = document.dateValue("RemoveFrom");
        DateTime end = document.dateValue("RemoveTo");

        Employee employee = getEmployee(document);

        if (start != null && end != null) {
            
            if (start.getTime().after(end.getTime())) {
                source.showError("Holiday", "Start date is after end date");

            } else {
                WorkingTimeType absenceType = getRelevantWorkingTimeType(source);
                // Applied-for vacations must be collected before the model removes the absences,
                // because afterwards they can no longer be found. The collected list only decides
                // below whether a notification is sent.
                if (absenceType != null) {
                    // Save applied-for vacation periods before deletion:
                    DateList appliedForHolidays = employee.findAppliedForVacations(
                            start.getTime(), end.getTime());

                    // Remove absences:
                    ((AbsenceGanttDialogModel) model).removeAbsence(
                            start.getTime(), end.getTime(), absenceType);

                    // Inform about deleted applied-for holidays:
                    Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
                    ProjectileSettings projectileSettings = projectile.getSettings();
                    // A notification goes out only when the setting for deleted applied holidays
                    // is enabled and at least one applied-for vacation lay in the range.
                    if(projectileSettings.getMailDeleteAppliedHoliday() && appliedForHolidays.size()>0) {
                        WorkingTimeUtils.informOnDeletingAbsence(application, employee,
                                WorkingTimeType.APPLIED_FOR_HOLIDAY, start, end, absenceType);

                    }

                    // Unlike the apply path, the removal fields are cleared unconditionally after
                    // a successful removal.
                    document.setValue("RemoveFrom", new Value((byte) 4));
                    document.setValue("RemoveTo", new Value((byte) 4));
                    commit();
                }
            }
        } else {
            source.showError("Holiday", "Please enter start and end date");
        }
        AbsenceApplicationView.calculateDays(document, employee);
        if (source.getLogView() != null)
            source.removeLog();
    }

    /**
     * Starts the approval workflow for removal instead of deleting anything. Unlike
     * removeAbsenceYes, it runs checkDates again, so a past-start warning can appear a second
     * time.
     */
    public void removalAbsenceWorkflowYes(ActionEvent actionEvent, View source) throws BaseException {
        Document document = source.getDocument();
        DateTime start = document.dateValue("RemoveFrom");
        DateTime end = document.dateValue("RemoveTo");
        if (checkDates(source, start, end, true)){
            WorkingTimeType absenceType = getRelevantWorkingTimeType(source);
            if (absenceType != null) {
                // Start workflow for approval of absence deletion:
                AbsenceRemovalApplication.start(application, start.getTime(), end.getTime(), getEmployee(document), absenceType);
                document.setValue("RemoveFrom", new Value((byte) 4));
                document.setValue("RemoveTo", new Value((byte) 4));
                commit();
            }
        }
    }

    /** Generate AbsentTimesSheet document */
    public void generateAbsentTimesSheet(ActionEvent actionEvent, View source) throws BaseException {
        Document document = source.getDocument();
        DateTime start = document.dateValue("ApplyFrom");
        DateTime end = document.dateValue("ApplyTo");
        if (checkDates(source, start, end, true)) {
            Employee employee = getEmployee(document);
            printAbsentTimesSheet(employee, start, end);
        }
    }

    // Returns true if dates are ok:
    private boolean checkDates(View source, DateTime start, DateTime end, boolean delete) {
        boolean ok = true;
        if (start != null && end != null) {
            if (start.getTime().after(end.getTime())) {
                source.showError("Holiday", "Start date is after end date");
                return false;
            }

            // Tracking restriction date of employee in future:
            Document document = source.getDocument();
            Employee employee = getEmployee(document);
            Document employeeDoc = ((EmployeeDocument) employee).getDocument();

            // Either employee limit may be absent; a null limit skips its check.
            DateTime employeeRestrictionDate = employee.getTrackingRestriction() == null ? null : new DateTime(employee.getTrackingRestriction());
            DateTime bookingDate = employee.getLastHolidayBookingDate() == null ? null : new DateTime(employee.getLastHolidayBookingDate());

            if (employeeRestrictionDate != null) {
                // The comparison is strict: with restriction date D, a start on D passes and a
                // start on the day before D is refused.
                if (start.compare(employeeRestrictionDate) < 0) {
                    LocalizedString message = null;
                    if (delete) {
                        message = new LocalizedString("Holiday",
                                "Deleting holiday before restriction as set in employee ($0) is not allowed", employeeRestrictionDate.getDateString());
                    } else {
                        message = new LocalizedString("Holiday",
                                "Holiday before restriction as set in employee ($0) is not allowed", employeeRestrictionDate.getDateString());
                    }

                    source.showError(message);
                    return false;
                }
            }

            if (bookingDate != null) {
                if (start.compare(bookingDate) < 0) {
                    LocalizedString message = null;
                    if (delete) {
                        message = new LocalizedString("Holiday",
                                "Deleting holiday before last booking date as set in employee ($0) is not allowed", bookingDate.getDateString());
                    } else {
                        message = new LocalizedString("Holiday",
                                "Holiday before last booking date as set in employee ($0) is not allowed", bookingDate.getDateString());
                    }

                    source.showError(message);
                    return false;

                }
            }

            try {
                TTScriptConfig ttScriptConfig = (TTScriptConfig) application.getComponentOfType(TTScriptConfig.class);
                // The controller passes itself as both access providers, so the fixed answers at
                // the end of this class feed into the restriction rules.
                timeRestrictions = new TimeRestrictions(application, employeeDoc, this, this, ttScriptConfig);

                // The planned working time of the start day becomes the duration of the probe
                // period below.
                double workTimeOnDay = employee.findPlannedWorkingTime(start.getTime(),
                        ComputationCache.getInstance(application));

                // A single HOLIDAY presence entry on the start date stands in for the whole range,
                // so only the first day is tested against the tracker rules.
                DependentTimePeriod period = new DependentTimePeriod(start,
                        null, null, new Double(workTimeOnDay),
                        TTType.PRESENCE, WorkingTimeType.HOLIDAY.toString(),
                        null, null, null,
                        null, null, null,
                        null, null, null,
                        (byte) 2, null);

                if (delete) {
                    // Any nonzero result from isDeleteAble or isAddAble counts as a refusal.
                    if (timeRestrictions.isDeleteAble(period) != 0) {
                        source.showError(application.getCaption("Holiday",
                                "Configuration of TimeTracker does not permit deleting of holiday that far back into the past"));
                        return false;
                    }
                } else {
                    if (timeRestrictions.isAddAble(period) != 0) {
                        source.showError(application.getCaption("Holiday",
                                "Configuration of TimeTracker does not permit modification of holiday that far back into the past"));
                        return false;
                    }
                }

            } catch (Exception ex) {
                // Any exception during setup or evaluation is logged twice, as text and as the
                // exception, then rethrown unchecked. The return statements inside the try leave
                // the method normally and are not affected by this handler.
                application.log("Error in time tracker configuration script: " + ex);
                application.log(ex);
                throw new RuntimeException("Error in time tracker configuration script: " + ex.getMessage());
            }

            // Start prior than today:
            DateTime today = application.getLocalTime().now();
            today.setMidnight(false);
            if (start.compare(today) < 0) {
                LocalizedString message = null;
                if (delete) {
                    message = new LocalizedString("Holiday",
                            "Start of holiday removal application begin in the past");
                }else{
                    message = new LocalizedString("Holiday",
                            "Start of holiday application begin in the past");
                }
                MemoryLog log = new SimpleMemoryLog(application);
                log.log(Log.WARNING, message);
                source.showLog(log, false, false);
            }
        } else {
            source.showError("Holiday", "Please enter start and end date");
            return false;
        }
        return ok;
    }

    /**
     * Returns null when the Employee link leads to no document, and also when following it throws;
     * only datastore errors are logged. The casts to EmployeeDocument in callers hold because this
     * method only ever creates that class.
     */
    private Employee getEmployee(Document document) {
        Employee employee = null;
        try {
            Document employeeDoc = document.followLink("Employee", false);
            if (employeeDoc != null) {
                employee = new EmployeeDocument(employeeDoc);
            }
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        return employee;
    }


    // Check for duplicate absences and job times and inform:
    private void checkExistingAbsences(View source, Document employee, DateTime start, DateTime end) {
        // Absences:
        Query query = new Query();
        query.setDocumentType("WorkingTime");
        query.setAccessControl(false);
        query.add(Query.exp("Date", ">=", new Value(start)));
        query.add(Query.exp("Date", "<=", new Value(end)));
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));

        // Denied holiday, spare time compensation and special vacation entries are excluded, so
        // only absences that still stand are reported.
        query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.DENIED_HOLIDAY.toString())));
        query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString())));
        query.add(Query.exp("Presence", "!=", new Value(WorkingTimeType.DENIED_SPECIAL_VACATION.toString())));

        CollectionDocument absences = application.performQuery(query);

        MemoryLog log = new SimpleMemoryLog(application);
        LogView logView = source.getLogView();
        if (logView != null) {
            log = logView.getLog();
        }

        for (int i = 0; i < absences.getDocumentCount(); i++) {
            Document absence = absences.getDocument(i);
            LocalizedString message = new LocalizedString("Holiday", "Absence has already been recorded: $0",
                    absence.getDisplayName(false));
            log.log(Log.WARNING, message);
        }

        // Job times:
        query = new Query();
        query.setDocumentType("TimeTracking");
        query.setAccessControl(false);
        query.add(Query.exp("Date", ">=", new Value(start)));
        query.add(Query.exp("Date", "<=", new Value(end)));
        // Compares two fields rather than a field with a value, joining each time entry to its job
        // so that the employee filter can apply to the job's Employee field.
        query.add(Query.exp("TimeTracking.Job", "=", "Job.Job"));
        query.add(Query.exp("Job.Employee", "=", new Value(new DocumentLink(employee))));
        // Only entries with positive time count; zero-hour entries are not reported.
        query.add(Query.exp("TimeTracking.Time", ">", new Value(0.0)));
        CollectionDocument jobTimes = application.performQuery(query);

        for (int i = 0; i < jobTimes.getDocumentCount(); i++) {
            Document tt = jobTimes.getDocument(i);
            LocalizedString message = new LocalizedString("Holiday", "Job time has already been recorded: $0",
                    tt.getDisplayName(false));
            log.log(Log.WARNING, message);
        }
        source.showLog(log, false);
    }

    // Returns true if absences were found:
    private boolean findDeleteableAbsences(View source, Document employee, DateTime start, DateTime end,
                                           WorkingTimeType workingTimeType) {
        Query query = new Query();
        query.setDocumentType("WorkingTime");
        query.setAccessControl(false);
        query.add(Query.exp("Date", ">=", new Value(start)));
        query.add(Query.exp("Date", "<=", new Value(end)));
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));

        if (workingTimeType == WorkingTimeType.HOLIDAY || 
            workingTimeType == WorkingTimeType.SCHEDULED_VACATION) {            
            
            // Holiday and scheduled vacation share one group, so removing either one also finds
            // applied-for and denied holiday entries in the range.
            QueryExpression exp[] = new QueryExpression[4];
            exp[0] = Query.exp("Presence", "=", new Value(WorkingTimeType.HOLIDAY.toString()));
            exp[1] = Query.exp("Presence", "=", new Value(WorkingTimeType.APPLIED_FOR_HOLIDAY.toString()));
            exp[2] = Query.exp("Presence", "=", new Value(WorkingTimeType.DENIED_HOLIDAY.toString()));
            exp[3] = Query.exp("Presence", "=", new Value(WorkingTimeType.SCHEDULED_VACATION.toString()));
            query.add(new QueryExpression(false, exp));
        } else if (workingTimeType == WorkingTimeType.SPARE_TIME_COMPENSATION) {
            QueryExpression exp[] = new QueryExpression[3];
            exp[0] = Query.exp("Presence", "=", new Value(WorkingTimeType.SPARE_TIME_COMPENSATION.toString()));
            exp[1] = Query.exp("Presence", "=", new Value(WorkingTimeType.APPLIED_FOR_SPARE_TIME_COMPENSATION.toString()));
            exp[2] = Query.exp("Presence", "=", new Value(WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString()));
            query.add(new QueryExpression(false, exp));
        } else if (workingTimeType == WorkingTimeType.SPECIAL_VACATION) {
            query.add(Query.exp("Presence", "=", new Value(WorkingTimeType.SPECIAL_VACATION.toString())));
        }

        CollectionDocument absences = application.performQuery(query);

        MemoryLog log = new SimpleMemoryLog(application);
        LogView logView = source.getLogView();
        if (logView != null) {

            log = logView.getLog();
        }

        boolean absencesFound = true;
        if (absences.getDocumentCount() < 1) {
            LocalizedString message = new LocalizedString("Holiday",
                    "No deleteable absences have been found in interval from $0 to $1", start.getDateString(), end.getDateString());
            log.log(Log.WARNING, message);
            absencesFound = false;
        }
        source.showLog(log, false);

        return absencesFound;
    }

    /**
     * Counts the working days a request would consume. A day counts only when its planned working
     * time is above zero and no other working time is recorded on it; half holidays count 0.5.
     * Example: Thu to Tue with Sat and Sun unplanned, Mon already booked and Tue a half holiday
     * gives 1 + 1 + 0.5 = 2.5.
     */
    private double calculateDaysToBeAppliedFor(Employee employee, Date startDate, Date endDate) {
        double days = 0;
        DateList allWorkingTimes = employee.findAllWorkingTimes(startDate, endDate);

        // Calculate day by day:
        DateTime loopDate = new DateTime(startDate.getTime());
        DateTime endInclusive = new DateTime(endDate.getTime());
        // The end is moved one day forward because the loop stops before it, which makes the
        // requested end date itself inclusive.
        endInclusive.add(java.util.Calendar.DATE, 1);
        Calendar calendar = employee.getCalendar();

        ComputationCache computationCache = ComputationCache.getInstance(EntityUtils.getApplication(employee));

        while(loopDate.getTime().before(endInclusive.getTime())) {
            double estimatedWorkTime = employee.findPlannedWorkingTime(loopDate.getTime(), computationCache);
            if (estimatedWorkTime > 0) { // Is a normal work day?
                WorkingTime otherWorkingTime = (WorkingTime) allWorkingTimes.get(loopDate.getTime());
                if (otherWorkingTime == null) { // No other working time recorded?
                    // A half holiday counts as half a day:
                    DayMode mode = calendar.getDayMode(loopDate.getTime());
                    if(mode == DayMode.HALF_HOLIDAY)
                        days += 0.5;
                    else
                        days += 1;
                }
            }
            loopDate.add(java.util.Calendar.DATE, 1);
        }
        return days;
    }

    /** Prints the absent times sheet (Fehlzeitenmeldung) */

    private void printAbsentTimesSheet(Employee employee, DateTime begin, DateTime end) {
        Document employeeDoc = ((EmployeeDocument) employee).getDocument();
        Application application = employeeDoc.getApplication();            //server application
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

        if(!(application instanceof ServletApplication))
            return;

        // fixme Exctract constant.
        String employeeKey = employeeDoc.stringValue("Employee");
        // The cleaned key is used both in the written file name and in the download link and
        // fileset entry, so all three must keep the same form.
        employeeKey = StringUtils.purifyFileName(employeeKey);

        // The directory is created before the file name is appended, so the template can be
        // written even when the folder does not exist yet.
        String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );    //path on the server

        String fileServlet = ((ServletApplication) application).getServletURL()+"File";     //path at the client for download
        (new File( printFileName )).mkdirs();
        printFileName += File.separator +"Fehlzeitenmeldung_"+employeeKey+".rtf";

        String sheetTemplate =application.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar
                    + application.getSystemProperty("AbsentTimesSheetTemplate").stringValue();

        TemplateReplacer template = new TemplateReplacer(sheetTemplate);

        // Personal number:
        int maxPN = 7;
        // The personal number is split into at most seven single-character cells. Example: "12345"
        // gives "1" to "5" plus two empty cells; characters beyond the seventh are dropped.
        String[] personellNumberArray = new String[maxPN];
        String personellNumber = "";
        if(!employeeDoc.getValue("PersonalNumber").isNull()){
            personellNumber = employeeDoc.stringValue("PersonalNumber");
        }
        int lengthPN = personellNumber.length();
        for (int i = 0; i < maxPN; ++i) {
            if (i < lengthPN)
                personellNumberArray[i] = personellNumber.substring(i, i+1);
            else
                personellNumberArray[i] = "";
        }
        // The year placeholder uses the current local year, not the year of the requested begin.
        String year = ""+application.getLocalTime().now().get(java.util.Calendar.YEAR);
        String name = "";
        String unit = "";
        String phoneNumber = "";
        String restVacationThenStr = "", takenVacationStr = "", appliedForVacationStr = "", restVacationNowStr = "";

        // The name is built as "Name, FirstName"; when Name is empty but FirstName is set, the
        // result starts with ", ".
        if(!employeeDoc.getValue("Name").isNull()){
            name = employeeDoc.stringValue("Name");
        }
        if(!employeeDoc.getValue("FirstName").isNull()){
            name = name+", "+employeeDoc.stringValue("FirstName");
        }

        // Unit
        ValueList units = employeeDoc.collectionValue("Unit");
        // Only the first linked unit is shown on the sheet.
        if (units.size() > 0)
            unit = (application.getCaption(units.get(0).documentLinkValue(), false));

        if(!employeeDoc.getValue("WorkPhone").isNull()){
            phoneNumber = employeeDoc.stringValue("WorkPhone");
        }

        // The remaining-holiday lookup is made one day after begin.
        DateTime beginInclusive = new DateTime(begin);
        beginInclusive.add(java.util.Calendar.DATE, 1);

        // Determine remaining holiday at begin:
        double vacationEntilementDbl = employee.calculateRemainingHoliday(
                beginInclusive, false, false);

        // Determine holidays taken in the year of "begin".
        // Also, identify all taken holidays before "past" (up to 2 days after "begin"):
        double vacationTakenDbl = 0;
        double vacationTakenPastDbl = 0;
        double vacationAppliedForDbl = 0;
        DateTime compPast = new DateTime(begin);
        compPast.setMidnight(false);
        compPast.add(java.util.Calendar.DAY_OF_MONTH, 2);
        ComputationCache computationCache = ComputationCache.getInstance(application);

        // beginYear becomes midnight on 1 January of begin's year and endYear the same point one
        // year later, bounding the taken-holiday scan.
        DateTime beginYear = new DateTime(begin);
        beginYear.set(java.util.Calendar.DATE, 1);
        beginYear.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
        beginYear.setMidnight(false);
        DateTime endYear = new DateTime(beginYear);
        endYear.add(java.util.Calendar.YEAR, 1);
        DateList dateList = employee.findAbsences(beginYear.getTime(), endYear.getTime(),
                WorkingTimeType.HOLIDAY);

        // Each day with a HOLIDAY absence counts 1 for full days and 0.5 for half days; otherwise
        // hours are divided by the planned hours. Example: 4 h on a day planned at 8 h gives 0.5;
        // 4 h on an unplanned day uses the fallback 8 and also gives 0.5.
        Iterator iterator = DateUtils.iterator(beginYear.getTime(), endYear.getTime(), java.util.Calendar.DATE, 1);
        while (iterator.hasNext()) {
            Date date = (Date) iterator.next();

            // Work time
            double hoursPerDay = 8;
            hoursPerDay = employee.findPlannedWorkingTime(date, computationCache);

            // Absence?
            WorkingTime absence = (WorkingTime) dateList.get(date);
            if (absence != null) {
                double day = 0;
                if (absence.getMode() == WorkingTimeMode.FULL_DAY) {
                    day = 1;
                } else if (absence.getMode() == WorkingTimeMode.HALF_DAY) {
                    day = 0.5;
                } else {
                    double hours = absence.getDuration();
                    // Prevents division by 0:
                    if (hoursPerDay == 0) {
                        hoursPerDay = 8;
                    }
                    day = hours / hoursPerDay;
                }
                vacationTakenDbl += day;
                if (date.before(compPast.getTime())) {
                    vacationTakenPastDbl += day;
                }
            }
        }
        // Adds back holiday taken before compPast, so the remaining figure reflects the state
        // before those days. Example: 10 remaining plus 3 taken gives "13.0".
        restVacationThenStr = StringUtils.printPrecision(
                vacationEntilementDbl + vacationTakenPastDbl, 1);

        DateTime beginPrevYear = new DateTime(beginYear);
        beginPrevYear.add(java.util.Calendar.YEAR, -1);
        // Applied-for holiday is scanned from 1 January of the previous year to the end of begin's
        // year, a wider window than the taken-holiday scan.
        DateList dateList2 = employee.findAbsences(beginPrevYear.getTime(), endYear.getTime(),
                WorkingTimeType.APPLIED_FOR_HOLIDAY);

        Iterator iterator2 = DateUtils.iterator(beginPrevYear.getTime(), endYear.getTime(), java.util.Calendar.DATE, 1);
        while (iterator2.hasNext()) {
            Date date = (Date) iterator2.next();

            // Work time
            double hoursPerDay = 8;
            hoursPerDay = employee.findPlannedWorkingTime(date, computationCache);

            // Absence?
            WorkingTime absence = (WorkingTime) dateList2.get(date);
            if (absence != null) {
                double day = 0;
                if (absence.getMode() == WorkingTimeMode.FULL_DAY) {
                    day = 1;
                } else if (absence.getMode() == WorkingTimeMode.HALF_DAY) {
                    day = 0.5;
                } else {
                    double hours = absence.getDuration();
                    // Prevents division by 0:
                    if (hoursPerDay == 0) {
                        hoursPerDay = 8;
                    }
                    day = hours / hoursPerDay;
                }
                // Applied-for days inside begin to end, inclusive on both sides, count as this
                // request; applied-for days outside the range are added to the taken total
                // instead.
                if(begin.getTime().compareTo(date) <= 0 && date.compareTo(end.getTime()) <= 0) {
                    vacationAppliedForDbl += day;
                } else {
                    vacationTakenDbl += day;
                }
            }
        }
        takenVacationStr = StringUtils.printPrecision(vacationTakenDbl, 1);
        appliedForVacationStr = StringUtils.printPrecision(vacationAppliedForDbl, 1);

        // Determine remaining holiday now:
        restVacationNowStr = StringUtils.printPrecision(vacationEntilementDbl - vacationTakenDbl +
                vacationTakenPastDbl - vacationAppliedForDbl, 1);
        
        // Special vacations in the range mark their template field with "X" only when their count
        // is positive; fields for other categories are left as in the template.
        WorkingTimeUtils.SpecialVacations sv =
                WorkingTimeUtils.fetchSpecialVacations(employeeDoc, begin, end);

        template.replace("Jahr", year);
        template.replace("Beginn", begin.getDateString());
        template.replace("Ende", end.getDateString());
        template.replace("Name", name);
        template.replace("Unit", unit);

        if (sv.getSpecialVacation_Birth() > 0)
            template.replace("SonderUrlaub_Geburt", "X");

        if (sv.getSpecialVacation_DeathRelation() > 0)
            template.replace("SonderUrlaub_TodAngeh", "X");

        if (sv.getSpecialVacation_DeathSpouse() > 0)
            template.replace("SonderUrlaub_TodGatte", "X");

        if (sv.getSpecialVacation_EmployeeAnniversary() > 0)
            template.replace("SonderUrlaub_Jubilaeum", "X");

        if (sv.getSpecialVacation_GoldenWeddingParents() > 0)
            template.replace("SonderUrlaub_GoldHZ", "X");

        if (sv.getSpecialVacation_Move() > 0)
            template.replace("SonderUrlaub_Umzug", "X");

        if (sv.getSpecialVacation_MoveJobReasons() > 0)
            template.replace("SonderUrlaub_UmzugBeruf", "X");

        if (sv.getSpecialVacation_SicknessRelations() > 0)
            template.replace("SonderUrlaub_KrankAngeh", "X");

        if (sv.getSpecialVacation_Wedding() > 0)
            template.replace("SonderUrlaub_Hochzeit", "X");

        if (sv.getSpecialVacation_WeddingChildren() > 0)
            template.replace("SonderUrlaub_HochzeitKinder", "X");

        // Only as many PN fields as the number has characters are replaced, so the unused fields
        // keep their template text.
        for (int i = 0; i < maxPN; ++i) {
            if(i<lengthPN) //Fill only if needed template fields.
                template.replace("PN"+(i+1), personellNumberArray[i]);
        }

        template.replace("PhoneNumber",phoneNumber);
        template.replace("RestUrlaubDamals", restVacationThenStr);
        template.replace("GenommenerUrlaub", takenVacationStr);
        template.replace("BeantragterUrlaub", appliedForVacationStr);
        template.replace("RestUrlaubNun", restVacationNowStr);

        // The file is written to the server path built above, while the link passed along points
        // to the same file name under "$invoices/" through the file servlet.
        template.print(printFileName,
                fileServlet + "?f=" + "$invoices/"+"Fehlzeitenmeldung_"+employeeKey);
        template.finalize();

        // The fileset entry repeats the ".rtf" name written above, so the view lists the sheet
        // that was just generated.
        DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);

        fileset.add("Fehlzeitenmeldung_"+employeeKey+".rtf");

        FilesetView filesetView = new FilesetView((ServletApplication) application,
                application.getCaption("Application", "Fehlzeitenmeldung"), fileset,
                "_new");

        try {
            // A failure to show the download view is passed to the application's exception
            // handling instead of propagating to the caller.
            application.show(filesetView);
        } catch (ApplicationException ex) {
            application.handleException(ex);
        }
    }

    /******************************************************************************
     * JobAccessProvider
     */

    public int getJobAccess(String user) {
        // Fixed value regardless of user; this and the following provider methods are what
        // TimeRestrictions receives from checkDates.
        return -1;
    }

    public boolean jobExists(String user, String job) {
        // Jobs are not accessible for managing tracking absences
        return false;
    }

    public boolean isJobClosed(String jobNumber, DateTime dateTime) {
        // Jobs are not accessible for managing tracking absences
        return true;
    }

    public int getJobIndexInternal(String job) {
        // Jobs are not accessible for managing tracking absences
        return 0;
    }

    public Document getJobInternal(int jobIndex) {
        // Jobs are not accessible for managing tracking absences
        return null;
    }

    public int getPresenceAccess() {
        // Fixed presence access level returned for every caller.
        return 9;
    }

    public boolean checkAllowTrackingOfPresence(String value) {
        // Every presence value is allowed, so the restriction checks in checkDates are never
        // refused on presence type through this provider.
        return true;
    }
}
