/*
 * Builds a per-project status report and queues it as mail for the action's employees and, for a
 * Project source, its project managers. getSources selects the Project documents to report on.
 * getRecipients collects the addresses. The collection overload of performAction assembles an HTML
 * body from planned dates, actual and estimated time, internal cost and the latest qualitative
 * state, then hands one copy per recipient to the shared TimedActionManager. The per-recipient
 * overload does nothing because isActionSplittedByUsers returns false.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.Duration;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.RecalculateCache;

import java.util.Hashtable;

class Plugin_ProjectState implements TimedActionPlugin {
	
	/**
	 * Mail queue taken from the server singleton in the constructor; performAction only calls
	 * addMail on it.
	 */
	protected TimedActionManager manager;
	/**
	 * Used only for getEmployees, which supplies the action's base recipient list.
	 */
	protected TimedAction2 timedActions;

	public Plugin_ProjectState(Application application, TimedAction2 timedActions) {
		manager = Server.getServer().getTimedActionManager();
		this.timedActions = timedActions;
	}

	/**
	 * A missing or null Option gives false rather than an exception; only the exact value
	 * "ProjectState" matches.
	 */
	public boolean doesHandle(Document action) {
		if ( 	action.hasValue("Option") && 
				action.stringValue("Option")!=null && 
				action.stringValue("Option").equals("ProjectState"))
			return true;
		else
			return false;
	}
	
	public boolean isActionSplittedByUsers(Document action) {
		// No.
		return false;
	}
	
	/**
	 * Starts from the employees the action lists and, for a Project source, adds each linked
	 * project manager with the byte flag 1; a manager whose document cannot be loaded is passed to
	 * the exception handler and skipped, so the rest are still added.
	 */
	public CollectionDocument getRecipients(Application f, Document action, Document doc) {
		CollectionDocument result = timedActions.getEmployees(f, action);
		
		if (doc!=null) {
			if (doc.getType().equals("Project")) {
				Collection c = doc.collectionValue("ProjectManagers");
				Document d;
				for (int i=0; i<c.size(); i++) {
					try {
						d = f.getDocument(c.get(i).documentLinkValue());
						result.addDocument(d, (byte) 1);
					} catch(Exception e) {
						f.handleException(e);
					}
				}
			}
		}
		
		return result;
	}

	public void performAction(Application f, Document action, Document doc, CollectionDocument receipients, Hashtable mailHash) {
		
		Projectile projectile = (Projectile)f.getData("Projectile");
		RecalculateCache recalculateCache = projectile.getRecalculateCache();
		// Only Project sources produce a report; any other type goes to the exception handler at
		// the end and no mail is queued.
		if (doc.getType().equals("Project")) {
			Project projectUtil = projectile.createProject(doc);
			ItemString i = new ItemString("<br>\n");
			i.add(doc.getDisplayName());
			Status time = projectUtil.getTime(true, true, new Hashtable(), false);
			i.add(f.getCaption("TimedActions", "Project begin:") + " " + doc.stringValue("ProjectBeginDatePlanning"));
			i.add(f.getCaption("TimedActions", "Project end:") + " " + doc.stringValue("ProjectEndDatePlanning"));
			Value v1, v2;
			// d1 ends as the quantitative percentage, actual time over estimated time times 100,
			// e.g. 30 h actual and 40 h estimated give 75.0.
			double d1 = 0;
			if (time.getTime()!=null) {
				v1 = time.getTime();
				v1.round(2);
				d1 = v1.doubleValue();
				i.add(	f.getCaption("TimedActions", "Actual Project Time") + 
						": " + 
						(new Duration(24.0, v1.doubleValue())).hoursString() + 
						" h"
						);
			}
			if (time.getEstimatedTime()!=null) {
				v1 = time.getEstimatedTime();
				v1.round(2);
				// A zero estimate would divide by zero, so it counts as 100 % done; with no actual
				// time d1 stays 0 and 0 / estimate is 0 %.
				if (v1.doubleValue()!=0) {
					d1 /= v1.doubleValue();
					d1 *= 100;
				} else {
					d1 = 100;
				}
				i.add(	f.getCaption("TimedActions", "Estimated Project Time") + 
						": " + 
						(new Duration(24.0, v1.doubleValue())).hoursString() + 
						" h"
						);
			} else {
				// Without an estimate no ratio can be formed, so the quantitative value is 0 even
				// if actual time was added above.
				d1 = 0;
			}
			d1 = Value.round(d1, 2);
			
			MoneyExchange moneyExchange = (MoneyExchange)f.getData("MoneyExchange");
			
			try {
				// If cost calculation fails the exception is handled and both cost lines are left
				// out; the rest of the report is still built and sent.
				Cost cost = projectUtil.getCost(true, recalculateCache, new Hashtable());
				String s = cost.getCurrency();
				v1 = cost.getInternalActual();
				v1.round(2);
				v2 = cost.getInternalEstimated();
				v2.round(2);
				i.add(f.getCaption("TimedActions", "Actual Project Cost") + ": " + moneyExchange.format(v1.doubleValue(), moneyExchange.getDefaultCurrency()) + " " + s);
				i.add(f.getCaption("TimedActions", "Estimated Project Cost") + ": " + moneyExchange.format(v2.doubleValue(), moneyExchange.getDefaultCurrency()) + " " + s);
			} catch(DatastoreException e) {
				f.handleException(e);
			}
			Collection c = doc.collectionValue("States");
			DocumentLink docLink;
			Document d = null, d2;
			// pick the state with the latest report date
			for (int k=0;k<c.size();k++) {
				docLink = c.get(k).documentLinkValue();
				docLink.setAccessControl(false);
				try {
					d2 = f.getDocument(docLink);
				} catch (Exception e) {
					f.handleException(e);
					continue;
				}
				if (d==null)
					d = d2;
				if (d.dateTimeValue("ReportDate").compare(d2.dateTimeValue("ReportDate"))==-1) {
					d = d2;
				}
			}
			String s;
			s = 	f.getCaption("TimedActions", "Project State:") + " " +
					f.getCaption("TimedActions", "Qualitativ") + " ";
			// With no readable state the qualitative part prints as 0.00 %.
			if (d==null) {
				s += StringUtils.printPrecision(0.0, 2) + "%";
			} else {
				s += StringUtils.printPrecision(d.doubleValue("State"),2) + "%";
			}
			s +=	" " +
					f.getCaption("TimedActions", "Quantitativ") + " " +
					StringUtils.printPrecision(d1, 2) + "%";
			i.add(s);
			
			// Every recipient gets the same subject and HTML body, lines joined by "<br>\n"; a
			// mail error for one recipient is handled and the loop goes on.
			for (int j=0;j<receipients.getDocumentCount();j++) {
				try {
					manager.addMail(	mailHash, 
										receipients.getDocumentLink(j),
										f.getCaption("TimedActions", "Project State Report"),
										doc.getDisplayName(), 	
										i.toString()
										);
				} catch (EMailException e) {
					ExceptionHandler.handle(e);
				}
			}
		} else {
			ExceptionHandler.handle(new NullPointerException("Unknown source Document"));
		}
		
	}
	
	public void performAction(Application f, Document action, Document doc, DocumentLink receipient, Hashtable mailHash) {
		// unneeded here
	}
	
	/**
	 * Access control is off so all matching projects are found regardless of user rights; the
	 * query keeps Project documents whose Active field equals "Active" and adds a second condition
	 * on ParentProject.
	 */
	public CollectionDocument getSources(Application application, Document action) {
		Query q = new Query();
		q.setAccessControl(false);
		q.setDocumentType("Project");
		q.addQueryExpression(new QueryExpression("Active", (byte) 0, new Value("Active")));
		q.addQueryExpression(new QueryExpression("ParentProject", (byte) 0, new Value((byte) 8)));
		return application.performQuery(q);
	}
	
	
	
}
