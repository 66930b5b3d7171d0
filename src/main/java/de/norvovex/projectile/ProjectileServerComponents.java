/*
 * Fills the class set passed to addClasses with the application's server-side components, grouped
 * by heading comments: roles, addressbooks, settings, modules, workflow, figures, accounting
 * export configs, planning and calendar. isServerContext reports the repository as server side.
 * The entries go into a Set, so adding a class twice changes nothing.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.components.impl.AbstractComponentRepository;

import de.norvovex.access.defaults.AdminRole;
import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.access.defaults.InvoiceRole;
import de.norvovex.access.defaults.ManagerRole;
import de.norvovex.access.defaults.ProjectmanagerRole;
import de.norvovex.area.project.ProjectAreaCharts;
import de.norvovex.charts.employeeCharts.DefaultDailyTrackedTimeSettings;
import de.norvovex.charts.employeeCharts.DefaultMonthlyTravelCostSettings;
import de.norvovex.conditions.SampleCondition;
import de.norvovex.conditions.SingleJobProcess;
import de.norvovex.config.ClassicProjectileSettings;
import de.norvovex.figures.ProjectileFigures;
import de.norvovex.mail.ContactAddressbook;
import de.norvovex.mail.CustomerAddressbook;
import de.norvovex.mail.EmployeeExternalAddressbook;
import de.norvovex.mail.EmployeeInternalAddressbook;
import de.norvovex.modules.aareonSapCo2.DefaultTTMessages;
import de.norvovex.modules.datev.config.StandardDatevConfig;
import de.norvovex.modules.datev.config.StandardLexwareConfig;
import de.norvovex.modules.productManagement.ProductManagementConfigRealm;
import de.norvovex.modules.ticketImport.TicketImportConfigRealm;
import de.norvovex.project.printing.DefaultPrintingSettings;
import de.norvovex.project.printing.PrintingOptions;
import de.norvovex.projectPlanning.column.PlanningColumnsImpl;
import de.norvovex.projectWorkflow.constants.ProjectMetaStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.projectile.controlling.drill.ProjectileDrillDimension;
import de.norvovex.projectile.modules.appointments.CalendarHourMode;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;
import de.norvovex.tracking_2.config.UpdateTimeTrackerConfigs;
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;
import de.norvovex.workflow.workflows.AbsenceApplication;
import de.norvovex.workflow.workflows.AbsenceApplicationPast;
import de.norvovex.workflow.workflows.AbsenceRemovalApplication;
import de.norvovex.workflow.workflows.AdditionalManager;
import de.norvovex.workflow.workflows.CompoundTravelConfirmation;
import de.norvovex.workflow.workflows.OfferConfirmation;
import de.norvovex.workflow.workflows.ProjectActivityConfirmation;
import de.norvovex.workflow.workflows.ResourceClearingConfirmation;
import de.norvovex.workflow.workflows.TimetrackingConfirmation;
import de.norvovex.workflow.workflows.TravelApplication;
import de.norvovex.workflow.workflows.TravelConfirmation;

import java.util.Set;

/**
 * Lists the component classes that make up the server-side application. Several of them are
 * fetched elsewhere by class, so dropping an entry changes lookups made at runtime.
 */
public class ProjectileServerComponents extends AbstractComponentRepository {

	/**
	 * Only adds to the given set and never removes anything, so any classes already in it when
	 * this runs stay registered.
	 */
	@Override
	protected void addClasses( Set<Class> classes ) {
		// server impl
		classes.add( ProjectileServerImpl.class );

		classes.add( ClassicProjectileSettings.class );

		// roles
		classes.add( EmployeeRole.class );
		classes.add( ManagerRole.class );
		classes.add( ProjectmanagerRole.class );
		classes.add( AdminRole.class );
		classes.add( InvoiceRole.class );

		// addressbooks
		classes.add( ContactAddressbook.class );
		// ProjectileDirectoryService looks these four addressbooks up by class with
		// getComponentOfType. getPrimaryAddressbook fetches EmployeeInternalAddressbook, and
		// getAddressbooks fetches the other three. Dropping one of these entries therefore changes
		// what those lookups find.
		classes.add( CustomerAddressbook.class );
		classes.add( EmployeeInternalAddressbook.class );
		classes.add( EmployeeExternalAddressbook.class );

		// other
		classes.add( DefaultTTMessages.class );

		classes.add( UpdateTimeTrackerConfigs.class );

		classes.add( DefaultDailyTrackedTimeSettings.class );
		classes.add( DefaultMonthlyTravelCostSettings.class );

		classes.add( DefaultPrintingSettings.class );

		classes.add(ProjectAreaCharts.class);

		// modules
		classes.add( ProductManagementConfigRealm.class );
		classes.add( TicketImportConfigRealm.class );

		// Workflow
		classes.add(ProjectileWorkflow.class);
		// ResourceClearingConfirmation is added again further down. Since classes is a Set, the
		// second add leaves it unchanged.
		classes.add(ResourceClearingConfirmation.class);
		classes.add( MetaGroup.class );
		classes.add( ProjectMetaStatus.class );
		classes.add(TimetrackingConfirmation.class);
		classes.add(TravelConfirmation.class);
		classes.add(CompoundTravelConfirmation.class);
		classes.add(TravelApplication.class);
		classes.add(ResourceClearingConfirmation.class);
		classes.add(AbsenceApplication.class);
		classes.add(AbsenceApplicationPast.class);
		classes.add(AbsenceRemovalApplication.class);
		classes.add(AdditionalManager.class);
		classes.add(Voters.class);
		classes.add(ProjectActivityConfirmation.class);
		classes.add(OfferConfirmation.class);

		// Figures
		classes.add(ProjectileFigures.class);
		classes.add(ProjectileFigureSource.class);
		classes.add(ProjectileFigureType.class);
		classes.add(ProjectileDrillDimension.class);

		// Datev
		classes.add( StandardDatevConfig.class );

		// Lexware
		classes.add(StandardLexwareConfig.class);

		// Planning columns
		classes.add(PlanningColumnsImpl.class);
		// These three follow the planning columns entry without a heading of their own.
		classes.add(SingleJobProcess.class);
		classes.add(SampleCondition.class);
		classes.add(PrintingOptions.class);

		// calendar
		classes.add(CalendarViewMode.class);
		// The method makes 47 add calls naming 46 distinct classes, because
		// ResourceClearingConfirmation appears twice.
		classes.add(CalendarHourMode.class);
	}



	@Override
	public boolean isServerContext() {
		// Marks this repository as belonging to the server context rather than a client.
		return true;
	}

}
