// Stand-in for the host framework's AccessManager: the rights users and groups of every client,
// held in memory and kept as User and Group documents in the Rights datastore (read again at
// start), and the access rights of documents. The host holds the licence: it grants one seat and
// one top-level project, and nothing raises that.
package com.infodesire.v20.access;

import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.access.persistence.RoleLink;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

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

  /** The role whose members have full access to every document. */
  public static final String ADMIN_ROLE = "Admin";

  private final Map<String, User> users = new LinkedHashMap<String, User>();
  private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
  private final Map<String, String> defaultRoles = new LinkedHashMap<String, String>();
  private int nextId = 1;
  private Datastore rights;

  /** An access manager whose users and groups are also User and Group documents in the datastore (read now). */
  public AccessManager( Datastore rights ) {
    this.rights = rights;
    reload();
  }

  public AccessManager() {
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
    com.infodesire.v20.document.Collection users = new com.infodesire.v20.document.Collection();
    for( User user : group.getUsers() ) {
      users.add( new com.infodesire.v20.document.Value( new DocumentLink( RoleLink.DATASTORE, "User", new com.infodesire.v20.document.Value( user.getId().intValue() ) ) ) );
    }
    document.setValue( "Users", new com.infodesire.v20.document.Value( users ) );
    com.infodesire.v20.document.Collection members = new com.infodesire.v20.document.Collection();
    for( Group member : group.getGroups( false ) ) {
      members.add( new com.infodesire.v20.document.Value( new RoleLink( member ).getDocumentLink() ) );
    }
    document.setValue( "Groups", new com.infodesire.v20.document.Value( members ) );
    save( document );
  }

  private void save( Document document ) {
    boolean actions = rights.actionsActivated();
    rights.activateActions( false );
    try {
      document.save( true );
    }
    finally {
      rights.activateActions( actions );
    }
  }

  /** Keeps the user as a User document (User = id, Name, Login, Password, Active ..., DefaultRole). */
  private void writeUser( User user ) {
    if( rights == null ) {
      return;
    }
    String key = String.valueOf( user.getId() );
    Document document = rights.exists( "User", key ) ? rights.load( "User", key ) : rights.createDocument( "User" );
    document.setValue( "User", user.getId().intValue() );
    document.setValue( "Name", user.getName() );
    document.setValue( "ClientId", user.getClientId() );
    document.setValue( "Login", user.getLogin() );
    document.setValue( "Password", user.getPassword() );
    document.setValue( "SSOKey", user.getSSOKey() );
    document.setValue( "Description", user.getDescription() );
    document.setValue( "Email", user.getEmail() );
    document.setValue( "Language", user.getLanguage() );
    document.setValue( "Active", user.getActive() );
    document.setValue( "DefaultRole", defaultRoles.get( key( user.getClientId(), user.getName() ) ) );
    save( document );
  }

  private void eraseGroup( Group group ) {
    erase( "Group", group.getId() );
  }

  /** Removes the User or Group document of that id. */
  private void erase( String type, Integer id ) {
    String key = String.valueOf( id );
    if( rights != null && rights.exists( type, key ) ) {
      boolean actions = rights.actionsActivated();
      rights.activateActions( false );
      try {
        rights.load( type, key ).delete();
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
    writeUser( user );
    return user;
  }

  public synchronized void deleteUser( String clientId, String name ) {
    User user = users.remove( key( clientId, name ) );
    if( user != null ) {
      for( Iterator<Group> i = groups.values().iterator(); i.hasNext(); ) {
        Group group = i.next();
        if( group.removeUser( user ) ) {
          writeGroup( group );
        }
      }
      erase( "User", user.getId() );
    }
  }

  public synchronized void setUserActive( String clientId, String name, boolean active ) {
    User user = getUserByName( clientId, name );
    if( user == null ) {
      throw new AccessException( "No user '" + name + "'" );
    }
    user.setActive( active );
    writeUser( user );
  }

  public void setUserActive( String name, boolean active ) {
    setUserActive( DEFAULT_CLIENT, name, active );
  }

  /** Users are held by reference; update checks that the user is known and stores it. */
  public synchronized void update( User user ) {
    if( getUserById( user.getId() ) == null ) {
      throw new AccessException( "Unknown user '" + user.getName() + "'" );
    }
    writeUser( user );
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
    writeUser( user );
  }

  /** True if the digest of the password (plain text, as typed) is the user's. */
  public boolean checkPassword( User user, String password ) {
    String stored = user.getPassword();
    if( stored == null ) {
      return password == null || password.length() == 0;
    }
    return stored.equals( AccessManagerImpl.md5( password ) );
  }

  /** Remembers the default role (a group) of a user; the user joins the new role's group. */
  public synchronized void updateDefaultRole( String clientId, String userName, RoleLink oldRole, RoleLink newRole ) {
    User user = getUserByName( clientId, userName );
    if( user == null ) {
      return;
    }
    Group oldGroup = oldRole == null ? null : getGroupById( oldRole.getGroupId() );
    if( oldGroup != null && oldGroup.removeUser( user ) ) {
      writeGroup( oldGroup );
    }
    Group newGroup = newRole == null ? null : getGroupById( newRole.getGroupId() );
    if( newGroup != null ) {
      if( newGroup.addUser( user ) ) {
        writeGroup( newGroup );
      }
      defaultRoles.put( key( clientId, userName ), newGroup.getName() );
    }
    else {
      defaultRoles.remove( key( clientId, userName ) );
    }
    writeUser( user );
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
        Group other = i.next();
        if( other.removeGroup( group ) ) {
          writeGroup( other );
        }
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

  /**
   * Reads the users and groups again from the User and Group documents of the Rights datastore
   * (made by this manager, or there by an import); a user held already stays the same object.
   */
  public synchronized void reload() {
    if( rights == null ) {
      return;
    }
    Map<Integer, User> held = new LinkedHashMap<Integer, User>();
    for( User user : users.values() ) {
      held.put( user.getId(), user );
    }
    users.clear();
    groups.clear();
    defaultRoles.clear();
    nextId = 1;
    CollectionDocument stored = rights.query( Query.create( false, "User" ) );
    for( int i = 0; i < stored.getDocumentCount(); i++ ) {
      Document d = stored.getDocument( i );
      Integer id = Integer.valueOf( d.intValue( "User" ) );
      String clientId = d.hasValue( "ClientId" ) && d.stringValue( "ClientId" ) != null ? d.stringValue( "ClientId" ) : DEFAULT_CLIENT;
      User user = held.containsKey( id ) ? held.get( id ) : new User( id, clientId, d.stringValue( "Name" ) );
      user.setClientId( clientId );
      user.setLogin( d.stringValue( "Login" ) );
      user.setPassword( d.stringValue( "Password" ) );
      user.setSSOKey( d.stringValue( "SSOKey" ) );
      user.setDescription( d.stringValue( "Description" ) );
      user.setEmail( d.stringValue( "Email" ) );
      user.setLanguage( d.stringValue( "Language" ) );
      user.setActive( !d.hasValue( "Active" ) || d.getValue( "Active" ).isNull() || d.booleanValue( "Active" ) );
      users.put( key( clientId, user.getName() ), user );
      if( d.hasValue( "DefaultRole" ) && d.stringValue( "DefaultRole" ) != null ) {
        defaultRoles.put( key( clientId, user.getName() ), d.stringValue( "DefaultRole" ) );
      }
      nextId = Math.max( nextId, id.intValue() + 1 );
    }
    stored = rights.query( Query.create( false, "Group" ) );
    for( int i = 0; i < stored.getDocumentCount(); i++ ) {
      Document d = stored.getDocument( i );
      Group group = new Group( Integer.valueOf( d.intValue( "Id" ) ), DEFAULT_CLIENT, d.stringValue( "Name" ) );
      group.setIsRole( d.hasValue( "IsRole" ) && d.booleanValue( "IsRole" ) );
      groups.put( key( DEFAULT_CLIENT, group.getName() ), group );
      for( int u = 0; d.hasValue( "Users" ) && u < d.collectionValue( "Users" ).size(); u++ ) {
        User user = getUserById( d.collectionValue( "Users" ).get( u ).documentLinkValue().getKey( 0 ) );
        if( user != null ) {
          group.addUser( user );
        }
      }
      nextId = Math.max( nextId, group.getId().intValue() + 1 );
    }
    for( int i = 0; i < stored.getDocumentCount(); i++ ) {
      Document d = stored.getDocument( i );
      Group group = getGroupById( Integer.valueOf( d.intValue( "Id" ) ) );
      for( int g = 0; d.hasValue( "Groups" ) && g < d.collectionValue( "Groups" ).size(); g++ ) {
        group.addGroup( getGroupById( new RoleLink( d.collectionValue( "Groups" ).get( g ).documentLinkValue() ).getGroupId() ) );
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

  /**
   * The access level (0..5) the document's session user has to it: full for a document without
   * rights, for a session without a user and for a member of the role Admin; else the highest of
   * what its rights give (the owner's access also to the user the directory services map the
   * document to, e.g. an Employee's own) and what the session's access rules grant.
   */
  public byte getAccess( Document document ) {
    User user = DocumentRights.userOf( document );
    IndividualAccessRights rights = getRights( document, false );
    if( rights == null || user == null || isUserInGroup( user.getClientId(), user.getName(), ADMIN_ROLE ) ) {
      return 5;
    }
    byte access = getAccess( rights, user );
    Directories directories = document.getApplication().getDirectories();
    if( directories != null && user.equals( directories.getUser( user.getClientId(), document ) ) ) {
      access = (byte) Math.max( access, rights.ownerAccess );
    }
    for( Object rule : document.getApplication().getAccessRules() ) {
      if( access < 5 && rule instanceof AccessRule ) {
        access = (byte) Math.max( access, ( (AccessRule) rule ).getAccess( document, user ) );
      }
    }
    return access;
  }

  /** The access level of the document's session user (5 where no access manager runs). */
  public static byte accessOf( Document document ) {
    com.infodesire.v20.application.Application application = document.getApplication();
    AccessManager accessManager = application == null ? null : application.getAccessManager();
    return accessManager == null ? 5 : accessManager.getAccess( document );
  }

  /** AccessException unless the document's session user has at least the access level (to do what). */
  public static void check( Document document, int level, String what ) {
    if( accessOf( document ) < level ) {
      throw new AccessException( "No access to " + what + " " + document.getType() + " for user '"
        + DocumentRights.userOf( document ) + "'" );
    }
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
