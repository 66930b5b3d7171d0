/*
 * Registers an entity realm for project workflow configuration. It reads from the datastore
 * supplied by the lazy workflow config adapter and is typed as PROJECT_WORKFLOW_CONFIG; reload,
 * start and stop do nothing.
 */
package de.norvovex.projectWorkflow;

import com.infodesire.v20.application.components.ServerComponent;
import com.infodesire.v20.entity.RealmWorld;
import com.infodesire.v20.entity.base.AbstractEntityRealm;
import com.infodesire.v20.workflow.base.LazyWorkflowConfigDatastore;

import org.picocontainer.Startable;

public class ProjectWorkflowConfigRealm extends AbstractEntityRealm
   implements ServerComponent, Startable
{

   
   public ProjectWorkflowConfigRealm(
      LazyWorkflowConfigDatastore configDatastoreAdapter, RealmWorld realmWorld )
   {
      // getDatastore is called only once, when the realm is constructed.
      super(
         configDatastoreAdapter.getDatastore(),
         realmWorld,
         ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG );
   }
   
   
   
   public void reload()
   {
      // Nothing by default
   }
   
   
   
   @Override
   public void start()
   {
      // Nothing by default
   }
   
   
   
   @Override
   public void stop()
   {
      // Nothing by default
   }
   
}
