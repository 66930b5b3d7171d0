/*
 * Lists the active top-level projects. perform runs a fixed IDQL query for projects with no parent
 * project whose Active value is Active or Advance, sorted by description. It hands the result to
 * the browse view of the area given at construction, or shows the result on its own when no such
 * view is found.
 */
package de.norvovex.area.project.actions;

import com.infodesire.v20.action.impl.AbstractAction;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.area.impl.AreaBrowseView;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.gui.browse.BrowseUtils;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.access.acl.ProjectileAcl;

public class ActiveTopProjectsAction extends AbstractAction {

    /**
     * Key of the area whose browse view receives the result list.
     */
    private BuildKey areaKey;

    public ActiveTopProjectsAction( BuildKey areaKey ) {

        super( "project"
             , new LocalizedString( "Document", "TopProjects" ) 
             , ProjectileAcl.TOP_PROJECTS
             );

        this.areaKey = areaKey;
    }

    @Override
    public void perform( Application application ) {

        try {

            // The empty ParentProject condition limits the result to top-level projects.
            String idql = "Project : ( ( ParentProject = \"\" ) AND ( ( Active = \"Active\" ) OR ( Active = \"Advance\" ) ) ) SORT Description";
            Query query = QueryManager.parse( idql, application, false );
            CollectionDocument result
                = application.perform( query );
            AreaBrowseView areaBrowseView 
                = BrowseUtils.findAreaBrowseView( (ServletApplication) application
                                                , areaKey );
            if ( areaBrowseView == null ) {
                application.show( result );
            } else {
                // Only the collection part of the result document is handed to the browse view.
                areaBrowseView.setCollection( result.getCollection() );
            }

        } catch ( Exception ex ) {
            application.show( ex );
        }

    }
}
