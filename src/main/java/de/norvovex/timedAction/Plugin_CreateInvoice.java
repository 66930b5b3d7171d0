/*
 * Turns each project invoice plan that is due today into a saved invoice header and its invoice
 * lines, as a timed action plugin. getSources selects the plans whose CreateInvoiceDate is today.
 * performAction then takes each plan, loads its project, and builds and saves a header from the
 * plan's dates, tax and billing period. After that it walks the plan's positions. Fixed, Partial
 * and Closing positions each become one new line linked to the header. Expense positions gather
 * project entries through getProjectData and its per-type collectors, which fill a shared
 * Hashtable keyed by type; those lines are scaled to the position's Min, Max or Fixed amount and
 * then saved. A failed project load or header save ends the run, while other caught failures are
 * logged and the loops move on.
 */
package de.norvovex.timedAction;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.Server;
import com.infodesire.v20.application.TimedActionManager;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.project.InvoiceLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.templates.application.ActionListener_InvoiceHeader;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances keep the application given at construction. The per-type collectors use that field for
 * logging and for creating their collections, while performAction works with its own application
 * argument, which shadows the field inside it.
 */
class Plugin_CreateInvoice implements TimedActionPlugin
{
	/**
	 * Initialised through Server.getServer() during field initialisation, which runs before the
	 * constructor body assigns the other two fields.
	 */
	protected TimedActionManager manager      = Server.getServer().getTimedActionManager();
 	protected TimedAction2       timedActions;
	protected Application        application;
	
	public Plugin_CreateInvoice(Application application, TimedAction2 timedActions)
	{
		this.timedActions = timedActions;
		this.application  = application;
	}

    /**
     * Returns true if the option of the action is "CreateInvoice".
     */
    public boolean doesHandle(Document action)
    {
        // hasValue and the null check both run before equals, so an action with no Option, or with
        // a null one, returns false instead of throwing.
        if (action.hasValue("Option") && action.stringValue("Option") != null && action.stringValue("Option").equals("CreateInvoice"))
        {
            return true;
        } 
        return false;
    }
	/**
	 * Returns true if one action is performed for every recipient.
	 */

	public boolean isActionSplittedByUsers(Document action)
	{
		// Constant false, whatever the action holds.
		return false;
	}
	/** 
	 * Returns an empty recipient collection; this action has no recipients.
	 */

	public CollectionDocument getRecipients(Application application, 
											Document   action,
											Document   source)
	{
		// Builds a fresh collection on every call, with an empty caption and no documents.
		return new CollectionDocumentImpl(application, "");
	}
	/**
	 * Creates an invoice with its positions from the given project invoice plan.
	 */
		
	public void performAction(Application    application,
							  Document       action, 
							  Document       projectInvoicePlan, 
							  CollectionDocument   receipients, 
							  Hashtable mailTable) 
	{
		DocumentLink projectLink = projectInvoicePlan.documentLinkValue("Project");
		projectLink.setAccessControl(false);
		Document    project = null;

		try
		{
		    // If the project cannot be loaded, the error is logged and the method returns before
		    // any header is created, so nothing at all is written for this plan.
		    project = application.getDocument(projectLink);    
		}
		catch (Exception ex)
		{
		    application.log(ex);
		    return;
		}

		Projectile projectile = (Projectile) application.getData("Projectile");
        // Each entry of this collection is read as a link to one position document in the loop
        // below.
        Collection invoicePositions = projectInvoicePlan.collectionValue("ProjectInvoiceData");	
        
        // The header's Project, DateBegin and DateEnd are read again later by every collector, so
        // the values set here decide which project entries an Expense position can pick up.
        Document invoiceHeader = application.createDocument("InvoiceHeader");
		invoiceHeader.setValue("Description",    application.getCaption("TimedActions", "Automatically generated Invoice"));
		invoiceHeader.setValue("Project",        projectLink);
		invoiceHeader.setValue("ValueAddedTax",  projectInvoicePlan.documentLinkValue("ValueAddedTax"));
	    invoiceHeader.setValue("InvoiceDate",    projectInvoicePlan.dateTimeValue("InvoiceDate"));
	    invoiceHeader.setValue("DateBegin",      projectInvoicePlan.dateTimeValue("AccountingBegin"));
	    invoiceHeader.setValue("DateEnd",        projectInvoicePlan.dateTimeValue("AccountingEnd"));
        invoiceHeader.setValue("BillingPeriod",   projectInvoicePlan.getValue("BillingPeriod"));
	    
        // Every header field whose AutoNumber property is set gets a number before the first save.
        // A numbering failure is only logged, and the save still runs.
        for (int i = 0; i < invoiceHeader.size(); i++)
            if (invoiceHeader.getProperty(i, "AutoNumber") != null)
            {
                try
                {
                    invoiceHeader.autoNumber(i);    
                }
                catch (Exception ex)
                {
                    application.log(ex);
                }
            }
	                
        try
        {
            // The header is saved before any line is built, because the lines link to it. A failed
            // save is logged, and no lines are built.
            invoiceHeader.save(true);
        }
        catch (Exception ex)
        {
            application.log(ex);
            return;
        }
        
        
	    /*
	     * Now create the positions
	     */
	    
	    for (int i = 0; i < invoicePositions.size(); i++)
	    {
	        // Each plan entry links to one position document. Access control is switched off for
	        // the fetch, and a position that cannot be loaded is logged and skipped with continue.
	        DocumentLink invoicePositionLink = (DocumentLink)invoicePositions.get(i).documentLinkValue();
	        invoicePositionLink.setAccessControl(false);
	        Document     invoicePosition = null;	        
	        
	        try
	        {
	            invoicePosition = application.getDocument(invoicePositionLink);
	        }
	        catch (Exception ex)
	        {
	            application.log(ex);
	            continue;
	        }
	        
	        // An Expense position lists one or more entry types in DocumentType. getProjectData
	        // returns one bucket for each of those types that yielded at least one non-zero line.
	        if (invoicePosition.stringValue("PositionType").equals("Expense"))
	        {
	            Collection documentTypes = invoicePosition.collectionValue("DocumentType");
	            Hashtable  projectData = getProjectData(documentTypes, invoiceHeader);
	            
	            Enumeration relevantDocumentTypes = projectData.keys();
	            
	            // Every type key ends up with the same factor, because the inner loop sums over
	            // all requested types and not only the current key.
	            while (relevantDocumentTypes.hasMoreElements())
	            {
	                String documentType = (String)relevantDocumentTypes.nextElement();
	                double factor = 1.0;
	                double totalAmount = 0.0d;
	                
	                // Types without a bucket add nothing to the total. Example: Job lines of 600
	                // and Travel lines of 200 give a totalAmount of 800 on every pass of the while
	                // loop.
	                for (int j = 0; j < documentTypes.size(); j++)
	                {
	                    String type = (String)documentTypes.get(j).stringValue();
	                    InvoiceDataElement dataElement = (InvoiceDataElement)projectData.get(type);
	                    if (dataElement != null)
	                        totalAmount += dataElement.sum;
	                }
	                
	                // Without a Type the factor stays 1.0 and the lines keep their amounts.
	                // Example with a total of 800: Min 1000 gives a factor of 1.25, and Min 500
	                // keeps 1.0; Max 500 gives 0.625; Fixed 1000 gives 1.25, while Fixed 800 keeps
	                // 1.0.
	                if (invoicePosition.stringValue("Type") != null)
	                {
	                    if (invoicePosition.stringValue("Type").equals("Min"))
	                    {
	                        double minValue = invoicePosition.doubleValue("Amount");
	                        if (totalAmount < minValue)
	                            factor = minValue / totalAmount; 
	                    }
	                    else if (invoicePosition.stringValue("Type").equals("Max"))
	                    {
	                        double maxValue = invoicePosition.doubleValue("Amount");
	                        if (totalAmount > maxValue)
	                            factor = maxValue / totalAmount; 
	                    }
	                    else if (invoicePosition.stringValue("Type").equals("Fixed"))
	                    {
	                        double fixedValue = invoicePosition.doubleValue("Amount");
	                        if (totalAmount != fixedValue)
	                            factor = fixedValue / totalAmount; 
	                    }

	                }
	                
	                // The lines of the current type are scaled, numbered and saved one at a time.
	                // A failed numbering or save is logged and the remaining lines are still
	                // saved. With a factor of 1.25, a line of 400 becomes 500.
	                InvoiceDataElement dataElement = (InvoiceDataElement)projectData.get(documentType);
	                
	                for (int j = 0; j < dataElement.elements.size(); j++)
	                {
	                    // Each bucket entry is a link to a line built by a collector, and it is
	                    // resolved back to its document here.
	                    Document   position = dataElement.elements.get(j).documentLinkValue().getDocument();
	                    position.setValue("AmountExternal", position.doubleValue("AmountExternal") * factor);
	                    
	                    try
	                    {
	                        position.autoNumber("Position");
	                        position.save(true);
	                    }
	                    catch (Exception ex)
	                    {
	                        application.log(ex);
	                    }                        
	                }
	            }
	        }
	        else if (invoicePosition.stringValue("PositionType").equals("Fixed"))
	        {
	            // A Fixed position is copied into exactly one new line, taking its Description,
	            // Hours, Amount, Cost and Note; no project entries are read.
	            Document position = application.createDocument("InvoiceLine");
	            position.setValue("Invoice",        new DocumentLink(invoiceHeader));
	            position.setValue("Description",    invoicePosition.getValue("Description"));
	            position.setValue("Hours",          invoicePosition.getValue("Hours"));
	            position.setValue("AmountExternal", invoicePosition.getValue("Amount"));
                position.setValue("Cost",           invoicePosition.getValue("Cost"));
                position.setValue("Note",           invoicePosition.getValue("Note"));
	            
	            try
                {
                    position.autoNumber("Position");
                    position.save(true);
                }
                catch (Exception ex)
                {
                    application.log(ex);
                }    
	        }
            else if (invoicePosition.stringValue("PositionType").equals("Partial"))
	        {
                // The line amount is Percent of the project budget for this header: 25 percent of
                // a 40000 budget gives 10000. The line also records the project as its Source.
                double projectBudget = ActionListener_InvoiceHeader.getProjectBudget(invoiceHeader);  
                double percent = invoicePosition.doubleValue("Percent");
                double positionAmount = percent / 100.0 * projectBudget;
                
	            Document position = application.createDocument("InvoiceLine");
	            position.setValue("Invoice",        new DocumentLink(invoiceHeader));
	            position.setValue("Description",    invoicePosition.getValue("Description"));
	            position.setValue("AmountExternal", positionAmount);                
                position.setValue("Cost",           invoicePosition.getValue("Cost"));
                position.setValue("Note",           invoicePosition.getValue("Note"));
                position.setValue("Source",         new DocumentLink(projectLink));
                
                try
                {
                    position.autoNumber("Position");            
                    position.save(true);
                    // Once the line is saved, the header is reloaded and its Percent is set and
                    // saved again. With several Partial positions, the Percent of the last one
                    // remains. A failure anywhere in this block is logged and skips the steps
                    // after it.
                    invoiceHeader.reload();
                    invoiceHeader.setValue("Percent",   percent);
                    invoiceHeader.save(true);
                }
                catch (Exception ex)
                {
                    application.log(ex);
                }
	        }            
            else if (invoicePosition.stringValue("PositionType").equals("Closing"))
            {
                // The closing amount is what remains of the budget after all billed invoices of
                // this project. Example: a budget of 40000 less billed invoices of 10000 and 15000
                // gives 15000. The result is negative when more than the budget has been billed.
                double projectBudget = ActionListener_InvoiceHeader.getProjectBudget(invoiceHeader);
                double positionAmount = projectBudget;
                
                /* Now get all billed InvoiceHeaders of this project and subtract */
                
                Query query = new Query();
                // The query selects InvoiceHeader documents of this plan's project whose
                // InvoiceStatus is Billed.
                query.setDocumentType("InvoiceHeader");
                query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(project))));
                query.addQueryExpression(new QueryExpression("InvoiceStatus", (byte) 0, new Value("Billed")));
                CollectionDocument previousInvoices = application.performQuery(query);
                
                double previousInvoicesSum          = 0.0d;        
                
                // Sums InvoiceAmount over every returned header. With no billed invoices the sum
                // is 0, and the whole budget goes on the closing line.
                for (int inv = 0; inv < previousInvoices.getCollection().size(); inv++)
                {
                    Document prevInvoice = previousInvoices.getDocument(inv);
                    previousInvoicesSum += prevInvoice.doubleValue("InvoiceAmount");
                }
                
                positionAmount -= previousInvoicesSum;
                
                Document position = application.createDocument("InvoiceLine");
                position.setValue("Invoice",        new DocumentLink(invoiceHeader));
                position.setValue("Description",    invoicePosition.getValue("Description"));
                position.setValue("AmountExternal", positionAmount);                
                position.setValue("Cost",           invoicePosition.getValue("Cost"));
                position.setValue("Note",           invoicePosition.getValue("Note"));
                position.setValue("Source",         new DocumentLink(projectLink));
                
                try
                {
                    position.autoNumber("Position");            
                    position.save(true);
                }
                catch (Exception ex)
                {
                    application.log(ex);
                }
            }
	        else if (invoicePosition.stringValue("PositionType").equals("Service"))
	        {
	            
	        }
	    }           
	}
	
	/**
	 * One bucket per entry type. elements holds links to the generated lines, and sum holds the
	 * total of their AmountExternal. A collector creates the bucket on its first non-zero line,
	 * with sum 0.
	 */
	private class InvoiceDataElement
	{
	    protected double     sum;
	    protected Collection elements;
	}
	/**
	 * Collects the invoice lines per document type.
	 * Key: document type, value: InvoiceDataElement with the sum and the created positions.
	 */
	 		
	private Hashtable getProjectData(Collection documentTypes, Document invoiceHeader) 
	{
		// Each known type name found in documentTypes runs its collector. Unknown names are
		// ignored, and a type that yields no non-zero line gets no key, so the map can come back
		// empty and the caller's while loop then does nothing.
		Hashtable data    = new Hashtable();
		
		if (documentTypes.contains(new Value("Job")))
		    getJobData(data, invoiceHeader);
		if (documentTypes.contains(new Value("Travel")))	    
		    getTravelData(data, invoiceHeader);
		if (documentTypes.contains(new Value("Receipt")))	        
		    getReceiptData(data, invoiceHeader);
		if (documentTypes.contains(new Value("Drive")))	        
		    getDriveData(data, invoiceHeader);
		if (documentTypes.contains(new Value("ItemSheet")))	        
		    getItemSheetData(data, invoiceHeader);
		if (documentTypes.contains(new Value("ForeignInvoiceLine")))	        
		    getForeignInvoiceLineData(data, invoiceHeader);
		
		return data;
	}
	
	/**
	 * Builds lines for every job returned by getJobs(true, false); no header date filter is
	 * applied here. The whole scan sits in one try, so an exception ends it and keeps only the
	 * jobs handled before it.
	 */
	private void getJobData(Hashtable data, Document invoiceHeader)
	{ 
	        try
	        {
				Document project      = invoiceHeader.documentLinkValue("Project").getDocument();
				Project  projectUtil  = new Project(project);
				
				CollectionDocument jobs = projectUtil.getJobs(true, false);
	    		        		
				for (int i = 0; i < jobs.getDocumentCount(); i++)
				{  
				    Document job         = jobs.getDocument(i);
				    // Only lines with a non-zero AmountExternal go into the Job bucket.
				    Document position    = new InvoiceLine(invoiceHeader, job, (byte) 0).getDocument();
					 
					 if (position.doubleValue("AmountExternal") != 0.0)
					 {
						 InvoiceDataElement dataElement = (InvoiceDataElement)data.get("Job");
						 
						 if (dataElement == null)
						 {
						     dataElement = new InvoiceDataElement();
						     data.put("Job", dataElement);
						     dataElement.elements    = new Collection(application);
				 		     dataElement.sum         = 0;
							 
						 }
												
				 	     dataElement.elements.add(new Value(new DocumentLink(position)));
						 dataElement.sum += position.doubleValue("AmountExternal");	    	 	
					 }
				} 
			}
		    catch (Exception ex)
		    {
		        application.log(ex);
		    }
	}  
	/**
	 * Builds lines for the project's foreign invoice lines whose own foreign invoice is Billed and
	 * whose dates fit the header period. The query itself carries no date condition, so the date
	 * match is done in Java further down.
	 */
	private void getForeignInvoiceLineData(Hashtable data, Document invoiceHeader)
	{ 
	   
					Document project      = invoiceHeader.documentLinkValue("Project").getDocument();
					Project  projectUtil  = new Project(project);
					
					//build search queries    
					DateTime start = null;
					DateTime end   = null;
					
					// DateEnd is copied and moved to 23:59:59.999 of its day, so that entries on
					// the last day still fall inside the period. start keeps the header's
					// DateBegin as it is.
					if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull())
					    start = invoiceHeader.dateValue("DateBegin");
					if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull())
					{
					    end = new DateTime(invoiceHeader.dateValue("DateEnd"));
					    end.set(Calendar.HOUR_OF_DAY, 23);
						end.set(Calendar.MINUTE, 59);
						end.set(Calendar.SECOND, 59);
						end.set(Calendar.MILLISECOND, 999);
					}
					Vector queryExpressions = new Vector();
					
					QueryExpression queryExpression1 = new QueryExpression("CashUp",    (byte) 0, new Value(false));
					
					queryExpressions.addElement(queryExpression1);
				    		
					//Project expression
					Vector queryProjectExpressions = new Vector();
					
					QueryExpression queryExpression   = new QueryExpression("Active", (byte) 1, new Value("Passive"));
					queryProjectExpressions.addElement(queryExpression);
				
					CollectionDocument foreignInvoiceLines = projectUtil.getActualOfType(true, true, "ForeignInvoiceLine", queryProjectExpressions, queryExpressions);
		
				    new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceForeignInvoiceLines"));
				    
				    // Each foreign invoice line is checked through its linked foreign invoice. If
				    // that invoice cannot be loaded, handleException receives the error and the
				    // invoice stays null, which skips this line.
				    for (int i = 0; i < foreignInvoiceLines.getDocumentCount(); i++)
				    {  
				        DocumentLink foreignInvoiceLineLink = foreignInvoiceLines.getDocumentLink(i);
				        foreignInvoiceLineLink.setAccessControl(false);
				        Document foreignInvoiceLine = foreignInvoiceLines.getDocument(i);
				        Document foreignInvoice = null;
				        try
				        {
				            if (foreignInvoiceLine.hasValue("Invoice") && !foreignInvoiceLine.getValue("Invoice").isNull())
				            {
				                DocumentLink link = foreignInvoiceLine.documentLinkValue("Invoice");
				                link.setAccessControl(false);
				                foreignInvoice = application.getDocument(link);
				            }
				                
				        }
				        catch (DatastoreException ex)
				        {
				            application.handleException(ex);
				        }
				        catch (AccessException ex)
				        {
				            application.handleException(ex);
				        }
				        // A foreign invoice with no status, or with any status other than Billed,
				        // is passed over.
				        if (foreignInvoice != null && foreignInvoice.hasValue("InvoiceStatus") && !foreignInvoice.getValue("InvoiceStatus").isNull())
				        {
				            if (foreignInvoice.stringValue("InvoiceStatus").equals("Billed"))
				            {
				                boolean takeForeignInvoice = false;
				                DateTime forStart = null;
				                DateTime forEnd = null;
				                DateTime forDate = null;
								    //treat foreign invoices	
								    forStart = foreignInvoice.dateValue("DateBegin");
									forEnd   = foreignInvoice.dateValue("DateEnd");
									forDate  = foreignInvoice.dateValue("InvoiceDate");
								
									// Decides whether to take the invoice, in this order. A header
									// with neither bound takes every billed invoice, and an
									// invoice with no dates at all is always taken. An invoice
									// with only one of begin or end and no InvoiceDate is never
									// taken.
									if (start == null && end == null)
									{
										takeForeignInvoice = true;
									}
									else if (forStart == null && forEnd == null && forDate == null)
									{
										takeForeignInvoice = true;
									}
									else if (forStart != null && forEnd != null)
									{
										if ((start != null && start.compare(forEnd) <= 0 && start.compare(forStart) >= 0))
										{
											takeForeignInvoice = true;
										}
										if  ((end != null && end.compare(forEnd) <= 0 && end.compare(forStart) >= 0))
										{
											takeForeignInvoice = true;
										}
										if  ((end == null || end.compare(forEnd) >= 0) && (start == null || start.compare(forStart) <= 0))
										{
											takeForeignInvoice = true;
										}				
									}
									else if (forDate != null)
									{
										if ((start == null || start.compare(forDate) <= 0) && (end == null || end.compare(forDate) >= 0))
									    {
									        takeForeignInvoice = true;											
									    }
									}
									if (takeForeignInvoice)
				                {
					      try
					      {
						      // The line is built from the foreign invoice line read again through
						      // its link. A failure is logged and loses only this line.
						      Document position = new InvoiceLine(invoiceHeader, foreignInvoiceLineLink.getDocument(), (byte) 5).getDocument();
						       if (position.doubleValue("AmountExternal") != 0.0)
						       {
							  InvoiceDataElement dataElement = (InvoiceDataElement)data.get("ForeignInvoiceLine");
							 
							  if (dataElement == null)
							  {
							      dataElement = new InvoiceDataElement();
							      data.put("ForeignInvoiceLine", dataElement);
							      dataElement.elements    = new Collection(application);
					 		      dataElement.sum         = 0;
								 
							  }
													
					 		  dataElement.elements.add(new Value(new DocumentLink(position)));
							  dataElement.sum += position.doubleValue("AmountExternal");	    	 	
						       }
					      }
					      catch (Exception ex)
					      {
					          application.log(ex);
					      }    
				                }
				            }
				        }	   
				    } 
	}
    /**
     * Builds lines for the project's Drive entries. The period test is done inside the query here,
     * not in Java.
     */
    private void getDriveData(Hashtable data, Document invoiceHeader)
    {
        Document project      = invoiceHeader.documentLinkValue("Project").getDocument();
        Project  projectUtil  = new Project(project);

        DateTime start = null;
        DateTime end   = null;

        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull())
            start = invoiceHeader.dateValue("DateBegin");
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull())
        {
            end = new DateTime(invoiceHeader.dateValue("DateEnd"));
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
        }
        Vector queryExpressions = new Vector();

        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));

        QueryExpression queryExpression2 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
		
		queryExpressions.addElement(queryExpression1);
		queryExpressions.addElement(queryExpression2);

        // The date condition is added only when both header dates are set. It is one outer
        // compound made of three pairs on DriveEnd and DriveBegin: both against start, both
        // against end, and a mixed pair against end and start. With either date missing, drives
        // are not filtered by date.
        if (start != null && end != null)
        {
            QueryExpression[] qes1      = new QueryExpression[2];
            QueryExpression[] qes2      = new QueryExpression[2];
            QueryExpression[] qes3      = new QueryExpression[2];
            QueryExpression[] qesCompound      = new QueryExpression[3];

            qes1[0] = new QueryExpression("DriveEnd",   (byte) 5, new Value(start));
            qes1[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(start));
            qesCompound[0] = new QueryExpression(true, qes1);
            qes2[0] = new QueryExpression("DriveEnd",   (byte) 5, new Value(end));
            qes2[1] = new QueryExpression("DriveBegin", (byte) 3, new Value(end));
            qesCompound[1] = new QueryExpression(true, qes2);
            qes3[0] = new QueryExpression("DriveEnd",   (byte) 3, new Value(end));
            qes3[1] = new QueryExpression("DriveBegin", (byte) 5, new Value(start));
            qesCompound[2] = new QueryExpression(true, qes3);
            queryExpressions.addElement(new QueryExpression(false, qesCompound));
        }
        
        //Project expression
        Vector queryProjectExpressions = new Vector();

        QueryExpression queryExpression   = new QueryExpression("Active", (byte) 1, new Value("Passive"));
        queryProjectExpressions.addElement(queryExpression);

        CollectionDocument drives = projectUtil.getActualOfType(true, true, "Drive", queryProjectExpressions, queryExpressions);
		
        // Each drive yields one candidate line, and non-zero lines join the Drive bucket. An
        // exception on one drive is logged, and the loop goes on to the next.
        for (int i = 0; i < drives.getDocumentCount(); i++)
        {  
            Document drive = drives.getDocument(i);
            try
            {
				Document position = new InvoiceLine(invoiceHeader, drive, (byte) 2).getDocument();
				 
                if (position.doubleValue("AmountExternal") != 0.0)
                {
                    InvoiceDataElement dataElement = (InvoiceDataElement)data.get("Drive");

                    if (dataElement == null)
                    {
                        dataElement = new InvoiceDataElement();
                        data.put("Drive", dataElement);
                        dataElement.elements    = new Collection(application);
                        dataElement.sum         = 0;
                    }
                    dataElement.elements.add(new Value(new DocumentLink(position)));
                    dataElement.sum += position.doubleValue("AmountExternal");	    	 	
                }
            }            
            catch (Exception ex)
            {
                application.log(ex);
            }
        }              
    }
	/**
	 * Builds lines for the project's Receipt entries, matching them on their single Date field.
	 */
	private void getReceiptData(Hashtable data, Document invoiceHeader)
	{
	        Document project      = invoiceHeader.documentLinkValue("Project").getDocument();
	        Project  projectUtil  = new Project(project);
	
	        DateTime start = null;
	        DateTime end   = null;
			
	        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull())
	            start = invoiceHeader.dateValue("DateBegin");
	        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull())
	        {
	            end = new DateTime(invoiceHeader.dateValue("DateEnd"));
	            end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
				end.set(Calendar.MILLISECOND, 999);
	        }
	        Vector queryExpressions = new Vector();
	
	        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));
            QueryExpression queryExpression2 = new QueryExpression("Travel", (byte) 0, new Value((byte) 8));
			QueryExpression queryExpression3 = null;
			QueryExpression queryExpression4 = null;
			
			// One Date condition is built against start and one against end, and each is added
			// only when that header date is set. With neither date set, receipts are not filtered
			// by date.
			if (start != null)
				queryExpression3 = new QueryExpression("Date", (byte) 5, new Value(start));
			if (end != null)
				queryExpression4 = new QueryExpression("Date", (byte) 3, new Value(end));
			
	        queryExpressions.addElement(queryExpression1);
            queryExpressions.addElement(queryExpression2);
			
			if (queryExpression3 != null)
				queryExpressions.addElement(queryExpression3);
			if (queryExpression4 != null)
				queryExpressions.addElement(queryExpression4);
            
	        //Project expression
	        Vector queryProjectExpressions = new Vector();
	    
	        QueryExpression queryExpression   = new QueryExpression("Active", (byte) 1, new Value("Passive"));
	    	queryProjectExpressions.addElement(queryExpression);
		
	     
	       CollectionDocument receipts = projectUtil.getActualOfType(true, true, "Receipt", queryProjectExpressions, queryExpressions);
			
	       new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceReceipts"));
			
	       // Non-zero lines join the Receipt bucket. A failure on one receipt is logged and does
	       // not stop the others.
	       for (int i = 0; i < receipts.getDocumentCount(); i++)
	       {  
	           Document receipt = receipts.getDocument(i);
					
	           try
	           {
	               Document position = new InvoiceLine(invoiceHeader, receipt, (byte) 1).getDocument();
					      
	               if (position.doubleValue("AmountExternal") != 0.0)
	               {
	                   InvoiceDataElement dataElement = (InvoiceDataElement)data.get("Receipt");
						 
	                   if (dataElement == null)
	                   {
	                       dataElement = new InvoiceDataElement();
	                       data.put("Receipt", dataElement);
	                       dataElement.elements    = new Collection(application);
	                       dataElement.sum         = 0;
	                   }
													
	                   dataElement.elements.add(new Value(new DocumentLink(position)));
	                   dataElement.sum += position.doubleValue("AmountExternal");	    	 	
	               }
	           }
	           catch (Exception ex)
	           {
	               application.log(ex);
	           }
	       }
	}

	/**
	 * Works the same way as the receipt collector but for ItemSheet entries, and without the fixed
	 * Travel condition.
	 */
	private void getItemSheetData(Hashtable data, Document invoiceHeader)
	{
	        Document project      = invoiceHeader.documentLinkValue("Project").getDocument();
	        Project  projectUtil  = new Project(project);
	
	        DateTime start = null;
	        DateTime end   = null;
			
	        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull())
	            start = invoiceHeader.dateValue("DateBegin");
	        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull())
	        {
	            end = new DateTime(invoiceHeader.dateValue("DateEnd"));
	            end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
				end.set(Calendar.SECOND, 59);
				end.set(Calendar.MILLISECOND, 999);
	        }
	        Vector queryExpressions = new Vector();
	
	        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));
			QueryExpression queryExpression3 = null;
			QueryExpression queryExpression4 = null;
			
			if (start != null)
				queryExpression3 = new QueryExpression("Date", (byte) 5, new Value(start));
			if (end != null)
				queryExpression4 = new QueryExpression("Date", (byte) 3, new Value(end));
			
	        queryExpressions.addElement(queryExpression1);
			
			if (queryExpression3 != null)
				queryExpressions.addElement(queryExpression3);
			if (queryExpression4 != null)
				queryExpressions.addElement(queryExpression4);
           
	        //Project expression
			Vector queryProjectExpressions = new Vector();
	    
			QueryExpression queryExpression   = new QueryExpression("Active", (byte) 1, new Value("Passive"));
	    	queryProjectExpressions.addElement(queryExpression);
		
			CollectionDocument itemSheets = projectUtil.getActualOfType(true, true, "ItemSheet", queryProjectExpressions, queryExpressions);
			
			new CollectionDocumentImpl(application, application.getCaption("Document", "AddInvoiceItemSheets"));
			
			for (int i = 0; i < itemSheets.getDocumentCount(); i++)
			{  
				Document itemSheet = itemSheets.getDocument(i);
					
				try
				{
					Document position = new InvoiceLine(invoiceHeader, itemSheet, (byte) 4).getDocument();
					if (position.doubleValue("AmountExternal") != 0.0)
					{
						InvoiceDataElement dataElement = (InvoiceDataElement)data.get("ItemSheet");
						if (dataElement == null)
						{
							dataElement = new InvoiceDataElement();
							data.put("ItemSheet", dataElement);
							dataElement.elements    = new Collection(application);
							dataElement.sum         = 0;
						}
													
						dataElement.elements.add(new Value(new DocumentLink(position)));
						dataElement.sum += position.doubleValue("AmountExternal");	    	 	
					}
				}
				catch (Exception ex)
				{
					application.log(ex);
				}
			}
	}
    /**
     * Mirrors the drive collector on TimeBegin and TimeEnd, without the fixed Travel condition,
     * and adds the date compound only when both header dates exist.
     */
    private void getTravelData(Hashtable data, Document invoiceHeader)
    {
        Document project      = invoiceHeader.documentLinkValue("Project").getDocument();
        Project  projectUtil  = new Project(project);

        DateTime start = null;
        DateTime end   = null;

        if (invoiceHeader.hasValue("DateBegin") && !invoiceHeader.getValue("DateBegin").isNull())
            start = invoiceHeader.dateValue("DateBegin");
        if (invoiceHeader.hasValue("DateEnd") && !invoiceHeader.getValue("DateEnd").isNull())
        {
            end = new DateTime(invoiceHeader.dateValue("DateEnd"));
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);
        }
        Vector queryExpressions = new Vector();

        QueryExpression queryExpression1 = new QueryExpression("CashUp", (byte) 0, new Value(false));

        QueryExpression queryExpressionDate = null;

        queryExpressions.addElement(queryExpression1);

        if (start != null && end != null)
        {
            QueryExpression[] qes1      = new QueryExpression[2];
            QueryExpression[] qes2      = new QueryExpression[2];
            QueryExpression[] qes3      = new QueryExpression[2];
            QueryExpression[] qesCompound      = new QueryExpression[3];

            qes1[0] = new QueryExpression("TimeEnd",   (byte) 5, new Value(start));
            qes1[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(start));
            qesCompound[0] = new QueryExpression(true, qes1);
            qes2[0] = new QueryExpression("TimeEnd",   (byte) 5, new Value(end));
            qes2[1] = new QueryExpression("TimeBegin", (byte) 3, new Value(end));
            qesCompound[1] = new QueryExpression(true, qes2);
            qes3[0] = new QueryExpression("TimeEnd",   (byte) 3, new Value(end));
            qes3[1] = new QueryExpression("TimeBegin", (byte) 5, new Value(start));
            qesCompound[2] = new QueryExpression(true, qes3);
            queryExpressions.addElement(new QueryExpression(false, qesCompound));
        }
        
        //Project expression
        Vector queryProjectExpressions = new Vector();

        QueryExpression queryExpression   = new QueryExpression("Active", (byte) 1, new Value("Passive"));
        queryProjectExpressions.addElement(queryExpression);

        CollectionDocument travels = projectUtil.getActualOfType(true, true, "Travel", queryProjectExpressions, queryExpressions);
		
        for (int i = 0; i < travels.getDocumentCount(); i++)
        {  
            // Each travel is read through its link before its line is built. A failure inside the
            // try is logged and skips only that travel.
            Document travel = travels.getDocumentLink(i).getDocument();
            try
            {
				Document position = new InvoiceLine(invoiceHeader, travel, (byte) 3).getDocument();
				 
                if (position.doubleValue("AmountExternal") != 0.0)
                {
                    InvoiceDataElement dataElement = (InvoiceDataElement)data.get("Travel");

                    if (dataElement == null)
                    {
                        dataElement = new InvoiceDataElement();
                        data.put("Travel", dataElement);
                        dataElement.elements    = new Collection(application);
                        dataElement.sum         = 0;
                    }
                    dataElement.elements.add(new Value(new DocumentLink(position)));
                    dataElement.sum += position.doubleValue("AmountExternal");	    	 	
                }
            }            
            catch (Exception ex)
            {
                application.log(ex);
            }
        }              
    }


    /**
     * Moves testDate forward in place by one step of the named period: Daily adds 1 day, Weekly 7
     * days, Monthly 1 month, Quartal 3 months, Halfyearly 6 months and Yearly 1 year. Any other
     * string leaves testDate unchanged.
     */
    protected void addPeriod(DateTime testDate, String period)
    {
        if (period.equals("Daily"))
        {
            testDate.add(Calendar.DATE, 1);
        }
        if (period.equals("Weekly"))
            testDate.add(Calendar.DATE, 7);
        if (period.equals("Monthly"))
            testDate.add(Calendar.MONTH, 1);
        if (period.equals("Quartal"))
            testDate.add(Calendar.MONTH, 3);
        if (period.equals("Halfyearly"))
            testDate.add(Calendar.MONTH, 6);
        if (period.equals("Yearly"))
            testDate.add(Calendar.YEAR, 1);        
    }
    
    /**
     * Reports whether invoiceDate falls on one of the period steps counted from begin. begin
     * itself is copied and never moved. Example with begin 1 Jan, end 31 Mar and Monthly: with
     * createOnBegin the steps are 1 Jan, 1 Feb and 1 Mar. Without it they start one period later,
     * at 1 Feb and 1 Mar, and the first step past the end, 1 Apr, counts as well.
     */
    protected boolean createInvoice(DateTime begin, DateTime end, String period, DateTime invoiceDate, boolean createOnBegin)
    {
        DateTime testDate = new DateTime(begin);
        
        if (!createOnBegin)
            addPeriod(testDate, period);        
        
        
        // The loop runs while testDate lies between begin and end inclusive, as judged by compare.
        // A matching date returns at once.
        while (begin.compare(testDate) <= 0 && end.compare(testDate) >= 0)
        {
            if (testDate.compare(invoiceDate) == 0)
                return true;
            
            addPeriod(testDate, period);
        }
        
        // Only the end-of-period mode accepts the step the loop stopped on, so that mode still
        // bills one period after the last step inside the range.
        if (createOnBegin)
            return false;
        else
        {
            if (testDate.compare(invoiceDate) == 0)
                return true;
        }
        
        return false;
    }
	/**
	 * Does nothing; invoices are created per project invoice plan.
	 */
	 	
	public void performAction(Application application, 
							  Document    action, 
							  Document    source, 
							  DocumentLink      recipient, 
							  Hashtable mailTable)
	{
		
	}
	
	/**
	 * Returns the project invoice plans whose invoice creation date is today.
	 */
				  
    public CollectionDocument getSources(Application application,
                                         Document    action)
    {
        // Today's date is normalised by setMidnight before it goes into the equality condition on
        // CreateInvoiceDate. The query runs with access control switched off.
        DateTime          today = new DateTime();
        today.setMidnight(false);
        Query q = new Query();
    		q.setAccessControl(false);
    		q.setDocumentType("ProjectInvoicePlan");
		q.add(Query.exp("CreateInvoiceDate", "=", new Value(today)));
    
		return application.perform(q);
    }
}
