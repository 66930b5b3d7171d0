/*
 * Converts the document's "Text" field with the APT converter into a file named from "Name" and
 * "AptTargetFormat" (html by default) and shows it in a fileset view. Files of the document's
 * folder are copied next to the input in a temporary directory so the conversion can use them, and
 * that directory is removed afterwards, also when conversion fails.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.application.SystemConfig;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.Fileset;
import com.infodesire.v20.util.FilesetView;

import fr.pixware.apt.convert.Driver;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ActionListener_AptDocument extends com.infodesire.v20.action.listener.DefaultViewActionListener {

    
    
    public void generate(ActionEvent actionEvent, View view) throws Exception
    {
        Document doc = view.getDocument();
        String name = doc.stringValue("Name");
        Application app = doc.getApplication();

        SystemConfig config = (SystemConfig)app.getComponentOfType(SystemConfig.class);
        File tmpDir = new File(Fullname.fullname(config.getTmpDir()));

        // Created before the try, so both cleanup paths can remove it.
        File inDir = FileUtils.createTempDir(tmpDir, "aptconvert", "tmp");
        File target;
        try
        {

        Flyer flyer = (Flyer)app.getComponentOfType(Flyer.class);
        Folder folder = flyer.getFolder(doc);
        if (folder != null) {
            File[] files = folder.getFiles();
            for (int x=0; x<files.length; x++)
                FileUtils.copy(files[x], inDir);
        }
        
        File toProcess = File.createTempFile("aptconvert-in", ".in", inDir);
        PrintWriter out = new PrintWriter(new FileWriter(toProcess));
        out.print(doc.stringValue("Text"));
        out.close();
        
        String targetFormat = doc.stringValue("AptTargetFormat");
        if (targetFormat == null)
            targetFormat = "html";
        
        target = new File(tmpDir, name + "." + targetFormat);
        // The file name comes from document fields, so it must resolve inside the temp dir; a Name
        // such as ../x would place it outside and is rejected.
        if (!isInsideDir(tmpDir, target))
            throw new IllegalArgumentException("Invalid target file name: " + name + "." + targetFormat);
        // The result file stays until the JVM exits.
        target.deleteOnExit();
        
        out.print(doc.stringValue("Text"));

        List<String> argList = new ArrayList<String>();
        // Driver receives the output path first and the input path second.
        argList.add(target.getAbsolutePath());
        argList.add(toProcess.getAbsolutePath());
        
        Driver.main(argList.toArray(new String[argList.size()]));
        }
        catch (Exception e)
        {
            // On failure the temp dir is removed, its errors ignored, and the original exception
            // rethrown.
            try
            {
                FileUtils.rmdir(inDir);
            }
            catch (Throwable t)
            {
                // do nothing
            }
            throw e;
        }

        Fileset fileset = new Fileset(true);
        fileset.add(target);
        
        try
        {
            FileUtils.rmdir(inDir);
        }
        catch (Throwable t)
        {
            // do nothing
        }
        
        app.show(new FilesetView(app, "Result", fileset, "apt", true, true));
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. The appended separator stops
     * a sibling such as /tmp2 from matching a base of /tmp.
     */
    private static boolean isInsideDir(File dir, File file) throws java.io.IOException
    {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
