/*
 * Wraps a receipt document and reads its fields. getCost and getTravel resolve the receipt's links
 * to other documents, and the amount getters read number fields directly. The static getVatAmount
 * looks up the linked value added tax document with access checks switched off. writeData collects
 * data from the receipt, its employee, the employee's first bank entry and the project, and fills
 * an RTF template with it. It then writes the file to ApplicationPath/charts/<user> and shows a
 * download view for it.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.FileServlet;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.projectile.Projectile;

import java.io.File;

/**
 * wrapper to handle employee receipts
 */
public class Receipt extends DirectProjectDependant {

    /**
     * The wrapped document is kept as bobData by the superclass, and every getter here reads from
     * it.
     */
    public Receipt( Document bobData ) {
	super(bobData);
    }

    /**
     * get Cost document
     */
    public Document getCost() {
	Value value = bobData.getValue("Cost");
	// A missing field and a field that holds null are both treated as "no cost" and give null.
	if ( value == null || value.isNull() ) {
	    return null;
	}
	else {
	    DocumentLink link = value.documentLinkValue();

	    Document doc = null;
            Application app = bobData.getApplication();
	    try {
		// An access or not-found error is passed to the application's handler and is not rethrown,
		// so the caller also gets null in that case.
		doc = (Document)app.getDocument(link);
	    }
	    catch ( AccessException ex ) {
		app.handleException(ex);
	    }
	    catch ( DataNotFoundException ex ) {
		app.handleException(ex);
	    }

	    return doc;
	}
    }

    /**
     * get Travel
     */
    public Document getTravel() {
	Value value = bobData.getValue("Travel");
	// Follows the same rules as getCost: an empty link, a lookup that is refused and a lookup that
	// finds nothing all give null.
	if ( value == null || value.isNull() ) {
	    return null;
	}
	else {
	    DocumentLink link = value.documentLinkValue();

	    Document doc = null;
            Application app = bobData.getApplication();
	    try {
		doc = (Document)app.getDocument(link);
	    }
	    catch ( AccessException ex ) {
		app.handleException(ex);
	    }
	    catch ( DataNotFoundException ex ) {
		app.handleException(ex);
	    }

	    return doc;
	}
    }

    /**
     * get Amount Netto
     */
  public double getAmountNetto() {
    // This is the net amount; writeData reads the same two fields again itself instead of calling
    // these getters.
    return bobData.doubleValue("Amount");
  }

    /**
     * get Amount Brutto
     */
  public double getAmountBrutto() {
    return bobData.doubleValue("AmountTotal");
  }

    /**
     * get CashUp
     */
  public boolean isCashUp(){
    // If the receipt has no CashUp value at all, the result stays false.
    boolean cashUp = false;
    Value cashUpSet = bobData.getValue("CashUp");
    if(cashUpSet != null ){
      cashUp = cashUpSet.booleanValue();
    }
    return cashUp;

  }
  
  /**
   * returns the tax amount of the receipt's value added tax document
   */
  static public double getVatAmount(Document receipt){
    double vatAmount = 0;
    Application app = receipt.getApplication();
    // With no ValueAddedTax link, the method returns 0 without looking anything up.
    DocumentLink vatLink = receipt.documentLinkValue("ValueAddedTax");
    if(vatLink == null){
      return vatAmount;
    }
    // Access control is switched off for this lookup only. The handlers do not rethrow, so the
    // reset at the end runs on the error paths too, and vat then stays null, which gives 0.
    vatLink.setAccessControl( false );
    Document vat = null;
    try{
      vat = (Document) app.getDocument(vatLink);
    }catch(DatastoreException ex ){
      app.handleException( ex);
    }catch(AccessException ex ) {
      app.handleException( ex);
    }
	  
    double taxAmountDouble = 0;
    if(vat != null){
      Value taxAmount = vat.getValue("TaxAmount");
      vatAmount = taxAmount.doubleValue();
    }
	vatLink.setAccessControl( true );
		
		return vatAmount;
	}
  
  /**
   * fills the receipt cost template, writes it to the user's charts
   * directory and shows it for download
   */
  static public void writeData(Document receipt, Application app){
    app.getSystemProperty("ReceiptCostTemplate").stringValue();
    // The template path is ApplicationPath, then the platform separator, then the
    // ReceiptCostTemplate property.
    String receiptCostTemplate = app.getSystemProperty("ApplicationPath").stringValue()+File.separatorChar+app.getSystemProperty("ReceiptCostTemplate").stringValue();
    TemplateReplacer receiptTemplate = new TemplateReplacer(receiptCostTemplate);

		
		String nameEmployee = "";	     
    String receiptID = "";
    String receiptDescription = "";
    String projectID = "";
    String costCenter = "";
    String date = "";
    double netAmount = 0;
    // The VAT amount comes from the linked tax document, not from the receipt's own amount fields.
    double vatAmount = getVatAmount(receipt);
    double grosAmount = 0;
    
    String employeeBank = "";
    
    receiptID = receipt.stringValue("Receipt");
    // Date and Description are read only when set, so absent values become empty placeholders in
    // the template.
    if(!receipt.getValue("Date").isNull()){
      date = receipt.dateValue("Date").getDateString();
    }
    if(!receipt.getValue("Description").isNull()){
        receiptDescription = receipt.stringValue("Description");
    }
    
    netAmount = receipt.doubleValue("Amount");
    grosAmount = receipt.doubleValue("AmountTotal");
    
    DocumentLink employeeLink = null;
    Document employeeDoc = null;
    if(!receipt.getValue("Employee").isNull()){
      employeeLink = receipt.documentLinkValue("Employee");
      // The employee is loaded without access checks. If the load is refused, employeeDoc stays
      // null, and both the name and the bank text stay empty.
      employeeLink.setAccessControl(false);
      try{
          employeeDoc = (Document)app.getDocument(employeeLink);
      }catch(AccessException ex){
          
      }catch(DatastoreException ex){
          app.log(ex);
      }
      if(employeeDoc != null){
          if(!employeeDoc.getValue("FirstName").isNull()){
            // A trailing space is added only after the first name. A first name with no last name
            // therefore leaves a trailing space, while a last name alone has none.
            nameEmployee = employeeDoc.stringValue("FirstName")+" ";
          }
          if(!employeeDoc.getValue("Name").isNull()){
            nameEmployee += employeeDoc.stringValue("Name");
          }
          
          // Only the first entry of the Bank collection is used.
          if(employeeDoc.collectionValue("Bank").size() > 0){
              Document bankDoc = null;
              DocumentLink bankLink = employeeDoc.collectionValue("Bank").get(0).documentLinkValue();
              bankLink.setAccessControl(false);
              try{
                bankDoc = (Document)app.getDocument(bankLink);
              }catch(DatastoreException ex){
                app.log(ex);
              }catch(AccessException ex){
                  
              }
              
              if(bankDoc != null){
                String bankName = "";
                if(!bankDoc.getValue("BankName").isNull()){
                    bankName = bankDoc.stringValue("BankName");
                }
                String blz = bankDoc.stringValue("BankNumber");
                String account = bankDoc.stringValue("Number");
                // For example, name X, bank number 1 and account 2 give "X BLZ: 1 Kto.Nr.: 2".
                employeeBank= bankName+" BLZ: "+blz+" Kto.Nr.: "+account;
              }
          }
      }
    }
    
    DocumentLink projectLink = null;
    Document projectDoc = null;
    if(!receipt.getValue("Project").isNull()){
      projectLink = receipt.documentLinkValue("Project");
      projectLink.setAccessControl(false);
      try{
          projectDoc = (Document)app.getDocument(projectLink);
      }catch(AccessException ex){
          
      }catch(DatastoreException ex){
          app.log(ex);
      }
      // The project caption is read from the link, so it is filled in even when the project
      // document itself could not be loaded.
      projectID = app.getCaption(projectLink,false);
      if(projectDoc != null){
          // The localized cost center is preferred, and the plain string is used only when the
          // localized value is null.
          costCenter = projectDoc.getLocalizedValue("CostCenter");
          if(costCenter == null){
              costCenter = projectDoc.stringValue("CostCenter");
          }
      }
    }
    
    // if consulting is run and employeeDoc is found then get costcenter from employee
    ConsultingModule consultingModule = (ConsultingModule)app.getModule("Consulting");
    // When the Consulting module is present, it overrides the project cost center completely. An
    // employee without a CostCenter then yields an empty string, not the project's value.
    if(consultingModule != null){
        costCenter = "";
        if(employeeDoc != null && !employeeDoc.getValue("CostCenter").isNull()){
            costCenter = employeeDoc.stringValue("CostCenter");
        }
    }

    receiptTemplate.replace("BelegID",receiptID);
    receiptTemplate.replace("Bezeichnung",receiptDescription);
    receiptTemplate.replace("Name",nameEmployee);
    receiptTemplate.replace("Projekt",projectID );
    receiptTemplate.replace("Kostenstelle",costCenter);
    receiptTemplate.replace("Datum",date);
    receiptTemplate.replace("Netto",StringUtils.printPrecision(netAmount,2));
    // The surcharge is gross minus net, for example 119.0 - 100.0 = 19.0, printed with precision
    // 2.
    receiptTemplate.replace("Mehrwertsteueraufschlag",StringUtils.printPrecision(grosAmount - netAmount,2));
    // Unlike the other amounts, the VAT is inserted by plain concatenation, so 19.0 appears as
    // "19.0".
    receiptTemplate.replace("MwSt",""+vatAmount);
    receiptTemplate.replace("Brutto",StringUtils.printPrecision(grosAmount,2));
    receiptTemplate.replace("MAKonto",employeeBank);
    
    Projectile projectile  = (Projectile) app.getComponentOfType( Projectile.class );

    
    projectile.getConfig();
    double rate = 0.0;
    // The currency placeholder comes from the PrintConstant of the default currency in the
    // Projectile configuration.
    String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
    receiptTemplate.replace("Waehrung",printConstant);
    
		String userName = ((Projectile) app.getComponentOfType( Projectile.class )).getUser().stringValue("Employee");

	    // Spaces in the user's employee name become underscores before purification, so "A B"
	    // becomes "A_B" in the folder name.
	    if ( userName.indexOf(" ") > -1 ) {
		userName = userName.replace( ' ', '_' );
	    }

	    userName = StringUtils.purifyFileName( userName );

	    String pathName = app.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar + "charts" + File.separatorChar + userName;
			
	    // The per-user charts directory must exist before the template is printed into it below.
	    new File( pathName ).mkdirs();

    
    // receipt anzeigen

        String printName = receipt.stringValue("Receipt");

	    printName = StringUtils.purifyFileName( printName );

	    String printFileName = "";
	    String filename = "";

	    // This path must match the directory created above and the "$charts/"+userName fileset,
	    // otherwise the download view would list a file that is not there.
	    printFileName = app.getSystemProperty("ApplicationPath").stringValue() + "/charts/" + userName+"/ReceiptCost_"+printName+".rtf";
	    filename = "ReceiptCost_"+printName+".rtf";
		String path = FileServlet.getChartDownloadPath( (ServletApplication) app, filename );
		// The file is written both to the local charts path and to the servlet's chart download
		// path for the same file name.
		receiptTemplate.print(printFileName, path);
		receiptTemplate.finalize();

	    DownloadableFileset fileset = new DownloadableFileset( "$charts/"+userName,
		    (ServletApplication) app, false );
	    
	    // Only the file just written is added, by the same name it was printed under.
	    fileset.add("ReceiptCost_"+printName+".rtf");

	    FilesetView filesetView = new FilesetView(
		    (ServletApplication) app,
		    app.getCaption( "Application", "ReceiptExpenses" ),
		    fileset, "_new" );

	    // Mitteilung aufrufen
	    try {
		// The view opens in a new window, "_new". If showing it fails, the error goes to the
		// application handler.
		app.show( filesetView );
	    }
	    catch ( ApplicationException ex ) {
		app.handleException( ex );
	    }
  }
}
