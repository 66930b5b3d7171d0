/*
 * On view creation or employee confirmation for a travel project part, fills in the part's
 * Employee from its parent travel and then loads top-level projects. The parent is read through
 * the part's Travel link; any failure to read it leaves actionPerformed. Loading is skipped when
 * the Project field has a Hierarchy or Hierarchy2 property or a true ShowFind.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import de.norvovex.project.Employee;

import java.awt.event.ActionEvent;

public class ActionListener_TravelProjectPart implements ExtendedActionListener {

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

    // AfterViewCreation
    // OnConfirm_Employee
    //
    if (e.getActionCommand().equals("AfterViewCreation") || e.getActionCommand().equals("OnConfirm_Employee")) {

      // Benutzer zu Dokument Hinzufugen
      DocumentLink travelLink = null;
      Document mainTravel = null;

      if (!travel.getValue("Travel").isNull()) {
        travelLink = travel.documentLinkValue("Travel");
        // Read with access control unchanged, so a lookup exception is not caught here.
        mainTravel = application.getDocument(travelLink);
      }

      DocumentLink employeeLink = null;

      // Only an empty Employee is filled, so an employee already chosen on the part is kept.
      if (mainTravel != null && (!mainTravel.getValue("Employee").isNull()) && travel.getValue("Employee").isNull()) {
        employeeLink = mainTravel.documentLinkValue("Employee");
        travel.setValue("Employee", employeeLink);
      }

      Value hierarchy = travel.getProperty("Project", "Hierarchy");
      Value hierarchy2 = travel.getProperty("Project", "Hierarchy2");
      Value showFind = travel.getProperty("Project", "ShowFind");

      // Only load projects if no hierarchy or find selection is configured
      if (hierarchy == null && hierarchy2 == null && (showFind == null || !showFind.booleanValue())) {
        // Unlike the travel view, this calls loadTopProjects instead of loadProjects.
        Employee.loadTopProjects(view);
      }

    }
  }

}
