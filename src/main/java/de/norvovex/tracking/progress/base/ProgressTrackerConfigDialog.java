/*
 * Collects the progress-tracker selection from the user and then serves as the
 * ProgressTrackerConfig handed to the model. The constructor builds an input document with a
 * job-detail checkbox and a project selector; when the dialog reports the OK command, the selected
 * projects are expanded into jobs or processes, optionally narrowed to the current user's
 * responsibilities, and the subclass's configConfirmed receives this dialog itself. The entity
 * list, entity type and duration format are then read from this object, and the independence
 * setting is passed through from the time-tracking settings.
 */
package de.norvovex.tracking.progress.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking.progress.ProgressTrackerConfig;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class ProgressTrackerConfigDialog extends SimpleInputDialog
		implements ExtendedActionListener, ProgressTrackerConfig {


    public ProgressTrackerConfigDialog(Application application, TimeTracker ttConfig) {
        super(application);

        this.ttConfig = ttConfig;
        // The duration format starts from the settings' time-to-completion format, narrowed to a
        // byte; setDurationFormat can override it later.
        this.durationFormat = (byte) ttConfig.getDurationFormatTimeToCompletion();

        Document data = getDocument(true);

        // Unchecked by default, so the tracker lists processes unless the user asks for job
        // detail.
        data.addValue("JobDetail", Value.create(false), false);

        data.addValue("Projects", Value.create((byte) 7), false);
        data.setProperty("Projects", "IsSelectBox", Value.create(true));
        data.setProperty("Projects", "Query", Value.create("ActiveTopProjects"));
        data.setProperty("Projects", "ShowNew", Value.create(false));
        data.setProperty("Projects", "DefaultType", Value.create("DOCUMENT_LINK"));
        data.setProperty("Projects", "AllowedDocumentType", Value.create("Project"));
        data.setProperty("Projects", "AllowedDuplicates", Value.create(false));

        // This dialog registers itself as the action listener, which is how actionPerformed
        // receives the OK command.
        setup(application.getCaption("Application", "Please select"), data, null, this, null, null);
    }


    public void actionPerformed(ActionEvent actionEvent) throws Exception {

        // Entities must be loaded before configConfirmed, because getEntities returns this list
        // and stays null until the first OK.
        if (actionEvent.getActionCommand().equals("OK")) {
            loadEntities();
            configConfirmed(this);
        }
    }


    protected abstract void configConfirmed(ProgressTrackerConfig config);


    /**
     * @see de.norvovex.tracking.progress.ProgressTrackerConfig#getEntityType()
     */

    public EntityType getEntityType() {
        return getDocument().booleanValue("JobDetail") ? EntityType.JOB : EntityType.PROCESS;
    }


    /**
     * Rebuilds the entity list from scratch on each OK: every selected project is flattened into
     * jobs or processes according to getEntityType, and a project whose link cannot be resolved is
     * logged and skipped rather than aborting the load.
     */
    private void loadEntities() {

        this.entities = new ArrayList();

        FlatListConfiguration flatListConfig = new FlatListConfiguration();
        if (getEntityType() == EntityType.JOB) {
            flatListConfig.addJobs();
        } else {
            flatListConfig.addProcesses();
        }
        flatListConfig.addProjects();
        flatListConfig.setIncludeProjects(false);

        Collection projectLinks = getDocument().collectionValue("Projects");
        for (int i = 0; i < projectLinks.size(); i++) {
            projectLinks.get(i).documentLinkValue();
            try {
                Project project = (Project) DocumentEntityFactory.load(getDocument(), "Projects", i);
                entities.addAll(project.flatten(flatListConfig));
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }

        // The responsible filter keeps an entity only when its responsible employee's id equals
        // the user's Employee value; with no current user nothing is filtered. Example: jobs with
        // responsibles A, B, A and user A leave the first and third, but if any job had no
        // responsible all three would be kept.
        if (ttConfig.getFilter_Responsible()) {

            Projectile projectile = ((Projectile) application.getComponentOfType(Projectile.class));
            Document user = projectile.getUser();
            if (user != null) {
                String userId = user.stringValue("Employee");

                ArrayList allEntities = new ArrayList(entities);
                entities.clear();

                for (int i = 0; i < allEntities.size(); i++) {
                    Entity entity = (Entity) allEntities.get(i);
                    Employee employee = null;

                    if (entity.getEntityType() == EntityType.JOB) {
                        Job job = (Job) entity;
                        if (!job.getHasResponsible()) {
                            // If one job is unassigned, just show them all
                            entities = new ArrayList(allEntities);
                            // Restoring from the copy matters because entities was already cleared
                            // and partly refilled by this point.
                            return;
                        } else {
                            employee = job.getResponsible();
                        }
                    } else {
                        de.norvovex.pmkernel.Process process = ((de.norvovex.pmkernel.Process) entity);
                        if (!process.getHasResponsible()) {
                            // If one process is unassigned, just show them all
                            entities = new ArrayList(allEntities);
                            return;
                        } else {
                            employee = process.getResponsible();
                        }
                    }

                    // An entity flagged as having a responsible but returning a null employee is
                    // dropped.
                    if (employee != null && employee.getId().equals(userId)) {
                        entities.add(entity);
                    }
                }

            }
        }
    }


    /* (non-Javadoc)
     * @see de.norvovex.tracking.progress.ProgressTrackerConfig#getEntities()
     */

    public List getEntities() {
        return this.entities;
    }


    private List entities;
    private TimeTracker ttConfig;

    /* (non-Javadoc)
     * @see de.norvovex.tracking.progress.ProgressTrackerConfig#getIndependentStateAndTimeToCompletion()
     */
    public boolean getIndependentStateAndTimeToCompletion() {
        return ttConfig.getIndependentStateAndTimeToCompletion();
    }

    private byte durationFormat;

    public byte getDurationFormat() {
        return durationFormat;
    }

    public void setDurationFormat(byte durationFormat) {
        this.durationFormat = durationFormat;
    }


}
