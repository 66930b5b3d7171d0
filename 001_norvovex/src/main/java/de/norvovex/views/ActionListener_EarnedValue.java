/*
 * Gates drawing of an earned value chart. The EVA command runs inputOk on the view and, if it
 * passes, calls the inherited doChart with the chart name EarnedValue. Every other command goes to
 * the base class's actionPerformed.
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
   implements ExtendedActionListener, EarnedValueConstants
{


	public void actionPerformed ( ActionEvent e )
      throws Exception
   {

      String action = e.getActionCommand ();

      // The view is taken from the event source only for EVA, because inputOk needs it to read the
      // document and show errors.
      if ( action.equals ( "EVA" ) )
      {

         View view = (View) e.getSource ();
         if ( inputOk ( view ) )
            doChart ( "EarnedValue", e );

      }
      else
         super.actionPerformed ( e );

	}


	/**
	 * Checks the fields in a fixed order and reports only the first failure through showError
	 * under the Chart heading, returning false. It returns true only when every check passes.
	 */
	private boolean inputOk ( View view )
      throws AccessException, DataNotFoundException
   {

      Document doc = view.getDocument ();
      doc.getApplication ();

      Collection inputdata = doc.collectionValue ( "Inputdata" );

      // Exactly one input entry linking to a document of type Project is required. For example,
      // two projects, an empty list, or one link of another type all give No project selected.
      if ( inputdata.size () != 1 ||
         ( inputdata.size () == 1 && ! inputdata.get ( 0 ).documentLinkValue().getType ().equals ( "Project" ) ) )
      {
         view.showError ( "Chart", "No project selected" );
         return false;
      }

      // Values that are only whitespace count as missing, because they are trimmed before the
      // length test; for example, "  " fails just like null.
      if ( doc.stringValue ( "Intervals" ) == null ||
           doc.stringValue ( "Intervals" ).trim ().length () == 0 )
      {
         view.showError ( "Chart", "Please select intervals" );
         return false;
      }

      if ( doc.stringValue ( "Grouping" ) == null ||
           doc.stringValue ( "Grouping" ).trim ().length () == 0 )
      {
         view.showError ( "Chart", "Please select grouping" );
         return false;
      }

      if ( doc.stringValue ( "ProgressCalculation" ) == null ||
           doc.stringValue ( "ProgressCalculation" ).trim ().length () == 0 )
      {
         view.showError ( "Chart", "Please select progress calculation" );
         return false;
      }

      // A ShowTarget that selects a target series (neither null nor empty) requires grouping
      // GROUP_SUB_PROJECTS; a null grouping also fails.
      if ( doc.hasValue ( "ShowTarget" )  && ! doc.getValue ( "ShowTarget" ).isNull () &&
           ! doc.stringValue ( "ShowTarget" ).equals ( "" ) &&
         ( doc.getValue ( "Grouping" ).isNull () || ! doc.stringValue ( "Grouping" ).equals ( "GROUP_SUB_PROJECTS" ) ) )
      {
         view.showError ( "Chart",
            "When target times shall be displayed the grouping must be set to GROUP_SUB_PROJECTS" );
         return false;
      }


      // Reaching this line means project, intervals, grouping and progress calculation are set,
      // and any target display has GROUP_SUB_PROJECTS grouping.
      return true;

   }

}
