/*
 * Builds an order confirmation as an RTF file for the project linked from a confirmation header,
 * then offers the file for download. printConfirmation loads the project, the customer, the
 * contact and each confirmation line with access control turned off on their links. It first
 * collects all header values into local strings and only then applies them to the template, so
 * later sources can overwrite earlier ones (contact address over customer address). Next it fills
 * the "Positionen" rows, either one row per line or a single summary row when sumOnly is set, and
 * adds net, VAT and gross totals. Finally it prints the file under InvoicePath and shows it in a
 * new window. If the header has no project, or the project cannot be loaded, the method does
 * nothing.
 */
package de.norvovex.views.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Hashtable;

public class Project_PrintConfirmation {

    /**
     * confirmationHeader supplies the "Project" link and the "ConfirmationLines" collection.
     * sumOnly selects the sum template and collapses all lines into one row; otherwise the
     * detailed template is used and each line gets its own row.
     */
    public static void printConfirmation( Document confirmationHeader, boolean sumOnly ) {
        Application application = confirmationHeader.getApplication();
        Document project = null;
        // An AccessException leaves project null without logging, while a DatastoreException is
        // logged; in both cases the whole method then ends without output.
        if( ! confirmationHeader.getValue( "Project" ).isNull() ) {
            DocumentLink projectLink =
                confirmationHeader.documentLinkValue( "Project" );
            projectLink.setAccessControl(false);
            try {
                project = application.getDocument( projectLink );
            } catch (AccessException e) {
            } catch (DatastoreException e) {
                application.log(e);
            }
        }
        if( project != null ) {
            // The object stored as application data "Projectile" later supplies the current user,
            // the config, the tax document and the system document with InvoicePath.
            Projectile projectile = (Projectile) application.getData( "Projectile" );
            String confirmationTemplate = "";
            // The template path is ApplicationPath, a separator, then the file name from the
            // system property; for example "/app" and "conf.rtf" give "/app/conf.rtf" on Unix.
            if( sumOnly ) {
                confirmationTemplate = new StringBuffer().append(
                    application.getSystemProperty( "ApplicationPath" )
                        .stringValue() )
                    .append( File.separatorChar )
                    .append(
                        application.getSystemProperty( "ConfirmationSumTemplate" )
                            .stringValue() )
                    .toString();
            } else {
                confirmationTemplate = new StringBuffer().append(
                    application.getSystemProperty( "ApplicationPath" )
                        .stringValue() )
                    .append( File.separatorChar )
                    .append(
                        application.getSystemProperty( "ConfirmationTemplate" )
                            .stringValue() )
                    .toString();
            }
            TemplateReplacer template = new TemplateReplacer( confirmationTemplate );
            String address = "";
            String postalCode = "";
            String city = "";
            String projectNumber = "";
            // The print date is the current date as a string, taken when the method runs.
            String printDate = new DateTime().getDateString();
            String employeeName = "";
            String telephone = "";
            String orderNumber = "";
            String orderDate = "";
            String name = "";
            String customerNumber = "";
            String customerName = "";
            String ownSupplierNumber = "";
            String abteilung = "";
            String projectName = "";
            String land = "";
            String landGross = "";
            // This is the RTF paragraph control word, inserted wherever a field spans several
            // lines in the output.
            String newLine = "\\par ";
            // This default payment text is kept when the customer is missing or has neither
            // PaymentTerms nor PaymentPeriod.
            String paymentPeriod = "innerhalb 14 Tagen";
            // Projektnummer ermitteln
            projectNumber = project.stringValue( "Project" );
            // When set, Number replaces the value of the Project field as the printed project
            // number; it is also used in the output file name.
            if( ! project.getValue( "Number" ).isNull() ) {
                projectNumber = project.stringValue( "Number" );
            }
            if( ! project.getValue( "Description" ).isNull() ) {
                projectName = project.stringValue( "Description" );
            }
            if( ! project.getValue( "OrderNumber" ).isNull() ) {
                orderNumber = project.stringValue( "OrderNumber" );
            }
            if( ! project.getValue( "OrderDate" ).isNull() ) {
                orderDate = project.stringValue( "OrderDate" );
            }
            // The employee name is built as "First Last " with a trailing space, and the phone
            // number also gets a trailing space.
            Document user = projectile.getUser();
            if( user != null ) {
                if( user != null ) {
                    if( ! user.getValue( "FirstName" ).isNull() ) {
                        employeeName =
                            user.stringValue( "FirstName" ) + " ";
                    }
                    if( ! user.getValue( "Name" ).isNull() ) {
                        employeeName +=
                            user.stringValue( "Name" ) + " ";
                    }
                    if( ! user.getValue( "WorkPhone" ).isNull() ) {
                        telephone +=
                            user.stringValue( "WorkPhone" ) + " ";
                    }
                }
            }
            Document customerDoc = null;
            // Lookup failures go to handleException and leave customerDoc null, so every
            // customer-derived field keeps its default.
            if( ! project.getValue( "Customer" ).isNull() ) {
                DocumentLink customerLink =
                    project.documentLinkValue( "Customer" );
                customerLink.setAccessControl(false);
                try {
                    customerDoc = application.getDocument( customerLink );
                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
            }
            if( customerDoc != null ) {
                // ContactNumber is read without a null check and fills the LieferantenNummer
                // placeholder.
                customerNumber = customerDoc.stringValue( "ContactNumber" );
                // The three customer name fields are joined with paragraph breaks; if Customer1 is
                // empty but Customer2 is set, the name starts with a break.
                if( ! customerDoc.getValue( "Customer1" ).isNull() ) {
                    customerName =
                        customerDoc.stringValue( "Customer1" );
                }
                if( ! customerDoc.getValue( "Customer2" ).isNull() ) {
                    customerName +=
                        newLine
                            + customerDoc.stringValue( "Customer2" );
                }
                if( ! customerDoc.getValue( "Customer3" ).isNull() ) {
                    customerName +=
                        newLine
                            + customerDoc.stringValue( "Customer3" );
                }
                if( ! customerDoc.getValue( "Address" ).isNull() ) {
                    address =
                        customerDoc.stringValue( "Address" );
                }
                if( ! customerDoc.getValue( "City" ).isNull() ) {
                    city =
                        customerDoc.stringValue( "City" );
                }
                if( ! customerDoc.getValue( "PostalCode" ).isNull() ) {
                    postalCode =
                        customerDoc.stringValue( "PostalCode" );
                }
                // For "Germany" or "Deutschland", land stays empty, so a domestic address prints
                // no country. Any other value is mapped through the Value.Country caption; for
                // example a caption "France" gives landGross "FRANCE".
                if( ! customerDoc.getValue( "Country" ).isNull() ) {
                    String country =
                        customerDoc.stringValue( "Country" );
                    if( ( ! country.equals( "Germany" ) )
                        && ( ! country.equals( "Deutschland" ) ) ) {
                        land =
                            application.getCaption( "Value.Country", country );
                        landGross = land.toUpperCase();
                    }
                }
                if( ! customerDoc.getValue( "OwnSupplierNumber" ).isNull() ) {
                    ownSupplierNumber =
                        customerDoc.stringValue( "OwnSupplierNumber" );
                }
                // PaymentTerms text takes precedence; otherwise the integer PaymentPeriod is
                // wrapped, e.g. 30 becomes "innerhalb 30 Tagen".
                if( ! customerDoc.getValue( "PaymentTerms" ).isNull() ) {
                    paymentPeriod =
                        customerDoc.stringValue( "PaymentTerms" );
                } else
                    if( ! customerDoc.getValue( "PaymentPeriod" ).isNull() ) {
                        paymentPeriod =
                            "innerhalb "
                                + customerDoc.intValue( "PaymentPeriod" )
                                + " Tagen";
                    }
            }
            Document contactDoc = null;
            // The contact is loaded the same way as the customer. Each address field it has set
            // overwrites the customer's value, and fields it lacks keep the customer's value.
            if( ! project.getValue( "Contact" ).isNull() ) {
                DocumentLink contactLink =
                    project.documentLinkValue( "Contact" );
                contactLink.setAccessControl(false);
                try {
                    contactDoc = application.getDocument( contactLink );
                } catch( DatastoreException ex ) {
                    application.handleException( ex );
                } catch( AccessException ex ) {
                    application.handleException( ex );
                }
            }
            if( contactDoc != null ) {
                if( ! contactDoc.getValue( "Address" ).isNull() ) {
                    address =
                        contactDoc.stringValue( "Address" );
                }
                if( ! contactDoc.getValue( "City" ).isNull() ) {
                    city =
                        contactDoc.stringValue( "City" );
                }
                if( ! contactDoc.getValue( "PostalCode" ).isNull() ) {
                    postalCode =
                        contactDoc.stringValue( "PostalCode" );
                }
                if( ! contactDoc.getValue( "Country" ).isNull() ) {
                    String country =
                        contactDoc.stringValue( "Country" );
                    if( ( ! country.equals( "Germany" ) )
                        && ( ! country.equals( "Deutschland" ) ) ) {
                        land =
                            application.getCaption( "Value.Country", country );
                        landGross = land.toUpperCase();
                    }
                }
                // hasValue is checked first because a contact document may not have a Department
                // field at all.
                if( contactDoc.hasValue( "Department" )
                    && ( ! contactDoc.getValue( "Department" ).isNull() ) ) {
                    abteilung =
                        contactDoc.stringValue( "Department" );
                }
                // The contact name is "First Last"; with only a first name it ends in a space.
                if( ! contactDoc.getValue( "ContactFirstName" ).isNull() ) {
                    name =
                        contactDoc.stringValue( "ContactFirstName" ) + " ";
                }
                if( ! contactDoc.getValue( "ContactName" ).isNull() ) {
                    name +=
                        contactDoc.stringValue( "ContactName" );
                }
            }
            template.replace( "ProjektNummer", projectNumber );
            template.replace( "ProjektBezeichnung", projectName );
            template.replace( "Datum", printDate );
            template.replace( "Mitarbeiter", employeeName );
            template.replace( "Telefon", telephone );
            // A space and a paragraph break are added after the customer name only when a contact
            // name follows, so the contact starts on its own line.
            if( customerName != null ) {
                if( ( ! customerName.equals( "" ) ) && ( ! name.equals( "" ) ) ) {
                    template.replace( "Kunde", customerName + " " + newLine );
                } else {
                    template.replace( "Kunde", customerName );
                }
            } else {
                template.replace( "Kunde", "" );
            }
            if( name != null ) {
                // In the same way, a break is added after the contact name only when a department
                // line follows it.
                if( ( ! name.equals( "" ) ) && ( ! abteilung.equals( "" ) ) ) {
                    template.replace( "Name", name + " " + newLine );
                } else {
                    template.replace( "Name", name );
                }
            } else {
                template.replace( "Name", "" );
            }
            template.replace( "Abteilung", abteilung );
            template.replace( "Strasse", address );
            template.replace( "Ort", city );
            template.replace( "PLZ", postalCode );
            // Both country placeholders are always prefixed with a paragraph break, so a domestic
            // address yields just an empty line here.
            template.replace( "Land", newLine + land );
            template.replace( "LandGross", newLine + landGross );
            template.replace( "LieferantenNummer", customerNumber );
            template.replace( "BestellNummer", orderNumber );
            template.replace( "BestellDatum", orderDate );
            template.replace( "UnsereLieferantenNummer", ownSupplierNumber );
            template.replace( "ZahlungsModalitaeten", paymentPeriod );
            
            Hashtable erloeseTable = new Hashtable();
            double hoursTotal = 0;
            double total = 0;
            Collection lines =
                confirmationHeader.collectionValue( "ConfirmationLines" );
            // Lines whose document cannot be loaded are skipped (AccessException silently,
            // DatastoreException logged). Skipped lines add nothing to the totals, but later rows
            // keep their numbers from lineIndex, so numbering can have gaps.
            for( int lineIndex = 0; lineIndex < lines.size(); lineIndex++ ) {
                Document lineDoc = null;
                DocumentLink link = lines.get( lineIndex ).documentLinkValue();
                link.setAccessControl(false);
                try {
                    lineDoc = application.getDocument( link );
                } catch (AccessException e) {
                } catch (DatastoreException e) {
                    application.log(e);
                }
                if( lineDoc != null ) {
                    // Positions are zero-padded to two digits: index 2 becomes "03", and index 11
                    // stays "12".
                    String position = "" + ( lineIndex + 1 );
                    if( position.length() < 2 ) {
                        position = "0" + position;
                    }
                    DocumentLink sourceLink = null;
                    Document sourceDoc = null;
                    // Only AccessException and DataNotFoundException are caught for the source.
                    // When the source is missing or unreadable, the line is treated as a non-Job
                    // line.
                    if( ! lineDoc.getValue( "Source" ).isNull() ) {
                        sourceLink = lineDoc.documentLinkValue( "Source" );
                        sourceLink.setAccessControl(false);
                        try {
                            sourceDoc = application.getDocument( sourceLink );
                        } catch (AccessException e) {
                        } catch (DataNotFoundException e) {
                            application.handleException( e );
                        }
                    }
                    String description = "";
                    double hours = 0;
                    double hourlyPrice = 0;
                    double jobPrice = 0;
                    // Job lines get the prefix "Stundensatz " and add both their hours and their
                    // amount to the totals. Other lines add only their amount, so hoursTotal, and
                    // with it the summary price, counts Job hours only.
                    if(    ( sourceDoc != null )
                        && ( sourceDoc.getType().equals( "Job" ) ) ) {
                        // Confirmation line is a Job
                        if( ! lineDoc.getValue( "Description" ).isNull() ) {
                            description =
                                "Stundensatz "
                                    + lineDoc.stringValue( "Description" );
                        }
                        if( ! lineDoc.getValue( "Hours" ).isNull() ) {
                            hours = lineDoc.doubleValue( "Hours" );
                        }
                        if( ! lineDoc.getValue( "AmountExternal" ).isNull() ) {
                            jobPrice =
                                lineDoc.doubleValue( "AmountExternal" );
                        }
                        // The unit price is derived from the amount, e.g. 600 for 7.5 hours gives
                        // 80.00. With zero hours the price stays 0 instead of dividing by zero.
                        if( hours > 0 ) {
                            hourlyPrice = jobPrice / hours;
                        }
                        total += jobPrice;
                        hoursTotal += hours;
                    } else {
                        // Confirmation line from any other source
                        description = lineDoc.stringValue( "Description" );
                        if( ! lineDoc.getValue( "Hours" ).isNull() ) {
                            hours = lineDoc.doubleValue( "Hours" );
                        }
                        if( ! lineDoc.getValue( "Hours" ).isNull() ) {
                            hours = lineDoc.doubleValue( "Hours" );
                        }
                        if( ! lineDoc.getValue( "AmountExternal" ).isNull() ) {
                            jobPrice = lineDoc.doubleValue( "AmountExternal" );
                        }
                        if( hours > 0 ) {
                            hourlyPrice = jobPrice / hours;
                        }
                        total += jobPrice;
                    }
                    // In detail mode each loaded line fills one row of the "Positionen" block,
                    // with all numbers printed to two decimals.
                    if( ! sumOnly ) {
                        template.replacePosition(
                            "Positionen",
                            "Position",
                            position );
                        template.replacePosition(
                            "Positionen",
                            "Bezeichnung",
                            description );
                        template.replacePosition(
                            "Positionen",
                            "Menge",
                            StringUtils.printPrecision( hours, 2 ) );
                        template.replacePosition(
                            "Positionen",
                            "Preis",
                            StringUtils.printPrecision( hourlyPrice, 2 ) );
                        template.replacePosition(
                            "Positionen",
                            "PositionSumme",
                            StringUtils.printPrecision( jobPrice, 2 ) );
                    }
                }
            }
            // The single summary row uses the average rate total / hoursTotal, e.g. 1000 over 12.5
            // hours gives 80.00. It stays 0 when there are no Job hours, even if total is
            // non-zero.
            if( sumOnly ) {
                double price = 0;
                if( hoursTotal > 0 ) {
                    price = total / hoursTotal;
                }
                template.replacePosition(
                    "Positionen",
                    "Position",
                    "01" );
                template.replacePosition(
                    "Positionen",
                    "ArtNummer",
                    " " );
                template.replacePosition(
                    "Positionen",
                    "Bezeichnung",
                    "Summe der Leistungen" );
                template.replacePosition(
                    "Positionen",
                    "Menge",
                    StringUtils.printPrecision( hoursTotal, 2 ) );
                template.replacePosition(
                    "Positionen",
                    "Preis",
                    StringUtils.printPrecision( price, 2 ) );
                template.replacePosition(
                    "Positionen",
                    "PositionSumme",
                    StringUtils.printPrecision( total, 2 ) );
            }
            // With no confirmation lines in detail mode, one row is filled with spaces so the
            // positions block still gets its row values.
            if( lines.size() < 1 && !sumOnly ){
                template.replacePosition(
                    "Positionen",
                    "Position",
                    " " );
                template.replacePosition(
                    "Positionen",
                    "ArtNummer",
                    " " );
                template.replacePosition(
                    "Positionen",
                    "Bezeichnung",
                    " " );
                template.replacePosition(
                    "Positionen",
                    "Menge",
                    " " );
                template.replacePosition(
                    "Positionen",
                    "Preis",
                    " " );
                template.replacePosition(
                    "Positionen",
                    "PositionSumme",
                    " " );
            }
            
            // The VAT rate comes from the tax document for the configured Country at the current
            // time. It stays 0 when the config, the tax document or TaxAmount is missing.
            double vatAmount = 0;
            Document config = projectile.getConfig();
            if( config != null ) {
                Value country =
                    config.getValue( "Country" );
                Value currency = config.getValue("Currency");
                if( country != null ) {
                    Document tax = projectile.getTax(country.stringValue(), application.now());
                    if (    ( tax != null ) 
                        && ( ! tax.getValue( "TaxAmount" ).isNull() ) ) {
                        vatAmount = tax.doubleValue( "TaxAmount" );
                    }
                } 
            }
            template.replace( "MwSt", new Value(vatAmount).stringValue());
            String netAmount = "";
            String vatCharge = "";
            String grosAmount = "";
            
            double net = total;
            netAmount = StringUtils.printPrecision( net, 2 );
            // Gross is net × (rate + 100) / 100; for example, net 1000 at rate 19 gives 1190.00,
            // and the charge 190.00 is the unrounded difference, rounded only when printed.
            double gros = net*(vatAmount+100.0)/100.0;
            grosAmount = StringUtils.printPrecision( gros, 2 );
            double diff = gros - net;
            vatCharge = StringUtils.printPrecision( diff, 2 );
            template.replace( "Nettobetrag", netAmount );
            template.replace( "Mehrwertsteueraufschlag", vatCharge );
            template.replace( "Bruttobetrag", grosAmount );

            // The output name includes the project number, with "_" for a path separator, so each
            // project's confirmation is written to its own file under InvoicePath.
            String outputName = "Auftragsbestätigung_" + projectNumber.replace( '/', '_' ).replace( '\\', '_' ) + ".rtf";
            // The file is written to InvoicePath, a separator, then outputName. Printing again for
            // the same project number targets the same path.
            String printFileName =
                new StringBuffer().append( projectile.getSystemDocument().stringValue( "InvoicePath" ) )
                    .append( File.separator )
                    .append( outputName ).toString();
            // The link passed to print has the form servlet URL + "File?f=$invoices/" +
            // outputName, which points the download at the same file through the file servlet.
            String fileServlet =
                new StringBuffer().append( ( (ServletApplication) application ).getServletURL() )
                    .append( "File" )
                    .toString();
            template.print(
                printFileName,
                new StringBuffer().append( fileServlet )
                    .append( "?f=" )
                    .append( "$invoices/" )
                    .append( outputName )
                    .toString() );
            template.finalize();
            // The fileset is rooted at "$invoices/" and holds only the new file. It is shown in a
            // view titled "Confirmation" opened in a new window, and display failures go to
            // handleException.
            DownloadableFileset fileset =
                new DownloadableFileset(
                    "$invoices/",
                    (ServletApplication)application,
                    false );
            String fileName = "";
            fileName = outputName;
            fileset.add( fileName );
            FilesetView filesetView =
                new FilesetView(
                    (ServletApplication) application,
                    "Confirmation",
                    fileset,
                    "_new" );
            try {
                application.show( filesetView );
            } catch( ApplicationException ex ) {
                application.handleException( ex );
            }
        }
    }
    
            
}
