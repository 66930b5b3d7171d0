package de.norvovex.projectCreation;

/**
 * Common name of the project creation classes; it declares no constants.
 */
public interface ProjectCreationConstants {
}
