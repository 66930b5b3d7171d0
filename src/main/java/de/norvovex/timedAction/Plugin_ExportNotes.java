/*
 * Writes the Notes CSV exports when the Projectile instance enables Notes export. The target
 * directory comes from the "Projectile" customization's NotesExportDirectory value and is created
 * first. NotesExport.appendFile then writes two files there, each inside its own try so that a
 * failure on the first file does not prevent the second. getRecipients returns an empty
 * collection, getSources returns null, and performAction never touches the mail table.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import de.norvovex.modules.notes.NotesExport;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Hashtable;

/**
 * This plugin creates csv exports for Notes
 */
class Plugin_ExportNotes implements TimedActionPlugin {

	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	
	/**
	 * Stored by the constructor but not read by any method here.
	 */
	protected TimedAction2 timedActions=null;
	
	public Plugin_ExportNotes(Application application, TimedAction2 timedActions) {
		
		this.timedActions = timedActions;

	}
	

    /**
	 * returns true, if the plugin handles an option.
	 */
	public boolean doesHandle(Document action)
	{
		if (action.hasValue("Option")&&action.stringValue("Option")!=null&&
		action.stringValue("Option").equals("ExportNotes"))
			return true;
		else
			return false;
	}

    public boolean isActionSplittedByUsers(Document action) {
        return false;
    }

	public CollectionDocument getRecipients(Application application, Document action, Document source)
	{
		// Always empty, since the export produces no mail.
		return new CollectionDocumentImpl(application,"");
	}

    /**
	 * performs the export.
	 */
	public void performAction
	(
		Application application,
		Document action, 
		Document source, 
		CollectionDocument receipients, 
		Hashtable mailTable
	)
	{
        Projectile projectile = (Projectile) application.getData("Projectile");
        
        // Without Notes export enabled, or without the directory setting, the call does nothing at
        // all.
        if ( projectile.useNotesExport() )
        {
			// get the paramters:
            Document config = projectile.getCustomization( "Projectile" );
            if ( config!=null && config.hasValue("NotesExportDirectory") )
            {
                String directory = config.stringValue("NotesExportDirectory");
                
                // create directories:
                new File(directory).mkdirs();
                
                //Projektstammdaten
                try
                {
					// Both files go into the same directory, joined with the platform file
					// separator.
					NotesExport.appendFile(true,directory+File.separator+"ex_pro_dom_contact.csv");
					
                }
                catch (Exception ex)
                {
				    // The exception is only reported; the second export below is still attempted.
				    application.handleException(ex);
                }

                //Projektzeiterfassung
                try
                {
					NotesExport.appendFile(false,directory+File.separator+"ex_pro_dom_time.csv");
                }
                catch (Exception ex)
                {
				    application.handleException(ex);
                }
            }
        }
    }


	/**
	 * Ignored, because sources can be null.
	 */
	public void performAction(Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable) {
        // ignore this call!
    }

    /**
	 * ignored
	 */
	public CollectionDocument getSources(Application application, Document action)
	{
		// Returns null in place of a source collection.
		return null;
	}
}
