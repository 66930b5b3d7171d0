/*
 * Queries every Employee document, sorted by Name and then FirstName, and places the collection in
 * the Employees area's browse view. When that view is not found, the result is shown directly. The
 * constructor binds the action to ProjectileAcl.ALL_EMPLOYEES.
 */
package de.norvovex.area.employee;

import com.infodesire.v20.action.impl.AbstractAction;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.area.impl.AreaBrowseView;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryManager;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.gui.browse.BrowseUtils;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.build.StandardProjectileBuilder;

/**
 * Lists all employees, sorted by name, in the browse view of the Employees area.
 */
public class AllEmployeesAction extends AbstractAction implements ApplicationComponent {

    public AllEmployeesAction() {

        super( "employee"
             , new LocalizedString( "Application", "All employees" )
             , ProjectileAcl.ALL_EMPLOYEES
             );

    }

    @Override
    public void perform( Application application ) {

        // Everything up to the view update runs inside this try. A parse error, a query failure,
        // or an application that is not a ServletApplication is therefore reported through the
        // catch.
        try {

            Query query = QueryManager.parse( "Employee SORT Name, FirstName", application, false );
            CollectionDocument result = application.perform( query );
            // As in the project area: without a browse view for the area the result opens on its
            // own.
            AreaBrowseView areaBrowseView
                = BrowseUtils.findAreaBrowseView( (ServletApplication) application
                                                , StandardProjectileBuilder.EMPLOYEE_AREA_KEY );
            if ( areaBrowseView == null ) {
                application.show( result );
            } else {
                // The view receives the bare collection, not the CollectionDocument returned by
                // the query.
                areaBrowseView.setCollection( result.getCollection() );
            }

        } catch ( Exception ex ) {
            application.show( ex );
        }

    }
}
