package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Action;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.project.WorkingTime;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.TimeTrackerBase;

import java.awt.event.ActionEvent;

/**
 * A dialog for entering working times (e. g. in case of vacation and illness) in
 * a period.
 * 
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class EnterWorkingTimes_Dialog extends BasicView {

	/**
	 * Constructor of the dialog
	 * 
	 * @param app
	 *            the application
	 */
	public EnterWorkingTimes_Dialog( Application app ){
		// Builds an in-memory form with Employee, Presence, a hidden Time, Begin and End. OK
		// checks the input and asks for confirmation; RecordYes then writes one WorkingTime per
		// qualifying day.
		super( app );
		Projectile projectile = (Projectile)app.getData( "Projectile" );

		Document dummyDoc = new DocumentImpl( app );
		
		boolean enterAbsenceDuration = false;
		
		projectile.getCustomization("Projectile");
		
		
		try{
			dummyDoc.addValue( "Employee", new Value( (byte)8 ), false );
			dummyDoc.setProperty( "Employee", "Query", new Value( "Employees" ) );
			dummyDoc.addValue( "Presence", new Value( (byte)0 ), false );
			dummyDoc.addValue( "Time", new Value( (byte)2 ), false );
			dummyDoc.setProperty( "Time", "Unit", new Value( "h" ) );
			// Time stays hidden, and the handlers never use its value.
			dummyDoc.setProperty( "Time", "Visible", new Value( "0" ) );
			dummyDoc.addValue( "Begin", new Value( (byte)4 ), false );
			// Begin and End both default to the current time.
			dummyDoc.setValue( "Begin", new Value( app.now() ) );
			dummyDoc.addValue( "End", new Value( (byte)4 ), false );
			dummyDoc.setValue( "End", new Value( app.now() ) );			
		} catch( DuplicateValueException ex ){
			//this cannot happen
		}
		
		dummyDoc.setProperty( "Employee", "Query", new Value( "Employees" ) );
		
		Document loggedinUser = projectile.getUser();
		if (loggedinUser != null){
			// Project managers and employees cannot change the employee field, so they can record
			// only for themselves. Other groups can pick any employee from the query.
			if( loggedinUser.getValue( "Usergroup" )!= null && !loggedinUser.getValue( "Usergroup" ).isNull() && (loggedinUser.stringValue( "Usergroup" ).equals( "Projectmanager" ) || loggedinUser.stringValue( "Usergroup" ).equals( "Employee" )) ){
				dummyDoc.setProperty( "Employee", "Enabled", new Value( false ) );
			}
			dummyDoc.setValue( "Employee" , new DocumentLink( loggedinUser ));	
			
			// get employee and estimated working time for current date
			Employee employeeUtil = projectile.createEmployee( loggedinUser );
			double estimatedWorkingTime = 0;
			try{
				estimatedWorkingTime = employeeUtil.getEstimatedWorkingTime(app.now());
			} catch( DatastoreException ex ){
				app.handleException( ex );
			}
			
		}
		
		
		// fill the presences - be careful, some presences must not be allowed to be entered manually!
		Collection presences = new Collection( app.getCollectionManager().getCollection( "Presence" ) );

		// HalfVacation is added as an extra choice. insertHolidays stores it as "Holyday" with
		// half the duration.
		presences.add(new Value("HalfVacation"));
		Collection presencesNew = new Collection(app);
		for (int i = 0; i < presences.size(); i++){
			Value value = presences.get(i);
			// Null entries and OverTime, SpecialTime and Present are never offered.
			if (value == null || value.isNull() || value.stringValue().equals("OverTime") ||  value.stringValue().equals("SpecialTime") || value.stringValue().equals("Present")) continue;
			if (!TimeTrackerBase.checkAllowTrackingOfPresence(value.stringValue(), app)) continue;
			String actionName = "WorkingTime_Dialog_" + value;
			ActionManager actionManager = app.getActionManager();
			// Each presence is tied to an action named WorkingTime_Dialog_<presence>, created on
			// first use. The presence is offered only while that action is enabled.
			if( !actionManager.hasAction( actionName ) ){
				Action action = new Action( actionName, new LocalizedString( "Action", actionName ), null, true, true, null, null, null, null, null, null );
				actionManager.addAction( action, true );
			}
			if( actionManager.getAction( actionName ).getEnabled() ) presencesNew.add(value);
		}		
		// register the filtered presences as collection
		app.getCollectionManager().setCollection("PresenceNew", presencesNew);
		// set the modified collection  
		dummyDoc.setProperty( "Presence", "Collection", new Value( "PresenceNew" ) );
		
		
		setDocument( dummyDoc );
		setProperty( "Caption", new Value( app.getCaption( "Presence recording" ) ) );

		// Rows start at 1. The two increments before OK leave an empty row above the button.
		int row = 1;
		ViewComponent c;
		c = new ViewComponent( this, (byte)1, "Label_Employee", 0, row, 1, 1 );
		c.setCaption( app.getCaption( "Document", "Employee" ) );
		install( c );

		c = new ViewComponent( this, (byte)3, "Employee", 1, row, 1, 1 );
		install( c );

		row++;
		c = new ViewComponent( this, (byte)1, "Label_Presence", 0, row, 1, 1 );
		c.setCaption( app.getCaption( "Document", "Presence" ) );
		install( c );

		c = new ViewComponent( this, (byte)3, "Presence", 1, row, 1, 1 );
		install( c );

		row++;
		c = new ViewComponent( this, (byte)1, "Label_Begin", 0, row, 1, 1 );
		c.setCaption( app.getCaption( "Document", "Begin" ) );
		install( c );

		c = new ViewComponent( this, (byte)3, "Begin", 1, row, 1, 1 );
		install( c );

		row++;
		c = new ViewComponent( this, (byte)1, "Label_End", 0, row, 1, 1 );
		c.setCaption( app.getCaption( "Document", "End" ) );
		install( c );

		c = new ViewComponent( this, (byte)3, "End", 1, row, 1, 1 );
		install( c );
		
		row++;
		row++;

		c = new ViewComponent( this, (byte)2, "OK", 1, row, 1, 1 );
		c.setCaption( "OK" );
		c.setOnAction( "actionEvent:OK" );
		install( c );

		setActionListener( new ExtendedActionListener(){

			@Override
			public void actionPerformed( ActionEvent e ) throws Exception{
				
				// OK only checks the input and asks for confirmation. If the employee, presence or
				// either date is missing, nothing happens and no message is shown.
				if( e.getActionCommand().equals( "OK" ) ){

					View view = (View)e.getSource();
					Application app = view.getApplication();
					Document doc = view.getDocument();

					Projectile projectile = (Projectile)app.getData( "Projectile" );

					DateTime dateStart = null;
					DateTime dateEnd = null;

					dateStart = doc.dateValue( "Begin" );
					dateEnd = doc.dateValue( "End" );
					
					String presence = null;
					presence = doc.stringValue( "Presence" );
					// A blank presence counts as no presence.
					if( presence != null && presence.trim().equals( "" ) ) presence = null;

					// the entered duration is not used; durations derive from the estimated working time
					double time = 0;
					if( !doc.getValue( "Time" ).isNull() ) time = doc.doubleValue( "Time" );

					DocumentLink employeelink = doc.documentLinkValue( "Employee" );
					Document employee = null;
					try{
						employee = app.getDocument( employeelink );
					} catch( DatastoreException ex ){
						app.handleException( ex );
					} catch( AccessException ex ){
						app.handleException( ex );
					}

					if( employee != null && presence != null && dateStart != null && dateEnd != null ){
						boolean startRecord = true;
						DateTime dateOfLastBooking = null;
						
						// DateEntryHoliday is the employee's last booking date. No period may
						// begin before it.
						if (!employee.getValue("DateEntryHoliday").isNull()) dateOfLastBooking = employee.dateValue("DateEntryHoliday");
						
						//Checks if the start is before end.
						if (dateStart.compare( dateEnd ) > 0){
							String errorMsg = app.getCaption( "Error", "Statement of start or end of period is in wrong order" );
							view.showDialog( new ViewDialog( (byte)2, errorMsg, null ) );
							startRecord = false;
						}
						
						//Checks if the begin is later than last booking date.
						if (dateOfLastBooking != null && dateStart.compare( dateOfLastBooking ) < 0){
							String error = app.getCaption("Error", "There must not be any new entries before the date of last booking of employee time accounts");
							view.showDialog( new ViewDialog( (byte)2, error, null ) );
							startRecord = false;
						}
						
						if (startRecord){
							String msg = dateStart.getDateString() + " - " + dateEnd.getDateString() + " - ";
							msg += app.getCaption( "Application", "Really record working times between these dates" );
							// The answer to this yes/no dialog is handled below as "RecordYes".
							view.showDialog( new ViewDialog( (byte)4, msg, "actionEvent:Record", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions( app ) ) );
						}
						
					}

				}

				// RecordYes reads the fields again from the document. It does not repeat the order
				// and last-booking checks done for OK.
				if( e.getActionCommand().equals( "RecordYes" ) ){

					View view = (View)e.getSource();
					Application app = view.getApplication();
					Document doc = view.getDocument();

					Projectile projectile = (Projectile)app.getData( "Projectile" );

					DateTime dateStart = null;
					DateTime dateEnd = null;

					dateStart = doc.dateValue( "Begin" );
					dateEnd = doc.dateValue( "End" );

					// the entered duration is not used; durations derive from the estimated working time
					double time = 0;
					if( !doc.getValue( "Time" ).isNull() ) time = doc.doubleValue( "Time" );

					DocumentLink employeelink = doc.documentLinkValue( "Employee" );
					Document employee = null;
					try{
						employee = app.getDocument( employeelink );
					} catch( DatastoreException ex ){
						app.handleException( ex );
					} catch( AccessException ex ){
						app.handleException( ex );
					}

					if( employee == null ) return;
					String filiale = employee.stringValue( "Filiale" );
					projectile.getCalendar( filiale );

					String presence = null;
					presence = doc.stringValue( "Presence" );
					if( presence != null && presence.trim().equals( "" ) ) presence = null;

					if( dateStart != null && dateEnd != null ){
						// insertHolidays advances the DateTime it is given. The dialog is closed
						// only after all days are processed.
						insertHolidays( dateStart, dateEnd, employee, presence );
						app.close( view );
					} else{
						String errorMsg = "Statement of start or end of period is not correct";
						view.showDialog( new ViewDialog( (byte)1, errorMsg, null ) );
					}

				}
			}
		} );

	}

	/**
	 * Entering the holidays and so on
	 * 
	 * @param dateStart
	 *            Start date
	 * @param dateEnd
	 *            End date
	 * @param employee
	 *            Employee
	 * @param presence
	 *            Presence
	 */
	protected void insertHolidays( DateTime dateStart, DateTime dateEnd, Document employee, String presence ){
		boolean rightDate = true;
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		//calendar for work days for the employee is useful to count only the work days in the period
		String filiale = employee.stringValue( "Filiale" );
		Calendar calendar = projectile.getCalendar( filiale );
		// Runs at least once, so the begin date is always processed. Each day from begin through
		// end inclusive gets at most one new WorkingTime; for Monday to Friday, five days are
		// checked.
		do{
			// check calendar for working day
			if( calendar != null ){
				rightDate = isWorkDay( employee, dateStart, presence );
			}
			// enter dummy working time for the days of period which are no days off
			if( rightDate ){
				try{
					Document dummyWorkingTimeDocument = application.createDocument( "WorkingTime" );
					dummyWorkingTimeDocument.setValue( "Employee", new Value( new DocumentLink( employee ) ) );
					// determine the duration for the day in regard to working time model and period - maybe it is part time employee works only some hours in a day
					double time = 0;
					// give access to methods for calculation of the time
					Employee employeeUtil = projectile.createEmployee( employee );
					// get the estimated time spent for the day - but with the relationship to part time of the employee		
					time = employeeUtil.getEstimatedWorkingTime(dateStart);
					int mode = 2;
					String presenceset = presence;
					
					//assign the presence
					if (presence.equals("HalfVacation")){
						presenceset = "Holyday";
						if (calendar.isWorkingDay( dateStart ) != 1) time = time / 2;
						mode = 1;
					}
					dummyWorkingTimeDocument.setValue( "Presence", new Value( presenceset ) );
					dummyWorkingTimeDocument.setValue( "Date", new Value( dateStart ) );
					dummyWorkingTimeDocument.setValue( "Duration", new Value( time ) );
					dummyWorkingTimeDocument.setValue( "Mode", new Value( mode ) );
					// only entries with a duration are saved, except for spare time compensation
					if (time > 0){
						WorkingTime.createRights( dummyWorkingTimeDocument, false );
						dummyWorkingTimeDocument.save( true );
					} else if (presence.equals(projectile.getSpareTimeCompensation())){
						WorkingTime.createRights( dummyWorkingTimeDocument, false );
						dummyWorkingTimeDocument.save( true );
					}
				} catch( DataNotFoundException ex ){
					application.handleException( ex );
				} catch( DatastoreException ex ){
					application.handleException( ex );
				} catch( ApplicationException ex ){
					application.handleException( ex );
				}
			}

			// One day forward. The loop stops after the day equal to End.
			dateStart.add( java.util.Calendar.DAY_OF_YEAR, 1 );

		} while( dateStart.compare( dateEnd ) <= 0 );
	}

	/**
	 * Checks if the date is a working day without an entry for the presence
	 * 
	 * @param employee
	 *            Employee
	 * @param date
	 *            Date
	 * @param presence
	 *            Presence
	 * @return True if it is no weekend day and has no entry with the same presence yet
	 */
	protected boolean isWorkDay( Document employee, DateTime date, String presence ){
		// Rejects a date when the calendar returns 2 for it. It also rejects a date that already
		// has a WorkingTime with the same presence, employee and date, so recording an overlapping
		// period again adds no second entry. The employee's calendar must not be null.
		boolean rightDate = true;
		
		Projectile projectile = (Projectile)application.getData( "Projectile" );
		
		String filiale = employee.stringValue( "Filiale" );
		Calendar calendar = projectile.getCalendar( filiale );
		if( calendar.isWorkingDay( date ) == 2 ){
			rightDate = false;
		}
		
		if (!rightDate) return rightDate;
		
		//check if here are already entries with the same criteria
		Query query = new Query();
		query.setDocumentType("WorkingTime");
		query.addQueryExpression(new QueryExpression( "Presence", (byte)0, new Value( "HalfVacation".equals( presence ) ? "Holyday" : presence ) ) );
		query.addQueryExpression(new QueryExpression( "Employee", (byte)0, new Value( new DocumentLink( employee ) ) ) );
		query.addQueryExpression(new QueryExpression("Date", (byte)0, new Value(date)));		
		CollectionDocument docs = application.performQuery( query );
		if (docs.getDocumentCount() > 0){
			rightDate = false;
		}		
		
		return rightDate; 
	}
}
