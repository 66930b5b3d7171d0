package de.norvovex.projectPlanning.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Key of one chart the planning view offers for its plan, e.g. "PSP" or "CriticalPath".
 */
public class ProjectPlanningChartKey extends SimpleKey implements ProjectPlanningAcl {

    public ProjectPlanningChartKey( String chart ) {
        super( CHARTS, chart, new LocalizedString( "ProjectPlanning", chart ) );
    }

}
