/*
 * Builds and shows a parameter form for a presence report on one employee. perform opens a
 * ParameterView, whose constructor calls installParameters. That method creates a fresh document
 * holding Employee, Begin and End values, lays out labels, editors and a Start button, and
 * installs a listener. On Start the listener checks the two dates in that document and opens
 * TrackEmployeePresencesView on the same document only if no message was collected.
 */
package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringList;

import de.norvovex.projectile.Projectile;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Calendar;

import lombok.SneakyThrows;

public class TrackSingleEmployeePresencesViewStarter extends GeneralAction {

  /**
   * Show the parameter view for TrackEmployeePresencesView
   * 
   * @param source Optional information about the source from which the action
   *               is initiated
   */
  @Override
  public void perform(Object source) {
    try {
      // Any exception from building the form or showing it goes to the application's handler
      // instead of reaching the caller.
      application.showView(new ParameterView(application));
    } catch (Exception ex) {
      application.handleException(ex);
    }
  }

  public class ParameterView extends BasicView {
    
    public ParameterView(Application application) {
      super(application);
      // Runs in the constructor right after super, so the document, values and components exist
      // before perform shows the view.
      installParameters();
    }

    /**
     * Add parameters as document values and build the input components
     */
    @SneakyThrows
    protected void installParameters() {
      // Each view gets its own new DocumentImpl, so the values typed into one form live only in
      // that form's document.
      setDocument(new DocumentImpl(application));

      setName(
        application.getCaption(
          "TrackEmployeePresencesView",
          "TrackEmployeePresencesView Parameter"
        )
      );

      setCaption(
        application.getCaption(
          "TrackEmployeePresencesView",
          "TrackEmployeePresencesView Parameter"
        )
      );

      redisplay();

      clear();

      // The default range is the whole current month. Begin moves to day 1, and End adds one month
      // and then steps back one day. Begin 1 March therefore yields End 31 March, and Begin 1
      // February yields 28 or 29 February.
      DateTime defaultBegin = new DateTime();
      defaultBegin.setMidnight( false );
      defaultBegin.set( Calendar.DAY_OF_MONTH, 1 );
      DateTime defaultEnd = new DateTime( defaultBegin );
      defaultEnd.add( Calendar.MONTH, 1 );
      defaultEnd.add( Calendar.DAY_OF_MONTH, -1 );

      // The empty catch drops a DuplicateValueException. If any addValue fails, the statements
      // after it in this block are skipped and the form lacks those fields or defaults.
      try {
        // The Employee field defaults to the current user of the Projectile component, stored as a
        // document link further down.
        Document user = ( (Projectile) application.getComponentOfType( Projectile.class ) )
          .getUser();

        document.addValue(
          "Employee",
          new Value( ( byte ) 8 ),
          false
        );
        document.setProperty( "Employee", "Enabled", new Value( "0" ) );
        document.setProperty( "Employee", "Query", new Value( "Employees" ) );
        document.setProperty( "Employee", "ShowNew", new Value( false ) );
        document.setProperty(
          "Employee",
          "AllowedDocumentType",
          new Value( "Employee" )
        );
        document.setValue( "Employee", new Value( new DocumentLink( user ) ) );

        document.addValue(
          "Begin",
          new Value( defaultBegin, ( byte ) 4 ),
          false
        );
        document.addValue(
          "End",
          new Value( defaultEnd, ( byte ) 4 ),
          false
        );
      }
      catch (DuplicateValueException ex) {
      }

      // Special color

      Color shaded2 = application.getSystemProperty( "Shaded2" )
        .colorValue();

      // Header

      int row = 0;

      // The header comes first; the double increment below leaves an empty row between it and the
      // Employee row.
      ViewComponent c = createViewComponent(
        ( byte ) 1,
        "HeaderLabel",
        0,
        row,
        3,
        1
      );
      ( (LabelComponent) c ).setCaption(
        application.getCaption(
          "TrackEmployeePresencesView",
          "<b>TrackSingleEmployeePresencesView header text</b>"
        )
      );
      c.setBackgroundColor( shaded2 );

      // Employee

      row++;
      row++;

      c = createViewComponent(
        ( byte ) 1,
        "Employee_Label",
        0,
        row,
        1,
        1
      );
      ( (LabelComponent) c ).setCaption(
        application.getCaption( "TrackEmployeePresencesView", "Employee" )
      );
      c = createViewComponent(
        ( byte ) 3,
        "Employee",
        2,
        row,
        1,
        1
      );

      // Begin

      row++;

      c = createViewComponent(
        ( byte ) 1,
        "Begin_Label",
        0,
        row,
        1,
        1
      );
      ( (LabelComponent) c ).setCaption(
        application.getCaption( "TrackEmployeePresencesView", "Begin" )
      );
      c = createViewComponent(
        ( byte ) 3,
        "Begin",
        2,
        row,
        1,
        1
      );

      // End

      row++;

      c = createViewComponent( ( byte ) 1, "End_Label", 0, row, 1, 1 );
      ( (LabelComponent) c ).setCaption(
        application.getCaption( "TrackEmployeePresencesView", "End" )
      );
      c = createViewComponent( ( byte ) 3, "End", 2, row, 1, 1 );

      // Button

      row++;

      // The on-action string carries the command Start that the listener below tests for. The same
      // component is cast to LabelComponent for its caption and to ButtonComponent for the action.
      c = createViewComponent(
        ( byte ) 2,
        "Button_Start",
        0,
        row,
        1,
        3
      );
      ( (LabelComponent) c ).setCaption(
        application.getCaption( "TrackEmployeePresencesView", "Start" )
      );
      ( (ButtonComponent) c ).setOnAction( "actionEvent:Start" );

      // Listener

      setActionListener( new ExtendedActionListener() {

        public void actionPerformed(final ActionEvent e)
            throws Exception {
          // Any other command falls through and does nothing.
          if (e.getActionCommand().equals( "Start" )) {
            // Messages accumulate so every problem appears in one dialog, one per line. Only the
            // dates are checked; Employee is not validated here.
            StringList message = new StringList( "\n" );

            if (document.dateTimeValue( "Begin" ) == null) {
              message.add( application.getCaption(
                "TrackEmployeePresencesView",
                "Begin must be set"
              ) );
            }

            if (document.dateTimeValue( "End" ) == null) {
              message.add( application.getCaption(
                "TrackEmployeePresencesView",
                "End must be set"
              ) );
            }

            // The null checks keep compare from running on a missing date. Only a strictly earlier
            // End fails, so Begin equal to End passes. Begin 10 May with End 9 May adds this third
            // message.
            if (document.dateTimeValue( "End" ) != null
              && document.dateTimeValue( "Begin" ) != null
              && document.dateTimeValue( "End" )
                .compare( document.dateTimeValue( "Begin" ) ) < 0) {
              message.add( application.getCaption(
                "TrackEmployeePresencesView",
                "End must be after Begin"
              ) );
            }

            // Any collected message aborts the start: the dialog shows the joined text and the
            // return skips opening the report.
            if (message.toString().length() > 0) {
              showDialog( new ViewDialog(
                ( byte ) 2,
                message.toString(),
                null
              ) );

              return;
            }

            // The report view receives this form's own document, so it reads the chosen Employee,
            // Begin and End from it; redisplay then refreshes this form.
            application.showView(
              new TrackEmployeePresencesView( getDocument() )
            );
            redisplay();
          }
        }
      } );
    }
  }
}
