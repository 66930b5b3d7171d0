package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PrintInvoice_Morelogs {


  public static void writeData (TemplateReplacer template, Document document) {

    Application  application = document.getApplication();

    //  Applikationsdaten
    Projectile   projectile         = (Projectile) application.getData ("Projectile");
    // May be null. Both euro checks test for that before reading PrintEuroSymbol.
    Document     userCustomization  = projectile.getCustomization ("Projectile");

    InvoiceHeader
                 invUtil     = new InvoiceHeader  (document);
    CollectionDocument
                 allLines    = invUtil.getLines  ();
                 allLines.getDocumentCount ();


    //  Währung aus dem Projekt
    int precision = 2;
    Document  project         = null;
    Document  projectCurrency = null;
    boolean     setProjectCurrency = false;
    double    projectCurrencyRate = 1.0;
    if (document.hasValue ("Project")
        && ! document.getValue ("Project").isNull ()) {
        try {
            // If loading fails, project stays null. The default currency is then used and no
            // containers are printed.
            project = application.getDocument (document.documentLinkValue ("Project"));
            if (project != null && project.hasValue ("Currency")
                && ! project.getValue ("Currency").isNull ()) {
                projectCurrency = application
                    .getDocument (project.documentLinkValue ("Currency"));
            } // if
        } catch (AccessException ex) {
            application.handleException (ex);
        } catch (DatastoreException ex) {
            application.handleException (ex);
        } //try.. catch
    } // if

    //  Weicht die Projektwährung von der Zentralwährung ab?
    if (projectCurrency != null
        && ! projectCurrency.stringValue ("Currency").equals (
                    projectile.getDefaultCurrency ().stringValue ("Currency"))) {
        setProjectCurrency = true;
    } // if
    //  RECHNUNGSBETRAG
    double invoiceAmount = document.doubleValue ("InvoiceAmount");
    double invoiceTotal = document.doubleValue ("InvoiceTotal");
    //  Druckwährung
    int    currencyPrecision = 2;
    String printConstant = "";
    String currencyPrintConstant = "";
    // setProjectCurrency is true only when the project has a currency whose code differs from the
    // default currency. Otherwise the default currency's precision and print constant apply.
    if (! setProjectCurrency) {
        // Get the data from the default currency
        currencyPrecision = projectile
            .getDefaultCurrency ()
                .intValue   ("CurrencyPrecision");
        printConstant = projectile.getDefaultCurrency ()
                .stringValue   ("PrintConstant");
        currencyPrintConstant = printConstant;
    } else {
        // Get the data from the project currency
        currencyPrecision = projectCurrency
            .intValue   ("CurrencyPrecision");
        printConstant = projectCurrency
                .stringValue   ("PrintConstant");
        currencyPrintConstant = printConstant;
    } // if-else

    //  Zweitwährung und Umrechnungskurs
    int    currencyPrecision2 = 2;
    String printConstant2 = "";
    String currencyPrintConstant2 = "";
    MoneyExchange exchange = (MoneyExchange) application.getData ("MoneyExchange");
    // With a differing project currency, the default currency becomes the second currency.
    // Otherwise the configured secondary currency is used.
    if (! setProjectCurrency) {
        // Get the data from the secondary currency
        currencyPrecision2 = projectile
            .getSecondaryCurrency ()
                .intValue   ("CurrencyPrecision");
        printConstant2 = projectile.getSecondaryCurrency ()
                .stringValue   ("PrintConstant");
        currencyPrintConstant2 = printConstant2;
    } else {
        // Get the data from the default currency
        currencyPrecision2 = projectile
            .getDefaultCurrency ()
                .intValue   ("CurrencyPrecision");
        printConstant2 = projectile.getDefaultCurrency ()
                .stringValue   ("PrintConstant");
        currencyPrintConstant2 = printConstant2;
        // Calculate the exchange
        try {
            // Converts one unit of the default currency (printConstant2) into the project currency
            // (printConstant) at the invoice date (today if none is set). Net, VAT surcharge,
            // total and the container and position amounts are multiplied by this rate. If no
            // rate exists, the error is reported, it stays 1.0 and the amounts print as stored in
            // the default currency.
            projectCurrencyRate = exchange.convert (1.0, printConstant2, printConstant,
                            document.getValue ("InvoiceDate").isNull () ? new DateTime ()
                                : document.dateValue ("InvoiceDate"));
        } catch (NoExchangeRateException ex) {
            //  Kurs bleibt 1.0
            application.handleException (ex);
            currencyPrecision = currencyPrecision2;
            printConstant = printConstant2;
        }
    } // if-else
    // Restarts from the plain print constant so the euro substitution below is applied to it
    // alone.
    currencyPrintConstant = printConstant;
    //  Ist der PrintConstant EUR, muss die Symbolnummer ausgegeben werden
    if (userCustomization != null
        && userCustomization.hasValue ("PrintEuroSymbol")
        && userCustomization.booleanValue ("PrintEuroSymbol")
        && printConstant.equals ("EUR")) {
        // RTF hex escape, with the backslash doubled in Java so the template receives a single
        // backslash. The condition requires the customization switch and the code EUR.
        currencyPrintConstant = "\\'80";
    }
    // Set before the line lists are built. The same currencyPrintConstant is passed into both the
    // container and the position output.
    template.replace ("Waehrung", currencyPrintConstant);

    //  Hashtable enthaelt: Projekt -> CollectionDocument (Subprojects)
    Hashtable projectContainers = new Hashtable ();

    //  Hashtable enthaelt: Projekt-Link -> Vektor mit Positionen
    Hashtable projectJobs = new Hashtable ();

    //  Deklariere die relevanten Projekte
    Hashtable relevantProjects = new Hashtable ();

    //  Hauptprojekt
    Value      mainProjectValue = document.hasValue ("Project")
                            ? document.getValue ("Project")
                            : null;
    Document      doc = null;
    if (mainProjectValue != null && ! mainProjectValue.isNull ()) {
        try {
            doc = application.getDocument (mainProjectValue.documentLinkValue ());
        } catch (AccessException ex) {
        } catch (DataNotFoundException ex) {
        }
    }
    if (project != null) {
        //  Projekte und Subprojekte werden als Hashtable gespeichert
        //  Hauptprojekt der Struktur hinzufuegen
        putProjectContainers (project, projectContainers);
    }


    //***********************************************************************
    //  TIMESHEET
    //***********************************************************************
    //  Positionen aus Jobs ihren Projekten zuordnen
    for (int i = 0; i < allLines.getDocumentCount (); i++) {
        Document            currentDoc    = allLines.getDocument (i);
        Document            currentSource = null;

        if (currentDoc.hasValue ("Source")
            && ! currentDoc.getValue ("Source").isNull ()) {
            DocumentLink  currentSourceLink = currentDoc.documentLinkValue ("Source");
            try {
                currentSource = application.getDocument (currentSourceLink);
            } catch (AccessException ex) {
                application.handleException (ex);
                // move on
                continue;
            } catch (DataNotFoundException ex) {
                application.handleException (ex);
                // move on
                continue;
            } //try .. catch
        } // if

        //  Nur Datensaetze vom Datentyp Job
        if (currentSource == null || ! (currentSource.getType ().equals ("Job"))) {
            continue;
        }


        Document projectDoc = null;
        if (currentSource.hasValue ("Project")
             && ! currentSource.getValue ("Project").isNull ()) {
             // Only Jobs with a set Project are grouped. A Job without one falls through to
             // neither the containers nor the positions list.
             projectDoc  = new Job (currentSource).getProject (false);
        }
        if (projectDoc != null) {

            //  Check if projectDoc already exists in projectJobs
            //  If NOT, create Vector, add vector to hashtable and
            //  add position of this(!) job to the vector
            if (! projectJobs.containsKey (
                new DocumentLink (projectDoc)
                )) {
                //  create vector
                Vector    positionList = new Vector ();
                // The first line for a project creates its list. Later lines for the same project
                // are appended in invoice order.
                positionList.addElement (currentDoc);
                projectJobs.put (
                  new DocumentLink (projectDoc), positionList);
            } else {
                //  Projekt existiert in Hashtable
                //  Position in existierende Liste einfuegen
                Vector positions = (Vector) projectJobs.get (
                    new DocumentLink (projectDoc));
                positions.addElement (currentDoc);
            }

        } // if
    } // for

    //  Markiere relevante Projekte
    assessProjects (projectJobs, relevantProjects, application);

    //***********************************************************************
    //  ENDE TIMESHEET
    //***********************************************************************


    //  CONTAINER FUELLEN und AUSDRUCKEN
    String   container = "";
    // Without a loaded project there is no container tree, and the placeholder is replaced with an
    // empty string.
    if (project != null) {
        container = getContainerList (
                        project, projectContainers, projectJobs,
                        relevantProjects, "", "", currencyPrintConstant, projectCurrencyRate);
        Vector mainPositions = (Vector) projectJobs.get (new DocumentLink (project));
        if (mainPositions != null) {
            double mainSum = 0.0;
            for (int k = 0; k < mainPositions.size (); k++) {
                mainSum = mainSum
                        + ((Document) mainPositions.elementAt (k)).doubleValue ("AmountExternal");
            }
            container = project.stringValue ("Description")
                        + " \\tab " + currencyPrintConstant + " \\tab "
                        + StringUtils.printPrecision (mainSum * projectCurrencyRate, 2)
                        + " \\par " + container;
        }
    }
    template.replace ("Container", container);

    //  POSITIONEN FUELLEN und AUSDRUCKEN
    String   positions = "";
    // Uses the same Source/Job test as the timesheet loop, so every line that loads is printed
    // exactly once: either summed under a container or listed here.
    positions = getPositionsList (allLines, application, currencyPrintConstant, projectCurrencyRate);
    template.replace ("Positions", positions);

    //  NETTOBETRAG
    template.replace ("Nettobetrag",
        StringUtils.printPrecision(invoiceAmount * projectCurrencyRate, currencyPrecision));

    //  MWST (gemappt bzw. Var)
    DocumentLink  vatLink = document.documentLinkValue ("ValueAddedTax");
    Document      vatDocument = null;
    try {
        vatDocument = application.getDocument (vatLink);

    } catch (AccessException ex) {
        application.handleException (ex);

    } catch (DataNotFoundException ex) {
        application.handleException (ex);
    }
    // Stays 0 when the VAT document cannot be loaded. vatCalc is then reused below for a different
    // value.
    double vatCalc = 0;
    if (vatDocument != null) {
        vatCalc = vatDocument.doubleValue ("TaxAmount");
    }
    template.replace ("MwSt",
        new Value (vatCalc).stringValue  ());



    //  MEHRWERTSTEUERAUFSCHLAG
    vatCalc = invoiceTotal - invoiceAmount;
    template.replace ("Mehrwertsteueraufschlag",
        StringUtils.printPrecision(vatCalc * projectCurrencyRate, currencyPrecision));

    //  GESAMTBETRAG
    template.replace ("Gesamtbetrag",
        StringUtils.printPrecision(invoiceTotal * projectCurrencyRate, currencyPrecision));


     //  Ist der PrintConstant EUR, muss die Symbolnummer ausgegeben werden
    if (userCustomization != null
        && userCustomization.hasValue ("PrintEuroSymbol")
        && userCustomization.booleanValue ("PrintEuroSymbol")
        && printConstant2.equals ("EUR")) {
        currencyPrintConstant2 = "\\'80";
    }


    //  CUSTOM
    String  projektNummer = "";
    String  projektBezeichnung = "";
    String  projektBeginn = "";
    String  projektEnde = "";
    String  kostenstelle = "";
    String  kundenNummer = "";

    // If the project or customer cannot be loaded, the remaining fields keep their empty defaults.
    // The customer is read before the project fields, so a failed customer load leaves all project
    // fields empty too.
    Value temp = document.hasValue ("Project") ? document.getValue ("Project") : null;
    Document projectit = null;
    if (temp != null && !  temp.isNull ()) {
        try {
            projectit = application.getDocument (temp.documentLinkValue ());
            temp =
                projectit.hasValue ("Customer") ? projectit.getValue ("Customer") : null;
            if (temp != null && ! temp.isNull ()) {
                Document  cust = application.getDocument (temp.documentLinkValue ());
                temp =
                    cust.hasValue ("ContactNumber") ? cust.getValue ("ContactNumber") : null;
                if (temp != null && ! temp.isNull ()) {
                    kundenNummer = temp.stringValue ();
                } // if

            } // if
            projektNummer = projectit.stringValue ("Project");
            projektBezeichnung = projectit.stringValue ("Description");

            projektBeginn = projectit.dateValue ("ProjectBeginDatePlanning").getDateString ();
            projektEnde = projectit.dateValue ("ProjectEndDatePlanning").getDateString ();
            kostenstelle = projectit.stringValue ("CostUnit");

            projectile.createProject (projectit);
        } catch (AccessException ex) {
        } catch (DataNotFoundException ex) {
        } // try..catch
    } // if


    //  RECHNUNGSNUMMER
    String    rechnungsNummer = "";
    rechnungsNummer = document.stringValue ("Description");
    String  rechnungsSchluessel = "";
    rechnungsSchluessel = document.stringValue ("Invoice");

    template.replace ("ProjektNummer", projektNummer);
    template.replace ("ProjektBezeichnung", projektBezeichnung);
    template.replace ("ProjektBeginn", projektBeginn);
    template.replace ("ProjektEnde", projektEnde);

    template.replace ("KundenNummer", kundenNummer);

    template.replace ("Kostenstelle", kostenstelle);
    template.replace ("RechnungsNummer", rechnungsNummer);
    template.replace ("RechnungsSchluessel", rechnungsSchluessel);

  } // writeData


  //  Ermittle alle Positionen der Rechnung, die nicht aus Jobs stammen,
  //  und stelle den String her.
  public static String getPositionsList (CollectionDocument     positionCollection,
                                            Application application, String currencyPrintConstant,
                                            double projectCurrencyRate) {

    String positionList = "";

    for (int i = 0; i < positionCollection.getDocumentCount (); i++) {
        Document            currentDoc    = positionCollection.getDocument (i);
        Document            currentSource = null;

        if (currentDoc.hasValue ("Source")
            && ! currentDoc.getValue ("Source").isNull ()) {
            DocumentLink  currentSourceLink = currentDoc.documentLinkValue ("Source");
            try {
                currentSource = application.getDocument (currentSourceLink);
            } catch (AccessException ex) {
                application.handleException (ex);
                // move on
                continue;
            } catch (DataNotFoundException ex) {
                application.handleException (ex);
                // move on
                continue;
            } //try .. catch

        } // if

        //  Sonstige Datensaetze
        if (currentSource == null || ! (currentSource.getType ().equals ("Job"))) {
            // One RTF row per line: description, tab, currency, tab, amount with 2 decimals,
            // paragraph end.
            positionList = positionList
                        + "  "
                        + currentDoc.stringValue ("Description")
                        + " \\tab "
                        + currencyPrintConstant
                        + " "
                        +  " \\tab "
                        + StringUtils.printPrecision (
                                    currentDoc.doubleValue ("AmountExternal") * projectCurrencyRate, 2)
                        + " \\par ";
        }

    } // for

    return  positionList;
  }



  //  Records a project with its subprojects, recursively
  public static void putProjectContainers (Document  project, Hashtable containers) {

    Project mainProject = new Project (project);
    CollectionDocument subprojects = mainProject.getSubprojects (
                                        false, false);

    // Keyed by the Document itself, not by a DocumentLink. The recursion enters every subproject
    // level, including ones without positions.
    containers.put (project, subprojects);
    for (int i = 0; i < subprojects.getDocumentCount (); i++) {
        putProjectContainers (subprojects.getDocument (i), containers);
    } // for
  }




  //  Adds all contained projects with their position sums to the containerList String
  public static String getContainerList (Document project, Hashtable containers,
                Hashtable positions, Hashtable relProjects,
                String depth, String accString, String currencyPrintConstant,
                double projectCurrencyRate) {

    String containerList = "";

    Enumeration allKeys = containers.keys ();

    //  Projekt muss in container als Key vorhanden sein
    CollectionDocument current = (CollectionDocument) containers.get (project);

    //  Iteriere über Subprojekte mit Positionen
    depth = depth + "    ";
    // The project must already be a key in containers, and the lookup uses the same Document
    // instances that putProjectContainers stored. The top project's own name is never printed,
    // only its descendants.
    for (int i = 0; i < current.getDocumentCount (); i++) {
        Document containedProject = current.getDocument (i);

        //  Subprojekte mit Positionen
        if (relProjects.containsKey (new DocumentLink (containedProject))) {
            //  Name des aktuellen Subprojektes
            containerList = containerList
                                + depth
                                + containedProject.stringValue ("Description");

            //  Alle zugehörigen Positionen müssen hier zusammengefasst werden
            Vector positionVec = null;
            if (positions.get (new DocumentLink (containedProject)) != null) {
                positionVec = (Vector) positions.get (new DocumentLink (containedProject));
            } // if

            if (positionVec != null) {
                double positionSum = 0.0;
                for (int k = 0; k < positionVec.size (); k++) {
                    Document singlePosition = (Document) positionVec.elementAt (k);
                    // The sum uses the stored AmountExternal values. It always prints with 2
                    // decimals, at the project currency rate as the totals in writeData.
                    positionSum = positionSum + singlePosition.doubleValue ("AmountExternal");
                }
                containerList = containerList
                                    // Waehrung
                                    + " \\tab " + currencyPrintConstant + " \\tab " //RTF
                        + StringUtils.printPrecision (positionSum * projectCurrencyRate, 2)
                        + " \\par ";
            } else {
                //  Right format also if no Jobs exist
                containerList = containerList + " \\par ";
            }
        } // if relprojects

        //  Tiefer verschachtelte Projekte zusammenstellen
        containerList = containerList + getContainerList (
                            containedProject, containers, positions, relProjects,
                            depth, containerList, currencyPrintConstant, projectCurrencyRate);

    } // for (subprojects)

    return containerList;
  }


  //  Alle relevanten Projekte (Positionen) und ihre Elternprojekte
  //  werden im Hashtable markiert.
  public static void assessProjects (Hashtable per, Hashtable rel,
                                                        Application application) {
    // Iteriere über die Liste, die Positionen enthält.
    Enumeration furtherProjects = per.keys ();
    while (furtherProjects.hasMoreElements ()) {
        DocumentLink fp  = (DocumentLink) furtherProjects.nextElement ();
        // Only key presence is ever read (containsKey), so the stored value is just a placeholder.
        rel.put (fp, "dddd");

        Document proj = null;
        try {
            proj = application.getDocument (fp);
        } catch (DatastoreException ex) {
            application.handleException (ex);
        } catch (AccessException ex) {
            application.handleException (ex);
        }

        // Walks up the parent chain until getParent returns null and marks every ancestor. This
        // lets getContainerList print the path down to a project that has positions.
        while ((proj = new Project (proj).getParent (false)) != null) {
            rel.put (new DocumentLink (proj), "dddd");
        }
    }
  }




} // class PrintInvoice_Morelogs
