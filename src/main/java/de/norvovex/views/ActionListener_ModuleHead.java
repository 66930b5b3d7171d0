/*
 * Handles commands on a module view whose Tickets carry a Status code. Report and the Show
 * Recursive commands each build a new Collection document, fill its Entries with links gathered
 * from the module and all its SubModules, and show it. navigateJobs opens the Jobs collection in
 * the navigator menu. Every event is handed to an ActionListenerHelper built around this listener,
 * and the public command methods share the ActionEvent and View signature. The result commands
 * first require a saved document and show any BaseException through the application. A ticket that
 * fails to load is handed to handleException so that the remaining tickets are still processed.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.util.NavigatorMenuModule;
import com.infodesire.v20.document.util.NavigatorMenuPlugin;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;

import de.norvovex.modules.productManagement.ProductManagementConstants;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_ModuleHead implements ExtendedActionListener, ProductManagementConstants  {
	
	/**
	 * The helper is created with this listener instance itself, once per listener.
	 */
	private ActionListenerHelper actionHelper = new ActionListenerHelper(this);
	
	public void actionPerformed( ActionEvent event ) throws Exception {	
		View view = (View) event.getSource();	
		Application application = view.getApplication();
		
		// Every event is passed to the helper; nothing else in actionPerformed acts on it.
		actionHelper.handle(event); 
	} // actionPerformed




	/**
	 * Once checkSaved passes, the result is filled from the whole submodule tree. The
	 * DatastoreException and AccessException declared by the fill methods are caught here as
	 * BaseException, so a failing submodule load skips showing the partly filled result and shows
	 * the error instead.
	 */
	public void showMyOpenTasksRecursive(ActionEvent event,View view) {
		if (checkSaved(view)) {		
			Document document = view.getDocument();	
			Application application = document.getApplication();
			try{
				Document result = application.createDocument("Collection");
				fillMyOpenTasksRecursive(result,document);
				application.showDocument(result);
			}
			catch(BaseException e)
			{
				application.show(e);
			}
		}
	}





	/**
	 * This has the same flow as showMyOpenTasksRecursive but without the user filter: every ticket
	 * with an open status in the tree is listed.
	 */
	public void showOpenTasksRecursive(ActionEvent event,View view) {
		if (checkSaved(view)) {	
			Document document = view.getDocument();	
			Application application = document.getApplication();
			try{
				Document result = application.createDocument("Collection");
				fillOpenTasksRecursive(result,document);
				application.showDocument(result);
			}
			catch(BaseException e)
			{
				application.show(e);
			}	
		}
	}





	/**
	 * Lists tickets in test states across the tree that the current user may test. The guard and
	 * error handling are the same as in the other result commands.
	 */
	public void showMyOpenTestsRecursive(ActionEvent event,View view)
	 {
		if (checkSaved(view)) {	
			Document document = view.getDocument();	
			Application application = document.getApplication();
			try{
				Document result = application.createDocument("Collection");
				fillMyOpenTestsRecursive(result,document);
				application.showDocument(result);
			}
			catch(BaseException e)
			{
				application.show(e);
			}
		}
	}





	/**
	 * Lists every ticket in a test state across the module tree, with the same guard and error
	 * handling.
	 */
	public void showOpenTestsRecursive(ActionEvent event,View view) {
		if (checkSaved(view)) {	
			Document document = view.getDocument();	
			Application application = document.getApplication();
			try{
				Document result = application.createDocument("Collection");
				fillOpenTestsRecursive(result,document);
				application.showDocument(result);
			}
			catch(BaseException e)
			{
				application.show(e);
			}
		}
	}





	/**
	 * Report lists only modules, not tickets, in depth-first order starting with this module.
	 */
	public void report(ActionEvent event,View view) {
		if (checkSaved(view)) {	
			Document document = view.getDocument();	
			Application application = document.getApplication();	
			try{
				Document result = application.createDocument("Collection");
				fillCollection(result,document);
				application.showDocument(result);
			}
			catch(BaseException e)
			{
				application.show(e);
			}		
		}
	}
	
	
	
	
	public void navigateJobs(ActionEvent event,View view) {
		Document document = view.getDocument();	
		Application application = document.getApplication();
		// An empty Projects collection falls back to the query named by the Query property of the
		// Projects field. That result is navigated only when it is not null, otherwise nothing
		// happens. Unlike the result commands, this one does not require a saved document.
		Collection projects = document.collectionValue("Projects");
		if(projects.size()==0)
		{
			String queryName = document.getProperty("Projects", "Query").stringValue();
			CollectionDocument result = application.getQueryManager().getQueryResult(application, queryName, true);
			if (result != null) {
				navigate(view,result.getCollection());			
			} 						
		}
		else 
		{
			navigate(view,projects);						
		}
		
	}

	
	

	/**
	 * Shared guard for the result commands: on an unsaved document it shows the error and returns
	 * false, so the caller skips its work.
	 */
	private boolean checkSaved(View view) {
		Document document = view.getDocument();	
		// state 0: document has not been saved yet
		if(document.getState()==0)
		{
			 view.showError("Error","Please save the document first");
			 return false; 
		}
		else return true;
	}


	
	
	
	
	private void fillCollection(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// Modules are added before their subtrees. For example, A with submodules B (holding D)
		// and C yields entries A, B, D, C.
		collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(module)),(byte) 3);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillCollection(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	
	private void fillOpenTasks(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		Application application = module.getApplication();		
		// Only the module's Tickets are read, and a ticket counts as open when its Status is 01 or
		// 02.
		Collection tasks = module.collectionValue("Tickets");
		for (int i = 0; i < tasks.size(); i++) {
			Document task;
			DocumentLink taskLink = tasks.get(i).documentLinkValue();
			try {
				task = application.getDocument(taskLink);
				if (task.stringValue("Status").equals("02") || task.stringValue("Status").equals("01")) {
					collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
				}
			} catch (AccessException e1) {
				// Load failures are reported and the loop moves to the next ticket instead of
				// aborting the fill.
				application.handleException(e1);
			} catch (DatastoreException e2) {
				application.handleException(e2);
			}	
		}
	}
	
	
	private void fillOpenTasksRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// Ticket failures are absorbed in fillOpenTasks, but a submodule that fails to load throws
		// out of the whole walk.
		fillOpenTasks(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillOpenTasksRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	
	private void fillMyOpenTasks(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		Value employee = new Value(new DocumentLink(((Projectile)module.getApplication().getData("Projectile")).getUser()));
		Application application = module.getApplication();
		Collection tasks = module.collectionValue("Tickets");
		for (int i = 0; i < tasks.size(); i++) {
			Document task;
			DocumentLink taskLink = tasks.get(i).documentLinkValue();
			try {
				task = application.getDocument(taskLink);
				// Status 01 needs only membership in Developers, while status 02 also needs the
				// Developer field to equal the user. For example, a status 02 ticket with
				// Developer set to the user and the user in Developers is listed. One assigned to
				// someone else is skipped even if the user is in Developers.
				if (task.stringValue("Status").equals("01") || (task.stringValue("Status").equals("02") && task.getValue("Developer").equals(employee))) {
					if(task.collectionValue("Developers").contains(employee)) {					
						collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
					}
				}
			} catch (AccessException e1) {
				application.handleException(e1);
			} catch (DatastoreException e2) {
				application.handleException(e2);
			}	
		}
	}
	
	
	private void fillMyOpenTasksRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		fillMyOpenTasks(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillMyOpenTasksRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	

	private void fillOpenTests(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		Application application = module.getApplication();		
		Collection tasks = module.collectionValue("Tickets");
		for (int i = 0; i < tasks.size(); i++) {
			Document task;
			DocumentLink taskLink = tasks.get(i).documentLinkValue();
			try {
				task = application.getDocument(taskLink);
				// Open tests are tickets with Status 03 or 04; load failures are handled per
				// ticket as in fillOpenTasks.
				if (task.stringValue("Status").equals("04") || task.stringValue("Status").equals("03")) {
					collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
				}
			} catch (AccessException e1) {
				application.handleException(e1);
			} catch (DatastoreException e2) {
				application.handleException(e2);
			}	
		}
	}
	
	
	private void fillOpenTestsRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		fillOpenTests(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillOpenTestsRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	private void fillMyOpenTests(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		Value employee = new Value(new DocumentLink(((Projectile)module.getApplication().getData("Projectile")).getUser()));
		Application application = module.getApplication();
		Collection tasks = module.collectionValue("Tickets");
		for (int i = 0; i < tasks.size(); i++) {
			Document task;
			DocumentLink taskLink = tasks.get(i).documentLinkValue();
			try {
				task = application.getDocument(taskLink);
				// This applies the same rule with testers: status 03 needs the user in Testers,
				// and status 04 also needs Tester to equal the user.
				if (task.stringValue("Status").equals("03") || (task.stringValue("Status").equals("04") && task.getValue("Tester").equals(employee))) {
					if(task.collectionValue("Testers").contains(employee)) {					
						collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
					}
				}
			} catch (AccessException e1) {
				application.handleException(e1);
			} catch (DatastoreException e2) {
				application.handleException(e2);
			}	
		}
	}
	
	
	private void fillMyOpenTestsRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// The user filter runs in this module before the walk descends into each submodule in
		// SubModules order.
		fillMyOpenTests(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillMyOpenTestsRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	
	
	
	
	/**
	 * Shows the collection through the NavigatorMenu module's plugin under the Jobs caption. It
	 * does nothing when either the module or its plugin is absent.
	 */
	private void navigate(View view,Collection collection) {
		Application application = view.getApplication();	   
		Document document = view.getDocument();	
		// Casting through Object lets the compiler accept a conversion it could otherwise reject
		// as inconvertible. The cast still fails at run time if the module has another type.
		NavigatorMenuModule navigatorMenuModule = (NavigatorMenuModule) (Object) application.getModule("NavigatorMenu");
		if (navigatorMenuModule != null) {
			    NavigatorMenuPlugin navigatorMenuPlugin = navigatorMenuModule.getNavigatorMenuPlugin();
				if (navigatorMenuPlugin != null) {
					navigatorMenuPlugin.showCollection(view,document.getCaption("Jobs"), new PastableFromNavigator(view,"Jobs") ,collection);
				} 			
		} 		
		
	}

	
	
	
} // ActionListener_ModuleHead
