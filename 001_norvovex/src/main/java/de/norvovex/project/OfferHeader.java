/*
 * Wraps an offer header document and resolves the documents it links to through the header's
 * Application. Failed access or not-found lookups go to app.handleException and leave the affected
 * result null, or that line skipped. getCosts builds a Cost from the summed internal amounts of
 * the lines returned by getLines plus two header amounts. The static groupPositionByProjects sorts
 * a header's OfferLines into groups and returns three TreeMaps that share the same group keys:
 * group names, summed external prices, and per-group maps of line name to line document.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.projectile.Projectile;

import java.util.TreeMap;

public class OfferHeader {
	
	/**
	 * The wrapped header; every instance method reads its fields and uses its Application for
	 * lookups.
	 */
	protected Document offerHeader;
	
	public OfferHeader(Document offerHeader) {
		this.offerHeader = offerHeader;
	}
	
	/**
	 * Returns null both when the Project field is missing or null and when resolving the link
	 * fails after the exception has been handled.
	 */
	public Document getProject() {
		Value projectValue = offerHeader.getValue("Project");
		if (projectValue != null && !projectValue.isNull()) {
			DocumentLink link = projectValue.documentLinkValue();
			Document projectDoc = null;
			Application app = offerHeader.getApplication();
			try {
				projectDoc = app.getDocument(link);
			} catch (AccessException ex) {
				app.handleException(ex);
			} catch (DataNotFoundException ex) {
				app.handleException(ex);
			}
			return projectDoc;
		} 
		return null;
	}

	public Document getEmployee() {
		Value employeeValue = offerHeader.getValue("Employee");
		if (employeeValue != null && !employeeValue.isNull()) {
			DocumentLink link = employeeValue.documentLinkValue();
			Document employeeDoc = null;
			Application app = offerHeader.getApplication();
			try {
				employeeDoc = app.getDocument(link);
			} catch (AccessException ex) {
				app.handleException(ex);
			} catch (DataNotFoundException ex) {
				app.handleException(ex);
			}
			return employeeDoc;
		} 
		return null;		
	}
	
	/**
	 * Builds a fresh collection named "lines" on each call, resolving each OfferLines link in
	 * stored order.
	 */
	public CollectionDocument getLines() {
		Application app = offerHeader.getApplication();
		CollectionDocument lines = new CollectionDocumentImpl(app, "lines");
		Collection col = offerHeader.collectionValue("OfferLines");
		for (int i = 0; i < col.size(); i++) {
			DocumentLink link = col.get(i).documentLinkValue();
			Document d = null;
			try {
				d = app.getDocument(link);
			} catch (AccessException ex) {
				app.handleException(ex);
			} catch (DataNotFoundException ex) {
				app.handleException(ex);
			}
			lines.addDocument(d);
		}
		return lines;
	}

	
	/**
	 * Sums AmountInternal over the lines, so two lines of 100 and 250.5 give internal 350.5. A
	 * line whose lookup fails adds nothing to the sum.
	 */
	public de.norvovex.projectile.Cost getCosts() {
		de.norvovex.projectile.Cost cost = null;
		double internal = 0;
		double extNetto = 0;
		double extBrutto = 0;
		Application app = offerHeader.getApplication();
		Projectile pr = (Projectile) app.getData("Projectile");
		Value zero = new Value(0.0);
		// getLines resolves each line once, and the loop below resolves it again from the link
		// read back out of that collection.
		CollectionDocument lines = getLines();
		Collection colLines = lines.getCollection();
		for (int i = 0; i< colLines.size(); i++) {
			DocumentLink linkLine = colLines.get(i).documentLinkValue();
			Document oLine = null;
			try {
				oLine = app.getDocument(linkLine);
				internal += oLine.doubleValue("AmountInternal");
			} catch (AccessException ex) {
				app.handleException(ex);
			} catch (DataNotFoundException ex) {
				app.handleException(ex);
			}			
		}
		// The external amounts come straight from the header and are not derived from the lines.
		extNetto = offerHeader.doubleValue("Amount");
		extBrutto = offerHeader.doubleValue("OfferTotal");
		cost = new de.norvovex.projectile.Cost(zero, new Value(internal), zero, new Value(extBrutto), zero, new Value(extNetto), pr);
		return cost;
	}


	/**
	 * Goes two links deep, header to Project to Customer. It returns null if the project has no
	 * Customer or either lookup fails.
	 */
	public Document getCustomer() {
		Document customer = null;
		Document project = null;
		Application app = offerHeader.getApplication();
		if (!offerHeader.getValue("Project").isNull()) {
			try {
				DocumentLink projectLink = offerHeader.documentLinkValue("Project");
				// Both links are marked with access control off before lookup, unlike the links in
				// getProject and getEmployee.
				projectLink.setAccessControl(false);
				project = app.getDocument(projectLink);
				if (!project.getValue("Customer").isNull()) {
					DocumentLink customerLink = project.documentLinkValue("Customer");
					customerLink.setAccessControl(false);
					customer = app.getDocument(customerLink);
				}
			} catch (AccessException ex) {
				app.handleException(ex);
			} catch (DataNotFoundException ex) {
				app.handleException(ex);
			}
		}
		return customer;
	}
	
	
	/**
	 * Each line falls into one of three groups. A source with a non-null Project is keyed by that
	 * project. A source without one is keyed by the source document's link. A line with no source
	 * is keyed by its own link. Because the maps are TreeMaps, groups iterate in key string order
	 * and positions within a group in line name order. result[1] values are Value objects and
	 * result[2] values are TreeMaps.
	 */
	public static TreeMap[] groupPositionByProjects(Document invoiceHeader, Application app) {
		TreeMap projectNames = new TreeMap();
		TreeMap projectPrices = new TreeMap();
		TreeMap projectPositions = new TreeMap();
		TreeMap[] result = new TreeMap[3];
		// get collection with all offer lines 
		Collection invoiceLines = invoiceHeader.collectionValue("OfferLines");
		// now for each offer line, get its line document
		for (int i = 0; i < invoiceLines.size(); i++) {	
			// The link is wrapped in a Value and read back out before its access control is
			// switched off for the lookup.
			Value invLine = new Value(invoiceLines.get(i).documentLinkValue());
			DocumentLink link = invLine.documentLinkValue();
			link.setAccessControl(false);
			Document invLineDoc = null;
			try {
				invLineDoc = app.getDocument(link);
			} catch (DatastoreException ex) {
				app.handleException(ex);
			} catch (AccessException e) {
				app.handleException(e);
			}
			
			// A line that could not be resolved is left out of every map.
			if (invLineDoc != null) {
				// get the source document of the line, which decides the group
				// the line is assigned to
				Document assignedDoc = null;					
				// If the source lookup fails, continue drops the whole line rather than treating
				// it as sourceless.
				if (invLineDoc.hasValue("Source") && !invLineDoc.getValue("Source").isNull()) {
					DocumentLink linkInv = invLineDoc.documentLinkValue("Source");
					try {
						assignedDoc = app.getDocument(linkInv);
					} catch (AccessException ex) {
						app.handleException(ex);
						continue;
					} catch (DataNotFoundException ex) {
						app.handleException(ex);
						continue;
					}
				} 
				// get line name or description 
				String invLineName = invLineDoc.getDisplayName(false);
				if (invLineDoc.hasValue("Description") && !invLineDoc.getValue("Description").isNull()) {
					invLineName = invLineDoc.stringValue("Description");
				}
				// if the line has a source document
				if (assignedDoc != null) {
					// A source with a null Project is grouped like a source without the field.
					if (assignedDoc.hasValue("Project") && !assignedDoc.getValue("Project").isNull()) {
						// get a Project document and its name
						Document projectDoc = null;
						if (assignedDoc.hasValue("Project") && !assignedDoc.getValue("Project").isNull()) {
							DocumentLink link1 = assignedDoc.documentLinkValue("Project");
							link1.setAccessControl(false);
							try {
								projectDoc = app.getDocument(link1);
							} catch (AccessException ex) {
								app.handleException(ex);
								continue;
							} catch (DataNotFoundException ex) {
								app.handleException(ex);
								continue;
							}
						} 				
						// From here on projectDoc is non-null, because every failed lookup above
						// has already continued.
						if (projectDoc != null) {
							String projectName = "";
							// A line without AmountExternal contributes 0.0 to its group's price.
							Value projectPrice = new Value(0.0);
							if (projectDoc.hasValue("Description") && !projectDoc.getValue("Description").isNull()) {
								projectName = projectDoc.stringValue("Description");
							}
							if (invLineDoc.hasValue("AmountExternal") && !invLineDoc.getValue("AmountExternal").isNull()) {
								projectPrice = invLineDoc.getValue("AmountExternal");
							}
							// The key joins the project's Project field and the project's link
							// string with a space, so two projects that share a Project value
							// still get separate groups.
							String projectKey = projectDoc.stringValue("Project")+" "+new Value(new DocumentLink(projectDoc)).stringValue();
							//add the line document as a new position 
							if (!projectNames.containsKey(projectKey)) {
								projectNames.put(projectKey, projectName);
								projectPrices.put(projectKey, projectPrice);
								TreeMap newPosition = new TreeMap();
								newPosition.put(invLineName, invLineDoc);
								projectPositions.put(projectKey, newPosition);
							} else {
								// The running total is rebuilt as a new Value. For example, lines
								// of 40 and 60 under one project leave 100.0 under its key.
								Value pOld = (Value)projectPrices.get(projectKey);
								double pNew = pOld.doubleValue();
								projectPrices.remove(projectKey);
								pNew += projectPrice.doubleValue();
								projectPrices.put(projectKey, new Value(pNew));
								TreeMap newPosition = (TreeMap)projectPositions.get(projectKey);
								// A later line with the same name in one group gets a space more on
								// its key, so it keeps a position of its own, as its amount is in
								// the sum.
								while (newPosition.containsKey(invLineName)) invLineName += " ";
								newPosition.put(invLineName, invLineDoc);
								projectPositions.put(projectKey, newPosition);
							}
						}
					} else {
						// This group is named after the source document's Description and keyed by
						// the source's own link string.
						String projectName = "";
						Value projectPrice = new Value(0.0);
						if (assignedDoc.hasValue("Description") && !assignedDoc.getValue("Description").isNull()) {
							projectName = assignedDoc.stringValue("Description");
						}
						if (invLineDoc.hasValue("AmountExternal") && !invLineDoc.getValue("AmountExternal").isNull()) {
							projectPrice = invLineDoc.getValue("AmountExternal");
						}
						// Lines that share a source without a project add up under this key.
						String projectKey = new Value(new DocumentLink(assignedDoc)).stringValue();
						//add the line document as a new position 
						if (!projectNames.containsKey(projectKey)) {
							projectNames.put(projectKey, projectName);
							projectPrices.put(projectKey, projectPrice);
							TreeMap newPosition = new TreeMap();
							newPosition.put(invLineName, invLineDoc);
							projectPositions.put(projectKey, newPosition);
						} else {
							Value pOld = (Value)projectPrices.get(projectKey);
							double pNew = pOld.doubleValue();
							projectPrices.remove(projectKey);
							pNew += projectPrice.doubleValue();
							projectPrices.put(projectKey, new Value(pNew));
							TreeMap newPosition = (TreeMap)projectPositions.get(projectKey);
							while (newPosition.containsKey(invLineName)) invLineName += " ";
							newPosition.put(invLineName, invLineDoc);
							projectPositions.put(projectKey, newPosition);
						}
					} 
				} else {								
					// otherwise, the line itself gives the "group"
					String invName = "";
					Value invPrice = new Value(0.0);
					if (invLineDoc.hasValue("Description") && !invLineDoc.getValue("Description").isNull()) {
						invName = invLineDoc.stringValue("Description");
					}
					if (invLineDoc.hasValue("AmountExternal") && !invLineDoc.getValue("AmountExternal").isNull()) {
						invPrice = invLineDoc.getValue("AmountExternal");
					}
					// Keyed by the line's own link string, so this branch normally opens a new
					// group per line.
					String invKey = new Value(new DocumentLink(invLineDoc)).stringValue();
					//add the line document as a new position 
					if (!projectNames.containsKey(invKey)) {
						projectNames.put(invKey, invName);
						projectPrices.put(invKey, invPrice);
						TreeMap newPosition = new TreeMap();
						newPosition.put(invLineName, invLineDoc);
						projectPositions.put(invKey, newPosition);
					} else {
						Value pOld = (Value)projectPrices.get(invKey);
						double pNew = pOld.doubleValue();
						projectPrices.remove(invKey);
						pNew += invPrice.doubleValue();
						projectPrices.put(invKey, new Value(pNew));
						TreeMap newPosition = (TreeMap)projectPositions.get(invKey);
						newPosition.put(invLineName, invLineDoc);
						projectPositions.put(invKey, newPosition);
					}
				}
			}
		}
		// Callers index the result by position: 0 for names, 1 for prices and 2 for positions.
		result[0] = projectNames;
		result[1] = projectPrices;
		result[2] = projectPositions;
		return result;
	}
	
}
