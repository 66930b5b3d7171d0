/*
 * Wires the SAP CO export and import components together from one configuration. Applying a config
 * creates the export, import, work and archive directories. It also builds the time-tracking,
 * employee and project exporters and the cost and employee importers, each with the module's
 * logger. The constructor creates a document entity factory over the datastore named Default,
 * reuses the same object as the entity finder and then applies the config, only logging any
 * datastore or messaging error. Each later call to setAareonSapCo2Config replaces all five
 * components with new instances.
 */
package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.message.MessageQueue;
import com.infodesire.v20.message.MessagingException;

import de.norvovex.modules.aareonSapCo2.cost.CostImporter;
import de.norvovex.modules.aareonSapCo2.employee.EmployeeImporter;
import de.norvovex.modules.aareonSapCo2.employeeExport.EmployeeExporter;
import de.norvovex.modules.aareonSapCo2.project.ProjectExporter;
import de.norvovex.modules.aareonSapCo2.timeTracking.TimeTrackingExporter;
import de.norvovex.modules.aareonSapCo2.util.ReexportTimesDialog;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityFinder;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AareonSapCo2Module extends SimpleModule {
	
	public AareonSapCo2Module( Application application, AareonSapCo2Config config, TTMessages ttMessages ) {
		
		// Field initializers such as logger and messageQueues run right after super returns, so
		// they are already set when the rest of the constructor body runs.
		super( application, config );

		// Must be assigned before setAareonSapCo2Config, which hands it to the time-tracking
		// exporter.
		this.ttMessages = ttMessages;
		
		// The factory has to exist before the config is applied, or setAareonSapCo2Config throws;
		// the cast below requires the document factory to implement EntityFinder as well.
		entityFactory = new DocumentEntityFactory( application.getDatastore( "Default" ) );
		entityFinder = (EntityFinder)entityFactory;
		
		// Errors are only logged, so any component not built before the failure stays null.
		try {
			setAareonSapCo2Config( config );
		}
		catch( DatastoreException ex ) {
			application.log( ex );
		}
		catch( MessagingException ex ) {
			application.log( ex );
		}
		
		
	}
	
	/**
	 * Each exporter and importer gets this logger when it is built; setLogger later does not reach
	 * components that already exist.
	 */
	private Logger logger = Logger.getLogger( "aareonSapCo2" );

	private TimeTrackingExporter timeTrackingExporter;
	
	private EmployeeExporter employeeExporter;
	
	private ProjectExporter projectExporter;
	
	private CostImporter costImporter;
	
	private AareonSapCo2Config aareonSapCo2Config;
	
	private EntityFactory entityFactory;
	
	private EmployeeImporter employeeImporter;
	
	public Logger getLogger() {
		
		return logger;
		
	}
	
	public void setLogger( Logger logger ) {
		
		this.logger = logger;
		
	}

	public TimeTrackingExporter getTimeTrackingExporter() {
		
		return timeTrackingExporter;
		
	}
	
	public EmployeeExporter getEmployeeExporter() {
		
		return employeeExporter;
		
	}
	
	public ProjectExporter getProjectExporter() {
		
		return projectExporter;
		
	}
	
	public void setEmployeeExporter( EmployeeExporter employeeExporter ) {
		
		this.employeeExporter = employeeExporter;
		
	}
	
	public void setProjectExporter( ProjectExporter projectExporter ) {
		
		this.projectExporter = projectExporter;
		
	}
	
	public CostImporter getCostImporter() {
		
		return costImporter;
		
	}
	
	public AareonSapCo2Config getAareonSapCo2Config() {
		
		return aareonSapCo2Config;
		
	}
	
	public void setAareonSapCo2Config(
			AareonSapCo2Config aareonSapCo2Config ) throws DatastoreException, MessagingException {
		
		this.aareonSapCo2Config = aareonSapCo2Config;
		
		// mkdirs creates missing parent directories too and leaves existing directories unchanged.
		new File( aareonSapCo2Config.getExportDir() ).mkdirs();
		new File( aareonSapCo2Config.getImportDir() ).mkdirs();
		new File( aareonSapCo2Config.getWorkDir() ).mkdirs();
		new File( aareonSapCo2Config.getArchiveDir() ).mkdirs();
		
		// Only the time-tracking exporter gets the message queue and the entity finder; the
		// employee and project exporters are built from the application.
		timeTrackingExporter = new TimeTrackingExporter( ttMessages, entityFinder, aareonSapCo2Config );
		timeTrackingExporter.setLogger( getLogger() );
		timeTrackingExporter.setWorkDir( aareonSapCo2Config.getWorkDir() );
		timeTrackingExporter.setExportDir( aareonSapCo2Config.getExportDir() );
		timeTrackingExporter.setFilePrefix( aareonSapCo2Config.getTimeTrackingFilePrefix() );
		
		employeeExporter = new EmployeeExporter( application );
		employeeExporter.setLogger( getLogger() );
		employeeExporter.setWorkDir( aareonSapCo2Config.getWorkDir() );
		employeeExporter.setExportDir( aareonSapCo2Config.getExportDir() );
		employeeExporter.setFilePrefix( aareonSapCo2Config.getEmployeeFilePrefix() );
		
		projectExporter = new ProjectExporter( application );
		projectExporter.setLogger( getLogger() );
		projectExporter.setWorkDir( aareonSapCo2Config.getWorkDir() );
		projectExporter.setExportDir( aareonSapCo2Config.getExportDir() );
		projectExporter.setFilePrefix( aareonSapCo2Config.getProjectFilePrefix() );
		
		// Importers read the import and archive directories from the config itself and get the
		// entity factory, but no entity finder is set on them here.
		costImporter = new CostImporter( aareonSapCo2Config );
		costImporter.setLogger( getLogger() );
		// By this point the exporters and the new cost importer are already in place, so this
		// exception leaves the module partly updated.
		if( entityFactory == null ) {
			throw new NullPointerException( "Entity factory not set" );
		}
		costImporter.setEntityFactory( entityFactory );
		
		employeeImporter = new EmployeeImporter( aareonSapCo2Config );
		employeeImporter.setLogger( getLogger() );
		if( entityFactory == null ) {
			throw new NullPointerException( "Entity factory not set" );
		}
		employeeImporter.setEntityFactory( entityFactory );
		
	}

	public EntityFactory getEntityFactory() {
	
		return entityFactory;
		
	}

	/**
	 * A new factory reaches the importers only on the next setAareonSapCo2Config call, and the
	 * entity finder is not changed along with it.
	 */
	public void setEntityFactory( EntityFactory entityFactory ) {
	
		this.entityFactory = entityFactory;
		
	}
	
	public EmployeeImporter getEmployeeImporter() {
		
		return employeeImporter;
		
	}
	
	private TTMessages ttMessages;

	private Map messageQueues = new HashMap();

	private EntityFinder entityFinder;
	
	/**
	 * A second call with the same reference replaces the queue registered before.
	 */
	public void addMessageQueue( String reference, MessageQueue queue ) {
		
		messageQueues.put( reference, queue );

	}

	/**
	 * Gets the entityFinder.
	 * @return Returns a EntityFinder
	 */
	public EntityFinder getEntityFinder() {
		return entityFinder;
	}
	/**
	 * Sets the entityFinder.
	 * @param entityFinder The entityFinder to set
	 */
	public void setEntityFinder( EntityFinder entityFinder ) {
		this.entityFinder = entityFinder;
	}
	
	public View createReexportTimesDialog() {
		
		// Builds a new dialog on each call and passes it this module.
		return new ReexportTimesDialog( application, this );
		
	}

}
