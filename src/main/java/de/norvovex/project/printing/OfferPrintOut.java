/*
 * Builds a printed offer by loading a template file, filling its named placeholders and repeating
 * position blocks from an offer header, and passing the result to TemplateReplacer.print. print
 * picks the template path from system properties, the print type, a customizing flag and the
 * customer language. It writes the maps from writeAddress and writeInfoLine into the template,
 * then calls writeData, which writes positions in one of several layouts followed by totals,
 * second-currency figures and project, manager and travel fields. printMZ and printICD are further
 * entry points with their own writers; the ICD main-project path assembles RTF sections with
 * project2RTFList, job2RTF and item2RTF, matching jobs and items to offer lines through
 * getPositionDocuments and getPrice. Every method keeps its state in locals; the template object
 * is the only thing the helpers share, and print and finalize come after all replacements.
 */
package de.norvovex.project.printing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.offer.PrintEffort_Realtech;
import de.norvovex.views.offer.PrintOffer_HOB;
import de.norvovex.views.offer.PrintOffer_IHF;
import de.norvovex.views.offer.PrintOffer_Lauer;
import de.norvovex.views.offer.PrintOffer_NetCologne;
import de.norvovex.views.offer.PrintOffer_OEW;
import de.norvovex.views.offer.PrintOffer_Previon;
import de.norvovex.views.offer.PrintOffer_Sigma;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Print out of the offer header document
 */
public class OfferPrintOut {

    /**
     * Print type codes, compared by equality in print, writeData and printOccupationTable to
     * choose the template file and the positions layout. No constant uses the values 2 to 5.
     */
    public static final byte PRINT_OFFER = 0;
    public static final byte PRINT_EFIPORT = 1;
    public static final byte PRINT_OEW = 6;
    public static final byte PRINT_KAEMMERER = 7;
    public static final byte PRINT_LAUER = 8;
    public static final byte PRINT_ATELIER = 9;
    public static final byte PRINT_ENOPLAN = 10;
    public static final byte PRINT_BINZ = 11;
    /**
     * Shares the no-logo template path with type 23 and the standard per-line positions layout
     * with type 11. For job lines it also takes the Note and Description from the job.
     */
    public static final byte PRINT_BINZ_NOLOGO = 12;
    public static final byte PRINT_HOB = 13;
    public static final byte PRINT_PREVION = 14;
    public static final byte PRINT_IHF = 15;
    public static final byte PRINT_SIGMA = 16;
    public static final byte PRINT_SIGMA_SUM = 17;
    public static final byte PRINT_NETCOLOGNE = 18;
    public static final byte PRINT_SOLTRX = 19;
    public static final byte PRINT_REALTECH = 20;
    public static final byte PRINT_EMDS = 21;
    /**
     * Starts from the EffortTemplate property and switches to EffortTemplateEffort for projects
     * whose TypeCommision is Aufwand; writeData also calls the effort writer for it.
     */
    public static final byte PRINT_EFFORT = 22;
    /**
     * Selects the OfferTemplateNoLogo path in print; writeData writes no positions for it but adds
     * the occupation table, where an empty HoursPerManDay gives 8.
     */
    public static final byte PRINT_NOLOGO = 23;

    /**
     * Create an print-out document for the given offer header document.
     * @param file the file to print
     * @param header the document to print
     * @param printer the printer to print on
     * @param printType the type of the print
     */
    public static void print(String file, Document header, String printer,
                             byte printType) {
        // Delegates with the grouping "Undefined", which writeData treats as no grouping, so every
        // offer line becomes its own numbered position.
        print(file, header, printer, printType, "Undefined");
    }

    /**
     * Create an print-out document for the given offer header document.
     * @param file the file to print
     * @param header the document to print
     * @param printer the printer to print on
     * @param printType the type of the print
     * @param grouping how rows should be grouped
     */
    public static void print( 
        String file, Document header, String printer, byte printType, 
        String grouping ) {
        
        // Every document, property and caption lookup below goes through the application the
        // header belongs to.
        Application app = header.getApplication();
        // Fetches the application component by its class; writeData and writeAddress repeat this
        // lookup on their own instead of receiving it.
        Projectile projectile = 
            (Projectile)app.getComponentOfType(Projectile.class);

        // Can be null; every later read of a customizing flag tests customizingDoc for null first,
        // and a missing document disables each of those flags.
        Document customizingDoc = projectile.getCustomization("Projectile");

        // The offer helper resolves the project linked from the header; that project drives both
        // the template choice and the address fields.
        OfferHeader offUtil = new OfferHeader(header);
        Document projDoc = offUtil.getProjectDocument();
        // The project helper supplies customer and contact documents to writeAddress and the
        // customer for the language check below.
        Project projectUtil = new Project(projDoc);

        // invoice template
        String invoiceTemplate = 
            app.getSystemProperty("ApplicationPath").stringValue()
            + File.separatorChar
            + app.getSystemProperty("OfferTemplate").stringValue();

        // Template choice is a cascade of assignments, and the last one that applies wins. In
        // order, the print type may pick the no-logo, sum or effort path. Next, the release flag
        // may pick the English template. Finally, an effort-based project of type 20 picks its own
        // path. Example: type 23 for a customer whose Language is English, with the flag set, ends
        // on EnglishOfferTemplate, because that test runs after the no-logo choice.
        if (printType == PRINT_NOLOGO || printType == PRINT_BINZ_NOLOGO) {
            invoiceTemplate = 
                app.getSystemProperty("ApplicationPath").stringValue()
                + File.separatorChar
                + app.getSystemProperty("OfferTemplateNoLogo").stringValue();
        } else if (printType == PRINT_SIGMA_SUM) {
            // Type 17 replaces the default path with the OfferSumTemplate property, keeping
            // ApplicationPath as the directory.
            invoiceTemplate = app.getSystemProperty("ApplicationPath").stringValue()
            + File.separatorChar
            + app.getSystemProperty("OfferSumTemplate").stringValue();
        } else if (printType == PRINT_EFFORT) {
            // Type 22 begins with EffortTemplate; the nested test below switches it only when the
            // project's commission type is exactly Aufwand.
            invoiceTemplate = app.getSystemProperty("ApplicationPath").stringValue()
            + File.separatorChar
            + app.getSystemProperty("EffortTemplate").stringValue();
            // The value is tested for null before stringValue, so a project without a commission
            // type keeps the plain EffortTemplate path.
            if (!projDoc.getValue("TypeCommision").isNull()) {
                String typeCom = projDoc.stringValue("TypeCommision");
                if (typeCom.equals("Aufwand")) {
                    invoiceTemplate = 
                        app.getSystemProperty("ApplicationPath").stringValue()
                        + File.separatorChar
                        + app.getSystemProperty("EffortTemplateEffort").stringValue();
                }
            }
        }
        
        // The English template is considered only when the customizing document exists, has
        // CommerzbankRelease set and true, and a project document is present. It then overrides
        // whatever the print-type branch chose.
        if (customizingDoc!=null && 
            customizingDoc.hasValue("CommerzbankRelease") && 
            customizingDoc.booleanValue("CommerzbankRelease") && 
            projDoc!=null) {
        	// The customer comes from the project helper; without a customer or with an empty
        	// Language the earlier template choice stays.
        	Document customer = projectUtil.getCustomer();
        	
        	if (customer!=null && customer.hasValue("Language")&&
        	        !customer.get("Language").isNull()) {
        		String language = customer.stringValue("Language");
        		
        		// The comparison is exact and case-sensitive, so any value other than the literal
        		// German, including a different spelling, switches to EnglishOfferTemplate.
        		if (!language.equals("German")) {
        			invoiceTemplate = app.getSystemProperty("ApplicationPath").stringValue()
        			+ File.separatorChar
        			+ app.getSystemProperty("EnglishOfferTemplate").stringValue();
        		}
        	}
        }
        
        // effort based projects use their own template
        if (printType == PRINT_REALTECH) {
            // For type 20 an Aufwand project selects OfferTemplateEffort. This test runs last, so
            // it also overrides the English template chosen just above.
            if (!projDoc.getValue("TypeCommision").isNull()) {
                String typeCom = projDoc.stringValue("TypeCommision");
                if (typeCom.equals("Aufwand")) {
                    invoiceTemplate = 
                        app.getSystemProperty("ApplicationPath").stringValue()
                        + File.separatorChar
                        + app.getSystemProperty("OfferTemplateEffort").stringValue();
                }
            }
        }
        
        // The template is filled in three passes before printing: address fields, info-line
        // fields, then writeData with positions, totals and project data.
        TemplateReplacer template = new TemplateReplacer(invoiceTemplate);

        // Anschrift
        Map addressFieldMap = writeAddress(header, projectUtil, app);
        // Each key of the address map is a placeholder name and each value its text. HashMap
        // iteration order is unspecified, so the replacement order of these keys is not fixed.
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
        while (addressFieldIterator.hasNext()) {
            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get(addressFieldKey);
            template.replace(addressFieldKey, addressField);
        }

        // Informationszeile
        Map infosMap = writeInfoLine(header);
        // The info-line map is written the same way, after all address fields.
        Iterator infoFieldIterator = infosMap.keySet().iterator();
        while (infoFieldIterator.hasNext()) {
            String infoFieldKey = (String) infoFieldIterator.next();
            String infoField = (String) infosMap.get(infoFieldKey);
            template.replace(infoFieldKey, infoField);
        }

        // writing data
        writeData(template, header, printType, grouping);

        // Printing goes to the given file and printer only after writeData has finished all
        // replacements.
        template.print(file, printer);
        // finalize is called directly once printing is done, and the template is not used
        // afterwards.
        template.finalize();

    }

    /**
     * Create an print-out document for the given header document.
     * @param template the template to print on
     * @param header the document to print
     * @param printType the type of the print
     */
    public static void writeData( TemplateReplacer template, Document header,
                                     byte printType,  String groupingMode) {

        // writeData resolves its own application and component, so it can also be called from
        // printICD with a fixed print type.
        Application app = header.getApplication();
        Projectile projectile = 
            (Projectile)app.getComponentOfType(Projectile.class);
        // PrintingSettings supplies the opening and closing texts written at the very end as
        // BeginnText and EndeText.
        PrintingSettings settings = 
            (PrintingSettings)app.getComponentOfType(PrintingSettings.class);
        
        // As in print, a null customizing document turns off the euro-symbol substitution below.
        Document customizingDoc = projectile.getCustomization("Projectile");

        OfferHeader invUtil = new OfferHeader(header);
        // The offer lines in this collection define the order and numbering of the positions in
        // the standard layout.
        CollectionDocument allLines = invUtil.getLines();
        // This is the digit width passed to writeDigits for position numbers, not a money
        // precision; amounts use printPrecision instead.
        int precision = 2;

        Document system = projectile.getSystemDocument();
        String newLine = "";
        // A DisplayOption of RTF makes line breaks in descriptions and notes become the RTF
        // paragraph word \par; any other value uses an HTML <br>.
        if (system.stringValue("DisplayOption").equals("RTF")) {
            newLine = "\\par ";
        } else {
            newLine = "<br>";
        }

        // currencies
        Document proDoc = null;
        // Currency state for the whole method. proCurrencyDoc stays null when the header has no
        // project, the project has no currency, or a lookup fails. setProjectCurrency becomes true
        // only for a currency differing from the default, and projectCurrencyRate stays 1.0 unless
        // a rate is found.
        Document proCurrencyDoc = null;
        boolean setProjectCurrency = false;
        double projectCurrencyRate = 1.0;
        // Lookup failures for the project or its currency are passed to handleException and leave
        // proCurrencyDoc null, so the document prints in the default currency.
        if (header.hasValue("Project") && !header.get("Project").isNull()) {
            try {
                proDoc = app.getDocument(header.documentLinkValue("Project"));
                if (proDoc != null && proDoc.hasValue("Currency") && 
                    !proDoc.get("Currency").isNull()) {
                    proCurrencyDoc = app.getDocument(
                        proDoc.documentLinkValue("Currency")); 
                }
            } catch (AccessException ex) {
                app.handleException(ex);
            } catch (DatastoreException ex) {
                app.handleException(ex);
            }
        }
        // The project currency only counts when its Currency code differs from the default
        // currency's code; a project in the default currency takes the same path as one without a
        // currency.
        if (proCurrencyDoc != null && 
            !proCurrencyDoc.stringValue("Currency").equals(
            projectile.getDefaultCurrency().stringValue("Currency"))) {
            setProjectCurrency = true;
        }

        // amounts
        double sum = header.doubleValue("Amount");
        // Amount is the net sum and OfferTotal the gross total; both are multiplied by
        // projectCurrencyRate wherever they are printed in the primary column.
        double total = header.doubleValue("OfferTotal");

        // default currency
        int printPrecision = 2;
        String printConstant = "";
        String symbol1 = "";
        // Primary figures use the precision and print constant of the default currency, or of the
        // project currency when setProjectCurrency is true.
        if (!setProjectCurrency) {
            printPrecision = 
                projectile.getDefaultCurrency().intValue("CurrencyPrecision");
            printConstant = 
                projectile.getDefaultCurrency().stringValue("PrintConstant");
            symbol1 = printConstant;
        } else {
            printPrecision = proCurrencyDoc.intValue("CurrencyPrecision");
            printConstant = proCurrencyDoc.stringValue("PrintConstant");
            symbol1 = printConstant;
        }

        // secondary currency
        int printPrecision2 = 2;
        String printConstant2 = "";
        String symbol2 = "";
        // The exchange service is read from application data. It is used once here for the project
        // rate and again below for all second-currency figures.
        MoneyExchange moneyExchange 
            = (MoneyExchange)app.getData("MoneyExchange");
        // The secondary column normally shows the configured secondary currency. When a project
        // currency is primary, the default currency becomes the secondary one, so the second
        // column then shows the unconverted default-currency amounts.
        if (!setProjectCurrency) {
            printPrecision2 = 
                projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
            printConstant2 = 
                projectile.getSecondaryCurrency().stringValue("PrintConstant");
            symbol2 = printConstant2;
        } else {
            printPrecision2 = 
            projectile.getDefaultCurrency().intValue("CurrencyPrecision");
            printConstant2 = 
                projectile.getDefaultCurrency().stringValue("PrintConstant");
            symbol2 = printConstant2;
            
            // convert
            try {
                // Factor for one unit of the default currency (printConstant2) in the project
                // currency (printConstant), at today's rate. Every primary figure below is
                // multiplied by it. Example: with a factor of 1.1, a line amount of 100.00 prints
                // as 110.00. Without a rate the factor stays 1.0, the exception is logged and the
                // figures print in the default currency.
                projectCurrencyRate = moneyExchange.convert(
                    1.0, printConstant2, printConstant, new DateTime());
            } catch (NoExchangeRateException ex) {
                // When no rate exists, the primary precision and print constant fall back to the
                // default currency's values, so the symbol matches the unconverted figures printed
                // with a rate of 1.0.
                app.log(ex);
                printPrecision = printPrecision2;
                printConstant = printConstant2;
            }
        }

        // print the currency symbol
        symbol1 = printConstant;
        // With PrintEuroSymbol set, the code "EUR" is replaced by the euro sign U+20AC. Every
        // other currency keeps its print constant.
        if (customizingDoc!=null && 
            customizingDoc.hasValue("PrintEuroSymbol") && 
            customizingDoc.booleanValue("PrintEuroSymbol") &&
            printConstant.equals("EUR")) {
            symbol1 = "\u20AC"; // euro symbol
        }
        // Waehrung receives the primary symbol once for the document; the type 9 layout further
        // down also appends symbol1 to every price string.
        template.replace("Waehrung", symbol1);
        
        // Types 0, 7, 11, 12, 20 and 22 share the standard positions layout. The other types
        // branch below, and a type matching no branch (for example 19, 21 or 23) writes no
        // positions but still gets the totals and project fields.
        if (printType == PRINT_OFFER || printType == PRINT_KAEMMERER ||
            printType == PRINT_REALTECH || printType == PRINT_BINZ ||
            printType == PRINT_BINZ_NOLOGO || printType == PRINT_EFFORT) {
            // print this offer with optional grouping
            
            if ( !groupingMode.equals("Undefined") ) {
            
                // Any grouping other than Undefined hands the whole positions block to
                // PrintOutUtils.groupPositions. None of the per-line fields below are written
                // then, and neither is SummeStunden.
                PrintOutUtils.groupPositions(header, groupingMode, template);

            } else {
            
                // Running total of the Hours of lines whose source is a Job; it is written to
                // SummeStunden once after the loop.
                double sumHours = 0.0;
                
                // Each iteration fills one set of fields in the Positionen block. All
                // replacePosition calls for a line are issued before the next line starts.
                for ( int i=0;i<allLines.getDocumentCount();i++) {
                    
                    // Position numbers are 1-based: the first line is written with writeDigits(1,
                    // precision).
                    template.replacePosition(
                        "Positionen", "Position", 
                        StringUtils.writeDigits(i+1, precision));
                    Document lineDoc = allLines.getDocument(i);
                    Document sourceDoc = null;
    
                    // get the source
                    try {
                        // A missing source is allowed and leaves sourceDoc null. Such a line
                        // prints with unit St. unless PositionUnit is set, adds nothing to
                        // SummeStunden and gets no job-based texts.
                        sourceDoc = app.getDocument(
                            lineDoc.get("Source").documentLinkValue());
                    } catch (DataNotFoundException ex) {
    // ignore, this is allowed
                    } catch (AccessException ex) {
                        // An access failure is logged and also leaves sourceDoc null, so the line
                        // is treated like one without a source.
                        app.log(ex);
                    }
                    
                    // price
                    double singlePrice = 
                        lineDoc.doubleValue("AmountExternal") / 
                        lineDoc.doubleValue("Hours");
                    // The unit price is AmountExternal divided by Hours. For example, 450.00 over
                    // 6 hours gives 75.00. With zero hours the double division gives infinity or
                    // NaN, so the price is reset to 0.0 after the fact.
                    if ( lineDoc.doubleValue("Hours") == 0.0 ) {
                        singlePrice = 0.0;
                    }
                    Value.round(singlePrice, printPrecision);
                    // The quantity column always shows Hours with two decimals, for item lines as
                    // well as job lines.
                    template.replacePosition(
                        "Positionen", "Anzahl", 
                        StringUtils.printPrecision(
                            lineDoc.doubleValue("Hours"), 2));
    
                    // position description
                    String bezeichnung = "";
                    // Description and Note start as empty strings, so the replacements and appends
                    // below always work on a string even when the fields are absent.
                    if (lineDoc.hasValue("Description") && 
                        !lineDoc.get("Description").isNull()) {
                        bezeichnung = lineDoc.stringValue("Description");
                    }
                    
                    // line note
                    String bemerkung = "";
                    if (lineDoc.hasValue("Note") && 
                        !lineDoc.get("Note").isNull()) {
                        bemerkung = lineDoc.stringValue("Note");
                    }
    
                    // additional text
                    String zusatzBem = "";
                    // For Job sources, ZusatzBemerkung takes the job's own Note. Without one it
                    // takes the Note of the linked Occupation. A datastore error there is logged,
                    // an access error is ignored, and both leave the text empty.
                    if (sourceDoc!=null && sourceDoc.getType().equals("Job")) {
                        if (!sourceDoc.getValue("Note").isNull()) {
                            zusatzBem = sourceDoc.stringValue("Note");
                        } else if (!sourceDoc.getValue("Occupation").isNull()) {
                            try {
                                Document occDoc = 
                                    sourceDoc.followLink("Occupation", false);
                                if (!occDoc.getValue("Note").isNull()) {
                                    zusatzBem = occDoc.stringValue("Note");
                                }
                            } catch (DatastoreException ex) {
                                app.log(ex);
                            } catch (AccessException ex) {
                                // ignore
                            }
                        }
                    }
                    
                    // ZusatzBemerkung is written for every line, empty when no job text was found.
                    template.replacePosition(
                        "Positionen", "ZusatzBemerkung", zusatzBem);
                    
                    // For types 11 and 12 with a Job source, the job's Note and Description
                    // replace the line's own texts, each only when it is set on the job.
                    if ((printType == PRINT_BINZ || printType == PRINT_BINZ_NOLOGO) &&
                        (sourceDoc!=null && sourceDoc.getType().equals("Job"))) {
                        if (!sourceDoc.get("Note").isNull()) {
                            bemerkung = sourceDoc.stringValue("Note");
                        }
                        if (!sourceDoc.get("Description").isNull()) {
                            bezeichnung = sourceDoc.stringValue("Description");
                        }
                    }
    
                    // ceanup the line note
                    bemerkung = StringUtils.change(
                        "\n", newLine , bemerkung);
                    // Bemerkung is written right after its line-break conversion. Bezeichnung is
                    // still open at this point because types 7 and 20 and the trade discount may
                    // change it.
                    template.replacePosition("Positionen", "Bemerkung", bemerkung);
    
                    // Type 7 adds four per-line fields taken from the source and its project. Each
                    // stays empty when its data is missing, and all four placeholders are written
                    // for every line of this type.
                    if (printType == PRINT_KAEMMERER) {
                        // get the project-beginn and -end
                        String projectBegin = "";
                        String projectEnd = "";
                        String erfOrt = "";
                        String posEmployee = "";
                        
                        // get the source
                        if ( sourceDoc != null ) {
                            
                            Document posProject = null;
                            
                            // The project of the source is loaded only when the source has a
                            // non-null Project link; lookup failures go to handleException and
                            // leave posProject null.
                            if (sourceDoc.hasValue("Project") && 
                                !sourceDoc.get("Project").isNull()) {
                                try { 
                                    posProject = app.getDocument(
                                        sourceDoc.documentLinkValue("Project"));
                                } catch (DatastoreException ex) {
                                    app.handleException(ex);
                                } catch (AccessException ex) { 
                                    app.handleException(ex);
                                }
                                
                                if (posProject!=null && 
                                    posProject.hasValue("Description") &&
                                    !posProject.get("Description").isNull()) {
                                    // For type 7 the project's description also replaces
                                    // Bezeichnung, before its line-break conversion below.
                                    bezeichnung = posProject.stringValue("Description");
                                }                            
                                
                                if (posProject!=null &&
                                    posProject.hasValue("ProjectBeginDatePlanning") &&
                                    !posProject.get("ProjectBeginDatePlanning").isNull()) {
                                    // Planning dates are taken as their stored string forms here,
                                    // while the document-level ProjektBeginn later uses
                                    // getDateString.
                                    projectBegin = 
                                        posProject.stringValue("ProjectBeginDatePlanning");
                                }
                                if (posProject!=null &&
                                    posProject.hasValue("ProjectEndDatePlanning") &&
                                    !posProject.get("ProjectEndDatePlanning").isNull()) {
                                    projectEnd = 
                                        posProject.stringValue("ProjectEndDatePlanning");
                                }
                                
                                // The employee caption is filled only for effort-based projects
                                // (TypeCommision Aufwand) and only when the source is a Job.
                                if (posProject!=null &&
                                    !posProject.getValue("TypeCommision").isNull() &&
                                    posProject.stringValue("TypeCommision").equals("Aufwand") &&
                                    sourceDoc.getType().equals("Job")) {
                                    posEmployee = 
                                        app.getCaption(sourceDoc.documentLinkValue("Employee"), false);
                                }
                            }
                            
                            // Erfuellungsort comes from the source itself, so it is printed even
                            // when the source has no project.
                            if (sourceDoc.hasValue("Erfuellungsort") && 
                                !sourceDoc.getValue("Erfuellungsort").isNull()) {
                                erfOrt = sourceDoc.stringValue("Erfuellungsort");
                            }
                        }
                        
                        // The four type 7 fields are written together for this line, empty when
                        // not found.
                        template.replacePosition("Positionen", "ProjektBeginn", projectBegin);
                        template.replacePosition("Positionen", "ProjektEnde", projectEnd);
                        template.replacePosition("Positionen", "ErfuellungsOrt", erfOrt);
                        template.replacePosition("Positionen", "PositionMA", posEmployee);
                    }                
    
                    // cleanup the position description
                    bezeichnung = StringUtils.change(
                        "\n", newLine, bezeichnung);
    
                    // Type 20 sets Bezeichnung from the job's Description after the line-break
                    // conversion above, so line breaks in that description stay unconverted.
                    if (printType == PRINT_REALTECH) {
                        if (sourceDoc!=null && sourceDoc.getType().equals("Job")) {
                            bezeichnung = sourceDoc.stringValue("Description");
                        }
                    }                
                    
                    // A nonzero TradeDiscount appends a localized note to Bezeichnung. A positive
                    // value reads as a discount, a negative one as a surcharge with the sign
                    // removed. Example: -5 gives rate2 = 5.0 with one decimal, used in the
                    // plus-surcharge text.
                    if (lineDoc.hasValue("TradeDiscount") && 
                        !lineDoc.getValue("TradeDiscount").isNull()) {
                        double tradeDiscount = lineDoc.doubleValue("TradeDiscount");
                        if (tradeDiscount != 0.0) {
                            
                            LocalizedString discountInfo = 
                                new LocalizedString("", "");
                            String rate 
                                = StringUtils.printPrecision(tradeDiscount, 1);
                            String rate2
                                = StringUtils.printPrecision(0.0-tradeDiscount, 1);
                            
                            // Exactly one of the two texts is chosen; zero never reaches this
                            // point because of the test above.
                            if (tradeDiscount>0.0) {
                                discountInfo = 
                                    new LocalizedString(
                                        "Application", "minus $0 % trade discount",
                                        rate);
                            } else {
                                discountInfo =
                                    new LocalizedString(
                                        "Application", "plus $0 % surcharge", rate2);
                            }
                            // The note is appended after a space, so it follows the description on
                            // the same line.
                            bezeichnung += " " + discountInfo.toString(app);
                        }
                    }
    
                    // Bezeichnung is written only here, after all overrides and the discount note
                    // have been applied.
                    template.replacePosition("Positionen", "Bezeichnung", bezeichnung);
                    // Both amounts are scaled by projectCurrencyRate and formatted with
                    // printPrecision. With a rate of 1.1, a unit price of 75.00 prints as 82.50,
                    // and a line total of 450.00 as 495.00.
                    template.replacePosition(
                        "Positionen", "Preis/Einheit", 
                        StringUtils.printPrecision(
                            singlePrice * projectCurrencyRate, printPrecision));
                    // The line total uses the stored AmountExternal directly, not the unit price
                    // times hours, so rounding in the unit price never changes the total.
                    template.replacePosition(
                        "Positionen", "Gesamt-Betrag", 
                        StringUtils.printPrecision(
                            lineDoc.doubleValue("AmountExternal") * projectCurrencyRate, 
                            printPrecision));
    
                    // Additional texts Text01 to Text09 and then Text10 are concatenated in that
                    // order. Each is followed by an RTF paragraph break, whatever the
                    // DisplayOption.
                    Document detail = lineDoc.getAdditionalInformation(false);
                    String additionalText = "";
                    if (detail != null) {
                        for (int addIndex = 1; 
                             addIndex < 10; 
                             addIndex++) {
                            // The key is built as Text0 plus the loop number, so index 1 reads
                            // Text01; Text10 needs its own test below because it has no leading
                            // zero.
                            if (detail.hasValue("Text0" + 
                                                new Value(addIndex).stringValue()) 
                                &&
                                !detail.get("Text0" + 
                                            new Value(addIndex).stringValue()).isNull()) {
                                additionalText = additionalText +
                                    detail.get("Text0" + 
                                               new Value(addIndex).stringValue()).stringValue() +
                                    " \\par ";
                            }
                        }
                        // A line without additional information writes an empty AdditionalText.
                        if (detail.hasValue("Text10") &&
                            !detail.get("Text10").isNull()) {
                            additionalText = additionalText +
                                detail.get("Text10").stringValue() + " \\par ";
                        }
                    }
    
                    template.replacePosition("Positionen", 
                                             "AdditionalText", additionalText);
                    // The unit defaults to St. and becomes h for Job sources. A set PositionUnit
                    // overrides both, using the caption for it from the Printing table.
                    String hoursType = "St.";
                    if (sourceDoc != null) {
                        if (sourceDoc.getType().equals("Job")) {
                            hoursType = "h";
                            sumHours += lineDoc.doubleValue("Hours");
                        } else {
                            hoursType = "St.";
                        }
                    }
                    // PositionUnit is applied after the job check, so job hours are still added to
                    // SummeStunden even when the shown unit differs.
                    if (lineDoc.hasValue("PositionUnit") && 
                        !lineDoc.getValue("PositionUnit").isNull()) {
                        hoursType = app.getCaption(
                            "Printing", lineDoc.stringValue("PositionUnit"));
                    }
                    template.replacePosition("Positionen", "Einheit", hoursType);
                }
                // SummeStunden counts only job hours, so item lines and lines without a source
                // never add to it.
                template.replace(
                    "SummeStunden", StringUtils.printPrecision(sumHours, 2));
            }
        } else if (printType == PRINT_EFIPORT) {
            // one position per project
            
            TreeMap[] result = OfferHeader.groupPositionByProjects(header, app);
            // groupPositionByProjects returns two maps keyed by the same project link string:
            // index 0 holds names and index 1 holds price Values. TreeMap keeps the keys sorted,
            // which fixes the print order.
            TreeMap projectNames = result[0];
            TreeMap projectPrices = result[1];
            
            int line = 0;
            Iterator iterator = projectNames.keySet().iterator();
            while (iterator.hasNext()) {
                String projectLink = (String)iterator.next();
                String projectName = "";
                String projectPrice = "";
                projectName = (String)projectNames.get(projectLink);
                
                double price = 0.0;
                // A project without a price entry prints as 0.
                Value value = (Value)projectPrices.get(projectLink);
                if (value != null) {
                    price = value.doubleValue();
                }
                // Prices here use a fixed 2 decimals and are not scaled by projectCurrencyRate.
                projectPrice = StringUtils.printPrecision(price, 2);
                
                // Only Position, Bezeichnung and Gesamt-Betrag are written in this layout; the
                // other position fields stay as the template has them.
                template.replacePosition(
                    "Positionen", "Position", 
                    StringUtils.writeDigits(line+1, precision));
                template.replacePosition("Positionen", "Bezeichnung", projectName);
                template.replacePosition("Positionen", "Gesamt-Betrag", projectPrice);
                line++;
            }
            // NummerErgebnis gets the number that follows the last position plus a dot; for
            // example, three projects give 4.
            template.replace("NummerErgebnis", new Value(line+1).stringValue() + ".");
            
        } else if (printType == PRINT_ATELIER) {
            // make a sum by project
            
            TreeMap jobs = new TreeMap();
            // jobs maps a project description to its summed AmountExternal as a Value. jobTexts
            // maps it to the additional text found for the first line of that group. TreeMap sorts
            // both by description, which sets the print order.
            TreeMap jobTexts = new TreeMap();
            
            // Lines without a Job source, including those whose source failed to load, are kept in
            // misc in offer order and printed after the jobs.
            Vector misc = new Vector();
            
            // Subtotals for the two groups; they are not scaled by projectCurrencyRate.
            double sumJobs = 0.0;
            double sumMisc = 0.0;
    
            for ( int i=0;i<allLines.getDocumentCount();i++) {
                Document lineDoc = allLines.getDocument(i);
                
                String additionalTextProject = "";
                Document textDocument = lineDoc;
    
                Document sourceDoc = null;
                // Lookup failures go to handleException and leave sourceDoc null, which sends the
                // line to misc.
                try {
                    sourceDoc = app.getDocument(
                        lineDoc.get("Source").documentLinkValue());
                } catch (DatastoreException ex) {
                    app.handleException(ex);
                } catch (AccessException ex) {
                    app.handleException(ex);
                }
                
                // Only a loaded source of type Job is grouped; everything else becomes a misc row.
                if (sourceDoc != null) {
    
                    if (sourceDoc.getType().equals("Job")) {
                
                        String projectDescription = "";
                        // Jobs are grouped by the description of their project when it loads,
                        // otherwise by their own description. textDocument follows the same
                        // choice, so additional texts come from the document that names the group.
                        if (!sourceDoc.get("Project").isNull()) {
                            
                            Document projectDoc = null;
                            try {
                                DocumentLink dl = sourceDoc.documentLinkValue("Project");
                                dl.setAccessControl(false);
                                projectDoc = app.getDocument(dl); 
                            } catch (DataNotFoundException ex) {
                                app.handleException(ex);
                            } catch (AccessException ex) {
                                app.handleException(ex);
                            }
                            
                            // If the project link cannot be resolved, the job's own description
                            // and additional texts are used instead.
                            if (projectDoc != null) {
                                projectDescription = 
                                    projectDoc.stringValue("Description");
                                textDocument = projectDoc;
                            } else {
                                projectDescription = 
                                    sourceDoc.stringValue("Description");
                                textDocument = sourceDoc;
                            }                        
                        } else {
                            projectDescription = 
                                sourceDoc.stringValue("Description");
                            textDocument = sourceDoc;
                        }
                        
                        // Additional texts are joined with RTF paragraph breaks, as in the
                        // standard layout.
                        Document detail = textDocument.getAdditionalInformation(false);
                        if (detail != null) {
                            for (int addIndex = 1; 
                                 addIndex < 10; 
                                 addIndex++) {
                                if (detail.hasValue("Text0" + 
                                                    new Value(addIndex).stringValue()) 
                                    &&
                                    !detail.get("Text0" + 
                                                new Value(addIndex).stringValue()).isNull()) {
                                    additionalTextProject = additionalTextProject +
                                        detail.get("Text0" + 
                                                   new Value(addIndex).stringValue()).stringValue() +
                                        " \\par ";
                                }
                            }
                            if (detail.hasValue("Text10") &&
                                !detail.get("Text10").isNull()) {
                                additionalTextProject = additionalTextProject +
                                    detail.get("Text10").stringValue() + " \\par ";
                            }
                        }
    
                        // Jobs under the same description share one entry. For example, lines of
                        // 1000.00 and 500.00 under one project print as a single row of 1500.00.
                        // The text from later lines of the group is not used.
                        if (!jobs.containsKey(projectDescription)) {
                            jobs.put(projectDescription, 
                                     new Value(lineDoc.get("AmountExternal")));
                            jobTexts.put(projectDescription, additionalTextProject);
                        } else {
                            // The stored Value is read back and replaced by a new Value holding
                            // the running sum.
                            double projectSum = ((Value)jobs.get(projectDescription)).doubleValue();
                            projectSum += lineDoc.doubleValue("AmountExternal");
                            jobs.put(projectDescription, new Value(projectSum));
                        }
                    } else {
                        // A non-job source goes to misc.
                        misc.add(lineDoc);
                    }
                    
                } else {
                    misc.add(lineDoc);
                }
            }
    
            // now write out the jobs
            int loop = 0;
            // loop numbers both lists with one letter sequence, so jobs take A, B and so on, and
            // misc rows continue from where the jobs stopped.
            if (jobs.size()>0) {
                // A bold heading row with blank number and price precedes the jobs, and is written
                // only when there is at least one job.
                template.replacePosition("Positionen", "Nummer", " ");
                template.replacePosition("Positionen", "Text", "\\b HONORAR");
                template.replacePosition("Positionen", "Preis", " ");
            }
            Iterator iterator = jobs.keySet().iterator();
            while (iterator.hasNext()) {
                String projectName = (String)iterator.next();
                Value priceValue = (Value)jobs.get(projectName);
                String addText = (String)jobTexts.get(projectName);
                
                String text = projectName;
                // jobTexts gets an entry whenever jobs does, so the null test only guards the
                // lookup.
                if (addText != null) {
                    text += " " + addText;
                }
                // Line breaks in the combined text are converted with the same newLine rule as the
                // other layouts.
                text = StringUtils.change("\n", newLine, text);
                
                double price = priceValue.doubleValue();
                
                sumJobs += price;
                
                // letterForNumber wraps after 26 entries, so the 27th row is labelled A again.
                template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
                template.replacePosition("Positionen", "Text", text);
                // Prices carry symbol1 inline after the amount, formatted with 2 decimals.
                template.replacePosition("Positionen", "Preis", 
                                         StringUtils.printPrecision(price, 2) + " " + symbol1);
                loop += 1;
            }
            // A subtotal row with blank number closes the jobs section, but only when there were
            // jobs.
            if (jobs.size()>0) {
                template.replacePosition("Positionen", "Nummer", " ");
                template.replacePosition("Positionen", "Text", "Honorar gesamt ");
                template.replacePosition("Positionen", "Preis", 
                                         StringUtils.printPrecision(sumJobs, 2) + " " + symbol1);
            }
    
            if (misc.size() > 0 && jobs.size() > 0) {
            }
            
            // Misc lines use the same heading, rows and subtotal pattern, with their own heading
            // text.
            if (misc.size()>0) {
                template.replacePosition("Positionen", "Nummer", " ");
                template.replacePosition("Positionen", "Text", "\\b PRODUKTIONSKOSTEN");
                template.replacePosition("Positionen", "Preis", " ");
            }
            // Misc rows use the line's Description and AmountExternal only; no additional texts
            // are added here.
            for (int m = 0; m < misc.size(); m++) {
                Document lineDoc = (Document)misc.elementAt(m);
                
                String text = lineDoc.stringValue("Description");
                text = StringUtils.change("\n", newLine, text);
                
                // sumMisc collects the misc amounts for the subtotal row below.
                double price = lineDoc.doubleValue("AmountExternal");
                sumMisc += price;
                
                template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
                template.replacePosition("Positionen", "Text", text);
                template.replacePosition("Positionen", "Preis", 
                                         StringUtils.printPrecision(price, 2) + " " + symbol1);
                loop += 1;
            }
            if (misc.size()>0) {
                template.replacePosition("Positionen", "Nummer", " ");
                template.replacePosition("Positionen", "Text", "Produktionskosten gesamt ");
                template.replacePosition("Positionen", "Preis", 
                                         StringUtils.printPrecision(sumMisc, 2) + " " + symbol1);
            }    
    
        } else if (printType == PRINT_HOB) {
            
            // The remaining types hand the positions block to their own writer classes. Afterwards
            // they fall through to the shared totals, VAT and project fields below.
            PrintOffer_HOB.writeData(template, header);
            
        } else if (printType == PRINT_PREVION) {
            
            PrintOffer_Previon.writeData(template, header);
            
        } else if (printType == PRINT_LAUER) {
            
            // Two of these writers also receive the application component's recalculation cache.
            PrintOffer_Lauer.writeData(
                template, header, projectile.getRecalculateCache());
            
        } else if (printType == PRINT_IHF) {

            PrintOffer_IHF.writeData(
                    template, header, projectile.getRecalculateCache());
        
        } else if (printType == PRINT_OEW) {
            
            PrintOffer_OEW.writeData(template, header);

        } else if (printType == PRINT_SIGMA || printType == PRINT_SIGMA_SUM) {
            
            // The detail and sum types share one writer; the flag passed is true only for the
            // detail type 16.
            PrintOffer_Sigma.writeData(template, header, 
                printType == PRINT_SIGMA);
                
        } else if ( printType == PRINT_NETCOLOGNE ) {
            
            PrintOffer_NetCologne.writeData(template, header);

        }
        
        // summe
        template.replace("Nettobetrag", 
                         StringUtils.printPrecision(sum * projectCurrencyRate, printPrecision));
        
        // vat
        DocumentLink vatLink = header.documentLinkValue("ValueAddedTax");
        // An access or not-found error while loading the VAT document goes to handleException and
        // leaves vatDoc null.
        Document vatDoc = null;
        try {
            vatDoc = app.getDocument(vatLink);
        } catch (AccessException ex) {
            app.handleException(ex);
        } catch (DataNotFoundException ex) {
            app.handleException(ex);
        }
        // A missing VAT document prints MwSt as 0.
        double vatAmount = 0.0;
        if (vatDoc!=null) {
            vatAmount = vatDoc.doubleValue("TaxAmount");
        }
        // MwSt gets the TaxAmount as Value text, without currency precision or symbol.
        template.replace("MwSt", (new Value(vatAmount).stringValue()));
        
        // vat
        vatAmount = Value.round(total, printPrecision) - 
            Value.round(sum, printPrecision);
        // The VAT surcharge is the difference of the two rounded totals, scaled afterwards. For
        // example, a total of 119.004 and a net of 100.001 at precision 2 give 119.00 - 100.00 =
        // 19.00.
        template.replace("Mehrwertsteueraufschlag", 
                         StringUtils.printPrecision(vatAmount * projectCurrencyRate, printPrecision));
        
        // total
        template.replace("Gesamtbetrag", 
                         StringUtils.printPrecision(total * projectCurrencyRate, 
                                                    printPrecision));
        
        // currency symbol
        if (customizingDoc!=null && 
            customizingDoc.hasValue("PrintEuroSymbol") && 
            customizingDoc.booleanValue("PrintEuroSymbol") &&
            printConstant2.equals("EUR")) {
            // The secondary symbol gets the same EUR-to-euro-sign substitution as symbol1, checked
            // against printConstant2.
            symbol2 = "\u20AC";
        }
        
        // get the exchanged rate
        DateTime invoiceDate = new DateTime();
        // Second-currency figures use the rate of the offer date, falling back to the current date
        // when OfferDate is empty.
        if (!header.getValue("OfferDate").isNull()) {
            invoiceDate = header.dateTimeValue("OfferDate");
        }
        
        // rate stays 0.0 when any of the conversions below throws.
        double rate = 0.0;
        try {
            // Each primary figure, already scaled by projectCurrencyRate, is converted from the
            // primary to the secondary currency at the offer-date rate.
            sum = moneyExchange.convert(
                sum * projectCurrencyRate, printConstant, printConstant2, invoiceDate);
            vatAmount = moneyExchange.convert(
                vatAmount * projectCurrencyRate, printConstant, printConstant2, invoiceDate);
            total = moneyExchange.convert(
                total * projectCurrencyRate, printConstant, printConstant2, invoiceDate);
            // rate runs in the opposite direction: the value of one secondary unit in the primary
            // currency.
            rate = moneyExchange.convert(
                1.0, printConstant2, printConstant, invoiceDate);
        } catch (NoExchangeRateException ex) {
            
            // print variables, but 'n/a'
            template.replace("Zweitwaehrung", symbol2);
            // Without a rate the secondary placeholders are filled with n/a and the exception is
            // logged. The replacements below still run afterwards, with rate at 0.0.
            template.replace("Umrechnungskurs", "n/a");
            template.replace("ZW-Nettobetrag", "n/a");
            template.replace("ZW-Mehrwertsteueraufschlag", "n/a");
            template.replace("ZW-Gesamtbetrag", "n/a");
            
            // log the missing exchange rate
            app.log(ex);
        }
        // The exchange rate is shown rounded to 6 decimals.
        Value v = new Value(rate);
        v.round(6);
        template.replace("Zweitwaehrung", symbol2);
        template.replace("Umrechnungskurs", v.stringValue());
        // Secondary amounts use the secondary currency's precision, not printPrecision.
        template.replace("ZW-Nettobetrag", StringUtils.printPrecision(sum, printPrecision2));
        template.replace("ZW-Mehrwertsteueraufschlag", 
            StringUtils.printPrecision(vatAmount, printPrecision2));
        template.replace("ZW-Gesamtbetrag", StringUtils.printPrecision(total, printPrecision2));
        
        // offer and project data
        String projektSchluessel = "";
        // Defaults for the document-level fields written near the end. Each keeps its empty or
        // placeholder value unless the project, the header or a linked person supplies one.
        String projektNummer = "";
        String projektBezeichnung = "";
        String projektBeginn = "";
        String projektEnde = "";
        String kostenstelle = "";
        String costCenter = "";
        String angebotsNummer = "";
        String angebotsDescription = "";
        String kundenNummer = "";
        String kundenNummerEigen = "";
        String managerName = "";
        String managerNameTitle = "";
        String managerPhone = "";
        String managerEmail = "";
        String managerFunction = "";
        String managerName2 = "";
        String managerNameTitle2 = "";
        String partnerContact = "";
        String partnerContactDepartment = "";
        String unitManager = "";
        String unitManagerFunction = "";
        String gueltigBis = "";
        String bestellNummer = "";
        // The default cover-letter text is replaced by the header's Note when that is set.
        String anschreibenText = "Bezugnehmend auf .... übersende ich Ihnen hiermit ein Angebot über";
        // The angle-bracket placeholders stay visible in the output when no responsible employee
        // is loaded.
        String responsibleEmployee1 = "<Name>";
        String responsibleEmployee2 = "<Name>";
        String responsibleEmployeeFunction1 = "<Funktion>";
        String responsibleEmployeeFunction2 = "<Funktion>";
        // AngebotsNummer is the header's Offer key, read without a null test.
        angebotsNummer = header.stringValue("Offer");
        if (header.hasValue("Description") &&
            !header.get("Description").isNull()) {
            angebotsDescription = StringUtils.change("\n", newLine, header.stringValue("Description"));
        }
        // All project-derived fields come from one lookup of the header's project. An access or
        // not-found failure skips the whole block silently, leaving every project field, including
        // Kurzbeschreibung, at its default.
        if (!header.getValue("Project").isNull()) {
            try {
                Document proDoc2 = 
                    app.getDocument(header.documentLinkValue("Project"));
                if (proDoc2!=null) {
                    // ContactNumber feeds KundenNummer and CustomerNumber feeds KundenNummerEigen;
                    // both stay empty when the project has no customer.
                    if (!proDoc2.getValue("Customer").isNull()) {
                        Document customerDoc = app.getDocument(
                            proDoc2.documentLinkValue("Customer"));
                        if (!customerDoc.getValue("ContactNumber").isNull()) {
                            kundenNummer = customerDoc.stringValue("ContactNumber");
                        }
                        if (!customerDoc.getValue("CustomerNumber").isNull()) {
                            kundenNummerEigen = customerDoc.stringValue("CustomerNumber");
                        }
                    }
                    
                    // Project is the project key written to ProjektNummer, while Number goes to
                    // ProjektNummerNeu.
                    projektSchluessel = proDoc2.stringValue("Project");
                    projektNummer = proDoc2.stringValue("Number");
                    projektBezeichnung = proDoc2.stringValue("Description");
                    // The planning dates are formatted with getDateString on the date values.
                    projektBeginn = 
                        proDoc2.dateValue("ProjectBeginDatePlanning").getDateString();
                    projektEnde = 
                        proDoc2.dateValue("ProjectEndDatePlanning").getDateString();
                    kostenstelle = proDoc2.stringValue("CostUnit");
                    costCenter = proDoc2.stringValue("CostCenter");
                    
                    Project pUtil = new Project(proDoc2);
                    // Only the first two project managers are printed. The first fills name,
                    // title, phone, email and function; the second fills only name and title.
                    ValueList pm = pUtil.getProjectManagers();
                    if (pm.size()>0) {
                        DocumentLink pmLink = pm.get(0).documentLinkValue();
                        Document pmDoc = null;
                        pmLink.setAccessControl(false);
                        try {
                            pmDoc = app.getDocument(pmLink);
                        } catch (AccessException ex) {
                            // ignore, pm will not be printed
                        } catch (DatastoreException ex) {
                            app.handleException(ex);
                        }
                        if (pmDoc != null) {
                            // managerNameTitle is built from the title caption, first name and
                            // last name, while managerName uses the gender caption instead.
                            // Example: title caption Dr., first name A and name B give "Dr. A B".
                            if (pmDoc.hasValue("Title") &&
                                !pmDoc.get("Title").isNull()) {
                                managerNameTitle = app.getCaption(
                                    "Value.Title", pmDoc.stringValue("Title")) + " ";
                            }
                            if (!pmDoc.getValue("Gender").isNull()) {
                                managerName += app.getCaption(
                                    "Value.Gender", pmDoc.stringValue("Gender")) + " ";
                            }
                            if (pmDoc.hasValue("FirstName") &&
                                !pmDoc.get("FirstName").isNull()) {
                                managerName += pmDoc.stringValue("FirstName");
                                managerNameTitle +=
                                    pmDoc.stringValue("FirstName") + " ";                            
                            }
                            if (pmDoc.hasValue("Name") &&
                                !pmDoc.get("Name").isNull()) {
                                managerName += " " + pmDoc.stringValue("Name");
                                managerNameTitle += pmDoc.stringValue("Name");                            
                            }
                            if (!pmDoc.getValue("WorkPhone").isNull()) {
                                managerPhone = pmDoc.stringValue("WorkPhone");
                            }
                            if (!pmDoc.getValue("Email").isNull()) {
                                managerEmail = pmDoc.stringValue("Email");
                            }
                            if (!pmDoc.getValue("Function").isNull()) {
                                managerFunction = pmDoc.stringValue("Function");
                            }
                            
                        }
                    }
                    // The second manager follows the same rules as the first; an access failure
                    // leaves both of its fields empty.
                    if (pm.size()>1) {
                        DocumentLink pmLink = pm.get(1).documentLinkValue();
                        Document pmDoc = null;
                        pmLink.setAccessControl(false);
                        try {
                            pmDoc = app.getDocument(pmLink);
                        } catch (AccessException ex) {
                            // ignore, pm will not be printed
                        } catch (DatastoreException ex) {
                            app.handleException(ex);
                        }
                        if (pmDoc != null) {
                            if (pmDoc.hasValue("Title") &&
                                !pmDoc.get("Title").isNull()) {
                                managerNameTitle2 = app.getCaption(
                                    "Value.Title", pmDoc.stringValue("Title")) + " ";
                            }                        
                            if (!pmDoc.getValue("Gender").isNull()) {
                                managerName2 += app.getCaption(
                                    "Value.Gender", pmDoc.stringValue("Gender")) + " ";
                            }
                            if (pmDoc.hasValue("FirstName") &&
                                !pmDoc.get("FirstName").isNull()) {
                                managerName2 += pmDoc.stringValue("FirstName");
                                managerNameTitle2 +=
                                    pmDoc.stringValue("FirstName") + " ";                            
                            }
                            if (pmDoc.hasValue("Name") &&
                                !pmDoc.get("Name").isNull()) {
                                managerName2 += " " + pmDoc.stringValue("Name");
                                managerNameTitle2 += pmDoc.stringValue("Name");                            
                            }
                        }
                    }
                    
                    // The travel-cost clause is inserted only when TravelCostAssumption exists, is
                    // non-null and true; otherwise ReisekostenKlausel is not replaced here.
                    if ( proDoc2.hasValue("TravelCostAssumption") &&
                         ( !proDoc2.get("TravelCostAssumption").isNull() &&
                           proDoc2.booleanValue("TravelCostAssumption") ) ) {


                        String reisekostenLeistungsklausel = 
                            "Für diesen Auftrag werden die "
                                + "Reisekosten und sonstige Auslagen von Mitarbeitern "
                                + "der Musterberatung zusätzlich in Rechnung gestellt.";

                        // The clause is written directly; it does not depend on BillingType, which
                        // fills Reisekosten separately below.
                        template.replace("ReisekostenKlausel", reisekostenLeistungsklausel);
                    }
                    
                    if (proDoc2.hasValue("OrderNumber") && 
                        proDoc2.hasValue("OrderNumber") && 
                        !proDoc2.get("OrderNumber").isNull()) {
                        bestellNummer = proDoc2.stringValue("OrderNumber");
                    }
                
                    // Projektleiter bei den Auftraggebern
                    if ( proDoc2.hasValue("PartnerContact") &&
                         !proDoc2.getValue("PartnerContact").isNull() ) {
                        
                        // The client-side project lead is built from the gender caption, first and
                        // last contact name, with the department kept separately. A datastore
                        // failure is logged and leaves both empty.
                        try {
                            Document leiterDoc =
                                proDoc2.followLink("PartnerContact", false);
                            if ( leiterDoc!=null ) {
                                // Each part is added only when set, so missing parts shorten the
                                // name without leaving gaps in the middle.
                                if (!leiterDoc.get("Gender").isNull()) {
                                    partnerContact += app.getCaption(
                                        "Value.Gender", leiterDoc.stringValue("Gender")) + " ";
                                }
                                if (!leiterDoc.get("ContactFirstName").isNull()) {
                                    partnerContact += leiterDoc.stringValue("ContactFirstName") + " ";                            
                                }
                                if (!leiterDoc.get("ContactName").isNull()) {
                                    partnerContact += leiterDoc.stringValue("ContactName");
                                }
                                if (!leiterDoc.get("Department").isNull()) {
                                    partnerContactDepartment = 
                                        leiterDoc.stringValue("Department");
                                }
                            }
                        } catch (DatastoreException ex) {
                            app.log(ex);
                        }
                    }
                    
                    // manager of the unit
                    if ( !proDoc2.getValue("Unit").isNull() ) {
                        
                        try {
                            Document unitDoc =
                                proDoc2.followLink("Unit", false);
                            if ( unitDoc!=null ) {
                                
                                // Only the first unit manager is printed. Name and function stay
                                // empty when the unit has no managers or a lookup fails.
                                ValueList unitManagers = unitDoc.collectionValue("UnitManagers");
                                if ( unitManagers.size()>0 ) {
                                    
                                    // Access control is turned off on the manager link before
                                    // loading, as for project managers.
                                    DocumentLink unitManagerDL = unitManagers.get(0).documentLinkValue();
                                    unitManagerDL.setAccessControl(false);
                                    try {
                                        Document unitManagerDoc = app.getDocument(unitManagerDL);
                                        if ( unitManagerDoc!=null ) { 
                                            if (!unitManagerDoc.get("Gender").isNull()) {
                                                unitManager += app.getCaption(
                                                        "Value.Gender", unitManagerDoc.stringValue("Gender")) + " ";
                                            }
                                            if (!unitManagerDoc.get("FirstName").isNull()) {
                                                unitManager += unitManagerDoc.stringValue("FirstName") + " ";
                                            }
                                            if (!unitManagerDoc.get("Name").isNull()) {
                                                unitManager += unitManagerDoc.stringValue("Name");
                                            }
                                            if (!unitManagerDoc.get("Function").isNull()) {
                                                unitManagerFunction = unitManagerDoc.stringValue("Function");
                                            }                                            
                                        } 
                                    } catch (DatastoreException ex) {
                                        app.log(ex);
                                    }
                                }
                            } 
                        } catch (DatastoreException ex) {
                            app.log(ex);
                        }
                   }

                    // fill milestones
                    printMilestones( proDoc2, template );
                    // Milestone and contract tables are filled for every print type whose project
                    // loads.
                    printContracts( proDoc2, template );
                    
                    // Type 19 adds the occupation table and the VAT check boxes. Types 21 and 23
                    // add only the occupation table. Types 22 and 20 add effort data from a
                    // separate writer.
                    if ( printType == PRINT_SOLTRX ) {
                        printOccupationTable(header, proDoc2, template, printType);
                        setVATCheckBoxes(header, template);
                        
                    }
                    // These two types also make an empty HoursPerManDay default to 8 inside
                    // printOccupationTable.
                    if ( printType == PRINT_EMDS || printType == PRINT_NOLOGO ) {
                        printOccupationTable(header, proDoc2, template, printType);
                    }
                    // The effort writer receives the loaded project, so it runs only when the
                    // project lookup succeeded.
                    if (printType == PRINT_EFFORT || printType == PRINT_REALTECH) {
                        PrintEffort_Realtech.writeData(template, header, proDoc2);
                    }
                    
                    // Festpreis, fixed price
                    if ( !proDoc2.getValue("Budget").isNull() ) {
                        // Festpreis is the project Budget with 2 decimals and is not scaled by
                        // projectCurrencyRate.
                        double fixPrice = proDoc2.doubleValue("Budget");
                        template.replace("Festpreis", StringUtils.printPrecision(fixPrice, 2));
                    }
                    
                    // The business development manager is loaded with access control off on the
                    // link. An access failure is ignored, a datastore failure is logged, and
                    // either leaves the BDM placeholders unreplaced.
                    if ( proDoc2.hasValue("BusinessDevelopmentManager") && 
                        !proDoc2.getValue("BusinessDevelopmentManager").isNull() ) {
                        
                        DocumentLink bdmEmployeeDL = 
                            proDoc2.documentLinkValue("BusinessDevelopmentManager");
                        bdmEmployeeDL.setAccessControl(false);
                        try {
                            // bdmName is the gender caption, first name and Name, each separated
                            // by a space.
                            Document bdmEmployee = app.getDocument(bdmEmployeeDL);
                            
                            String bdmName = "";
                            String zusatzHerrBDM = "";
                            
                            if (!bdmEmployee.get("Gender").isNull()) {
                                bdmName = app.getCaption("Value.Gender", 
                                                         bdmEmployee.stringValue("Gender")) + " ";
                            }
                            if (!bdmEmployee.getValue("FirstName").isNull()) {
                                bdmName = bdmName + bdmEmployee.stringValue("FirstName") + " ";
                            }
                            
                            bdmName = bdmName + bdmEmployee.stringValue("Name");
                            
                            template.replace("BDM", bdmName);
                            
                            // The suffix r is written to ZusatzHerrBDM only for the gender value
                            // Male; every other case writes an empty string.
                            if (bdmEmployee.hasValue("Gender") && 
                                !bdmEmployee.get("Gender").isNull() &&
                                bdmEmployee.stringValue("Gender").equals("Male")) {
                                zusatzHerrBDM = "r";
                            } 
                            template.replace("ZusatzHerrBDM", zusatzHerrBDM);
                            
                            // BDMMobil prefers Handy over WorkPhone and is not replaced when
                            // neither is set.
                            if (!bdmEmployee.getValue("Handy").isNull()) {
                                template.replace("BDMMobil", 
                                                 bdmEmployee.stringValue("Handy"));
                            } else if (!bdmEmployee.getValue("WorkPhone").isNull()) {
                                template.replace("BDMMobil", 
                                                 bdmEmployee.stringValue("WorkPhone"));
                            }
                        } catch (AccessException ex) {
                            // ignore
                        } catch (DatastoreException ex) {
                            app.log(ex);
                        }
                    }

                    // Einsatzort und Abrechnungsvariante
                    if ( proDoc2.hasValue("TaskDefinition") &&
                        !proDoc2.getValue("TaskDefinition").isNull() ) {
                        
                        // Aufgabe is replaced only when TaskDefinition is set.
                        template.replace("Aufgabe", 
                            proDoc2.stringValue("TaskDefinition"));
                    }                    
                    
                    // Einsatzort is replaced only when Location is set. einsatzOrt is also
                    // embedded in the no-billing travel text, where it stays empty otherwise.
                    String einsatzOrt = "";
                    if ( proDoc2.hasValue("Location") &&
                        !proDoc2.getValue("Location").isNull() ) {
                        
                        einsatzOrt = proDoc2.stringValue("Location");
                        template.replace("Einsatzort", einsatzOrt);
                    }

                    String rkAbrechnung = "";
                    // An absent or null BillingType leaves rkAbrechnung empty, which the selection
                    // below treats like billing none.
                    if ( proDoc2.hasValue("BillingType") &&
                        !proDoc2.getValue("BillingType").isNull() ) {
                        rkAbrechnung = proDoc2.stringValue("BillingType");
                    }
                    
                    // TravelTimeBillable is read whenever the field exists; without the field,
                    // travel times count as not billable.
                    boolean reiseZeitenAbrechenbar = false;
                    if ( proDoc2.hasValue("TravelTimeBillable") ) {
                        reiseZeitenAbrechenbar 
                            = proDoc2.booleanValue("TravelTimeBillable");
                    }
                    
                    // The flat amount defaults to 0.0 and appears with 2 decimals in the flat-rate
                    // text.
                    double pauschalPreis = 0.0;
                    if ( proDoc2.hasValue("BillingFlatAmount") &&
                        !proDoc2.getValue("BillingFlatAmount").isNull() ) {
                        pauschalPreis 
                            = proDoc2.doubleValue("BillingFlatAmount");
                    }
                    
                    // The three travel texts are all built up front; only the one chosen by
                    // BillingType is written.
                    String rkAbrechnungKeine = 
                        "Für den Einsatzort " + einsatzOrt + " sind bereits "
                            + "sämtliche Spesen und Reisekosten "
                            + "im Honorar enthalten. Sollten Reisen zu "
                            + "anderen Einsatzorten im Projektauftrag notwendig "
                            + "werden, "
                            + "so werden Reisezeiten mit dem halben Stundensatz "
                            + "und Reisekosten gemäß den steuerlichen Richtlinien "
                            + "zusätzlich in Rechnung gestellt.\n";
                    String rkAbrechnungAufwand = 
                        "Anfallende Reisekosten werden mit dem tatsächlichen Aufwand zusätzlich "
                            + "in Rechnung gestellt.";
                    String rkAbrechnungPasch = 
                        "An fallende Reisekosten werden pauschal in Höhe von " 
                            + StringUtils.printPrecision(pauschalPreis, 2)
                            + " abgerechnet.";
                    String reiseZeiten = 
                        "Reisezeiten werden mit dem halben Stundensatz zusätzlich in Rechnung gestellt.";                    
                    
                    // BillingType selects the travel text. None or empty gives the all-inclusive
                    // text, effort-based gives the actual-cost text, and flat gives the
                    // flat-amount text. Any other value leaves Reisekosten unreplaced.
                    if ( rkAbrechnung.equals(TravelUtils.BILLING_NONE)||
                         rkAbrechnung.equals("") ) {
                        template.replace("Reisekosten", rkAbrechnungKeine);
                    } else if ( rkAbrechnung.equals(
                        TravelUtils.BILLING_ACCORDING_EFFORT) ) {
                        template.replace("Reisekosten", rkAbrechnungAufwand);
                    } else if ( rkAbrechnung.equals(
                        TravelUtils.BILLING_FLAT) ) {
                        template.replace("Reisekosten", rkAbrechnungPasch);
                    }
                    
                    // Reisezeiten is filled only when travel time is billable.
                    if ( reiseZeitenAbrechenbar ) {
                        template.replace("Reisezeiten", reiseZeiten);
                    }
                }
                // Kurzbeschreibung falls back to the offer's own description, already converted
                // for line breaks, when the project has no ShortDescription.
                if ( proDoc2.hasValue("ShortDescription") &&
                    !proDoc2.getValue("ShortDescription").isNull() ) {
                    template.replace("Kurzbeschreibung", 
                        proDoc2.stringValue("ShortDescription"));
                } else {
                    template.replace("Kurzbeschreibung", 
                         angebotsDescription);
                }
            } catch (AccessException ex) {
                // ignore
            } catch (DataNotFoundException ex) {
                // ignore
            }
        }
        
        // Verantwortliche
        if ( header.hasValue("ResponsibleEmployee1") ) {
            // Each responsible-employee link is loaded with access control off. An access failure
            // keeps the angle-bracket defaults, while a loaded employee replaces both name and
            // function, even with empty values.
            if ( !header.getValue("ResponsibleEmployee1").isNull() ) {
                
                DocumentLink employeeDL = 
                    header.documentLinkValue("ResponsibleEmployee1");
                employeeDL.setAccessControl(false);
                
                try {
                    Document employeeDoc =
                        app.getDocument(employeeDL);
                    
                    // A loaded employee without names writes an empty name instead of the
                    // placeholder.
                    if ( employeeDoc!=null ) {
                        String name = "";
                        String function = "";
                        
                        if ( !employeeDoc.getValue("FirstName").isNull() ) {
                            name = employeeDoc.stringValue("FirstName");
                        }
                        if ( !employeeDoc.getValue("Name").isNull() ) {
                            name += " " + employeeDoc.stringValue("Name");
                        }
                        if ( !employeeDoc.getValue("Function").isNull() ) {
                            // The function gets a leading space because it is appended to an empty
                            // string with a space prefix; for example, Function Lead becomes "
                            // Lead".
                            function += " " + employeeDoc.stringValue("Function");
                        }
                        
                        responsibleEmployee1 = name;
                        responsibleEmployeeFunction1 = function;
                    }
                } catch (AccessException ex) {
                    // ignore
                } catch (DatastoreException ex) {
                    app.log(ex);
                }
            }
            // This test sits inside the ResponsibleEmployee1 field test, so the second employee is
            // considered only when the header has the first field.
            if ( !header.getValue("ResponsibleEmployee2").isNull() ) {
                
                DocumentLink employeeDL = 
                    header.documentLinkValue("ResponsibleEmployee2");
                employeeDL.setAccessControl(false);
                
                try {
                    Document employeeDoc =
                        app.getDocument(employeeDL);
                    
                    if ( employeeDoc!=null ) {
                        String name = "";
                        String function = "";
                        
                        if ( !employeeDoc.getValue("FirstName").isNull() ) {
                            name = employeeDoc.stringValue("FirstName");
                        }
                        if ( !employeeDoc.getValue("Name").isNull() ) {
                            name += " " + employeeDoc.stringValue("Name");
                        }
                        if ( !employeeDoc.getValue("Function").isNull() ) {
                            function += " " + employeeDoc.stringValue("Function");
                        }
                        
                        responsibleEmployee2 = name;
                        responsibleEmployeeFunction2 = function;
                    }
                } catch (AccessException ex) {
                    // ignore
                } catch (DatastoreException ex) {
                    app.log(ex);
                }
            }
        }
        
        // All collected project, customer and manager fields are written here, empty when not
        // found.
        template.replace("ProjektNummer", projektSchluessel);
        template.replace("ProjektNummerNeu", projektNummer);
        template.replace("ProjektBezeichnung", projektBezeichnung);
        template.replace("ProjektBeginn", projektBeginn);
        template.replace("ProjektEnde", projektEnde);
        template.replace("AngebotsNummer", angebotsNummer);
        template.replace("AngebotsDescription", angebotsDescription);
        template.replace("KundenNummer", kundenNummer);
        template.replace("KundenNummerEigen", kundenNummerEigen);
        template.replace("ManagerName", managerName);
        template.replace("ManagerNameTitel", managerNameTitle);
        template.replace("ManagerTelefon", managerPhone);
        template.replace("ManagerEmail", managerEmail);
        template.replace("ManagerFunktion", managerFunction);
        template.replace("ManagerName2", managerName2);
        template.replace("ManagerNameTitel2", managerNameTitle2);
        template.replace("LeiterAuftraggeber", partnerContact);
        template.replace("LeiterAuftraggeberAbteilung", partnerContactDepartment);
        template.replace("UnitManager", unitManager);
        template.replace("UnitManagerFunktion", unitManagerFunction);
        template.replace("Kostenstelle", kostenstelle);
        template.replace("CostCenter", costCenter);
        template.replace("BestellNummer", bestellNummer);
        
        // The offer header's Note replaces the default cover-letter sentence.
        if (header.hasValue("Note") && 
            !header.get("Note").isNull()) {
            anschreibenText = header.stringValue("Note");
        }
        template.replace("AnschreibenText", anschreibenText);
        
        // GueltigBis takes ValidUntilDate as its stored string form, empty when unset.
        if (header.hasValue("ValidUntilDate") && 
            !header.get("ValidUntilDate").isNull()) {
            gueltigBis = header.stringValue("ValidUntilDate");
        }
        template.replace("GueltigBis", gueltigBis);

        template.replace("Verantwortlicher1", responsibleEmployee1);
        template.replace("VerantwortlicherFunktion1", responsibleEmployeeFunction1);
        template.replace("Verantwortlicher2", responsibleEmployee2);
        template.replace("VerantwortlicherFunktion2", responsibleEmployeeFunction2);

        // Anzahl und Namen der Mitarbeiter, die mitziehen
        Set<String> employeeSet = countEmployeesInvolved(header);
        
        // AnzahlMitarbeiter is the number of distinct employee captions found on Job lines.
        template.replace("AnzahlMitarbeiter", "" + employeeSet.size());
        String employeeNames = "";
        Iterator<String> iterator = employeeSet.iterator();
        while (iterator.hasNext()) {
            employeeNames = employeeNames + iterator.next() + ", ";
        }
        template.replace("NamenMitarbeiter", employeeNames);

        // private custom texts for opening and closing text
        String offerOpenningText = settings.getOpeningTextOffer();
        // Both texts come from PrintingSettings and are written unchanged.
        String offerClosingText = settings.getClosingTextOffer();
        template.replace("BeginnText", offerOpenningText);
        template.replace("EndeText", offerClosingText);
        // OfferStatus defaults to NO_OFFER when empty.
        String offerStatus = OfferStatus.NO_OFFER.toString();
        if (!header.getValue("OfferStatus").isNull()) {
            offerStatus = header.stringValue("OfferStatus");            
        }
        // The statuses NO_OFFER and APPLIED_FOR mark the print as a draft by filling Entwurf; any
        // other status leaves that placeholder unreplaced.
        if (offerStatus.equals(OfferStatus.NO_OFFER.toString())||
            offerStatus.equals(OfferStatus.APPLIED_FOR.toString())) {
            template.replace("Entwurf", " (Draft)");
        }
    }

    /**
     * Fill the 'address' fields.
     * @param header offer header
     * @param projectUtil project
     * @param app Application
     */
    public static Map writeAddress(Document header, 
                                   Project projectUtil, 
                                   Application app) {

        // Returns placeholder names mapped to texts. Values come from the project's contact person
        // first, then the customer, then the project itself, and later sources override some
        // fields such as payment terms.
        Map addressFieldMap = new HashMap();
        String vorname;
        // Either document can be null; each block below is skipped for a missing one, and the
        // defaults then apply.
        Document customerDoc = projectUtil.getCustomer();
        Document contactDoc = projectUtil.getContact();

        Projectile projectile = 
            (Projectile)app.getComponentOfType(Projectile.class);

        Document customizingDoc = projectile.getCustomization("Projectile");

        // finding out the address elements
        String firmLine = null;
        String firmDescription = null;
        String customer1 = null;
        String nameLine = "";
        String title = "";
        String academicGrade = "";
        String surName = "";
        String streetLine = null;
        String cityLine = null;
        String postalLine = null;
        String postBox = "";
        String zusatzHerr = "";
        String abteilung = "";
        String kundenZusatzNummer = "";
        String unsereLieferantenNummer = "";
        String zahlungsModalitaeten = "innerhalb 30 Tagen netto";
        String phoneContact = "";
        String faxContact = "";
        String emailContact = "";
        String land = "";
        String landGross = "";
        String wochenGebunden = "";
        
        // The payment period starts from the configuration and is overridden by the customer's
        // PaymentPeriod, then by the project's; the last set value wins.
        int paymentPeriodDays = 
            projectile.getConfig().intValue("PaymentPeriod");

        // contact person
        if (contactDoc != null) {

            // With a Gender, nameLine and title start with the gender caption. The academic title
            // is appended only when PrintAcademicTitle is enabled. Without a Gender, the title
            // caption alone starts nameLine.
            if (!contactDoc.get("Gender").isNull()) {
                nameLine = app.getCaption(
                    "Value.Gender", contactDoc.stringValue("Gender"));
                title = app.getCaption(
                    "Value.Gender", contactDoc.stringValue("Gender"));
                // academicGrade carries the academic title caption with a leading space for the
                // AkademischGrad field.
                if (customizingDoc!=null && 
                    customizingDoc.hasValue("PrintAcademicTitle") && 
                    customizingDoc.booleanValue("PrintAcademicTitle") &&
                    !contactDoc.get("Title").isNull()) {
                    nameLine += " " + app.getCaption(
                        "Value.Title", contactDoc.stringValue("Title"));
                    academicGrade = " " + app.getCaption(
                        "Value.Title", contactDoc.stringValue("Title"));
                }
            } else if (!contactDoc.get("Title").isNull()) {
                if (nameLine.length() > 1) {
                    nameLine = nameLine + " ";
                } else {
                    nameLine = "";
                }
                nameLine = nameLine + app.getCaption(
                    "Value.Title", contactDoc.stringValue("Title"));
            }

            // zusatzHerr becomes r for gender Male or, when no gender is set, for a Title starting
            // with Mister.
            if (contactDoc.hasValue("Gender") && 
                !contactDoc.get("Gender").isNull()) {
                if (contactDoc.stringValue("Gender").equals("Male")) {
                    zusatzHerr = "r";
                }
            } else if (contactDoc.hasValue("Title") && 
                !contactDoc.get("Title").isNull() &&
                contactDoc.stringValue("Title").startsWith("Mister")) {
                
                zusatzHerr = "r";
            }
            
            if ( contactDoc.hasValue("Department") &&
                 !contactDoc.get("Department").isNull() ) {
                abteilung = contactDoc.stringValue("Department");
            }

            Value temp = null;
            // The first name is added to nameLine and stored as Vorname only when it is not blank.
            // Otherwise the Vorname key is absent from the map.
            temp = contactDoc.hasValue("ContactFirstName") 
                ? contactDoc.get("ContactFirstName") : null;
            if (temp != null && !temp.isNull() && 
                temp.stringValue().trim().equals("")!=true) {
                nameLine = nameLine + " " + temp.stringValue();
                vorname = temp.stringValue();
                addressFieldMap.put("Vorname", vorname);
            }
            // ContactName is always appended after a space and is also stored as the surname.
            nameLine = nameLine + " " + contactDoc.stringValue("ContactName");
            surName = contactDoc.stringValue("ContactName");

            // The contact's address is used only when the customizing document exists and
            // OnlyCustomerAddress is explicitly false. Otherwise streetLine stays null and the
            // customer address is taken below.
            if ( customizingDoc!=null && 
                 customizingDoc.hasValue("OnlyCustomerAddress") && 
                 !customizingDoc.booleanValue("OnlyCustomerAddress") ) {

                temp = contactDoc.hasValue("Address") 
                    ? contactDoc.get("Address") : null;
                // Postal code and city are read only when the street is non-blank, and the city
                // only when a postal code is set.
                if (temp != null && !temp.isNull() &&
                    temp.stringValue().trim().equals("")!=true) {
    
                    streetLine = temp.stringValue();
                    temp = contactDoc.hasValue("PostalCode") 
                        ? contactDoc.get("PostalCode") : null;
                    if (temp != null && !temp.isNull()) {
                        postalLine = temp.stringValue();
                        temp = contactDoc.hasValue("City") 
                            ? contactDoc.get("City") : null;
                        if (temp != null && !temp.isNull()) {
                            cityLine = temp.stringValue();
                        } else {
                            cityLine = null;
                        }
                    }
                }
                
                // A contact country other than Germany sets LandGross to its uppercase form, which
                // also makes the city uppercase further down.
                if (!contactDoc.get("Country").isNull()) {
                    String country = contactDoc.stringValue("Country");
                    if (!country.equals("Germany")) {
                        landGross = country.toUpperCase();
                    }
                }
            }

            // A PostBox clears streetLine to an empty string. Being non-null, that also keeps the
            // customer's street from being used below.
            if ( contactDoc.hasValue("PostBox") &&
                 !contactDoc.get("PostBox").isNull() ) {
            
                postBox = contactDoc.stringValue("PostBox");
                streetLine = "";
            }
            
            // Phone, fax and email of the contact person fill TelefonAP, FaxAP and EmailAP, empty
            // when unset.
            if ( !contactDoc.getValue("PhoneNumber").isNull() ) {
                phoneContact = contactDoc.stringValue("PhoneNumber");
            }
            if ( !contactDoc.getValue("FaxNumber").isNull() ) {
                faxContact = contactDoc.stringValue("FaxNumber");
            }
            if ( !contactDoc.getValue("Email").isNull() ) {
                emailContact = contactDoc.stringValue("Email");
            }
        }

        Document system = projectile.getSystemDocument();
        String newLine = "";
        // The same DisplayOption rule as in writeData picks the separator between firm lines.
        if (system.stringValue("DisplayOption").equals("RTF")) {
            newLine = "\\par ";
        } else {
            newLine = "<br>";
        }

        if (customerDoc != null) {

            // Firm lines are built from Customer1, Customer2 and Customer3, each used only when
            // non-blank. Kunde joins them with newLine and KundenBezeichnung with spaces. Example:
            // Customer1 A and Customer2 B give Kunde "A\par B" and KundenBezeichnung "A B". The
            // later lines are read only when Customer1 holds a value.
            Value temp = customerDoc.hasValue("Customer1") 
                ? customerDoc.get("Customer1") : null;
            if (temp != null && !temp.isNull()) {
                if (temp.stringValue().trim().equals("")!=true) {
                    firmLine = temp.stringValue();
                    firmDescription = temp.stringValue();
                    customer1 = temp.stringValue();
                }

                temp = customerDoc.hasValue("Customer2") 
                    ? customerDoc.get("Customer2") : null;
                if (temp != null && !temp.isNull() &&
                    temp.stringValue().trim().equals("")!=true) {
                    firmLine = (firmLine == null ? "" : firmLine + newLine) + temp.stringValue();
                    firmDescription = (firmDescription == null ? "" : firmDescription + " ") + temp.stringValue();
                }
                // Customer3 is skipped only when the customizing document exists and
                // IgnoreCustomer2Offer is true.
                if ( customizingDoc==null ||
                     !customizingDoc.hasValue("IgnoreCustomer2Offer") ||
                     !customizingDoc.booleanValue("IgnoreCustomer2Offer") ) {
                    temp = customerDoc.hasValue("Customer3") 
                        ? customerDoc.get("Customer3") : null;
                    if (temp != null && !temp.isNull() &&
                        temp.stringValue().trim().equals("")!=true) {
                        firmLine = (firmLine == null ? "" : firmLine + newLine) + temp.stringValue();
                        firmDescription = (firmDescription == null ? "" : firmDescription + " ") + temp.stringValue();
                    }
                }
                // A set ShortDescription replaces the joined KundenBezeichnung entirely, but
                // leaves Kunde as built.
                if (customerDoc.hasValue("ShortDescription") && 
                    !customerDoc.get("ShortDescription").isNull()) {
                    firmDescription = customerDoc.stringValue("ShortDescription");
                }
            }
            // The customer's address is used only when neither a contact street nor a post box has
            // set streetLine.
            if (streetLine == null) {
                temp = customerDoc.hasValue("Address") 
                    ? customerDoc.get("Address") : null;
                if (temp != null && !temp.isNull()) {
                    streetLine = temp.stringValue();
                    temp = customerDoc.hasValue("PostalCode") 
                        ? customerDoc.get("PostalCode") : null;
                    if (temp != null && !temp.isNull()) {
                        postalLine = temp.stringValue();
                        temp = customerDoc.hasValue("City") 
                            ? customerDoc.get("City") : null;
                        if (temp != null && !temp.isNull()) {
                            cityLine = temp.stringValue();
                        } else {
                            cityLine = null;
                        }
                    }
                }
            }
            
            // Unlike the contact branch, a foreign customer country also writes its caption to
            // FLand; its uppercase name overrides any LandGross set from the contact.
            if (!customerDoc.get("Country").isNull()) {
                
                String country = customerDoc.stringValue("Country");
                
                if (!country.equals("Germany")) {
                    landGross = country.toUpperCase();
                    // The caption for the country comes from the Value.Country table.
                    String fLand = app.getCaption("Value.Country", country);
                    
                    addressFieldMap.put("FLand", fLand);
                }
            }

            // The supplier and customer numbers are copied as stored, empty when absent.
            if ( customerDoc.hasValue("OwnSupplierNumber") &&
                 !customerDoc.get("OwnSupplierNumber").isNull() ) {
                unsereLieferantenNummer = 
                    customerDoc.stringValue("OwnSupplierNumber");
            }

            if ( customerDoc.hasValue("CustomerNumber") &&
                 !customerDoc.get("CustomerNumber").isNull() ) {
                kundenZusatzNummer = 
                    customerDoc.stringValue("CustomerNumber");
            }

            // The customer's PaymentTerms replace the default text, and a project value replaces
            // them again below.
            if ( customerDoc.hasValue("PaymentTerms") &&
                 !customerDoc.get("PaymentTerms").isNull() ) {
                zahlungsModalitaeten = customerDoc.stringValue("PaymentTerms");
            }

            if ( !customerDoc.getValue("PaymentPeriod").isNull() ) {
                paymentPeriodDays = 
                    customerDoc.intValue("PaymentPeriod");
            }

        }

        Document projectDoc = projectUtil.getDocument();
        // Project values override both the customer and the configuration for PaymentPeriod and
        // PaymentTerms.
        if ( projectDoc != null && projectDoc.hasValue("PaymentPeriod") &&
             !projectDoc.getValue("PaymentPeriod").isNull() ) {
            paymentPeriodDays = projectDoc.intValue("PaymentPeriod");
        }
        if ( projectDoc != null && projectDoc.hasValue("OfferValidForWeeks") &&
             !projectDoc.getValue("OfferValidForWeeks").isNull() ) {
            wochenGebunden = projectDoc.stringValue("OfferValidForWeeks");
        }
        if ( projectDoc != null && projectDoc.hasValue("PaymentTerms") &&
             !projectDoc.get("PaymentTerms").isNull() ) {
            zahlungsModalitaeten = projectDoc.stringValue("PaymentTerms");
        }

        // Absent values are written as empty strings, so these keys are always present in the map.
        if (firmLine != null) {
            addressFieldMap.put("Kunde", firmLine);
        } else {
            addressFieldMap.put("Kunde", "");
        }

        // KundenBezeichnung is tested through firmLine, which is set whenever firmDescription is.
        if (firmLine != null) {
            addressFieldMap.put("KundenBezeichnung", firmDescription);
        } else {
            addressFieldMap.put("KundenBezeichnung", "");
        }

        // Kunde1 holds the raw Customer1 value and stays null when Customer1 is missing or blank.
        addressFieldMap.put("Kunde1", customer1);

        if (nameLine != null) {
            addressFieldMap.put("Name", nameLine);
        } else {
            addressFieldMap.put("Name", "");
        }

        addressFieldMap.put("Titel", title);
        addressFieldMap.put("AkademischGrad", academicGrade);
        addressFieldMap.put("Nachname", surName);

        if (streetLine != null) {
            addressFieldMap.put("Strasse", streetLine);
        } else {
            addressFieldMap.put("Strasse", "");
        }

        addressFieldMap.put("Hauspostcode", postBox);

        if (postalLine != null) {
            addressFieldMap.put("PLZ", postalLine);
        } else {
            addressFieldMap.put("PLZ", "");
        }

        // land keeps its empty initial value, so Land is written empty.
        addressFieldMap.put("Land", land );
        addressFieldMap.put("LandGross", landGross );

        // Foreign addresses get an uppercase city to match the uppercase country line.
        if ( !landGross.equals("") && cityLine!=null ) {
            cityLine = cityLine.toUpperCase();
        }
        if (cityLine != null) {
            addressFieldMap.put("Ort", cityLine);
        } else {
            addressFieldMap.put("Ort", "");
        }

        addressFieldMap.put("ZusatzHerr", zusatzHerr);
        addressFieldMap.put("Abteilung", abteilung );
        addressFieldMap.put("KundenZusatzNummer", kundenZusatzNummer);
        addressFieldMap.put("UnsereLieferantenNummer", 
                            unsereLieferantenNummer);
        addressFieldMap.put("ZahlungsModalitaeten", 
                            zahlungsModalitaeten);
        addressFieldMap.put("WochenGebunden", 
                wochenGebunden );
        addressFieldMap.put("TelefonAP", phoneContact);
        addressFieldMap.put("FaxAP", faxContact);
        addressFieldMap.put("EmailAP", emailContact);
        // ZahlungsPeriode is the resolved day count as text.
        addressFieldMap.put(
            "ZahlungsPeriode", (new Value(paymentPeriodDays).stringValue()));

        // Standortbank
        if ( header!=null && 
             header.hasValue("FakturaFiliale") &&
             !header.getValue("FakturaFiliale").isNull() ) {

            // FakturaFiliale selects the Calendar document whose Filiale matches. The first hit
            // supplies bank and site address fields, but only when all eight fields exist on it.
            String filiale = header.stringValue("FakturaFiliale");

            // The query runs with access control turned off.
            Query query = new Query();
            query.setDocumentType("Calendar");
            query.setAccessControl(false);
            query.add(Query.exp("Filiale", "=", new Value(filiale)));

            CollectionDocument calendars = app.performQuery(query);
            // With no matching calendar the Standort keys are left out of the map, so their
            // placeholders are not replaced.
            if ( calendars.getDocumentCount()>0 ) {

                Document calDoc = calendars.getDocument(0);

                String street = "";
                String city = "";
                String postCode = "";
                String bank = "";
                String bankCode = "";
                String account = "";
                String iban = "";
                String swift = "";

                // Each field present but null is written as an empty string.
                if ( calDoc.hasValue("BankNameCalendar") &&
                     calDoc.hasValue("AccountNumberCalendar") &&
                     calDoc.hasValue("BankNumberCalendar") &&
                     calDoc.hasValue("IBANNumberCalendar") &&
                     calDoc.hasValue("SWIFTNumberCalendar") &&
                     calDoc.hasValue("Adress1Calendar") &&
                     calDoc.hasValue("PLZCalendar") &&
                     calDoc.hasValue("CityCalendar") ) {

                    if ( !calDoc.getValue("BankNameCalendar").isNull() ) {
                        bank = calDoc.stringValue("BankNameCalendar");
                    }
                    if ( !calDoc.getValue("AccountNumberCalendar").isNull() ) {
                        account = calDoc.stringValue("AccountNumberCalendar");
                    }
                    if ( !calDoc.getValue("BankNumberCalendar").isNull() ) {
                        bankCode = calDoc.stringValue("BankNumberCalendar");
                    }
                    if ( !calDoc.getValue("IBANNumberCalendar").isNull() ) {
                        iban = calDoc.stringValue("IBANNumberCalendar");
                    }
                    if ( !calDoc.getValue("SWIFTNumberCalendar").isNull() ) {
                        swift = calDoc.stringValue("SWIFTNumberCalendar");
                    }
                    if ( !calDoc.getValue("Adress1Calendar").isNull() ) {
                        street = calDoc.stringValue("Adress1Calendar");
                    }
                    if ( !calDoc.getValue("PLZCalendar").isNull() ) {
                        postCode = calDoc.stringValue("PLZCalendar");
                    }
                    if ( !calDoc.getValue("CityCalendar").isNull() ) {
                        city = calDoc.stringValue("CityCalendar");
                    }

                    addressFieldMap.put("StandortBank", bank);
                    addressFieldMap.put("StandortBankNummer", bankCode);
                    addressFieldMap.put("StandortStrasse", street);
                    addressFieldMap.put("StandortOrt", city);
                    addressFieldMap.put("StandortPLZ", postCode);
                    addressFieldMap.put("StandortIBAN", iban);
                    addressFieldMap.put("StandortSWIFT", swift);
                    addressFieldMap.put("StandortKonto", account);
                }
            }
        }

        // Callers write every entry of this map to the template by key.
        return addressFieldMap;

    }

    /**
     * Fill the 'info' fields.
     * @param header offer header
     * @return a map of string elements
     */
    public static Map writeInfoLine(Document header) {

        // Collects the info-line placeholders: the offer employee's name parts and contact data,
        // the offer date in two forms, and today's date and year.
        Map infoMap = new HashMap();

        OfferHeader offUtil = new OfferHeader(header);
        // The employee document is dereferenced without a null test, so an offer needs an employee
        // for this method to complete.
        Document employeeDoc = offUtil.getEmployee();

        String name = "";
        String mitarbeiterName = "";
        String mitarbeiterVorname = "";
        Value temp;
        // Mitarbeiter is the first name, a space and the name; without a first name it is the name
        // alone.
        temp = employeeDoc.hasValue("FirstName") 
            ? employeeDoc.get("FirstName") : null;
        if (temp != null && !temp.isNull()) {
            name += temp.stringValue() + " ";
            mitarbeiterVorname = temp.stringValue();
        }
        // Name is read with get rather than a hasValue test, unlike the other fields here.
        if (!employeeDoc.get("Name").isNull()) {
            name += employeeDoc.stringValue("Name");
            mitarbeiterName = employeeDoc.stringValue("Name");
        }
        infoMap.put("Mitarbeiter", name);
        infoMap.put("MitarbeiterName", mitarbeiterName);
        infoMap.put("MitarbeiterVorname", mitarbeiterVorname);
        
        temp = employeeDoc.hasValue("WorkPhone") 
            ? employeeDoc.get("WorkPhone") : null;
        if (temp != null && !temp.isNull()) {
            infoMap.put("Telefon", temp.stringValue());
        } else {
            infoMap.put("Telefon", "");
        }

        temp = employeeDoc.hasValue("Email") 
            ? employeeDoc.get("Email") : null;
        if (temp != null && !temp.isNull()) {
            infoMap.put("Email", temp.stringValue());
        } else {
            infoMap.put("Email", "");
        }

        // Each of these fields is written as an empty string when unset, so all keys are always
        // present.
        temp = employeeDoc.hasValue("ShortSign") 
            ? employeeDoc.get("ShortSign") : null;
        if (temp != null && !temp.isNull()) {
            infoMap.put("MitarbeiterKuerzel", temp.stringValue());
        } else {
            infoMap.put("MitarbeiterKuerzel", "");
        }
        
        // MitarbeiterStandort is the employee's Filiale value, empty when unset.
        if ( !employeeDoc.get("Filiale").isNull() ) {
            infoMap.put("MitarbeiterStandort", 
                        employeeDoc.stringValue("Filiale") );
        } else {
            infoMap.put("MitarbeiterStandort", "");
        }

        // With an OfferDate, Datum is its raw string and DatumFormatiert its German long form.
        // Without one, both use the current date, Datum through a Value built from now with the
        // byte argument 4.
        temp = header.hasValue("OfferDate") 
            ? header.get("OfferDate") : null;
        if (temp != null && !temp.isNull()) {
            infoMap.put("Datum", temp.stringValue());
            infoMap.put("DatumFormatiert", formatDate(temp.dateValue(), true));

        } else {
            infoMap.put("Datum", (new Value(new DateTime(), (byte) 4)).toString());
            infoMap.put("DatumFormatiert", formatDate(new DateTime(), true));
        }

        // DatumHeute and JahrHeute always use the current date, independent of OfferDate.
        infoMap.put("DatumHeute", (new DateTime()).getDateString());
        infoMap.put("JahrHeute", (new Value((new DateTime()).get(Calendar.YEAR))).stringValue());

        return infoMap;
    }

    /**
     * Format date to "DD MONTH YYYY"
     * @param date date
     * @return formated date string
     */
    public static String formatDate(DateTime date, boolean withDay) {

        String formatedDate = "";
        // The day, month and year are read from this wrapped copy of the argument.
        DateTime rawDate = new DateTime(date);

        String tag = (new Value(rawDate.get(Calendar.DAY_OF_MONTH))).toString();
        String jahr = (new Value(rawDate.get(Calendar.YEAR))).toString();
        String monat = "";
        // Calendar.MONTH is zero-based, so 0 maps to Januar and 11 to Dezember; any other value
        // leaves the month empty.
        int monatInt = rawDate.get(Calendar.MONTH);

        if (monatInt == 0) {
            monat = "Januar";
        } else if (monatInt == 1) {
            monat = "Februar";
        } else if (monatInt == 2) {
            monat = "März";
        } else if (monatInt == 3) {
            monat = "April";
        } else if (monatInt == 4) {
            monat = "Mai";
        } else if (monatInt == 5) {
            monat = "Juni";
        } else if (monatInt == 6) {
            monat = "Juli";
        } else if (monatInt == 7) {
            monat = "August";
        } else if (monatInt == 8) {
            monat = "September";
        } else if (monatInt == 9) {
            monat = "Oktober";
        } else if (monatInt == 10) {
            monat = "November";
        } else if (monatInt == 11) {
            monat = "Dezember";
        }

        // Example: day 5, month index 2 and withDay true give "5. März" followed by the year;
        // false drops the day and the dot.
        if (withDay == true) {
            formatedDate = tag + ". " + monat + " " + jahr;
        } else {
            formatedDate = monat + " " + jahr;
        }

        return formatedDate;
    }

    /**
     * Maps an index to an uppercase letter by wrapping modulo 26 from character code 65 (A): 0
     * gives A, 25 gives Z and 26 gives A again. Negative indexes give characters before A.
     */
    public static String letterForNumber( int i ) {
        
        String letter = "";
        int j = (i % 26) + 65;
        
        char[] c = {(char)j};
        letter = new String(c);
        return letter;
    }
    
    /**
     * Builds one RTF table row of four cells. With field4 null, field1 and field2 fill the first
     * two cells, field3 is right-aligned and the last cell is empty; otherwise fields 1 to 4
     * alternate left and right alignment. The string begins with a closing brace and ends with an
     * opening one, so it must be inserted where a group is open.
     */
    public static String fillTable(
        String field1, String field2, String field3, String field4) {
        String emptyTable = ""; 
        
        // The null test on field4 picks the three-value form used for budgets and items; the
        // four-value form is used for job rows.
        if ( field4== null ) {
            emptyTable += 
            "}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb ";
            emptyTable += "\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb ";
            emptyTable += "\\cellx7088\\clvertalt\\cltxlrtb \\cellx8080\\pard \\nowidctlpar\\widctlpar\\intbl";
            emptyTable += "\\adjustright {\\f16\\fs20 " + field1 + "\\cell " + field2 + "\\cell }\\pard ";
            emptyTable += "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field3 +
                "\\cell }\\pard ";
            emptyTable += "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\cell }\\pard \\nowidctlpar";
            emptyTable += "\\widctlpar\\intbl\\adjustright {\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
        } else {
            emptyTable += 
            "}\\trowd \\trgaph70\\trleft284 \\clvertalt\\cltxlrtb \\cellx4111\\clvertalt\\cltxlrtb ";
            emptyTable += "\\cellx5103\\clvertalt\\cltxlrtb \\cellx5812\\clvertalt\\cltxlrtb \\cellx7088\\pard ";
            emptyTable += "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field1 +
                "\\cell }\\pard ";
            emptyTable += "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field2 +
                "\\cell }\\pard ";
            emptyTable += "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field3 +
                "\\cell }\\pard ";
            emptyTable += "\\qr\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\f16\\fs20 " + field4 +
                "\\cell }\\pard ";
            emptyTable += "\\nowidctlpar\\widctlpar\\intbl\\adjustright { ";
            emptyTable += "\\f16\\fs20 \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
        }
            
        return emptyTable;
    }
    
    /**
     * Print to the given filename and printer.
     * @param file the file to print
     * @param header the document to print
     * @param printer the printer to print on
     */
    public static void printMZ(String file, Document header, String printer) {

        // application context
        Application app = header.getApplication();

        // invoice template
        String invoiceTemplate = 
            app.getSystemProperty("ApplicationPath").stringValue()
            + File.separatorChar
            + app.getSystemProperty("OfferTemplate").stringValue();

        // open the template replacer
        TemplateReplacer template = new TemplateReplacer(invoiceTemplate);

        // get the project document
        OfferHeader invUtil = new OfferHeader(header);
        // This path always uses the OfferTemplate property and ignores print type, customizing
        // flags and customer language.
        Document projDoc = invUtil.getProjectDocument();
        Project projectUtil = new Project(projDoc);

        // Anschrift
        Map addressFieldMap = writeAddress(header, projectUtil, app);
        // Address and info fields are written exactly as in print before the MZ data.
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
        while (addressFieldIterator.hasNext()) {
            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get(addressFieldKey);
            template.replace(addressFieldKey, addressField);
        }

        // Informationszeile
        Map infosMap = writeInfoLine(header);
        Iterator infoFieldIterator = infosMap.keySet().iterator();
        while (infoFieldIterator.hasNext()) {
            String infoFieldKey = (String) infoFieldIterator.next();
            String infoField = (String) infosMap.get(infoFieldKey);
            template.replace(infoFieldKey, infoField);
        }

        // writing data
        writeDataMZ(template, header);

        // As in print, printing and finalize follow all replacements.
        template.print(file, printer);
        template.finalize();

    }

    /**
     * Write data into the given MZ template.     
     * @param template the TemplateReplacer
     * @param header the document
     */
    protected static void writeDataMZ( TemplateReplacer template, 
                                       Document header ) {
        
        // setup
        Application app = header.getApplication();
        Projectile projectile = 
            (Projectile)app.getComponentOfType(Projectile.class);
        Document customizingDoc = projectile.getCustomization("Projectile");

        // Both tables are keyed by the job's Job string. jobsInOffer holds the job documents and
        // jobsAsOfferLine the offer line pointing at each. A later line for the same job replaces
        // the earlier entry.
        Hashtable jobsInOffer = new Hashtable();
        Hashtable jobsAsOfferLine = new Hashtable();
        
        // HoursPerDay converts line hours into days (MT) in the job tables; it comes from a system
        // property and must be non-zero to give finite days.
        Value hoursPerDay = app.getSystemProperty("HoursPerDay");
        
        // Offer lines are read from the header's OfferLines links; lines or sources that fail to
        // load go to handleException and are skipped.
        ValueList offerLines = header.collectionValue("OfferLines");
        for (int i = 0; i < offerLines.size(); i++) {
            Value lineKey = new Value(offerLines.get(i).documentLinkValue());

            DocumentLink link = lineKey.documentLinkValue();
            Document offerLineDoc = null;
            Document sourceDoc = null;
            try {
                offerLineDoc = app.getDocument(link);
            } catch (DatastoreException ex) {
                app.handleException(ex);
            } catch (AccessException ex) {
                app.handleException(ex);
            }
            
            if (offerLineDoc != null) {
                try {
                    sourceDoc = app.getDocument(
                        offerLineDoc.get("Source").documentLinkValue());
                } catch (DatastoreException ex) {
                    app.handleException(ex);
                } catch (AccessException ex) {
                    app.handleException(ex);
                }
                if (sourceDoc != null) {
                    if (sourceDoc.getType().equals("Job")) {
                        // Only Job sources are indexed; budgets and items are handled in a second
                        // pass at the end.
                        String jobKey = sourceDoc.stringValue("Job");
                        
                        jobsInOffer.put(jobKey, sourceDoc);
                        jobsAsOfferLine.put(jobKey, offerLineDoc);
                    }
                }
            }
       }

        // This writer always uses RTF line breaks, regardless of DisplayOption.
        String newLine = "\\par ";
        // RTF list-item prefix placed before each job description in the APbezeichnung text.
        String newPoint = "{\\listtext\\pard\\plain\\f16\\fs20\\cgrid \\hich\\af16\\dbch\\af0\\loch\\f16 1.\\tab}";

        // This writer always uses the default currency, with no project-currency scaling and no
        // second currency.
        int printPrecision = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
        String printConstant = 
            projectile.getDefaultCurrency().stringValue("PrintConstant");

        double sum = header.doubleValue("Amount");
        double total = header.doubleValue("OfferTotal");
        String symbol1 = printConstant;
        // The euro sign replaces EUR under the same customizing flag as in writeData.
        if (customizingDoc!=null && 
            customizingDoc.hasValue("PrintEuroSymbol") && 
            customizingDoc.booleanValue("PrintEuroSymbol") &&
            printConstant.equals("EUR")) {
            symbol1 = "\u20AC"; // euro symbol
        }
        template.replace("Waehrung", symbol1);
        template.replace("Nettobetrag", StringUtils.printPrecision(sum, printPrecision));
        template.replace("Gesamtbetrag", StringUtils.printPrecision(total, printPrecision));

        // offer date
        Value temp;
        temp = header.hasValue("OfferDate") 
            ? header.get("OfferDate")
            : null;
        
        // overview of the projects
        String projektNummer = "";
        Document project = null;
        // ProjektNummer is filled with the project's Description. A lookup failure leaves it empty
        // and skips the project sections below.
        temp = header.hasValue("Project") 
            ? header.get("Project")
            : null;
        // project stays null when the header has no project, which also skips both job sections.
        if (temp!=null && !temp.isNull()) {
            try { 
                project = app.getDocument(temp.documentLinkValue());
                projektNummer = project.stringValue("Description");
            } catch (AccessException ex) {
                // ignore
            } catch (DataNotFoundException ex) {
                // ignore
            }
        }
        template.replace("ProjektNummer", projektNummer);
        
        // get the subprojects
        if (project != null) {
        Project projectUtil = new Project(project);
        CollectionDocument allProjects = projectUtil.getSubprojects(true);
        CollectionDocument allJobs = projectUtil.getJobs(false, true);
        
        // project description
        template.replacePosition(
            "Projekte", "Projektbezeichnung", 
            project.stringValue("Description") + newLine);
        
        // descriptionOfJobs collects the bullet list and tableRowString the table rows, each
        // restarted for every subproject below.
        String descriptionOfJobs = "";
        String tableRowString = "\\par ";
        Value jobTime = null;
        
        // Only jobs that appear on an offer line are listed. For each one a bullet text and a
        // fillTable row with days, currency symbol and price are appended.
        for (int jobCount = 0; jobCount < allJobs.getDocumentCount(); jobCount++) {
            Document currentJob = allJobs.getDocument(jobCount);
            Document matchingOfferLine = null;
            
            matchingOfferLine = 
                (Document)jobsAsOfferLine.get(currentJob.stringValue("Job"));

            // Jobs of the project without an offer line are skipped entirely.
            if (matchingOfferLine!=null) {
                descriptionOfJobs += 
                    newPoint + currentJob.stringValue("Description");
                // The separator depends on the position in the whole job list, not among matched
                // jobs, so the last matched entry ends with newLine when later jobs are unmatched.
                if (jobCount<allJobs.getDocumentCount()-1) {
                    descriptionOfJobs = descriptionOfJobs + newLine;
                } else {
                    descriptionOfJobs = descriptionOfJobs + "\\line";
                }
                // Days are hours divided by HoursPerDay, rounded to 2 places; for example, 16
                // hours at 8 per day give 2 MT.
                jobTime = new Value(matchingOfferLine.doubleValue("Hours") / 
                                    hoursPerDay.doubleValue());
                jobTime.round(2);
                
                // The price is rounded to 2 places before formatting with 2 decimals.
                Value priceValue = 
                    new Value(Value.round(
                        matchingOfferLine.doubleValue("AmountExternal"), 2));
                String priceExternal = 
                    StringUtils.printPrecision(priceValue.doubleValue(), 2);
                
                // Uses the four-value fillTable form: description, days with MT, symbol and price.
                tableRowString += 
                    fillTable(
                        currentJob.stringValue("Description"), 
                        jobTime.stringValue() + " MT ", 
                        symbol1, 
                        priceExternal);
            }
        }
        // The table text ends with an RTF line break after the last row.
        tableRowString = tableRowString + "\\line ";
        
        // print description of jobs of main project
        template.replacePosition("Projekte", "APbezeichnung", descriptionOfJobs);
        // The main project's bullet list and table are written as the first entry of the Projekte
        // block.
        template.replacePosition("Projekte", "APTabelle", tableRowString);
        
        // subprojects
        for (int projectCount = 0; projectCount < allProjects.getDocumentCount(); projectCount++) {
            Document currentProject = allProjects.getDocument(projectCount);
            template.replacePosition(
                "Projekte", "Projektbezeichnung", 
                currentProject.stringValue("Description") + newLine);

            // get jobs of this subproject
            Project currentUtil = new Project(currentProject);
            // The job collection is replaced for each subproject, and both strings are restarted.
            allJobs = currentUtil.getJobs(false, true);
            descriptionOfJobs = "";
            tableRowString = "\\par ";

            for (int jobCount = 0; jobCount < allJobs.getDocumentCount(); jobCount++) {
                Document currentJob = allJobs.getDocument(jobCount);
                Document matchingOfferLine = null;
                
                matchingOfferLine = 
                    (Document)jobsAsOfferLine.get(currentJob.stringValue("Job"));

                if (matchingOfferLine!=null) {
                    
                    descriptionOfJobs += 
                        newPoint + currentJob.stringValue("Description");
                    if (jobCount<allJobs.getDocumentCount()-1) {
                        descriptionOfJobs = descriptionOfJobs + newLine;
                    } else {
                        descriptionOfJobs = descriptionOfJobs + "\\line";
                    }
                    jobTime = new Value(matchingOfferLine.doubleValue("Hours") / 
                                        hoursPerDay.doubleValue());
                    jobTime.round(2);
                    Value priceValue = 
                        new Value(Value.round(
                            matchingOfferLine.doubleValue("AmountExternal"), 2));
                    String priceExternal = 
                        StringUtils.printPrecision(priceValue.doubleValue(), 2);

                    tableRowString += 
                        fillTable(
                            currentJob.stringValue("Description"), 
                            jobTime.stringValue() + " MT ", 
                            symbol1, 
                            priceExternal);
                }
            }
            // print description of jobs of this subproject
            template.replacePosition("Projekte", "APbezeichnung", descriptionOfJobs);
            template.replacePosition("Projekte", "APTabelle", tableRowString);
        }
        }

        // Budgets & Items
        String budgetString = "";
        String itemString = "";
        // Second pass over the offer lines: Budget and Item sources become three-value fillTable
        // rows with description, symbol and price. Other sources are skipped.
        for (int i = 0; i < offerLines.size(); i++) {
            Value lineKey = new Value(offerLines.get(i).documentLinkValue());

            DocumentLink link = lineKey.documentLinkValue();
            Document offerLineDoc = null;
            Document sourceDoc = null;
            try {
                offerLineDoc = app.getDocument(link);
            } catch (DatastoreException ex) {
                app.handleException(ex);
            } catch (AccessException ex) {
                app.handleException(ex);
            }
            if (offerLineDoc != null) {
                try {
                    sourceDoc = app.getDocument(
                        offerLineDoc.get("Source").documentLinkValue());
                } catch (DatastoreException ex) {
                    app.handleException(ex);
                } catch (AccessException ex) {
                    app.handleException(ex);
                }
                // A line whose source fails to load adds no row.
                if (sourceDoc != null) {
                    
                    Value extPrice = new Value(Value.round(offerLineDoc.doubleValue("AmountExternal"), 2));
                    String extPriceString = 
                        StringUtils.printPrecision(extPrice.doubleValue(), 2);
                    
                    // Budget rows and item rows are collected into separate strings for their own
                    // placeholders.
                    if(sourceDoc.getType().equals("Budget")) {
                        budgetString += 
                            fillTable(sourceDoc.stringValue("Description"), 
                                      symbol1,
                                      extPriceString,
                                      null);
                    } else if (sourceDoc.getType().equals("Item")) {
                        itemString += 
                            fillTable(sourceDoc.stringValue("Description"), 
                                      symbol1,
                                      extPriceString,
                                      null);
                    }
                }
            }
        }
        // Both placeholders are written even when empty.
        template.replace("Budgets", budgetString);
        template.replace("Items", itemString);
    }
    
    /**
     * Print to the given filename and printer.
     * @param file the file to print
     * @param header the document to print
     * @param printer the printer to print on
     */
    public static void printICD(String file, Document header, String printer) {

        // application context
        Application app = header.getApplication();

        // get the project document
        OfferHeader invUtil = new OfferHeader(header);
        Document projDoc = invUtil.getProjectDocument();

        // The project helper is created before the null test because the subproject branch passes
        // it to writeAddress.
        Project projectUtil = new Project(projDoc);

        // Nothing is printed when the offer has no project.
        if ( projDoc!=null ) {
            // check if the project is a subproject
            if ( projDoc.hasValue("ParentProject") &&
                 !projDoc.get("ParentProject").isNull() ) { 

                // A subproject prints the short template with a suffix inserted before .rtf: _VERT
                // when TemplateType starts with Vertrieb, otherwise _CONS. Example: a property
                // value short.rtf becomes short_CONS.rtf.
                String type = "_CONS";
                String invoiceTemplate = 
                    app.getSystemProperty("ApplicationPath").stringValue()
                    + File.separatorChar
                    + app.getSystemProperty("ShortOfferTemplate").stringValue();
                
                // TemplateType is read only when present and non-null; otherwise the suffix stays
                // _CONS.
                if ( projDoc.hasValue("TemplateType") &&
                    !projDoc.getValue("TemplateType").isNull() ) {
                    String templateType = projDoc.stringValue("TemplateType");
                    if ( templateType.startsWith("Vertrieb") ) {
                        type = "_VERT";
                    }
                }

                // The suffix goes before the first occurrence of .rtf; a path without it is used
                // unchanged.
                int index = invoiceTemplate.indexOf(".rtf");
                if ( index>-1 ) {
                    String before = invoiceTemplate.substring(0, index);
                    String after = invoiceTemplate.substring(index);
                    invoiceTemplate = before + type + after;
                }
                
                // open the template replacer
                TemplateReplacer template = new TemplateReplacer(invoiceTemplate);
                // Anschrift
                Map addressFieldMap = writeAddress(header, projectUtil, app);
                Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
                while (addressFieldIterator.hasNext()) {
                    String addressFieldKey = (String) addressFieldIterator.next();
                    String addressField = (String) addressFieldMap.get(addressFieldKey);
                    template.replace(addressFieldKey, addressField);
                }
        
                // Informationszeile
                Map infosMap = writeInfoLine(header);
                Iterator infoFieldIterator = infosMap.keySet().iterator();
                while (infoFieldIterator.hasNext()) {
                    String infoFieldKey = (String) infoFieldIterator.next();
                    String infoField = (String) infosMap.get(infoFieldKey);
                    template.replace(infoFieldKey, infoField);
                }
                
                // writing data
                writeData(template, header, PRINT_OFFER, "Undefined");
                
                // The subproject path fills the template like print with type 0 and no grouping
                // before printing.
                template.print(file, printer);
                template.finalize();
                
            } else {
                // this is a main project
                String invoiceTemplate = 
                    app.getSystemProperty("ApplicationPath").stringValue()
                    + File.separatorChar
                    + app.getSystemProperty("OfferTemplate").stringValue();

                // open the template replacer
                TemplateReplacer template = new TemplateReplacer(invoiceTemplate);
        
                // writing data
                writeDataICD(template, header);
                
                // A main project skips the address and info-line maps; only the fields written by
                // writeDataICD are filled before printing.
                template.print(file, printer);
                template.finalize();
            }
        }

    }

    /**
     * Collects source documents of the requested type from the offer lines. Items are taken as
     * they are. Jobs are taken only when their project's Project key equals that of projectDoc,
     * and with fetchPosition the offer line is added right after each job, so the result
     * alternates job and line.
     */
    public static CollectionDocument getPositionDocuments( 
        Application app, Document header, Document projectDoc, 
        String type, boolean fetchPosition ) {

        // ouput-collection
        CollectionDocument sourcesOfType = 
            new CollectionDocumentImpl(app, " ");
        
        // CollectionWith all OfferLines
        ValueList lines = header.collectionValue("OfferLines");

        for (int i = 0; i < lines.size(); i++) {

            // Get the next OfferLine
            Value lineKey = new Value(lines.get(i).documentLinkValue());
            DocumentLink link = lineKey.documentLinkValue();
            Document lineDoc = null;
            try {
                lineDoc = app.getDocument(link);
            } catch (DatastoreException ex) {
                app.handleException(ex);
            } catch (AccessException ex) {
                app.handleException(ex);
            }

            // Lines without a loaded document or without a Source link are skipped; lookup errors
            // go to handleException.
            if ( lineDoc!=null ) {
                // we need the source
                if ( lineDoc.hasValue("Source") &&
                    !lineDoc.get("Source").isNull() ) {

                    Document sourceDoc = null;
                    try {
                        sourceDoc = app.getDocument(
                            lineDoc.get("Source").documentLinkValue());
                    } catch (DatastoreException ex) {
                        app.handleException(ex);
                    } catch (AccessException ex) {
                        app.handleException(ex);
                    }

                    // Sources of any other type than the requested one are ignored.
                    if (sourceDoc != null &&
                        sourceDoc.getType().equals(type) ) {

                        // Items
                        if ( type.equals("Item") ) {

                            sourcesOfType.addDocument(sourceDoc);

                        } else {
                            // Jobs
                            
                            // get the project
                            if ( sourceDoc.hasValue("Project") &&
                                !sourceDoc.get("Project").isNull() ) {

                                Document pDoc = null;
                                try {
                                    pDoc = app.getDocument(
                                        sourceDoc.get("Project").documentLinkValue());
                                } catch (DatastoreException ex) {
                                    app.handleException(ex);
                                } catch (AccessException ex) {
                                    app.handleException(ex);
                                }

                                // The project match compares the Project string fields, not the
                                // links, and needs projectDoc to hold that field.
                                if ( pDoc!=null && 
                                    projectDoc.stringValue("Project").equals(pDoc.stringValue("Project"))) {
                                    // part of this project
                                    sourcesOfType.addDocument(sourceDoc);
                                    // With fetchPosition the pair order job then line is what
                                    // writeDataICD relies on when it reads two entries per job.
                                    if ( fetchPosition ) {
                                        sourcesOfType.addDocument(lineDoc);
                                    }
                                }
                            }                                
                        }
                    }
                }
            }
        }
        
        return sourcesOfType;
    }

    
    /**
     * Write data into the given ICD template.     
     * @param template the TemplateReplacer
     * @param header the offer header document
     */
    protected static void writeDataICD( TemplateReplacer template, 
        Document header ) {
        
        // setup
        Application app = header.getApplication();
        Projectile projectile = 
            (Projectile)app.getComponentOfType(Projectile.class);

        Document customizingDoc = projectile.getCustomization("Projectile");        

        String printConstant = 
            projectile.getDefaultCurrency().stringValue("PrintConstant");

        // Symbol for all ICD tables; the amounts themselves are printed without currency
        // conversion.
        String symbol1 = printConstant;
        if (customizingDoc!=null && 
            customizingDoc.hasValue("PrintEuroSymbol") && 
            customizingDoc.booleanValue("PrintEuroSymbol") &&
            printConstant.equals("EUR")) {
            symbol1 = "\u20AC"; // euro symbol
        }

        // Angebotsnummer
        String angebotsNummer = "";
        // AngebotsNummer is written before the project lookup, so it is filled even when the
        // project is missing.
        angebotsNummer = header.stringValue("Offer");
        template.replace("AngebotsNummer", angebotsNummer);

        // the project
        Value temp = header.hasValue("Project") 
            ? header.get("Project") : null;
        Document projDoc = null;
        if ( temp!=null && !temp.isNull() ) {
            try {
                projDoc = app.getDocument(temp.documentLinkValue());
            } catch (AccessException ex) {
                // ignore
            } catch (DataNotFoundException ex) {
                // ignore
            }
        }

        // Everything below needs the project; without one only AngebotsNummer is filled.
        if ( projDoc!=null ) {
            // get the project
            Project projectUtil = new Project(projDoc);
            // Each subproject is treated as a phase, both in the project list and in the phase
            // tables.
            CollectionDocument subProjects = projectUtil.getSubprojects(false);
            
            // WriteProject/-Phase
            String contentList = "";
            // Each phase gets a top-level RTF topic from project2RTFList, followed by one
            // sub-topic per job.
            for ( int projectIndex=0;projectIndex<subProjects.getDocumentCount();projectIndex++) {
                Document currentProject = subProjects.getDocument(projectIndex);
                contentList += project2RTFList("1", currentProject, "", symbol1, null);

                // fetchPosition true makes the collection hold job and offer line pairs, which the
                // loop below reads two at a time.
                CollectionDocument jobs = getPositionDocuments(
                    app, header, currentProject, "Job", true) ;
                for ( int jobIndex=0;jobIndex<jobs.getDocumentCount();jobIndex++ ) {
                    Document currentJob = jobs.getDocument(jobIndex);
                    // Advances to the paired offer line; the loop increment then moves on to the
                    // next job.
                    jobIndex ++;
                    Document currentOfferLine = jobs.getDocument(jobIndex);
                    
                    // getPrice returns hours and amount of the last offer line pointing at the
                    // same job; index 1 is the amount.
                    double[] figures = getPrice(app, header, currentJob);
                    double price = figures[1];
                    String priceString = StringUtils.printPrecision(price, 2);
                    contentList += 
                        project2RTFList("1", currentJob, priceString, symbol1, currentOfferLine);
                }                
            }
            // Projektliste receives all phase and job topics as one string.
            template.replace("Projektliste", contentList);
            
            // Write Tables
            Vector allItems = new Vector();
            Vector subSumNames = new Vector();
            Vector subSumFigures = new Vector();
            String tables = "";
            // Phase tables: the first job of a phase carries the table heading and the last
            // carries the sum row. A single-job phase adds a separate sum-only row. Each phase sum
            // is also stored for the summary table.
            for ( int projectIndex=0;projectIndex<subProjects.getDocumentCount();projectIndex++) {
                Document currentProject = subProjects.getDocument(projectIndex);
                // jobSum restarts for every phase.
                double jobSum = 0.0;
                
                CollectionDocument jobs = getPositionDocuments(
                    app, header, currentProject, "Job", false) ;
                for ( int jobIndex=0;jobIndex<jobs.getDocumentCount();jobIndex++ ) {
                    Document currentJob = jobs.getDocument(jobIndex);
                    
                    double[] figures = getPrice(app, header, currentJob);
                    double price = figures[1];
                    String priceString = StringUtils.printPrecision(price, 2);
                    
                    // data for job
                    jobSum += price;
                    // Example: the second phase with description X is titled 2. Phase "X" and its
                    // sum row is labelled Summe Phase 2.
                    String tableName = new Value(projectIndex+1).stringValue() 
                        + ". Phase " + "\"" +  currentProject.stringValue("Description") + "\"";
                    String tableDescription = "Tätigkeit / Leistung ";
                    String sumName = "Summe Phase " + new Value(projectIndex+1).stringValue();
                    String jobName = currentJob.stringValue("Description");
                       
                    // Phases without matched jobs produce no table and no subtotal entry.
                    if ( jobIndex==0 ) {
                        tables += job2RTF(
                            tableName, tableDescription, sumName, jobName, priceString, "", true, false);
                        // With only one job the sum goes into a separate row with empty job name
                        // and price.
                        if ( jobs.getDocumentCount()<2 ) {
                            String sumPriceString = StringUtils.printPrecision(jobSum, 2);
                            tables += job2RTF(
                                tableName, tableDescription, sumName, "", "", sumPriceString, false, true);
                            
                            subSumNames.addElement(
                                "Phase " + new Value(projectIndex+1).stringValue() + " " + 
                                currentProject.stringValue("Description"));
                            subSumFigures.addElement(sumPriceString);
                        }
                    } else {
                        // Middle jobs get neither heading nor sum row.
                        if ( jobIndex<jobs.getDocumentCount()-1 ) {
                            tables += job2RTF(
                                tableName, tableDescription, sumName, jobName, priceString, "", false, false);
                        } else {
                            String sumPriceString = StringUtils.printPrecision(jobSum, 2);
                            tables += job2RTF(
                                tableName, tableDescription, sumName, jobName, priceString, sumPriceString, false, true);

                            subSumNames.addElement(
                                "Phase " + new Value(projectIndex+1).stringValue() + " " + 
                                currentProject.stringValue("Description"));
                            subSumFigures.addElement(sumPriceString);
                        }
                    }
                }      
            }
            
            // next, print all Items
            CollectionDocument items = getPositionDocuments(
                app, header, projDoc, "Item", false) ;
            // Items are taken from the main project, and getPositionDocuments adds Item sources
            // without a project check.
            for ( int itemIndex=0;itemIndex<items.getDocumentCount();itemIndex++ ) {
                Document currentItem = items.getDocument(itemIndex);
                allItems.add(currentItem);
            }
            
            String itemTable = "";
            double sumItems = 0.0;
            for ( int itemIndex=0;itemIndex<allItems.size();itemIndex++ ) {
                Document currentItem = (Document)allItems.elementAt(itemIndex);
                
                double[] figures = getPrice(app, header, currentItem);
                double number = figures[0];
                // The item quantity is the offer line's Hours rounded to a whole number.
                number = Value.round(number, 0);
                double totalPrice = figures[1];                
                // The unit price is total over quantity; for example, 300 over 3 gives 100. A
                // quantity of zero gives 0.
                double singlePrice = number != 0.0 ? totalPrice / number : 0.0;
                
                // sumItems collects the item totals for the license sum row and the summary table.
                sumItems += totalPrice;
                String singlePriceString = StringUtils.printPrecision(singlePrice, 2);
                String totalPriceString = StringUtils.printPrecision(totalPrice, 2);

                // The row name is the item's Item key, not its description.
                String itemName = currentItem.stringValue("Item");
                
                String tableName = "Lizenzen ";
                // Items follow the same heading and sum pattern as phases, with Lizenzen as the
                // subtotal name.
                if ( itemIndex==0 ) {
                    itemTable += item2RTF(
                        itemName, tableName, singlePriceString, totalPriceString, "", true, false);
                    if ( allItems.size()<2 ) {
                        String sumPriceString = StringUtils.printPrecision(sumItems, 2);
                        itemTable += item2RTF(
                            "", tableName, "", "", sumPriceString, false, true);
                        subSumNames.addElement(
                            "Lizenzen ");
                        subSumFigures.addElement(sumPriceString);
                    }
                } else {
                    if ( itemIndex<allItems.size()-1 ) {
                        itemTable += item2RTF(
                            itemName, tableName, singlePriceString, totalPriceString, "", false, false);
                    } else {
                        String sumPriceString = StringUtils.printPrecision(sumItems, 2);
                        itemTable += item2RTF(
                            itemName, tableName, singlePriceString, totalPriceString, sumPriceString, false, true);
                        subSumNames.addElement(
                            "Lizenzen ");
                        subSumFigures.addElement(sumPriceString);
                    }
                }
            }

            // Tabellen receives the phase tables and Lizenzen the license table, each empty when
            // there is nothing to list.
            template.replace("Tabellen", tables);
            template.replace("Lizenzen", itemTable);
            
            // Write Summary Table
            String totalTable = "";
            double phaseSum = 0.0;
            // The summary table reads each stored subtotal string back into a double through Value
            // and sums them, so the grand total is built from the already formatted figures.
            for ( int phaseIndex=0;phaseIndex<subSumNames.size();phaseIndex++) {

                String priceString = (String)subSumFigures.elementAt(phaseIndex);
                // Parsing depends on Value reading the format that printPrecision produced.
                double price = new Value(priceString).doubleValue();
                
                // data for job
                phaseSum += price;
                String tableName = "Projektpreis ohne Optionen";
                String tableDescription = "Einzelsummen";
                String sumName = "Gesamtsumme";
                String jobName = (String)subSumNames.elementAt(phaseIndex);
                
                // Same heading and sum pattern as the phase tables, with the subtotal names as row
                // labels.
                if ( phaseIndex==0 ) {
                    totalTable += job2RTF(
                        tableName, tableDescription, sumName, jobName, priceString, "", true, false);
                    if ( subSumNames.size()<2 ) {
                        String sumPriceString = StringUtils.printPrecision(phaseSum, 2);
                        totalTable += job2RTF(
                            tableName, tableDescription, sumName, "", "", sumPriceString, false, true);
                    }
                } else {
                    if ( phaseIndex<subSumNames.size()-1 ) {
                        totalTable += job2RTF(
                            tableName, tableDescription, sumName, jobName, priceString, "", false, false);
                    } else {
                        String sumPriceString = StringUtils.printPrecision(phaseSum, 2);
                        totalTable += job2RTF(
                            tableName, tableDescription, sumName, jobName, priceString, sumPriceString, false, true);
                    }
                }
            }
            template.replace("Summen", totalTable);
        }
    }

    /**
     * Get the hours and price of the offer line belonging to the given document.
     * @param app the application
     * @param header the offer header
     * @param sourceDoc the job or item
     * @return two figures, hours and price
     */
    protected static double[] getPrice(Application app, Document header,
            Document sourceDoc) {
        
        // Both figures start at 0.0 and stay there when no offer line matches.
        double[] result = new double[2];
        result[0] = 0.0;
        result[1] = 0.0;
        
        // All offer lines are scanned. When several lines reference the same job or item, the last
        // one wins.
        ValueList lines = header.collectionValue("OfferLines");

        for (int i = 0; i < lines.size(); i++) {

            // Get the next OfferLine
            Value lineKey = new Value(lines.get(i).documentLinkValue());
            DocumentLink link = lineKey.documentLinkValue();
            Document lineDoc = null;
            try {
                lineDoc = app.getDocument(link);
            } catch (DatastoreException ex) {
                app.handleException(ex);
            } catch (AccessException ex) {
                app.handleException(ex);
            }

            if ( lineDoc!=null ) {
                // we need the source
                if ( lineDoc.hasValue("Source") &&
                    !lineDoc.get("Source").isNull() ) {

                    Document sDoc = null;
                    try {
                        sDoc = app.getDocument(
                            lineDoc.get("Source").documentLinkValue());
                    } catch (DatastoreException ex) {
                        app.handleException(ex);
                    } catch (AccessException ex) {
                        app.handleException(ex);
                    }

                    // Jobs match on the Job key and items on the Item key, and only when both
                    // documents have the same type.
                    if (sDoc!=null &&
                        sourceDoc.getType().equals("Job") &&
                        sDoc.getType().equals("Job") ) {
                        if ( sourceDoc.stringValue("Job").equals(sDoc.stringValue("Job")) ) {
                            result[0] = lineDoc.doubleValue("Hours");
                            result[1] = lineDoc.doubleValue("AmountExternal");
                        }
                    } else if (sDoc!=null &&
                        sourceDoc.getType().equals("Item") &&
                        sDoc.getType().equals("Item") ) {
                        // The Hours of an item line is its quantity, as used by writeDataICD.
                        if ( sourceDoc.stringValue("Item").equals(sDoc.stringValue("Item")) ) {
                            result[0] = lineDoc.doubleValue("Hours");
                            result[1] = lineDoc.doubleValue("AmountExternal");
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Builds RTF for one license row. It is optionally preceded by the section heading and column
     * header and followed by the bold sum row. The total and sum cells are fields whose fldrslt
     * carries the passed totalPrice and sumPrice strings as their shown results.
     */
    public static String item2RTF( String itemName, String tableName,
            String singlePrice, String totalPrice, String sumPrice, boolean withHeader, boolean withSum ) {

        String licenseHeaderString = "";
        // The heading with its column titles is added only for the first row of the table.
        if ( withHeader ) {
            licenseHeaderString +=
                "\\par {\\*\\bkmkstart _Ref522526698}{\\*\\bkmkstart _Toc522671346}{\\listtext\\pard\\plain\\s2 ";
            licenseHeaderString +=
                "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 10.4\\tab}}\\pard\\plain \\s2\\fi-851\\li851";
            licenseHeaderString +=
                "\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright ";
            licenseHeaderString +=
                "\\b\\f1\\lang1031\\cgrid {Lizenzen (Projektpreis){\\*\\bkmkend _Ref522526698}{\\*\\bkmkend _Toc522671346}";
            licenseHeaderString +=            
                "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
            licenseHeaderString +=
                "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
            licenseHeaderString +=
                "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
            licenseHeaderString +=
                "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx5387\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs";
            licenseHeaderString +=
                "\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx7230";
            licenseHeaderString +=
                "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
            licenseHeaderString +=
                "\\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180";
            licenseHeaderString +=
                "\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {\\b ";
            licenseHeaderString +=
                tableName +
                "\\cell }\\pard \\s17\\qc\\sb60\\sa60\\sl180\\slmult0";
            licenseHeaderString +=
                "\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Einzelpreis in Euro\\cell Kosten in Euro\\cell ";
            licenseHeaderString +=
                "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\b \\row }";
        }
        
        String licenseRowString = "";
        licenseRowString +=
            "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb";
        licenseRowString +=
            "\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
        licenseRowString +=            
            "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 ";
        licenseRowString +=
            "\\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx5387\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl";
        licenseRowString +=
            "\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt";
        licenseRowString +=
            "\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 ";
        licenseRowString +=
            "\\cltxlrtb \\cellx9072\\pard\\plain \\s17\\sb60\\sa60\\sl180\\slmult0";
        licenseRowString +=
            "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid ";
        // The item name is inserted as given, without RTF escaping.
        licenseRowString +=            
            "{" + itemName + "\\cell }\\pard ";
        licenseRowString +=
            "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
        licenseRowString +=            
            "{" + singlePrice + "\\cell }";
        // The Java double backslash yields a single backslash in the RTF, giving the field's
        // number-format switch.
        licenseRowString +=
            "{\\field{\\*\\fldinst { = A2 * B2 \\\\# #.##0,00 }}{\\fldrslt {\\lang1024 " +
            totalPrice +
            "}}}{\\cell }";
        licenseRowString +=
            "\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs20\\lang1031\\cgrid {\\row }\\pard ";
        licenseRowString +=
           "\\nowidctlpar\\widctlpar\\adjustright ";
        
        String sumString = "";
        // The sum row is added only for the last row of the table.
        if ( withSum ) {
            sumString +=
                "{ }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
            sumString +=
                "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
            sumString +=
                "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
            sumString +=
                "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
            sumString +=
                "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
            sumString +=
                "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
            sumString +=
                "\\f1\\fs18\\lang1031\\cgrid {\\b Summe Lizenzen \\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
            sumString +=
                "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright {\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ";
            sumString +=
                "{\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 " +
                sumPrice + "}}}{\\b ";
            sumString +=
                "{\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
            sumString +=
                "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {";
        }
        
        // Heading, row and sum parts are concatenated in that order.
        return licenseHeaderString + licenseRowString + sumString;        
    }

    /**
     * Create the RTF table list entry for the given Project/Phase.
     * @param number current level, start it with 1, 1.1 ...
     * @param projectDoc the document to print
     * @param price summarized price
     * @param currency summarized currency
     * @param offerLine OfferLine belonging to this job
     * @return the RTF list
     */
    public static String project2RTFList( 
        String number, Document projectDoc, String price, String currency,
        Document offerLine ) {
        
        // Callers append each returned string to one running text.
        String result = "";
        
        // Documents of type Project produce a new-page top-level heading with the description and
        // the project's additional texts. Any other document is handled as a job: it gets a
        // second-level heading with the offer line's texts, then paragraphs with the description,
        // price and currency.
        if ( projectDoc.getType().equals("Project") ) {
            
            String projectDescription = "";
            
            if ( projectDoc.hasValue("Description") &&
                !projectDoc.get("Description").isNull() ) {
                projectDescription = projectDoc.stringValue("Description");
            }
            
            // additional text of the project
            Document detail = projectDoc.getAdditionalInformation(false);
            String additionalText = "";
            if (detail != null) {
                // Additional texts here are joined with spaces, unlike the paragraph-break joins
                // in writeData.
                for (int i = 1; i < 10; i++) {
                    if (detail.hasValue("Text0" + new Value(i).stringValue()) &&
                        !detail.get("Text0" + new Value(i).stringValue()).isNull()) {
                        additionalText = additionalText +
                            detail.get("Text0" + new Value(i).stringValue()).stringValue() +
                            " ";
                    }
                }
                if (detail.hasValue("Text10") &&
                    !detail.get("Text10").isNull()) {
                    additionalText = additionalText +
                        detail.get("Text10").stringValue() + " ";
                }
            }

            String mainTopic = "";
            // The heading opens with a page break and bookmarks, and ends inside an open group
            // that the next topic continues.
            mainTopic +=
                "\\par {\\listtext\\pard\\plain\\s1 \\b\\f1\\fs28\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5\\tab}}";
            mainTopic +=
                "\\pard\\plain \\s1\\qj\\fi-1134\\li1134\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab";
            mainTopic +=
                "\\tx432\\tx851\\ls47\\outlinelevel0\\adjustright \\b\\f1\\fs28\\lang1031\\cgrid {\\page ";
            mainTopic +=
                "{\\*\\bkmkstart _Toc532377476}{\\*\\bkmkstart _Toc433691178}{";
            mainTopic +=
                "\\*\\bkmkstart _Toc433794330}" + projectDescription +
                "{\\*\\bkmkend _Toc532377476}";
            mainTopic +=
                "\\par }\\pard\\plain \\s19\\qj\\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031";
            // The text group is left open; the string returned for the next entry starts with a
            // paragraph break inside it.
            mainTopic +=
                "\\cgrid {" + additionalText;
            
            result = mainTopic;
            
        } else {
            // sub-Project -> this is a Job
            
            String additionalText = "";
            // Job texts come from the offer line, not the job, and are empty when no line is
            // passed.
            if (offerLine != null) {
                Document detail = offerLine.getAdditionalInformation(false);
                if (detail != null) {
                    for (int i = 1; i < 10; i++) {
                        if (detail.hasValue("Text0" + new Value(i).stringValue()) &&
                            !detail.get("Text0" + new Value(i).stringValue()).isNull()) {
                            additionalText = additionalText +
                                detail.get("Text0" + new Value(i).stringValue()).stringValue() +
                                " ";
                        }
                    }
                    if (detail.hasValue("Text10") &&
                        !detail.get("Text10").isNull()) {
                        additionalText = additionalText +
                            detail.get("Text10").stringValue() + " ";
                    }
                }
            }

            String subTopic = "";
            subTopic +=
                "\\par {\\*\\bkmkstart _Toc532377477}{\\listtext\\pard\\plain\\s2 ";
            subTopic +=
                "\\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 5.1\\tab}}\\pard\\plain ";
            subTopic +=
                "\\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\jclisttab\\tx576\\tx851";
            subTopic +=
                "\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {";
            subTopic +=
                "{\\*\\bkmkend _Toc532377477}";
            subTopic +=
                "\\par }\\pard\\plain \\nowidctlpar\\widctlpar\\adjustright \\f1\\fs22\\lang1031\\cgrid {" +
                additionalText;
            
            // Closes the text group, then prints a fixed lead-in, the job description and the
            // price with currency on separate paragraphs.
            String paragraph = "";
            paragraph +=
                "\\par \\par }\\pard \\qj\\nowidctlpar\\widctlpar\\adjustright {\\fs20 Aufwand für die Beispiel AG ";
            paragraph += 
                "\\par " + projectDoc.stringValue("Description");
            paragraph += 
                "\\par " + price + " " + currency;

            // The heading and the paragraph are joined for the job entry.
            result = subTopic + paragraph;
        }
        
        return result;
    }
    
    /**
     * Write a job as a table into RTF
     * @param tableName table name
     * @param description description of the columns
     * @param sumName name of the summary
     * @param jobName job name
     * @param price price
     * @param sumPrice summarized price of all jobs
     * @param withHeader some jobs will not start with a header
     * @param withSum some jobs will not end with a summ row
     * @return the String for RTF
     */
    public static String job2RTF( 
            String tableName, String description, String sumName,
            String jobName, String price, String sumPrice,
            boolean withHeader, boolean withSum ) {
        
        // withHeader adds the heading with tableName and the column header row; withSum adds a
        // bold sum row labelled sumName with sumPrice as its field result. Callers set withHeader
        // only for a table's first row and withSum only for its last.
        String topic = "";
        if ( withHeader ) {
            topic +=
            "\\par {\\listtext\\pard\\plain\\s2 \\b\\f1\\cgrid \\hich\\af1\\dbch\\af0\\loch\\f1 ";
            topic +=
                "10.1\\tab}}\\pard\\plain \\s2\\fi-851\\li851\\sb240\\sa120\\keepn\\nowidctlpar\\widctlpar\\";
            topic +=
                "tx851\\ls47\\ilvl1\\outlinelevel1\\adjustright \\b\\f1\\lang1031\\cgrid {" + tableName;
        }
        
        String tableHeaderString = "";
        // The column header shows description in the first column and a fixed cost title in the
        // second.
        if ( withHeader ) {
            tableHeaderString +=
                "\\par }\\trowd \\trgaph70\\trhdr\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
            tableHeaderString +=
                "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
            tableHeaderString +=
                "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
            tableHeaderString +=
                "\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
            tableHeaderString +=
                "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\clcbpat8\\cltxlrtb ";
            tableHeaderString +=
                "\\cellx9072\\pard\\plain \\s36\\sb60\\sa60\\sl180\\slmult0";
            tableHeaderString +=
                "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {\\b " +
                description + "\\cell ";
            tableHeaderString +=
                "}\\pard \\s36\\qc\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright {\\b Kosten in Euro\\cell ";
            tableHeaderString +=
                "}\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright";
            tableHeaderString +=
                "\\f1\\fs22\\lang1031\\cgrid {\\b \\row }\n\n";
        }

        String tableRowString = "";
        // The job row is always emitted: jobName in the first cell and price as the shown result
        // of a field in the second.
        tableRowString =
            "\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 ";
        tableRowString +=
            "\\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
        tableRowString +=            
            "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb";
        tableRowString +=
            "\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 ";
        tableRowString +=
            "\\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
        tableRowString +=
            "\\s36\\sb60\\sa60\\sl180\\slmult0";
        tableRowString +=
            "\\nowidctlpar\\widctlpar\\intbl\\adjustright \\f1\\fs18\\lang1031\\cgrid {" + jobName;
        tableRowString +=
            "\\cell }\\pard \\s36\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright ";
        // The field instruction refers to a bookmark name; the printed value is the passed price
        // until the field is recalculated.
        tableRowString +=
            "{\\field{\\*\\fldinst { =Installation1 \\\\# \"}{#.##0,00}\"";
        tableRowString +=
            "{\" }}{\\fldrslt {\\lang1024 " + price + "}}}{\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
        tableRowString +=
            "\\f1\\fs22\\lang1031\\cgrid {\\row }\\pard \\nowidctlpar\\widctlpar\\adjustright \n\n";

        String sumString = "";
        // The sum row closes the table and opens a new group for the text that follows.
        if ( withSum ) {
            sumString +=
                "{ }\\trowd \\trgaph70\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 ";
            sumString +=
                "\\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 ";
            sumString +=
                "\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 \\clbrdrb\\brdrs\\brdrw10 \\clbrdrr";
            sumString +=
                "\\brdrs\\brdrw10 \\cltxlrtb \\cellx7230\\clvertalt\\clbrdrt\\brdrs\\brdrw10 \\clbrdrl\\brdrs\\brdrw10 ";
            sumString +=
                "\\clbrdrb\\brdrs\\brdrw10 \\clbrdrr\\brdrs\\brdrw10 \\cltxlrtb \\cellx9072\\pard\\plain ";
            sumString +=
                "\\s17\\sb60\\sa60\\sl180\\slmult0\\nowidctlpar\\widctlpar\\intbl\\adjustright ";
            sumString +=
                "\\f1\\fs18\\lang1031\\cgrid {\\b " + sumName + "\\cell }\\pard \\s17\\sb60\\sa60\\sl180\\slmult0";
            sumString +=
                "\\nowidctlpar\\widctlpar\\intbl\\tqdec\\tx1208\\adjustright {\\*\\bkmkstart Summe1P}{\\field{\\*\\fldinst ";
            sumString+=
                "{\\b  =SUM(B2:B6) \\\\# \"#.##0,00\" }}{\\fldrslt {\\b\\lang1024 " +
                sumPrice + "}}}{\\b ";
            sumString +=
                "{\\*\\bkmkend Summe1P}\\cell }\\pard\\plain \\nowidctlpar\\widctlpar\\intbl\\adjustright ";
            sumString +=
                "\\f1\\fs20\\lang1031\\cgrid {\\b \\row }\\pard \\nowidctlpar\\widctlpar\\adjustright {\n\n";
        }
        
        // The parts are concatenated in order: heading, column header, job row and sum row.
        return topic + tableHeaderString + tableRowString + sumString;
    }

    /**
     * Collect the captions of the employees of all jobs in this offer.
     * @param header offer header
     * @return the set of employee captions
     */
    private static Set<String> countEmployeesInvolved(Document header) {
        
        // The HashSet drops duplicate captions, so an employee on several jobs counts once.
        Set<String> employeeSet = new HashSet<>();
        
        // get the application
        Application app = header.getApplication();
    
        // get all lines
        ValueList lines = header.collectionValue("OfferLines");
    
        // Lines or sources that fail to load go to handleException and add nothing.
        for (int i = 0; i < lines.size(); i++) {
            
            Value lineKey = new Value(lines.get(i).documentLinkValue());
            DocumentLink link = lineKey.documentLinkValue();
            Document offerLineDoc = null;
            Document sourceDoc = null;
            try {
                offerLineDoc = app.getDocument(link);
            } catch (DatastoreException ex) {
                app.handleException(ex);
            } catch (AccessException ex) {
                app.handleException(ex);
            }
            
            if (offerLineDoc != null) {
                
                try {
                    sourceDoc = app.getDocument(
                        offerLineDoc.get("Source").documentLinkValue());
                        
                } catch (DatastoreException ex) {
                    app.handleException(ex);
                } catch (AccessException ex) {
                    app.handleException(ex);
                }
                
                if ( sourceDoc!=null ) {
                    
                    if ( sourceDoc.getType().equals("Job") ) {
                        
                        // The set holds the caption of each job's Employee link, as written to
                        // NamenMitarbeiter.
                        employeeSet.add(
                            app.getCaption(sourceDoc.documentLinkValue("Employee"), false));
                    }
                }
            }
        }
        
        return employeeSet;
    }
    
    /**
     * Fill the information in the invoice template for the milestones.
     * @param projectDoc Project document
     * @param template template to write
     */
    private static void printMilestones( Document projectDoc, TemplateReplacer template ) {
        
        // get the application
        Application app = projectDoc.getApplication();
        
        // collection of all relevant milepstones
        ValueList milestones = projectDoc.collectionValue("Milestones");
        // Holds the milestones that loaded, in link order, for the payments block written after
        // the milestone table.
        CollectionDocument invoiceRelevantMSDocs = new CollectionDocumentImpl(app);
        
        // With no milestones, every field of both blocks gets a single space.
        if ( milestones.size()<1 ) {
            
            template.replacePosition("Meilensteine", "Name", " ");
            template.replacePosition("Meilensteine", "Termin", " ");
            template.replacePosition("Meilensteine", "Betrag", " ");
            template.replacePosition("Meilensteine", "Ziel", " ");
            template.replacePosition("Meilensteine", "Index", " ");
            
            template.replacePosition("MeilensteineZahlung", "Name", " ");
            template.replacePosition("MeilensteineZahlung", "Rate", " ");
            
        } else {
            
            // Each milestone link is loaded with access control off. Unreadable milestones are
            // skipped silently, and datastore errors are logged.
            for ( int m=0; m<milestones.size();m++ ) {
                
                DocumentLink msLink = milestones.get(m).documentLinkValue();
                msLink.setAccessControl(false);
                try {
                    Document msDoc = app.getDocument(msLink);
                    
                    if ( msDoc!=null ) {
                        
                        // add to collection for installment
                        invoiceRelevantMSDocs.addDocument(msDoc);
                        
                        // write milestone in table
                        template.replacePosition(
                            "Meilensteine", "Name", msDoc.stringValue("Description"));
                        // The date is formatted with getDateString and read without a null test.
                        template.replacePosition(
                            "Meilensteine", "Termin", msDoc.dateValue("Date").getDateString());
                        // Betrag shows InvoiceAmount when the field exists, otherwise 0 with 2
                        // decimals.
                        if ( msDoc.hasValue("InvoiceAmount") ) {
                            template.replacePosition(
                                "Meilensteine", "Betrag", StringUtils.printPrecision(
                                    msDoc.doubleValue("InvoiceAmount"), 2));
                        } else {
                            template.replacePosition(
                               "Meilensteine", "Betrag", StringUtils.printPrecision(0.0, 2));
                        }
                        // The index counts all milestone links, so a skipped one leaves a gap: the
                        // third link prints 3. Zahlung even if the second failed.
                        template.replacePosition(
                            "Meilensteine", "Index", "" + (m+1) + ". Zahlung");
                        
                        // Ziel is the Acceptance caption for every milestone except the last link,
                        // which gets General Acceptance. If the last link cannot be loaded, no row
                        // gets the latter.
                        if ( m<milestones.size()-1 ) {
                            template.replacePosition(
                                "Meilensteine", "Ziel", app.getCaption("Printing","Acceptance"));
                        } else {
                            template.replacePosition(
                                "Meilensteine", "Ziel", app.getCaption("Printing","General Acceptance"));
                        }                        
                    }
                } catch ( AccessException ex ) {
                    // do nothing, this milestone cannot be added
                } catch ( DatastoreException ex ) {
                    app.log(ex);
                }
            }
            
            // When every link failed, the payments block is filled with spaces like the empty
            // case.
            if ( invoiceRelevantMSDocs.getDocumentCount()<1 ) {
                template.replacePosition("MeilensteineZahlung", "Name", " ");
                template.replacePosition("MeilensteineZahlung", "Rate", " ");
            }
            // write payments table
            for ( int m=0; m<invoiceRelevantMSDocs.getDocumentCount();m++ ) {
                // The payments block lists the same loaded milestones in the same order.
                Document msDoc = invoiceRelevantMSDocs.getDocument(m);
                
                String rateAbs = "";
                String ratePrc = "";
                
                // rateAbs holds the percentage and ratePrc the amount, giving text of the form
                // percentage% / amount. Example: 30 and 3000 print as 30 and 3000 each with 2
                // decimals around the % / separator.
                if ( msDoc.hasValue("InvoiceAmount") &&
                     !msDoc.getValue("InvoiceAmount").isNull() ) {
                    
                    double amount = msDoc.doubleValue("InvoiceAmount");
                    ratePrc = StringUtils.printPrecision(amount, 2);
                    
                }
                if ( msDoc.hasValue("Percentage") &&
                     !msDoc.getValue("Percentage").isNull() ) {
                    
                    double percentage = msDoc.doubleValue("Percentage");
                    rateAbs = StringUtils.printPrecision(percentage, 2);
                }
               
                // Missing values leave their side of the separator empty.
                String rate = rateAbs + "% / " + ratePrc;

                template.replacePosition(
                    "MeilensteineZahlung", "Name", msDoc.stringValue("Description"));
                template.replacePosition(
                    "MeilensteineZahlung", "Rate", rate);
                
            }
        }
    }
    
    /**
     * Collects the payment plans of every Contract linked to the project and writes them to the
     * Zahlungsplaene block. It numbers them and adds Acceptance captions in the same way as
     * milestones. With no plans, every field gets a single space.
     */
    private static void printContracts( Document projectDoc, TemplateReplacer template ) {
        
        // get the application
        Application app = projectDoc.getApplication();
    
        // find contracts of this project, allow multiple contracts
        CollectionDocument contracts = new CollectionDocumentImpl(app);
        // Plans are collected across all contracts first, so numbering runs continuously over
        // them.
        CollectionDocument paymentPlans = new CollectionDocumentImpl(app);
        
        Query query = new Query();
        query.setDocumentType("Contract");
        query.setAccessControl(false);
        // The query matches Contract documents whose Project equals a link to projectDoc, with
        // access control off.
        query.add(
            Query.exp("Project", "=", new Value(projectDoc.createDocumentLink())));
        contracts = app.performQuery(query);
        
        for ( int contractIndex=0;contractIndex<contracts.getDocumentCount();contractIndex++ ) {
            
            Document contractDoc = contracts.getDocument(contractIndex);
            ValueList payments = contractDoc.collectionValue("PaymentPlans");
            
            // Each plan link is loaded with access control off; unreadable plans are skipped and
            // datastore errors logged.
            for ( int planIndex=0;planIndex<payments.size();planIndex++ ) {
                DocumentLink link = payments.get(planIndex).documentLinkValue();
                link.setAccessControl(false);
                try {
                    Document planDoc = app.getDocument(link);
                    
                    if ( planDoc!=null ) {
                        paymentPlans.addDocument(planDoc);
                    }
                } catch ( AccessException ex ) {
                    // do nothing, this payment plan cannot be added
                } catch ( DatastoreException ex ) {
                    app.log(ex);
                }
            }
        }
        
        // The empty case writes spaces into all five fields.
        if ( paymentPlans.getDocumentCount()<1 ) {
            template.replacePosition("Zahlungsplaene", "Name", " ");
            template.replacePosition("Zahlungsplaene", "Termin", " ");
            template.replacePosition("Zahlungsplaene", "Betrag", " ");
            template.replacePosition("Zahlungsplaene", "Ziel", " ");
            template.replacePosition("Zahlungsplaene", "Index", " ");    
        } else {
        
            // write payments table
            int max = paymentPlans.getDocumentCount();
            // Unlike milestones, only loaded plans are counted, so the index and the final General
            // Acceptance row follow the loaded plans.
            for ( int m=0; m<max;m++ ) {
                Document paymentPlanDoc = paymentPlans.getDocument(m);
                              
                // write payment plan in table
                template.replacePosition(
                    "Zahlungsplaene", "Name", paymentPlanDoc.stringValue("Description"));
                
                String paymentDate = "";
                // An empty date prints as empty text.
                if ( !paymentPlanDoc.getValue("Date").isNull() ) {
                    paymentDate = paymentPlanDoc.dateValue("Date").getDateString();
                }
                template.replacePosition(
                    "Zahlungsplaene", "Termin", paymentDate);
                
                // Betrag shows InvoiceAmount when the field exists, otherwise 0 with 2 decimals.
                if ( paymentPlanDoc.hasValue("InvoiceAmount") ) {
                    template.replacePosition(
                        "Zahlungsplaene", "Betrag", StringUtils.printPrecision(
                            paymentPlanDoc.doubleValue("InvoiceAmount"), 2));
                } else {
                    template.replacePosition(
                       "Zahlungsplaene", "Betrag", StringUtils.printPrecision(0.0, 2));
                }
                template.replacePosition(
                    "Zahlungsplaene", "Index", "" + (m+1) + ". Zahlung");
                
                // Every plan but the last gets the Acceptance caption.
                if ( m<max-1 ) {
                    template.replacePosition(
                        "Zahlungsplaene", "Ziel", app.getCaption("Printing","Acceptance"));
                } else {
                    template.replacePosition(
                        "Zahlungsplaene", "Ziel", app.getCaption("Printing","General Acceptance"));
                }                        
            }
        }
    }
    
    /**
     * Returns false only for fixed-price projects (TypeCommision Festpreis) that have no loadable
     * payment plan on any of their contracts. Every other case, including an unset commission
     * type, returns true. It uses the same contract query as printContracts.
     */
    public static boolean checkPaymentPlans( Document offer ) {
        
        boolean ok = true;
        
        OfferHeader offUtil = new OfferHeader(offer);
        Document projDoc = offUtil.getProjectDocument();

        // An unset commission type counts as Aufwand, which skips the check.
        String typeCommission = "Aufwand";
        if (!projDoc.getValue("TypeCommision").isNull()) {
            typeCommission = projDoc.stringValue("TypeCommision");
        }  
        
        // Only the exact value Festpreis triggers the contract search.
        if ( typeCommission.equals("Festpreis") ) {
            
            // get the application
            Application app = projDoc.getApplication();
        
            // find contracts of this project, allow multiple contracts
            CollectionDocument contracts = new CollectionDocumentImpl(app);
            CollectionDocument paymentPlans = new CollectionDocumentImpl(app);
            
            Query query = new Query();
            query.setDocumentType("Contract");
            query.setAccessControl(false);
            query.add(
                Query.exp("Project", "=", new Value(projDoc.createDocumentLink())));
            // Contracts are matched by the project link, with access control off.
            contracts = app.performQuery(query);
            
            for ( int contractIndex=0;contractIndex<contracts.getDocumentCount();contractIndex++ ) {
                
                Document contractDoc = contracts.getDocument(contractIndex);
                ValueList payments = contractDoc.collectionValue("PaymentPlans");
                
                for ( int planIndex=0;planIndex<payments.size();planIndex++ ) {
                    DocumentLink link = payments.get(planIndex).documentLinkValue();
                    link.setAccessControl(false);
                    try {
                        Document planDoc = app.getDocument(link);
                        
                        if ( planDoc!=null ) {
                            paymentPlans.addDocument(planDoc);
                        }
                    } catch ( AccessException ex ) {
                        // do nothing, this payment plan cannot be added
                    } catch ( DatastoreException ex ) {
                        app.log(ex);
                    }
                }
            }
            
            // A plan that failed to load does not count, so unreadable plans alone make the check
            // fail.
            if ( paymentPlans.getDocumentCount()<1 ) {
                ok = false;
            }
        }
        
        return ok;
    }
    
    /**
     * Sums hours and AmountExternal per occupation link over all Job lines. It writes one Phasen
     * row per occupation with day rate, days and amount, followed by the totals with an optional
     * risk surcharge.
     */
    private static void printOccupationTable( 
        Document offerHeader, Document projDoc, TemplateReplacer template,
        byte printType ) {
        
        // get application
        Application app = offerHeader.getApplication();
        
        // get all lines
        ValueList lines = offerHeader.collectionValue("OfferLines");

        // Both maps use the same DocumentLink keys, compared through DocumentLink's equals and
        // hashCode; every key put into one map is also put into the other.
        Map occupationAmountsMap = new HashMap();
        Map occupationHoursMap = new HashMap();
        
        for (int i = 0; i < lines.size(); i++) {

            Value lineKey = new Value(lines.get(i).documentLinkValue());
            
            DocumentLink link = lineKey.documentLinkValue();
            Document olDoc = null;
            Document sourceDoc = null;
            
            try {
                olDoc = app.getDocument(link);
            } catch (DatastoreException ex) {
                app.log(ex);
            } catch (AccessException ex) {
                app.log(ex);
            }
            
            if ( olDoc!=null ) {
                try {
                    sourceDoc = app.getDocument(
                        olDoc.get("Source").documentLinkValue());
                } catch (DatastoreException ex) {
                    app.handleException(ex);
                } catch (AccessException ex) {
                    app.handleException(ex);
                }                    
    
                if ( sourceDoc!=null ) {
                    
                    if ( sourceDoc.getType().equals("Job") ) {
                        
                        // get occupation
                        DocumentLink occupationLink = sourceDoc.documentLinkValue("Occupation");
                        
                        // collect summary
                        double hours = olDoc.doubleValue("Hours");
                        // Each Job line adds its hours and amount to the running sums of its
                        // occupation.
                        double extAmount= olDoc.doubleValue("AmountExternal");
                        
                        // get sums for occ
                        Double hoursSum = new Double(0.0);
                        Double amountSum = new Double(0.0);
                        
                        // hours
                        if ( occupationHoursMap.containsKey(occupationLink) ) {
                            hoursSum = (Double)occupationHoursMap.get(occupationLink);
                        } 
                        
                        // The sums are stored as new Double objects each time, starting from 0.0
                        // for a new key.
                        hoursSum = new Double(hoursSum.doubleValue() + hours );
                        occupationHoursMap.put(occupationLink, hoursSum);
                        
                        // amounts
                        if ( occupationAmountsMap.containsKey(occupationLink) ) {
                            amountSum = (Double)occupationAmountsMap.get(occupationLink);
                        } 
                        
                        amountSum = new Double(amountSum.doubleValue() + extAmount );
                        occupationAmountsMap.put(occupationLink, amountSum);
                    }
                }
            }
        }

        // When no Job lines exist, one Phasen row of spaces is written, followed by zero totals.
        if ( occupationAmountsMap.size()<1 ) {
            template.replacePosition("Phasen", "Name", " ");
            template.replacePosition("Phasen", "Satz", " ");
            template.replacePosition("Phasen", "Tage", " ");
            template.replacePosition("Phasen", "Summe", " ");
        }
        
        // now write the occupation details
        double sumDays = 0.0;
        // Totals over all occupations, before the risk surcharge.
        double sumAmounts = 0.0;

        // determine hours per man day 
        double hoursPerManDay = 9.0;
        // Hours per man day: the project's value when set; 8 when the field exists but is empty
        // and the type is 21 or 23; otherwise 9.
        if ( projDoc.hasValue("HoursPerManDay") ) {
            if ( !projDoc.getValue("HoursPerManDay").isNull() ) {
                hoursPerManDay = projDoc.doubleValue("HoursPerManDay");
            } else if (printType == PRINT_EMDS || 
                       printType == PRINT_NOLOGO) {
                hoursPerManDay = 8.0;
            }           
        }
        // A zero project value also falls back to 9, which keeps the division by hours per day
        // finite.
        if ( hoursPerManDay==0.0 ) {
            hoursPerManDay = 9.0;
        }
        
        // HPT shows the hours per man day with one decimal.
        template.replace("HPT", StringUtils.printPrecision(hoursPerManDay, 1));
        
        Iterator it = occupationAmountsMap.keySet().iterator();
        while ( it.hasNext() ) {
            DocumentLink occLink = (DocumentLink)it.next();
            
            // occupation
            double amounts = ((Double)occupationAmountsMap.get(occLink)).doubleValue(); // amounts
            // Example: 18 hours at 9 hours per day with 1800.00 give 2 days and a rate of 900.00.
            double days = ((Double)occupationHoursMap.get(occLink)).doubleValue() / hoursPerManDay; // days
            double price = 0.0;
            // With zero days the rate stays 0.0.
            if ( days!=0.0 ) {
                price = amounts / days;
            }
            
            // summarize
            sumDays += days;
            sumAmounts += amounts;
            
            // The row name is the link's key at index 0, not a caption.
            template.replacePosition("Phasen", "Name", occLink.getKey(0));
            template.replacePosition("Phasen", "Satz", StringUtils.printPrecision(price, 2));
            template.replacePosition("Phasen", "Tage", StringUtils.printPrecision(days, 2));
            template.replacePosition("Phasen", "Summe", StringUtils.printPrecision(amounts, 2));
        }
        
        // now add risk surcharge
        double riskSurcharge = 0.0;
        double riskDays = 0.0;
        double riskAmount = 0.0;
        
        if ( projDoc.hasValue("RiskExtraCharge") &&
             !projDoc.getValue("RiskExtraCharge").isNull() ) {
            riskSurcharge = projDoc.doubleValue("RiskExtraCharge");
            // The risk surcharge is a percentage of both sums. For example, 10 on 20 days and
            // 18000.00 adds 2 days and 1800.00.
            riskAmount = sumAmounts*riskSurcharge/100.0;
            riskDays = sumDays*riskSurcharge/100.0;
        }
        
        // summarize
        double totalSumDays = sumDays + riskDays;
        // The totals include the surcharge; the Z fields above show the values before it.
        double totalSumAmounts = sumAmounts + riskAmount;
        
        // write to template
        template.replace("ZSummeTage", StringUtils.printPrecision(sumDays, 2));
        template.replace("ZSummeBetrag", StringUtils.printPrecision(sumAmounts, 2));
        template.replace("RisikoProzent", StringUtils.printPrecision(riskSurcharge, 2));
        template.replace("RisikoTage", StringUtils.printPrecision(riskDays, 2));
        template.replace("RisikoBetrag", StringUtils.printPrecision(riskAmount, 2));
        template.replace("TSummeTage", StringUtils.printPrecision(totalSumDays, 2));
        template.replace("TSummeBetrag", StringUtils.printPrecision(totalSumAmounts, 2));
    }
    
    /**
     * Set check-boxes concerning vat
     * @param template RTF template text
     * @param offerHeader offer header
     */
    private static void setVATCheckBoxes(Document offerHeader, TemplateReplacer template) {
        
        // a and b are two RTF renderings of the same two-row check-box table. Besides formatting
        // details, they differ in which box is checked by default through \ffdefres1: in a it is
        // the no-VAT box, in b the VAT box.
        String a = "";
        String b = "";
        a = "\\par }\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone\n"; 
        a += "\\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\n"; 
        a += "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\b Es f\\'e4llt MwSt an\\cell }\\pard \\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\field\\flddirty\\fldpriv{\\*\\fldinst {\\b\n"; 
        a += "{\\*\\bkmkstart Kontrollk\\'e4stchen5} FORMCHECKBOX }{\\b {\\*\\datafield 6500000014000000114b6f6e74726f6c6c6be473746368656e3500000000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen5}\\ffdefres0}}}}{\\fldrslt }}{\n"; 
        a += "\\b {\\*\\bkmkend Kontrollk\\'e4stchen5}\\cell }\\pard\\plain \\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\n"; 
        a += "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone\n"; 
        a += "\\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\n"; 
        a += "\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone\n"; 
        a += "\\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\\plain\n"; 
        a += "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\b Es f\\'e4llt keine MwSt an\\cell }\\pard\n"; 
        a += "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\field\\flddirty\\fldpriv{\\*\\fldinst {\\b {\\*\\bkmkstart Kontrollk\\'e4stchen6} FORMCHECKBOX }{\\b {\\*\\datafield\n"; 
        a += "6500000014000000114b6f6e74726f6c6c6be473746368656e3600010000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen6}\\ffdefres1}}}}{\\fldrslt }}{\\b {\\*\\bkmkend Kontrollk\\'e4stchen6}\\cell }\\pard\\plain\n"; 
        a += "\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\n"; 
        a += "\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\n"; 
        a += "\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0\n"; 
        
        // b is the version used when VAT applies.
        b = "\\par }\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone\n"; 
b += "\\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\n"; 
b += "\\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 {\\b\\f1 Es f\\'e4llt MwSt an\\cell }{\\field\\fldpriv{\\*\\fldinst {\\b\\f1 {\\*\\bkmkstart Kontrollk\\'e4stchen5} FORMCHECKBOX }{\\b\\f1 {\\*\\datafield\n"; 
b += "6500000014000000114b6f6e74726f6c6c6be473746368656e3500010000000000000000000000}{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen5}\\ffdefres1}}}}{\\fldrslt }}{\\b\\f1 {\\*\\bkmkend Kontrollk\\'e4stchen5}\\cell }\\pard\\plain\n"; 
b += "\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\n"; 
b += "\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\n"; 
b += "\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\n"; 
b += "\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10 \\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\n"; 
b += "\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0 \\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\b\\f1 Es f\\'e4\n"; 
b += "llt keine MwSt an\\cell }{\\field\\fldpriv{\\*\\fldinst {\\b\\f1 {\\*\\bkmkstart Kontrollk\\'e4stchen6} FORMCHECKBOX }{\\b\\f1 {\\*\\datafield 6500000014000000114b6f6e74726f6c6c6be473746368656e3600000000000000000000000000}\n"; 
b += "{\\*\\formfield{\\fftype1\\ffres25\\fftypetxt0\\ffhps20{\\*\\ffname Kontrollk\\'e4stchen6}\\ffdefres0}}}}{\\fldrslt }}{\\b\\f1 {\\*\\bkmkend Kontrollk\\'e4stchen6}\\cell }\\pard\\plain \\ql \\li0\\ri0\\widctlpar\\intbl\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\n"; 
b += "\\f1\\fs22\\lang1031\\langfe1031\\cgrid\\langnp1031\\langfenp1031 {\\trowd \\trgaph70\\trleft567\\trkeep\\trbrdrt\\brdrs\\brdrw10 \\trbrdrl\\brdrs\\brdrw10 \\trbrdrb\\brdrs\\brdrw10 \\trbrdrr\\brdrs\\brdrw10 \\trbrdrh\\brdrs\\brdrw10 \\trbrdrv\\brdrs\\brdrw10\n"; 
b += "\\trftsWidth1\\trpaddl70\\trpaddr70\\trpaddfl3\\trpaddfr3 \\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth3261 \\cellx3828\\clvertalt\\clbrdrt\\brdrnone \\clbrdrl\\brdrnone \\clbrdrb\\brdrnone \\clbrdrr\n"; 
b += "\\brdrnone \\cltxlrtb\\clftsWidth3\\clwWidth425 \\cellx4253\\row }\\pard\\plain \\s15\\ql \\li0\\ri0\\widctlpar\\aspalpha\\aspnum\\faauto\\adjustright\\rin0\\lin0\\itap0\n"; 

        Application application = offerHeader.getApplication();
        
        // Access control is turned off on the tax link. An unreadable tax type leaves tax at 0,
        // which selects a.
        DocumentLink taxLink = offerHeader.documentLinkValue("ValueAddedTax");
        taxLink.setAccessControl(false);
        Document taxDocument = null;
        try {
            taxDocument = application.getDocument(taxLink);
        } catch (AccessException ex) {
            // ignore, the user may not see this tax type
        } catch (DataNotFoundException ex) {
            application.log(ex);
        }
        
        // A missing tax document also leaves tax at 0.
        double tax = 0.0;
        if (taxDocument != null) {
            tax = taxDocument.doubleValue("TaxAmount");
        }
        
        // The comparison is with exact zero, so any nonzero TaxAmount, however small, selects b.
        if ( tax==0.0 ) {
            template.replace("MwSTCheckBox", a);
        } else {
            template.replace("MwSTCheckBox", b);
        }
    }

}
