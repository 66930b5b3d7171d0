// Stand-in for the host framework's AccessManager: the rights users and groups of every client,
// held in memory (each group also as a Group document in the Rights datastore, a user's default
// role as a User document there), and the access rights of documents. The host holds the licence:
// it grants one seat and one top-level project, and nothing raises that.
package com.infodesire.v20.access;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessManager {

  /** Client id of the single client of this host. */
  public static final String DEFAULT_CLIENT = "0";

  private final Map<String, User> users = new LinkedHashMap<String, User>();
  private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
  private final Map<String, String> defaultRoles = new LinkedHashMap<String, String>();
  private int nextId = 1;
  private Datastore rights;

  /** An access manager whose groups are also Group documents (Group = id, Name, IsRole) in the datastore. */
  public AccessManager( Datastore rights ) {
    this.rights = rights;
  }

  public AccessManager() {
  }

  /** The datastore with a Group document per group, or null. */
  public Datastore getRightsDatastore() {
    return rights;
  }

  private void writeGroup( Group group ) {
    if( rights == null ) {
      return;
    }
    String key = String.valueOf( group.getId() );
    Document document = rights.exists( "Group", key ) ? rights.load( "Group", key ) : rights.createDocument( "Group" );
    document.setValue( "Id", group.getId().intValue() );
    document.setValue( "Name", group.getName() );
    document.setValue( "IsRole", group.getIsRole() );
    boolean actions = rights.actionsActivated();
    rights.activateActions( false );
    try {
      document.save( true );
    }
    finally {
      rights.activateActions( actions );
    }
  }

  private void eraseGroup( Group group ) {
    String key = String.valueOf( group.getId() );
    if( rights != null && rights.exists( "Group", key ) ) {
      boolean actions = rights.actionsActivated();
      rights.activateActions( false );
      try {
        rights.load( "Group", key ).delete();
      }
      finally {
        rights.activateActions( actions );
      }
    }
  }

  private static String key( String clientId, String name ) {
    return ( clientId == null ? DEFAULT_CLIENT : clientId ) + "/" + name;
  }

  // ---- licence

  /** Number of licensed seats: always 1. */
  public int getAmountLicenses() {
    return 1;
  }

  /** Number of licensed items of the given kind (e.g. "TopProjects"): always 1. */
  public int getAmountLicenses( String kind ) {
    return 1;
  }

  // ---- users

  public synchronized User getUserByName( String clientId, String name ) {
    return name == null ? null : users.get( key( clientId, name ) );
  }

  public User getUserByName( String name ) {
    return getUserByName( DEFAULT_CLIENT, name );
  }

  /** The user with the given login name, or else with the given user name. */
  public synchronized User getUserByLogin( String clientId, String login ) {
    for( Iterator<User> i = users.values().iterator(); i.hasNext(); ) {
      User user = i.next();
      if( login.equals( user.getLogin() ) && user.getClientId().equals( clientId ) ) {
        return user;
      }
    }
    return getUserByName( clientId, login );
  }

  public synchronized User getUserById( Integer id ) {
    for( Iterator<User> i = users.values().iterator(); i.hasNext(); ) {
      User user = i.next();
      if( user.getId().equals( id ) ) {
        return user;
      }
    }
    return null;
  }

  /** The user of the id given as text (e.g. a link key), or null. */
  public User getUserById( String id ) {
    try {
      return getUserById( Integer.valueOf( id.trim() ) );
    }
    catch( NumberFormatException ex ) {
      return null;
    }
  }

  public synchronized User createUser( String clientId, String name ) {
    if( getUserByName( clientId, name ) != null ) {
      throw new AccessException( "User '" + name + "' exists already" );
    }
    User user = new User( Integer.valueOf( nextId++ ), clientId, name );
    users.put( key( clientId, name ), user );
    // a user kept in the Rights datastore (User: Name, DefaultRole = the role group's name) has its default role again
    Group role = rights == null || !rights.exists( "User", name ) ? null : getGroupByName( clientId, rights.load( "User", name ).stringValue( "DefaultRole" ) );
    if( role != null ) {
      role.addUser( user );
      defaultRoles.put( key( clientId, name ), role.getName() );
    }
    return user;
  }

  public synchronized void deleteUser( String clientId, String name ) {
    User user = users.remove( key( clientId, name ) );
    if( user != null ) {
      for( Iterator<Group> i = groups.values().iterator(); i.hasNext(); ) {
        i.next().removeUser( user );
      }
    }
  }

  public synchronized void setUserActive( String clientId, String name, boolean active ) {
    User user = getUserByName( clientId, name );
    if( user == null ) {
      throw new AccessException( "No user '" + name + "'" );
    }
    user.setActive( active );
  }

  public void setUserActive( String name, boolean active ) {
    setUserActive( DEFAULT_CLIENT, name, active );
  }

  /** Users are held by reference; update only checks that the user is known. */
  public synchronized void update( User user ) {
    if( getUserById( user.getId() ) == null ) {
      throw new AccessException( "Unknown user '" + user.getName() + "'" );
    }
  }

  public synchronized void update( Group group ) {
    if( groups.get( key( group.getClientId(), group.getName() ) ) != group ) {
      throw new AccessException( "Unknown group '" + group.getName() + "'" );
    }
    writeGroup( group );
  }

  /** Sets the password; digest tells that the given one is plain text and must be digested. */
  public void setPassword( User user, String password, boolean digest ) {
    user.setPassword( digest ? AccessManagerImpl.md5( password ) : password );
  }

  /** True if the password (plain text or its digest) matches the user's. */
  public boolean checkPassword( User user, String password ) {
    String stored = user.getPassword();
    if( stored == null ) {
      return password == null || password.length() == 0;
    }
    return stored.equals( password ) || stored.equals( AccessManagerImpl.md5( password ) );
  }

  /** Remembers the default role (a group) of a user; the user joins the new role's group. */
  public synchronized void updateDefaultRole( String clientId, String userName, RoleLink oldRole, RoleLink newRole ) {
    User user = getUserByName( clientId, userName );
    if( user == null ) {
      return;
    }
    Group oldGroup = oldRole == null ? null : getGroupById( oldRole.getGroupId() );
    if( oldGroup != null ) {
      oldGroup.removeUser( user );
    }
    Group newGroup = newRole == null ? null : getGroupById( newRole.getGroupId() );
    if( newGroup != null ) {
      newGroup.addUser( user );
      defaultRoles.put( key( clientId, userName ), newGroup.getName() );
    }
    else {
      defaultRoles.remove( key( clientId, userName ) );
    }
    writeUser( userName, newGroup );
  }

  /** Keeps the user's default role in the Rights datastore (a User document of the user's name). */
  private void writeUser( String userName, Group role ) {
    if( rights == null ) {
      return;
    }
    Document document = rights.exists( "User", userName ) ? rights.load( "User", userName ) : rights.createDocument( "User" );
    document.setValue( "Name", userName );
    document.setValue( "DefaultRole", role == null ? null : role.getName() );
    boolean actions = rights.actionsActivated();
    rights.activateActions( false );
    try {
      document.save( true );
    }
    finally {
      rights.activateActions( actions );
    }
  }

  // ---- groups

  public synchronized Group getGroupByName( String clientId, String name ) {
    return name == null ? null : groups.get( key( clientId, name ) );
  }

  public Group getGroupByName( String name ) {
    return getGroupByName( DEFAULT_CLIENT, name );
  }

  public synchronized Group getGroupById( Integer id ) {
    if( id == null ) {
      return null;
    }
    for( Iterator<Group> i = groups.values().iterator(); i.hasNext(); ) {
      Group group = i.next();
      if( group.getId().equals( id ) ) {
        return group;
      }
    }
    return null;
  }

  public Group getGroupById( String clientId, Integer id ) {
    Group group = getGroupById( id );
    return group != null && group.getClientId().equals( clientId ) ? group : null;
  }

  /** Name of the user's default role, or null if none was set. */
  public synchronized String getDefaultRoleName( User user ) {
    return defaultRoles.get( key( user.getClientId(), user.getName() ) );
  }

  public synchronized Group createGroup( String clientId, String name ) {
    if( getGroupByName( clientId, name ) != null ) {
      throw new AccessException( "Group '" + name + "' exists already" );
    }
    // a group made as a Group document of the Rights datastore holds its id already
    nextId = rights == null ? nextId : (int)Math.max( nextId, rights.nextNumber( "Group", "Id" ) );
    Group group = new Group( Integer.valueOf( nextId++ ), clientId, name );
    groups.put( key( clientId, name ), group );
    writeGroup( group );
    return group;
  }

  public Group createGroup( String name ) {
    return createGroup( DEFAULT_CLIENT, name );
  }

  public synchronized void deleteGroup( String clientId, String name ) {
    Group group = groups.remove( key( clientId, name ) );
    if( group != null ) {
      for( Iterator<Group> i = groups.values().iterator(); i.hasNext(); ) {
        i.next().removeGroup( group );
      }
      eraseGroup( group );
    }
  }

  /** The names of all groups (each once), as text values. */
  public synchronized com.infodesire.v20.document.Collection getAllGroupNames() {
    com.infodesire.v20.document.Collection names = new com.infodesire.v20.document.Collection();
    Set<String> seen = new LinkedHashSet<String>();
    for( Iterator<Group> i = groups.values().iterator(); i.hasNext(); ) {
      String name = i.next().getName();
      if( seen.add( name ) ) {
        names.add( new com.infodesire.v20.document.Value( name ) );
      }
    }
    return names;
  }

  /** The groups of the client that are roles. */
  public synchronized List<Group> getRoleGroups( String clientId ) {
    List<Group> result = new ArrayList<Group>();
    for( Iterator<Group> i = groups.values().iterator(); i.hasNext(); ) {
      Group group = i.next();
      if( group.getClientId().equals( clientId ) && group.getIsRole() ) {
        result.add( group );
      }
    }
    return result;
  }

  /** Users and groups are held in memory; there is nothing to read again. */
  /** Takes in the Group documents of the Rights datastore it does not hold yet (e.g. made there by an import). */
  public synchronized void reload() {
    CollectionDocument stored = rights == null ? null : rights.query( Query.create( false, "Group" ) );
    for( int i = 0; stored != null && i < stored.getDocumentCount(); i++ ) {
      Document d = stored.getDocument( i );
      if( getGroupById( Integer.valueOf( d.intValue( "Id" ) ) ) != null || getGroupByName( d.stringValue( "Name" ) ) != null ) {
        continue;
      }
      Group group = new Group( Integer.valueOf( d.intValue( "Id" ) ), DEFAULT_CLIENT, d.stringValue( "Name" ) );
      groups.put( key( DEFAULT_CLIENT, group.getName() ), group );
      for( int u = 0; d.hasValue( "Users" ) && u < d.collectionValue( "Users" ).size(); u++ ) {
        User user = getUserById( d.collectionValue( "Users" ).get( u ).documentLinkValue().getKey( 0 ) );
        if( user != null ) {
          group.addUser( user );
        }
      }
    }
  }

  public Set<User> getUsers( Group group, boolean recursive ) {
    return new LinkedHashSet<User>( group.getUsers( recursive ) );
  }

  public Set<Group> getGroups( Group group, boolean recursive ) {
    return new LinkedHashSet<Group>( group.getGroups( recursive ) );
  }

  public boolean hasUser( Group group, User user, boolean recursive ) {
    return group.hasUser( user, recursive );
  }

  /** Whether the named user belongs to the named group (directly or through member groups). */
  public boolean isUserInGroup( String clientId, String userName, String groupName ) {
    User user = getUserByName( clientId, userName );
    Group group = getGroupByName( clientId, groupName );
    return user != null && group != null && group.hasUser( user, true );
  }

  // ---- document rights

  /** The rights of the document (read from its AccessRights property), or null if it has none and create is false. */
  public static IndividualAccessRights getRights( Document document, boolean create ) {
    return DocumentRights.read( document, create );
  }

  public User getOwner( Document document ) {
    IndividualAccessRights rights = getRights( document, false );
    return rights == null ? null : getUserById( Integer.valueOf( rights.getOwner() ) );
  }

  public String getOwnerName( Document document ) {
    User owner = getOwner( document );
    return owner == null ? null : owner.getName();
  }

  public void setOwner( Document document, User owner ) {
    getRights( document, true ).setOwner( owner.getId().intValue() );
  }

  /** The access level (0..5) the given user has to a document with these rights. */
  public byte getAccess( AccessFormat rights, User user ) {
    if( rights == null ) {
      return 5;
    }
    byte access = rights.othersAccess;
    if( user == null ) {
      return access;
    }
    if( rights.owner == user.getId().intValue() ) {
      access = (byte) Math.max( access, rights.ownerAccess );
    }
    Group relatives = getGroupById( Integer.valueOf( rights.relatives ) );
    if( relatives != null && relatives.hasUser( user, true ) ) {
      access = (byte) Math.max( access, rights.relativesAccess );
    }
    Group friends = getGroupById( Integer.valueOf( rights.friends ) );
    if( friends != null && friends.hasUser( user, true ) ) {
      access = (byte) Math.max( access, rights.friendsAccess );
    }
    return access;
  }

  /** The access level (0..5) the document's session user has to it. */
  public byte getAccess( Document document ) {
    return getAccess( getRights( document, false ), DocumentRights.userOf( document ) );
  }

  public boolean hasAtLeast( Document document, byte access ) {
    return getAccess( document ) >= access;
  }

  /** Lowers the four access levels of the document's rights to at most the given ones. */
  public void restrictRights( Document document, byte owner, byte relatives, byte friends, byte others ) {
    IndividualAccessRights rights = getRights( document, true );
    rights.ownerAccess = (byte) Math.min( rights.ownerAccess, owner );
    rights.relativesAccess = (byte) Math.min( rights.relativesAccess, relatives );
    rights.friendsAccess = (byte) Math.min( rights.friendsAccess, friends );
    rights.setOthersAccess( (byte) Math.min( rights.othersAccess, others ) );
  }

  /** Lowers the relatives and friends access levels of the document's rights to at most the given ones. */
  public void restrictGeneralRights( Document document, byte relatives, byte friends ) {
    IndividualAccessRights rights = getRights( document, true );
    rights.relativesAccess = (byte) Math.min( rights.relativesAccess, relatives );
    rights.setFriendsAccess( (byte) Math.min( rights.friendsAccess, friends ) );
  }

}
