/*
 * Handles actions on a contact view. PrintLetter and PrintFax fill a letter or fax template with
 * the contact's salutation, name, address, department and fax number, taking company lines and any
 * missing address fields from the linked customer document. The result is written as an RTF file
 * under the system document's InvoicePath and offered in a download view. ExportToDatev books the
 * contact through DatevExport when a Datev customization exists. Both branches require a saved
 * document (state not 0); actionPerformed builds paths and the link, print fills the template, and
 * formatDate supplies the written-out German date.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.datev.DatevExport;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Calendar;

/**
 * Creates letters and faxes from a template
 *
 */
public class ActionListener_Contact implements ExtendedActionListener {
    /**
     * Dispatches on the action command; any command other than the three handled here does
     * nothing.
     */
    public void actionPerformed(ActionEvent e) throws Exception {

        View view = (View) e.getSource();
        Application application = view.getApplication();
        Projectile projectile = (Projectile) application.getData ("Projectile");

        Document contact = view.getDocument();

        if (e.getActionCommand().equals("PrintLetter")
                || e.getActionCommand().equals("PrintFax")) {

            // das Dokument muss gespeichert sein
            if (contact.getState() == 0) {
                // Stops before any file is written, so an unsaved contact never produces a letter.
                view.showDialog(new ViewDialog((byte) 1,
                        application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }

            // The download link and FilesetView below need the servlet URL and a
            // ServletApplication, so other application types stop here silently.
            if (!(application instanceof ServletApplication))
                return;

            String number = (String)contact.stringValue("Number");
            // The purified number names the output file, the download link and the fileset entry,
            // so all three must use this same value.
            number = StringUtils.purifyFileName(number);
            ((Projectile)application.getData ("Projectile")).getSystemDocument();

            // The directory written to comes from InvoicePath, while the link and fileset refer to
            // the file through the $invoices/ prefix; both must resolve to the same folder for the
            // download to find it.
            String filename = projectile.getSystemDocument().stringValue("InvoicePath");
            String servletURL = ((ServletApplication)application).getServletURL() + "File";

            File outputFile = new File (filename);
            // directory erzeugen
            outputFile.mkdirs();

            // For example, InvoicePath "/data/inv" and number "123" give
            // "/data/inv/Letter_123.rtf", so a second print for the same contact overwrites the
            // earlier file.
            filename = filename + File.separator + "Letter_" + number + ".rtf";

            // LetterType picks the template inside print and the caption of the download view.
            String LetterType = "";
            if (e.getActionCommand().equals("PrintLetter")) 
                LetterType = "Letter";
            else if (e.getActionCommand().equals("PrintFax")) 
                LetterType = "Fax";

            print (filename, view.getDocument(), servletURL + "?f=" + "$invoices/Letter_" + number, LetterType);

            DownloadableFileset fileset = new DownloadableFileset(
                    "$invoices/",
                    (ServletApplication) application, false);
            fileset.add ("Letter_" + number + ".rtf");

            FilesetView filesetView = new FilesetView(
                    (ServletApplication) application,
                    application.getCaption ("Application", LetterType),
                    fileset,
                    "_new");

            // A failure to show the view is passed to handleException; the RTF file has already
            // been written by then.
            try {
                // Show the new View
                application.show(filesetView);
            } catch (ApplicationException ex) {
                application.handleException(ex);
            }

        } else if (e.getActionCommand().equals("ExportToDatev")) {

            // das Dokument muss gespeichert sein
            if (contact.getState() == 0) {
                view.showDialog(new ViewDialog((byte) 1,
                        application.getCaption("System", "Please save the Document before performing Actions with it"), null));
                return;
            }

            // Without a Datev customization the export action does nothing.
            Document datevDoc = projectile.getCustomization("Datev");
            if (datevDoc != null) {
                DatevExport.dokumentBuchen (contact, false, false);
            }
        }

    }

    /**
     * Fills the template chosen by LetterType with contact, customer, date and user data, then
     * writes it to filename with the given link; a LetterType other than Letter or Fax leaves the
     * template path empty.
     */
    protected void print (String filename, Document contact, String link, String LetterType) {

        Application application = contact.getApplication();
        Projectile projectile = (Projectile)application.getData ("Projectile");

        // die Vorlage einlesen
        String filenameVorlage = "";
        if (LetterType.equals("Letter")) {
            // Template path is ApplicationPath, a separator, then the LetterTemplate (or below
            // FaxTemplate) system property.
            filenameVorlage = application.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar + application.getSystemProperty("LetterTemplate").stringValue();
        } else if (LetterType.equals("Fax")) {
            filenameVorlage = application.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar + application.getSystemProperty("FaxTemplate").stringValue();
        }

        TemplateReplacer brief = new TemplateReplacer (filenameVorlage);

        // RTF line-break control word, used to stack the customer name lines inside one
        // placeholder.
        String crlf = "\\line ";

        // Any of these left null skips its replacement below, so the template placeholder stays
        // untouched; zusatzHerr starts as "" and is always replaced.
        String firma = null;
        String name = null;
        String strasse = null;
        String ort = null;
        String plz = null;
        String abteilung = null;
        String telefax = null;
        String zusatzHerr = "";

        if (contact != null) {
            // A Gender caption takes precedence as salutation; Title is used only when Gender is
            // empty.
            if (! contact.getValue("Gender").isNull()) {
                // Anrede
                name = application.getCaption ("Value.Gender", contact.stringValue ("Gender"));
            } else
            if (! contact.getValue("Title").isNull()) {
                // Anrede
                if (name != null && name.length() > 1)
                    name = " ";
                else
                    name = "";

                name = name + application.getCaption ("Value.Title", contact.stringValue ("Title")) ;
            }

            if (name == null)
                name = "";
            // The salutation, first name and ContactName are joined with spaces and trimmed, so
            // salutation "Frau", first name "Eva" and ContactName "Berg" give "Frau Eva Berg", and
            // a missing salutation leaves no leading space.
            Value v = contact.getValue("ContactFirstName");
            if ((v != null) && (! v.isNull()) && (!((String)v.stringValue()).trim().equals("")))
                name += " " + v.stringValue();

            name += " " + contact.stringValue("ContactName");
            name = name.trim();

            v = contact.getValue("Address");
            if ((v != null) && (! v.isNull())) {
                // Postal code, city and fax are read from the contact only when it has a non-blank
                // Address; otherwise street, postal code, city and fax all stay null here and may
                // come from the customer.
                if (! (v.stringValue().trim().equals(""))) {

                    strasse = v.stringValue();
                    v = contact.getValue("PostalCode");
                    if ((v != null) && (! v.isNull()) && (!((String)v.stringValue()).trim().equals("")))
                        plz = v.stringValue().trim();

                    v = contact.getValue("City");
                    if ((v != null) && (! v.isNull())) {
                        if (! (v.stringValue().trim().equals("")))
                            ort = v.stringValue();
                    } else
                        ort = null;

                    v = contact.getValue("FaxNumber");
                    if ((v != null) && (! v.isNull())) {
                        if (! (v.stringValue().trim().equals("")))
                            telefax = v.stringValue();
                    } else
                        telefax = null;
                }

                // The "r" suffix is set for Gender Male, or, when Gender is empty, for a Title
                // starting with "Mister"; a contact whose Address is null keeps "".
                if (contact.hasValue("Gender") && !contact.getValue("Gender").isNull()) {
                    if (contact.stringValue("Gender").equals("Male")) {
                        zusatzHerr = "r";
                    }

                } else if (contact.hasValue ("Title") && !contact.getValue ("Title").isNull()
                        && contact.stringValue ("Title").startsWith ("Mister")) {
                    zusatzHerr = "r";
                }

            }

            v = contact.getValue("Department");
            if ((v != null) && (! v.isNull())) {
                if (! (v.stringValue().trim().equals("")))
                    abteilung = v.stringValue();
            } else
                abteilung = null;

            // Lookup errors are handled and leave customer null, so the letter is still printed,
            // just without company data.
            if ((contact.getValue("Customer") != null) && (! contact.getValue("Customer").isNull())) {

                Document customer = null;
                try {
                    customer = application.getDocument(contact.documentLinkValue("Customer"));
                } catch (DatastoreException ex) {
                    application.handleException (ex);
                } catch (AccessException ex) {
                    application.handleException (ex);
                }

                if (customer != null) {

                    v = customer.getValue("Customer1");
                    // Customer1 being non-null gates all customer data, including the address
                    // fallbacks; for example Customer1 "A GmbH" and Customer2 "Werk Süd" give "A
                    // GmbH\line Werk Süd", and a blank Customer1 lets Customer2 start the block.
                    if ((v != null) && (! v.isNull())) {
                        if (! (v.stringValue().trim().equals("")))
                            firma = v.stringValue();

                        v = customer.getValue("Customer2");
                        if ((v != null) && (! v.isNull())) {
                            if (! (v.stringValue().trim().equals("")))
                                firma = (firma == null ? "" : firma + crlf) + v.stringValue();
                        }

                        v = customer.getValue("Customer3");
                        if ((v != null) && (! v.isNull())) {
                            if (! (v.stringValue().trim().equals("")))
                                firma = (firma == null ? "" : firma + crlf) + v.stringValue();
                        }

                        // Each customer field fills only a value still null, so contact data
                        // always wins over customer data.
                        if (strasse == null) {
                            v = customer.getValue("Address");
                            if ((v != null) && (! v.isNull()))
                                strasse = v.stringValue();
                        }

                        if (telefax == null) {
                            v = customer.getValue("FaxNumber");
                            if ((v != null) && (! v.isNull()))
                                telefax = v.stringValue();
                        }

                        if (plz == null) {
                            v = customer.getValue("PostalCode");
                            if ((v != null) && (! v.isNull())) {
                                plz = v.stringValue().trim();
                            }
                        }

                        if (ort == null) {
                            v = customer.getValue("City");
                            if ((v != null) && (! v.isNull()))
                                ort = v.stringValue();
                            else
                                ort = null;
                        }
                    }

                }
            }
        }

        // Datum uses the framework's date string, DatumFormatiert the written-out form from
        // formatDate; both read application.now() separately.
        brief.replace("Datum", application.now().getDateString());
        brief.replace("DatumFormatiert", formatDate (application.now()));
        if (firma != null)
            brief.replace("Kunde", firma);
        if (name != null)
            brief.replace("Name", name);
        if (strasse != null)
            brief.replace("Strasse", strasse);
        if (plz != null)
            brief.replace("PLZ", plz);
        if (ort != null)
            brief.replace("Ort", ort);
        if (abteilung != null)
            brief.replace("Abteilung", abteilung);
        if (telefax != null)
            brief.replace("Fax", telefax);
        brief.replace("ZusatzHerr", zusatzHerr);

        // Mitarbeiter-Daten
        Document mitarbeiter = projectile.getUser();
        // Employee placeholders come from the current user; MitarbeiterKuerzel is set only when
        // the user document has a non-null ShortSign field.
        if (mitarbeiter != null) {
            brief.replace ("Mitarbeiter", mitarbeiter.getDisplayName (false));
            Value v = mitarbeiter.hasValue("ShortSign")
                    ? mitarbeiter.getValue("ShortSign") : null;
            if ((v != null) && (!v.isNull()))
                brief.replace("MitarbeiterKuerzel", v.stringValue());
        }

        // Writes the filled template to filename, passing the download link, then releases the
        // replacer.
        brief.print(filename, link);
        brief.finalize();
    }


    // Gibt das Datum ausformuliert zurück
    private static String formatDate (DateTime date){
        // Builds "<day>. <German month> <year>", for example MONTH 2 with day 5 gives "5. März"
        // followed by the year.
        String formatedDate="";

        DateTime rawDate=new DateTime(date);

        String tag=new Value(rawDate.get(Calendar.DAY_OF_MONTH)).toString();

        // Jahreszahl
        String jahr=new Value(rawDate.get(Calendar.YEAR)).toString();

        // Monat auslesen
        String monat="";

        // Calendar.MONTH is zero-based, so 0 is Januar and 11 Dezember; any other value leaves the
        // month empty.
        int monatInt=rawDate.get(Calendar.MONTH);
        if(monatInt==0){
            monat="Januar";
        }else if(monatInt==1){
            monat="Februar";
        }else if(monatInt==2){
            monat="März";
        }else if(monatInt==3){
            monat="April";
        }else if(monatInt==4){
            monat="Mai";
        }else if(monatInt==5){
            monat="Juni";
        }else if(monatInt==6){
            monat="Juli";
        }else if(monatInt==7){
            monat="August";
        }else if(monatInt==8){
            monat="September";
        }else if(monatInt==9){
            monat="Oktober";
        }else if(monatInt==10){
            monat="November";
        }else if(monatInt==11){
            monat="Dezember";
        }

        formatedDate=tag+". "+monat+" "+jahr;

        return(formatedDate);
    }

}
