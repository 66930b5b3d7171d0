// Stand-in for the host framework's MenuEntryKey: the access control key of a menu entry, by name.
package com.infodesire.v20.gui.access;

import com.infodesire.v20.access.acl.RootKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

public class MenuEntryKey extends SimpleKey {

  public MenuEntryKey( String name ) {
    super( RootKey.ROOT, name, new LocalizedString( "Menu", name ) );
  }
}
