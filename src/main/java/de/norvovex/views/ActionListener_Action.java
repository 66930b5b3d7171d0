/*
 * Produces a maintenance sheet as an RTF file for a saved action document and offers it for
 * download in a servlet application. The PrintMaintenanceAccess branch picks the file name and
 * folder. print then fills a template with project, contact and employee details looked up through
 * the action's links, and a fileset view lists the written file with target _new.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;

public class ActionListener_Action
	implements ExtendedActionListener {


	public void actionPerformed(ActionEvent e) throws Exception {

		View view = (View)e.getSource();
		Application application = view.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");
		Document contact = view.getDocument();

		if (e.getActionCommand().equals("PrintMaintenanceAccess")) {

			// Any state other than 1 gets the save prompt, and no file is written.
			if (contact.getState() != 1) {

				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("System",
								"Please save the Document before performing Actions with it"), null));

				return;
			}

			// Outside a servlet application the command does nothing, since the download link and
			// the fileset view need the servlet URL.
			if (!(application instanceof ServletApplication))
				return;


			String name = contact.stringValue("Action");
			name = StringUtils.purifyFileName(name);

			Document systemDoc = ((Projectile)application.getData("Projectile")).getSystemDocument();
			// printFileName first holds the InvoicePath folder from the system document, which is
			// created if missing, and then gets the file name appended.
			String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");

			String fileServlet = ((ServletApplication)application).getServletURL() + "File";

			// invoices-Verzeichnis anlegen
			new File(printFileName).mkdirs();

			// If the purified action name is Pump, the file becomes the InvoicePath folder plus
			// Maintenance_Pump.rtf. The link passed to print is then the servlet URL followed by
			// File?f=$invoices/Maintenance_Pump.
			printFileName += File.separator + "Maintenance_" + name + ".rtf";
			print(printFileName, view.getDocument(), fileServlet + "?f=" + "$invoices/Maintenance_" + name);

			// rtf-Liste
			DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication)application, false);
			fileset.add("Maintenance_" + name + ".rtf");
			FilesetView filesetView = new FilesetView((ServletApplication)application, application.getCaption("Application", "Maintenance"), fileset, "_new");

			try {

				application.show(filesetView);
			}
			catch (ApplicationException x) {

				application.handleException(x);
			}
		}
	}

	/**
	 * Resolves the action's links, replaces the named placeholders of the maintenance template and
	 * writes the result to file. Every placeholder value starts empty, so a missing link, an
	 * access refusal or a failed load only leaves that entry blank. Access errors are dropped
	 * silently and datastore errors are logged.
	 */
	protected void print(String file, Document action, String link) {


		Application application = action.getApplication();
		Projectile projectile = (Projectile)application.getData("Projectile");

		String maintenanceTemplate = "";

		// The template path is ApplicationPath and MaintenanceTemplate from the system properties,
		// joined by the platform separator; both properties must be set.
		maintenanceTemplate = application.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar +
				application.getSystemProperty("MaintenanceTemplate").stringValue();

		TemplateReplacer template = new TemplateReplacer(maintenanceTemplate);

		String projectNumber = "",
			   projectDescription = "",
			   actionEmployee = "",
			   actionEmployeePhone = "",
			   projectContact = "",
			   projectContactPhone = "",
			   projectContactFax = "",
			   projectContactEmail = "",
			   actionContact = "";

		if (!action.getValue("Project").isNull()) {

			Document projectDoc = null;

			try {

				DocumentLink projectLink = action.documentLinkValue("Project");
				// Access control is switched off on each link before loading, so linked records
				// are read regardless of the current user's access.
				projectLink.setAccessControl(false);

				projectDoc = application.getDocument(projectLink);
			}
			catch (AccessException ax) {}
			catch (DatastoreException x) { application.log(x); }

			if (projectDoc != null) {

				projectNumber = projectDoc.stringValue("Number");
				projectDescription = projectDoc.stringValue("Description");

				// The contact fields come from the project's own Contact, looked up only when the
				// project loaded; phone, fax and email are copied only when not null.
				if (!projectDoc.getValue("Contact").isNull()) {

					Document contactDoc = null;
					DocumentLink contactLink = projectDoc.documentLinkValue("Contact");
					contactLink.setAccessControl(false);

					try {

						contactLink.setAccessControl(false);
						contactDoc = application.getDocument(contactLink);
					}
					catch (AccessException ax) {}
					catch (DatastoreException x) { application.log(x); }

					if (contactDoc != null) {

						projectContact = contactDoc.getDisplayName(false);

						if (!contactDoc.getValue("PhoneNumber").isNull()) {

							projectContactPhone = contactDoc.stringValue("PhoneNumber");
						}

						if (!contactDoc.getValue("FaxNumber").isNull()) {

							projectContactFax = contactDoc.stringValue("FaxNumber");
						}

						if (!contactDoc.getValue("Email").isNull()) {

							projectContactEmail = contactDoc.stringValue("Email");
						}
					}
				}
			}
		}

		if (!action.getValue("Employee").isNull()) {

			Document employeeDoc = null;

			try {

				DocumentLink employeeLink = action.documentLinkValue("Employee");
				employeeLink.setAccessControl(false);

				employeeDoc = application.getDocument(employeeLink);
			}
			catch (AccessException ax) {}
			catch (DatastoreException x) { application.log(x); }

			if (employeeDoc != null) {

				actionEmployee = employeeDoc.getDisplayName(false);

				if (!employeeDoc.getValue("WorkPhone").isNull()) {

					actionEmployeePhone = employeeDoc.stringValue("WorkPhone");
				}
			}
		}


		if (!action.getValue("Contact").isNull()) {

			// The action's own contact is rendered only as the caption of its link, with no
			// document load.
			actionContact = application.getCaption(action.documentLinkValue("Contact"), false);
		}


		template.replace("ProjektNummer", projectNumber);
		template.replace("ProjektBezeichnung", projectDescription);
		template.replace("LeiterICD", actionEmployee);
		template.replace("LeiterICDTelefon", actionEmployeePhone);
		template.replace("LeiterKunde", projectContact);
		template.replace("LeiterKundeTelefon", projectContactPhone);
		template.replace("LeiterKundeFax", projectContactFax);
		template.replace("LeiterKundeEmail", projectContactEmail);
		template.replace("Ansprechpartner", actionContact);

		// finalize is called directly right after printing, so the template object must not be
		// used past this point.
		template.print(file, link);
		template.finalize();

	}






}
