// Stand-in for the host framework's Directories: the server's directory services by name; as a
// DirectoryService it asks each of them in the order they were added.
package com.infodesire.v20.access;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.mail2.Addressbook;

import java.util.LinkedHashMap;
import java.util.Map;

public class Directories implements DirectoryService {

  private final Map<String, DirectoryService> services = new LinkedHashMap<String, DirectoryService>();

  public synchronized boolean has( String name ) {
    return services.containsKey( name );
  }

  public synchronized void add( String name, DirectoryService service ) {
    services.put( name, service );
  }

  public synchronized DirectoryService get( String name ) {
    return services.get( name );
  }

  private synchronized DirectoryService[] all() {
    return services.values().toArray( new DirectoryService[0] );
  }

  public DirectoryService isManager( String clientId, Object entity ) {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      DirectoryService manager = all[i].isManager( clientId, entity );
      if( manager != null ) {
        return manager;
      }
    }
    return null;
  }

  public User getUser( String clientId, Object entity ) {
    DirectoryService manager = isManager( clientId, entity );
    return manager == null ? null : manager.getUser( clientId, entity );
  }

  public Document remapUser( User user ) {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      Document entity = all[i].remapUser( user );
      if( entity != null ) {
        return entity;
      }
    }
    return null;
  }

  public String[] getPropertyNames( String clientId, Object entity ) {
    DirectoryService manager = isManager( clientId, entity );
    return manager == null ? new String[0] : manager.getPropertyNames( clientId, entity );
  }

  public String getProperty( String clientId, Object entity, String name ) {
    DirectoryService manager = isManager( clientId, entity );
    return manager == null ? null : manager.getProperty( clientId, entity, name );
  }

  public User[] getMembersOfGeneralGroup( String clientId, String groupName ) {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      User[] members = all[i].getMembersOfGeneralGroup( clientId, groupName );
      if( members != null && members.length > 0 ) {
        return members;
      }
    }
    return new User[0];
  }

  public void reload() {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      all[i].reload();
    }
  }

  public boolean mayReceiveInternalMail( String type ) {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      if( all[i].mayReceiveInternalMail( type ) ) {
        return true;
      }
    }
    return false;
  }

  public boolean mayReceiveExternalMail( String type ) {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      if( all[i].mayReceiveExternalMail( type ) ) {
        return true;
      }
    }
    return false;
  }

  public Map<String, Addressbook> getAddressbooks() {
    Map<String, Addressbook> result = new LinkedHashMap<String, Addressbook>();
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      Map<String, Addressbook> books = all[i].getAddressbooks();
      if( books != null ) {
        result.putAll( books );
      }
    }
    return result;
  }

  public Addressbook getPrimaryAddressbook() {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      Addressbook book = all[i].getPrimaryAddressbook();
      if( book != null ) {
        return book;
      }
    }
    return null;
  }

  public LocalizedString getWorkflowGroupName( String clientId, String workflowGroupId ) {
    DirectoryService[] all = all();
    for( int i = 0; i < all.length; i++ ) {
      LocalizedString name = all[i].getWorkflowGroupName( clientId, workflowGroupId );
      if( name != null ) {
        return name;
      }
    }
    return null;
  }

}
