/*
 * A timed-action plugin chosen when an action's "Option" is "Calculate Projects Actual Costs". Its
 * sources are projects whose Project.Active is "Active" or "Advance" and whose ParentProject
 * matches Value((byte) 8). For each source project, performAction has a Project helper compute
 * actual costs; that call fills a map of related project links. It then saves each linked project
 * and finally the source project. Save errors are logged, not thrown.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Plugin_CalculateProjectActualCosts implements TimedActionPlugin {

	protected TimedActionManager manager;

	protected TimedAction2 timedActions;

	public Plugin_CalculateProjectActualCosts(Application application, TimedAction2 timedActions) {

		this.manager = Server.getServer().getTimedActionManager();
		this.timedActions = timedActions;
	}

	public boolean doesHandle(Document action) {

		if ((action.hasValue("Option")) && (action.stringValue("Option") != null)) {
			if (action.stringValue("Option").equals("Calculate Projects Actual Costs")) {
				return true;
			}
		}
		return false;
	}

	public boolean isActionSplittedByUsers(Document action) {
		return false;
	}

	public CollectionDocument getRecipients(Application application, Document action, Document source) {

		return timedActions.getEmployees(application, action);
	}

	@SuppressWarnings("unchecked")
	public void performAction(Application application, Document action, Document project, CollectionDocument recipients,
			Hashtable mailTable) {

		Projectile projectile = (Projectile) application
				.getData("Projectile");

		// Datastore actions are switched off before the first save and back on after the last, so
		// every save in this method runs with them disabled.
		project.getDatastore().activateActions(false);

		// Filled by setActualCosts. Only its keys are read, and each key is cast to DocumentLink.
		Map projectParentMap = new HashMap();

		Project projectUtil = new Project(project);

		projectUtil.setActualCosts(project, projectile, projectParentMap);

		// Each linked project is saved before the source project. A failed save is logged, and the
		// loop continues with the next link.
		Iterator iterator = projectParentMap.keySet().iterator();
		while (iterator.hasNext()) {
			DocumentLink projectLink = (DocumentLink) iterator.next();
			Document subDoc = projectLink.getDocument();
			try {
				subDoc.save(true);
			} catch (ApplicationException ex) {
				application.log(ex);
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}

		try {
			// The source project is saved last, after all the documents its calculation touched.
			project.save(true);
		} catch (ApplicationException ex) {
			application.log(ex);
		} catch (DatastoreException ex) {
			application.log(ex);
		}

		// Reached only if nothing above throws an unchecked exception, because the save exceptions
		// are caught and logged.
		project.getDatastore().activateActions(true);
	}

	/**
	 * The per-recipient variant does nothing; the work is done by the collection overload.
	 */
	public void performAction(Application application, Document action, Document source, DocumentLink recipient,
			Hashtable mailTable) {
	}

	@SuppressWarnings("unchecked")
	public CollectionDocument getSources(Application application, Document action) {
		Query q = new Query();
		q.setDocumentType("Project");
		q.setAccessControl(false);
		// Query.or accepts either status value. The ParentProject expression added below is a
		// separate condition that must also hold.
		q.add(Query.or(Query.exp("Project.Active", "=", new Value("Active")),
				Query.exp("Project.Active", "=", new Value("Advance"))));
		q.add(Query.exp("ParentProject", "=", new Value((byte) 8)));
		return application.performQuery(q);
	}
}
