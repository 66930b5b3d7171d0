package de.norvovex.tracking_2;

import com.infodesire.v20.document.DocumentLink;

import de.norvovex.projectile.TimeTracker;

/**
 * Package-level name for the TimeTracker configuration, with the confirmation settings the
 * time tracking confirmation notice reads.
 */
public interface TTConfig extends TimeTracker {

	DocumentLink getConfirmationUserGroup();

	String getConfirmationText();

}
