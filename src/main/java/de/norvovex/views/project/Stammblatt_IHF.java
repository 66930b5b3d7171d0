/*
 * Builds a project data sheet as an RTF file from a template and offers it for download. The
 * project's key, number, description and planned begin date are read, plus the planned end date
 * only for a closed project. Managers and team members are joined into comma lists, and the
 * customer and the first contact details are filled in. The filled template is written to the
 * directory named by the system document's InvoicePath. A download view for that one file is then
 * shown.
 */
package de.norvovex.views.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FileUtils;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;

/**
 * This class creates a data sheet for a <B>Project</B>.
 * This is a template for a special customer.
 */
public class Stammblatt_IHF {


  /**
   * Print project data sheet
   *
   * @param project the project document
   */
  public static void print( Document project ) {
    // A null project returns at once, so no file is written and no view is shown.
    if ( project == null ) {
      return;
    }

    Application application = project.getApplication();
    // The Projectile component supplies the system document whose InvoicePath value is the output
    // directory.
    Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
    // Every field starts empty, so a placeholder whose document value is null is replaced by empty
    // text.
    String projectKey = "";
    String projectNumber = "";
    String projectDescription = "";
    String projectManagers = "";
    String projectTeam = "";
    String projectPlannedBegin = "";
    String projectActualEnd = "";

    projectKey = project.stringValue( "Project" );
    // Without a Number the project key is used, and this value also names the output file; key
    // "P1" with no Number gives "..._P1.rtf".
    if ( !project.getValue( "Number" ).isNull() ) {
      projectNumber = project.stringValue( "Number" );
    }
    else {
      projectNumber = projectKey;
    }
    if ( !project.getValue( "Description" ).isNull() ) {
      projectDescription = project.stringValue( "Description" );
    }
    if ( !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
      projectPlannedBegin = project.stringValue( "ProjectBeginDatePlanning" );
    }
    if ( !project.getValue( "Active" ).isNull() ) {
      // The end date is the planned end date, taken only when Active starts with "Closed"; an open
      // project leaves ProjektEnde empty.
      if ( ( project.stringValue( "Active" ).startsWith( "Closed" ) ) && !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
        projectActualEnd = project.stringValue( "ProjectEndDatePlanning" );
      }
    }

    // Manager (zunächst als String)
    Collection managers = project.collectionValue( "ProjectManagers" );
    // Captions are joined with ", " in collection order, and the first one is assigned rather than
    // appended to avoid a leading separator; managers A, B, C give "A, B, C", and an empty
    // collection gives "".
    for ( int managerIndex = 0; managerIndex < managers.size(); managerIndex++ ) {
      DocumentLink managerLink = managers.get( managerIndex ).documentLinkValue();
      if ( managerIndex < 1 ) {
        projectManagers = application.getCaption( managerLink, false );
      } else {
        projectManagers = projectManagers + ", " + application.getCaption( managerLink, false );
      }
    }

    // Projekt-Team (zunächst als String)
    Collection team = project.collectionValue( "ProjectTeam" );
    for ( int teamIndex = 0; teamIndex < team.size(); teamIndex++ ) {
      DocumentLink teamLink = team.get( teamIndex ).documentLinkValue();
      // The link's access control is turned off before the member document is loaded.
      teamLink.setAccessControl( false );
      String teamMemberName = "";
      Document teamMember = null;
      // An AccessException is ignored and a DatastoreException is logged; either way teamMember
      // stays null and the name stays empty, but the separator is still added, so A, failing, C
      // gives "A, , C".
      try {
        teamMember = application.getDocument( teamLink );
      } catch (AccessException ex) {
      } catch (DatastoreException ex) {
        application.log( ex );
      }
      if ( teamMember != null ) {
        // ShortName is preferred, and hasValue guards member documents that have no such field;
        // otherwise the link's caption is used.
        if (teamMember.hasValue( "ShortName" ) && !teamMember.getValue( "ShortName" ).isNull() ) {
          teamMemberName = teamMember.stringValue( "ShortName" );
        } else {
          teamMemberName = application.getCaption( teamLink, false );
        }
      }

      if ( teamIndex < 1 ) {
        projectTeam = teamMemberName;
      } else {
        projectTeam = projectTeam + ", " + teamMemberName;
      }
    }

    // The Project wrapper supplies the customer and contact documents used below.
    Project projectUtil = new Project( project );

    // Vorlage für Stammblatt definieren
    String pageTemplate = application.getSystemProperty( "ApplicationPath" ).stringValue() + File.separatorChar + application.getSystemProperty( "StammblattTemplate" ).stringValue();
    TemplateReplacer template = new TemplateReplacer( pageTemplate );

    Document systemDocument = ((Projectile) application.getComponentOfType( Projectile.class )).getSystemDocument();
    String printFileName = projectile.getSystemDocument().stringValue( "InvoicePath" );
    String fileServlet = ((ServletApplication)application).getServletURL()+"File";

    // mkdirs creates the output directory and its parents when they are missing.
    new File( printFileName ).mkdirs();

    // Datenzusammenstellung für Stammblatt
    String firmLine = "";
    Document customer = projectUtil.getCustomer();
    Document contact = projectUtil.getContact();


    // Kunde gets Customer1 of the customer, or stays empty when there is no customer or the value
    // is null.
    if ( customer != null && !customer.getValue( "Customer1" ).isNull() ) {
      firmLine = customer.stringValue( "Customer1" );
    }

    // Kontakt:
    if ( !project.getValue( "Contact" ).isNull() ) {
      // The contact block is filled through the "APs" position only when the Contact link is set
      // and its document loads; otherwise those fields are not replaced.
      DocumentLink link = project.documentLinkValue( "Contact" );
      link.setAccessControl( false );
      Document contactDoc = null;
      try {
        contactDoc = application.getDocument( link );
      } catch (AccessException ex) {
      } catch (DatastoreException ex) {
        application.log( ex );
      }
      if ( contactDoc != null ) {
        String contactName = "";
        String telefon = "";
        String fax = "";
        String email = "";
        if ( !contactDoc.getValue( "ContactFirstName" ).isNull() ) {
          contactName = contactDoc.stringValue( "ContactFirstName" );
        }
        if ( !contactDoc.getValue( "ContactName" ).isNull() ) {
          // The name is first name, a space, then last name; with only a last name it starts with
          // a space.
          contactName = contactName + " " + contactDoc.stringValue( "ContactName" );
        }
        if ( !contactDoc.getValue( "PhoneNumber" ).isNull() ) {
          telefon = contactDoc.stringValue( "PhoneNumber" );
        }
        if ( !contactDoc.getValue( "FaxNumber" ).isNull() ) {
          fax = contactDoc.stringValue( "FaxNumber" );
        }
        if ( !contactDoc.getValue( "Email" ).isNull() ) {
          email = contactDoc.stringValue( "Email" );
        }
        template.replacePosition( "APs", "NameAP", contactName );
        template.replacePosition( "APs", "Telefon", telefon );
        template.replacePosition( "APs", "Fax", fax );
        template.replacePosition( "APs", "Email", email );
      }
    }

    template.replace( "ProjektSchluessel", projectKey );
    template.replace( "ProjektNummer", projectNumber );
    template.replace( "ProjektBezeichnung", projectDescription );
    template.replace( "ProjektBeginn", projectPlannedBegin );
    template.replace( "ProjektEnde", projectActualEnd );
    template.replace( "Manager", projectManagers );
    template.replace( "Team", projectTeam );
    template.replace( "Kunde", firmLine );
    template.replace( "Datum", new DateTime().getDateString() );

    // print file
    projectNumber = FileUtils.cleanFileName( projectNumber );
    printFileName = printFileName+ File.separator + "CL06-01_Projektstammblatt_" +projectNumber + ".rtf";
     // The link goes through the File servlet to the "$invoices/" location, with the same file
     // name as the file written under InvoicePath.
     String link = fileServlet + "?f=" + "$invoices/CL06-01_Projektstammblatt_" + projectNumber + ".rtf";
    template.print( printFileName, link );
    template.finalize();


      // open Browser

      DownloadableFileset fileset = new DownloadableFileset("$invoices/",(ServletApplication) application,false);
      // The fileset holds only this sheet; the view opens with target "_new", and an
      // ApplicationException goes to handleException.
      fileset.add("CL06-01_Projektstammblatt_" +projectNumber + ".rtf");

      FilesetView filesetView = new FilesetView( (ServletApplication) application, application.getCaption("Application","Stammblatt"), fileset, "_new");
      try {
          application.show(filesetView);
      } catch (ApplicationException ex) {
          application.handleException(ex);
      }
  }

}
