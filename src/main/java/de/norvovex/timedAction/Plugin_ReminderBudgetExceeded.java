/*
 * Reports projects whose spending has crossed a budget threshold. getSources queries active
 * projects and, for each one, totals the billed invoice amounts and the unbilled costs: receipts,
 * drives, travels, item sheets, foreign invoice lines, and job hours priced at the external rate.
 * It keeps the projects whose spend exceeds the threshold percentage of the budget and stores
 * their three figures in projectFiguresMap. performAction later reads that map to compose an HTML
 * mail for every recipient, so getSources must have run for a project before its mail is built.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.EMailException;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.pmkernel.cache.ComputationCache;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

class Plugin_ReminderBudgetExceeded implements TimedActionPlugin {

	protected TimedActionManager manager = Server.getServer().getTimedActionManager();
	protected TimedAction2 timedActions;
	/**
	 * Maps a project link to {budget, billed invoices, unbilled costs}; written by getSources and
	 * read by performAction. It lives as long as the plugin instance, and a later getSources run
	 * overwrites the entry of any project that qualifies again.
	 */
	protected Map projectFiguresMap;


	public Plugin_ReminderBudgetExceeded( Application application, TimedAction2 timedActions ) {

		this.timedActions = timedActions;
		projectFiguresMap = new HashMap();
	}


	public boolean doesHandle( Document action ) {
		if ( action.hasValue( "Option" ) && action.stringValue( "Option" ) != null &&
			action.stringValue( "Option" ).equals( "Reminder Budget Exceeded" ) ) {
			return true;
		}
		return false;
	}

	public boolean isActionSplittedByUsers( Document action ) {
		return false;
	}

	public CollectionDocument getRecipients( Application application, Document action, Document source ) {
		return timedActions.getEmployees( application, action );
	}

	public void performAction( Application application, Document action, Document projectDoc, CollectionDocument recipients, Hashtable mailTable ) {
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		// The subject comes from the action's MailSubject field; when that is null, a caption is
		// used instead.
		String subject = action.stringValue( "MailSubject" );

		if ( subject == null )
			subject = application.getCaption( "Action", "Reminder Budget Exceeded" );

		for ( int i = 0; i < recipients.getDocumentCount(); i++ ) {

			double budget = 0;
			double invoiceAmount = 0;
			double unbilledAmounts = 0;

			DocumentLink projectLink = new DocumentLink( projectDoc );

			// Without an entry from getSources, all three figures stay 0, giving an excess of 0
			// and a mail that reports an overrun of 0.
			if ( projectFiguresMap.containsKey( projectLink ) ) {
				double[] array = (double[]) projectFiguresMap.get( projectLink );
				budget = array[0];
				invoiceAmount = array[1];
				unbilledAmounts = array[2];
			}

			// This is the budget still left: positive means money remains, zero or negative means
			// it is used up. Example: budget 1000, billed 700, unbilled 500 gives an excess of
			// -200, which the mail reports as exceeded by 200.
			double excess = budget - unbilledAmounts - invoiceAmount;

			String currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );

			String text = application.getCaption( "TimedActions", "Budget was exceeded for following project" ) + "  " + projectDoc.getDisplayName( false ) + ".";
			text += "<br>" + application.getCaption( "TimedActions", "The original budget was" ) + " " + StringUtils.printPrecision( budget, 2 ) + " " + currency + ",";
			text += "<br>" + application.getCaption( "TimedActions", "the amount of money already been billed is" ) + " " + StringUtils.printPrecision( invoiceAmount, 2 ) + " " + currency + ",";
			text += "<br>" + application.getCaption( "TimedActions", "the unbilled efforts amounts to" ) + " " + StringUtils.printPrecision( unbilledAmounts, 2 ) + " " + currency + ",";

			if ( excess <= 0 ) {
				text += "<br>" + application.getCaption( "TimedActions", "the budget was exceeded by " ) + " " + StringUtils.printPrecision( 0 - excess, 2 ) + " " + currency + ".";
			} else {
				// This branch is reached when money is left, which can happen for a selected
				// project if the threshold is below 100. Example: budget 1000, billed 600,
				// unbilled 300 gives 90%; a budget of 0 or less leaves the share at 0.
				double percentage = 0;
				if ( budget > 0 ) {
					percentage = ( unbilledAmounts + invoiceAmount ) * 100 / budget;
				}
				text += "<br>" + application.getCaption( "TimedActions", "the budget is spent by " ) + " " + StringUtils.printPrecision( percentage, 2 ) + "%.";
			}

			// A failed addMail is logged, and the remaining recipients still get their mail.
			try {
				manager.addMail( mailTable, recipients.getDocumentLink( i ), subject, projectDoc.getDisplayName(), text );
			} catch ( EMailException ex ) {
				application.log( ex );
			}
		}
	}

	public void performAction( Application application, Document action, Document source, DocumentLink recipient, Hashtable mailTable ) {
	}

	public CollectionDocument getSources( Application application, Document action ) {
		// The threshold is a percentage of the budget. It defaults to 100 unless the action's
		// additional information holds Number05, which is read as an integer.
		Document addInfo = action.getAdditionalInformation( false );

		double threshold = 100;

		if ( addInfo != null && !addInfo.getValue( "Number05" ).isNull() ) {
			threshold = addInfo.intValue( "Number05" );
		}

		Query q = new Query();
		q.setDocumentType( "Project" );
		q.setAccessControl( false );
		// Only projects meeting the ParentProject condition and marked Active are examined.
		q.add( Query.exp( "ParentProject", "=", new Value( (byte) 8 ) ) );
		q.add( Query.exp( "Active", "=", "Active" ) );
		CollectionDocument activeProjects = application.performQuery( q );

		CollectionDocument exceededProjects = new CollectionDocumentImpl( application );

		for ( int i = 0; i < activeProjects.getDocumentCount(); i++ ) {
			Document projectDoc = activeProjects.getDocument( i );
			double budget = projectDoc.doubleValue( "Budget" );
			double invoiceAmount = getInvoiceAmount( projectDoc );
			double unbilledEffort = getUnbilledAmount( projectDoc );
			// Spend as a percentage of budget. With a budget of 0 or less it stays 0, so such a
			// project never passes a non-negative threshold. Example: budget 1000, billed 600,
			// unbilled 500 gives 110, which passes the default of 100.
			double ratio = 0;
			if ( budget > 0 )
				ratio = ( invoiceAmount + unbilledEffort ) * 100 / budget;
			if ( ratio > threshold ) {
				exceededProjects.addDocument( projectDoc );
				double[] array = new double[3];
				array[0] = budget;
				array[1] = invoiceAmount;
				array[2] = unbilledEffort;
				// The figures are cached here so performAction can print them without recomputing.
				projectFiguresMap.put( new DocumentLink( projectDoc ), array );
			}
		}

		return exceededProjects;
	}

	/**
	 * Sums InvoiceAmount over the project's InvoiceHeader documents whose InvoiceStatus is Billed,
	 * as returned by the Project helper; if none are found, the result is 0.
	 */
	private double getInvoiceAmount( Document projectDoc ) {
		double invoiceAmount = 0;

		Project projectUtil = new Project( projectDoc );

		Vector queryExpressions = new Vector();
		QueryExpression exp = new QueryExpression( "InvoiceStatus", (byte) 0, new Value( "Billed" ) );
		queryExpressions.add( exp );

		CollectionDocument billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader", new Vector(), queryExpressions );

		for ( int i = 0; i < billedInvoices.getDocumentCount(); i++ ) {
			Document invoiceDoc = billedInvoices.getDocument( i );
			invoiceAmount += invoiceDoc.doubleValue( "InvoiceAmount" );
		}
		return invoiceAmount;
	}

	/**
	 * Adds up each kind of unbilled cost, each with its own amount field. Receipt and Drive use
	 * Amount, Travel uses Sum, ItemSheet uses AmountTotal and ForeignInvoiceLine uses
	 * AmountExternal. Jobs contribute assessable time multiplied by the external hourly price.
	 */
	private double getUnbilledAmount( Document projectDoc ) {
		double unbilledAmount = 0;

		Application application = projectDoc.getApplication();
		Projectile projectile = (Projectile) application.getData( "Projectile" );
		ComputationCache recalculateCache = projectile.getRecalculateCache();

		Project projectUtil = new Project( projectDoc );

		Vector queryExpressions = new Vector();
		// Receipts and drives must match both conditions: CashUp equal to false and the Travel
		// condition.
		QueryExpression exp1 = new QueryExpression( "CashUp", (byte) 0, new Value( false ) );
		QueryExpression exp2 = new QueryExpression( "Travel", (byte) 0, new Value( (byte) 8 ) );
		queryExpressions.add( exp1 );
		queryExpressions.add( exp2 );

		CollectionDocument unbilledReceiptes = projectUtil.getActualOfType( true, false, "Receipt", new Vector(), queryExpressions );

		for ( int i = 0; i < unbilledReceiptes.getDocumentCount(); i++ ) {
			Document receiptDoc = unbilledReceiptes.getDocument( i );
			unbilledAmount += receiptDoc.doubleValue( "Amount" );
		}

		CollectionDocument unbilledDrives = projectUtil.getActualOfType( true, false, "Drive", new Vector(), queryExpressions );

		for ( int i = 0; i < unbilledDrives.getDocumentCount(); i++ ) {
			Document driveDoc = unbilledDrives.getDocument( i );
			unbilledAmount += driveDoc.doubleValue( "Amount" );
		}

		//cash up travel expenses
		queryExpressions.clear();
		queryExpressions.add( exp1 );

		CollectionDocument unbilledTravels = projectUtil.getActualOfType( true, false, "Travel", new Vector(), queryExpressions );

		for ( int i = 0; i < unbilledTravels.getDocumentCount(); i++ ) {
			Document travelDoc = unbilledTravels.getDocument( i );
			unbilledAmount += travelDoc.doubleValue( "Sum" );
		}

		//cash up item sheets
		CollectionDocument unbilledItemSheets = projectUtil.getActualOfType( true, false, "ItemSheet", new Vector(), queryExpressions );

		for ( int i = 0; i < unbilledItemSheets.getDocumentCount(); i++ ) {
			Document itemSheetDoc = unbilledItemSheets.getDocument( i );
			unbilledAmount += itemSheetDoc.doubleValue( "AmountTotal" );
		}

		//cash up foreign invoice lines
		CollectionDocument unbilledForeignInvoiceLines = projectUtil.getActualOfType( true, false, "ForeignInvoiceLine", new Vector(), queryExpressions );

		for ( int i = 0; i < unbilledForeignInvoiceLines.getDocumentCount(); i++ ) {
			Document filDoc = unbilledForeignInvoiceLines.getDocument( i );
			unbilledAmount += filDoc.doubleValue( "AmountExternal" );
		}

		//cash up job hours
		CollectionDocument jobs = projectUtil.getJobs( true, false );

		for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
			Document jobDoc = jobs.getDocument( j );
			Job jobUtil = new Job( jobDoc );
			double assesseableTime = jobUtil.getAssessableTime();

			double hourlyPriceExternal = 0;
			// A failed price lookup is logged and leaves the price at 0, so that job adds nothing
			// instead of aborting the whole total.
			try {
				hourlyPriceExternal = jobUtil.getHourlyPriceExternal( recalculateCache );
			} catch ( DatastoreException ex ) {
				application.log( ex );
			}

			// Example: 12.5 assessable hours at 80 per hour adds 1000.
			double unbilledJobPrice = assesseableTime * hourlyPriceExternal;
			unbilledAmount += unbilledJobPrice;
		}

		return unbilledAmount;
	}
}
