// Stand-in for the host framework's TimedActionPlugins: the timed action plug-ins installed on the
// server, by option; performs a planned action with the plug-in its option names.
package com.infodesire.v20.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.timedaction.CollectedMails;
import com.infodesire.v20.timedaction.PlannedAction;
import com.infodesire.v20.timedaction.TimedActionPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimedActionPlugins implements TimedActionInterface {

  protected Application application;
  private final Map<String, TimedActionPlugin> plugins = new LinkedHashMap<String, TimedActionPlugin>();

  public TimedActionPlugins() {
  }

  public TimedActionPlugins( Application application ) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

  public synchronized void addPlugin( TimedActionPlugin plugin ) {
    plugins.put( plugin.getOption(), plugin );
  }

  public synchronized TimedActionPlugin getPlugin( String option ) {
    return plugins.get( option );
  }

  public synchronized List<TimedActionPlugin> getPlugins() {
    return new ArrayList<TimedActionPlugin>( plugins.values() );
  }

  /** The options of the plug-ins that handle documents of that type (all if null). */
  public synchronized List<String> getOptions( String documentType ) {
    List<String> result = new ArrayList<String>();
    for( TimedActionPlugin plugin : plugins.values() ) {
      if( documentType == null || plugin.handles( documentType ) ) {
        result.add( plugin.getOption() );
      }
    }
    return result;
  }

  /** Performs the action with the plug-in of its option; returns the mails it collected. */
  public CollectedMails perform( Application application, PlannedAction action ) {
    TimedActionPlugin plugin = getPlugin( action.getOption() );
    if( plugin == null ) {
      throw new ApplicationException( "No timed action plug-in '" + action.getOption() + "' for '" + action.getName() + "'" );
    }
    CollectedMails mails = new CollectedMails();
    plugin.perform( application, action, mails );
    return mails;
  }

  /** Performs the plug-in of an event on the document it happened to; these plug-ins have none: no mails. */
  public CollectedMails performEvent( Application application, Document document, Object event ) {
    return new CollectedMails();
  }

  /** Fills the collections the timed action editor shows ("TimedAction": all actions). */
  public void createCollections( Application application ) {
    setAvailableActions( application, null );
  }

  /** The collection "TimedAction" gets the options of the plug-ins for the type (all if null); not in the server's session. */
  public void setAvailableActions( Application application, String documentType ) {
    if( application instanceof Server ) {
      return;
    }
    Collection actions = application.getCollectionManager().getCollection( "TimedAction" );
    actions.clear();
    for( String option : getOptions( documentType ) ) {
      actions.add( Value.create( option ) );
    }
  }

  /** A new document of the type to configure an action on it; null without a type. */
  public Document createConfigurationDocument( Application application, String documentType, String option ) {
    if( documentType == null || documentType.length() == 0 ) {
      return null;
    }
    return application.createDocument( documentType );
  }

}
