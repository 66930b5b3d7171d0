/*
 * Dispatches customer view actions on the event's action command string in one if-else chain
 * inside actionPerformed. Most branches read the customer document from the view that raised the
 * event. They then either show a query result, open a linked or new document, or write a file for
 * download. The three Make... branches query occupations, active employees or resource items and
 * retype the result as a generator document. They store the customer under "CurrentCustomer" with
 * app.putData and show the generator in a new view. PrintLetter and PrintFax fill an RTF template
 * through print, which uses formatDate for a long German date, and offer the file as a download.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.FileServlet;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.view.HtmlComponent;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.datev.DatevExport;
import de.norvovex.pmkernel.util.CustomerInvoiceUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.CustomerExport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;

public class ActionListener_Customer implements ExtendedActionListener
{

	public ActionListener_Customer()
	{
	}

	/**
	 * The event source is cast to View, so the event must come from a view. A command that matches
	 * no branch does nothing.
	 */
	public void actionPerformed(ActionEvent e) 
			throws Exception
	{
		View v = (View)e.getSource();
		Application app = v.getApplication();
		Document doc = (Document)v.getDocument();
		if (e.getActionCommand().equals("MakeCustomerwiseOccupation") )
		{
			// Refuses with the save-first dialog unless the customer's state is 1.
			// MakeCustomerwiseResourceItem and the Get... branches reject only state 0 instead.
			if ( doc.getState() != 1 )
			{
				v.showDialog( new ViewDialog( (byte) 1,  
					app.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return; 
			}

			Query q = new Query();
			q.setDocumentType( "Occupation" );  
			// Only occupations with ActiveOccupation set to true are offered, sorted by
			// Occupation.
			q.add( Query.exp( "ActiveOccupation", "=", new Value( true ) ) );
			Sorting sorting = new Sorting( app );
			sorting.sort( "Occupation", true );  
			q.setSorting( sorting );
			CollectionDocument occupations = app.performQuery( q );
			// The query result becomes a CustomerwiseOccupationGenerator. Its Entries action
			// property points at the GenerateCustomerwiseOccupation event, and it is named after
			// Customer1 with the Name field disabled and the list tag hidden.
			occupations.setType( "CustomerwiseOccupationGenerator" );
			occupations.setProperty( "Entries", "Action_GenerateCustomerwiseOccupation", 
					new Value( "actionEvent:GenerateCustomerwiseOccupation" ) );
			occupations.setValue( "Name", doc.stringValue( "Customer1" ) ); 
			occupations.setProperty( "Name", "Enabled", new Value( false ) ); 
			occupations.setProperty( "Entries", "ShowListTag", new Value( false ) ); 
			// Each of the three Make... branches writes the same CurrentCustomer key, so the
			// customer of the most recently opened generator is the one stored.
			app.putData( "CurrentCustomer", new DocumentLink( doc ) ); 
			View temp = app.getViewManager().createView();
			temp.setDocument( occupations );
			temp.install( (byte) 0, true );
			app.showView( temp );
		} 
		else if ( e.getActionCommand().equals("MakeCustomerwiseExternalPrice") )
		{		
			if ( doc.getState() != 1 )
			{
				v.showDialog( new ViewDialog( (byte) 1,  
					app.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return; 
			}

			Query q = new Query();
			q.setDocumentType( "Employee" );  
			// Same pattern as MakeCustomerwiseOccupation, but over active employees sorted by
			// Employee, with the action pointing at GenerateCustomerwiseExternalPrice.
			q.add( Query.exp( "Active", "=", new Value( true ) ) );
			Sorting sorting = new Sorting( app );
			sorting.sort( "Employee", true );  
			q.setSorting( sorting );
			CollectionDocument employees = app.performQuery( q );
			employees.setType( "CustomerwiseExternalPriceGenerator" );
			employees.setProperty( "Entries", "Action_GenerateCustomerwiseExternalPrice", 
					new Value( "actionEvent:GenerateCustomerwiseExternalPrice" ) );
			employees.setValue( "Name", doc.stringValue( "Customer1" ) ); 
			employees.setProperty( "Name", "Enabled", new Value( false ) ); 
			employees.setProperty( "Entries", "ShowListTag", new Value( false ) ); 
			app.putData( "CurrentCustomer", new DocumentLink( doc ) ); 
			View temp = app.getViewManager().createView();
			temp.setDocument( employees );
			temp.install( (byte) 0, true );
			app.showView( temp );
		}
		else if ( e.getActionCommand().equals("AddContact") )			
		{
			// No state check here. The new contact is linked to this customer and shown without
			// being saved.
			Document contact = app.createDocument( "Contact");
			contact.setValue( "Customer", new DocumentLink( doc ) );
			app.showDocument(contact);
		}
		else if (e.getActionCommand().equals("MakeCustomerwiseResourceItem") )
		{
			// Only state 0 is rejected, unlike the != 1 checks elsewhere. The query has no filter,
			// so every ResourceItem is listed, sorted by Resource.
			if ( doc.getState() == 0 )
			{
				v.showDialog( new ViewDialog( (byte) 1,  
					app.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return; 
			}

			Query q = new Query();
			q.setDocumentType( "ResourceItem" );  
			Sorting sorting = new Sorting( app );
			sorting.sort( "Resource", true );  
			q.setSorting( sorting );
			CollectionDocument resourceItems = app.performQuery( q );
			resourceItems.setType( "CustomerwiseResourceItemGenerator" );
			resourceItems.setProperty( "Entries", "Action_GenerateCustomerwiseResourceItem", 
					new Value( "actionEvent:GenerateCustomerwiseResourceItem" ) );
			resourceItems.setValue( "Name", doc.stringValue( "Customer1" ) ); 
			resourceItems.setProperty( "Name", "Enabled", new Value( false ) ); 
			resourceItems.setProperty( "Entries", "ShowListTag", new Value( false ) ); 
			app.putData( "CurrentCustomer", new DocumentLink( doc ) ); 
			View temp = app.getViewManager().createView();
			temp.setDocument( resourceItems );
			temp.install( (byte) 0, true );
			app.showView( temp );
		}	
		else if ( e.getActionCommand().equals("Export" ) )
		{
			// Header and data are written for this customer in that order, and the exporter's
			// filename field names the file that the download link points to.
			CustomerExport customerExport = new CustomerExport( app );
			customerExport.writeFileHeader(doc);
			customerExport.writeFileData(doc);

			String printName = customerExport.filename; 
			String pfad = FileServlet.getChartDownloadPath( (ServletApplication)app, printName ); 
			// The download path comes from FileServlet for the export's file name. The link
			// targets "_new" and is shown as raw HTML in a component of a fresh view.
			String link = " <a href=\"" + pfad + "\" target=\"_new\">"
					+ app.getCaption( "Download File" ) + "</a>";
		
			View temp = app.getViewManager().createView();
			ViewComponent vc = temp.createViewComponent( (byte) 14, 
					"printable", 0, 0, 1, 1 );
			((HtmlComponent)vc).setRawHTML( link );
			app.showView( temp );
		}
		else if (e.getActionCommand().equals("PrintLetter") || e.getActionCommand().equals("PrintFax"))
		{
			// Projectile is fetched before the state check; further down it supplies the system
			// document holding InvoicePath.
			Projectile projectile 
				= (Projectile) app.getComponentOfType( Projectile.class );

			if ( doc.getState() != 1 )
			{
				v.showDialog( new ViewDialog( (byte) 1,  
					app.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
				return; 
			}
			
			// Outside a ServletApplication the branch returns without a message, because the
			// servlet URL and the download fileset both need that type.
			if ( !(app instanceof ServletApplication) ) return;			
			String ContactNo = doc.stringValue("ContactNumber");
			// The contact number is run through purifyFileName before it goes into a file name.
			// Letter and fax are both written to invoicePath/Letter_<number>.rtf; only the
			// template differs.
			ContactNo = StringUtils.purifyFileName( ContactNo );
			Document systemDoc = projectile.getSystemDocument();
			String invoicePath = systemDoc.stringValue( "InvoicePath" );
			String link = ((ServletApplication)app).getServletURL() + "File";

			// Creates the invoice directory, with any missing parents, before print writes the RTF
			// file into it.
			new File( invoicePath ).mkdirs();
			
			String printFile = invoicePath + File.separator;
			printFile = printFile + "Letter_" + ContactNo + ".rtf";
			
			String type = "";
			if ( e.getActionCommand().equals( "PrintLetter") ) 
			{
				type = "Letter";			
			}	
			else if ( e.getActionCommand().equals( "PrintFax") ) 
			{
				type = "Fax";
			}
			
			// print receives the servlet File URL with f=$invoices/Letter_<number>. The fileset
			// then offers Letter_<number>.rtf from $invoices/ in a view titled with the Letter or
			// Fax caption.
			print( printFile, v.getDocument(), link + "?f=" + "$invoices/Letter_" + ContactNo, type );
			DownloadableFileset fileset 
				= new DownloadableFileset("$invoices/", (ServletApplication)app, false );
			fileset.add( "Letter_" + ContactNo + ".rtf");
			FilesetView filesetView = new FilesetView((ServletApplication)app, 
					app.getCaption("Application", type), fileset, "_new" );
			
			try
			{
				app.show( filesetView ); 
			}
			catch ( ApplicationException ex )
			{
				app.handleException( ex );
			}
		}
		else if ( e.getActionCommand().equals( "GetCustomerwiseOccupations" ) )
		{
			// State 0 returns without a dialog. Otherwise the branch lists CustomerwiseOccupation
			// documents whose Customer link equals this customer, sorted by Occupation and titled
			// with a caption plus the customer's toString.
			if ( doc.getState() == 0 )
			{
				return; 
			}
			Query query = new Query();  
			query.setDocumentType( "CustomerwiseOccupation" );  
			query.addQueryExpression( new QueryExpression( "Customer",  
					(byte) 0, new Value( new DocumentLink( doc ) ) ) );  
			
			Sorting sorting = new Sorting( app );
			sorting.sort( "Occupation", true );  
			query.setSorting( sorting );
			
			CollectionDocument occupations  =  (CollectionDocument)app.performQuery( query );  
			occupations.setValue( "Name", 
					app.getCaption( "Application", "CustomerwiseOccupations for" ) + " " + doc.toString() );
			app.showDocument( occupations );
		}
		else if ( e.getActionCommand().equals( "GetCustomerwiseResourceItems" ) )
		{
			// Same lookup as GetCustomerwiseOccupations, over CustomerwiseResourceItem sorted by
			// ResourceItem.
			if ( doc.getState() == 0 ) return; 
			
			Query query = new Query();  
			query.setDocumentType( "CustomerwiseResourceItem" );  
			query.addQueryExpression( new QueryExpression( "Customer",  
					(byte) 0, new Value( new DocumentLink( doc ) ) ) );  
	
			Sorting sorting = new Sorting( app );
			sorting.sort( "ResourceItem", true );  
			query.setSorting( sorting );
	
			CollectionDocument resourceItems  =  (CollectionDocument)app.performQuery( query );  
			resourceItems.setValue( "Name", app.getCaption( "Application", "CustomerwiseResourceItems for" ) 
					+ " " + doc.toString());  
			app.showDocument( resourceItems );  
		}
		else if ( e.getActionCommand().equals( "GetCustomerwiseExternalPrices" ) )
		{
			// Same lookup again, over CustomerwiseExternalPrice sorted by Employee.
			if ( doc.getState() == 0 ) return; 
			
			Query query = new Query();  
			query.setDocumentType( "CustomerwiseExternalPrice" );  
			query.addQueryExpression( new QueryExpression( "Customer",  
					(byte) 0, new Value( new DocumentLink( doc ) ) ) );  
	
			Sorting sorting = new Sorting( app );
			sorting.sort( "Employee", true );  
			query.setSorting( sorting );
	
			CollectionDocument externalPrices = (CollectionDocument)app.performQuery( query );  
			externalPrices.setValue( "Name", app.getCaption( "Application", "CustomerwiseExternalPrices for" ) 
					+ " " + doc.toString() );  
			app.showDocument( externalPrices );  
		}
		
      else if ( e.getActionCommand().equals( "ExportToDatev" ) ) 
      {
    		if ( doc.getState() != 1 )
    		{
    			v.showDialog( new ViewDialog( (byte) 1,  
    				app.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
    			return;
    		}
          // The booking runs only when a Datev customization document exists. Without one the
          // action ends with no message.
          Projectile projectile = (Projectile) app.getComponentOfType( Projectile.class );
          Document systemDoc = projectile.getCustomization( "Datev" ); 
          if ( systemDoc != null )
          {
             DatevExport.dokumentBuchen( doc, false, false ); 
          }
      }
      
      else if ( e.getActionCommand().equals("PassAddressToContact") )
      {
         // The customer's address values are read once and copied into each linked contact. A
         // contact with a UseCustomerAddress field gets them only when that field is true, and
         // then also gets PhoneNumber2. A contact without the field gets the address but not the
         // phone number.
         Value customerStreet = doc.getValue( "Address" );
         Value customerZip = doc.getValue( "PostalCode" );
         Value customerCity = doc.getValue( "City" );
         Value customerCountry = doc.getValue( "Country" );
         Value customerPhoneNumber = doc.getValue( "PhoneNumber" );
         Collection contactCollection = doc.collectionValue( "Contacts" );
         for ( int i = 0; i < contactCollection.size(); i++ )
         {
            DocumentLink contactLink = (DocumentLink)contactCollection.get( i ).documentLinkValue();
            // Access control is switched off on the link before loading. An AccessException is
            // ignored and a DatastoreException is logged; either way contact stays null and that
            // contact is skipped.
            contactLink.setAccessControl( false );
            Document contact = null;
            try
            {
               contact = app.getDocument( contactLink );
            }
            catch ( AccessException ex )
            {
            }
            catch ( DatastoreException ex )
            {
               app.log( ex );
            }
            if ( contact != null )
            {
               if ( contact.hasValue( "UseCustomerAddress" ) )
               {
                  if ( contact.booleanValue( "UseCustomerAddress" ) )
                  {
                     contact.setValue( "Address", customerStreet );
                     contact.setValue( "PostalCode", customerZip );
                     contact.setValue( "City", customerCity );
                     contact.setValue( "Country", customerCountry );
                     contact.setValue( "PhoneNumber2", customerPhoneNumber );
                     contact.save( true );
                  }
               }
               else
               {
                  contact.setValue( "Address", customerStreet );
                  contact.setValue( "PostalCode", customerZip );
                  contact.setValue( "City", customerCity );
                  contact.setValue( "Country", customerCountry );
                  contact.save( true );
               }
            }
         }
      }
      
      else if ( e.getActionCommand().equals( "CreateCustomerInvoice" ) )
      {
         // No state check here. The new invoice is linked to this customer and saved before
         // createIndividualInvoices runs on it and before it is shown.
         Document customerInvoice = app.create( "CustomerInvoice" );
         customerInvoice.setValue( "Customer", doc.createDocumentLink() );
         customerInvoice.save( true );
         CustomerInvoiceUtils.createIndividualInvoices( customerInvoice );
         app.show( customerInvoice );
      }
      
      else if ( e.getActionCommand().equals( "ShowCustomerInvoices" ) )
      {
         // Lists every CustomerInvoice whose Customer equals this customer's link, with no state
         // check.
         Query query = new Query();
         query.setDocumentType( "CustomerInvoice" );
         query.add( Query.exp( "Customer", "=", new Value( doc.createDocumentLink() ) ) );
         app.show( app.performQuery( query ) );
      }

	}
		
	
	
	/**
	 * Writes a letter or fax for the customer to file, filling the template found at
	 * ApplicationPath plus LetterTemplate or FaxTemplate. Any other type leaves the template path
	 * empty.
	 */
	protected void print( String file, Document customerDoc, String link, String type )
	{
		Application app = customerDoc.getApplication();
		Projectile projectile 
			= (Projectile) app.getComponentOfType( Projectile.class );
		String str ="";
		if ( type.equals( "Letter" ) )
		{
			str = app.getSystemProperty( "ApplicationPath" ).stringValue() 
					+ java.io.File.separatorChar + app.getSystemProperty("LetterTemplate").stringValue();
		}	
		else if ( type.equals( "Fax" ))
		{
			str = app.getSystemProperty( "ApplicationPath" ).stringValue() 
				+ java.io.File.separatorChar + app.getSystemProperty("FaxTemplate").stringValue();
		}

		TemplateReplacer replacer = new TemplateReplacer(str);

		
		String firma = null;
		String strasse = null;
		String ort = null;
		String plz = null;
		String fax = null;
		// RTF line break used to join Customer1 to Customer3 into one multi-line company value.
		String lf = "\\line ";

		if (customerDoc != null)
		{
			Value v = customerDoc.getValue("Customer1");					
			// Address, company and fax are read only when Customer1 is not null. Otherwise only
			// the date, user and Funktion placeholders are filled and the customer placeholders
			// stay as they are.
			if ( !v.isNull() )
			{
				if ( !v.stringValue().trim().equals("")) firma = v.stringValue();
				
				v = customerDoc.getValue("Customer2");
				if ( !v.isNull() )
				{
					// Blank parts are skipped. For example, "A", "B" and an empty Customer3 give
					// "A\line B". With a blank Customer1, firma is still null, so the ternary
					// starts from "" and Customer2 stands alone.
					if ( !v.stringValue().trim().equals("")) firma = ( firma == null ? "" : firma + lf ) + v.stringValue();
				}
				
				v = customerDoc.getValue("Customer3");
				if ( !v.isNull() )
				{
					if ( !v.stringValue().trim().equals("")) firma = ( firma == null ? "" : firma + lf ) + v.stringValue();
				}

				if ( strasse == null )
				{
					v = customerDoc.getValue( "Address" );					
					if ( !v.isNull() ) strasse = v.stringValue();
				}

				if ( plz == null )
				{
					v = customerDoc.getValue( "PostalCode" );					
					if ( !v.isNull() ) plz = v.stringValue().trim();
				}

				if ( ort == null )
				{
					v = customerDoc.getValue( "City" );					
					if ( !v.isNull() ) ort = v.stringValue();
					else ort = null;
				}

				v = customerDoc.getValue( "FaxNumber" );					
				if ( !v.isNull() ) 
				{
					if ( !v.stringValue().trim().equals("")) fax = v.stringValue();
				}
				else fax = null;
			} 		
		}
			
		String toDay = app.now().getDateString();
		// Both the plain date string and the long German form from formatDate go into the
		// template, under Datum and DatumFormatiert.
		String toDayFormated = formatDate( app.now() );

		replacer.replace("Datum", toDay );
		replacer.replace("DatumFormatiert", toDayFormated );
		String funktion = "";

		// Mitarbeiter comes from the current user's display name. MitarbeiterKuerzel and Funktion
		// are filled only when the user has a non-null ShortSign or Function. Funktion falls back
		// to an empty string, while the customer placeholders below are replaced only when a value
		// was found.
		Document user = projectile.getUser();
		if (user != null)
		{
			replacer.replace("Mitarbeiter", user.getDisplayName( false ));

			if ( user.hasValue( "ShortSign" ) && !user.getValue( "ShortSign" ).isNull() )
			{
				replacer.replace( "MitarbeiterKuerzel", user.getValue ( "ShortSign" ).stringValue() );
			}				

			if ( user.hasValue( "Function" ) && !user.getValue( "Function" ).isNull() )
			{
				funktion = user.stringValue( "Function" );
			}	
		}
		replacer.replace( "Funktion", funktion );

		if ( firma != null ) replacer.replace("Kunde", firma );
		if ( strasse != null ) replacer.replace("Strasse", strasse );
		if ( plz != null ) replacer.replace("PLZ", plz );
		if ( ort != null ) replacer.replace("Ort", ort );
		if ( fax != null ) replacer.replace("Fax", fax );

		replacer.print( file, link );
		replacer.finalize();
	}
	
   
	/**
	 * Builds "day. month year" with a German month name picked by Calendar.MONTH, which counts
	 * from 0. For example, day 3 with month index 11 gives "3. Dezember" followed by the year; an
	 * index outside 0 to 11 leaves the month empty.
	 */
	private static String formatDate(DateTime date)
	{
				
		String formatedDate = "";
		
		DateTime rawDate = new DateTime(date);
		
		String tag = new Value(rawDate.get(Calendar.DAY_OF_MONTH)).toString();
		String jahr = new Value(rawDate.get(Calendar.YEAR)).toString();
		String monat = "";
				
		int monatInt = rawDate.get(Calendar.MONTH);		
		
		if ( monatInt == 0 )
		{
			 monat = "Januar";
		}
		else if ( monatInt == 1 )
		{
			monat = "Februar";
		}
		else if ( monatInt == 2 )
		{
			monat = "M\u00e4rz";
		}
		else if ( monatInt == 3 )
		{
			monat = "April";
		}
		else if ( monatInt == 4 )
		{
			monat = "Mai";
		}
		else if ( monatInt == 5 )
		{
			monat = "Juni";
		}
		else if ( monatInt == 6 )
		{
			monat = "Juli";
		}
		else if ( monatInt == 7 )
		{
			monat = "August";
		}
		else if ( monatInt == 8 )
		{
			monat = "September";
		}
		else if ( monatInt == 9 )
		{
			monat = "Oktober";
		}
		else if ( monatInt == 10 )
		{
			monat = "November";
		}
		else if ( monatInt == 11 )
		{
			monat = "Dezember";
		}
		formatedDate = tag + ". " + monat + " " + jahr; 
						 		
		return formatedDate;	
	}	
	
	

	
}
