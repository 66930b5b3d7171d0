/*
 * Runs a script file named by the action against the application's interpreter. getSources returns
 * the action itself as the only source, so performAction runs the script once per action. Before
 * running, it exposes the recipients, both timed-action objects and the mail manager to the
 * script. The file must resolve inside the application path or it is not read.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.scripting.Interpreter;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;

class Plugin_Javascript implements TimedActionPlugin {
	
	protected TimedActionManager manager;
	protected TimedAction2 timedActions;

	public Plugin_Javascript(Application application, TimedAction2 timedActions) {
		manager = Server.getServer().getTimedActionManager();
		this.timedActions = timedActions;
	}

	public boolean doesHandle(Document action) {
		if ( 	action.hasValue("Option") && 
				action.stringValue("Option")!=null && 
				action.stringValue("Option").equals("Javascript"))
			return true;
		else
			return false;
	}
	
	public boolean isActionSplittedByUsers(Document action) {
		// No.
		return false;
	}
	
	public CollectionDocument getRecipients(Application app, Document action, Document doc) {
		return timedActions.getEmployees(app, action);
	}

	/**
	 * The interpreter is started before any object is exported and stopped after the try block, so
	 * it is stopped whether the script ran or an Exception was handled.
	 */
	public void performAction(Application application, Document action, Document doc, CollectionDocument receipients, Hashtable mailHash) {
		Projectile projectile = (Projectile)application.getData("Projectile");
		
		//get the Interpreter
		Interpreter interpreter = application.getInterpreter();
		
		//start interpreter
		interpreter.start();
		
		//script file, relative to the application path
		String scriptname = 	action.stringValue("Text");		
		
		// Script-visible names: allEmployees holds the recipient collection, timedAction and
		// timedAction2 the old and new timed-action objects, timedActionManager the mail queue.
		interpreter.exportObject("allEmployees", receipients);
		interpreter.exportObject("timedAction", timedActions.oldTimedActions);
		interpreter.exportObject("timedAction2", timedActions);
		interpreter.exportObject("timedActionManager", manager);

		try {
			String applicationPath = application.getSystemProperty("ApplicationPath").stringValue();
			File file = new File(	applicationPath + 
									File.separator + 
									scriptname	);
			File baseDir = new File(applicationPath + File.separator);
			// A path such as "../x.js" resolves outside the base directory and fails here, so
			// nothing is read or run.
			if (!isInside(baseDir, file))
				throw new java.io.IOException("Script file is outside the application path: " + scriptname);
			StringBuffer code = new StringBuffer();
			RandomAccessFile raf = new RandomAccessFile (file, "r");
			try {
				// Each byte read becomes one char, so the script is taken as single-byte text.
				for (int i=0;i<raf.length();i++)
					code.append((char)raf.read());
			} finally {
				raf.close();
			}
			interpreter.run("timedAction_script", code.toString());

		} catch(Exception e) {
			application.handleException(e);
		}

		interpreter.stop();
		
	}
	
	public void performAction(Application application, Document action, Document doc, DocumentLink recipient, Hashtable mailHash) {
		// unneeded here
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing.
	 */
	private static boolean isInside(File baseDir, File file) throws java.io.IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps "/app2/s.js" from matching a base of "/app"; only paths
		// below "/app/" pass.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	/**
	 * The action document itself is the single source, giving one run per action.
	 */
	public CollectionDocument getSources(Application application, Document action) {
		CollectionDocument result = new CollectionDocumentImpl(application, "");
		result.addDocument(action);
		return result;
	}
	
	
	
}
