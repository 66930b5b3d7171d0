/*
 * Drives a form for entering tickets. The constructor adds the form values to the view's document,
 * lays them out from a rapid-view file plus hand-placed rows, and registers itself so actions
 * reach actionPerformed and its ActionListenerHelper. saveTicket copies the form into a new
 * "Ticket" document and saves it. On failure it shows the validation log; on success it clears the
 * form and shows a confirmation with a link to the ticket. doQuery searches tickets from the
 * optional quicksearch fields, and cancelTicket closes the view. Module settings choose the layout
 * file, the optional fields and which labels are red.
 */
package de.norvovex.modules.productManagement;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryIf;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.base.ValueListImpl;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.Geometry;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.Log;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * This view allows to enter a new ticket
 */
public class EnterTicketsView extends BasicView implements ExtendedActionListener {

	/**
	 * Receives every action passed to actionPerformed and hands it on to this view's handler
	 * methods.
	 */
	private ActionListenerHelper actionDelegator;		
	/**
	 * buildView picks one of these layout files depending on whether the module shows quicksearch.
	 */
	private final static String RAV_STANDARD = "EnterTicket.rav";
	private final static String RAV_NO_QUICKSEARCH = "EnterTicket_noQuicksearch.rav";
	
	private Document formDocument;
	/**
	 * Looked up once in the constructor. Its settings are read again in buildView and saveTicket,
	 * so the layout and the copied fields follow the same flags.
	 */
	private ProductManagementModule module;

	/**
	 * Optional confirmation message
	 */
	private String confirmMessage = null;

	/**
	 * Configuration values
	 */
	private Document config;

	public EnterTicketsView(Application application) {
		super(application);

		module = (ProductManagementModule) application.getComponentOfType( ProductManagementModule.class );

		actionDelegator = new ActionListenerHelper(this);

		// Runs before buildView, which adds all form values to the view's document and places
		// fields bound to them.
		getDocument( true );

		setIcon("blocks");

		buildView();
		// Registered last, after the components exist, so incoming actions reach actionPerformed.
		setActionListener(this);
	}

	/**
	 * ActionListener interface implementation
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		actionDelegator.handle(e);
	}

	/**
	 * Redisplays the given view.
	 */
	public void reload(ActionEvent e, View parent) throws Exception {
		parent.redisplay();
	}

	/**
	 * Performs a quicksearch. 
	 * @param e
	 * @param parent
	 * @throws Exception
	 */
	public void doQuery( ActionEvent e, View parent ) throws Exception {
		// QueryValue and UseFulltextQuery are added to the document only when buildView sets up
		// quicksearch. With the flag off, the search matches the Keywords field only. With it on,
		// the term goes to the datastore's free-text search.
		boolean useAllFields = getDocument().get("UseFulltextQuery").booleanValue();
		String searchTerm = getDocument().get("QueryValue").toString();
		QueryIf q = new Query();
		q.setDocumentType( "Ticket" );
		if( !useAllFields ) {
			q.add( Query.exp( "Keywords", "contains", new Value(searchTerm) ) );
		}
		else {
			q.setFreetext( searchTerm );
		}
		// The result collection opens as a separate document through application.show rather than
		// inside this form.
		CollectionDocument result = application.getDefaultDatastore().query( q );
		application.show( result );
	}

	/**
	 * Saves the form values as a new ticket, splitting the long description
	 * over up to four description fields
	 * 
	 * @param e
	 * @param parent
	 * @throws Exception
	 */
	public void saveTicket( ActionEvent e, View parent ) throws Exception {
		Document submittedDoc = getDocument();
		
		Document ticket = application.create( "Ticket" );
		ticket.setValue("NameLong", submittedDoc.get("Name"));

		// The per-field limit comes from the Ticket template's Description field. That limit sets
		// the chunk size for the split below.
		int fieldSize = application.getTemplate("Ticket").getField("Description").getSize();

		String longDesc = submittedDoc.get("LongDescription").toString();
		if( longDesc != null ) {
			// The text is cut into consecutive chunks of fieldSize characters. For example, with
			// fieldSize 255 and 600 characters, Description gets 0–255, Description2 gets 255–510
			// and Description3 gets 510–600, because 600 ≤ 765. Text past 4 × fieldSize is not
			// stored.
			if( longDesc.length() <= fieldSize ) {
				ticket.setValue("Description", longDesc.substring( 0 ) );
			} else {
				ticket.setValue("Description", longDesc.substring( 0, fieldSize ) );
				if( longDesc.length() <= fieldSize * 2 ) {
					ticket.setValue("Description2", longDesc.substring( fieldSize ) );						
				}
				else {
					ticket.setValue("Description2", longDesc.substring( fieldSize, fieldSize * 2 ) );
					if( longDesc.length() <= fieldSize * 3 ) {
						ticket.setValue("Description3", longDesc.substring( fieldSize * 2 ) );
					}
					else {
						ticket.setValue("Description3", longDesc.substring( fieldSize * 2, fieldSize * 3 ) );
						if( longDesc.length() <= fieldSize * 4 ) {
							ticket.setValue("Description4", longDesc.substring( fieldSize * 3 ) );
						}
						else {
							ticket.setValue("Description4", longDesc.substring( fieldSize * 3, fieldSize * 4 ) );
						}
					}

				}
			}
		}

		ticket.setValue("Keywords", submittedDoc.get("Keywords"));
		// Type and Severity are copied only when chosen, so an empty selection leaves the new
		// ticket's own value untouched.
		if( !submittedDoc.get("Type").isNull() ) {
			String type = submittedDoc.get("Type").toString();
			ticket.setValue("Type", type );
		}
		if( !submittedDoc.get("Severity").isNull() ) {
			String severity = submittedDoc.get("Severity").toString();
			ticket.setValue("Severity", severity );			
		}
		ticket.setValue("Developers", submittedDoc.get("Developers"));
		ticket.setValue("Testers", submittedDoc.get("Testers"));	
		ticket.setValue("Customer", submittedDoc.get("Customer"));
		ticket.setValue("ModuleHead", submittedDoc.get("ModuleHead"));
		
		// IsStandardFeature exists in the form only when buildView added it under the same module
		// flag.
		if( module.getUseStandardVersion() ) {
			ticket.setValue("IsStandardFeature", submittedDoc.get("IsStandardFeature") );
		}

		// The validity is cleared before save(false), whose result is read as whether the ticket
		// passed validation. An invalid ticket shows the validation log and hides ConfirmTable, so
		// an earlier success message does not stay on screen.
		ticket.setValidity(null);
		boolean isValid = ticket.save( false );
		
		if( !isValid ) {
			DocumentValidity validity = ticket.getValidity();
			showLog( validity.createLog( ticket ), false );
			get("ConfirmTable").setVisible( false );
		}
		else {
			// The form is cleared only after a successful save, so a failed attempt keeps the
			// user's input for correction.
			resetForm();
			
			DocumentLink l = ticket.createDocumentLink();
			// The confirmation joins the localized "EnterTicket" caption with the saved ticket's
			// Id, and TicketLink is set so the field below links to the new ticket.
			String m = new LocalizedString("EnterTicket", "Ticket has been saved with ID:").toString(application)+ " "+ticket.stringValue("Id");

			((LabelComponent)get("ConfirmMessage")).setCaption( m );
			((LabelComponent)get("ConfirmLine")).setCaption( "<hr width=\"100%\"/>" );

			getDocument().setValue("TicketLink", l);
			get("ConfirmTable").setVisible( true );
			get("ConfirmMessage").setVisible( true );
			get("TicketLink").setVisible( true );
		}
		// Both outcomes end in a redisplay so the log, the cleared fields or the confirmation
		// become visible.
		redisplay();
	}
	
	/**
	 * Sets the form values back to empty values. The collection fields get empty lists, and
	 * IsStandardFeature goes back to its starting value of true. The hasValue check is needed
	 * because that value exists only under the module's standard-version setting. An open log view
	 * is replaced with an empty log.
	 */
	private void resetForm() {
		document.setValue("Name", new Value( (byte)0 ) );
		document.setValue("LongDescription", new Value( (byte)0 ) );
		document.setValue("Keywords", new Value( new ValueListImpl() ) );
		document.setValue("Type", new Value( (byte)0) );
		document.setValue("Severity", new Value((byte)0));
		document.setValue("Developers", new Value( new ValueListImpl()) );
		document.setValue("Testers", new Value( new ValueListImpl()) );	
		document.setValue("Customer", new Value( ""));
		document.setValue("ModuleHead", new Value( ""));
		if( document.hasValue("IsStandardFeature") ) {
			document.setValue("IsStandardFeature", new Value( true ));
		}

		if(logView != null)
			showLog(new Log(), false);
		
	}

	/**
	 * Closes the view without saving; values typed so far are discarded with it.
	 */
	public void cancelTicket( ActionEvent e, View parent ) {
		application.close( this );
	}

	/**
	 * Installs the chosen rapid-view file, then adds the form values and their display properties
	 * to the view's document. It then places the labelled rows of "TicketFormTable" by hand.
	 * ConfirmTable starts hidden, and saveTicket shows it only after a successful save.
	 */
	private void buildView() {		
		String rav = module.showQuickSearch() ? RAV_STANDARD : RAV_NO_QUICKSEARCH;

		RapidView rapidView = getRapidView(rav);
		rapidView.install(this);
		
		// quicksearch
		if( module.showQuickSearch() ) {
			// If the quicksearch values already exist, the DuplicateValueException is swallowed
			// and the existing values are kept.
			try {
				document.addValue( "QueryValue", new Value(""), false );
				document.setProperty( "QueryValue", "Size", new Value( 20 ) );

				document.addValue( "UseFulltextQuery", new Value(false ), false );
			}
			catch( DuplicateValueException ex ) {

			}
		}

		// form values
		document.addValue("Name", new Value( (byte)0 ), false );

		document.addValue("LongDescription", new Value( (byte)0 ), false );

		// The long description is edited in an 8-row, 100-column box with a size property of 1024.
		// saveTicket later splits that text over the ticket's Description fields.
		document.setProperty( "LongDescription", "TextRows", new Value(8) );
		document.setProperty( "LongDescription", "TextColumns", new Value(100) );
		document.setProperty( "LongDescription", "Size", new Value(1024) );

		document.addValue("Keywords", new Value( (byte)7 ), false );
		document.setProperty("Keywords", "Type", new Value("COLLECTION") );
		document.setProperty("Keywords", "Collection", new Value("ProductManagement_Keywords") );
		
		document.addValue("Type", new Value( (byte) 0), false );
		document.setProperty("Type", "Type", new Value("STRING") );
		document.setProperty("Type", "Size", new Value("50") );
		document.setProperty("Type", "Null", new Value("0") );
		document.setProperty("Type", "Collection", new Value("Ticket_Type") );

		document.addValue("Severity", new Value( (byte) 0), false );
		document.setProperty("Severity", "Type", new Value("STRING") );
		document.setProperty("Severity", "Size", new Value("50") );
		document.setProperty("Severity", "Null", new Value("0") );
		document.setProperty("Severity", "Collection", new Value("ProductManagement_Ticket_Severity") );

		// Developers and Testers are set up the same way. Each is a collection of document links
		// chosen in a select box from the "Employees" query, with duplicates not allowed.
		document.addValue("Developers", new Value( (byte)7 ), false );
		document.setProperty("Developers", "Type", new Value("COLLECTION") );
		document.setProperty("Developers", "Null", new Value("0") );
		document.setProperty("Developers", "ShowSort", new Value("1") );
		
		document.setProperty("Developers", "DefaultType", new Value("DOCUMENT_LINK") );
		document.setProperty("Developers", "Query", new Value("Employees") );
		document.setProperty("Developers", "IsSelectBox", new Value("1") );
		document.setProperty("Developers", "AllowDuplicates", new Value("0") );

		
		document.addValue("Testers", new Value( (byte)7 ), false );
		document.setProperty("Testers", "Type", new Value("COLLECTION") );
		document.setProperty("Testers", "Null", new Value("0") );
		document.setProperty("Testers", "ShowSort", new Value("1") );
		
		document.setProperty("Testers", "DefaultType", new Value("DOCUMENT_LINK") );
		document.setProperty("Testers", "Query", new Value("Employees") );		
		document.setProperty("Testers", "IsSelectBox", new Value("1") );
		document.setProperty("Testers", "AllowDuplicates", new Value("0") );
		
		// Customer and ModuleHead are single select-box picks from the "Customers" and
		// "ModuleHeads" queries. Paste, remove and navigator controls are switched off.
		document.addValue("Customer", new Value( (byte)8), false );
		document.setProperty("Customer", "Null", new Value("0") );
		
		document.setProperty("Customer", "Query", new Value("Customers") );		
		document.setProperty("Customer", "IsSelectBox", new Value("1") );
		document.setProperty("Customer", "AllowDuplicates", new Value("0") );
		document.setProperty("Customer", "ShowPaste", new Value("0") );
		document.setProperty("Customer", "ShowRemove", new Value("0") );
		document.setProperty("Customer", "ShowNavigator", new Value("0") );
		
		if( module.getUseStandardVersion() ) {
			document.addValue("IsStandardFeature", new Value(true), false );
		}
		
		// returned link
		document.addValue("TicketLink", new Value((byte)8), false );
		document.setProperty("TicketLink", "ShowPaste", new Value("0") );
		document.setProperty("TicketLink", "ShowRemove", new Value("0") );
		
		document.addValue("ModuleHead", new Value((byte)8), false );
		document.setProperty("ModuleHead", "Null", new Value("0") );
		document.setProperty("ModuleHead", "Query", new Value("ModuleHeads") );		
		document.setProperty("ModuleHead", "IsSelectBox", new Value("1") );
		document.setProperty("ModuleHead", "AllowDuplicates", new Value("0") );
		document.setProperty("ModuleHead", "ShowPaste", new Value("0") );
		document.setProperty("ModuleHead", "ShowRemove", new Value("0") );
		document.setProperty("ModuleHead", "ShowNavigator", new Value("0") );
		document.setProperty("ModuleHead", "Hierarchy2", "ModuleHead.Parent" );
				
		// get labels of default fields
		String nameCaption = "Name";
		DocumentTemplate ticketTemplate = application.getTemplate( "Ticket" );
		if( ticketTemplate != null ) {
			Value captionProperty = ticketTemplate.getField( "NameLong" ).getProperty( "Caption" );
			if( captionProperty != null ) {
				nameCaption = captionProperty.stringValue();
			}
		}
		nameCaption = application.getCaption( "Document", nameCaption );

		// build some of the view manually
		// place components
		int line = 1;
		
		addLabel( new Geometry( 1, 1, 1, line ), nameCaption, "TicketFormTable" ).setForegroundColor(Color.RED);
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 5, 1, 3, line ), "Name", "TicketFormTable" );
		
		line++;	
		addLabel( new Geometry( 1, 1, 1, line ), "LongDescription", "TicketFormTable" );
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 5, 1, 3, line ), "LongDescription", "TicketFormTable" );
		line++;	
		
		addLabel( new Geometry( 1, 1, 1, line ), "Keywords", "TicketFormTable" );
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 1, 1, 3, line ), "Keywords", "TicketFormTable" );

		addSpace( new Geometry( 1, 1, 4, line ), "TicketFormTable" ).setWidth("20");
		
		ViewComponent c;
		c = addLabel( new Geometry( 1, 1, 5, line ), "Developers", "TicketFormTable" );
		// The Developers and Testers labels are red only when the module reports that role as
		// required. The Name, Type and Severity labels are always red.
		if( module.isDeveloperRequired() ) c.setForegroundColor( Color.RED );
		addSpace( new Geometry( 1, 1, 6, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 1, 1, 7, line ), "Developers", "TicketFormTable" );		
		
		line++;
		
		addLabel( new Geometry( 1, 1, 1, line ), "Type", "TicketFormTable" ).setForegroundColor(Color.RED);
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 1, 1, 3, line ), "Type", "TicketFormTable" );
		
		addSpace( new Geometry( 1, 1, 4, line ), "TicketFormTable" ).setWidth("20");

		c = addLabel( new Geometry( 1, 1, 5, line ), "Testers", "TicketFormTable" );
		if( module.isTesterRequired() ) c.setForegroundColor( Color.RED );
		addSpace( new Geometry( 1, 1, 6, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 1, 1, 7, line ), "Testers", "TicketFormTable" );
		
		line++;
		
		addLabel( new Geometry( 1, 1, 1, line ), "Severity", "TicketFormTable" ).setForegroundColor(Color.RED);
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 5, 1, 3, line ), "Severity", "TicketFormTable" );

		// This optional row moves the Customer and ModuleHead rows down by one.
		if( module.getUseStandardVersion() ) {
			line++;
			addLabel( new Geometry( 1, 1, 1, line ), "IsStandardFeature", "TicketFormTable" );
			addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
			addField( new Geometry( 5, 1, 3, line ), "IsStandardFeature", "TicketFormTable" );
		}
		line++;
		addLabel( new Geometry( 1, 1, 1, line ), application.getCaption( "EnterTicket", "Customer" ) , "TicketFormTable" );
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 5, 1, 3, line ), "Customer", "TicketFormTable" );

		
		line++;
		addLabel( new Geometry( 1, 1, 1, line ), application.getCaption( "Document", "ModuleHead" ) , "TicketFormTable" );
		addSpace( new Geometry( 1, 1, 2, line ), "TicketFormTable" ).setWidth("5");
		addField( new Geometry( 5, 1, 3, line ), "ModuleHead", "TicketFormTable" );
		
		line++;
	
		get("ConfirmTable").setVisible( false );
	}

	
}
