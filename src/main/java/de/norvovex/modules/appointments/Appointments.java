/*
 * Module for the appointments area that opens the team calendar. When it runs inside a servlet
 * application, the constructor registers every consolidation plugin available as an application
 * component with the ConsolidatePluginContainer. start builds the team calendar's model, view and
 * controller for an optional date range and shows the view. actionPerformed opens that calendar
 * for commands starting with "select:". GeneralAction reuses start, so both entry points share the
 * same TeamCalendarConfig component and whatever range it currently holds.
 */
package de.norvovex.modules.appointments;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.intro.consolidate.ConsolidatePluginContainer;
import com.infodesire.v20.mail.consolidate.MailPlugin;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.calendar.TeamCalendarConfig;
import de.norvovex.calendar.TeamCalendarController;
import de.norvovex.calendar.TeamCalendarModel;
import de.norvovex.calendar.TeamCalendarView;
import de.norvovex.intro.consolidate.AbsencesPlugin;
import de.norvovex.intro.consolidate.ActionsPlugin;
import de.norvovex.intro.consolidate.BankHolidayPlugin;
import de.norvovex.intro.consolidate.DatesPlugin;
import de.norvovex.intro.consolidate.HolidaysPlugin;
import de.norvovex.intro.consolidate.IssuesPlugin;
import de.norvovex.intro.consolidate.JobEndsPlugin;
import de.norvovex.intro.consolidate.MilestonesPlugin;
import de.norvovex.intro.consolidate.ProjectEndsPlugin;
import de.norvovex.intro.consolidate.TodosPlugin;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class Appointments extends SimpleModule implements
		ExtendedActionListener {

	public static final String MODULE_NAME = "Appointments";

	
	/**
	 * Plugins are registered only for a ServletApplication; other application types get the module
	 * without any consolidation plugins.
	 */
	public Appointments( Application application, DocumentBasedAppointmentsConfig config ) {
		
		super( application, config );
		if ( application instanceof ServletApplication ) {
			registerConsolidatePlugins();
		}
	}
	
	/**
	 * The container lookup is not null-checked, so it must exist whenever a servlet application
	 * builds this module. Each plugin is registered only if its component is present, in the order
	 * listed, and a missing one is skipped.
	 */
	private void registerConsolidatePlugins(){
		
		ConsolidatePluginContainer consolidatePluginContainer = (ConsolidatePluginContainer) application.getComponentOfType(ConsolidatePluginContainer.class);
		
		//Register your plugins here
		
		DatesPlugin datesPlugin = (DatesPlugin)application.getComponentOfType(DatesPlugin.class);
		
		if(datesPlugin != null){
			consolidatePluginContainer.registerPlugin(datesPlugin);
		}
		
		ActionsPlugin actionsPlugin = (ActionsPlugin)application.getComponentOfType(ActionsPlugin.class);
		if(actionsPlugin != null){
			consolidatePluginContainer.registerPlugin(actionsPlugin);
		}
		
		JobEndsPlugin jobEndsPlugin = (JobEndsPlugin)application.getComponentOfType(JobEndsPlugin.class);
		if(jobEndsPlugin != null){
			consolidatePluginContainer.registerPlugin(jobEndsPlugin);
		}
		
		IssuesPlugin issuesPlugin = (IssuesPlugin)application.getComponentOfType(IssuesPlugin.class);
		if(issuesPlugin != null){
			consolidatePluginContainer.registerPlugin(issuesPlugin);
		}
		
		MilestonesPlugin milestonesPlugin = (MilestonesPlugin)application.getComponentOfType(MilestonesPlugin.class);
		if(milestonesPlugin != null){
			consolidatePluginContainer.registerPlugin(milestonesPlugin);
		}
		
		ProjectEndsPlugin projectEndsPlugin = (ProjectEndsPlugin)application.getComponentOfType(ProjectEndsPlugin.class);
		if(projectEndsPlugin != null){
			consolidatePluginContainer.registerPlugin(projectEndsPlugin);
		}
		
		AbsencesPlugin absencesPlugin = (AbsencesPlugin)application.getComponentOfType(AbsencesPlugin.class);
		if(absencesPlugin != null){
			consolidatePluginContainer.registerPlugin(absencesPlugin);
		}
		
		HolidaysPlugin holidaysPlugin = (HolidaysPlugin)application.getComponentOfType(HolidaysPlugin.class);
		if(holidaysPlugin != null){
			consolidatePluginContainer.registerPlugin(holidaysPlugin);
		}
		
		BankHolidayPlugin bankHolidayPlugin = (BankHolidayPlugin)application.getComponentOfType(BankHolidayPlugin.class);
		if(bankHolidayPlugin != null){
			consolidatePluginContainer.registerPlugin(bankHolidayPlugin);
		}
		
		MailPlugin mailPlugin = (MailPlugin)application.getComponentOfType(MailPlugin.class);
		if(mailPlugin != null){
			consolidatePluginContainer.registerPlugin(mailPlugin);
		}
		
		TodosPlugin todosPlugin = (TodosPlugin) application.getComponentOfType(TodosPlugin.class);
		if (todosPlugin != null){
			consolidatePluginContainer.registerPlugin(todosPlugin);
		}
	}

	/**
	 * Null bounds keep the config's current start or end. Because the config is a shared
	 * component, bounds set here stay in place for later calls. The view is prepared with the
	 * controller before it is shown; an ApplicationException from building them is shown to the
	 * user instead of the calendar.
	 */
	public static void start(Application application, Projectile projectile, DateTime start, DateTime end){
		
		TeamCalendarConfig config = (TeamCalendarConfig) application.getComponentOfType( TeamCalendarConfig.class );
		if(start!=null)
			config.setStart( start );
		if(end!=null)
			config.setEnd( end );

		TeamCalendarModel model = new TeamCalendarModel( projectile, config );
		try {
			TeamCalendarView view = new TeamCalendarView( projectile, model, config );
			TeamCalendarController controller = new TeamCalendarController( projectile, model, view );
			view.prepare( controller );
			application.show( view );
		}
		catch ( ApplicationException ex ) {
			
			application.show( ex );
		}
		
	}
	
	/**
	 * Any command starting with "select:" opens the calendar with the config's current range; all
	 * other commands are ignored.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {
		
		String actionCommand = e.getActionCommand();
		
		if ( actionCommand.startsWith( "select:" ) ) {
			
			actionCommand = StringUtils.after( actionCommand, "select:" );
			Projectile projectile = (Projectile) application.getComponentOfType( Projectile.class );
			start(application, projectile, null,null);
		
		}
	}
}
