/*
 * Chart path step that turns a set of employee documents into their absence entries: the
 * WorkingTime documents of those employees whose Presence is neither present nor planned present,
 * loaded in bulk through the Projectile component.
 */
package de.norvovex.charts.pathsteps;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.SpecialPathStep;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.util.Vector;

public class PathStep_Absences implements SpecialPathStep {

	public CollectionDocument doStep ( CollectionDocument source, 
		boolean useAccessControl )
	{
            Application application = source.getApplication();
            Projectile projectile = (Projectile) application.getComponentOfType ( Projectile.class );

            Vector<DocumentLink> employees = new Vector<DocumentLink>();

            // Only the links are gathered; the employee documents themselves are never read.
            for(int i = 0; i < source.getDocumentCount(); i++)
            {
                employees.addElement(source.getDocumentLink(i));
            }

            Query query = new Query();
            query.setDocumentType ("WorkingTime");
            // Both exclusions are added to one query and must both hold, so only entries with some
            // other Presence value are returned.
            query.addQueryExpression(Query.exp("Presence", "!=", Value.create(WorkingTimeType.PRESENT.toString())));
            query.addQueryExpression(Query.exp("Presence", "!=", Value.create(WorkingTimeType.PRESENT_PLANNED.toString())));
            query.setAccessControl (useAccessControl);

            // bulkLoad pairs the presence query with Employee conditions built from the collected
            // links, so no per-employee query is run here.
            CollectionDocument result = projectile.bulkLoad(query, projectile.getQueryPackages("Employee", "=", employees));

            return result;
	}
}
