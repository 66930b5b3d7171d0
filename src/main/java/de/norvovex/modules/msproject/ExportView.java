/*
 * Shows a small form for exporting one project to MS Project and serves the result as a
 * downloadable CSV file. The form holds a "ForReImport" checkbox, the project name and an Export
 * button. Pressing the button writes the export into a temporary fileset through Export and
 * replaces this view with a download view for that file.
 */
package de.norvovex.modules.msproject;

import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.FilesetView;

import lombok.SneakyThrows;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
  * Export to MSProject
  */
public class ExportView extends BasicView {

    private Export                              export;
    private Document				project;
    /**
     * Field initialisers run after the super constructor, so the inherited application field is
     * already set when it is cast here.
     */
    private ServletApplication  servletApplication = (ServletApplication) application;

    public ExportView(Document project) {

        super(project.getApplication());

        this.project = project;
        // Runs before install(), which writes to document and designDocument.
        getDocument(true);
        export = new Export(application, new MSProject(application));
        install();
    }

    /**
     * Lets checked exceptions from the form-building calls propagate without being declared.
     */
    @SneakyThrows
    private void install() {

        Color shaded1 = application.getSystemProperty("Shaded1").colorValue();
        Color shaded2 = application.getSystemProperty("Shaded2").colorValue();
        String heading = application.getCaption("MSProject", "Export to MSProject");

        designDocument.setValue("ComponentSpacing", 2);
        designDocument.setValue("Name", "ExportToMSProject");
        designDocument.setValue("Caption", heading);

        ViewComponent vc;

        // Kind 1 is used for the captions, kind 2 for the action button and kind 3 for the field
        // bound to the boolean ForReImport value.
        vc = createViewComponent((byte) 1, "Header", 0, 0, 6, 1);
        vc.setCaption("<STRONG>" + heading + "</STRONG>");
        vc.setFontSize(2);
        vc.setAutoTranslate(false);
        vc.setBackgroundColor(shaded2);

        int y = 2;

        vc = createViewComponent((byte) 1, "Label_ForReImport", 0, y, 1, 1);
        vc.setCaption("ForReImport");
        vc.setAutoTranslate(true);

        // Creates the checkbox value as false. If the value already exists, the duplicate
        // exception is ignored and the existing value is kept.
        try {document.addValue("ForReImport", new Value(false), false);} catch (DuplicateValueException ex) {}
        vc = createViewComponent((byte) 3, "ForReImport", 1, y, 1, 1);
        y++;

        vc = createViewComponent((byte) 1, "Label_Export", 0, y, 1, 1);
        vc.setCaption(project.getDisplayName());
        vc.setAutoTranslate(false);

        y += 2;
        
        vc = createViewComponent((byte) 2, "Export", 0, y, 1, 1);
        // The action string ends in "Export", and the listener below reacts to commands starting
        // with "Export".
        vc.setOnAction("actionEvent:Export");
        vc.setCaption("Export");
        vc.setAutoTranslate(true);

        setActionListener(new ExtendedActionListener() {

            public void actionPerformed(ActionEvent e) throws Exception {

                if (e.getActionCommand().startsWith("Export")) {
                
                    ExportView.this.start();
                }
            }
        });
    }

    private void start() throws IOException {

        // Create a downloadable fileset in "$tmp"
        DownloadableFileset fileset = new DownloadableFileset("$tmp", servletApplication, false);
        // The file name is the purified project name plus ".csv", inside the "$tmp" fileset.
        File file = fileset.add(FileUtils.purifyFileName(project.toString()) + ".csv");
        PrintWriter out = new PrintWriter(new FileWriter(file));
        // The checkbox state decides whether newly created ids are saved back into the Projectile
        // documents.
        boolean forReImport = document.booleanValue("ForReImport");
        export.export(project, forReImport, out);
        // The writer is closed only after the export finishes, so the file is complete before it
        // is offered for download.
        out.close();

        // Create and show FilesetView for download.
        FilesetView fileView = new FilesetView(servletApplication, application.getCaption("MSProject", "MSProject-Importfile"), fileset, "MSPROJECT_EXPORT");
        // This view is closed before the download view is shown. A failure to show it is logged.
        application.close(this);
        try {application.show(fileView);} catch (ApplicationException ex) {application.log(ex);}
    }
}
