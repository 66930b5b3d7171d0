package de.norvovex.modules.billex;

/**
 * Each group is numbered from 1, so values repeat across groups. For example, 2 means
 * TIMING_MANUAL, APPEND_YES, FORMAT_XLS, EVENT_AFTER_SAVE or ACTION_CANCEL depending on context. A
 * byte is therefore meaningful only with its group, and 0 belongs to none.
 */
public interface BillexConstants
{

  /** Mode constant. */
  public static final byte TIMING_AUTOMATIC = 1;

  /** Mode constant. */
  public static final byte TIMING_MANUAL = 2;

  /** Mode constant. */
  public static final byte TIMING_BATCH = 3;

  /** Mode constant. */
  public static final byte APPEND_NO = 1;

  /** Mode constant. */
  public static final byte APPEND_YES = 2;

  /** Mode constant. */
  public static final byte APPEND_BATCH = 3;

  /** Mode constant. */
  public static final byte FORMAT_CSV = 1;

  /** Mode constant. */
  public static final byte FORMAT_XLS = 2;

  /** Mode constant. */
  public static final byte FORMAT_XML = 3;

  /** Mode constant. */
  public static final byte FORMAT_DATASTORE = 4;

  /** Event constant. */
  public static final byte EVENT_BEFORE_SAVE = 1;

  /** Event constant. */
  public static final byte EVENT_AFTER_SAVE = 2;

  /** Event constant. */
  public static final byte EVENT_AFTER_LOAD = 3;

  /** Event constant. */
  public static final byte EVENT_BEFORE_EXPORT = 4;

  /** Event constant. */
  public static final byte EVENT_AFTER_EXPORT = 5;

  /** Event constant. */
  public static final byte EVENT_BEFORE_ARCHIVE = 6;

  /** Event constant. */
  public static final byte EVENT_AFTER_ARCHIVE = 7;

  /** Action constant. */
  public static final byte ACTION_CONTINUE = 1;

  /** Action constant. */
  public static final byte ACTION_CANCEL = 2;
}
