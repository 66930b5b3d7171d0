/*
 * Defines shared codes for time tracking: booking modes, bound kinds, operation status codes,
 * split and access levels, display option keys, change kinds and adjustment policies. Classes
 * implement this interface so they can use the names unqualified, as TimeTrackerMessages and
 * TimeTrackerModelImpl do. The OP_ status codes are the keys that TimeTrackerMessages uses to turn
 * a code into a user-facing message.
 */
package de.norvovex.tracking_2;

public interface TimeTrackerConstants {

    /**
     * Mode values are what callers pass as the byte mode argument of
     * TimeTrackerModel.getPriorityForTimeMode.
     */
    public final static byte MODE_HOURS   = 0;
    public final static byte MODE_HALFDAY = 1;
    public final static byte MODE_DAY     = 2;


    public final static byte BOUNDS_START_END  = 0;
    public final static byte BOUNDS_END_ONLY   = 1;
    public final static byte BOUNDS_START_ONLY = 2;


    /**
     * OP_OK is 0 and the failure codes run from 1 to 37 with no gaps. TimeTrackerMessages
     * registers a message for each of these values, so a new code needs a matching entry there or
     * TimeTrackerMessages.get throws for it.
     */
    public final static byte OP_OK = 0;

    public final static byte OP_JOB_CLOSED                      = 1;
    public final static byte OP_EMPLOYEE_DATE_RESTRICTION       = 2;
    public final static byte OP_CUSTOM_NOT_BREAK                = 3;

    public final static byte OP_JOB_ACCESS_DENIED               = 4;
    public final static byte OP_PRESENCE_ACCESS_DENIED          = 5;
    public final static byte OP_ANY_PRESENCE_ACCESS_DENIED      = 6;
    public final static byte OP_JOB_WAS_DELETED                 = 7;

    public final static byte OP_OVERTIME_BOOKED                 = 8;
    public final static byte OP_HOLIDAY_BOOKED                  = 9;
    public final static byte OP_SPECIALTIME_BOOKED              = 10;
    public final static byte OP_FLEXTIME_BOOKED                 = 11;

    public final static byte OP_JOB_NOT_RELEASED_FOR_TT         = 12;

    public final static byte OP_MISCONFIG                       = 13;

    public final static byte OP_DATE_RESTRICTION                = 14;
    public final static byte OP_PROJECT_RESTRICTION             = 15;
    public final static byte OP_BROKEN_LINK_PROJECT             = 16;
    public final static byte OP_DATABASE_ERROR                  = 17;
    public final static byte OP_ATTRIBUTE_MISCONFIG             = 18;
    public final static byte OP_IGNORE_NULLTIME                 = 19;
    public final static byte OP_INVALID_DURATION_FORMAT         = 20;
    public final static byte OP_INVALID_DATE_FORMAT             = 21;
    public final static byte OP_INVALID_TIME_FORMAT             = 22;
    public final static byte OP_NO_DATE                         = 23;
    public final static byte OP_JOB_NOT_FOUND                   = 24;
    public final static byte OP_PRESENCE_NOT_FOUND              = 25;
    public final static byte OP_EMPLOYEE_NOT_FOUND              = 26;
    public final static byte OP_MORE_THAN_ONE_EMPLOYEE_FOR_NAME = 27;
    public final static byte OP_EMPTY_NAME                      = 28;
    public final static byte OP_NO_TIME_OR_DURATION             = 29;
    public final static byte OP_MORE_THAN_ONE_JOB_FOR_NAME      = 30;
    public final static byte OP_INVALID_MODE                    = 31;


    public final static byte OP_DUPLICATE_KEYS                  = 32;
    public final static byte OP_ENTRY_NOT_FOUND                 = 33;
    public final static byte OP_INVALID_PROCESSING_DIRECTIVE    = 34;
    public final static byte OP_DURATION_EXCEEDS_LIMIT          = 35;
    public final static byte OP_NO_FUTURE_TRACKING              = 36;
    public final static byte OP_JOB_ESTIMATED_TIME_EXCEEDED     = 37;


    /**
     * Unlike the byte codes above, the split values are ints, and two of them are negative.
     */
    public final static int SPLIT_OPTION = 0;
    public final static int SPLIT_FORCE = 2;
    public final static int SPLIT_ALL = 1;
    public final static int SPLIT_NONE = -1;
    public final static int SPLIT_FORCE_NONE = -2;

    /**
     * The general access levels (7 to 9, plus -1 for none) and the project access levels (2 to 4)
     * do not overlap. Within each group the values descend in the order ALL, READONLY, EXISTENCE.
     */
    public final static int ACCESS_ALL = 9;
    public final static int ACCESS_READONLY = 8;
    public final static int ACCESS_EXISTENCE = 7;
    public final static int ACCESS_NONE = -1;

    public final static int ACCESS_PROJECT_ALL = 4;
    public final static int ACCESS_PROJECT_READONLY = 3;
    public final static int ACCESS_PROJECT_EXISTENCE = 2;


    /**
     * Each SHOW_ key's string value equals its constant name.
     */
    public final static String SHOW_CUSTOMER    = "SHOW_CUSTOMER";
    public final static String SHOW_OCCUPATION  = "SHOW_OCCUPATION";
    public final static String SHOW_LOCATION    = "SHOW_LOCATION";
    public final static String SHOW_CONTRACT    = "SHOW_CONTRACT";
    public final static String SHOW_COSTUNIT    = "SHOW_COSTUNIT";


    public final static byte ADD    = 0;
    public final static byte MODIFY = 1;
    public final static byte DELETE = 2;


    /**
     * These policy values are plain strings that contain spaces, so any comparison against them
     * must match the text exactly, including case and spacing.
     */
    public final static String DO_NOT_ALTER        = "DO NOT ALTER";
    public final static String INCREASE_ONLY       = "INCREASE ONLY";
    public final static String REDUCE_AND_INCREASE = "REDUCE AND INCREASE";
    public final static String REDUCE_ONLY         = "REDUCE ONLY";
}
