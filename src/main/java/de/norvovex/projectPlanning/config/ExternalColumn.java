/*
 * Column for the External flag, which only rows whose fields come from a single job show.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

public class ExternalColumn extends JobBasedColumn {
    

    public ExternalColumn () {
        super();
        setCaption (new LocalizedString("Document", "External"));
        setField ("External");
    }



}
