/*
 * Handles the action commands raised by an account view and by the transaction-search dialog that
 * this listener opens. actionPerformed checks the command string against a series of separate if
 * blocks. The NewTransaction, NewTransaction2 and ShowTransactions commands refuse to run on a
 * document in state 0 and show a "please save" message instead. ShowTransactions builds a search
 * form whose Select and Cancel buttons are wired back to this same listener. Select turns the
 * filled-in fields into a Transaction query and shows the result. Correct recomputes running
 * balances over the account's VALID transactions and saves them.
 */
package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.DateTime;

import de.norvovex.accounting.Accounting;
import de.norvovex.accounting.AccountingSystem;
import de.norvovex.accounting.view.AccountingSystemManager;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

public class ActionListener_Account
	implements ExtendedActionListener
{
	
	protected AccountingSystem accountingSystem;
	
	/**
	 * The event source must be a View, because it is cast to one. For Select and Cancel that view
	 * is the dialog created in ShowTransactions, not the account view.
	 */
	public void actionPerformed( ActionEvent e )
		throws Exception
	{
		
		View view = (View)e.getSource();
		Application application = view.getApplication();
		Document account = view.getDocument();
		
		if ( e.getActionCommand().equals( "NewTransaction" ) )
		{
			// State 0 is the unsaved case named in the message; returning here keeps the
			// transaction dialog from opening for such a document.
			if ( account.getState() == 0 )
			{
				view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			Accounting accounting = new Accounting( application );
			accounting.showTransactionDialog( null, null, null, null, null, view );
		}
		
		if ( e.getActionCommand().equals( "NewTransaction2" ) )
		{
			if ( account.getState() == 0 )
			{
				view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}			
			// Neue Transaktion unter Verwendung des AccountingSystemManagers
			AccountingSystemManager accountingSystemManager = (AccountingSystemManager) application.getData( "AccountingSystemManager" );
			accountingSystemManager.newSimpleTransaction();
		}
		
		if ( e.getActionCommand().equals( "ShowTransactions" ) )
		{
			if ( account.getState() == 0 )
			{
				view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return;
			}
			Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
			// An unsaved in-memory document that only carries the search fields of the dialog;
			// each addValue gives a field name and an initial Value built from a type byte.
			Document dialogData = new DocumentImpl( application );
			try
			{
				dialogData.addValue( "ID", new Value( (byte)1 ), false );
				dialogData.addValue( "Begin", new Value( (byte)5 ), false );
				dialogData.addValue( "End", new Value( (byte)5 ), false );
				dialogData.addValue( "SourceAccount", new Value( (byte)8 ), false );
				dialogData.setProperty( "SourceAccount", "Query", new Value( "Accounts" ) );
				dialogData.addValue( "TargetAccount", new Value( (byte)8 ), false );
				dialogData.setProperty( "TargetAccount", "Query", new Value( "Accounts" ) );
				dialogData.addValue( "Currency", new Value( (byte)8 ), false );
				dialogData.setProperty( "Currency", "Query", new Value( "Currencies" ) );
				Document config = projectile.getConfig();
				// The Currency field is pre-filled from the configuration's currency link when
				// both the config and that link exist.
				if ( config != null )
				{
					DocumentLink link = config.documentLinkValue( "Currency" );
					if ( link != null ) dialogData.setValue( "Currency", link );
				}
				dialogData.addValue( "Amount", new Value( (byte)2 ), false );
				dialogData.setProperty( "Amount", "SubType", new Value( "MONEY" ) );
				dialogData.addValue( "Purpose", new Value( (byte)0 ), false );
				// The allowed states are gathered in a local list first and then copied into the
				// shared named collection, which the TransactionState field refers to by name.
				Collection states = new ValueListImpl( application );
				states.add( new Value( "VALID" ) );
				states.add( new Value( "AVIS" ) );
				dialogData.addValue( "TransactionState", new Value( (byte)0 ), false );
				dialogData.setProperty( "TransactionState", "Collection", new Value( "TransActionStateQuery" ) );
				ValueList transActionStateQuery = application.getCollectionManager().getCollection( "TransActionStateQuery" );
				// The shared collection is cleared before it is refilled, so opening the dialog
				// again does not add VALID and AVIS a second time.
				transActionStateQuery.clear();
				for ( int i = 0; i < states.size(); i++ )
					transActionStateQuery.add( states.get( i ) );
			}
			catch( DuplicateValueException ex ) { }
			View dialogView = application.getViewManager().createView();
			dialogView.setDocument( dialogData );
			dialogView.install( (byte)0, false );
			dialogView.setCaption( application.getCaption( "TransactionSelection" ) );
			// The buttons are created through the calling view but installed in the dialog view;
			// each one is cast to both a label, for its caption, and a button, for its action.
			ViewComponent component = view.createViewComponent( (byte)2, "Select", 2, 12, 1, 1 );
			( (LabelComponent)component ).setCaption( "Select" );
			( (ButtonComponent)component ).setOnAction( "actionEvent:Select" );
			dialogView.install( component );
			component = view.createViewComponent( (byte)2, "Cancel", 3, 12, 1, 1 );
			( (LabelComponent)component ).setCaption( "Cancel" );
			( (ButtonComponent)component ).setOnAction( "actionEvent:Cancel" );
			dialogView.install( component );
			// Routes the dialog's Select and Cancel actions back into this method, with the dialog
			// view as the event source.
			dialogView.setActionListener( this );
			dialogView.redisplay();
			application.showView( dialogView );
		}
			
		if ( e.getActionCommand().equals( "Select" ) )
		{
			Document dialogData = view.getDocument();
			Value id = null;
			DateTime begin = null;
			DateTime end = null;  
			Value sourceAccount = null;
			Value targetAccount = null;
			Value currency = null;
			Value amount = null;
			Value purpose = null;
			Value state = null;
			boolean searchForSourceORTarget = false;
			// A field is used as a filter only when it exists and is not null; an empty field adds
			// no condition to the query.
			if ( dialogData.getValue( "ID" ) != null && ! dialogData.getValue( "ID" ).isNull() )
				id = dialogData.getValue( "ID" );
			if ( dialogData.getValue( "Begin" ) != null && ! dialogData.getValue( "Begin" ).isNull() )
				begin = dialogData.dateTimeValue( "Begin" );
			if ( dialogData.getValue( "End" ) != null && ! dialogData.getValue( "End" ).isNull() )
				end = dialogData.dateTimeValue( "End" );
			if ( dialogData.getValue( "SourceAccount" ) != null && ! dialogData.getValue( "SourceAccount" ).isNull() )
				sourceAccount = dialogData.getValue( "SourceAccount" );
			if ( dialogData.getValue( "TargetAccount" ) != null && ! dialogData.getValue( "TargetAccount" ).isNull() )
				targetAccount = dialogData.getValue( "TargetAccount" );
			// When both account fields are set and equal, the two account conditions are later
			// grouped into one expression instead of being added separately.
			if ( sourceAccount != null && targetAccount != null && targetAccount.compareTo( (byte)0, sourceAccount ) )
				searchForSourceORTarget = true;
			if ( dialogData.getValue( "Currency" ) != null && ! dialogData.getValue( "Currency" ).isNull() )
				currency = dialogData.getValue( "Currency" );
			if ( dialogData.getValue( "Amount" ) != null && ! dialogData.getValue( "Amount" ).isNull() )
				amount = dialogData.getValue( "Amount" );
			if ( dialogData.getValue( "Purpose" ) != null && ! dialogData.getValue( "Purpose" ).isNull() )
				purpose = dialogData.getValue( "Purpose" );
			if ( dialogData.getValue( "TransactionState" ) != null && ! dialogData.getValue( "TransactionState" ).isNull() )
				state = dialogData.getValue( "TransactionState" );
			Query query = new Query();
			query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			query.setDocumentType( "Transaction" );
			if ( id != null )
				query.addQueryExpression( new QueryExpression( "Transaction", (byte)0, id ) );
			// Begin and End both filter the Date field, each with its own operator code.
			if ( begin != null )
				query.addQueryExpression( new QueryExpression( "Date", (byte)5, new Value( begin ) ) );
			if ( end != null )
				query.addQueryExpression( new QueryExpression( "Date", (byte)3, new Value( end ) ) );
			if ( currency != null )
				query.addQueryExpression( new QueryExpression( "Currency", (byte)0, currency ) );
			if ( amount != null )
				query.addQueryExpression( new QueryExpression( "Amount", (byte)0, amount ) );
			if ( purpose != null )
				query.addQueryExpression( new QueryExpression( "Purpose", (byte)8, purpose ) );
			if ( state != null )
				query.addQueryExpression( new QueryExpression( "State", (byte)0, state ) );
			if ( ! searchForSourceORTarget )
			{
				if ( sourceAccount != null )
					query.addQueryExpression( new QueryExpression( "SourceAccount", (byte)0, sourceAccount ) );
				if ( targetAccount != null )
					query.addQueryExpression( new QueryExpression( "TargetAccount", (byte)0, targetAccount ) );
			}
			else
			{
				// Example: with source and target both set to account A, the two equality
				// conditions go into one expression built with false, instead of two separate
				// conditions that would each have to hold.
				QueryExpression[] expressions = new QueryExpression[ 2 ];
				expressions[ 0 ] = new QueryExpression( "SourceAccount", (byte)0, sourceAccount );
				expressions[ 1 ] = new QueryExpression( "TargetAccount", (byte)0, targetAccount );
				query.addQueryExpression( new QueryExpression( false, expressions ) );
			}
			// Results are ordered by Date, with true passed as the sort flag.
			Sorting sorting = new Sorting( application );
			sorting.sort( "Date", true );
			query.setSorting( sorting );
			CollectionDocument result = application.performQuery( query );			
			application.showDocument( result );
		}
							
		if ( e.getActionCommand().equals( "Cancel" ) )
		{
			// Closes the view that raised the event, which for the Cancel button is the search
			// dialog.
			view = (View)e.getSource();
			view.getDocument();
			application.close( view );
		}
		
		// Rebuilds the running balance of this account from its VALID transactions in Date and
		// then Transaction order, starting from 0.0, and writes the balances into each transaction
		// and the final total into the account.
		if ( e.getActionCommand().equals( "Correct" ) )
		{
			view = (View)e.getSource();
			account = view.getDocument();
			double oldAmount = 0.0D;
			double amount = 0.0D;
			Vector list = new Vector();
			Vector listSource = new Vector();
			Vector listTarget = new Vector();
			Vector listTotal = new Vector();
			Query query = new Query();
			query.setDocumentType( "Transaction" );
			QueryExpression[] q = new QueryExpression[ 2 ];
			q[ 0 ] = new QueryExpression( "SourceAccount", (byte)0, new Value( new DocumentLink( account ) ) );
			q[ 1 ] = new QueryExpression( "TargetAccount", (byte)0, new Value( new DocumentLink( account ) ) );
			// The account may be either the source or the target, so both conditions are grouped
			// into one expression.
			query.addQueryExpression( new QueryExpression( false, q ) );
			query.addQueryExpression( new QueryExpression( "State", (byte)0, new Value( "VALID" ) ) );
			Sorting sorting = new Sorting( application );
			sorting.sort( "Date", true );
			sorting.sort( "Transaction", true );
			query.setSorting( sorting );			
			CollectionDocument transactions = application.performQuery( query );
			for ( int i = 0; i < transactions.getDocumentCount(); i++ )
			{
				Document transDoc = transactions.getDocument( i );
				amount = transDoc.doubleValue( "Amount" );
				Value source = transDoc.getValue( "SourceAccount" );
				Value target = transDoc.getValue( "TargetAccount" );
				// Outgoing amounts are negated. Example: +100 in as target, then 30 out as source
				// gives Old 0 and New 100 for the first, then OldAmountSource 100 and
				// NewAmountSource 70 for the second. If the account is both source and target,
				// only the source branch runs.
				if ( source.compareTo( (byte)0, new Value( new DocumentLink( account ) ) ) )
				{
					amount = 0.0D - amount;
					transDoc.setValue( "OldAmountSource", oldAmount );
					transDoc.setValue( "NewAmountSource", oldAmount + amount );
				}
				else
				{
					transDoc.setValue( "OldAmountTarget", oldAmount );
					transDoc.setValue( "NewAmountTarget", oldAmount + amount );
				}
				// A failed save ends the walk and is passed on to the caller.
				transDoc.save( true );
				// The running total is advanced only after the save, so each transaction records
				// the balance from before it.
				oldAmount = oldAmount + amount;
			}
			// The final balance becomes the account's Amount; with no matching transactions this
			// sets it to 0.0.
			account.setValue( "Amount", oldAmount ); account.save( true );
		}
	}
}
