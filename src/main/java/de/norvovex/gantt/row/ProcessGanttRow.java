package de.norvovex.gantt.row;

import com.infodesire.v20.application.Application;

import de.norvovex.pmkernel.Process;

/**
 * The row of a process, e.g. marked changed when one of its jobs was moved.
 */
public class ProcessGanttRow extends EntityBasedGanttRow {

	protected final Application application;

	public ProcessGanttRow( Application application, Process process ) {
		super( process );
		this.application = application;
	}

}
