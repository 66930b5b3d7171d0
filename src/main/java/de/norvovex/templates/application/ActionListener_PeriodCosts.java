package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.access.AccessManagerImpl;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.PeriodicCost;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * This <code>ActionListener</code> will be called when a special event happens on a document.
 */
public class ActionListener_PeriodCosts implements ExtendedActionListener
{
	/**
	 * Dispatches on the action command. Commands with an empty branch, and unknown commands, do
	 * nothing here.
	 */
	public void actionPerformed(ActionEvent e) throws Exception
	{
		Document d = (Document) e.getSource();
		
		if ( e.getActionCommand().equals("AfterCreate") )
		{
			Application app			= d.getApplication();
			
			/* Begin date is today */
			DateTime now			= new DateTime();
			d.setValue("DateBegin",	new Value(now,(byte) 4));
			
			/* Receipt date is today */
			if (d.hasValue("ReceiptDate"))
				d.setValue("ReceiptDate", new Value(now,(byte) 4));
				
			/* Document status is not included */
			if (d.hasValue("Status"))
				d.setValue("Status",new Value("Not Included"));
			
			// Tax is hidden only when the Visible property of ValueAddedTax is the string "0". A
			// missing property, which shows up as a NullPointerException, leaves the default tax
			// applied.
			boolean vat_visible=true;
			/* Set default tax on this document unless the tax field is hidden */
			try {
				String value=null;
				value=d.getProperty("ValueAddedTax", "Visible").stringValue();
				if (value!=null) {
					if (value.equals("0")) vat_visible=false;
				}
			}
			catch (java.lang.NullPointerException e2)
			{
				// do nothing, the property may be missing
			}
			if (vat_visible){
				Projectile pro		= (Projectile) app.getData("Projectile");
				Document configuration = pro.getConfig();
	
				if (configuration != null)
				{
					/* Set default country */
					Value country = configuration.getValue("Country");
	
					// Looks up the tax valid now for the configured country. If none is found,
					// ValueAddedTax is left unchanged.
					Document tax = pro.getTax(country.stringValue(), new DateTime());
					if (tax != null)
						d.setValue("ValueAddedTax", new DocumentLink(tax));
				}
			}
	
			/* Set default value for access rights */
			Value rights = d.getProperty("AccessRights"); 
			// Rights are defaulted only when none are set, so existing rights survive creation.
			if (rights == null)
				d.setProperty("AccessRights", new Value(AccessManagerImpl.getDefaultRights(d)));
		
		} else 
		if ( e.getActionCommand().equals("ValidityChecking") )
		{
			valid(d);
		} else
		if ( e.getActionCommand().equals("AcceptChange") )
		{
			acceptChange(d);
		} else
		if ( e.getActionCommand().equals("AfterInsert") )
		{			
		} else
		if ( e.getActionCommand().equals("BeforeUpdate") )
		{			
		} else
		if ( e.getActionCommand().equals("BeforeDelete") )
		{			
		} else
		if ( e.getActionCommand().equals("AfterUpdate") )
		{			
		} else
			
		/* 
		 * When the amount changes, percentage positions have to be calculated.
		 */
		if ( e.getActionCommand().equals("OnChange_Amount") )
		{
			Application app			= d.getApplication();
			if (d.hasValue("PeriodCostPositions")) {

				d.save(false);
				
				double new_value=0;
				// A null Amount counts as 0, so every position with a PercentPart then gets
				// AmountPart 0.
				if (!d.getValue("Amount").isNull()) {
					new_value=d.doubleValue("Amount");
				}
				
				/* Get collection that might include some positions */
				Collection positions_coll=d.collectionValue("PeriodCostPositions"); 
				for (int i=0; i<positions_coll.size(); i++) {
					/* Store document link Value object in a new value object  */
					Value dllink=new Value(positions_coll.get(i).documentLinkValue());
					DocumentLink dl=dllink.documentLinkValue();
					Document doc_position=null;
					// A position that cannot be loaded is reported through handleException and
					// skipped. The loop goes on with the next one.
					try {
						doc_position = app.getDocument(dl);
					} catch (DatastoreException ex) {
						app.handleException(ex);
					} catch (AccessException ex) {
						app.handleException(ex);
					}
					if (doc_position!=null) {
						double calculated_new_value=0;
						double percentage_value=0;
						if (!doc_position.getValue("PercentPart").isNull()) {
							percentage_value=doc_position.doubleValue("PercentPart");
							// Example: Amount 1200 and PercentPart 25 give 1200*25/100 = 300.
							// Positions without PercentPart keep their old AmountPart.
							calculated_new_value=new_value*percentage_value/100;
							doc_position.setValue("AmountPart",new Value(calculated_new_value));
							doc_position.save(true);
						}
					}
				}
				// Notification is off while Amount is written back, so this write does not raise
				// OnChange_Amount again.
				d.setNotifyOn(false);
				d.setValue("Amount", new Value(new_value));
				d.setNotifyOn(true);
			}
		}
		
	}
	
	/*
	 * Validity Checking
	 */	
	protected boolean valid(Document doc) 
	{
		// Both checks are delegated to PeriodicCost. actionPerformed discards the boolean result.
		PeriodicCost u = new PeriodicCost(doc);
		return u.valid();
	    }
	
	/*
	 * Accepting changes
	 */	
	protected boolean acceptChange(Document doc) 
	{
		PeriodicCost u = new PeriodicCost(doc);
		return u.acceptChange();
	}
	
}
