package de.norvovex.modules.easy;

import com.infodesire.v20.application.GeneralAction;

/**
 * Menu action of the Easy import: opens the import dialog of the session's Easy feature.
 */
public class EasyImportStarter extends GeneralAction {

	public void perform(Object source) {
		((Easy) application.getData("Easy")).importEasy();
	}

}
