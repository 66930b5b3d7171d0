/*
 * Declares the project planning keys as interface constants, so implementing classes use them
 * unqualified. Each SimpleKey takes a parent key, a name and a localized label, and a child must
 * be declared after its parent because it refers to it.
 */
package de.norvovex.projectPlanning.access;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel2.access.PmAcl;

/**
 * Key tree: pm > projectPlanning > forwardCalculation, backwardCalculation, gantt, charts,
 * projectCharts.
 */
public interface ProjectPlanningAcl extends PmAcl {

    AccessControlKey PROJECT_PLANNING =
            new SimpleKey( PM, "projectPlanning", new LocalizedString( "ACL", "Base for project planning functionality" ) );

    AccessControlKey FORWARD_CALCULATION =
            new SimpleKey( PROJECT_PLANNING, "forwardCalculation", new LocalizedString( "ProjectPlanning", "Calculate forwards" ) );

    AccessControlKey BACKWARD_CALCULATION =
            new SimpleKey( PROJECT_PLANNING, "backwardCalculation", new LocalizedString( "ProjectPlanning", "Calculate backwards" ) );

    AccessControlKey GANTT =
            new SimpleKey( PROJECT_PLANNING, "gantt", new LocalizedString( "ProjectPlanning", "Gantt" ) );

    /**
     * Parent of the per-chart keys that ProjectPlanningChartKey creates; PROJECT_CHARTS is the
     * parent of the ProjectPlanningProjectChartKey keys.
     */
    AccessControlKey CHARTS =
            new SimpleKey( PROJECT_PLANNING, "charts", new LocalizedString( "ACL", "Base for project planning charts" ) );

    AccessControlKey PROJECT_CHARTS =
            new SimpleKey( PROJECT_PLANNING, "projectCharts", new LocalizedString( "ACL", "Base for project charts of the project planning" ) );

    /**
     * Old action names start with this prefix, e.g. "ProjectPlanning_Chart_Gantt".
     */
    String ACTION_PREFIX = "ProjectPlanning_";

}
