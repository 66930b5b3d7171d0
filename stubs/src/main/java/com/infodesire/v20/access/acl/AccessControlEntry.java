// Stand-in for the host framework's entry of an access control list: the access level (0..5)
// granted for one key.
package com.infodesire.v20.access.acl;

public class AccessControlEntry {

  private final AccessControlKey key;
  private byte access;

  public AccessControlEntry( AccessControlKey key, byte access ) {
    this.key = key;
    this.access = access;
  }

  public AccessControlKey getKey() {
    return key;
  }

  public byte getAccess() {
    return access;
  }

  public void setAccess( byte access ) {
    this.access = access;
  }

}
