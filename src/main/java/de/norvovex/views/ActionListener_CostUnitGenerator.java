/*
 * Creates the project linked from a generator view through Projectile.createProject, saves it and
 * closes the view. It runs on every action command, since none is checked.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.View;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;


/**
 * This class is base class for all ActionListers working on
 * Views with document type projectile.CostUnitGenerator
 */

public class ActionListener_CostUnitGenerator
implements ExtendedActionListener {


    public void actionPerformed( ActionEvent e )
    throws Exception {
        View            view = (View)e.getSource();
        Application     app  = view.getApplication();
        Document        gen  = view.getDocument();
        DocumentLink    proj = gen.documentLinkValue("Project");
        String          pref = gen.stringValue("Prefix");
        Projectile      pro  = (Projectile)app.getData("Projectile");

        Document        doc  = proj.getDocument();
        // The project is reloaded so that createProject works on its stored state and not on a
        // copy held in memory.
        doc.reload();

        pro.createProject( doc );

        try {
            doc.save(true);
        }
        catch(DatastoreException dse) {
            // A failed save is reported, and the view is still closed.
            app.handleException(dse);
        }

        app.close( view );
            return;
    } // actionPerformed( ActionEvent e )



} // class ActionListener_CostUnitGenerator
