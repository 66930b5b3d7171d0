/*
 * Records one come or leave event for the current user, doing all its work in the constructor. It
 * builds a TimeTrackerBase for the user over a range taken from the current moment, marks come or
 * leave on it, and saves it. It then reports the tracked action and time in the current view.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

/**
 * Can be understood as a terminal function: a component which can be thrown away after its execution. It is used
 * by the Come class.
 */
public class AbstractComeLeave implements ApplicationComponent, InstantiatingComponent {
    public AbstractComeLeave(TimeTrackerAction timeTrackerAction, Projectile projectile, boolean come) {
        Application application = projectile.getApplication();
        // Both bounds start from the same moment and differ only in the flag passed to
        // setMidnight.
        DateTime start = application.now();
        start.setMidnight(false);
        DateTime end = new DateTime(start);
        end.setMidnight(true);

        TimeTrackerBase base = timeTrackerAction.createTimeTrackerBase(
                projectile,
                projectile.getUser(),
                start,
                end);

        if (come) {
            base.come();
        } else {
            base.leave();
        }

        try {
            base.save(false);
            // The time shown comes from a second call to now(), not from start.
            application.getCurrentView().showInfo(
                    new LocalizedString(
                            "TimeTracker",
                            "The action '$0' has been tracked for you at $1",
                            new LocalizedString("TimeTracker", (come ? "Come Now" : "Leave Now")),
                            application.now().getTimeString()));
        } catch (ApplicationException ex) {
            // Application errors are shown to the user; any other failure is only logged, so the
            // user sees no message.
            application.show(ex);
        } catch (Exception ex) {
            application.log(ex);
        }
    } /* ----- Constructor AbstractComeLeave() ----- */

} /* ----- Class AbstractComeLeave ----- */
