package de.norvovex.views;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.TemplateReplacer;
import de.norvovex.charts.invoice.InvoiceSeitenbau_TimeSheet;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;
import de.norvovex.views.invoice.PrintInvoice_Aerotec;
import de.norvovex.views.invoice.PrintInvoice_Binz;
import de.norvovex.views.invoice.PrintInvoice_HOB;
import de.norvovex.views.invoice.PrintInvoice_Lauer;
import de.norvovex.views.invoice.PrintInvoice_Morelogs;
import de.norvovex.views.invoice.PrintInvoice_NetCologne;
import de.norvovex.views.invoice.PrintInvoice_OEW;
import de.norvovex.views.invoice.PrintInvoice_QMC;
import de.norvovex.views.invoice.PrintInvoice_Seitenbau;
import de.norvovex.views.invoice.PrintInvoice_Sicnum;
import de.norvovex.views.invoice.PrintInvoice_Sigma;
import de.norvovex.views.invoice.PrintInvoice_TelcoMedia;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Action listener that prints sales documents. It picks a template file from the output type and
 * the customer settings, fills it, and prints it.
 */
public class ActionListener_InvoiceHeader implements ExtendedActionListener {

    /**
     * Writes the invoice or any other sales document into a file and prints it directly.
     *
     * @param file The filename of the file to store the data to.
     * @param document Document that stores the document header.
     * @param link Link handed to the template when printing.
     * @param outputType What kind of report should be printed.
     */
    protected void print( String file, Document document, String link, byte outputType ) {

        Application application = document.getApplication();
        
        Projectile projectile
            = (Projectile) application.getData( "Projectile" );

        InvoiceHeader invUtil = new InvoiceHeader( document );

        Document project = invUtil.getProject();
        // This is called even when the invoice has no project. Every later customer lookup is
        // guarded by project != null.
        Project projectUtil = projectile.createProject( project );

        //
        // Select template
        //

        // The standard template
        String invoiceTemplate = "";
        invoiceTemplate = new StringBuffer()
                .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                .append( File.separatorChar )
                .append( application.getSystemProperty( "InvoiceTemplate" ).stringValue() )
                .toString();

        // Service contract and foreign language templates
        Document config = projectile.getCustomization( "Projectile" );

        // The contract and foreign language templates apply only when the customization exists and
        // PrintICD is present and true. If config is null, the standard template stays.
        if ( config != null
                && config.hasValue( "PrintICD" )
                && config.booleanValue( "PrintICD" ) ) {

            if ( document.hasValue( "BillingPeriod" )
                    && !document.getValue( "BillingPeriod" ).isNull()
                    && document.stringValue( "BillingPeriod" ).equals( "Service" ) ) {

                invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceContractTemplate" ).stringValue() )
                        .toString();
            }

            // Without a project there is no customer, so the language-based template switch is
            // skipped.
            if ( project != null ) {

                Document customer = projectUtil.getCustomer();

                if ( customer != null
                        && customer.hasValue( "Language" )
                        && ! customer.getValue( "Language" ).isNull() ) {

                    String language = customer.stringValue( "Language" );

                    // The match is exact and case-sensitive, so any other value, including
                    // "german", selects the English template. When both apply, this check comes
                    // after the service contract check and overrides it.
                    if ( !language.equals( "German" ) ) {

                        invoiceTemplate = new StringBuffer()
                                .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                                .append( File.separatorChar )
                                .append( application.getSystemProperty( "EnglishInvoiceTemplate" ).stringValue() )
                                .toString();
                    }
                }
            }
        }

        // This chain runs after the PrintICD block, so any type listed here replaces the service
        // or English choice made above. Types not listed, such as 1, 5 and 11, keep the standard,
        // service or English template.
        if ( outputType == 2
                || outputType == 20
                || outputType == 17 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "DeliveryNoteTemplate" ).stringValue() )
                    .toString();

        } else if ( outputType == 3 ) {
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "CreditTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 10 ) {
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "CommissionTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 13 ) {
            
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "InvoiceTemplateNoLogo" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 14 ) {
            
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "DeliveryTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 22 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "EnglishInvoiceTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 19 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "InvoiceSumTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 21 ) {

            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "DeliveryNoteSumTemplate" ).stringValue() )
                    .toString();

        } else if ( outputType == 0 ) {

            // Type 0 switches to the internal template only for customers marked Internal.
            // Otherwise the template chosen above is kept.
            if ( project != null ) {

                Document customer = projectUtil.getCustomer();

                if ( customer != null
                        && customer.hasValue( "Internal" )
                        && customer.booleanValue( "Internal" ) ) {

                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_Internal" ).stringValue() )
                        .toString();
                }
            }

        } else if ( outputType == 15 ) {

            // Closing invoice
            if ( ! document.getValue( "BillingPeriod" ).isNull() ) {

                String billing = document.stringValue( "BillingPeriod" );

                // Any BillingPeriod other than "Closing" leaves the earlier template in place.
                if ( billing.equals( "Closing" ) ) {

                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_Closing" ).stringValue() )
                        .toString();
                }
            }

        } else if ( outputType == 24
                || outputType == 25 ) {

            // Partial and fixed invoice
            if ( ! document.getValue( "BillingPeriod" ).isNull() ) {

                String billing = document.stringValue( "BillingPeriod" );

                // A null BillingPeriod keeps the earlier template. Any non-null value other than
                // Partial or Fixed selects the expense template.
                if ( billing.equals( "Partial" ) || billing.equals( "Fixed" ) ) {
                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_PartialFixed" ).stringValue() )
                        .toString();

                } else {
                    invoiceTemplate = new StringBuffer()
                        .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                        .append( File.separatorChar )
                        .append( application.getSystemProperty( "InvoiceTemplate_Expense" ).stringValue() )
                        .toString();
                }
            }

        } else if ( outputType == 28 ) {
            invoiceTemplate = new StringBuffer()
                    .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                    .append( File.separatorChar )
                    .append( application.getSystemProperty( "TimeSheetTemplate" ).stringValue() )
                    .toString();
            
        } else if ( outputType == 29 ) {

            // Type 29 applies the English switch whether or not PrintICD is set.
            if ( project != null ) {

                Document customer = projectUtil.getCustomer();

                if ( customer != null
                        && customer.hasValue( "Language" )
                        && ! customer.getValue( "Language" ).isNull() ) {

                    String language = customer.stringValue( "Language" );

                    if ( !language.equals( "German" ) ) {

                        invoiceTemplate = new StringBuffer()
                                .append( application.getSystemProperty( "ApplicationPath" ).stringValue() )
                                .append( File.separatorChar )
                                .append( application.getSystemProperty( "EnglishInvoiceTemplate" ).stringValue() )
                                .toString();
                    }
                }
            }
        }

        //
        // Print
        //
        TemplateReplacer template = new TemplateReplacer( invoiceTemplate );


        // Fill addressblock
        Map addressFieldMap = PrintInvoice_Address.writeAddress( document, projectUtil, application, outputType );

        // The maps are raw, and every key and value is cast to String. A non-String entry throws
        // ClassCastException here.
        Iterator addressFieldIterator = addressFieldMap.keySet().iterator();

        while ( addressFieldIterator.hasNext() ) {

            String addressFieldKey = (String) addressFieldIterator.next();
            String addressField = (String) addressFieldMap.get( addressFieldKey );

            template.replace( addressFieldKey, addressField );
        }


        // Fill Info-Line
        Map infosMap = PrintInvoice_Address.writeInfoLine( document );

        Iterator infoFieldIterator = infosMap.keySet().iterator();

        while ( infoFieldIterator.hasNext() ) {

            String infoFieldKey = (String) infoFieldIterator.next();
            String infoField = (String) infosMap.get( infoFieldKey );

            template.replace( infoFieldKey, infoField );
        }

        // Fill document depending on invoice type
        if ( outputType == 1 ) {

            PrintInvoice_Morelogs.writeData( template, document );
            
        } else if ( outputType == 11 ) {

            PrintInvoice_QMC.writeData( template, document );
            
        } else if ( outputType == 15 ) {

            PrintInvoice_HOB.writeData( template, document );
            
        } else if ( outputType == 12 || outputType == 13 || outputType == 14 ) {

            PrintInvoice_Binz.writeData( template, document );
            
        } else if ( outputType == 16 || outputType == 17 ) {

            PrintInvoice_Lauer.writeData( template, document, projectile.getRecalculateCache() );

        } else if ( outputType == 5 ) {

            PrintInvoice_OEW.writeData( template, document );

        } else if ( outputType == 18 ) {

            // In the Sigma flags, the first is true for 18 and 20 and false for the sum types 19
            // and 21. The second is true for 20 and 21, which use delivery note templates.
            PrintInvoice_Sigma.writeData( template, document, true, false, projectile.getRecalculateCache() );
            
        } else if ( outputType == 20 ) {

            PrintInvoice_Sigma.writeData( template, document, true, true, projectile.getRecalculateCache() );

        } else if ( outputType == 19 ) {

            PrintInvoice_Sigma.writeData( template, document, false, false, projectile.getRecalculateCache() );
            
        } else if ( outputType == 21 ) {

            PrintInvoice_Sigma.writeData( template, document, false, true, projectile.getRecalculateCache() );

        } else if ( outputType == 23 ) {

            PrintInvoice_NetCologne.writeData( template, document );

        } else if ( outputType == 24 ) {

            // Type 24 passes false and 25 passes true, although both share the template choice
            // made from BillingPeriod.
            PrintInvoice_TelcoMedia.writeData( template, document, false );

        } else if ( outputType == 25 ) {

            PrintInvoice_TelcoMedia.writeData( template, document, true );

        } else if ( outputType == 26 ) {

            PrintInvoice_Sicnum.writeData( template, document );

        } else if ( outputType == 27 ) {

            PrintInvoice_Seitenbau.writeData( template, document );

        } else if ( outputType == 28 ) {
            
            InvoiceSeitenbau_TimeSheet.writeData( template, document );

        } else if ( outputType == 29 ) {

            PrintInvoice_Aerotec.writeData( template, document );

        }  else {

            // Every type without its own writer ends up here with its type number, including 0, 2,
            // 3, 10 and 22.
            writeData( template, document, outputType );
        }

        // Print
        template.print( file, link );
        // The template is not used after printing.
        template.finalize();
    }

}
