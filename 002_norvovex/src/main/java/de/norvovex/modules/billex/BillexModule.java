package de.norvovex.modules.billex;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.components.impl.SimpleModule;
import com.infodesire.v20.document.Document;

import de.norvovex.modules.billex.gateway.BillexGateway;

import java.util.Map;

/**
 * The Billex module
 */
public final class BillexModule extends SimpleModule {

	/** The gateway */
	private BillexGateway gateway = null;

	/** The module configuration */
	private DocumentBasedBillexConfig config;
	
	/** The configuration document */
	private Document configDocument;

	/** 
	 * A map of failed invoices.
	 * Key: A text message describing the problem
	 * Value: The failed invoice document */
	private Map failedInvoices;

	/**
	 * Constructor
	 * @param application The application
	 * @param config The module configuration
	 */
	public BillexModule ( Application application,
						  DocumentBasedBillexConfig config ) {

		super ( application, config );


		this.config = config;
		this.configDocument = config.getDocument();
		
		// "ExportGatewayClass" holds a simple class name that is resolved inside the gateway
		// package; e.g. "Foo" becomes de.norvovex.modules.billex.gateway.Foo.
		String gatewayClass = "de.norvovex.modules.billex.gateway.";
		gatewayClass += config.getDocument().stringValue("ExportGatewayClass");
		
		// A lookup or instantiation failure is only logged, and the gateway then stays null.
		try {
			gateway = ( BillexGateway ) Class.forName (
																gatewayClass ).
																newInstance();
		} catch ( Exception ex2 ) {
			application.log ( ex2 );
		}

		// Now init
		try {

			// Init errors are logged rather than thrown, so the module is still constructed when
			// the gateway could not be initialised.
			if ( gateway != null ) {
				gateway.init( this, this.configDocument);
			}

		} catch ( BillexException ex ) {
			application.log ( ex );
		}
	}

	/**
	 * Perfomes an export
	 * @param guiSelection The gui selection
	 * @throws BillexException Thrown on error
	 */
	public void export(BillexGuiSelection guiSelection) throws BillexException {
		
		// Each export replaces the failed-invoice map left by the previous export.
		failedInvoices = gateway.export(guiSelection);
	}

	/**
	 * @return Returns the failedInvoices.
	 */
	public Map getFailedInvoices() {
		// Null until the first export has run.
		return failedInvoices;
	}

	/**
	 * @return Returns the gateway.
	 */
	public BillexGateway getGateway() {
		return gateway;
	}

	/**
	 * @return Returns the config.
	 */
	public DocumentBasedBillexConfig getBillexConfig() {
		return config;
	}
}
