/*
 * Asks the user to pick a project from the TopProjects query and opens that project's status
 * dialog. perform builds a one-field document and shows it in a SimpleInputDialog. The listener
 * either warns when no project is chosen or follows the link, shows AareonProjectStatus for the
 * target and closes the input view.
 */
package de.norvovex.util.aareon;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;

  public class StatusReportViewStarter extends GeneralAction {
    
    @Override
    public void perform( Object source ){
      Document data = new DocumentImpl( application );
      try{
        // An empty catch drops a DuplicateValueException; the dialog then opens without the query
        // property.
        data.addValue( "Project", Value.create( ( byte ) 8 ), false );
        data.setProperty( "Project", "Query", new Value( "TopProjects" ) );
      }
      catch( DuplicateValueException ex ){
      }
      

      SimpleInputDialog dialog = new SimpleInputDialog(
        "<STRONG>" + application.getCaption( "AareonStatusReport", "Statusreport" ) + "</STRONG>",
        data, 
        new ExtendedActionListener() {
          @Override
          public void actionPerformed( ActionEvent e ) throws Exception {
            View view = (View) e.getSource();
            Document data = view.getDocument();
            DocumentLink projectLink = null;
            // With no project chosen, the view stays open and shows a warning. Otherwise it closes
            // even when followLink returns no document, in which case no status dialog appears.
            if( !data.getValue( "Project" ).isNull() ){
              projectLink = data.documentLinkValue( "Project" );
              Document projectDoc = null;
              projectDoc = data.followLink( "Project" );
              if( projectDoc != null ) AareonProjectStatus.showDialog( projectDoc );
              application.close( view );
            } else {
              view.showDialog( new ViewDialog(
                ( byte ) 1, 
                application.getCaption( "Warning", "Please select a project" ), 
                null
              ) );
            }
          }
        }
      );
      try {
        // A failure to show the dialog is passed to the application's handler.
        application.show( dialog );
      } catch( ApplicationException ex ){
        application.handleException( ex );
      }
    }
  }
