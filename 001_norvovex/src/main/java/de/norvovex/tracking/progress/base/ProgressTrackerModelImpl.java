/*
 * Holds one editable row for each entity given by the configuration, together with that entity's
 * last saved estimation, and writes the user's new entries back. reload builds the rows, the view
 * reads and sets values by row index, confirm fills in the missing or stale half of each state and
 * time-to-completion pair, and save stores rows and removes flagged earlier estimations. Jobs and
 * processes are handled along separate branches, chosen each time by the entity's type. Each row
 * tracks which of its two values was changed last, and confirm and setUnchanged read and reset
 * that mark.
 */
package de.norvovex.tracking.progress.base;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.MathUtils;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Progress;
import de.norvovex.pmkernel.TimeTracking;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.info.ProgressImpl;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.tracking.progress.ProgressTrackerConfig;
import de.norvovex.tracking.progress.ProgressTrackerModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ProgressTrackerModelImpl implements ProgressTrackerModel {
    /**
     * Row order follows the order of config.getEntities(), so row indexes match positions in that
     * list.
     */
    private List rows = new ArrayList();
    private ProgressTrackerConfig config;
    
    public ProgressTrackerModelImpl( ProgressTrackerConfig config ) {
        this.config = config;
        Date now = new Date();
        // Runs in the constructor, so config.getEntities() must already be filled and non-null
        // when the model is created.
        reload();
    }
    
    public int size() {
        return rows.size();
    }
    
    public EntityType getEntityType() {
        return config.getEntityType();
    }

    public Entity getEntity(int rowIndex) {
        return get(rowIndex).getEntity();
    }

    public Date getLastEstimationDate(int rowIndex) {
        return get(rowIndex).getLastEstimationDate();
    }

    public Double getLastState(int rowIndex) {
        return get(rowIndex).getLastState();
    }

    public Double getLastTimeToCompletion(int rowIndex) {
        return get(rowIndex).getLastTimeToCompletion();
    }
    
    public boolean getRemove(int rowIndex) {
        return get(rowIndex).getRemove();
    }
    
    public void setRemove(int rowIndex,boolean remove) {
        get(rowIndex).setRemove(remove);
    }

    public Date getDate(int rowIndex) {
        return get(rowIndex).getDate();
    }

    public void setDate(int rowIndex,Date receivedDate) {
        get(rowIndex).setDate(receivedDate);
    }

    public Double getState(int rowIndex) {
        return get(rowIndex).getState();
    }

    public void setState(int rowIndex,Double receivedState) {
        get(rowIndex).setState(receivedState);
    }

    public Double getTimeToCompletion(int rowIndex) {
        return get(rowIndex).getTimeToCompletion();
    }

    public void setTimeToCompletion(int rowIndex,Double receivedTimeToCompletion) {
        get(rowIndex).setTimeToCompletion(receivedTimeToCompletion);
    }
    
    private Row get(int rowIndex) {
        // An index outside 0..size()-1 makes ArrayList.get throw IndexOutOfBoundsException.
        return (Row)rows.get(rowIndex);
    }
    
    public void reload() {
        // Clearing first drops all unsaved edits and remove flags.
        rows.clear();
        Date today = new Date();
        List entities = config.getEntities();
        Iterator entityIterator = entities.iterator();
        while( entityIterator.hasNext() ) {
            Entity entity = ( Entity )entityIterator.next();
            TimeTracking lastEstimation = null;
            // Every entity is assumed to be either a Job or a Process; the else branch casts
            // anything not of type JOB to Process.
            if( entity.getEntityType() == EntityType.JOB ) {
                lastEstimation = ( ( Job )entity ).findLastEstimation(today,TimeTrackingCache.NO_CACHE);
            } else {
                lastEstimation = ( ( de.norvovex.pmkernel.Process )entity ).findLastEstimation(today,TimeTrackingCache.NO_CACHE);
            }
            Date lastEstimationDate = null;
            Double lastState = null;
            Double lastTimeToCompletion = null;
            if( lastEstimation != null ) {
                lastEstimationDate = lastEstimation.getDate();
                if( entity.getEntityType() == EntityType.JOB ) {
                    if( lastEstimation.getHasState() ) {
                        // A job estimation's state is divided by 100, so a stored 40 becomes 0.4
                        // in the row.
                        lastState = new Double( lastEstimation.getState() / 100.0 );
                    }
                    if( lastEstimation.getHasTimeToCompletion() ) {
                        lastTimeToCompletion = new Double(lastEstimation.getTimeToCompletion());
                    }
                } else {
                    // For a process, the state and time-to-completion shown come from findProgress
                    // at the date of the last estimation, not from the estimation record itself.
                    Progress progress = ( ( de.norvovex.pmkernel.Process )entity ).findProgress(lastEstimationDate,TimeTrackingCache.NO_CACHE);
                    lastState = progress.getState();
                    lastTimeToCompletion = progress.getTimeToCompletion();
                }
            }
            // Entities without an estimation still get a row, with null last date, state and time.
            rows.add(new Row(entity, lastEstimationDate, lastState, lastTimeToCompletion));
        }
    }

    public void confirm() {
        Iterator rowIterator = rows.iterator();
        while( rowIterator.hasNext() ) {
            Row row = ( Row )rowIterator.next();
            // When state and time-to-completion are independent, neither value is derived from the
            // other; the change marks are reset either way.
            if( !config.getIndependentStateAndTimeToCompletion() ) {
                row.confirm();
            }
            row.setUnchanged();
        }
    }

    public void save() throws DatastoreException, ApplicationException {
        Iterator rowIterator = rows.iterator();
        while( rowIterator.hasNext() ) {
            Row row = ( Row )rowIterator.next();
            // A row is stored only if it has a date and at least one of state or
            // time-to-completion, so a row left with both null is skipped.
            if( row.getDate() != null
            &&  ( row.getState() != null
               || row.getTimeToCompletion() != null
                  )
            ) {
                row.save();
            }
            // The flagged removal runs after the save of the same row, and Row.remove also
            // requires a previous estimation date.
            if( row.getRemove() ) {
                row.remove();
            }
        }
    }

    public void setUnchanged() {
        Iterator rowIterator = rows.iterator();
        while( rowIterator.hasNext() ) {
            Row row = ( Row )rowIterator.next();
            row.setUnchanged();
        }
    }
    
    /**
     * Inner class, so it reads config from the enclosing model when saving processes.
     */
    private class Row {
        /**
         * mode holds a single one of these values, not a combination: a later change of the other
         * value overwrites the mark.
         */
        public static final byte UNCHANGED                   = 0x00;
        public static final byte STATE_CHANGED               = 0x01;
        public static final byte TIME_TO_COMPLETION_CHANGED  = 0x02;

        private Entity entity;
        private Date lastEstimationDate;
        private Double lastState;
        private Double lastTimeToCompletion;
        
        public Row( Entity entity, Date lastEstimationDate, Double lastState, Double lastTimeToCompletion ) {
            setEntity(entity);
            setLastEstimationDate(lastEstimationDate);
            setLastState(lastState);
            setLastTimeToCompletion(lastTimeToCompletion);
        }
        
        public Entity getEntity() {
            return entity;
        }

        public void setEntity(Entity entity) {
            this.entity = entity;
        }

        public Date getLastEstimationDate() {
            return lastEstimationDate;
        }
        
        public void setLastEstimationDate(Date lastEstimationDate) {
            this.lastEstimationDate = lastEstimationDate;
        }
        
        public Double getLastState() {
            return lastState;
        }

        public void setLastState(Double lastState) {
            this.lastState = lastState;
        }

        public Double getLastTimeToCompletion() {
            return lastTimeToCompletion;
        }

        public void setLastTimeToCompletion(Double lastTimeToCompletion) {
            this.lastTimeToCompletion = lastTimeToCompletion;
        }

        /**
         * A new row defaults to the time it was created, so save needs only a state or time to be
         * entered.
         */
        private Date date = new Date();
        
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        private Double state;
        
        public Double getState() {
            return state;
        }

        public void setState(Double state) {
            // A value that MathUtils.equal, called with false and 0.009, reports as equal to the
            // old one does not mark the row, yet it is still stored below.
            if( !MathUtils.equal(state,this.state,false,0.009) ) {
                mode = STATE_CHANGED;
            }
            this.state = state;
        }

        private Double timeToCompletion;
        
        public Double getTimeToCompletion() {
            return timeToCompletion;
        }

        public void setTimeToCompletion(Double timeToCompletion) {
            if( !MathUtils.equal(timeToCompletion,this.timeToCompletion,false,0.009) ) {
                mode = TIME_TO_COMPLETION_CHANGED;
            }
            this.timeToCompletion = timeToCompletion;
        }

        public void setUnchanged() {
            mode = UNCHANGED;
        }
        
        private byte mode = UNCHANGED;
        
        public byte getMode() {
            return mode;
        }
        
        public void setMode(byte mode) {
            this.mode = mode;
        }
        
        public void save() throws DatastoreException, ApplicationException {
            // The process save also passes the independence flag from the configuration.
            if( entity.getEntityType() == EntityType.JOB ) {
                ( ( Job )entity ).saveProgress(new ProgressImpl(state,timeToCompletion),date);
            } else {
                ( ( de.norvovex.pmkernel.Process )entity ).saveProgress(new ProgressImpl(state,timeToCompletion),date,config.getIndependentStateAndTimeToCompletion());
            }
        }
        
        public void remove() throws DatastoreException, ApplicationException {
            // Without a previous estimation date there is nothing to remove, so the flag has no
            // effect.
            if( remove && lastEstimationDate != null ) {
                if( entity.getEntityType() == EntityType.JOB ) {
                    ( ( Job )entity ).removeProgress(lastEstimationDate);
                } else {
                    ( ( de.norvovex.pmkernel.Process )entity ).removeProgress(lastEstimationDate);
                }
            }            
        }
        
        /**
         * Recomputes one value from the other, using the row's date. Example: the user changes the
         * state while mode is UNCHANGED, so mode becomes STATE_CHANGED and time-to-completion is
         * recalculated from that state. If mode is UNCHANGED, a state with no time gives a
         * calculated time. If both values are present and unchanged, nothing is recalculated. The
         * state branch is checked first, so when the state was changed last it decides the result.
         */
        public void confirm() {
            if( date != null ) {
                if( ( mode == STATE_CHANGED ) 
                    ||  ( state != null && timeToCompletion == null ) 
                    ) {
                    if( state != null ) {
                        if( entity.getEntityType() == EntityType.JOB ) {
                            timeToCompletion = new Double(JobUtils.calculateTimeToCompletionFromState(( Job )entity,date,state.doubleValue(),TimeTrackingCache.NO_CACHE));
                        } else {
                            timeToCompletion = new Double(JobUtils.calculateTimeToCompletionFromState(( de.norvovex.pmkernel.Process )entity,date,state.doubleValue(),TimeTrackingCache.NO_CACHE));
                        }
                    }
                } else if( ( mode == TIME_TO_COMPLETION_CHANGED ) 
                            ||  ( timeToCompletion != null && state == null ) 
                        ) {
                    // The inner null check covers the case where the time-to-completion was
                    // changed last but was set to null; nothing is derived then.
                    if( timeToCompletion != null ) {
                        if( entity.getEntityType() == EntityType.JOB ) {
                            state = new Double(JobUtils.calculateStateFromTimeToCompletion(( Job )entity,date,timeToCompletion.doubleValue(),TimeTrackingCache.NO_CACHE));
                        } else {
                            state = new Double(JobUtils.calculateStateFromTimeToCompletion(( de.norvovex.pmkernel.Process )entity,date,timeToCompletion.doubleValue(),TimeTrackingCache.NO_CACHE));
                        }
                    }
                }
            }            
        }

        /**
         * Read by save in the model and checked again here in remove.
         */
        private boolean remove = false; 
        
        public boolean getRemove() {
            return remove;
        }

        public void setRemove(boolean remove) {
            this.remove = remove;
        }
    }
}
