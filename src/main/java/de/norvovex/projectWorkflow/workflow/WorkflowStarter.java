/*
 * Puts a link to the job and its estimated-minus-cleared time delta into an argument map for every
 * call. Only when that delta reaches 0.5 does it add the planning dates, look up the workflow
 * starter and configuration components from the application, and start the configured workflow
 * with the map.
 */
package de.norvovex.projectWorkflow.workflow;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.workflow.WorkflowConfig;
import com.infodesire.v20.workflow.WorkflowConfigRealm;
import com.infodesire.v20.workflow.WorkflowConfigRealmType;
import com.infodesire.v20.workflow.WorkflowStarting;

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Job;
import de.norvovex.workflow.constants.ProjectileWorkflow;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the resource clearing confirmation workflow of a job. Dates and workflow components are
 * only gathered, and the workflow started, when the job's estimate exceeds its cleared estimate by
 * at least 0.5.
 */
public class WorkflowStarter {

    public static void start(Application application,
        Employee employee, Job job) {
     
        // Untyped map whose keys become the argument names passed to the started workflow.
        Map args = new HashMap();
        
        args.put("jobLink", new DocumentLink(".", "Default", "Job", new Value(job.getId())));
        
        // Example: estimated 10 and cleared 9.6 give 0.4, so nothing is started; cleared 9.5 gives
        // exactly 0.5, which starts the workflow.
        double timeDelta = job.getEstimatedTime() - job.getClearedEstimatedTime();
        
        args.put("timeDelta", new Double(timeDelta));
        
        if (timeDelta >= 0.5) {
            
            Date clearedBegin = job.getBeginDatePlanning();
            Date clearedEnd = job.getEndDatePlanning();
            
            // Both planning dates must be set when the threshold is reached, since getTime is
            // called on them directly.
            args.put("clearedBegin", new DateTime(clearedBegin.getTime()));
            args.put("clearedEnd", new DateTime(clearedEnd.getTime()));
            
            WorkflowStarting workflowStarting = 
                (WorkflowStarting) application.getComponentOfType(WorkflowStarting.class);

            WorkflowConfigRealm workflowConfigRealm = 
                (WorkflowConfigRealm) application.getComponentOfType(WorkflowConfigRealm.class);
            
            WorkflowConfig workflowConfig = 
                (WorkflowConfig) workflowConfigRealm.find(WorkflowConfigRealmType.WORKFLOW_CONFIG, 
                        ProjectileWorkflow.RESOURCE_CLEARING_CONFIRMATION.getName());

            // The application handed in must be a ServletApplication, because this cast is
            // required to start the workflow.
            workflowStarting.startWorkflow((ServletApplication) application, workflowConfig, args);

        }
       
    }
    
}
