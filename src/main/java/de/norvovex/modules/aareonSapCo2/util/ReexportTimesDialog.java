/*
 * Lets the user pick a date interval and queue every time tracking in it for export again. The
 * constructor builds a two-field input document. Pressing OK validates the fields, queries the
 * TimeTracking documents whose Date lies in the interval, keeps the result in documents and opens
 * a yes/no confirmation. Only a yes answer then hands each found entry to the module's time
 * tracking exporter as an insert.
 */
package de.norvovex.modules.aareonSapCo2.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.modules.aareonSapCo2.AareonSapCo2Event;
import de.norvovex.modules.aareonSapCo2.AareonSapCo2Module;
import de.norvovex.modules.aareonSapCo2.timeTracking.TimeTrackingExporter;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.awt.event.ActionEvent;

public class ReexportTimesDialog extends SimpleInputDialog
        implements ExtendedActionListener {
    
    /**
     * Holds the result of the last query in confirmReexport. reexport reads it, so it must only
     * run after a confirmation that followed a successful query.
     */
    private CollectionDocument documents;
    private AareonSapCo2Module aareonSapCo2Module;
    
    public ReexportTimesDialog( Application application,
            AareonSapCo2Module aareonSapCo2Module ) {
        super( application );
        this.aareonSapCo2Module = aareonSapCo2Module;
        
        // The Start and End fields added here are the ones confirmReexport later reads back as
        // dates.
        Document data = getDocument( true );
        data.addValue( "Start", new Value( ( byte ) 4 ), false );
        data.addValue( "End", new Value( ( byte ) 4 ), false );
        
        setup( application.getCaption( "AareonSapCo2", "Please enter interval to export" ),
                data, null, this, "Reexport" );
    }
    
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        String cmd = actionEvent.getActionCommand();
        if ( cmd.equals( "OK" ) ) {
            confirmReexport();
        } else
        if ( cmd.startsWith( "ConfirmReexport" ) ) {
            if ( cmd.equals( "ConfirmReexportYes" ) ) {
                reexport();
                application.close( this );
            }
        } else {
            // Any other command closes the dialog without querying or exporting.
            application.close( this );
        }
    }

    
    /**
     * Returns false after showing an error or warning when a bound is empty, the bounds are
     * reversed, or no entries match; the input dialog stays open for correction. Equal Start and
     * End values pass the order check.
     */
    private boolean confirmReexport() {
        DateTime start = document.dateValue( "Start" );
        DateTime end = document.dateValue( "End" );
        
        if ( start == null ) {
            showError( new LocalizedString( "Error",
                    "Field '$0' may not be null",
                    application.getCaption( "Document", "Start" ) ) );
            return false;
        }
        
        if ( end == null ) {
            showError( new LocalizedString( "Error",
                    "Field '$0' may not be null",
                    application.getCaption( "Document", "End" ) ) );
            return false;
        }
        
        if ( start.compare( end ) > 0 ) {
            showError( new LocalizedString( "Validity",
                    "Begin and End in wrong order" ) );
            return false;
        }
        
        // Both bounds are inclusive, so entries dated exactly on Start or End are selected.
        Query query = Query.create( false, "TimeTracking" );
        query.add( Query.exp( "Date", ">=", new Value( start ) ) );
        query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        
        documents = application.perform( query );
        if ( documents.getDocumentCount() == 0 ) {
            showWarning( new LocalizedString( "Error", "No data" ) );
            return false;
        }
        
        showDialog( new ViewDialog( ( byte ) 4,
                new LocalizedString( "AareonSapCo2", "Export $0 time trackings",
                        documents.getDocumentCount() + "" )
                            .toString( application ),
                    "actionEvent:ConfirmReexport",
                    ViewDialog.yesNoOptions(),
                    ViewDialog.yesNoCaptions( application ) ) );
        
        return true;
    }
    
    
    private void reexport() {
        TimeTrackingExporter exporter =
                aareonSapCo2Module.getTimeTrackingExporter();
        // Each document is turned into its entity through DocumentEntityFactory and queued with
        // INSERT. The count shown in the closing message is the number of entries queued by this
        // loop.
        for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
            Document timeTrackingDocument = documents.getDocument( i );
            TimeTracking timeTracking = ( TimeTracking )
                    DocumentEntityFactory.create( timeTrackingDocument );
            exporter.queue( timeTracking, AareonSapCo2Event.INSERT );
        }
        
        application.close( this );
        application.showMessage( new LocalizedString(
                "AareonSapCo2", "Scheduled $0 time trackings for export",
                documents.getDocumentCount() + "" ) );
    }

}
