/*
 * Handles the toolbar commands of a period-cost document shown in a View, dispatching on the
 * action command string to distribute percentages, copy the document, book or cancel it in Datev,
 * reset its export status or delete it. Every branch first rejects a document that has not been
 * saved, and most then gate on the "Status" field, whose values come from ExportedDocumentStatus
 * and move NOT_INCLUDED to INCLUDED when booked, INCLUDED to CANCELLED when cancelled, and
 * CANCELLED back to NOT_INCLUDED when reset. Booking and cancelling send either the whole document
 * or its positions, merged by groupedPositions into one document per cost account and pre-tax
 * pair, to DatevExport.dokumentBuchen.
 */
package de.norvovex.views;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.archive.ArchiveManagerContainer;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.modules.datev.DatevException;
import de.norvovex.modules.datev.DatevExport;
import de.norvovex.pmkernel.ExportedDocumentStatus;
import de.norvovex.project.PeriodicCost;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.SplitPeriodCostView;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ActionListener_PeriodCosts implements ExtendedActionListener {
	
	
	/**
	 * Every command acts on the document of the View that fired the event. Early returns after a
	 * dialog leave the document unchanged. DatevException from the cancel booking and other
	 * unhandled exceptions propagate to the caller through the throws clause.
	 */
	public void actionPerformed( ActionEvent e ) throws Exception {
        
        // calling view
        View view = (View)e.getSource();
        
        // remember application
        Application application = view.getApplication();
        
        Document periodCost = view.getDocument();
        
        // BEGIN Check Document well-formedness and modification-rights
        
        if( periodCost.hasValue( "Status" )){
        // a missing status counts as not included
          String status = "";  
          status = periodCost.stringValue( "Status" );
          if( status == null )
        	  status = ExportedDocumentStatus.NOT_INCLUDED.toString(); 
        }

        // Opens the percentage distribution view, but only for saved documents whose status is
        // NOT_INCLUDED.
        if( e.getActionCommand().equals( "AutomaticDistributionPercentage" ) ){
      	
        	// A state of 0 marks an unsaved document; the same guard opens every other branch
        	// except the copy branch.
        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
        	// Status must be exactly NOT_INCLUDED, so both INCLUDED and CANCELLED documents are
        	// refused here.
        	if( !periodCost.stringValue( "Status" )
        			         .equals( ExportedDocumentStatus.NOT_INCLUDED.toString() )){
            	// do not allow changes with included or cancelled peridocCosts
          		
            	String message = 
            			application.getCaption( "Warning"
            					               ,"Included or cancelled documents may not be modified" );
              	view.showDialog(new ViewDialog((byte) 1
            			                      ,message
            			                      ,null));
            	return;
        	}
        	
                     
            // The calling view is redisplayed right after the split view is shown, so it reflects
            // any changes the split view has already written to the document.
            application.showView( new SplitPeriodCostView(application, periodCost));
            view.redisplay();
        	      	
        }
        
        if( e.getActionCommand().equals( "NewPeriodCost" ) ){
        	
        	// Unlike the other branches, copying requires the state to be exactly 1, not merely
        	// non-zero.
        	if( periodCost.getState() != 1 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
        	// The copy gets a fresh document; Status is never copied, so the copy starts with
        	// whatever status a new PeriodCosts document has.
        	Document newPeriodCost = application.createDocument( "PeriodCosts" );
        	
        	// copy Header
        	try {

        	// Description, Amount, AmountTotal, Total and Note are copied unconditionally, while
        	// Supplier, ValueAddedTax, Period, DateBegin, DateEnd and CounterAccount are copied
        	// only when set in the source. A DataNotFoundException skips the rest of the header
        	// copy and its save without a message, but the position copy below still runs.
        	newPeriodCost.setValue("Description", periodCost.getValue("Description"));
        	if( !periodCost.getValue("Supplier").isNull() ) 
        	newPeriodCost.setValue("Supplier", periodCost.getValue("Supplier"));
        	newPeriodCost.setValue("Amount", periodCost.getValue("Amount"));
        	if( !periodCost.getValue("ValueAddedTax").isNull() ) 
        	newPeriodCost.setValue("ValueAddedTax", periodCost.getValue("ValueAddedTax"));
	 		newPeriodCost.setValue("AmountTotal", periodCost.getValue("AmountTotal"));
	 		if( !periodCost.getValue("Period").isNull() ) 
	 		newPeriodCost.setValue("Period", periodCost.getValue("Period"));
	 		if( !periodCost.getValue("DateBegin").isNull() ) 
	 		newPeriodCost.setValue("DateBegin", periodCost.getValue("DateBegin"));
	 		if( !periodCost.getValue("DateEnd").isNull() ) 
	 		newPeriodCost.setValue("DateEnd", periodCost.getValue("DateEnd"));
	 		newPeriodCost.setValue("Total", periodCost.getValue("Total"));
	 		if( !periodCost.getValue("CounterAccount").isNull() ) 
	 	    newPeriodCost.setValue("CounterAccount", periodCost.getValue("CounterAccount"));
	 		newPeriodCost.setValue("Note", periodCost.getValue("Note"));	 		
	 		// The header is saved before any position is created, because each new position links
	 		// back to it through a DocumentLink built from the new document.
	 		newPeriodCost.save( true );
        	} catch (DataNotFoundException ex) {} 
        	  catch( DatastoreException ex ) {
        		application.handleException( ex );
        	}
        	
        	// Positions are copied one by one into new PeriodCostPosition documents; the source
        	// positions stay attached to the original document.
        	Collection positions = periodCost.collectionValue("PeriodCostPositions");
        	
        	
    		for( int i = 0; i < positions.size(); i++ ){
    		
            	Document newPeriodCostPosition = application.createDocument( "PeriodCostPosition" );            		
    		
    			// The collection entry is wrapped in a new Value before its link is read. Access
    			// control is switched off on the link so the position can be loaded even when the
    			// user's rights would hide it.
    			Value oldLineKey = new Value( positions.get( i ).documentLinkValue() );
            	
            	DocumentLink link = oldLineKey.documentLinkValue();
            	link.setAccessControl( false );
            	Document oldLineDoc = null;
            	
            	try {
            	oldLineDoc = application.getDocument( link );
            	} catch( DatastoreException ex ) {
            		application.handleException( ex );
            	} catch( AccessException ex ) {
            		application.handleException( ex );
            	} 
            	// A position that failed to load, after its error went to handleException, is
            	// skipped, so the copy may have fewer positions than the original.
            	if( oldLineDoc != null ){    			
           
	            	// The copy's position points to the new header instead of the original one;
	            	// every other field is wrapped in a new Value.
	            	newPeriodCostPosition.setValue("PeriodCost", new Value(new DocumentLink(newPeriodCost)));  	            	
	                newPeriodCostPosition.setValue("Description", new Value( oldLineDoc.getValue("Description")));
	                newPeriodCostPosition.setValue("PercentPart", new Value( oldLineDoc.getValue("PercentPart")));
	                newPeriodCostPosition.setValue("AmountPart", new Value( oldLineDoc.getValue("AmountPart")));
	                newPeriodCostPosition.setValue("ValueAddedTax", new Value( oldLineDoc.getValue("ValueAddedTax")));
	                newPeriodCostPosition.setValue("AmountPartTotal", new Value( oldLineDoc.getValue("AmountPartTotal")));
	        	
	                newPeriodCostPosition.setValue("Cost", new Value( oldLineDoc.getValue("Cost")));
	                newPeriodCostPosition.setValue("CostCenter", new Value( oldLineDoc.getValue("CostCenter")));
	                newPeriodCostPosition.setValue("Note", new Value( oldLineDoc.getValue("Note")));
	    	     
	        	    try { 	            	             	  
	        	    	// Each position is saved on its own; a failed save is reported but does
	        	    	// not stop the loop.
	        	    	newPeriodCostPosition.save( true );  
	                
	            	} catch (DataNotFoundException ex) {} 
	            	  catch( DatastoreException ex ) {
	            		application.handleException( ex );
	            	}
	            	
	            	newPeriodCostPosition.reload();
            	}
    		}
    		
    		// The header is reloaded so it picks up the positions just saved, then saved again and
    		// opened for the user.
    		newPeriodCost.reload();
     	    newPeriodCost.save( true );
	        
	        application.showDocument( newPeriodCost );
    	
        } else if( e.getActionCommand().equals( "BookToDatev" ) ){
        	
        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
        	// Booking only proceeds when the document has a Status field at all; otherwise the
        	// command does nothing.
        	if( periodCost.hasValue("Status")){
   
        	// Defaults of 100 percent and zero difference let a document without positions pass
        	// the percentage and amount checks below.
        	double percentage = 100.0D; 
        	double sumDifference = 0.0d;
        	
        	if( periodCost.hasValue("PeriodCostPositions")){
        		
        		PeriodicCost util = new PeriodicCost( periodCost );
        		
        		// checkPeriodCostPositions returns the summed percentage in slot 0 and the
        		// difference between the positions' amounts and the overall amount in slot 1.
        		double[] array = util.checkPeriodCostPositions();
            	percentage = array[0];
            	sumDifference = array[1];
            	
            	// The difference is rounded to two decimals before the exact comparison against
            	// 0.0 below, so a leftover such as 0.004 from floating-point sums becomes 0.0 and
            	// passes.
            	Value v = new Value( sumDifference );
                v.round(2);
            	sumDifference = v.doubleValue();
            	
        	}
        	
           	String status = "";

           	if( !periodCost.getValue("Status").isNull() )
           	 status = periodCost.stringValue( "Status" );
           	else 
           	 status = ExportedDocumentStatus.NOT_INCLUDED.toString(); 
               
           	
        	// Only NOT_INCLUDED documents may be booked; for any other status a warning is shown
        	// and nothing is exported.
        	if( !periodCost.stringValue( "Status" )
    			         .equals( ExportedDocumentStatus.NOT_INCLUDED.toString() )){
        		
        	// do not allow changes with included periodCosts
      		
        	String message = 
        			application.getCaption( "Warning"
        					               ,"Included or cancelled documents may not be modified" );
          	view.showDialog(new ViewDialog((byte) 1
        			                      ,message
        			                      ,null));
        	} else {
        		// Document ist not included or cancelled
        		
        		if( periodCost.getValue("AmountTotal").isNull() || periodCost.doubleValue("AmountTotal") <= 0.0d ){
        			// export needs an amount
        			
        			
        			if( !periodCost.hasValue("PeriodCostPositions")){
        				
                		// With no amount and no positions there is nothing to book, so export is
                		// refused outright.
                		String message = 
                				application.getCaption( "Error"
                						               ,"Export of period costs without any amount not possible" );
                  		view.showDialog(new ViewDialog((byte) 2
                			                          ,message
                			                          ,null));
                	
            			return;
        			}
        			
        			// With positions but no positive AmountTotal the user is told to distribute
        			// first; this runs before the percentage check so that check sees a real
        			// total.
        			String message = 
            				application.getCaption( "Error"
            						               ,"Amounts have to be distributed over cost centers first" );
        			message += " " + application.getCaption( "Error"
						                               ,"Please perform automatic distribution of percentages" );
        			
              		view.showDialog(new ViewDialog((byte) 2
            			                          ,message
            			                          ,null));
        		return;
        		
        		}
        			
        		// The summed percentage must be exactly 100.0, with no tolerance; for example
        		// 99.99 is rejected.
        		if( percentage != 100.0D ){
        			// percentage have to be checked AFTER having a value for amountTotal
            		
            		String message = 
            				application.getCaption( "Error"
            						               ,"The sum of percentages of all positions must equal 100% before export to Datev is possible." );
            		
            		message += " " + application.getCaption( "Error"
		                                                    ,"Please perform automatic distribution of percentages" );
              		view.showDialog(new ViewDialog((byte) 2
            			                          ,message
            			                          ,null));
        			
        			return;  			
        		}
        		
        		// After rounding, any remaining difference such as 0.01 blocks the export.
        		if( sumDifference != 0.0d ){
        			// amounts have to be checked AFTER having a value for amountTotal
            		
            		String message = 
            				application.getCaption( "Error"
            						               ,"The sum of amounts of all positions must equal to overall amount before export to Datev is possible." );
              		
              		message += " " + application.getCaption( "Error"
                                                            ,"Please perform automatic distribution of percentages" );
            		
            		view.showDialog(new ViewDialog((byte) 2
            			                          ,message
            			                          ,null));        			
        			return;  			
        		}
        		
        		// The Datev customization decides whether bookings are sent at all. When it is
        		// missing, no booking happens, but the status below is still set to INCLUDED.
        		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        		Document datevConfig = projectile.getCustomization("Datev");
        		
        		String message = "";
        		
        		// Either supplier or counter account have to be set
                if( periodCost.getValue("CounterAccount" ).isNull() &&
                	periodCost.getValue("Supplier").isNull())
                {
                	// Exactly one of CounterAccount and Supplier must be set: this branch rejects
                	// neither, the next rejects both.
                	message = application.getCaption( "Error", "Either supplier or counter account have to be set");
                	view.showDialog(new ViewDialog( (byte) 2,application.getCaption("Error",message),null));
                	return;
                
                } else if( !periodCost.getValue("CounterAccount" ).isNull() &&
                	        !periodCost.getValue("Supplier").isNull())
                {
                	// Both being set is rejected with the same message as neither being set.
                	message = application.getCaption( "Error", "Either supplier or counter account have to be set");
                	view.showDialog(new ViewDialog( (byte) 2,application.getCaption("Error",message),null));
                	return;
                }
        		
        		if( datevConfig != null ){
        					
                	if( !periodCost.hasValue("PeriodCostPositions")){
                		// do a one-line booking		
            			try {
            				// Without positions the whole period cost is booked as one line. The
            				// same call with the first flag set to true is used in the cancel
            				// branch.
            				DatevExport.dokumentBuchen( periodCost , false, true );
            			
            			} catch( DatevException ex ) {
            				message = ex.toString( application );		
            			}
                		
                	} else {
                		

                		// With positions, one booking is made per group of cost account and
                		// pre-tax key rather than per original position.
                		Vector positions = this.groupedPositions( application, periodCost );
                		
                		// An empty group list, for example when no position could be loaded,
                		// aborts before any booking.
                		if( positions.size() == 0 ){
                			
                			message = 
                				application.getCaption( "Error"
                						               ,"Period cost doesn't have any positions to export" );
                  			view.showDialog(new ViewDialog((byte) 2
                			                              ,application.getCaption("Error",message)
                			                              ,null));
                			
                			return;                
                		}

                		// A DatevException on one group does not stop the remaining groups. The
                		// message field keeps only the text of the last failure.
                		for( int i = 0; i < positions.size(); i++ ){

                			Document position = (Document)positions.elementAt( i );
                			
        				try {
        					DatevExport.dokumentBuchen( position , false, true );
        					
        				} catch( DatevException ex  ) {
        					message = ex.toString( application );
        				}
                			
                		}
                		
                	}
        		
        		}
        		 
        		
			// Any booking error leaves the status unchanged, but groups already booked before the
			// error are not undone here.
			if( !message.equals("")){    			
			view.showDialog( new ViewDialog( (byte) 2
					                ,application.getCaption("Error", message)
					                ,null));
			return;  			
			}
			 
        		
        		
                // On success the status becomes INCLUDED. rightsChanged is called after the save
                // so the new status can take effect on what the user may edit.
                periodCost.setValue( "Status", new Value( ExportedDocumentStatus.INCLUDED.toString() ));
        		periodCost.save( true );
        		periodCost.rightsChanged();   	              
        		
        	}
        	
        	}
        	
        	
        } else if( e.getActionCommand().equals( "CancelToDatev" ) ){

        	// Cancelling mirrors booking, reversing the Datev entries and setting CANCELLED.
        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
        	if( periodCost.hasValue( "Status" )){
        		
               	String status = "";

               	if( !periodCost.getValue("Status").isNull() )
               	 status = periodCost.stringValue( "Status" ); 
               	else 
               	 status = ExportedDocumentStatus.NOT_INCLUDED.toString(); 
                   
        		// A NOT_INCLUDED document was never booked, so there is nothing to cancel.
        		if( periodCost.stringValue( "Status" )
			                    .equals( ExportedDocumentStatus.NOT_INCLUDED.toString() )){
        								
        		// do not allow Cancelling not previously included documents
      		
        		String message = 
        				application.getCaption( "Warning"
        						               ,"Only Included documents may be cancelled" );
            			
        		view.showDialog(new ViewDialog( (byte) 1
        				                       ,message
        				                       ,null ));
            	return;
        		}
        		 	
        		// A document already CANCELLED is refused, so the reversal is not booked twice.
        		if( periodCost.stringValue( "Status" )
        					.equals( ExportedDocumentStatus.CANCELLED.toString() )){
            	
            	String message = 
            			application.getCaption( "Warning"
            					               ,"Document has already been cancelled" );
            	view.showDialog(new ViewDialog( (byte) 1
            			                       ,message
            			                       ,null ));
            	return;
        		}
        		
        		Projectile projectile = (Projectile)application.getComponentOfType( Projectile.class );
        		Document datevConfig = projectile.getCustomization("Datev");
        		
    
        		// Unlike booking, a DatevException here is not caught, so it leaves the method
        		// before the status changes.
        		if( datevConfig != null ){
        			
            		if( !periodCost.hasValue("PeriodCostPositions")){
               			// Passing true as the first flag asks dokumentBuchen for the cancelling
               			// booking. The same granularity is used as when booking: one line, or one
               			// entry per grouped position.
               			DatevExport.dokumentBuchen( periodCost 
                                	               ,true
                                	               ,true );
            		} else {
            			
                		Vector positions = this.groupedPositions( application, periodCost );

                		for( int i = 0; i < positions.size(); i++ ){

                			Document position = (Document)positions.elementAt( i );
                			
                       		DatevExport.dokumentBuchen( position 
                                                		   ,true
                                                		   ,true );
                		}   			
            		}		
            	}               
        		 
                // The status is saved as CANCELLED without a rightsChanged call, unlike the book
                // and reset branches.
                periodCost.setValue( "Status", new Value( ExportedDocumentStatus.CANCELLED.toString() ));
                periodCost.save( true );
            	
        	}
        	
        	
        } else if( e.getActionCommand().equals( "ResetDatevState" ) ){

        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
        	if( periodCost.hasValue( "Status" )){

        		
               	String status = "";

               	if( !periodCost.getValue("Status").isNull() )
               	 status = periodCost.stringValue( "Status" ); 
               	else 
               	 status = ExportedDocumentStatus.NOT_INCLUDED.toString(); 
                   
        		// Reset is allowed only from CANCELLED, returning the document to NOT_INCLUDED so
        		// it can be edited and booked again.
        		if( !periodCost.stringValue( "Status" )
        					.equals( ExportedDocumentStatus.CANCELLED.toString() )){
            	
            	String message = 
            			application.getCaption( "Warning"
            					               ,"Only cancelled documents may be resetted" );
            	view.showDialog(new ViewDialog( (byte) 1
            			                       ,message
            			                       ,null ));
            	return;
        		}
        		
        		// Here the status is set from a plain String rather than a wrapped Value;
        		// rightsChanged follows the save so the reopened document becomes editable.
        		periodCost.setValue( "Status", ExportedDocumentStatus.NOT_INCLUDED.toString() );
        		periodCost.save( true );
        		periodCost.rightsChanged();   
        	}
      
        }  else if( e.getActionCommand().equals( "DeleteDocument" ) ){
 
        	// INCLUDED documents are refused. Otherwise a yes/no dialog carrying the action
        	// "actionEvent:DeleteDocument" is shown, and the DeleteDocumentYes branch below
        	// performs the deletion.
        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
            // allow to delete Documents only if they are not INCLUDED.
     	    if( periodCost.stringValue( "Status" ).equals( ExportedDocumentStatus.INCLUDED.toString() )){
        		
            	// Only INCLUDED blocks deletion; NOT_INCLUDED and CANCELLED documents may be
            	// deleted.
            	String message = 
            			application.getCaption( "Warning"
            					               ,"Included documents may not be deleted" );
            	view.showDialog(new ViewDialog((byte) 1
    			                   ,message
    			                   ,null ));               
     	    } else {
        		// Document is not included
     	    	view.showDialog( 
					        		new ViewDialog( (byte) 4
					        			           ,application.getCaption( "Application","Really delete the document" )
					        			           ,"actionEvent:DeleteDocument"
					        			           ,ViewDialog.yesNoOptions()
					        			           ,ViewDialog.yesNoCaptions( application ))
					        			  );
        	}
     	    
        } else if( e.getActionCommand().equals( "DeletePeriodCosts" ) ){
     	    
        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
	        // This command shows the same confirmation dialog as DeleteDocument, but without any
	        // status check.
	        view.showDialog( 
					new ViewDialog( (byte) 4
									,application.getCaption( "Application","Really delete the document" )
									,"actionEvent:DeleteDocument"
									,ViewDialog.yesNoOptions()
									,ViewDialog.yesNoCaptions( application ))
					);    			  
     	    
        } else if( e.getActionCommand().equals( "DeleteDocumentYes" ) ){    	    		
        	
        	if( periodCost.getState() == 0 ){
        		// document has not been saved
        		view.showDialog( new ViewDialog( (byte) 1
        				                        ,application.getCaption("System","Please save the Document before performing Actions with it")
        				                        ,null));
        		return;
        	}
        	
			// Deletion is the only branch that catches its own datastore and access errors and
			// reports them.
			try {
	            // The status is reset to NOT_INCLUDED, saved and the rights refreshed before the
	            // delete, so the delete always runs on a NOT_INCLUDED document.
	            periodCost.setValue( "Status", ExportedDocumentStatus.NOT_INCLUDED.toString() );
	    		periodCost.save( true );
	    		periodCost.rightsChanged();   
				// After a successful delete the calling view is closed, since its document no
				// longer exists.
				periodCost.delete(true, true, ArchiveManagerContainer.DEFAULT );
				application.close( view );

			} catch( DatastoreException ex ) {
	            application.handleException( ex );	  
			} catch( AccessException ex ) {
	            application.handleException( ex );  
			}
    	}    	
	}
	
	
	
	/**
	 * Resolves every link in PeriodCostPositions to its document, one by one in collection order.
	 * Links that fail to load are reported through handleException and left out, so an empty
	 * result can mean either no positions or none loadable.
	 */
	protected Vector getPositions( Application application, Document periodCost ){
		
		Vector result = new Vector();
		
		Collection positionsColl = periodCost.collectionValue("PeriodCostPositions");
		
		for( int i = 0; i < positionsColl.size(); i++ ){
		
			Value lineKey = new Value( positionsColl.get(i).documentLinkValue() );
			
			// Here the link keeps its default access control, unlike the loads in groupedPositions
			// and in the copy branch.
			DocumentLink link = lineKey.documentLinkValue();
			
			Document positionDoc = null;
			try {
			positionDoc = application.getDocument( link );
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			} catch( AccessException ex ) {
				application.handleException( ex );
			} 
			
			if( positionDoc != null ){

				result.addElement( positionDoc );
			}
		}
		
		return result;
	}	
	
	
	// groups positions by Datev cost account and pre-tax id, summing their AmountPartTotal
	protected Vector groupedPositions( Application application, Document periodCost ){
		
		// Positions are merged under a key of cost account and pre-tax id. The first position seen
		// for a key is copied into a new, unsaved PeriodCostPosition; later ones add only their
		// AmountPartTotal to it. For example, two positions with Datev cost account 4200 and
		// pre-tax id 9 and totals 60 and 40 become one entry under "4200-9" with 100. Its other
		// fields, such as AmountPart and PercentPart, remain those of the first position.
		Hashtable groupedPositions = new Hashtable();
		Vector result = new Vector();

		Collection positionsColl = periodCost.collectionValue("PeriodCostPositions");
		
		for( int i = 0; i < positionsColl.size(); i++ ){
		
			Value lineKey = new Value( positionsColl.get(i).documentLinkValue() );
			
			DocumentLink link = lineKey.documentLinkValue();
			
			Document positionDoc = null;
			try {
			positionDoc = application.getDocument( link );
			} catch( DatastoreException ex ) {
				application.handleException( ex );
			} catch( AccessException ex ) {
				application.handleException( ex );
			} 
			
			if( positionDoc != null ){
				
				// A missing Cost link, a Cost document that cannot be loaded, or an empty
				// DatevCostAccount all leave the empty string, so such positions share one group
				// for that part of the key.
				String costAccount = "";
				// use a String-identifier for grouping, so comparison of position-information is easier
				if( !positionDoc.getValue( "Cost" ).isNull() ){
					
					DocumentLink costLink = positionDoc.documentLinkValue("Cost");
					// Access control is turned off so the cost and tax documents can be read even
					// without the user's rights on them.
					costLink.setAccessControl( false );
					
					Document costDoc = null;
					
					try {
					costDoc = application.getDocument( costLink );
					} catch( DataNotFoundException ex ) {
						application.handleException( ex );
					} catch( AccessException ex ) {
						application.handleException( ex );
					}
					
					// Only a loaded cost document with a DatevCostAccount contributes to the key.
					if( costDoc != null )
						if( !costDoc.getValue( "DatevCostAccount" ).isNull()){
							
							costAccount = costDoc.stringValue("DatevCostAccount");
						}				
				}

				// The pre-tax id is found the same way, from the PreTax field of the ValueAddedTax
				// document, defaulting to the empty string.
				String vatID = "";
				if( !positionDoc.getValue( "ValueAddedTax" ).isNull() ){
					
					DocumentLink vatLink = positionDoc.documentLinkValue("ValueAddedTax");
					vatLink.setAccessControl( false );
					
					Document vatDoc = null;
					
					try {
					vatDoc = application.getDocument( vatLink );
					} catch( DataNotFoundException ex ) {
						application.handleException( ex );
					} catch( AccessException ex ) {
						application.handleException( ex );
					}
					
					if( vatDoc != null )
						if( !vatDoc.getValue( "PreTax" ).isNull())
							vatID = vatDoc.stringValue("PreTax");						
				}			
				
				if( costAccount != null && vatID != null ){
				
					// The hyphen separates both parts in the key, so an empty cost account and
					// pre-tax id 9 give "-9".
					String key = costAccount + "-" + vatID;
					
					if( !groupedPositions.containsKey( key ) ){

						// The group document keeps the original position's PeriodCost link.
						// setNotifyOn(false) is called before the remaining fields are copied; the
						// document is never saved here.
						Document newPeriodCostPosition = application.createDocument( "PeriodCostPosition" );
	    			
						newPeriodCostPosition.setValue("PeriodCost", positionDoc.getValue("PeriodCost"));  
						newPeriodCostPosition.setNotifyOn( false );
	                	  		
	                	newPeriodCostPosition.setValue("Description", new Value( positionDoc.getValue("Description")));
	                	newPeriodCostPosition.setValue("PercentPart", new Value( positionDoc.getValue("PercentPart")));
	                	newPeriodCostPosition.setValue("AmountPart", new Value( positionDoc.getValue("AmountPart")));
	                	newPeriodCostPosition.setValue("ValueAddedTax", new Value( positionDoc.getValue("ValueAddedTax")));
	                	newPeriodCostPosition.setValue("AmountPartTotal", new Value( positionDoc.getValue("AmountPartTotal")));
	                	
	                	newPeriodCostPosition.setValue("Cost", new Value( positionDoc.getValue("Cost")));
	                	newPeriodCostPosition.setValue("CostCenter", new Value( positionDoc.getValue("CostCenter")));
	                	
	                	newPeriodCostPosition.setValue("Note", new Value( positionDoc.getValue("Note")));
 
						groupedPositions.put( key, newPeriodCostPosition );
					} else {
						
						// Only AmountPartTotal is summed, read back as a double from the group
						// document and written as a new Value.
						Document groupedPosition = (Document)groupedPositions.get( key );
						
						double sum = groupedPosition.doubleValue("AmountPartTotal");
						sum += positionDoc.doubleValue("AmountPartTotal");
						groupedPosition.setValue("AmountPartTotal", new Value( sum ));
						
					}	
				}
			}
		}

		// The result follows the Hashtable's enumeration order, which is not the order of the
		// positions in the collection.
		Enumeration keys = groupedPositions.keys();

		while( keys.hasMoreElements() ){
			
			String key = (String)keys.nextElement();
			
			if( groupedPositions.containsKey( key )){
				
				Document doc = (Document)groupedPositions.get( key );
				result.addElement( doc );
			}
		}
			
		// The returned documents exist only in memory; the callers pass them straight to
		// DatevExport.
		return result;
	}
	
}
