/*
 * Handles the EVA action by checking the view's document and then having the base chart listener
 * draw the EarnedValue chart; every other command goes to the base class. inputOk checks the
 * fields in a fixed order and shows an error for the first one that fails. The chart is drawn only
 * after all of the checks pass.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;

import de.norvovex.modules.earnedValue.EarnedValueConstants;

import java.awt.event.ActionEvent;

public class ActionListener_EarnedValue extends ActionListener_ChartBase
   implements ExtendedActionListener, EarnedValueConstants {

   /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   @Override
   public void actionPerformed(ActionEvent e) throws Exception {

      String action = e.getActionCommand();

      // Only the EVA command is handled here; any other action command is passed on to the
      // ActionListener_ChartBase handling.
      if (action.equals("EVA")) {

         View view = (View)e.getSource();

         // When inputOk returns false it has already shown its error, so nothing more is reported
         // and no chart is drawn.
         if (inputOk (view)) {
            doChart ("EarnedValue", e);
         }

      } else {

         super.actionPerformed(e);

      }

   }

   /**
    * Checks whether the input document of the view is ok for EVA chart.
    */
   private boolean inputOk(View view) throws AccessException, DataNotFoundException {

      Document d = view.getDocument ();
      d.getApplication ();

      Collection inputData = d.collectionValue ("Inputdata");

      // Exactly one input entry is accepted, and it must link to a document of type Project; zero
      // entries and several entries get the same message.
      if (inputData.size () != 1 || !inputData.get (0).documentLinkValue ().getType ().equals ("Project")) {

         view.showError ("Chart",
            "No project selected");
         return false;

      }

      // A null value and a blank value such as "  " both count as unset; Grouping and
      // ProgressCalculation below use the same rule.
      if (d.stringValue ("Intervals") == null || d.stringValue ("Intervals").trim ().length () == 0) {

         view.showError ("Chart",
            "Please select intervals");
         return false;

      }

      if (d.stringValue ("Grouping") == null || d.stringValue ("Grouping").trim ().length () == 0) {

         view.showError ("Chart",
            "Please select grouping");
         return false;

      }

      if (d.stringValue ("ProgressCalculation") == null || d.stringValue ("ProgressCalculation").trim ().length () == 0) {

         view.showError ("Chart",
            "Please select progress calculation");
         return false;

      }

      // A ShowTarget that selects a target series (neither null nor empty, as the chart reads it)
      // triggers this rule. Target display then requires the grouping GROUP_SUB_PROJECTS.
      if (d.hasValue ("ShowTarget") && !d.getValue ("ShowTarget").isNull () && !d.stringValue ("ShowTarget").equals ("")) {

         // Grouping was already checked for null and blank above, so at this point only its exact
         // value decides.
         if (d.getValue ("Grouping").isNull () || !d.stringValue ("Grouping").equals ("GROUP_SUB_PROJECTS")) {

            view.showError ("Chart", "When target times shall be displayed the grouping must be set to GROUP_SUB_PROJECTS");
            return false;

         }

      }

      return true;

   }

}
