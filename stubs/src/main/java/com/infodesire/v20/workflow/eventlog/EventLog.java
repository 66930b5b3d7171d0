// Stand-in for the host framework's EventLog: keeps the events logged by the program (who, type, name,
// descriptions, the document and its access rights) and writes them to the log.
package com.infodesire.v20.workflow.eventlog;

import com.infodesire.v20.access.User;
import com.infodesire.v20.document.DocumentLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class EventLog {

  private static final Logger logger = Logger.getLogger( "bsm.eventlog" );

  /** One logged event. */
  public static class Entry {

    public final User user;
    public final String userDescription;
    public final String type;
    public final String name;
    public final String description;
    public final String description2;
    public final String description3;
    public final DocumentLink link;
    public final Object accessRights;

    Entry( User user, String userDescription, String type, String name, String description, String description2,
        String description3, DocumentLink link, Object accessRights ) {
      this.user = user;
      this.userDescription = userDescription;
      this.type = type;
      this.name = name;
      this.description = description;
      this.description2 = description2;
      this.description3 = description3;
      this.link = link;
      this.accessRights = accessRights;
    }

    public String toString() {
      return type + " " + name + ": " + description + ( description2 == null ? "" : " / " + description2 )
          + ( description3 == null ? "" : " / " + description3 ) + " (" + userDescription + ( link == null ? "" : ", " + link ) + ")";
    }

  }

  private final List<Entry> entries = Collections.synchronizedList( new ArrayList<Entry>() );

  public void log( User user, String userDescription, String type, String name, String description,
      String description2, String description3, DocumentLink link, Object accessRights ) {
    Entry entry = new Entry( user, userDescription, type, name, description, description2, description3, link,
        accessRights );
    entries.add( entry );
    logger.info( entry );
  }

  public List<Entry> getEntries() {
    return new ArrayList<Entry>( entries );
  }

}
