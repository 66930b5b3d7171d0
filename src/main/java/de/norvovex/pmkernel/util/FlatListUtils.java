/*
 * Builds two preset flat-list configurations, both sorted by depth and differing only in whether
 * jobs are included, and renders a flat list of entities as numbered text lines for debugging.
 */
package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.data.DeadlineData;
import de.norvovex.pmkernel.data.JobData;
import de.norvovex.pmkernel.data.MilestoneData;
import de.norvovex.pmkernel.data.ProcessData;
import de.norvovex.pmkernel.data.ProjectData;

import java.util.List;

/**
 * Prepared {@link FlatListConfiguration}s and debug output for flat lists.
 */
public class FlatListUtils {

  /**
   * Sorted by depth, with milestones, processes and projects but no jobs.
   */
  public static FlatListConfiguration createConfigurationFullProcesses() {
    // A new configuration is created on every call, so a caller that changes the returned object
    // does not affect configurations handed to other callers.
    FlatListConfiguration config = new FlatListConfiguration();
    config.setSortDepth( true );
    config.addMilestones();
    config.addProcesses();
    config.addProjects();
    return config;
  }


  /**
   * Same as createConfigurationFullProcesses plus jobs.
   */
  public static FlatListConfiguration createConfigurationFullProcessesAndJobs() {
    FlatListConfiguration config = new FlatListConfiguration();
    config.setSortDepth( true );
    config.addMilestones();
    config.addProcesses();
    // Adding jobs is the only step that differs from createConfigurationFullProcesses.
    config.addJobs();
    config.addProjects();
    return config;
  }


  /**
   * One line per entry, written as "index: text". Entity types not listed here fall back to
   * toString.
   */
  public static String debugFlatList( List flatList ) {
    StringBuffer result = new StringBuffer();
    for ( int i = 0; i < flatList.size(); i++ ) {
      // The prefix is the zero-based position in the list, so the third entry is printed as "2: ".
      result.append( i + ": " );
      // Every element must be an Entity, or this cast throws ClassCastException.
      Entity entity = (Entity) flatList.get( i );
      // Each branch casts to the data class matching the reported type, so an entity must report
      // the type of its actual class.
      if ( entity.getEntityType() == EntityType.JOB )
        result.append( ( (JobData) entity ).debug() );
      else if ( entity.getEntityType() == EntityType.PROCESS )
        result.append( ( (ProcessData) entity ).debug() );
      else if ( entity.getEntityType() == EntityType.MILESTONE )
        result.append( ( (MilestoneData) entity ).debug() );
      else if ( entity.getEntityType() == EntityType.DEADLINE )
        result.append( ( (DeadlineData) entity ).debug() );
      else if (entity.getEntityType() == EntityType.PROJECT )
        result.append( ( (ProjectData) entity ).debug() );
      else
        result.append( entity.toString() );
      // Every line ends with a newline, including the last; an empty list yields an empty string.
      result.append( '\n' );
    }
    return result.toString();
  }

}
