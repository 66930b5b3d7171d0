/*
 * Wraps a unit document and keeps the rights groups and employee back-links that depend on it in
 * step with its fields. Instance methods resolve the links stored in the unit (manager, parent,
 * subunits, managers and members) into documents, and skip or hand off entries the current user
 * cannot read or that no longer exist. The static methods run on unit changes. updateEmployees
 * compares old and new manager and team lists and rewrites each affected employee's "Unit"
 * collection. createRights ensures the manager and member groups exist before createRightGroups
 * fills them and sets the unit's access, and removeRightsGroups drops both groups. Group names
 * come from the first key of the unit link, so every static method refers to the same two groups
 * per unit.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessFormat;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

public class Unit {

    /**
     * Wrapped unit document. getSubUnits and getMembers return null when it is null, while
     * getManager and getParent dereference it directly.
     */
    protected Document unit;

    public Unit( Document unit ) {
        this.unit = unit;
    }

    /**
     * Resolves the single link in "UnitManager" and returns null when the field is absent or
     * empty. Null is also returned when loading fails, because the access or not-found error goes
     * to the application's handler and the still-null manager is returned.
     */
    public Document getManager() {
        Value manValue = unit.getValue( "UnitManager" );
        if( manValue != null && !manValue.isNull() ) {
            DocumentLink managerLink = manValue.documentLinkValue();
            Document manager = null;
            Application app = unit.getApplication();
            try {
                manager = app.getDocument( managerLink );
            }
            catch( AccessException ex ) {
                app.handleException( ex );
            }
            catch( DataNotFoundException ex ) {
                app.handleException( ex );
            }
            return manager;
        }
        return null;
    }

    /**
     * Resolves the "ParentUnit" link the same way getManager does, so null means no parent, no
     * right to read it, or a link to a missing document.
     */
    public Document getParent() {
        Value unitValue = unit.getValue( "ParentUnit" );
        if( unitValue != null && !unitValue.isNull() ) {
            DocumentLink unitLink = unitValue.documentLinkValue();
            Document parent = null;
            Application app = unit.getApplication();
            try {
                parent = app.getDocument( unitLink );
            }
            catch( AccessException ex ) {
                app.handleException( ex );
            }
            catch( DataNotFoundException ex ) {
                app.handleException( ex );
            }
            return parent;
        }
        return null;
    }

    /**
     * Works out which employees joined, left or only changed their role in the unit, and updates
     * each one's "Unit" collection to match. An employee who leaves one list but appears in the
     * other new list counts as modified, not as removed or added. Example: old managers {A}, new
     * managers {B}, old team {B, C}, new team {A}. A and B are modified, C is removed, and nobody
     * is added.
     */
    public static void updateEmployees( Application app,
        Collection oldManagers,
        Collection newManagers,
        Collection oldTeam,
        Collection newTeam,
        DocumentLink unit ) {
        oldManagers = new Collection( oldManagers );
        newManagers = new Collection( newManagers );
        oldTeam = new Collection( oldTeam );
        newTeam = new Collection( newTeam );

        // find out the changes between old and new team
        Collection modifiedEmployees = new Collection( app );
        Collection removedEmployees = new Collection( app );
        // Dropped managers: one still in the new team has only changed role, otherwise they leave
        // the unit.
        for( int i = 0; i < oldManagers.size(); i++ ) {
            Value v = oldManagers.get( i );
            if( !newManagers.contains( v ) ) {
                if( newTeam.contains( v ) )
                    modifiedEmployees.add( v, (byte)1 );
                else
                    removedEmployees.add( v, (byte)1 );
            }
        }
        // Dropped team members: one now among the managers has only changed role, otherwise they
        // leave. A team member promoted to manager reaches modifiedEmployees both here and in the
        // third loop.
        for( int i = 0; i < oldTeam.size(); i++ ) {
            Value v = oldTeam.get( i );
            if( !newTeam.contains( v ) ) {
                if( newManagers.contains( v ) )
                    modifiedEmployees.add( v, (byte)1 );
                else
                    removedEmployees.add( v, (byte)1 );
            }
        }

        Collection addedEmployees = new Collection( app );
        // Managers who were not managers before: coming from the old team is a role change,
        // otherwise they join.
        for( int i = 0; i < newManagers.size(); i++ ) {
            Value v = newManagers.get( i );
            if( !oldManagers.contains( v ) ) {
                if( oldTeam.contains( v ) )
                    modifiedEmployees.add( v, (byte)1 );
                else
                    addedEmployees.add( v, (byte)1 );
            }
        }
        // New team members: a former manager has only changed role, otherwise they join.
        for( int i = 0; i < newTeam.size(); i++ ) {
            Value v = newTeam.get( i );
            if( !oldTeam.contains( v ) ) {
                if( oldManagers.contains( v ) )
                    modifiedEmployees.add( v, (byte)1 );
                else
                    addedEmployees.add( v, (byte)1 );
            }
        }

        // remove the unit from removed employees
        for( int i = 0; i < removedEmployees.size(); i++ ) {
            Value v = removedEmployees.get( i );
            DocumentLink employeeLink = v.documentLinkValue();
            // Access control is switched off on the link so the employee can be loaded without the
            // current user's read right. Any AccessException that still arises is swallowed below.
            employeeLink.setAccessControl( false );
            try {
                Document employee = app.getDocument( employeeLink, true );
                Collection units = employee.collectionValue( "Unit" );
                // The unit may be listed more than once in the employee's "Unit" collection, so
                // the search is repeated after each removal until no occurrence is left.
                int index = units.getIndex( new Value( unit ) );
                boolean hasRemoved = index != -1;
                while( index != -1 ) {
                    units.remove( index );
                    index = units.getIndex( new Value( unit ) );
                }
                try {
                    // Saving only when something was removed avoids rewriting employees that never
                    // listed the unit.
                    if( hasRemoved ) employee.save( true );
                }
                catch( Exception ex ) {
                    ExceptionHandler.handle( ex );
                }
            }
            catch( DataNotFoundException ex ) {
                ExceptionHandler.handle( ex );
            }
            catch( AccessException ex ) {
                // current user has no rights on the employee, just forget it
            }
        }
        // add the unit to added employees
        for( int i = 0; i < addedEmployees.size(); i++ ) {
            Value v = addedEmployees.get( i );
            DocumentLink employeeLink = v.documentLinkValue();
            employeeLink.setAccessControl( false );
            try {
                Document employee = app.getDocument( employeeLink, true );
                Collection units = employee.collectionValue( "Unit" );
                // The unit is appended without checking whether it is already listed.
                units.add( new Value( unit ), (byte)1 );
                try {
                    employee.save( true );
                }
                catch( Exception ex ) {
                    ExceptionHandler.handle( ex );
                }
            }
            catch( AccessException ex ) {
                // current user has no rights on the employee, just forget it
            }
            catch( DataNotFoundException ex ) {
                ExceptionHandler.handle( ex );
            }
        }
        // save all modified employees
        for( int i = 0; i < modifiedEmployees.size(); i++ ) {
            Value v = modifiedEmployees.get( i );
            DocumentLink employeeLink = v.documentLinkValue();
            employeeLink.setAccessControl( false );
            // just save the employee
            try {
                Document employee = app.getDocument( employeeLink, true );
                try {
                    // A modified employee stays in the unit, so its "Unit" collection is left as
                    // is and the document is only saved.
                    employee.save( true );
                }
                catch( Exception ex ) {
                    ExceptionHandler.handle( ex );
                }
            }
            catch( AccessException ex ) {
                // current user has no rights on the employee, just forget it
            }
            catch( DataNotFoundException ex ) {
                ExceptionHandler.handle( ex );
            }
        }

    }

    /**
     * Makes sure the manager and member groups exist for this unit and, when a parent is linked,
     * for the parent too. It then fills them and sets the unit's access through createRightGroups,
     * passing no old parent. Doing the parent first means the parent's manager group exists before
     * this unit's manager group is made to include it.
     */
    public static void createRights( Document unit )
        throws DatastoreException {
        Application app = unit.getApplication();
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        projectile.assureGroup( getManagerGroupName( new DocumentLink( unit ) ) );
        projectile.assureGroup( getMemberGroupName( new DocumentLink( unit ) ) );
        if( unit.documentLinkValue( "ParentUnit" ) != null ) {
            projectile.assureGroup( getManagerGroupName( unit.documentLinkValue( "ParentUnit" ) ) );
            projectile.assureGroup( getMemberGroupName( unit.documentLinkValue( "ParentUnit" ) ) );
        }

        createRightGroups( unit.getApplication(), unit.collectionValue( "UnitManagers" ),
            unit.collectionValue( "UnitMembers" ), null, unit.documentLinkValue( "ParentUnit" ),
            unit );
    }

    /**
        update the rights groups of the unit managers and unit members and the access rights of the unit.
        <p>
        The unit managers group includes the unit managers group of the parent unit, the unit
        members group includes the unit managers group of this unit.
        @param managers the unit managers
        @param team the unit members
        @param oldParentUnit link to the old parent unit
        @param newParentUnit link to the new parent unit
        @param unitDoc Document containing the unit
    */

    public static void createRightGroups( Application app,
        Collection managers,
        Collection team,
        DocumentLink oldParentUnit,
        DocumentLink newParentUnit,
        Document unitDoc )
        throws DatastoreException {

        // Link to the unit document; its first key names both groups.
        DocumentLink unit = new DocumentLink( unitDoc );

        // get the IDs of the managers and employees
        Collection managerNames = new Collection( app );
        // Groups are filled with the first key of each employee link, not with the link itself.
        for( int i = 0; i < managers.size(); i++ )
            managerNames.add( new Value(
                managers.get( i ).documentLinkValue().getKey( 0 ) ),
                (byte)1 );
        Collection employeeNames = new Collection( app );
        for( int i = 0; i < team.size(); i++ )
            employeeNames.add( new Value(
                team.get( i ).documentLinkValue().getKey( 0 ) ),
                (byte)1 );
        // The member group includes this unit's manager group, so managers count as members of
        // their own unit.
        Collection includeEmployee = new Collection( app );
        includeEmployee.add( new Value( getManagerGroupName(
            unit ) ), (byte)1 );
        // The manager group includes the parent's manager group, so parent managers also act as
        // managers here. Without a new parent it includes nothing.
        Collection includeManager = new Collection( app );
        if( newParentUnit != null )
            includeManager.add( new Value( getManagerGroupName(
                newParentUnit ) ), (byte)1 );
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        projectile.updateAccessGroup( getManagerGroupName( unit ), managerNames, includeManager );
        projectile.updateAccessGroup( getMemberGroupName( unit ), employeeNames, includeEmployee );

        // update the rights from the access manager
        int[] access = projectile.getAccessIDs( unitDoc );
        AccessManager accessManager = app.getAccessManager();
        AccessFormat accessFormat = accessManager.getRights( unitDoc, true );
        accessFormat.relatives = access[0];
        accessFormat.friends = access[1];
        unitDoc.setAccess( accessFormat );
        try {
            unitDoc.save( true );
        }
        catch( ApplicationException ex ) {
            ExceptionHandler.handle( ex );
        }
    }

    /**
        removes all rights groups of the unit.
        @param unit the unit document.
    */

    public static void removeRightsGroups( Document unit )
        throws DatastoreException {
        // Removes only the two groups named after this unit; the parent's groups and the
        // employees' "Unit" entries are untouched.
        Application app = unit.getApplication();
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        projectile.removeGroup( getManagerGroupName( new DocumentLink( unit ) ) );
        projectile.removeGroup( getMemberGroupName( new DocumentLink( unit ) ) );
    }

    /**
     * Name of the unit's manager group: the link's first key plus "_UnitManager", e.g. key U7
     * gives "U7_UnitManager".
     */
    public static String getManagerGroupName( DocumentLink unit ) {
        return unit.getKey( 0 ) + "_UnitManager";
    }

    /**
     * Member-group counterpart of getManagerGroupName, e.g. key U7 gives "U7_UnitMember".
     */
    public static String getMemberGroupName( DocumentLink unit ) {
        return unit.getKey( 0 ) + "_UnitMember";
    }

    /**
    return list of subunits.
        @param deep
            if it is switched on, all subunits of the subunits will be in the list
    */

    public CollectionDocument getSubUnits( boolean deep ) {
        // Loads subunits with access rights applied.
        return getSubUnits( deep, true );
    }

    /**
     * Collects subunits into a new collection document named after the unit. With deep, each
     * readable subunit's own deep result is added first, then the direct subunits, so descendants
     * come before children. A subunit that cannot be read or no longer exists is skipped together
     * with its whole subtree. Example: A has child B, and B has child C; deep on A yields C, then
     * B.
     */
    public CollectionDocument getSubUnits( boolean deep, boolean useAccessRights ) {
        if( unit == null )
            return null;
        Application app = unit.getApplication();
        CollectionDocument subUnits = new CollectionDocumentImpl( app,
            unit.getDisplayName() + " subUnits" );
        if( deep ) {
            // iterate through collection
            Collection localSub = unit.collectionValue( "Subunits" );
            if( localSub != null ) {
                for( int i = 0; i < localSub.size(); i++ ) {
                    Value v = localSub.get( i );
                    DocumentLink localId = v.documentLinkValue();
                    // Each link follows useAccessRights, so with false every linked subunit is
                    // loaded regardless of the user's rights.
                    localId.setAccessControl( useAccessRights );
                    Document localLocation = null;
                    try {
                        localLocation = app.getDocument( localId );
                    }
                    catch( AccessException ex ) {
                        continue;
                    }
                    catch( DataNotFoundException ex ) {
                        continue;
                    }

                    CollectionDocument subUnitSubunits = new Unit(
                        localLocation ) . getSubUnits( true, useAccessRights );
                    subUnits.add( subUnitSubunits, false, (byte)1 );
                }
            }
        }
        // add my direct subunits to the collection
        Collection localSub = unit.collectionValue( "Subunits" );
        if( localSub != null ) {
            for( int i = 0; i < localSub.size(); i++ ) {
                Value v = localSub.get( i );
                DocumentLink localId = v.documentLinkValue();
                localId.setAccessControl( useAccessRights );
                Document localLocation = null;
                try {
                    localLocation = app.getDocument( localId );
                }
                catch( AccessException ex ) {
                    continue;
                }
                catch( DataNotFoundException ex ) {
                    continue;
                }
                subUnits.addDocument( localLocation, (byte)1 );
            }
        }
        return subUnits;
    }

    /**
        return list of all members.
        @param deep
            if it is switched on, all subunit mambers will be in the list
    */

    public CollectionDocument getMembers( boolean deep ) {
        // Loads members with access rights applied.
        return getMembers( deep, true );
    }

    /**
     * Gathers members into a new collection document. With deep, getSubUnits already flattens
     * every descendant, so each of those units only contributes its own direct members. After
     * that, this unit's managers and then its members are appended. Units or people that cannot be
     * read or no longer exist are skipped.
     */
    public CollectionDocument getMembers( boolean deep, boolean useAccessRights ) {
        if( unit == null )
            return null;
        Application app = unit.getApplication();
        CollectionDocument members = new CollectionDocumentImpl( app,
            unit.getDisplayName() + " members" );
        if( deep ) {
            CollectionDocument subUnits = getSubUnits( true, useAccessRights );
            for( int i = 0; i < subUnits.getDocumentCount(); i++ ) {
                DocumentLink unitLink = subUnits.getDocumentLink( i );
                unitLink.setAccessControl( useAccessRights );
                Document subUnit = null;
                try {
                    subUnit = app.getDocument( unitLink );
                }
                catch( AccessException ex ) {
                    continue;
                }
                catch( DataNotFoundException ex ) {
                    continue;
                }
                CollectionDocument subMembers = new Unit( subUnit ).getMembers( false, useAccessRights );
                members.add( subMembers, false, (byte)1 );
            }
        }
        Collection localManagers = unit.collectionValue( "UnitManagers" );
        Collection localMembers = unit.collectionValue( "UnitMembers" );
        // A unit with neither list still returns whatever members its subunits contributed.
        if( localManagers == null && localMembers == null )
            return members;
        if( localManagers != null )
        for( int i = 0; i < localManagers.size(); i++ ) {
            Value v = localManagers.get( i );
            DocumentLink localId = v.documentLinkValue();
            localId.setAccessControl( useAccessRights );
            Document localLocation = null;
            try {
                localLocation = app.getDocument( localId );
            }
            catch( AccessException ex ) {
                continue;
            }
            catch( DataNotFoundException ex ) {
                continue;
            }
            members.addDocument( localLocation, (byte)1 );
        }
        if( localMembers != null )
        for( int i = 0; i < localMembers.size(); i++ ) {
            Value v = localMembers.get( i );
            DocumentLink localId = v.documentLinkValue();
            localId.setAccessControl( useAccessRights );
            Document localLocation = null;
            try {
                localLocation = app.getDocument( localId );
            }
            catch( AccessException ex ) {
                continue;
            }
            catch( DataNotFoundException ex ) {
                continue;
            }
            members.addDocument( localLocation, (byte)1 );
        }
        return members;
    }

}
