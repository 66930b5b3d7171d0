package de.norvovex.timedAction.event;

/**
 * Timed action event: A job or an active project's jobs were added to the employees' schedules.
 * The document is the job or the project. The timed actions installed on the server perform the
 * plug-in of the event on that document.
 */
public class JobActivatedEvent {

}
