package de.norvovex.projectCreation.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.access.PmAcl;

/**
 * Key guarding one import option of the project creation wizard ("Template", "MSProject",
 * "Manual").
 */
public class ImportOptionAccess extends SimpleKey implements PmAcl {

    /**
     * Base for the import options of the project creation wizard
     */
    public static final AccessControlKey IMPORT_OPTIONS =
            new SimpleKey( PM, "projectCreation", new LocalizedString( "ACL", "Base for project creation import options" ) );

    public ImportOptionAccess( String option ) {
        super( IMPORT_OPTIONS, option, new LocalizedString( "ProjectCreator", option ) );
    }

}
