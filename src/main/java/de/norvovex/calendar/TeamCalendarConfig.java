/*
 * Holds the settings of a team calendar view and keeps each one, except start and end, in the user
 * preferences under the shared "projectile.teamCalendar." key prefix. Getters load a setting from
 * the preferences on first use and most of them cache it in a field, falling back to a default
 * when nothing is stored. Setters update the field and write the preference. Start and end are
 * kept only in memory; they are derived from the period by calculateStartEnd or set directly by
 * the controller.
 */
package de.norvovex.calendar;

import com.infodesire.v20.application.LocalTime;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.chart.calendar.CalendarConfig;
import com.infodesire.v20.common.constants.NamedPeriod;
import com.infodesire.v20.datastore.CollectionManager;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.projectile.modules.appointments.CalendarHourMode;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;

import java.util.Calendar;

/**
 * Parameters for a team calendar view.
 */
public class TeamCalendarConfig implements CalendarConfig, ApplicationComponent,
        InstantiatingComponent {

    /**
     * Used when no view mode is stored or the stored name cannot be resolved.
     */
    private static final CalendarViewMode DEFAULT_VIEW_MODE
            = CalendarViewMode.TEAM_FULL;

    private static final NamedPeriod DEFAULT_PERIOD = NamedPeriod.NEXT_MONTH;

    /**
     * Start and end are never written to the preferences, so a new instance always starts from the
     * range its period gives.
     */
    private DateTime start;

    private DateTime end;

    private DocumentLink employee;

    private ValueList units;

    private CalendarViewMode viewMode;

    private UserPreferences userPreferences;

    private LocalTime localTime;

    private ValueList entryTypes;

    private CollectionManager collectionManager;

    private static final String USER_PREF_PREFIX = "projectile.teamCalendar.";

    private static final String TEAM_TEMPLATE = "teamcalendar";

    private static final CalendarHourMode DEFAULT_HOUR_MODE
            = CalendarHourMode.DAY_9_19;

    private NamedPeriod period;

    private ValueList employees;

    private Boolean addInvited;

    private CalendarHourMode hourMode;


    public TeamCalendarConfig( UserPreferences userPreferences, LocalTime
            localTime, CollectionManager collectionManager ) {
        this.userPreferences = userPreferences;
        this.localTime = localTime;
        this.collectionManager = collectionManager;
        // Must come after the three assignments, because it reads the period from userPreferences
        // and the current time from localTime.
        calculateStartEnd();
    }


    public DateTime getStart() {
        return start;
    }


    public void setStart(DateTime start) {
        this.start = start;
    }


    public DateTime getEnd() {
        return end;
    }


    public void setEnd(DateTime end) {
        this.end = end;
    }


    /**
     * The stored link is not cached in the field, so while no employee has been set, each call
     * reads the preferences again.
     */
    public DocumentLink getEmployee() {
        if (employee == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "employee");
            if (value != null) {
                return value.documentLinkValue();
            }
            else {
                return null;
            }
        }
        else {
            return employee;
        }
    }


    /**
     * Passing null clears only the field; the stored preference stays, so getEmployee then returns
     * the previously stored employee again.
     */
    public void setEmployee(DocumentLink employee) {
        this.employee = employee;
        if (employee != null) {
            userPreferences.set(USER_PREF_PREFIX + "employee",
                    new Value(employee));
        }
    }


    /**
     * A list-valued preference is read by index from 0 to count - 1; with no entries this gives an
     * empty list. The list is cached, so later preference changes made elsewhere are not seen.
     */
    public ValueList getUnits() {
        if (units == null) {
            int count = userPreferences.count(USER_PREF_PREFIX + "units");
            units = new ValueListImpl();
            for (int i = 0; i < count; i++) {
                units.add(userPreferences.get(USER_PREF_PREFIX + "units", i));
            }
        }
        return units;
    }


    /**
     * Replaces all stored entries: the key is removed, then each value is added in list order. The
     * list must not be null, since the loop dereferences it.
     */
    public void setUnits(ValueList units) {
        this.units = units;
        userPreferences.remove(USER_PREF_PREFIX + "units");
        for (Value value : units) {
            userPreferences.add(USER_PREF_PREFIX + "units", value);
        }
    }


    public ValueList getEntryTypes() {
        if (entryTypes == null) {
            // The has check lets the code tell a key that has never been stored from a stored
            // list; only in the first case are all entry types used.
            if (userPreferences.has(USER_PREF_PREFIX + "entryTypes")) {
                int count = userPreferences
                        .count(USER_PREF_PREFIX + "entryTypes");
                entryTypes = new ValueListImpl();
                for (int i = 0; i < count; i++) {
                    entryTypes.add(userPreferences
                            .get(USER_PREF_PREFIX + "entryTypes", i));
                }
            }
            else {
                // Use ALL as default
                entryTypes = new ValueListImpl();
                entryTypes.addAll(collectionManager.getCollection(
                        "AppointmentChartEntryTypes"));
            }
        }
        return entryTypes;
    }


    public void setEntryTypes(ValueList entryTypes) {
        this.entryTypes = entryTypes;
        userPreferences.remove(USER_PREF_PREFIX + "entryTypes");
        for (Value value : entryTypes) {
            userPreferences.add(USER_PREF_PREFIX + "entryTypes", value);
        }
    }


    /**
     * A stored name that forName cannot resolve throws ClassNotFoundException, which is ignored
     * here, so the default is used and cached.
     */
    public CalendarViewMode getViewMode() {
        if (viewMode == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "viewMode");
            if (value != null) {
                try {
                    viewMode = CalendarViewMode.forName(value.stringValue());
                } catch ( ClassNotFoundException ex ) { }
            }

            if (viewMode == null) {
                viewMode = DEFAULT_VIEW_MODE;
            }
        }
        return viewMode;
    }


    /**
     * A null mode is not written, so the next getViewMode call reloads the old stored mode or the
     * default.
     */
    public void setViewMode(CalendarViewMode viewMode) {
        this.viewMode = viewMode;
        if (viewMode != null) {
            userPreferences.set(USER_PREF_PREFIX + "viewMode",
                    new Value(viewMode.getName()));
        }
    }


    /**
     * Always the same template name; the view mode does not change it.
     */
    public String getVelocityTemplate() {
        return TEAM_TEMPLATE;
    }


    /**
     * Same fallback as getViewMode: an unknown or missing name yields NEXT_MONTH.
     */
    public NamedPeriod getPeriod() {
        if (period == null) {
            Value value = userPreferences.get(USER_PREF_PREFIX + "period");
            if (value != null) {
                try {
                    period = NamedPeriod.forName(value.stringValue());
                } catch ( ClassNotFoundException ex ) { }
            }
            if (period == null) {
                period = DEFAULT_PERIOD;
            }
        }
        return period;
    }


    /**
     * Same fallback as getViewMode: an unknown or missing name yields DAY_9_19.
     */
    public CalendarHourMode getHourMode() {
        if ( hourMode == null ) {
            Value value = userPreferences.get( USER_PREF_PREFIX + "hourMode" );
            if (value != null) {
                try {
                    hourMode
                            = CalendarHourMode.forName( value.stringValue() );
                } catch ( ClassNotFoundException ex ) { }
            }
            if (hourMode == null) {
                hourMode = DEFAULT_HOUR_MODE;
            }
        }
        return hourMode;
    }


    public void setHourMode( CalendarHourMode hourMode ) {
        this.hourMode = hourMode;
        if (hourMode != null) {
            userPreferences.set(USER_PREF_PREFIX + "hourMode",
                    new Value(hourMode.getName()));
        }
    }


    public void setPeriod(NamedPeriod period) {
        this.period = period;
        if (period != null) {
            userPreferences.set(USER_PREF_PREFIX + "period",
                    new Value(period.getName()));
        }
    }


    /**
     * Derives start and end from the current period at the time localTime reports and overwrites
     * any start and end set directly. The first createPeriod call only serves periods that none of
     * the special cases below replace.
     */
    public void calculateStartEnd() {
        NamedPeriod period = getPeriod();
        TimePeriod timePeriod = DateUtils.createPeriod( period,
                localTime.now() );

        // Offene Perioden werden auf ein Jahr vor bzw. nach heute begrenzt
        if ( period == NamedPeriod.UNTIL_NOW
                || period == NamedPeriod.UNTIL_YESTERDAY) {
            timePeriod = DateUtils.createPeriod(NamedPeriod.LAST_YEAR,
                    localTime.now());
        }

        // Keeps the LAST_YEAR start but moves the end to one day before now; for example, if now
        // is the tenth of a month, the end becomes the ninth.
        if (period == NamedPeriod.UNTIL_YESTERDAY) {
            DateTime yesterday = new DateTime( localTime.now() );
            yesterday.add( Calendar.DAY_OF_MONTH, -1 );

            timePeriod.setEnd( yesterday );
        }

        // FROM_NOW has no end of its own, so the range becomes NEXT_YEAR instead.
        if (period == NamedPeriod.FROM_NOW) {
            timePeriod = DateUtils.createPeriod(NamedPeriod.NEXT_YEAR,
                    localTime.now());
        }

        setStart(timePeriod.getStart());
        setEnd(timePeriod.getEnd());
    }


    public ValueList getEmployees() {
        if (employees == null) {
            int count = userPreferences.count(USER_PREF_PREFIX + "employees");
            employees = new ValueListImpl();
            for (int i = 0; i < count; i++) {
                employees.add(userPreferences.get(USER_PREF_PREFIX
                        + "employees", i));
            }
        }
        return employees;
    }


    public void setEmployees(ValueList employees) {
        this.employees = employees;
        userPreferences.remove(USER_PREF_PREFIX + "employees");
        for (Value value : employees) {
            userPreferences.add(USER_PREF_PREFIX + "employees", value);
        }
    }


    /**
     * A missing preference gives false. The value is cached as a Boolean and unboxed on return.
     */
    public boolean getAddInvited() {
        if ( addInvited == null ) {
            Value value = userPreferences.get( USER_PREF_PREFIX + "addInvited" );
            if ( value != null ) {
                addInvited = new Boolean(value.booleanValue());
            }
            else {
                addInvited = new Boolean(false);
            }
        }
        return addInvited;
    }


    /**
     * Unlike the other setters, this one always writes the preference, since a primitive boolean
     * cannot be null.
     */
    public void setAddInvited( boolean addInvited ) {
        this.addInvited = addInvited;
        userPreferences.set( USER_PREF_PREFIX + "addInvited",
                new Value( addInvited ) );
    }

}
