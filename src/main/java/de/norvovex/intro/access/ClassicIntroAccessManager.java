package de.norvovex.intro.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.AccessControlList;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.access.acl.migration.AbstractMigrationPlugin;
import com.infodesire.v20.application.ActionManager;
import com.infodesire.v20.intro.access.IntroAccessManager;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Keys of the entries of the classic intro page, below the intro key of the host.
 */
public class ClassicIntroAccessManager extends AbstractMigrationPlugin {

    public static final AccessControlKey CLASSIC_INTRO =
            new SimpleKey( IntroAccessManager.INTRO, "classic", new LocalizedString( "ACL", "Classic intro" ) );

    public static final AccessControlKey SHOW_NEW_PROJECT =
            new SimpleKey( CLASSIC_INTRO, "showNewProject", new LocalizedString( "ACL", "Show new project" ) );


    public ClassicIntroAccessManager( AccessControlList accessControlList, ActionManager actionManager ) {
        super( accessControlList, actionManager );
    }


    /**
     * The classic intro had no named actions of its own, so no old name is taken here.
     */
    public boolean migrate( String actionName ) {
        return false;
    }

}
