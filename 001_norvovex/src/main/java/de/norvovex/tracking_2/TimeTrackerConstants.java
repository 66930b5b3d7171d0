package de.norvovex.tracking_2;

/**
 * TimeTracker status opCodes.<br>
 */
public interface TimeTrackerConstants {

	/**
	 * Status: entry duration is in hours.
	 */
	public static final byte MODE_HOURS = 0;

	/**
	 * Status: Entry day is devided in two halfdays.
	 */
	public static final byte MODE_HALFDAY = 1;

	/**
	 * Status: Entry must last the entire day.
	 */
	public static final byte MODE_DAY = 2;

	/**
	 * Select the template attribute used for priority: Priority, PriorityEnd or PriorityStart.
	 */
	public static final byte BOUNDS_START_END = 0;
	public static final byte BOUNDS_END_ONLY = 1;
	public static final byte BOUNDS_START_ONLY = 2;

	/**
	 * Every OP code needs a message in TimeTrackerMessages, whose get throws for codes without
	 * one. Values must stay unique within the byte range.
	 */
	public static final byte OP_OK = 0;

	public static final byte OP_JOB_CLOSED = 1;

	public static final byte OP_EMPLOYEE_DATE_RESTRICTION = 2;

	public static final byte OP_CUSTOM_NOT_BREAK = 3;

	public static final byte OP_JOB_ACCESS_DENIED = 4;

	public static final byte OP_PRESENCE_ACCESS_DENIED = 5;

	public static final byte OP_ANY_PRESENCE_ACCESS_DENIED = 6;

	public static final byte OP_JOB_WAS_DELETED = 7;

	public static final byte OP_OVERTIME_BOOKED = 8;

	public static final byte OP_HOLIDAY_BOOKED = 9;

	public static final byte OP_SPECIALTIME_BOOKED = 10;

	public static final byte OP_FLEXTIME_BOOKED = 11;

	public static final byte OP_JOB_NOT_RELEASED_FOR_TT = 12;

	public static final byte OP_MISCONFIG = 13;

	public static final byte OP_DATE_RESTRICTION = 14;

	public static final byte OP_PROJECT_RESTRICTION = 15;

	public static final byte OP_BROKEN_LINK_PROJECT = 16;

	public static final byte OP_DATABASE_ERROR = 17;

	public static final byte OP_ATTRIBUTE_MISCONFIG = 18;

	public static final byte OP_IGNORE_NULLTIME = 19;

	// Import-specific codes
	public static final byte OP_INVALID_DURATION_FORMAT = 20;

	public static final byte OP_INVALID_DATE_FORMAT = 21;

	public static final byte OP_INVALID_TIME_FORMAT = 22;

	public static final byte OP_NO_DATE = 23;

	public static final byte OP_JOB_NOT_FOUND = 24;

	public static final byte OP_PRESENCE_NOT_FOUND = 25;

	public static final byte OP_EMPLOYEE_NOT_FOUND = 26;

	public static final byte OP_MORE_THAN_ONE_EMPLOYEE_FOR_NAME = 27;

	public static final byte OP_EMPTY_NAME = 28;

	public static final byte OP_NO_TIME_OR_DURATION = 29;

	public static final byte OP_MORE_THAN_ONE_JOB_FOR_NAME = 30;

	public static final byte OP_INVALID_MODE = 31;

	public static final byte OP_DUPLICATE_KEYS = 32;

	public static final byte OP_ENTRY_NOT_FOUND = 33;

	public static final byte OP_INVALID_PROCESSING_DIRECTIVE = 34;

	public static final byte OP_DURATION_EXCEEDS_LIMIT = 35;

	public static final byte OP_NO_FUTURE_TRACKING = 36;



	/**
	 * SPLIT_ALL is 1 and SPLIT_FORCE is 2, so the numeric order differs from the order of the
	 * lines.
	 */
	public static final int SPLIT_OPTION = 0;

	public static final int SPLIT_FORCE = 2;

	public static final int SPLIT_ALL = 1;

	public static final int SPLIT_NONE = -1;

	/**
	 * Dont split entries and dont ask if no split seems ok. (used if this thread comes from XML-import for running entries)
	 */
	public static final int SPLIT_FORCE_NONE = -2;



	// Access. Implicit: All greater numbers imply existence and readable

	/**
	 * Full access (implicit: all previous).
	 */
	public static final int ACCESS_ALL = 9;

	/**
	 * Read access (implicit: previous).
	 */
	public static final int ACCESS_READONLY = 8;

	/**
	 * Only exist.
	 */
	public static final int ACCESS_EXISTENCE = 7;

	/**
	 * No access at all.
	 */
	public static final int ACCESS_NONE = -1;


	// Projekt-specific
	public static final int ACCESS_PROJECT_ALL = 4;

	/**
	 * Project levels 2 to 4 sit below the general levels 7 to 9. ACCESS_NONE (-1) sits below both.
	 */
	public static final int ACCESS_PROJECT_READONLY = 3;

	public static final int ACCESS_PROJECT_EXISTENCE = 2;

}
