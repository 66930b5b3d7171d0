// Stand-in for the host framework's AccessFormat: the rights of one document (owner, relatives and
// friends group ids and the access level of owner, relatives, friends and others), kept as a string
// in the document's AccessRights property.
package com.infodesire.v20.access;

import java.util.StringTokenizer;

public class AccessFormat {

  public int owner;
  public int relatives;
  public int friends;
  public byte ownerAccess = 5;
  public byte relativesAccess;
  public byte friendsAccess;
  public byte othersAccess;

  public AccessFormat() {
  }

  public AccessFormat( String rights ) {
    parse( rights );
  }

  public AccessFormat( AccessFormat other ) {
    owner = other.owner;
    relatives = other.relatives;
    friends = other.friends;
    ownerAccess = other.ownerAccess;
    relativesAccess = other.relativesAccess;
    friendsAccess = other.friendsAccess;
    othersAccess = other.othersAccess;
  }

  /** Reads the form written by toString: owner:relatives:friends:ownerAccess relativesAccess friendsAccess othersAccess. */
  public void parse( String rights ) {
    if( rights == null || rights.trim().length() == 0 ) {
      return;
    }
    StringTokenizer tokens = new StringTokenizer( rights.trim(), ": " );
    if( tokens.countTokens() != 7 ) {
      throw new IllegalArgumentException( "Invalid access rights: '" + rights + "'" );
    }
    int o = Integer.parseInt( tokens.nextToken() );
    int r = Integer.parseInt( tokens.nextToken() );
    int f = Integer.parseInt( tokens.nextToken() );
    byte oa = Byte.parseByte( tokens.nextToken() );
    byte ra = Byte.parseByte( tokens.nextToken() );
    byte fa = Byte.parseByte( tokens.nextToken() );
    byte xa = Byte.parseByte( tokens.nextToken() );
    owner = o;
    relatives = r;
    friends = f;
    ownerAccess = oa;
    relativesAccess = ra;
    friendsAccess = fa;
    othersAccess = xa;
  }

  public String toString() {
    return owner + ":" + relatives + ":" + friends + ":" + ownerAccess + " " + relativesAccess + " " + friendsAccess + " "
      + othersAccess;
  }

  public boolean equals( Object other ) {
    return other instanceof AccessFormat && toString().equals( other.toString() );
  }

  public int hashCode() {
    return toString().hashCode();
  }

}
