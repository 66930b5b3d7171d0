/*
 * Declares an interface with no members.
 */
package de.norvovex.tracking_2;

public interface TimeTrackerModel {

}
