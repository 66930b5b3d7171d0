/*
 * Shows the current KHK export files in a file set view for download, doing all its work inside
 * the constructor. It copies the files returned by the KHK object into a Fileset and passes that
 * to a FilesetView captioned KHK. If the application cannot show the view, the error is shown to
 * the user instead.
 */
package de.norvovex.modules.KHK;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.components.ApplicationComponent;
import com.infodesire.v20.application.components.InstantiatingComponent;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.FilesetView;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.collections.iterators.ArrayIterator;

public class DownloadExportFile implements ApplicationComponent, InstantiatingComponent {

    /**
     * Constructor for DownloadExportFile.
     */
    public DownloadExportFile(Application application, Projectile pm) {

        super();

        KHK khk = pm.getKHK();

        Fileset fileset = new Fileset(false);
        // Every export file is added to the file set in the order the array returns them.
        Iterator iterator = new ArrayIterator(khk.getExportFiles());
        while (iterator.hasNext()) {
            fileset.add((File) iterator.next());
        }

        try {
            // A failure to open the view is shown to the user rather than propagated out of the
            // constructor.
            application.show(new FilesetView(application, "KHK", fileset,
                    "KHK", false, false));
        } catch (ApplicationException ex) {
            application.show(ex);
        }

    }


}
