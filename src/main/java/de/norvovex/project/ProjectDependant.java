/*
 * Business object that can return the project it belongs to.
 */
package de.norvovex.project;

public interface ProjectDependant extends BusinessObject {

	public Project getProject();
	
}
