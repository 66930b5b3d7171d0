/*
 * Handles commands from the day list view. Every command first has the view store its field
 * values, with a parsed day and entry to delete for "Delete_" commands. Prefixed commands select a
 * day, delete an entry or open the copy-day dialog, and everything else goes to the
 * ActionListenerHelper built on this object. Most paths then tell the time tracker view to
 * refresh.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;

import de.norvovex.tracking_2.timeTrackerCopyDays.CopyDayView;
import de.norvovex.tracking_2.timeTrackerCopyDays.TimeTrackerBasedModel;

import java.awt.event.ActionEvent;

public class DayListActions
       implements ExtendedActionListener, TimeTrackerConstants  {

	
  private ActionListenerHelper actionHelper;

  private TimeTrackerBase model;
  private DayListView dayListView;


  public DayListActions( TimeTrackerBase model, DayListView dayListView ) {
    
    this.model = model;
    this.dayListView = dayListView;
    this.actionHelper = new ActionListenerHelper( this );

  }
  
  
  public void actionPerformed( ActionEvent ae ) throws Exception {

    String command = ae.getActionCommand();

    // -1 means no entry is to be deleted.
    int deleteDay = -1;
    int deleteEntry = -1;

    if( ae.getActionCommand().startsWith( "Delete_" ) ) {
      // "Delete_3_2" gives day 3 and entry 2. substring(7) skips "Delete_", and the last
      // underscore separates the two numbers.
      deleteDay = Value.toInt( command.substring( 7, command.lastIndexOf( "_" ) ) );
      deleteEntry = Value.toInt( command.substring( command.lastIndexOf( "_" ) + 1 ) );
    }

    // Runs before any command, so values typed into the view reach storage before the model
    // changes.
    dayListView.storeFieldValues( deleteDay, deleteEntry );

    if( ae.getActionCommand().startsWith( "CurrentDay_" ) ) {
      // "CurrentDay_12" selects day 12.
      int selectDay = Value.toInt( command.substring( command.indexOf( "_" ) + 1 ) );
      model.setCurrentDay( selectDay );
      notifyParentView();
    } else if( ae.getActionCommand().startsWith( "Delete_" ) ) {
      // The deletion itself was passed to storeFieldValues, so only the refresh is left.
      notifyParentView();
    } else if( ae.getActionCommand().startsWith( "CopyDay_" ) ) {
      //Copy Day
        
      int copyDayIndex = Value.toInt( command.substring( command.indexOf( "_" ) + 1 ) );

      Application application = model.getApplication();
      // create a model with the source day
      TimeTrackerBasedModel copyDayModel = new TimeTrackerBasedModel( model, copyDayIndex );

      //check if this model has time entries
      int timeEntriesCount = copyDayModel.getTimeEntriesCount();
      // A day without time entries shows a warning and opens no dialog.
      if( timeEntriesCount < 1 ) {
	application.showMessage( application.getCaption("Warning", "No time entries found for selected day") );
	return; //no time entries to copy
      }
      //Copy 'MainModel' reload
      model.reload();
      //Pass model to dialog view
      CopyDayView copyDayView = new CopyDayView( application, copyDayModel );
      //show dialog
      application.show( copyDayView );

    } else {
      actionHelper.handle( ae );
    }

  }

  
  public void come( ActionEvent e, View view ) throws BaseException {
    // Starts a "Present" presence at the application's current time.
    model.start( TTType.PRESENCE, "Present", model.getApplication().now() );
  } 
  
  
  public void leave( ActionEvent e, View view ) throws BaseException {
    // Stops the "Present" presence at the application's current time; stop below does the same.
    model.stop( TTType.PRESENCE, "Present", model.getApplication().now() );
  }
  
  
  public void stop( ActionEvent e, View view ) throws BaseException {
    model.stop( TTType.PRESENCE, "Present", model.getApplication().now() );
  }
  
  
  public void locationCollapse( ActionEvent e, View view ) throws BaseException {
    dayListView.expandLocation( false );
    dayListView.reinstall();
    // A failed parent refresh is ignored, so the reinstalled view stays as it is.
    try { notifyParentView(); } catch( Exception ex ) {}
  }
  
  
  public void locationExpand( ActionEvent e, View view ) throws BaseException {
    dayListView.expandLocation( true );
    dayListView.reinstall();
    try { notifyParentView(); } catch( Exception ex ) {}
  }
  
  
  public void occupationCollapse( ActionEvent e, View view ) throws BaseException {
    dayListView.expandOccupation( false );
    dayListView.reinstall();
    try { notifyParentView(); } catch( Exception ex ) {}
  }
  
  
  public void occupationExpand( ActionEvent e, View view ) throws BaseException {
    dayListView.expandOccupation( true );
    dayListView.reinstall();
    try { notifyParentView(); } catch( Exception ex ) {}
  }
  
  
  public void customerCollapse( ActionEvent e, View view ) throws BaseException {
    dayListView.expandCustomer( false );
    dayListView.reinstall();
    try { notifyParentView(); } catch( Exception ex ) {}
  }
  
  
  public void customerExpand( ActionEvent e, View view ) throws BaseException {
    dayListView.expandCustomer( true );
    dayListView.reinstall();
    try { notifyParentView(); } catch( Exception ex ) {}
  }
  
  
  public void comeAndGo( ActionEvent e, View view ) throws BaseException {
    model.comeAndGo();
  }
  
  
  private void notifyParentView() throws Exception {
    // Sends the "actionEvent:SubEvent_DayListView" action to the time tracker view.
    model.getApplication().performViewAction( model.getTimeTrackerView(), "actionEvent:SubEvent_DayListView" );
  }

  
  public void moreNewRows( ActionEvent e, View view ) throws BaseException {
    dayListView.moreNewRows();
  }
  
  
  public void fewerNewRows( ActionEvent e, View view ) throws BaseException {
    dayListView.fewerNewRows();
  }


}
