/*
 * Fills an invoice print template for one invoice document. It resolves the project, currency, tax
 * rate and customer, then writes header amounts, project data, activity rows, offer hour totals
 * and budget figures into the TemplateReplacer through replace and replacePosition calls. The
 * order of the steps is fixed: the currency and the cut-over date are settled first, because every
 * amount and the choice between two line-grouping modes depend on them. Invoice lines are grouped
 * into occupation, resource and other entries, which are then printed in that order under
 * Taetigkeiten. Afterwards the datastore is queried for an included offer and for earlier billed
 * invoices of the same project.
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
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Customer;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;

/**
 * Holds only the static writeData and keeps no state between calls, so every value is rebuilt from
 * the invoice document on each call.
 */
public class PrintInvoice_Lauer
{
    /**
     * Writes all placeholders for the invoice myDoc into inputTemplate, which is changed in place
     * and not returned. recalculateCache is passed to every job and resource price lookup. Most
     * lookup failures go to application.handleException or are swallowed, which leaves the
     * affected placeholders at their empty or zero defaults rather than stopping the print.
     */
    public static void writeData(TemplateReplacer inputTemplate,
                                 Document myDoc,
                                 ComputationCache recalculateCache)
    {
        Application application = myDoc.getApplication();
        // The getLines collection of this InvoiceHeader is the only source of invoice lines read
        // below, in both grouping modes.
        InvoiceHeader invUtil = new InvoiceHeader(myDoc);
        CollectionDocument allLines = invUtil.getLines();
        TemplateReplacer template = inputTemplate;
        int meCIVO = 2;
        // The shared Projectile object supplies the default currency and the customization
        // document, which holds the euro flag and the cut-over date.
        Projectile meProjectile =
                (Projectile)application.getData("Projectile");
        Document projectDoc = null;
        Document currencyDoc = null;
        boolean useWaehrung = false;
        boolean useNewJobResources = false;
        // exchangeRate is never reassigned in this method, so the multiplications by it below
        // leave amounts unchanged.
        double exchangeRate = 1;
        // Access control is switched off on the link, so the project loads regardless of the
        // caller's own rights. projectDoc stays null on any failure, and that later skips both
        // datastore queries.
        if (!myDoc.getValue("Project").isNull()) {
            try {
                DocumentLink dl = myDoc.documentLinkValue("Project");
                dl.setAccessControl(false);
                projectDoc = application.getDocument(dl);
                if (projectDoc != null && projectDoc.hasValue("Currency") &&
                    !projectDoc.getValue("Currency").isNull()) {
                    currencyDoc =
                            application.getDocument(projectDoc.documentLinkValue("Currency"));
                }
            }
            catch (AccessException E) {
                application.handleException(E);
            }
            catch (DatastoreException E) {
                application.handleException(E);
            }

        }
        // A foreign currency is used only when the project names a currency whose Currency code
        // differs from the default one. A missing project currency or an equal code keeps the
        // default.
        if (currencyDoc != null)
            if (!currencyDoc.stringValue("Currency").equals(meProjectile.getDefaultCurrency().stringValue("Currency")))
                useWaehrung = true;
        int meCurrencyPrecision = 2;
        String inVoiceCurrency = "";
        String waehrung = "";
        // Both branches read precision and print constant from the chosen currency document.
        // meCurrencyPrecision then drives the rounding of every amount and of the per-row hours
        // and rates.
        if (!useWaehrung) {
            meCurrencyPrecision = meProjectile.getDefaultCurrency().intValue("CurrencyPrecision");
            inVoiceCurrency = meProjectile.getDefaultCurrency().stringValue("PrintConstant");
            waehrung = inVoiceCurrency;
        }
        else {
            meCurrencyPrecision = currencyDoc.intValue("CurrencyPrecision");
            inVoiceCurrency = currencyDoc.stringValue("PrintConstant");
            waehrung = inVoiceCurrency;
        }

        Document anwenderDoc = meProjectile.getCustomization(
                "Projectile");
        // The euro replacement applies only when the customization flag is set and the print
        // constant is exactly EUR. Other currencies keep their print constant as waehrung.
        if (anwenderDoc != null)
            if (anwenderDoc.hasValue("PrintEuroSymbol"))
                if (anwenderDoc.booleanValue("PrintEuroSymbol")) {
                    if (inVoiceCurrency.equals("EUR")) {
                        // RTF escape for the euro sign
                        waehrung = "\\'80";
                    }

                }
        // The cut-over limit falls back to a newly constructed DateTime when the customization
        // holds no InvoiceOfferCheckDate. An invoice without an InvoiceDate always falls into the
        // old mode.
        DateTime hourDateLimit = null;
        DateTime hourDateLimitDefault = new DateTime();
        if (anwenderDoc != null)
            if (anwenderDoc.hasValue("InvoiceOfferCheckDate"))
                if (!anwenderDoc.getValue("InvoiceOfferCheckDate").isNull()) {
                    hourDateLimitDefault = anwenderDoc.dateTimeValue("InvoiceOfferCheckDate");
                }
        if (!myDoc.getValue("InvoiceDate").isNull()) {
            hourDateLimit = myDoc.dateValue("InvoiceDate");
        }
        // compare >= 0 means an invoice dated on or after the limit uses the new mode, in which
        // ResourceItem sources appear as invoice lines of their own. Earlier invoices derive
        // resource rows from the resource items attached to each job.
        if (hourDateLimit != null)
            if (hourDateLimit.compare(hourDateLimitDefault) >= 0) {
                useNewJobResources = true;
            }
        // InvoiceAmount fills Nettobetrag and InvoiceTotal fills Gesamtbetrag; InvoiceAmount is
        // used again at the end for RestAuftrag.
        double moneySum = myDoc.doubleValue("InvoiceAmount");
        double moneyTotal = myDoc.doubleValue("InvoiceTotal");

        double meAuftragWert = 0;

        template.replace("Waehrung", waehrung);
        String RTFLineFeed = "\\line";

        // MwST berechnen
        //Steuersatz fuer Rechnungen nachschlagen

        double meTaxFactor = 0.0;

        // A missing tax link leaves the tax factor at 0, and that 0 is what MwSt prints.
        DocumentLink taxDocumentLink = myDoc.documentLinkValue(
                "ValueAddedTax");
        if (taxDocumentLink != null) taxDocumentLink.setAccessControl(false);
        Document taxDocument = null;

        try {
            taxDocument = taxDocumentLink == null ? null : application.getDocument(taxDocumentLink);

        }
        catch (AccessException ex) {
            application.
                    handleException(ex);
        }
        catch (DataNotFoundException ex) {
            application.
                    handleException(ex);
        }

        if (taxDocument != null) {
            meTaxFactor = taxDocument.doubleValue("TaxAmount");
        }

        // MwSt prints the raw TaxAmount through Value.stringValue, without the currency precision
        // applied to the money fields.
        template.replace("MwSt",
                new Value(meTaxFactor).stringValue());

        // Both totals are rounded before subtracting, so the surcharge matches the difference of
        // the two printed amounts. Example: a total of 119.004 and a net of 100.0 at precision 2
        // give 119.00 - 100.00 = 19.00.
        double aufSchlag = Value.round(moneyTotal, meCurrencyPrecision) -
                Value.round(moneySum, meCurrencyPrecision);
        template.replace(
                "Mehrwertsteueraufschlag",
                StringUtils.printPrecision(aufSchlag * exchangeRate, meCurrencyPrecision));

        template.replace(
                "Nettobetrag",
                StringUtils.printPrecision(moneySum * exchangeRate, meCurrencyPrecision));
        template.replace(
                "Gesamtbetrag",
                StringUtils.printPrecision(moneyTotal * exchangeRate, meCurrencyPrecision));

        // Projektdaten
        String projektNummer = "";
        String projektNummer2 = "";
        String projektBezeichnung = "";
        String projektArt = "";
        String managerName = "";
        String auftragsDatum = "";
        String bestellNummer = "";
        DateTime bestellDatum = new DateTime();
        String projektBeginn = "";
        String projektEnde = "";
        Project projectUtil = null;
        Customer customerUtil = null;

        Document myProjekt = null;
        // projectId starts as the invoice's Project value but is overwritten with the project's
        // Customer value before it is read, so it only serves the customer lookup.
        Value projectId = myDoc.hasValue("Project") ? myDoc.getValue("Project") : null;
        // The project is fetched a second time here. These fields keep their empty defaults when
        // there is no project. If a fetch fails partway, the two silent catches keep every field
        // assigned before the failure and leave the rest at their defaults.
        if (!myDoc.getValue("Project").isNull()) {
            try {
                DocumentLink dl = myDoc.documentLinkValue("Project");
                dl.setAccessControl(false);
                myProjekt = null;
                myProjekt = application.
                        getDocument(dl);
                if (myProjekt != null) {
                    projektNummer = myProjekt.stringValue("Project");
                    // projektNummer2 defaults to the project key and is replaced by Number when
                    // that field is set.
                    projektNummer2 = myProjekt.stringValue("Project");
                    projektBezeichnung = myProjekt.stringValue("Description");
                    if (myProjekt.hasValue("OrderNumber"))
                        if (myProjekt.hasValue("OrderNumber"))
                            if (!myProjekt.getValue("OrderNumber").isNull()) {
                                bestellNummer = myProjekt.stringValue("OrderNumber");
                            }
                    if (myProjekt.hasValue("OrderDate"))
                        if (!myProjekt.getValue("OrderDate").isNull()) {
                            // bestellDatum stays a newly constructed DateTime when the project has
                            // no OrderDate, so BestellDatum then prints that default rather than a
                            // blank.
                            bestellDatum = myProjekt.dateValue("OrderDate");
                        }
                    if (myProjekt.hasValue("Number"))
                        if (!myProjekt.getValue("Number").isNull()) {
                            projektNummer2 = myProjekt.stringValue("Number");
                        }
                    if (myProjekt.hasValue("Budget"))
                        if (!myProjekt.getValue("Budget").isNull()) {
                            // Budget becomes the order value printed as BestellWert and is the
                            // starting point for RestAuftrag.
                            meAuftragWert = myProjekt.doubleValue("Budget");
                        }
                    // projectUtil and customerUtil are set only in this block. If the project
                    // cannot be loaded both stay null, and resource prices then fall back to the
                    // item's own PriceExternal.
                    projectUtil = meProjectile.createProject(myProjekt);
                    projectId = myProjekt.hasValue("Customer") ? myProjekt.getValue("Customer") : null;
                    if (projectId != null && !projectId.isNull())
                    {
                        DocumentLink dlCustomer = projectId.documentLinkValue();
                        dlCustomer.setAccessControl(false);
                        Document customerDoc = application.getDocument(dlCustomer);
                        customerUtil = new Customer(customerDoc);
                    }
                    Collection projectManagersCollection = projectUtil.getProjectManagers();
                    Document myManager = null;
                    // Only the first project manager is used. An AccessException on that document
                    // is ignored and leaves managerName empty.
                    if (projectManagersCollection.size() > 0) {
                        DocumentLink dlManager = projectManagersCollection.get(0).documentLinkValue();
                        dlManager.setAccessControl(false);
                        try {
                            myManager = application.getDocument(dlManager);
                        }
                        catch (AccessException E1) {}
                        catch (DatastoreException E2) {
                            application.handleException(E2);
                        }
                        if (myManager != null) {
                            if (myManager.hasValue("FirstName"))
                                if (!myManager.getValue("FirstName").isNull()) {
                                    // FirstName and Name are joined with a space. When only Name
                                    // is set, the result begins with that space.
                                    managerName = managerName + myManager.
                                            stringValue("FirstName");
                                }
                            if (myManager.hasValue("Name"))
                                if (!myManager.getValue("Name").isNull()) {
                                    managerName = managerName + " " + myManager.
                                            stringValue("Name");
                                }
                        }
                    }
                    projektBeginn = InvoiceHeader.formatDate(myProjekt.dateValue(
                            "ProjectBeginDatePlanning"), false);
                    projektEnde = InvoiceHeader.formatDate(myProjekt.dateValue(
                            "ProjectEndDatePlanning"), false);
                }
            }
            catch (AccessException ex1) {
            }
            catch (DataNotFoundException ex1) {
            }
        }
        String rechnungsNummer = "";
        rechnungsNummer = myDoc.stringValue("Description");
        String rechnungsSchluessel = "";
        rechnungsSchluessel = myDoc.stringValue("Invoice");
        // The project placeholders are replaced even when no project was found; they then receive
        // empty strings.
        template.replace("ProjektNummer",
                         projektNummer);
        template.replace("ProjektNummer2",
                         projektNummer2);
        template.replace("ProjektBezeichnung",
                         projektBezeichnung);
        template.replace("RechnungsNummer",
                         rechnungsNummer);
        template.replace("RechnungsSchluessel",
                         rechnungsSchluessel);
        template.replace("BestellNummer",
                         bestellNummer);
        template.replace("BestellDatum",
                         bestellDatum.getDateString());
        // BestellWert uses a fixed precision of 2, not the currency precision.
        template.replace("BestellWert",
                         StringUtils.printPrecision(meAuftragWert, 2));
        template.replace("ManagerName", managerName);
        template.replace("ProjektBeginn", projektBeginn);
        template.replace("ProjektEnde", projektEnde);

// Taetigkeiten
        java.util.TreeMap occupations = new java.util.TreeMap();
        java.util.TreeMap resourceItems = new java.util.TreeMap();
        java.util.Vector otherItems = new java.util.Vector();
        String occupationKey = "";
        Document lineDocument = null;
        Document lineDocumentSource = null;
        double jobStundenRechnung = 0;
        double modellierStundenRechnung = 0;
        // New mode: each invoice line is classified by the type of its Source document. A line
        // whose source cannot be loaded goes to otherItems.
        if (useNewJobResources) {
            for (int i = 0; i < allLines.getDocumentCount(); i++) {
                lineDocument = allLines.getDocument(i);
                double hours = 0;
                // A null Hours value counts as 0 hours.
                if (!lineDocument.getValue("Hours").isNull())
                    hours =lineDocument.doubleValue("Hours");
                lineDocumentSource = null;
                try {
                    lineDocumentSource = application.getDocument(lineDocument.getValue("Source").documentLinkValue());
                }
                catch (DataNotFoundException ex2) {}
                catch (DatastoreException ex2) {
                    application.handleException(ex2);
                }
                catch (AccessException ex2) {
                    application.handleException(ex2);
                }
                // Job hours count toward jobStundenRechnung even when the job has no Occupation
                // and therefore adds no row.
                if (lineDocumentSource != null && lineDocumentSource.getType().equals("Job")) {
                    if (!lineDocumentSource.getValue("Occupation").isNull()) {
                        occupationKey = lineDocumentSource.documentLinkValue("Occupation").getKey(0);
                        Job myJobUtil = new Job(lineDocumentSource);
                        double hourlyRateExternal = 0;
                        try {
                            // The extra true argument is passed only in the new mode; the old mode
                            // calls the one-argument getHourlyPriceExternal.
                            hourlyRateExternal = myJobUtil.getHourlyPriceExternal(recalculateCache,true);
                        }
                        catch (DatastoreException ex1) {
                            application.handleException(ex1);
                        }
                        double[] kvp = {hourlyRateExternal, hours};
                        // Jobs are grouped by the first key of their Occupation link. The rate of
                        // the first line with a key is kept, and later lines only add hours.
                        // Example: lines of 4 h and 3 h with the same occupation give one row of 7
                        // h at the first line's rate.
                        if (!occupations.containsKey(occupationKey))
                            occupations.put(occupationKey, kvp);
                        else {
                            double[] vals = (double[])occupations.get(occupationKey);
                            vals[1] += hours;
                            occupations.put(occupationKey, vals);
                        }
                    }
                    jobStundenRechnung += hours;
                } else if (lineDocumentSource != null && lineDocumentSource.
                        getType().equals("ResourceItem")) {
                    // Prices are looked up in this order: project-wise resource item, then
                    // customer-wise item, then the item's own PriceExternal. A project-wise item
                    // without a PriceExternal leaves the rate at 0 and does not fall through to
                    // the customer or item price.
                    double hourlyRateExternal = 0;

                    Document resourceItemProject = null;
                    Document resourceItemCustomer = null;
                    if (projectUtil != null)
                        resourceItemProject = projectUtil.getProjectWiseResourceItem(lineDocumentSource.stringValue("Resource"),recalculateCache);
                    if (customerUtil != null)
                        resourceItemCustomer = customerUtil.getCustomerWiseResourceItem(lineDocumentSource.stringValue("Resource"),recalculateCache);

                    if (resourceItemProject != null)
                    {
                        if (resourceItemProject.hasValue("PriceExternal"))
                            if (!resourceItemProject.getValue("PriceExternal").isNull()) {
                                hourlyRateExternal = resourceItemProject.doubleValue("PriceExternal");
                            }
                    } else if (resourceItemCustomer != null)
                    {
                        if (resourceItemCustomer.hasValue("PriceExternal"))
                            if (!resourceItemCustomer.getValue("PriceExternal").isNull()) {
                                hourlyRateExternal = resourceItemCustomer.doubleValue("PriceExternal");
                            }
                    } else if (lineDocumentSource.hasValue("PriceExternal"))
                        if (!lineDocumentSource.getValue("PriceExternal").isNull()) {
                            hourlyRateExternal = lineDocumentSource.doubleValue("PriceExternal");
                        }

                    double resourceRateExternal = hourlyRateExternal;
                    // Resource rows are grouped by the caption of the source item. A repeated
                    // caption adds its hours and overwrites the rate with the latest line's rate.
                    // Example: 2 h at 80 followed by 3 h at 90 gives 5 h at 90.
                    String mykey = application.getCaption(new DocumentLink(lineDocumentSource), false);
                    if (!resourceItems.containsKey(mykey)) {
                        double[] kvp = {resourceRateExternal, hours};
                        resourceItems.put(mykey, kvp);
                    } else {
                        double[] vals = (double[])resourceItems.get(mykey);
                        vals[0] = resourceRateExternal;
                        vals[1] += hours;
                        resourceItems.put(mykey, vals);
                    }

                    // In this mode modellierStundenRechnung collects only the hours of
                    // ResourceItem lines and is printed unchanged as HardwareStundenRechnung.
                    modellierStundenRechnung += hours;
                } else
                    otherItems.addElement(lineDocument);
            }
        } else {
            // Old mode: only Job sources with an Occupation are priced, and resource rows come
            // from each job's ResourceItems collection. A Job without an Occupation adds nothing
            // at all. Any non-Job or unloadable source goes to otherItems.
            for (int i = 0; i < allLines.getDocumentCount(); i++) {
                lineDocument = allLines.getDocument(i);
                lineDocumentSource = null;
                try {
                    lineDocumentSource = application.getDocument(lineDocument.getValue("Source").documentLinkValue());
                }
                catch (DataNotFoundException ex2) {}
                catch (DatastoreException ex2) {
                    application.handleException(ex2);
                }
                catch (AccessException ex2) {
                    application.handleException(ex2);
                }
                if (lineDocumentSource != null && lineDocumentSource.getType().equals("Job")) {
                    if (!lineDocumentSource.getValue("Occupation").isNull()) {
                        occupationKey = lineDocumentSource.documentLinkValue("Occupation").getKey(0);
                        Job myJobUtil = new Job(lineDocumentSource);
                        double hourlyRateExternal = 0;
                        try {
                            hourlyRateExternal = myJobUtil.getHourlyPriceExternal(recalculateCache);
                        }
                        catch (DatastoreException ex1) {
                            application.handleException(ex1);
                        }
                        double jobHours = 0;
                        if (!lineDocument.getValue("Hours").isNull())
                            jobHours =lineDocument.doubleValue("Hours");
                        // These job hours are reduced by modellierStundenRechnung when
                        // JobStundenRechnung is printed.
                        jobStundenRechnung += jobHours;
                        // Every linked resource item receives the full job hours. Its rate is
                        // subtracted from the job's rate, so the occupation row shows only the
                        // remainder.
                        Collection ressourcen = lineDocumentSource.collectionValue("ResourceItems");
                        for (int k = 0; k < ressourcen.size(); k++) {
                            DocumentLink dlResource = ressourcen.get(k).documentLinkValue();
                            if (dlResource != null) {
                                Document resourceLinks = null;
                                dlResource.setAccessControl(false);
                                try {
                                    resourceLinks = application.getDocument(dlResource);
                                }
                                catch (DataNotFoundException ex2) {}
                                catch (DatastoreException ex2) {
                                    application.handleException(ex2);
                                }
                                catch (AccessException ex2) {
                                    application.handleException(ex2);
                                }
                                if (resourceLinks != null) {
                                    double hourlyRateExternal2 = 0;

                                    Document resourceItemProject = null;
                                    Document resourceItemCustomer = null;
                                    if (projectUtil != null)
                                        resourceItemProject = projectUtil.getProjectWiseResourceItem(resourceLinks.stringValue("Resource"),recalculateCache);
                                    if (customerUtil != null)
                                        resourceItemCustomer = customerUtil.getCustomerWiseResourceItem(resourceLinks.stringValue("Resource"),recalculateCache);

                                    if (resourceItemProject != null)
                                    {
                                        if (resourceItemProject.hasValue("PriceExternal"))
                                            if (!resourceItemProject.getValue("PriceExternal").isNull()) {
                                                hourlyRateExternal2 = resourceItemProject.doubleValue("PriceExternal");
                                            }
                                    } else if (resourceItemCustomer != null)
                                    {
                                        if (resourceItemCustomer.hasValue("PriceExternal"))
                                            if (!resourceItemCustomer.getValue("PriceExternal").isNull()) {
                                                hourlyRateExternal2 = resourceItemCustomer.doubleValue("PriceExternal");
                                            }
                                    } else if (resourceLinks.hasValue("PriceExternal"))
                                        if (!resourceLinks.getValue("PriceExternal").isNull()) {
                                            hourlyRateExternal2 = resourceLinks.doubleValue("PriceExternal");
                                        }


                                    double resourceHourlyRateExternal = hourlyRateExternal2;
                                    // Example: a job rate of 100 with one resource at 30 over 8 h
                                    // gives an occupation row of 70 x 8 = 560 and a resource row
                                    // of 30 x 8 = 240, together the job's 800. With two resources
                                    // at 30 and 20, the job row drops to 50 and each resource row
                                    // carries the full 8 h.
                                    hourlyRateExternal -= resourceHourlyRateExternal;
                                    // The resource key is the caption of the link from the job, so
                                    // the same resource on different jobs shares one row. Its rate
                                    // is overwritten by the latest job's lookup.
                                    String mykey = application.getCaption(dlResource, false);
                                    if (!resourceItems.containsKey(mykey)) {
                                        double[] kvp = {resourceHourlyRateExternal, jobHours};
                                        resourceItems.put(mykey, kvp);
                                    } else {
                                        double[] vals = (double[])resourceItems.get(mykey);
                                        vals[0] = resourceHourlyRateExternal;
                                        vals[1] += jobHours;
                                        resourceItems.put(mykey, vals);
                                    }
                                }
                            }

                        }
                        // Adds the job line's hours once when the job has any ResourceItems
                        // entry. JobStundenRechnung later prints the job hours minus this sum.
                        if (ressourcen.size() > 0)
                            modellierStundenRechnung += jobHours;

                        // The reduced job rate is stored only when this occupation is first seen.
                        // Later jobs with the same occupation add hours but keep that first rate.
                        double[] kvp = {hourlyRateExternal, jobHours};
                        if (!occupations.containsKey(occupationKey))
                            occupations.put(occupationKey, kvp);
                        else {
                            double[] vals = (double[])occupations.get(occupationKey);
                            vals[1] += jobHours;
                            occupations.put(occupationKey, vals);
                        }
                    }
                } else {
                    otherItems.addElement(lineDocument);
                }
            }
        }
        // istStdZeile is appended after the hours in every priced row and ends with the currency
        // string, so the euro flag also changes this text.
        String istStdZeile = " Std. \\'e0 " + waehrung;

        double sum = 0;
        java.util.Set occupationsSet = occupations.keySet();
        java.util.Iterator it = occupationsSet.iterator();

        // Occupation rows are printed first, in key order, each supplying Taetigkeit, Stunden,
        // Satz and Preis under Taetigkeiten. Hours are also formatted with the currency precision,
        // and Preis is hours times rate.
        while (it.hasNext()) {
            String myKey = (String)it.next();
            double[] vals = (double[])occupations.get(myKey);
            double rate = vals[0];
            double hours = vals[1];
            sum += hours * rate;
            template.replacePosition("Taetigkeiten",
                                     "Taetigkeit", myKey);
            template.replacePosition("Taetigkeiten",
                                     "Stunden",
                                     StringUtils.printPrecision(hours,meCurrencyPrecision) + istStdZeile);
            template.replacePosition("Taetigkeiten",
                                     "Satz",
                                     StringUtils.printPrecision(rate,meCurrencyPrecision));
            template.replacePosition("Taetigkeiten", "Preis",
                                     StringUtils.printPrecision(hours * rate,meCurrencyPrecision));
        }

        java.util.Set resources = resourceItems.keySet();
        Iterator resit = resources.iterator();
        // Resource rows follow with the fixed label CAE-System instead of their caption; the
        // caption only served to group them.
        while (resit.hasNext()) {
            String myKey = (String)resit.next();
            double[] vals = (double[])resourceItems.get(myKey);
            double rate = vals[0];
            double hours = vals[1];
            sum += hours * rate;
            template.replacePosition("Taetigkeiten",
                                     "Taetigkeit", "CAE-System");
            template.replacePosition("Taetigkeiten",
                                     "Stunden",
                                     StringUtils.printPrecision(hours, meCurrencyPrecision) + istStdZeile);
            template.replacePosition("Taetigkeiten",
                                     "Satz",
                                     StringUtils.printPrecision(rate, meCurrencyPrecision));
            template.replacePosition("Taetigkeiten",
                                     "Preis",
                                     StringUtils.printPrecision(hours * rate, meCurrencyPrecision));
        }
        // Other lines print last, in invoice line order, with their AmountExternal as Preis.
        for (int i = 0; i < otherItems.size(); i++) {
            Document e = (Document)otherItems.elementAt(i);
            double value = e.doubleValue("AmountExternal");
            sum += value;
            double hours = e.doubleValue("Hours");
            double rate = 0;
            // A rate is shown only above one hour: 300 over 4 h prints a Satz of 75. At exactly 1
            // h or less, Stunden is left empty and Satz repeats the amount after the currency
            // string.
            if (hours > 1) {
                rate = value / hours;
            }
            template.replacePosition(
                    "Taetigkeiten",
                    "Taetigkeit",
                    e.stringValue("Description"));
            if (hours > 1) {
                template.replacePosition(
                        "Taetigkeiten",
                        "Stunden",
                        StringUtils.printPrecision(hours, meCurrencyPrecision) + istStdZeile);
                template.replacePosition(
                        "Taetigkeiten",
                        "Satz",
                        StringUtils.printPrecision(rate, meCurrencyPrecision));
            } else {
                template.replacePosition(
                        "Taetigkeiten",
                        "Stunden",
                        "");
                template.replacePosition(
                        "Taetigkeiten",
                        "Satz",
                        waehrung + " " + StringUtils.printPrecision(value, meCurrencyPrecision));
            }
            template.replacePosition(
                    "Taetigkeiten",
                    "Preis",
                    StringUtils.printPrecision(value, meCurrencyPrecision));
        }
        // Daten eines eventuellen vorgehaltenen Angebots
        Document offerHeader = null;
        double angebotsWert = 0;
        double jobStundenAngebot = 0;
        double modellierStundenAngebot = 0;
        // The offer query runs only when the project is loaded. It matches OfferHeader documents
        // on this project and OfferStatus Offer Included and uses only the first result. With no
        // match, all offer hours stay 0.
        Query recQuery = new Query();
        CollectionDocument offerHeaderRecords = null;
        if (projectDoc != null) {
            recQuery.setDocumentType("OfferHeader");
            recQuery.setAccessControl(false);
            recQuery.addQueryExpression(new QueryExpression("Project",
                    (byte) 0, new Value(new DocumentLink(projectDoc))));
            recQuery.addQueryExpression(new QueryExpression("OfferStatus",
                    (byte) 0, new Value("Offer Included")));
            offerHeaderRecords = application.performQuery(recQuery);
        }
        if (offerHeaderRecords != null && offerHeaderRecords.getDocumentCount() > 0) {
            offerHeader = offerHeaderRecords.getDocument(0);
            if (offerHeader != null) {
                OfferHeader offerHeaderUtil = new OfferHeader(offerHeader);
                CollectionDocument offerLines = offerHeaderUtil.getLines();
                for (int i = 0; i < offerLines.getDocumentCount(); i++) {

                    lineDocument = offerLines.getDocument(i);
                    lineDocumentSource = null;
                    try {
                        DocumentLink dl = lineDocument.getValue("Source").
                                documentLinkValue();
                        // Offer line sources are loaded with access control off; the invoice line
                        // sources above are fetched without that change.
                        if (dl != null) {
                            dl.setAccessControl(false);
                            lineDocumentSource = application.
                                    getDocument(dl);
                        }
                    }
                    catch (DataNotFoundException ex2) {}
                    catch (DatastoreException ex2) {
                        application.handleException(ex2);
                    }
                    catch (AccessException ex2) {
                        application.handleException(ex2);
                    }
                    // Offer hours follow the same mode as the invoice. In the new mode, Job and
                    // ResourceItem lines are summed separately. In the old mode, a job line's
                    // hours also count as hardware hours when its job has any ResourceItems entry.
                    if (useNewJobResources) {
                        if (lineDocumentSource != null &&
                            lineDocumentSource.getType().equals("Job")) {
                            if (!lineDocument.getValue("Hours").isNull())
                                jobStundenAngebot += lineDocument.doubleValue(
                                        "Hours");
                        } else if (lineDocumentSource != null &&
                            lineDocumentSource.getType().equals("ResourceItem")) {
                            if (!lineDocument.getValue("Hours").isNull())
                                modellierStundenAngebot += lineDocument.
                                        doubleValue("Hours");
                        }
                    } else {
                        if (lineDocumentSource != null &&
                            lineDocumentSource.getType().equals("Job")) {
                            if (!lineDocument.getValue("Hours").isNull()) {
                                double lineHours = lineDocument.
                                        doubleValue("Hours");
                                jobStundenAngebot += lineHours;
                                if (!lineDocumentSource.getValue("ResourceItems").isNull()) {
                                    Collection linkCollection = lineDocumentSource.collectionValue("ResourceItems");
                                    if (linkCollection.size() > 0)
                                        modellierStundenAngebot +=
                                                lineDocument.doubleValue(
                                                        "Hours");
                                }
                            }
                        }
                    }
                }
                if (!offerHeader.getValue("Amount").isNull())
                    angebotsWert = offerHeader.doubleValue("Amount");

            }
        }
        // Offer hours and invoice hours are printed with a fixed precision of 2, not the currency
        // precision used in the activity rows.
        template.replace("JobStunden",
                         StringUtils.printPrecision(jobStundenAngebot, 2));
        template.replace("HardwareStunden",
                         StringUtils.printPrecision(modellierStundenAngebot,
                                                    2));
        if (useNewJobResources) {
            template.replace("JobStundenRechnung",
                             StringUtils.printPrecision(jobStundenRechnung, 2)
            );
            template.replace("HardwareStundenRechnung",
                             StringUtils.printPrecision(modellierStundenRechnung,
                                    2));
        } else {
            // The old mode subtracts the hardware hours from the job hours. Example: a 10 h job
            // with resource items plus a 5 h job without gives JobStundenRechnung 15 - 10 = 5.00
            // and HardwareStundenRechnung 10.00.
            template.replace("JobStundenRechnung",
                             StringUtils.printPrecision(jobStundenRechnung -
                    modellierStundenRechnung,
                    2));
            template.replace("HardwareStundenRechnung",
                             StringUtils.printPrecision(modellierStundenRechnung,
                                    2));
        }
        String angebotsNummer = "";
        String angebotsBezeichnung = "";
        Document angebotsDoc = null;
        // The offer linked on the invoice takes precedence. Only when that link is null or the
        // offer cannot be loaded are number and description taken from the offer found by the
        // query above.
        if (!myDoc.getValue("Offer").isNull())
            try {
            angebotsDoc = application.
                                  getDocument(myDoc.
                    documentLinkValue("Offer"));
        }
        catch (AccessException ex1) {}
        catch (DataNotFoundException ex1) {}
        if (angebotsDoc != null) {
            angebotsNummer = angebotsDoc.stringValue("Offer");
            if (!angebotsDoc.getValue("Description").isNull())
                angebotsBezeichnung = angebotsDoc.stringValue("Description");
        } else {
            if (offerHeader != null) {
                angebotsNummer = offerHeader.stringValue("Offer");
                if (!offerHeader.getValue("Description").isNull())
                    angebotsBezeichnung = offerHeader.stringValue("Description");
            }
        }
        template.replace("AngebotsNummer", angebotsNummer);
        template.replace("AngebotsBezeichnung", angebotsBezeichnung);

        // insgesamt abgerufene Leistungen des Kunden
        double insgesamtAbgerufen = 0;
        Document liefDocRecords = null;
        // Sums InvoiceAmount over Billed invoice headers of the same project. A third condition
        // compares Invoice with this invoice's own key using operator code 1, where the other
        // conditions use 0. The result reuses the offerHeaderRecords variable.
        if (projectDoc != null) {
            recQuery = new Query();
            recQuery.setDocumentType("InvoiceHeader");
            recQuery.setAccessControl(false);
            recQuery.addQueryExpression(new QueryExpression("Project",
                    (byte) 0, new Value(new DocumentLink(projectDoc))));
            recQuery.addQueryExpression(new QueryExpression("InvoiceStatus",
                    (byte) 0, new Value("Billed")));
            recQuery.addQueryExpression(new QueryExpression("Invoice",
                    (byte) 1, myDoc.getValue("Invoice")));
            offerHeaderRecords = application.performQuery(recQuery);
            for (int i = 0; i < offerHeaderRecords.getDocumentCount(); i++) {
                liefDocRecords = offerHeaderRecords.getDocument(i);
                insgesamtAbgerufen += liefDocRecords.
                        doubleValue("InvoiceAmount");
            }
        }
        template.replace("BisherBerechnet",
                         StringUtils.printPrecision(insgesamtAbgerufen, 2));
        // RestAuftrag is the budget left after earlier billed amounts and this invoice's net
        // amount, clamped at 0. Example: a budget of 10000, 6000 already billed and 5000 on this
        // invoice give -1000, which prints as 0.00.
        double restAuftrag = meAuftragWert - insgesamtAbgerufen - moneySum;
        if (restAuftrag < 0)
            restAuftrag = 0;
        template.replace("RestAuftrag",
                         StringUtils.printPrecision(restAuftrag, 2));

    }
}
