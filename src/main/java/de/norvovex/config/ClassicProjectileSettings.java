/*
 * Settings filled from the Projectile document with key Default in the config datastore, loaded
 * with access control off. If loading throws, the error is logged and the document stays unset,
 * leaving the superclass's starting values.
 */
package de.norvovex.config;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

public class ClassicProjectileSettings extends DocumentBasedProjectileSettings{
	public ClassicProjectileSettings(ConfigDatastore configDatastore) {
		DocumentLink link = new DocumentLink(configDatastore.getName(), "Projectile", new Value("Default"));
		link.setAccessControl(false);
		try {
			setDocument(configDatastore.load("0", link).getDocument());
		} catch (Exception ex) {
			configDatastore.getApplication().log(ex, "Cannot load projectile settings (Projectile_Default.xml). Will start with defaults.");
		}
	}
}
