/*
 * Handles action commands from a credit document's view. On view creation and after toolbar
 * actions it caps access on credits whose Status is Included or Cancelled. BookToDatev and
 * CancelToDatev pass the credit to DatevExport.dokumentBuchen and move Status from Not Included to
 * Included, or from Included to Cancelled, then save. DeleteDocument asks for confirmation and
 * DeleteDocumentYes performs the deletion. Print fills an RTF template through print and
 * writeInfoLine, writes it below the configured invoice folder and shows it as a download; each
 * command is matched in its own block against the event's action command.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.modules.datev.DatevExport;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps no per-event state, so everything each command needs is read again from the view, its
 * application and its document.
 */
public class ActionListener_Credit implements ExtendedActionListener {
  
  /**
   * Passed to PrintInvoice_Address.writeAddress as its mode argument when the credit's address
   * fields are built.
   */
  public final static byte PRINT_INVOICE = 0;
  
  public void actionPerformed( ActionEvent e )
    throws Exception {
    // Every branch depends on this cast, so the event source must be a View; any other source ends
    // in a ClassCastException before any command is checked.
    View view = (View)e.getSource();
    Application application = view.getApplication();
    Document credit = view.getDocument();
    
    // Access is only adjusted for documents that carry a Status field; documents without one keep
    // whatever rights they already have.
    if ( credit.hasValue( "Status" ) ) {
      String status = "";
      status = credit.stringValue( "Status" );
      if ( status == null ) status = "Not Included";
      
      if ( e.getActionCommand().equals( "BeforeViewCreation" ) ||
           e.getActionCommand().equals( "AfterToolbarAction" ) ) {
        // Included or cancelled credits are restricted to read access
        if ( credit.stringValue( "Status" ) != null &&
            ( credit.stringValue( "Status" ).equals( "Included" ) ||
              credit.stringValue( "Status" ).equals( "Cancelled" ) ) ) {
          // The cap only lowers rights: a user whose access is already 2 or less gets no property
          // set.
          if ( application.getAccessManager().getAccess( credit ) > 2 ) {
            credit.setProperty( "StaticAccessRight", new Value( 2 ) );
            credit.rightsChanged();
          }
        } else {
          // Removing the property lets a credit whose Status is null or Not Included regain its
          // normal rights, for example after a cap set earlier; rightsChanged follows each change
          // so the new rights are re-evaluated.
          credit.removeProperty( "StaticAccessRight" );
          credit.rightsChanged();
        }
      }
    }
    
    // Checks run in this order: the document state must not be 0, Status must be Not Included (a
    // null Status counts as that), CreditAmount must be set and above zero, and ValueAddedTax must
    // be filled where the field exists. A CreditAmount of 0.0 stops at the error dialog.
    if ( e.getActionCommand().equals( "BookToDatev" ) ) {
      if ( credit.getState() == 0 ) {
        view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
        return;
      }
      
      if ( credit.hasValue( "Status" ) ) {
        String status = "";
        if ( !credit.getValue( "Status" ).isNull() ) {
          status = credit.stringValue( "Status" );
        } else {
          status = "Not Included";
        }
        if ( !status.equals( "Not Included" ) ) {
          String message = application.getCaption( "Warning", "Included or cancelled documents may not be modified" );
          view.showDialog( new ViewDialog( (byte)1, message, null ) );
        } else {
          
          if ( credit.getValue( "CreditAmount" ).isNull() ||
               credit.doubleValue( "CreditAmount" ) <= 0.0 ) {
            view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "Export of credits without any amount not possible" ), null ) );
            return;
          }
          
          if ( credit.hasValue( "ValueAddedTax" ) &&
               credit.getValue( "ValueAddedTax" ).isNull() ) {
            view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "Value added tax field has to set for a complete transaction" ), null ) );
            return;
          }
          
          // Without a ValueAddedTax field nothing is booked and Status stays Not Included.
          if ( credit.hasValue( "ValueAddedTax" ) ) {
            
            String message = "";
            
            Projectile projectile = (Projectile)application.getData( "Projectile" );
            Document datevConfig = projectile.getCustomization( "Datev" );
            // The export runs only when a Datev customization exists, yet Status is set to
            // Included and saved either way.
            if ( datevConfig != null )
              DatevExport.dokumentBuchen( credit, false, true );
            if ( !message.equals( "" ) ) {
              view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", message ), null ) );
              return;
            }
            credit.setValue( "Status", new Value( "Included" ) );
            credit.save( true );
          }
          
        }
      }
    }
    
    // A null or Not Included Status and an already Cancelled Status each end in a warning; any
    // other Status value reaches the booking branch.
    if ( e.getActionCommand().equals( "CancelToDatev" ) ) {
      if ( credit.getState() == 0 ) {
        view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
        return;
      }
      if ( credit.hasValue( "Status" ) ) {
        if ( credit.getValue( "Status" ).isNull() ||
             credit.stringValue( "Status" ).equals( "Not Included" ) ) {
          String message = application.getCaption( "Warning", "Only Included documents may be cancelled" );
          view.showDialog( new ViewDialog( (byte)1, message, null ) );
        } else {
          if ( credit.stringValue( "Status" ).equals( "Cancelled" ) ) {
            String message = application.getCaption( "Warning", "Document has already been cancelled" );
            view.showDialog( new ViewDialog( (byte)1, message, null ) );
          } else {
            // When ValueAddedTax is missing or empty, the cancellation does nothing and shows no
            // message.
            if ( credit.hasValue( "ValueAddedTax" ) &&
                 !credit.getValue( "ValueAddedTax" ).isNull() ) {
              Projectile projectile = (Projectile)application.getData( "Projectile" );
              Document datevConfig = projectile.getCustomization( "Datev" );
              if ( datevConfig != null )
                DatevExport.dokumentBuchen( credit, true, true );
              credit.setValue( "Status", new Value( "Cancelled" ) );
              credit.save( true );
            }
          }
        }
      }
    }
    
    if ( e.getActionCommand().equals( "DeleteDocument" ) ) {
      if ( credit.getState() == 0 ) {
        view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
        return;
      }
      
      // Only Included credits are refused, so Not Included and Cancelled credits can still be
      // deleted after confirmation.
      if ( "Included".equals( credit.stringValue( "Status" ) ) ) {
        String message = application.getCaption( "Warning", "Included documents may not be deleted" );
        view.showDialog( new ViewDialog( (byte)1, message, null ) );
      } else {
        view.showDialog( new ViewDialog( (byte)4, application.getCaption( "Application", "Really delete the document" ), "actionEvent:DeleteDocument", ViewDialog.yesNoOptions(), ViewDialog.yesNoCaptions( application ) ) );
      }
    }
    
    if ( e.getActionCommand().equals( "DeleteDocumentYes" ) ) {
      if ( credit.getState() == 0 ) {
        view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
        return;
      }
      // Dropping the static property first means the deletion is checked against the document's
      // normal rights rather than the cap of 2 set for Included or Cancelled credits.
      credit.removeProperty( "StaticAccessRight" );
      credit.rightsChanged();
      
      try {
        credit.delete();
        // The view is closed only after delete returns, so a datastore or access failure leaves it
        // open and hands the exception to the application.
        application.close( view );
      } catch ( DatastoreException ex ) {
        application.handleException( ex );
      } catch ( AccessException ex ) {
        application.handleException( ex );
      }
      
    }
    
    if ( e.getActionCommand().equals( "Print" ) ) {
      if ( credit.getState() == 0 ) {
        view.showDialog( new ViewDialog( (byte)1, application.getCaption( "System", "Please save the Document before performing Actions with it" ), null ) );
        return;
      }
      Projectile projectile = (Projectile)application.getData( "Projectile" );
      // Printing needs the servlet URL and a downloadable fileset, so other application types
      // return without a message.
      if ( !(application instanceof ServletApplication) )
        return;
      
      String name = credit.stringValue( "Credit" );
      
      ((Projectile)application.getData( "Projectile" )).getSystemDocument();
      String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
      
      String fileServlet = ( (ServletApplication)application ).getServletURL() + "File";
      File dir = new File( printFileName );
      dir.mkdirs();
      // The file name is the InvoicePath folder, a separator, then Credit_, the Credit value and
      // .rtf, for example /data/inv/Credit_G7.rtf.
      printFileName = printFileName + File.separator + "Credit_" + name + ".rtf";
      // A Credit value such as a/../../x would resolve to /data/x.rtf, outside /data/inv, and is
      // refused here before anything is written.
      if ( !isInsideFolder( dir, new File( printFileName ) ) ) {
        view.showDialog( new ViewDialog( (byte)2, application.getCaption( "Error", "Invalid file name" ), null ) );
        return;
      }
      projectile.getCustomization( "Projectile" );
      // The link handed to the template is the servlet's File URL with f set to $invoices/Credit_
      // plus the name, without the .rtf extension.
      print( printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/Credit_" + name );
      
      // The fileset lists the written file under the same $invoices/ prefix used in the link, and
      // the view opens with the _new target.
      DownloadableFileset fileset = new DownloadableFileset( "$invoices/", (ServletApplication)application, false );
      fileset.add( "Credit_" + name + ".rtf" );
      FilesetView filesetView = new FilesetView( (ServletApplication)application, application.getCaption( "Document", "Credit" ), fileset, "_new" );
      try {
        application.show( filesetView );
      } catch ( ApplicationException ex ) {
        application.handleException( ex );
      }
    }
  }
  
  /**
   * Canonical paths resolve .. segments and links before comparing. The appended separator stops a
   * sibling folder from matching: for /data/inv the base is /data/inv/, so /data/invoices/x.rtf
   * fails. A failed canonical lookup throws IOException out of actionPerformed.
   */
  private static boolean isInsideFolder( File folder, File file ) throws IOException {
    String base = folder.getCanonicalPath();
    if ( !base.endsWith( File.separator ) ) base = base + File.separator;
    return file.getCanonicalPath().startsWith( base );
  }
  
  /**
   * Builds the template path from the ApplicationPath and CreditTemplate system properties,
   * resolves the project through OfferHeader, replaces the address placeholders, then the info
   * line, and only then prints to the file.
   */
  protected void print( String file, Document document, String link ) {
    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    
    String creditTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar +
                            application.getSystemProperty( "CreditTemplate" ).stringValue();
    
    projectile.getCustomization( "Projectile" );
    
    OfferHeader offUtil = new OfferHeader( document );
    Document project = offUtil.getProjectDocument();
    Project projectUtil = projectile.createProject( project );
    
    TemplateReplacer template = new TemplateReplacer( creditTemplate );
    Iterator addressFieldIterator;
    String addressFieldKey;
    String addressField;
    
    // The map is raw, so each key and value is cast to String; an entry of another type fails with
    // a ClassCastException.
    Map addressFieldMap = PrintInvoice_Address.writeAddress( document, projectUtil, application, PRINT_INVOICE );
    addressFieldIterator = addressFieldMap.keySet().iterator();
    while ( addressFieldIterator.hasNext() ) {
      addressFieldKey = (String)addressFieldIterator.next();
      addressField = (String)addressFieldMap.get( addressFieldKey );
      template.replace( addressFieldKey, addressField );
    }
    
    writeInfoLine( template, document );
    
    template.print( file, link );
    template.finalize();
  }
  
  /**
   * Fills the currency symbol, employee details, tax rate, amounts and dates into the template;
   * the current user supplies the employee placeholders.
   */
  protected void writeInfoLine( TemplateReplacer template, Document document ) {
    Application application = document.getApplication();
    Projectile projectile = (Projectile)application.getData( "Projectile" );
    Document employee = projectile.getUser();
    
    int printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
    String printConstant = "";
    String symbol1 = "";
    printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" );
    printConstant = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
    Document config = projectile.getCustomization( "Projectile" );
    // Waehrung gets the RTF euro escape only when the Projectile customization exists,
    // PrintEuroSymbol is true and PrintConstant is exactly EUR; otherwise it is replaced with an
    // empty string.
    if ( config != null ) {
      if ( config.hasValue( "PrintEuroSymbol" ) && config.booleanValue( "PrintEuroSymbol" ) &&
           printConstant.equals( "EUR" ) ) {
        // RTF escape for the euro sign
        symbol1 = "\\'80";
      }
    }
    template.replace( "Waehrung", symbol1 );
    
    String name = "";
    Value temp = new Value( "" );
    // With no current user the Mitarbeiter, Telefon, Email, MitarbeiterKuerzel and
    // MitarbeiterStandort placeholders are left unreplaced in the template.
    if ( employee != null ) {
      temp = employee.hasValue( "FirstName" ) ? employee.getValue( "FirstName" ) : null;
      if ( temp != null && !temp.isNull() ) {
        // A first name F and a name N give F N; without a first name only N is used.
        name = name + temp.stringValue() + " ";
      }
      name = name + employee.stringValue( "Name" );
      template.replace( "Mitarbeiter", name );
      temp = employee.hasValue( "WorkPhone" ) ? employee.getValue( "WorkPhone" ) : null;
      if ( temp != null && !temp.isNull() ) {
        template.replace( "Telefon", temp.stringValue() );
      } else {
        template.replace( "Telefon", "" );
      }
      temp = employee.hasValue( "Email" ) ? employee.getValue( "Email" ) : null;
      if ( temp != null && !temp.isNull() ) {
        template.replace( "Email", temp.stringValue() );
      } else {
        template.replace( "Email", "" );
      }
      temp = employee.hasValue( "ShortSign" ) ? employee.getValue( "ShortSign" ) : null;
      if ( temp != null && !temp.isNull() ) {
        template.replace( "MitarbeiterKuerzel", temp.stringValue() );
      } else {
        template.replace( "MitarbeiterKuerzel", "" );
      }
      // Unlike the fields above, Filiale is read without a hasValue check first.
      if ( !employee.getValue( "Filiale" ).isNull() ) {
        template.replace( "MitarbeiterStandort", employee.stringValue( "Filiale" ) );
      } else {
        template.replace( "MitarbeiterStandort", "" );
      }
    }
    
    DocumentLink taxLink = document.documentLinkValue( "ValueAddedTax" );
    // Access control is switched off on the link so the tax document loads regardless of the
    // user's rights; a load failure is reported and the tax stays 0.0.
    taxLink.setAccessControl( false );
    Document taxDocument = null;
    try {
      taxDocument = application.getDocument( taxLink );
    } catch ( AccessException ex ) {
      application.handleException( ex );
    } catch ( DataNotFoundException ex ) {
      application.handleException( ex );
    }
    
    double tax = 0.0;
    if ( taxDocument != null ) {
      tax = taxDocument.doubleValue( "TaxAmount" );
    }
    
    template.replace( "MwSt", new Value( tax ).stringValue() );
    template.replace( "Gutschrift", document.stringValue( "Description" ) );
    
    double nettoBetrag = 0.0;
    if ( !document.getValue( "CreditAmount" ).isNull() ) {
      nettoBetrag = document.doubleValue( "CreditAmount" );
    }
    // Net and total amounts are always printed with two decimals, while the surcharge below uses
    // the currency precision.
    template.replace( "Nettobetrag", StringUtils.printPrecision( nettoBetrag, 2 ) );
    
    double gesamtBetrag = 0.0;
    if ( !document.getValue( "AmountTotal" ).isNull() ) {
      gesamtBetrag = document.doubleValue( "AmountTotal" );
    }
    template.replace( "Gesamtbetrag", StringUtils.printPrecision( gesamtBetrag, 2 ) );
    
    double surcharge;
    // Both amounts are rounded to the currency precision before subtracting, so with precision 2,
    // a total of 119.00 and a net of 100.00 give a surcharge of 19.00.
    surcharge = Value.round( gesamtBetrag, printPrecision ) - Value.round( nettoBetrag, printPrecision );
    
    template.replace( "Mehrwertsteueraufschlag", StringUtils.printPrecision( surcharge, printPrecision ) );
    
    temp = document.hasValue( "ReceiptDate" ) ? document.getValue( "ReceiptDate" ) : null;
    
    // Without a ReceiptDate both date placeholders fall back to the current time; DatumHeute and
    // JahrHeute always use the current date.
    if ( temp != null && !temp.isNull() ) {
      template.replace( "Datum", temp.stringValue() );
      template.replace( "DatumFormatiert", InvoiceHeader.formatDate( temp.dateValue(), true ) );
    } else {
      template.replace( "Datum", new Value( application.now(), (byte)4 ).toString() );
      template.replace( "DatumFormatiert", InvoiceHeader.formatDate( application.now(), true ) );
    }
    template.replace( "DatumHeute", application.now().getDateString() );
    template.replace( "JahrHeute", new Value( application.now().get( Calendar.YEAR ) ).stringValue() );
    
  }
}
