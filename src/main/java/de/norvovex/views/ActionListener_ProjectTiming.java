/*
 * Limits editing of a timing document that links to a process-group job. On "BeforeViewCreation"
 * or "AfterToolbarAction" it loads JobA and, if needed, JobB. If either job has a true
 * "ProcessGroup" flag and the user's access is above 2, it caps the document's static access right
 * at 2 and redraws the view. Other commands are ignored.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 *
 * Gruppen Jobs dürfen nicht verändert werden
 *
 */
public class ActionListener_ProjectTiming implements ExtendedActionListener  {

  public void actionPerformed(ActionEvent e) throws Exception {

    if (e.getActionCommand().equals("BeforeViewCreation") || e.getActionCommand().equals("AfterToolbarAction")) {

        View v = (View) e.getSource();
        Document timing = v.getDocument();
        Application application = timing.getApplication();

        // Becomes true as soon as one of the two linked jobs is a process group.
        boolean group = false;

        DocumentLink jobALink = timing.documentLinkValue("JobA");
        if (jobALink != null) {

            // Access control is switched off on the link before the job is loaded.
            jobALink.setAccessControl(false);
            try {

                Document jobA = application.getDocument(jobALink);
                if (jobA.hasValue("ProcessGroup") && jobA.booleanValue("ProcessGroup")) {
                    group = true;
                }
            }
            catch (DatastoreException ex) {
                // A failed load is logged, and that job then counts as not being a group.
                application.log(ex);
            }
        }

        DocumentLink jobBLink = timing.documentLinkValue("JobB");
        // JobB is loaded only when JobA did not already mark the timing as a group.
        if (!group && jobBLink != null) {

            jobBLink.setAccessControl(false);
            try {

                Document jobB = application.getDocument(jobBLink);
                if (jobB.hasValue("ProcessGroup") && jobB.booleanValue("ProcessGroup")) {
                    group = true;
                }
            }
            catch (DatastoreException ex) {
                application.log(ex);
            }
        }

        // Only access values above 2 are lowered. Access of 2 or less is left unchanged.
        // rightsChanged and redisplay run only when the cap is set.
        if (group && application.getAccessManager().getAccess(timing) > 2) {
            timing.setProperty("StaticAccessRight", new Value(2));
            timing.rightsChanged();
            v.redisplay();
        }
    }

  }

}
