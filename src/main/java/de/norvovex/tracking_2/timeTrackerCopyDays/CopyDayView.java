/*
 * Builds a grid form from a CopyDayAbstractModel. It shows a source-day label, then one row per
 * source entry, an empty row, one row per target day, another empty row, and the Save and Cancel
 * buttons. The check values live in the view's document under Entry_i and Day_i and start from the
 * model's selections. The action listener copies them back into the model only on Save, then calls
 * save() and closes the view.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;

import java.awt.event.ActionEvent;

/**
 * Dialog to copy the entries of one day to other days: one check field per source entry
 * ("Entry_<i>") and per writable target day ("Day_<i>"). Save copies the checked entries to the
 * checked days; Cancel closes the dialog.
 */
public class CopyDayView extends BasicView {

  protected CopyDayAbstractModel model;

  public CopyDayView( Application application, CopyDayAbstractModel model ) {

    super( application );

    this.model = model;

    Document document = getDocument( true );

    setProperty( "Caption", new Value( application.getCaption( "TimeTracker", "CopyDay" ) ) );

    ViewComponent component = createViewComponent( (byte) 1, "SourceDay", 0, 0, 3, 1 );
    ( (LabelComponent) component ).setCaption( application.getCaption( "TimeTracker", "CopyDay" )
        + " " + model.getSourceDate().getDateString() );

    // y is the next free grid row, since row 0 holds the source-day label. For example, with 2
    // entries the entries take rows 1 and 2, row 3 stays empty and the days start at row 4.
    int y = 1;

    for ( int i = 0; i < model.getTimeEntriesCount(); i++ ) {
      document.setValue( "Entry_" + i, new Value( model.isSourceDayTimeEntrySelected( i ) ) );
      createViewComponent( (byte) 3, "Entry_" + i, 0, y, 1, 1 );
      component = createViewComponent( (byte) 1, "EntryTime_" + i, 1, y, 1, 1 );
      ( (LabelComponent) component ).setCaption( model.getTimeEntryTime( i ) );
      component = createViewComponent( (byte) 1, "EntryCaption_" + i, 2, y, 1, 1 );
      ( (LabelComponent) component ).setCaption( model.getTimeEntryCaption( i ) );
      y++;
    }

    // one empty row between entries and days
    y++;

    for ( int i = 0; i < model.getDayCount(); i++ ) {
      // days that cannot be written get no field
      if ( model.isWriteable( i ) ) {
        document.setValue( "Day_" + i, new Value( model.isSelected( i ) ) );
        createViewComponent( (byte) 3, "Day_" + i, 0, y, 1, 1 );
      }
      component = createViewComponent( (byte) 1, "DayDate_" + i, 1, y, 1, 1 );
      ( (LabelComponent) component ).setCaption( model.getTargetDate( i ).getDateString() );
      // A holiday name comes first; only a day without one shows the has-entries note, and a day
      // with neither gets no remark label at all.
      String remark = model.getHolidayName( i );
      if ( remark == null && model.hasEntries( i ) )
        remark = application.getCaption( "TimeTracker", "Has entries" );
      if ( remark != null ) {
        component = createViewComponent( (byte) 1, "DayRemark_" + i, 2, y, 1, 1 );
        ( (LabelComponent) component ).setCaption( remark );
      }
      y++;
    }

    y++;

    component = createViewComponent( (byte) 2, "Save", 0, y, 1, 1 );
    ( (LabelComponent) component ).setCaption( application.getCaption( "TimeTracker", "Save" ) );
    ( (ButtonComponent) component ).setOnAction( "actionEvent:Save" );

    component = createViewComponent( (byte) 2, "Cancel", 1, y, 1, 1 );
    ( (LabelComponent) component ).setCaption( application.getCaption( "TimeTracker", "Cancel" ) );
    ( (ButtonComponent) component ).setOnAction( "actionEvent:Cancel" );

    setActionListener( new ExtendedActionListener() {
      public void actionPerformed( ActionEvent event ) throws Exception {
        String command = event.getActionCommand();
        if ( command.equals( "Save" ) ) {
          Document document = getDocument();
          for ( int i = 0; i < CopyDayView.this.model.getTimeEntriesCount(); i++ )
            CopyDayView.this.model.setSourceDayTimeEntrySelected( i, document.booleanValue( "Entry_" + i ) );
          // Only writable days have a Day_i value in the document, so the others are skipped here
          // and keep their stored unselected state.
          for ( int i = 0; i < CopyDayView.this.model.getDayCount(); i++ )
            if ( CopyDayView.this.model.isWriteable( i ) )
              CopyDayView.this.model.setSelected( i, document.booleanValue( "Day_" + i ) );
          // save() runs only after all selections are copied back, so it sees the dialog's final
          // choices; if it throws, the close below is skipped and the dialog stays open.
          CopyDayView.this.model.save();
          getApplication().close( CopyDayView.this );
        }
        else if ( command.equals( "Cancel" ) ) {
          // Cancel closes without reading the document, so the model keeps the selections it had
          // before the dialog opened.
          getApplication().close( CopyDayView.this );
        }
      }
    } );

  }

}
