package de.norvovex.util;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.StringUtils;

import de.norvovex.projectile.Projectile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Exports customers and their contacts into a CSV file in the user's charts folder.
 *
 */
public class CustomerExport {

	Application application;

	PrintWriter out;

	public String filename = "";

	public String userName = "";

	/**
	 * The counter is static, so it is shared by every export in this JVM and is not reset per day.
	 * After 999 it wraps to 1; a name already in the folder is skipped when the file is opened.
	 */
	static int counter = 1;

	/**
	 * Constructor for the CustomerExport object
	 *
	 * @param application
	 */
	public CustomerExport(Application application) {
		this.application = application;
		// read the user name
		userName = ((Projectile) application.getData("Projectile")).getUser().stringValue("Employee");
		// Spaces become underscores before the name is purified for use as a folder, e.g. "A B"
		// becomes "A_B".
		if (userName.indexOf(" ") > -1) {
			userName = userName.replace(' ', '_');
		}
		userName = StringUtils.purifyFileName(userName);
		// create a directory in the charts folder
		String pathName = application.getSystemProperty("ApplicationPath").stringValue() + File.separatorChar + "charts" + File.separatorChar + userName;
		File path = new File(pathName);
		// mkdirs also creates the charts folder if needed, and an existing folder is accepted.
		path.mkdirs();
		// get a filename from the current date and a running counter
		setFileName();
		for (int tries = 1; tries < 999 && new File(path, filename).exists(); tries++) {
			setFileName();
		}
		try {
			// FileWriter replaces an existing file with the same name, which happens only when all
			// 999 names of the day are taken.
			out = new PrintWriter(new BufferedWriter(new FileWriter(pathName + File.separatorChar + filename)));
		} catch (IOException err) {
			System.out.println(err);
			throw new RuntimeException("Export file could not be created: " + filename, err);
		}
	}

	private void setFileName() {

		// get the current date
		Calendar now = new GregorianCalendar();
		// Calendar months are 0-based, hence the +1. Month and day are not zero-padded, so month
		// 3, day 5 contribute "35".
		String currentDate = String.valueOf(now.get(Calendar.YEAR)) + String.valueOf(now.get(Calendar.MONTH) + 1) + String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		if (counter > 999) {
			counter = 1;
		}
		// The counter is padded to three digits: 7 becomes "_007.csv", 42 becomes "_042.csv", 123
		// stays "_123.csv".
		if (counter < 10) {
			filename = "Contact" + currentDate + "_" + "00" + String.valueOf(counter) + ".csv";
		} else if (counter >= 10 && counter < 100) {
			filename = "Contact" + currentDate + "_" + "0" + String.valueOf(counter) + ".csv";
		} else if (counter >= 100) {
			filename = "Contact" + currentDate + "_" + String.valueOf(counter) + ".csv";
		}
		counter++;
	}

	/**
	 * Writes the header line with the customer and contact captions.
	 *
	 * @param customer
	 *            the first exported customer
	 */
	public void writeFileHeader(Document customer) {

		int i = 0;

		String customerCaptions = "";

		// With size 20, captions 0 to 13 are written, then 15, then 17.
		for (i = 0; i < customer.size() - 6; i++) {
			customerCaptions += customer.getCaption(i) + ";";
		}
		i++;
		customerCaptions += customer.getCaption(i) + ";";
		i += 2;
		customerCaptions += customer.getCaption(i) + ";";

		// contacts
		Collection contacts = customer.collectionValue("Contacts");
		String contactCaptions = "";
		for (int k = 0; contacts != null && k < contacts.size(); k++) {
			Value contactValue = contacts.get(k);
			DocumentLink contactLink = contactValue.documentLinkValue();
			Document contactDocument = null;
			try {
				contactDocument = application.getDocument(contactLink);
				// Contact captions come only from the first contact. Later contacts are still
				// loaded but add nothing to the header.
				if (k < 1) {
					for (int j = 0; j < contactDocument.size(); j++) {
						contactCaptions += contactDocument.getCaption(j) + ";";

					}
				}
			} catch (DatastoreException ex) {
				application.handleException(ex);
			} catch (AccessException ex) {
				application.handleException(ex);
			}
		}

		String captions = customerCaptions + contactCaptions;
		out.println(captions); // write headers
		out.flush();
	}

	/**
	 * Writes one line per contact of the customer, each starting with the customer data.
	 *
	 * @param customer
	 *            the customer to export
	 */
	public void writeFileData(Document customer) {
		int i = 0;
		String line = "";
		// customer header data
		for (int j = 0; j < customer.size(); j++) {
			String fieldName = customer.getName(j);
			if (fieldName.equals("Employee")) {
				break;
			}
			String fieldValue = customer.stringValue(fieldName);
			if (fieldValue != null) {
				// Each value is quoted and inner quotes are doubled: a"b is written as "a""b".
				// Null is written as "".
				line += "\"" + StringUtils.change("\"", "\"\"", fieldValue) + "\"" + ";";
			} else {
				line += "\"\"" + ";";
			}


		}

		// The employee column joins Title, FirstName and Name with spaces, skipping null parts.
		if (customer.documentLinkValue("Employee") != null) {
			DocumentLink employeeLink = customer.documentLinkValue("Employee");
			String title = getFieldValue(employeeLink, "Title");
			String firtsName = getFieldValue(employeeLink, "FirstName");
			String name = getFieldValue(employeeLink, "Name");
			String employee = "";
			if (title != null) {
				employee = title + " ";
			}
			if (firtsName != null) {
				employee += firtsName + " ";
			}
			if (name != null) {
				employee += name;
			}
			line += "\"" + StringUtils.change("\"", "\"\"", employee) + "\"" + ";";

		} else {
			line += "\"\"" + ";";
		}

		if (customer.stringValue("PaymentPeriod") != null) {
			line += "\"" + StringUtils.change("\"", "\"\"", customer.stringValue("PaymentPeriod")) + "\"" + ";";
		} else {
			line += "\"\"" + ";";
		}

		if (customer.documentLinkValue("Currency") != null) {
			DocumentLink currencyLink = customer.documentLinkValue("Currency");
			String currency = getFieldValue(currencyLink, "Currency");
			line += "\"" + StringUtils.change("\"", "\"\"", currency) + "\"" + ";";
		} else {
			line += "\"\"" + ";";
		}

		if (customer.stringValue("HourlyPrice") != null) {
			line += "\"" + StringUtils.change("\"", "\"\"", customer.stringValue("HourlyPrice")) + "\"" + ";";
		} else {
			line += "\"\"" + ";";
		}

		if (customer.stringValue("Product") != null) {
			line += "\"" + StringUtils.change("\"", "\"\"", customer.stringValue("Product")) + "\"" + ";";
		} else {
			line += "\"\"" + ";";
		}

		if (customer.stringValue("Note") != null) {
			line += "\"" + StringUtils.change("\"", "\"\"", customer.stringValue("Note")) + "\"" + ";";
		} else {
			line += "\"\"" + ";";
		}

		// contacts
		Collection contacts = customer.collectionValue("Contacts");
		// One line is written per contact, each starting with the same customer part. A customer
		// without contacts writes no line.
		if (contacts != null) {

			for (int k = 0; k < contacts.size(); k++) {
				Value contactValue = contacts.get(k);
				DocumentLink contactLink = contactValue.documentLinkValue();
				Document contactDocument = null;
				String contactValues = "";
				try {
					contactDocument = application.getDocument(contactLink);
					// The last field of each contact is not written. The Customer link is replaced
					// by the linked customer's Customer1 value.
					for (int j = 0; j < contactDocument.size() - 1; j++) {
						String fieldName = contactDocument.getName(j);
						String fieldValue = null;
						if (fieldName.equals("Customer")) {
							DocumentLink customerLink = contactDocument.documentLinkValue("Customer");
							fieldValue = getFieldValue(customerLink, "Customer1");
						} else {
							fieldValue = contactDocument.stringValue(fieldName);
						}
						if (fieldValue != null) {
							contactValues += "\"" + StringUtils.change("\"", "\"\"", fieldValue) + "\"" + ";";
						} else {
							contactValues += "\"\"" + ";";
						}
					}
				} catch (DatastoreException ex) {
					application.handleException(ex);
				} catch (AccessException ex) {
					application.handleException(ex);
				}
				// If loading the contact failed, the line still gets the customer part plus
				// whatever contact values were collected.
				out.println(line + contactValues); // write contacts
			}
		}
		out.flush();
	}

	/**
	 * Reads a field of a linked document.
	 *
	 * @param sourceDocumentLink
	 *            link to the document, may be <code>null</code>
	 * @param field
	 *            name of the field
	 * @return The field value, or an empty string if the document could not be read
	 */
	private String getFieldValue(DocumentLink sourceDocumentLink, String field) {

		Document document;
		// A null link, a null document or an exception all yield "".
		String fieldValue = "";
		try {
			if (sourceDocumentLink != null) {
				document = application.getDocument(sourceDocumentLink);
				if (document != null) {
					fieldValue = document.stringValue(field);
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in application.getDocument()");
		}
		return fieldValue;
	}
}
