/*
 * Totals a project's per-diem charges and turns them into invoice lines. getPerDiemCost selects
 * the project's per-diems by billed state and optional date range, prices each one through
 * getPerDiemPrice, and uses isConsort to split the sum into own and consort parts.
 * includePerDiemsIntoInvoice writes the unbilled ones into a single invoice line. billPerDiems
 * sets their CashUp flag. Document loads here run with access control off, and failures go to the
 * application's exception handler instead of being thrown.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

public class PerDiem {
	protected Application application;
	protected Document perDiem;
	
	public PerDiem(Document perDiem) {
		this.perDiem=perDiem;
		this.application=perDiem.getApplication();
	}
	
	/**
	 * Same as the four-argument form with no date bounds, so every per-diem of the project in the
	 * given billed state is counted.
	 */
	public static PerDiemCost getPerDiemCost(Document project,boolean billed) {
		return getPerDiemCost(project,billed,null,null);
	}
	
	/**
	 * Returns the matched collection with its total, own and consort sums. For example, per-diems
	 * priced 30, 30 and 40, where only the last employee is a consort, give 100, 60 and 40.
	 */
	public static PerDiemCost getPerDiemCost(Document project,boolean billed,DateTime start,DateTime end) {
		Application application=project.getApplication();
		Projectile projectile=(Projectile)project.getApplication().getData("Projectile");
		ComputationCache recalculateCache=projectile.getRecalculateCache();
		PerDiemCost result=null;
		Project projectUtil=projectile.createProject(project);
		Collection perDiems=new Collection(application);
		double perDiemCost=0,costOwn=0,costConsort=0;
		// Without the Job filter added below, the query would select only by type, CashUp and
		// Date, so it would match per-diems of any project.
		CollectionDocument allJobs=projectUtil.getJobs(true,false);
		Query pdQuery=new Query();
		// The query runs without access control, so the sums do not depend on what the current
		// user may read.
		pdQuery.setAccessControl(false);
		pdQuery.setDocumentType("PerDiem");
		pdQuery.addQueryExpression(new QueryExpression("CashUp",(byte) 0,new Value(billed)));
		// Each date bound is optional, and a null start or end leaves that side of the range open.
		if (start!=null) {
			pdQuery.addQueryExpression(new QueryExpression("Date",(byte) 5,new Value(start)));
		}
		if (end!=null) {
			pdQuery.addQueryExpression(new QueryExpression("Date",(byte) 3,new Value(end)));
		}
		// With no jobs, there is nothing to sum, and an empty result is returned.
		if(allJobs.getDocumentCount()==0) {
			return new PerDiemCost(perDiems,0,0,0);
		}
		QueryExpression[] expressions=new QueryExpression[allJobs.getDocumentCount()];
		if(allJobs.getDocumentCount()>0) {
			// A single job is added as a plain expression. Two or more are collected into the
			// array and added as one grouped expression.
			if(allJobs.getDocumentCount()<2) {
				Document currentJob=allJobs.getDocument(0);
				pdQuery.addQueryExpression(new QueryExpression("Job",(byte) 0,new Value(new DocumentLink(currentJob))));
			}
			else {
				for(int i=0;i< allJobs.getDocumentCount();i++) {
					Document currentJob=allJobs.getDocument(i);
					expressions[i]=new QueryExpression("Job",(byte) 0,new Value(new DocumentLink(currentJob)));
				}
				pdQuery.addQueryExpression(new QueryExpression(false,expressions));
			}
		}
		CollectionDocument perDiemsCD=application.performQuery(pdQuery);
		perDiems=perDiemsCD.getCollection();
		// Each per-diem adds once to the total and to just one of the own or consort sums.
		for(int pdIndex=0;pdIndex<perDiemsCD.getDocumentCount();pdIndex++) {
			Document currentPD=perDiemsCD.getDocument(pdIndex);
			double cost=getPerDiemPrice(currentPD,projectUtil,recalculateCache);
			perDiemCost+=cost;
			if(!isConsort(currentPD)) {
				costOwn+=cost;
			}
			else {
				costConsort+=cost;
			}
		}
		result=new PerDiemCost(perDiems,perDiemCost,costOwn,costConsort);
		return result;
	}
	
	/**
	 * Follows the links from per-diem to Job to Occupation, and a missing link or failed load
	 * leaves the price at 0. If the project has a project-wise record for that occupation name,
	 * its PerDiemAmount is used even when empty, which gives 0. The occupation's own amount is
	 * used only when no project-wise record exists.
	 */
	public static double getPerDiemPrice(Document perDiem,Project projectUtil, ComputationCache recalculateCache) {
		Application application=perDiem.getApplication();
		double price=0;
		Document occupation=null;
		Document job=null;
		if(perDiem.getValue("Job")!=null && !perDiem.getValue("Job").isNull()) {
			DocumentLink jobLink=perDiem.documentLinkValue("Job");
			jobLink.setAccessControl(false);
			try {
				job=application.getDocument(jobLink);
			}catch(AccessException e) {
				// The failure is handled and job stays null, so the price falls through to 0.
				application.handleException(e);
			}catch(DatastoreException e) {
				application.handleException(e);
			}
			if (job!=null) {
				if(job.getValue("Occupation")!=null && !job.getValue("Occupation").isNull()) {
					DocumentLink occupationLink=job.documentLinkValue("Occupation");
					occupationLink.setAccessControl(false);
					try {
						occupation=application.getDocument(occupationLink);
					}catch(AccessException e) {
						application.handleException(e);
					}catch(DatastoreException e) {
						application.handleException(e);
					}
				}
			}
		}
		if (occupation!=null) {
			Document projectwiseOccupation=null;
			// Looks up the project-specific record by the occupation's Occupation field, using the
			// shared recalculate cache.
			projectwiseOccupation = projectUtil.getProjectWiseOccupation
					(occupation.stringValue("Occupation"), recalculateCache);
			if (projectwiseOccupation!=null) {
				if (projectwiseOccupation.getValue("PerDiemAmount")!=null && !projectwiseOccupation.getValue("PerDiemAmount").isNull()) {
					price=projectwiseOccupation.doubleValue("PerDiemAmount");
				}
			}
			else {				
				if (occupation.getValue("PerDiemAmount")!=null && !occupation.getValue("PerDiemAmount").isNull()) {
					price=occupation.doubleValue("PerDiemAmount");
				}
			}						
		}
		return price;
	}
	
	/**
	 * True only when the linked Employee's trimmed Status is exactly "Consort". A missing link, a
	 * failed load or an empty status all count as own.
	 */
	public static boolean isConsort(Document perDiem) {
		boolean result=false;
		Application application=perDiem.getApplication();
		Document employee=null;
		if(perDiem.getValue("Employee")!=null && !perDiem.getValue("Employee").isNull()) {
			DocumentLink empLink=perDiem.documentLinkValue("Employee");
			empLink.setAccessControl(false);
			try {
				employee=application.getDocument(empLink);
			}catch(AccessException e) {
				application.handleException(e);
			}catch(DatastoreException e) {
				application.handleException(e);
			}
			if (employee!=null) {
				if(employee.getValue("Status")!=null && !employee.getValue("Status").isNull()) {
					String status=employee.stringValue("Status");
					if(status!=null) {
						if(status.trim().equals("Consort")) {
							result=true;
						}
					}				
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates one invoice line for the unbilled per-diems of the invoice's project between
	 * DateBegin and DateEnd. Returns an empty string on success or when there is no project, and
	 * otherwise the System caption about finding no per-diems. CashUp flags are not changed here.
	 */
	public static String includePerDiemsIntoInvoice(Document invoiceHeader) {
		String message="";
		Document invoiceLine=null;
		InvoiceHeader invUtil=new InvoiceHeader(invoiceHeader);
		Document project=null;
		PerDiemCost perDiemCost=null;
		project=invUtil.getProjectDocument();
		if (project!=null) {
			Application application=invoiceHeader.getApplication();
			DateTime start=null,end=null;
			if(invoiceHeader.getValue("DateBegin")!=null && !invoiceHeader.getValue("DateBegin").isNull()) {
				start=invoiceHeader.dateValue("DateBegin");
			}
			if(invoiceHeader.getValue("DateEnd")!=null && !invoiceHeader.getValue("DateEnd").isNull()) {
				end=invoiceHeader.dateValue("DateEnd");
			}
			perDiemCost=PerDiem.getPerDiemCost(project, false,start,end);
			Collection perDiems=perDiemCost.perDiems;
			double cost=perDiemCost.perDiemCost;
			if (perDiems.size()<=0) {
				message=application.getCaption("System", "No per diems found or all per diems already billed");
			}
			else {
				invoiceLine=application.createDocument("InvoiceLine");
				invoiceLine.setValue("Invoice",new DocumentLink(invoiceHeader));
				invoiceLine.getValue("Description").setValue("Per Diems");
				// Hours holds the number of per-diems, and both amounts get the summed price. For
				// example, 4 per-diems at 25 give Hours 4 and amounts of 100.
				invoiceLine.getValue("Hours").setValue(perDiems.size());
				invoiceLine.getValue("AmountInternal").setValue(cost);
				invoiceLine.getValue("AmountExternal").setValue(cost);
				invoiceLine.getValue("Cost").setValue(new DocumentLink((Document)application.getData("ProjectCost")));
				try {
					// A failed save is only handled, and the detail step below still runs.
					invoiceLine.save(true);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (ApplicationException ex) {
					application.handleException(ex);
				}
				Document detail=invoiceLine.getAdditionalInformation(true);
				if (detail!=null) {
					// Keeps the exact per-diem collection on the line's detail document under
					// Collection01.
					detail.setValue("Collection01",new Value(perDiems));
					try {
						detail.save(true);
					} catch (DatastoreException ex) {
						application.handleException(ex);
					} catch (ApplicationException ex) {
						application.handleException(ex);
					}
				}
			}
		}
		return message;
	}
	
	/**
	 * Sets CashUp to isBilling on each listed per-diem that has a CashUp value. A null collection
	 * does nothing. A failed load or save is handled for that item, and the loop goes on with the
	 * next one.
	 */
	public static void billPerDiems(Application application,Collection perDiems,boolean isBilling) {
		if(perDiems==null) {
			return;
		}
		else {
			for (int i = 0; i < perDiems.size(); i++) {
				DocumentLink link=perDiems.get(i).documentLinkValue();
				link.setAccessControl(false);
				Document perDiemDoc=null;
				try {
					perDiemDoc=application.getDocument(link);
					if (perDiemDoc.hasValue("CashUp")) {
						perDiemDoc.setValue("CashUp",new Value(isBilling));
						perDiemDoc.save(true);
					}
					
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (ApplicationException ex) {
					application.handleException(ex);
				}
			}
		}
	}
}
