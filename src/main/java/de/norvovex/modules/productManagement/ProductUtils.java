package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * Helpers for tickets of the product management.
 */
public class ProductUtils {

	/**
	 * Fills a new ticket from its module head: Developers and Testers, if the ticket has none, from
	 * the nearest module head up the Parent chain that has some; Projects and Jobs from the module
	 * head when projects are copied to tickets (always without the module).
	 */
	public static void initializeTicket( Document ticket ) {
		Application application = ticket.getApplication();
		if( ticket.getValue( "ModuleHead" ).isNull() ) {
			return;
		}
		DocumentLink moduleHeadLink = ticket.documentLinkValue( "ModuleHead" );
		if( ticket.collectionValue( "Developers" ).size() == 0 ) {
			ticket.setValue( "Developers", getModuleEmployees( application, moduleHeadLink, "Developers" ) );
		}
		if( ticket.collectionValue( "Testers" ).size() == 0 ) {
			ticket.setValue( "Testers", getModuleEmployees( application, moduleHeadLink, "Testers" ) );
		}
		ProductManagementModule module = (ProductManagementModule) application.getModule( "ProductManagement" );
		if( module == null || module.copyProjectsToTicket() ) {
			moduleHeadLink.setAccessControl( false );
			Document moduleHead = application.getDocument( moduleHeadLink );
			ticket.setValue( "Projects", new Collection( moduleHead.collectionValue( "Projects" ) ) );
			ticket.setValue( "Jobs", new Collection( moduleHead.collectionValue( "Jobs" ) ) );
		}
	}

	private static Collection getModuleEmployees( Application application, DocumentLink moduleHeadLink, String field ) {
		while( moduleHeadLink != null ) {
			moduleHeadLink.setAccessControl( false );
			Document moduleHead = application.getDocument( moduleHeadLink );
			if( moduleHead.collectionValue( field ).size() > 0 ) {
				return new Collection( moduleHead.collectionValue( field ) );
			}
			moduleHeadLink = moduleHead.getValue( "Parent" ).isNull() ? null : moduleHead.documentLinkValue( "Parent" );
		}
		return new Collection( application );
	}

}
