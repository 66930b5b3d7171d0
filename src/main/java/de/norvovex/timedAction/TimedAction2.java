package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.User;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.datastore.TemplateContainer;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedSorting;
import com.infodesire.v20.util.TimedActionInterface;

import de.norvovex.modules.KHK.KHK;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class TimedAction2 implements TimedActionInterface {

	protected TimedAction oldTimedActions;

	protected TimedActionManager manager = Server.getServer()
			.getTimedActionManager();

	protected Vector plugins;

	public static final String JOB_ACTIVATED = "Job Activated";

	public TimedAction2(Application application) {
		// Plugins are built once per instance here. The old handler is only created when a
		// fallback or configuration call needs it.
		getPlugins(application);
	}

	// lazily creates the old timed action handler
	private void getOldTimedActions(Application application) {
		if (oldTimedActions == null) {
			oldTimedActions = new TimedAction(application);
		}
	}

	private void getPlugins(Application application) {

		Projectile projectile = (Projectile) application
				.getData("Projectile");

		// Dispatch in every method below picks the first plugin whose doesHandle returns true, so
		// the order of this list decides which plugin wins when more than one accepts an action.
		plugins = new Vector();
		// ProjectState, ReminderTimeEntry(2), ReminderNewInvoiceForContract, ProjectsDelta,
		// ReminderMilestone, ReminderPayment, ReminderRunningJobs and ReminderBirthday are the newer
		// plug-ins of ProjectileTimedActionPlugins.
		plugins.addElement(new Plugin_JobActivated(application));
		plugins.addElement(new Plugin_CheckEmployeeTimes(application, this));
		plugins.addElement(new Plugin_ReminderContractExpires(application, this));
		plugins.addElement(new Plugin_ExportNotes(application, this));
		
		// Only add the Navision export if the ExportNavision customization is set
		if (projectile.getCustomization("ExportNavision") != null) {
			plugins.addElement(new Plugin_ExportNavision(application, this));
		}
		plugins.addElement(new Plugin_WarningJobEndDate(application, this));
		plugins.addElement(new Plugin_Go2Learning_EmployeeExport(application, this));
		plugins.addElement(new Plugin_BookEmployeeTimeAccounts(application, this));
		plugins.addElement(new Plugin_Javascript(application, this));
		plugins.addElement(new Plugin_ReminderFreeText(application, this));
		plugins.addElement(new Plugin_KHK_ImportAdresses(application, this));
		plugins.addElement(new Plugin_KHK_ImportDirectCosts(application, this));
		plugins.addElement(new Plugin_ReminderInvoiceHeader(application, this));
		plugins.addElement(new Plugin_WarningJobTimes(application, this));
		plugins.addElement(new Plugin_DocumentAction(application, this));
		plugins.addElement(new Plugin_ReminderBudgetExceeded(application, this));
		plugins.addElement(new Plugin_CreateInvoice(application, this));
		plugins.addElement(new Plugin_CreateProjectStates(application, this));
		plugins.addElement(new Plugin_CalculateProjectActualCosts(application, this));
		
	}

	/**
	 * Return the TimedActionEvents collection
	 * 
	 * @param application
	 *            the application
	 */
	public Collection getAllowedActionEvents(Application application) {
		return application.getCollectionManager().getCollection(
				"TimedActionEvents");
	}

	/**
	 * @return true, if the action shall be splitted by users
	 */
	public boolean isActionSplittedByUsers(Document action) {

		// Actions that no plugin handles are not split by users.
		for (int i = 0; i < plugins.size(); i++) {
			if (((TimedActionPlugin) plugins.elementAt(i)).doesHandle(action)) {
				return ((TimedActionPlugin) plugins.elementAt(i))
						.isActionSplittedByUsers(action);
			}
		}

		return false;
	}

	/**
	 * @return a collection document containing the receipients for the current
	 *         action
	 */
	public CollectionDocument getRecipients(Application application,
			Document action, Document source) {

		// Only actions that no plugin handles fall through to the older TimedAction handler, which
		// is created on first use.
		for (int i = 0; i < plugins.size(); i++) {
			if (((TimedActionPlugin) plugins.elementAt(i)).doesHandle(action)) {
				return ((TimedActionPlugin) plugins.elementAt(i)).getRecipients(
						application, action, source);
			}
		}

		CollectionDocument employees = new CollectionDocumentImpl(application,
				"");
		getOldTimedActions(application);
		oldTimedActions.getEmployees(application, action, employees);
		return employees;
	}

	/**
	 * Returns the access user of an employee
	 * 
	 * @param user
	 *            the employee
	 * @return the access user
	 */
	public Document getAccessUser(DocumentLink user) throws DatastoreException {
		AccessManager accessManager = Server.getServer().getAccessManager();
		// Key 0 of an employee link is used as the access user's name.
		String name = user.getKey(0);
		return accessManager.getUserByName(name).getDocument();
	}

	/**
	 * Returns a collection document which represents all the elements for which
	 * the current action shall be executed for each element in parallel
	 * 
	 * @param application
	 *            the application
	 * @param action
	 *            the current action
	 * @return the elements
	 */
	public CollectionDocument getSources(Application application,
			Document action) {

		for (int i = 0; i < plugins.size(); i++) {
			if (((TimedActionPlugin) plugins.elementAt(i)).doesHandle(action)) {
				return ((TimedActionPlugin) plugins.elementAt(i)).getSources(
						application, action);
			}
		}

		// Callers get null rather than an empty collection when no plugin handles the action.
		return null;
	}

	/** Performs an action */
	public void performAction(Application application, Document action,
			Document source, CollectionDocument recipients, Hashtable mailTable) {

		// When no plugin handles the action, nothing is performed and nothing is reported.
		for (int i = 0; i < plugins.size(); i++) {
			if (((TimedActionPlugin) plugins.elementAt(i)).doesHandle(action)) {
				((TimedActionPlugin) plugins.elementAt(i)).performAction(
						application, action, source, recipients, mailTable);
				return;
			}
		}

	}

	/**
	 * Performs an action for each recepient
	 * 
	 * @param application
	 *            the application
	 * @param action
	 *            the current action
	 * @param source
	 *            the current source
	 * @param recipient
	 *            the recipient
	 * @param mailTable
	 *            the table for the collected mails for all users
	 */
	public void performAction(Application application, Document action,
			Document source, DocumentLink recipient, Hashtable mailTable) {
		for (int i = 0; i < plugins.size(); i++) {
			if (((TimedActionPlugin) plugins.elementAt(i)).doesHandle(action)) {
				((TimedActionPlugin) plugins.elementAt(i)).performAction(
						application, action, source, recipient, mailTable);
				return;
			}
		}
	}

	/**
	 * Performs an action with the first plugin that handles it: for each of its sources (for the
	 * given source instead, e.g. the document of an event), for the source's recipients, for each
	 * one alone if the action is split by users. The mails are collected in the mail table.
	 * 
	 * @return false, if no plugin handles the action
	 */
	public boolean perform(Application application, Document action,
			Document source, Hashtable mailTable) {
		TimedActionPlugin plugin = null;
		for (int i = 0; i < plugins.size() && plugin == null; i++) {
			if (((TimedActionPlugin) plugins.elementAt(i)).doesHandle(action)) {
				plugin = (TimedActionPlugin) plugins.elementAt(i);
			}
		}
		if (plugin == null) {
			return false;
		}
		CollectionDocument sources = source == null ? plugin.getSources(application, action) : null;
		int count = sources == null ? 1 : sources.getDocumentCount();
		for (int s = 0; s < count; s++) {
			Document current = sources == null ? source : sources.getDocument(s);
			CollectionDocument recipients = plugin.getRecipients(application, action, current);
			if (plugin.isActionSplittedByUsers(action)) {
				for (int r = 0; r < recipients.getDocumentCount(); r++) {
					plugin.performAction(application, action, current, recipients.getDocumentLink(r), mailTable);
				}
			} else {
				plugin.performAction(application, action, current, recipients, mailTable);
			}
		}
		return true;
	}

	/**
	 * @return the employees e-mail
	 */
	public String getMailAdress(Application application, DocumentLink employee) {
		String adress;
		try {
			// This changes the caller's link, which keeps access control off after this call.
			employee.setAccessControl(false);

			adress = application.getDocument(employee).stringValue("Email");
			// Callers always get a string: "" when the employee has no Email value or the lookup
			// throws.
			if (adress != null) {
				return adress;
			} else {
				return "";
			}
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * @return a collection document containing the employees which shall be
	 *         notified
	 */
	public CollectionDocument getEmployees(Application application,
			Document action) {
		CollectionDocument allUsers = new CollectionDocumentImpl(application,
				"");

		// go through all usergroups and collect all the users in the same
		// collection document
		Collection userGroups = action.collectionValue("Usergroup");
		// Members of every listed user group and the explicit recipients end up in one collection.
		for (int i = 0; i < userGroups.size(); i++) {
			allUsers.add(getAllUsers(application, userGroups.get(i)
					.stringValue()), false, (byte) 1);
		}

		// add recipients explicitly
		Value recipientValue = action.getValue("Recipient");
		if (recipientValue == null || recipientValue.isNull()) {
			// ignore it
		} else {
			Collection recipients = recipientValue.collectionValue();
			for (int i = 0; i < recipients.size(); i++) {
				try {
					DocumentLink link = recipients.get(i).documentLinkValue();
					link.setAccessControl(false);
					Document recipient = application.getDocument(link);
					// A recipient that cannot be loaded is reported and skipped, so one bad link
					// does not drop the others.
					allUsers.addDocument(recipient, (byte) 1);
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		}

		return allUsers;
	}

	/**
	 * @return a collection document containing all the users of a group
	 */
	protected CollectionDocument getAllUsers(Application application,
			String group) {

		if (group == null) {
			return new CollectionDocumentImpl(application, "");
		}

		// get a projectile instance
		Projectile projectile = (Projectile) application
				.getData("Projectile");

		// get group name
		int index = group.indexOf(":");
		// The group string is expected as "Type:Name", split at the first colon: "General:Sales"
		// gives type "General" and name "Sales". Without a colon, indexOf returns -1 and
		// substring(0, -1) throws.
		String groupType = group.substring(0, index);
		String groupName = group.substring(index + 1);

		// general usergroup: query the employees of this usergroup
		if (groupType.equals("General")) {
			Query q = new Query();
			q.setDocumentType("Employee");
			q.addQueryExpression(new QueryExpression("Usergroup",
					(byte) 0, groupName));
			q.setAccessControl(false);
			CollectionDocument users = application.performQuery(q);
			return users;
		}

		// search the project usergroup
		Set allUsers = null;
		CollectionDocument temp = new CollectionDocumentImpl(application, "");
		try {
			allUsers = projectile.getEmployeesOfUserGroup(groupName);
		} catch (DatastoreException ex) {
			application.handleException(ex);
		}
		// A lookup failure and a missing group both yield an empty collection, never null.
		if (allUsers == null) {
			return temp;
		}

		// One link is reused for every employee. Its key is replaced and its held document cleared
		// before each lookup, so each iteration resolves its own user name.
		Document employee = application.createDocument("Employee");
		DocumentLink link = new DocumentLink(employee);
		for (Iterator i = allUsers.iterator(); i.hasNext();) {
			String userName = ((User) i.next()).getName();
			link.setKey(0, userName, false);
			link.setDocument(null);
			try {
				// Employees the current user may not read are skipped silently. Other datastore
				// errors are reported and the loop continues.
				temp.addDocument(application.getDocument(link),
						(byte) 1);
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
		}
		return temp;
	}

	public Document createConfigurationDocument(Application application,
			String documentType, String actionType) {
		getOldTimedActions(application);
		return oldTimedActions.createConfigurationDocument(application,
				documentType, actionType);
	}

	/**
	 * sets the correct actions from the document type
	 */
	public void setAvailableActions(Application application, String documentType) {
		
		// the server application gets no actions
		if (application instanceof Server) {
			// The server application returns before the list is cleared, so its TimedAction
			// collection is left untouched.
			return;
		}
		
		// Cleared first so that repeated calls, for example after a document type change, do not
		// pile up entries.
		application.getCollectionManager().getCollection("TimedAction").clear();
		Projectile projectile = (Projectile) application.getData("Projectile");

		if (documentType == null) {
			// here all available actions shall be added, but not the
			// document actions
			application.getCollectionManager().getCollection("TimedAction").add(new Value("CheckEmployeeTimes"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder TimeEntry Employee"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder Contract expires"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder new invoice for contract"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("ExportNotes"), (byte) 1);

			// Only add the Navision export if the ExportNavision customization is set
			if (projectile.getCustomization("ExportNavision") != null) {
				application.getCollectionManager().getCollection("TimedAction").add(new Value("ExportNavision"), (byte) 1);
			}

			application.getCollectionManager().getCollection("TimedAction").add(new Value("Warning Job End Date"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder TimeEntry"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("ProjectState"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder Milestone"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Warning Job Times"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Projects Delta"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder Payment"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder InvoiceHeader"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder RunningJobs"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Javascript"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("CreateInvoice"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("ReminderBirthday"), (byte) 1);

			KHK khk = (KHK) application.getData("KHK");
			// Each KHK import is offered only when the KHK data object exists and allows that
			// import.
			if (khk != null) {
				if (khk.allowImportAdresses()) {
					application.getCollectionManager().getCollection("TimedAction").add(new Value("Import KHK Adresses"), (byte) 1);
				}
				if (khk.allowImportBuchungen()) {
					application.getCollectionManager().getCollection("TimedAction").add(new Value("Import KHK Buchungen"), (byte) 1);
				}
			}

			application.getCollectionManager().getCollection("TimedAction").add(new Value("Go2LearningEmployeeJobs"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("BookEmployeeTimeAccounts"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Reminder Budget Exceeded"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Create Project States"), (byte) 1);
			application.getCollectionManager().getCollection("TimedAction").add(new Value("Calculate Projects Actual Costs"), (byte) 1);

		} else {

			// get all actions which are defined in the template
			Datastore defaultDs = application.getDefaultDatastore();
			TemplateContainer templateDs = defaultDs.getTemplateDatastore();
			Document chartTemplate = templateDs.getTemplate(documentType);
			Hashtable properties = chartTemplate.getProperties();
			Enumeration keys = properties.keys();

			while (keys.hasMoreElements()) {
				String chartAction = (String) keys.nextElement();

				// Only template properties named "Action_..." define actions. All other properties
				// are ignored.
				if (!chartAction.startsWith("Action_"))
					continue;

				// strip the "Action_" prefix
				char[] temp = new char[chartAction.length() - 7];
				chartAction.getChars(7, chartAction.length(), temp, 0);
				chartAction = new String(temp);

				String action = chartAction;
				application.getCollectionManager().getCollection("TimedAction").add(new Value(action), (byte) 1);
			}
		}

		// Sorting here makes the final order independent of the fixed insertion order above and of
		// the unordered Hashtable keys.
		application.getCollectionManager().getCollection("TimedAction").sort(new LocalizedSorting(application, "Action"));
	}

	/**
	 * creates the collections needed by the timed actions
	 */
	public void createCollections(Application application) {
		getOldTimedActions(application);
		TimedAction oldTimedActions = this.oldTimedActions;
		// createCollections on TimedAction is static. The handler instance is still created first
		// so that later calls find it already set.
		TimedAction.createCollections(application);
	}

}
