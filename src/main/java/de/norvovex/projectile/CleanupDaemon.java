/*
 * Quartz cron job that runs four cleanup steps in order over one ComponentApplication. Step 1
 * deletes ChartResult documents older than a day whose linked chart document cannot be found. Step
 * 2 removes empty subdirectories of the charts root. Step 3 removes result directories that no
 * ChartResult refers to through FileDirectory. Step 4 deletes planned presences of active
 * employees. Steps 1 to 3 catch and log their own exceptions, so a failure there does not stop the
 * later steps. An interruption returns early from within steps 1 to 3 after releasing the
 * application.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ComponentApplication;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.cron.base.AbstractCronJob;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryResultIterator;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FileUtils;

import de.norvovex.pmkernel.util.WorkingTimeUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CleanupDaemon extends AbstractCronJob {

	private static Logger logger = Logger.getLogger( "cleanup" );

	public void execute(JobExecutionContext context)
			throws JobExecutionException {

		logger.info( "starting cleanup" );

		// Created fresh for every run and released by cleanup, either at the end of execute or on
		// an early return.
		Application application = new ComponentApplication();
		application.startTransaction();

		logger.info( "application=" + application );

		try {

			logger.info(
				"step 1, delete chart results without files" );

			Query q = Query.create( false, "ChartResult" );

			q.setSpecialProperty(
				"SQL_FieldRequired", Value.create( "Chart" ) );

			// Only results created before this moment minus one day are checked, so charts still
			// being produced are left alone.
			DateTime yesterday = new DateTime();
			yesterday.add( Calendar.DATE, -1 );

			q.add( "Created", "<", Value.create( yesterday ) );

			// Filled by ChartLinkCollector, keyed by ChartResult Id with the linked Chart document
			// as the value.
			Map links = new HashMap();

			ChartLinkCollector linkCollector = new ChartLinkCollector(
				application, links );

			application.getDatastore( "Default" ).query( q, linkCollector );

			// Returning here leaves execute entirely; the remaining steps are not run, but the
			// transaction is ended and the application cleaned up.
			if ( isInterrupted() ) {
				application.endTransaction();
				application.cleanup();
				return;
			}

			Iterator i = links.entrySet().iterator();

			while ( i.hasNext() ) {

				if ( isInterrupted() ) {
					application.endTransaction();
					application.cleanup();
					return;
				}

				Map.Entry entry = (Map.Entry) i.next();

				DocumentLink chartLink = (DocumentLink) entry.getValue();

				// The lookup runs without access control. An AccessException is swallowed below,
				// and only DataNotFoundException leads to deleting the ChartResult.
				chartLink.setAccessControl( false );

				try {

					// The document is fetched only to test whether it still exists; the result is
					// discarded.
					application.getDocument( chartLink );

					logger.debug( "Checked, OK: " + entry.getKey() + " \t " +
						chartLink );

				} catch ( AccessException ex ) {
				} catch ( DataNotFoundException ex ) {
					deleteChartResult( application, (String) entry.getKey() );
				}

			}

		} catch ( Exception ex ) {
			// Errors end step 1 but are only logged, so execution falls through to step 2.
			logger.error( "Error in cleanup, step 1", ex );
		}

		logger.info(
			"done step 1, now freeing memory" );

		freemem();

		logger.info(
			"step 2, find and delete empty directories in '" +
			ChartResult.getChartsRoot() + "'"
		);

		try {

			File chartsRoot = new File( ChartResult.getChartsRoot() );

			if ( chartsRoot.exists() ) {

				File[] dir = chartsRoot.listFiles();

				for ( int i = 0; i < dir.length; i++ ) {

					if ( isInterrupted() ) {
						application.endTransaction();
						application.cleanup();
						return;
					}

					File subdir = dir[i];

					// Only directories with no entries at all are removed; directories still
					// holding files or folders stay.
					if ( subdir.isDirectory() && subdir.list().length == 0 ) {

						subdir.delete();

						logger.info( "Deleted empty dir '" + subdir + "'" );

					}
				}

			}

		} catch ( Exception ex ) {
			logger.error( "Error in cleanup, step 2", ex );
		}

		// The transaction opened at the start ends here, so step 3 runs outside it and step 4
		// opens its own transactions.
		application.endTransaction();

		logger.info(
			"done step 2, now freeing memory" );

		freemem();

		logger.info(
			"step 3, find and delete directories in '" +
			ChartResult.getChartsRoot() +
			"' which no longer have any chart document related to them"
		);

		try {

			File chartsRoot = new File( ChartResult.getChartsRoot() );

			if ( chartsRoot.exists() ) {

				File[] dir = chartsRoot.listFiles();

				for ( int i = 0; i < dir.length; i++ ) {
					// Step 3 walks two levels below the charts root: chart directories, then the
					// result directories inside them.
					File chartDir = dir[i];

					if ( chartDir.isDirectory() ) {
						logger.debug( "Checking: " + chartDir );

						File[] subdir = chartDir.listFiles();

						for ( int j = 0; j < subdir.length; j++ ) {

							if ( isInterrupted() ) {
								// The transaction already ended after step 2, so only cleanup is
								// needed before returning.
								application.cleanup();
								return;
							}

							File resultDir = subdir[j];

							if ( resultDir.isDirectory() ) {
								logger.debug( "Checking: " + resultDir );

								checkDocumentForDir( application, resultDir );

							}

						}

					}

				}

			}

		} catch ( Exception ex ) {
			logger.error( "Error in cleanup, step 3", ex );
		}

		logger.info(
			"done step 3, now freeing memory" );

		freemem();

		logger.info(
			"exit job" );

		/*
		 * *************
		 * STEP 4
		 * Remove planned presences of all active employees
		 * *************
		 */
		logger.info( "step 4, removing planned presences" );
		Query query = new Query();
		query.setType("Employee");
		// Only employees whose Active field is true have their planned presences removed.
		query.add(Query.exp("Active", "=", new Value(true)));
		CollectionDocument employees = application.performQuery(query);
		// Each employee is handled in its own transaction; an error for one employee is logged
		// and the next one is handled.
		for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {
			application.startTransaction();
			try {
				WorkingTimeUtils.deletePlannedPresences(employees.getDocument(empIndex));
			} catch ( Exception ex ) {
				logger.error( "Error in cleanup, step 4", ex );
			} finally {
				application.endTransaction();
			}
		}
		freemem();
		logger.info( "done sep 4, removing planned presences" );

		application.cleanup();

	}
	
	

	/**
	 * Builds the FileDirectory string from the charts root, parent name and directory name, for
	 * example root R with a/b giving "R/a/b". It must match the stored value exactly. When no
	 * ChartResult carries that string, the whole directory is removed recursively.
	 */
	private void checkDocumentForDir( Application application, File resultDir ) {

		File chartDir = resultDir.getParentFile();
		String relativeFile = ChartResult.getChartsRoot() + "/" +
			chartDir.getName() + "/" + resultDir.getName();

		Query q = Query.create( false, "ChartResult" );

		q.add(
			Query.exp( "FileDirectory", "=", Value.create( relativeFile ) ) );

		CollectionDocument chartResults = application.perform( q );

		if ( chartResults.getDocumentCount() == 0 ) {

			logger.debug(
				"No chart result document found for '" + resultDir +
				"', will be deleted" );

			FileUtils.rmdir( resultDir );
		}

	}

	/**
	 * Loads the ChartResult by Id from the Default datastore without access control, then deletes
	 * it through the default archive manager. Every failure is logged and swallowed, so the step 1
	 * loop continues with the next entry.
	 */
	private void deleteChartResult( Application application, String id ) {

		DocumentLink link = new DocumentLink(
			".", "Default", "ChartResult", Value.create( id ) );

		link.setAccessControl( false );

		try {

			Document document = application.getDocument( link );

			document.delete(
				true, true, ArchiveManagerContainer.DEFAULT );

			logger.info( "Deleted chart result '" + id + "'" );

		} catch ( DataNotFoundException ex ) {

			logger.warn( "Trying to delete chart result '" + id +
				"' but was not there" );

		} catch ( AccessException ex ) {

			logger.error(
				"Cannot delete chart result '" + id + "'", ex );

		} catch ( DatastoreException ex ) {

			logger.error(
				"Cannot delete chart result '" + id + "'", ex );

		} catch ( ApplicationException ex ) {

			logger.error(
				"Cannot delete chart result '" + id + "'", ex );

		}

	}

	/**
	 * Query callback that records each ChartResult's Id and Chart link into the shared map. A
	 * repeated Id overwrites the earlier entry.
	 */
	private class ChartLinkCollector extends QueryResultIterator {

		private Map links;

		public ChartLinkCollector( Application application, Map links ) {

			super( application, false );

			this.links = links;
		}

		public boolean iterateImpl( Document document ) {

			// Returning false stops the query iteration when the job has been interrupted.
			if ( CleanupDaemon.this.isInterrupted() ) {
				return false;
			}

			links.put(
				document.stringValue( "Id" ),
				document.documentLinkValue( "Chart" ) );

			return true;
		}

	}

}
