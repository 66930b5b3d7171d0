package de.norvovex.util;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;

import de.norvovex.util.aareon.AareonProjectStatus;

/**
 * The Aareon reports of a project: opens the status report dialog, prefilled for the project.
 */
public class AareonReports_View {

	public AareonReports_View( Application application, Document project ) {
		AareonProjectStatus.showDialog( project );
	}

}
