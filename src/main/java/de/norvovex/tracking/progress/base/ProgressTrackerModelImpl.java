/*
 * Holds one editable row per configured job or process and turns the user's progress entries into
 * stored estimations. reload reads each entity's latest estimation into the row's last values; the
 * setters clamp input and record which of state or time to completion changed last; confirm, in
 * dependent mode, derives the other value from the one that changed; save writes rows that have a
 * date and a value and deletes flagged previous estimations. The model keeps state as a fraction,
 * dividing stored values by 100 on load, and the lookups here pass TimeTrackingCache.NO_CACHE.
 */
package de.norvovex.tracking.progress.base;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.util.MathUtils;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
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

	public ProgressTrackerModelImpl(ProgressTrackerConfig config) {
		this.config = config;
        new Date();
		// Rows are filled at construction, so the config's entity list must already be loaded; the
		// dialog does that before calling back.
		reload();
	}

	/**
	 * Per-entity editing state: the last stored estimation (date, state, time to completion) for
	 * display, the new values being entered, a change mode and a removal flag. It is an inner
	 * class so save can read the config's independence setting.
	 */
	private class Row {

		public static final byte UNCHANGED = 0;
		public static final byte STATE_CHANGED = 1;
		public static final byte TIME_TO_COMPLETION_CHANGED = 2;

		public Row(Entity entity, Date lastEstimation, Double lastState,
				Double lastTimeToCompletion) {

			setEntity(entity);
			setLastEstimationDate(lastEstimation);
			setLastState(lastState);
			setLastTimeToCompletion(lastTimeToCompletion);
		}

		private Entity entity;

		public Entity getEntity() {
			return this.entity;
		}

		public void setEntity(Entity entity) {
			this.entity = entity;
		}

		private Date lastEstimationDate;

		public Date getLastEstimationDate() {
			return lastEstimationDate;
		}

		public void setLastEstimationDate(Date lastEstimationDate) {
			this.lastEstimationDate = lastEstimationDate;
		}

		private Double lastState;

		public Double getLastState() {
			return lastState;
		}

		public void setLastState(Double lastState) {
			this.lastState = lastState;
		}

		private Double lastTimeToCompletion;

		public Double getLastTimeToCompletion() {
			return lastTimeToCompletion;
		}

		public void setLastTimeToCompletion(Double lastTimeToCompletion) {
			this.lastTimeToCompletion = lastTimeToCompletion;
		}

		/**
		 * New entries default to the moment the row was created; a null date makes both confirm
		 * and the model's save skip writing the row.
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

			// The mode only moves to STATE_CHANGED when MathUtils.equal, given 0.009, reports the
			// new and old values as different, so re-entering the same state does not count as a
			// change.
			if (!MathUtils.equal(state, this.state, false, 0.009)) {
				mode = STATE_CHANGED;
			}
			this.state = state;
		}

		private Double timeToCompletion;

		public Double getTimeToCompletion() {
			return timeToCompletion;
		}

		public void setTimeToCompletion(Double timeToCompletion) {

			if (!MathUtils.equal(timeToCompletion, this.timeToCompletion,
					false, 0.009)) {

				// Mode holds only the latest change: if state and then time to completion both
				// change before confirm, the mode is TIME_TO_COMPLETION_CHANGED and confirm
				// recalculates state.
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

		/**
		 * Processes are saved together with the independence setting; jobs receive only the
		 * progress and date.
		 */
		public void save() throws DatastoreException, ApplicationException {

			if (entity.getEntityType() == EntityType.JOB) {
				((Job) entity).saveProgress(
						new ProgressImpl(state, timeToCompletion), date);

			} else {
				((de.norvovex.pmkernel.Process) entity).saveProgress(
						new ProgressImpl(state, timeToCompletion), date,
						config.getIndependentStateAndTimeToCompletion());
			}
		}

		/**
		 * Deletes the previously stored estimation only when the row is flagged and reload found
		 * one; otherwise it does nothing.
		 */
		public void remove() throws DatastoreException, ApplicationException {

			if (remove) {
				if (lastEstimationDate != null) {
					if (entity.getEntityType() == EntityType.JOB) {
						((Job) entity).removeProgress(lastEstimationDate);

					} else {
						((de.norvovex.pmkernel.Process) entity)
								.removeProgress(lastEstimationDate);
					}
				}
			}
		}


        /**
         * Derives the missing or stale value from the one the user edited. State takes priority:
         * it drives time to completion when the state changed last, or when only state is filled;
         * otherwise time to completion drives state when it changed last or is the only value.
         * Example: with a state of 0.5 and no time to completion, the job utilities compute the
         * remaining time for that date and store it.
         */
        public void confirm() {
            if (date != null) {
                if (mode == STATE_CHANGED || state != null && timeToCompletion == null) {

                    if (state != null) {
                        if (entity.getEntityType() == EntityType.JOB) {
                            timeToCompletion =
                                    new Double(
                                            JobUtils.calculateTimeToCompletionFromState(
                                                    (Job) entity,
                                                    date,
                                                    state.doubleValue(),
                                                    TimeTrackingCache.NO_CACHE));

                        } else {
                            timeToCompletion =
                                    new Double(
                                            JobUtils.calculateTimeToCompletionFromState(
                                                    (de.norvovex.pmkernel.Process) entity,
                                                    date,
                                                    state.doubleValue(),
                                                    TimeTrackingCache.NO_CACHE));
                        }

                    }
                } else if (mode == TIME_TO_COMPLETION_CHANGED
                        || timeToCompletion != null && state == null) {

                    // A changed value may be null after a field is cleared; then nothing is
                    // derived and the other value stays as it is.
                    if (timeToCompletion != null) {
                        if (entity.getEntityType() == EntityType.JOB) {
                            state =
                                    new Double(
                                            JobUtils.calculateStateFromTimeToCompletion(
                                                    (Job) entity,
                                                    date,
                                                    timeToCompletion.doubleValue(),
                                                    TimeTrackingCache.NO_CACHE));

                        } else {
                            state =
                                    new Double(
                                            JobUtils.calculateStateFromTimeToCompletion(
                                                    (de.norvovex.pmkernel.Process) entity,
                                                    date,
                                                    timeToCompletion.doubleValue(),
                                                    TimeTrackingCache.NO_CACHE));
                        }
                    }
                }
            }
        }

		/**
		 * Set only through the model's setRemove; read by both the model's save and this row's
		 * remove.
		 */
		private boolean remove = false;

		public boolean getRemove() {
			return this.remove;
		}

		public void setRemove(boolean remove) {
			this.remove = remove;
		}
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#size()
	 */

	public int size() {
		return rows.size();
	}

	private List rows = new ArrayList();

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getEntityType()
	 */
	public EntityType getEntityType() {
		return config.getEntityType();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getEntity(int)
	 */
	public Entity getEntity(int index) {
		return get(index).getEntity();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getLastEstimationDate(int)
	 */
	public Date getLastEstimationDate(int index) {
		return get(index).getLastEstimationDate();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getLastState(int)
	 */
	public Double getLastState(int index) {
		return get(index).getLastState();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getLastTimeToCompletion(int)
	 */
	public Double getLastTimeToCompletion(int index) {
		return get(index).getLastTimeToCompletion();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getRemove(int)
	 */
	public boolean getRemove(int index) {
		return get(index).getRemove();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#setRemove(int, boolean)
	 */
	public void setRemove(int index, boolean remove) {
		get(index).setRemove(remove);
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getDate(int)
	 */
	public Date getDate(int index) {
		return get(index).getDate();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#setDate(int, java.util.Date)
	 */
	public void setDate(int index, Date date) {
		get(index).setDate(date);
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getState(int)
	 */
	public Double getState(int index) {
		return get(index).getState();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#setState(int, java.lang.Double)
	 */
	public void setState(int index, Double state) {
		// Example: an entry of 1.2 is stored as 1.0 before change detection, so it compares as a
		// state of 1.0.
		if (state != null && state > 1.0) {
			// States above 1.0 are capped at 1.0
			state = new Double(1.0);
		}
		get(index).setState(state);
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#getTimeToCompletion(int)
	 */
	public Double getTimeToCompletion(int index) {
		return get(index).getTimeToCompletion();
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#setTimeToCompletion(int, java.lang.Double)
	 */

	public void setTimeToCompletion(int index, Double timeToCompletion) {
		// Negative remaining time is clamped to zero the same way, before the row compares it with
		// its current value.
		if (timeToCompletion != null && timeToCompletion < 0) {
			timeToCompletion = new Double(0);
		}
		get(index).setTimeToCompletion(timeToCompletion);
	}

	/**
	 * Indexes follow the entity order returned by config.getEntities() at the last reload; an
	 * out-of-range index fails in the list lookup.
	 */
	private Row get(int index) {
		return (Row) rows.get(index);
	}


    /**
     * Discards all rows, including unsaved entries and removal flags, and rebuilds them from the
     * config's entities. Each row's last values come from the entity's latest estimation looked up
     * with today's date; entities without one get null last values.
     */
    public void reload() {
        rows.clear();
        Date today = new Date();

        List entities = config.getEntities();
        Iterator entityIterator = entities.iterator();
        while (entityIterator.hasNext()) {
            Entity entity = (Entity) entityIterator.next();

            TimeTracking lastEstimation = null;
            if (entity.getEntityType() == EntityType.JOB) {
                lastEstimation =
                        ((Job) entity).findLastEstimation(today, TimeTrackingCache.NO_CACHE);
            } else {
                lastEstimation =
                        ((de.norvovex.pmkernel.Process) entity).findLastEstimation(today,
                                TimeTrackingCache.NO_CACHE);
            }

            Date lastEstimationDate = null;
            Double lastState = null;
            Double lastTimeToCompletion = null;

            if (lastEstimation != null) {
                lastEstimationDate = lastEstimation.getDate();

                if (entity.getEntityType() == EntityType.JOB) {
                    if (lastEstimation.getHasState()) {
                        // Stored state is scaled down by 100 here so it matches the fraction used
                        // by setState; time to completion is taken as is.
                        lastState = new Double(lastEstimation.getState() / 100.0);
                    }
                    if (lastEstimation.getHasTimeToCompletion()) {
                        lastTimeToCompletion = new Double(lastEstimation.getTimeToCompletion());
                    }

                } else {
                    de.norvovex.pmkernel.Process processEntity = (de.norvovex.pmkernel.Process) entity;
                    // Processes with several jobs are handled separately: the process's own latest
                    // estimation only supplies the date, and the values come either from the
                    // process progress or from its jobs.
                    if (processEntity.getJobs().size() > 1) {
                        if (!config.getIndependentStateAndTimeToCompletion()) {
                            // In dependent mode the process progress for that date is used as
                            // returned by findProgress.
                            Progress progress =
                                    processEntity.findProgress(lastEstimationDate,
                                            TimeTrackingCache.NO_CACHE);

                            lastState = progress.getState();
                            lastTimeToCompletion = progress.getTimeToCompletion();

                        } else {
                            // In independent mode the jobs' own entries for the process date are
                            // combined when they agree: every job must have an estimation dated
                            // exactly that day, and either all or none of them may carry a state,
                            // all with the same value. Time to completion is summed over the jobs
                            // that carry one. Example: two jobs with state 40 and rests 3 and 5
                            // give a state of 0.4 and a time to completion of 8.
                            EntityList jobsList = processEntity.getJobs();

                            Progress progress = null;
                            Double tempState = null;
                            Double tempRest = null;
                            boolean calculateProgress = false;
                            for (int i = 0; i < jobsList.size(); i++) {
                                Job job = (Job) jobsList.getEntity(i);

                                TimeTracking lastEstimationTT =
                                        job.findLastEstimation(lastEstimationDate,
                                                TimeTrackingCache.NO_CACHE);
                                // Any job without an estimation, or whose latest one is from
                                // another date, forces the fallback to the process progress.
                                if (lastEstimationTT == null) {

                                    calculateProgress = true;

                                } else if (lastEstimationTT.getDate().equals(lastEstimationDate)) {
                                    if (lastEstimationTT.getHasState()) {
                                        double state = lastEstimationTT.getState() / 100.0;
                                        if (tempState == null) {
                                            if (i > 0) {
                                                // An earlier job on this date had no state.
                                                calculateProgress = true;
                                                // continue skips the rest summation, which no longer
                                                // matters once the fallback is chosen.
                                                continue;
                                            }
                                            tempState = new Double(state);
                                        } else if (tempState.doubleValue() != state) {
                                            calculateProgress = true;
                                            continue;
                                        }

                                    } else if (tempState != null) {
                                        calculateProgress = true;
                                        continue;
                                    }

                                    if (lastEstimationTT.getHasTimeToCompletion()) {
                                        double rest = lastEstimationTT.getTimeToCompletion();
                                        if (tempRest == null) {
                                            tempRest = new Double(rest);

                                        } else {
                                            tempRest = new Double(tempRest.doubleValue() + rest);
                                        }
                                    }

                                } else {
                                    calculateProgress = true;
                                }
                            }
                            // Any disagreement discards the combined values and reads the process
                            // progress for the date instead.
                            if (!calculateProgress) {
                                lastState = tempState;
                                lastTimeToCompletion = tempRest;
                            } else {
                                progress =
                                        processEntity.findProgress(lastEstimationDate,
                                                TimeTrackingCache.NO_CACHE);

                                lastState = progress.getState();
                                lastTimeToCompletion = progress.getTimeToCompletion();
                            }
                        }
                    } else {
                        // A process with one job or none is read like a job, directly from its
                        // latest estimation.
                        if (lastEstimation.getHasState()) {
                            lastState = new Double(lastEstimation.getState() / 100.0);
                        }
                        if (lastEstimation.getHasTimeToCompletion()) {
                            lastTimeToCompletion = new Double(lastEstimation.getTimeToCompletion());
                        }
                    }
                }
            }

            // Every entity gets a row, even without a previous estimation, so row indexes match
            // the entity list.
            rows.add(new Row(entity, lastEstimationDate, lastState, lastTimeToCompletion));
        }
    }


	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#confirm()
	 */
	public void confirm() {
		Iterator rowIterator = rows.iterator();
		while (rowIterator.hasNext()) {
			Row row = (Row) rowIterator.next();

			// In independent mode state and time to completion are kept as entered and nothing is
			// derived; in both modes the change markers are reset afterwards so the next edit
			// starts fresh.
			if (!config.getIndependentStateAndTimeToCompletion()) {
				row.confirm();
			}
			row.setUnchanged();
		}
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#save()
	 */
	public void save() throws DatastoreException, ApplicationException {

		Iterator rowIterator = rows.iterator();
		while (rowIterator.hasNext()) {
			Row row = (Row) rowIterator.next();
			// A row is written only when it has a date and at least one value; removal of the
			// previous estimation is handled separately in the same pass, after the save of that
			// row.
			if (row.getDate() != null) {
				if (row.getState() != null || row.getTimeToCompletion() != null) {
					row.save();
				}
			}

			if (row.getRemove()) {
				row.remove();
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.norvovex.tracking.progress.ProgressTrackerModel#setUnchanged()
	 */
	public void setUnchanged() {
		Iterator rowIterator = rows.iterator();
		while (rowIterator.hasNext()) {
			Row row = (Row) rowIterator.next();
			row.setUnchanged();
		}
	}

	private ProgressTrackerConfig config;

}
