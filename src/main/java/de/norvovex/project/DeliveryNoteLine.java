package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;

import de.norvovex.pmkernel.cache.ComputationCache;

/**
 * A line of a delivery note (DeliveryNote field), built from a job or another source document as
 * an invoice line is.
 */
public class DeliveryNoteLine extends Position implements HeaderDependant {

	public DeliveryNoteLine( Document bobData ) {
		super( bobData );
	}


	/**
	 * A line for the job on the delivery note: its tracked time when actualTime is set, else its
	 * estimated time.
	 */
	public DeliveryNoteLine( Document deliveryNote, Document job, boolean actualTime,
			ComputationCache cache ) throws Exception {
		super( deliveryNote.getApplication().createDocument( "DeliveryNoteLine" ) );
		bobData.setValue( "DeliveryNote", new DocumentLink( deliveryNote ) );
		addJobData( job, deliveryNote, actualTime, cache );
	}


	/**
	 * A line for another source document; the type codes are those of Position (1 receipt,
	 * 2 drive, 3 travel, 4 item sheet, 5 foreign invoice line, 6 direct cost, 9 item,
	 * 11 project, 13 anticipated invoice).
	 */
	public DeliveryNoteLine( Document deliveryNote, Document baseData, byte documentType )
			throws Exception {
		super( deliveryNote.getApplication().createDocument( "DeliveryNoteLine" ) );
		bobData.setValue( "DeliveryNote", new DocumentLink( deliveryNote ) );
		if( documentType == RECEIPT ) {
			addReceiptData( baseData );
		} else if( documentType == DRIVE ) {
			addDriveData( baseData );
		} else if( documentType == TRAVEL ) {
			addTravelData( deliveryNote, baseData );
		} else if( documentType == ITEMSHEET ) {
			addItemSheetData( baseData );
		} else if( documentType == FOREIGN_INVOICE ) {
			addForeignInvoiceData( baseData );
		} else if( documentType == DIRECTCOST ) {
			addDirectCostData( baseData );
		} else if( documentType == ITEM ) {
			addItemData( baseData );
		} else if( documentType == PROJECT ) {
			addProjectData( baseData );
		} else if( documentType == ANTICIPATED_INVOICE ) {
			addAnticipatedInvoiceData( baseData );
		}
	}


	public Header getHeader() {
		Document deliveryNote = getDeliveryNote();
		return deliveryNote == null ? null : new DeliveryNote( deliveryNote );
	}


	/**
	 * The delivery note; null when the line has none or it cannot be read.
	 */
	public Document getDeliveryNote() {
		Value value = bobData.getValue( "DeliveryNote" );
		if( value == null || value.isNull() ) return null;
		Application application = bobData.getApplication();
		try {
			return application.getDocument( value.documentLinkValue() );
		} catch( AccessException ex ) {
			application.handleException( ex );
		} catch( DataNotFoundException ex ) {
			application.handleException( ex );
		}
		return null;
	}


	public Document getDocument() {
		return bobData;
	}


	public void adoptHeaderRights( boolean save ) throws DatastoreException, ApplicationException {
		HeaderUtils.adoptHeaderRights( this, save );
	}

}
