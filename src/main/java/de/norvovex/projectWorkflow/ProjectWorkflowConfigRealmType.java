/*
 * Defines the two entity types of this realm as a fixed set of singleton instances, each with a
 * name and an ordinal in creation order. forName, get and has look instances up by name in VALS.
 * The ordinal drives compareTo and deserialization, and getDefaultImplementation maps each
 * instance to its implementation class by identity.
 */
package de.norvovex.projectWorkflow;

import com.infodesire.v20.entity.EntityType;
import com.infodesire.v20.entity.EntityTypes;

import de.norvovex.projectWorkflow.impl.ProjectTransitionImpl;
import de.norvovex.projectWorkflow.impl.ProjectWorkflowConfigImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ProjectWorkflowConfigRealmType
   implements EntityType, EntityTypes, Comparable, Serializable
{

   private final String name;
   
   private ProjectWorkflowConfigRealmType( String name )
   {
      this.name    = name;
   }
   
   
   
   public String getName()
   {
      return name;
   }
   
   
   
   public String toString()
   {
      return getName();
   }
   
   
   /**
    * Each instance takes the next ordinal as it is built, so PROJECT_WORKFLOW_CONFIG gets 0 and
    * PROJECT_TRANSITION gets 1; these must match their positions in VALS.
    */
   private static int nextOrdinal = 0;
   private final int ordinal      = nextOrdinal++;
   public int compareTo( Object object )
   {
      // The result is negative when this instance was created first, and a non-instance argument
      // throws ClassCastException.
      return ordinal - ( (ProjectWorkflowConfigRealmType)object ).ordinal;
   }
   
   
   public static final ProjectWorkflowConfigRealmType
      PROJECT_WORKFLOW_CONFIG = new ProjectWorkflowConfigRealmType( "ProjectWorkflowConfig" );
   public static final ProjectWorkflowConfigRealmType
      PROJECT_TRANSITION = new ProjectWorkflowConfigRealmType( "ProjectTransition" );

   
   private static final ProjectWorkflowConfigRealmType[] VALS = 
      new ProjectWorkflowConfigRealmType[] {
         PROJECT_WORKFLOW_CONFIG,
         PROJECT_TRANSITION
   };
   
   
   /**
    * Swaps the deserialized copy for the canonical instance, so == checks such as those in
    * getDefaultImplementation keep working.
    */
   private Object readResolve() throws ObjectStreamException
   {
      return VALS[ordinal];
   }
   
   
   public static ProjectWorkflowConfigRealmType forName( String name )
   throws ClassNotFoundException
   {
      for ( int i = 0 ; i < VALS.length ; i++ )
         if ( VALS[i].name.equals( name ) )
            return VALS[i];
         
      // Unknown names end here, and so does a null name, since equals on a stored name returns
      // false for null.
      throw new ClassNotFoundException(
         "Invalid ProjectWorkflowConfigRealmType name: '" + name + "'" );
   }
   
   
   
   public EntityType get( String name ) throws ClassNotFoundException
   {
      return forName( name );
   }
   
   
   
   public Class getDefaultImplementation()
   {
      if ( this == PROJECT_WORKFLOW_CONFIG )
         return ProjectWorkflowConfigImpl.class;
      if ( this == PROJECT_TRANSITION )
         return ProjectTransitionImpl.class;
      else
         return null;
   }
   
   
   public List getAll()
   {
      // The list is backed by VALS and has a fixed size.
      return Arrays.asList( VALS );
   }
   
   
   public static ProjectWorkflowConfigRealmType[] all()
   {
      // Returns the VALS array itself rather than a copy.
      return VALS;
   }
   
   
   public boolean has( String typeName )
   {
      for ( int i = 0 ; i < VALS.length ; i++ ) {
         if ( VALS[i].getName().equals( typeName ) )
            return true;
      }
      return false;
   }
   
}
