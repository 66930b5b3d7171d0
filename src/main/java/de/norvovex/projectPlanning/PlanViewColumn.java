package de.norvovex.projectPlanning;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;

/**
 * A column of the project planning view.
 */
public interface PlanViewColumn {

    /**
     * 1 for icon columns, 2 for button columns, 3 for field columns.
     */
    byte getType();

    LocalizedString getCaption();

    void setCaption( LocalizedString caption );

    boolean getVisible();

    void setVisible( boolean visible );

    /**
     * True if the column shows nothing for the entity (null stands for a new row).
     */
    boolean getAbsent( Entity entity, boolean firstOfGroup );

    /**
     * True if the column shows a duration, in the view's duration format.
     */
    boolean isTimeColumn();

    String getImage( Entity entity );

    LocalizedString getToolTip();

    /**
     * The action command of a button column; the row key is put in front of it.
     */
    String getAction();

}
