/*
 * Fills an expense statement template for a single receipt document and offers the resulting RTF
 * file for download. The employee name, cost center and bank details come from the linked
 * employee, and the project name from the linked project. The charge flag and the amounts, VAT,
 * advance and reimbursement come from the receipt itself. The current user's name and today's date
 * are added next. The file is written to ApplicationPath/charts/<user folder>, and a download view
 * is opened. writeData does not check receipt for null before reading its values.
 */
package de.norvovex.views.travel;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.cgi.FileServlet;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Receipt;
import de.norvovex.projectile.Projectile;

import java.io.File;

public class Print_ReceiptCost_Enoplan {

       /**
     * Write data to template
     *
     * @param receipt the receipt document
     * @param application the application
     */
    public static void writeData ( Document receipt, Application application ) {

        // neues Beleg Objekt
        Receipt receiptUtil = new Receipt ( receipt );


        String receiptCostTemplate = application.getSystemProperty("ReceiptCostTemplate").stringValue();
        // The template path is ApplicationPath, a separator, then the ReceiptCostTemplate
        // property.
        receiptCostTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "ReceiptCostTemplate" ).stringValue();
        TemplateReplacer template = new TemplateReplacer ( receiptCostTemplate );
	

        // Text fields default to empty and weiterBerechnung to "nein", so missing data yields
        // blanks or "nein" in the template.
        String employeeName = "";
        String projectName ="";
        String weiterBerechnung ="nein"; // "ja" oder "nein"
	String costUnit = "";
	String receiptDescription = "";
        String receiptAmount = "";
        double receiptAmountDouble = 0d;
        String receiptVatAmount = "";
        double receiptVatAmountDouble = 0d;
        String receiptTotalAmount = "";
        double receiptTotalAmountDouble = 0d;
        String receiptAdvance = "";
        String receiptSum = "";
        String reimbursement = "";
        String accountHolder = "";
        String bankName = "";
        String bankCode = "";
        String accountNumber = "";
        if ( !receipt.getValue("Description").isNull()){
                receiptDescription = receipt.stringValue("Description");
        }

         // MITARBEITER

        if ( !receipt.getValue( "Employee" ).isNull() ) {
        	// A load failure goes to handleException and leaves employeeDoc null, so every
        	// employee-derived field, including the bank data, stays empty.
        	DocumentLink empLink = receipt.documentLinkValue( "Employee" );
        	Document employeeDoc = null;
        	if ( empLink != null ) {
        		try {
					employeeDoc = application.getDocument( empLink );
				} catch (DatastoreException ex) {
					application.handleException( ex  );
				} catch (AccessException ex) {
					 application.handleException( ex );
				}

                        if ( employeeDoc != null ) {
                        	if ( !employeeDoc.getValue("FirstName").isNull()){
                                // The first name gets a trailing space before the last name is
                                // appended; a first name alone leaves that trailing space.
                                employeeName =  employeeDoc.stringValue("FirstName")+" ";
                        	}
                                if ( !employeeDoc.getValue("Name").isNull()){
                                    employeeName = employeeName + employeeDoc.stringValue("Name");

                                }
                                
                                // The account holder is the employee name built above, not a
                                // separate field.
                                accountHolder = employeeName;
                                
                                if ( !employeeDoc.getValue("CostCenter").isNull()){
                                costUnit = employeeDoc.stringValue("CostCenter");
                                }
                                
                                // Each bank field is checked with hasValue first, so employee
                                // documents without these fields leave them empty.
                                if (employeeDoc.hasValue("EmployeeBank")&&!employeeDoc.getValue("EmployeeBank").isNull()){
                                    bankName=employeeDoc.stringValue("EmployeeBank");
                                }
                                
                                
                                if (employeeDoc.hasValue("EmployeeBankCode")&&!employeeDoc.getValue("EmployeeBankCode").isNull()){
                                    bankCode=employeeDoc.stringValue("EmployeeBankCode");

                                }
                                
                                if (employeeDoc.hasValue("EmployeeBankAccount")&&!employeeDoc.getValue("EmployeeBankAccount").isNull()){
                                    accountNumber=employeeDoc.stringValue("EmployeeBankAccount");
                                }
                        
                        }
        	}
        }

        // PROJEKT


            //Projekt auslesen
        if ( !receipt.getValue( "Project" ).isNull() ){
        	DocumentLink projectLink = receipt.documentLinkValue( "Project" );
        	Document projectDoc = null;
        	if ( projectLink != null ) {
        		try {
					projectDoc = application.getDocument( projectLink );
				} catch ( DatastoreException ex ) {
					application.handleException( ex  );
				} catch ( AccessException ex ) {
					 application.handleException( ex );
				}
                        if ( projectDoc != null ) {
                                // The linked project's Project value fills the ProjektNummer
                                // placeholder.
                                projectName= projectDoc.stringValue("Project");
                        }
        	}
        }
        
        // Prüfen, ob Weiterberechnung gewünscht
        if (receipt.hasValue("ChargeTravel")&&receipt.booleanValue("ChargeTravel")){
            weiterBerechnung="ja";
        }


        // The receipt date defaults to now when Date is null.
        DateTime receiptDate = new DateTime();

        if ( !receipt.getValue("Date").isNull()) {
            receiptDate = receipt.dateValue("Date");
        }
        if ( !receipt.getValue("Amount").isNull()) {
            receiptAmountDouble = receipt.doubleValue("Amount");
        }
        if ( !receipt.getValue("AmountTotal").isNull()){
            receiptTotalAmountDouble = receipt.doubleValue("AmountTotal");
        }
        // The VAT value comes from Receipt.getVatAmount rather than from a receipt field.
        receiptVatAmountDouble = Receipt.getVatAmount(receipt);
        double advanceAmountDouble = 0d;
        if (receipt.hasValue("Advance")&&!receipt.getValue("Advance").isNull()){
            advanceAmountDouble = receipt.doubleValue("Advance");
        }
        receiptAdvance = StringUtils.printPrecision(advanceAmountDouble, 2);
        // Reimbursement is total minus advance, printed with precision 2; a total of 119 and an
        // advance of 50 give 69 at two decimals, and with no advance the full total is shown.
        reimbursement = StringUtils.printPrecision(receiptTotalAmountDouble-advanceAmountDouble, 2);
        // Daten in Boxen einschreiben
        template.replace( "MitarbeiterName", employeeName );
        template.replace( "ProjektNummer", projectName );
        template.replace( "WeiterBerechnung", weiterBerechnung);
        template.replace( "KostenStelle", costUnit );
        template.replace( "Bezeichnung", receiptDescription );
        template.replace( "Vorschuss", receiptAdvance);
        template.replace( "SummeOhneVorschuss", reimbursement );
       
        
        // Daten in Tabelle einschreiben
            String numberTable = application.getCaption("Document","Receipt") + " " + receipt.stringValue("Receipt");
            String dateTable = receiptDate.getDateString() ;
            String costTable = "";
            if (!receipt.getValue("Cost").isNull()) {
                // The cost type shown is the first key of the Cost link, and it stays empty when
                // Cost is null.
                costTable = receipt.documentLinkValue("Cost").getKey( 0 );
            }
            String netAmountTable = StringUtils.printPrecision(receiptAmountDouble,2) ;
            String vatAmountTable = StringUtils.printPrecision(receiptVatAmountDouble,2)+"%" ;
            String grosAmountTable = StringUtils.printPrecision(receiptTotalAmountDouble,2) ;

            template.replace("BelegNummer", numberTable);
            template.replace("BelegDatum", dateTable);
            template.replace("BelegKostenart", costTable);
            template.replace("BelegNetto", netAmountTable);
            template.replace("BelegUmSt", vatAmountTable);
            template.replace("BelegBrutto", grosAmountTable);

        // Daten für Antrag zusammenstellen

            
            template.replace( "KontoInhaber", accountHolder );
            template.replace( "BankName", bankName );
            template.replace( "BLZ", bankCode );
            template.replace( "KontoNummer", accountNumber );
            
        // The signing user is the Projectile component's current user, whose name is built the
        // same way as the employee name.
        Document userDoc = ( (Projectile) application.getComponentOfType( Projectile.class ) ).getUser();
        String userName = "";
        if (!userDoc.getValue("FirstName").isNull()){
            userName =  userDoc.stringValue("FirstName")+" ";
        }
        if ( !userDoc.getValue("Name").isNull()){
            userName = userName + userDoc.stringValue("Name");
        }
        template.replace("User",userName);
        template.replace("DatumHeute",new DateTime().getDateString());
        
        // Name des Mitarbeiters
        userName = userDoc.stringValue("Employee");
        if ( userName.indexOf(" ") > -1 )
            userName = userName.replace(' ' ,'_' );

        userName = StringUtils.purifyFileName( userName );

        // Pfadname erstellen
        String pathName = application.getSystemProperty("ApplicationPath").stringValue()+File.separatorChar+"charts"+File.separatorChar+userName;
        new File( pathName ).mkdirs();

        // Print
        String printName = receipt.stringValue("Receipt");
        printName = StringUtils.purifyFileName( printName );
        String printFileName = "";
        // The file name is "Belegabrechnung_" plus the purified receipt value plus ".rtf", inside
        // the per-user folder built above.
        printFileName = application.getSystemProperty("ApplicationPath").stringValue() + "/charts/" + userName + "/Belegabrechnung_" + printName + ".rtf";
	// The download path is built by FileServlet from the file name alone.
	String path = FileServlet.getChartDownloadPath( (ServletApplication) application, "Belegabrechnung_" + printName + ".rtf" );
	template.print( printFileName, path );
        template.finalize();

        // The fileset is rooted at "$charts/" plus the user folder and lists only this file; the
        // view opens in "_new", and a show failure goes to handleException.
        DownloadableFileset fileset = new DownloadableFileset("$charts/"+userName,(ServletApplication) application,false);
        fileset.add("Belegabrechnung_" + printName + ".rtf");

        FilesetView filesetView = new FilesetView( (ServletApplication) application, application.getCaption("Application","ReceiptExpenses"), fileset, "_new");
        try {
            application.show(filesetView);
        } catch (ApplicationException ex) {
            application.handleException(ex);
        }

    }

}
