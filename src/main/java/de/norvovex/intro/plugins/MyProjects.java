/*
 * Intro list plugin that shows the projects where the current user is among the ProjectManagers,
 * filtered further on a ParentProject condition; results come from the default datastore on first
 * use and are kept in data.
 */
package de.norvovex.intro.plugins;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.intro.my.impl.AbstractDocumentListPlugin;

import de.norvovex.projectile.Projectile;

public class MyProjects extends AbstractDocumentListPlugin {
    
    
    public MyProjects( Application application ) {
        super( application, application.getCaption( "Intro", "My projects" ) );
    }
    
    
    /**
     * Null until the first load; getListData then reuses it, and only reloadListData replaces it.
     */
    private ValueList data;
        
    
    protected ValueList getListData() {
        
        if( data == null )
            reloadListData();
        
        return data;
        
    }
    
    
    protected void reloadListData() {
        
        Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        Document employee = projectile.getUser();
        
        Query query = Query.create( false, "Project" );
        // The ParentProject value is a byte constant compared with =, not a link to a project.
        query.add( Query.exp( "ParentProject", "=", new Value( (byte) 8 ) ) );
        query.add( Query.exp( "ProjectManagers", "contains", new Value( employee.createDocumentLink() ) ) );
        
        data = application.perform( query, application.getDefaultDatastore() ).getCollection();
        
    }
    
    
}
