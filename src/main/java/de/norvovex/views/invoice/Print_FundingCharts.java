package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Sorting;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.gui.cgi.html.URLRewriter;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class creates an rtf-Document from templates (RequirementTemplate (1st) and ProofOfUsageTemplate (2nd)).
 * 
 * The first Document contains the costs of an Invoice per cost type, together with the costs
 * of the invoices billed earlier in the same year.
 * 
 * The second Document compares the budgets of the project per cost type with the amounts of the invoice.
 * 
 * The federal share defaults to <I>47</I> and can be overridden by the additional information of the project.
 * Further values are read from the customization "Funding", if present.
 */
public class Print_FundingCharts
{

	/** Kennzahl des Einfachen Berichts */
	public final static byte PRINT_INVOICE = 0;

	/**
	 * Executes the Invoice Printing for the first template (RequirementTemplate).
	 *  
	 * @param view
	 *            aufrufende View
	 * @param invoiceHeader
	 *            Rechnungsdokument
	 */
	public static void printReimbursement(View view, Document invoiceHeader)
	{
		// Fills the RequirementTemplate for one invoice, writes it to Invoice_<name>.rtf under
		// InvoicePath and shows it. Reading settings happens before the checks, so it runs even
		// when the method then stops.
		Application application = invoiceHeader.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");

		/*
		 * Lese Anteil des Bundes entweder aus den Zusatzinformationen des
		 * Projektes oder per Default 47
		 */
		double bundesAnteil = 47;

		InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
		Document project = invUtil.getProjectDocument();
		Project projectUtil = projectile.createProject(project);
		
		// Zusatzinformationen des Projektes holen
		Document detail = (project.getAdditionalInformation(false));
		if (detail != null)
		{
			// A project-specific share in Number01 replaces the default of 47. It is used as a
			// percentage, so 47 means 47 %.
			if (detail.hasValue("Number01")&& !detail.getValue("Number01").isNull())
					bundesAnteil = detail.doubleValue("Number01");
		}
		
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

		// An unsaved document (state 0) only gets a dialog and nothing is printed.
		if (invoiceHeader.getState() == 0)
		{
			view.showDialog(new ViewDialog((byte) 1, application
					.getCaption("System", "Please save the Document before performing Actions with it"), null));
			return;
		}

		// Outside a servlet application the method returns silently, since the link needs the
		// servlet URL and URL rewriting.
		if (!(application instanceof ServletApplication))
		{
			return;
		}

		// Rechnungsnummer laden und ggf. purifien
		String name = invoiceHeader.stringValue("Invoice");
		// The invoice number becomes part of the file name and the download link, so it is
		// purified first.
		name = StringUtils.purifyFileName(name);

		// Pfad zum Drucken ermitteln
		((Projectile) application.getData("Projectile")).getSystemDocument();
		String printFileName = ((Projectile) application.getData("Projectile")).getSystemDocument().stringValue(
				"InvoicePath");
		String fileServlet = ((ServletApplication) application).getServletURL() + "File";
		// The target folder is created before print writes into it.
		new File(printFileName).mkdirs();
		printFileName = printFileName + File.separator + "Invoice_" + name + ".rtf";
		String raw = fileServlet + "?f=" + "$invoices/Invoice_" + name + ".rtf";
		// The cast assumes the servlet application also implements URLRewriter.
		raw = ((URLRewriter)application).rewrite(raw);

		// Rechnung von Template RTF installieren.
		Value templateFile = application.getSystemProperty("RequirementTemplate");
		// A missing template setting is filled with the default path and saved into
		// Config/System/Default for later calls. If saving fails, the error is reported and the
		// default is still used for this run.
		if (templateFile == null || templateFile.isNull())
		{
			templateFile = new Value("config/templates/RequirementTemplate.rtf");
			try{
				Document systemDefault = application.getDocument(new DocumentLink("//.:Config/System/Default"));
				systemDefault.addValue("RequirementTemplate", templateFile, false);
				systemDefault.save(true);
			}catch(Exception ex){
				ExceptionHandler.handle(ex);
			}
		}
		// The template path is relative to ApplicationPath.
		String requirementTemplate = application.getSystemProperty("ApplicationPath").stringValue()
													 + File.separator
													 + templateFile.stringValue();

		TemplateReplacer template = new TemplateReplacer(requirementTemplate);
		// get the Config (maybe null)
		Document configFunding = projectile.getCustomization("Funding");
		
		// Adressfelder der Rechnung als Map von Platzhalter zu Text
		Map addressFieldMap = PrintInvoice_Address.writeAddress(invoiceHeader, projectUtil,application, (byte) 0);

		for (Iterator iter = addressFieldMap.keySet().iterator(); iter.hasNext();)
		{
			String addressFieldKey = (String) iter.next();
			String addressField = (String) addressFieldMap.get(addressFieldKey);
			template.replace(addressFieldKey, addressField);
		}

		// Aktuelles Datum
		DateTime today = new DateTime();
		template.replace("DatumHeute", today.getDateString());
		
		// setze den Bundesanteil
		template.replace ("Bundesanteil", StringUtils.printPrecision (bundesAnteil, 2));
		
		// Jahreszahl fuer current bzw. last Year aus dem Rechnungsdatum
		DateTime invoiceDate = new DateTime();
		// Falls back from InvoiceDate to DateBegin, and to today when neither is set. A year Y
		// yields JahrHeute = Y and VorJahr = Y-1.
		if (!invoiceHeader.getValue("InvoiceDate").isNull())
			invoiceDate = invoiceHeader.dateValue ("InvoiceDate");
		else if (!invoiceHeader.getValue("DateBegin").isNull()) 
			invoiceDate = invoiceHeader.dateValue ("DateBegin");
		
		
		// The year printed here comes from InvoiceDate first, the same date the earlier-invoice
		// sums in getInvoiceAmountByCostTypes use, so the printed year matches the summed year.
		int jahr = invoiceDate.get(Calendar.YEAR);		
	
		String jahrAbrechnung = new Value(jahr).stringValue();
		String vorjahrAbrechnung = new Value(jahr-1).stringValue();
		
		template.replace("JahrHeute", jahrAbrechnung);
		template.replace("VorJahr", vorjahrAbrechnung);
		
		// Frage _Foerderkennzeichen_ ab.
		String betreff = "";		
		if (configFunding !=null && configFunding.hasValue("Foerderkennzeichen"))
			betreff = configFunding.stringValue("Foerderkennzeichen");
		
		// Der Text der Zusatzinformationen hat Prioritaet
		if (detail != null)
		{
			// Text01 of the project's additional information overrides the funding code from the
			// customization.
			if (detail.hasValue("Text01")&& !detail.getValue("Text01").isNull())
					betreff = detail.stringValue("Text01");
		}
				
		
		template.replace("Rechnungsbezeichnung", betreff);
		
		// Kundenadresse des Projektes
		Document customer =  projectUtil.getCustomer();
		String descript1 = customer.stringValue("Customer1");
		String descript2 = customer.stringValue("Customer2");
		String descript3 = customer.stringValue("Customer3");
		String street = customer.stringValue("Address");
		String postalCode = customer.stringValue("PostalCode");
		String customerCity = customer.stringValue("City");
		
		template.replace("KundeBezeichnung1", descript1);
		template.replace("KundeBezeichnung2", descript2);
		template.replace("KundeBezeichnung3", descript3);
		template.replace("KundenStrasse", street);
		template.replace("KundePLZ", postalCode);
		template.replace("KundeOrt", customerCity);
		
		// Eingabefelder aus der Config -sofern vorhanden- holen.
		
		String value = "";
		if (configFunding !=null && configFunding.hasValue("Standort"))
			value = configFunding.stringValue("Standort");
		template.replace("Standort", value);
		
		// Each field is reset to "" so that a missing customization entry blanks its placeholder
		// instead of repeating the previous value.
		value = "";
		if (configFunding !=null && configFunding.hasValue("Bank"))
			value = configFunding.stringValue("Bank");
		template.replace("Bank", value);
		
		value = "";
		if (configFunding !=null && configFunding.hasValue("BLZ"))
			value = configFunding.stringValue("BLZ");
		template.replace("BLZ", value);
		
		value = "";
		if (configFunding !=null && configFunding.hasValue("Kontonummer"))
			value = configFunding.stringValue("Kontonummer");
		template.replace("Kontonummer", value);
		
		value = "";
		if (configFunding !=null && configFunding.hasValue("Firmenname"))
			value = configFunding.stringValue("Firmenname");
		template.replace("Zuwendungsempfaenger", value);

		// Waehrungskennzeichen
		template.replace("Waehrung", printConstant);
		
		Vector amountsForCostType = new Vector();
		try
		{
			// On a datastore error the vector stays empty: no cost rows are printed and every sum
			// is 0, but the document is still produced.
			amountsForCostType = getInvoiceAmountByCostTypes(invoiceHeader, project);
		}
		catch (DatastoreException ex)
		{
			application.handleException(ex);
		}
			
		// initialisiere die summanden-Werte
		double costSum = 0;
		double lastCostSum = 0;
		
		for (int i = 0; i < amountsForCostType.size(); i++)
		{
			String costName = "";
			double costAmount = 0;
			double costLastAmount = 0;

			
			CostTypeAndAmount costStruct = (CostTypeAndAmount) amountsForCostType.elementAt(i);
			Document cost = costStruct.cost;
			costName = cost.stringValue("Cost");
			costAmount = costStruct.amount;
			costLastAmount = costStruct.lastAmount;
					
			costSum += costAmount;
			lastCostSum += costLastAmount;
					
			// Each replacePosition call fills the next row of the "Kosten" block, so rows follow
			// the order of getCostTypes.
			template.replacePosition("Kosten", "KostenNamen", costName);
			// KostenBetrag is cumulative for the year (current plus earlier invoices), while
			// LetzteKosten shows the earlier invoices only. For example, 500 current and 1000
			// earlier print 1500 and 1000.
			template.replacePosition("Kosten", "KostenBetrag", StringUtils.printPrecision(costAmount + costLastAmount, 2));
			template.replacePosition("Kosten", "LetzteKosten", StringUtils.printPrecision(costLastAmount, 2));
		}
		
		
		// Berechnete Summanden aufloesen und im Doc. setzen
		double summeA = lastCostSum;
		// summeA holds the earlier billed invoices of the year, and summeB adds the current
		// invoice. With a share of 47, earlier invoices of 1000 and a current one of 500: summe14
		// = 470 and summe15 = 705.
		double summeB = lastCostSum + costSum;
		
		// Anteile 
		double summe14 = summeA * (bundesAnteil/100);
		double summe15 = summeB * (bundesAnteil/100);
		
		// summe16 is minus the federal share of the current invoice alone, and summe19 flips it
		// back. In the example above, summe16 = -235 and summe19 = 235.
		double summe16 = summe14 - summe15;
		
		double summe19 = - summe16;

		// setze die ausgerechneten Summen
		template.replace("SummeKostenstellen", StringUtils.printPrecision(summeB, 2));
		template.replace("SummeLetzteKostenstellen", StringUtils.printPrecision(summeA, 2));
		template.replace("SummeLetzteMinusBundesanteil", StringUtils.printPrecision(summe14, 2));
		template.replace("SummeMinusBundesanteil", StringUtils.printPrecision(summe15, 2));
		template.replace("DerZeitigerKassenbestand", StringUtils.printPrecision(summe16, 2));
		template.replace("Summe19", StringUtils.printPrecision(summe19 , 2));
	

		projectile.getCustomization("Projectile");

		// Drucke in temporaere Datei
		template.print(printFileName, fileServlet + "?f=" + "$invoices/Invoice_" + name);
		

		// Template freigeben
		template.finalize();

		// Dokument anzeigen, mit Link auf die druckbare Version
		try{
			fullScreen(application, printFileName, "Invoice", "<a href=\"" + raw
												     + "\" target=\"_new\">"
												     + application.getCaption("Printable Version")
												     + "</a>");
		} catch (ApplicationException ex){
			application.handleException(ex);
		}
	}

	
	
	
	
	/**
	 * Executes the Invoice Printing for the second Template (ProofOfUsage)
	 *  
	 * @param view
	 *            aufrufende View
	 * @param invoiceHeader
	 *            Rechnungsdokument
	 */
	public static void printProof(View view, Document invoiceHeader)
	{
		// Fills the ProofOfUsageTemplate, comparing the project's external budgets per cost type
		// with the invoice's external line amounts. It writes to the same Invoice_<name>.rtf path
		// as printReimbursement, so each print replaces the other's file.
		Application application = invoiceHeader.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		InvoiceHeader invUtil = new InvoiceHeader(invoiceHeader);
		Document project = invUtil.getProjectDocument();
		projectile.createProject(project);
		
		/*
		 * Lese Anteil des Bundes entweder aus den Zusatzinformationen des Projektes oder per Default 47
		 */
		double bundesAnteil = 47;
		String additionalDate = "";

		// Zusatzinformationen des Projektes holen
		Document detail = (project.getAdditionalInformation(false));
		if (detail != null)
		{
			if (detail.hasValue("Number01")&& !detail.getValue("Number01").isNull()) bundesAnteil = detail.doubleValue("Number01");
			// DateTime01 fills AdditionalInfoDate and stays blank when unset.
			if (detail.hasValue("DateTime01")&& !detail.getValue("DateTime01").isNull()) additionalDate = detail.dateValue("DateTime01").getDateString();
		}
		
		String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

		if (invoiceHeader.getState() == 0)
		{
			view.showDialog(new ViewDialog((byte) 1, application
					.getCaption("System", "Please save the Document before performing Actions with it"), null));
			return;
		}

		if (!(application instanceof ServletApplication))
		{
			return;
		}

		// Rechnungsnummer laden und ggf. purifien
		String name = invoiceHeader.stringValue("Invoice");
		name = StringUtils.purifyFileName(name);

		// Pfad zum Drucken ermitteln
		((Projectile) application.getData("Projectile")).getSystemDocument();
		String printFileName = ((Projectile) application.getData("Projectile")).getSystemDocument().stringValue(
				"InvoicePath");
		String fileServlet = ((ServletApplication) application).getServletURL() + "File";
		new File(printFileName).mkdirs();
		printFileName = printFileName + File.separator + "Invoice_" + name + ".rtf";
		String raw = fileServlet + "?f=" + "$invoices/Invoice_" + name + ".rtf";
		raw = ((URLRewriter)application).rewrite(raw);

		// Rechnung von Template RTF installieren.
		Value templateFile = application.getSystemProperty("ProofOfUsageTemplate");
		if (templateFile == null || templateFile.isNull())
		{
			templateFile = new Value("config/templates/ProofOfUsageTemplate.rtf");
			try{
				Document systemDefault = application.getDocument(new DocumentLink("//.:Config/System/Default"));
				systemDefault.addValue("ProofOfUsageTemplate", templateFile, false);
				systemDefault.save(true);
			}catch(Exception ex){
				ExceptionHandler.handle(ex);
			}
		}
		String proofTemplate = application.getSystemProperty("ApplicationPath").stringValue() 
										  + File.separator
										  + templateFile.stringValue();
														
		TemplateReplacer template = new TemplateReplacer(proofTemplate);
		DateTime begin = null;
		DateTime end = null;
		String beginString = "";
		String endString = "";

			
		// Waehrungskennzeichen
		template.replace("Waehrung", printConstant);
		template.replace("AdditionalInfoDate", additionalDate);

		Document configFunding = projectile.getCustomization("Funding");
		String promotionID = "";
		if (configFunding !=null && configFunding.hasValue("Foerderkennzeichen"))
			promotionID = configFunding.stringValue("Foerderkennzeichen");
		
		if (detail != null)
		{
			if (detail.hasValue("Text01")&& !detail.getValue("Text01").isNull())
					promotionID = detail.stringValue("Text01");
		}
		template.replace("Foerderkennzeichen", promotionID);

		
		String company = "";
		if (configFunding !=null && configFunding.hasValue("Firmenname"))
			company = configFunding.stringValue("Firmenname");
		template.replace("Zuwendungsempfaenger", company);
		

		// Beschreibung des Projektes lesen _Projektbezeichnung_ 
		String projektBezeichnung = project.stringValue("Description");
		template.replace("Thema", projektBezeichnung);				 
		
		// Lesen des geplanten Projektstart- und -enddatums
		if (project.hasValue("ProjectBeginDatePlanning")&& !project.getValue("ProjectBeginDatePlanning").isNull())
				begin = new DateTime(project.dateValue("ProjectBeginDatePlanning"));
		
		if (project.hasValue("ProjectEndDatePlanning")&& !project.getValue("ProjectEndDatePlanning").isNull())
				end = new DateTime(project.dateValue("ProjectEndDatePlanning"));
		
		// Planned start and end stay blank when the project has no value for them.
		if (begin != null)
			beginString = begin.getDateString();
		if (end != null)
			endString = end.getDateString();	
		
		template.replace("ProjektBeginn", beginString);
		template.replace("ProjektEnde", endString);
			
		// holt das aktuelle Datum
		DateTime now = new DateTime();
		String nowString = now.getDateString();
		template.replace("DatumHeute", nowString);

		
		Vector amountsLinesForCostType = new Vector();
		try
		{
			amountsLinesForCostType = getInvoiceAmountByCostTypes(invoiceHeader, project);
		}
		catch (DatastoreException ex)
		{
			application.handleException(ex);
		}

		Vector amountsBudgetsForCostType = new Vector();
		// Passing the project as the document makes getInvoiceAmountOfCostType sum "BudgetExtern"
		// of the current budgets instead of "AmountExternal" of invoice lines. The lastAmount part
		// is only non-zero if the project carries an "InvoiceDate" value.
		try
		{
			/* Uebergebe nun nicht die Rechnung, sondern das Projekt */
			amountsBudgetsForCostType = getInvoiceAmountByCostTypes(project, project);
		}
		catch (DatastoreException ex)
		{
			application.handleException(ex);
		}
		
		double costBudgetSum = 0;// ist lines.budgetExtern
		double costLinesSum = 0; // ist lines.amountExternal

		// Budgets and invoice amounts are paired by index. Both vectors come from
		// getInvoiceAmountByCostTypes, which adds exactly one entry per cost type in the order of
		// getCostTypes, so entry i of each refers to the same cost type as long as the cost-type
		// list does not change between the two calls.
		for (int i = 0; i < amountsBudgetsForCostType.size(); i++)
		{
			String costName = "";
			String costDescription = "";
			double costAmount = 0;
				
			CostTypeAndAmount costStruct = (CostTypeAndAmount) amountsBudgetsForCostType.elementAt(i);
			Document cost = costStruct.cost;
			costName = cost.stringValue("Cost");
			costDescription = cost.stringValue("Description");
			costAmount = costStruct.amount;// budget
					
			costBudgetSum += costAmount;
					
			// Namen der Kostenarten
			template.replacePosition("Kosten", "KostenNamen", costName+" "+costDescription);
					
			// Die Werte werden eingesetzt
			template.replacePosition("Kosten", "BudgetBetrag", StringUtils.printPrecision(costAmount, 2));
					
			// Betrag der Rechnungspositionen derselben Kostenart
			costAmount = 0;
			if (i < amountsLinesForCostType.size())
			{
				costStruct = (CostTypeAndAmount) amountsLinesForCostType.elementAt(i);
				costAmount = costStruct.amount; // lines
			}
					
			costLinesSum += costAmount;  // die lines
			template.replacePosition("Kosten", "PositionenBetrag", StringUtils.printPrecision(costAmount, 2)); // die lines
		}
				

		/* Setze summen */
		template.replace("SummeBudgets", StringUtils.printPrecision(costBudgetSum, 2));
		template.replace("SummeLines", StringUtils.printPrecision(costLinesSum, 2));

		/* Summierte Budgetsumme * Bundesanteil, der Rest ist Eigenanteil  */
		double summe47 = 0;
		double summe53 = 0;

		// The budget total is split into the federal share and the own share, which add back up to
		// the total. The names reflect the default 47/53 split, but the values follow
		// bundesAnteil: with 47 and a budget of 10000, the results are 4700 and 5300.
		summe47 = costBudgetSum * (bundesAnteil/100 );  
		summe53 = costBudgetSum * ((100-bundesAnteil)/100);  

		   	 
		template.replace("Summe47", StringUtils.printPrecision(summe47, 2));
		template.replace("Summe53", StringUtils.printPrecision(summe53, 2));				 	 
		template.replace("BundesAnteil", StringUtils.printPrecision(bundesAnteil, 2));

		projectile.getCustomization("Projectile");

		// Drucke in temporaere Datei
		template.print(printFileName, fileServlet + "?f=" + "$invoices/Invoice_" + name);

		
		// Template freigeben
		template.finalize();
		
		// Dokument anzeigen, mit Link auf die druckbare Version
		try{
			fullScreen(application, printFileName, "Invoice", "<a href=\"" + raw
												     + "\" target=\"_new\">"
												     + application.getCaption("Printable Version")
												     + "</a>");
		} catch (ApplicationException ex){
			application.handleException(ex);
		}
	}

	/** Klasse um Kostentyp und Betrag zu typisieren */
		protected static class CostTypeAndAmount
		{
			/**
			 * For the document passed in (an invoice or a project), this is the amount of this
			 * cost type.
			 */
			public Document cost;
		
			public double amount;
		
			/**
			 * The sum over the year's earlier billed invoices; 0 when none were looked up.
			 */
			public double lastAmount;
		
			public CostTypeAndAmount(Document cost, double amount, double lAmount)
			{
				this.cost = cost;
				this.amount = amount;
				this.lastAmount = lAmount;
			}
		}

	
	/**
	 * Hole alle Kostentypen, sammle die frueheren Rechnungen des Projektes im
	 * Jahr des Rechnungsdatums und errechne die Kosten pro Kostentyp fuer das
	 * Dokument und fuer die frueheren Rechnungen.
	 * 
	 * @param invoiceHeader
	 *            Rechnung oder Projekt
	 * @param project
	 *            Projekt
	 * @return Vektor von CostTypeAndAmount
	 * @throws DatastoreException
	 */
	protected static Vector getInvoiceAmountByCostTypes(Document invoiceHeader, Document project) throws DatastoreException
	{

		// Returns one CostTypeAndAmount per cost type from getCostTypes, in that order, including
		// types whose amounts are zero. lastAmount sums the project's billed invoices from the
		// start of the InvoiceDate's year up to that date, and stays 0 when the document has no
		// InvoiceDate value.
		Application application = invoiceHeader.getApplication();
		// Hole alle Kostentypen
		Vector costTypes = getCostTypes(application);

		Vector invoiceAmounts = new Vector();

		// Rechnungsdatum, sofern vorhanden
		DateTime invoiceDate = null;
		if (invoiceHeader.hasValue("InvoiceDate")) invoiceDate = invoiceHeader.dateValue("InvoiceDate");
		

		CollectionDocument lastInvoices = null;

		/*
		 * Hole zum Rechnungsdatum alle vorherigen Rechnungen des Jahres
		 */
		if (invoiceDate != null) lastInvoices = getLastInvoices(invoiceDate, project);

		// Iteriere alle Kostentypen
		for (int i = 0; i < costTypes.size(); i++)
		{
			Document costType = (Document) costTypes.elementAt(i);
			// errechne die aktuellen Kosten
			double costAmount = getInvoiceAmountOfCostType(invoiceHeader, costType);

			double lastCostAmount = 0;

			if (lastInvoices != null)
			{
				// Falls letzte Rechnungen gefunden wurden, iteriere diese
				for (int j = 0; j < lastInvoices.getDocumentCount(); j++)
				{
					Document lastInvoice = lastInvoices.getDocument(j);
					// Each earlier invoice's lines are loaded again for every cost type, so the
					// work grows with cost types times invoices times lines.
					lastCostAmount += getInvoiceAmountOfCostType(lastInvoice, costType);			
				}
									
			}
		
			invoiceAmounts.addElement(new CostTypeAndAmount(costType, costAmount, lastCostAmount));
		}

		return invoiceAmounts;
	}

	/**
	 * Holt alle moeglichen Kostentypen
	 * 
	 * @param application
	 * @return
	 */
	protected static Vector getCostTypes(Application application)
	{

		// Hole alle Kosten
		Document projectCost = (Document) application.getData("ProjectCost"); 
		// Starts from the "ProjectCost" root in the application data and returns only its direct
		// sub cost types that match the funding prefix. If the root cannot be added to the
		// collection, the result is empty.
		Vector costTypesVector = new Vector();

		// Fuege alle Kosten
		CollectionDocument costTypes = new CollectionDocumentImpl(application, "");
		try
		{
			costTypes.addDocument(projectCost);
		}
		catch (Exception ex)
		{
			// ignore
		}
		// Sammle alle untergeordneten Kostentypen
		addSubCostTypes(costTypes, costTypesVector, application);

		CollectionDocument temp = new CollectionDocumentImpl(application, "");
		Sorting s = new Sorting(application);
		s.sort("Cost", true);
		for (int i = 0; i < costTypesVector.size(); i++)
		{
			try
			{
				// Documents that cannot be added are left out without notice.
				temp.addDocument((Document) costTypesVector.elementAt(i));
			}
			catch (Exception ex)
			{
				// ignore
			}
		}

		costTypesVector = new Vector();
		for (int i = 0; i < temp.getDocumentCount(); i++)
		{
			costTypesVector.add(temp.getDocument(i));
		}

		return costTypesVector;
	}

	/**
	 * Print the RTF File fullscreen
	 * 
	 * @param application
	 * @param filename
	 * @param title
	 * @param raw
	 * @throws ApplicationException
	 */
	protected static void fullScreen(Application application, String filename, String title, String raw) throws ApplicationException
	{

		// Opens a new view with a "PrintableVersion" component holding the link HTML. The RTF
		// component is installed and the view mode changed only when the system's DisplayOption is
		// "HTM".
		Document system = ((Projectile) application.getData("Projectile")).getSystemDocument();

		View fullView = application.getViewManager().createView();
		ViewComponent chartComponent = new ViewComponent(fullView, (byte) 1, "Chart", 0, 2, 1, 1);
		chartComponent.setRawFile(filename);
		ViewComponent component = fullView.createViewComponent((byte) 1, "PrintableVersion", 0, 1, 1, 1);
		component.setRawHTML(raw);

		if (system.stringValue("DisplayOption").equals("HTM"))
		{
			fullView.install(chartComponent);
			fullView.setViewmode((byte) 1);
		}

		fullView.setProperty("Caption", new Value(application.getCaption("Application", title)));
		application.showView(fullView);

	}

	/**
	 * Holt alle abgerechneten Rechnungen des Projektes vom Jahresanfang bis zum
	 * angefragten Datum.
	 * 
	 * @param date
	 *            gewuenschtes Datum
	 * @param project
	 *            gewuenschtes Projekt
	 * @return alle Rechnungs-Dokumente
	 */
	protected static CollectionDocument getLastInvoices(DateTime date, Document project)
	{
		// Returns the billed InvoiceHeader documents of the given project, sorted by InvoiceDate
		// descending and bounded by the two InvoiceDate expressions against the start of the year
		// and the given date.
		Application application = project.getApplication();
		Document lastInvoice = null;

		// Beginn: 1. Januar des Jahres
		DateTime begin = new DateTime(date);
		// Only day and month are reset; the year and the time of day are kept from date.
		begin.set(Calendar.DAY_OF_MONTH, 1);
		begin.set(Calendar.MONTH, 0);

		// eigene Sortier Struktur erstellen und im Anschluss abfragen
		Sorting sorting = new Sorting(application);
		sorting.sort("InvoiceDate", false);

		Query query = new Query();
		// Access control is off so the year's totals count every billed invoice of the project,
		// not only those the current user may read.
		query.setAccessControl(false);
		query.setSorting(sorting);
		query.setDocumentType("InvoiceHeader");

		/* bedingung: die Rechnung gehoert zum Projekt */
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
		query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, "Billed"));
		query.addQueryExpression(new QueryExpression("InvoiceDate", (byte) 5, new Value(begin)));
		query.addQueryExpression(new QueryExpression("InvoiceDate", (byte) 2, new Value(date)));

		CollectionDocument result = application.performQuery(query);

		return result;
	}

	/**
	 * Ermittelt fuer ein Budget oder eine Rechnung den Betrag einer Kostenart
	 * 
	 * @param document
	 *            Rechnung oder Projekt
	 * @param costType
	 *            Kostenart
	 * @return ermittelter Betrag der Kostenart
	 */
	protected static double getInvoiceAmountOfCostType(Document document, Document costType)
			throws DatastoreException
	{
		// Invoices contribute "AmountExternal" of their InvoiceLines. Any other document type is
		// treated as a project and contributes "BudgetExtern" of its current budgets. The result
		// is 0 when there are no lines.
		Application application = document.getApplication();

		Collection lines = new Collection(application);
		/* Wenn es sich um eine Rechnung handelt */
		if (document.getType().equals("InvoiceHeader"))
		{
			/* Nehme die Rechnungspositionen */
			lines = document.collectionValue("InvoiceLines");
		} else{
			/* Es ist ein Projekt: nehme die aktuellen Budgets */
			Projectile projectile = (Projectile) application.getData("Projectile");
			Project projectUtil = projectile.createProject(document);
			lines = projectUtil.getActualBudgets(true).getCollection();
		}
			/* Initialisiere Kostenart Betrag */
		double amount = 0;

		/* Wenn Positionen gefunden wurden */
		if (lines != null)
		{
			/* Iteriere alle Positionen */
			for (int i = 0; i < lines.size(); i++)
			{
				/* Link auf die Position */
				DocumentLink lineLink = lines.get(i).documentLinkValue();

				if (lineLink != null)
				{
					// Lines are loaded without access control so the sum does not depend on the
					// user's read rights.
					lineLink.setAccessControl(false);
					Document line = null;
					try
					{
						line = application.getDocument(lineLink);
					}catch (AccessException ex){
						// ignore
					}												
					/* Wenn es sich um die richtige Kostenart handelt */
					if (line.documentLinkValue("Cost").equals(new DocumentLink(costType)))
					{
						/* Erhoehe Betrag um den Fremdanteil */
						if (document.getType().equals("InvoiceHeader"))
						{
							// "AmountExternal" bezieht sich auf die Spalte
							// "Fremdanteil"
							amount += line.doubleValue("AmountExternal");
						} else
							// "BudgetExtern" bezieht sich auf die Spalte "Fremdanteil"
							amount += line.doubleValue("BudgetExtern");
					} 
				}
			} 
		} 

		return amount;
	}

	/**
	 * Holt die direkt untergeordneten Kostenarten der uebergebenen Kostenarten,
	 * deren Name mit dem Foerderkosten-Praefix beginnt
	 * 
	 * @param costTypes
	 *            Kostentyp-Liste
	 * @param costTypesVector
	 *            Vektor, in den die gefundenen Kostentypen eingefuegt werden
	 * @param application
	 *            Anwendung
	 */
	protected static void addSubCostTypes(CollectionDocument costTypes, Vector costTypesVector, Application application)
	{
		/* Ermittle Kostenpraefix aus der Funding-Config */
		String prefix = "";
		// Goes one level deep only: direct children of each given cost type, ordered by "Cost"
		// ascending per parent. Children without a "Cost" value are skipped, and without a
		// configured prefix every other child is taken.
		Projectile projectile = (Projectile) application.getData("Projectile");
		Document configFunding = projectile.getCustomization("Funding");
		if (configFunding !=null && configFunding.hasValue("FoerderKostenPrefix"))
			prefix = configFunding.stringValue("FoerderKostenPrefix");
		
		
		/* Iteriert alle Kostentypen */
		for (int i = 0; i < costTypes.getDocumentCount(); i++)
		{

			Query subQuery = new Query();
			subQuery.setDocumentType("Cost");
			subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			subQuery.addQueryExpression(new QueryExpression("ParentCost", (byte) 0, new Value(costTypes
					.getDocumentLink(i))));

			CollectionDocument subCosts = application.performQuery(subQuery);
			Sorting sorting = new Sorting(application);
			sorting.sort("Cost", true);
			subCosts.sort(sorting);

			for (int k = 0; k < subCosts.getDocumentCount(); k++)
			{
				if (subCosts.getDocument(k).hasValue("Cost")&& !subCosts.getDocument(k).getValue("Cost").isNull()) 
						if (subCosts.getDocument(k).stringValue("Cost").startsWith(prefix))
						costTypesVector.addElement(subCosts.getDocument(k)); // passende Kostenart aufnehmen

			}
		} 
	}
} // EOF
