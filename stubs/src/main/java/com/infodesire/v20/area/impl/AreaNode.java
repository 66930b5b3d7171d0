// Stand-in for the host framework's AreaNode: the build node of an area (project, CRM, employee
// ...), with icon, caption and the key that controls access to it.
package com.infodesire.v20.area.impl;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.build.impl.AbstractBuildNode;
import com.infodesire.v20.locale.LocalizedString;

public class AreaNode extends AbstractBuildNode {

  private final String icon;
  private final LocalizedString caption;
  private final AccessControlKey accessControlKey;

  public AreaNode( BuildKey key, String icon, LocalizedString caption, AccessControlKey accessControlKey ) {
    super( key );
    this.icon = icon;
    this.caption = caption;
    this.accessControlKey = accessControlKey;
  }

  public AbstractBuildNode getBuildNode() {
    return this;
  }

  public String getIcon() {
    return icon;
  }

  public LocalizedString getCaption() {
    return caption;
  }

  public AccessControlKey getAccessControlKey() {
    return accessControlKey;
  }

}
