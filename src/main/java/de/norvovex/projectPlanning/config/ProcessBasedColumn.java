/*
 * Field column hidden for jobs that aren't first in their group, where an edit to a job of a
 * multi-job process also writes the process.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.projectPlanning.column.PlanningColumns;

/**
 * Column applies to processes and jobs.
 */

public class ProcessBasedColumn extends SimpleFieldColumn {

    @Override
    public boolean getAbsent( Entity entity, boolean firstOfGroup ) {

        // Only a non-first job is absent; a null entity, the first job of a group and every other
        // type stay present.
        if( entity != null && entity.getEntityType() == EntityType.JOB && !firstOfGroup ) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void setValue( DocumentEntityFactory factory, Entity entity, Value value, PlanningColumns columns ) {

        // With more than one job in the process, the value goes to the process first and then to
        // the job; a single job gets only its own value.
        if( entity.getEntityType() == EntityType.JOB &&
                ((Job)entity).getProcess().getJobs().size() > 1 ) {

            EntityUtils.setValue( factory, ((Job)entity).getProcess(), getField(), value, columns );
            EntityUtils.setValue( factory, entity, getField(), value, columns );
        } else {
            EntityUtils.setValue( factory, entity, getField(), value, columns );
        }
    }



}
