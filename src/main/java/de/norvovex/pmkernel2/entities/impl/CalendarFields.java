/*
 * Lists a calendar record's stored field keys as string constants, each equal to the literal key
 * CalendarImpl passes to its data store, though CalendarImpl spells them out instead of referring
 * to these.
 */
package de.norvovex.pmkernel2.entities.impl;

public interface CalendarFields {

    /**
     * Key of the identifier field; CalendarImpl passes this same string to its super constructor
     * and maps getId to it.
     */
    public final static String FIELD_FILIALE = "Filiale";
    public final static String FIELD_DESCRIPTION = "Description";
    public final static String FIELD_WORKING_HOURS_DAY = "WorkingHoursDay";
    public final static String FIELD_WORKING_HOURS_WEEK = "WorkingHoursWeek";
    public final static String FIELD_WORKING_DAYS_WEEK = "WorkingDaysWeek";
    public final static String FIELD_VACATION_EXPIRES_DATE = "VacationExpiresDate";
    public final static String FIELD_MAX_FLEXIBLE_WORKING_HOURS = "MaxFlexibleWorkingHours";
    public final static String FIELD_MIN_FLEXIBLE_WORKING_HOURS = "MinFlexibleWorkingHours";
    public final static String FIELD_MAX_SPECIAL_TIME = "MaxSpecialTime";
    public final static String FIELD_MIN_SPECIAL_TIME = "MinSpecialTime";
    public final static String FIELD_PERIOD = "Period";
    /**
     * CalendarImpl reads this key as an int; the other numeric keys above are read as doubles.
     */
    public final static String FIELD_TIME_DIFFERENCE = "TimeDifference";
    public final static String FIELD_NOTE = "Note";

}
