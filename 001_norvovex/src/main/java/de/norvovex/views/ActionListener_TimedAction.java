/*
 * Handles the action commands a timed-action view sends, with each command string picking one
 * branch that works on the view's document through the server's timed-action utility or its time
 * server. SetConfiguration opens a configuration view on a linked or newly created configuration
 * document. The init and creation commands refill the available actions for the chosen
 * DocumentType. PerformNow runs the action at once, and ReDisplayOptions resets the option choice.
 * Every branch except PerformNow's refusal ends by redisplaying the view so it shows the changed
 * values.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimeServer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.util.TimedActionInterface;

import java.awt.event.ActionEvent;

public class ActionListener_TimedAction implements ExtendedActionListener {
  public void actionPerformed(ActionEvent e) throws Exception
  {                
    View view                               = (View) e.getSource();
    Application application                 = view.getApplication();
    TimedActionInterface timedActionUtil    = Server.getServer().getTimedActionManager().getTimedActions();
    Document timedAction                    = view.getDocument();
    
    if(e.getActionCommand().equals("SetConfiguration"))
    {
      Document configDocument = null;
            
      final Value configLinkValue = timedAction.getValue("Configuration");
      
      // With no configuration linked, a new one is created from DocumentType and Option. A link to
      // a document that no longer exists is cleared below; other load failures are passed on to
      // the caller and leave the link in place.
      if(configLinkValue == null || configLinkValue.isNull())
      {
        configDocument = timedActionUtil.createConfigurationDocument(application,
                                                                      timedAction.stringValue("DocumentType"),
                                                                      timedAction.stringValue("Option") );
      }
      else
      {
        DocumentLink configLink = configLinkValue.documentLinkValue();

        try
        {
          configDocument = application.getDocument(configLink);
        }
        catch(DataNotFoundException ex)
        { }
        catch(AccessException ex)
        { throw ex; }
        catch(DatastoreException ex)
        { throw ex; }
      }
      
      // A null result leads to the else branch and no configuration view opens; this happens both
      // for a missing linked document and for a null return from createConfigurationDocument.
      if(configDocument != null)
      {
        new TimedActionConfigurationView(timedAction, configDocument);
      }
      else
      {
        //removes the link to the undefined configuration document
        timedAction.setValue("Configuration", new Value((byte) 8));
      }
      
      // Runs on both outcomes, so the view also reflects a cleared link.
      view.redisplay();
      
    }
    else if(e.getActionCommand().equals("OnInit"))
    {
      timedActionUtil.setAvailableActions(application, timedAction.stringValue("DocumentType"));
      view.redisplay();
    }
    else if(e.getActionCommand().equals("AfterCreate"))
    {
      timedActionUtil.setAvailableActions(application, timedAction.stringValue("DocumentType"));
      view.redisplay();
    }
    else if(e.getActionCommand().equals("AfterViewCreation"))
    {
      // Collections are created before the actions are set, unlike OnInit and AfterCreate, which
      // only refill the actions.
      timedActionUtil.createCollections(application);
      timedActionUtil.setAvailableActions(application, timedAction.stringValue("DocumentType"));
      view.redisplay();
    }
    else if(e.getActionCommand().equals("PerformNow"))
    {
      // State 0 is treated as unsaved, as the dialog text shows, so running the action is refused
      // until the document has been saved.
      if(timedAction.getState() == 0)
      {
        view.showDialog( new ViewDialog(
          (byte) 1,
          application.getCaption( "System",
          "Please save the Document before performing Actions with it" ),
          null ) );
      }
      else
      {
        TimeServer ts = Server.getServer().getTimeServer();
        // The action is run immediately, then updateTime is called on the same document, so the
        // time server's timing for it is refreshed after this manual run.
        ts.performAction(timedAction, true);
        ts.updateTime(timedAction);
        view.redisplay();
      }
    }
    else if(e.getActionCommand().equals("ReDisplayOptions"))
    {
      // Option is cleared first, so once the actions are rebuilt for the current DocumentType no
      // earlier choice stays selected.
      timedAction.getValue("Option").setValue((Value) null);
      timedActionUtil.setAvailableActions(application, timedAction.stringValue("DocumentType"));
      view.redisplay();
    }
    
  }
}
