/*
 * Opens the time tracker from a menu entry. When clicked, perform either brings forward a tracker
 * view already open for the same employee, or works out a date range from the user's stored period
 * preference. It then builds a TimeTrackerBase for that range and shows it in a new
 * TimeTrackerView. The employee comes from the given link or, without one, from the Projectile
 * component's current user. The menu and tree members return fixed values, except enabled and
 * visible state and the name, which come from the access control key.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.action.impl.AbstractAction;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.MenuEntry;
import com.infodesire.v20.gui.MenuEntryRenderer;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.access.MenuEntryKey;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.userpref.UserPreferences;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.Scroller;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.tree.TreeNode;

import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.config.TTScriptConfig;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

/**
This action is used to invoke the TimeTracker from the menu. It is used for
the Branch configuration on top level.
*/
public class TimeTrackerAction extends AbstractAction
	implements MenuEntry, ApplicationComponent {

	/**
	 * The period preference is stored under this prefix followed by "period".
	 */
	private static final String PREFIX = "projectile.timeTracker.start.";

	private Application application;

	private UserPreferences userPreferences;

	public TimeTrackerAction( Application application, UserPreferences userPreferences ) {

		super( "clock", new LocalizedString( "Intro", "TimeTracker" ),
			new MenuEntryKey( "TimeTracker" ) );
			this.application = application;
			this.userPreferences = userPreferences;

	}

	/**
	 * The name is stored as given; perform upper-cases it when reading, so any case works.
	 */
	public void setPeriod( String period ) {
		userPreferences.set( PREFIX + "period", new Value( period ) );
	}

	public String getPeriod() {
		Value value = userPreferences.get( PREFIX + "period" );
		return value == null ? null : value.stringValue();
	}

	public void perform( Application application ) {
		perform( application, false, null, null, null );
	}

	/**
	 * The start and end arguments are used only by SELECTED_DAY and SELECTED_DAYS with foreground
	 * true; every other period overwrites them.
	 */
	public void perform( Application application, boolean foreground, DateTime start, DateTime end, DocumentLink employeeLink) {

		// Open tracker views are collected before the employee is resolved, so an existing view
		// can be reused instead of building a new one.
		Collection<View> existingViews = ((ServletApplication) application).getGuiHistoryManager().getViewsImplementing( TimeTrackerView.class );

		Document employee = null;
		if (employeeLink != null) {
			// Access control is turned off before loading the linked employee; if loading fails,
			// the error is shown and no view opens.
			employeeLink.setAccessControl( false );

			try {
				employee = application.getDocument( employeeLink );
			}
			catch (Exception ex) {
				application.show( ex );
				return;
			}
		} else {
			Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
			employee = projectile.getUser();
		}

		// Views match on the "Employee" string value; if several match, the last one found is
		// used.
		View existing = null;
		for (View currentView : existingViews) {
			if (currentView instanceof TimeTrackerView) {
				TimeTrackerView ttView = (TimeTrackerView) currentView;
				Document employeeOfExistingView = ttView.getBase().getEmployee();
				if (employee != null &&
					employeeOfExistingView != null &&
					employee.stringValue("Employee").equals(employeeOfExistingView.stringValue("Employee"))) {
						existing = currentView;
				}
			}
		}

		// A matching view is shown as it is, so the requested period and dates are not applied to
		// it.
		if (existing != null) {
			try {
				application.show( existing );
			} catch ( ApplicationException ex ) {
				application.show( ex );
			}
			return;
		}


		Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );

		// Given period specified to work
		String what = getPeriod();
		if ( what != null ) {
			what = what.toUpperCase();
		}

		// Without foreground, the selected-day periods fall back to TODAY, since no selection is
		// meant to be taken from the caller.
		if ( !foreground && ( StringUtils.equal( what, "SELECTED_DAY", true, true, true ) || StringUtils.equal( what, "SELECTED_DAYS", true, true, true ) ) ) {
			what = "TODAY";
		}

		// A missing or blank preference means TODAY: start and end are the same day.
		if ( what == null || what.trim().length() == 0 || what.equals( "TODAY" ) ) {
			start = new DateTime();
			end = new DateTime( start );
		}
		else if ( what.equals( "YESTERDAY" ) ) {
			end = new DateTime();
			start = new DateTime( end );
			// The range runs from yesterday to today, so it spans two days because end stays at
			// now.
			start.add( Calendar.DATE, -1 );
		}
		else if ( what.equals( "LAST3DAYS" ) ) {
			end = new DateTime();
			start = new DateTime( end );
			start.add( Calendar.DATE, -2 );
		}
		else if ( what.startsWith( "LASTDAYS_" ) ) {
			// LASTDAYS_n covers n days ending today: LASTDAYS_5 gives days = 4, so start is four
			// days back and five days are included.
			int days = Value.toInt( StringUtils.after( what, "LASTDAYS_" ) );
			days --;	// substract 1
			end = new DateTime();
			start = new DateTime( end );
			start.add( Calendar.DATE, -days );
		}
		else if ( what.equals( "THISWEEK" ) ) {
			end = new DateTime();
			start = new DateTime( end );
			// Steps back one day at a time until Monday; on a Monday start stays on today.
			while ( start.get( java.util.Calendar.DAY_OF_WEEK ) != java.util.Calendar.MONDAY ) {
				start.add( Calendar.DATE, -1 );
			}
		}
		else if ( what.equals( "LASTWEEK" ) ) {
			start = new DateTime();
			while ( start.get( java.util.Calendar.DAY_OF_WEEK ) != java.util.Calendar.MONDAY ) {
				start.add( Calendar.DATE, -1 );
			}
			// Going back from this week's Monday by seven days gives last Monday, and end is the
			// Sunday six days later.
			start.add( Calendar.DATE, -7 );
			end = new DateTime( start );
			end.add( Calendar.DATE, 6 );
		}
		else if ( what.equals( "THISMONTH" ) ) {
			start = new DateTime();
			// Start is the first of this month; adding a month and then subtracting a day gives
			// the month's last day, e.g. 1 Feb becomes 1 Mar and then 28 or 29 Feb.
			start.set( java.util.Calendar.DATE, 1 );
			end = new DateTime( start );
			end.add( java.util.Calendar.MONTH, 1 );
			end.add( java.util.Calendar.DATE, -1 );
		}
		else if ( what.equals( "LASTMONTH" ) ) {
			start = new DateTime();
			// The month is stepped back before setting the day to 1, so start is the first of the
			// previous month.
			start.add( java.util.Calendar.MONTH, -1 );
			start.set( java.util.Calendar.DATE, 1 );
			end = new DateTime( start );
			end.add( java.util.Calendar.MONTH, 1 );
			end.add( java.util.Calendar.DATE, -1 );
		}
		else if ( what.equals( "LAST3DAYS" ) ) {
			end = new DateTime();
			start = new DateTime( end );
			start.add( java.util.Calendar.DATE, -2 );
		}
		else if ( what.equals( "SELECTED_DAY" ) ) {

			if (start==null)
				start = application.now();
			end	= new DateTime( start );
		}
		else if ( what.equals( "SELECTED_DAYS" ) ) {

			if (start==null)
				start = application.now();
			if (end==null)
				end = application.now();

			// When start lies after end, start is moved to end, leaving a single-day range.
			if (start.compare( end ) > 0) {
				// wrong start end end order - correct start
				start = new DateTime( end );
			}

			// The limit defaults to seven days. If the customization document lacks the value, the
			// default is added and saved there, and a failed save is ignored, so the default still
			// applies.
			int maxDays = 7;
			Document projectileConfig = projectile.getCustomization( "Projectile" );
			if ( projectileConfig != null && projectileConfig.hasValue( "MaximumDaysInTimeTracker" ) ) {
				maxDays = projectileConfig.intValue( "MaximumDaysInTimeTracker" );
			} else if ( projectileConfig != null && !projectileConfig.hasValue( "MaximumDaysInTimeTracker" ) ) {
				// Save maximum number of days in customer document
				try {
					projectileConfig.addValue( "MaximumDaysInTimeTracker", new Value( maxDays ),
						false );
					projectileConfig.save( true );
				} catch ( Exception ex ) {
					// Could not save config object; do nothing
				}
			}

			// The day count is clamped at zero before it is checked against the limit.
			long days = start.daysTill( end );
			if ( days < 0 )
				days = 0;

			// The inclusive range is cut to maxDays days: with maxDays 7, Monday to the following
			// Wednesday gives days = 9 > 6, so end becomes start plus 6, the Sunday.
			if ( days > (maxDays-1) ) {
				// Cut the date range to the maximum number of days
				end = new DateTime( start );
				end.add( Calendar.DATE, maxDays-1 );
			}
		}

		TimeTrackerBase timeTrackerBase = createTimeTrackerBase( projectile, employee, start, end );

		startTT( projectile, timeTrackerBase );

	}

	/**
	 * The script config and config adapter are fetched from the application's components on every
	 * call and passed to the new base together with the range.
	 */
	public TimeTrackerBase createTimeTrackerBase( Projectile projectile, Document employee, DateTime start, DateTime end ) {

		TTScriptConfig ttScriptConfig = (TTScriptConfig)
			application.getComponentOfType( TTScriptConfig.class );
		return new TimeTrackerBase( application, employee, start, end, true,
			(TTConfigAdapter) application.getComponentOfType( TTConfigAdapter.class ),
			projectile, ttScriptConfig );

	}

	/**
	 * Any exception while building or showing the view is shown to the user and not thrown on.
	 */
	public void startTT( Projectile projectile, TimeTrackerBase timeTrackerBase ) {

		try {
			TimeTrackerView timeTrackerView = new TimeTrackerView( timeTrackerBase,
				projectile.occupationChartInTimeTracker() );
			application.showView( timeTrackerView );

		} catch ( Exception ex ) {
			application.show( ex );
		}

	}

	// MenuEntry

	public void click() {
		// A click runs perform without foreground, so the stored period applies and the
		// selected-day periods become TODAY.
		perform( application );
	}

	public boolean getBold() {
		return false;
	}

	public boolean getChildrenResolved() {
		return true;
	}

	public String getDisabledImage() {
		return "clock_b1_lightgray_22.gif";
	}

	public boolean getEnabled() {
		// Enabled and visible state both come from the application's access control list for this
		// entry's key.
		return application.getAcl().enabledOrNull( getAccessControlKey(), true );
	}

	public boolean getExpandable() {
		return false;
	}

	public boolean getExpanded() {
		return false;
	}

	public String getImage() {
		return "clock_b1_lightgray_22.gif";
	}

	public MenuEntryRenderer getRenderer() {
		return null;
	}

	public Scroller getScroller() {
		return null;
	}

	public String getSecondaryImage() {
		return null;
	}

	public boolean getSelectable() {
		return false;
	}

	public boolean getSelected() {
		return false;
	}

	public boolean getVisible() {
		return application.getAcl().visibleOrNull( getAccessControlKey(), true );
	}

	public boolean hasAction() {
		return true;
	}

	public void setExpanded( boolean expanded ) {}

	public void setSelected( boolean selected ) {}

	// TreeNode

	public void add( TreeNode child ) {}

	public TreeNode find( String name ) {
		return null;
	}

	public String getName() {
		return getAccessControlKey().getName();
	}

	public boolean isLeaf() {
		return true;
	}

	public Iterator iterator() {
		return null;
	}

	public int size() {
		return 0;
	}

}
