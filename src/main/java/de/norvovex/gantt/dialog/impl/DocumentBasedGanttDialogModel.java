/*
 * Stores every Gantt dialog setting as a named value in a Document, so chart options, view range
 * and sizes live in that document rather than in fields. Each getter checks hasValue and falls
 * back to a constant when the value is absent. Each setter goes through an update-or-add helper,
 * so the first write creates the value and later ones replace it. The constructor copies the flags
 * of a supplied GanttConfiguration into the document, and rows edited through the chart are
 * collected in memory for save, which subclasses supply.
 */
package de.norvovex.gantt.dialog.impl;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.dialog.GanttDialogModel;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class DocumentBasedGanttDialogModel
	implements GanttDialogModel {

	/**
	 * Backing store for every setting; it must be non-null, since each accessor dereferences it
	 * without a check.
	 */
	private Document document;
	/**
	 * Rows edited through the chart. As a HashSet, whether a row marked twice appears once depends
	 * on GanttRow's equals and hashCode.
	 */
	private Set<GanttRow> changedRows = new HashSet<GanttRow>();


	/**
	 * Copies the ten flags of defaults into the document, overwriting values it already held, then
	 * forces ShowInteractiveHandles to false; defaults must be non-null. ShowTopProjectsOnly,
	 * Width, LineHeight, Start and End are left as the document has them.
	 */
	public DocumentBasedGanttDialogModel( Document document, GanttConfiguration defaults ) {
		this.document = document;
		setDefaults( defaults );
		setShowInteractiveHandles( false );
	}


	public boolean getShowInteractiveHandles() {
		if ( document.hasValue( "ShowInteractiveHandles" ) ) {
			return document.booleanValue( "ShowInteractiveHandles" );
		} else {
			return DEFAULT_SHOW_INTERACTIVE_HANDLES;
		}
	}


	public void setShowInteractiveHandles( boolean showInteractiveHandles ) {
		setBoolean( "ShowInteractiveHandles", showInteractiveHandles );
	}
	

	/**
	 * A missing Start, or one whose DateTime is null, yields the current time. An unset range thus
	 * has start and end at about the same instant, which the controller's shift buttons widen by
	 * at least one day.
	 */
	public Date getStart() {
  	DateTime date = document.dateTimeValue( "Start" );
  	return date != null ? date.getTime() : new Date();
  }

	
	public Date getEnd() {
		DateTime date = document.dateTimeValue( "End" );
		return date != null ? date.getTime() : new Date();
  }

	
	public void commitViewData() {
		// does nothing here
  }

	
	/**
	 * Null is accepted and stored as a Value without a DateTime. A first write uses addValue with
	 * a wrapped value; later writes replace it with setValue.
	 */
	public void setStart( Date date ) {
  	Value value = date == null ? new Value( (byte) 4 ) : new Value( new DateTime( date ) );
  	if ( document.hasValue( "Start" ) ) {
  		document.setValue( "Start", value );
  	} else {
  		document.addValue( "Start", new Value( value, (byte) 4 ), false );
  	}
  }

	
	/**
	 * Same update-or-add handling as setStart, applied to End.
	 */
	public void setEnd( Date date ) {
		Value value = date == null ? new Value( (byte) 4 ) : new Value( new DateTime( date ) );
  	if ( document.hasValue( "End" ) ) {
  		document.setValue( "End", value );
  	} else {
  		document.addValue( "End", new Value( value, (byte) 4 ), false );
  	}
  }

	/**
	 * Sets defaults
	 * 
	 * @param defaults
	 */
	public void setDefaults( GanttConfiguration defaults ) {
		setBoolean( "ShowProjects", defaults.getShowProjects() );
		setBoolean( "ShowMilestones", defaults.getShowMilestones() );
		setBoolean( "ShowProcesses", defaults.getShowProcesses() );
		setBoolean( "ShowJobs", defaults.getShowJobs() );
		setBoolean( "ShowPlanned", defaults.getShowPlanned() );
		setBoolean( "ShowTracked", defaults.getShowTracked() );
		setBoolean( "ShowDates", defaults.getShowDates() );
		setBoolean( "ShowEmployees", defaults.getShowEmployees() );
		setBoolean( "ShowLinks", defaults.getShowLinks() );
		setBoolean( "ShowStates", defaults.getShowStates() );
	}


	/**
	 * Falls back to 800 pixels until a width is stored; the controller scales this value by
	 * getEnlarge.
	 */
	public int getWidth() {
		if ( document.hasValue( "Width" ) ) {
			return document.intValue( "Width" );
		} else {
			return DEFAULT_WIDTH;
		}
	}
	

	public void setWidth( int width ) {
		setInteger( "Width", width );
	}


	/**
	 * Falls back to 12 until a line height is stored.
	 */
	public int getLineHeight() {
		if ( document.hasValue( "LineHeight" ) ) {
			return document.intValue( "LineHeight" );
		} else {
			return DEFAULT_LINE_HEIGHT;
		}
	}
	

	public void setLineHeight( int lineHeight ) {
		setInteger( "LineHeight", lineHeight );
	}


	/**
	 * Sets properties
	 * 
	 * @param property
	 * @param value
	 */
	private void setBoolean( String property, boolean value ) {
		// Update-or-add: setValue for an existing property, addValue for a new one, so a property
		// is created on its first write.
		if ( document.hasValue(property ) ) {
			document.setValue( property, value );
		} else {
			document.addValue( property, new Value( value ), false );
		}
	}


	private void setInteger( String property, int value ) {
		if ( document.hasValue( property ) ) {
			document.setValue( property, value );
		} else {
			document.addValue( property, new Value( value ), false );
		}
	}


	/**
	 * Not stored in the document: always the constant 1.2, the factor by which the controller
	 * multiplies or divides width and line height, e.g. a width of 800 becomes 960 when widened.
	 */
	public double getEnlarge() {
		return DEFAULT_ENLARGE;
	}
	
	/**
	 * @return show processes
	 */
	public boolean getShowProcesses() {
		// When a flag is absent the getters fall back to fixed answers that differ per flag: true
		// for processes, projects, milestones, planned, dates, links and states; false for jobs,
		// tracked, employees and top projects only.
		if ( document.hasValue( "ShowProcesses" ) ) {
			return document.booleanValue( "ShowProcesses" );
		} else {
			return true;
		}
	}

	/**
	 * @return show jobs
	 */
	public boolean getShowJobs() {
		if ( document.hasValue( "ShowJobs" ) ) {
			return document.booleanValue( "ShowJobs" );
		} else {
			return false;
		}
	}

	/**
	 * @return show projects
	 */
	public boolean getShowProjects() {
		if ( document.hasValue( "ShowProjects" ) ) {
			return document.booleanValue( "ShowProjects" );
		} else {
			return true;
		}
	}

	/**
	 * @return show milestones
	 */
	public boolean getShowMilestones() {
		if ( document.hasValue( "ShowMilestones" ) ) {
			return document.booleanValue( "ShowMilestones" );
		} else {
			return true;
		}
	}

	/**
	 * @return true, if planned dates should be shown 
	 */
	public boolean getShowPlanned() {
		if ( document.hasValue( "ShowPlanned" ) ) {
			return document.booleanValue( "ShowPlanned" );
		} else {
			return true;
		}
	}

	/**
	 * @return true, if tracked dates should be shown
	 */
	public boolean getShowTracked() {
		if ( document.hasValue( "ShowTracked" ) ) {
			return document.booleanValue( "ShowTracked" );
		} else {
			return false;
		}
	}

	/**
	 * @return true, if dates should be shown
	 */
	public boolean getShowDates() {
		if ( document.hasValue( "ShowDates" ) ) {
			return document.booleanValue( "ShowDates" );
		} else {
			return true;
		}
	}

	/**
	 * @return if employees should be shown
	 */
	public boolean getShowEmployees() {
		if ( document.hasValue( "ShowEmployees" ) ) {
			return document.booleanValue( "ShowEmployees" );
		} else {
			return false;
		}
	}

	/**
	 * @return true, if links between entities should be shown in the chart
	 */
	public boolean getShowLinks() {
		if ( document.hasValue( "ShowLinks" ) ) {
			return document.booleanValue( "ShowLinks" );
		} else {
			return true;
		}
	}

	/**
	 * @return show top projects only
	 */
	public boolean getShowTopProjectsOnly() {
		// ShowTopProjectsOnly is not covered by setDefaults, so until it is set it keeps the
		// document's value or falls back to false.
		if ( document.hasValue( "ShowTopProjectsOnly" ) ) {
			return document.booleanValue( "ShowTopProjectsOnly" );
		} else {
			return false;
		}
	}

	/**
	 * Sets show milestones
	 * 
	 * @param showMilestones
	 */
	public void setShowMilestones( boolean showMilestones ) {
		setBoolean( "ShowMilestones", showMilestones );
	}

	/**
	 * Sets show projects
	 * 
	 * @param showProjects
	 */
	public void setShowProjects( boolean showProjects ) {
		setBoolean( "ShowProjects", showProjects );
	}

	/**
	 * Sets show processes
	 * 
	 * @param showProcesses
	 */
	public void setShowProcesses( boolean showProcesses ) {
		setBoolean( "ShowProcesses", showProcesses );
	}

	/**
	 * Sets show jobs
	 * 
	 * @param showJobs
	 */
	public void setShowJobs( boolean showJobs ) {
		setBoolean( "ShowJobs", showJobs );
	}

	/**
	 * Sets show planned dates
	 *
	 * @param showProjected
	 */
	public void setShowPlanned( boolean showProjected ) {
		setBoolean( "ShowPlanned", showProjected );
	}


	/**
	 * Sets show tracked dates
	 *
	 * @param showSpent
	 */
	public void setShowTracked( boolean showSpent ) {
		setBoolean("ShowTracked", showSpent );
	}

	/**
	 * Sets show dates
	 * 
	 * @param showDates
	 */
	public void setShowDates( boolean showDates ) {
		setBoolean("ShowDates", showDates );
	}

	/**
	 * Sets show employees
	 * 
	 * @param showEmployees
	 */
	public void setShowEmployees( boolean showEmployees ) {
		setBoolean( "ShowEmployees", showEmployees );
	}

	/**
	 * Sets show links
	 * 
	 * @param showLinks
	 */
	public void setShowLinks( boolean showLinks ) {
		setBoolean( "ShowLinks", showLinks );
	}

	/**
	 * Sets show top projects only
	 * 
	 * @param showTopProjectsOnly
	 */
	public void setShowTopProjectsOnly( boolean showTopProjectsOnly ) {
		setBoolean( "ShowTopProjectsOnly", showTopProjectsOnly );
	}

	/**
	 * Records a row edited through the chart; the controller calls it after moving a planning
	 * date.
	 */
	public void markChanged( GanttRow ganttRow ) {
		changedRows.add( ganttRow );
	}

	/**
	 * Returns a read-only view, not a copy, so rows marked later still show up in a set obtained
	 * earlier.
	 */
	public Set<GanttRow> getChangedRows() {
		return Collections.unmodifiableSet( changedRows );
	}

	
	public boolean getShowStates() {
		if ( document.hasValue( "ShowStates" ) ) {
			return document.booleanValue( "ShowStates" );
		} else {
			return true;
		}
	}


	public void setShowStates( boolean showStates ) {
		setBoolean( "ShowStates", showStates );
	}

}
