package de.norvovex.project.printing;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.SimpleServerCollection;
import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.document.Value;

/**
 * Registers the grouping options of the print-outs in the server collection "GroupingOptions",
 * which the GroupingOption field of the grouping dialog (PrintOutUtils.showGroupingSelection)
 * offers.
 */
public class PrintingOptions implements ProgrammingConstants {

	/** Collection name */
	public final static String COLLECTION_NAME = "GroupingOptions";

	public PrintingOptions( ServerCollectionManager parent ) {
		ReloadableCollection collection = new SimpleServerCollection( parent, COLLECTION_NAME );
		collection.add( Value.create( PrintOutUtils.GROUPING_NONE ) );
		collection.add( Value.create( PrintOutUtils.GROUPING_EMPLOYEE ) );
		collection.add( Value.create( PrintOutUtils.GROUPING_OCCUPATION ) );
		collection.add( Value.create( PrintOutUtils.GROUPING_PROCESS ) );
		collection.add( Value.create( PrintOutUtils.GROUPING_SUB_PROJECT ) );
		collection.add( Value.create( PrintOutUtils.GROUPING_TOP_PROJECT ) );
	}

}
