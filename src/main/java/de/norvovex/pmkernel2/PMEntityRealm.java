package de.norvovex.pmkernel2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.entity.RealmWorld;
import com.infodesire.v20.entity.base.AbstractEntityRealm;

import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

/**
 * Entity realm of the project kernel's entities, on the application's default datastore. Its
 * types are the PMKernelEntityRealmType constants; each gives the implementation its documents
 * are wrapped in.
 */
public class PMEntityRealm extends AbstractEntityRealm implements ApplicationComponent {

	public PMEntityRealm( Application application, RealmWorld world ) {

		super( application.getDefaultDatastore(), world, PMKernelEntityRealmType.PROJECT );

	}

}
