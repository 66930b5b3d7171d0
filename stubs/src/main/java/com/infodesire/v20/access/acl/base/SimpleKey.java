// Stand-in for the host framework's SimpleKey: an access control key given by its parent, name and
// caption.
package com.infodesire.v20.access.acl.base;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.locale.LocalizedString;

public class SimpleKey implements AccessControlKey {

  private final AccessControlKey parent;
  private final String name;
  private final LocalizedString caption;

  public SimpleKey( AccessControlKey parent, String name, LocalizedString caption ) {
    this.parent = parent;
    this.name = name;
    this.caption = caption;
  }

  public String getName() {
    return name;
  }

  public AccessControlKey getParent() {
    return parent;
  }

  public LocalizedString getCaption() {
    return caption;
  }

  public boolean equals( Object other ) {
    return other instanceof AccessControlKey && ( (AccessControlKey) other ).getPath().equals( getPath() );
  }

  public int hashCode() {
    return getPath().hashCode();
  }

  public String toString() {
    return getPath();
  }

}
