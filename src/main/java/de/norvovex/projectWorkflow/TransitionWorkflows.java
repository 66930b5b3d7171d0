/*
 * Keeps an application collection named TransitionWorkflows filled with the transition workflow
 * values of the ProjectWorkflowConfig component. The constructor fills it, and reload clears it
 * and refills it from the current config.
 */
package de.norvovex.projectWorkflow;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.SimpleApplicationCollection;
import com.infodesire.v20.document.Value;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection of the transition workflows from the project workflow config,
 * loaded when constructed
 */
public class TransitionWorkflows extends SimpleApplicationCollection
   implements ApplicationComponent
{
   
   public static final String COLLECTION_NAME = "TransitionWorkflows";
   
   
   protected Application application;
   
   
   
   public TransitionWorkflows( Application application )
   {
      super( application.getCollectionManager(), COLLECTION_NAME );
      
      this.application = application;
      
      // application must be assigned before this call, because reload reads the config through it.
      reload();
   }
   
   
   
   public void reload()
   {
      clear();
      
      
      // Read transitions from config document
      ProjectWorkflowConfig projectWorkflowConfig =
         (ProjectWorkflowConfig)application.getComponentOfType(
            ProjectWorkflowConfig.class );
      
      // The config must return a non-null collection of Value elements; otherwise iterator() or
      // the cast below throws.
      Collection tws = projectWorkflowConfig.getTransitionWorkflows();
      Iterator iterator = tws.iterator();
      while ( iterator.hasNext() ) {
         add( (Value)iterator.next() );
      }
   }
   
}
