package de.norvovex.gantt.dialog;

import com.infodesire.v20.application.ExtendedActionListener;

/**
 * Handles the actions of a gantt dialog (the view's action listener).
 */
public interface GanttDialogController extends ExtendedActionListener {

}
