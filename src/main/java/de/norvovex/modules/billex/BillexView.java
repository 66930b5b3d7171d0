package de.norvovex.modules.billex;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.application.components.ConfigDatastore;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.BaseException;

import de.norvovex.pmkernel.InvoiceStatus;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View on a module
 */
public class BillexView extends BasicView
		implements
		ExtendedActionListener,
		BillexConstants,
		BillexGuiSelection {

	/** The module */
	private BillexModule module;

	/** The action listener helper */
	private ActionListenerHelper actionListenerHelper;

	/** The selected entities for export */
	private List selectedForExport;

	/** The list of selected entities for storno */
	private List selectedForStorno;

	/** Storno enabled ? */
	private boolean cancelEnabled;

	/** The export type the view was opened for */
	String exportType = "";

	/**
	 * Constructor
	 * @param application The application
	 * @param stage The stage to use the view on. You may use "Default"
	 */
	public BillexView ( Application application, String stage ) {

		super ( application );

		// The helper routes incoming events to the handler methods of this view.
		this.actionListenerHelper = new ActionListenerHelper ( this );
		setActionListener ( this );

		ConfigDatastore configDatastore = ( ConfigDatastore ) application
				.getComponentOfType ( ConfigDatastore.class );
		
		
		// Any stage other than "Default" reads the config named with "_Default" appended; e.g.
		// stage "Opentrans" reads "Opentrans_Default".
		String stageName = stage;
		
		if(!stage.equals("Default"))
			stageName+="_"+"Default";
		
		Document stageDocument = configDatastore.getConfigDocument ( "Billex", stageName );

		this.module = new BillexModule ( application,
				new DocumentBasedBillexConfig ( stageDocument ) );

		// Storno stays enabled unless the stage config sets "ShowStorno", the same rule as
		// DocumentBasedBillexConfig.stornoEnabled.
		this.cancelEnabled = true;
		if ( stageDocument.hasValue("ShowStorno"))
			this.cancelEnabled = stageDocument.booleanValue("ShowStorno");
		
		if ( module == null ) {

			showError ( "Billex",
					"Billex module is not installed. Please inform your system administrator." );
			return;
		}

		// Add values
		Document document = getDocument(true);

		// Set default values
		try {

			// Customer is picked through the "Customers" query, with its search, cut, paste and
			// remove buttons hidden.
			document.addValue ( "Customer", Value.create ( ( byte ) 8 ), false );
			document.setProperty( "Customer", "Query", new Value("Customers") );
			document.setProperty( "Customer", "ShowSearch", new Value("0") );
			document.setProperty( "Customer", "ShowCut", new Value("0") );
			document.setProperty( "Customer", "ShowPaste", new Value("0") );
			document.setProperty( "Customer", "ShowRemove", new Value("0") );
			
			document.addValue ( "Start", Value.create ( ( byte ) 4 ), false );
			document.addValue ( "End", Value.create ( ( byte ) 4 ), false );

			// The six lists start empty. load fills the first four, and the user moves entries
			// into the two ToBe lists.
			document.addValue ( "Exported", Value.create ( ( byte ) 7 ),
					false );
			document.addValue ( "Cancelled", Value.create ( ( byte ) 7 ),
					false );
			document.addValue ( "AvailableForExport", Value.create ( ( byte ) 7 ),
					false );
			
			document.addValue ( "AvailableForCancel", Value.create ( ( byte ) 7 ),
					false );
			
			document.addValue ( "ToBeExported", Value.create ( ( byte ) 7 ),
					false );
			document.addValue ( "ToBeCancelled", Value.create ( ( byte ) 7 ),
					false );
			// Every list is a read-only list of document links, shown expanded.
			setDefaultProperties ( document, "Exported" );
			setDefaultProperties ( document, "Cancelled" );
			setDefaultProperties ( document, "AvailableForExport" );
			setDefaultProperties ( document, "AvailableForCancel" );
			setDefaultProperties ( document, "ToBeExported" );
			setDefaultProperties ( document, "ToBeCancelled" );

		} catch ( DuplicateValueException ex3 ) {
			// Somebody has already done this for us!
		}
		
		// Must be set before update, which reads it to choose the layout.
		this.exportType = stage;
		update();

	}

	/**
	 * Updates the view. Gets invoked on startup.
	 */
	private void update () {

		try {

			String viewFile;
			// With storno disabled the export-only layout is used. An "Opentrans" stage overrides
			// both choices.
			if(cancelEnabled)
				viewFile = "BillexView.rav";
			else
				viewFile = "ExportOnlyBillexView.rav";
			
			if(exportType.equals("Opentrans"))
				viewFile="OpentransBillexView.rav";
			
			// The layout binds to the fields added in the constructor. A read failure is only
			// logged, and the view is left without a layout.
			RapidView rapidView = new RapidView ( application, this, viewFile);
			rapidView.install ( this );

			redisplay();

		} catch ( IOException ex ) {
			application.log ( ex );
		}

	}

	/**
	 * Dispatches the event to the matching handler method.
	 * @param id The event
	 */
	public void actionPerformed ( ActionEvent id ) throws Exception {

		actionListenerHelper.handle ( id );
	}
	
	/**
	 * Finds invoices
	 * @param id The event
	 * @param vc The view component
	 */
	public void find (ActionEvent id, View vc) {
		
		// The find button and confirming a customer both reload with the customer filter applied.
		load(true);
	}
	
	/**
	 * Finds invoices
	 * @param id The event
	 * @param vc The view component
	 */
	public void confirm_Customer (ActionEvent id, View vc) {
		
		load(true);			
	}
	
	/**
	 * Load the document list
	 * @param filterCustomer If true, the customer is considered for filtering.
	 */
	private void load ( boolean filterCustomer ) {
		
		ValueList exported = document.collectionValue ( "Exported" );
		ValueList availableForExport = document.collectionValue ( "AvailableForExport" );
		ValueList toBeExported = document.collectionValue ( "ToBeExported" );
		

		ValueList cancelled = document.collectionValue ( "Cancelled" );
		ValueList availableForCancel = document.collectionValue ( "AvailableForCancel" );
		ValueList toBeCancelled = document.collectionValue ( "ToBeCancelled" );
		

		// All six lists are cleared first, so entries the user moved into the ToBe lists are
		// dropped on every reload.
		exported.clear();		
		availableForExport.clear();
		toBeExported.clear();
		

		cancelled.clear();		
		availableForCancel.clear();
		toBeCancelled.clear();
		
		ValueList exportedTypes = ((DocumentBasedBillexConfig)module.getConfig()).
				getDocument().
				collectionValue( "ExportedTypes" );
		
		for ( int e = 0; e < exportedTypes.size(); e++) {
			
		    final String exportedType = exportedTypes.get(e).stringValue();

		    // InvoiceLine and ForeignInvoiceLine are not listed on their own
		    if( !exportedType.equals("InvoiceLine") && 
		        !exportedType.equals("ForeignInvoiceLine") ) {
		    
			CollectionDocument list = find( exportedType, filterCustomer );

			for ( int i = 0; i < list.getDocumentCount(); i++ ) {

				Document current = list.getDocument ( i );

				boolean exported2 = false;
				boolean availableForExport2 = false;
				boolean cancelled2 = false;
				boolean availableForCancel2 = false;

				// A cancel date also marks the document as exported, so a cancelled document never
				// becomes available for export again.
				if ( !current.getValue ( "BillexExportDate" ).isNull() ) {

					exported2 = true;
				}

				if ( !current.getValue ( "BillexCancelDate" ).isNull() ) {

					exported2 = true;
					cancelled2 = true;
				}

				if ( !exported2 ) {

					// Invoices can be exported only with BILLED status and cancelled only with
					// CANCELLED status. Other types qualify without any status check.
					if ( current.getType ( ).equals( "InvoiceHeader" ) ||
							current.getType ( ).equals( "ForeignInvoice" ) ) {
						
						if ( current.stringValue ( "InvoiceStatus" ).equals(
								InvoiceStatus.BILLED.toString () ) ) {
	
							availableForExport2 = true;
						}
					} else {
						
						availableForExport2 = true;
					}	

				} else {

					if ( current.getType ( ).equals( "InvoiceHeader" ) ||
							current.getType ( ).equals( "ForeignInvoice" ) ) {
					
						if ( current.stringValue ( "InvoiceStatus" ).equals(
								InvoiceStatus.CANCELLED.toString () ) ) {
	
							availableForCancel2 = true;
						}
					} else {
						
						availableForCancel2 = true;
					}
					
				}
				
				// The lists hold document links, not documents, and export resolves the links
				// again.
				Value file = new Value(new DocumentLink ( current ));

				// Entries are checked in order: cancelled, then cancellable (only when storno is
				// enabled), otherwise exported. With storno disabled, a cancellable invoice is
				// listed under Exported. A document that is neither exported nor available for
				// export is not listed.
				if ( exported2 ) {

					if ( cancelled2 ) {

						cancelled.add ( file );
						
					} else if (availableForCancel2 && cancelEnabled) {
						
						availableForCancel.add ( file );
						
					} else {

						exported.add( file );
					}
					
				} else if ( availableForExport2 ) {

					availableForExport.add ( file );
				}
			}
		    }
		}
		
		redisplay();
		
	}

	/**
	 * Find call
	 * @param type The document type
	 * @param filterCustomer If true, the customer is considered for filtering.
	 * @return Returns a document list
	 */
	private CollectionDocument find ( String type,
									  boolean filterCustomer ) {
		
		// Date filters depend on the type: invoices use InvoiceDate, receipts and item sheets use
		// Date, travels and drives use their begin or end time. Other types get no filter. An
		// empty Start or End leaves that bound open.
		Query query = Query.create ( true, type );

		Value start = document.getValue ( "Start" );
		Value end = document.getValue ( "End" );
		if ( type.equals( "InvoiceHeader" ) ||
			 type.equals( "ForeignInvoice" ) ) {
			
			if ( !start.isNull() ) {
				query.add ( Query.exp ( "InvoiceDate", ">=", start ) );
			}
			if ( !end.isNull() ) {
				query.add ( Query.exp ( "InvoiceDate", "<=", end ) );
			}
			
			// Only InvoiceHeader is filtered by customer, through its project. ForeignInvoice
			// ignores the selected customer.
			if ( filterCustomer && !document.getValue( "Customer" ).isNull() )
				if(type.equals( "InvoiceHeader" )) {
					query.add ( Query.exp( "InvoiceHeader.Project", "->", "Project" ) );
					query.add ( Query.exp( "Project.Customer", "=", document.getValue( "Customer" ) ) );
				}
			
		} else if ( type.equals( "Receipt" ) ||
				    type.equals("ItemSheet") ){
			
			if ( !start.isNull() ) {
				query.add ( Query.exp ( "Date", ">=", start ) );
			}
			if ( !end.isNull() ) {
				query.add ( Query.exp ( "Date", "<=", end ) );
			}
			
			
		} else if ( type.equals( "Travel" ) ) {
			
			if ( !start.isNull() ) {
				// A record matches a bound if either its begin or its end meets it, so records
				// crossing the boundary are included.
				query.add ( Query.or(
						Query.exp ( "TimeBegin", ">=", start ),
						Query.exp ( "TimeEnd", ">=", start ) ));
			}
			if ( !end.isNull() ) {
				query.add ( Query.or(
						Query.exp ( "TimeBegin", "<=", end ),
						Query.exp ( "TimeEnd", "<=", end ) ));
			}
			
			
		} else if ( type.equals( "Drive" ) ) {
		
			if ( !start.isNull() ) {
				query.add ( Query.or(
						Query.exp ( "DriveBegin", ">=", start ),
						Query.exp ( "DriveEnd", ">=", start ) ));
			}
			if ( !end.isNull() ) {
				query.add ( Query.or(
						Query.exp ( "DriveBegin", "<=", end ),
						Query.exp ( "DriveEnd", "<=", end ) ));
			}
			
		}

		CollectionDocument list = application.perform ( query );

		return list;
	}

	/**
	 * Cancel handler
	 * @param id The event id
	 * @param vc The view component ( my be null )
	 */
	public void cancel ( ActionEvent id, View vc ) {

		application.close ( this );
	}

	/**
	 * Export handler
	 * @param id The event id
	 * @param vc The view compnent
	 */
	public void export ( ActionEvent id, View vc ) {

		// Clears the log view left by a previous export.
		if(getLogView() != null)
			removeLog();
		
		try {
			
			// The gateway archives before the selection is collected and exported.
			module.getGateway().archive();
			
			ValueList collection = document.collectionValue ( "ToBeExported" );
			List list = new ArrayList();

			for ( int i = 0; i < collection.size(); i++ ) {

				// Links that fail with an access or not-found error are skipped silently, so the
				// export can receive fewer documents than were selected.
				try {
					list.add ( application.getDocument ( collection
							.get ( i ).documentLinkValue() ) );

				} catch ( AccessException ex2 ) {

				} catch ( DataNotFoundException ex2 ) {

				}
				
			}
			
			selectedForExport = list;
			
			// With storno disabled the storno selection is not rebuilt and is null before the
			// first export.
			if(cancelEnabled) {
				
				collection = document.collectionValue ( "ToBeCancelled" );
				list = new ArrayList();

				for ( int i = 0; i < collection.size(); i++ ) {

					try {
						list.add ( application.getDocument ( collection
								.get ( i ).documentLinkValue() ) );

					} catch ( AccessException ex2 ) {

					} catch ( DataNotFoundException ex2 ) {

					}
					
				}
				
				selectedForStorno = list;	
			}

			// Now run the interaction
			try {

				// Gateway errors are logged and shown, and the lists are still reloaded and failures
				// shown afterwards.
				module.export(this);

			} catch ( BillexException ex ) {

				application.log ( ex );
				showError ( "Billex", ex.getMessage () );
			}
			
			// Goes through the find handler, so the lists reload with the customer filter.
			find(null, null);
			Map list1 = module.getFailedInvoices();
			if(list1 !=null) {
			
				String text = "";
				
				// Pairs messages with invoices by index, which relies on values() and keySet() of
				// the same map iterating in the same order.
				List vals = new ArrayList(list1.values());
				List keys =  new ArrayList(list1.keySet());
				
				for(int i =0; i< vals.size(); i++) {
					
					// Each failure is shown as "Description (message)", joined with <BR/>; e.g.
					// two failures give "A (m1)<BR/>B (m2)".
					text+=((Document)vals.get(i)).stringValue("Description");
					text+=" ("+keys.get(i)+")";
					if(i < vals.size()-1)
						text+="<BR/>";
				}
				
				get("FailedInvoices").setName(text);
			}
			
		} catch ( BaseException ex ) {

			application.show ( ex );
		}

	}

	/**
	 * @return Returns the selectedForExport.
	 */
	public List getSelectedForExport() {
		return selectedForExport;
	}

	/**
	 * @return Returns the selectedForStorno.
	 */
	public List getSelectedForStorno() {
		return selectedForStorno;
	}

	/**
	 * Handler for an export left event
	 * @param id The event id
	 * @param vc The source view
	 */
	public void exportLeft ( ActionEvent id, View vc ) {

		ValueList availableForExport = document.collectionValue ( "AvailableForExport" );
		ValueList toBeExported = document.collectionValue ( "ToBeExported" );
		
		// The left handlers move selected entries back to the Available lists and the right
		// handlers move them to the ToBe lists. Export reads only the ToBe lists.
		availableForExport.add( toBeExported.getSelected(true), false );
		redisplay ();	
	}

	/**
	 * Handler for an export right event
	 * @param id The event id
	 * @param vc The source view
	 */
	public void exportRight ( ActionEvent id, View vc ) {

		ValueList availableForExport = document.collectionValue ( "AvailableForExport" );
		ValueList toBeExported = document.collectionValue ( "ToBeExported" );
		
		toBeExported.add( availableForExport.getSelected(true), false );
		
		redisplay ();	
	}

	/**
	 * Handler for a cancel left event
	 * @param id The event id
	 * @param vc The source view
	 */
	public void cancelLeft ( ActionEvent id, View vc ) {

		ValueList availableForCancel = document.collectionValue ( "AvailableForCancel" );
		ValueList toBeCancelled = document.collectionValue ( "ToBeCancelled" );
		
		availableForCancel.add( toBeCancelled.getSelected(true), false );
		redisplay ();	
	}

	/**
	 * Handler for a cancel right event
	 * @param id The event id
	 * @param vc The source view
	 */
	public void cancelRight ( ActionEvent id, View vc ) {

		ValueList availableForCancel = document.collectionValue ( "AvailableForCancel" );
		ValueList toBeCancelled = document.collectionValue ( "ToBeCancelled" );
		
		toBeCancelled.add( availableForCancel.getSelected(true), false );
		redisplay ();	
	}

	/**
	 * @param document The document holding the field
	 * @param field The field to configure
	 */
	private void setDefaultProperties (Document document, String field) {

		document.setProperty ( field, "Enabled", new Value( false ) );
		document.setProperty ( field, "ShowPaste", new Value( false ) );
		document.setProperty ( field, "ShowCut", new Value( false ) );
		document.setProperty ( field, "ShowRemove", new Value( false ) );
		document.setProperty ( field, "DefaultType", new Value( "DOCUMENT_LINK" ) );
		document.setProperty ( field, "ShowDocumentTypes", new Value( true ) );
		document.setProperty ( field, "DefaultExpanded", new Value( true ) );
	}
	
	/**
	 * Expand selections handler
	 * @param id The event ID
	 * @param vc The source view component
	 */
	public void expand(ActionEvent id, View vc) {
		
		ViewComponent parent = get("DOCUMENTS1");
		// Toggles the DOCUMENTS1 panel and swaps the button's icon and tooltip to match its new
		// visibility.
		parent.setVisible ( ! parent.getVisible () );
		
		ViewComponent button = get("Expand");
		
		((LabelComponent)button).setImage
			( parent.getVisible () ? 
				"reduce_b1_lightgray_22.gif" : "expand_b1_lightgray_22.gif" );
		
		((LabelComponent)button).setToolTip
		( parent.getVisible () ? "Reduce" : "Expand");
		redisplay();
		
	}
}
