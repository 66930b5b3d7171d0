package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.tracking_2.timeTrackerCopyDays.CopyDayView;
import de.norvovex.tracking_2.timeTrackerCopyDays.TimeTrackerBasedModel;

import java.awt.event.ActionEvent;

/**
 * Actions for time table in day list view.
 */

public class DayListActions implements ExtendedActionListener, TimeTrackerConstants
{


    // Member

    private ActionListenerHelper actionHelper;
    private TimeTrackerBase model;
    private DayListView dayListView;


    // Constructor

    /**
     * Creates action listener for day list view in time tracker
     *
     * @param model Time tracker base model
     * @param dayListView Corresponding view to handle
     */
    public DayListActions ( TimeTrackerBase model,
                            DayListView dayListView )
    {
        this.model = model;
        this.dayListView = dayListView;

        // The helper receives this listener as the target of commands not handled in
        // actionPerformed.
        actionHelper = new ActionListenerHelper( this );
    }


    // Overridden

    /**
     * Handles day selection, deletion and copying; delegates all other commands
     * to the action helper.
     */
    public void actionPerformed ( ActionEvent actionEvent ) throws Exception
    {
        final String command = actionEvent.getActionCommand();

        //
        // Store field values, skipping a row to be deleted

        int deleteDay = -1, deleteEntry = -1;

        if ( actionEvent.getActionCommand().startsWith( "Delete_" ) )
        {
            // The command has the form "Delete_<day>_<entry>". Offset 7 skips the "Delete_"
            // prefix, so "Delete_3_12" gives day 3 and entry 12.
            deleteDay = Value.toInt( command.substring( 7, command.lastIndexOf( "_" ) ) );
            deleteEntry = Value.toInt( command.substring( command.lastIndexOf( "_" ) + 1 ) );
        }

        // This runs before every command so edits are never lost. The value -1 means no row is
        // skipped.
        dayListView.storeFieldValues(deleteDay, deleteEntry);


        //
        // Day selection menu


        if ( actionEvent.getActionCommand().startsWith( "CurrentDay_" ) )
        {
            // The day index is the text after the first underscore: "CurrentDay_5" gives 5.
            int selectDay = Value.toInt( command.substring( command.indexOf( "_" ) + 1 ) );

            model.setCurrentDay( selectDay );

            notifyParentView();
        }
        else

            //
            // Delete day row

        if ( actionEvent.getActionCommand().startsWith( "Delete_" ) )
        {

            // The row is removed only by being skipped when values are stored above, so this
            // branch just refreshes the parent view.
            notifyParentView();
        }
        else

            //
            // Copy day

        if ( actionEvent.getActionCommand().startsWith( "CopyDay_" ) )
        {
            // The day index is the text after the first underscore: "CopyDay_2" gives 2.
            int copyDayIndex = Value.toInt( command.substring( command.indexOf( "_" ) + 1 ) );

            Application application = model.getApplication();

            TimeTrackerBasedModel copyDayModel = new TimeTrackerBasedModel( model, copyDayIndex );
            int timeEntriesCount = copyDayModel.getTimeEntriesCount();

            // With no entries, the method warns and returns before the reload, so no copy view
            // opens.
            if ( timeEntriesCount < 1 )
            {
                application.showMessage( application.getCaption( "Warning", "No time entries found for selected day" ) );
                return;
            }

            model.reload( false, true );



            CopyDayView copyDayView = new CopyDayView( application, copyDayModel );
            application.show( copyDayView );
        }
        else

        {
        actionHelper.handle( actionEvent );
    }
}


/**
 * Executes come event
 */
public void come ( ActionEvent e, View view ) throws BaseException
{
    model.come();
}


/**
 * Executes leave event
 */
public void leave ( ActionEvent e, View view ) throws BaseException
{
    model.leave();
}


/**
 * Executes stop event for presence time
 */
public void stop ( ActionEvent e, View view ) throws BaseException
{
    // Presence time is stopped at the application's current time.
    model.stop( TTType.PRESENCE, WorkingTimeType.PRESENT.toString(), model.getApplication().now() );
}


/**
 * Collapses location in day list view
 */
public void locationCollapse ( ActionEvent e, View view ) throws BaseException
{
    // The view is reinstalled after the expansion flag changes, before the parent is notified.
    dayListView.expandLocation( false );
    dayListView.reinstall();

    try
    {
        // The view is already reinstalled at this point. A failure to notify the parent is ignored
        // so that expanding or collapsing does not fail. The other expand and collapse handlers
        // below follow the same pattern.
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Expands location in day list view
 */
public void locationExpand ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandLocation( true );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Collapses occupation in day list view
 */
public void occupationCollapse ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandOccupation( false );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Expands occupation in day list view
 */
public void occupationExpand ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandOccupation( true );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Collapses customer in day list view
 */
public void customerCollapse ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandCustomer( false );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Expands customer in day list view
 */
public void customerExpand ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandCustomer( true );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Collapses contract in day list view
 */
public void contractCollapse ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandContract( false );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Expands contract in day list view
 */
public void contractExpand ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandContract( true );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Collapses cost unit in day list view
 */
public void costUnitCollapse ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandCostUnit( false );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Expands cost unit in day list view
 */
public void costUnitExpand ( ActionEvent e, View view ) throws BaseException
{
    dayListView.expandCostUnit( true );
    dayListView.reinstall();

    try
    {
        notifyParentView();
    }
    catch ( Exception ex )
    {}
}


/**
 * Executes come-and-go event
 */
public void comeAndGo ( ActionEvent e, View view ) throws BaseException
{
    model.comeAndGo();
}


/**
 * Routes a sub-event to the enclosing time tracker view so that it refreshes after changes in the
 * day list.
 */
private void notifyParentView() throws Exception
{
    model.getApplication()
       .performViewAction( model.getTimeTrackerView(), "actionEvent:SubEvent_DayListView" );
}


public void moreNewRows ( ActionEvent e, View view ) throws BaseException
{
    dayListView.moreNewRows();
}


public void fewerNewRows ( ActionEvent e, View view ) throws BaseException
{
    dayListView.fewerNewRows();
}
}
