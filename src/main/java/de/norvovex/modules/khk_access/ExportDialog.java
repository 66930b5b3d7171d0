/*
 * Exports invoices into the KHK datastore. perform opens a view with an optional begin and end
 * date, and the view's Export button calls back into actionPerformed. That handler first moves the
 * current Transfer and TransferPos rows into their archive tables. It then selects foreign
 * invoices, and after them outgoing invoices, whose billed or cancelled state matches the filter.
 * Each selected header gets a Transfer row and one TransferPos per line, and is then stamped with
 * the export time and the transfer's BelID in the billed or cancelled fields that the filter
 * tests.
 */
package de.norvovex.modules.khk_access;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.GeneralAction;
import com.infodesire.v20.application.MoneyExchange;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.View;

import java.awt.event.ActionEvent;

/**
 * Serves both as the action that builds the export view and as that view's listener. It keeps no
 * fields of its own and works through the inherited application and the view's document.
 */
public class ExportDialog extends GeneralAction implements ExtendedActionListener {


	public ExportDialog() {
	}
	
	
	@Override
	public void perform( Object source ) {
		
		View view = application.getViewManager().createView();
		view.setProperty( "Caption",
			new Value( application.getCaption( "Application", "Export KHK" ) ) );
		try {
			// The two date values are added to the view's document before any field binds to them
			// by name. A DuplicateValueException is ignored, so the view still opens.
			Document document = view.getDocument( true );
			document.addValue( "DateBegin", new Value( (byte) 4 ), false );
			document.addValue( "DateEnd", new Value( (byte) 4 ), false );
		} catch ( DuplicateValueException ex ) {}
		
		view.addLabel( new Geometry( 1, 1, 0, 0 ), application.getCaption( "DateBegin" ), null );
		view.addField( new Geometry( 1, 1, 2, 0 ), "DateBegin", null );
		
		view.addLabel( new Geometry( 1, 1, 0, 1 ), application.getCaption( "DateEnd" ), null );
		view.addField( new Geometry( 1, 1, 2, 1 ), "DateEnd", null );
		
		// setActionListener(this) routes this button's action to actionPerformed, which reacts
		// only to the Export command.
		view.addButton( new Geometry( 3, 1, 0, 3 ), "Export", null, null, "actionEvent:Export", null );
		view.setActionListener( this );
		try {
			// Any failure while showing the view is logged and not thrown, so perform never passes
			// it to its caller.
			application.show( view );
		} catch ( Exception ex ) {
			application.log( ex );
		}
		
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
		// Any command other than Export is ignored.
		if ( actionEvent.getActionCommand().equals( "Export" ) ) {
			
			// Archiving runs before anything new is created, so the transfers written below are
			// not archived by this same run.
			archivateData();
			
			Query foreignInvoiceQuery = new Query();
			foreignInvoiceQuery.setAccessControl( false );
			foreignInvoiceQuery.setDocumentType( "ForeignInvoice" );
			
			View view = (View) actionEvent.getSource();
			Document document = view.getDocument();
			// An empty date leaves that side of the range open. With both dates empty, every
			// ForeignInvoice is loaded.
			if ( !document.getValue( "DateBegin" ).isNull() ) {
				foreignInvoiceQuery.add( Query.exp( "InvoiceDate", ">=", document.getValue( "DateBegin" ) ) );
			}
			if ( !document.getValue( "DateEnd" ).isNull() ) {
				foreignInvoiceQuery.add( Query.exp( "InvoiceDate", "<=", document.getValue( "DateEnd" ) ) );
			}
			// The query runs here with only the type and the dates. The status clause added next
			// is applied only to the loaded collection, through filterDocuments.
			CollectionDocument foreignInvoiceHeaders = application.perform( foreignInvoiceQuery );
			// Keeps headers that are Billed with DateBilledKhk equal to the given value, or
			// Cancelled with DateCancelledKhk equal to it.
			foreignInvoiceQuery.add( Query.or(
				Query.and(
					Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ),
					Query.exp( "DateBilledKhk", "=", new Value( (byte) 5 ) ) ),
				Query.and(
					Query.exp( "InvoiceStatus", "=", new Value( "Cancelled" ) ),
					Query.exp( "DateCancelledKhk", "=", new Value( (byte) 5 ) ) ) ) );
			foreignInvoiceHeaders = foreignInvoiceHeaders.filterDocuments( foreignInvoiceQuery );
			for ( int foreignInvoiceID = 0; foreignInvoiceID < foreignInvoiceHeaders.getDocumentCount(); foreignInvoiceID++ ) {
				Document foreignInvoiceHeader = foreignInvoiceHeaders.getDocument( foreignInvoiceID );
				// A Billed header gets one billed transfer. A Cancelled header with a null
				// DateBilledKhk first gets the billed transfer and then the cancelling one. Any
				// other Cancelled header gets only the cancelling transfer.
				if ( foreignInvoiceHeader.stringValue( "InvoiceStatus" ).equals( "Billed" ) ) {
					createForeignInvoiceTransfer( foreignInvoiceHeader, true );
				} else {
					if ( foreignInvoiceHeader.dateTimeValue( "DateBilledKhk" ) == null ) {
						createForeignInvoiceTransfer( foreignInvoiceHeader, true );
					}
					createForeignInvoiceTransfer( foreignInvoiceHeader, false );
				}
			}
			
			
			
			
			
			
			// Same date selection, status filter and dispatch as above, applied to InvoiceHeader
			// documents, which go through createInvoiceTransfer instead.
			Query invQ = new Query();
			invQ.setAccessControl( false );
			invQ.setDocumentType( "InvoiceHeader" );
			if ( !document.getValue( "DateBegin" ).isNull() ) {
				invQ.add( Query.exp( "InvoiceDate", ">=", document.getValue( "DateBegin" ) ) );
			}
			if ( !document.getValue( "DateEnd" ).isNull() ) {
				invQ.add( Query.exp( "InvoiceDate", "<=", document.getValue( "DateEnd" ) ) );
			}
			CollectionDocument invoiceHeaders = application.perform( invQ );
			invQ.add( Query.or(
				Query.and(
					Query.exp( "InvoiceStatus", "=", new Value( "Billed" ) ),
					Query.exp( "DateBilledKhk", "=", new Value( (byte) 5 ) ) ),
				Query.and(
					Query.exp( "InvoiceStatus", "=", new Value( "Cancelled" ) ),
					Query.exp( "DateCancelledKhk", "=", new Value( (byte) 5 ) ) ) ) );
			invoiceHeaders = invoiceHeaders.filterDocuments( invQ );
			for ( int invoiceID = 0; invoiceID < invoiceHeaders.getDocumentCount(); invoiceID++ ) {
				Document invoiceHeader = invoiceHeaders.getDocument( invoiceID );
				if ( invoiceHeader.stringValue( "InvoiceStatus" ).equals( "Billed" ) ) {
					createInvoiceTransfer( invoiceHeader, true );
				} else {
					if ( invoiceHeader.dateTimeValue( "DateBilledKhk" ) == null ) {
						createInvoiceTransfer( invoiceHeader, true );
					}
					createInvoiceTransfer( invoiceHeader, false );
				}
			}
			
		}
		
	}


	/**
	 * Writes one Transfer for an outgoing invoice, with Belegart V0 when billed and V1 when
	 * cancelled, then its positions, and finally stamps the header.
	 */
	private void createInvoiceTransfer( Document invoiceHeader, boolean transferBilled )
		throws DatastoreException, ApplicationException {
		
		Document transfer = application.createDocument( "KHK", "Transfer" );
		transfer.setValue( "Belegnummer", invoiceHeader.stringValue( "Invoice" ) );
		transfer.setValue( "OPNummer", invoiceHeader.stringValue( "Invoice" ) );
		transfer.setValue( "Belegdatum", invoiceHeader.dateValue( "InvoiceDate" ) );
		if ( transferBilled ) {
			transfer.setValue( "Belegart", "V0" );
		} else {
			transfer.setValue( "Belegart", "V1" );
		}
		transfer.setValue( "Bruttobetrag", invoiceHeader.doubleValue( "InvoiceAmount" ) );
		
		MoneyExchange moneyExchange = (MoneyExchange) application.getData( "MoneyExchange" );
		transfer.setValue( "Wkz", moneyExchange.getDefaultCurrency() );
		
		// The transfer is saved before its BelID is read. That value is copied into every position
		// and onto the header stamp.
		transfer.save( true );
		
		
		// VAT is looked up once per header and shared by all its lines. An AccessException is
		// swallowed and leaves vat null, so every position gets Steuercode -1 and no MwStSatz.
		DocumentLink vatLink = invoiceHeader.documentLinkValue( "ValueAddedTax" );
		vatLink.setAccessControl( false );
		Document vat = null;
		try {
			vat = application.getDocument( vatLink );
		} catch ( AccessException ex ) {
		}
		
		Collection positions = invoiceHeader.collectionValue( "InvoiceLines" );
		for ( int i = 0; i < positions.size(); i++ ) {
			// The line's index becomes its BelPosID, so positions are numbered 0, 1, 2 in
			// collection order.
			createInvoiceTransferPos( transfer, invoiceHeader, positions.get( i ).documentLinkValue(), vat, i );
		}
		
		if ( transferBilled ) {
			// The billed pair or the cancelled pair of header fields is set, matching the Belegart
			// written above.
			invoiceHeader.setValue( "DateBilledKhk", Server.getServer().now() );
			invoiceHeader.setValue( "KhkIdBilled", transfer.getValue( "BelID" ) );
		} else {
			invoiceHeader.setValue( "DateCancelledKhk", Server.getServer().now() );
			invoiceHeader.setValue( "KhkIdCancelled", transfer.getValue( "BelID" ) );
		}
		
		// The header is saved last. If a position throws, the transfer and the positions saved
		// before the failure stay in KHK, but the header remains unstamped.
		invoiceHeader.save( true );
		
	}


	/**
	 * Writes one TransferPos for an outgoing invoice line. It holds the rounded amount, the tax
	 * data, the account, and a cost center and cost unit found by following the line's Source
	 * link.
	 */
	private void createInvoiceTransferPos(
		Document transfer, Document invoiceHeader, DocumentLink invoiceLineLink, Document vat, int transferPosID )
		throws DatastoreException, ApplicationException {
		
		invoiceLineLink.setAccessControl( false );
		// An AccessException on any lookup is passed on, so the header is not stamped as
		// transferred while one of its positions is missing.
		try {
			Document invoiceLine = application.getDocument( invoiceLineLink );
			Document transferPos = application.createDocument( "KHK", "TransferPos" );
			
			transferPos.setValue( "BelID", transfer.getValue( "BelID" ) );
			transferPos.setValue( "BelPosID", transferPosID );
			transferPos.setValue( "VorPosID", "0" );
			
			// Betrag in Default Währung, auf die Genauigkeit der Default Währung runden
			MoneyExchange me = (MoneyExchange) application.getData( "MoneyExchange" );
			int precision = me.getPrecision( me.getDefaultCurrency() );
			double amount = invoiceLine.doubleValue( "AmountExternal" );
			// AmountExternal is rounded to the precision the MoneyExchange reports for the default
			// currency.
			amount = Value.round( amount, precision );
			transferPos.setValue( "GesamtpreisIntern", amount );
			
			transferPos.setValue( "Steuercode", vat == null ? -1 : vat.intValue( "TaxCode" ) );
			if ( vat != null ) {
				transferPos.setValue( "MwStSatz", vat.getValue( "TaxAmount" ) );
			}
			// Sachkonto takes the first key of the line's Cost link.
			transferPos.setValue( "Sachkonto", invoiceLine.documentLinkValue( "Cost" ).getKey( 0 ) );
			
			// Both values start empty, so a Source type that none of the branches below handles
			// writes empty strings.
			String costCenter = "";
			String costUnit = "";
			DocumentLink sourceLink = invoiceLine.documentLinkValue( "Source" );
			// A line without a Source takes both values from the header's Project.
			if ( sourceLink == null ) {
				DocumentLink projectLink = invoiceHeader.documentLinkValue( "Project" );
				projectLink.setAccessControl( false );
				Document project = application.getDocument( projectLink );
				costCenter = project.stringValue( "CostCenter" );
				costUnit = project.stringValue( "CostUnit" );
			} else {
				// For these source types the cost center comes from the source's Employee, while
				// the cost unit comes from the source's Project.
				if ( sourceLink.getType().equals( "Job" ) || sourceLink.getType().equals( "Drive" ) ||
					sourceLink.getType().equals( "Receipt" ) || sourceLink.getType().equals( "Travel" ) ||
					sourceLink.getType().equals( "DirectCost" ) ) {
					sourceLink.setAccessControl( false );
					Document source = application.getDocument( sourceLink );
					
					DocumentLink employeeLink = source.documentLinkValue( "Employee" );
					employeeLink.setAccessControl( false );
					Document employee = application.getDocument( employeeLink );
					costCenter = employee.stringValue( "CostCenter" );
					
					DocumentLink projectLink = source.documentLinkValue( "Project" );
					projectLink.setAccessControl( false );
					Document project = application.getDocument( projectLink );
					costUnit = project.stringValue( "CostUnit" );
				} else {
					// These source types link a Project directly, and that project supplies both
					// values.
					if ( sourceLink.getType().equals( "ForeignInvoiceLine" ) || sourceLink.getType().equals( "Contract" ) ||
						sourceLink.getType().equals( "Budget" ) ) {
						sourceLink.setAccessControl( false );
						Document source = application.getDocument( sourceLink );
						DocumentLink projectLink = source.documentLinkValue( "Project" );
						projectLink.setAccessControl( false );
						Document project = application.getDocument( projectLink );
						costUnit = project.stringValue( "CostUnit" );
						costCenter = project.stringValue( "CostCenter" );
					} else {
						// Example: a ContractPosition source is resolved to its Contract, then to
						// that contract's Project, which gives both values.
						if ( sourceLink.getType().equals( "ContractPosition" ) ) {
							sourceLink.setAccessControl( false );
							Document contractPosition = application.getDocument( sourceLink );
							DocumentLink contractLink = contractPosition.documentLinkValue( "Contract" );
							contractLink.setAccessControl( false );
							Document contract = application.getDocument( contractLink );
							DocumentLink projectLink = contract.documentLinkValue( "Project" );
							projectLink.setAccessControl( false );
							Document project = application.getDocument( projectLink );
							costUnit = project.stringValue( "CostUnit" );
							costCenter = project.stringValue( "CostCenter" );
						} else {
							// A Project source is itself the project that supplies the values.
							if ( sourceLink.getType().equals( "Project" ) ) {
								sourceLink.setAccessControl( false );
								Document project = application.getDocument( sourceLink );
								costUnit = project.stringValue( "CostUnit" );
								costCenter = project.stringValue( "CostCenter" );
							} else {
								// Item and ItemSheet sources fall back to the header's Project, as
								// lines without a Source do.
								if ( sourceLink.getType().equals( "Item" ) || sourceLink.getType().equals( "ItemSheet" ) ) {
									DocumentLink projectLink = invoiceHeader.documentLinkValue( "Project" );
									projectLink.setAccessControl( false );
									Document project = application.getDocument( projectLink );
									costCenter = project.stringValue( "CostCenter" );
									costUnit = project.stringValue( "CostUnit" );
								}
							}
						}
					}
				}
			}
			
			transferPos.setValue( "Kostenstelle", costCenter );
			transferPos.setValue( "Kostentraeger", costUnit );
			
			transferPos.save( true );
		}
		catch(AccessException ex) { throw new ApplicationException( ex ); }
		
	}


	/**
	 * Writes one Transfer for a foreign invoice, with Belegart E0 when billed and E1 when
	 * cancelled, then its positions, and finally stamps the header. The order of saves matches
	 * createInvoiceTransfer.
	 */
	private void createForeignInvoiceTransfer( Document foreignInvoiceHeader, boolean transferBilled )
		throws DatastoreException, ApplicationException {
		
		Document transfer = application.createDocument( "KHK", "Transfer" );
		transfer.setValue( "Belegnummer", foreignInvoiceHeader.stringValue( "Invoice" ) );
		transfer.setValue( "OPNummer", foreignInvoiceHeader.stringValue( "Invoice" ) );
		transfer.setValue( "Belegdatum", foreignInvoiceHeader.dateValue( "InvoiceDate" ) );
		if ( transferBilled ) {
			transfer.setValue( "Belegart", "E0" );
		} else {
			transfer.setValue( "Belegart", "E1" );
		}
		transfer.setValue( "Bruttobetrag", foreignInvoiceHeader.doubleValue( "InvoiceAmount" ) );
		
		MoneyExchange moneyExchange = (MoneyExchange) application.getData( "MoneyExchange" );
		transfer.setValue( "Wkz", moneyExchange.getDefaultCurrency() );
		
		transfer.save( true );
		
		
		// Lines come from ForeignInvoiceLines, and each index again becomes the BelPosID.
		Collection positions = foreignInvoiceHeader.collectionValue( "ForeignInvoiceLines" );
		for ( int i = 0; i < positions.size(); i++ ) {
			createForeignInvoiceTransferPos(
				transfer, foreignInvoiceHeader, positions.get( i ).documentLinkValue(), i );
		}
		
		if ( transferBilled ) {
			foreignInvoiceHeader.setValue( "DateBilledKhk", Server.getServer().now() );
			foreignInvoiceHeader.setValue( "KhkIdBilled", transfer.getValue( "BelID" ) );
		} else {
			foreignInvoiceHeader.setValue( "DateCancelledKhk", Server.getServer().now() );
			foreignInvoiceHeader.setValue( "KhkIdCancelled", transfer.getValue( "BelID" ) );
		}
		
		foreignInvoiceHeader.save( true );
		
	}


	/**
	 * Writes one TransferPos for a foreign invoice line. Unlike outgoing lines, it takes
	 * AmountInternal, looks up VAT per line and always takes cost data from the line's own
	 * Project.
	 */
	private void createForeignInvoiceTransferPos(
		Document transfer, Document foreignInvoiceHeader, DocumentLink foreignInvoiceLineLink, int transferPosID )
		throws DatastoreException, ApplicationException {
		
		foreignInvoiceLineLink.setAccessControl( false );
		try {
			Document foreignInvoiceLine = application.getDocument( foreignInvoiceLineLink );
			Document transferPos = application.createDocument( "KHK", "TransferPos" );
			
			transferPos.setValue( "BelID", transfer.getValue( "BelID" ) );
			transferPos.setValue( "BelPosID", transferPosID );
			transferPos.setValue( "VorPosID", "0" );
			
			
			// Betrag in Default Währung, auf die Genauigkeit der Default Währung runden
			MoneyExchange me = (MoneyExchange) application.getData( "MoneyExchange" );
			int precision = me.getPrecision( me.getDefaultCurrency() );
			double amount = foreignInvoiceLine.doubleValue( "AmountInternal" );
			amount = Value.round( amount, precision );
			
			transferPos.setValue( "GesamtpreisIntern", amount );
			
			int steuerCode = -1;
			// A VAT lookup that fails with AccessException leaves steuerCode at -1 and vat null,
			// so MwStSatz is not set.
			DocumentLink vatLink = foreignInvoiceLine.documentLinkValue( "ValueAddedTax" );
			vatLink.setAccessControl( false );
			Document vat = null;
			try {
				vat = application.getDocument( vatLink );
				steuerCode = vat.intValue( "TaxCode" );
			} catch ( AccessException ex ) {
			}
			
			transferPos.setValue( "Steuercode", steuerCode );
			if ( vat != null ) {
				transferPos.setValue( "MwStSatz", vat.getValue( "TaxAmount" ) );
			}
			transferPos.setValue( "Sachkonto", foreignInvoiceLine.documentLinkValue( "Cost" ).getKey( 0 ) );
			
			
			// No Source link is checked here. Both cost values come straight from the line's
			// Project.
			DocumentLink projectLink = foreignInvoiceLine.documentLinkValue( "Project" );
			projectLink.setAccessControl( false );
			Document project = application.getDocument( projectLink );
			transferPos.setValue( "Kostenstelle", project.stringValue( "CostCenter" ) );
			transferPos.setValue( "Kostentraeger", project.stringValue( "CostUnit" ) );
			
			
			transferPos.save( true );
		} catch ( AccessException ex ) {
			// Any other AccessException on a lookup is rethrown as ApplicationException. The
			// header then stays unstamped, because createForeignInvoiceTransfer never reaches its
			// save.
			throw new ApplicationException( ex );
		}
		
	}
	

	
	/**
	 * Moves Transfer rows and their TransferPos rows into Transfer_Archiv and TransferPos_Archiv.
	 * Each copy gets Archiv_Datum set to the current server time, and the originals are then
	 * deleted.
	 */
	private void archivateData() throws
		DatastoreException, ApplicationException, AccessException {
		
		// Kopfdatenbestand durchlaufen
		// Archivtabelle Transfer_Archiv
		// Fieldmapping von den Feldern der Transfer Table auf die Felder die in der Transfer_Archiv Tabelle definiert sind
		// Zugehörige Positionen aus TransferPos laden
		// Bestand in TransferPos_Archiv schreiben
		Query q = new Query();
		q.setAccessControl( false );
		q.setType( "Transfer" );
		// Only Transfer rows whose TAN differs from both of these values are moved. All other rows
		// stay in Transfer.
		q.add( Query.exp( "TAN", "!=", new Value( (byte) 1 ) ) );
		q.add( Query.exp( "TAN", "!=", new Value( 0 ) ) );
		q.setSpecialProperty( "SQL_LoadAll", new Value(true) );
		// The query runs directly against the KHK datastore instead of through
		// application.perform.
		CollectionDocument transfers = application.getDatastore( "KHK" ).query( q );
		for(int i=0; i<transfers.getDocumentCount(); i++) {
			Document transfer = transfers.getDocument(i);
			
			Document transfer_archieved = application.createDocument( "KHK", "Transfer_Archiv" );
			// Every field of the loaded row is copied under its own name into the archive
			// document.
			for(int fieldID=0; fieldID<transfer.size(); fieldID++) {
				transfer_archieved.setValue(transfer.getName( fieldID ), transfer.getValue( fieldID ));
			}
			transfer_archieved.setValue( "Archiv_Datum", Server.getServer().now() );
			
			Query posQ = new Query();
			posQ.setAccessControl( false );
			posQ.setType( "TransferPos" );
			posQ.setSpecialProperty( "SQL_LoadAll", new Value(true) );
			// Positions are matched to their header by BelID, the same key the create methods
			// write into each TransferPos.
			posQ.add( Query.exp( "BelID", "=", transfer.getValue( "BelID" ) ) );
			CollectionDocument transferPositions = application.getDatastore( "KHK" ).query( posQ );
			for(int posID=0; posID<transferPositions.getDocumentCount(); posID++) {
				Document transferPos = transferPositions.getDocument(posID);
				
				Document transferPos_archieved = application.createDocument( "KHK", "TransferPos_Archiv" );
				for(int fieldID=0; fieldID<transferPos.size(); fieldID++) {
					transferPos_archieved.setValue(transferPos.getName( fieldID ), transferPos.getValue( fieldID ));
				}
				transferPos_archieved.setValue( "Archiv_Datum", Server.getServer().now() );
				// Each archived position is saved before its original is removed.
				transferPos_archieved.save( true );
				transferPos.remove( true );
			}
			
			// The header copy is saved and the header removed only after all its positions have
			// been moved. An exception partway through leaves the remaining positions and the
			// header in place.
			transfer_archieved.save( true );
			transfer.remove( true );
		}
		
	}
	
	
}
