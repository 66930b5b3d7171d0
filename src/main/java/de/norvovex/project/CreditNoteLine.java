package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;

/**
 * A line of a credit note. Its header is the credit note its CreditNote field links; its project
 * is the project of the invoice the credit note refers to.
 */
public class CreditNoteLine extends ProjectDependantImpl implements HeaderDependant {

	public CreditNoteLine( Document bobData ) {
		super( bobData );
	}


	/**
	 * The credit note; null when the line has none or it cannot be read.
	 */
	public Document getCreditNote() {
		DocumentLink link = bobData.documentLinkValue( "CreditNote" );
		if( link == null ) {
			return null;
		}
		link.setAccessControl( false );
		try {
			return application.getDocument( link );
		} catch( AccessException ex ) {
			application.handleException( ex );
		} catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}
		return null;
	}


	public Header getHeader() {
		Document creditNote = getCreditNote();
		return creditNote == null ? null : new CreditNote( creditNote );
	}


	public Document getDocument() {
		return bobData;
	}


	/**
	 * The project of the credited invoice; null when there is none or it may not be read.
	 */
	public Project getProject() {
		Document creditNote = getCreditNote();
		if( creditNote == null ) {
			return null;
		}
		Document invoice = CreditNote.getInvoice( creditNote );
		if( invoice == null ) {
			return null;
		}
		return new InvoiceHeader( invoice ).getProject();
	}


	public void adoptHeaderRights( boolean save ) throws DatastoreException, ApplicationException {
		HeaderUtils.adoptHeaderRights( this, save );
	}

}
