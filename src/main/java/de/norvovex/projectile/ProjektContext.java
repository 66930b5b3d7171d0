/*
 * Context that is active exactly when the application has a current document and that document's
 * type is Project.
 */
package de.norvovex.projectile;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Context;

/**
 * Context that applies when the current document is a project.
 */
class ProjektContext extends Context
{
	private final Projectile	projectile;

	public ProjektContext( final Projectile projectile, final String name )
	{
		super( name );
		this.projectile = projectile;
	}

	public boolean evaluate( final Application application )
	{
		// The null check comes first, so a missing current document yields false instead of
		// failing on getType.
		return application.getCurrentDocument() != null && application.getCurrentDocument().getType().equals( "Project" );
	}
}
