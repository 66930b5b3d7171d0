/*
 * Opens the progress tracker limited to the current user's work: it sets the responsible flag on
 * the time-tracking settings to true and then follows the same dialog, model and view sequence as
 * the unfiltered starter. With the flag set, the dialog keeps only jobs or processes whose
 * responsible employee is the logged-in user, unless some entity has no responsible at all.
 */
package de.norvovex.tracking.progress;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.VisualConfig;
import com.infodesire.v20.util.BaseException;

import de.norvovex.projectile.TimeTracker;
import de.norvovex.tracking.progress.base.ProgressTrackerConfigDialog;
import de.norvovex.tracking.progress.base.ProgressTrackerModelImpl;
import de.norvovex.tracking.progress.base.ProgressTrackerViewImpl;
import de.norvovex.tracking_2.config.TTConfigAdapter;

public class StarterResponsible extends GeneralAction {

	@Override
	public void perform(Object source) {
		start(application);
	}

	public static void start(Application application) {

		try {

			TTConfigAdapter ttConfigAdapter =
					(TTConfigAdapter) application.getComponentOfType(
							TTConfigAdapter.class);

			TimeTracker ttConfig = ttConfigAdapter.getConfig();
			// The dialog's loadEntities reads this flag on OK, so setting it before the dialog is
			// shown is what turns the filter on.
			ttConfig.setFilter_Responsible(true);

			final ProgressTrackerConfigDialog configDialog =
					new ProgressTrackerConfigDialog(application,
						ttConfig) {

				@Override
				public void configConfirmed(ProgressTrackerConfig config) {
					try {
						ProgressTrackerModel model =
								new ProgressTrackerModelImpl(config);

						View view = application.getViewManager().createView();

						VisualConfig visualConfig =
								(VisualConfig) application.getComponentOfType(
										VisualConfig.class);

						ProgressTrackerView tracker =
								new ProgressTrackerViewImpl(model, view, config,
										visualConfig);
						tracker.setup();

						application.show(tracker.getView());
					} catch (ApplicationException ex) {
						// The callback runs only when the user confirms, after start has returned,
						// so its errors are caught here rather than by the outer handler.
						application.show(ex);
					}
				}
			};

			application.show(configDialog);

		} catch (BaseException ex) {
			application.show(ex);
		}
	}
}
