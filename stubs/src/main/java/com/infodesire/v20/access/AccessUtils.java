// Stand-in for the host framework's AccessUtils: small helpers over the access manager and access
// rights.
package com.infodesire.v20.access;

import com.infodesire.v20.access.model.IndividualAccessRights;

public class AccessUtils {

  /** The group of that name, created if it does not exist yet. */
  public static Group assureGroup( AccessManager accessManager, String clientId, String name ) {
    Group group = accessManager.getGroupByName( clientId, name );
    if( group == null ) {
      group = accessManager.createGroup( clientId, name );
    }
    return group;
  }

  /** Name of the user's default role, or null. */
  public static String getRoleName( AccessManager accessManager, User user ) {
    return user == null ? null : accessManager.getDefaultRoleName( user );
  }

  public static boolean equalRelativesAndFriends( IndividualAccessRights a, IndividualAccessRights b ) {
    if( a == null || b == null ) {
      return a == b;
    }
    return a.getRelatives() == b.getRelatives() && a.getFriends() == b.getFriends();
  }

}
