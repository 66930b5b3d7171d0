/*
 * Maps each operation status code from TimeTrackerConstants to a localized message. A static
 * initializer fills one shared Constants table when the class loads, so every later call to get
 * reads the same entries. get casts the stored object back to LocalizedString and throws for a
 * code that has no entry instead of returning null. Every message is created with "TimeTracker" as
 * the first LocalizedString argument and English text as the second.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.Constants;

public class TimeTrackerMessages
implements TimeTrackerConstants {

    /**
     * Shared by all callers and written only in the static block below, which completes before get
     * can run; nothing adds entries afterwards.
     */
    private static Constants messages = new Constants();
    static {
        // Every code from OP_OK (0) through OP_JOB_ESTIMATED_TIME_EXCEEDED (37) is registered here
        // exactly once. A code left out of this block makes get fail at run time, not at compile
        // time.
        messages.add(OP_OK, new LocalizedString("TimeTracker", "OK"));

        messages.add(OP_JOB_CLOSED, new LocalizedString("TimeTracker", "Job is closed"));
        messages.add(OP_EMPLOYEE_DATE_RESTRICTION, new LocalizedString("TimeTracker", "Current employee is not allowed to track back this far"));
        messages.add(OP_CUSTOM_NOT_BREAK, new LocalizedString("TimeTracker", "Configuration problem: period type 'Custom' must have name 'Break'"));

        messages.add(OP_JOB_ACCESS_DENIED, new LocalizedString("TimeTracker", "Access to job is denied"));
        messages.add(OP_PRESENCE_ACCESS_DENIED, new LocalizedString("TimeTracker", "Access to this type of presences is denied"));
        messages.add(OP_ANY_PRESENCE_ACCESS_DENIED, new LocalizedString("TimeTracker", "Access to presences is denied"));
        messages.add(OP_JOB_WAS_DELETED, new LocalizedString("TimeTracker", "Job was deleted"));

        messages.add(OP_OVERTIME_BOOKED, new LocalizedString("TimeTracker", "Overtime already booked at this date"));
        messages.add(OP_HOLIDAY_BOOKED, new LocalizedString("TimeTracker", "Holiday already booked at this date"));
        messages.add(OP_SPECIALTIME_BOOKED, new LocalizedString("TimeTracker", "Special time already booked for the given day"));
        messages.add(OP_FLEXTIME_BOOKED, new LocalizedString("TimeTracker", "Flexible time already booked at this date"));

        messages.add(OP_JOB_NOT_RELEASED_FOR_TT, new LocalizedString("TimeTracker", "Job not released for time tracking"));

        messages.add(OP_MISCONFIG, new LocalizedString("TimeTracker", "Unspecified misconfiguration"));

        messages.add(OP_DATE_RESTRICTION, new LocalizedString("TimeTracker", "Not allowed to change data this far into past or future"));
        messages.add(OP_PROJECT_RESTRICTION, new LocalizedString("TimeTracker", "Not allowed to change data for projects with this status"));
        messages.add(OP_BROKEN_LINK_PROJECT, new LocalizedString("TimeTracker", "Project link broken"));
        messages.add(OP_DATABASE_ERROR, new LocalizedString("TimeTracker", "Database error"));
        messages.add(OP_ATTRIBUTE_MISCONFIG, new LocalizedString("TimeTracker", "Attribute misconfiguration"));
        messages.add(OP_IGNORE_NULLTIME, new LocalizedString("TimeTracker", "Ignore 0 time periods"));
        messages.add(OP_INVALID_DURATION_FORMAT, new LocalizedString("TimeTracker", "Duration string was given in an illegal format"));
        messages.add(OP_INVALID_DATE_FORMAT, new LocalizedString("TimeTracker", "Date string was given in an illegal format"));
        messages.add(OP_INVALID_TIME_FORMAT, new LocalizedString("TimeTracker", "Time string was given in an illegal format"));
        messages.add(OP_NO_DATE, new LocalizedString("TimeTracker", "No date found in import data record"));
        messages.add(OP_JOB_NOT_FOUND, new LocalizedString("TimeTracker", "Job for entry cannot be found"));
        messages.add(OP_PRESENCE_NOT_FOUND, new LocalizedString("TimeTracker", "Presence for entry cannot be found"));
        messages.add(OP_EMPLOYEE_NOT_FOUND, new LocalizedString("TimeTracker", "Employee for entry cannot be found"));
        messages.add(OP_MORE_THAN_ONE_EMPLOYEE_FOR_NAME, new LocalizedString("TimeTracker", "Found more than one employee for one first/last name combination"));
        messages.add(OP_EMPTY_NAME, new LocalizedString("TimeTracker", "Empty name in imported entry"));
        messages.add(OP_NO_TIME_OR_DURATION, new LocalizedString("TimeTracker", "No time period or duration was imported"));
        messages.add(OP_MORE_THAN_ONE_JOB_FOR_NAME, new LocalizedString("TimeTracker", "Found more than one job for name"));
        messages.add(OP_INVALID_MODE, new LocalizedString("TimeTracker", "Invalid mode specifier"));

        messages.add(OP_DUPLICATE_KEYS, new LocalizedString("TimeTracker", "Cannot insert: duplicate keys"));
        messages.add(OP_ENTRY_NOT_FOUND, new LocalizedString("TimeTracker", "Cannot update or delete: entry not found"));

        messages.add(OP_INVALID_PROCESSING_DIRECTIVE, new LocalizedString("TimeTracker", "Invalid processing directive given"));
        messages.add(OP_DURATION_EXCEEDS_LIMIT, new LocalizedString("TimeTracker", "Duration exceeds the limit"));
        messages.add(OP_NO_FUTURE_TRACKING, new LocalizedString("TimeTracker", "Tracking in future is not allowed"));
        messages.add(OP_JOB_ESTIMATED_TIME_EXCEEDED, new LocalizedString("TimeTracker", "Estimated time must not be exceeded"));
    }

    /**
     * Looks up the message for a status byte; callers pass one of the OP_ codes, so
     * get(OP_JOB_CLOSED) yields the entry whose text is "Job is closed".
     */
    public static LocalizedString get(byte status) {
        // The table hands back a plain Object, so the cast relies on every stored value being a
        // LocalizedString, which holds for all entries added above.
        LocalizedString message = (LocalizedString) messages.map(status);
        // A null lookup, which the code treats as an unregistered status such as 38, ends in a
        // RuntimeException whose message reads "Invalid status: 38".
        if (message == null) {
            throw new RuntimeException("Invalid status: " + status);
        }
        return message;
    }

}
