// Stand-in for the host framework's (application) Action: a named action with caption, icon and
// enabled/visible flags, as menus, workflows and intro entries offer it. Performing it does
// nothing unless a subclass says otherwise.
package com.infodesire.v20.application;

import com.infodesire.v20.locale.LocalizedString;

public class Action {

  private String name;
  private LocalizedString caption;
  private String target;
  private boolean enabled;
  private boolean visible;
  private String icon;
  private byte level;

  public Action( String name, LocalizedString caption, String target, boolean enabled, boolean visible, Object p6,
    Object p7, Object p8, Object p9, String icon, Object p11 ) {
    this( name, caption, target, enabled, visible, p6, p7, p8, p9, icon, p11, (byte) 0 );
  }

  public Action( String name, LocalizedString caption, String target, boolean enabled, boolean visible, Object p6,
    Object p7, Object p8, Object p9, String icon, Object p11, byte level ) {
    this.name = name;
    this.caption = caption;
    this.target = target;
    this.enabled = enabled;
    this.visible = visible;
    this.icon = icon;
    this.level = level;
  }

  public String getName() {
    return name;
  }

  public LocalizedString getCaption() {
    return caption;
  }

  public String getTarget() {
    return target;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled( boolean enabled ) {
    this.enabled = enabled;
  }

  public boolean getVisible() {
    return visible;
  }

  public String getIcon() {
    return icon;
  }

  public byte getLevel() {
    return level;
  }

  public void perform( Application application ) throws Exception {
  }

  public String toString() {
    return name;
  }

}
