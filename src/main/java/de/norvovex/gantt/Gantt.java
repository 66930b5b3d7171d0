package de.norvovex.gantt;

import com.infodesire.v20.locale.Translator;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;

import java.util.List;

/**
 * Entities to chart are passed in through add. Rendering reads the configuration and translator
 * set here.
 */
public interface Gantt {

// ----------------------------------------------------------------------------
//
// E N T I T I E S
//
// ----------------------------------------------------------------------------
  
  public void add( Project entity );
  
  /**
   * Fully qualified so it is not confused with java.lang.Process, which every Java file imports
   * implicitly.
   */
  public void add( de.norvovex.pmkernel.Process entity );
  
  public void add( Milestone entity );
  
  /**
   * Entities in the list become rows as the single adds make them; rows are taken as they are.
   */
  public void add( List entities );
  
  public void add( GanttRow row );
  
  
// ----------------------------------------------------------------------------
//
// C O N F I G U R A T I O N
//
// ----------------------------------------------------------------------------
  
  public GanttConfiguration getConfiguration();
  
  public void setConfiguration( GanttConfiguration configuration );
  
// ----------------------------------------------------------------------------
//
// T R A N S L A T O R
//
// ----------------------------------------------------------------------------
  
  public Translator getTranslator();
  
  /**
   * The translator is handed to the time scale whenever a chart is drawn.
   */
  public void setTranslator( Translator translator );
  
// ----------------------------------------------------------------------------
//
// E N T I T I E S 
//
// ----------------------------------------------------------------------------
  
  /**
   * The entity of the row drawn on the line, or null.
   */
  public Entity getEntity( int y );
  
}
