/*
 * Handles toolbar actions on a process document. It reloads the process and its job list after
 * toolbar actions, opens the job splitting view for the first job, and creates new jobs for the
 * process. The inner Callback is handed to SplitJob so that, when the split changes data, the
 * process, its view and every job in the "Jobs" list are reloaded and redisplayed.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.editlist.EditListView;
import com.infodesire.v20.gui.view.ParentComponent;
import com.infodesire.v20.util.BaseException;

import de.norvovex.views.job.SplitJob;
import de.norvovex.views.job.SplitJobCaller;

import java.awt.event.ActionEvent;

public class ActionListener_Process extends DefaultViewActionListener {

  
  public void afterToolbarAction( ActionEvent e, View view ) {
    Document process = view.getDocument(); 
    // An unsaved process (state 0) has nothing stored to reload, so only the redisplay runs.
    if( process.getState() != 0 ) {
      new Callback( view ).dataHasChanged(); 
    }
    view.redisplay();
  }

  public void editProcess_NoCapacity( ActionEvent e, View view ) {
    Application application = view.getApplication(); 
    Document process = view.getDocument();     
    // SplitJob needs a stored process and job, so an unsaved process is refused with a dialog.
    if( process.getState() == 0 ) {
      view.showDialog( new ViewDialog( (byte) 1,
                                        application.getCaption( "System", "Please save the Document before performing Actions with it" ), 
                                        null ));
      return;
    }
    try {
      // Only the first entry of the Jobs collection is opened for splitting.
      Document job = application.getDocument( process.collectionValue( "Jobs" )
                                                     .get( 0 ).documentLinkValue() );
      application.showView( new SplitJob( application, 
                                          job, 
                                          false,
                                          new Callback( view ) ) ); 
    } catch( BaseException ex ) {
      application.show( ex );
    }
  }
  
  public void createJob( ActionEvent e, View view ) {
    Application application = view.getApplication(); 
    Document process = view.getDocument(); 
    Document job = application.create( "Job" );
    // The new job is tied to the process by copying its ProcessId, and is shown to the user
    // unsaved.
    job.setValue( "ProcessId", process.getValue( "ProcessId" ) );
    try {
      application.show( job );
    } catch( ApplicationException ex ) {
      application.show( ex );
    }
  }

  /**
   * Refreshes the calling view after SplitJob reports changed data, reloading the process first
   * and then each job shown in the Jobs sub-list.
   */
  private class Callback implements SplitJobCaller {
    private View view;
    public Callback( View view ) {
      this.view = view;
    }
    public void dataHasChanged() {
      try { 
        Application application = view.getApplication(); 
        view.getDocument().reload();
        view.redisplay();
        // reload the job documents shown in the Jobs list
        ViewComponent c = view.get( "Jobs" );
        // The Jobs component must be a ParentComponent whose sub-view is an EditListView;
        // otherwise only the process itself is reloaded.
        if( c != null && c instanceof ParentComponent ) {
          View subView = ( (ParentComponent) c).getSubView();
          if( subView instanceof EditListView ) {
            EditListView listView = (EditListView) subView;
            for( int i = 0; i < listView.size(); i++ ) {
              // Each job reload has its own try, so a job that fails to reload is logged and the
              // rest are still reloaded.
              try {  
                Document job = ( (EditListView) subView ).getDocument( i );
                job.reload(); 
              } catch( DatastoreException ex ) {
                application.log( ex );
              } catch( AccessException ex ) {
                application.log( ex );
              }
            }
          }
        }
      } catch( BaseException ex ) {
        // Errors from reloading the process or redisplaying are shown to the user.
        view.getApplication().show( ex );
      } 
    } 
  }
 
}
