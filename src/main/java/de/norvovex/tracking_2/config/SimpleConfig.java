package de.norvovex.tracking_2.config;

import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.entity.EntityRealm;

import de.norvovex.projectile.impl.TimeTrackerImpl;
import de.norvovex.tracking_2.TTConfig;

/**
 * Time tracker configuration with every setting at its default: nothing is stored, so each getter
 * gives its default, and no confirmation group or text is set.
 */
public class SimpleConfig extends TimeTrackerImpl implements TTConfig {

    public SimpleConfig() {
        super( (EntityRealm) null );
    }

    public DocumentLink getConfirmationUserGroup() {
        return null;
    }

    public String getConfirmationText() {
        return null;
    }

}
