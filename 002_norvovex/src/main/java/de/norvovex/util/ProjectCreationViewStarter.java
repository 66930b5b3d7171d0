/*
 * Declares a public class with no fields, methods or behaviour.
 */
package de.norvovex.util;

public class ProjectCreationViewStarter {

	}
