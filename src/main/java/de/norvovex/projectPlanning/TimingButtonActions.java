package de.norvovex.projectPlanning;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewCallback;
import com.infodesire.v20.gui.constants.ViewCallbackType;

import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.DocumentEntityFactory;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * The timing arrows of the planning view: the action command is the number of a timing, which
 * opens that timing's document. When the timing is then saved or deleted, the listener is told.
 */
public class TimingButtonActions implements ExtendedActionListener, ViewCallback {

    private Application application;
    private ProjectTimingViewListener listener;
    /**
     * Filled by the planning view each time it lays out its rows.
     */
    private Map<Integer, ProjectTiming> timingsById;

    public TimingButtonActions( Application application, DocumentEntityFactory entityFactory,
            ProjectTimingViewListener listener, Map<Integer, ProjectTiming> timingsById ) {
        this.application = application;
        this.listener = listener;
        this.timingsById = timingsById;
    }

    /**
     * A number that names no timing of the last layout does nothing.
     */
    public void actionPerformed( ActionEvent event ) throws Exception {
        ProjectTiming timing = timingsById.get( Integer.valueOf( event.getActionCommand() ) );
        if ( timing == null )
            return;
        application.show( ( (DocumentBasedEntity) timing ).getDocument() );
        // The callbacks attach to the view show made current.
        View view = application.getCurrentView();
        view.addCallback( ViewCallbackType.AFTER_UPDATE, this );
        view.addCallback( ViewCallbackType.AFTER_DELETE, this );
    }

    public void callBack( ViewCallbackType type, View source ) {
        if ( type == ViewCallbackType.AFTER_DELETE )
            listener.projectTimingDeleted();
        else
            listener.projectTimingChanged();
    }

}
