/*
 * Assembles the project area node with four kinds of children: a top projects action, the injected
 * new project action, a Create node given the document type list of Project alone, and one
 * ProjectChartNode per chart action known when the constructor runs. Every child key is built
 * under PROJECT_AREA_KEY.
 */
package de.norvovex.area.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.area.impl.AreaNode;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.build.impl.ActionBuildNode;
import com.infodesire.v20.build.impl.SimpleBuildKey;
import com.infodesire.v20.build.standard.StandardApplicationBuilder;
import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.access.acl.ProjectileAcl;
import de.norvovex.area.project.actions.ActiveTopProjectsAction;
import de.norvovex.area.project.actions.CreateProjectAction;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The project area: active top projects, the new project wizard, the documents to create, and a
 * node for each project chart.
 */
public class ProjectArea extends AreaNode implements ApplicationComponent {

    /**
     * The area key hangs under StandardApplicationBuilder.AREAS_KEY. ActiveTopProjectsAction also
     * receives it.
     */
    public static final BuildKey PROJECT_AREA_KEY
        = new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, "projectarea" );


    public ProjectArea( Application application,
                        CreateProjectAction createProjectAction,
                        ProjectAreaCharts projectAreaCharts ) {

        super( PROJECT_AREA_KEY
             , "project"
             , new LocalizedString( "Application", "Projects" )
             , ProjectileAcl.PROJECT_AREA
             );

        // Unlike createProjectAction, the top projects action is created here rather than
        // injected, and it gets the area key.
        add( new ActionBuildNode( new SimpleBuildKey( PROJECT_AREA_KEY, "topprojects" )
                                , new ActiveTopProjectsAction( PROJECT_AREA_KEY ) ) );

        add( new ActionBuildNode( new SimpleBuildKey( PROJECT_AREA_KEY, "newproject" )
                                , createProjectAction ) );

        add( new ProjectCreateNewDocumentsNode( application
                                              , this
                                              , new SimpleBuildKey( PROJECT_AREA_KEY, "create" )
                                              , "new"
                                              , new LocalizedString( "Application", "Create" )
                                              , ProjectileAcl.CREATE_PROJECTS
                                              , "Default"
                                              , Arrays.asList( "Project" ) ) );

        // Each chart node asks for Start, End and Period before its chart runs.
        Iterator<String> i = projectAreaCharts.getChartActions().iterator();
        // getChartActions is read once, here. A chart registered after the area is built gets no
        // node, an empty list adds none, and a name listed twice gives two nodes with the same
        // key.
        while ( i.hasNext() ) {
            String chartAction = i.next();
            // The chart action name serves both as the key suffix and as the caption key in the
            // Chart bundle.
            add( new ProjectChartNode( application
                                     , this
                                     , new SimpleBuildKey( PROJECT_AREA_KEY, chartAction )
                                     , "chart"
                                     , new LocalizedString( "Chart", chartAction )
                                     , ProjectileAcl.PROJECT_CHARTS ) );
        }

    }
}
