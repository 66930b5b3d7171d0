/*
 * Wraps a View that must be set up before it is shown.
 */
package de.norvovex.tracking.progress;

import com.infodesire.v20.gui.View;

public interface ProgressTrackerView {
    public View getView();
    public void setView(View view);
    public void setup();
}
