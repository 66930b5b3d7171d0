package de.norvovex.pmkernel.simple;

import com.infodesire.v20.application.Application;

import de.norvovex.pmkernel.Entity;

/**
 * An entity that is not backed by a document of its own but knows the application it lives in.
 */
public interface SimpleEntity extends Entity {

	public Application getApplication();

}
