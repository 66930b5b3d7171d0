package de.norvovex.workflow.base.function;

import com.infodesire.v20.access.DirectoryService;
import com.infodesire.v20.access.User;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.workflow.Voter;
import com.infodesire.v20.workflow.user.BsmWorkflowUser;
import com.infodesire.v20.workflow.user.SimpleWorkflowUserGroup;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * For a job, fetch the managers of the units of the job's employee, one workflow user group per
 * unit.
 */
public class UnitManagersJobByUnit {

    private static Logger logger = Logger.getLogger( "bsm.workflow" );


    /**
     * Maps each unit of the job's employee to a group of that unit's managers, who vote as one.
     * A job without employee, or whose employee cannot be loaded, yields an empty map; managers
     * without a rights user are left out.
     */
    public static Map<Unit, Voter> getUnitManagersJobByUnit(
        Job                 job,
        DirectoryService    directoryService,
        User                initiator
    ) {
        Map<Unit, Voter> result = new HashMap<Unit, Voter>();
        try {
            Employee employee = job.getEmployee();
            if ( employee == null || employee.getUnit() == null ) {
                return result;
            }
            Iterator units = employee.getUnit().iterator();
            while ( units.hasNext() ) {
                Unit unit = (Unit) units.next();
                LocalizedString caption = new LocalizedString( "Document", "UnitManagers" );
                caption.append( new LocalizedString( null, unit.getCaption( false ) ) );
                SimpleWorkflowUserGroup managers = new SimpleWorkflowUserGroup( "u" + unit.getId(), caption );
                Iterator unitManagers = unit.getUnitManagers().iterator();
                while ( unitManagers.hasNext() ) {
                    Employee manager = (Employee) unitManagers.next();
                    User user = directoryService.getUser( initiator.getClientId(), manager );
                    if ( user != null ) {
                        managers.add( new BsmWorkflowUser( user ) );
                    }
                }
                result.put( unit, managers );
            }
        } catch ( DataNotFoundException e ) {
            logger.error( "Cannot load employee of job " + job.getId() );
        }
        return result;
    }
}
