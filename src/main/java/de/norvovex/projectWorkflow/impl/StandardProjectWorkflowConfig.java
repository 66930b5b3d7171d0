/*
 * Binds the project workflow configuration to the entity stored under the "Default" address. It
 * wraps either that stored entity or a new empty one when none is found. Reload failures are
 * logged instead of thrown.
 */
package de.norvovex.projectWorkflow.impl;

import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.entity.EntityAddress;
import com.infodesire.v20.entity.base.AbstractEntityImpl;

import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealm;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealmType;

import org.apache.log4j.Logger;

/**
 * Entity reference to the default project workflow config document.
 */
public class StandardProjectWorkflowConfig
extends ProjectWorkflowConfigImpl
{
    private static final Logger logger = Logger.getLogger( "bsm" );
    
    public final static EntityAddress ADDRESS = 
        new EntityAddress( ProjectWorkflowConfigRealmType.PROJECT_WORKFLOW_CONFIG, "Default" );
    


    public StandardProjectWorkflowConfig( ProjectWorkflowConfigRealm configRealm )
    {
        // getConfig is static because it must run before the superclass constructor receives its
        // result.
        super( configRealm, getConfig( configRealm ) );
    }


    
    private static AbstractEntityImpl getConfig( ProjectWorkflowConfigRealm configRealm )
    {
        ProjectWorkflowConfigImpl entity = (ProjectWorkflowConfigImpl) configRealm.find( ADDRESS );
        if ( entity == null )
        {
            entity = new ProjectWorkflowConfigImpl( configRealm );
        }
        return entity;
    }
    
    
    
    public void reload()
    {
        try
        {
            super.reload();
        }
        catch ( DatastoreException ex )
        {
            // Callers see no exception, so after a failed reload the previous configuration values
            // remain in use.
            logger.fatal( "Cannot reload config document", ex );
        }
    }
    
    
}
