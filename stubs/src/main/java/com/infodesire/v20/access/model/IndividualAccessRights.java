// Stand-in for the host framework's IndividualAccessRights: the access rights of one document or
// entity, as bean properties over AccessFormat.
package com.infodesire.v20.access.model;

import com.infodesire.v20.access.AccessFormat;

public class IndividualAccessRights extends AccessFormat {

  public IndividualAccessRights() {
  }

  public IndividualAccessRights( String rights ) {
    super( rights );
  }

  public IndividualAccessRights( AccessFormat other ) {
    super( other );
  }

  /** Called after every change; rights read from a document write themselves back there. */
  protected void changed() {
  }

  public int getOwner() {
    return owner;
  }

  public void setOwner( int owner ) {
    this.owner = owner;
    changed();
  }

  public int getRelatives() {
    return relatives;
  }

  public void setRelatives( int relatives ) {
    this.relatives = relatives;
    changed();
  }

  public int getFriends() {
    return friends;
  }

  public void setFriends( int friends ) {
    this.friends = friends;
    changed();
  }

  public byte getOwnerAccess() {
    return ownerAccess;
  }

  public void setOwnerAccess( byte access ) {
    ownerAccess = access;
    changed();
  }

  public byte getRelativesAccess() {
    return relativesAccess;
  }

  public void setRelativesAccess( byte access ) {
    relativesAccess = access;
    changed();
  }

  public byte getFriendsAccess() {
    return friendsAccess;
  }

  public void setFriendsAccess( byte access ) {
    friendsAccess = access;
    changed();
  }

  public byte getOthersAccess() {
    return othersAccess;
  }

  public void setOthersAccess( byte access ) {
    othersAccess = access;
    changed();
  }

}
