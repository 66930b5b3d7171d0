/*
 * Context that is active when the current document is a Project whose ParentProject field exists
 * and holds null; any other document, or no current document, gives false.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Context;
import com.infodesire.v20.document.Document;

/**
 * Context that applies when the current document is a project without a parent project.
 */
class TopProjektContext extends Context
{
	private final Projectile	projectile;

	public TopProjektContext( final Projectile projectile, final String name )
	{
		super( name );
		this.projectile = projectile;
	}

	public boolean evaluate( final Application application )
	{
		final Document document = application.getCurrentDocument();
		if ( document == null )
		{
			return false;
		}

		if ( !document.getType().equals( "Project" ) )
		{
			return false;
		}
		
		// A project with no ParentProject field at all is not treated as top-level, because
		// hasValue must be true before the null test is reached.
		return document.hasValue("ParentProject") && document.getValue("ParentProject").isNull();
	}
}
