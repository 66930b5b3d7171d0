// Stand-in for the host framework's RootKey: the root of the access control key tree.
package com.infodesire.v20.access.acl;

import com.infodesire.v20.locale.LocalizedString;

public class RootKey implements AccessControlKey {

  public static final RootKey ROOT = new RootKey();

  private RootKey() {
  }

  public String getName() {
    return "";
  }

  public AccessControlKey getParent() {
    return null;
  }

  public LocalizedString getCaption() {
    return null;
  }

  public String toString() {
    return "ROOT";
  }

}
