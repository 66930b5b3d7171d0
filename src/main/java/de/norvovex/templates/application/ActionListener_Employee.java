/*
 * Handles lifecycle events of Employee documents, chosen by the event's action command: it fills
 * defaults on creation, validates on ValidityChecking, prepares the record before insert or
 * update, syncs unit member lists afterwards, and removes user and clipboard data before delete.
 * BeforeInsert and BeforeUpdate store a reloaded copy of the stored record in the application's
 * data map, keyed by the document. AfterInsert and AfterUpdate read and remove that copy to
 * compare the old and new Unit lists. The fields application and validity are shared between valid
 * and invalidateMailerField, which is called only from inside valid.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Datastore;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.mail.DocumentBasedMailerConfig;
import com.infodesire.v20.mail.Mailer;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Employee implements ExtendedActionListener {

    /**
     * Set at the start of valid and read by invalidateMailerField when that method has to create a
     * DocumentValidity.
     */
    Application application;
    /**
     * Collected validation result for the document being checked. valid replaces it with the
     * validator's result on each call, adds further invalid fields to it, and writes it to the
     * document at the end.
     */
    DocumentValidity validity;

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {

        Document document = (Document) e.getSource();

        // Commands not listed here leave the document untouched. The AfterInsert case also reaches
        // the unit sync block further down.
        if (e.getActionCommand().equals("AfterCreate")) {
            //Nun müssen noch alle Felder belegt werden....

            Application application = document.getApplication();

            // New employees start with Status "Fixed" and the current application time as entry
            // date. Filiale, Country and Language are then copied from the Projectile config, but
            // only where the config holds a non-null Value.
            document.setValue("Status", new Value("Fixed", (byte) 0));
            document.setValue("DateEntry", new Value(application.now()));

            Projectile projectile = (Projectile) application.getData("Projectile");

            //Vorgaben für Filiale, Land und Sprache aus der Konfiguration übernehmen

            Document config = projectile.getConfig();
            Value country = config.getValue("Country");
            Value branch = config.getValue("Filiale");
            Value language = config.getValue("Language");

            if (branch != null) {
                document.setValue("Filiale", branch);

            }
            if (country != null) {
                document.setValue("Country", country);

            }
            if (language != null) {
                document.setValue("Language", language);
            }

        } else if (e.getActionCommand().equals("ValidityChecking")) {

            // The login is lowercased first, so the duplicate-login query inside valid compares
            // the same form that will be saved.
            checkLoginCaseSensitivity(document);
            valid(document);

        } else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);

        } else if (e.getActionCommand().equals("AfterInsert")) {
            //Nach dem einfügen wird der User angelegt.
            boolean force = true;
            // Once the row exists, the rights user is updated with force true. A successful
            // validation calls the same method with force false.
            Employee.updateRightsUser(document, force);

        } else if (e.getActionCommand().equals("BeforeUpdate") || e.getActionCommand().equals("BeforeInsert")) {

            // Lowercasing here as well keeps the stored login in the form that LoginCaseSensitive
            // sets for this write path.
            checkLoginCaseSensitivity(document);

            Application application = document.getApplication();
            Projectile projectile = (Projectile) application.getData("Projectile");

            boolean allowActiveUserWithExtraDate = false;
            
            // AllowActiveUserWithExtraDate stays false when the Projectile customization or its
            // value is missing. In that case employees with an exit date are deactivated below.
            Document config = projectile.getCustomization("Projectile");
            if (config!=null) {
                if (config.hasValue("AllowActiveUserWithExtraDate")) {
                    allowActiveUserWithExtraDate = config.booleanValue("AllowActiveUserWithExtraDate");
                }
            }
            
            // Group membership is derived from the current Unit list before the snapshot is taken.
            if (document.hasValue("Unit")) {

                Employee.updateGroups(application, document.collectionValue("Unit"), document);

            }

            // Wir speichern uns das ursprüngliche Document ab
            Document oldEmployee = new DocumentImpl(document, true, false);
            oldEmployee.setNotifyOn(false);

            // The copy is reloaded from the datastore and parked in application data only when the
            // state is not 0. Otherwise nothing is stored, so the after-save block finds null and
            // treats the old Unit list as empty. If the reload fails, the error is reported and
            // the handler returns, skipping the Extradate and Function steps.
            if (document.getState() != 0) {
                oldEmployee.setNotifyOn(false);

                try {
                    oldEmployee.reload();

                    application.putData(document, oldEmployee);

                } catch (DatastoreException ex) {
                    application.handleException(ex);
                    return;
                }

            }

            //Mitarbeiter mit Austrittsdatum werden passiv gesetzt, sofern nicht anders konfiguriert
            
            if (!allowActiveUserWithExtraDate) {
            
                // A non-null Extradate forces Active to false. For example, an employee saved with
                // an exit date and Active true is stored inactive.
                if (document.hasValue("Extradate") && !document.getValue("Extradate").isNull()) {

                    document.setValue("Active", new Value(false));

                }

            }

            // Ohne Auswahlliste für die Funktion wird der Name der ersten Fähigkeit übernommen
            if (document.getProperty("Function", "Collection") == null) {
                // When Function has no choice list, it is kept equal to key 0 of the first Skills
                // link. Both branches below write that name, so the field is set whenever it is
                // null or differs. With no skills, Function is left as it is.
                Collection skills = new Collection(application);

                skills = document.collectionValue("Skills");

                if (skills.size() > 0) {
                    DocumentLink firstSkill = skills.get(0).documentLinkValue();

                    String skillName = firstSkill.getKey(0);

                    if (document.getValue("Function").isNull()) {
                        document.setValue("Function", skillName);
                    } else if (!document.stringValue("Function").equals(skillName)) {
                        document.setValue("Function", skillName);
                    }
                }

            }

        }

        if (e.getActionCommand().equals("AfterInsert") || e.getActionCommand().equals("AfterUpdate")) {

            Application application = document.getApplication();
            // Reads the snapshot stored before the save and removes it at once, so the map keeps
            // it no longer than this event. The result is null when no snapshot was stored.
            Document oldEmployee = (Document) application.getData(document);

            application.removeData(document);

            if (document.hasValue("Unit")) {

                //Liste der aktuellen und der alten Units
                Collection units = document.collectionValue("Unit");
                // Without a snapshot the old list is an empty Collection, so every current unit
                // counts as newly added.
                Collection oldUnits = new Collection(application);

                if (oldEmployee != null) {
                    oldUnits = oldEmployee.collectionValue("Unit");
                }

                // Units that are in the new list but not the old one gain this employee as a
                // member, unless the unit already lists the employee among its members or
                // managers. For example, old [A, B] and new [B, C]: C gets the employee, A loses
                // it in the loop below, and B is untouched.
                for (int i = 0; i < units.size(); i++) {

                    if (!oldUnits.contains(units.get(i))) {

                        // Wir lesen jetzt die einzelnen Units aus, um den neuen Mitarbeiter in den Mitarbeiter-Pool der Einheit
                        // aufzunehmen.
                        DocumentLink unitLink = units.get(i).documentLinkValue();

                        // Access control is switched off on the link before the unit is loaded. An
                        // exception for one unit goes to ExceptionHandler and the loop moves on to
                        // the next unit.
                        unitLink.setAccessControl(false);

                        try {

                            Document unit = application.getDocument(unitLink, true);

                            // Units that lack either list are left unchanged.
                            if (unit.hasValue("UnitMembers") && unit.hasValue("UnitManagers")) {
                                if (!unit.collectionValue("UnitMembers").contains(new Value(new DocumentLink(document)))
                                        && !unit.collectionValue("UnitManagers").contains(new Value(new DocumentLink(document)))) {

                                    unit.collectionValue("UnitMembers").add(new Value(new DocumentLink(document)));

                                    unit.save(true);
                                }
                            }

                        } catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                        }

                    }

                }

                for (int i = 0; i < oldUnits.size(); i++) {

                    if (!units.contains(oldUnits.get(i))) {

                        // Wir lesen jetzt die einzelnen Units aus, um den Mitarbeiter aus dem Mitarbeiter-Pool der Einheit
                        // zu entfernen.
                        DocumentLink unitLink = oldUnits.get(i).documentLinkValue();
                        unitLink.setAccessControl(false);

                        try {

                            Document unit = application.getDocument(unitLink, true);

                            Collection members = unit.collectionValue("UnitMembers");
                            Collection managers = unit.collectionValue("UnitManagers");

                            boolean hasRemoved = false;

                            // The employee is removed from both the managers and the members list,
                            // each found by the index of a link Value for this document. The unit
                            // is saved only if something was actually removed.
                            if (managers.getIndex(new Value(new DocumentLink(document))) != -1) {

                                managers.remove(managers.getIndex(new Value(new DocumentLink(document))));
                                hasRemoved = true;

                            }

                            if (members.getIndex(new Value(new DocumentLink(document))) != -1) {

                                members.remove(members.getIndex(new Value(new DocumentLink(document))));
                                hasRemoved = true;

                            }

                            if (hasRemoved) {
                                unit.save(true);
                            }

                        } catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                        }

                    }

                }

            }

        }

        if (e.getActionCommand().equals("BeforeDelete")) {

            Application application = document.getApplication();
            Projectile projectile = (Projectile) application.getData("Projectile");

            // Before deletion, the employee's user entry is removed. Every PersonalClipboard in
            // the Settings datastore whose Employee value matches this employee's is then deleted,
            // using a query with access control off.
            projectile.removeUser(document);

            Datastore settingsDatastore = application.getDatastore("Settings");

            Query query = new Query();
            query.setAccessControl(false);
            query.setDocumentType("PersonalClipboard");
            query.addQueryExpression(new QueryExpression("Employee", (byte) 0, document.getValue("Employee")));

            CollectionDocument employeeClipboards = settingsDatastore.query(query);

            // A failed delete of one clipboard is reported through the application and does not
            // stop the loop.
            for (int i = 0; i < employeeClipboards.getDocumentCount(); i++) {
                Document clipboardDoc = employeeClipboards.getDocument(i);
                try {

                    clipboardDoc.delete();

                } catch (DatastoreException ex) {
                    application.handleException(ex);
                } catch (AccessException ex) {
                    application.handleException(ex);
                }
            }

        }

    }

    /**
     * Records a mailer configuration error for a field, first creating the shared validity if no
     * earlier check has created it.
     */
    private void invalidateMailerField(String fieldName, String message) {

        if (validity == null) {
            validity = new DocumentValidity(application, (byte) 2, null);
        }
        validity.invalidateField(fieldName, (byte) 2, message);

    }

    /**
     * Runs the standard DocumentValidator, then a series of checks that each add an invalid field
     * to the shared validity: license count, POP3 settings, unique login, short name and personnel
     * number, plausible holiday, overtime and work time, email form, unique name, and at least one
     * unit. If the validity is non-null at the end, it is stored on the document and the method
     * returns false. Otherwise the rights user is updated (unless the state is 1) and the method
     * returns true.
     */
    protected boolean valid(Document document) {

        application = document.getApplication();

        Projectile projectile = (Projectile) application.getData("Projectile");

        // The validator's result replaces any validity left from a previous call.
        DocumentValidator validator = new DocumentValidator(); // Der Validator wird verwendet,
        // um die im Document gespeicherte Information über die Gültigkeit
        // der Felder zu setzen.

        validity = validator.validate(document);

        Query query = new Query();

        Value active = document.getValue("Active");
        CollectionDocument collDocument = null;

        //Wurden eine maximale Anzahl an Benutzern vorgeschrieben?
        int maxUser = projectile.getAmountLicenses();
        //Anzahl an Benutzern in de Datenbank
        if (maxUser > 0) {
            // This check runs only when a license limit above 0 is configured and the document is
            // active.
            if (active.booleanValue()) {
                query.setDocumentType("Employee");
                query.addQueryExpression(new QueryExpression("Active", (byte) 0, new Value(true)));

                collDocument = application.performQuery(query);

                Collection employees = collDocument.collectionValue("Entries");
                Value currentEmployee = new Value(new DocumentLink(document));

                // The count of active employees is corrected so this document counts exactly once:
                // it is subtracted if the query found it and added back because it is active. With
                // a limit of 5 and 5 stored active employees, re-saving one gives 5 - 1 + 1 = 5
                // and passes. Activating a sixth gives 5 + 1 = 6 and fails.
                int numberUser = collDocument.getDocumentCount();

                if (employees.contains(currentEmployee)) {
                    numberUser--;
                }

                if (document.booleanValue("Active") == true) {
                    numberUser++;
                }

                if (numberUser > maxUser) {

                    if (validity == null) {
                        validity = new DocumentValidity(application, (byte) 2, null);
                    }
                    validity.invalidateField("Employee", (byte) 2, "The number of active users exceeds the number of user lincenses to this program");
                    // Besides flagging the error, the document is switched back to inactive.
                    if (document.booleanValue("Active")) {
                        document.setValue("Active", false);
                    }
                }

            }
        }

        //Ist ein POP3-Benutzer eingetragen, muss die Serverkonfiguration vollständig sein
        if (!(document.getValue("Pop3Username").isNull())) {

            // The POP3 checks run only when a POP3 username is set. With ImportUseDefault, the
            // Mailer module's config must name a default POP3 server; otherwise the document needs
            // its own server and port.
            boolean isValid = true;

            if (document.getValue("ImportUseDefault").booleanValue()) {

                Mailer mailer = (Mailer) (Object) application.getModule("Mailer");
                Document config = ((DocumentBasedMailerConfig) mailer.getConfig()).getDocument();

                if (config.getValue("ExternalMailImportDefaultPop3Server").isNull()) {
                    invalidateMailerField("ImportUseDefault", "The default configuration is not set");
                    isValid = false;
                }

            } else {

                if (document.getValue("Pop3Server").isNull()) {
                    invalidateMailerField("Pop3Server", "Server-name must be set");
                    isValid = false;
                }

                if (document.getValue("Pop3Port").isNull()) {
                    invalidateMailerField("Pop3Port", "Server-Port must be set");
                    isValid = false;
                }

            }

            // OnReceiption gets a default of 0 only when the server settings passed.
            if (isValid && document.getValue("OnReceiption").isNull()) {
                document.setValue("OnReceiption", 0);
            }

        }

        //Hier muss geschaut werden, ob der Login bereits im System registriert wurde. 
        Value login = document.getValue("Login");

        // Queries Employee documents with the same Login plus an expression on this document's
        // Employee key. Any hit with a non-null login marks Login as in use.
        Value employee = document.getValue("Employee");
        query = new Query();
        query.setDocumentType("Employee");
        query.addQueryExpression(new QueryExpression("Login", (byte) 0, login));
        query.addQueryExpression(new QueryExpression("Employee", (byte) 1, employee));

        collDocument = application.performQuery(query);
        int loginCount = 0;

        loginCount = collDocument.getDocumentCount();

        // A login given and found with another user counts as in use (no login: nothing to compare).
        if (loginCount > 0 && !login.isNull()) {
            if (validity == null) {
                validity = new DocumentValidity(application, (byte) 2, null);
            }
            validity.invalidateField("Login", (byte) 2, "The chosen login is already in use by another user");
        }

        //Hier muss geschaut werden, ob der Shortname bereits im System registriert wurde. 
        if (document.hasValue("ShortName")) {
            // The short name check is skipped when the field is absent or null, and uses the same
            // query shape as the login check.
            if (!document.getValue("ShortName").isNull()) {
                Value shortName = document.getValue("ShortName");

                Value currentEmployee = document.getValue("Employee");
                query = new Query();
                query.setDocumentType("Employee");
                query.addQueryExpression(new QueryExpression("ShortName", (byte) 0, shortName));
                query.addQueryExpression(new QueryExpression("Employee", (byte) 1, currentEmployee));

                collDocument = application.performQuery(query);
                int shortNameCount = 0;

                shortNameCount = collDocument.getDocumentCount();

                if (shortNameCount > 0) {
                    if (validity == null) {
                        validity = new DocumentValidity(application, (byte) 2, null);
                    }
                    validity.invalidateField("ShortName", (byte) 2, "The chosen shortname is already in use by another user");
                }
            }
        }

        //Hier muss geschaut werden, ob die PersonnelNumber bereits im System registriert wurde. (Nur wenn eine AutoNumber gesetzt ist)
        boolean checkPersonalNumber = false;

        // If getProperty yields null, calling stringValue throws a NullPointerException. It is
        // caught here and leaves checkPersonalNumber false.
        try {
            String property = null;
            //Hier wird geschaut, ob für PersonnelNumber eine AutoNumber Funktion gesetzt ist.
            property = document.getProperty("PersonalNumber", "AutoNumber").stringValue();
            if (property != null) {
                checkPersonalNumber = true;
            }
        } catch (NullPointerException ex) {
        }

        if (checkPersonalNumber) {
            Value personalNumber = document.getValue("PersonalNumber");

            query = new Query();
            query.setDocumentType("Employee");
            query.addQueryExpression(new QueryExpression("PersonalNumber", (byte) 0, personalNumber));
            query.addQueryExpression(new QueryExpression("Employee", (byte) 1, employee));

            collDocument = application.performQuery(query);
            int numberCount = 0;

            numberCount = collDocument.getDocumentCount();

            if (numberCount > 0) {
                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                }
                validity.invalidateField("PersonalNumber", (byte) 2, "The chosen personnel number is already in use by another user");
            }

        }

        // With the CheckPersonalNumber customization on and a Status set, a Fixed employee must
        // have a personnel number. A given number is checked for duplicates unless Status is
        // Abstract or AbstractExternal. This can report the same duplicate as the AutoNumber check
        // above.
        Document config = projectile.getCustomization("Projectile");
        if (config != null && config.hasValue("CheckPersonalNumber") && config.booleanValue("CheckPersonalNumber")) {
            if (!document.getValue("Status").isNull()) {
                if (document.getValue("PersonalNumber").isNull()) {
                    if (document.stringValue("Status").equals("Fixed")) {
                        if (validity == null) {
                            validity = new DocumentValidity(application, (byte) 2, null);
                        }
                        validity.invalidateField("PersonalNumber", (byte) 2, "For internal employees the personnel number must be set");
                    }
                } else {
                    if (document.stringValue("Status").equals("AbstractExternal") || document.stringValue("Status").equals("Abstract")) {

                    } else {
                        Value personalNumber = document.getValue("PersonalNumber");

                        query = new Query();
                        query.setDocumentType("Employee");
                        query.addQueryExpression(new QueryExpression("PersonalNumber", (byte) 0, personalNumber));
                        query.addQueryExpression(new QueryExpression("Employee", (byte) 1, employee));

                        collDocument = application.performQuery(query);
                        int numberCount = 0;

                        numberCount = collDocument.getDocumentCount();

                        if (numberCount > 0) {
                            if (validity == null) {
                                validity = new DocumentValidity(application, (byte) 2, null);
                            }
                            validity.invalidateField("PersonalNumber", (byte) 2, "The chosen personnel number is already in use by another user");
                        }

                    }
                }
            }

        }

        //Plausibilitätstest für die Anzahl der Urlaubstage.

        int vacationDays = 0;
        // A null or missing Holiday skips the check. Values above 100 are flagged, so 100 passes
        // and 101 fails.
        if (document.getValue("Holiday") == null || document.getValue("Holiday").isNull()) {
        } else {
            vacationDays = (int) document.intValue("Holiday");
            if (vacationDays > 100) {
                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                }
                validity.invalidateField("Holiday", (byte) 2, "The number of holidays per year is implausible");

            }
        }

        String email = "";
        if (document.getValue("Email") == null || document.getValue("Email").isNull()) {
        } else {
            // Stellt die Email eine gültige Email dar?
            email = document.stringValue("Email");
            // Blank addresses pass. Otherwise an @ must appear after the first character, so
            // "@host" and "name" fail while "a@b" passes. Nothing after the @ is checked.
            if (!email.trim().equals("") && (email.indexOf("@") < 0 || email.indexOf("@") == 0)) {

                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                }
                validity.invalidateField("Email", (byte) 2, "The email address entered is not valid");
            }
        }

        //Überstundenplausibilitätstest
        double overtimeHours = 0;
        if (document.getValue("Overtime") == null || document.getValue("Overtime").isNull()) {
        } else {
            // The value passes through int before being held as a double. More than 1000 hours is
            // flagged.
            overtimeHours = (int) document.intValue("Overtime");
            if (overtimeHours > 1000) {
                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                }
                validity.invalidateField("Overtime", (byte) 2, "The number of hours of overtime is implausible");
            }
        }
        //Stunden pro Woche test
        double workTime = 0;
        if (document.getValue("WorkTime") == null || document.getValue("WorkTime").isNull()) {
        } else {
            workTime = (int) document.intValue("WorkTime");
            // Zero or negative weekly hours are flagged. A missing value is not.
            if (workTime <= 0) {
                if (validity == null) {
                    validity = new DocumentValidity(application, (byte) 2, null);
                }
                validity.invalidateField("WorkTime", (byte) 2, "Work time of employee must be larger than 0");
            }

        }

        //Test für Namen und Vorname
        Query nameQuery = new Query();
        //Name und Vorname geholt
        Value firstName = document.getValue("FirstName");
        // Another employee with the same Name and FirstName makes the name invalid. The message
        // names the first match by its display name.
        Value name = document.getValue("Name");

        nameQuery.setDocumentType("Employee");
        nameQuery.addQueryExpression(new QueryExpression("Name", (byte) 0, name));
        nameQuery.addQueryExpression(new QueryExpression("FirstName", (byte) 0, firstName));
        nameQuery.addQueryExpression(new QueryExpression("Employee", (byte) 1, document.getValue("Employee")));
        CollectionDocument result = application.performQuery(nameQuery);
        int numberCount = 0;

        numberCount = result.getDocumentCount();

        if (numberCount > 0) {
            if (validity == null) {
                validity = new DocumentValidity(application, (byte) 2, null);
            }
            Document otherEmployeeDoc = result.getDocument(0);

            validity.invalidateField("Name", (byte) 2, new LocalizedString("Validity", "There already exists an employee using that name: $0", otherEmployeeDoc.getDisplayName(false)));
        }

        // When the Unit field's Null property reads "0", at least one unit is required. With an
        // empty Unit list, the document's own validity is added to an existing result before the
        // field is flagged.
        if (document.getProperty("Unit", "Null") != null) {

            String property = document.getProperty("Unit", "Null").stringValue();
            // Hier wird überprüft, ob der Mitarbeiter mindestens eine Einheit hat.
            if (property.equals("0")) {

                Collection units = document.collectionValue("Unit");

                if (units.size() < 1) {
                    if (validity == null) {
                        validity = new DocumentValidity(application, (byte) 2, null);
                    } else {
                        validity.add(document.getValidity());
                    }
                    validity.invalidateField("Unit", (byte) 2, new LocalizedString("Validity", "Field has to be set:"));
                }

            }

        }

        acceptChange(document);

        // Whatever validity the document already holds is merged in. Any non-null result at this
        // point is written to the document and makes valid return false.
        if (validity == null) {
            validity = document.getValidity();
        } else {
            validity.add(document.getValidity());
        }

        if (validity != null) {
            document.setValidity(validity);
            return false;

        }
        // This is reached only when no validity exists. Unless the state is 1, the rights user is
        // updated without force.
        if (document.getState() != 1) {
            boolean force = false;
            Employee.updateRightsUser(document, force);
        }
        // Das Document ist valide!
        return true;
    }

    protected boolean acceptChange(Document document) {
        //Validity überprüfen
        DocumentValidity validity = null;

        if (validity != null) {
            document.setValidity(validity);
            return false;
        } else {
            return true;
        }

    }

    /**
     * Lowercases the Login only when the LoginCaseSensitive system property exists and is false;
     * without that property the login stays as typed. For example, "JSmith" becomes "jsmith".
     */
    protected void checkLoginCaseSensitivity(Document document) {
        Application application = document.getApplication();

        if (application.getSystemProperty("LoginCaseSensitive") != null) {
            if (!application.getSystemProperty("LoginCaseSensitive").booleanValue()) {
                if (document.stringValue("Login") != null) {
                    document.setValue("Login", document.stringValue("Login").toLowerCase());
                }
            }
        }
    }

}
