/*
 * Handles actions from a customer invoice view. includeAllInvoices goes through the document's
 * Invoices collection. For each linked invoice it opens the invoice, runs the IncludeInvoice view
 * action on it and closes it again. reportTimeSheet builds a separate time-sheet chart view around
 * a new AssessmentChart document seeded with these invoices, then attaches a listener that answers
 * that view's buttons. The two after-hooks reload contacts on view creation and after each toolbar
 * action.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.ReportBasedChart;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.template.DocumentTemplate;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;
import com.infodesire.v20.report.ReportManager;
import com.infodesire.v20.report.selection.ReportSelection;

import de.norvovex.charts.invoice.ReportTimeSheet;
import de.norvovex.pmkernel.util.CustomerInvoiceUtils;
import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

public class ActionListener_CustomerInvoice extends DefaultViewActionListener {

	public void includeAllInvoices( ActionEvent e, View view ) throws ApplicationException {

		Document doc = view.getDocument();
		Application application = doc.getApplication();

		// Stays null when Invoices is absent or holds a null value, so the loop is skipped and the
		// method does nothing.
		Collection collection = null;
		
		if ( doc.getValue( "Invoices" ) != null && ! doc.getValue( "Invoices" ).isNull() ) {
			collection = doc.collectionValue( "Invoices" );
		}
		
		if ( collection != null && collection.size() > 0 ) {
			for ( int i = 0; i < collection.size(); i++ ) {
				Value v = collection.get( i );
				DocumentLink link = v.documentLinkValue();
				link.setAccessControl( false );
				Document subInvoice = null;
				// A DatastoreException or AccessException for one invoice goes to handleException
				// and the loop moves on, so one failing invoice does not stop the rest.
				try {
					subInvoice = application.getDocument( link );

					if ( subInvoice != null ) {
						// Die Aktion wird auf einer View des Dokuments ausgeführt,
						// daher wird das Dokument angezeigt und danach wieder geschlossen
						application.showDocument( subInvoice );		            
						View subView = application.getViewManager()
							.getViewForDocument( new DocumentLink( subInvoice ) );
						
						// A failure of the IncludeInvoice action is only logged and close still
						// runs afterwards, so the sub-view is closed whether or not the action
						// succeeded.
						try {
							application.performViewAction( subView, "actionEvent:IncludeInvoice" );
						} catch ( Exception ex ) {
							application.log( ex );
						}				

						application.close( subView );
					}
				} catch ( DatastoreException ex ) {
					application.handleException( ex );
				} catch ( AccessException ex ) {
					application.handleException( ex );
				}
			}
		}
	}
	
	public void printCustomerInvoice( ActionEvent e, View view ) throws ApplicationException {
		
		Document doc = view.getDocument();
		Application application = doc.getApplication();

		CustomerInvoiceUtils.printCustomerInvoice( doc );
        
	}

    public void reportTimeSheet( ActionEvent e, View view ) throws ApplicationException {
        
        Document doc = view.getDocument();
        Application application = doc.getApplication();
        
        // A new view is built instead of reusing the current one; getDocument(true) below supplies
        // its document, which is then typed AssessmentChart.
        View newView = application.getViewManager().createView();
        newView.setCaption(application.getCaption("Application","TimeSheet"));
        
        try {
            Document _doc = newView.getDocument( true );
            _doc.setType( "AssessmentChart" );
            _doc.addValue( "ChartAction", new Value( "ReportTimeSheet", (byte)0 ), false );
            _doc.addValue( "Display", new Value( "RTF", (byte)0 ), false );
            _doc.setProperty("Display", "Collection", new Value("Chart_DisplayMode"));
            
            // Inputdata is added, read back as a collection, and given this view's Invoices
            // collection, so the chart starts from the same invoices.
            _doc.addValue( "Inputdata", new Value( (byte)7 ), false );
            Collection inputdata = _doc.collectionValue( "Inputdata" );
            Collection invoices = doc.collectionValue("Invoices");
            inputdata.add( invoices, false );
            
            // All these addValue calls share one try block: a DuplicateValueException from any of
            // them skips the ones after it and is not reported.
            _doc.addValue( "ReportSelection", new Value( (byte)0 ), false );
        } catch ( DuplicateValueException ex ) {
        }
        
        View view_ = newView;
        ViewComponent component;
        component = view_.createViewComponent((byte)1, "DisplayLabel",0,0,1,1);
        ((LabelComponent)component).setCaption(application.getCaption("Display"));
        component = view_.createViewComponent((byte)3, "Display",2,0,1,1);
//      buttonComponent
        component = view_.createViewComponent((byte)2, "ReportDesigner",4,0,1,1);
        ((LabelComponent)component).setImage("reportdesigner_b1_lightgray_22.gif");
        ((LabelComponent)component).setToolTip("ReportDesigner");
        ((ButtonComponent)component).setOnAction("actionEvent:reportDesigner");
        
        component = view_.createViewComponent((byte)1, "ReportLabel",0,1,1,1);
        ((LabelComponent)component).setCaption(application.getCaption("Document","ReportSelection"));
        component = view_.createViewComponent((byte)3, "ReportSelection",2,1,1,1);
        component = view_.createViewComponent((byte)2, "Confirm chart",4,1,1,1);
        ((LabelComponent)component).setImage("ok_b1_green_22.gif");
        ((LabelComponent)component).setToolTip("Confirm value in this field");
        ((ButtonComponent)component).setOnAction("actionEvent:confirmChart");
        
        component = view_.createViewComponent((byte)2, "Perform",0,3,1,1);
        ((LabelComponent)component).setCaption(application.getCaption("Perform"));
        // The Perform button's command depends on the command that opened this view: exactly
        // ReportTimeSheet gives performReport, and any other string gives
        // performReportInternational.
        if(e.getActionCommand().equals("ReportTimeSheet")){
        	((ButtonComponent)component).setOnAction("actionEvent:performReport");
        } else {
        	((ButtonComponent)component).setOnAction("actionEvent:performReportInternational");
        }
        
        
        
        newView.setCaption(application.getCaption("Application","TimeSheet"));
        
        // Fills the report selection before the view is first shown; the confirmChart branch below
        // repeats this and redisplays.
        ChartUtils.loadReportSelection( newView );
        
        try{
            application.showView( newView );
        } catch ( ApplicationException ae ) {
        }
        
        newView.setActionListener(new ExtendedActionListener() {
        	public void actionPerformed(final ActionEvent _e) throws Exception {
            
	        	final View view = (View)_e.getSource();
	            final Document doc = view.getDocument();
                final Application application = doc.getApplication();
	            
	            // Each click builds a fresh AssessmentChart document from the view's current
	            // Display, Inputdata and ReportSelection values, so edits made in the view are
	            // what the chart uses.
	            final Document _doc = application.createDocument("AssessmentChart");
	                                        
	            _doc.setValue("ChartAction", "ReportTimeSheet");
	            _doc.setValue("Display", doc.getValue("Display"));
	            _doc.setValue("Inputdata", doc.getValue("Inputdata"));
	            _doc.setValue("ReportSelection", doc.getValue("ReportSelection"));
	            	                        
	            // The two perform branches differ only in the second ReportTimeSheet constructor
	            // argument. This first if stands alone, so after performReport the following
	            // else-if chain is still tested but matches nothing.
	            if(_e.getActionCommand().equals("performReport")){
	            	ReportTimeSheet chart_ = new ReportTimeSheet(application);
	            	chart_.doChart( _doc, view );
	            	                	
	            }
	            
	            if(_e.getActionCommand().equals("performReportInternational")){
	            	ReportTimeSheet chart_ = new ReportTimeSheet(application, true);
	            	chart_.doChart( _doc, view );
	            	                	
	            }
	            
	            else if(_e.getActionCommand().equals("confirmChart")){
	            				
					ChartUtils.loadReportSelection( view );
					view.redisplay();
                
	            } else if(_e.getActionCommand().equals("reportDesigner")){
	            	
	                ReportTimeSheet chart_ = new ReportTimeSheet(application);
	                ReportTimeSheet chart = chart_;
	                
	                DocumentTemplate[] rts = ((ReportBasedChart)chart).createReportSamples();
	                
	                // Every report sample template is created quietly into one CollectionDocument,
	                // which is passed with the report selection to createReportSelectionView.
	                CollectionDocument cd = new CollectionDocumentImpl(application);
	                for ( int i = 0; i < rts.length; i++ ) {
	                    Document sampleDoc = rts[i].createQuietly( application, null );
	                    cd.addDocument(sampleDoc);
	                }
	            	
	            	
	                String type = _doc.getType();
	                String chartName = _doc.stringValue( "ChartAction" );
	                
	                if ( chartName != null ) {
	                    // Any failure while building or showing the selection view is both logged
	                    // and shown, and the listener then returns normally.
	                    try {
	                        if(chart instanceof ReportBasedChart){
	                            ReportBasedChart c = (ReportBasedChart)chart;

	                            ReportSelection rs = c.getReportSelection( _doc );
	                            
	                            ReportManager reportManager = ((ReportManager)application.getComponentOfType(
										ReportManager.class));
	                            View view_ = reportManager.createReportSelectionView( rs, cd);
	                            application.show( view_ );
	                            
	                        }
	                    } catch ( Exception ex ) {
	                        application.log( ex );
	                        application.show( ex );
	                    }
	                }
	            }
            }
        });
	
    }
    
	public void afterViewCreation( ActionEvent e, View view ) {
		Customer.loadContacts( view );
	}

	public void afterToolbarAction( ActionEvent e, View view ) {
		Customer.loadContacts( view );
	}
	
}
