package de.norvovex.modules.billex;

import java.util.List;

/**
 * Supplies the documents the user picked for export and for storno.
 */
public interface BillexGuiSelection {

	/**
	 * @return Returns a list of documents
	 */
	List getSelectedForExport();

	/**
	 * @return Returns a list of documents
	 */
	List getSelectedForStorno();
}
