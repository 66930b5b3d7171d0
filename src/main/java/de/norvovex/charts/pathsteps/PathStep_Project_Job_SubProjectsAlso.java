/*
 * Chart path step that maps each project in the source to its jobs, calling getJobs with the flag
 * true and the caller's access-control setting, and merges every result into one new collection.
 */
package de.norvovex.charts.pathsteps;

import com.infodesire.v20.chart.SpecialPathStep;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;

import de.norvovex.project.Project;

public class PathStep_Project_Job_SubProjectsAlso implements SpecialPathStep {
	
	public CollectionDocument doStep ( CollectionDocument source,
		boolean useAccessControl )
	{
            CollectionDocument invoices = new CollectionDocumentImpl ( source.getApplication(), "" );
            // An empty source returns an empty collection; each project's jobs are appended using
            // the same add options.
            for (int i = 0; i < source.getDocumentCount(); i++) {
                Project projectUtil = new Project( source.getDocument(i));
                CollectionDocument temp = projectUtil.getJobs(true, useAccessControl);
                invoices.add(temp, false, (byte) 1);
            }
            return invoices;
	}
}
