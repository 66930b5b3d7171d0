/*
 * Handles two commands from a working-time view. On "OnConfirm_Employee" it loads the linked
 * employee and sets Duration. A full-time employee gets the estimated working time for the
 * document's Date, or for the current time when Date is empty; anyone else gets 0. On
 * "EnterHolidays" it opens an EnterWorkingTimes_Dialog. The application field is refreshed from
 * the view at the start of every event.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.EnterWorkingTimes_Dialog;

import java.awt.event.ActionEvent;

public class ActionListener_WorkingTime implements ExtendedActionListener {

  protected Document employee;
  protected String presence = "";
  protected String branch = "";
  protected double workingHoursDay = 0.;

  protected DateTime begin = null;
  protected DateTime end = null;

  protected Calendar calendar = null;
  /**
   * Set at the start of each event and read by the "EnterHolidays" branch.
   */
  protected Application application = null;

  /**
   * Sets the planned duration when the employee is confirmed and opens the holiday dialog.
   *
   * @param e ActionEvent
   * @throws Exception
   */
  public void actionPerformed(ActionEvent e) throws Exception {
    // Get View from source
    View view = (View) e.getSource();

    // Get Application
    //
    this.application = view.getApplication();

    if (e.getActionCommand().equals("OnConfirm_Employee")) {

      Document document = view.getDocument();

      if (document.getValue("Employee").documentLinkValue() != null) {

        // The local application and employee hide the fields of the same name, so those fields are
        // not changed here.
        Application application = document.getApplication();
        Projectile projectile = (Projectile) application.getData("Projectile");
        Document employee = null;

        // A lookup failure goes to handleException. employee then stays null and Duration keeps
        // its value.
        try {
          employee = application.getDocument(document.getValue("Employee").documentLinkValue());
        }
        catch (DatastoreException ex) {
          application.handleException(ex);
        }
        catch (AccessException ex) {
          application.handleException(ex);
        }

        if (employee != null) {

          Employee empUtil = new Employee(employee);
          DateTime date = application.now();

          // The document's Date, when set, replaces the current time used for the estimate.
          if (!document.getValue("Date").isNull()) {
            date = new DateTime(document.dateValue("Date"));
          }

          // Calculate standard hours
          //
          if (empUtil.isFullTimeEmployee()) {

            double plannedHours = empUtil.getEstimatedWorkingTime(date);
            document.setValue("Duration", new Value(plannedHours));
          }
          else {
            // Any employee who is not full-time gets a planned Duration of 0.0.
            document.setValue("Duration", new Value(0.));
          }

        }
      }
    }

    // A separate if, not an else. An ApplicationException from opening the dialog is only logged.
    if (e.getActionCommand().equals("EnterHolidays")) {
      try {
        this.application.showView(new EnterWorkingTimes_Dialog(this.application));
      }
      catch (ApplicationException ex) {
        this.application.log(ex);
      }
    }

  }

}
