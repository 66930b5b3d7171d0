/*
 * Column for the Phase text, which JobBasedColumn shows only on rows backed by a single job.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

public class PhaseColumn extends JobBasedColumn {
    

    public PhaseColumn () {
        super();
        setCaption (new LocalizedString("Document", "Phase"));
        setField ("Phase");
    }



}
