/*
 * Builds a project, its budgets and its project-manager jobs from a CSV export, and offers a view
 * for picking the file. The chosen file is copied into the datastore directory under a fixed name,
 * and its rows are read as "EasyImport" documents in order. Each row carries a FieldID and a Data
 * value. The row order matters: currency, date and cost-type rows change state that later rows
 * use. Budgets are only collected while rows are read. They are saved and linked only after the
 * project has been saved once. Manager jobs and the final save come last.
 */
package de.norvovex.modules.easy;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExceptionHandler;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.datastore.CSVDatastore;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;
import com.infodesire.v20.locale.CategorizedTranslations;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.FileUtils;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Easy {

	protected CSVDatastore datastore;
	protected Application application;
	protected Projectile projectile;
	protected Hashtable translations;
	/**
	 * Stays null unless the constructor's query finds exactly one occupation, so manager jobs may
	 * be saved with a null occupation.
	 */
	protected DocumentLink occupation;
	/**
	 * Multiplier applied to every budget amount; createProject resets it to 1 and a currency row
	 * replaces it.
	 */
	protected double exchangeRate;
	/**
	 * Directory scanned by getFiles and prefixed to the selected file name on import.
	 */
	protected String importDirectory;

	/**
	 * Reads the datastore name, the translation tables, the occupation name and the import
	 * directory from config; the datastore must be a CSVDatastore or the cast throws.
	 */
	public Easy(Projectile projectile, Document config) throws Exception {
		this.application = projectile.getApplication();
		this.projectile = projectile;
		datastore = (CSVDatastore) application.getDatastore(config.stringValue("Datastore"));
		translations = CategorizedTranslations.createTranslations(config);
		// Get occupation
		Query q = new Query();
		q.setDocumentType("Occupation");
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Occupation", (byte) 0, config.stringValue("ProjectManagementOccupation")));
		CollectionDocument occupations = application.performQuery(q);
		// Zero or several matches are treated alike: the occupation is left unset rather than
		// guessed.
		if (occupations.getDocumentCount() == 1)
			occupation = occupations.getDocumentLink(0);
		importDirectory = config.stringValue("ImportDirectory");
	}


	/**
	 * Returns false when the source is missing or the copy throws; true means the fixed-name file
	 * now holds a copy of the source.
	 */
	public boolean getImportFile(String filename) {

		// Copy file to datastore
		File sourceFile = new File(filename);
		if (!sourceFile.exists())
			return false;
		String targetFilename = datastore.getDatabaseDirectory() + File.separator + "EasyImport_.csv";
		// The target is deleted first only when the source is a different path, so importing the
		// fixed-name file itself does not remove it before copying.
		if (!targetFilename.equals(filename)) {
			File targetFile = new File(targetFilename);
			if (targetFile.exists())
				targetFile.delete();
		}
		try {
			FileUtils.copy(filename, targetFilename);
		} catch (IOException ex) {
			return false;
		}

		return true;

	}







	/**
	 * Returns null only if the file cannot be copied or the currency conversion throws; save
	 * failures elsewhere go to the handler, and the project is still returned.
	 */
	public Document createProject(String filename, boolean budgetSumsOnly, boolean sumOnly) {

		if (getImportFile(filename) == false)
			return null;

		// Default exchange rate
		exchangeRate = 1;

		// Read import file
		Query q = new Query();
		q.setDocumentType("EasyImport");
		CollectionDocument allData = datastore.query(q);


		// Read project data
		Query manager1Query = new Query();
		manager1Query.setDocumentType("Employee");
		manager1Query.setAccessControl(false);
		Query manager2Query = new Query();
		manager2Query.setDocumentType("Employee");
		manager2Query.setAccessControl(false);
		// Set only by a non-empty 0290Name row, so a second manager is looked up only when a
		// surname was given.
		boolean searchManager2 = false;
		Vector budgets = new Vector();

		Document project = application.createDocument("Project");
		DateTime begin = null, end = null;
		String type;
		Value value;
		Document data;
		// Prefix of the cost-type group being summed in sumOnly mode; "Summe" is appended to it to
		// form the translation key of the summed budget.
		String lastType = null;
		// Running total for the current group in sumOnly mode; zero means nothing is pending, so a
		// group whose rows net to zero is never written.
		double budgetSum = 0;
		for (int i = 0; i < allData.getDocumentCount(); i++) {
			data = allData.getDocument(i);
			type = data.stringValue("FieldID");
			value = data.getValue("Data");
			if (type == null)
				continue;
			if (type.equals("I0002")) {		// Currency
				project.setValue("Currency", new DocumentLink(projectile.getCurrency(value.stringValue())));
				MoneyExchange moneyExchange = (MoneyExchange) application.getData("MoneyExchange");
				try {
					// Rate for one unit of the file's currency in the default currency today;
					// budgets created before this row keep the rate that held then, initially 1.
					exchangeRate = moneyExchange.convert(
							1.0,
							value.stringValue(),
							moneyExchange.getDefaultCurrency(),
							new DateTime());
				} catch (Exception ex) {
					application.handleException(ex);
					return null;
				}
			} else if (type.equals("I0001")) {		// ID
				// The ID value is stored in the project's additional information, which is saved
				// at once and separately from the project.
				Document additional = project.getAdditionalInformation(true);
				additional.setValue("Number01", value);
				try {
					additional.save(true);
				} catch (Exception ex) {
					application.handleException(ex);
				}
			} else if (type.equals("0100")) {		// Description
				project.setValue("Description", value);
			} else if (type.startsWith("0260")) {				// Project manager 1
				if (type.equals("0260Name"))
					manager1Query.addQueryExpression(new QueryExpression("Name", (byte) 0, value));
				else if (type.equals("0260Vorname"))
					manager1Query.addQueryExpression(new QueryExpression("FirstName", (byte) 0, value));
				continue;
			} else if (type.startsWith("0290")) {				// Project manager 2
				if (type.equals("0290Name")) {
					if (value.isNull() == false && !value.stringValue().equals(""))
						searchManager2 = true;
					manager2Query.addQueryExpression(new QueryExpression("Name", (byte) 0, value));
				} else if (type.equals("0290Vorname"))
					manager2Query.addQueryExpression(new QueryExpression("FirstName", (byte) 0, value));
				continue;
			} else if (type.equals("0801")) {		// Begin
				// A date row closes the running sum, so one summed budget never spans two periods.
				// It is written with the dates of its own period, before the new begin is read.
				if (sumOnly && budgetSum != 0) {
					createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
					budgetSum = 0;
				}
				begin = value.dateTimeValue();
				// Only dates on rows whose Year is "*NULL*" become the project's planning dates;
				// the other date rows only set the period for the following budgets.
				if (data.stringValue("Year").equals("*NULL*"))
					project.setValue("ProjectBeginDatePlanning", new DateTime(begin));
			} else if (type.equals("0802")) {		// Ende
				end = value.dateTimeValue();
				if (data.stringValue("Year").equals("*NULL*"))
					project.setValue("ProjectEndDatePlanning", new DateTime(end));
				// An end row also flushes the sum, using the new end together with the current
				// begin.
				if (sumOnly && budgetSum != 0) {
					createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
					budgetSum = 0;
				}
			} else {			// Budget
				// Ready-made sum rows in the file are skipped; sums are formed from the single
				// rows instead.
				if (type.endsWith("Summe"))
					continue;
				// Zero amounts create no budget and do not start a new group in sumOnly mode.
				if (value.doubleValue() == 0)
					continue;
				// XOR filter: with budgetSumsOnly true only rows whose IsYear is "J" pass; with it
				// false only the other rows pass.
				if (budgetSumsOnly ^ data.stringValue("IsYear").equals("J"))
					continue;
				// Each prefix branch below follows the same pattern; FieldIDs matching none of
				// these prefixes are ignored.
				if (type.startsWith("0813")) {
					if (sumOnly) {
						// Changing group flushes the old sum and restarts with this row: rows
						// 0813a 10 and 0813b 20, then 0823x 5, write 30 under "0813Summe" and
						// leave 5 pending for 0823.
						if (lastType != null && !lastType.equals("0813")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0813";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0813";
							budgetSum += value.doubleValue();
						}
					} else {
						// Without sumOnly each row becomes one budget described by its translated
						// FieldID; a row without translation yields null and createBudget drops
						// it.
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0823")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0823")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0823";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0823";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0831")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0831")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0831";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0831";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0832")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0832")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0832";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0832";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0837")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0837")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0837";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0837";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0838")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0838")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0838";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0838";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0847")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0847")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0847";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0847";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0848")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0848")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0848";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0848";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0850")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0850")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0850";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0850";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0855")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0855")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0855";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0855";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0856")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0856")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0856";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0856";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0860")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0860")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0860";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0860";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				} else if (type.startsWith("0881")) {
					if (sumOnly) {
						if (lastType != null && !lastType.equals("0881")) {
							if (budgetSum != 0)
								createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
							lastType = "0881";
							budgetSum = value.doubleValue();
						} else {
							lastType = "0881";
							budgetSum += value.doubleValue();
						}
					} else {
						type = translate(true, "Kostenarten", type);
						createBudget(type, project, value.doubleValue(), begin, end, budgets);
					}
				}
			}
		}
		// Writes the last pending group, which no later row closed.
		if (sumOnly && budgetSum != 0)
			createBudget(translate(true, "Kostenarten", lastType + "Summe"), project, budgetSum, begin, end, budgets);
		// The manager list starts empty and is flagged Null; managers found below are added, and
		// the user is added if none are found.
		project.setValue("ProjectManagers", new Collection(application));
		project.setProperty("ProjectManagers", "Null", new Value(true));
		try {
			// First save of the project, made before any budget or job is saved.
			project.save(true);
		} catch (Exception ex) {
			application.handleException(ex);
		}

		// Save budgets
		Document budget;
		budgetSum = 0;
		for (int i = 0; i < budgets.size(); i++) {
			budget = (Document) budgets.elementAt(i);
			try {
				// Budgets are numbered and saved only here; a failed save is reported but the
				// budget is still counted and linked.
				budget.autoNumber("Budget");
				budget.save(true);
			} catch (Exception ex) {
				application.handleException(ex);
			}
			// BudgetIntern already includes the exchange rate, so the project total is in the
			// default currency: amounts 100 and 50 at rate 0.5 give 75.
			budgetSum += budget.doubleValue("BudgetIntern");
			try {
				project.collectionValue("Budgets").add(new Value(new DocumentLink(budget)));
			} catch (Exception ex) {}
		}
		project.setValue("Budget", budgetSum);

		// Find project manager 1
		CollectionDocument managers = application.performQuery(manager1Query);
		Document job;
		// Only the first matching employee is used, whatever the number of matches.
		if (managers.getDocumentCount() != 0) {
			job = application.createDocument("Job");
			job.setValue("Project", new DocumentLink(project));
			job.setValue("Employee", managers.getDocumentLink(0));
			// Each manager job gets a fixed estimate of 40 and the occupation found in the
			// constructor.
			job.setValue("EstimatedTime", 40.0);
			job.setValue("Occupation", occupation);
			job.setValue("Description", "Projektleitung");
			try {
				job.save(true);
			} catch (Exception ex) {
				application.handleException(ex);
			}
			try {
				project.collectionValue("ProjectManagers").add(new Value(managers.getDocumentLink(0)));
			} catch (Exception ex) {}
		}

		// Find project manager 2
		if (searchManager2) {
			// Runs the second query only when searchManager2 was set; its job is built the same
			// way as the first.
			managers = application.performQuery(manager2Query);
			if (managers.getDocumentCount() != 0) {
				job = application.createDocument("Job");
				job.setValue("Project", new DocumentLink(project));
				job.setValue("Employee", managers.getDocumentLink(0));
				job.setValue("EstimatedTime", 40.0);
				job.setValue("Occupation", occupation);
				job.setValue("Description", "Projektleitung");
				try {
					job.save(true);
				} catch (Exception ex) {
					application.handleException(ex);
				}
				try {
					project.collectionValue("ProjectManagers").add(new Value(managers.getDocumentLink(0)));
				} catch (Exception ex) {}
			}
		}
		// Falls back to the current user so a project never keeps an empty manager list.
		if (project.collectionValue("ProjectManagers").size() == 0) {
			try {
				project.collectionValue("ProjectManagers").add(new Value(new DocumentLink(projectile.getUser())));
			} catch (Exception ex) {}
		}
		try {
			// Second save stores the budget links, the budget total and the managers added after
			// the first save.
			project.save(true);
		} catch (Exception ex) {
			application.handleException(ex);
		}
		return project;

	}








	/**
	 * Only collects the budget in allBudgets; createProject numbers and saves it later.
	 */
	protected void createBudget(String costType,
	Document project, double amount, DateTime begin, DateTime end,
	Vector allBudgets) {

		// A null cost type comes from a missing translation and means the amount is silently
		// dropped.
		if (costType == null)
			return;

		Document budget = application.createDocument("Budget");
		budget.setValue("Project", new DocumentLink(project));
		// Internal and external budgets both take the amount times the current rate: 200 at 0.5
		// gives 100 for each.
		budget.setValue("BudgetIntern", amount * exchangeRate);
		budget.setValue("BudgetExtern", amount * exchangeRate);
		budget.setValue("DateBegin", begin);
		budget.setValue("DateEnd", end);
		budget.setValue("Description", costType);
		budget.setValue("Cost", getCost(costType));
		allBudgets.addElement(budget);

	}






	/**
	 * Finds the Cost document whose Cost equals costType, or creates one.
	 */
	protected DocumentLink getCost(String costType) {

		// Get Cost document
		Query q = new Query();
		q.setDocumentType("Cost");
		q.setAccessControl(false);
		q.addQueryExpression(new QueryExpression("Cost", (byte) 0, new Value(costType)));
		CollectionDocument allCosts = application.performQuery(q);
		// A new cost is filed under the cost object stored as "ProjectCost", with the type as both
		// key and description; a failed save still returns a link to the unsaved document.
		if (allCosts.getDocumentCount() == 0) {
			Document cost = application.createDocument("Cost");
			cost.setValue("Cost", costType);
			cost.setValue("ParentCost", new DocumentLink((Document) application.getData("ProjectCost")));
			cost.setValue("Description", costType);
			try {
				cost.save(true);
			} catch (Exception ex) {
				application.handleException(ex);
			}
			return new DocumentLink(cost);
		}
		// With several matches the first is taken.
		return allCosts.getDocumentLink(0);

	}
	/**
	 * Returns null instead of the input when no translation exists, which callers use to skip
	 * untranslated cost types.
	 */
	public String translate(boolean in, String type, String value) {
		if (CategorizedTranslations.hasTranslation(translations, type, value, in))
			return CategorizedTranslations.translate(translations, type, value, in);
		else
			return null;
	}








	/** Import Easy data.
	 */
	public void importEasy() {
		try {
			application.showView(new ImportView(this, application));
		} catch (ApplicationException ex) {
			ExceptionHandler.handle(ex);
		}
	}


	/**
	 * Import form with a file selector, two checkboxes and an Import button; it reuses the Easy
	 * instance for the file list and the import itself.
	 */
	protected static class ImportView extends BasicView {

		protected Application application;
		final Easy easy;

		public ImportView(Easy easy, Application application) {
			super(application);
			this.easy = easy;
			this.application = application;
			// The file collection is refreshed before the components are built so the selector
			// lists the current CSV files.
			easy.getFiles();
			install();
		}


		/**
		 * Rebuilds the document and the components from scratch, so calling it again resets the
		 * form to its defaults.
		 */
		protected void install() {

			// Die Oberfläche des Documents anpassen
			getDocument(true).setTemplate(null);

			// Die Oberfläche löschen (alle Komponenten)
			clear();

			// Das Document löschen.
			while (document.size() > 0)
				document.removeValue(0);

			// Die Werte des Documents setzen
			try {
				// Sums feeds budgetSumsOnly and starts false; SumValues feeds sumOnly and starts
				// true.
				document.addValue("File", new Value((byte) 0), false);
				document.addValue("Sums", new Value((byte) 3), false);
				document.addValue("SumValues", new Value(true), false);
			} catch (Exception ex) {}

			// Komponenten neu anlegen.
			ViewComponent component = new ViewComponent(this, (byte) 1, "a", 0, 0, 1, 1);
			component.setCaption(application.getCaption("Import", "Import file"));
			component.setAutoTranslate(false);
			install(component);
			component = new ViewComponent(this, (byte) 1, "b", 0, 1, 1, 1);
			component.setCaption(application.getCaption("Import", "Annual budgets"));
			component.setAutoTranslate(false);
			install(component);
			// Caption components "a", "b" and the checkboxes sit in a two-column grid; the Import
			// button occupies row 3.
			component = new ViewComponent(this, (byte) 3, "File", 1, 0, 1, 1);
			component.setCollection("Import_Files");
			install(component);
			component = new ViewComponent(this, (byte) 3, "Sums", 1, 1, 1, 1);
			install(component);
			component = new ViewComponent(this, (byte) 2, "c", 0, 3, 1, 1);
			component.setCaption(application.getCaption("Import", "Import"));
			component.setAutoTranslate(false);
			// The command "Import" is what the listener below checks to start the import.
			component.setOnAction("actionEvent:Import");
			install(component);

			component = new ViewComponent(this, (byte) 1, "b", 0, 2, 1, 1);
			component.setCaption(application.getCaption("Import", "Sum Values"));
			component.setAutoTranslate(false);
			install(component);
			component = new ViewComponent(this, (byte) 3, "SumValues", 1, 2, 1, 1);
			install(component);

			this.setActionListener(new ExtendedActionListener() {
				public void actionPerformed(ActionEvent e) throws Exception {
					ImportView view = (ImportView) e.getSource();
					Document document = view.getDocument();
					if (e.getActionCommand().equals("Import")) {
						// The import path is the configured directory plus the file name chosen
						// from the collection filled by getFiles.
						Document project = easy.createProject(easy.importDirectory + File.separator + document.stringValue("File"), document.booleanValue("Sums"), document.booleanValue("SumValues"));
						// On failure the form is reset before the dialog is shown; on success the
						// project opens and this view closes.
						if (project == null) {
							view.install();
							view.showDialog(new ViewDialog(
									(byte) 2,
									application.getCaption("Import", "Import failed"),
									null));
						} else {
							application.showDocument(project);
							application.close(view);
						}
					}
				}
			});

		}

	}


	/**
	 * Replaces the contents of the shared "Import_Files" collection with the CSV files of the
	 * import directory.
	 */
	public void getFiles() {
		Collection files = application.getCollectionManager().getCollection("Import_Files");
		files.clear();
		String[] file = null;
		file = FileUtils.dir(importDirectory + File.separator + "*.csv");
		// When no listing comes back, the collection stays empty after the clear above.
		if (file == null)
			return;
		for (int i = 0; i < file.length; i++) {
			try {
				files.add(new Value(file[i]));
			} catch (Exception ex) {}
		}
	}




}
