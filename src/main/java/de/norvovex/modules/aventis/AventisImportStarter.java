package de.norvovex.modules.aventis;

import com.infodesire.v20.application.GeneralAction;

/**
 * Menu action of the Aventis import: runs the import of the session's Aventis feature.
 */
public class AventisImportStarter extends GeneralAction
{

    public void perform( Object source )
    {
        ( (Aventis) application.getData( "Aventis" ) ).importAventis();
    }

}
