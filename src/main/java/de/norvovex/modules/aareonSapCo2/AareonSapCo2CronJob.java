package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.cron.base.AbstractCronJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Cron job of the module AareonSapCo2: imports the cost and employee files SAP CO put into the
 * import directory, then writes the queued times, the projects and the employees into the export
 * directory.
 */
public class AareonSapCo2CronJob extends AbstractCronJob {

	public void execute( JobExecutionContext context ) throws JobExecutionException {
		
		AareonSapCo2Module module = (AareonSapCo2Module)Server.getServer().getModule( "AareonSapCo2" );
		module.getCostImporter().start();
		module.getEmployeeImporter().start();
		module.getTimeTrackingExporter().doExport();
		module.getProjectExporter().doExport();
		module.getEmployeeExporter().doExport();
		
	}

}
