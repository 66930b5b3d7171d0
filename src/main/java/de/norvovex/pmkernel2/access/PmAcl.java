/*
 * Defines one constant access-control key named pm, placed under the ACL root key.
 */
package de.norvovex.pmkernel2.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.RootKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Root of the project management keys.
 */
public interface PmAcl {

    /**
     * As an interface field, PM is implicitly public static final, so every user shares this one
     * key instance.
     */
    AccessControlKey PM =
            new SimpleKey( RootKey.ROOT, "pm", new LocalizedString( "ACL", "Base for project management functionality" ) );

}
