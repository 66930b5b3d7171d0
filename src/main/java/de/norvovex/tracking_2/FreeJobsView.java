/*
 * Lists the jobs that base.getFreeJobs returns for two filter flags and lets the user claim one.
 * The constructor turns both filters on, builds the grid with install and then registers one
 * action listener that handles every button command. Each install clears and rebuilds all
 * components and stores the fetched list in shownJobs, which the row buttons index into. Claiming
 * reloads the job and, while it is still free, assigns the current employee, clears Free, saves,
 * reloads base and closes the view. When the configuration enables duplicating free jobs, a yes/no
 * dialog comes first and its answer is handled by key in the CopyFreeJob_ or Ignore_ branch.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.gui.view.LocalizeableComponent;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking_2.config.TTConfigAdapter;

import java.awt.Color;
import java.awt.event.ActionEvent;

public class FreeJobsView extends BasicView {
    
    /**
     * Supplies the free jobs list, the current employee for claims, and the reload that runs after
     * each successful claim.
     */
    protected TimeTrackerBase base;
    /**
     * Passed with filterUnit to getFreeJobs; both start true and each is flipped by its own toggle
     * button, which rebuilds the grid.
     */
    protected boolean filterOccupation;
    protected boolean filterUnit;
    /**
     * The list the current grid was built from; row indices in GetJob_ commands are only valid
     * against this list, so it must be replaced together with the grid.
     */
    private ValueList shownJobs;
    
    public FreeJobsView( TimeTrackerBase base ) {
        
        super(base.getApplication());
        
        this.base = base;
        
        getDocument( true );
        
        filterOccupation = true;
        filterUnit = true;
        
        setProperty("Caption", new Value(application.getCaption("TimeTracker", "FreeJobsView")));
        
        // Builds the grid from the flags assigned just above, so they must be set first.
        install();
        
        setActionListener();
        
    }
    
    /**
     * Rebuilds the whole view from a fresh getFreeJobs call. The help label sits at row 0, the
     * filter toggles at rows 2 and 3 and the column headers at row 5. From row 6 there is one job
     * per row, using columns 0, 2, 4 and 6 for job, project, estimated time and the claim button.
     */
    protected void install() {
        
        // Removes the previous build's components so a rebuild after a toggle starts from an empty
        // view.
        clear();
        
        ValueList freeJobs = base.getFreeJobs( filterOccupation, filterUnit );
        shownJobs = freeJobs;
        ViewComponent component = null;
        
        int maxX = 8;
        
        Color shaded2 = application.getSystemProperty("Shaded2").colorValue();
        
        // Type 1 components are cast to labels and type 2 components to buttons throughout; this
        // help label spans all eight columns of maxX, covering the job columns 0 to 6 below.
        component = createViewComponent((byte) 1, "Label_MessageCaption", 0, 0, maxX, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "FreeJobsViewHelp"));
        ((LabelComponent) component).setFontSize(2);
        component.setBackgroundColor(shaded2);
        ((LocalizeableComponent) component).setAutoTranslate( false );
        
        int y = 2;
        
        // Section Filter Categories
        
        component = createViewComponent((byte) 1, "FreeJobsList_FilterOccupations_Description", 0, y, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "Filter Occupations"));
        
        component = createViewComponent((byte) 2, "FreeJobsList_FilterOccupations", 2, y, 1, 1);
        // The checkbox image mirrors the current flag; the command set below reaches the listener
        // without its actionEvent: prefix, as ToggleFilterOccupations.
        if ( filterOccupation ) {
            ((LabelComponent) component).setImage( "checked_b1_lightgray_22.gif" );
        } else {
            ((LabelComponent) component).setImage( "unchecked_b1_lightgray_22.gif" );
        }
        ((ButtonComponent) component).setOnAction("actionEvent:ToggleFilterOccupations");
        ((LabelComponent) component).setToolTip(application.getCaption("TimeTracker", "Toggle Filter Occupations"));
        
        y++;
        
        component = createViewComponent((byte) 1, "FreeJobsList_FilterUnits_Description", 0, y, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "Filter Units"));
        
        component = createViewComponent((byte) 2, "FreeJobsList_FilterUnits", 2, y, 1, 1);
        if ( filterUnit ) {
            ((LabelComponent) component).setImage( "checked_b1_lightgray_22.gif" );
        } else {
            ((LabelComponent) component).setImage( "unchecked_b1_lightgray_22.gif" );
        }
        ((ButtonComponent) component).setOnAction("actionEvent:ToggleFilterUnits");
        ((LabelComponent) component).setToolTip(application.getCaption("TimeTracker", "Toggle Filter Units"));
        
        y++;
        // The second increment leaves row 4 empty between the filters and the job table.
        y++;
        
        // Section Jobs
        
        component = createViewComponent((byte) 1, "FreeJobsList_JobHeader", 0, y, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "Job"));
        component.setBackgroundColor(application.getSystemProperty("Shaded1").colorValue());
        
        component = createViewComponent((byte) 1, "FreeJobsList_ProjectHeader", 2, y, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "Project"));
        component.setBackgroundColor(application.getSystemProperty("Shaded1").colorValue());
        
        component = createViewComponent((byte) 1, "FreeJobsList_EstimatedTimeHeader", 4, y, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "EstimatedTime"));
        component.setBackgroundColor(application.getSystemProperty("Shaded1").colorValue());
        
        component = createViewComponent((byte) 1, "FreeJobsList_GetJobHeader", 6, y, 1, 1);
        ((LabelComponent) component).setCaption(application.getCaption("TimeTracker", "GetJob"));
        component.setBackgroundColor(application.getSystemProperty("Shaded1").colorValue());
        
        y++;
        
        // Component names and GetJob_ commands carry the list index i, not the job key. The
        // handler resolves the index against this list.
        for (int i = 0; i < freeJobs.size(); i++) {
            
            // Each list entry is a link that is resolved to its job document; an empty list leaves
            // only the headers.
            Document job = ((DocumentLink) freeJobs.get( i ).documentLinkValue()).getDocument();
            
            component = createViewComponent((byte) 1, "FreeJobsList_0_" + i, 0, y, 1, 1);
            ((LabelComponent) component).setCaption(job.getDisplayName(false));
            
            // The project column shows the caption of the job's Project link.
            component = createViewComponent((byte) 1, "FreeJobsList_2_" + i, 2, y, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(job.documentLinkValue("Project"), false));
            
            component = createViewComponent((byte) 1, "FreeJobsList_4_" + i, 4, y, 1, 1);
            ((LabelComponent) component).setCaption(job.stringValue("EstimatedTime"));
            
            component = createViewComponent((byte) 2, "FreeJobsList_6_" + i, 6, y, 1, 1);
            ((LabelComponent) component).setImage("perform_b1_green_22.gif");
            ((ButtonComponent) component).setOnAction("actionEvent:GetJob_" + i);
            
            y++;
            
        }
        
        // Shows the rebuilt components once they are all in place.
        redisplay();
        
    }
    
    /**
     * Installs the single listener for every command of this view. The checks are separate ifs,
     * but no command name matches another branch's test, so at most one branch runs per event.
     */
    protected void setActionListener() {
        
        setActionListener(new ExtendedActionListener() {
            
            public synchronized void actionPerformed(ActionEvent e) throws Exception {
                
                if ( e.getActionCommand().equals( "ToggleFilterUnits" ) ) {
                    // Flips the filter and rebuilds, which also refetches the list and replaces
                    // shownJobs.
                    filterUnit = ! filterUnit;
                    install();
                }
                
                if ( e.getActionCommand().equals( "ToggleFilterOccupations" ) ) {
                    filterOccupation = ! filterOccupation;
                    install();
                }
                
                if ( e.getActionCommand().startsWith( "GetJob_" ) ) {
                    
                    // Drops the seven characters of GetJob_, so GetJob_3 yields index 3.
                    String line = e.getActionCommand().substring( 7 );
                    int index = new Value( line ).intValue();
                    // The index is looked up in the list built by the last install(), so it
                    // matches the clicked row.
                    ValueList freeJobs = shownJobs;
                    Document job = ((DocumentLink) freeJobs.get( index ).documentLinkValue()).getDocument();
                    
                    // Reloads the job so the Free check and the key read below see its stored
                    // state, not the state from when the grid was built.
                    job.reload();
                    
                    TTConfigAdapter configAdapter = (TTConfigAdapter) application.getComponentOfType(TTConfigAdapter.class);
                    TimeTracker ttConfig = configAdapter.getConfig();
                    
                    // With the duplicate option on, nothing is changed here; the dialog's answer
                    // comes back later as a CopyFreeJob_ or Ignore_ command that carries the job
                    // key.
                    if (ttConfig.getButton_DuplicateFreeJob()) {
                        
                        String[] options = new String[2];
                        // The two commands are paired in order with the captions from
                        // yesNoCaptions: the first copies the job, the second claims it without a
                        // copy.
                        options[0] = "actionEvent:CopyFreeJob_" + job.stringValue("Job");
                        options[1] = "actionEvent:Ignore_" + job.stringValue("Job");
                        
                        ViewDialog dialog =
                            new ViewDialog((byte) 4,
                                            application.getCaption("TimeTracker", "Would you like to create a copy of this free job?"),
                                            null, options, ViewDialog.yesNoCaptions(application));
                        showDialog( dialog );
                        
                    } else {
                        
                        // A job taken by someone else since the list was built is skipped without
                        // a message, and the view stays open.
                        if (job.booleanValue("Free")) {
                            
                            job.setValue("Employee", new DocumentLink(base.getEmployee()));
                            job.setValue("Free", false);
                            
                            job.save(true);
                            
                            // Refreshes base after the save, then closes the view that raised the
                            // event.
                            base.reload( false, true );
                            
                            application.close(((View) e.getSource()));
                            
                        }
                        
                    }
                    
                }
                
                if ( e.getActionCommand().startsWith( "CopyFreeJob_" ) ) {
                    
                    // Drops the twelve characters of CopyFreeJob_, leaving the job key.
                    String jobKey = e.getActionCommand().substring(12);
                    // Looks the job up by key in the Default store, with access control switched
                    // off on the link.
                    DocumentLink link = new DocumentLink(".", "Default", "Job", new Value(jobKey));
                    link.setAccessControl(false);
                    
                    Document copyJob = null;
                    
                    // A failed lookup is reported through handleException and leaves copyJob null,
                    // so nothing is saved, yet the view is still closed below.
                    try {
                        copyJob = application.getDocument(link);
                    } catch (DataNotFoundException ex) {
                        application.handleException( ex );
                    } catch (AccessException ex) {
                        application.handleException( ex );
                    }
                    
                    if (copyJob != null) {
                        
                        copyJob.reload();
                        if (copyJob != null && copyJob.booleanValue("Free")) {
                            
                            // The copy is built from the original and stays free for others, while
                            // the original is claimed below. The copy's Employee is taken from the
                            // original before the original's Employee is overwritten, so this
                            // order must stay.
                            Document doc = new DocumentImpl(copyJob, true, true);
                            
                            doc.setValue("Employee", new Value(copyJob.getValue("Employee")));
                            doc.setValue("Free", true);
                            doc.save(true);
                            
                            copyJob.setValue("Employee", new DocumentLink(base.getEmployee()));
                            copyJob.setValue("Free", false);
                            
                            copyJob.save(true);
                            
                            base.reload( false, true );
                            
                        }
                        
                    }
                    
                    // Closes the view whether or not anything was copied or claimed.
                    application.close(((View) e.getSource()));
                    
                }
                
                if ( e.getActionCommand().startsWith( "Ignore_" ) ) {
                    
                    // Drops "Ignore_". This branch claims the original without making a copy, and
                    // only while it is still free.
                    String jobKey = e.getActionCommand().substring(7);
                    DocumentLink link = new DocumentLink(".", "Default", "Job", new Value(jobKey));
                    link.setAccessControl(false);
                    
                    Document copyJob = null;
                    
                    // Same lookup and failure handling as in the copy branch.
                    try {
                        copyJob = application.getDocument(link);
                    } catch (DataNotFoundException ex) {
                        application.handleException( ex );
                    } catch (AccessException ex) {
                        application.handleException( ex );
                    }
                    
                    if (copyJob != null) {
                        
                        copyJob.reload();
                        if (copyJob != null && copyJob.booleanValue("Free")) {
                            
                            copyJob.setValue("Employee", new DocumentLink(base.getEmployee()));
                            copyJob.setValue("Free", false);
                            
                            copyJob.save(true);
                            
                            base.reload( false, true );
                            
                        }
                        
                    }
                    
                    // Closes the view whether or not the job was still free.
                    application.close(((View) e.getSource()));
                    
                }
                
            }
            
        });
        
    }
    
}
