package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

import java.util.Hashtable;

/** an TimedActionPlugin can add actions to the system */
interface TimedActionPlugin {
	
	/** @return true, if the plugin handles this action */
	public boolean doesHandle(Document action);
	
	/** @return true, if the action shall be splitted by users */
	public boolean isActionSplittedByUsers(Document action);
	
	/** @return a collection document containing the receipients for the current action */
	public CollectionDocument getRecipients(Application application, Document action, Document source);
	
	/** Performs an action for all recepients together */
	public void performAction(Application application, Document action, Document source, CollectionDocument recepients, Hashtable mailTable);
	
	/** Performs an action for each recepient */
	public void performAction(Application application, Document action, Document source, DocumentLink employee, Hashtable mailTable);
	
	/** Returns a collection document which represents all the elements for which the current action shall be executed 
	 *  for each element in parallel */
	public CollectionDocument getSources(Application application, Document action);
	
}
