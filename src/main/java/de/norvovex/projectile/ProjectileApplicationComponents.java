/*
 * Lists the component classes this repository makes available. addClasses fills the set handed in
 * by AbstractComponentRepository with one add per class, and isServerContext answers false. The
 * classes span the core facade implementation, access managers and configuration realms,
 * time-tracker configuration and actions, intro and consolidation plugins, project workflow,
 * export file handling, the project builder, and the project, CRM and employee areas with their
 * actions. Nothing here instantiates them; only Class objects are passed on.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.components.impl.AbstractComponentRepository;

import de.norvovex.access.acl.ExplicitProjectileMigration;
import de.norvovex.area.crm.AllContactsAction;
import de.norvovex.area.crm.CrmArea;
import de.norvovex.area.employee.AllEmployeesAction;
import de.norvovex.area.employee.EmployeeArea;
import de.norvovex.area.project.ProjectArea;
import de.norvovex.area.project.actions.CreateProjectAction;
import de.norvovex.build.StandardProjectileBuilder;
import de.norvovex.calendar.TeamCalendarConfig;
import de.norvovex.controlling.drill.ProjectileDrillBackend;
import de.norvovex.intro.access.ClassicIntroAccessManager;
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
import de.norvovex.intro.hypergrid.ProjectileHypergridSetup;
import de.norvovex.intro.plugins.ProjectileIntroPlugins;
import de.norvovex.modules.KHK.ClearExportFile;
import de.norvovex.modules.KHK.DownloadExportFile;
import de.norvovex.modules.productManagement.ProductAccessManagement;
import de.norvovex.modules.productManagement.TopModulesMenuEntry;
import de.norvovex.modules.productManagement.ViewTicketsViewStarter;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectPlanning.access.ProjectPlanningAccessManager;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealm;
import de.norvovex.projectWorkflow.TransitionWorkflows;
import de.norvovex.projectWorkflow.access.ProjectWorkflowAccessManager;
import de.norvovex.projectWorkflow.impl.ProjectWorkflowManagerImpl;
import de.norvovex.projectWorkflow.impl.StandardProjectWorkflowConfig;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;
import de.norvovex.tracking.access.TrackingAccessManager;
import de.norvovex.tracking.budget.BudgetMatrixDialog;
import de.norvovex.tracking_2.Come;
import de.norvovex.tracking_2.Leave;
import de.norvovex.tracking_2.TimeTrackerAction;
import de.norvovex.tracking_2.TimeTrackerScriptConfigurator;
import de.norvovex.tracking_2.config.CreateRoleBasedConfig;
import de.norvovex.tracking_2.config.RoleBasedTTConfigAdapter;
import de.norvovex.tracking_2.config.ShowMyRoleBasedConfig;
import de.norvovex.tracking_2.config.ShowRoleBasedConfigs;
import de.norvovex.tracking_2.config.ShowStandardConfig;
import de.norvovex.util.DurationFormat;
import de.norvovex.workflow.access.WorkflowAccessManager;

import java.util.Set;

public class ProjectileApplicationComponents extends AbstractComponentRepository {

	@Override
	protected void addClasses (Set<Class> classes) {

		// ProjectileImpl is the class that the Projectile interface's static createPeriodIntervals
		// forwards to.
		classes.add (ProjectileImpl.class);
		classes.add (CurrentEmployeeAdapter.class);
        classes.add (MoneyExchange.class);

        // Access managers for the intro, planning, tracking, workflow and project-workflow areas,
        // plus the explicit migration class and two configuration classes, including
        // ProjectileConfigRealm built on ProjectileConfigRealmType.TIME_TRACKER.
        classes.add (ClassicIntroAccessManager.class);
        classes.add (ExplicitProjectileMigration.class);
		classes.add (ProjectPlanningAccessManager.class);
		classes.add (TrackingAccessManager.class);
		classes.add (WorkflowAccessManager.class);
		classes.add (ProjectWorkflowAccessManager.class);
		classes.add (ProjectileConfigRealm.class);
		classes.add (ProjectCreationConfig.class);

		classes.add (RoleBasedTTConfigAdapter.class);

		// Time-tracker configuration views and actions, followed by Come, Leave and the absence
		// application view.
		classes.add (ShowStandardConfig.class);
		classes.add (ShowRoleBasedConfigs.class);
		classes.add (ShowMyRoleBasedConfig.class);
		classes.add (CreateRoleBasedConfig.class);
        classes.add (TimeTrackerScriptConfigurator.class);
		classes.add (TimeTrackerAction.class);
		classes.add (Come.class);
		classes.add (Leave.class);
		classes.add (AbsenceApplicationView.class);

		classes.add (ProjectileIntroPlugins.class);
		classes.add (ProjectileHypergridSetup.class);
		classes.add (TopModulesMenuEntry.class);
		classes.add (DurationFormat.class);

		classes.add (DatesPlugin.class);
		classes.add (ActionsPlugin.class);
		classes.add (JobEndsPlugin.class);
		classes.add (IssuesPlugin.class);
		classes.add (MilestonesPlugin.class);
		classes.add (ProjectEndsPlugin.class);
		classes.add (AbsencesPlugin.class);
		classes.add (BankHolidayPlugin.class);
		classes.add (HolidaysPlugin.class);
		classes.add (TodosPlugin.class);
		classes.add (BudgetMatrixDialog.class);
		classes.add (PMEntityRealm.class);
		classes.add (ProductAccessManagement.class);
		classes.add (ViewTicketsViewStarter.class);

		// The project workflow manager, its config realm, the standard config and transition
		// workflows are registered together.
		classes.add (ProjectWorkflowManagerImpl.class);
		classes.add (ProjectWorkflowConfigRealm.class);
		classes.add (StandardProjectWorkflowConfig.class);
		classes.add (TransitionWorkflows.class);

		classes.add (DownloadExportFile.class);
		classes.add (ClearExportFile.class);

		classes.add (StandardProjectileBuilder.class);

		// Each area is registered next to its action: the project area with project creation, CRM
		// with all contacts, and employees with all employees.
		classes.add (ProjectArea.class);
		classes.add (CreateProjectAction.class);

		classes.add (ProjectileDrillBackend.class);

		classes.add (CrmArea.class);
		classes.add (AllContactsAction.class);

		classes.add (EmployeeArea.class);
		classes.add (AllEmployeesAction.class);

		classes.add (TeamCalendarConfig.class);
	}

	/**
	 * Returns a constant false; what the repository does with that answer is decided in
	 * AbstractComponentRepository.
	 */
	@Override
	public boolean isServerContext () {

		return false;

	}

}
