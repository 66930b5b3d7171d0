package de.norvovex.timedAction.event;

/**
 * Timed action event: A project and its sub projects were closed. The document is the project. The
 * timed actions installed on the server perform the plug-in of the event on that document.
 */
public class ProjectClosedEvent {

}
