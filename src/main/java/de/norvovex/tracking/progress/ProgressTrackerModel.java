/*
 * Row-indexed data for the tracker view, with the last estimation read-only and new entries
 * editable. Call reload to rebuild the rows, confirm to derive missing values, and save to store
 * them. setUnchanged clears the change marks.
 */
package de.norvovex.tracking.progress;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;

import java.util.Date;

public interface ProgressTrackerModel {
    public int size();
    public EntityType getEntityType();
    public Entity getEntity(int rowIndex);
    public Date getLastEstimationDate(int rowIndex);
    public Double getLastState(int rowIndex);
    public Double getLastTimeToCompletion(int rowIndex);

    public boolean getRemove(int rowIndex);
    public void setRemove(int rowIndex,boolean remove);
    
    public Date getDate(int rowIndex);
    public void setDate(int rowIndex,Date receivedDate);
    public Double getState(int rowIndex);
    public void setState(int rowIndex,Double receivedState);
    public Double getTimeToCompletion(int rowIndex);
    public void setTimeToCompletion(int rowIndex,Double receivedTimeToCompletion);
    /**
     * Discards edits and rebuilds every row from the configuration's entities.
     */
    public void reload();
    /**
     * Also clears every row's change mark, whichever derivation is done.
     */
    public void confirm();
    public void save() throws DatastoreException, ApplicationException;
    public void setUnchanged();
}
