/*
 * Builds the placeholder maps for printing an invoice. writeAddress picks a customer and a contact
 * in stages, and each stage can replace the one before: the project's defaults, then a contract
 * reached through the first invoice line of a "Service" invoice, then a matching InvoiceRecipient
 * record, and last the project's InvoiceContact, which replaces the name and address parts. It
 * then flattens these into String fields under German keys. Street, postal code and city are taken
 * from the first source that has them: billing address, then contact, then customer. The action
 * byte picks the layout variant. writeInfoLine separately collects employee, current user and date
 * fields.
 */
package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Erzeugt die Inhalte für den Adressbereich und die Infozeile des Rechnungsdrucks
 */
public class PrintInvoice_Address {

    // Drucktypen und ihre Konstanten
    public static final byte PRINT_INVOICE = 0;
    /**
     * No constant here uses 5, 6 or 8. writeAddress only tests action for equality with these
     * values, so any new print type needs a byte that none of them already uses.
     */
    public static final byte PRINT_MORELOGS = 1;
    public static final byte PRINT_DELIVERY = 2;
    public static final byte PRINT_CREDIT = 3;
    public static final byte PRINT_EFIPORT = 4;
    public static final byte PRINT_KAEMMERER = 7;
    public static final byte PRINT_ATELIER = 9;
    public static final byte PRINT_ATELIER_AUFTRAG = 10;
    public static final byte PRINT_QMC = 11;
    public static final byte PRINT_BINZ = 12;
    public static final byte PRINT_BINZ_NOLOGO = 13;
    public static final byte PRINT_BINZ_DELIVERY = 14;
    public static final byte PRINT_HOB = 15;
    public static final byte PRINT_LAUER = 16;
    public static final byte PRINT_LAUER_DELIVERY = 17;
    public static final byte PRINT_SIGMA = 18;
    public static final byte PRINT_SIGMA_SUM = 19;
    public static final byte PRINT_SIGMA_DELIVERY = 20;
    public static final byte PRINT_SIGMA_DELIVERY_SUM = 21;

    /**
     * Liefert die Adressfelder des Rechnungsdrucks als Map.
     */
    public static Map writeAddress(Document invoice, Project invUtil, Application app, byte action) {
        // The values are Strings under German keys. Every key is always written except POBox,
        // which is only added when a post box number was found.
        Map adresse = new HashMap();
        // Kunde und Ansprechpartner initial aus Projekt
        Document customer = invUtil.getCustomer();
        Document contact = invUtil.getContact();
        Document address = null;

        /* Ist für den aktuellen Datensatz ein Servicearbeitsrechnung Vertrag
        aktiv, dann Kunde und Kontakt aus dem Vertrag heranziehen */
        if (invoice.hasValue("BillingPeriod") && !invoice.getValue("BillingPeriod").isNull() && invoice.stringValue("BillingPeriod").equals("Service")) {
            Collection logs = invoice.collectionValue("InvoiceLines");
            Document pos = null;
            Document contV = null;
            // Only the first invoice line is looked at. An empty InvoiceLines collection leaves
            // the project's customer and contact in place.
            if (logs.size() > 0) {
                // Erste Rechnungsposition laden
                Value v = new Value(logs.get(0).documentLinkValue());
                // Wrapping the line's link in a Value and reading it back gives a DocumentLink.
                // Access control is switched off on it before loading, as on every link this class
                // loads.
                DocumentLink l = v.documentLinkValue();
                l.setAccessControl(false);
                try {
                    // If loading fails, the exception is reported and pos stays null, which skips
                    // the whole contract branch.
                    pos = app.getDocument(l);
                } catch (DatastoreException e) {
                    app.handleException(e);
                } catch (AccessException e) {
                    app.handleException(e);
                }

                // Quelle der Position bestimmen
                if (pos != null) {
                    try {
                        // The line's Source link is followed to its target. A
                        // DataNotFoundException is dropped without being reported, unlike the
                        // other failures, and contV stays null.
                        v = pos.getValue("Source");
                        l = v.documentLinkValue();
                        if (l != null) {
                            l.setAccessControl(false);
                            contV = app.getDocument(l);
                        }

                    } catch (DataNotFoundException dnfe) {
                        // Quelle nicht gefunden
                    } catch (DatastoreException e) {
                        app.handleException(e);
                    } catch (AccessException e) {
                        app.handleException(e);
                    }

                    // A Source of type Contract gives Customer and Contact directly. A
                    // ContractPosition needs one more step through its Contract link. Any other
                    // type leaves the project values.
                    if (contV != null) {
                        Document c = null;

                        // Quelle ist Vertrag --> Customer/Contact übernehmen
                        if (contV.getType().equals("Contract")) {
                            v = contV.getValue("Customer");
                            if (v != null && (!v.isNull())) {
                                l = v.documentLinkValue();
                                l.setAccessControl(false);

                                try {
                                    // Customer and contact are replaced independently. A contract
                                    // that has a Customer but no Contact therefore keeps the
                                    // project's contact alongside the contract's customer.
                                    c = app.getDocument(l);
                                    customer = c;
                                } catch (AccessException e) {
                                    app.handleException(e);
                                } catch (DataNotFoundException dnfe) {
                                    app.handleException(dnfe);
                                }
                            }

                            //Kontakt
                            v = contV.getValue("Contact");
                            if (v != null && (!v.isNull())) {
                                l = v.documentLinkValue();
                                l.setAccessControl(false);

                                try {
                                    c = app.getDocument(l);
                                    contact = c;
                                } catch (AccessException e) {
                                    app.handleException(e);
                                } catch (DataNotFoundException dnfe) {
                                    app.handleException(dnfe);
                                }
                            }

                        } // Quelle ist Vertragsposition --> zum Vertrag navigieren, dann zum Kontakt/Customer
                        else if (contV.getType().equals("ContractPosition")) {
                            // If the Contract link is empty or fails to load, contr stays null and
                            // both customer and contact keep their earlier values.
                            Document contr = null;
                            v = contV.getValue("Contract");
                            if (v != null && (!v.isNull())) {
                                l = v.documentLinkValue();
                                l.setAccessControl(false);
                                try {
                                    contr = app.getDocument(l);
                                } catch (AccessException e) {
                                    app.handleException(e);
                                } catch (DataNotFoundException dnfe) {
                                    app.handleException(dnfe);
                                }
                            }
                            // Wenn Vertrag gefunden, Customer/Contact holen
                            if (contr != null) {
                                v = contr.getValue("Customer");
                                if (v != null && (!v.isNull())) {
                                    l = v.documentLinkValue();
                                    l.setAccessControl(false);

                                    try {
                                        c = app.getDocument(l);
                                        customer = c;
                                    } catch (AccessException e) {
                                        app.handleException(e);
                                    } catch (DataNotFoundException dnfe) {
                                        app.handleException(dnfe);
                                    }
                                }
                                //Kontakt
                                v = contr.getValue("Contact");
                                if (v != null && (!v.isNull())) {
                                    l = v.documentLinkValue();
                                    l.setAccessControl(false);
                                    try {
                                        c = app.getDocument(l);
                                        contact = c;
                                    } catch (AccessException e) {
                                        app.handleException(e);
                                    } catch (DataNotFoundException dnfe) {
                                        app.handleException(dnfe);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Wenn unterschiedlicher Rechnungsempfänger auf Projekt, diesen jetzt berücksichtigen
        if (invoice.hasValue("Customer") && (!invoice.getValue("Customer").isNull())) {
            // This only runs when the invoice has a Customer. The query, with access control off,
            // finds InvoiceRecipient records whose Project and Customer match the invoice's own
            // values.
            Query q = new Query();
            q.setAccessControl(false);
            q.setDocumentType("InvoiceRecipient");
            q.addQueryExpression(new QueryExpression("Project", (byte) 0, invoice.getValue("Project")));
            q.addQueryExpression(new QueryExpression("Customer", (byte) 0, invoice.getValue("Customer")));
            CollectionDocument cd = app.performQuery(q);

            if (cd.getDocumentCount() > 0) {
                // When several records match, only the first one returned is used.
                Document d = cd.getDocument(0);
                 // Kunde/Kontakt überschreiben, wenn gesetzt.
                // Sicherheitshalber dazu ganz vollständige Überprüfung
                if (d.hasValue("Customer") && (!d.getValue("Customer").isNull())) {
                    Document c = null;
                    try {
                        DocumentLink l = d.documentLinkValue("Customer");
                        l.setAccessControl(false);
                        // The customer is replaced before the contact is tried. If loading the
                        // contact then throws, the catch blocks reset both to the project values.
                        // That also throws away a customer or contact taken from a contract
                        // earlier.
                        c = app.getDocument(l);
                        
                        if (c != null) {
                            customer = c;
                            
                            //Contact da? Im Erfolgsfall überschreiben
                            if (d.hasValue("Contact") && (!d.getValue("Contact").isNull())) {
                                Document cRechnungsempfaenger = null;
                                l = d.documentLinkValue("Contact");
                                l.setAccessControl(false);
                                cRechnungsempfaenger = app.getDocument(l);
                                if (cRechnungsempfaenger != null) {
                                    contact = cRechnungsempfaenger;
                                }
                            }
                        }

                    } catch (DatastoreException dse) {
                        // bei Fehler Kunde/Kontakt des Projekts verwenden
                        app.handleException(dse);
                        customer = invUtil.getCustomer();
                        contact = invUtil.getContact();
                    } catch (AccessException dse) {
                        app.handleException(dse);
                        customer = invUtil.getCustomer();
                        contact = invUtil.getContact();
                    }

                }
            }
        }

        // Adressfelder für die spätere Verwendung
        String firma = null;
        // name1 is the salutation line (gender caption, optional title, first and last name).
        // name3 holds only the gender caption, namezs the title with a leading space, and zs the
        // "r" suffix for the male form of address.
        String name1 = "";
        String name1Kuerzel = "";
        String name2 = "";
        String name3 = "";
        String namezs = "";
        String vorname = "";
        String zs = "";
        String nachname = "";
        // strasse, ort and plz start as null, meaning not filled yet. Each later source only
        // writes them while they are still null, so the first source with a value wins.
        String strasse = null;
        String ort = null;
        String plz = null;
        String postfach = "";
        String postlfach = "";
        String land = "";
        String landGross = "";
        String abteilung = "";
        String abteilung2 = "";
        Value v = null;

        // Projectile-Datensatz für die Anpassungen
        Projectile projectile = (Projectile) app.getData("Projectile");
        Document customization = projectile.getCustomization("Projectile");

        // mögliche Zusatzinfo zur Kundennummer
        String kdZusatznr = "";
        String lfznr = "";
        // This default payment-terms text is kept unless the customer has PaymentTerms.
        String za = "innerhalb 30 Tagen netto";

        // Adressen des Kunden durchsuchen und passende Anschrift heranziehen (wenn vorhanden)
        if (customer != null && action != PRINT_SIGMA_DELIVERY && action != PRINT_SIGMA_DELIVERY_SUM && customer.hasValue("Addresses") && (!customer.getValue("Addresses").isNull())) {

            // The two PRINT_SIGMA_DELIVERY actions never get here, so address stays null for them.
            // The loop does not stop at a match, so with two entries of the wanted type the later
            // one in the collection wins.
            Collection addCol = customer.collectionValue("Addresses");
            for (int j = 0; j < addCol.size(); j++) {
                // Adresse suchen; Lieferanschrift bzw. Fakturaanschrift übernehmen
                DocumentLink l = addCol.get(j).documentLinkValue();
                l.setAccessControl(false);
                Document ad = null;
                try {
                    // A link that fails to load leaves ad null, and that entry is skipped.
                    ad = app.getDocument(l);
                } catch (DatastoreException e) {
                    app.handleException(e);
                } catch (AccessException e) {
                    app.handleException(e);
                }

                if (ad != null && ad.hasValue("AddressType") && (!ad.getValue("AddressType").isNull())) {
                    // PRINT_BINZ_DELIVERY looks for the address type Lieferanschrift. Every other
                    // action looks for Fakturaanschrift.
                    if (action == PRINT_BINZ_DELIVERY) {
                        if (ad.stringValue("AddressType").equals("Lieferanschrift")) {
                            address = ad;
                        }
                    } else {
                        if (ad.stringValue("AddressType").equals("Fakturaanschrift")) {
                            address = ad;
                        }
                    }
                }
            }
        }

        // Rechnungsadresse gefunden --> entsprechende Adresskarten überschreiben
        if (address != null) {
            //Strasse
            v = null;
            if (strasse == null) {
                // A missing or null Street leaves strasse null, so the contact or the customer can
                // still fill it later.
                v = address.hasValue("Street") ? address.getValue("Street") : null;
                if (v != null && (!v.isNull())) {
                    strasse = v.stringValue();
                }
            }
            //Postleitzahl
            v = null;
            if (plz == null) {
                v = address.hasValue("PostalCode") ? address.getValue("PostalCode") : null;
                if (v != null && (!v.isNull())) {
                // Only the postal code is trimmed. Street and city keep any surrounding
                // whitespace.
                plz = v.stringValue().trim();
            }
            }
            //Stadt
            v = null;
            if (ort == null) {
                v = address.hasValue("City") ? address.getValue("City") : null;

                if (v != null && (!v.isNull())) {
                    ort = v.stringValue();
            } else {
                ort = null;
            }
            }
            //Land
            v = null;
            v = address.hasValue("Country") ? address.getValue("Country") : null;
            if (v != null && (!v.isNull())) {
                land = v.stringValue();
                // The stored country code is turned into its caption from the "Value.Country"
                // table. landGross is an upper-case copy of that caption and gets the same line
                // handling as land later on.
                land = app.getCaption("Value.Country", land);
                landGross = land.toUpperCase();
            }
            //Hauspostcode
            if (address.hasValue("AddressCode") && !address.getValue("AddressCode").isNull()) {
                // postfach, keyed as Hauspostcode, comes from AddressCode, while postlfach comes
                // from POBox. A non-empty value from the billing address stops the contact's
                // values from being used later.
                postfach = address.stringValue("AddressCode");
            }
            //Postfach
            if (address.hasValue("POBox") && !address.getValue("POBox").isNull()) {
                postlfach = address.stringValue("POBox");
            }
        }

        if (contact != null) {
            // QMC spezieller Ausdruck, wegen Doppeltitel Dr. Dr.
            if (action == PRINT_QMC) {
                if (!contact.getValue("Title").isNull()) {
                    name1 = app.getCaption("Value.Title", contact.stringValue("Title"));
                }
                // Doppeltitel Dr. Dr...
                if (!contact.getValue("IngeneurTitel").isNull()) {
                    if (!name1.equals("")) {
                        name1 = name1 + " ";
                    }
                    name1 = name1 + contact.stringValue("IngeneurTitel");
                }
                if (name1.equals("") && !contact.getValue("Gender").isNull()) {
                    name1 = app.getCaption("Value.Gender", contact.stringValue("Gender"));
                }
            } else {
                // For all other actions, name1 and name3 start with the gender caption. The title
                // caption is added to name1, and stored with a leading space in namezs, only when
                // PrintAcademicTitle is true.
                if (!contact.getValue("Gender").isNull()) {
                    name1 = app.getCaption("Value.Gender", contact.stringValue("Gender"));
                    name3 = app.getCaption("Value.Gender", contact.stringValue("Gender"));
                    // Titel nur ausgeben, wenn PrintAcademicTitle gesetzt
                    if (customization != null && customization.hasValue("PrintAcademicTitle") && customization.booleanValue("PrintAcademicTitle") && !contact.getValue("Title").isNull()) {
                        name1 = name1 + " " + app.getCaption("Value.Title", contact.stringValue("Title"));
                        namezs = " " + app.getCaption("Value.Title", contact.stringValue("Title"));
                    }
                } else if (!contact.getValue("Title").isNull()) {
                    // name1 is still empty at this point, so without a gender name1 becomes just
                    // the title caption, and name3 stays empty.
                    if (name1.length() > 1) {
                        name1 = " ";
                    } else {
                        name1 = "";
                    }
                    name1 = name1 + app.getCaption("Value.Title", contact.stringValue("Title"));
                }
            }
            // Zusatz "r" für die Anrede "Herrn"
            if (contact.hasValue("Gender") && !contact.getValue("Gender").isNull()) {
                // zs becomes "r" only for the gender "Male". If no gender is set, it becomes "r"
                // when the title starts with "Mister".
                if (contact.stringValue("Gender").equals("Male")) {
                    zs = "r";
                }
            } else // Ohne Geschlecht: aus dem Titel ableiten
             if (contact.hasValue("Title") && !contact.getValue("Title").isNull() && contact.stringValue("Title").startsWith("Mister")) {
                    zs = "r";
                }

            // Abteilung
            if (contact.hasValue("Department") && !contact.getValue("Department").isNull()) {
                abteilung = contact.stringValue("Department");

                // Bei QMC: Abteilung eine Zeile nach unten
                if (action == PRINT_QMC) {
                    // "\\par " is an RTF paragraph break in the string. For QMC it moves the
                    // department onto the next line.
                    abteilung = "\\par " + abteilung;
                }
            }
            v = null;
            v = contact.hasValue("ContactFirstName") ? contact.getValue("ContactFirstName") : null;
            // PRINT_EFIPORT leaves the first name out of both name1 and vorname. A blank first
            // name is skipped. Example: gender caption G, first name F and last name L give name1
            // "G F L" and vorname "F " with a trailing space.
            if (action != PRINT_EFIPORT && v != null && (!v.isNull()) && (!v.stringValue().trim().equals(""))) {
                name1 = name1 + " " + v.stringValue();
                vorname = contact.stringValue("ContactFirstName") + " ";
            }

            // ContactName is always added after a space. With no gender, title or first name,
            // name1 therefore starts with a space, as in " L".
            name1 = name1 + " " + contact.stringValue("ContactName");
            nachname = contact.stringValue("ContactName");

            // Straße, PLZ und Ort aus Kontakt, wenn nicht schon aus der Rechnungsanschrift gesetzt
            v = null;
            // Wenn PrintICD oder OnlyCustomerAddress, Kontaktadresse ignorieren, damit nur Kunden-Adresse berücksichtigt wird
            boolean ignoreContactAddress = false;
            // Either OnlyCustomerAddress or PrintICD skips the contact's address, so street,
            // postal code and city come only from the billing address or the customer.
            if (customization != null && customization.hasValue("OnlyCustomerAddress") && customization.booleanValue("OnlyCustomerAddress")) {
                ignoreContactAddress = true;
            }
            if (customization != null && customization.hasValue("PrintICD") && customization.booleanValue("PrintICD")) {
                ignoreContactAddress = true;
            }
            if (!ignoreContactAddress) {
                v = null;
                v = contact.hasValue("Address") ? contact.getValue("Address") : null;
                if (v != null && (!v.isNull())) {
                    // The contact's postal code and city are only read when its Address field is
                    // non-null. A blank Address skips the street but still lets PostalCode and
                    // City fill their fields.
                    if (strasse == null && (!v.stringValue().trim().equals(""))) {
                        strasse = v.stringValue();
                    }
                    // Postleitzahl
                    if (plz == null) {
                        v = null;
                        v = contact.hasValue("PostalCode") ? contact.getValue("PostalCode") : null;
                        if (v != null && (!v.isNull()) && (!v.stringValue().trim().equals(""))) {
                            plz = v.stringValue().trim();
                        }
                    }
                    // Stadt
                    if (ort == null) {
                        v = null;
                        v = contact.hasValue("City") ? contact.getValue("City") : null;

                        if (v != null && (!v.isNull())) {
                            if (!v.stringValue().trim().equals("")) {
                                ort = v.stringValue();
                            }
                        } else {
                            ort = null;
                        }
                    }
                }
            }

            //Postfach Überprüfung
            if (contact.hasValue("PostBox")) {
                // If the PostBox field exists, even with a null value, the current name and
                // department are copied to name2 and abteilung2. With a billing address, name1 and
                // the department are then cleared so that the name only appears under Name2.
                // Without one, name1 gets a leading RTF break.
                name2 = name1;
                abteilung2 = abteilung;

                // The contact's PostBox replaces the street only when there is no billing address
                // and no AddressCode has been set. In that case strasse becomes "", which also
                // stops the customer's street from being used.
                if (!contact.getValue("PostBox").isNull() && address == null && postfach.equals("")) {
                    postfach = contact.stringValue("PostBox");
                    strasse = "";

                }

                if (address != null) {
                    name1 = "";
                    abteilung = "";
                } else {
                    name1 = "\\par " + name1;
                }
            }

            //Postfach des Kontakts
            if (contact.hasValue("POBox") && !contact.getValue("POBox").isNull() && address == null && postlfach.equals("")) {
                postlfach = contact.stringValue("POBox");
            }

        }

        // Mandantendaten
        Document sysData = projectile.getSystemDocument();
        String parBreak = "";
        // Zeilenumbruch abhängig vom Ausgabeformat
        if (sysData.stringValue("DisplayOption").equals("RTF")) {
            parBreak = "\\par ";
        } else {
            parBreak = "<br>";
        }

        // Kundentexte
        if (customer != null) {
            // Kunde1-3
            v = null;
            v = customer.hasValue("Customer1") ? customer.getValue("Customer1") : null;
            // Customer2 and Customer3 are only looked at when the Customer1 field is non-null,
            // even if it is blank. Example: Customer1 "A" and Customer2 "B" with RTF give firma
            // "A\\par B" and KundenBezeichnung "A B". A blank Customer1 gives firma "B" and " B".
            if (v != null && (!v.isNull())) {
                if (!v.stringValue().trim().equals("")) {
                    firma = v.stringValue();
                    name1Kuerzel = v.stringValue();
                }
                // Wenn festgelegt, dann Customer2 nicht ins Druckfeld schreiben
                if (customization == null || !customization.hasValue("IgnoreCustomer2Invoice") || !customization.booleanValue("IgnoreCustomer2Invoice")) {
                    v = null;
                    v = customer.hasValue("Customer2") ? customer.getValue("Customer2") : null;
                    if (v != null && (!v.isNull()) && (!v.stringValue().trim().equals(""))) {
                        firma = (firma == null ? "" : firma + parBreak) + v.stringValue();
                        name1Kuerzel = name1Kuerzel + " " + v.stringValue();
                    }
                    // QMC: Customer 3 nicht übernehmen
                    if (action != PRINT_QMC) {
                        v = null;
                        v = customer.hasValue("Customer3") ? customer.getValue("Customer3") : null;
                        if (v != null && (!v.isNull()) && (!v.stringValue().trim().equals(""))) {
                            firma = (firma == null ? "" : firma + parBreak) + v.stringValue();
                            name1Kuerzel = name1Kuerzel + " " + v.stringValue();
                        }
                    }
                }
            }
            //Strasse
            if (strasse == null) {
                // The customer is the last fallback for street, postal code and city. It only
                // fills fields that are still null.
                v = null;
                v = customer.hasValue("Address") ? customer.getValue("Address") : null;
                if (v != null && (!v.isNull())) {
                    strasse = v.stringValue();
                }
            }
            //Postleitzahl
            if (plz == null) {
                v = null;
                v = customer.hasValue("PostalCode") ? customer.getValue("PostalCode") : null;
                if (v != null && (!v.isNull())) {
                    plz = v.stringValue().trim();
                }
            }
            //Stadt
            if (ort == null) {
                v = null;
                v = customer.hasValue("City") ? customer.getValue("City") : null;
                if (v != null && (!v.isNull())) {
                    ort = v.stringValue();
                } else {
                    ort = null;
                }
            }
            //Land
            v = null;
            // Unlike the street fields, the customer's Country always overwrites a country already
            // taken from the billing address.
            v = customer.hasValue("Country") ? customer.getValue("Country") : null;
            if (v != null && (!v.isNull())) {
                land = v.stringValue();
                land = app.getCaption("Value.Country", land);
                landGross = land.toUpperCase();
            }

            // Falls vorhanden, wird in bestimmten Einzelfällen diese Zusatznummer ausgegeben
            if (customer.hasValue("OwnSupplierNumber") && !customer.getValue("OwnSupplierNumber").isNull()) {
                lfznr = customer.stringValue("OwnSupplierNumber");
            }

            // Falls vorhanden, wird die Zusatz-Kundennummer ausgegeben
            if (customer.hasValue("CustomerNumber") && !customer.getValue("CustomerNumber").isNull()) {
                kdZusatznr = customer.stringValue("CustomerNumber");
            }

            // Zahlungsziel
            if (customer.hasValue("PaymentTerms") && !customer.getValue("PaymentTerms").isNull()) {
                za = customer.stringValue("PaymentTerms");
            }

            //Postfach des Kunden nur ohne Kontakt
            if (customer.hasValue("POBox") && !customer.getValue("POBox").isNull() && contact == null && postlfach.equals("")) {
                postlfach = customer.stringValue("POBox");
            }

        }

        // Abweichenden Rechnungskontakt des Projekts verwenden; bisherige Werte überschreiben
        Document projData = invUtil.getDocument();
        if (projData.hasValue("InvoiceContact") && !projData.getValue("InvoiceContact").isNull()) {

            // bisherige Informationen löschen
            name1 = "";
            abteilung = "";
            strasse = null;
            plz = null;
            ort = null;

            DocumentLink l;
            Document c = null;
            l = projData.documentLinkValue("InvoiceContact");
            l.setAccessControl(false);
            try {
                c = app.getDocument(l);
            } catch (AccessException dse) {
                app.handleException(dse);
            } catch (DataNotFoundException dse) {
                app.handleException(dse);
            }
            if (c != null) {
                // Ansprechpartner
                if (!c.getValue("Gender").isNull()) {
                    // Gender and title are handled as in the non-QMC contact branch, for every
                    // action. name1 here never gets a first name.
                    name1 = app.getCaption("Value.Gender", c.stringValue("Gender"));
                    name3 = app.getCaption("Value.Gender", c.stringValue("Gender"));
                    // Titel nur ausgeben, wenn PrintAcademicTitle gesetzt
                    if (customization != null && customization.hasValue("PrintAcademicTitle") && customization.booleanValue("PrintAcademicTitle") && !c.getValue("Title").isNull()) {
                        name1 = name1 + " " + app.getCaption("Value.Title", c.stringValue("Title"));
                        namezs = " " + app.getCaption("Value.Title", c.stringValue("Title"));
                    }
                } else if (!c.getValue("Title").isNull()) {
                    if (name1.length() > 1) {
                        name1 = " ";
                    } else {
                        name1 = "";
                    }
                    name1 = name1 + app.getCaption("Value.Title", c.stringValue("Title"));
                }
                // Zusatz "r" für die Anrede "Herrn"
                if (c.hasValue("Gender") && !c.getValue("Gender").isNull()) {
                    if (c.stringValue("Gender").equals("Male")) {
                        zs = "r";
                    }
                } else // Ohne Geschlecht: aus dem Titel ableiten
                 if (c.hasValue("Title") && !c.getValue("Title").isNull() && c.stringValue("Title").startsWith("Mister")) {
                        zs = "r";
                    }

                // Abteilung
                if (c.hasValue("Department") && !c.getValue("Department").isNull() && !c.getValue("Department").isNull()) {
                    abteilung = c.stringValue("Department");
                }

                v = c.hasValue("ContactFirstName") ? c.getValue("ContactFirstName") : null;
                name1 = name1 + " " + c.stringValue("ContactName");
                nachname = c.stringValue("ContactName");

                // Straße und Ort
                v = null;
                // There is no OnlyCustomerAddress or PrintICD check here, so the invoice contact's
                // own address is always used when present.
                v = c.hasValue("Address") ? c.getValue("Address") : null;
                if (v != null && (!v.isNull())) {
                    if (strasse == null && (!v.stringValue().trim().equals(""))) {
                        strasse = v.stringValue();
                    }
                    // Postleitzahl
                    if (plz == null) {
                        v = null;
                        v = c.hasValue("PostalCode") ? c.getValue("PostalCode") : null;
                        if (v != null && (!v.isNull()) && (!v.stringValue().trim().equals(""))) {
                            plz = v.stringValue().trim();
                        }
                    }
                    // Stadt
                    if (ort == null) {
                        v = null;
                        v = c.hasValue("City") ? c.getValue("City") : null;
                        if (v != null && (!v.isNull())) {
                            if (!v.stringValue().trim().equals("")) {
                                ort = v.stringValue();
                            }
                        } else {
                            ort = null;
                        }
                    }
                }

                //Postfach Überprüfung
                if (c.hasValue("PostBox")) {
                    // Unlike the contact branch, name1 always gets the leading RTF break here,
                    // even when there is a billing address. name2 copies name1 before the break is
                    // added.
                    name2 = name1;
                    abteilung2 = abteilung;
                    if (!c.getValue("PostBox").isNull() && address == null && postfach.equals("")) {

                        postfach = c.stringValue("PostBox");
                        strasse = "";
                    }
                    name1 = "\\par " + name1;
                }
            }
        }

        // Firmenfelder mappen
        if (firma != null) {
            // For the four SIGMA actions, the company entry ends with " \\par " so the next field
            // starts on a new line. With no company name, Kunde is "".
            if (action == PRINT_SIGMA || action == PRINT_SIGMA_SUM || action == PRINT_SIGMA_DELIVERY || action == PRINT_SIGMA_DELIVERY_SUM) {
                if (!firma.equals("") && !name1.equals("")) {
                    adresse.put("Kunde", firma + " \\par ");
                } else {
                    adresse.put("Kunde", firma + " \\par ");
                }
            } else {
                adresse.put("Kunde", firma);
            }
        } else {
            adresse.put("Kunde", "");
        }
        adresse.put("KundenBezeichnung", name1Kuerzel);

        if (name1 != null) {
            if (action == PRINT_SIGMA || action == PRINT_SIGMA_SUM || action == PRINT_SIGMA_DELIVERY || action == PRINT_SIGMA_DELIVERY_SUM) {
                // For the SIGMA actions, the name gets a closing RTF break only when both the name
                // and the department are non-empty, which puts the department on its own line.
                if (!name1.equals("") && !abteilung.equals("")) {
                    adresse.put("Name", name1 + " \\par ");
                } else {
                    adresse.put("Name", name1);
                }
            } else {
                adresse.put("Name", name1);
            }
        } else {
            adresse.put("Name", "");
        }

        // ggf. leer
        adresse.put("Name2", name2);
        // Bei belegtem Postfach: sprachabhängiges Präfix voranstellen

        if (!postlfach.equals("")) {
            // The prefix depends on the customer's Language: "German" gives "Postfach ", and any
            // other non-null language gives "P.O. Box " and adds an RTF line break after the
            // street. A null street then becomes "\\line ". With no customer or no language, the
            // number is stored without a prefix.
            if (customer != null && !customer.getValue("Language").isNull() && customer.stringValue("Language").equals("German")) {
                postlfach = "Postfach " + postlfach;
            } else if (customer != null && !customer.getValue("Language").isNull() && !customer.stringValue("Language").equals("German")) {
                postlfach = "P.O. Box " + postlfach;
                strasse = (strasse == null ? "" : strasse) + "\\line ";
            }
            adresse.put("POBox", postlfach);
        }

        // Null fields are written as "", so absent address parts print as empty text.
        if (strasse != null) {
            adresse.put("Strasse", strasse);
        } else {
            adresse.put("Strasse", "");
        }
        adresse.put("Hauspostcode", postfach);

        if (plz != null) {
            adresse.put("PLZ", plz);
        } else {
            adresse.put("PLZ", "");
        }

        if (ort != null) {
            adresse.put("Ort", ort);
        } else {
            adresse.put("Ort", "");
        }
        // Anrede, akademischer Grad und Namensteile
        adresse.put("Titel", name3);
        adresse.put("AkademischGrad", namezs);
        adresse.put("Nachname", nachname);
        adresse.put("Vorname", vorname);
        adresse.put("ZusatzHerr", zs);

        adresse.put("KundenZusatzNummer", kdZusatznr);
        adresse.put("UnsereLieferantenNummer", lfznr);
        adresse.put("ZahlungsModalitaeten", za);

        // Bei PrintICD: keine Ausgabe des Landes bei Deutschland
        if (customization != null && customization.hasValue("PrintICD") && customization.booleanValue("PrintICD")) {
            // PrintICD only removes the country when its caption is exactly "Deutschland".
            if (land.equals("Deutschland")) {
                land = "";
            }
        }

        // For the SIGMA actions, land and landGross each get a leading RTF break unless the
        // caption is "Germany" or "Deutschland", in which case both are cleared. An empty country
        // becomes just "\\par ".
        if (action == PRINT_SIGMA || action == PRINT_SIGMA_SUM || action == PRINT_SIGMA_DELIVERY || action == PRINT_SIGMA_DELIVERY_SUM) {
            // Land in eigener Zeile, außer für Deutschland
            if (!land.equals("Germany") && !land.equals("Deutschland")) {
                land = "\\par " + land;
                landGross = "\\par " + landGross;
            } else {
                land = "";
                landGross = "";
            }
        }

        // For QMC, a non-German country gets a leading "- " and a German one is cleared. landGross
        // is left unchanged, and an empty country becomes "- ".
        if (action == PRINT_QMC) {

            if (!land.equals("Germany") && !land.equals("Deutschland")) {
                land = "- " + land;
            } else {
                land = "";
            }
        }

        adresse.put("Land", land);
        adresse.put("LandGross", landGross);
        adresse.put("Abteilung", abteilung);
        adresse.put("Abteilung2", abteilung2);
        return adresse;
    }

    /**
     * Builds the info-line fields for the document passed in. The employee fields are only written
     * when InvoiceHeader finds an employee, and AktuellerNutzer only when there is a current user.
     * Rechnung and the four date keys are always set.
     */
    public static Map writeInfoLine(Document ts) {
        Map infozeile = new HashMap();
        Value v = null;
        // Mitarbeiterdaten für die Infozeile
        Application app = ts.getApplication();
        InvoiceHeader invUtil = new InvoiceHeader(ts);
        Document mitar = invUtil.getEmployee();
        String maName = "";
        v = new Value("");
        if (mitar != null) {
            // Name in Infoline daraus bilden
            v = null;
            v = mitar.hasValue("FirstName") ? mitar.getValue("FirstName") : null;
            if (v != null && (!v.isNull())) {
                maName = maName + v.stringValue() + " ";
            }
            // The employee name is the optional first name plus a space, followed by Name.
            // Example: first name F and name L give "F L", and without a first name just "L".
            maName = maName + mitar.stringValue("Name");

            // Felder füllen
            infozeile.put("Mitarbeiter", maName);
            v = null;
            v = mitar.hasValue("WorkPhone") ? mitar.getValue("WorkPhone") : null;
            if (v != null && (!v.isNull())) {
                infozeile.put("Telefon", v.stringValue());
            } else {
                infozeile.put("Telefon", "");
            }
            v = null;
            v = mitar.hasValue("Email") ? mitar.getValue("Email") : null;
            if (v != null && (!v.isNull())) {
                infozeile.put("Email", v.stringValue());
            } else {
                infozeile.put("Email", "");
            }
            // Kuerzel
            v = null;
            v = mitar.hasValue("ShortSign") ? mitar.getValue("ShortSign") : null;
            if (v != null && (!v.isNull())) {
                infozeile.put("MitarbeiterKuerzel", v.stringValue());
            } else {
                infozeile.put("MitarbeiterKuerzel", "");
            }

            //Standort
            if (!mitar.getValue("Filiale").isNull()) {
                infozeile.put("MitarbeiterStandort", mitar.stringValue("Filiale"));
            } else {
                infozeile.put("MitarbeiterStandort", "");
            }

            // Unit des Mitarbeiters und daraus abgeleitete Kontonummer
            if (!mitar.getValue("Unit").isNull()) {
                // Only the first Unit link is used, and unit is that link's first key, read
                // without loading the document. Spaced and unspaced spellings give the same
                // result, so "AFG 2" and "AFG2" both give "4000 33375". Any unit not listed keeps
                // the default "33375". An empty Unit collection writes neither KontoNummer nor
                // UnitMA.
                Collection units = mitar.collectionValue("Unit");
                if (units.size() > 0) {
                    String unit = "";
                    DocumentLink d = units.get(0).documentLinkValue();
                    d.setAccessControl(false);
                    unit = d.getKey(0);
                    String konto = "33375";
                    if (unit.equals("AFG 1") || unit.equals("AFG1")) {
                        konto = "1000 33375";
                    } else if (unit.equals("AFG 2") || unit.equals("AFG2")) {
                        konto = "4000 33375";
                    } else if (unit.equals("AFM")) {
                        konto = "3000 33375";
                    } else if (unit.equals("AFP")) {
                        konto = "2000 33375";
                    } else if (unit.equals("AF 0") || unit.equals("AF0")) {
                        konto = "33375";
                    }
                    infozeile.put("KontoNummer", konto);

                    // Unit eintragen
                    infozeile.put("UnitMA", unit);
                }
            }
        }

        // Aktueller Nutzer
        Projectile projectile = (Projectile) app.getData("Projectile");
        Document currentuser = projectile.getUser();
        if (currentuser != null) {
            v = null;
            // AktuellerNutzer is the string form of the user's Employee field, or "" when that
            // field is missing or null.
            v = currentuser.hasValue("Employee") ? currentuser.getValue("Employee") : null;
            if (v != null && (!v.isNull())) {
                String from = "";
                from = currentuser.stringValue("Employee");
                infozeile.put("AktuellerNutzer", from);
            } else {
                infozeile.put("AktuellerNutzer", "");
            }
        }
        infozeile.put("Rechnung", ts.stringValue("Description"));
        v = null;
        v = ts.hasValue("InvoiceDate") ? ts.getValue("InvoiceDate") : null;
        // When there is an invoice date, Datum is its raw string and DatumFormatiert is formatted
        // by InvoiceHeader.formatDate. Without one, both are built from the current time instead.
        if (v != null && (!v.isNull())) {
            infozeile.put("Datum", v.stringValue());
            infozeile.put("DatumFormatiert", InvoiceHeader.formatDate(v.dateValue(), true));
        } else {
            infozeile.put("Datum", new Value(new DateTime(), (byte) 4).toString());
            infozeile.put("DatumFormatiert", InvoiceHeader.formatDate(new DateTime(), true));
        }
        // DatumHeute and JahrHeute always use the current time, whatever the invoice date is. The
        // year is wrapped in a Value to turn it into a string.
        infozeile.put("DatumHeute", new DateTime().getDateString());
        infozeile.put("JahrHeute", new Value(new DateTime().get(Calendar.YEAR)).stringValue());
        return infozeile;
    }


}
