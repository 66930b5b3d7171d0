package de.norvovex.projectPlanning.config;

import de.norvovex.pmkernel.Entity;
import de.norvovex.projectPlanning.EntityTypeColumn;

/**
 * Icon column showing the type of the row's entity (project, process, job, milestone).
 */
public class EntityTypeColumnImpl extends SimpleIconColumn implements EntityTypeColumn {

    /**
     * e.g. "job_b1_lightgray_22.gif" for a job.
     */
    public String getImage( Entity entity ) {
        return entity.getEntityType().toString().toLowerCase() + "_b1_lightgray_22.gif";
    }

}
