package de.norvovex.templates.application;

import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Document;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.modules.aareonSapCo2.timeTracking.TimeTrackingExporter;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.awt.event.ActionEvent;

/**
 * Forwards inserts, updates and deletes of time-tracking documents to the export queue of the
 * "AareonSapCo2" module. If that module is not registered, getModule returns null and nothing is
 * queued.
 */
public class ActionListener_TimeTracking extends DefaultActionListener {

    @Override
    public void afterInsert( ActionEvent e, Document document ) throws Exception {

        AareonSapCo2Module aareonModule = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
        if( aareonModule != null ) {
            // The entity is built from the document as it stands after the operation, and the
            // event type tells the exporter what happened to it.
            TimeTracking timeTracking = (TimeTracking) DocumentEntityFactory.create( document );
            TimeTrackingExporter exporter = aareonModule.getTimeTrackingExporter();
            exporter.queue( timeTracking, AareonSapCo2Event.INSERT );
        }

    }


    @Override
    public void afterUpdate( ActionEvent e, Document document ) throws Exception {

        AareonSapCo2Module aareonModule = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
        if( aareonModule != null ) {
            TimeTracking timeTracking = (TimeTracking) DocumentEntityFactory.create( document );
            TimeTrackingExporter exporter = aareonModule.getTimeTrackingExporter();
            exporter.queue( timeTracking, AareonSapCo2Event.CHANGE );
        }

    }


    @Override
    public void afterDelete( ActionEvent e, Document document ) throws Exception {

        AareonSapCo2Module aareonModule = (AareonSapCo2Module) Server.getServer().getModule( "AareonSapCo2" );
        if( aareonModule != null ) {
            TimeTracking timeTracking = (TimeTracking) DocumentEntityFactory.create( document );
            TimeTrackingExporter exporter = aareonModule.getTimeTrackingExporter();
            exporter.queue( timeTracking, AareonSapCo2Event.DELETE );
        }

    }


}
