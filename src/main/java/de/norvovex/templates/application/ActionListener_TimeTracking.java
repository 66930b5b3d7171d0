/*
 * Reacts to the three after-write callbacks of a time-tracking document. Each handler looks up the
 * AareonSapCo2 module and, if it is present, wraps the document as a TimeTracking entity and
 * queues it with the event kind that matches the callback. Each handler then resolves the
 * referenced job and passes it to Projectile. The handlers share no state and differ only in the
 * event constant.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.modules.aareonSapCo2.timeTracking.TimeTrackingExporter;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Forwards inserts, updates and deletes of time-tracking documents to the export queue of the
 * "AareonSapCo2" module. If that module is not registered, getModule returns null and nothing is
 * queued. Each of them sets the job's actual time again (Projectile.setActualJobTime).
 */
public class ActionListener_TimeTracking extends DefaultActionListener {

    @Override
    public void afterInsert( ActionEvent e, Document document ) throws Exception {

        // The cast expects the module registered under this name to be an AareonSapCo2Module; any
        // other type throws ClassCastException here.
        AareonSapCo2Module aareonModule = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
        if( aareonModule != null ) {
            // DocumentEntityFactory.create must return a TimeTracking for this document, or the
            // cast fails before anything is queued.
            TimeTracking timeTracking = (TimeTracking) DocumentEntityFactory.create( document );
            TimeTrackingExporter exporter = aareonModule.getTimeTrackingExporter();
            exporter.queue( timeTracking, AareonSapCo2Event.INSERT );
        }
        // This call sits outside the null check, so job time is refreshed even without the export
        // module; an exception from queue skips it.
        setActualJobTime( document );

    }


    @Override
    public void afterUpdate( ActionEvent e, Document document ) throws Exception {

        AareonSapCo2Module aareonModule = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
        if( aareonModule != null ) {
            TimeTracking timeTracking = (TimeTracking) DocumentEntityFactory.create( document );
            TimeTrackingExporter exporter = aareonModule.getTimeTrackingExporter();
            // Follows the same path as afterInsert; only the event constant passed to queue
            // differs.
            exporter.queue( timeTracking, AareonSapCo2Event.CHANGE );
        }
        setActualJobTime( document );

    }


    @Override
    public void afterDelete( ActionEvent e, Document document ) throws Exception {

        AareonSapCo2Module aareonModule = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
        if( aareonModule != null ) {
            TimeTracking timeTracking = (TimeTracking) DocumentEntityFactory.create( document );
            TimeTrackingExporter exporter = aareonModule.getTimeTrackingExporter();
            exporter.queue( timeTracking, AareonSapCo2Event.DELETE );
        }
        // Reads the Job field from the document handed to the delete callback, so that field must
        // still be readable at this point.
        setActualJobTime( document );

    }


    /**
     * Shared by all three callbacks; the document passed in must carry a Job field naming the
     * job's key.
     */
    private static void setActualJobTime( Document timeTracking ) throws Exception {
        // Links to the Job document whose key is the entry's Job field, read as a string.
        DocumentLink job = new DocumentLink( ".", "Default", "Job", Value.create( timeTracking.stringValue( "Job" ) ) );
        // With access control switched off on the link, loading the job is not subject to the
        // link's rights check.
        job.setAccessControl( false );
        // Projectile is looked up by type on the application; the call below assumes such a
        // component is registered.
        Projectile projectile = (Projectile) timeTracking.getApplication().getComponentOfType( Projectile.class );
        projectile.setActualJobTime( timeTracking.getApplication().getDocument( job ) );
    }

}
