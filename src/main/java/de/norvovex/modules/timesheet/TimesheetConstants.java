package de.norvovex.modules.timesheet;

/**
 * Marker of the timesheet classes. Processing codes: 1 insert, 2 update, 3 add to the existing
 * duration, 4 delete, 5 fetch only. Status codes are the time tracker's messages (0 = ok, 20 and
 * up for rows that cannot be read or booked).
 */
public interface TimesheetConstants {

}
