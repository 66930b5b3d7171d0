/*
 * Routes chart and report commands from a view to the chart machinery of ActionListener_ChartBase.
 * The base class handler always runs first, and then the command string picks one branch. Most
 * commands call doChart with the key "ProjectChart". "ProjectControlling" and
 * "ProjectControllingOverview" pass their own name as the key instead. "ProjectList" skips doChart
 * and builds the list through AareonReports_ProjectList. report_EconomicEvaluation is a separate
 * entry point: it checks the selected projects in the view's document before handing over to
 * doChart with "ProjectChart".
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.BaseException;

import de.norvovex.charts.AareonReports_ProjectList;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Class for chart generation actions
 */
public class ActionListener_ProjectChart extends ActionListener_ChartBase
{


  // --------------------------------------------------------------------------
  public void actionPerformed (ActionEvent e) throws Exception
  {


    // Basisklasse aufrufen
    super.actionPerformed (e);

    // The source of every event is cast to View. The application reference is used only by the
    // ProjectList branch.
    View view = (View) e.getSource ();
    Application application = view.getApplication ();

    // Commands are matched with exact, case-sensitive equals. A command that matches no branch
    // gets only the base-class handling.
    if (e.getActionCommand ().equals ("PerformChart")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectStructureChart")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectOverviewChart")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectOverview")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformMTAChart")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformCompletionChart")) {
      doChart ("ProjectChart", e);
    }      
    else if (e.getActionCommand ().equals ("PerformEmployeeOccupationChart")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformEmployeeOccupation")) {
      doChart ("ProjectChart", e);
    }      
    else if (e.getActionCommand ().equals ("PerformEmployeeOccupationDetailed")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectControllingExpenseChart")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectControllingExpenseReport")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformPersonnelPercentageChart_Unit")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformPersonnelPercentageChart_Employee")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformPersonnelPercentageChart_Project")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals("PerformSkillMatrix"))
    {
      doChart("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("ProjectList")) {
      // Builds the project list directly from the application and view, without a chart key.
      AareonReports_ProjectList.createProjectList(application, view);
    }
    else if (e.getActionCommand ().equals ("ProjectSectionMatrix")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectControllingExpenseReport")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectControllingExpenseOverview")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformProjectDelta")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("PerformJobDelta")) {
      doChart ("ProjectChart", e);
    }
    else if (e.getActionCommand ().equals ("ProjectControlling")) {
      // The command name itself is the chart key here, unlike the branches above that all pass
      // "ProjectChart".
      doChart ("ProjectControlling", e);
    }
    else if (e.getActionCommand ().equals ("ProjectControllingOverview")) {
      doChart ("ProjectControllingOverview", e);
    }
    else if (e.getActionCommand ().equals ("PerformCriticalPathPlanning")) {
        doChart ("ProjectChart", e);
    }

   }//actionPerformed

  // ------------------------------------------------------------------------------------

  /**
   * Generiert den Bericht "Vorhaben Wirtschaftlichkeitsnachweis"
   */
  public void report_EconomicEvaluation (ActionEvent e, View view) throws BaseException
  {
    // Reads the "EconomicEvaluation" customization from the Projectile object held in application
    // data. The customization may be null.
    Application application = view.getApplication ();
    Projectile projectile = (Projectile)application.getData ("Projectile");
    Document economicEvaluationReportConfig = projectile.getCustomization ("EconomicEvaluation");

    // Stays false unless the customization sets it, so by default several projects may be
    // selected.
    boolean restrictOneProject = false;
    // Erzeugt das Diagram und zeigt ihn in einer View an

    Document document = view.getDocument ();

    // Ausgewählte Projekte (optional auf ein Projekt beschränkt)
    Collection inputData = document.collectionValue ("Inputdata");


    // The flag is read only when the customization exists, has the field, and the field is
    // non-null. In every other case the default of false is kept.
    if (economicEvaluationReportConfig != null &&
        economicEvaluationReportConfig.hasValue ("RestrictOneProject") &&
        !economicEvaluationReportConfig.getValue ("RestrictOneProject").isNull ()) {

      restrictOneProject = economicEvaluationReportConfig.booleanValue ("RestrictOneProject");
    }


    // Only the first entry's link type is checked. An empty selection is rejected, and a selection
    // [Project, Employee] passes this test.
    if (inputData.size () == 0 ||
        !inputData.get (0).documentLinkValue ().getType ().equals ("Project")) {

        view.showError("Chart", "No projects are selected");
        return;
    }
    else if (restrictOneProject) {

      // With the restriction on, the selection must hold exactly one entry. For example, two
      // selected projects are rejected here.
      if ((inputData.size () != 1) ||  (inputData.size () == 1 && !inputData.get (0).documentLinkValue ().getType ().equals ("Project"))) {

          view.showError("Chart", "No project selected");
          return;
      }
    }

    // Uses the same chart key as the plain chart commands once the selection is accepted.
    doChart ("ProjectChart", e);
  }//report_EconomicEvaluation

}//class
