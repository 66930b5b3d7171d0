/*
 * Wraps a unit document and keeps its links to employees and its access groups in step. Instance
 * methods resolve the unit's "UnitManager" and "ParentUnit" links. They also gather sub-units,
 * members and managers into transient collection documents, optionally recursing through
 * "Subunits". The static helpers diff old and new manager and team lists so that each affected
 * employee's "Unit" collection is updated. They also create or remove the per-unit manager and
 * member access groups, whose names come from the unit link's first key, and copy access IDs onto
 * the unit's rights. getTopUnits filters a collection down to the units that have no ancestor
 * inside it.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManager;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.access.AccessUtils;
import com.infodesire.v20.access.model.IndividualAccessRights;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.DuplicateKeyException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;

import de.norvovex.projectile.Projectile;

public class Unit {

	/**
	 * Wrapped unit document; when null, getSubUnits, getMembers and getManagers return null
	 * instead of failing.
	 */
	protected Document unit;

	public Unit(Document unit) {

		this.unit = unit;

	}



	/**
	 * Resolves the "UnitManager" link through the application. Returns null when the field is
	 * missing or null, and also when loading fails, because the exception goes to handleException
	 * and document stays null.
	 */
	public Document getManager() {

		Value value = unit.getValue("UnitManager");
		if (value != null && !value.isNull()) {

			DocumentLink documentLink = value.documentLinkValue();

			Document document = null;

			Application application = unit.getApplication();
			try {

				document = application.getDocument(documentLink);

			}
			catch (AccessException ex) {

				application.handleException(ex);

			}
			catch (DataNotFoundException ex) {

				application.handleException(ex);

			}

			return document;

		}
		else {
			return null;
		}

	}



	/**
	 * Same resolution as getManager, applied to the "ParentUnit" link; a missing, null or
	 * unloadable parent yields null.
	 */
	public Document getParent() {

		Value value = unit.getValue("ParentUnit");
		if (value != null && !value.isNull()) {

			DocumentLink documentLink = value.documentLinkValue();

			Document document = null;

			Application application = unit.getApplication();
			try {

				document = application.getDocument(documentLink);

			}
			catch (AccessException ex) {

				application.handleException(ex);

			}
			catch (DataNotFoundException ex) {

				application.handleException(ex);

			}

			return document;

		}
		else {
			return null;
		}

	}



	/**
	 * Classifies every employee whose role changed. Leaving one role while holding the other in
	 * the new lists counts as modified, for example a team member promoted to manager. Leaving
	 * entirely counts as removed, and appearing fresh counts as added. The same employee can land
	 * in one list twice (e.g. both old manager and old team member, now neither), so the loops
	 * below must tolerate repeats.
	 */
	public static void updateEmployees(Application application, ValueList oldManagers, ValueList newManagers, ValueList oldTeam, ValueList newTeam, DocumentLink unit) {

		oldManagers = new ValueListImpl(oldManagers);
		newManagers = new ValueListImpl(newManagers);
		oldTeam = new ValueListImpl(oldTeam);
		newTeam = new ValueListImpl(newTeam);

		// Filled from both the removal and the addition scans, so an employee who swaps roles is
		// found by both and listed twice.
		ValueList modifiedEmployees = new ValueListImpl(application);
		ValueList removedEmployees = new ValueListImpl(application);
		for (int i = 0; i < oldManagers.size(); i++) {

			Value employee = oldManagers.get(i);
			if (!newManagers.contains(employee)) {
				if (newTeam.contains(employee)) {
					modifiedEmployees.add(employee, (byte)1);
				}
				else {
					removedEmployees.add(employee, (byte)1);
				}
			}

		}
		for (int i = 0; i < oldTeam.size(); i++) {

			Value employee = oldTeam.get(i);
			if (!newTeam.contains(employee)) {
				if (newManagers.contains(employee)) {
					modifiedEmployees.add(employee, (byte)1);
				}
				else {
					removedEmployees.add(employee, (byte)1);
				}
			}

		}

		ValueList addedEmployees = new ValueListImpl(application);
		for (int i = 0; i < newManagers.size(); i++) {

			Value employee = newManagers.get(i);
			if (!oldManagers.contains(employee)) {
				if (oldTeam.contains(employee)) {
					modifiedEmployees.add(employee, (byte)1);
				}
				else {
					addedEmployees.add(employee, (byte)1);
				}
			}

		}
		for (int i = 0; i < newTeam.size(); i++) {

			Value employee = newTeam.get(i);
			if (!oldTeam.contains(employee)) {
				if (oldManagers.contains(employee)) {
					modifiedEmployees.add(employee, (byte)1);
				}
				else {
					addedEmployees.add(employee, (byte)1);
				}
			}

		}

		// Links are loaded with access control switched off so the update works regardless of the
		// current user's rights to the employee.
		for (int i = 0; i < removedEmployees.size(); i++) {

			DocumentLink employeeLink = removedEmployees.get(i).documentLinkValue();
			employeeLink.setAccessControl(false);
			try {

				Document employee = application.getDocument(employeeLink, true);
				ValueList units = employee.collectionValue("Unit");
				// Removes every occurrence of the unit link, not just the first; a repeated
				// removal finds index -1 and skips the save.
				int index = units.getIndex(new Value(unit));
				boolean hasRemoved = index != -1;
				while (index != -1) {
					units.remove(index);
					index = units.getIndex(new Value(unit));
				}
				if (hasRemoved) {
					try {
						employee.save(true);
					}
					catch (Exception ex) {
						application.log(ex);
					}
				}

			}
			catch (DataNotFoundException ex) {

				application.log(ex);

			}
			catch (AccessException ex) {
			}

		}

		for (int i = 0; i < addedEmployees.size(); i++) {
			DocumentLink employeeLink = addedEmployees.get(i).documentLinkValue();
			employeeLink.setAccessControl(false);
			try {

				Document employee = application.getDocument(employeeLink, true);
				ValueList units = employee.collectionValue("Unit");
				// Appends the unit link without checking whether the collection already holds it.
				units.add(new Value(unit), (byte)1);
				try {
					employee.save(true);
				}
				catch (Exception ex) {
					application.log(ex);
				}

			}
			catch (AccessException ex) {
			}
			catch (DataNotFoundException ex) {

				application.log(ex);

			}
		}

		// Modified employees keep their unit entry, so this loop only re-saves each document
		// without changing it here.
		for (int i = 0; i < modifiedEmployees.size(); i++) {
			DocumentLink employeeLink = modifiedEmployees.get(i).documentLinkValue();
			employeeLink.setAccessControl(false);
			try {

				Document employee = application.getDocument(employeeLink, true);
				try {
					employee.save(true);
				}
				catch (Exception ex) {
					application.log(ex);
				}

			}
			catch (AccessException ex) {
			}
			catch (DataNotFoundException ex) {

				application.log(ex);

			}
		}

	}



	/**
	 * Makes sure the manager and member groups exist for the unit and, when "ParentUnit" is set,
	 * for the parent too. It then fills them via createRightGroups, with no old parent. Datastore
	 * and application errors from group creation propagate to the caller.
	 */
	public static void createRights(Document unit) 
		throws DatastoreException,
		ApplicationException {



		Application application = unit.getApplication();
		String clientId = application.getClientId();
		AccessManager accessManager = application.getAccessManager();
		AccessUtils.assureGroup(accessManager, clientId, getManagerGroupName(new DocumentLink(unit)));
		AccessUtils.assureGroup(accessManager, clientId, getMemberGroupName(new DocumentLink(unit)));
		if (unit.documentLinkValue("ParentUnit")!=null) {
			AccessUtils.assureGroup(accessManager, clientId, getManagerGroupName(unit.documentLinkValue("ParentUnit")));
			AccessUtils.assureGroup(accessManager, clientId, getMemberGroupName(unit.documentLinkValue("ParentUnit")));
		}
		createRightGroups(unit.getApplication(), 
							unit.collectionValue("UnitManagers"),
							unit.collectionValue("UnitMembers"), 
						   null, 
						   unit.documentLinkValue("ParentUnit"),
						   unit);

	}



	/**
	 * Member names are the first key of each employee link. The manager group includes the
	 * parent's manager group when a new parent is given, and the member group includes this unit's
	 * own manager group. Afterwards the unit's relatives and friends rights are set from access
	 * IDs 0 and 1, and the unit is saved; an application error on save is only logged.
	 */
	public static void createRightGroups(Application application, 
					       ValueList managers,
						   ValueList team,
						   DocumentLink oldParentUnit, 
						   DocumentLink newParentUnit, 
						   Document unitDoc)
		throws DuplicateKeyException,
		DatastoreException,
		ApplicationException {

		DocumentLink unit = new DocumentLink(unitDoc);

		// Get manager names
		ValueList managerNames = new ValueListImpl(application);
		for (int i=0; i<managers.size(); i++) {

			managerNames.add(new Value( managers.get(i).documentLinkValue().getKey(0) ), (byte)1);

		}

		// Get member names
		ValueList teamNames = new ValueListImpl(application);
		for (int i=0; i<team.size(); i++) {

			teamNames.add(new Value( team.get(i).documentLinkValue().getKey(0) ), (byte)1);

		}

		ValueList includeTeamGroups = new ValueListImpl(application);
		includeTeamGroups.add(new Value(getManagerGroupName(unit)),(byte)1);

		ValueList includeManagerGroups = new ValueListImpl(application);
		if (newParentUnit != null) {
			includeManagerGroups.add(new Value(getManagerGroupName(newParentUnit)), (byte)1);
		}

		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
		projectile.updateAccessGroup(getManagerGroupName(unit),  managerNames, includeManagerGroups);
		projectile.updateAccessGroup(getMemberGroupName(unit), teamNames, includeTeamGroups);

		Integer[] access = projectile.getAccessIDs(unitDoc);
		IndividualAccessRights accessRights = AccessManagerImpl.getRights(unitDoc, true);
		accessRights.setRelatives(access[0]);
		accessRights.setFriends(access[1]);
		try {

			unitDoc.save(true);

		}
		catch (ApplicationException ex) {

			application.log(ex); // write to log

		}

	}



	/**
	 * Deletes both groups whose names derive from the unit's first key, e.g. key "U7" gives
	 * "U7_UnitManager" and "U7_UnitMember".
	 */
	public static void removeRightsGroups(Document unit) 
		throws DatastoreException {

		Application application = unit.getApplication();
		Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

		projectile.removeGroup(getManagerGroupName(new DocumentLink(unit)));
		projectile.removeGroup(getMemberGroupName(new DocumentLink(unit)));

	}



	/**
	 * Key 0 of the link plus a fixed suffix, so the name depends only on the unit's first key.
	 */
	public static String getManagerGroupName(DocumentLink unit) {

		return unit.getKey(0) + "_UnitManager";

	}



	public static String getMemberGroupName(DocumentLink unit) {

		return unit.getKey(0) + "_UnitMember";

	}



	/**
	 * Defaults to applying access rights when loading sub-units.
	 */
	public CollectionDocument getSubUnits(boolean deep) {

		return getSubUnits(deep, true);

	}

	/**
	 * With deep set, each readable direct sub-unit first contributes its own recursive collection,
	 * then every direct sub-unit is added as a document. Nested collections therefore precede the
	 * direct entries. Unreadable or missing sub-units are skipped silently. The recursion ends
	 * only if the "Subunits" links form no cycle.
	 */
	public CollectionDocument getSubUnits(boolean deep, boolean useAccessRights) {

		if (unit == null) {
			return null;
		}
		Application application = unit.getApplication();
		CollectionDocument subUnits = new CollectionDocumentImpl(application, unit.getDisplayName() + " subUnits");
		ValueList subs;
		if (deep) {
			subs = unit.collectionValue("Subunits");
			if (subs != null) {
				for (int i=0; i<subs.size(); i++) {
					DocumentLink subLink = subs.get(i).documentLinkValue();
					subLink.setAccessControl(useAccessRights);
					Document sub = null;
					try {
						sub = application.getDocument(subLink);
					}
					catch (AccessException ex) { continue; } catch (DataNotFoundException ex) { continue; }
					// Each recursive call builds a fresh collection, so one nested collection is
					// added per direct sub-unit.
					subUnits.add(new Unit(sub).getSubUnits(true, useAccessRights),false, (byte)1);
				}
			}
		}

		// Read again so the direct sub-units are added whether or not deep was requested.
		subs = unit.collectionValue("Subunits");
		if (subs != null) {
			for (int i=0; i<subs.size(); i++) {
				DocumentLink subLink = subs.get(i).documentLinkValue();
				subLink.setAccessControl(useAccessRights);
				Document sub = null;
				try {
					sub = application.getDocument(subLink);
				}
				catch (AccessException ex) { continue; } catch (DataNotFoundException ex) { continue; }
				subUnits.addDocument(sub, (byte)1);
			}
		}

		return subUnits;

	}
		


	public CollectionDocument getMembers(boolean deep) {

		return getMembers(deep, true);

	}



	/**
	 * With deep set, each document in the deep sub-unit collection is loaded and contributes its
	 * direct members only, by calling getMembers(false). Managers are added before members. An
	 * employee listed in both fields is added once per list.
	 */
	public CollectionDocument getMembers(boolean deep, boolean useAccessRights) {

		if (unit == null) {
			return null;
		}
		Application application = unit.getApplication();
		CollectionDocument members = new CollectionDocumentImpl(application, unit.getDisplayName() + " members");

		if (deep) {
			CollectionDocument subUnits = getSubUnits(true, useAccessRights);
			for (int i=0; i<subUnits.getDocumentCount(); i++) {
				DocumentLink unitLink = subUnits.getDocumentLink(i);
				unitLink.setAccessControl(useAccessRights);
				Document subUnit = null;
				try {
					subUnit = application.getDocument(unitLink);
				}
				catch (AccessException ex) { continue; } catch (DataNotFoundException ex) { continue; }
				members.add(new Unit(subUnit).getMembers(false, useAccessRights),false,(byte)1);
			}
		}

		ValueList localManagers = unit.collectionValue("UnitManagers");
		ValueList localMembers = unit.collectionValue("UnitMembers");
		// Returning here still keeps any members already gathered from sub-units.
		if (localManagers == null && localMembers == null) return members;

		for (int i=0; localManagers != null && i<localManagers.size(); i++) {
			DocumentLink managerLink = localManagers.get(i).documentLinkValue();
			managerLink.setAccessControl(useAccessRights);
			Document employee = null;
			try {
				employee = application.getDocument(managerLink);
			}
			catch (AccessException ex) { continue; } catch (DataNotFoundException ex) { continue; }
			members.addDocument(employee, (byte)1);
		}
		for (int i=0; localMembers != null && i<localMembers.size(); i++) {
			DocumentLink memberLink = localMembers.get(i).documentLinkValue();
			memberLink.setAccessControl(useAccessRights);
			Document employee = null;
			try {
				employee = application.getDocument(memberLink);
			}
			catch (AccessException ex) { continue; } catch (DataNotFoundException ex) { continue; }
			members.addDocument(employee, (byte)1);
		}
		
		return members;

	}
		


	/**
	 * Loads each "UnitManagers" link, honouring useAccessRights, and skips entries that cannot be
	 * read or no longer exist.
	 */
	public CollectionDocument getManagers(boolean useAccessRights) {

		if (unit == null) {
			return null;
		}
		Application application = unit.getApplication();
		CollectionDocument managers = new CollectionDocumentImpl(application, unit.getDisplayName() + " managers");

		ValueList localManagers = unit.collectionValue("UnitManagers");
		for (int i=0; localManagers != null && i<localManagers.size(); i++) {
			DocumentLink memberLink = localManagers.get(i).documentLinkValue();
			memberLink.setAccessControl(useAccessRights);
			Document employee = null;
			try {
				employee = application.getDocument(memberLink);
			}
			catch (AccessException ex) { continue; } catch (DataNotFoundException ex) { continue; }
			managers.addDocument(employee, (byte)1);
		}


		return managers;

	}


	/*
	 * Returns the units whose parent chain contains no other unit of the given collection.
	 */
	public static CollectionDocument getTopUnits(CollectionDocument units, Application application) {
		CollectionDocument topUnits = new CollectionDocumentImpl(application, "topUnits");
		ValueList projectCollection = units.getCollection();

		for (int i=0; i<units.getDocumentCount(); i++) {
			Document document = null;
			try {
				DocumentLink link = units.getDocumentLink(i);
				if (link == null) continue;
				document = application.getDocument(link);
			}
			catch (AccessException ex) {
				application.log(ex); continue;
			}
			catch (DataNotFoundException ex) {
				application.log(ex); continue;
			}

			// Walks the parent chain upward. With the collection {A, C}, where A's parent is B and
			// B's parent is C, A is dropped and C is kept because it has no parent.
			Value parentValue = new Value(document.getValue("ParentUnit"));
			DocumentLink parentLink = null;
			boolean haveParent = false;
			while (!parentValue.isNull()) {
				parentLink = parentValue.documentLinkValue();
				Document parent = null;
				try {
					// The parent is loaded before the membership check. If any ancestor is
					// unreadable or missing, the walk stops and the unit counts as a top unit,
					// even when that ancestor is in the collection.
					parent = application.getDocument(parentLink);
				}
				catch (AccessException ex) {
					application.log(ex);
					break;
				}
				catch (DataNotFoundException ex) {
					application.log(ex);
					break;
				}

				// Compares the parent link value with the raw collection values, so membership is
				// decided by link equality and not by loading documents.
				if (projectCollection.contains(parentValue)) {
					haveParent = true;
					break;
				}
				else {
					parentValue = new Value(parent.getValue("ParentUnit"));
				}
			}

			if (!haveParent) {
				topUnits.addDocument(document, (byte)1);
			}
		}

		return topUnits;

	}



}
