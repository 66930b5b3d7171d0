// Stand-in for the host framework's IntroAccessManager: which intro plugins a session may show (an
// access control key per plugin class, allowed unless the ACL says otherwise); as a migration
// plugin it handles no old action names of its own.
package com.infodesire.v20.intro.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.RootKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;

public class IntroAccessManager extends AbstractMigrationPlugin {

  public static final AccessControlKey INTRO = new SimpleKey( RootKey.ROOT, "intro", null );

  public IntroAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
    super( accessControlList, actionManager );
  }

  public static AccessControlKey getPluginKey( Class plugin ) {
    return new SimpleKey( INTRO, plugin.getName(), null );
  }

  public boolean getPluginAllowed( Class plugin ) {
    return accessControlList.enabledOrNull( getPluginKey( plugin ), true );
  }

  public boolean migrate( String actionName ) {
    return false;
  }

}
