package de.norvovex.modules.ticketImport;

import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.entity.Entity;
import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.RealmWorld;
import com.infodesire.v20.entity.base.AbstractEntityRealm;

import de.norvovex.projectile.modules.ticketImport.TicketImportConfigRealmType;
import de.norvovex.projectile.modules.ticketImport.impl.ModuleSnapshot;

/**
 * Entity realm of the ticket import configuration, over the config datastore. A module without a
 * stored configuration reads as a snapshot of the defaults.
 */
public class TicketImportConfigRealm extends AbstractEntityRealm implements ServerComponent {

	public TicketImportConfigRealm( ConfigDatastore configDatastore, RealmWorld realmWorld ) {
		super( configDatastore, realmWorld, TicketImportConfigRealmType.MODULE );
	}

	@Override
	public Entity find( EntityType type, String id ) {
		Entity entity = super.find( type, id );
		if( entity == null && type == TicketImportConfigRealmType.MODULE ) {
			ModuleSnapshot snapshot = new ModuleSnapshot();
			snapshot.setName( id );
			return snapshot;
		}
		return entity;
	}

	public void reload() {
	}

}
