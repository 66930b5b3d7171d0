package de.norvovex.access;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessRule;
import com.infodesire.v20.access.User;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;

import de.norvovex.projectile.Projectile;

/**
 * Access rule of a session: the managers of an organizational unit reach what belongs to the
 * unit (its employees, and its projects as Projectile.unitManagersProjectAccess() says). The
 * session holds it among its access rules.
 */
public class UnitAccessManager implements AccessRule {

    private Application application;


    public UnitAccessManager( Application application ) {
        this.application = application;
    }


    /**
     * For a manager (UnitManagers) of one of the document's units: to an employee of the unit what
     * the employee's rights give its relatives (its unit managers); to a project of the unit what
     * its rights give its team (team access) or its managers (manager access). Nothing otherwise.
     */
    public byte getAccess( Document document, User user ) {

        IndividualAccessRights rights = AccessManager.getRights( document, false );
        if ( rights == null || !document.hasValue( "Unit" ) || document.getValue( "Unit" ).isNull() ) {
            return 0;
        }
        byte access;
        ValueList units;
        if ( document.getType().equals( "Employee" ) ) {
            access = rights.getRelativesAccess();
            units = document.collectionValue( "Unit" );
        }
        else if ( document.getType().equals( "Project" ) ) {
            int mode = ( (Projectile) application.getComponentOfType( Projectile.class ) ).unitManagersProjectAccess();
            if ( mode == 0 ) {
                return 0;
            }
            access = mode == 1 ? rights.getFriendsAccess() : rights.getRelativesAccess();
            units = new com.infodesire.v20.document.Collection();
            units.add( new Value( document.documentLinkValue( "Unit" ) ) );
        }
        else {
            return 0;
        }
        for ( int i = 0; i < units.size(); i++ ) {
            if ( managesUnit( units.get( i ).documentLinkValue(), user ) ) {
                return access;
            }
        }
        return 0;

    }


    /** Whether the user's employee (the rights user's name is its key) is among the unit's managers. */
    private boolean managesUnit( DocumentLink unitLink, User user ) {

        if ( unitLink == null ) {
            return false;
        }
        try {
            unitLink.setAccessControl( false );
            ValueList managers = application.getDocument( unitLink ).collectionValue( "UnitManagers" );
            for ( int i = 0; i < managers.size(); i++ ) {
                DocumentLink manager = managers.get( i ).documentLinkValue();
                if ( manager != null && user.getName().equals( manager.getKey( 0 ) ) ) {
                    return true;
                }
            }
        }
        catch ( DataNotFoundException ex ) {
            // a unit that is gone has no managers
        }
        return false;

    }

}
