/*
 * Lets the user choose projects and whether to work at job or process level, then serves as the
 * tracker configuration itself. The dialog document holds a boolean "JobDetail" and a "Projects"
 * select box of project links. When OK is pressed, the entities of the chosen projects are loaded
 * first and the abstract configConfirmed is called with this dialog, so a subclass decides what
 * happens next. The independence flag is read live from TTConfig, while the duration format is
 * copied from it once and can then be changed here.
 */
package de.norvovex.tracking.progress.base;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.SimpleInputDialog;

import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.tracking.progress.ProgressTrackerConfig;
import de.norvovex.tracking_2.TTConfig;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class ProgressTrackerConfigDialog extends SimpleInputDialog implements ExtendedActionListener, ProgressTrackerConfig {
    /**
     * Null until the first OK; rebuilt from scratch on each OK.
     */
    private List entities;
    private TTConfig ttConfig;
    public ProgressTrackerConfigDialog( Application application, TTConfig ttConfig ) {
        super(application);
        this.ttConfig = ttConfig;
        // Only the starting value comes from TTConfig; setDurationFormat changes this copy, not
        // TTConfig.
        this.durationFormat = ttConfig.getDurationFormatTimeToCompletion();
        Document data = getDocument(true);
        // JobDetail starts false, so getEntityType gives PROCESS unless the user ticks it.
        data.addValue("JobDetail",Value.create(false),false);
        data.addValue("Projects",Value.create((byte) 7),false);
        data.setProperty("Projects","IsSelectBox",Value.create(true));
        data.setProperty("Projects","Query",Value.create("ActiveTopProjects"));
        data.setProperty("Projects","ShowNew",Value.create(false));
        data.setProperty("Projects","DefaultType",Value.create("DOCUMENT_LINK"));
        data.setProperty("Projects","AllowedDocumentType",Value.create("Project"));
        data.setProperty("Projects","AllowedDuplicates",Value.create(false));
        setup(
            application.getCaption("Application","Please select"),
            data,
            null,
            this,
            null
        );
    }
    
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        // Any other command, such as cancel, does nothing here.
        if( actionEvent.getActionCommand().equals("OK") ) {
            // Must run before configConfirmed, because consumers read getEntities right away; the
            // model's constructor does so through reload.
            loadEntities();
            configConfirmed(this);
        }
    }

    protected abstract void configConfirmed( ProgressTrackerConfig config );
    
    public EntityType getEntityType() {
        return getDocument().booleanValue("JobDetail") ? EntityType.JOB : EntityType.PROCESS;
    }
    
    private void loadEntities() {
        entities = new ArrayList();
        FlatListConfiguration flatListConfig = new FlatListConfiguration();
        if( getEntityType() == EntityType.JOB ) {
            flatListConfig.addJobs();
        } else {
            flatListConfig.addProcesses();
        }
        flatListConfig.addProjects();
        flatListConfig.setIncludeProjects(false);
        Collection projectLinks = getDocument().collectionValue("Projects");
        // With no project chosen the loop does not run and the entity list stays empty but
        // non-null.
        for( int i = 0; i < projectLinks.size(); i++ ) {
            DocumentLink link = projectLinks.get(i).documentLinkValue();
            try {
                Project project = ( Project )DocumentEntityFactory.load(link,application);
                entities.addAll(project.flatten(flatListConfig));
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
    }
    
    public List getEntities() {
        return entities;
    }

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
