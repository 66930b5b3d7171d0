package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.tracking.fixprice.DistributeFixPriceDialog;

/**
 * Distribution of a project's fixed price over its sub-projects by percentage share.
 */
public class SplitProjectFixedPriceView extends DistributeFixPriceDialog {

	public SplitProjectFixedPriceView( Application application, Document project ) {
		super( application,
			(Project) ((PMEntityRealm) application.getComponentOfType( PMEntityRealm.class )).create( project ) );
	}

}
