package de.norvovex.modules.aareonSapCo2;

import com.infodesire.v20.document.Collection;

import de.norvovex.pmkernel.Cost;
import de.norvovex.pmkernel.Currency;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.ValueAddedTax;

/**
 * Configuration of the SAP CO (Aareon) module: the exchange directories, the prefixes of the
 * file names, what is not exported, and the defaults for imported costs.
 */
public interface AareonSapCo2Config {

	String getExportDir();

	String getImportDir();

	String getWorkDir();

	String getArchiveDir();

	String getTimeTrackingFilePrefix();

	String getProjectFilePrefix();

	String getCostFilePrefix();

	String getEmployeeFilePrefix();

	Collection getNonExportableProjectCategories();

	Collection getNonExportableEmployeeStates();

	Cost getDefaultCost();

	Currency getDefaultCurrency();

	Employee getDefaultEmployee();

	ValueAddedTax getDefaultTax();

}
