/*
 * Defines the entity realm for configuration data. Its constructor passes the given
 * ConfigDatastore and RealmWorld to AbstractEntityRealm together with
 * ProjectileConfigRealmType.TIME_TRACKER, and ProjectileApplicationComponents lists this class as
 * a component.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.entity.RealmWorld;
import com.infodesire.v20.entity.base.AbstractEntityRealm;

public class ProjectileConfigRealm extends AbstractEntityRealm implements ApplicationComponent {

	public ProjectileConfigRealm (ConfigDatastore datastore, RealmWorld world) {

		super (datastore, world, ProjectileConfigRealmType.TIME_TRACKER);

	}

}
