package de.norvovex.projectPlanning.config;

import com.infodesire.v20.locale.LocalizedString;

import de.norvovex.pmkernel.Entity;
import de.norvovex.projectPlanning.PlanViewColumn;

/**
 * What every column keeps: caption, visibility, image, tool tip and action. A column is visible
 * and present for every entity until a subclass or the configuration says otherwise.
 */
public abstract class AbstractColumn implements PlanViewColumn {

    private LocalizedString caption = new LocalizedString( null, "" );

    public LocalizedString getCaption() {
        return caption;
    }

    public void setCaption( LocalizedString caption ) {
        this.caption = caption;
    }

    private boolean visible = true;

    public boolean getVisible() {
        return visible;
    }

    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    public boolean getAbsent( Entity entity, boolean firstOfGroup ) {
        return false;
    }

    public boolean isTimeColumn() {
        return false;
    }

    private String image;

    /**
     * The same image for every entity.
     */
    public String getImage( Entity entity ) {
        return image;
    }

    public void setImage( String image ) {
        this.image = image;
    }

    private LocalizedString toolTip;

    public LocalizedString getToolTip() {
        return toolTip;
    }

    public void setToolTip( LocalizedString toolTip ) {
        this.toolTip = toolTip;
    }

    private String action;

    public String getAction() {
        return action;
    }

    public void setAction( String action ) {
        this.action = action;
    }

}
