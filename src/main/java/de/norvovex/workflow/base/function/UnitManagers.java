/*
 * Looks up the caller's directory document and derives from its link, through Employee, the name
 * of the unit managers group. It returns that group's users, each wrapped as a BsmWorkflowUser, in
 * a HashSet. A datastore failure while loading the group is logged and gives null instead of a
 * set, so callers must allow for null.
 */
package de.norvovex.workflow.base.function;

import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.Group;
import com.infodesire.v20.access.User;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.workflow.WorkflowUser;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.project.Employee;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * For a given user, fetch the members of the unit managers group
 * of the user's unit as WorkflowUsers.
 */
public class UnitManagers {

    private static Logger logger = Logger.getLogger( "bsm.workflow" );


    public static Set getUnitManagers(
        WorkflowUser        caller,
        AccessManager       accessManager,
        DirectoryService    directories
    ) {
        //fetch caller
        User user = (User) caller.getRealUser();
        Document userDoc = (Document) directories.remapUser( user );

        //fetch unit managers group
        String unitManagersGroupName = Employee.getUnitManagersGroupName(
            userDoc.createDocumentLink() );
        Group g = null;
        try {
            g = accessManager.getGroupByName( unitManagersGroupName );

            Set result = new HashSet();
            Iterator iUsers = g.getUsers( true ).iterator();
            while ( iUsers.hasNext() ) {
                User u          = (User) iUsers.next();
                WorkflowUser wu = new BsmWorkflowUser( u );
                result.add( wu );
            }
            return result;

        } catch ( DatastoreException e ) {
            logger.error( "Cannot load unit managers group of caller: "
                + user );
            // Returning null keeps a load failure apart from a group without members, which gives
            // an empty set.
            return null;
        }
    }
}
