/*
 * Shows an input dialog with two project flags, PreventProjectPlanning and FlatProjectAccess, and
 * on OK applies only the flags that changed. FlatProjectAccess is set through the Project wrapper,
 * while PreventProjectPlanning is written to the project document and saved directly. The flags
 * are edited in a separate document, so the project is untouched until OK. The caller shows the
 * view returned by getView, and this object receives its OK and Cancel actions.
 */
package de.norvovex.views.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.BaseException;

import de.norvovex.project.Project;

import java.awt.event.ActionEvent;

public class ProjectPropertiesDialog implements ExtendedActionListener {

    private Document project;

    private View dialogView;

    public ProjectPropertiesDialog( Document project ) {

        this.project = project;

        Application application = project.getApplication();

        // A detached copy of the flags: the dialog edits this document, and actionPerformed
        // compares it with the project.
        Document data = new DocumentImpl( application );
        try {
            data.addValue( "PreventProjectPlanning", new Value( project.booleanValue( "PreventProjectPlanning" ) ), false );
            data.addValue( "FlatProjectAccess", new Value( project.booleanValue( "FlatProjectAccess" ) ), false );
        } catch( DuplicateValueException ex ) {
            ;  // does not occur
        }

        String title = "<b>" + application.getCaption( "Action", "SetProjectProperties" ) + "</b><br>" + application.getCaption( "System", "Action may take some time" );

        // Passing this as listener routes the dialog's OK and Cancel commands to actionPerformed.
        dialogView = new SimpleInputDialog( title, data, this );
    }
    

    public View getView() {
        return dialogView;
    }



    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        
        if( actionEvent.getActionCommand().equals( "OK" ) ) {
            Document data = dialogView.getDocument();
            // When neither flag changed, a warning is shown and the dialog stays open.
            if( (data.booleanValue( "FlatProjectAccess" ) == project.booleanValue( "FlatProjectAccess" ))
                    && (data.booleanValue( "PreventProjectPlanning" ) == project.booleanValue( "PreventProjectPlanning" )) ) {
                dialogView.showWarning( "Warning", "No changes made" );
            } else {
                if( data.booleanValue( "FlatProjectAccess" ) != project.booleanValue( "FlatProjectAccess" ) ) {
                    // A failure here is shown to the user, but the second flag is still applied
                    // and the dialog still closes.
                    try {
                        project.getApplication();
                        new Project( project ).setFlatProjectAccess( data.booleanValue( "FlatProjectAccess" ) );
                    } catch (BaseException ex) {
                        dialogView.show(ex);
                    }

                }
                // Saved on its own, so it takes effect even if the FlatProjectAccess change
                // failed.
                if( data.booleanValue( "PreventProjectPlanning" ) != project.booleanValue( "PreventProjectPlanning" ) ) {
                    try {
                        project.setValue( "PreventProjectPlanning", data.booleanValue( "PreventProjectPlanning" ) );
                        project.save(true);
                    } catch (BaseException ex) {
                        dialogView.show(ex);
                    }                    
                }
                Application application = project.getApplication();
                // Closes after both changes were attempted, whether or not they succeeded.
                application.close( dialogView );
            }
        } else if( actionEvent.getActionCommand().equals( "Cancel" ) ) {
            // Cancel closes the dialog and discards the copied values.
            Application application = project.getApplication();
            application.close( dialogView );
        }
    }

}
