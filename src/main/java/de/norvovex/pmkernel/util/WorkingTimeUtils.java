/*
 * Provides static helpers around an employee's WorkingTime records: checking a new
 * special-vacation booking against the yearly limit in the employee's calendar, mailing project
 * and unit managers when an applied-for holiday is deleted, removing planned presences up to now,
 * and totalling special vacations per kind. The methods share no state; each one reads or queries
 * the datastore through the employee's Application or the one passed in. fetchSpecialVacations
 * turns each booking into 0, 0.5 or 1 day and returns the sums in a SpecialVacations holder, while
 * vacationLimitExceeded rounds a new booking in a similar but separate way.
 */
package de.norvovex.pmkernel.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.mail.InternalMailServer;
import com.infodesire.v20.mail.Mailer;
import com.infodesire.v20.mail.mail2.Mail;
import com.infodesire.v20.mail.mail2.MailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMail;
import com.infodesire.v20.mail.mail2.base.SimpleMailEnvelope;
import com.infodesire.v20.mail.mail2.base.SimpleMailPart;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;

import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.UnitDocument;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.EmployeeInternalMailRecipient;
import de.norvovex.projectile.Projectile;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WorkingTimeUtils {

    /** Check, if there has been exceeded the limit of a special vacation except the preset day. */
    public static boolean vacationLimitExceeded(Employee employee, String presence, Date date, double duration) {

        boolean limitExceeded = false;

        // Die verbleibende Anzahl checken, ob die Eingabe ueberschritten wurde
        if (employee == null) {
            // Without an employee there is no calendar or booking history, so the check reports no
            // excess.
            return false;
        }

        // The catch below turns a ClassNotFoundException from forName into false; types that are
        // not special vacations, or whose calendar sets no limit, also end in false.
        try {
            WorkingTimeType type = WorkingTimeType.forName(presence);

            if (WorkingTimeType.isSpecialVacation(type)) {

                Calendar calendar = employee.getCalendar();
                Double limit = calendar.getVacationLimit(type);
                // If the calendar sets no limit for this kind, the booking is never reported as
                // exceeding it.
                if (limit != null) {

                    // Request the concrete employee working time to be able to calculate the number of needed days to subtract
                    ComputationCache computationCache = ComputationCache.getInstance(EntityUtils.getApplication(employee));

                    double durationDay = 0.0;
                    // The planned hours of that day turn the booked duration into days; if they
                    // are zero or negative, durationDay stays 0 and only the other bookings count.
                    double workingTimeDay = employee.findPlannedWorkingTime(date, computationCache);
                    if (workingTimeDay > 0.0) {
                        durationDay = duration / workingTimeDay;
                        // Rounds to whole or half days: 6h of an 8h day is 0.75 and becomes 1.0,
                        // 2h is 0.25 and becomes 0.5, and exactly 0.5 is kept.
                        if (durationDay > 0.5) { // 1
                            durationDay = 1.0;
                        }
                        if (durationDay < 0.5) { // 0.5
                            durationDay = 0.5;
                        }
                    }

                    // Now add all existing absences in date frame
                    DateTime startOfYear = new DateTime();
                    // The window runs from the first day of the year of date to the same day one
                    // year later, so the limit is checked per calendar year.
                    startOfYear.setTime(date);
                    startOfYear.set(java.util.Calendar.MONTH, 0);
                    startOfYear.set(java.util.Calendar.DATE, 1);
                    startOfYear.setMidnight(false);
                    DateTime endOfYear = new DateTime(startOfYear);
                    endOfYear.add(java.util.Calendar.YEAR, 1);
                    DateList<Double> absences = employee.findWorkingTimesInDays(startOfYear.getTime(), endOfYear.getTime(), presence);
                    // The total starts with the new booking, so the check includes it.
                    double days = durationDay;
                    for (Date key : absences.keySet()) {
                        // Bookings stored under exactly this date are skipped because durationDay
                        // stands for that day; Date.equals compares to the millisecond, so a
                        // stored key with a different time of day would still be counted.
                        if (!key.equals(date)) {
                            Double temp = absences.get(key);
                            if (temp != null) {
                                days += temp;
                            }
                        }
                    }

                    // Only a strictly greater total counts: with a limit of 2, 1.5 earlier days
                    // plus a new half day give 2.0 and pass, while a new full day gives 2.5 and
                    // exceeds it.
                    if (days > limit) {
                        limitExceeded = true;
                    }
                }
            }

            return limitExceeded;
        }
        catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /** Inform all project and unit managers of the employee, if an applied-for holiday has been deleted. */
    @SuppressWarnings("unchecked")
    public static void informOnDeletingAbsence(Application application, Employee employee, WorkingTimeType workingTimeType, DateTime begin, DateTime end, WorkingTimeType absenceType) {

        Mailer mailer = (Mailer) Server.getServer().getModule("Mailer");
        if (mailer == null) return; // Without a mail server, we can not send any mails at all.

        // The check compares WorkingTimeType by reference, so only the APPLIED_FOR_HOLIDAY
        // constant itself passes; workingTimeType decides whether to mail, and absenceType only
        // supplies the names in the texts.
        if (workingTimeType != WorkingTimeType.APPLIED_FOR_HOLIDAY) {
            return; // Only inform on deleting of holiday applications.
        }

        // Project manager list colllection
        ProjectWorkflowConfig projectWorkflowConfig = (ProjectWorkflowConfig)application.getComponentOfType(
                ProjectWorkflowConfig.class);
        // getActiveStates supplies the project states whose managers are informed.
        Collection activeStates = projectWorkflowConfig.getActiveStates();
        // Keyed by document link, so a person who manages several projects, or both a project and
        // a unit, gets exactly one mail.
        Map managers = new HashMap();

        // Search all reported projects for active states and collect any existing managers
        Set jobs = employee.getJobs();
        Iterator iterator = jobs.iterator();
        while (iterator.hasNext()) {
            Job job = (Job)iterator.next();
            Project project = job.getProject();
            if (project != null) {
                // The project's active value is wrapped in a Value so it can be compared with the
                // configured active states; projects in other states add no managers.
                if (activeStates.contains(new Value(project.getActive()))) {
                    EntityList projectManagers = project.getProjectManagers();
                    for (int managerIndex=0; managerIndex<projectManagers.size(); managerIndex++) {
                        EmployeeDocument manager = (EmployeeDocument)projectManagers.getEntity(managerIndex);
                        Document managerDocument = manager.getDocument();
                        managers.put(managerDocument.createDocumentLink(), managerDocument);
                    }
                }
            }
        }

        // Search all reported units for any managers
        EntityList units = employee.getUnits();
        iterator = units.iterator();
        while (iterator.hasNext()) {
            // Unit managers are read as links from each unit document's UnitManagers collection
            // and resolved one by one.
            UnitDocument unit = (UnitDocument)iterator.next();
            Document unitDoc = unit.getDocument();
            ValueList unitManagers = unitDoc.collectionValue("UnitManagers");
            for (int managerIndex=0; managerIndex<unitManagers.size(); managerIndex++) {
                try {
                    // A unit manager link that cannot be resolved is logged and skipped, so the
                    // remaining managers are still collected.
                    Document unitManager = application.getDocument(unitManagers.get(managerIndex).documentLinkValue());
                    managers.put(unitManager.createDocumentLink(), unitManager);
                }
                catch (BaseException ex) {
                    application.log(ex);
                }
            }
        }

        // The mail server, Projectile and directory service are fetched once and reused for every
        // mail.
        InternalMailServer internalMailServer = (InternalMailServer)Server.getServer().getComponentOfType(InternalMailServer.class);
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
        DirectoryService directoryService = (DirectoryService)application.getComponentOfType(DirectoryService.class);

        // Prepare mail keys
        String subject = new LocalizedString("Application", "Applied-for $0 has been deleted", absenceType.getName()).toString(application);
        String employeeName = employee.getCaption(false);
        // Builds the date range text: with both dates it reads (begin - end), with only begin
        // (begin), with only end ( - end), and with neither just ().
        String dateFrame = "(";
        if (begin != null) dateFrame += begin.getDateString();
        if (end != null) dateFrame += " - " + end.getDateString();
        dateFrame += ")";
        // The presence name is localized in the Value.Presence domain here, while the subject
        // passes the raw absenceType name as its argument.
        String subTitle = new LocalizedString("Application", "Applied-for $0 for $1 $2 has been deleted", new LocalizedString("Value.Presence", absenceType.getName()), employeeName, dateFrame).toString(application);

        // Send mails to all managers
        iterator = managers.values().iterator();
        while (iterator.hasNext()) {
            Document manager = (Document)iterator.next();

            // Each manager gets a separate envelope and mail, so no mail lists the other managers
            // as recipients.
            MailEnvelope envelope = new SimpleMailEnvelope(new EmployeeInternalMailRecipient(projectile));
            // Last mail address is that one of the manager
            envelope.addRecipient(new EmployeeInternalMailRecipient(directoryService, application.getAccessManager(), manager));

            Mail mail = new SimpleMail(application, envelope, subject, (byte) 1);
            mail.addPart(new SimpleMailPart(subTitle));

            // Send email request
            MemoryLog log = new SimpleMemoryLog(application);
            internalMailServer.send(mail, log);
            if (log.hasErrors()) {
                application.log(log.toString(application));
            }
        }
    }

    /** Delete all planned presences of a given employee.
     * Do not delete presences with a later date than today.
     */
    public static void deletePlannedPresences(Document employee) {

        // A null employee is ignored without any query.
        if (employee != null) {

            Application application = employee.getApplication();
            // The query uses Date <= now, so planned presences later than this moment stay in
            // place.
            DateTime today = application.getLocalTime().now();

            Query query = new Query();
            query.setType("WorkingTime");
            // Access control is switched off so the query finds every matching record, not just
            // those the current user may see.
            query.setAccessControl(false);
            // Any date up to today
            query.add(Query.exp("Date", "<=", new Value(today)));
            // Only planned states
            query.add(Query.exp("Presence", "=", new Value(WorkingTimeType.PRESENT_PLANNED.toString())));
            // For our given employee
            query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));

            CollectionDocument wts = application.performQuery(query);
            // Each record is deleted on its own: access and application errors are dropped without
            // a log entry, datastore errors are logged, and in every case the loop continues with
            // the next record.
            for (int i = 0; i < wts.getDocumentCount(); i++) {
                try {
                    Document wtDoc = wts.getDocument(i);
                    wtDoc.delete(true, true, "Shredder");
                }
                catch (AccessException ex) {}
                catch (ApplicationException ex) {}
                catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        }
    }

    /**
     * Fetch all existing special vacations of the employee.
     * Warning: It may be restricted to the `begin` and `end` date, if these are set.
     * @param employee the employee document
     * @param begin (optional) from when to count special vacations
     * @param end (optional) until when to count special vacations
     * @return The result object contains the double values rather than formatted strings.
     */
    @SuppressWarnings("deprecation")
    public static SpecialVacations fetchSpecialVacations(Document employee, DateTime begin, DateTime end) {

        // employee must not be null; it supplies both the Application and the link that limits the
        // query.
        Application application = employee.getApplication();

        double specialVacation_Birth = 0.0, specialVacation_DeathRelation = 0.0, specialVacation_DeathSpouse = 0.0;
        double specialVacation_EmployeeAnniversary = 0.0, specialVacation_GoldenWeddingParents = 0.0;
        double specialVacation_Move = 0.0, specialVacation_MoveJobReasons = 0.0;
        double specialVacation_SicknessRelations = 0.0, specialVacation_Wedding = 0.0;
        double specialVacation_WeddingChildren = 0.0;

        // begin and end narrow the range only when given, and each bound is inclusive.
        Query query = Query.create(false, "WorkingTime");
        query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
        if (begin != null) {
            query.add(Query.exp("Date", ">=", new Value(begin)));
        }
        if (end != null) {
            query.add(Query.exp("Date", "<=", new Value(end)));
        }
        // Presence is matched with the ~* operator against the special-vacation type string; hits
        // whose presence equals none of the ten kinds below are fetched but added to no sum.
        query.add(Query.exp("Presence", "~*", new Value(WorkingTimeType.SPECIAL_VACATION.toString())));

        CollectionDocument wts = application.performQuery(query);
        for (int i=0; i<wts.getDocumentCount(); i++) {

            Document wtDoc = wts.getDocument(i);
            // A missing Mode, and any mode other than 0 or 1, leave a full day.
            double day = 1; // 0.5 or full day

            if (!wtDoc.getValue("Mode").isNull()) {
                int mode = wtDoc.intValue("Mode");
                // Mode 1 always counts as half a day, whatever hours are booked.
                if (mode == 1) {
                    day = 0.5;
                }
                else if (mode == 0) {

                    // Compute the share of the day from the booked hours and the planned working time of that day.
                    DateTime date = wtDoc.dateValue("Date");
                    // The planned hours and the holiday calendar come from a separate Employee
                    // wrapper built around the document.
                    de.norvovex.project.Employee empUtil = new de.norvovex.project.Employee(employee);
                    // 8 hours is used when the estimate throws a DatastoreException, which is
                    // logged.
                    double workingTimeDay = 8.;
                    try {
                        workingTimeDay = empUtil.getEstimatedWorkingTime(date);
                    }
                    catch (DatastoreException ex) {
                        application.log(ex);
                    }
                    de.norvovex.calendar.Calendar calendar = empUtil.getCalendar();
                    double hoursTaken = wtDoc.doubleValue("Duration");
                    // With a planned working time of exactly 0, the default of one full day is
                    // kept.
                    if (workingTimeDay != 0.0) {

                        // Example for an 8-hour day: 3 hours give 0.375 and round up to 0.5, 5
                        // hours give 0.625 and become 1.0, 10 hours are capped at 1.0 first, and 0
                        // hours stay 0.
                        day = hoursTaken / workingTimeDay;
                        if (day > 1.0) {
                            day = 1.0;
                        }

                        // A holiday type of 1 counts as half a day
                        byte holidayType = calendar.isHoliday(date);
                        // The holiday override comes before the rounding, and the rounding leaves
                        // 0.5 untouched, so on such a day every booking counts 0.5, even one of 0
                        // hours.
                        if (holidayType == 1) {
                            day = 0.5;
                        }

                        // Check, if the day should be 1.0 or 0.5 by system default
                        if (day > 0.0 && day < 0.5) {
                            day = 0.5;
                        }
                        else if (day > 0.5) {
                            day = 1.0;
                        }
                    }
                }
            }

            // Sorts by exact string equality; the branches exclude each other, so each booking
            // adds to at most one kind.
            String presence = wtDoc.stringValue("Presence");
            if (presence.equals(WorkingTimeType.SPECIAL_VACATION_BIRTH.toString())) {
                specialVacation_Birth += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_DEATH_RELATION.toString())) {
                specialVacation_DeathRelation += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_DEATH_SPOUSE.toString())) {
                specialVacation_DeathSpouse += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_EMPLOYEE_ANNIVERSARY.toString())) {
                specialVacation_EmployeeAnniversary += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_GOLDEN_WEDDING_PARENTS.toString())) {
                specialVacation_GoldenWeddingParents += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_MOVE.toString())) {
                specialVacation_Move += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_MOVE_JOBREASONS.toString())) {
                specialVacation_MoveJobReasons += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_SICKNESS_RELATIONS.toString())) {
                specialVacation_SicknessRelations += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_WEDDING.toString())) {
                specialVacation_Wedding += day;
            }
            else if (presence.equals(WorkingTimeType.SPECIAL_VACATION_WEDDING_CHILDREN.toString())) {
                specialVacation_WeddingChildren += day;
            }
        }

        // The constructor takes ten doubles by position in the order wedding, birth, wedding
        // children, anniversary, move, move for job reasons, sickness of relations, death of
        // spouse, death of relation, golden wedding of parents; a swapped argument would compile
        // and silently mix up kinds.
        return new SpecialVacations(specialVacation_Wedding, specialVacation_Birth, specialVacation_WeddingChildren, specialVacation_EmployeeAnniversary, specialVacation_Move, specialVacation_MoveJobReasons, specialVacation_SicknessRelations, specialVacation_DeathSpouse, specialVacation_DeathRelation, specialVacation_GoldenWeddingParents);
    }

    /**
     * Mutable holder for the ten per-kind totals in days; as filled by fetchSpecialVacations, each
     * total is a multiple of 0.5.
     */
    public static class SpecialVacations {

        private double specialVacation_Wedding = 0.0;
        private double specialVacation_Birth = 0.0;
        private double specialVacation_WeddingChildren = 0.0;
        private double specialVacation_EmployeeAnniversary = 0.0;
        private double specialVacation_Move = 0.0;
        private double specialVacation_MoveJobReasons = 0.0;
        private double specialVacation_SicknessRelations = 0.0;
        private double specialVacation_DeathSpouse = 0.0;
        private double specialVacation_DeathRelation = 0.0;
        private double specialVacation_GoldenWeddingParents = 0.0;

        /**
         * Assigns each parameter to the field of the same kind; the assignment order differs from
         * the parameter order, but every field is set exactly once.
         */
        public SpecialVacations(double wedding, double birth, double weddingChildren, double employeeAnniversary,
            double move, double moveJobReasons, double sicknessRelations, double deathSpouse, double deathRelation,
            double goldenWeddingParents)
        {
            this.specialVacation_Wedding = wedding;
            this.specialVacation_WeddingChildren = weddingChildren;
            this.specialVacation_Birth = birth;
            this.specialVacation_EmployeeAnniversary = employeeAnniversary;
            this.specialVacation_Move = move;
            this.specialVacation_MoveJobReasons = moveJobReasons;
            this.specialVacation_DeathRelation = deathRelation;
            this.specialVacation_DeathSpouse = deathSpouse;
            this.specialVacation_GoldenWeddingParents = goldenWeddingParents;
            this.specialVacation_SicknessRelations = sicknessRelations;
        }

        /**
         * The getters return the stored values as passed in; the setters accept any value,
         * including ones that are not multiples of 0.5.
         */
        public double getSpecialVacation_Wedding() {
            return specialVacation_Wedding;
        }

        public void setSpecialVacation_Wedding(double specialVacation_Wedding) {
            this.specialVacation_Wedding = specialVacation_Wedding;
        }

        public double getSpecialVacation_Birth() {
            return specialVacation_Birth;
        }

        public void setSpecialVacation_Birth(double specialVacation_Birth) {
            this.specialVacation_Birth = specialVacation_Birth;
        }

        public double getSpecialVacation_WeddingChildren() {
            return specialVacation_WeddingChildren;
        }

        public void setSpecialVacation_WeddingChildren(double specialVacation_WeddingChildren) {
            this.specialVacation_WeddingChildren = specialVacation_WeddingChildren;
        }

        public double getSpecialVacation_EmployeeAnniversary() {
            return specialVacation_EmployeeAnniversary;
        }

        public void setSpecialVacation_EmployeeAnniversary(double specialVacation_EmployeeAnniversary) {
            this.specialVacation_EmployeeAnniversary = specialVacation_EmployeeAnniversary;
        }

        public double getSpecialVacation_Move() {
            return specialVacation_Move;
        }

        public void setSpecialVacation_Move(double specialVacation_Move) {
            this.specialVacation_Move = specialVacation_Move;
        }

        public double getSpecialVacation_MoveJobReasons() {
            return specialVacation_MoveJobReasons;
        }

        public void setSpecialVacation_MoveJobReasons(double specialVacation_MoveJobReasons) {
            this.specialVacation_MoveJobReasons = specialVacation_MoveJobReasons;
        }

        public double getSpecialVacation_SicknessRelations() {
            return specialVacation_SicknessRelations;
        }

        public void setSpecialVacation_SicknessRelations(double specialVacation_SicknessRelations) {
            this.specialVacation_SicknessRelations = specialVacation_SicknessRelations;
        }

        public double getSpecialVacation_DeathSpouse() {
            return specialVacation_DeathSpouse;
        }

        public void setSpecialVacation_DeathSpouse(double specialVacation_DeathSpouse) {
            this.specialVacation_DeathSpouse = specialVacation_DeathSpouse;
        }

        public double getSpecialVacation_DeathRelation() {
            return specialVacation_DeathRelation;
        }

        public void setSpecialVacation_DeathRelation(double specialVacation_DeathRelation) {
            this.specialVacation_DeathRelation = specialVacation_DeathRelation;
        }

        /**
         * Like the other pairs, this getter and setter work on one field only, and changes do not
         * reach the datastore.
         */
        public double getSpecialVacation_GoldenWeddingParents() {
            return specialVacation_GoldenWeddingParents;
        }

        public void setSpecialVacation_GoldenWeddingParents(double specialVacation_GoldenWeddingParents) {
            this.specialVacation_GoldenWeddingParents = specialVacation_GoldenWeddingParents;
        }
    }
}
