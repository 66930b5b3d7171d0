package de.norvovex.views.invoice;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Fills a TemplateReplacer from an invoice. Lines are grouped into job, project, drive and misc
 * tables, then totals, tax, billing period and project fields are written.
 */
public class PrintInvoice_QMC 
{
	
	/**
	 * Write Invoice Data to the template
	 *
	 * @param template
	 * @param invoice
	 */
	public static void writeData( TemplateReplacer template, Document invoice )
	{
	     
	     // Every group is a TreeMap keyed by its printed text. Each table therefore comes out
	     // sorted by that text, and a later line with the same text replaces the earlier one
	     // instead of adding to it.
	     TreeMap<String,TreeMap<String,Value[]>> employeeJobs 	= new TreeMap<String,TreeMap<String,Value[]>>();   // all jobs per employee
	     TreeMap<String,Value[]> drives	                        = new TreeMap<String,Value[]>();	// all Drive account lines
	     TreeMap<String,Value> travels							= new TreeMap<String,Value>();		// all Travel account lines
	     TreeMap<String,Value> projects							= new TreeMap<String,Value>();		// all Project account lines
	     TreeMap<String,Value> travelCostPositions				= new TreeMap<String,Value>();		// all travel costs account lines
	     TreeMap<String,Value> miscPositions					= new TreeMap<String,Value>();
	     
	
	     Application application = invoice.getApplication();
	     
	     // Wrap InvoiceHeader document to get hold
	     // of lines etc.
	     //
	     InvoiceHeader invUtil = new InvoiceHeader(invoice);
	     
	     // Enumerate all invoice lines
	     //
	     CollectionDocument allLines = invUtil.getLines();
	     int countLines = allLines.getDocumentCount();
	     
	     
	     //Precision of the prices in the template
	     //
	     int precision = 2;
	     
	//Get Projectile Instance
       	Projectile projectile = (Projectile)application.getData( "Projectile" );        	
       	//Get the project from the invoice
       	Document projectDocument = null;
       	Document projectCurrency = null;
       	
        //Project currency different from system default currency
       	boolean setProjectCurrency = false;
       	// This value stays 1.0 throughout this method, so the totals written below are the invoice
       	// values unscaled.
       	double projectCurrencyRate = 1.0;

       	//Get the project
       	if( !invoice.getValue("Project").isNull() ) {
       		try {
                DocumentLink projectLink = invoice.documentLinkValue("Project");
                // Access control is switched off on the link so it resolves regardless of the
                // current user's rights. The same is done for every link below.
                projectLink.setAccessControl(false);
	       		projectDocument = application.getDocument(projectLink);
				if( projectDocument != null && projectDocument.hasValue("Currency") && !projectDocument.getValue("Currency").isNull() ) {
			       	projectCurrency = application.getDocument( projectDocument.documentLinkValue("Currency")); 			
				}
			} catch (AccessException e) {
				application.handleException(e);
			} catch (DatastoreException e) {
				application.handleException(e);
			}	       		
       	}
       	
       	if( projectCurrency != null ) {
			// The project currency is used only when its currency code differs from the system
			// default. Otherwise the default's precision and print constant apply, and the same
			// happens when the project has no currency.
			if( !projectCurrency.stringValue("Currency").equals( projectile.getDefaultCurrency().stringValue("Currency")) ) {
				setProjectCurrency = true;	
			}	       	
       	}
	
		
		int printPrecision = 2;
		
     	//Get currency of the invoice
     	String Currency = "";
     	String Waehrung = "";
     	
     	if( !setProjectCurrency ) {
        	//Get the currency precision from system default currency
        	printPrecision = projectile.getDefaultCurrency().intValue( "CurrencyPrecision" ); 
	     	Currency = projectile.getDefaultCurrency().stringValue( "PrintConstant" );
	     	Waehrung = Currency;  		
     	} else { 
        	//Get the currency precision from project currency
        	printPrecision = projectCurrency.intValue( "CurrencyPrecision" ); 
	     	Currency = projectCurrency.stringValue( "PrintConstant" );
	     	Waehrung = Currency;  		
     	}
     	
     	
     	//Test for Euro character setting 
     	//
     	Document customization = projectile.getCustomization( "Projectile" );
     	if( customization != null ) {
            // The euro symbol replaces only the printed currency, and only when the print constant
            // is exactly "EUR". Currency itself stays unchanged.
            if (    customization.hasValue("PrintEuroSymbol") 
            	 && customization.booleanValue("PrintEuroSymbol")
            	 && Currency.equals("EUR") ) {  //Currency is euro
            	//Use Euro symbol 
            	//
            	Waehrung = "\\'80";              
            }
     	}
     	
     	
     	//Invoice date, if not set take now
     	DateTime invoicePrintDate = new DateTime();
        if( !invoice.getValue("InvoiceDate").isNull() ) {
           invoicePrintDate = invoice.dateValue("InvoiceDate");
       }	
     	
	     
	     //Get the invoice totals
	     double countMwSt = 0.0d;
	     // The totals come from the invoice header fields, not from summing the lines printed
	     // below.
	     double netTotal = invoice.doubleValue( "InvoiceAmount" );
	     double grossTotal = invoice.doubleValue( "InvoiceTotal" );
	     
	     
	 	 //Replace the currency symbol
	 	 template.replace( "Waehrung", Waehrung );


     
         // Enumerate all lines of the invoice document 
     	 // and add them to the groups (in the TreeMaps)
     	 //
     	 String NL = "\\line";
     	 for( int lineNo = 0; lineNo < countLines; lineNo++ ) {


     	 	//Get the invoice line document
     	 	Document invoiceLine = allLines.getDocument(lineNo);
     	 	
     	 	//Get the source document if available
     	 	Document sourceDocument = null;
           
     	 	
            // A missing source document is not an error here. DataNotFoundException is ignored,
            // sourceDocument stays null, and the line is handled as one without a source.
            try {
         	   DocumentLink IncomingInvoiceLink = invoiceLine.getValue("Source").documentLinkValue();
         	   if( IncomingInvoiceLink != null ) {
         		   //dont look at line access control
         		   IncomingInvoiceLink.setAccessControl(false);
         		   sourceDocument = application.getDocument(IncomingInvoiceLink);
         	   }     	   
       	   		
            } catch (DataNotFoundException e) {
          	   
            } catch (DatastoreException e) {
         		application.handleException(e);
         	} catch (AccessException e) {
         		application.handleException(e);
  			}     
            
     	 	
            //put the line in the correct group
     		if( sourceDocument != null ){
	     	 	if( sourceDocument.getType().equals("Job") ) {
	
	     	 		//The name of the employee and the job
		 		 	String NamePosition = "";
	     	 		NamePosition = "";
		
		 		 	//Get Employee
		 		 	if( !sourceDocument.getValue( "Employee" ).isNull() ){
		 				NamePosition = "";
				        Document employeeDocument = null;
				        DocumentLink employeeLink = sourceDocument.documentLinkValue("Employee");
		           	   	employeeLink.setAccessControl(false);
		                try {
		             	   employeeDocument = application.getDocument(employeeLink);
		                } catch (DataNotFoundException e) {
		                } catch (DatastoreException e) {
		             		application.handleException(e);
		             	} catch (AccessException e) {
		             		application.handleException(e);
		     			}     	
				        if( employeeDocument != null ) {
			        		if( !employeeDocument.getValue( "FirstName" ).isNull() ) {
			        			NamePosition += employeeDocument.stringValue( "FirstName" );
			                }
			        		if( !employeeDocument.getValue( "Name" ).isNull() ) {
			        			NamePosition += " " + employeeDocument.stringValue( "Name" );        			
				            }       			
			        	}
		
		
			        	//Get Time Worked
				        //
			        	double hoursPerDay = 8.0d;
					   	if( employeeDocument != null ) {
			   			 	 // Working time is taken for the current date, not for the date of the
			   			 	 // job.
			   			 	 Employee util = new Employee(employeeDocument);
			   			 	 hoursPerDay = util.getWorkingTimeDay(new DateTime());                          
				   		 }
			   		 	// Falls back to 8 hours when the employee has no usable working time, so
			   		 	// the division below never divides by zero or by a negative value.
			   		 	if( hoursPerDay <= 0.0 ) { 
			   		 		hoursPerDay = 8.0;
			   		 	}
				   		
		
		 		 		String ReasonPosition 		= sourceDocument.stringValue("Description");
		 		 		// Hours become days: 20 hours at 8 hours per day give 2.5 units, printed
		 		 		// below with the "TW" suffix.
		 		 		double NumberOfPositions 	= invoiceLine.doubleValue("Hours") / hoursPerDay;
		 		 		double AmountExternal 		= invoiceLine.doubleValue("AmountExternal");
		 		 		double OnePositionPrice 	= 0d;
		 		 		OnePositionPrice = invoiceLine.doubleValue("AmountExternal");
		  		 		if( NumberOfPositions > 0.0 ){
		  		 			// The unit price is the line amount spread over the days, so 1000.00
		  		 			// for 2.5 days gives 400.00. With zero or negative hours the whole
		  		 			// amount stays as the unit price, which avoids dividing by zero.
		  		 			OnePositionPrice = OnePositionPrice / NumberOfPositions;
		  		 		}
		
		 		 		//Create value array of the position
		 	 	 		//
		 		 		Value jobValues[] = new Value[3];
		   		 		jobValues[0] = new Value( NumberOfPositions );
		   		 		jobValues[1] = new Value( OnePositionPrice );
		   		 		jobValues[2] = new Value( AmountExternal );
		
		  		 		//Put the value array into the map
		  		 		//
		  		 		if( !employeeJobs.containsKey(NamePosition) ){  
			 	 			TreeMap<String,Value[]> onePerson = new TreeMap<String,Value[]>();
			 	 			onePerson.put(ReasonPosition, jobValues);
		  		 			employeeJobs.put( NamePosition, onePerson );
		  		 		} else {  //add the job to the employee map list
			 	 			TreeMap<String,Value[]> onePerson = employeeJobs.get(NamePosition);
		  		 			onePerson.put( ReasonPosition, jobValues );
		  		 			employeeJobs.put( NamePosition, onePerson );	  		 			
		  		 		}
	
		 		 	}
	     	 	} else if( sourceDocument.getType().equals("Drive") ) {
	     	 		// The drive
		 		 	String NamePosition = "";
	     	 		double NumberOfPositions = 0d;
		 		 	double PositionAmount = 0d;  //netAmount for one position
		 		 	double OnePositionPrice = 0d;
	     	 		
	     	 		// The purpose of the trip
		 			NamePosition = "";
	     	 		NamePosition += "Fahrt";		//Text for Fahrt
	     	 		if( !sourceDocument.getValue("Route").isNull() ){
	     	 			NamePosition += " " + sourceDocument.stringValue("Route");
	     	 		}
	     	 		if( !sourceDocument.getValue("Purpose").isNull() ){
	     	 			NamePosition += " " + sourceDocument.stringValue("Purpose");
	     	 		}
	     	 		
	     	 		// The distance
	     	 		if( !sourceDocument.getValue("Distance").isNull() ) {
	     	 			NumberOfPositions = sourceDocument.doubleValue("Distance");
	     	 		}
	     	 		
	     	 		// The price
	     	 		if( !sourceDocument.getValue("Amount").isNull() ){               			
	     	 			PositionAmount = sourceDocument.doubleValue("Amount");
	     	 			OnePositionPrice = PositionAmount;
	              		if( NumberOfPositions > 0.0 ){
	              			// The per-kilometre price comes from the drive document itself, so
	              			// 50.00 over 125 km gives 0.40. Unlike the other groups, the drive
	              			// amount is read from the source document, not from the invoice line's
	              			// AmountExternal.
	              			OnePositionPrice = PositionAmount / NumberOfPositions;
	              		}
	     	 		}
	     	 		
	     	 		//Create value array of the position
	     	 		//
	     	 		Value driveValues[] = new Value[3];
	     	 		driveValues[0] = new Value( NumberOfPositions );
	     	 		driveValues[1] = new Value( OnePositionPrice );
	     	 		driveValues[2] = new Value( PositionAmount );
	     	 		
	     	 		//Put the value array into the map
	     	 		drives.put( NamePosition, driveValues );	     	 	
	     	 		
	     	 	} else if( sourceDocument.getType().equals("Travel") ) {
	

	     	 		//The name of the reason and total
		 		 	String NamePosition = "";
	     	 		
		 		 	// Falls back to the invoice line description only when both destination and
		 		 	// purpose are empty.
		 		 	if( sourceDocument.getValue("Destination").isNull() && sourceDocument.getValue("Purpose").isNull() ){
		 		 		NamePosition = invoiceLine.stringValue("Description");
		 		 	} else {
		 		 		//The destination and purpose of the travel
		     	 		NamePosition = "";
		     	 		NamePosition += "Reise";
			 		 	if( !sourceDocument.getValue( "Destination" ).isNull() ){
			 				NamePosition += " " + sourceDocument.stringValue( "Destination" );
			                }
			 		 	if( !sourceDocument.getValue( "Purpose" ).isNull() ){
			 				NamePosition += " " + sourceDocument.stringValue( "Purpose" );
			                } 			 		 	
		 		 	}
	
	 		 		double AmountExternal = 0d;
	 		 		
	 		 		AmountExternal = invoiceLine.doubleValue("AmountExternal");
	 		 		
	  		 		
		
		 		 	//Put the total into the map
		 		 	//
		 		 	travels.put( NamePosition, new Value(AmountExternal) );
	     	 		     	 		
	     	 	} else {
	
	     	 		// Only Receipt, DirectCost, ItemSheet, ForeignInvoiceLine and Project sources
	     	 		// are printed from this branch. A source of any other type adds no row.
	     	 		if( sourceDocument.getType().equals("Receipt")){
	
	     	 			String NamePosition = "";
	     	 			double AmountExternal = 0d;
	
	     	 			NamePosition = "";
	     	 			// Without a description the key stays empty and the row is skipped when
	     	 			// the table is written.
	     	 			if( !invoiceLine.getValue( "Description" ).isNull() ){
	     	 				NamePosition = invoiceLine.stringValue("Description");
	     	 			}
	     	 			AmountExternal = invoiceLine.doubleValue("AmountExternal");
	
	     	 			
	     	 			// Test for travel cost
	     				// if so put to the travel cost lines
	     				// otherwise to the misc lines
	     				if( isTravelCost( invoiceLine ) ) { 
	     					// Two receipt lines with the same description collapse into one row
	     					// holding the later amount.
	     					travelCostPositions.put( NamePosition, new Value( AmountExternal ) );        					
	     				} else {
	     					miscPositions.put( NamePosition, new Value( AmountExternal ) );     					     					
	     				}
	     				
	     	 			
	     	 		}
	     	 		
	     	 		if( sourceDocument.getType().equals("DirectCost")){
	     	 			String NamePosition = "";
	     	 			double AmountExternal = 0d;
	
	     	 			NamePosition = "";
	     	 			if( !invoiceLine.getValue( "Description" ).isNull() ){
	     	 				NamePosition = invoiceLine.stringValue("Description");
	     	 			}
	     	 			AmountExternal = invoiceLine.doubleValue("AmountExternal");
	
	     	 			// Test for travel cost
	     				// if so put to the travel cost lines
	     				// otherwise to the misc lines
	     				if( isTravelCost( invoiceLine ) ) {         					
	     					travelCostPositions.put( NamePosition, new Value( AmountExternal ) );
	     				} else {
	     					miscPositions.put( NamePosition, new Value( AmountExternal ) );     					     					
	     				}

	     	 		} else
	     	 		if( sourceDocument.getType().equals("ItemSheet")){
	     	 			String NamePosition = "";
	     	 			double AmountExternal = 0d;
	
	     	 			NamePosition = "";
	     	 			if( !invoiceLine.getValue( "Description" ).isNull() ){
	     	 				NamePosition = invoiceLine.stringValue("Description");
	     	 			}
	     	 			AmountExternal = invoiceLine.doubleValue("AmountExternal");
	
	     	 			// Test for travel cost
	     				// if so put to the travel cost lines
	     				// otherwise to the misc lines
	     				if( isTravelCost( invoiceLine ) ) {         					
	     					travelCostPositions.put( NamePosition, new Value( AmountExternal ) );
	     				} else {
	     					miscPositions.put( NamePosition, new Value( AmountExternal ) );     					     					
	     				}	
	     				

	     	 		} else
	     	 		if( sourceDocument.getType().equals("ForeignInvoiceLine")){
	     	 			String NamePosition = "";
	     	 			double AmountExternal = 0d;
	
	     	 			NamePosition = "";
	     	 			if( !invoiceLine.getValue( "Description" ).isNull() ){
	     	 				NamePosition = invoiceLine.stringValue("Description");
	     	 			}
	     	 			AmountExternal = invoiceLine.doubleValue("AmountExternal");
	     	 			
	     	 			// Test for travel cost
	     				// if so put to the travel cost lines
	     				// otherwise to the misc lines
	     				if( isTravelCost( invoiceLine ) ) {         					
	     					travelCostPositions.put( NamePosition, new Value( AmountExternal ) );
	     				} else {
	     					miscPositions.put( NamePosition, new Value( AmountExternal ) );     					     					
	     				}
	     	 		
	     	 		} else if( sourceDocument.getType().equals("Project")){

	     	 			String name = "";	     	 			
	     	 			double price = 0d;

	     	 			if( !invoiceLine.getValue( "Description" ).isNull() ){
	     	 				name = invoiceLine.stringValue("Description");
	     	 			}
	     	 			price = invoiceLine.doubleValue("AmountExternal");
	     	 			
	     	 			projects.put( name, new Value( price ) );
	     	 		
	     	 		}	
	     	 	}
     		} else {  //no source document available, we assume this is from a misc job
     			// This branch also takes lines whose source link was set but could not be found.
     			String name = "";	     	 			
     			double price = 0d;

     			if( !invoiceLine.getValue( "Description" ).isNull() ){
     				name = invoiceLine.stringValue("Description");
     			}
     			price = invoiceLine.doubleValue("AmountExternal");
     			
     			// Test for travel cost
 				// if so put to the travel cost lines
 				// otherwise to the misc lines
 				if( isTravelCost( invoiceLine ) ) {      					
 					travelCostPositions.put( name, new Value( price ) );
 				} else {
 					miscPositions.put( name, new Value( price ) );     					     					
 				}
 				
     		}

     	}//for all invoice lines
     	 
     	 
     	
     	 
     	 
     	 
     // Now begin to enumerate all groups	 
	 
 	 // Collect all team members for one line
 	 //
 	 Vector<String> teamMember = new Vector<String>();
 	 
 	 //Create the Employee jobs portions
 	 //
	 Iterator itPerson = employeeJobs.keySet().iterator();
	 while( itPerson.hasNext() ){
		String NamePosition = (String)itPerson.next();
	 	// An empty key, for example from an employee document that could not be read, drops that
	 	// whole block. Every loop below follows the same rule.
	 	if( NamePosition == null || NamePosition.equals("") ) continue;	 			
		
		teamMember.addElement(NamePosition);
		
		String LeistungenPositionID = "\\b Leistungen " + NamePosition + ":";
 		String AnzahlPositionID = "\\b Anzahl:";
 		String AlaPositionID = "\\b Preis:";
 		String Preis2PositionID = "\\b Gesamt:";
 		
 		// Each run of replacePosition calls fills one row of the named table in call order. This
 		// header row must therefore come before the job rows of the same employee, and all five
 		// columns must be set for every row.
 		template.replacePosition("Jobs", "NamePosition", LeistungenPositionID);
 		template.replacePosition("Jobs", "Anzahl", AnzahlPositionID);
 		template.replacePosition("Jobs", "Ala", " ");	 		
 		template.replacePosition("Jobs", "Preis", AlaPositionID);
 		template.replacePosition("Jobs", "Gesamt", Preis2PositionID);
 		
		
 		//Create one position per Job
 		//
		TreeMap<String,Value[]> onePerson = employeeJobs.get(NamePosition);
		Iterator itJob = onePerson.keySet().iterator();
 		while( itJob.hasNext() ){
 			String ReasonPosition = (String)itJob.next();
 			
 			// 0 = positions
 			// 1 = position price
 			// 2 = whole position price
 			//
 			Value[] jobValues = onePerson.get(ReasonPosition);
 			
 			double AnzahlPosition = 0d;
 			double Preis1Position = 0d;
 			double Preis2Position = 0d;
 			
 			AnzahlPosition = jobValues[0].doubleValue();
 			Preis1Position = jobValues[1].doubleValue();
 			Preis2Position = jobValues[2].doubleValue();
 			
 			
		//write the position into the template
		//
		template.replacePosition("Jobs", "NamePosition", ReasonPosition);
		// Count and prices of rows are printed with two decimals whatever the currency precision;
		// only the totals below use printPrecision.
		template.replacePosition("Jobs", "Anzahl", StringUtils.printPrecision(AnzahlPosition, 2) + " TW");
		template.replacePosition("Jobs", "Ala", "\\'e0");	 			
		template.replacePosition("Jobs", "Preis", StringUtils.printPrecision(Preis1Position, 2) + " " + Waehrung);
		template.replacePosition("Jobs", "Gesamt", StringUtils.printPrecision(Preis2Position, 2) + " " + Waehrung);		
 			
 		}//for each job of the current employee
 		
	 }//for all employee in the jobs list
	 
	 
	 // Empty table hack:
	 //
	 if( employeeJobs.size() < 0  &&  projects.size() > 0  ) {
		 template.replacePosition("Jobs", "NamePosition", " ");
		 template.replacePosition("Jobs", "Anzahl", " ");
		 template.replacePosition("Jobs", "Ala", " ");	 		
		 template.replacePosition("Jobs", "Preis", " ");
		 template.replacePosition("Jobs", "Gesamt", " ");		 
	 }
	 
	 
	 //Create the projects portions
	 //
	 Iterator itPro = projects.keySet().iterator();
	 while( itPro.hasNext() ){
		String NamePro = (String)itPro.next();
	 	if( NamePro == null || NamePro.equals("") ) continue;	 			
		
		
		Value ProValue = projects.get( NamePro );
		double PreisGesamtPosition = 0;
		if( ProValue != null ) {
			PreisGesamtPosition = ProValue.doubleValue();
		}
		
 		template.replacePosition("Jobs", "NamePosition", NamePro);
 		template.replacePosition("Jobs", "Anzahl", " ");
 		template.replacePosition("Jobs", "Ala", " ");	 		
 		template.replacePosition("Jobs", "Preis", " ");
 		template.replacePosition("Jobs", "Gesamt", StringUtils.printPrecision(PreisGesamtPosition, 2) + " " + Waehrung);


	 }
	 
	 // Empty table hack:
	 //
	 if( employeeJobs.size() < 1 && projects.size() < 1  ) {
		 // Writes one blank row when neither jobs nor projects produced any row.
		 template.replacePosition("Jobs", "NamePosition", " ");
		 template.replacePosition("Jobs", "Anzahl", " ");
		 template.replacePosition("Jobs", "Ala", " ");	 		
		 template.replacePosition("Jobs", "Preis", " ");
		 template.replacePosition("Jobs", "Gesamt", " ");		 
	 }	 
	 
 	    
 	 //Create the Travel portions
	 //
	 boolean positionNotEmpty = false;
	 int countAll = 0;
	 Iterator itTravels = travels.keySet().iterator();
	 // Travel rows and travel cost rows share the "Drives" table with the drive rows. They leave
	 // the count blank and show the same total in both price columns.
	 while( itTravels.hasNext() ){
		String NamePosition = (String)itTravels.next();
	 	if( NamePosition == null || NamePosition.equals("") ) continue;	 			
		
		Value PositionValue = travels.get( NamePosition );
		
	     double PreisGesamtPosition = 0;
	 	 //Get position price
	 	 if( PositionValue != null ) {
	 		 PreisGesamtPosition = PositionValue.doubleValue();
	 	 }
		
		
        //write the position into the template
        //
        template.replacePosition("Drives", "NamePosition", NamePosition);
        template.replacePosition("Drives", "Anzahl", " ");
        template.replacePosition("Drives", "Ala", "\\'e0");	 			
        template.replacePosition("Drives", "Preis",  StringUtils.printPrecision(PreisGesamtPosition, 2) + " " + Waehrung );
        template.replacePosition("Drives", "Gesamt",  StringUtils.printPrecision(PreisGesamtPosition, 2) + " " + Waehrung );
       
        countAll++;
        positionNotEmpty = true;        
        
	 }//for all travels in the map	 
	 
		 
    //Create the drive information
    //
	 Iterator itDrive = drives.keySet().iterator();
	 while( itDrive.hasNext() ){
		String NamePosition = (String)itDrive.next();
	 	if( NamePosition == null || NamePosition.equals("") ) continue;	 			
		
		// 0 = positions
		// 1 = position price
		// 2 = whole position price
		//
		Value[] driveValues = drives.get(NamePosition);
		
		double AnzahlPosition = 0d;
		double Preis1Position = 0d;
		double Preis2Position = 0d;
		
		AnzahlPosition = driveValues[0].doubleValue();
		Preis1Position = driveValues[1].doubleValue();
		Preis2Position = driveValues[2].doubleValue();
		
		
		//write the position into the template
		//
		template.replacePosition("Drives", "NamePosition", NamePosition);
		template.replacePosition("Drives", "Anzahl", StringUtils.printPrecision(AnzahlPosition, 2) + " km");
		template.replacePosition("Drives", "Ala", "\\'e0");	 			
		template.replacePosition("Drives", "Preis", StringUtils.printPrecision(Preis1Position, 2) + " " + Waehrung);
		template.replacePosition("Drives", "Gesamt", StringUtils.printPrecision(Preis2Position, 2) + " " + Waehrung);		
		
		
        positionNotEmpty = true;

	 }//for all drive positions in the map
	 
	 
	 //Create the travel costs portions
	 //
	 int countTC = 0;
	 Iterator itTravelCosts = travelCostPositions.keySet().iterator();
	 while( itTravelCosts.hasNext() ){
		String NamePosition = (String)itTravelCosts.next();
	 	if( NamePosition == null || NamePosition.equals("") ) continue;	 			
		
		Value PositionValue = travelCostPositions.get( NamePosition );
		
	     double PreisGesamtPosition = 0;
	 	 //Get position price
	 	 if( PositionValue != null ) {
	 		 PreisGesamtPosition = PositionValue.doubleValue();
	 	 }
		
		
        //write the position into the template
        //
        template.replacePosition("Drives", "NamePosition", NamePosition);
        template.replacePosition("Drives", "Anzahl", " ");
        template.replacePosition("Drives", "Ala", "\\'e0");	 			
        template.replacePosition("Drives", "Preis",  StringUtils.printPrecision(PreisGesamtPosition, 2) + " " + Waehrung );
        template.replacePosition("Drives", "Gesamt",  StringUtils.printPrecision(PreisGesamtPosition, 2) + " " + Waehrung );
       
        countTC++;
        positionNotEmpty = true;        
	 }//for all travel cost positions in the map
	 
	 // When none of travels, drives and travel costs wrote a row, one blank row is written so the
	 // table's positions are still filled.
	 if( !positionNotEmpty ){
		 template.replacePosition("Drives", "NamePosition", " ");
		 template.replacePosition("Drives", "Anzahl", " ");
		 template.replacePosition("Drives", "Ala", " ");	 		
		 template.replacePosition("Drives", "Preis", " ");
		 template.replacePosition("Drives", "Gesamt", " ");		     	
	 }
	 
	 
	 //Create the other portions
	 //
	 Iterator itPositions = miscPositions.keySet().iterator();
	 while( itPositions.hasNext() ){
		String NamePosition = (String)itPositions.next();
	 	if( NamePosition == null || NamePosition.equals("") ) continue;	 			
		
		// The "Misc" table has no "Anzahl" column, so only four positions are filled per row.
		Value PositionValue = miscPositions.get( NamePosition );
		
     	 //write the position into the template
     	 //
		 template.replacePosition("Misc", "NamePosition", NamePosition);
		 template.replacePosition("Misc", "Ala", "\\'e0");	 			
		 template.replacePosition("Misc", "Preis",  StringUtils.printPrecision(PositionValue.doubleValue(), 2) + " " + Waehrung );
		 template.replacePosition("Misc", "Gesamt",  StringUtils.printPrecision(PositionValue.doubleValue(), 2) + " " + Waehrung );
	 }
	 
	 // Empty table hack:
	 //
	 if( miscPositions.size() < 1 ) {
		 template.replacePosition("Misc", "NamePosition", " ");
		 template.replacePosition("Misc", "Ala", " ");	 		
		 template.replacePosition("Misc", "Preis", " ");
		 template.replacePosition("Misc", "Gesamt", " ");		 
	 }


 	 //Write all team members in a line
 	 //
	 String strTeamMember = "";
	 // The team line lists the employee names in the sorted key order of employeeJobs, joined by
	 // ", ", so three names give "A, B, C".
	 for ( int i = 0; i < teamMember.size(); i++ ){
	 	strTeamMember += teamMember.elementAt(i);
	 	if (i < teamMember.size()-1) {
	 		strTeamMember += ", ";
	 	}
	 }		 
 	 template.replace( "Team", strTeamMember );
	 
	 
	//Set MwSt
	//
    //
    DocumentLink mwstLink = invoice.documentLinkValue("ValueAddedTax");
    if (mwstLink != null) mwstLink.setAccessControl(false);
    Document mwstDocument = null;
	
    try {
		mwstDocument = mwstLink == null ? null : application.getDocument(mwstLink);
	} catch (AccessException e) {
		application.handleException(e);
	} catch (DataNotFoundException e) {
		application.handleException(e);
	}
	
    double mwsta = 0.0;
	if( mwstDocument != null ) {
		mwsta = mwstDocument.doubleValue( "TaxAmount" );
	}
	
	// Written before mwsta is overwritten below. This placeholder gets the TaxAmount of the tax
	// document, or 0.0 when that document could not be read.
	template.replace( "MwSt", new Value(mwsta).stringValue() );
	
	//Tax amount as difference of the rounded totals
	//
	mwsta = Value.round(grossTotal, printPrecision) - Value.round(netTotal, printPrecision);
	
	//Write the overall values
	//
	template.replace( "Mehrwertsteueraufschlag",  StringUtils.printPrecision(mwsta * projectCurrencyRate, printPrecision) );
	template.replace( "Nettobetrag",  StringUtils.printPrecision(netTotal * projectCurrencyRate, printPrecision) );
	// The net total is multiplied by fixed tax rates: a net of 1000.00 gives 70.00 here and 160.00
	// on the next line.
	template.replace( "MwSt07",  StringUtils.printPrecision(netTotal * projectCurrencyRate * 0.07, printPrecision) );
	template.replace( "MwSt16",  StringUtils.printPrecision(netTotal * projectCurrencyRate * 0.16, printPrecision) );
	template.replace( "Gesamtbetrag",  StringUtils.printPrecision(grossTotal * projectCurrencyRate, printPrecision) );
	
	
	
	//Begin of billing period
	//
	DateTime dateBegin = null;
	DateTime dateEnd = null;
	//
	// Begin of the invoice
	if( !invoice.getValue("DateBegin").isNull() ){
		dateBegin = invoice.dateValue("DateBegin");
		if( dateBegin != null ) {
			template.replace("RechnungsBeginn", dateBegin.getDateString() );
		}
	}
	//End of the invoice
	if( !invoice.getValue("DateEnd").isNull() ){
		dateEnd = invoice.dateValue("DateEnd");	
		if( dateEnd != null ) {
			template.replace("RechnungsEnde", dateEnd.getDateString() );
		}
	}
	
	//Information about the project
	String ProjektNummer = "";
	String ProjektBezeichnung = "";
	String ProjektArt = "";
	String ProjektQMCNummer = "";
	String ProjektManager = "";
	
	// Without a project, all project fields and the manager name are written as empty strings.
	if( !invoice.getValue("Project").isNull() ){	    
		try {
	        DocumentLink p = invoice.documentLinkValue("Project");
	        p.setAccessControl(false);
			projectDocument = application.getDocument(p);
	
		ProjektNummer = projectDocument.stringValue( "Project" );
		ProjektBezeichnung = projectDocument.stringValue( "Description" );
		if( !projectDocument.getValue("Category").isNull() ){
			ProjektArt = projectDocument.stringValue( "Category" );
		}
		if( projectDocument.hasValue("Number") ) {
			if( !projectDocument.getValue("Number").isNull() ) {
				ProjektQMCNummer = projectDocument.stringValue( "Number" );
			}
		}
		  
		//Get senior project manager
		Project projectUtil = projectile.createProject(projectDocument);
		Collection managers = projectUtil.getProjectManagers();
		if( managers.size() > 0 ) {
			// Only the first entry of the managers collection is printed.
			DocumentLink managerLink = managers.get(0).documentLinkValue();
			Document manager = null;
			//dont look at line access control
			managerLink.setAccessControl(false);
			try {
				manager = application.getDocument(managerLink);
			} catch (AccessException e) {
			} catch (DatastoreException e) {
				application.handleException(e);
			}
			
			if( manager != null ) {
				if( manager.hasValue("FirstName") ) {
					if( !manager.getValue( "FirstName" ).isNull() ) {
						ProjektManager += manager.stringValue( "FirstName" );
					}        		
				}
				
				if( manager.hasValue("Name") ) {
					if( !manager.getValue( "Name" ).isNull() ) {
						// With no first name, the manager name starts with a space.
						ProjektManager += " " + manager.stringValue( "Name" );        			
					}        		
				}
			}
		}
	
		} catch (AccessException e) {
		} catch (DataNotFoundException e1) {
		}
	}
	
	//Write the project manager
	template.replace( "ManagerName", ProjektManager );
	
	String RechnungsNummer = "";
	RechnungsNummer = invoice.stringValue( "Description" );
	
	String Rechnungsschluessel = "";
	Rechnungsschluessel = invoice.stringValue( "Invoice" );	
	
	
	
	template.replace( "ProjektNummer", ProjektNummer );
	template.replace( "ProjektQMCNummer", ProjektQMCNummer );
	template.replace( "ProjektBezeichnung", ProjektBezeichnung );
	template.replace( "ProjektArt", ProjektArt );
	template.replace( "RechnungsNummer", RechnungsNummer );
	template.replace( "RechnungsSchluessel", Rechnungsschluessel );
	
	
	}
	
	      /**
         *    Checks whether the given invoice line is associated
         *    with a travel cost keyed account. 
         *    
         *    Make sure the document has been fetched with
         *    access control switched off as not to miss
         *    any relevant account values
         *
         *    @param  line     the line document (must include all values/links)
         *  @return true if the account is a travel cost account
         *
         */
        private static boolean isTravelCost( Document line ) { 
        	
        	boolean isTravelCost = false;
        	
        	if( !line.getValue("Cost").isNull() ) {
        		DocumentLink costLink = line.documentLinkValue("Cost");
        		costLink.setAccessControl(false);
        	
        		String accountKey = costLink.getKey(0);
        		// A line counts as travel cost only when the first key of its Cost link starts
        		// with "02.". A line without a Cost value is never a travel cost.
        		if( accountKey.startsWith( "02." ) ) {
        			isTravelCost = true;
        		}
        	}
        	
        	return isTravelCost;
        	
        }

}
