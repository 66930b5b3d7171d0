/*
 * Collects the rows of a gantt: every add overload appends to rows in call order, wrapping
 * entities in EntityBasedGanttRow. Subclasses draw them and report through getRow which row landed
 * on a line; getEntity turns a line back into its entity by unwrapping that row. Configuration and
 * translator have no defaults and stay null until set.
 */
package de.norvovex.gantt.impl;

import com.infodesire.v20.locale.Translator;

import de.norvovex.gantt.Gantt;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.row.EntityBasedGanttRow;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the rows of a gantt in the order they are added (entities become entity rows), its
 * configuration and its translator.
 */
public abstract class AbstractGantt implements Gantt {

	protected GanttConfiguration configuration;
	protected Translator translator;
	protected List<GanttRow> rows = new ArrayList<GanttRow>();

	/**
	 * The three entity overloads differ only in parameter type; each appends one wrapped row at
	 * the end.
	 */
	public void add( Project entity ) {
		rows.add( new EntityBasedGanttRow( entity ) );
	}

	public void add( de.norvovex.pmkernel.Process entity ) {
		rows.add( new EntityBasedGanttRow( entity ) );
	}

	public void add( Milestone entity ) {
		rows.add( new EntityBasedGanttRow( entity ) );
	}

	public void add( GanttRow row ) {
		rows.add( row );
	}

	/**
	 * Mixed lists are accepted: GanttRow elements go in unchanged and any other element is cast to
	 * Entity, so an element of another type throws ClassCastException.
	 */
	public void add( List entities ) {
		for ( Iterator i = entities.iterator(); i.hasNext(); ) {
			Object element = i.next();
			if ( element instanceof GanttRow )
				rows.add( (GanttRow) element );
			else
				rows.add( new EntityBasedGanttRow( (Entity) element ) );
		}
	}

	public GanttConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration( GanttConfiguration configuration ) {
		this.configuration = configuration;
	}

	public Translator getTranslator() {
		return translator;
	}

	public void setTranslator( Translator translator ) {
		this.translator = translator;
	}

	/**
	 * The row drawn on the line by the last draw, or null.
	 */
	public abstract GanttRow getRow( int line );

	/**
	 * Gives null for a row not built from an entity, such as a GanttRow added directly, and when
	 * getRow finds no row.
	 */
	public Entity getEntity( int y ) {
		GanttRow row = getRow( y );
		return row instanceof EntityBasedGanttRow ? ( (EntityBasedGanttRow) row ).getEntity() : null;
	}

}
