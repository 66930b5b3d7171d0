package de.norvovex.tracking_2.util;

import de.norvovex.workflow.workflows.TimetrackingConfirmation;

import java.util.Map;

/**
 * Requests the confirmation of the times of the current month; tracking is restricted up to its end.
 */
public class ActualMonth extends WorkflowStarter
{

	protected void setArgs(Map args)
	{
		args.put(TimetrackingConfirmation.RESTRICT_PERIOD, "CurrentMonth");
	}

}
