package de.norvovex.views.invoice;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.printing.InvoicePrintOut;
import de.norvovex.project.printing.PrintOutUtils;

/**
 * Invoice layout for JCatalog. The grouped print-out is the JCatalog invoice with its positions
 * summed per employee; the reference ("UnserZeichen") is the initials of the invoice's employee.
 */
public class PrintInvoice_JCatalog {

	/**
	 * Fills the template like the JCatalog invoice, with the positions grouped per employee;
	 * displayManDays is handed on to the generic writer.
	 */
	public static void writeData(TemplateReplacer template, Document invoice, boolean displayManDays) {
		InvoicePrintOut.writeData(template, invoice, InvoicePrintOut.PRINT_JCATALOG, false,
				PrintOutUtils.GROUPING_EMPLOYEE, displayManDays, false);
	}

	/**
	 * The initials of the employee who made the invoice: the employee's ShortName, else the first
	 * letters of first name and name, upper case. Empty when the invoice has no employee.
	 */
	public static String getInitials(Document invoice) {
		Document employee = null;
		if (invoice.hasValue("Employee") && !invoice.getValue("Employee").isNull()) {
			employee = invoice.followLink("Employee", false);
		}
		if (employee == null) {
			return "";
		}
		if (employee.hasValue("ShortName") && !employee.getValue("ShortName").isNull()) {
			return employee.stringValue("ShortName");
		}
		String initials = "";
		String[] fields = { "FirstName", "Name" };
		for (int i = 0; i < fields.length; i++) {
			if (employee.hasValue(fields[i]) && !employee.getValue(fields[i]).isNull()
					&& employee.stringValue(fields[i]).trim().length() > 0) {
				initials += employee.stringValue(fields[i]).trim().charAt(0);
			}
		}
		return initials.toUpperCase();
	}

}
