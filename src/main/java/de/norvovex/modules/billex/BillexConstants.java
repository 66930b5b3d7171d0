/*
 * Byte codes for Billex timing, append mode, export format, events and actions, plus two export
 * names; BillexInteraction and BillexView implement this interface to use them unqualified.
 */
package de.norvovex.modules.billex;

/**
 * Constants
 */
public interface BillexConstants {

    byte TIMING_AUTOMATIC = 1;

    byte TIMING_MANUAL = 2;

    byte TIMING_BATCH = 3;

    byte APPEND_NO = 1;

    byte APPEND_YES = 2;

    byte APPEND_BATCH = 3;

    byte FORMAT_CSV = 1;

    byte FORMAT_XLS = 2;

    byte FORMAT_XML = 3;

    byte FORMAT_DATASTORE = 4;

    byte EVENT_BEFORE_SAVE = 1;

    byte EVENT_AFTER_SAVE = 2;

    byte EVENT_AFTER_LOAD = 3;

    byte EVENT_BEFORE_EXPORT = 4;

    byte EVENT_AFTER_EXPORT = 5;

    byte EVENT_BEFORE_ARCHIVE = 6;

    byte EVENT_AFTER_ARCHIVE = 7;

    /**
     * BillexInteraction starts each result at ACTION_CONTINUE.
     */
    byte ACTION_CONTINUE = 1;

    byte ACTION_CANCEL = 2;

    String AGGRESSO = "Agresso";
	String OPEN_TRANS = "Opentrans";

}
