/*
 * Declares the central service contract of the application: access to the running Application and
 * current user, currencies, exchange rates and taxes, calendars, license counts, user and
 * access-group maintenance, project trees, job-time mappings, status thresholds, settings and
 * computation caches. Because it extends JobEndDeviationMapping, every implementation supplies
 * that mapping as well. Almost every member is abstract. The single static helper forwards to
 * ProjectileImpl, so this interface depends on that class at compile time. Many collections are
 * raw Vector, Hashtable, Set and Map types, so the compiler checks no element types and callers
 * must cast what they read.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.User;
import com.infodesire.v20.access.password.PasswordQuality;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.KHK.KHK;
import de.norvovex.pmkernel.JobEndDeviationMapping;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public interface Projectile extends JobEndDeviationMapping {

    /**
     * The interface puts no range on this limit, so whether zero or a negative value is accepted
     * depends on the implementation.
     */
    public int getMaxQueryExpressions();


    public void setMaxQueryExpressions(int max);


    Application getApplication();


    Document getUser();

    Calendar getCalendar (String id);


    Document getDefaultCurrency();


    Document getSecondaryCurrency();


    Document getEuroCurrency();

    Document getCurrency(String id);


    Vector getCurrencies();


    public void setCurrency(Document currency);

    void removeCurrency(String id);



    public Document getConfig();


    public void setConfig(Document config);


    Document getSystemDocument();


    /**
     * The one-argument overload takes no reworkKeepValues flag, so which behaviour it picks is up
     * to the implementation.
     */
    public void setSystemDocument(Document systemDocument, boolean reworkKeepValues);

    public void setSystemDocument(Document systemDocument);


    Hashtable getExchangeRates();


    public void setExchangeRate(Document exchangeRate);


    public void setTax(Document tax);


    /**
     * These two overloads differ only in the third parameter. A Document or a null literal selects
     * the config form, and any numeric argument, an int included, widens to the double form. The
     * two-argument form further down names its first String country, while these name it checkBox.
     */
    public Document getTax(String checkBox, DateTime date, Document config);
    public Document getTax(String checkBox, DateTime date, double amount);


    public void loadCalendars();


    int getAmountLicenses();


    int getAmountTopProjects();


    void enableUser(Document user);


    void disableUser(Document user);


    void removeUser(Document user);

    /**
     * This form reports success as a boolean, while the digest overload below returns nothing. A
     * null third argument cannot be a boolean, so it always binds to this form.
     */
    public boolean setPassword(String loginName, String password, List<PasswordQuality> passwordQualities);


    CollectionDocument getTopProjects(CollectionDocument projects);


    CollectionDocument addSubProjects(CollectionDocument projects);


    CollectionDocument getSubProjectsFromCollection(Document parent, CollectionDocument projects);


    public Project createProject(Document user);


    public Employee createEmployee(Document user);



    public void setUpdateGroups(boolean update);


    public void updateAccess() throws DatastoreException, ApplicationException;


    /**
     * All thirteen update flags are positional booleans of one type, so swapping two of them
     * compiles without warning; callers must pass them in exactly this order. Unlike the
     * no-argument form, this one also declares DuplicateKeyException.
     */
    public void updateAccess (
        int accessLevel,
        boolean updateProjects,
        boolean updateEmployees,
        boolean updateAbsences,
               boolean updateTasks,
        boolean updateBudgets,
        boolean updateInvoices,
        boolean updateReports,
        boolean updateCalendars,
        boolean updateUsers,
        boolean updateGroups,
        boolean updateWorkflows,
        boolean updateCustomers,
               boolean updateSettings
    ) throws DuplicateKeyException, DatastoreException, ApplicationException;


    public boolean updateAccessGroup (
            String groupName,
            ValueList prodCats,
            ValueList userIDs
    ) throws DatastoreException, ApplicationException;



    public void addGroupToGroup(String targetGroup, String groupToAdd) throws DatastoreException;


    public void removeGroupFromGroup(String targetGroup, String groupToRemove) throws DatastoreException;

    public Integer[] getAccessIDs(Document user) throws DatastoreException;


    public void removeGroup(String groupName) throws DatastoreException;



    public void setGroups(Document user, String defaultGroup, String defaultGroupOnly) throws DatastoreException, ApplicationException;


    public boolean trackWorktime();


    public boolean occupationChartInTimeTracker();


    public Set getEmployeesOfUserGroup(String groupName) throws DatastoreException;


    public Document getCustomization(String customizationClass);


    View createViewForHTMLCode(String html, String intialPixelWidth);


    public String getWeekDay(DateTime dateTime);


    /**
     * Returns de.norvovex.pmkernel.Employee, not the imported de.norvovex.project.Employee
     * that createEmployee returns. getEmployeeForUser uses the same pmkernel type.
     */
    public de.norvovex.pmkernel.Employee getCurrentEmployee();


    public DocumentLink getDefaultOccupation();


    public void setActualJobTime(Document jobTime) throws DatastoreException, ApplicationException;


    public CollectionDocument bulkLoad (Query query, List parameter);


    public Vector getQueryPackages (String primaryKey, String documentType, List queryString);


    public Vector getQueryPackagesString (String primaryKey, String documentType, List queryString);


    /**
     * The result is a boxed Double, so unboxing it throws NullPointerException if an
     * implementation returns null. The end parameter is named bis here and to in setJobTime; both
     * bound the same kind of period over a raw Hashtable mapping.
     */
    public Double getJobTime (Hashtable mapping, DocumentLink occupation, DateTime from, DateTime bis);


    public void setJobTime (Hashtable mapping, DocumentLink occupation, DateTime from, DateTime to, double relevantEntry);



    /**
     * Takes the same raw mapping as getJobTime and setJobTime but no occupation link, only the
     * period.
     */
    public void applyJobTimes (Hashtable mapping, DateTime from,
            DateTime to);

    public void updateWorkingTimes();



    public int unitManagersProjectAccess();

    public void createNotesView(View view) throws ApplicationException;

    public void showNewNoteView(Document tree, String entityID, String reactOn);

    public void createNoteView(View view);


    public byte getFlatProjectAccess();

    /**
     * These byte codes match the byte type that getFlatProjectAccess returns. As plain constants
     * rather than an enum, they do not stop any other byte value from compiling.
     */
    public static final byte FLAT_PROJECT_ACCESS_NEVER = 0;
    public static final byte FLAT_PROJECT_ACCESS_ALWAYS = 1;
    public static final byte FLAT_PROJECT_ACCESS_PROJECTWISE = 2;

    public boolean getRequireChartParameter();
    public void setRequireChartParameter(boolean newValue);

    public Set getPlannableEmployeeStates();
    public void setPlannableEmployeeStates (Set newStates);


    public Map createDefaultInput();

    /**
     * Each threshold has its own setter, and the interface ties them to no order or range relative
     * to each other.
     */
    public double getAheadThreshold();

    public double getOnTimeThreshold();

    public double getDangerThreshold();

    public void setAheadThreshold(double value);

    public void setOnTimeThreshold(double value);

    public void setDangerThreshold(double value);


    public TimeTrackerBase createTimeTrackerBase(Document user, DateTime timeFrom, DateTime timeTo, boolean withJournal);


    public ProjectileSettings getSettings();
    public void setSettings(ProjectileSettings settings);

    public de.norvovex.pmkernel.Employee getEmployeeForUser(User user);

    public KHK getKHK();

    public ProjectileVersion getVersion();

    /**
     * Two separate accessors return the same ComputationCache type, so the types cannot tell
     * callers which one they hold.
     */
    public ComputationCache getComputationCache();
    public ComputationCache getRecalculateCache();


    /*
     * Members the callers of the older release use.
     */
    public boolean useNotesExport();

    public String getSpareTimeCompensation();

    /**
     * The tax of the country valid at the date, as the 3-argument form chooses it for a document
     * without a LowestTax property (the highest rate).
     */
    public Document getTax(String country, DateTime date);

    public void assureGroup(String groupName) throws DatastoreException;

    /**
     * Sets the password without quality checks; digest tells that the given one is plain text.
     */
    public void setPassword(String loginName, String password, boolean digest);

    public Collection getUserGroups();

    /**
     * Names the job by a String, while getJobTime and setJobTime take a DocumentLink occupation
     * instead.
     */
    public void addJobTime(Hashtable jobTimes, String job, DateTime begin, DateTime end, double time);

    /**
     * Static interface method, so callers reach it as Projectile.createPeriodIntervals without an
     * instance. It passes its four arguments unchanged and in order to
     * ProjectileImpl.createPeriodIntervals and returns that raw Vector.
     */
    public static Vector createPeriodIntervals(DateTime begin, DateTime end, int period, int factor) {
        return ProjectileImpl.createPeriodIntervals(begin, end, period, factor);
    }
}
