package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Dialog on the configuration document of a timed action, opened by its constructor. OK saves the
 * configuration and links it in the timed action's Configuration field; Cancel leaves both as
 * they are.
 */
public class TimedActionConfigurationView implements ExtendedActionListener {

  private Document timedAction;

  private Document config;

  public TimedActionConfigurationView( Document timedAction, Document config ) {
    this.timedAction = timedAction;
    this.config = config;
    Application application = timedAction.getApplication();
    application.show( new SimpleInputDialog( config.getDisplayName(), config, this ) );
  }

  public void actionPerformed( ActionEvent e ) throws Exception {
    View view = (View) e.getSource();
    Application application = view.getApplication();
    if ( e.getActionCommand().equals( "OK" ) ) {
      config.save( true );
      timedAction.setValue( "Configuration", config.createDocumentLink() );
    }
    application.close( view );
  }

}
