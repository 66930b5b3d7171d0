/*
 * Prints a project master sheet ("Stammblatt") as an RTF file and offers it for download. The
 * sheet holds project header data, manager and team names, and the customer and contact details.
 * print reads all values into local strings first, then fills the StammblattTemplate, writes the
 * file under InvoicePath and shows it through a download view. A null project produces nothing.
 */
package de.norvovex.views.project;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;

public class Stammblatt_IHF {
    
    /**
     * Customer and contact are taken from the Project wrapper, not read directly from the document
     * links.
     */
    public static void print( Document project ) {
        if( project != null ) {
            Application application = project.getApplication();
            Projectile projectile = (Projectile) application.getData("Projectile"); 
            String projectNumber = "";
            String projectDescription = "";
            String projectManagers = "";
            String projectTeam = "";
            String projectPlannedBegin = "";
            String projectActualEnd = "";
            
            projectNumber  = project.stringValue("Project"); 
            if( ! project.getValue("Description").isNull()) {
                projectDescription  = project.stringValue("Description"); 
            }
            if( ! project.getValue("ProjectBeginDatePlanning").isNull()) {
                projectPlannedBegin  = project.stringValue("ProjectBeginDatePlanning"); 
            }
            // The end date is filled only when Active starts with "Closed", and it is taken from
            // ProjectEndDatePlanning. Open projects leave ProjektEnde empty.
            if( ! project.getValue("Active").isNull()) {
                if( project.stringValue("Active").startsWith("Closed")) {
                    if( ! project.getValue("ProjectEndDatePlanning").isNull()) {
                        projectActualEnd = project.stringValue("ProjectEndDatePlanning"); 
                    }
                }
            } 
            Collection managers =
                project.collectionValue("ProjectManagers");
            // Manager captions are joined with ", ", e.g. two managers give "A, B". An empty
            // collection leaves the string empty.
            for( int managerIndex = 0;
                 managerIndex < managers.size();
                 managerIndex++) {
                DocumentLink managerLink =
                    managers.get( managerIndex ).documentLinkValue();
                if( managerIndex < 1 ) {
                    projectManagers =
                        application.getCaption(managerLink, false);
                } else {
                    projectManagers +=
                        ", "
                            + application.getCaption( managerLink, false );
                }
            }
            Collection team =
                project.collectionValue("ProjectTeam");
            // Team members are joined the same way as the managers.
            for( int teamIndex = 0; teamIndex < team.size(); teamIndex++) {
                DocumentLink teamLink =
                    team.get(teamIndex).documentLinkValue();
                if( teamIndex < 1 ) {
                    projectTeam =
                        application.getCaption(teamLink, false);
                } else {
                    projectTeam +=
                        ", "
                            + application.getCaption(teamLink, false );
                }
            }
            Project projectUtil = new Project( project );
            // Template laden
            String pageTemplate = "";
            // The template path is ApplicationPath, a separator, then the StammblattTemplate file
            // name.
            pageTemplate = new StringBuffer().append(
                application.getSystemProperty( "ApplicationPath" )
                    .stringValue() )
                .append( File.separatorChar )
                .append(
                    application.getSystemProperty( "StammblattTemplate" )
                        .stringValue() )
                .toString();
            
            
            TemplateReplacer template = new TemplateReplacer( pageTemplate );   
            Document systemDocument =
                ((Projectile) application.getData( "Projectile" )).getSystemDocument();
            String fileName = "";
            String printFileName =
                projectile.getSystemDocument().stringValue( "InvoicePath" );
            String fileServlet = "";
            fileServlet =
                new StringBuffer().append(
                    ( (ServletApplication) application ).getServletURL() )
                    .append( "File" )
                    .toString();
            // The output directory is created before the path is extended with the file name, so
            // printing does not depend on it already existing.
            File outputPath = new File( printFileName );
            outputPath.mkdirs();
            printFileName += File.separator;
            // Both slash kinds in the project number become "_", so it cannot add directory
            // levels; e.g. "P/17" gives "Stammblatt_P_17.rtf".
            String fileNumber = projectNumber.replaceAll( "[/\\\\]", "_" );
            printFileName += "Stammblatt_" + fileNumber + ".rtf";
            

            String firmLine = "";
            String nameLine = "";
            String phoneNumber = "";
            String faxNumber = "";
            String email = "";
            
            // Contact phone and fax overwrite the customer's values when set. The name line is the
            // gender caption, then the first name, then the last name, each separated by a space.
            Document customer = projectUtil.getCustomer();
            Document contact = projectUtil.getContact();
            if( customer != null ) {
                if( ! customer.getValue( "Customer1" ).isNull()) {
                    firmLine = customer.stringValue("Customer1");
                }
                if( ! customer.getValue( "PhoneNumber" ).isNull()) {
                    phoneNumber = customer.stringValue("PhoneNumber");
                }
                if( ! customer.getValue( "FaxNumber" ).isNull()) {
                    faxNumber = customer.stringValue("FaxNumber");
                }
            }
            if( contact != null ) { 
                if( ! contact.getValue( "Gender" ).isNull()) {
                    nameLine += application.getCaption("Value.Gender", contact.stringValue("Gender")) + " ";
                }
                if( ! contact.getValue( "ContactFirstName" ).isNull()) {
                    nameLine += contact.stringValue("ContactFirstName") + " ";
                }
                if( ! contact.getValue( "ContactName" ).isNull()) {
                    nameLine += contact.stringValue("ContactName");
                }
                if( ! contact.getValue( "PhoneNumber" ).isNull()) {
                    phoneNumber = contact.stringValue("PhoneNumber");
                }
                if( ! contact.getValue( "FaxNumber" ).isNull()) {
                    faxNumber = contact.stringValue("FaxNumber");
                }
                if( ! contact.getValue( "Email" ).isNull()) {
                    email = contact.stringValue("Email");
                }
            }
            
            // Überschrift
            template.replace("ProjektNummer",projectNumber );
            template.replace("ProjektBezeichnung",projectDescription );
            template.replace("ProjektBeginn",projectPlannedBegin );
            template.replace("ProjektEnde",projectActualEnd );
            template.replace("Manager",projectManagers );
            template.replace("Team",projectTeam );
            // Auftraggeber
            template.replace("Kunde",firmLine );
            template.replace("Name",nameLine );
            template.replace("Telefon",phoneNumber );
            template.replace("Fax",faxNumber );
            template.replace("Email",email );
            // Datum des Drucks
            String printDate = new DateTime().getDateString();
            template.replace("Datum", printDate );
            
            fileServlet = new StringBuffer().append( fileServlet )
                .append( "?f=" )
                .append("$invoices/Stammblatt_")
                .toString();
            template.print(printFileName,fileServlet);
            template.finalize();
            // The fileset holds only the file just printed, under "$invoices/". The view title
            // comes from the caption "Application"/"Stammblatt", and it opens in a new window.
            DownloadableFileset fileset =
                new DownloadableFileset("$invoices/",
                                        (ServletApplication)application,
                                        false);
            fileName = "Stammblatt_" + fileNumber + ".rtf";
            fileset.add(fileName);
            

            FilesetView filesetView = new FilesetView(
                (ServletApplication) application,
                application.getCaption("Application", "Stammblatt"),
                fileset,
                    "_new");
            try {
                application.show(filesetView);
            } catch (ApplicationException ex) {
                application.handleException(ex);
            }
        }
    }

}
