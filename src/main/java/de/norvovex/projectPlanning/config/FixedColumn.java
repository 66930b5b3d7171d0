/*
 * Column for the Fixed flag with a localized caption; ProcessBasedColumn decides which rows leave
 * it absent.
 */
package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

public class FixedColumn extends ProcessBasedColumn {
    
    public final static String FIELD_NAME = "Fixed";


    public FixedColumn () {
        super();
        setCaption (new LocalizedString("Document", "Fixed"));
        setField (FIELD_NAME);
    }

    
    
}
