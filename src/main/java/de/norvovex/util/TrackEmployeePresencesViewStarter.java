/*
 * Shows a parameter form that leads to the employee presence view. perform opens a ParameterView,
 * whose constructor builds a document with Employees, Units, Begin and End, fills Begin and End
 * with the current month, lays out label and input pairs on a grid and registers a listener for
 * its Start button. On Start the listener checks the inputs, and either shows all errors together
 * or opens TrackEmployeePresencesView on the form's document. The form stays open in both cases.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;

public class TrackEmployeePresencesViewStarter
    extends GeneralAction
{


  /**
   * Only the parameter form is shown here. The presence view itself is opened later, by the form's
   * Start button.
   */
  public void perform( Object source )
  //==================================
  {
    try
    //==
    {
      application.showView( new ParameterView( this, application ) );
    }
    catch ( Exception ex )
    //====================
    {
      // hier kann niemals eine Exception geworfen werden
    }
  }


  /**
   * Parameter form for the presence view. It needs a period and at least one employee or unit.
   */
  public static class ParameterView
      extends BasicView
  {
    private final TrackEmployeePresencesViewStarter starter;


    /**
     * The superclass is set up first, and installParameters then builds the document, layout and
     * listener, so the form is complete once the constructor returns.
     */
    public ParameterView( TrackEmployeePresencesViewStarter starter, Application application )
    //====================================================================
    {
      super( application );
      this.starter = starter;
      installParameters();
    }

    protected void installParameters()
    //================================
    {
      // A fresh document is installed first. The values added below and the checks in the listener
      // all read it through document.
      setDocument( new DocumentImpl( application ) );

      setProperty( "Name",
          new Value( application.getCaption( "TrackEmployeePresencesView",
              "TrackEmployeePresencesView Parameter" ) ) );
      setProperty( "Caption",
          new Value( application.getCaption( "TrackEmployeePresencesView",
              "TrackEmployeePresencesView Parameter" ) ) );
      redisplay();
      clear();

      // aktueller Monat als Vorschlag
      DateTime defaultBegin = new DateTime();
      defaultBegin.setMidnight( false );
      // Example: on 15 April Begin becomes 1 April. End is one month later minus one day, so 30
      // April.
      defaultBegin.set( Calendar.DATE, 1 );

      DateTime defaultEnd = new DateTime( defaultBegin );
      defaultEnd.add( Calendar.MONTH, 1 );
      defaultEnd.add( Calendar.DATE, -1 );

      try
      //==
      {
        // Employees is a select box of document links filled by the "Employees" query. Only
        // Employee documents are accepted, and duplicates are not allowed.
        document.addValue( "Employees", new Value( new Collection( application ) ), false );
        document.setProperty( "Employees", "Query", new Value( "Employees" ) );
        document.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
        document.setProperty( "Employees", "IsSelectBox", new Value( true ) );
        document.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
        document.setProperty( "Employees", "ShowNew", new Value( false ) );
        document.setProperty( "Employees", "AutoTranslate", new Value( false ) );
        document.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );

        // Units is set up the same way as Employees, but filled by the "Units" query and limited
        // to Unit documents.
        document.addValue( "Units", new Value( new Collection( application ) ), false );
        document.setProperty( "Units", "Query", new Value( "Units" ) );
        document.setProperty( "Units", "DefaultType", new Value( "DOCUMENT_LINK" ) );
        document.setProperty( "Units", "IsSelectBox", new Value( true ) );
        document.setProperty( "Units", "AllowDuplicates", new Value( false ) );
        document.setProperty( "Units", "ShowNew", new Value( false ) );
        document.setProperty( "Units", "AutoTranslate", new Value( false ) );
        document.setProperty( "Units", "AllowedDocumentType", new Value( "Unit" ) );

        // Begin and End start with the current-month defaults computed above, so a user who keeps
        // them gets the whole current month.
        document.addValue( "Begin", new Value( defaultBegin, (byte) 4 ), false );
        document.addValue( "End", new Value( defaultEnd, (byte) 4 ), false );
      }
      catch ( DuplicateValueException ex )
      //==================================
      {

      }


      // The system property "Shaded2" supplies the background color, and here it is used only for
      // the header.
      Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();

      int row = 0;

      // The header spans three grid columns, so it covers both the label column and the input
      // column.
      ViewComponent c = createViewComponent( (byte) 1, "HeaderLabel", 0, row, 3, 1 );
      c.setCaption( application.getCaption( "TrackEmployeePresencesView",
          "<b>TrackEmployeePresencesView header text</b>" ) );
      c.setBackgroundColor( shaded2 );
      row++;


      // The second increment leaves row 1 empty between the header and the first field.
      row++;

      // Labels go in column 0 and inputs in column 2. Each pair shares one row, and row is
      // increased after each pair.
      c = createViewComponent( (byte) 1, "Employees_Label", 0, row, 1, 1 );
      c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Employees" ) );
      c = createViewComponent( (byte) 3, "Employees", 2, row, 1, 1 );
      row++;

      c = createViewComponent( (byte) 1, "Units_Label", 0, row, 1, 1 );
      c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Units" ) );
      c = createViewComponent( (byte) 3, "Units", 2, row, 1, 1 );
      row++;

      c = createViewComponent( (byte) 1, "Begin_Label", 0, row, 1, 1 );
      c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Begin" ) );
      c = createViewComponent( (byte) 3, "Begin", 2, row, 1, 1 );
      row++;
      c = createViewComponent( (byte) 1, "End_Label", 0, row, 1, 1 );
      c.setCaption( application.getCaption( "TrackEmployeePresencesView", "End" ) );
      c = createViewComponent( (byte) 3, "End", 2, row, 1, 1 );


      row++;
      // The Start button spans the full width on the row after End. Its action command "Start" is
      // the only one the listener reacts to.
      c = createViewComponent( (byte) 2, "Button_Start", 0, row, 3, 1 );
      c.setCaption( application.getCaption( "TrackEmployeePresencesView", "Start" ) );
      c.setOnAction( "actionEvent:Start" );

      setActionListener( new ExtendedActionListener()
      {
        public void actionPerformed( ActionEvent e )
            throws Exception
        {
          // Only the "Start" command is handled; any other command does nothing.
          if ( e.getActionCommand().equals( "Start" ) )
            //---------------------------------------------------------
          {
            // All validation errors are collected first and shown in one dialog. The presence view
            // opens only if there are none.
            ItemString message = new ItemString( "\n" );
            // Each failed check adds one line to the message, so several problems are reported
            // together. For example, a missing Begin plus no selection gives two lines.
            if ( document.dateTimeValue( "Begin" ) == null )
                //---------------------------------------------------------------
            {
              message.add( application.getCaption( "TrackEmployeePresencesView", "Begin must be set" ) );
            }
            if ( document.dateTimeValue( "End" ) == null )
                //---------------------------------------------------------------
            {
              message.add( application.getCaption( "TrackEmployeePresencesView", "End must be set" ) );
            }
            // One employee or one unit alone is enough. The error appears only when both
            // selections are empty.
            if ( document.collectionValue( "Employees" ).size() == 0 && document.collectionValue( "Units" ).size() == 0 )
                //--------------------------------------------------------------------------------------------
            {
              message.add( application.getCaption( "TrackEmployeePresencesView", "At least one Employee or Unit must be selected" ) );
            }


            // Checked only when both dates are set. Begin and End may be equal.
            if ( document.dateTimeValue( "End" ) != null && document.dateTimeValue( "Begin" ) != null &&
                document.dateTimeValue( "End" ).compare( document.dateTimeValue( "Begin" ) ) < 0 )
                //---------------------------------------------------------------
            {
              message.add( application.getCaption( "TrackEmployeePresencesView", "End must be after Begin" ) );

            }

            // A non-empty message means at least one check failed. Then nothing is opened.
            if ( message.toString().length() > 0 )
                //----------------------------------------------------
            {
              // The dialog lists every collected error, and the form keeps its inputs so they can
              // be corrected.
              showDialog( new ViewDialog( (byte) 2, message.toString(), null ) );
              return;
            }

            // This is the same document the checks above read, so the presence view gets exactly
            // the validated values.
            Document data = getDocument();
            // The form's own document is handed to the new view.
            application.showView( new TrackEmployeePresencesView( data ) );

            // The form is not closed, so it can be run again with other parameters.
            redisplay();
          }
        }
      } );

    }
  }
}
