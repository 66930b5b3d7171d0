package de.norvovex.timedAction.event;

/**
 * Timed action event: Employees entered a project team. The document holds the link to the project
 * ("Project") and the new members ("Employees"). The timed actions installed on the server perform
 * the plug-in of the event on that document.
 */
public class NewProjectTeamMemberEvent {

}
