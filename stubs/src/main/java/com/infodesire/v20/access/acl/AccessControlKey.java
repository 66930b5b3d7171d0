// Stand-in for the host framework's AccessControlKey: a named node in the tree of access control
// keys; keys with the same path are the same key.
package com.infodesire.v20.access.acl;

import com.infodesire.v20.locale.LocalizedString;

public interface AccessControlKey {

  String getName();

  /** The parent key, null for the root. */
  AccessControlKey getParent();

  LocalizedString getCaption();

  /** The names from the root down to this key, joined by dots. */
  default String getPath() {
    AccessControlKey parent = getParent();
    return parent == null || parent.getParent() == null ? getName() : parent.getPath() + "." + getName();
  }

}
