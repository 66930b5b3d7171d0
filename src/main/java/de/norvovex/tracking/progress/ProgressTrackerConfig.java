/*
 * Settings the progress tracker reads: entity level, entities to list, value independence and
 * duration format.
 */
package de.norvovex.tracking.progress;

import de.norvovex.pmkernel.EntityType;

import java.util.List;

public interface ProgressTrackerConfig {
    public EntityType getEntityType();
    public List getEntities();
    public boolean getIndependentStateAndTimeToCompletion();
    public byte getDurationFormat();
    public void setDurationFormat(byte durationFormat);
}
