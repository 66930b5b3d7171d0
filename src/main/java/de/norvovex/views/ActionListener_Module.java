/*
 * Reacts to commands on a module's view. OnInit attaches a notes view, and AddNote creates a note
 * linked to the module. Report and the Show commands each build a fresh Collection document, fill
 * its Entries with links and show it. The fill methods read the module's Tasks or SubModules. The
 * recursive ones walk the SubModules tree depth-first through the application, and the My ones
 * compare against the current user of the Projectile object kept in the application data. Commands
 * that read stored data are refused while the document is unsaved, and datastore and access
 * exceptions propagate out of actionPerformed.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.projectile.Projectile;
import de.norvovex.util.notes.NotesView;

import java.awt.event.ActionEvent;

public class ActionListener_Module implements ExtendedActionListener {

	/**
	 * The event source must be a View, or the cast throws a ClassCastException before any command
	 * is examined.
	 */
	public void actionPerformed( ActionEvent event ) throws Exception {	
		View view = (View) event.getSource();										
		Application application = view.getApplication();		
		// The Projectile object is read from the application data under the key Projectile, and
		// the cast assumes that entry holds one.
		Projectile projectile = (Projectile)application.getData("Projectile");
		Document document = view.getDocument();		

		// the module's view lists its notes (once: the notes view hands OnInit on to this listener)
		if ( event.getActionCommand().equals("OnInit") && !( view.getActionListener() instanceof NotesView ) )
		{
			// OnInit matches none of the branches below, so after this call the method runs
			// through the chain and returns without further work.
			projectile.createNotesView(view);
		}

		// state 0: document has not been saved yet
		if(document.getState()==0&&(	
				event.getActionCommand().equals("AddNote")  || 
				event.getActionCommand().equals("ShowMyOpenTasksRecursive") || 
				event.getActionCommand().equals("ShowMyOpenTasks") ||
				event.getActionCommand().equals("ShowOpenTasksRecursive") || 
				event.getActionCommand().equals("ShowOpenTasks")||
				event.getActionCommand().equals("ShowMyOpenTestsRecursive") || 
				event.getActionCommand().equals("ShowMyOpenTests") ||
				event.getActionCommand().equals("ShowOpenTestsRecursive") || 
				event.getActionCommand().equals("ShowOpenTests")||
				event.getActionCommand().equals("Report")))
		{
			// Showing the dialog and returning keeps any Note or Collection from being created for
			// an unsaved module.
			view.showDialog(new ViewDialog((byte) 2,application.getCaption("Error", "Please save the document first"),null));
			return; 
		}
		else 
		
		if ( event.getActionCommand().equals("AddNote") ) 
		{
			// The note is created in the module's own datastore, and its Document field links back
			// to the module before it is shown; nothing here saves it.
			Document note = application.createDocument(document.getDatastore(), "Note");
			note.setValue("Document", new DocumentLink(document));
			application.showDocument(note);
			
		} 
		else if ( event.getActionCommand().equals("Report") ) 
		{
			// Each command creates a new Collection document, so repeated clicks show separate
			// results rather than adding to one.
			Document result = application.createDocument("Collection");
			fillCollection(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowOpenTasks") ) 
		{
			Document result = application.createDocument("Collection");
			fillOpenTasks(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowOpenTasksRecursive") ) 
		{
			Document result = application.createDocument("Collection");
			fillOpenTasksRecursive(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowMyOpenTasks") ) 
		{
			Document result = application.createDocument("Collection");
			fillMyOpenTasks(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowMyOpenTasksRecursive") ) 
		{
			Document result = application.createDocument("Collection");
			fillMyOpenTasksRecursive(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowOpenTests") ) 
		{
			Document result = application.createDocument("Collection");
			fillOpenTests(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowOpenTestsRecursive") ) 
		{
			Document result = application.createDocument("Collection");
			fillOpenTestsRecursive(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowMyOpenTests") ) 
		{
			Document result = application.createDocument("Collection");
			fillMyOpenTests(result,document);
			application.showDocument(result);
		}
		else if ( event.getActionCommand().equals("ShowMyOpenTestsRecursive") ) 
		{
			Document result = application.createDocument("Collection");
			fillMyOpenTestsRecursive(result,document);
			application.showDocument(result);
		}
		
		
	} // actionPerformed


	private void fillCollection(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// The module is added before its subtree, so entries come out depth-first in pre-order.
		// For example, for A with submodules B (which holds D) and C, Entries receive A, B, D, C.
		// Modules are added with byte 3, while the task fills use byte 2.
		collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(module)),(byte) 3);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillCollection(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	
	private void fillOpenTasks(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// Only the module's direct Tasks are examined, each loaded through the application, so a
		// failing load ends the whole command with the exception.
		Collection tasks = module.collectionValue("Tasks");
		for (int i = 0; i < tasks.size(); i++) {
			Document task = module.getApplication().getDocument(tasks.get(i).documentLinkValue());
			// A task counts as open purely on its Completed flag, whatever its assignees.
			if (task.booleanValue("Completed") == false) {
				collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
			}	
		}
	}
	
	
	private void fillOpenTasksRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// The module's own tasks are listed before descending, so each module's tasks precede
		// those of its submodules in Entries.
		fillOpenTasks(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillOpenTasksRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	
	private void fillMyOpenTasks(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// The current user is wrapped as a Value holding a link so that it can be matched with
		// contains against the employee collections below.
		Value employee = new Value(new DocumentLink(((Projectile)module.getApplication().getData("Projectile")).getUser()));
		Collection tasks = module.collectionValue("Tasks");
		for (int i = 0; i < tasks.size(); i++) {
			Document task = module.getApplication().getDocument(tasks.get(i).documentLinkValue());
			if (task.booleanValue("Completed") == false) {
				// A non-empty EmployeesEntitled list on the task decides on its own. If it holds
				// only another employee, the task is skipped even when the module lists the user.
				// An empty list defers to EntitledEmployees on the module or its ancestors.
				if(task.collectionValue("EmployeesEntitled").size()!=0)			
				{
					if(task.collectionValue("EmployeesEntitled").contains(employee)) 
					{
						collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
					}				
					
				}
				else 
				{
					if(checkModuleContainsEmployee(module,"EntitledEmployees",employee)){					
						collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
					}
					
				}
			}	
		}
	}
	
	
	private void fillMyOpenTasksRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// This is the same depth-first walk as fillOpenTasksRecursive, applying the user filter in
		// every module visited.
		fillMyOpenTasks(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillMyOpenTasksRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	

	private void fillOpenTests(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		Collection tasks = module.collectionValue("Tasks");
		for (int i = 0; i < tasks.size(); i++) {
			Document task = module.getApplication().getDocument(tasks.get(i).documentLinkValue());
			// A test is open when the task is Completed but not yet Tested. Uncompleted tasks
			// never qualify here, so a task appears in open tasks or in open tests, never in both.
			if (task.booleanValue("Completed") == true&&task.booleanValue("Tested")==false) {
				collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
			}	
		}
	}
	
	
	private void fillOpenTestsRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// The module's own open tests come first, then those of each submodule subtree in
		// SubModules order.
		fillOpenTests(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillOpenTestsRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
		}
	}
	
	private void fillMyOpenTests(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// The user is wrapped as a link Value, as in fillMyOpenTasks, so that contains can match
		// it.
		Value employee = new Value(new DocumentLink(((Projectile)module.getApplication().getData("Projectile")).getUser()));
		Collection tasks = module.collectionValue("Tasks");
		for (int i = 0; i < tasks.size(); i++) {
			Document task = module.getApplication().getDocument(tasks.get(i).documentLinkValue());
			if (task.booleanValue("Completed") == true&&task.booleanValue("Tested")==false) {
				// This mirrors fillMyOpenTasks with the test lists. The task's
				// EmployeesEntitledTest list decides when it is non-empty; otherwise
				// EmployeesForTest on the module chain decides.
				if(task.collectionValue("EmployeesEntitledTest").size()!=0)			
				{
					if(task.collectionValue("EmployeesEntitledTest").contains(employee)) 
					{
						collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
					}				
					
				}
				else 
				{
					if(checkModuleContainsEmployee(module,"EmployeesForTest",employee)){					
						collectionDocument.collectionValue("Entries").add(new Value(new DocumentLink(task)),(byte) 2);
					}
					
				}
			}	
		}
	}
	
	
	private void fillMyOpenTestsRecursive(Document collectionDocument, Document module) throws DatastoreException, AccessException {
		// Each module in the subtree applies the same user filter before its submodules are
		// visited.
		fillMyOpenTests(collectionDocument,module);
		Collection subModules = module.collectionValue("SubModules");
		for (int i = 0; i < subModules.size(); i++) {
			fillMyOpenTestsRecursive(collectionDocument,module.getApplication().getDocument(subModules.get(i).documentLinkValue()));
	
		}
	}



	// an empty employee list is inherited from the parent module
	private boolean checkModuleContainsEmployee(Document module,
			String employeeField, Value employee) throws DatastoreException,
			AccessException {
		// A non-empty list decides alone, and parents are not consulted. For example, an empty
		// module list with a parent list holding the user gives true. A module list holding only
		// another employee gives false, even if the parent lists the user.
		if(module.collectionValue(employeeField).size()>0)			
		{
			if(module.collectionValue(employeeField).contains(employee)) 						
				return true;			
		}
		else{
			// The walk climbs through ParentModule links until it finds a module with a non-empty
			// list or one without a parent.
			DocumentLink parentModule = module.documentLinkValue("ParentModule");
			if(parentModule!=null)
			{
				return checkModuleContainsEmployee(module.getApplication().getDocument(parentModule),employeeField,employee);
			}
		}
		// This is reached when a non-empty list lacks the employee, or when no module up the chain
		// has a non-empty list.
		return false;
		

		
	}
	

	
	
} // ActionListener_Module
