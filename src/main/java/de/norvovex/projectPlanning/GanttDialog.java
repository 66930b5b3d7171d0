/*
 * Builds a read-only grid of a project tree with its planned dates and, for a calculation result,
 * lets the user save that plan. The constructor walks collect's list once to lay out the rows,
 * adds the buttons below them, shows the log if it has entries and installs a listener that closes
 * the dialog after any button. collect and apply share one depth-first walk: with the view's
 * configuration it picks the visible rows, and without one it picks everything to save. apply then
 * empties the caller's changedEntities set and calls mainView.projectTimingChanged.
 */
package de.norvovex.projectPlanning;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.util.DateTime;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The Gantt view of a project as the planning view shows it: one row per project, process, job and
 * milestone that the configuration shows and the planning view finds relevant, with its planned
 * begin and end. Shown for the result of a calculation (with its log), the dialog offers to apply
 * the calculated plan: its entities are saved and the planning view is reloaded.
 */
public class GanttDialog extends BasicView {

    /**
     * Supplies the application, the isRelevant filter for rows and the projectTimingChanged
     * callback used after apply.
     */
    private MainView mainView;
    private Project project;
    /**
     * Owned by the caller; apply clears it in place, so the caller's own set ends up empty.
     */
    private Set<Entity> changedEntities;
    private MemoryLog log;

    /**
     * @param showButtons whether the dialog offers its buttons (Apply for a calculation, Close)
     */
    public GanttDialog( MainView mainView, Project project, GanttConfiguration configuration,
            Set<Entity> changedEntities, MemoryLog log, boolean showButtons ) {

        super( mainView.getApplication() );
        this.mainView = mainView;
        this.project = project;
        this.changedEntities = changedEntities;
        this.log = log;

        setCaption( application.getCaption( "ProjectPlanning", "Gantt" ) + " " + project.getCaption( false ) );
        getDocument( true );

        // Grid row of the next entity: column 0 holds its caption, column 1 its begin and column 2
        // its end. The row number keeps component names unique, e.g. "Begin_2" on the third row.
        int y = 0;
        for ( Iterator i = collect( project, configuration ).iterator(); i.hasNext(); y++ ) {
            Entity entity = (Entity) i.next();
            ViewComponent c = createViewComponent( (byte) 1, "Entity_" + y, 0, y, 1, 1 );
            ( (LabelComponent) c ).setCaption( entity.getCaption( true ) );
            c = createViewComponent( (byte) 1, "Begin_" + y, 1, y, 1, 1 );
            ( (LabelComponent) c ).setCaption( format( begin( entity ) ) );
            c = createViewComponent( (byte) 1, "End_" + y, 2, y, 1, 1 );
            ( (LabelComponent) c ).setCaption( format( end( entity ) ) );
        }

        if ( showButtons ) {
            // The loop leaves y at the entity count, so this skips one row: with three entities on
            // rows 0 to 2, the buttons go on row 4.
            y++;
            ViewComponent c;
            // Apply appears only when there is a log, i.e. for a calculation result; Close sits in
            // column 1 either way.
            if ( log != null ) {
                c = createViewComponent( (byte) 2, "Apply", 0, y, 1, 1 );
                ( (LabelComponent) c ).setCaption( application.getCaption( "ProjectPlanning", "Apply" ) );
                ( (ButtonComponent) c ).setOnAction( "actionEvent:Apply" );
            }
            c = createViewComponent( (byte) 2, "Close", 1, y, 1, 1 );
            ( (LabelComponent) c ).setCaption( application.getCaption( "Button", "Close" ) );
            ( (ButtonComponent) c ).setOnAction( "actionEvent:Close" );
        }

        // A null or empty log shows nothing.
        if ( log != null && log.size() > 0 ) {
            showLog( log, false, true );
        }

        setActionListener( new ExtendedActionListener() {
            public void actionPerformed( ActionEvent event ) throws Exception {
                // If apply throws, the exception leaves the listener before close is reached, so
                // the dialog stays open.
                if ( event.getActionCommand().equals( "Apply" ) ) {
                    apply();
                }
                application.close( GanttDialog.this );
            }
        } );
    }

    /**
     * Saves the calculated plan and shows it in the planning view, whose own edits are dropped.
     */
    protected void apply() throws Exception {
        // A null configuration skips the show flags and isRelevant, so every project, job and
        // milestone in the tree is saved, not only the rows shown.
        for ( Iterator i = collect( project, null ).iterator(); i.hasNext(); ) {
            ( (Entity) i.next() ).save();
        }
        changedEntities.clear();
        mainView.projectTimingChanged();
    }

    /**
     * The project's tree in display order; without a configuration every project, job and
     * milestone (processes are saved through their jobs).
     */
    private List collect( Project project, GanttConfiguration configuration ) {
        List result = new ArrayList();
        collect( project, configuration, result );
        return result;
    }

    private void collect( Project project, GanttConfiguration configuration, List result ) {
        // The order is depth-first: the project, then its processes and jobs in job order, then
        // its milestones, then each subproject handled the same way.
        if ( configuration == null || ( configuration.getShowProjects() && mainView.isRelevant( project ) ) )
            result.add( project );
        List processes = new ArrayList();
        for ( Iterator i = project.getJobs().iterator(); i.hasNext(); ) {
            Job job = (Job) i.next();
            if ( configuration == null ) {
                result.add( job );
                continue;
            }
            // A process is listed just before its first job. processes holds each process once per
            // project call, so later jobs of the same process add nothing and its relevance is
            // checked only once.
            if ( configuration.getShowProcesses() && !processes.contains( job.getProcess() ) ) {
                processes.add( job.getProcess() );
                if ( mainView.isRelevant( job.getProcess() ) )
                    result.add( job.getProcess() );
            }
            if ( configuration.getShowJobs() && mainView.isRelevant( job ) )
                result.add( job );
        }
        for ( Iterator i = project.getMilestones().iterator(); i.hasNext(); ) {
            Milestone milestone = (Milestone) i.next();
            if ( configuration == null || ( configuration.getShowMilestones() && mainView.isRelevant( milestone ) ) )
                result.add( milestone );
        }
        for ( Iterator i = project.getSubprojects().iterator(); i.hasNext(); ) {
            collect( (Project) i.next(), configuration, result );
        }
    }

    /**
     * A milestone answers with its one date here and in end; any entity that is not a project, job
     * or milestone is cast to Process.
     */
    private Date begin( Entity entity ) {
        if ( entity instanceof Project )
            return ( (Project) entity ).getProjectBeginDatePlanning();
        if ( entity instanceof Job )
            return ( (Job) entity ).getBeginDatePlanning();
        if ( entity instanceof Milestone )
            return ( (Milestone) entity ).getDate();
        return ( (de.norvovex.pmkernel.Process) entity ).getBeginDatePlanning();
    }

    private Date end( Entity entity ) {
        if ( entity instanceof Project )
            return ( (Project) entity ).getProjectEndDatePlanning();
        if ( entity instanceof Job )
            return ( (Job) entity ).getEndDatePlanning();
        if ( entity instanceof Milestone )
            return ( (Milestone) entity ).getDate();
        return ( (de.norvovex.pmkernel.Process) entity ).getEndDatePlanning();
    }

    private static String format( Date date ) {
        // A missing date gives an empty cell.
        return date == null ? "" : new DateTime( date ).getDateString();
    }

}
