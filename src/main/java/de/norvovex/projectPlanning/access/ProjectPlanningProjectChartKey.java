package de.norvovex.projectPlanning.access;

import com.infodesire.v20.access.acl.base.SimpleKey;
import com.infodesire.v20.locale.LocalizedString;

/**
 * Key of one project chart the planning view offers, e.g. "ProjectOverview" or "MTA".
 */
public class ProjectPlanningProjectChartKey extends SimpleKey implements ProjectPlanningAcl {

    public ProjectPlanningProjectChartKey( String chart ) {
        super( PROJECT_CHARTS, chart, new LocalizedString( "ProjectPlanning", chart ) );
    }

}
