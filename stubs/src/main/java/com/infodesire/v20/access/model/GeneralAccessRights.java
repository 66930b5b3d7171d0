// Stand-in for the host framework's GeneralAccessRights: the access a template grants to the
// relatives and friends of a document by default.
package com.infodesire.v20.access.model;

public class GeneralAccessRights {

  private byte relativeAccess;
  private byte friendAccess;

  public GeneralAccessRights() {
  }

  public GeneralAccessRights( byte relativeAccess, byte friendAccess ) {
    this.relativeAccess = relativeAccess;
    this.friendAccess = friendAccess;
  }

  public byte getRelativeAccess() {
    return relativeAccess;
  }

  public void setRelativeAccess( byte relativeAccess ) {
    this.relativeAccess = relativeAccess;
  }

  public byte getFriendAccess() {
    return friendAccess;
  }

  public void setFriendAccess( byte friendAccess ) {
    this.friendAccess = friendAccess;
  }

}
