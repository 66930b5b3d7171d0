/*
 * Handles the action commands raised from a customer view, using the view's document as the
 * customer in every branch. The three Make branches load a list of occupations, active employees
 * or resource items. Each list is turned into a generator document and shown in a new view. Before
 * that, a link to the customer is stored in application data under CurrentCustomer, which the
 * generator listeners in this document read back. Other branches add a contact, export the
 * customer to a downloadable file, fill a Letter or Fax RTF template, list the customer's
 * customerwise records, book the customer to Datev, or copy the customer address onto contacts
 * that opt in. A command that matches no branch does nothing.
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
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.datev.DatevExport;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.CustomerExport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;

/**
 * Keeps no fields, so each call works only from the event's source view and the application's
 * data.
 */
public class ActionListener_Customer implements ExtendedActionListener {


    /**
     * The event source must be a View, or the cast fails. The else-if chain runs at most one
     * branch.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {


        View view = (View) e.getSource();
        Application application = view.getApplication();

        Document customer = view.getDocument();
        if ( e.getActionCommand().equals( "MakeCustomerwiseOccupation" ) ) {

            // Only state 1 passes; any other state shows the save prompt and ends the call before
            // anything is queried.
            if ( customer.getState() != 1 ) {
                view.showDialog( new ViewDialog(
                                     (byte) 1,
                                     application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                                     null ) );
                return;
            }

            // Loads every Occupation document without a filter, sorted ascending by Occupation.
            // The resulting collection is then reused as the generator by changing its type.
            Query q = new Query();
            q.setDocumentType( "Occupation" );
            Sorting sorting = new Sorting( application );
            sorting.sort( "Occupation", true );
            q.setSorting( sorting );
            CollectionDocument occupations = application.performQuery( q );
            occupations.setType( "CustomerwiseOccupationGenerator" );
            // The Entries property gets the action string that raises the
            // GenerateCustomerwiseOccupation event.
            occupations.setProperty( "Entries", "Action_GenerateCustomerwiseOccupation", new Value( "actionEvent:GenerateCustomerwiseOccupation" ) );

            // The generator's title is the customer's Customer1 text. The next two lines make that
            // title read-only and hide the list tag.
            occupations.setValue( "Name", customer.stringValue( "Customer1" ) );

            occupations.setProperty( "Name", "Enabled", new Value( false ) );
            occupations.setProperty( "Entries", "ShowListTag", new Value( false ) );

            // This is set before the view is shown because
            // ActionListener_CustomerwiseOccupationGenerator casts this key to DocumentLink for
            // each new record's Customer. Each Make branch overwrites it.
            application.putData( "CurrentCustomer", new DocumentLink( customer ) );

            // The generator gets a fresh view, so the customer's own view is not altered.
            View temp = application.getViewManager().createView();
            temp.setDocument( occupations );
            temp.install( (byte) 0, true );
            application.showView( temp );
        }
        else if ( e.getActionCommand().equals( "MakeCustomerwiseExternalPrice" ) ) {
            if ( customer.getState() != 1 ) {
                view.showDialog( new ViewDialog(
                                     (byte) 1,
                                     application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                                     null ) );
                return;
            }

            // Same pattern as the occupation branch, but only employees whose Active value equals
            // true are listed, sorted by Employee.
            // ActionListener_CustomerwiseExternalPriceGenerator reads the link stored below.
            Query q = new Query();
            q.setDocumentType( "Employee" );
            q.add( Query.exp( "Active", "=", new Value( true ) ) );
            Sorting sorting = new Sorting( application );
            sorting.sort( "Employee", true );
            q.setSorting( sorting );
            CollectionDocument employees = application.performQuery( q );
            employees.setType( "CustomerwiseExternalPriceGenerator" );
            employees.setProperty( "Entries", "Action_GenerateCustomerwiseExternalPrice", new Value( "actionEvent:GenerateCustomerwiseExternalPrice" ) );

            employees.setValue( "Name", customer.stringValue( "Customer1" ) );

            employees.setProperty( "Name", "Enabled", new Value( false ) );
            employees.setProperty( "Entries", "ShowListTag", new Value( false ) );

            application.putData( "CurrentCustomer", new DocumentLink( customer ) );

            View temp = application.getViewManager().createView();
            temp.setDocument( employees );
            temp.install( (byte) 0, true );
            application.showView( temp );
        }
        else if ( e.getActionCommand().equals( "AddContact" ) ) {

            // There is no state check here. The new Contact is linked to the customer whatever its
            // state and is shown without being saved.
            Document contact = application.createDocument( "Contact" );
            contact.setValue( "Customer", new DocumentLink( customer ) );
            application.showDocument( contact );
        }
        else if ( e.getActionCommand().equals( "MakeCustomerwiseResourceItem" ) ) {

            // Unlike the other Make branches, this one rejects only state 0, so any nonzero state
            // goes on to build the generator.
            if ( customer.getState() == 0 ) {
                view.showDialog( new ViewDialog(
                                     (byte) 1,
                                     application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                                     null ) );
                return;
            }

            Query q = new Query();
            q.setDocumentType( "ResourceItem" );
            Sorting sorting = new Sorting( application );
            // Resource items are sorted by their Resource field, not by ResourceItem.
            sorting.sort( "Resource", true );
            q.setSorting( sorting );
            CollectionDocument resourceItems = application.performQuery( q );
            resourceItems.setType( "CustomerwiseResourceItemGenerator" );
            resourceItems.setProperty( "Entries", "Action_GenerateCustomerwiseResourceItem", new Value( "actionEvent:GenerateCustomerwiseResourceItem" ) );

            resourceItems.setValue( "Name", customer.stringValue( "Customer1" ) );

            resourceItems.setProperty( "Name", "Enabled", new Value( false ) );
            resourceItems.setProperty( "Entries", "ShowListTag", new Value( false ) );

            application.putData( "CurrentCustomer", new DocumentLink( customer ) );

            View temp = application.getViewManager().createView();
            temp.setDocument( resourceItems );
            temp.install( (byte) 0, true );
            application.showView( temp );
        }
        else if ( e.getActionCommand().equals( "Export" ) ) {

            CustomerExport customerExport = new CustomerExport( application );
            // The header is written before the data. The exporter's filename and userName fields
            // are then read to build the path $charts/<userName>/<filename>.
            customerExport.writeFileHeader( customer );
            customerExport.writeFileData( customer );

            String printName = customerExport.filename;
            String userName = customerExport.userName;
            // The application must be both a ServletApplication and a URLRewriter, or one of these
            // casts fails. For servlet URL S, user u and file f, the link is S +
            // "File?f=$charts/u/f" before it is rewritten.
            String url = ( (ServletApplication) application ).getServletURL() + "File?f=$charts/" + userName + "/" + printName;
            url = ( (URLRewriter) application ).rewrite( url );

            // The caption is looked up by key alone, with no group, and the link opens in a window
            // named _new.
            String link = " <a href=\"" + url + "\" target=\"_new\">" + application.getCaption( "Download File" ) + "</a>";

            View temp = application.getViewManager().createView();
            // The link is placed as raw HTML into a single component of a new view.
            ViewComponent component = temp.createViewComponent( (byte) 1, "printable", 0, 0, 1, 1 );
            component.setRawHTML( link );
            application.showView( temp );
        }
        else if ( e.getActionCommand().equals( "PrintLetter" ) || e.getActionCommand().equals( "PrintFax" ) ) {
            // Letter and Fax share this branch; only the template chosen in print and the download
            // caption differ.
            Projectile projectile = (Projectile) application.getData( "Projectile" );
            if ( customer.getState() != 1 ) {
                view.showDialog( new ViewDialog(
                                     (byte) 1,
                                     application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                                     null ) );
                return;
            }
            // Outside a servlet application the command ends silently, since the file servlet URL
            // and the download view both need one.
            if ( ! ( application instanceof ServletApplication ) ) return;
            String name = customer.stringValue( "ContactNumber" );
            // The purified ContactNumber names the output, which goes to
            // <InvoicePath>/Letter_<name>.rtf for either type.
            name = StringUtils.purifyFileName( name );
            ( (Projectile) application.getData( "Projectile" ) ).getSystemDocument();
            String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
            String fileServlet = ( (ServletApplication) application ).getServletURL() + "File";

            // Creates the InvoicePath folder and its parents before the file name is appended, so
            // the directory exists when print writes.
            new File( printFileName ).mkdirs();

            printFileName += File.separator + "Letter_" + name + ".rtf";
            String type = "";
            if ( e.getActionCommand().equals( "PrintLetter" ) ) type = "Letter";
            else if ( e.getActionCommand().equals( "PrintFax" ) ) type = "Fax";
            // The link passed on is the file servlet URL with f=$invoices/Letter_<name>, without
            // the .rtf suffix.
            print( printFileName, view.getDocument(),
                   fileServlet + "?f=" + "$invoices/Letter_" + name, type );
            // The download is offered by file name from $invoices/ and titled with the Letter or
            // Fax caption.
            DownloadableFileset fileset = new DownloadableFileset( "$invoices/", (ServletApplication) application, false );
            fileset.add( "Letter_" + name + ".rtf" );
            FilesetView filesetView = new FilesetView( (ServletApplication) application, application.getCaption( "Application", type ), fileset, "_new" );
            try {
                application.show( filesetView );
            }
            catch ( ApplicationException ex ) {
                // A failure to show the download goes to the application's handler instead of
                // leaving the listener.
                application.handleException( ex );
            }
        }
        else if ( e.getActionCommand().equals( "GetCustomerwiseOccupations" ) && customer.getState() != 0 ) {
            Query query = new Query();
            query.setDocumentType( "CustomerwiseOccupation" );
            // Filters on a Customer link equal to this customer using operator code 0. The list
            // title is the caption followed by the customer's string form.
            query.addQueryExpression( new QueryExpression( "Customer", (byte) 0, new Value( new DocumentLink( customer ) ) ) );
            Sorting sorting = new Sorting( application );
            sorting.sort( "Occupation", true );
            query.setSorting( sorting );
            CollectionDocument occupations = application.performQuery( query );
            occupations.setValue( "Name", application.getCaption( "Application", "CustomerwiseOccupations for" ) + " " + customer );
            application.showDocument( occupations );
        }
        else if ( e.getActionCommand().equals( "GetCustomerwiseResourceItems" ) && customer.getState() != 0 ) {
            Query query = new Query();
            query.setDocumentType( "CustomerwiseResourceItem" );
            query.addQueryExpression( new QueryExpression( "Customer", (byte) 0, new Value( new DocumentLink( customer ) ) ) );
            Sorting sorting = new Sorting( application );
            // Same query shape as the occupation listing, over CustomerwiseResourceItem, sorted by
            // ResourceItem.
            sorting.sort( "ResourceItem", true );
            query.setSorting( sorting );
            CollectionDocument resourceItems = application.performQuery( query );
            resourceItems.setValue( "Name", application.getCaption( "Application", "CustomerwiseResourceItems for" ) + " " + customer );
            application.showDocument( resourceItems );
        }
        else if ( e.getActionCommand().equals( "GetCustomerwiseExternalPrices" ) && customer.getState() != 0 ) {
            Query query = new Query();
            query.setDocumentType( "CustomerwiseExternalPrice" );
            query.addQueryExpression( new QueryExpression( "Customer", (byte) 0, new Value( new DocumentLink( customer ) ) ) );
            Sorting sorting = new Sorting( application );
            // Same query shape again, over CustomerwiseExternalPrice, sorted by Employee.
            sorting.sort( "Employee", true );
            query.setSorting( sorting );
            CollectionDocument prices = application.performQuery( query );
            prices.setValue( "Name", application.getCaption( "Application", "CustomerwiseExternalPrices for" ) + " " + customer );
            application.showDocument( prices );
        }
        else if ( e.getActionCommand().equals( "ExportToDatev" ) ) {
            if ( customer.getState() != 1 ) {
                view.showDialog( new ViewDialog(
                                     (byte) 1,
                                     application.getCaption( "System", "Please save the Document before performing Actions with it" ),
                                     null ) );
                return;
            }
            //in Customization gucken, ob ExportFormat Datev ist

            Projectile projectile = (Projectile) application.getData( "Projectile" );
            Document datevConfig = projectile.getCustomization( "Datev" );

            // Without a Datev customization, nothing is booked and no message is shown. Otherwise
            // the customer is booked with both flags false.
            if ( datevConfig != null ) {
                DatevExport.dokumentBuchen( customer, false, false );
            }

        }
        else if ( e.getActionCommand().equals( "PassAddressToContact" ) ) {
            // The customer's values are read once and the same Value objects are written to every
            // contact that opts in.
            Value address = customer.getValue( "Address" );
            Value postalCode = customer.getValue( "PostalCode" );
            Value city = customer.getValue( "City" );
            Value country = customer.getValue( "Country" );
            Value phoneNumber = customer.getValue( "PhoneNumber" );

            Collection contacts = customer.collectionValue( "Contacts" );
            for ( int i = 0; i < contacts.size(); i++ ) {
                DocumentLink link = contacts.get( i ).documentLinkValue();
                // Access control is switched off on each link before loading. An AccessException
                // is ignored and a DatastoreException is logged; either way contactDoc stays null
                // and that contact is skipped.
                link.setAccessControl( false );
                Document contactDoc = null;
                try {
                    contactDoc = application.getDocument( link );
                }
                catch ( AccessException ex ) {}
                catch ( DatastoreException ex ) {
                    application.log( ex );
                }
                // Only contacts with a true UseCustomerAddress change. The customer's PhoneNumber
                // goes into the contact's PhoneNumber2. Each contact is saved on its own, so an
                // exception partway leaves the earlier ones saved.
                if ( contactDoc != null && contactDoc.hasValue( "UseCustomerAddress" ) && contactDoc.booleanValue( "UseCustomerAddress" ) ) {
                    contactDoc.setValue( "Address", address );
                    contactDoc.setValue( "PostalCode", postalCode );
                    contactDoc.setValue( "City", city );
                    contactDoc.setValue( "Country", country );
                    contactDoc.setValue( "PhoneNumber2", phoneNumber );

                    contactDoc.save( true );
                }
            }

        }

    }

    /**
     * Fills a Letter or Fax template from the customer and the current user, then writes it to
     * file along with link. The template path is ApplicationPath, a separator, and the
     * LetterTemplate or FaxTemplate property; any other type leaves the path empty.
     */
    protected void print( String file, Document customerDoc, String link, String type ) {
        Application application = customerDoc.getApplication();
        Projectile projectile = (Projectile) application.getData( "Projectile" );

        String letterTemplate = "";
        if ( type.equals( "Letter" ) ) letterTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar
                    + application.getSystemProperty( "LetterTemplate" ).stringValue();
        else if ( type.equals( "Fax" ) ) letterTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar
                    + application.getSystemProperty( "FaxTemplate" ).stringValue();

        TemplateReplacer template = new TemplateReplacer( letterTemplate );
        // RTF line break used to join up to three customer name lines into one Kunde value.
        String newLine = "\\line ";
        String firmLine = null;
        String streetLine = null;
        String cityLine = null;
        String postalLine = null;
        String fax = null;

        // Address fields are read only when Customer1 is non-null. A blank Customer1 still lets
        // Customer2 and Customer3 through. Example: Customer1 "A GmbH", a blank Customer2 and
        // Customer3 "Dept X" give "A GmbH\line Dept X".
        if ( customerDoc != null ) {
            Value temp = customerDoc.getValue( "Customer1" );
            if ( !temp.isNull() ) {
                if ( !temp.stringValue().trim().equals( "" ) ) firmLine = temp.stringValue();
                temp = customerDoc.getValue( "Customer2" );
                if ( !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) firmLine = firmLine == null ? temp.stringValue() : firmLine + ( newLine + temp.stringValue() );
                temp = customerDoc.getValue( "Customer3" );
                if ( !temp.isNull() && !temp.stringValue().trim().equals( "" ) ) firmLine = firmLine == null ? temp.stringValue() : firmLine + ( newLine + temp.stringValue() );
                // streetLine, postalLine and cityLine are still null here, so each takes its value
                // whenever that value is non-null. Only PostalCode is trimmed, and a blank fax
                // number stays null.
                if ( streetLine == null ) {
                    temp = customerDoc.getValue( "Address" );
                    if ( !temp.isNull() ) streetLine = temp.stringValue();
                }


                if ( postalLine == null ) {
                    temp = customerDoc.getValue( "PostalCode" );
                    if ( !temp.isNull() ) postalLine = temp.stringValue().trim();
                }
                if ( cityLine == null ) {
                    temp = customerDoc.getValue( "City" );
                    if ( !temp.isNull() ) cityLine = temp.stringValue();
                    else cityLine = null;
                }
                temp = customerDoc.getValue( "FaxNumber" );
                if ( !temp.isNull() ) {

                    if ( !temp.stringValue().trim().equals( "" ) ) fax = temp.stringValue();
                }
                else fax = null;

            }
        }

        // Datum gets the plain date string and DatumFormatiert gets the German long form built by
        // formatDate.
        template.replace( "Datum", application.now().getDateString() );
        template.replace( "DatumFormatiert", formatDate( application.now() ) );
        Document user = projectile.getUser();
        if ( user != null ) {


            template.replace( "Mitarbeiter", user.getDisplayName( false ) );
            Value temp = null;
            if ( user.hasValue( "ShortSign" ) ) temp = user.getValue( "ShortSign" );
            // MitarbeiterKuerzel is filled only when the user has a non-null ShortSign.
            if ( temp != null && !temp.isNull() ) template.replace( "MitarbeiterKuerzel", temp.stringValue() );

        }
        // A placeholder whose value stayed null is not replaced here.
        if ( firmLine != null ) template.replace( "Kunde", firmLine );
        if ( streetLine != null ) template.replace( "Strasse", streetLine );
        if ( postalLine != null ) template.replace( "PLZ", postalLine );
        if ( cityLine != null ) template.replace( "Ort", cityLine );
        if ( fax != null ) template.replace( "Fax", fax );
        template.print( file, link );

        template.finalize();
    }


    /**
     * Builds "day. Monthname year" with German month names. Calendar.MONTH counts from 0, so index
     * 0 is Januar and 11 is Dezember. For example, day 5 with month index 2 gives "5. März"
     * followed by the year.
     */
    private static String formatDate( DateTime date ) {
        String formatedDate = "";
        DateTime rawDate = new DateTime( date );
        String tag = new Value( rawDate.get( Calendar.DATE ) ).toString();
        String jahr = new Value( rawDate.get( Calendar.YEAR ) ).toString();
        String monat = "";
        int monatInt = ( rawDate.get( Calendar.MONTH ) );
        if ( monatInt == 0 ) monat = "Januar";
        else if ( monatInt == 1 ) monat = "Februar";
        else if ( monatInt == 2 ) monat = "März";
        else if ( monatInt == 3 ) monat = "April";
        else if ( monatInt == 4 ) monat = "Mai";
        else if ( monatInt == 5 ) monat = "Juni";
        else if ( monatInt == 6 ) monat = "Juli";
        else if ( monatInt == 7 ) monat = "August";
        else if ( monatInt == 8 ) monat = "September";
        else if ( monatInt == 9 ) monat = "Oktober";
        else if ( monatInt == 10 ) monat = "November";
        else if ( monatInt == 11 ) monat = "Dezember";

        formatedDate = tag + ". " + monat + " " + jahr;
        return formatedDate;
    }
}
