// Stand-in for the host framework's AbstractAction: an action given by icon, caption and access
// control key.
package com.infodesire.v20.action.impl;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.action.Action;
import com.infodesire.v20.locale.LocalizedString;

public abstract class AbstractAction implements Action {

  private final String icon;
  private final LocalizedString caption;
  private final AccessControlKey accessControlKey;

  public AbstractAction( String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
    this.icon = icon;
    this.caption = caption;
    this.accessControlKey = accessControlKey;
  }

  public AccessControlKey getAccessControlKey() {
    return accessControlKey;
  }

  public LocalizedString getCaption() {
    return caption;
  }

  public String getIcon() {
    return icon;
  }

}
