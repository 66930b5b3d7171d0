/*
 * Turns a saved invoice header into a printed invoice, credit, delivery note or confirmation file
 * and offers that file for download in the servlet front end. readAction maps a view action
 * command to a target file name and an output-type byte, runs its guards (unsaved document, credit
 * for a non-cancelled invoice, altered job prices) and calls print. Afterwards it shows a download
 * view for the written file. print picks a template path from system properties, the customer
 * language and the output type, fills the address and info fields, then hands the template to a
 * layout-specific writer or to writeData. writeData fills positions, totals in a primary and a
 * secondary currency, and project, customer, payment, offer, contract and delivery fields, calling
 * writeClosingInvoiceData for closing invoices; the query and lookup helpers below serve these
 * steps, and most lookups switch access control off on their links.
 */
package de.norvovex.project.printing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.NoExchangeRateException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.invoice.InvoiceSeitenbau_TimeSheet;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.invoice.PrintInvoice_Address;
import de.norvovex.views.invoice.PrintInvoice_Aerotec;
import de.norvovex.views.invoice.PrintInvoice_Binz;
import de.norvovex.views.invoice.PrintInvoice_HOB;
import de.norvovex.views.invoice.PrintInvoice_JCatalog;
import de.norvovex.views.invoice.PrintInvoice_Lauer;
import de.norvovex.views.invoice.PrintInvoice_Morelogs;
import de.norvovex.views.invoice.PrintInvoice_NetCologne;
import de.norvovex.views.invoice.PrintInvoice_OEW;
import de.norvovex.views.invoice.PrintInvoice_QMC;
import de.norvovex.views.invoice.PrintInvoice_Seitenbau;
import de.norvovex.views.invoice.PrintInvoice_Sicnum;
import de.norvovex.views.invoice.PrintInvoice_Sigma;
import de.norvovex.views.invoice.PrintInvoice_TelcoMedia;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds only static methods and the output-type constants, so no state is kept between calls; each
 * call works from the documents and application components passed to it.
 */
public class InvoicePrintOut
{

	/* ------------------------------------- constants ------------------------------------ */
	public static final byte PRINT_INVOICE = 0;
	/**
	 * Output-type codes. readAction picks one per action command, print compares against them to
	 * choose the template and the data writer, and writeData compares against them to choose the
	 * position layout. The values are only compared for equality, never used in arithmetic.
	 */
	public static final byte PRINT_MORELOGS = 1;
	/**
	 * Shares DeliveryNoteTemplate with two other delivery types in print, but unlike them it uses
	 * the general position layout of writeData; readAction writes it to a DeliveryNote_ file.
	 */
	public static final byte PRINT_DELIVERY = 2;
	public static final byte PRINT_CREDIT = 3;
	public static final byte PRINT_EFIPORT = 4;
	public static final byte PRINT_OEW = 5;
	public static final byte PRINT_OEW_XLS = 6;
	public static final byte PRINT_KAEMMERER = 7;
	public static final byte PRINT_ATELIER = 9;
	public static final byte PRINT_ATELIER_AUFTRAG = 10;
	public static final byte PRINT_QMC = 11;
	public static final byte PRINT_BINZ = 12;
	public static final byte PRINT_BINZ_NOLOGO = 13;
	public static final byte PRINT_BINZ_EMPLOYEE = 14;
	public static final byte PRINT_BINZ_EMPLOYEE_NOLOGO = 15;
	public static final byte PRINT_BINZ_DELIVERY = 16;
	public static final byte PRINT_HOB = 17;
	public static final byte PRINT_LAUER = 18;
	public static final byte PRINT_LAUER_DELIVERY = 19;
	public static final byte PRINT_SIGMA = 20;
	public static final byte PRINT_SIGMA_SUM = 21;
	public static final byte PRINT_SIGMA_DELIVERY = 22;
	public static final byte PRINT_SIGMA_DELIVERY_SUM = 23;
	public static final byte PRINT_CYPERFECTION_ENG = 24;
	public static final byte PRINT_NETCOLOGNE = 25;
	public static final byte PRINT_TELCOMEDIA = 26;
	public static final byte PRINT_TELCOMEDIA_EXPENSE_DAYS = 27;
	public static final byte PRINT_SICNUM_COMBINED = 28;
	public static final byte PRINT_SEITENBAU = 29;
	public static final byte PRINT_SEITENBAU_TIMESHEET = 30;
	public static final byte PRINT_AEROTEC = 31;
	public static final byte PRINT_JCATALOG = 32;
	public static final byte PRINT_JCATALOG_GROUPED = 33;
	public static final byte PRINT_JCATALOG_CREDIT = 34;
	public static final byte PRINT_PHILOTECH = 35;
	public static final byte PRINT_PHILOTECH2 = 36;
	public static final byte PRINT_PHILOTECH3 = 37;
	public static final byte PRINT_PREVENT = 38;
	public static final byte PRINT_WPM = 39;
	/**
	 * Selects the InvoiceTemplateNoLogo template in print and the general position layout in
	 * writeData; readAction also pairs it with the cancel flag for a cancellation without logo.
	 */
	public static final byte PRINT_NOLOGO = 40;
	/**
	 * Negation of amounts is driven by the separate cancel flag of print, not by this code. print
	 * has no template branch for it, so it keeps the base or customization template, and writeData
	 * treats it like a plain invoice.
	 */
	public static final byte PRINT_CANCEL = 41;
	public static final byte PRINT_METTM = 42;
	public static final byte PRINT_METTM_CREDIT = 43;


	/* ------------------------------------- methods -------------------------------------- */

	public static void readAction(View view, Document invoiceHeader, ActionEvent e)
	{
		// Without a header there is nothing to print, and neither a dialog nor a download view is
		// shown.
		if (invoiceHeader == null) return;

		// A null status counts as the NO_INVOICE name; the credit-cancel guard and the
		// delivery-note status update below compare against these names as strings.
		String invoiceStatus = InvoiceStatus.NO_INVOICE.toString();
		if (!invoiceHeader.getValue("InvoiceStatus").isNull())
		{
			invoiceStatus = invoiceHeader.stringValue("InvoiceStatus");
		}

		Application application = invoiceHeader.getApplication();
		// The component looked up here supplies the system document with the invoice folder and
		// display option, and the computation cache for the price check.
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		// This check comes before anything that reads stored data, so an action on a document
		// whose state is not 1 ends here with the save prompt: nothing is written and no download
		// view opens.
		if (invoiceHeader.getState() != 1)
		{
			view.showDialog(new ViewDialog(
				(byte) 1,
				application.getCaption("System", "Please save the Document before performing Actions with it"),
				null
			));
			return;
		}

		// A credit for a cancellation is refused unless the status string equals the CANCELLED
		// name; a header with null status counts as NO_INVOICE and is refused as well.
		if (e.getActionCommand().equals("PrintCreditCancel") &&
			!invoiceStatus.equals(InvoiceStatus.CANCELLED.toString()))
		{
			view.showDialog(new ViewDialog(
				(byte) 1,
				application.getCaption("System",
					"Credits can only be created for invoices which have been cancelled"),
				null
			));
			return;
		}

		// Only the exact command runs the price check; the command with the Yes suffix is not
		// matched here and goes straight to the print dispatch, which accepts it too. If any job
		// line's amount departs from hourly price times hours beyond the tolerance, a yes/no
		// dialog carrying the command is shown and nothing is printed.
		if (e.getActionCommand().equals("PrintSicnum_Combined"))
		{
			ComputationCache recalculateCache = projectile.getComputationCache();
			boolean jobPositionAltered = jobPositionAltered(application, invoiceHeader, recalculateCache);
			if (jobPositionAltered)
			{
				String message = application.getCaption("Warning",
					"The external amount of one ore several invoice positions based on jobs has been altered, perform action anyway?");

				view.showDialog(new ViewDialog((byte) 4,
						message,
						"actionEvent:PrintSicnum_Combined",
						ViewDialog.yesNoOptions(),
						ViewDialog.yesNoCaptions(application)));

				return;
			}

		}

		// this only works in server / servlet mode
		if (!(application instanceof ServletApplication))
		{
			// Outside a servlet application there is no servlet URL and no download view to show,
			// so the action ends silently once the guards have passed.
			return;	
		}
		
		// The invoice key becomes part of both the absolute file path and the fileset entry, which
		// is why it passes through purifyFileName first.
		String name = invoiceHeader.stringValue("Invoice");

		name = StringUtils.purifyFileName(name);
		
		Document system = projectile.getSystemDocument();

		// find out where to print to
		String printFileName = projectile.getSystemDocument().stringValue("InvoicePath");
		// printFileName is the absolute target under the InvoicePath folder; filesetName is the
		// same file name relative to the "$invoices/" fileset built at the end, so every branch
		// below must extend both the same way. For key R100 and the plain command the file is
		// InvoicePath plus Invoice_R100.rtf and the entry Invoice_R100.rtf.
		String filesetName = "";
		String fileServlet = ((ServletApplication)application).getServletURL() + "File";

		// The folder is created before any writer opens the file; mkdirs also returns false when
		// the folder already exists, and its result is not checked.
		new File(printFileName).mkdirs();
		
		// The suffix test comes first, so every command ending in DeliveryNote, including the
		// layout-specific delivery commands, gets the DeliveryNote_ prefix and .rtf. The credit
		// and confirmation branches force .rtf too; only the last branch depends on DisplayOption.
		if (e.getActionCommand().endsWith("DeliveryNote"))
		{
			printFileName += File.separator + "DeliveryNote_" + name + ".rtf";
			filesetName += "DeliveryNote_" + name + ".rtf";
		}
		else if (e.getActionCommand().equals("PrintCredit") ||
			     e.getActionCommand().equals("PrintCreditCancel") ||
			     e.getActionCommand().equals("PrintCreditJCatalog") )
		{
			printFileName += File.separator + "Credit_" + name + ".rtf";
			filesetName += "Credit_" + name + ".rtf";
		}
		else if (e.getActionCommand().equals("PrintAtelierAuftrag"))
		{
			printFileName += File.separator + "Confirm_" + name + ".rtf";
			filesetName += "Confirm_" + name + ".rtf";
		}
		else
		{
			// With DisplayOption RTF the file gets .rtf, with any other value .html; one command
			// tested here puts the key first and appends _Rechnung instead of the Invoice_ prefix.
			if (system.stringValue("DisplayOption").equals("RTF"))
			{
				if (e.getActionCommand().equals("PrintHOB"))
				{
					printFileName += File.separator + name + "_Rechnung.rtf";
					filesetName += name + "_Rechnung.rtf";
				}
				else
				{
					printFileName += File.separator + "Invoice_" + name + ".rtf";
					filesetName += "Invoice_" + name + ".rtf";
				}
			}
			else
			{
				printFileName += File.separator + "Invoice_" + name + ".html";
				filesetName += "Invoice_" + name + ".html";
			}
		}


		// Dispatch by exact command. Each call passes the absolute file, the view's document (not
		// the invoiceHeader argument) and a link built from the servlet URL plus
		// "File?f=$invoices/", a prefix and the key, without extension: for key R100 and the plain
		// Print command the link ends in File?f=$invoices/Invoice_R100. Delivery and credit calls
		// use the DeliveryNote_ and Credit_ link prefixes, all others Invoice_.
		if (e.getActionCommand().equals("PrintDeliveryNote"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/DeliveryNote_" + name,
				PRINT_DELIVERY);
		}
		else if (e.getActionCommand().equals("PrintCredit") || e.getActionCommand().equals("PrintCreditCancel"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Credit_" + name,
				PRINT_CREDIT);
		}
		else if (e.getActionCommand().equals("Print"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_INVOICE);
		}
		else if (e.getActionCommand().equals("Print_NoLogo"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_NOLOGO);
		}
		else if (e.getActionCommand().equals("PrintInvoiceInternational"))
		{
			// The international flag makes print start from the InvoiceTemplateInternational
			// property; later template rules in print can still replace it.
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_INVOICE, "Undefined", false, true, false);
		}
		else if (e.getActionCommand().equals("PrintInvoiceCancel"))
		{
			// The cancel flag makes writeData negate position totals, net, VAT and gross, and
			// switch to the cancellation opening text, closing text, sign and topic.
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_CANCEL, "Undefined", false, false, true);
		}
		else if (e.getActionCommand().equals("PrintInvoiceCancelNoLogo"))
		{
			// Same cancellation negation, but with the no-logo template chosen by the output type.
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_NOLOGO, "Undefined", false, false, true);
		}
		else if (e.getActionCommand().equals("PrintMorelogs"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_MORELOGS);
		}
		else if (e.getActionCommand().equals("PrintQMC"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_QMC);
		}
		else if (e.getActionCommand().equals("PrintBinz"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_BINZ);
		}
		else if (e.getActionCommand().equals("PrintCyperfectionEng"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_CYPERFECTION_ENG);
		}
		else if (e.getActionCommand().equals("PrintBinzNoLogo"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_BINZ_NOLOGO);
		}
		else if (e.getActionCommand().equals("PrintBinzEmployee"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_BINZ_EMPLOYEE);
		}
		else if (e.getActionCommand().equals("PrintBinzEmployeeNoLogo"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_BINZ_EMPLOYEE_NOLOGO);
		}
		else if (e.getActionCommand().startsWith("PrintBinzDelivery"))
		{
			// All three paths need a DeliveryNoteDate field on the header; without one nothing is
			// printed. The Yes command prints without touching status or date, a stored date asks
			// for confirmation first, and no date prints and then records the delivery for a
			// header still in NO_INVOICE.
			if (invoiceHeader.hasValue("DeliveryNoteDate"))
			{
			
				if (e.getActionCommand().equals("PrintBinzDeliveryYes"))
				{
					print(printFileName, view.getDocument(),
						  fileServlet + "?f=" + "$invoices/Invoice_" + name,
						  PRINT_BINZ_DELIVERY);	
				}	
				else if (!invoiceHeader.getValue("DeliveryNoteDate").isNull())
				{		  
					// Returning here skips both the print and the download view until the user
					// answers.
					view.showDialog(new ViewDialog(
							(byte) 4,
							application.getCaption("Warning", "Delivery note has already been printed, do you want to print it out again?"),
							"actionEvent:PrintBinzDelivery",
							ViewDialog.yesNoOptions(),
							ViewDialog.yesNoCaptions(application)
						));
					return;
				}
				else
				{
					print(printFileName, view.getDocument(),
						  fileServlet + "?f=" + "$invoices/Invoice_" + name,
						  PRINT_BINZ_DELIVERY);
					
					// Status moves forward only from NO_INVOICE; any other status keeps its value,
					// and the delivery date is then not set either.
					if (invoiceStatus.equals(InvoiceStatus.NO_INVOICE.toString()))
					{
						try
						{
							invoiceHeader.setValue("InvoiceStatus", new Value(InvoiceStatus.DELIVERY_NOTE.toString()));
							invoiceHeader.setValue("DeliveryNoteDate", new Value(new DateTime()));
							// If the save fails, the delivery note is already printed but the
							// status and date stay unsaved. The failure is logged.
							invoiceHeader.save(true);
						}
						catch (ApplicationException ex)
						{
							application.log(ex);
						}
						catch (DatastoreException ex)
						{
							application.log(ex);
						}
					}
				}
			}
		}
		else if (e.getActionCommand().equals("PrintLauer"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_LAUER);
		}
		else if (e.getActionCommand().equals("PrintLauerDeliveryNote"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_LAUER_DELIVERY);
		}
		else if (e.getActionCommand().equals("PrintEfiport"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_EFIPORT);
		}
		else if (e.getActionCommand().equals("PrintOEW"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_OEW);
		}
		else if (e.getActionCommand().equals("PrintAtelier"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_ATELIER);
		}
		else if (e.getActionCommand().equals("PrintAtelierAuftrag"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_ATELIER_AUFTRAG);
		}
		else if (e.getActionCommand().equals("PrintKaemmerer"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_KAEMMERER);
		}
		else if (e.getActionCommand().equals("PrintHOB"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_HOB);
		}
		else if (e.getActionCommand().equals("PrintSigma"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_SIGMA);
		}
		else if (e.getActionCommand().equals("PrintSigmaSum"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_SIGMA_SUM);
		}
		else if (e.getActionCommand().equals("PrintSigmaDeliveryNote"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_SIGMA_DELIVERY);
		}
		else if (e.getActionCommand().equals("PrintSigmaSumDeliveryNote"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_SIGMA_DELIVERY_SUM);
		}
		else if (e.getActionCommand().equals("PrintNetCologne"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_NETCOLOGNE);
		}
		else if (e.getActionCommand().equals("PrintTelcoMedia"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_TELCOMEDIA);
		}
		else if (e.getActionCommand().equals("PrintTelcoMedia_Expense_Days"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_TELCOMEDIA_EXPENSE_DAYS);
		}
		else if (e.getActionCommand().equals("PrintSicnum_Combined") || e.getActionCommand().equals("PrintSicnum_CombinedYes"))
		{
			// The plain and the Yes command print identically; the price check above applies only
			// to the plain command.
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_SICNUM_COMBINED);
		}
		else if (e.getActionCommand().equals("PrintSeitenbau"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_SEITENBAU);
		}
		else if (e.getActionCommand().equals("PrintSeitenbau_TimeSheet"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_SEITENBAU_TIMESHEET);
		}
		else if (e.getActionCommand().equals("PrintAerotec"))
		{
			print(printFileName, view.getDocument(),
				fileServlet + "?f=" + "$invoices/Invoice_" + name,
				PRINT_AEROTEC);
		}
		else if (e.getActionCommand().equals("PrintJCatalog"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_JCATALOG);
		}
		else if (e.getActionCommand().equals("PrintJCatalogGrouped"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_JCATALOG_GROUPED);
		}
		else if (e.getActionCommand().equals("PrintJCatalogPd"))
		{
			// The Pd commands pass displayManDays true with grouping left at "Undefined", so hours
			// are divided by the configured working hours per day before printing.
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_JCATALOG, "Undefined", true);
		}
		else if (e.getActionCommand().equals("PrintJCatalogGroupedPd"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_JCATALOG_GROUPED, "Undefined", true);
		}
		else if (e.getActionCommand().equals("PrintCreditJCatalog"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_JCATALOG_CREDIT);
		}
		else if (e.getActionCommand().equals("PrintPhilotech"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_PHILOTECH);
		}
		else if (e.getActionCommand().equals("PrintPhilotech2"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_PHILOTECH2);
		}
		else if (e.getActionCommand().equals("PrintPhilotech3"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_PHILOTECH3);
		}
		else if (e.getActionCommand().equals("PrintPrevent"))
		{
			// This type also prints man days; in writeData it prints rows only for job lines and
			// collects all other lines into a separate sum.
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_PREVENT, "Undefined", true);
		}
		else if (e.getActionCommand().equals("PrintWPM"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_WPM);
		}
		else if (e.getActionCommand().equals("PrintMettenmeier"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_METTM);
		}
		else if (e.getActionCommand().equals("PrintCreditMettenmeier"))
		{
			print(printFileName, view.getDocument(),
					fileServlet + "?f=" + "$invoices/Invoice_" + name,
					PRINT_METTM_CREDIT);
		}

		// decide, which file to offer for download in the browser afterwards
		String purpose = "Invoice";
		// The purpose is the caption key of the download view: "Delivery Note" for commands ending
		// in DeliveryNote, "Credit" for every command starting with PrintCredit, "Invoice" for the
		// rest.
		if (e.getActionCommand().endsWith("DeliveryNote")) {
			purpose = "Delivery Note";
		}
		else if (e.getActionCommand().startsWith("PrintCredit"))
		{
			purpose = "Credit";
		}

		// Any command that passed the guards reaches this point, including one that no dispatch
		// branch matched, and then offers filesetName from the "$invoices/" fileset in a "_new"
		// target. A failure to show the view is logged and the action ends normally.
		DownloadableFileset fileset = new DownloadableFileset(
			"$invoices/",
			(ServletApplication) application,
			false
		);
		
		fileset.add(filesetName);
		
		FilesetView filesetView = new FilesetView(
			(ServletApplication) application,
			application.getCaption("Application", purpose),
			fileset,
			"_new"
		);
		
		try
		{
			application.show(filesetView);
		}
		catch (ApplicationException ex)
		{
			application.log(ex);
		}
	}


	/**
	 * Shortest overload: no grouping ("Undefined") and hours shown as hours, not man days.
	 */
	public static void print(String file, Document document, String link, byte outputType)
	{
		print(file, document, link, outputType, "Undefined", false);
	}


	/**
	 * Adds grouping and man-day display; the international base template and the cancel negation
	 * stay off.
	 */
	public static void print(String file, Document document, String link, byte outputType, String groupingMode, boolean displayManDays)
	{
		print(file, document, link, outputType, groupingMode, displayManDays, false, false);
	}

	/**
	 * Template choice is a cascade in which each later match overwrites invoiceTemplate: base or
	 * international template, closing template, customization rules, output-type rules, and last
	 * the per-invoice InvoiceTemplate field if it resolves inside config/templates. Every template
	 * path is ApplicationPath, a file separator and a system property value. After address and
	 * info fields the output type selects the writer, and types without their own writer fall
	 * through to writeData.
	 */
	public static void print(String file, Document document, String link, byte outputType, String groupingMode, boolean displayManDays, boolean international, boolean cancel)
	{
		Application application = document.getApplication();
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		String invoiceTemplate = "";
		
		InvoiceHeader invUtil = new InvoiceHeader(document);
		Document project = invUtil.getProjectDocument(); //null, wenn invoice freitext ist
		// projectUtil wraps the project even when it is null; the customer lookups below only call
		// it after checking project for null.
		Project projectUtil = new Project(project);

		boolean isClosingInvoice = false;
		boolean hasPreviousInvoices = false;
		// Only an invoice with BillingPeriod Closing runs the previous-invoice query;
		// isClosingInvoice later also decides the sum template and whether writeData adds the
		// closing data.
		if (!document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Closing"))
		{
			isClosingInvoice = true;
			CollectionDocument previousInvoices = getPreviousInvoices(document);
			if (previousInvoices.getDocumentCount() > 0)
			{
				hasPreviousInvoices = true;
			}
		}

		// Base template, overwritten by every later rule that matches; a missing property here or
		// below makes the path end in whatever stringValue returns for it.
		invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
			+ File.separatorChar + application.getSystemProperty("InvoiceTemplate").stringValue();

		if (international) 
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("InvoiceTemplateInternational").stringValue();			
		}

		// A closing invoice without earlier billed invoices keeps the normal template but stays
		// flagged as closing. With earlier invoices the InvoiceClosingTemplate property is needed:
		// when it is missing or null the flag is cleared, so no closing data is written later.
		if (isClosingInvoice && hasPreviousInvoices)
		{
			if (application.hasSystemProperty("InvoiceClosingTemplate"))
			{
				Value closingTemplate = application.getSystemProperty("InvoiceClosingTemplate");
				if (closingTemplate != null && !closingTemplate.isNull())
				{
					invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
						+ File.separatorChar +application.getSystemProperty("InvoiceClosingTemplate").stringValue();		
				}
				else
				{
					isClosingInvoice = false;
				}
			}
			else
			{
				isClosingInvoice = false;
			}
		}

		//Project-Customer ermitteln und dadurch InvoiceTemplate anpassen
		Document config = projectile.getCustomization("Projectile");
		// With the customization flag tested here, Service billing switches to the contract
		// template, and then the customer language may change it again: a non-German language
		// picks EnglishInvoiceTemplate, and both language cases insert a type suffix before .rtf.
		// Without a Language field on the customer nothing changes; a null language counts as
		// German.
		if (config != null &&
			config.hasValue("PrintICD") &&
			config.booleanValue("PrintICD"))
		{
			if (!document.getValue("BillingPeriod").isNull() && document.stringValue("BillingPeriod").equals("Service"))
			{
				invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
					+ File.separatorChar +application.getSystemProperty("InvoiceContractTemplate").stringValue();						
			}

			if (project != null)
			{
				Document customer = projectUtil.getCustomer();
				if (customer != null)
				{
					if (customer.hasValue("Language"))
					{
		
						String language ="German";
						if (!customer.getValue("Language").isNull())
						{
							language = customer.stringValue("Language");
						}
		
						if (!language.equals("German"))
						{
							invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
								+ File.separatorChar +application.getSystemProperty("EnglishInvoiceTemplate").stringValue();
							
							// The suffix is _CONS unless the project's TemplateType starts with
							// Vertrieb, in which case it is _VERT. EnglishInvoice.rtf with such a
							// type becomes EnglishInvoice_VERT.rtf, and a path without .rtf keeps
							// its name.
							String type ="_CONS"; //default
							if (project.hasValue("TemplateType") &&
							    !project.getValue("TemplateType").isNull())
							{
								String templateType =  project.stringValue("TemplateType");
								
								if (templateType.startsWith("Vertrieb"))
								{
									type ="_VERT";
								}
							}
							
							int index = invoiceTemplate.indexOf(".rtf");
							if (index > -1)
							{
								String before = invoiceTemplate.substring(0, index);
								String after = invoiceTemplate.substring(index);
								invoiceTemplate = before + type + after;
							}
						}
						else
						{
							// The German case applies the same suffix rule to whatever template
							// was chosen so far, which may be the base, closing or contract
							// template.
							String type ="_CONS"; //default
							if (project.hasValue("TemplateType") &&
							    !project.getValue("TemplateType").isNull())
							{
								String templateType =  project.stringValue("TemplateType");
								
								if (templateType.startsWith("Vertrieb"))
								{
									type ="_VERT";
								}
							}
							
							int index = invoiceTemplate.indexOf(".rtf");
							if (index > -1)
							{
								String before = invoiceTemplate.substring(0, index);
								String after = invoiceTemplate.substring(index);
								invoiceTemplate = before + type + after;
							}								
							
						}
					}
				}
				
			}
		}


		// Output-type rules run after the customization block, so for the types listed in this
		// chain the customization choice is discarded; types that match no branch keep the
		// template chosen above.
		if (outputType == PRINT_DELIVERY ||
			outputType == PRINT_SIGMA_DELIVERY ||
			outputType == PRINT_LAUER_DELIVERY)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("DeliveryNoteTemplate").stringValue();
		}
		else if (outputType == PRINT_NOLOGO)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("InvoiceTemplateNoLogo").stringValue();		
		}
		else if (outputType == PRINT_CREDIT)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("CreditTemplate").stringValue();
		}
		else if (outputType == PRINT_ATELIER_AUFTRAG)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("CommissionTemplate").stringValue();
		}
		else if (outputType == PRINT_BINZ_NOLOGO)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("InvoiceTemplateNoLogo").stringValue();
		}
		else if (outputType == PRINT_BINZ_EMPLOYEE)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("InvoiceTemplateEmployee").stringValue();
		}
		else if (outputType == PRINT_BINZ_EMPLOYEE_NOLOGO)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("InvoiceTemplateEmployeeNoLogo").stringValue();
		}
		else if (outputType == PRINT_BINZ_DELIVERY)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("DeliveryTemplate").stringValue();
		}
		else if (outputType == PRINT_CYPERFECTION_ENG)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("EnglishInvoiceTemplate").stringValue();
		}
		else if (outputType == PRINT_SIGMA_SUM)
		{
			// The sum type uses the closing sum template only when the closing flag survived the
			// check above and earlier billed invoices exist; otherwise it uses the plain sum
			// template.
			if (isClosingInvoice && hasPreviousInvoices)
			{
				invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
					+ File.separatorChar + application.getSystemProperty("InvoiceClosingSumTemplate").stringValue();
			}
			else
			{
				invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
					+ File.separatorChar + application.getSystemProperty("InvoiceSumTemplate").stringValue();
			}
		}
		else if (outputType == PRINT_SIGMA_DELIVERY_SUM)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("DeliveryNoteSumTemplate").stringValue();
		}
		else if (outputType == PRINT_INVOICE)
		{
			// A plain invoice switches to InvoiceTemplate_Internal only when the project's
			// customer has an Internal field that is true; an invoice without project keeps the
			// earlier template.
			if (project != null)
			{
				Document customer = projectUtil.getCustomer();
				if (customer != null)
				{
					if (customer.hasValue("Internal"))
					{
						if (customer.booleanValue("Internal"))
						{
							invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
								+ File.separatorChar + application.getSystemProperty("InvoiceTemplate_Internal").stringValue();																				

						}
					}
				}					
				
			}
		}
		else if (outputType == PRINT_HOB)
		{
			// This type changes template only for Closing billing; every other period, and a null
			// one, keeps the earlier choice.
			if (!document.getValue("BillingPeriod").isNull())
			{
				String billing = document.stringValue("BillingPeriod");
				if (billing.equals("Closing"))
				{
					invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
						+ File.separatorChar + application.getSystemProperty("InvoiceTemplate_Closing").stringValue();			
				}
			}
		}
		else if (outputType == PRINT_TELCOMEDIA_EXPENSE_DAYS || outputType==PRINT_TELCOMEDIA)
		{
			// Partial or Fixed billing selects InvoiceTemplate_PartialFixed and any other non-null
			// period InvoiceTemplate_Expense; a null period leaves the template unchanged.
			if (!document.getValue("BillingPeriod").isNull())
			{
				String billing = document.stringValue("BillingPeriod");
				if (billing.equals("Partial") || billing.equals("Fixed"))
				{
					invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
						+ File.separatorChar + application.getSystemProperty("InvoiceTemplate_PartialFixed").stringValue();					
				}
				else
				{
					invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
						+ File.separatorChar + application.getSystemProperty("InvoiceTemplate_Expense").stringValue();
				}
			}
		}
		else if (outputType == PRINT_SEITENBAU_TIMESHEET)
		{
			invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("TimeSheetTemplate").stringValue();
		}
		else if (outputType == PRINT_JCATALOG_CREDIT || outputType == PRINT_AEROTEC ||
				outputType == PRINT_JCATALOG || outputType == PRINT_JCATALOG_GROUPED || outputType == PRINT_METTM_CREDIT || outputType == PRINT_METTM) {
			// Credit types of this group start from CreditTemplate; a non-German customer language
			// then picks the English credit template for credits and EnglishInvoiceTemplate for
			// the others. A missing or null language keeps the German choice.
			if (outputType == PRINT_JCATALOG_CREDIT || outputType == PRINT_METTM_CREDIT) {
				invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + application.getSystemProperty("CreditTemplate").stringValue();					
			}
			if (project != null)
			{
				Document customer = projectUtil.getCustomer();
				if (customer != null)
				{
					if (customer.hasValue("Language"))
					{
						if (!customer.getValue("Language").isNull())
						{
							String language = customer.stringValue("Language");
							if (!language.equals("German"))
							{
								if (outputType == PRINT_JCATALOG_CREDIT || outputType == PRINT_METTM_CREDIT) {
									invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
										+ File.separatorChar + application.getSystemProperty("CreditTemplateEngl").stringValue();										
								}
								else 
								{
									invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
										+ File.separatorChar + application.getSystemProperty("EnglishInvoiceTemplate").stringValue();
								}
							}
						}
					}
				}
			}
		}




		else if (outputType == PRINT_PHILOTECH || outputType == PRINT_PHILOTECH2 || outputType == PRINT_PHILOTECH3)
		{
			// Spanish and English customers get their language template in all three variants; for
			// other languages the second and third variants take InvoiceTemplate2 and
			// InvoiceTemplate3 while the first keeps the earlier template. A null or missing
			// language changes nothing, even for the second and third variants.
			if (project != null)
			{
				Document customer = projectUtil.getCustomer();
				if (customer != null)
				{
					if (customer.hasValue("Language"))
					{
						if (!customer.getValue("Language").isNull())
						{
							String language = customer.stringValue("Language");
							if (language.equals("Spanish"))
							{
								invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
									+ File.separatorChar + application.getSystemProperty("SpanishInvoiceTemplate").stringValue();								
							}
							else if (language.equals("English"))
							{
								invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
									+ File.separatorChar + application.getSystemProperty("EnglishInvoiceTemplate").stringValue();				
							}
							else if (outputType == PRINT_PHILOTECH2)
							{
								invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
									+ File.separatorChar + application.getSystemProperty("InvoiceTemplate2").stringValue();
							}
							else if (outputType == PRINT_PHILOTECH3)
							{
								invoiceTemplate = application.getSystemProperty("ApplicationPath").stringValue()
									+ File.separatorChar + application.getSystemProperty("InvoiceTemplate3").stringValue();
							}
						}
					}
				}
			}
		} 

		// The per-invoice template name is resolved against ApplicationPath/config/templates and
		// used only when isInsideFolder finds its canonical path inside that folder; a name such
		// as ../other.rtf resolves outside and is ignored, leaving the cascade's choice. Running
		// last, it wins over every rule above.
		if (document.hasValue("InvoiceTemplate") &&
			!document.getValue("InvoiceTemplate").isNull())
		{
			String templateFolder = application.getSystemProperty("ApplicationPath").stringValue()
				+ File.separatorChar + "config" + File.separatorChar + "templates";
			String documentTemplate = templateFolder + File.separatorChar
				+ document.stringValue("InvoiceTemplate");
			if (isInsideFolder(templateFolder, documentTemplate))
			{
				invoiceTemplate = documentTemplate;
			}
		} 

		// generate document from template
		TemplateReplacer template = new TemplateReplacer(invoiceTemplate);

		// Address fields come first, then the info line, then the layout data, all as key/value
		// replacements on the same template; writeAddress also receives the output type.
		Map addressFieldMap = PrintInvoice_Address.writeAddress(document, projectUtil, application, outputType);  //erst mal adresse der Rechnung
		Iterator addressFieldIterator = addressFieldMap.keySet().iterator();
		while (addressFieldIterator.hasNext())
		{
			String addressFieldKey = (String) addressFieldIterator.next();
			String addressField = (String) addressFieldMap.get(addressFieldKey);
			template.replace(addressFieldKey, addressField);
		}
		
		Map infosMap = PrintInvoice_Address.writeInfoLine(document);  //dann die Infozeile
		Iterator infoFieldIterator = infosMap.keySet().iterator();
		while (infoFieldIterator.hasNext())
		{
			String infoFieldKey = (String) infoFieldIterator.next();
			String infoField = (String) infosMap.get(infoFieldKey);
			template.replace(infoFieldKey, infoField);
		}
		// Each type tested in this chain has its own writer. Every other type, including the plain
		// invoice, credit, cancellation, no-logo, plain delivery and the ungrouped variant of the
		// grouped layout below, goes to writeData, which picks its own layout by type.
		if (outputType == PRINT_MORELOGS) {
			PrintInvoice_Morelogs.writeData(template, document);
		}
		else if (outputType == PRINT_QMC)
		{
			PrintInvoice_QMC.writeData(template, document);
		}
		else if (outputType == PRINT_HOB)
		{
			PrintInvoice_HOB.writeData(template, document);
		}
		else if (outputType == PRINT_BINZ ||
				outputType == PRINT_BINZ_NOLOGO ||
				outputType == PRINT_BINZ_EMPLOYEE ||
				outputType == PRINT_BINZ_EMPLOYEE_NOLOGO ||
				outputType == PRINT_BINZ_DELIVERY)
		{
			PrintInvoice_Binz.writeData(template, document, outputType);
		}
		else if (outputType == PRINT_LAUER || outputType == PRINT_LAUER_DELIVERY)
		{
			PrintInvoice_Lauer.writeData(template, document, projectile.getComputationCache());
		} 
		else if (outputType == PRINT_OEW)
		{
			PrintInvoice_OEW.writeData(template, document);
		}
		else if (outputType == PRINT_SIGMA)
		{
			PrintInvoice_Sigma.writeData(template, document, true, false, projectile.getComputationCache(), isClosingInvoice);
		}
		else if (outputType == PRINT_SIGMA_DELIVERY)
		{
			PrintInvoice_Sigma.writeData(template, document, true, true, projectile.getComputationCache(), isClosingInvoice);
		}
		else if (outputType == PRINT_SIGMA_SUM)
		{
			PrintInvoice_Sigma.writeData(template, document, false, false, projectile.getComputationCache(), isClosingInvoice);
		}
		else if (outputType == PRINT_SIGMA_DELIVERY_SUM)
		{
			PrintInvoice_Sigma.writeData(template, document, false, true, projectile.getComputationCache(), isClosingInvoice);
		}
		else if (outputType == PRINT_NETCOLOGNE)
		{
			PrintInvoice_NetCologne.writeData(template, document);
		}
		else if (outputType == PRINT_TELCOMEDIA)
		{
			PrintInvoice_TelcoMedia.writeData(template, document, false);
		}
		else if (outputType == PRINT_TELCOMEDIA_EXPENSE_DAYS)
		{
			PrintInvoice_TelcoMedia.writeData(template, document, true);
		}
		else if (outputType == PRINT_SICNUM_COMBINED)
		{
			PrintInvoice_Sicnum.writeData(template, document);
		}
		else if (outputType == PRINT_SEITENBAU)
		{
			PrintInvoice_Seitenbau.writeData(template, document);
		}
		else if (outputType == PRINT_SEITENBAU_TIMESHEET)
		{
			InvoiceSeitenbau_TimeSheet.writeData(template, document); 
		}
		else if (outputType == PRINT_AEROTEC)
		{
			PrintInvoice_Aerotec.writeData(template, document); 
		}
		else if (outputType == PRINT_JCATALOG_GROUPED) 
		{
			PrintInvoice_JCatalog.writeData(template, document, displayManDays); 
		}		
		else
		{
			writeData(template, document, outputType, isClosingInvoice, groupingMode, displayManDays, cancel);
		}

		// The filled template is written to file together with link, and finalize is then called
		// directly to release it; nothing is returned to the caller.
		template.print(file, link);

		// no longer need the template now
		template.finalize();
	}


	/**
	 * Fills the generic layouts: one row per invoice line for the listed output types, aggregated
	 * rows for two others, then totals in primary and secondary currency and a long list of header
	 * fields. Single fields are written with replace, repeated rows of a named block with
	 * replacePosition, one column after another per row. Lookup exceptions caught in each block
	 * leave the affected fields empty rather than ending the print.
	 */
	public static void writeData(TemplateReplacer template, Document document, byte outputType, boolean isClosingInvoice, String groupingMode, boolean displayManDays, boolean cancel)
	{
		Application application = document.getApplication();
		InvoiceHeader invUtil = new InvoiceHeader(document);
		CollectionDocument allLines = invUtil.getLines();

		// Width passed to writeDigits for the position numbers of the rows.
		int precision = 2;

		// handle currencies
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);

		String symbol1, symbol2;
		boolean international = false;

		Document invoiceProject = null;
		Document projectCurrency = null;
		boolean setProjectCurrency = false;
		double projectCurrencyRate = 1;
		
		// The project supplies the currency and, through its customer, the language; any
		// non-German language sets international, which only changes the default unit text to
		// Piece. A failed lookup is logged and leaves these defaults.
		if (document.hasValue("Project") &&	!document.getValue("Project").isNull())
		{
			try
			{
				DocumentLink projectLink = document.documentLinkValue("Project");
				projectLink.setAccessControl(false);
				invoiceProject = application.getDocument(projectLink);
				if (invoiceProject != null)
				{
					if (invoiceProject.hasValue("Currency") &&	!invoiceProject.getValue("Currency").isNull())
					{
						DocumentLink currencyLink = invoiceProject.documentLinkValue("Currency");
						currencyLink.setAccessControl(false);
						projectCurrency = application.getDocument(currencyLink);		
					}
					
					if (invoiceProject.hasValue("Customer") &&
								!invoiceProject.getValue("Customer").isNull())
					{
						DocumentLink customerLink = invoiceProject.documentLinkValue("Customer");
						customerLink.setAccessControl(false);
						Document customer = application.getDocument(customerLink);
						if (customer.hasValue("Language"))
						{
							if (!customer.getValue("Language").isNull())
							{
								String language = customer.stringValue("Language");
								if (!language.equals("German"))
								{
									international = true;
								}
							}
						}
					}
				}
			}
			catch (AccessException ex)
			{
				application.log(ex);
			}
			catch (DatastoreException ex)
			{
				application.log(ex);
			}
		}
		
		// A project currency equal to the default currency counts as none; only a different code
		// switches the primary figures to the project currency.
		if (projectCurrency != null && 
				!projectCurrency.stringValue("Currency").equals(projectile.getDefaultCurrency().stringValue("Currency")))
		{
			setProjectCurrency = true;
		}

		// Time precision, opening and closing texts, topics, tax number and bank data all come
		// from the PrintingSettings component.
		PrintingSettings settings = (PrintingSettings) application.getComponentOfType(PrintingSettings.class);

		int printPrecisionTime = settings.getPrintingPrecisionTime();
		
		int printPrecisionMoney = 2 ; // Default for Display
		String printConstant = "";
		
		// Primary currency: precision and print code of the default currency, or of the project
		// currency when it differs. printConstant is the code used for exchange lookups, symbol1
		// the text printed next to amounts.
		if (!setProjectCurrency) //Standardwährung anhängen
		{
			printPrecisionMoney = projectile.getDefaultCurrency().intValue("CurrencyPrecision");
			printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");
			symbol1 = printConstant;
		}
		else //projektwährung anhängen
		{
			printPrecisionMoney = projectCurrency.intValue("CurrencyPrecision");
			printConstant = projectCurrency.stringValue("PrintConstant");
			symbol1 = printConstant;		
			
		}
		
		Document config = projectile.getCustomization("Projectile");
		
		if (config != null &&
			config.hasValue("PrintEuroSymbol") &&
			config.booleanValue("PrintEuroSymbol") &&
			printConstant.equals("EUR"))
		{
			// With PrintEuroSymbol set, the printed symbol for "EUR" becomes the euro
			// sign U+20AC. printConstant keeps "EUR" for the exchange lookups.
			symbol1 = "\u20AC";
		}
		
		// The invoice date, or the current time when it is null, is the date of every exchange
		// lookup and the start of the due-date calculation.
		DateTime date = new DateTime();
		if (!document.getValue("InvoiceDate").isNull())
		{
			date = document.dateValue("InvoiceDate");
		}
		// The amounts are in the default currency, which the project currency prints as the secondary one.
		String amountConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

		int printPrecision2 = 2;
		String printConstant2 = "";
		MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");
		
		// Secondary currency: without a differing project currency it is the configured secondary
		// currency, with one it is the default currency, so the invoice shows the project currency
		// first and the default currency second.
		if (!setProjectCurrency) //Standardwährung anhängen
		{
			printPrecision2 = projectile.getSecondaryCurrency().intValue("CurrencyPrecision");
			printConstant2 = projectile.getSecondaryCurrency().stringValue("PrintConstant");
			symbol2 = printConstant2;
		}
		else //projektwährung anhängen
		{			
			printPrecision2 =  projectile.getDefaultCurrency().intValue("CurrencyPrecision");
			printConstant2 = projectile.getDefaultCurrency().stringValue("PrintConstant");
			symbol2 = printConstant2;
			try
			{
				// This is one unit of the default currency in the project currency, at the
				// invoice date. Invoice amounts are multiplied by it for the
				// primary-currency figures: at a rate of 1.1, 1000.00 prints as 1100.00. Without
				// an exchange rate it stays 1, and the amounts print unconverted under the default
				// currency's code.
				projectCurrencyRate = moneyExchange.convert(1.0, printConstant2, printConstant, date);
			}
			catch(NoExchangeRateException ex)
			{
				application.log(ex);
				printPrecisionMoney = printPrecision2;
				printConstant = printConstant2;
				symbol1 = printConstant2;
			}

		}
		
		// The same euro-sign rule for the secondary symbol, keyed on the secondary code.
		if (config != null &&
			config.hasValue("PrintEuroSymbol") &&
			config.booleanValue("PrintEuroSymbol") &&
			printConstant2.equals("EUR"))
		{
			symbol2 = "\u20AC";
		}



		// Stays 0 unless the secondary-currency conversion near the end succeeds.
		double rate = 0;

		// write values
		double sum = document.doubleValue("InvoiceAmount");
		// Net and gross are stored in the default currency; every primary figure below multiplies
		// them by projectCurrencyRate.
		double total = document.doubleValue("InvoiceTotal");
		template.replace("Waehrung", symbol1);

		// Line break for descriptions and notes: the RTF control word for RTF output, an HTML tag
		// otherwise, following the same DisplayOption that readAction used for the file extension.
		String newLine ="";
		Document system = projectile.getSystemDocument();
		if (system.stringValue("DisplayOption").equals("RTF"))
		{
			newLine = "\\line ";
		}
		else
		{
			newLine = "<br>";
		}
		
		// Hours per day for the man-day display: 8 unless the configured branch has a calendar
		// with a positive value. A zero or negative calendar value falls back to 8, which keeps
		// the division by workingHoursDay from dividing by zero.
		double workingHoursDay = 8d;
		Document configDoc = projectile.getConfig();
		if (configDoc != null && !configDoc.getValue("Filiale").isNull())
		{
			Value branch = configDoc.getValue("Filiale");
			Calendar calendar =	projectile.getCalendar(branch.stringValue());
			if (calendar != null)
			{
				workingHoursDay = calendar.getWorkingHoursDay();
			}
			if (workingHoursDay <= 0 )
			{
				workingHoursDay = 8d;
			}
		}

		// General position layout. Each invoice line becomes one row of the Positionen block
		// unless a grouping mode is set, in which case PrintOutUtils writes the rows and jobSum,
		// miscCostSum and miscCostKeys stay zero or empty.
		if (outputType == PRINT_INVOICE || outputType == PRINT_CANCEL 
				|| outputType == PRINT_NOLOGO || outputType == PRINT_KAEMMERER 
				|| outputType == PRINT_DELIVERY || outputType == PRINT_CYPERFECTION_ENG 
				|| outputType == PRINT_JCATALOG || outputType == PRINT_JCATALOG_CREDIT 
				|| outputType == PRINT_METTM_CREDIT || outputType == PRINT_METTM
				|| outputType == PRINT_CREDIT || outputType == PRINT_PHILOTECH
				|| outputType == PRINT_PHILOTECH2 || outputType == PRINT_PHILOTECH3
				|| outputType == PRINT_PREVENT || outputType == PRINT_WPM)
		{
			double jobSum = 0;
			double miscCostSum = 0;
			SortedSet miscCostKeys = new TreeSet();

			if (!groupingMode.equals("Undefined"))
			{
				PrintOutUtils.groupPositions(document, groupingMode, template);
			}
			else 
			{
				template.replace("BelegArt", "DR");
				for (int i = 0; i < allLines.getDocumentCount(); i++)
				{
					// Position numbers follow the line index, so they run 1, 2, 3 in the order of
					// the line collection.
					template.replacePosition("Positionen", "Position", StringUtils.writeDigits(i + 1, precision));
	
					// find out type of position declaration to display
					Document line = allLines.getDocument(i);

					// A source may have been deleted; DataNotFoundException is swallowed so the
					// row still prints from the line's own values and is treated like a line
					// without a job.
					Document sourceDoc = null;
					try
					{
						DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
						if (sourceLink != null)
						{
							sourceLink.setAccessControl(false);
							sourceDoc = application.getDocument(sourceLink);
						}
					}
					catch (DataNotFoundException ex)
					{
						// allow sources to fall away, only print those which still exist
					}
					catch (AccessException ex)
					{
						application.log(ex);
					}

	
					// trips not being printed
					if (outputType == PRINT_PREVENT)
					{
						// In this type only job lines get rows. Every other line, including one
						// whose source vanished, adds its amount to miscCostSum and skips the rest
						// of the row; the key of any other source except a foreign invoice line is
						// kept for the travel-cost label.
						if (sourceDoc != null &&
							!sourceDoc.getType().equals("Job") && !sourceDoc.getType().equals("ForeignInvoiceLine"))
						{
							miscCostKeys.add(sourceDoc.createDocumentLink().getKey(0));
						}
						if (sourceDoc == null || !sourceDoc.getType().equals("Job"))
						{
							miscCostSum += line.doubleValue("AmountExternal");
							continue;
						}
					}

					double positionExternalAmount = line.doubleValue("AmountExternal");

					// With man days, hours are divided by the day length: 40 hours at 8 hours a
					// day print as 5, and an amount of 4000 then gives 800 per unit.
					double hours = line.doubleValue("Hours"); //Stundenzahl
	
					if (displayManDays)
					{
						//Manntage
						hours = hours / workingHoursDay;
					}
					
					// Unit price is the amount divided by hours; lines with zero or negative hours
					// show the whole amount as unit price. For 1200 over 10 hours it is 120.
					double pricePerUnit = positionExternalAmount;
					if (hours > 0)
					{
						pricePerUnit = pricePerUnit / hours;
					}
	
					String bezeichnung = "";
					if (!line.getValue("Description").isNull())
					{
						bezeichnung = line.stringValue("Description");
					}

					//Erfuellungsort, ProjektBeginn, Projektende holen
					if (outputType == PRINT_KAEMMERER || outputType == PRINT_CREDIT)
					{
						// Two output types get project columns: begin, end, Erfuellungsort and
						// employee. The project is the source itself or the source's linked
						// project; its description replaces the line text except on credits, and
						// the employee is shown only for a Job source of a project whose
						// TypeCommision is Aufwand. All four columns are written, empty when
						// nothing was found.
						String projectBegin = ""; //tag.mon.j
						String projectEnd = "";
						String erfOrt = ""; 
						String posEmployee = "";
	
						
						if (sourceDoc != null)
						{
							Document project = null;
							if (sourceDoc.hasValue("Project") &&
									!sourceDoc.getValue("Project").isNull())
							{
								if (sourceDoc.getType().equals("Project"))
								{
									project = sourceDoc;
								}
								else
								{
									try
									{								
										DocumentLink projectLink = sourceDoc.getValue("Project").documentLinkValue();
										projectLink.setAccessControl(false);
										project = application.getDocument(projectLink);
									}
									catch (DatastoreException ex)
									{
										application.log(ex);
									}
									catch (AccessException ex)
									{
										application.log(ex);
									}
								}
								
								if (project != null)
								{
									if (outputType != PRINT_CREDIT &&
										project.hasValue("Description") &&
										!project.getValue("Description").isNull())
									{
										bezeichnung = project.stringValue("Description");
									}
									if (project.hasValue("ProjectBeginDatePlanning") &&
										!project.getValue("ProjectBeginDatePlanning").isNull())
									{
										projectBegin = project.stringValue("ProjectBeginDatePlanning");
									}
									if (project.hasValue("ProjectEndDatePlanning") &&
										!project.getValue("ProjectEndDatePlanning").isNull())
									{
										projectEnd = project.stringValue("ProjectEndDatePlanning");
									}									
								}
								//Mitarbeiter nur bei Aufwand
								if (project != null &&
									!project.getValue("TypeCommision").isNull() &&
									project.stringValue("TypeCommision").equals("Aufwand") &&
									sourceDoc.getType().equals("Job"))
								{
									posEmployee = application.getCaption(
											sourceDoc.documentLinkValue("Employee"), false);
								}
							}
							
							if (sourceDoc.hasValue("Erfuellungsort") &&
								!sourceDoc.getValue("Erfuellungsort").isNull())
							{
								erfOrt = sourceDoc.stringValue("Erfuellungsort");
							}						
						}
						
						template.replacePosition("Positionen", "ProjektBeginn", projectBegin);
						template.replacePosition("Positionen", "ProjektEnde", projectEnd);
						template.replacePosition("Positionen", "ErfuellungsOrt", erfOrt);
						template.replacePosition("Positionen", "PositionMA", posEmployee);
					}
										
					// add licence keys to position description, if available
					if (sourceDoc != null && 
							sourceDoc.getType().equals("ItemSheet") &&
						    sourceDoc.hasValue("LicenceKey"))
					{	
						// ItemSheet sources append the licence key and the sheet note on lines of
						// their own; the note is read without a presence test of its own.
						if (!sourceDoc.getValue("LicenceKey").isNull())
						{
							bezeichnung += newLine+"Lizenzschlüssel: " + newLine + sourceDoc.stringValue("LicenceKey");
						}
						if (!sourceDoc.getValue("Note").isNull())
						{
							bezeichnung += newLine + sourceDoc.stringValue("Note");
						}
					}
			
					// The conversion runs after the appends, so newlines inside the appended key
					// or note are converted too.
					bezeichnung = StringUtils.change("\n", newLine, bezeichnung);
					
					//bei Positionentradediscount positionstext noch mit dazu
					if (line.hasValue("TradeDiscount") &&
						!line.getValue("TradeDiscount").isNull())
					{
						// A non-zero trade discount appends a localized phrase with the rate at
						// one decimal: 10 reads as a trade discount of 10, -5 as a surcharge of 5,
						// using the negated value for the surcharge.
						double tradeDiscount = line.doubleValue("TradeDiscount");
						
						if (tradeDiscount != 0)
						{
							LocalizedString discountInfo =  new LocalizedString("", "");
							String rate1 = StringUtils.printPrecision(tradeDiscount, 1);
							String rate2 = StringUtils.printPrecision(0-tradeDiscount, 1);						
							if (tradeDiscount > 0)
							{							
								 discountInfo = new LocalizedString("Application",
										"minus $0 % trade discount", rate1);
							}
							else
							{
								 discountInfo = new LocalizedString("Application",
										"plus $0 % surcharge", rate2);							
							}
							bezeichnung += (" " + discountInfo.toString(application));
						}
						
					}
					template.replacePosition("Positionen", "Bezeichnung", bezeichnung);
					// Anzahl uses the configured time precision and AnzahlInt zero decimals; for
					// job sources AnzahlInt is written once more below with the time precision.
					template.replacePosition("Positionen", "Anzahl", StringUtils.printPrecision(hours, printPrecisionTime));
					template.replacePosition("Positionen", "AnzahlInt", StringUtils.printPrecision(hours, 0));
	
					String employeeName = "";
					String occupationName = "";
					String zusatzBem = "";
					// Job sources add to jobSum and supply employee, occupation and a note, taking
					// the occupation's note when the job has none; an access failure on the
					// occupation leaves the note empty without logging.
					if (sourceDoc != null)
					{
						if (sourceDoc.getType().equals("Job"))
						{
							template.replacePosition("Positionen", "AnzahlInt", StringUtils.printPrecision(hours, printPrecisionTime));
							jobSum += line.doubleValue("AmountExternal");
						
							if (!sourceDoc.getValue("Employee").isNull())
							{
								employeeName = application.getCaption(
									sourceDoc.documentLinkValue("Employee"), false);
							}
							if (!sourceDoc.getValue("Occupation").isNull())
							{
								occupationName = application.getCaption(
									sourceDoc.documentLinkValue("Occupation"), false);
							}
	
							if (!sourceDoc.getValue("Note").isNull())
							{
								zusatzBem = sourceDoc.stringValue("Note");
							}
							else if (!sourceDoc.getValue("Occupation").isNull())
							{
								try
								{
									Document occDoc = sourceDoc.followLink("Occupation", false);
									if (!occDoc.getValue("Note").isNull())
									{
										zusatzBem = occDoc.stringValue("Note");
									}
								}
								catch (DatastoreException ex)
								{
									application.log(ex);
								}
								catch (AccessException ex)
								{
								}
							}
						}
						
						// On a closing invoice a line whose source is the project itself shows the
						// project budget as both unit price and total instead of its own amount.
						if (isClosingInvoice)
						{
							if (sourceDoc.getType().equals("Project"))
							{
								positionExternalAmount = InvoiceHeader.getProjectBudget(document);
								pricePerUnit = positionExternalAmount;
								
							}
						}
						
					}
					
					template.replacePosition("Positionen", "MitarbeiterJob", employeeName);
					template.replacePosition("Positionen", "TaetigkeitJob", occupationName);
					template.replacePosition("Positionen", "ZusatzBemerkung", zusatzBem);
					
					// Both money columns are multiplied by projectCurrencyRate; cancel negates
					// only the total column, while the unit price stays positive.
					template.replacePosition("Positionen", "Preis/Einheit", StringUtils.printPrecision(pricePerUnit* projectCurrencyRate,	printPrecisionMoney));
					if (cancel)
					{
						template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(positionExternalAmount* projectCurrencyRate * -1.0, printPrecisionMoney));	
					}
					else
					{
						template.replacePosition("Positionen", "Gesamt-Betrag", StringUtils.printPrecision(positionExternalAmount* projectCurrencyRate, printPrecisionMoney));	
					}
					
					// Bemerkung is the line note with converted newlines; without a note the
					// customization flag puts the position number there, otherwise it is empty.
					String PositionsName = "";
					if (line.hasValue("Note") &&
							!line.getValue("Note").isNull())
					{
						
						String bemerk = line.stringValue("Note");
						bemerk = StringUtils.change("\n", newLine, bemerk);
						template.replacePosition("Positionen", "Bemerkung", bemerk);
					}
					else if (config != null &&
							config.hasValue("PrintICD") &&
							config.booleanValue("PrintICD"))
					{
						template.replacePosition("Positionen", "Bemerkung", StringUtils.writeDigits(i + 1, precision));
					}
					else
					{
						template.replacePosition("Positionen", "Bemerkung", "");
					}
					
					// Up to ten extra text fields of the line's additional information are joined,
					// each followed by an RTF paragraph mark; keys are built from Text0 plus the
					// index for 1 to 9, and Text10 is read separately.
					Document detail = line.getAdditionalInformation(false); //additionally text																			
					String additionalText = "";
					if (detail != null)
					{
						for (int addIndex =1; addIndex < 10; addIndex++)
						{
							if (detail.hasValue("Text0" + new Value(addIndex).stringValue()) && 
								!detail.getValue("Text0" + new Value(addIndex).stringValue()).isNull())
							{
								additionalText += detail.getValue("Text0" + new Value(addIndex).stringValue()).stringValue() + " \\par ";
							}
						}
						if (detail.hasValue("Text10")
							&& !detail.getValue("Text10").isNull())
						{
							additionalText += detail.getValue("Text10").stringValue() + " \\par ";
						}
					}
	
					template.replacePosition("Positionen", "AdditionalText", additionalText);
					
					// Secondary-currency columns convert from the default code to the secondary
					// code at the invoice date. Without a rate ZweitGesamtbetrag is not written,
					// and both ZW columns print 0 because their variables keep the initial value.
					double singlePriceConv = 0;
					double totalPriceConv = 0;
					
					try
					{
						double totalConv = moneyExchange.convert(positionExternalAmount, amountConstant, printConstant2, date);
						template.replacePosition("Positionen", "ZweitGesamtbetrag", StringUtils.printPrecision(totalConv, printPrecisionMoney));
					}
					catch(NoExchangeRateException ex)
					{
					}
					
					try {
						singlePriceConv = moneyExchange.convert(pricePerUnit,amountConstant, 
									printConstant2, date);
						
						totalPriceConv = moneyExchange.convert(positionExternalAmount,amountConstant, 
									printConstant2, date);
						
					} catch (NoExchangeRateException e) {
						//exception wurde schon im overkommenden totalpreiskonvertieren ignoriert, ewrde hiere be singleprice auch
					}
					
					template.replacePosition("Positionen", "ZWPreis/Einheit", StringUtils.printPrecision(singlePriceConv,printPrecisionMoney) );
					template.replacePosition("Positionen", "ZWGesamt-Betrag", StringUtils.printPrecision(totalPriceConv,printPrecisionMoney) );
					
					// print unit hours, if it is valid
					
					String hoursType = "St."; // Default Einheit
					// Unit text: St., or Piece for international customers, h for job lines or the
					// localized Pd caption with man days; a PositionUnit on the line overrides all
					// of these through the Printing captions.
					if (international) hoursType = "Piece";
					
					String stundenAngabe = "";
					if (sourceDoc != null)
					{
						if (sourceDoc.getType().equals("Job"))
						{
							// StundenAngabe is built from the Hours field's text and pricePerUnit
							// without projectCurrencyRate, followed by the primary code in
							// printConstant.
							stundenAngabe =  line.stringValue("Hours") + " Stunden "+
										"à "+ StringUtils.printPrecision(pricePerUnit, printPrecisionMoney) + " " +
										printConstant;
						
							if (!displayManDays)
							{
								hoursType = "h";
							}
							else
							{
								hoursType = application.getCaption("Application", "Pd");
							}
						}
						else 
						{							
							hoursType = "St.";	
							if (international) hoursType = "Piece";	
						}
					}

					if (line.hasValue("PositionUnit") &&
						!line.getValue("PositionUnit").isNull())
					{
						hoursType = application.getCaption("Printing", line.stringValue("PositionUnit"));
					}
					
					template.replacePosition("Positionen", "Einheit", hoursType);
					template.replacePosition("Positionen", "StundenAngabe", stundenAngabe);
				}
			}
			
			// ZwischenSumme sums only lines with a job source, unconverted and at two decimals;
			// under a grouping mode it stays 0.
			template.replace("ZwischenSumme", StringUtils.printPrecision(jobSum, 2));

			
			// The travel-cost label lists the collected source keys in sorted order: an empty set
			// gives Reisekosten, keys A and B give Reisekosten ( A, B ), a single A gives
			// Reisekosten ( A ). The set is filled only by the one type that skips non-job lines.
			String reiseKosten="Reisekosten";
			int keyIndex = 0;
			for (Iterator iter = miscCostKeys.iterator(); iter.hasNext();)
			{
				if (keyIndex == 0)
				{
					reiseKosten += " ( ";
				}
				
				reiseKosten = reiseKosten + (String) iter.next();

				if (keyIndex < (miscCostKeys.size() -1))
				{
					reiseKosten = reiseKosten + ", ";
				}
				else
				{
					reiseKosten += ( " )");
				}
				keyIndex ++;
			}
			template.replace("Reisekosten", reiseKosten);
			// SonstigeSumme is the unconverted sum of the skipped non-job lines, followed by the
			// primary symbol.
			template.replace("SonstigeSumme", StringUtils.printPrecision(miscCostSum, 2)+ " " + symbol1);
		}
		else if (outputType == PRINT_EFIPORT)
		{
			// one position per project: name and summed price
			TreeMap[] result = InvoiceHeader.groupPositionByProjects(document, application);
			// groupPositionByProjects returns two maps keyed by the same project link string,
			// names in the first and summed Values in the second; a project without a price entry
			// prints 0, and rows follow the key order.
			TreeMap projectNames = result[0];
			TreeMap projectPrices = result[1];
			int line = 0;
			Iterator iterator = projectNames.keySet().iterator();
			while (iterator.hasNext())
			{
				String projectLink = (String) iterator.next();
				String projectName = "";
				String projectPrice = "";
				projectName = (String) projectNames.get(projectLink);
				double price = 0;
				Value value = (Value) projectPrices.get(projectLink);
				if (value != null)
				{
					price = value.doubleValue();
				}
				projectPrice = StringUtils.printPrecision(price, 2);
				template.replacePosition("Positionen", "Position", StringUtils.writeDigits(line + 1, precision));
				template.replacePosition("Positionen", "Bezeichnung", projectName);
				template.replacePosition("Positionen", "Gesamt-Betrag", projectPrice);
				line++;
			}
		}
		else if (outputType == PRINT_ATELIER || outputType == PRINT_ATELIER_AUFTRAG)
		{
			// job positions are summed per project (Honorar), all others are listed as production costs
			TreeMap jobs = new TreeMap();
			TreeMap jobTexts = new TreeMap();
			Vector misc = new Vector();
			double sumJobs = 0;
			double sumMisc = 0;
			// Job lines whose project resolves are keyed by the project description, otherwise by
			// the job's description; lines with a non-job or missing source go to misc in their
			// original order.
			for (int i = 0; i < allLines.getDocumentCount(); i++)
			{
				Document line = allLines.getDocument(i);
				String additionalTextProject = "";
				Document textDocument = line;
				Document sourceDoc = null;
				try
				{
					DocumentLink sourceLink = line.getValue("Source").documentLinkValue();
					if (sourceLink != null)
					{
						sourceLink.setAccessControl(false);
						sourceDoc = application.getDocument(sourceLink);
					}
				}
				catch (DataNotFoundException ex)
				{
				}
				catch (AccessException ex)
				{
					application.log(ex);
				}

				if (sourceDoc != null)
				{
					if (sourceDoc.getType().equals("Job"))
					{
						String projectDescription = "";
						if (!sourceDoc.getValue("Project").isNull())
						{
							Document projectDoc = null;
							try
							{
								DocumentLink projectLink = sourceDoc.documentLinkValue("Project");
								projectLink.setAccessControl(false);
								projectDoc = application.getDocument(projectLink);
							}
							catch (DataNotFoundException ex)
							{
								application.log(ex);
							}
							catch (AccessException ex)
							{
								application.log(ex);
							}

							if (projectDoc != null)
							{
								projectDescription = projectDoc.stringValue("Description");
								textDocument = projectDoc;
							}
							else
							{
								projectDescription = sourceDoc.stringValue("Description");
								textDocument = sourceDoc;
							}
						}
						else
						{
							projectDescription = sourceDoc.stringValue("Description");
							textDocument = sourceDoc;
						}

						Document detail = textDocument.getAdditionalInformation(false);
						if (detail != null)
						{
							for (int addIndex = 1; addIndex < 10; addIndex++)
							{
								if (detail.hasValue("Text0" + new Value(addIndex).stringValue()) &&
									!detail.getValue("Text0" + new Value(addIndex).stringValue()).isNull())
								{
									additionalTextProject += detail.getValue("Text0" + new Value(addIndex).stringValue()).stringValue() + " \\par ";
								}
							}
							if (detail.hasValue("Text10")
								&& !detail.getValue("Text10").isNull())
							{
								additionalTextProject += detail.getValue("Text10").stringValue() + " \\par ";
							}
						}

						// The first line of a key stores its amount and additional text; later
						// lines with the same description only add their amounts, so their
						// additional text is not used.
						if (!jobs.containsKey(projectDescription))
						{
							jobs.put(projectDescription, new Value(line.getValue("AmountExternal")));
							jobTexts.put(projectDescription, additionalTextProject);
						}
						else
						{
							double projectSum = ((Value) jobs.get(projectDescription)).doubleValue();
							projectSum += line.doubleValue("AmountExternal");
							jobs.put(projectDescription, new Value(projectSum));
						}
					}
					else
					{
						misc.add(line);
					}
				}
				else
				{
					misc.add(line);
				}
			}

			// loop numbers rows across both sections, so letters continue from the fee items into
			// the production costs: two fee projects take A and B, the first cost line C. Header
			// and total rows get a blank number.
			int loop = 0;
			if (jobs.size() > 0)
			{
				template.replacePosition("Positionen", "Nummer", " ");
				template.replacePosition("Positionen", "Text", "\\b HONORAR");
				template.replacePosition("Positionen", "Preis", " ");
			}

			Iterator iterator = jobs.keySet().iterator();
			while (iterator.hasNext())
			{
				String projectName = (String) iterator.next();
				Value priceValue = (Value) jobs.get(projectName);
				String addText = (String) jobTexts.get(projectName);
				String text = projectName;
				if (addText != null)
				{
					text = text + " " + addText;
				}
				text = StringUtils.change("\n", newLine, text);
				double price = priceValue.doubleValue();
				sumJobs += price;
				template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
				template.replacePosition("Positionen", "Text", text);
				template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(price, 2) + " " + symbol1);
				loop++;
			}

			if (jobs.size() > 0)
			{
				template.replacePosition("Positionen", "Nummer", " ");
				template.replacePosition("Positionen", "Text", "Honorar gesamt ");
				template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(sumJobs, 2) + " " + symbol1);
			}

			if (misc.size() > 0)
			{
				template.replacePosition("Positionen", "Nummer", " ");
				template.replacePosition("Positionen", "Text", "\\b PRODUKTIONSKOSTEN");
				template.replacePosition("Positionen", "Preis", " ");
			}

			for (int m = 0; m < misc.size(); m++)
			{
				Document line = (Document) misc.elementAt(m);
				String text = line.stringValue("Description");
				text = StringUtils.change("\n", newLine, text);
				double price = line.doubleValue("AmountExternal");
				sumMisc += price;
				template.replacePosition("Positionen", "Nummer", letterForNumber(loop) + ".");
				template.replacePosition("Positionen", "Text", text);
				template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(price, 2) + " " + symbol1);
				loop++;
			}

			if (misc.size() > 0)
			{
				template.replacePosition("Positionen", "Nummer", " ");
				template.replacePosition("Positionen", "Text", "Produktionskosten gesamt ");
				template.replacePosition("Positionen", "Preis", StringUtils.printPrecision(sumMisc, 2) + " " + symbol1);
			}
		}

		
		// Net prints in the primary currency, negated on cancel; for a closing invoice
		// writeClosingInvoiceData later writes these keys again from the project budget.
		if (cancel)
		{
			template.replace("Nettobetrag", StringUtils.printPrecision(sum* projectCurrencyRate * -1.0, printPrecisionMoney));
		}
		else
		{
			template.replace("Nettobetrag", StringUtils.printPrecision(sum* projectCurrencyRate, printPrecisionMoney));
		}
		
		// MwSt is the tax rate of the linked tax document, 0 when it cannot be read; the variable
		// is then reused for the VAT amount.
		DocumentLink taxLink =	document.documentLinkValue("ValueAddedTax");
		taxLink.setAccessControl(false);
		Document taxDocument = null;
		try
		{
			taxDocument = application.getDocument(taxLink);
		}
		catch (AccessException ex)
		{
			application.log(ex);
		}
		catch (DataNotFoundException ex)
		{
			application.log(ex);
		}
					
		double tax = 0;
		if (taxDocument != null)
		{
			tax = taxDocument.doubleValue("TaxAmount");
		}

		template.replace("MwSt", new Value(tax).stringValue());

		// The VAT amount is the difference of the rounded totals, so it agrees with the printed
		// net and gross: net 1000.004 and gross 1190.006 at two decimals give 1190.01 - 1000.00 =
		// 190.01.
		tax = Value.round(total, printPrecisionMoney) - Value.round(sum, printPrecisionMoney);
		if (cancel)
		{
			template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax* projectCurrencyRate * -1.0, printPrecisionMoney));
		}
		else
		{
			template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(tax* projectCurrencyRate, printPrecisionMoney));
		}
		if (cancel)
		{
			template.replace("Gesamtbetrag", StringUtils.printPrecision(total* projectCurrencyRate * -1.0, printPrecisionMoney));
		}
		else
		{
			template.replace("Gesamtbetrag", StringUtils.printPrecision(total* projectCurrencyRate, printPrecisionMoney));
		}
		
		
		// Net, VAT and gross are converted from the default code to the secondary code, and rate
		// becomes one secondary unit in the primary code. If no rate exists, the n/a texts are
		// written and the variables keep their unconverted values with rate 0; the replacements
		// after the catch run in both cases.
		try
		{
			sum = moneyExchange.convert(sum, amountConstant, printConstant2, date);
			tax = moneyExchange.convert(tax, amountConstant, printConstant2, date);
			total = moneyExchange.convert(total,
					amountConstant, printConstant2, date);
			rate = moneyExchange.convert(1.0, printConstant2, printConstant, date);
		}
		catch (NoExchangeRateException ex)
		{
			template.replace("Zweitwaehrung", symbol2);
			template.replace("Umrechnungskurs", "n/a");
			template.replace("ZW-Nettobetrag", "n/a");
			template.replace("ZW-Mehrwertsteueraufschlag", "n/a");
			template.replace("ZW-Gesamtbetrag", "n/a");
			application.log(ex);
		}
		
		// The printed exchange rate is rounded to six decimals.
		rate= Value.round(rate, 6);
		template.replace("Zweitwaehrung", symbol2);
		template.replace("Umrechnungskurs", new Value(rate).stringValue());
		template.replace("ZW-Nettobetrag", StringUtils.printPrecision(sum, printPrecision2));
		template.replace("ZW-Mehrwertsteueraufschlag", StringUtils.printPrecision(tax, printPrecision2));
		template.replace("ZW-Gesamtbetrag", StringUtils.printPrecision(total, printPrecision2));

		String projektNummer = "";
		String projektNummer2 = ""; //Nummer, sonst Key nehmen
		String projektBezeichnung = "";
		String referenceNumber = "";
		String projektBemerkung = "";
		String kundenNummer = "";
		String kostenstelle = "";
		String projektBeginn = "";
		String projektEnde = "";
		String costCenter = ""; 
		
		String kundenNummerEigen = "";
		String vertragsNummer = "";
		String startDatum	 ="";
		String endDatum = "";
		String startDatumEngl ="";
		String endDatumEngl = "";
				
		String serviceStart = "";
		String serviceEnd = "";
		String serviceTimeSpan = "";
		String bestellNummer = "";
		String bestellDatum = "";
		String managerName = "";
		String managerPhone = "";
		String managerEmail = "";
		String auftragsDatum = "";
		
		String zahlungsModalitaeten = "";
		String zahlungBis = "";
		String zahlungsArt = "";
		// Payment period: the config value, replaced by the customer's when positive and by the
		// project's whenever it is set. ProjektZahlungsPeriode reflects only config and project:
		// with config 30, customer 14 and no project value, Zahlungsperiode prints 14 and
		// ProjektZahlungsPeriode 30.
		int paymentPeriodDays = projectile.getConfig().intValue("PaymentPeriod");
		int projektZahlungsPeriode = paymentPeriodDays;
		
		String temp;
	
		// Project and customer fields are filled only for an invoice with a project, and the
		// invoice's own Customer wins over the project's. An AccessException or
		// DataNotFoundException leaves every field not yet set empty, and ProjektZahlungsPeriode
		// is then not replaced.
		Value temp2 = document.getValue("Project");
		if (!temp2.isNull())
		{
			try
			{
				DocumentLink projectLink = temp2.documentLinkValue();
				projectLink.setAccessControl(false);
			
				Document project = application.getDocument(projectLink);
				temp2 = project.getValue("Customer");				
				
				//doch rechnung customer nehmen?
				if (document.hasValue("Customer")&&
					!document.getValue("Customer").isNull())
				{
					temp2 = document.getValue("Customer");
				}
				
				if (!temp2.isNull())
				{
					DocumentLink customerLink = temp2.documentLinkValue();
					customerLink.setAccessControl(false);
					Document customer = application.getDocument(customerLink);
					
					if (customer != null)
					{
						
						temp2 = customer.hasValue("PaymentPeriod") ? customer
								.getValue("PaymentPeriod") : null;
						if (temp2 != null && !temp2.isNull() && temp2.intValue() > 0)
						{
							paymentPeriodDays = temp2.intValue();
						}
						
						// ContactNumber feeds KundenNummer and CustomerNumber feeds
						// KundenNummerEigen; each stays empty when the customer lacks the field or
						// its value.
						temp2 = customer.hasValue("ContactNumber") ? customer.getValue("ContactNumber") : null;
						if (temp2 != null && !temp2.isNull())
						{
							kundenNummer = temp2.stringValue();
						}
						temp2 = customer.hasValue("CustomerNumber") ? customer.getValue("CustomerNumber") : null;
						if (temp2 != null && !temp2.isNull())
						{
							kundenNummerEigen = temp2.stringValue();
						}
						
						
						if (customer.hasValue("PaymentTerms"))
						{
							zahlungsModalitaeten = customer.stringValue("PaymentTerms");
							
							if (projektBeginn.equals(projektEnde))
							{
								projektEnde = "";
							}
						}
						
						// UStId and KundenTaxNummer are replaced here only when the customer has a
						// value for them.
						if (customer.hasValue("VatID") && !customer.getValue("VatID").isNull())
						{
							template.replace("UStId", customer.stringValue("VatID"));
						}
						
						if (customer.hasValue("ValueAddedTaxId") && !customer.getValue("ValueAddedTaxId").isNull())
						{
							template.replace("KundenTaxNummer", customer.stringValue("ValueAddedTaxId"));
						}
						
					}
				}
				
				// ProjektNummer is always the project key; ProjektNummer2 prefers the Number field
				// and falls back to the key.
				projektNummer = project.stringValue("Project");
				projektNummer2 = project.stringValue("Project");
				if (project.hasValue("Number") && !project.getValue("Number").isNull())
				{
					projektNummer2 = project.stringValue("Number");
				}
				if(project.hasValue("PaymentModus") && !project.getValue("PaymentModus").isNull())
				{
					zahlungsArt = project.stringValue("PaymentModus");
				}
				
				// A set project payment period replaces the customer's even when it is not
				// positive, unlike the customer value.
				if(project.hasValue("PaymentPeriod") && !project.getValue("PaymentPeriod").isNull())
				{
					projektZahlungsPeriode =  project.intValue("PaymentPeriod");
					paymentPeriodDays = project.intValue("PaymentPeriod");
				}
				template.replace("ProjektZahlungsPeriode",new Value(projektZahlungsPeriode).stringValue());
				
				if (project.hasValue("PaymentTerms") && !project.getValue("PaymentTerms").isNull())
				{
					zahlungsModalitaeten = project.stringValue("PaymentTerms");
				}
					
				projektBezeichnung = project.stringValue("Description");
				kostenstelle = project.stringValue("CostUnit");
				costCenter = project.stringValue("CostCenter");
				
				projektBeginn = InvoiceHeader.formatDate(project.dateValue("ProjectBeginDatePlanning"), false);
				projektEnde = InvoiceHeader.formatDate(project.dateValue("ProjectEndDatePlanning"), false);
				
				if (project.hasValue("CommissionDate") && !project.getValue("CommissionDate").isNull())
				{
					auftragsDatum = project.dateValue("CommissionDate").getDateString();
				}
				
				// Equal begin and end print as the begin alone; otherwise the begin gets a
				// trailing dash so begin and end read as a range.
				if (projektBeginn.equals(projektEnde))
				{
					projektEnde = "";
				}
				else
				{
					projektBeginn = projektBeginn + " -";
				}

				// The contract number is looked up only with the customization flag and Service
				// billing; getContractNumber reads it from the first invoice line's source.
				if (config != null &&
					config.hasValue("PrintICD") &&
					config.booleanValue("PrintICD") &&
					document.hasValue("BillingPeriod") && 
					!document.getValue("BillingPeriod").isNull() && 
					document.stringValue("BillingPeriod").equals("Service"))
				{
					vertragsNummer = getContractNumber(document);
				}


				// The English variants replace dots with slashes in the date strings; the end
				// string already begins with a dash separator.
				if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull())
				{
					startDatum = document.dateValue("DateBegin").getDateString();
					startDatumEngl = StringUtils.replace(startDatum, ".", "/");
				}
				if (document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull())
				{
					endDatum = " - " + document.dateValue("DateEnd").getDateString();
					endDatumEngl = StringUtils.replace(endDatum, ".", "/");
				}

				// The service period comes from the invoice's own dates when both are set,
				// otherwise from the project's planned begin and end.
				if (document.hasValue("DateBegin") && !document.getValue("DateBegin").isNull() &&
					document.hasValue("DateEnd") && !document.getValue("DateEnd").isNull()
					)
				{
					serviceStart = document.dateValue("DateBegin").getDateString();
					serviceEnd = document.dateValue("DateEnd").getDateString();
					serviceTimeSpan = serviceStart + " - " + serviceEnd;
				}
				else
				{
					serviceStart = project.dateValue("ProjectBeginDatePlanning").getDateString();
					serviceEnd = project.dateValue("ProjectEndDatePlanning").getDateString();
					serviceTimeSpan = serviceStart + " - " + serviceEnd;
				}
				
				if (project.hasValue("OrderNumber") &&	project.hasValue("OrderNumber") && 
					!project.getValue("OrderNumber").isNull()	)
				{
					bestellNummer = project.stringValue("OrderNumber");
				}
				if (project.hasValue("OrderDate") &&	project.hasValue("OrderDate") && 
					!project.getValue("OrderDate").isNull()	)
				{
					bestellDatum = project.stringValue("OrderDate");
				}
				if (project.hasValue("ReferenceNumber") &&	
						!project.getValue("ReferenceNumber").isNull())
				{
					referenceNumber = project.stringValue("ReferenceNumber");
				}				
				
				
				if (!project.getValue("Note").isNull())
				{
					projektBemerkung = project.stringValue("Note");
				}
				
				//Manager Infos holen
				Project projectUtil = new Project(project);
				// Only the first project manager is used; the name is FirstName and Name joined by
				// a space, each part left out when empty.
				ValueList managers = projectUtil.getProjectManagers();
				if (managers.size() > 0)
				{
					DocumentLink managerLink = managers.get(0).documentLinkValue();
					Document manager = null;
					managerLink.setAccessControl(false);
					
					try
					{
						manager = application.getDocument(managerLink);
					}
					catch (AccessException e)
					{
					}
					catch (DatastoreException e)
					{
						application.log(e);
					}
					
					if (manager != null)
					{
						if (	manager.hasValue("FirstName") && !manager.getValue("FirstName").isNull())
						{
							managerName = managerName + manager.stringValue("FirstName");
						}
						if (	manager.hasValue("Name") && !manager.getValue("Name").isNull())
						{
							managerName = managerName + " " + manager.stringValue("Name");
						}	
						if (!manager.getValue("WorkPhone").isNull())
						{
							managerPhone = manager.stringValue("WorkPhone");
						}
						if (!manager.getValue("Email").isNull())
						{
							managerEmail = manager.stringValue("Email");
						}
					}
				}
				
			}
			catch (AccessException ex)
			{
				// accesscontrol false, does not happen
			}
			catch (DataNotFoundException ex)
			{
			}
		}
		

		// AuftragsNummer receives the order number as well, so both keys print the same value.
		template.replace("VertragsNummer", vertragsNummer);

		template.replace("RechnungsStart", startDatum);
		template.replace("RechnungsEnde", endDatum);		
		template.replace("RechnungsStartEngl", startDatumEngl);
		template.replace("RechnungsEndeEngl", endDatumEngl);	
		template.replace("RechnungsStartOhne", serviceStart);
		template.replace("RechnungsEndeOhne", serviceEnd);
		template.replace("BestellNummer", bestellNummer);
		template.replace("BestellDatum", bestellDatum);
		template.replace("AuftragsNummer", bestellNummer);
		template.replace("ManagerName", managerName);
		template.replace("ManagerTelefon", managerPhone);
		template.replace("ManagerEmail", managerEmail);
		template.replace("AuftragsDatum", auftragsDatum);
		template.replace("LeistungsZeitraum", serviceTimeSpan);		
		template.replace("ZahlungsArt", zahlungsArt);		
		
		
		String rechnungsNummer = "";
		rechnungsNummer = document.stringValue("Description");
			
		String khkRechnungsNummer = "";
		// When the header has the external invoice id field but no value, a localized reminder to
		// bill the invoice prints in its place; without the field the key prints empty.
		if (document.hasValue("KHKInvoiceId"))
		{
			khkRechnungsNummer = application.getCaption("Printing", "KHK Invoice number not yet set, please bill the invoice");
			if (!document.getValue("KHKInvoiceId").isNull())
			{
				khkRechnungsNummer = document.stringValue("KHKInvoiceId");
			}
		}
	
		String gutschriftsNummer = "";
		// A credit number derives from an invoice number starting with R by replacing that letter
		// with G, so R100 becomes G100; any other number leaves it empty.
		if(rechnungsNummer.startsWith("R"))
		{
			gutschriftsNummer =  "G" + rechnungsNummer.substring(1, rechnungsNummer.length());
		}
		
		String rechnungsSchluessel = "";
		
		rechnungsSchluessel = document.stringValue("Invoice");

		temp = "";
		if (!document.getValue("Note").isNull())
		{
			temp = document.stringValue("Note");
		}

		String rechnungsBemerkung = temp;
		
		//Zahlen bis => Invoicedate + 
		template.replace("Zahlungsperiode", new Value(paymentPeriodDays).stringValue());
		// The due date counts from the invoice date, or from now when it has none, so 30 days put
		// it 30 calendar days later; ZahlungBisAbHeute counts the same days from now instead.
		DateTime payUntilDate = new DateTime(date);
		payUntilDate.add(java.util.Calendar.DATE, paymentPeriodDays); 
		template.replace("ZahlungBis", payUntilDate.getDateString()); 
		
		//Zahlbis  ab heute
		DateTime payUntilTodayDate = new DateTime();
		payUntilTodayDate.add(java.util.Calendar.DATE, paymentPeriodDays); 
		template.replace("ZahlungBisAbHeute", payUntilTodayDate.getDateString()); 
	
		template.replace("ProjektNummer", projektNummer);
		template.replace("ProjektNummer2", projektNummer2);
		template.replace("ProjektBezeichnung", projektBezeichnung);
		template.replace("RechnungsNummer", rechnungsNummer);
		template.replace("RechnungsSchluessel", rechnungsSchluessel);
		template.replace("Referenznummer", referenceNumber);
		template.replace("RechnungsBemerkung", rechnungsBemerkung);
		template.replace("ProjektBemerkung", projektBemerkung);
		template.replace("KHKRechnungsNummer", khkRechnungsNummer);
		template.replace("KundenNummer", kundenNummer);
		template.replace("KundenNummerEigen", kundenNummerEigen);
		template.replace("Kostenstelle", kostenstelle);
		template.replace("CostCenter", costCenter);
		template.replace("GutschriftsNummer", gutschriftsNummer);
		template.replace("ProjektBeginn", projektBeginn);
		template.replace("ProjektEnde", projektEnde);
		template.replace("ZahlungsModalitaeten", zahlungsModalitaeten);
		
		String angebotsNummer = "";
		String angebotsBezeichnung = "";
		String angebotsDatum = "";
		
		//offer 
		temp2 = document.hasValue("Offer") ? document.getValue("Offer") : null;
		// Offer number, description and date come from the linked offer; access or not-found
		// failures leave them empty without logging.
		if (temp2 != null && !temp2.isNull())
		{
			try {
				Document offer = application.getDocument(temp2.documentLinkValue());		
				
				temp2 = offer.hasValue("Offer") ? offer.getValue("Offer") : null;				
				if (temp2 != null && !temp2.isNull())
				{
					angebotsNummer = temp2.stringValue();
				}
				temp2 = offer.hasValue("Description") ? offer.getValue("Description") : null;
				if (temp2 != null && !temp2.isNull())
				{
					angebotsBezeichnung = temp2.stringValue();
				}
				if (!offer.getValue("OfferDate").isNull())	
				{
					angebotsDatum = offer.stringValue("OfferDate");
				}
				
			} catch (AccessException ex) {
			} catch (DataNotFoundException ex) {
			}
		}

		template.replace("AngebotsNummer", angebotsNummer);
		template.replace("AngebotsBezeichnung", angebotsBezeichnung);
		template.replace("AngebotsDatum", angebotsDatum);
		
		// Rechnungsbemerkung, differing in case from RechnungsBemerkung above, is replaced only
		// when a note exists.
		if (!document.getValue("Note").isNull())
		{
			template.replace("Rechnungsbemerkung", document.stringValue("Note"));
		}
		
		if (document.hasValue("InvoiceInfo") && !document.getValue("InvoiceInfo").isNull())
		{
			template.replace("Rechnungsart", document.stringValue("InvoiceInfo"));
		}
		
		// Closing data runs after net, VAT and gross were written and receives the same rate for
		// its headline figures.
		if (isClosingInvoice)
		{
			writeClosingInvoiceData(template, document, projectCurrencyRate);
		}
		
		template.replace("Steuernummer", settings.getTaxNumber());
		template.replace("UstId", settings.getVatIDNumber());		
		template.replace("BankName", settings.getBankName());
		template.replace("BLZ", settings.getBankCode());
		template.replace("KontoNummer", settings.getBankAccount());
		
		//AnzahlAbschlagsRechnungen
		CollectionDocument previousPartialInvoices = getPreviousPartialInvoices(document);
		// The instalment ordinal counts earlier billed invoices of the project dated up to this
		// one, plus one for this invoice: two earlier ones print 3 followed by a space and a dot.
		// Without earlier invoices the key is not replaced.
		if (previousPartialInvoices.getDocumentCount() > 0)
		{
			template.replace("AnzahlAbschlagsRechnungen",(""+(previousPartialInvoices.getDocumentCount()+1) + " ."));
		}
		
		// Informationen der Kundenrechnung: Vertrag des Projekt Informationen
		String vertragsBemerkung = settings.getOpeningTextInvoice();
		
		// VertragsBemerkung defaults to the invoice opening text from the settings and is replaced
		// by the contract note; the contract description and period print only when present.
		Document contractDoc = getContract(document);
		if (contractDoc != null )
		{
			if (!contractDoc.getValue("Note").isNull())
			{
				vertragsBemerkung = contractDoc.stringValue("Note");
			}
			if (!contractDoc.getValue("Description").isNull())
			{
				template.replace("VertragsBezeichnung", contractDoc.stringValue("Description"));
			}
			if (!contractDoc.getValue("DateBegin").isNull() && 
				!contractDoc.getValue("DateEnd").isNull())
			{
				template.replace("VertragsSpanne", contractDoc.dateValue("DateBegin").getDateString() + " - " + contractDoc.dateValue("DateEnd").getDateString());
			}
		}
		
		template.replace("VertragsBemerkung", vertragsBemerkung);
		
		
		String invoiceOpenningText = settings.getOpeningTextInvoice();
		// A cancellation swaps opening text, closing text and topic and appends the invoice
		// number, the Description value, to the opening text; ZeichenStorno is written only for
		// cancellations.
		if (cancel) 
		{
			invoiceOpenningText = settings.getOpeningTextCancelInvoice() + " " + rechnungsNummer;
		}
		template.replace("BeginnText", invoiceOpenningText);
		
		
		String invoiceClosingText = settings.getClosingTextInvoice();
		if (cancel) 
		{
			invoiceClosingText = settings.getClosingTextCancelInvoice();
		}
		template.replace("EndeText", invoiceClosingText);
		
			
		if (cancel)
		{
			template.replace("ZeichenStorno", settings.getSignCancelInvoice());			
			template.replace("Topic", settings.getTopicCancelInvoice());
		}
		else
		{
			template.replace("Topic", settings.getTopicInvoice());			
		}
		
		//DUN, AuftragNummerAuftragDatum
		String dunNumber = "";
		String auftragNummer = "";
		String auftragDatum = "";
		// DUN number, confirmation number and confirmation date come from the linked confirmation;
		// lookup failures leave them empty without logging.
		if (document.hasValue("ConfirmationHeader") && !document.getValue("ConfirmationHeader").isNull())
		{
			try
			{
				Document confirmationDoc = document.followLink("ConfirmationHeader", false);
				if (confirmationDoc != null)
				{	
					if (confirmationDoc.hasValue("DUNNumber") && !confirmationDoc.getValue("DUNNumber").isNull())
					{
						dunNumber = confirmationDoc.stringValue("DUNNumber");						
					}
					if (!confirmationDoc.getValue("Description").isNull())
					{
						auftragNummer = confirmationDoc.stringValue("Description");
					}
					
					if (!confirmationDoc.getValue("ConfirmationDate").isNull())
					{
						auftragDatum = confirmationDoc.dateValue("ConfirmationDate").getDateString();
					}
					
				}
			}
			catch (DatastoreException ex)
			{					
			}
			catch (AccessException ex)
			{
			}			
		}
		
		template.replace("DUN", dunNumber);
		template.replace("AuftragNummer", auftragNummer);
		template.replace("AuftragDatum", auftragDatum);

		//LieferDatum
		String deliverDate = "";
		// The delivery date comes from the linked delivery note; lookup failures leave LieferDatum
		// empty without logging.
		if (document.hasValue("DeliveryNote") && !document.getValue("DeliveryNote").isNull())
		{
			try
			{
				Document deliveryDoc = document.followLink("DeliveryNote", false);
				if (deliveryDoc != null)
				{				
					if (deliveryDoc.hasValue("DeliveryNoteDate") && !deliveryDoc.getValue("DeliveryNoteDate").isNull())
					{
						deliverDate = deliveryDoc.dateValue("DeliveryNoteDate").getDateString();			
					}
				}
			}
			catch (DatastoreException ex)
			{					
			}
			catch (AccessException ex)
			{
			}		
		}
		template.replace("LieferDatum", deliverDate);
	}


	/**
	 * Prints the closing settlement: the project budget as net, VAT from the invoice's tax rate
	 * and gross, each times projectCurrencyRate, then one Anzahlungen row per earlier billed
	 * invoice with totals and remainders. The earlier rows, their sums and the remainders use
	 * stored amounts at two decimals without the rate.
	 */
	public static void writeClosingInvoiceData(TemplateReplacer template, Document document, double projectCurrencyRate)
	{
		Application application = document.getApplication();
		
		// Net is the project budget, not the invoice amount, so the settlement states the whole
		// budget against what was billed before.
		double totalFixedPriceNet = InvoiceHeader.getProjectBudget(document);
		double totalFixedPriceGros = 0; 
		double totalFixedPriceVat = 0;
		
		DocumentLink taxLink =	document.documentLinkValue("ValueAddedTax");
		taxLink.setAccessControl(false);
		Document taxDocument = null;
		try
		{
			taxDocument = application.getDocument(taxLink);
		}
		catch (AccessException ex)
		{
			application.log(ex);
		}
		catch (DataNotFoundException ex)
		{
			application.log(ex);
		}
					
		double tax = 0;
		if (taxDocument != null)
		{
			tax = taxDocument.doubleValue("TaxAmount");
		}
		//brutto
		totalFixedPriceGros = (totalFixedPriceNet  * ((100.0 + tax)/100.0)) ;
		
		//mwst
		totalFixedPriceVat = totalFixedPriceGros - totalFixedPriceNet ;
		
		// A budget of 10000 at a rate of 19 gives gross 10000 * 119 / 100 = 11900 and VAT 1900;
		// without a readable tax document the rate is 0 and VAT is 0.
		template.replace("Nettobetrag", StringUtils.printPrecision(totalFixedPriceNet * projectCurrencyRate, 2));
		template.replace("Mehrwertsteueraufschlag", StringUtils.printPrecision(totalFixedPriceVat * projectCurrencyRate, 2));
		template.replace("Gesamtbetrag", StringUtils.printPrecision(totalFixedPriceGros * projectCurrencyRate, 2));
		
		double sumNet = 0;
		double sumVat = 0;
		double sumGros = 0;
		
		// The earlier invoices come from the same query print used to detect them, so the listed
		// set matches the one that selected the closing template.
		CollectionDocument previousInvoices = getPreviousInvoices(document);
		
		//Anzahlungen für einzelne Previous Invoice auflisten
		for (int i=0; i< previousInvoices.getCollection().size(); i++)
		{
			Document prevInvoice = previousInvoices.getDocument(i);
			String position = "" + (i+1);
			// Positions are padded to two digits: index 0 prints 01, index 9 prints 10.
			if (i<9)
			{
				position = "0" + position;
			}
			String invoiceNumber = prevInvoice.stringValue("Invoice");
			String invoiceDescription = "";
			if (!prevInvoice.getValue("Description").isNull())
			{
				invoiceDescription = prevInvoice.stringValue("Description");
			}
			String invoiceDate = "";
			if (!prevInvoice.getValue("InvoiceDate").isNull())
			{
				invoiceDate = prevInvoice.stringValue("InvoiceDate");
			}
			
			// The VAT of an earlier invoice is its stored gross minus its stored net.
			double netAmount = prevInvoice.doubleValue("InvoiceAmount");
			double grosAmount = prevInvoice.doubleValue("InvoiceTotal");
			double vatAmount = grosAmount - netAmount;
			
			sumNet += netAmount;
			sumVat += vatAmount;
			sumGros += grosAmount;
			
			String net = StringUtils.printPrecision(netAmount, 2);
			String vat = StringUtils.printPrecision(vatAmount, 2);
			String gros = StringUtils.printPrecision(grosAmount, 2);
			
			//A Position Rechnung Datum Netto UmSt Brutto	
			
			template.replacePosition("Anzahlungen", "APosition", position);
			template.replacePosition("Anzahlungen", "ARechnung", invoiceNumber);			
			template.replacePosition("Anzahlungen", "ADatum", invoiceDate);
			template.replacePosition("Anzahlungen", "ANetto", net);
			template.replacePosition("Anzahlungen", "AUmSt", vat);
			template.replacePosition("Anzahlungen", "ABrutto", gros);
		}
		
		template.replace("SummeNetto", StringUtils.printPrecision(sumNet, 2));
		template.replace("SummeUmSt", StringUtils.printPrecision(sumVat, 2));
		template.replace("SummeBrutto", StringUtils.printPrecision(sumGros, 2));
		
		// Remainders subtract what was already billed: a net budget of 10000 with 6000 billed
		// leaves 4000 net.
		template.replace("SummeRestNetto", StringUtils.printPrecision(totalFixedPriceNet-sumNet, 2));
		template.replace("SummeRestMwSt", StringUtils.printPrecision(totalFixedPriceVat-sumVat, 2));
		template.replace("SummeRest", StringUtils.printPrecision(totalFixedPriceGros-sumGros, 2));
	}
	
	/**
	 * Billed invoices of the same project, this invoice excluded by its key, sorted by
	 * InvoiceDate; print uses their count for the closing template and writeClosingInvoiceData
	 * lists them.
	 */
	protected static CollectionDocument getPreviousInvoices(Document document) 
	{
		Application application = document.getApplication();
		// all billed invoices of the same project except this one
		Query query = new Query();
		query.setDocumentType("InvoiceHeader");		
		query.add(Query.exp("Project","=", document.getValue("Project")));
		
		query.add(Query.exp("Invoice","!=", document.getValue("Invoice")));
		query.add(Query.exp("InvoiceStatus","=", new Value(InvoiceStatus.BILLED.toString())));
		
		Sorting sorting = new Sorting(application);
		sorting.sort("InvoiceDate", true);
		query.setSorting(sorting);			
				
		return application.performQuery(query);
	}
	
	/**
	 * Same as getPreviousInvoices but restricted to invoices dated on or before this invoice's
	 * date; writeData counts them for the instalment ordinal.
	 */
	protected static CollectionDocument getPreviousPartialInvoices(Document document) 
	{
		Application application = document.getApplication();
		// all billed invoices of the same project up to this invoice's date, except this one
		Query query = new Query();
		query.setDocumentType("InvoiceHeader");		
		query.add(Query.exp("Project","=", document.getValue("Project")));
		
		query.add(Query.exp("Invoice","!=", document.getValue("Invoice")));
		query.add(Query.exp("InvoiceStatus","=", new Value(InvoiceStatus.BILLED.toString())));
		query.add(Query.exp("InvoiceDate","<=", document.getValue("InvoiceDate")));
		
		
		Sorting sorting = new Sorting(application);
		sorting.sort("InvoiceDate", true);
		query.setSorting(sorting);			
				
		return application.performQuery(query);
	}
	
	/**
	 * Reports whether any job-based line's stored external amount departs from the job's hourly
	 * external price times the line's hours by more than the tolerance after a 0.2 weighting.
	 * Every line is checked; lines that cannot be loaded, have no source, a non-Job source or no
	 * positive hours are skipped.
	 */
	public static boolean jobPositionAltered(Application application, Document invoice, ComputationCache recalculateCache)
	{
		// Toleranz Abweichung
		double checkDiff = 0.02;
		
		boolean positionAltered = false;
		
		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("Projectile");
		if (config!= null &&
			config.hasValue("RoundingTolerance") &&
			!config.getValue("RoundingTolerance").isNull())
		{
			// The tolerance comes from the RoundingTolerance customization when set, otherwise
			// 0.02.
			checkDiff = config.doubleValue("RoundingTolerance");	
		}
		
	    // vorerst nur für jobpositionen
		ValueList invoiceLines = invoice.collectionValue("InvoiceLines");
		// Lines are read through their links with access control off; a failed load is logged and
		// that line skipped.
		for (int i = 0; i < invoiceLines.size(); i++)
		{
			Value lineKey = new Value( invoiceLines.get(i).documentLinkValue());
			DocumentLink link = lineKey.documentLinkValue();
			
			link.setAccessControl(false);
			
			Document invoiceLineDoc = null;
			try
			{
				invoiceLineDoc = application.getDocument(link);
			}				
			catch (DatastoreException ex)
			{
				application.log(ex);
			}
			catch (AccessException ex)
			{
				application.log(ex);
			}
						
			if (invoiceLineDoc != null && !invoiceLineDoc.getValue("Source").isNull())
			{
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
				sourceLink.setAccessControl(false);
				// The type is read from the link, so non-job lines are skipped without loading
				// their source.
				if (sourceLink.getType().equals("Job"))
				{
					Document jobDoc = null;
					
					try
					{
						jobDoc = application.getDocument(sourceLink);
					}				
					catch (DatastoreException ex)
					{
						application.log(ex);
					}
					catch (AccessException ex)
					{
						application.log(ex);
					}
					
					if (jobDoc != null)
					{
						// Kalkulationsstundensatz mal Stunden = ganze Position ergibt ungenauen Betrag
						
						double hours = invoiceLineDoc.doubleValue("Hours");
						// Without positive hours there is no hourly comparison to make, so the
						// line is skipped.
						if (hours > 0)
						{
							Job jobUtil = new Job(jobDoc);
							double hourlyPriceExternal = 0.0;
							try
							{
								hourlyPriceExternal = jobUtil.getHourlyPriceExternal(recalculateCache);
							}				
							catch (DatastoreException ex)
							{
								application.log(ex);
							}
								
							double amountExternal =	invoiceLineDoc.doubleValue("AmountExternal");
							
							// With tolerance 0.02, 100 per hour for 8 hours expects 800: a stored
							// 799.80 gives 0.20 * 0.2 = 0.04 and flags the line, 799.95 gives 0.01
							// and passes. If the hourly price cannot be computed it stays 0, and
							// the whole amount times 0.2 is compared.
							double checkAmount =  hourlyPriceExternal * hours;
							
							double diff = Math.abs(checkAmount - amountExternal);	
							
							diff = diff * 0.2; //Entgegenkommen bis zu 80% der abweichung
							
							//wenn diff groesser checkdiff dann warnung
							if (diff > checkDiff)
							{								
								positionAltered = true;							
							}
						}
					}				
				}
			}			
		}

		return positionAltered;
	}
	
	/**
	 * Contract key for the contract number field, read only from the first invoice line: a
	 * ContractPosition source yields the first key of its Contract link, a Contract source its own
	 * Contract value. A null header, no lines, no readable source or another source type give an
	 * empty string.
	 */
	public static String getContractNumber(Document invoiceHeader)
	{
		String contractNumber = "";
		if (invoiceHeader== null)
		{
			return contractNumber;
		}
		
		Application application = invoiceHeader.getApplication();
		
		ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
		if (invoiceLines.size() > 0)
		{
			Value lineValue = invoiceLines.get(0);
			DocumentLink link = lineValue.documentLinkValue();
			link.setAccessControl(false);
			
			Document invoiceLineDoc = null;
			try
			{
				invoiceLineDoc = application.getDocument(link);
			}				
			catch (DatastoreException ex)
			{
				application.log(ex);
			}
			catch (AccessException ex)
			{
				application.log(ex);
			}
						
			if (invoiceLineDoc != null && invoiceLineDoc.hasValue("Source") && !invoiceLineDoc.getValue("Source").isNull())
			{
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
				
				if (sourceLink != null)
				{
					sourceLink.setAccessControl(false);
				}
				
				Document sourceDoc = null;
				try
				{
					sourceDoc = application.getDocument(sourceLink);
				}				
				catch (DatastoreException ex)
				{
					application.log(ex);
				}
				catch (AccessException ex)
				{
					application.log(ex);
				}
				
				if (sourceDoc != null)
				{
					if (sourceDoc.getType().equals("ContractPosition"))
					{
						if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull())
						{
							DocumentLink contractLink = sourceDoc.documentLinkValue("Contract");
							contractLink.setAccessControl(false);
							contractNumber = contractLink.getKey(0);
						}
					}
					else if (sourceDoc.getType().equals("Contract"))
					{
						if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull())
						{
							contractNumber = sourceDoc.stringValue("Contract");
						}
					}
					
				}		
				
			}
		}
		
		return contractNumber;
	}
	
	/**
	 * Counterpart of getContractNumber that returns the contract document from the first invoice
	 * line's source; null when there is no header, no line, no readable source, no contract link
	 * or another source type.
	 */
	public static Document getContract(Document invoiceHeader)
	{
		Document contractDoc = null;
		
		if (invoiceHeader== null)
		{
			return contractDoc;
		}
		
		Application application = invoiceHeader.getApplication();
		
		ValueList invoiceLines = invoiceHeader.collectionValue("InvoiceLines");
		if (invoiceLines.size() > 0)
		{
			Value lineValue = invoiceLines.get(0);
			DocumentLink link = lineValue.documentLinkValue();
			link.setAccessControl(false);
			
			Document invoiceLineDoc = null;
			try
			{
				invoiceLineDoc = application.getDocument(link);
			}				
			catch (DatastoreException ex)
			{
				application.log(ex);
			}
			catch (AccessException ex)
			{
				application.log(ex);
			}
						
			if (invoiceLineDoc != null && invoiceLineDoc.hasValue("Source") && !invoiceLineDoc.getValue("Source").isNull())
			{
				DocumentLink sourceLink = invoiceLineDoc.documentLinkValue("Source");
				
				if (sourceLink != null)
				{
					sourceLink.setAccessControl(false);
				}
				
				Document sourceDoc = null;
				try
				{
					sourceDoc = application.getDocument(sourceLink);
				}				
				catch (DatastoreException ex)
				{
					application.log(ex);
				}
				catch (AccessException ex)
				{
					application.log(ex);
				}
				
				if (sourceDoc != null)
				{
					if (sourceDoc.getType().equals("ContractPosition"))
					{
						if (sourceDoc.hasValue("Contract") && !sourceDoc.getValue("Contract").isNull())
						{
							DocumentLink contractLink = sourceDoc.documentLinkValue("Contract");
							
							contractLink.setAccessControl(false);
							
							try
							{
								contractDoc = application.getDocument(contractLink);
							}				
							catch (DatastoreException ex)
							{
								application.log(ex);
							}
							catch (AccessException ex)
							{
							}
						}
					}
					else if (sourceDoc.getType().equals("Contract"))
					{
						contractDoc = sourceDoc;
					}
					
				}		
				
			}
		}
		
		return contractDoc;
	}
	
	/**
	 * Canonical paths resolve .. segments and symbolic links before the comparison. The separator
	 * is added to the base so a sibling folder sharing the prefix, such as templatesOld next to
	 * templates, does not match; any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException ex)
		{
			return false;
		}
	}
	
	/**
	 * Maps 0 to A, 1 to B and so on; the index wraps every 26, so 26 gives A again.
	 */
	public static String letterForNumber(int i)
	{
		String letter = "";
		int j = i  % 26;
		int ch = j + 65;		
		char[] c = { (char) ch };		
		letter = new String(c);		
		
		return letter;
	}
}
