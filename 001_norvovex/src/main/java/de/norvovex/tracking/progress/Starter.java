/*
 * Opens the progress tracker in two steps: it first shows a configuration dialog, and only when
 * that dialog is confirmed does it build the model and view and show them. The TTConfig and
 * VisualConfig components are looked up on the application by their Class objects, which are
 * loaded by name once and then cached in static fields. The dialog subclass created here is itself
 * passed on as the ProgressTrackerConfig. Any BaseException or ApplicationException on either step
 * is shown through the application instead of being thrown.
 */
package de.norvovex.tracking.progress;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.util.BaseException;

import de.norvovex.tracking.progress.base.ProgressTrackerConfigDialog;
import de.norvovex.tracking.progress.base.ProgressTrackerModelImpl;
import de.norvovex.tracking.progress.base.ProgressTrackerViewImpl;
import de.norvovex.tracking_2.TTConfig;

public class Starter extends GeneralAction {

    /**
     * Both fields start null and are filled on the first call that needs them, then reused by
     * every later call.
     */
    static Class ttConfigClass;
    static Class visualConfigClass;

    public void perform( Object source ) {
        // Entry point for the action framework, which passes the application this action belongs
        // to.
        Starter.start(application);
    }
    
    public static void start( Application application ) {
        try {
            // The cast assumes the component registered for this class is a TTConfig; the dialog
            // below reads its duration format and independence flag from it.
            TTConfig ttConfig = ( TTConfig ) application.getComponentOfType(ttConfigClass == null ? (ttConfigClass = loadClass("de.norvovex.tracking_2.TTConfig")) : ttConfigClass);
            ProgressTrackerConfigDialog configDialog = new ProgressTrackerConfigDialog(application,ttConfig) {
               
                // config is this dialog itself, so the model reads the entities loaded when OK was
                // pressed.
                public void configConfirmed(ProgressTrackerConfig config) {
                    try {
                        ProgressTrackerModel model = new ProgressTrackerModelImpl(config);
                        View view = this.application.getViewManager().createView();
                        VisualConfig visualConfig = (VisualConfig)this.application.getComponentOfType(visualConfigClass == null ? (visualConfigClass = loadClass("com.infodesire.v20.gui.VisualConfig")) : visualConfigClass);
                        ProgressTrackerView tracker = new ProgressTrackerViewImpl(model,view,config,visualConfig);
                        // setup runs before the view is shown, so the view is shown fully built.
                        tracker.setup();
                        this.application.show(tracker.getView());
                    } catch (ApplicationException ex) {
                        this.application.show(ex);
                    }
                }
                
            };
            application.show(configDialog);    
        } catch (BaseException ex) {
            application.show(ex);
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an Error so the ternary lookups above
            // need no extra catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
