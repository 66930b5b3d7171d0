/*
 * Runs as a scheduled Quartz job that cleans up chart results and the chart file tree in three
 * steps. Step one collects the id and chart link of each ChartResult older than a day through
 * ChartLinkCollector, then deletes each result whose chart can no longer be loaded. Step two
 * removes empty directories directly under the charts root. Step three walks root/chart/result
 * directories and removes each result directory that no ChartResult document names in
 * FileDirectory. One transaction spans steps one and two, each step catches its own exceptions so
 * later steps still run, and interruption checks end the job early.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ComponentApplication;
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

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Cleanup job.
 * <ul>
 *  <li>Delete chart results without chart and any files.</li>
 *  <li>Delete empty directories in '@ChartResult.getChartsRoot()@'.</li>
 *  <li>Delete directories which no longer have any chart document related to them.</li>
 * </ul>
 */

public class CleanupDaemon extends AbstractCronJob {

    /**
     * Logs under the fixed category "cleanup", not the class name, so log configuration must
     * target that name.
     */
    private static Logger logger = Logger.getLogger( "cleanup" );


    @Override
    public void execute( JobExecutionContext context ) throws JobExecutionException {

        logger.info( "starting cleanup" );
        // The job must be scheduled with an AccessManager stored under the key "accessManager" in
        // its job data map.
        AccessManager accessManager =
            (AccessManager)context.getJobDetail().getJobDataMap().get( "accessManager" );
        Application application = new ComponentApplication( accessManager );
        // Ended at the end of step two on the normal path, or just before each early return in
        // steps one and two.
        application.startTransaction();
        logger.info( "application=" + application );

        try {
            logger.info( "step 1, delete chart results without files" );

            Query q = Query.create( false, "ChartResult" );
            // The collector reads the Chart link of each document, so the query names Chart in
            // this special property.
            q.setSpecialProperty( "SQL_FieldRequired", Value.create( "Chart" ) );

            // Threshold is now minus one calendar day, e.g. a run at 10:00 leaves results created
            // after 10:00 the day before.
            DateTime yesterday = new DateTime();
            // Prevent deletion of chart results which were created
            // just a few hours ago
            yesterday.add( Calendar.DATE, -1 ); 
            q.add( "Created", "<", Value.create( yesterday ) );

            // Filled by the collector: result Id string to chart DocumentLink; a repeated Id keeps
            // only the last link.
            Map links = new HashMap();
            ChartLinkCollector linkCollector = new ChartLinkCollector( this, application, links );
            // Each matching document is handed to the collector, which stops the iteration early
            // when the job is interrupted.
            application.getDatastore( "Default" ).query( q, linkCollector );

            // Checked after the query because an interrupt makes the collector stop early; the
            // transaction is closed before returning.
            if( isInterrupted() ) {
                application.endTransaction();
                application.cleanup();
                return;
            }

            Iterator i = links.entrySet().iterator();
            while( i.hasNext() ) {
                if( isInterrupted() ) {
                    application.endTransaction();
                    application.cleanup();
                    return;
                }
                Map.Entry entry = (Map.Entry)i.next();
                DocumentLink chartLink = (DocumentLink)entry.getValue();
                // With access control off, a missing chart is reported only as
                // DataNotFoundException, not hidden behind a permission error.
                chartLink.setAccessControl( false );

                try {
                    // The loaded chart is discarded; the call serves only as an existence test.
                    application.getDocument( chartLink );
                    logger.debug( "Checked, OK: " + entry.getKey() + " \t " + chartLink );
                } catch( AccessException ex ) {
                    // Ignored, access control is off for this link
                } catch( DataNotFoundException ex ) {
                    // Only a chart that is not found leads to deletion; deleteChartResult reloads
                    // the result by its Id.
                    deleteChartResult( application, (String)entry.getKey() );
                }
            }


        } catch( Exception ex ) {
            // One catch covers the whole step, so an exception skips the remaining entries but
            // step two still runs.
            logger.error( "Error in cleanup, step 1", ex );
        }

        logger.info( "done step 1, now freeing memory" );
        freemem();
        logger.info( "step 2, find and delete empty directories in '" + ChartResult.getChartsRoot() + "'" );

        try {
            File chartsRoot = new File( ChartResult.getChartsRoot() );
            if( chartsRoot.exists() ) {
                // If listFiles returns null, the resulting NullPointerException lands in the
                // step's catch and is logged.
                File[] dir = chartsRoot.listFiles();
                for( int i=0; i<dir.length; i++ ) {
                    if( isInterrupted() ) {
                        application.endTransaction();
                        application.cleanup();
                        return;
                    }
                    File subdir = dir[ i ];
                    // Only direct children of the root are checked, and only those with no entries
                    // at all are removed.
                    if( subdir.isDirectory() && subdir.list().length == 0 ) {
                        subdir.delete();
                        logger.info( "Deleted empty dir '"+subdir+"'" );
                    }
                }
            }
        } catch( Exception ex ) {
            logger.error( "Error in cleanup, step 2", ex );
        }

        // Step three runs after this, so its queries are made outside the transaction.
        application.endTransaction();

        logger.info( "done step 2, now freeing memory" );
        freemem();
        logger.info( "step 3, find and delete directories in '" + 
                ChartResult.getChartsRoot() + 
                "' which no longer have any chart document related to them" );

        try {
            // The root is listed again because step two may have removed some of its directories.
            File chartsRoot = new File( ChartResult.getChartsRoot() );
            if( chartsRoot.exists() ) {
                File[] dir = chartsRoot.listFiles();
                for( int i=0; i<dir.length; i++ ) {
                    File chartDir = dir[ i ];
                    if( chartDir.isDirectory() ) {
                        logger.debug( "Checking: " + chartDir );
                        File[] subdir = chartDir.listFiles();
                        for( int j=0; j<subdir.length; j++ ) {
                            // Only cleanup is needed here because the transaction has already
                            // ended after step two.
                            if( isInterrupted() ) {
                                application.cleanup();
                                return;
                            }
                            File resultDir = subdir[ j ];
                            if( resultDir.isDirectory() ) {
                                logger.debug( "Checking: " + resultDir );
                                checkDocumentForDir( application, resultDir );
                            }
                        }
                    }
                }
            }
        } catch( Exception ex ) {
            logger.error( "Error in cleanup, step 3", ex );
        }

        

        logger.info( "done step 3, now freeing memory" );
        freemem();
        application.cleanup();
        logger.info( "exit job" );
    }


    /**
     * Builds the path string root + "/" + chart dir name + "/" + result dir name, e.g. root
     * "/data/charts" with "c1" and "r7" gives "/data/charts/c1/r7", and queries ChartResult for an
     * exact FileDirectory match. Stored values must use the same root string and "/" separator to
     * match. With zero hits the whole result directory is removed through FileUtils.rmdir.
     */
    private void checkDocumentForDir( Application application, File resultDir ) {

        File chartDir = resultDir.getParentFile();
        String relativeFile = ChartResult.getChartsRoot() + "/" + 
            chartDir.getName() + "/" + resultDir.getName();
        Query q = Query.create( false, "ChartResult" );
        q.add( Query.exp( "FileDirectory", "=", Value.create( relativeFile ) ) );
        CollectionDocument chartResults = application.perform( q );
        if( chartResults.getDocumentCount() == 0 ) {
            logger.debug( "No chart result document found for '" + resultDir + "', will be deleted" );
            FileUtils.rmdir( resultDir );
        }
    }


    /**
     * Loads the ChartResult with this Id from the "Default" datastore with access control off and
     * deletes it. A missing document only logs a warning; access, datastore and application
     * failures are logged as errors. Nothing is rethrown, so the caller's loop carries on with the
     * next entry.
     */
    private void deleteChartResult( Application application, String id ) {

        DocumentLink link = new DocumentLink( ".", "Default", "ChartResult", Value.create( id ) );
        link.setAccessControl( false );

        try {
            Document document = application.getDocument( link );
            document.delete( true, true );
            logger.info( "Deleted chart result '" + id + "'" );
        } catch( DataNotFoundException ex ) {
            logger.warn( "Trying to delete chart result '" + id + "' but was not there" );
        } catch( AccessException ex ) {
            logger.error( "Cannot delete chart result '" + id + "'", ex );
        } catch( DatastoreException ex ) {
            logger.error( "Cannot delete chart result '" + id + "'", ex );
        } catch( ApplicationException ex ) {
            logger.error( "Cannot delete chart result '" + id + "'", ex );
        }
    }


    /**
     * Fills the map shared with execute while the query runs; returning false from iterateImpl
     * stops the iteration.
     */
    private static class ChartLinkCollector extends QueryResultIterator {

        private Map links;
        private final CleanupDaemon cleanupDaemon; 

        public ChartLinkCollector( CleanupDaemon cleanupDaemon, Application application, Map links ) {
            super( application, false );
            this.cleanupDaemon = cleanupDaemon;
            this.links = links;
        }

        public boolean iterateImpl( Document document ) {
            // Stops the query as soon as the job is interrupted; execute checks the same flag
            // afterwards.
            if( cleanupDaemon.isInterrupted() ) {
                return false;
            }
            // Key is the result's Id string and value its Chart link; a later document with the
            // same Id replaces the earlier entry.
            links.put( document.stringValue( "Id" ), document.documentLinkValue( "Chart" ) );
            return true;
        }
    }
}
