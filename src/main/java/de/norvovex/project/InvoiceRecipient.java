package de.norvovex.project;

import com.infodesire.v20.document.Document;

/**
 * A customer who receives a share (Percentage) of a project's invoices. Its rights follow the
 * project.
 */
public class InvoiceRecipient extends DirectProjectDependant {

	public InvoiceRecipient( Document bobData ) {
		super( bobData );
	}

}
