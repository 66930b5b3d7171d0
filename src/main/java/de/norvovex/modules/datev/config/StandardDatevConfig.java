/*
 * Each getter reads one field of the cached config document through a helper: string, number, flag
 * or list. Each helper falls back to a default when the document, the field or its value is
 * missing or null. reload replaces the cached document.
 */
package de.norvovex.modules.datev.config;

import com.infodesire.v20.application.Fullname;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.ValueList;

import de.norvovex.modules.datev.DatevConfig;
import de.norvovex.modules.datev.LexwareConfig;

import java.io.File;

/**
 * Reads the Datev settings from the customization document "Datev" (key "Default") of the config
 * datastore, with the field names the older export reads. Missing fields keep the defaults.
 */
public class StandardDatevConfig implements DatevConfig {

	private ConfigDatastore configDatastore;
	private LexwareConfig lexwareConfig;
	/**
	 * May be null; every helper checks for that first and then returns its default.
	 */
	private Document document;

	public StandardDatevConfig(ConfigDatastore configDatastore, LexwareConfig lexwareConfig) {
		this.configDatastore = configDatastore;
		this.lexwareConfig = lexwareConfig;
		// Loads the document once here. Later changes in the datastore are seen only after another
		// reload call.
		reload();
	}

	public void reload() {
		document = configDatastore.getConfigDocument("Datev", "Default");
	}

	private String string(String field, String defaultValue) {
		if (document == null || !document.hasValue(field) || document.getValue(field).isNull())
			return defaultValue;
		return document.stringValue(field);
	}

	private int number(String field, int defaultValue) {
		String value = string(field, null);
		// Blank or whitespace-only text gives the default. Other text is trimmed and parsed, so "
		// 8 " gives 8, while non-numeric text makes Integer.parseInt throw NumberFormatException.
		return value == null || value.trim().length() == 0 ? defaultValue : Integer.parseInt(value.trim());
	}

	private boolean flag(String field) {
		// A missing or null value counts as false, so both flags default to off.
		return document != null && document.hasValue(field) && !document.getValue(field).isNull()
			&& document.booleanValue(field);
	}

	private ValueList list(String field) {
		if (document == null || !document.hasValue(field) || document.getValue(field).isNull())
			return new Collection();
		return document.collectionValue(field);
	}

	public String getModus() {
		return string("Modus", "OBE");
	}

	public int getConsultantNumber() {
		return number("BeraterNummer", 0);
	}

	public String getConsultantName() {
		return string("BeraterName", "");
	}

	public int getClientNumber() {
		return number("Mandant", 0);
	}

	public String getPassword() {
		return string("Passwort", "");
	}

	public int getAccountLength() {
		return number("Kontenlaenge", 8);
	}

	public int getAccountLengthClient() {
		// Defaults to the main account length. Without KontenlaengeStammdaten and with
		// Kontenlaenge 10 it returns 10; with neither field it returns 8.
		return number("KontenlaengeStammdaten", getAccountLength());
	}

	/**
	 * ExportDirectory (relative paths under the application folder); with a Lexware prefix for the
	 * document's type the files go into a subdirectory of that name.
	 */
	public String getExportPath(Document document) {
		String path = string("ExportDirectory", "datev");
		// The document here is the parameter, which hides the cached config field. For example,
		// with ExportDirectory absent and a prefix "RE" for the type, the path is datev, the file
		// separator and RE, which Fullname.fullname then resolves. Without a lexwareConfig, a
		// document or a non-empty prefix, the plain directory is used.
		String prefix = lexwareConfig == null || document == null ? null : lexwareConfig.getPrefix(document.getType());
		if (prefix != null && prefix.length() > 0)
			path = path + File.separator + prefix;
		return Fullname.fullname(path);
	}

	public ValueList getBillingPeriods() {
		return list("BillingPeriod");
	}

	public ValueList getNotAccountables() {
		return list("NichtBebuchbareKonten");
	}

	public ValueList getKneSpecialProperties() {
		return list("KneSpecialProperties");
	}

	public boolean getExportInvoiceLines() {
		return flag("ExportInvoiceLines");
	}

	public boolean getAppendTransactions() {
		return flag("AppendTransactions");
	}

}
