// Stand-in for the host framework's Group: a rights group (or role) with its member users and
// member groups, held by the AccessManager.
package com.infodesire.v20.access;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class Group {

  /** Group id that stands for "no group" in access rights. */
  public static final Integer NO_GROUP = Integer.valueOf( 0 );

  private Integer id;
  private String clientId;
  private String name;
  private boolean isRole;
  private Set<User> users = new LinkedHashSet<User>();
  private Set<Group> groups = new LinkedHashSet<Group>();

  public Group( Integer id, String clientId, String name ) {
    this.id = id;
    this.clientId = clientId;
    this.name = name;
  }

  public Integer getId() {
    return id;
  }

  public String getClientId() {
    return clientId;
  }

  public String getName() {
    return name;
  }

  public boolean getIsRole() {
    return isRole;
  }

  public void setIsRole( boolean isRole ) {
    this.isRole = isRole;
  }

  /** Returns true if the user was not a member before. */
  public boolean addUser( User user ) {
    return users.add( user );
  }

  public boolean removeUser( User user ) {
    return users.remove( user );
  }

  /** Returns true if the group was not a member before (no group, e.g. one not found by name, is none). */
  public boolean addGroup( Group group ) {
    return group != null && groups.add( group );
  }

  public boolean removeGroup( Group group ) {
    return groups.remove( group );
  }

  /** The direct member users. */
  public Set<User> getUsers() {
    return new LinkedHashSet<User>( users );
  }

  /** The member users, with those of member groups when recursive. */
  public Vector<User> getUsers( boolean recursive ) {
    Set<User> result = new LinkedHashSet<User>();
    collectUsers( result, new LinkedHashSet<Group>(), recursive );
    return new Vector<User>( result );
  }

  /** The member groups, with their member groups when recursive. */
  public Vector<Group> getGroups( boolean recursive ) {
    Set<Group> result = new LinkedHashSet<Group>();
    collectGroups( result, recursive );
    return new Vector<Group>( result );
  }

  public boolean hasUser( User user, boolean recursive ) {
    return getUsers( recursive ).contains( user );
  }

  private void collectUsers( Set<User> result, Set<Group> seen, boolean recursive ) {
    if( !seen.add( this ) ) {
      return;
    }
    result.addAll( users );
    if( recursive ) {
      for( Iterator<Group> i = groups.iterator(); i.hasNext(); ) {
        i.next().collectUsers( result, seen, true );
      }
    }
  }

  private void collectGroups( Set<Group> result, boolean recursive ) {
    for( Iterator<Group> i = groups.iterator(); i.hasNext(); ) {
      Group group = i.next();
      if( result.add( group ) && recursive ) {
        group.collectGroups( result, true );
      }
    }
  }

  public boolean equals( Object other ) {
    return other instanceof Group && ( (Group) other ).id.equals( id );
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return name;
  }

}
