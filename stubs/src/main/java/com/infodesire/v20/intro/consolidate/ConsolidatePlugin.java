// Stand-in for the host framework's ConsolidatePlugin: contributes the entries of one kind (dates,
// issues, absences ...) to the consolidated overview; an entry's action command comes back to it.
package com.infodesire.v20.intro.consolidate;

import com.infodesire.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.List;

public interface ConsolidatePlugin {

  String getName();

  /** The entries between the two dates (ConsolidateEntry elements). */
  List loadEntries( Date fromDate, Date tillDate, boolean showClosed );

  /** The earliest overdue entry's date, or null. */
  Date findEarliestOverdue();

  void actionPerformed( ActionEvent event ) throws Exception;

  boolean getSupportsNewEntry();

  boolean getSupportsAutoClose();

  void createNew( DateTime date, String labelHint );

}
