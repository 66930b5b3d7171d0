package de.norvovex.util;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.projectPlanning.MainView;
import de.norvovex.projectPlanning.column.PlanningColumns;

/**
 * Top-down planning of a project: the planning view of the project, its sub-projects and jobs.
 */
public class ProjectTopDownPlanning extends MainView {

	public ProjectTopDownPlanning( Document project ) {
		super( project.getApplication(), new DocumentLink( project ),
			(PlanningColumns) project.getApplication().getComponentOfType( PlanningColumns.class ) );
	}

}
