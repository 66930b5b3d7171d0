/*
 * Handles the Gantt dialog's button actions: resizing the chart, moving its visible date range,
 * opening the entity under a click, moving planning dates through interactive handles, and saving
 * or closing. Every action first passes through actionPerformed, which commits and redraws before
 * passing the event to the inherited handle. Each handler commits again after changing the model
 * so the image reflects the change. The model holds all view state, and the dialog supplies the
 * image, whose ImageMap and GanttChart must come from the most recent draw because clicks are
 * resolved against them.
 */
package de.norvovex.gantt.dialog.impl;

import com.infodesire.v20.chart.ChartInteraction;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;
import com.infodesire.v20.util.BaseIOException;
import com.infodesire.v20.util.DateTime;

import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.dialog.GanttDialog;
import de.norvovex.gantt.dialog.GanttDialogController;
import de.norvovex.gantt.dialog.GanttDialogModel;
import de.norvovex.gantt.row.EntityBasedGanttRow;
import de.norvovex.gantt.row.ProcessGanttRow;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.document.MilestoneDocument;
import de.norvovex.pmkernel.document.ProcessDocument;
import de.norvovex.pmkernel.document.ProjectDocument;

import java.awt.event.ActionEvent;
import java.util.Date;

public class StandardGanttDialogController
extends ActionListenerHelper
implements GanttDialogController {

	/**
	 * One day in milliseconds (86,400,000, within int range although computed in int). It is the
	 * minimum step for range shifts and the gap set enforces between start and end.
	 */
	private final static long ONE_DAY = 24 * 60 * 60 * 1000;

	protected GanttDialogModel model;
	protected GanttDialog dialog;
	protected ServletApplication application;
	

	public StandardGanttDialogController( ServletApplication application, GanttDialogModel model, GanttDialog dialog ) {
		this.application = application;
		this.model = model;
		this.dialog = dialog;
	}
	
	@Override
	public void actionPerformed( ActionEvent ae )
		throws Exception {
		
		// Committing before handle means view data is committed and the image redrawn before any
		// handler runs.
		commit();
		handle( ae );
		
	}


	public void wider( ActionEvent ae, View source ) throws BaseException {
		// Truncates after scaling: 800 becomes 960, then 1152.
		model.setWidth( (int) ( model.getWidth() * model.getEnlarge() ) );
		commit();
	}
	

	public void narrower( ActionEvent ae, View source ) throws BaseException {
		// Division by the factor truncates: 800 gives 666 (666.67), and a later wider gives 799
		// (799.2), so narrower and wider do not undo each other exactly.
		model.setWidth( (int) ( model.getWidth() * 1.0 / model.getEnlarge() ) );
		commit();
	}

	/**
	 * With the 1.2 factor, 12 grows to 14 (14.4 truncated), while 4 grows to 5 through the
	 * plus-one floor because 4.8 truncates to 4.
	 */
	public void larger( ActionEvent ae, View source ) throws BaseException {
		// Grows by at least 1, so a small line height that the factor truncates back (1 * 1.2 gives 1)
		// is still restored.
		model.setLineHeight( Math.max( model.getLineHeight() + 1, (int) ( model.getLineHeight() * model.getEnlarge() ) ) );
		commit();
	}
	
	public void confirm( ActionEvent ae, View source ) throws BaseException {
		commit();
	}
	
	/**
	 * With the 1.2 factor, 12 shrinks to 10 and 5 to 4 (4.17 truncated).
	 */
	public void smaller( ActionEvent ae, View source ) throws BaseException {
		// Truncation is kept from reaching zero: a line height of 1 stays 1.
		model.setLineHeight( Math.max( 1, (int) ( model.getLineHeight() * 1.0 / model.getEnlarge() ) ) );
		commit();
	}

	
	/**
	 * The step is a tenth of the visible span but at least one day: a 30-day span moves start back
	 * 3 days, while a 5-day span (a tenth is 12 hours) moves it a full day.
	 */
	public void startLeft( ActionEvent ae, View source ) throws BaseException {
		long diff = ( model.getEnd().getTime() - model.getStart().getTime() ) / 10;
		long time = model.getStart().getTime() - ( diff < ONE_DAY ? ONE_DAY : diff );
		set( new DateTime( time ).getTime(), model.getEnd() );
		commit();
	}

	
	/**
	 * Order matters: view data is committed first, then the image is reloaded and redrawn from the
	 * model, which also replaces the ImageMap and GanttChart that imageMap later resolves clicks
	 * against.
	 */
	protected void commit() throws BaseIOException {
		model.commitViewData();
		dialog.getGanttImage().reload();
		dialog.getGanttImage().drawGantt();  
	}

	
	/**
	 * Same step rule. If start lands on or past end, set pulls it back to one day before end; for
	 * a 1-day span start moves onto end and is reset, leaving the range unchanged.
	 */
	public void startRight( ActionEvent ae, View source ) throws BaseException {
		long diff = ( model.getEnd().getTime() - model.getStart().getTime() ) / 10;
		long time = model.getStart().getTime() + ( diff < ONE_DAY ? ONE_DAY : diff );
		set( new DateTime( time ).getTime(), model.getEnd() );
		commit();
	}
	

	/**
	 * If end lands on or before start, set moves start to one day before the new end, so the whole
	 * range shifts left instead.
	 */
	public void endLeft( ActionEvent ae, View source ) throws BaseException {
		long diff = ( model.getEnd().getTime() - model.getStart().getTime() ) / 10;
		long time = model.getEnd().getTime() - ( diff < ONE_DAY ? ONE_DAY : diff );
		set( model.getStart(), new DateTime( time ).getTime() );
		commit();
	}
	

	/**
	 * Moves end later by the same step; start stays unchanged.
	 */
	public void endRight( ActionEvent ae, View source ) throws BaseException {
		long diff = ( model.getEnd().getTime() - model.getStart().getTime() ) / 10;
		long time = model.getEnd().getTime() + ( diff < ONE_DAY ? ONE_DAY : diff );
		set( model.getStart(), new DateTime( time ).getTime() );
		commit();
	}

	
	/**
	 * Takes the earliest start the model reports, written directly rather than through set.
	 */
	public void start( ActionEvent ae, View source ) throws BaseException {
		model.setStart( model.getMinStart() );
		commit();
	}
	

	public void end( ActionEvent ae, View source ) throws BaseException {
		model.setEnd( model.getMaxEnd() );
		commit();
	}
	

	
	/**
	 * Resolves the click's button coordinates through the ImageMap of the latest draw. A hit that
	 * is neither an entity row nor a ChartInteraction, including null, does nothing.
	 */
	public void imageMap( ActionEvent ae, View source ) throws BaseException {
		ServletApplication servletApplication = application;
		Object handle = dialog.getGanttImage().getImageMap().get( servletApplication.getButtonX(), servletApplication.getButtonY() );
		if ( handle instanceof EntityBasedGanttRow ) {
			Entity entity = ( (EntityBasedGanttRow) handle ).getEntity();
			// For a process, the dialog shows the document reached by following the Process link
			// of its first job's document.
			if ( entity instanceof ProcessDocument ) {
				application.show( ( (JobDocument) ( (ProcessDocument) entity ).getJobs().getEntity( 0 ) ).getDocument().followLink( "Process" ) );
			} else if ( entity instanceof ProjectDocument ) {
				application.show( ( ( ProjectDocument) entity ).getDocument() );
			} else if ( entity instanceof JobDocument ) {
				application.show( ( ( JobDocument ) entity ).getDocument() );
			} else if ( entity instanceof MilestoneDocument ) {
				application.show( ( ( MilestoneDocument ) entity ).getDocument() );
			}
		} else if ( handle instanceof ChartInteraction ) {
			ChartInteraction h = (ChartInteraction) handle;
			GanttRow ganttRow = dialog.getGanttImage().getGanttChart().getRow( h.getLine() );
			Date date = h.getDate();
			if ( ganttRow instanceof EntityBasedGanttRow ) {
				Entity entity = ( (EntityBasedGanttRow) ganttRow ).getEntity();
				if ( entity.getEntityType() == EntityType.PROCESS ) {
					de.norvovex.pmkernel.Process process = (de.norvovex.pmkernel.Process) entity;
					long d1 = Math.abs( date.getTime() - process.getBeginDatePlanning().getTime() );
					long d2 = Math.abs( date.getTime() - process.getEndDatePlanning().getTime() );
					// Ties go to the begin date: with begin on the 10th and end on the 20th, a
					// click on the 15th moves begin to the 15th.
					if ( d1 <= d2 ) {
						process.setBeginDatePlanning( date );
					} else {
						process.setEndDatePlanning( date );
					}
				} else if ( entity.getEntityType() == EntityType.JOB ) {
					Job job = (Job) entity;
					long d1 = Math.abs( date.getTime() - job.getBeginDatePlanning().getTime() );
					long d2 = Math.abs( date.getTime() - job.getEndDatePlanning().getTime() );
					if ( d1 <= d2 ) {
						job.setBeginDatePlanning( date );
					} else {
						job.setEndDatePlanning( date );
					}
				} else if ( entity.getEntityType() == EntityType.PROJECT ) {
					Project project = (Project) entity;
					long d1 = Math.abs( date.getTime() - project.getProjectBeginDatePlanning().getTime() );
					long d2 = Math.abs( date.getTime() - project.getProjectEndDatePlanning().getTime() );
					if ( d1 <= d2 ) {
						project.setProjectBeginDatePlanning( date );
					} else {
						project.setProjectEndDatePlanning( date );
					}
				} else if ( entity.getEntityType() == EntityType.MILESTONE ) {
					// A milestone has a single date, so it simply takes the clicked date.
					Milestone milestone = (Milestone) entity;
					milestone.setDate( date );
				}
				// Reached for every entity row, even one whose type matched none of the branches
				// above, and the chart is then redrawn.
				model.markChanged( ganttRow );
				// A job's process is marked too, through a new ProcessGanttRow; whether it merges
				// with an existing entry depends on GanttRow equality.
				if ( entity.getEntityType() == EntityType.JOB ) {
					model.markChanged( new ProcessGanttRow( application, ( (Job) entity ).getProcess() ) );
				}
				commit();
			}
		}
	}


	/**
	 * Sets start and end both simultaneously. If start is not before end,
	 * start is set to one day before end; if end is then not after start,
	 * end is set to one day after start.
	 * 
	 * @param start new start
	 * @param end new end
	 */
	private void set( Date start, Date end ) {
		if ( ! start.before( end ) ) {
			start = new DateTime( end.getTime() - ONE_DAY ).getTime();
		}
		if ( ! end.after( start ) ) {
			end = new DateTime( start.getTime() + ONE_DAY ).getTime();
		}
		model.setStart( start );
		model.setEnd( end );
	}

	/**
	 * Closes without calling model.save.
	 */
	public void cancel( ActionEvent ae, View source ) throws BaseException {
		dialog.close();
	}

	/**
	 * Saves before closing; if save throws, close is skipped.
	 */
	public void save( ActionEvent ae, View source ) throws BaseException {
		model.save();
		dialog.close();
	}

	public void showLog( ActionEvent ae, View source ) throws BaseException {
		dialog.showLog();
	}

}
