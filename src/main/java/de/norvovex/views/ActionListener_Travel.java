/*
 * Reacts to the action commands of a travel view and of the dialogs it opens, dispatching on the
 * command string. Each call takes the view from the event source, then the application and the
 * travel document from that view. A few independent blocks run first: one caps access rights by
 * Status, one copies billing values from a confirmed project, and one loads the project list.
 * After them, one branch of an if-else chain runs. The chain covers booking, cancelling and
 * resetting the export Status, deleting with a confirmation, printing, a check-state dialog, and a
 * project selector. Status moves from "Not Included" to "Included", then to "Cancelled", and a
 * reset returns it to "Not Included". The field original is shared between "SetCheckStatus" and
 * the later "OK" from its dialog, so those two must run in that order.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleSelectorView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.BaseException;

import de.norvovex.modules.datev.CostCenterException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.project.Employee;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.travel.Print_TravelCost;
import de.norvovex.views.travel.Print_TravelCost_Enoplan;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class ActionListener_Travel implements ExtendedActionListener {

  /**
   * Holds the travel captured by "SetCheckStatus", so that the "OK" event from the check dialog,
   * which comes back to this same listener instance, can reload and save it. It is null until
   * "SetCheckStatus" has run once.
   */
  protected Document original = null;

  /**
   * The first three blocks are separate ifs and can all run for one command; only one branch of
   * the later chain runs. For example, "OnConfirm_Employee" reaches the project-loading block and
   * then matches nothing in the chain.
   */
  public void actionPerformed(ActionEvent e) throws Exception {

    // Get View
    //
    View view = (View) e.getSource();

    // Get Application
    //
    Application application = view.getApplication();

    // Get Document
    //
    Document travel = view.getDocument();

    // Is Travel included into datev?
    // If it is -> access is limited to read.

    if (travel.hasValue("Status")) {

      String status = "";
      status = travel.stringValue("Status");

      if (status == null) {
        status = "Not Included";
      }

      // Only on view creation and after toolbar actions. An "Included" or "Cancelled" travel gets
      // StaticAccessRight 2 whenever the user's access is above 2; any other status, or null,
      // removes the cap. Example: access 3 with status "Cancelled" gives cap 2, and after a reset
      // to "Not Included" the cap is removed. rightsChanged follows each property change so the
      // new rights take effect.
      if (e.getActionCommand().equals("BeforeViewCreation") || e.getActionCommand().equals("AfterToolbarAction")) {
        if (travel.stringValue("Status") != null
            && (travel.stringValue("Status").equals("Included") || travel.stringValue("Status").equals("Cancelled"))) {
          // Don't allow editing for Travel's already submitted to Datev
          //
          if (application.getAccessManager().getAccess(travel) > 2) {
            travel.setProperty("StaticAccessRight", new Value(2));
            travel.rightsChanged();
          }
        }
        else {
          travel.removeProperty("StaticAccessRight");
          travel.rightsChanged();
        }
      }

    }

    // Billing values are taken over from the selected project
    //
    if (e.getActionCommand().equals("OnConfirm_Project") && travel.hasValue("BillingType") && !travel.getValue("Project")
        .isNull()) {
      Document project = null;
      DocumentLink projectLink = travel.documentLinkValue("Project");
      // Access control is switched off on the link so that the billing values can be read even
      // when the user may not open the project. An AccessException is ignored and a
      // DatastoreException is logged; in both cases project stays null and the travel's billing
      // fields keep their values.
      projectLink.setAccessControl(false);

      try {
        project = application.getDocument(projectLink);
      }
      catch (AccessException ex) {
      }
      catch (DatastoreException ex) {
        application.log(ex);
      }

      // Each field is copied only if the project has it, so a project without BillingFlatAmount
      // leaves the travel's flat amount as it was.
      if (project != null && project.hasValue("BillingType")) {
        travel.setValue("BillingType", project.getValue("BillingType"));
      }

      if (project != null && project.hasValue("BillingFlatAmount")) {
        travel.setValue("BillingFlatAmount", project.getValue("BillingFlatAmount"));
      }
    }

    // AfterViewCreation
    // OnConfirm_Employee
    //
    if (e.getActionCommand().equals("AfterViewCreation") || e.getActionCommand().equals("OnConfirm_Employee")) {

      // Only load projects if no hierarchy or find selection is configured
      //
      Value hierarchy = travel.getProperty("Project", "Hierarchy");
      Value hierarchy2 = travel.getProperty("Project", "Hierarchy2");
      Value showFind = travel.getProperty("Project", "ShowFind");

      // Projects are loaded through Employee.loadProjects only when the Project field has neither
      // a Hierarchy nor a Hierarchy2 property and ShowFind is absent or false. Example: ShowFind
      // true skips the load.
      if (hierarchy == null && hierarchy2 == null && (showFind == null || !showFind.booleanValue())) {
        Employee.loadProjects(view);
      }

    }

    // Whole travel to Datev
    if (e.getActionCommand().equals("BookToDatev")) {

      // Only allow to book saved Documents
      //
      if (travel.getState() != 1) {

        // Booking needs document state 1; any other state only shows this type 1 dialog.
        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;
      }

      // Without a Status field this command does nothing at all. A null Status counts as "Not
      // Included".
      if (travel.hasValue("Status")) {

        String status = "";

        if (!travel.getValue("Status").isNull()) {
          status = travel.stringValue("Status");
        }
        else {
          status = "Not Included";
        }

        // Booking already submitted to Datev
        //
        if (!status.equals("Not Included")) {

          // Every status other than "Not Included" blocks booking, including "Cancelled", so a
          // cancelled travel must first go through "ResetDatevState".
          String message = application.getCaption("Warning", "Included or cancelled documents may not be modified");
          view.showDialog(new ViewDialog((byte) 1, message, null));
          return;

        }

        // Travels without a positive sum won't be exported
        //
        if (travel.getValue("Sum").isNull() || travel.doubleValue("Sum") <= 0) {
          // A null Sum or a Sum of zero or less is refused with a type 2 dialog. Example: 0.0 is
          // refused and 0.01 passes.
          view.showDialog(
              new ViewDialog((byte) 2, application.getCaption("Error", "Export of travels without any amount not possible"),
                  null));
          return;
        }

        // Check if datev export is activated
        //
        Projectile projectile = (Projectile) application.getData("Projectile");
        // A null Datev customization skips the export call, yet the status is still set to
        // "Included" and saved below.
        Document datevConfig = projectile.getCustomization("Datev");

        // Book Document and change status
        //
        String message = "";

        if (datevConfig != null) {
          // The booking branches pass false as the second argument of dokumentBuchen, and the
          // cancel branches pass true.
          DatevExport.dokumentBuchen(travel, false, true);
        }

        if (!message.equals("")) {
          view.showDialog(new ViewDialog((byte) 2, application.getCaption("Error", message), null));
          return;
        }

        // The status is set only after the export call returns, so an exception from
        // dokumentBuchen leaves the travel unchanged and unsaved.
        travel.setValue("Status", new Value("Included"));
        travel.save(true);

      }

    }
    // Travel is per project part grouped and then deposited in booking data
    else if (e.getActionCommand().equals("BookToDatevSplit")) {

      // Only allow to book saved documents
      //
      if (travel.getState() != 1) {

        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;
      }

      if (travel.hasValue("Status")) {

        String status = "";

        if (!travel.getValue("Status").isNull()) {
          status = travel.stringValue("Status");
        }
        else {
          status = "Not Included";
        }

        // Booking already submitted to Datev
        //
        if (!status.equals("Not Included")) {
          String message = application.getCaption("Warning", "Included or cancelled documents may not be modified");
          view.showDialog(new ViewDialog((byte) 1, message, null));
          return;
        }

        // Travels without a positive sum won't be exported
        //
        if (travel.getValue("Sum").isNull() || travel.doubleValue("Sum") <= 0) {
          view.showDialog(
              new ViewDialog((byte) 2, application.getCaption("Error", "Export of travels without any amount not possible"),
                  null));
          return;
        }

        // Check if datev export is activated
        //
        Projectile projectile = (Projectile) application.getData("Projectile");
        Document datevConfig = projectile.getCustomization("Datev");

        // Book Document and change status
        //
        if (datevConfig != null) {

          try {

            // splitTravelForDatev yields one Document per part, and each part is booked on its
            // own. A CostCenterException from the split or from any part stops the loop and is
            // rethrown as an ApplicationException carrying its message object. The travel then
            // keeps its old status.
            Vector parts = Travel.splitTravelForDatev(travel);

            for (int i = 0; i < parts.size(); i++) {

              // Singular document
              //
              Document partDoc = (Document) parts.elementAt(i);
              // Transfer singular document to datev
              //
              DatevExport.dokumentBuchen(partDoc, false, true);

            }

          }
          catch (CostCenterException ex) {
            // Ausnahme an View weiterreichen um Fehlermeldung im Client zu öffnen
            //
            throw new ApplicationException(ex.getMessageObject());
          }

        }

        travel.setValue("Status", new Value("Included"));
        travel.save(true);

      }
    } // Entire travel is canceled
    else if (e.getActionCommand().equals("CancelToDatev")) {

      // Buchung kann nur in gespeichertem Zustand übertragen werden
      //
      if (travel.getState() != 1) {

        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;
      }

      if (travel.hasValue("Status")) {

        String status = "";

        if (!travel.getValue("Status").isNull()) {
          status = travel.stringValue("Status");
        }
        else {
          status = "Not Included";
        }

        // Buchung already submitted to Datev
        //
        if (status.equals("Not Included")) {

          // "Not Included" and "Cancelled" each only show a warning. Only any other value, such as
          // "Included", reaches the export with true and becomes "Cancelled". No branch returns
          // early, but the chain ends the method anyway.
          String message = application.getCaption("Warning", "Only Included documents may be cancelled");
          view.showDialog(new ViewDialog((byte) 1, message, null));

        }
        else if (status.equals("Cancelled")) {

          String message = application.getCaption("Warning", "Document has already been cancelled");
          view.showDialog(new ViewDialog((byte) 1, message, null));

        }
        else {
          // Datev Sync
          // Check if datev export is activated
          //
          Projectile projectile = (Projectile) application.getData("Projectile");
          Document datevConfig = projectile.getCustomization("Datev");

          if (datevConfig != null) {
            // Here too, a missing Datev customization skips the export while the status still
            // changes and is saved.
            DatevExport.dokumentBuchen(travel, true, true);
          }

          // Change state
          //
          travel.setValue("Status", new Value("Cancelled"));
          travel.save(true);

        }

      }

    } // Travel is grouped per project part and then cancelled
    else if (e.getActionCommand().equals("CancelToDatevSplit")) {

      // Buchung kann nur in gespeichertem Zustand übertragen werden
      //
      if (travel.getState() != 1) {

        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;

      }

      if (travel.hasValue("Status")) {

        String status = "";

        if (!travel.getValue("Status").isNull()) {
          status = travel.stringValue("Status");
        }
        else {
          status = "Not Included";
        }

        // Buchung already submitted to Datev
        //
        if (status.equals("Not Included")) {

          String message = application.getCaption("Warning", "Only Included documents may be cancelled");
          view.showDialog(new ViewDialog((byte) 1, message, null));

        }
        else if (status.equals("Cancelled")) {

          String message = application.getCaption("Warning", "Document has already been cancelled");
          view.showDialog(new ViewDialog((byte) 1, message, null));

        }
        else {
          // Datev Sync
          // Check if datev export is activated
          //
          Projectile projectile = (Projectile) application.getData("Projectile");
          Document datevConfig = projectile.getCustomization("Datev");

          if (datevConfig != null) {

            // Unlike the split booking branch, this one does not catch CostCenterException, so any
            // exception from the split or the part bookings leaves the method as thrown, before
            // the status changes.
            Vector parts = Travel.splitTravelForDatev(travel);

            for (int i = 0; i < parts.size(); i++) {

              // Singular document
              //
              Document partDoc = (Document) parts.elementAt(i);
              // Transfer singular document to datev
              //
              DatevExport.dokumentBuchen(partDoc, true, true);

            }

          }

          // Status changed
          //
          travel.setValue("Status", new Value("Cancelled"));
          travel.save(true);

        }

      }

    }
    // Reset Datev Status of travel
    else if (e.getActionCommand().equals("ResetDatevState")) {

      // Buchung kann nur in gespeichertem Zustand übertragen werden
      if (travel.getState() != 1) {
        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;
      }

      if (travel.hasValue("Status")) {

        String status = "";

        if (!travel.getValue("Status").isNull()) {
          status = travel.stringValue("Status");
        }
        else {
          status = "Not Included";
        }

        // Buchung already submitted to Datev
        //
        if (!status.equals("Cancelled")) {

          // Only a "Cancelled" travel may go back to "Not Included"; "Included" and "Not Included"
          // are refused.
          String message = application.getCaption("Warning", "Only cancelled documents may be resetted");
          view.showDialog(new ViewDialog((byte) 1, message, null));

        }
        else {

          travel.setValue("Status", "Not Included");
          travel.save(true);

        }

      }
    } // Delete travel
    else if (e.getActionCommand().equals("DeleteDocument")) {

      // Buchung kann nur in gespeichertem Zustand übertragen werden
      //
      if (travel.getState() == 0) {

        // This checks state 0 instead of "not 1", so every state except 0 may go on to deletion.
        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;

      }

      // Only "Included" blocks deletion. A "Cancelled", "Not Included" or null status gets the
      // type 4 yes/no confirmation, whose action is named DeleteDocument. The deletion itself
      // happens only in the "DeleteDocumentYes" branch.
      if ("Included".equals(travel.stringValue("Status"))) {

        String message = application.getCaption("Warning", "Included documents may not be deleted");
        view.showDialog(new ViewDialog((byte) 1, message, null));

      }
      else {

        view.showDialog(
            new ViewDialog((byte) 4, application.getCaption("Application", "Really delete the document"), "actionEvent:DeleteDocument",
                ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions(application)));

      }

    }
    else if (e.getActionCommand().equals("DeleteDocumentYes")) {

      // Buchung kann nur in gespeichertem Zustand übertragen werden
      //
      if (travel.getState() == 0) {

        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;

      }

      // Remove StaticAccessRight, to allow deleting!
      //
      travel.removeProperty("StaticAccessRight");
      // The StaticAccessRight cap set by the first block would otherwise keep a cancelled travel
      // at level 2 when it is deleted.
      travel.rightsChanged();

      try {

        // The view is closed only after delete returns. A datastore or access failure goes to
        // handleException, and the view stays open.
        travel.delete();
        application.close(view);

      }
      catch (DatastoreException ex) {
        application.handleException(ex);
      }
      catch (AccessException ex) {
        application.handleException(ex);
      }

    }
    else if (e.getActionCommand().equals("TravelCost")) {

      if (travel.getState() != 1) {
        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;
      }

      // Both print commands need a saved document in state 1 before the writer runs.
      Print_TravelCost.writeData(travel, application);

    }
    else if (e.getActionCommand().equals("TravelCost_Enoplan")) {

      if (travel.getState() != 1) {
        view.showDialog(
            new ViewDialog((byte) 1, application.getCaption("System", "Please save the Document before performing Actions with it"),
                null));
        return;
      }

      Print_TravelCost_Enoplan.writeData(travel, application);

    }
    else if (e.getActionCommand().equals("SetCheckStatus") && travel.getState() != 0) {

      // Dieses Dokument wird weiter in der
      // OK-Methode benoetigt!
      //
      this.original = travel;

      // Runs only for documents whose state is not 0. A null TravelChecked counts as "unchecked".
      String checkedOriginal = "unchecked";

      if (!travel.getValue("TravelChecked").isNull()) {
        checkedOriginal = travel.stringValue("TravelChecked");
      }

      // The dialog edits a new in-memory document with a single TravelChecked value set to byte 0,
      // not the travel itself; a DuplicateValueException from adding it is ignored.
      Document dialogData = new DocumentImpl(application);

      try {
        dialogData.addValue("TravelChecked", new Value((byte) 0), false);
      }
      catch (DuplicateValueException ex) {
      }

      Collection checked = application.getCollectionManager().getCollection("TravelCheckState");
      Collection checkedNew = new Collection(application);
      Value entry;

      // Builds the choices from the "TravelCheckState" collection without the current state,
      // skipping null entries. Example: the current state "checked and confirmed" leaves
      // "unchecked" and "checked but rejected". Entries with other text are dropped, and an
      // unrecognised current state yields an empty list.
      for (int i = 0; i < checked.size(); i++) {

        entry = checked.get(i);

        if (entry != null && !entry.isNull()) {

          // es ist unchecked
          if (checkedOriginal.equals("unchecked")) {

            // dann loesche den unchecked-Eintrag
            if (entry.stringValue().equals("checked and confirmed") || entry.stringValue().equals("checked but rejected")) {
              checkedNew.add(entry);
            }
          }
          else if (checkedOriginal.equals("checked and confirmed")) {

            // oder checked
            if (entry.stringValue().equals("unchecked") || entry.stringValue().equals("checked but rejected")) {
              checkedNew.add(entry);
            }
          }
          else if (checkedOriginal.equals("checked but rejected")) {

            // oder checked
            if (entry.stringValue().equals("unchecked") || entry.stringValue().equals("checked and confirmed")) {
              checkedNew.add(entry);
            }
          }

        }

      }

      // The list is registered under the name "CheckedNew", which the dialog field then names in
      // its Collection property. Opening the dialog again replaces that list.
      application.getCollectionManager().setCollection("CheckedNew", checkedNew);

      dialogData.setProperty("TravelChecked", "Collection", new Value("CheckedNew"));
      dialogData.setProperty("TravelChecked", "CaptionCategory", new Value("TravelChecked"));

      // Create single View
      View activeView = application.getViewManager().createView();
      activeView.setDocument(dialogData);
      activeView.setProperty("Caption", new Value(application.getCaption("Application", "Set check state")));

      // The labels sit in grid columns 0 and 1 on rows 2 and 4. The editable TravelChecked field
      // is at column 1, row 4, and the OK button at column 1, row 5.
      ViewComponent component = new ViewComponent(view, (byte) 1, "Label_CheckedOld", 0, 2, 1, 1);
      component.setCaption((application.getCaption("Application", "Old check State")) + ": ");
      activeView.install(component);

      component = new ViewComponent(view, (byte) 1, "Label_CheckedOld2", 1, 2, 1, 1);
      // The old state is shown through the caption category "Value.TravelChecked", the same
      // category the new field uses for its values.
      component.setCaption(application.getCaption("Value.TravelChecked", checkedOriginal));
      activeView.install(component);

      component = new ViewComponent(view, (byte) 1, "Label_Checked", 0, 4, 1, 1);
      component.setCaption((application.getCaption("Application", "New check State")) + ": ");
      activeView.install(component);

      component = new ViewComponent(view, (byte) 3, "TravelChecked", 1, 4, 1, 1);
      activeView.install(component);

      // Install OK button
      component = new ViewComponent(view, (byte) 2, "OK", 1, 5, 1, 1);
      component.setCaption("OK");
      component.setOnAction("actionEvent:OK");
      activeView.install(component);

      // The dialog's events, including the "actionEvent:OK" of its button, come back to this
      // instance, where the "OK" branch uses original.
      activeView.setActionListener(this);
      application.showView(activeView);

    }
    else if (e.getActionCommand().equals("OK")) {

      // Zuerst original-Document neu laden
      //
      this.original.reload();

      // The source of this event is the check dialog, so the picked state is read from that
      // dialog's document.
      View checkView = (View) e.getSource();
      Document dialogData = view.getDocument();
      dialogData = checkView.getDocument();

      // Neuen Wert uebernehmen
      String checkState = null;

      // When no state was picked, checkState stays null, nothing is saved, and the dialog still
      // closes.
      if (!dialogData.getValue("TravelChecked").isNull()) {
        checkState = dialogData.stringValue("TravelChecked");
      }

      try {

        // Nur speichern, wenn der Wert existiert
        //
        if (checkState != null && this.original.hasValue("TravelChecked")) {
          // Saved only when a state was picked and the travel has a TravelChecked field. A
          // datastore failure is reported, and the dialog stays open.
          this.original.setValue("TravelChecked", checkState);
          this.original.save(true);
        }

      }
      catch (DatastoreException ex) {
        application.handleException(ex);
        return;
      }

      application.close(checkView);

    } // Insert values of project that employee participates
    else if (e.getActionCommand().equals("LoadUserProjects")) {
      // With no Employee link nothing happens. Otherwise the employee is read with access control
      // off and their projects are offered in a selector that writes back into this travel view.
      // Any BaseException is logged.
      DocumentLink employeeLink = travel.documentLinkValue("Employee");

      if (employeeLink != null) {
        try {
          employeeLink.setAccessControl(false);
          Document employee = application.getDocument(employeeLink);
          application.show(new SimpleSelectorView(application, new Employee(employee).loadProjects().getCollection(),
              application.getCaption("Please select"), new SelectorActions(view)));
          // The redisplay runs right after the selector opens, before any choice; SelectorActions
          // redisplays again after OK.
          view.redisplay();
        }
        catch (BaseException ex) {
          application.log(ex);
        }
      }
    }
  }

  /**
   * Handles the project selector. On "OK" the first selected entry becomes the travel's Project:
   * with two selected, the first is used, and with none, Project is unchanged but the view is
   * still redisplayed. Any other command just closes the selector, and it is closed in every case.
   */
  private class SelectorActions implements ExtendedActionListener {

    /**
     * The travel view whose document receives the chosen project.
     */
    private View travelView;

    public SelectorActions(View travelView) {
      this.travelView = travelView;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
      SimpleSelectorView selector = (SimpleSelectorView) actionEvent.getSource();
      Application application = selector.getApplication();
      if (actionEvent.getActionCommand().equals("OK")) {
        Collection selected = selector.getCollection().getSelected();
        if (selected.size() != 0) {
          travelView.getDocument().setValue("Project", selected.get(0));
        }
        travelView.redisplay();
      }
      application.close(selector);
    }
  }
}
