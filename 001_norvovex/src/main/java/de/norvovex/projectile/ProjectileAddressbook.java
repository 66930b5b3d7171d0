/*
 * Addressbook with three fixed categories, Employee, Customer and Contact. getCategory returns the
 * documents of the named type from the default datastore as a Vector, in the order given by the
 * Sorting built from the passed application.
 */
package de.norvovex.projectile;

import com.infodesire.v20.access.Addressbook;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Sorting;

import java.util.Collection;
import java.util.Vector;

public class ProjectileAddressbook extends Addressbook
{
	private String[]	categories;
	private Application	application;

	public ProjectileAddressbook( Application application )
	{
		this.application = application;
		categories = new String[ 3 ];
		categories[ 0 ] = "Employee";
		categories[ 1 ] = "Customer";
		categories[ 2 ] = "Contact";
	}

	public String[] getCategories()
	{
		return categories;
	}

	/**
	 * Uses the application passed in, not the one held in the field. The name is used directly as
	 * the document type, so it is not limited to the three categories.
	 */
	public Collection getCategory( Application application, String name )
	{
		Query query = new Query();
		query.setType( name.toString() );
		query.setSorting( new Sorting( application, false, true ) );
		CollectionDocument documents = application.getDefaultDatastore().query( query );

		Vector result = new Vector();

		for ( int i = 0; i < documents.getDocumentCount(); ++i )
		{
			result.add( documents.getDocument( i ) );
		}

		return result;
	}

}
