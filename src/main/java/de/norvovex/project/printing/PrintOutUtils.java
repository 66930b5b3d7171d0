/*
 * Lets the user choose how a document's positions are grouped, then writes the print-out and
 * offers it for download. It also merges the positions of an offer, invoice, confirmation or
 * delivery note into a sorted map and prints them into a template. showGroupingSelection stores
 * the header document, the international flag and the output type as hidden values in the dialog
 * document, so its OK handler can recover them and call the matching print routine. groupPositions
 * builds a SimpleCompoundComparable key for each line. Lines with equal keys fold into one
 * Position, and the TreeMap's key order decides the printed order and the two-digit position
 * numbers.
 */
package de.norvovex.project.printing;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.CollectionDocumentImpl;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentImpl;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.document.ValueList;
import com.infodesire.v20.flyer.Flyer;
import com.infodesire.v20.flyer.Folder;
import com.infodesire.v20.flyer.QuotaExceededException;
import com.infodesire.v20.gui.SimpleInputDialog;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.cgi.ServletApplication;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.DownloadableFileset;
import com.infodesire.v20.util.FilesetView;
import com.infodesire.v20.util.SimpleCompoundComparable;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.ConfirmationHeader;
import de.norvovex.project.DeliveryNote;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.OfferHeader;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.project.Project_PrintConfirmation;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class PrintOutUtils {

	/**
	 * Replaces the print constant when a currency's PrintConstant is "EUR"; it is written into the
	 * template's "WHR" placeholder.
	 */
	public static String EURO_SYMBOL_RTF = "\u20AC";
	
    /**
     * Show Dialog to select grouping.
     */
    public static void showGroupingSelection (
        Document document,
        View relativeView,
        boolean international
    ) {
        // Output type 0 is passed when the caller gives none; the listener passes it on to
        // OfferPrintOut.print.
        showGroupingSelection (
            document,
            relativeView,
            international,
            (byte) 0
        );
    }
    
    
    /**
     * Show Dialog to select grouping.
     */
    public static void showGroupingSelection (
        Document document,
        View relativeView,
        boolean international,
        byte outputType ) {

        Application application = document.getApplication();

        // A fresh document holds only the values added below, so none of the addValue calls can
        // hit a duplicate name.
        Document dialogData = new DocumentImpl(application);
        String groupingOption = GROUPING_NONE;
        Value enabled = null;
        
        // The dialog starts on the document's stored grouping option when it has a non-null one,
        // and otherwise on GROUPING_NONE. Only in the first case is the "Enabled" property copied,
        // so a document can lock the choice in the dialog.
        if ( document.hasValue("GroupingOption") && !document.getValue("GroupingOption").isNull()) {
            groupingOption = document.stringValue("GroupingOption");
            enabled = document.getProperty("GroupingOption", "Enabled");
        }
                	
        try {
            dialogData.addValue(
                "GroupingOption",
                new Value(groupingOption),
                false
            );
            dialogData.setProperty(
                "GroupingOption",
                "Collection",
                new Value("GroupingOptions")
            );
            dialogData.setProperty(
                "GroupingOption",
                "CaptionsCategory",
                new Value("Value.GroupingOptions")
            );
            if (enabled != null) {
            	dialogData.setProperty("GroupingOption", "Enabled", enabled);
            }
            
            // The listener gets only the view, so the header document, the international flag and
            // the output type travel as invisible dialog values and are read back in
            // actionPerformed.
            dialogData.addValue(
                "Document",
                new Value(document.createDocumentLink()),
                false
            );
            dialogData.setProperty(
                "Document",
                "Visible",
                new Value("0")
            );
            
            dialogData.addValue(
                "International",
                new Value(international),
                false
            );
            dialogData.setProperty(
                "International",
                "Visible",
                new Value("0")
            );
            
            dialogData.addValue(
                "OutputType",
                new Value(outputType),
                false
            );
            dialogData.setProperty(
                "OutputType",
                "Visible",
                new Value("0")
            );

          	
            String caption = application.getCaption("Application", "Select grouping option");
            String caption2 = application.getCaption("Application", "Select how positions of document shall be grouped before print-out");
            // The dialog text is the first caption in bold, a line break, then the second caption;
            // both are looked up under the "Application" category.
            SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>" + caption + "</STRONG><BR>" + caption2, dialogData, new ExtendedActionListener() {

                public void actionPerformed (ActionEvent e) throws Exception {

                    // The event source is the dialog's view, whose document is the dialogData
                    // built above.
                    View view = (View) e.getSource();
                    Document data = view.getDocument();
                    Application application = data.getApplication();

                    // OK prints and shows the download list, but leaves the dialog open. Any other
                    // command only closes the dialog.
                    if ( e.getActionCommand().equals( "OK" ) ) {

                    	// A cleared selection falls back to GROUPING_NONE rather than passing a
                    	// null mode to the print routines.
                    	String groupingOption = GROUPING_NONE;
                    	if (!data.getValue("GroupingOption").isNull()) {
                    		groupingOption = data.stringValue( "GroupingOption" );
                    	}
                    	Document headerDocument = data.followLink( "Document" );
                        String documentType = headerDocument.getType();
                        boolean international = data.booleanValue("International");
                        byte outputType = (byte) data.intValue("OutputType");
                        
                        /* get name */
                		String name = headerDocument.createDocumentLink().getKey(0);
                		// The first key of the header document becomes part of both the disk file
                		// name and the download URL, after purifyFileName has made it usable as a
                		// file name.
                		name = StringUtils.purifyFileName(name);
                		
                		Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
                		
                		// The system document's "InvoicePath" is the directory the RTF file is
                		// written to; the fileset below reads the same file through "$invoices/".
                		String printFileName = projectile.getSystemDocument().stringValue(
                				"InvoicePath");
                		String filesetName = "";
        				
        				// Download URLs are the servlet base URL plus "File", followed by "?f="
        				// and a "$invoices/" path.
        				String fileServlet = ((ServletApplication) application).getServletURL() + "File";


        				// Offers printed as an effort or the second special output type get a name
        				// from getOutputName. All other cases use the document type and key.
        				if ((outputType == OfferPrintOut.PRINT_EFFORT || outputType == OfferPrintOut.PRINT_REALTECH) && headerDocument.getType().equals("OfferHeader")) {
	                		/*
	                		 * if a detailed service description for an offer is requested,
	                		 * the name is a combination from project title and file name
	                		 */
	                		
	                		
	                		String outputName = StringUtils.purifyFileName(getOutputName(headerDocument, outputType));
	                		printFileName += File.separator + outputName + ".rtf";
	                		filesetName += outputName + ".rtf";
	                		        					 
	                	} else {	                    
	                		// For example, an InvoiceHeader whose key is "R1" is written as
	                		// InvoicePath plus separator plus "InvoiceHeader_R1.rtf", and the
	                		// fileset entry is "InvoiceHeader_R1.rtf".
	                		printFileName += File.separator + documentType + "_" + name + ".rtf";
	                		filesetName += documentType + "_" + name + ".rtf";
	                	}
        				
        				// Invoices are printed without man-days and with output type 0. Only the
        				// grouping option and the international flag come from the dialog.
        				boolean displayManDays = false;
        				boolean writeFile = true;
        				
        				// The printer is picked by document type. Offers and invoices write
        				// printFileName, while confirmations are printed by
        				// Project_PrintConfirmation, which is given no file name.
        				if (documentType.equals("OfferHeader")) {
    						OfferPrintOut.print(printFileName, headerDocument, fileServlet + "?f=" + "$invoices/Offer_" + name, outputType, groupingOption);
    					} 
        				else if (documentType.equals("InvoiceHeader")) {
    						InvoicePrintOut.print(printFileName, headerDocument, fileServlet + "?f=" + "$invoices/Invoice_" + name, (byte) 0, groupingOption, displayManDays, international, false);
    					}
        				else if (documentType.equals("ConfirmationHeader")) {
        					Project_PrintConfirmation.printConfirmation(headerDocument, false, groupingOption);
        					// A confirmation produces no file at printFileName here, so the
        					// fileset and folder copy are skipped for it.
        					writeFile = false;
    					}
        				
        				if (writeFile) {
	        				
	        				
	        				// The fileset lists the single file just written, relative to
	        				// "$invoices/", which is meant to match the InvoicePath directory the
	        				// file was written to.
	        				DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication) application, false);
	        				fileset.add(filesetName);
	        				
	        				PrintingSettings settings = (PrintingSettings)application.getComponentOfType(PrintingSettings.class);        				
	        				// A blank offer-folder setting turns off the copy into the project's
	        				// Flyer folder; the download is offered either way.
	        				String offerFolderName = settings.getOfferFolder();
	        				if (!offerFolderName.trim().equals("")) {
		        				try {
									Document project = headerDocument.followLink("Project", false);
									if (project != null) {

										
										Flyer flyer = (Flyer) application.getModule("Flyer");
						
										if (flyer != null) {
																						
											Folder folder = flyer.getFolder(project);
					
											// The copy only happens when the project has a Flyer
											// folder whose subfolder list can be read; the named
											// offer folder is then fetched inside it.
											if (folder != null && folder.getFolders(false) != null) {

												Folder offerFolder = folder.getFolder(offerFolderName, true);
												
												// The written RTF is read back from disk and
												// streamed into the offer folder under the same name
												// as the fileset entry. The finally block closes the
												// stream even when addFile throws.
												File file = new File(printFileName);
												FileInputStream in = new FileInputStream(file);
												try {
													offerFolder.addFile(filesetName, in);
												} finally {
													in.close();
												}
											}
										
										}
									}
								} catch (AccessException ex) {
									// A failed copy is logged and does not stop the download view
									// from being shown.
									application.log(ex);
								} catch (ApplicationException ex) {
									application.log(ex);
								} catch (DatastoreException ex) {
									application.log(ex);
								} catch (QuotaExceededException ex) {
									application.log(ex);
								} catch (FileNotFoundException ex) {
									application.log(ex);
								} catch (IOException ex) {
									application.log(ex);
								}
	        				}
	        				
	        				
	        				// The file list opens with the "_new" target, and its title uses the
	        				// "Offer" caption for every document type.
	        				FilesetView filesetView = new FilesetView((ServletApplication) application, application.getCaption("Document", "Offer"), fileset, "_new");
	        				try {
								application.show(filesetView);
							} catch (ApplicationException ex) {
								application.handleException(ex);
							}
        				}
                    }
                    else {
                        // Closing goes through the application with the dialog's own view.
                        application.close( view );
                    }
                }
            });
            
            try {
				application.show(dialog);
			} catch (ApplicationException ex) {
				application.handleException(ex);
			}
            		
        }
        catch (DuplicateValueException ex) {
            // ignore, value is definitely not duplicate
        }
    }

    
	public static final String GROUPING_UNDEFINED = "Undefined";
	
    /**
     * Grouping modes are compared to these strings with equals, so a stored GroupingOption must
     * match one of them exactly. Any other string takes the grouping branches without matching a
     * specific mode.
     */
    public static final String GROUPING_NONE = "No grouping";
    public static final String GROUPING_EMPLOYEE = "According to employee";
    public static final String GROUPING_OCCUPATION = "According to occupation";
    public static final String GROUPING_PROCESS = "According to process";
    public static final String GROUPING_SUB_PROJECT = "According to sub project";
    public static final String GROUPING_TOP_PROJECT = "According to top project";

    /**
     * Groups the positions of an invoice, offer, confirmation or delivery note and prints them.
     * @param document The document to group.
     * @param groupingMode How the document shall be grouped.
     * @param template The template for replacing field names.
     */
    public static void groupPositions(
        Document document,
        String groupingMode,
        TemplateReplacer template
    ) {
        Application application = document.getApplication();
        Projectile projectile = (Projectile) application.getComponentOfType (
            Projectile.class
        );
        PrintingSettings settings = (PrintingSettings) application.getComponentOfType(
            PrintingSettings.class
        );
        // When set, cost-type sources (see isCostPosition) are kept apart from work lines instead
        // of merging under an employee, occupation or process.
        boolean separateCostPositions = settings.getSeparateCostPositions();
        
        
        double sumHours = 0;
        // The print constant comes from the default currency unless the project's own currency
        // differs, which is checked below.
        String printConstant = projectile.getDefaultCurrency().stringValue("PrintConstant");

        // Holds the lines. For a header type other than the four checked, it stays empty and only
        // the top-project line can be printed.
        CollectionDocument allLines = new CollectionDocumentImpl(application, false);

        if (document.getType().equals("OfferHeader")) {
        	OfferHeader offerUtil = new OfferHeader(document);
        	allLines = offerUtil.getLines();
        } 
        else if (document.getType().equals("InvoiceHeader")) {
        	InvoiceHeader invUtil = new InvoiceHeader(document);
        	allLines = invUtil.getLines();
        }
        else if (document.getType().equals("ConfirmationHeader")) {
        	ConfirmationHeader convUtil = new ConfirmationHeader(document);
        	allLines = convUtil.getLines();
        }
        else if (document.getType().equals("DeliveryNote")) {
        	DeliveryNote delUtil = new DeliveryNote(document);
        	allLines = delUtil.getLines();
        }
        
       // The header's project link is the group key in top-project mode and the key of the
       // optional top-project line.
       DocumentLink projectLink = document.documentLinkValue("Project");
		Document projectDoc = null;
		if (!document.getValue("Project").isNull()) {
			try {
				projectDoc = document.followLink("Project", false);
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}
		// Without a readable project, the method returns before any template replacement, so
		// neither currency, positions nor the hour sum are filled in.
		if (projectDoc == null)
			return;

		Document projectCurrency = null;

		if (!projectDoc.getValue("Currency").isNull()) {
			DocumentLink currencyLink;

			currencyLink = projectDoc.documentLinkValue("Currency");
			currencyLink.setAccessControl(false);
			try {
				projectCurrency = application.getDocument(currencyLink);
			} catch (AccessException ex) {
			} catch (DatastoreException ex) {
				application.log(ex);
			}
		}

		// The project's PrintConstant is used only when its currency code differs from the default
		// currency's code.
		if (projectCurrency != null
				&& !projectCurrency.stringValue("Currency").equals(
						projectile.getDefaultCurrency().stringValue("Currency"))) 
		{
			printConstant = projectCurrency.stringValue("PrintConstant");
		}
        
        if (printConstant.equals("EUR")) {
        	printConstant = EURO_SYMBOL_RTF;
        }
        // "WHR" is replaced before any position is printed.
        template.replace("WHR", printConstant);

    	
        // The keys decide both merging and print order. Positions whose keys are equal become one
        // Position, and the map's ascending key order gives their sequence.
        SortedMap<SimpleCompoundComparable, Position> groupingMap = new TreeMap<SimpleCompoundComparable, Position>();
        
        
        /* fill map */
        for ( int i = 0; i < allLines.getDocumentCount(); i++ ) {
            Document positionDoc = allLines.getDocument( i );
            // A running number of at least two digits from the original line order, e.g. the first
            // line gives "01". In no-grouping mode it leads the key, so lines keep their input order and
            // never merge.
            String sortIndex = StringUtils.writeDigits( i + 1, Math.max( 2, String.valueOf( allLines.getDocumentCount() ).length() ) );
            
            // Lines whose Source cannot be followed are handled by the source-less branch at the
            // end of the loop.
            Document sourceDoc = null;
			if (!positionDoc.getValue("Source").isNull()) {
				try {
					sourceDoc = positionDoc.followLink("Source", false);
				} catch (AccessException ex) {
				} catch (DatastoreException ex) {
					application.log(ex);
				}
			}
            // Part of the merge key. It stays 0 unless employee grouping with price grouping is
            // on, so otherwise equal captions merge regardless of rate.
            Double priceComp = new Double(0);
			if (sourceDoc != null) {

				// Each line starts keyed on itself. Any grouping mode first switches to the source
				// document, and the mode-specific code below may narrow it further.
				DocumentLink groupLink = positionDoc.createDocumentLink();
				
				if (!groupingMode.equals(GROUPING_NONE)) {
					groupLink = sourceDoc.createDocumentLink();
				}

				// The hour total counts every Job-sourced line, whatever the grouping mode and
				// whether or not the line is merged.
				if (sourceDoc.getType().equals("Job")) {
					sumHours += positionDoc.doubleValue("Hours");
                }
				
				DocumentLink sourceProjectLink = null;
				boolean hasBeenGrouped = false; // set once the position has already been put into the map
				
				// In top-project mode every sourced line shares the header's project link, so
				// equal price components fold them into one position.
				if (groupingMode.equals(GROUPING_TOP_PROJECT)) {
					groupLink = projectLink;
				}
				else if ( !groupingMode.equals(GROUPING_NONE)){
					
					// Under sub-project grouping, cost lines skip this branch so they stay with
					// their sub-project.
					if (separateCostPositions && !groupingMode.equals(GROUPING_SUB_PROJECT) && isCostPosition(sourceDoc)) {
						
						// A one-part key "X" is the "Miscellaneous" heading. It is created once,
						// from the first cost source seen, and flagged as a topic line with an
						// empty line before it.
						SimpleCompoundComparable scc = new SimpleCompoundComparable("X"); // the key to cost positions
						
						if (!groupingMap.containsKey(scc)) {
							Position position = new Position(sourceDoc, printConstant);
							position.setForceEmptyLine(true);
							position.setIsTopicPosition(true);
							position.setName(application.getCaption("Printing", "Miscellaneous"));
							groupingMap.put(scc, position);
						}
						
						
						// Every cost line gets its own entry under "X", ordered by source type
						// priority and then by source link. Two lines from the same source share a
						// key, and the later one replaces the earlier.
						scc = new SimpleCompoundComparable("X", getSortPriority(sourceDoc.createDocumentLink()), new Value(sourceDoc.createDocumentLink()));
						Position position = new Position(positionDoc, printConstant);
						position.setUnitPosition(Position.PIECE);
						groupingMap.put(scc, position);
						
						hasBeenGrouped = true;						
					}
					else { /* cost positions are grouped according to employees etc. */
					
						// With pre-grouping, each line is filed under the sub-project it belongs
						// to. The key starts with the sub-project's caption and key string, so all
						// of a sub-project's entries sort together.
						if (settings.getPreGroupSubprojects()) {
					
							if (!groupingMode.equals(GROUPING_SUB_PROJECT)) {
								if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()
										&& !sourceDoc.getType().equals("Project")) {
									
				    				// A source that belongs to a project is lifted to the nearest
				    				// project listed in the header project's Subprojects, or kept
				    				// if it is the header project itself. That project's document
				    				// is then stored as a heading entry.
				    				sourceProjectLink = sourceDoc.documentLinkValue("Project");
				    				sourceProjectLink = getProjectLink(projectDoc, sourceProjectLink);		
				    				sourceProjectLink.setAccessControl(false);
															
									Document sourceProjectDoc = null;
									try {
										sourceProjectDoc = application.getDocument(sourceProjectLink);
										if (sourceProjectDoc != null) {
											// Put replaces any earlier heading with the same key,
											// so each sub-project keeps one heading Position built
											// from its project document.
											SimpleCompoundComparable scc = new SimpleCompoundComparable(getSubprojectSortingComparable(application,sourceProjectLink), getSortPriority(sourceProjectLink), new Value(sourceProjectLink));
											groupingMap.put(scc, new Position(sourceProjectDoc, printConstant));
										}
									} catch (AccessException ex) {
										application.log(ex);
									} catch (DatastoreException ex) {
										application.log(ex);
									}
								}
			    				else if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull() && sourceDoc.getType().equals("Project")) {
			    					
			    					// A source that is itself a project becomes a fixed-price line
			    					// named after that project. It is marked grouped so it does
			    					// not also merge with ordinary lines.
			    					sourceProjectLink = sourceDoc.createDocumentLink();

									sourceProjectLink = getProjectLink(projectDoc, sourceProjectLink);
									sourceProjectLink.setAccessControl(false);
									
									Document sourceProjectDoc = null;
									try {
										sourceProjectDoc = application.getDocument(sourceProjectLink);										
										if (sourceProjectDoc != null) {
											SimpleCompoundComparable scc = new SimpleCompoundComparable(getSubprojectSortingComparable(application,sourceProjectLink), getSortPriority(sourceProjectLink), new Value(sourceProjectLink));
	
											Position position = new Position(positionDoc, printConstant);
											position.setName(sourceProjectDoc.getDisplayName(false));
					                		position.setIsTopicPosition(false);
											position.setForceEmptyLine(true);
											position.setUnitPosition(Position.FIX_PRICE);
											groupingMap.put(scc, position);
											
											
											hasBeenGrouped = true;
										}
									} catch (AccessException ex) {
										application.log(ex);
									} catch (DatastoreException ex) {
										application.log(ex);
									}
			    				}
							}
						
							// Cost lines inside pre-grouped sub-projects are listed one by one.
							// The running sortIndex in the key keeps two lines from the same
							// project from replacing each other.
							if (separateCostPositions && isCostPosition(sourceDoc)) {
								
								if (sourceDoc.hasValue("Project") && !sourceDoc.getValue("Project").isNull()
										&& !sourceDoc.getType().equals("Project")) {
									
				    				sourceProjectLink = sourceDoc.documentLinkValue("Project");
				    				sourceProjectLink = getProjectLink(projectDoc, sourceProjectLink);		
				    				sourceProjectLink.setAccessControl(false);
				    				
								}
								
								//Compound triple for ordering project
					    		SimpleCompoundComparable scc = new SimpleCompoundComparable(getSortPriority(sourceProjectLink), new Value(application.getCaption(sourceProjectLink, false)), sortIndex);
								
								// If the source has no Project value, sourceProjectLink may still
								// hold the link set by the pre-grouping branch above, or it may be
								// null.
								Position position = new Position(positionDoc, printConstant);
								position.setUnitPosition(Position.PIECE);
								groupingMap.put(scc, position);
								hasBeenGrouped = true;
								
							}
						}
	                	
	                    
	                    // Employee grouping keys on the source's Employee link when it has one,
	                    // and otherwise on the source document itself.
	                    if ( groupingMode.equals( GROUPING_EMPLOYEE)){
	                        if (settings.getGroupEmployeesAndPrice()) {
	                        	// Since a hourly rate may be changed, group by hourly rate and employee
	                            if (positionDoc.hasValue("UnitPrice")) {
	                            	// A line that has a "UnitPrice" value uses that rate directly.
	                            	priceComp = new Double(positionDoc.doubleValue("UnitPrice"));
	                            } else {
	                            	// Without a unit price, the rate is amount divided by hours.
	                            	// For example, 400 over 4 hours gives 100, and 0 hours gives 0
	                            	// instead of a division by zero.
	                            	double unitPrice = 0;
									double hours = positionDoc.doubleValue("Hours");
									double amount = positionDoc.doubleValue("AmountExternal");
									if (hours != 0) {
										unitPrice = amount / hours;
									}
	                            	priceComp = new Double(unitPrice);
	                            }
	                        }
	                        
	                        if (sourceDoc.hasValue("Employee") && !sourceDoc.getValue("Employee").isNull()){
	                            groupLink = sourceDoc.documentLinkValue( "Employee" );
	                        }
	                    }
	                    else if (groupingMode.equals(GROUPING_OCCUPATION)) {
	                        // Only Job sources are regrouped by occupation or process. Other
	                        // sources stay keyed on themselves.
	                        if (sourceDoc.getType().equals("Job")) {
	                            groupLink = sourceDoc.documentLinkValue("Occupation");
	                        }
	                    }
	                    else if (groupingMode.equals(GROUPING_PROCESS)) {
	                        if (sourceDoc.getType().equals("Job")) {
	                            groupLink = sourceDoc.documentLinkValue("Process");
	                        }
	                    }
	                    else if (groupingMode.equals(GROUPING_SUB_PROJECT)) {
	                    	// A project source groups under itself and any other source under its
	                    	// Project. Either link is then lifted to a direct sub-project of the
	                    	// header project by getProjectLink.
	                    	if (sourceDoc.hasValue("Project")) {
		                    	if (sourceDoc.getType().equals("Project")) {
		                    		groupLink = sourceDoc.createDocumentLink();
		                    	} else {
		                    		groupLink = sourceDoc.documentLinkValue("Project");
		                    	}
		                    	groupLink = getProjectLink(projectDoc, groupLink);		                    	
	                    	}
	                    }   
	                }
				}

					
                // Lines that a cost or project branch above already stored skip the general merge.
                if (!hasBeenGrouped) {

                	// In no-grouping mode the running sortIndex leads the key, so each line stays
                	// separate and keeps its input order.
                	SimpleCompoundComparable scc = new SimpleCompoundComparable(sortIndex, new Value(application.getCaption(groupLink, false)), priceComp);
                	
	                if ( !groupingMode.equals( GROUPING_NONE ) ) {
	                	if (sourceProjectLink == null) {
		                	// Without a sub-project, the key is type priority, caption and price.
		                	// Two jobs for the same employee and rate therefore produce equal keys
		                	// and merge.
		                	scc = new SimpleCompoundComparable(getSortPriority(groupLink), new Value(application.getCaption(groupLink, false)), priceComp);
	                	}
	                	else {
							// With a sub-project, the key is led by that sub-project's sorting
							// string, so its grouped lines follow its heading entry. The group
							// link itself, not its caption, tells groups apart.
							scc = new SimpleCompoundComparable(getSubprojectSortingComparable(application,sourceProjectLink), getSortPriority(groupLink), new Value(groupLink), priceComp);
	                	}
	                }

	                   
	                Position position = null;
	
	                // On a merge, hours are only added for Job sources, while the external amount
	                // is added for every line.
	                if (groupingMap.containsKey(scc)){
	                	position = groupingMap.get(scc);
	                    if (sourceDoc.getType().equals("Job")) {
	                    	position.addNumberUnits(positionDoc.doubleValue("Hours"));
	                    	position.setUnitPosition(Position.HOURS);
	                    }
	                    
	                    position.addTotalPrice(positionDoc.doubleValue("AmountExternal"));
	                    
	                    // In process grouping, each merged job adds its own note, or its
	                    // occupation's note when the job has none.
	                    if (groupingMode.equals(GROUPING_PROCESS)) {
		                    if (!sourceDoc.getValue("Note").isNull()){
		                        position.addNote(sourceDoc.stringValue("Note"));
		                    } else if (!sourceDoc.getValue("Occupation").isNull()) {
		                        Document occDoc;
		                        try {
		                            occDoc = sourceDoc.followLink("Occupation", false);
		                            if (!occDoc.getValue("Note").isNull()) {
		                                position.addNote(occDoc.stringValue("Note"));
		                            }
		                        } catch (DatastoreException ex) {
		                            application.log(ex);
		                        } catch (AccessException ex) {
		                            // ignore, occupation not accessible, nothing to display.	                	        	
		                        }
		                    }
	                    }
	                }
	                else {
	                    // A new group is named by getPositionName, so for example an employee
	                    // group shows the employee's caption rather than the first line's
	                    // description.
	                    position = new Position( positionDoc, printConstant);
	                    position.setName(getPositionName(positionDoc, groupLink, settings));
	                    
	                    if (sourceDoc.getType().equals("Job")) {
	                    	position.setUnitPosition(Position.HOURS);
		        
		                    if (!sourceDoc.getValue("Note").isNull()){
		                        position.setNote(sourceDoc.stringValue("Note"));
		                    } else if (!sourceDoc.getValue("Occupation").isNull()) {
		                        Document occDoc;
		                        try {
		                            occDoc = sourceDoc.followLink("Occupation", false);
		                            if (!occDoc.getValue("Note").isNull()) {
		                                position.setNote(occDoc.stringValue("Note"));
		                            }
		                        } catch (DatastoreException ex) {
		                            application.log(ex);
		                        } catch (AccessException ex) {
		                            // ignore, occupation not accessible, nothing to display.	                	        	
		                        }
		                    }
	                    } else {
	                    	position.setUnitPosition(Position.PIECE);
	                    }
	                    
	                    
	                    // In no-grouping mode only, single lines may show the job description and
	                    // a trade-discount suffix.
	                    if (groupingMode.equals(GROUPING_NONE)) {
	                    	if (settings.getShowOnlyJobDescription() && positionDoc.getType().equals("OfferLine") && sourceDoc.getType().equals("Job")) {
	                    		position.setName(sourceDoc.stringValue("Description"));
	                    	}
	                    	
		                    // A positive discount is shown as "minus" and a negative one as a
		                    // "plus" surcharge, using its absolute value rounded to one decimal.
		                    // For example, -3 gives a 3 % surcharge.
		                    if (positionDoc.hasValue("TradeDiscount") && !positionDoc.getValue("TradeDiscount").isNull()) {
		                    	double tradeDiscount = positionDoc.doubleValue("TradeDiscount");
		                    	if (tradeDiscount != 0) {
			                    	LocalizedString discountInfo = new LocalizedString("", "");
			
								        String rate = StringUtils.printPrecision(tradeDiscount, 1);
								        String rate2 = StringUtils.printPrecision((0d - tradeDiscount), 1);
			
								        if (tradeDiscount > 0) {
								        	discountInfo = new LocalizedString("Application", "minus $0 % trade discount",rate);
								        }
								        else {
								        	discountInfo = new LocalizedString("Application", "plus $0 % surcharge",rate2);
								        }
								        String bezeichnung = " " + discountInfo.toString(application);
		
								        position.setName(position.getName() + " " + bezeichnung);
		                    	}
		                    }
	                    }
	                    // Project groups in sub-project mode with separated costs are set off by
	                    // an empty line, as are customer groups below.
	                    if (separateCostPositions && groupingMode.equals(GROUPING_SUB_PROJECT) && groupLink.getType().equals("Project")){
	                    	position.setForceEmptyLine(true);
	                    }	 
	                    if (groupLink.getType().equals("Customer")){
	                    	position.setForceEmptyLine(true);
	                    }	 
	                }
	                
	                // Storing the Position again under its key is a no-op for merged entries and
	                // the first insert for new ones.
	                groupingMap.put(scc, position);                		
                }       	
            } else { // position without source document
            	// A line without a readable source is keyed on itself, or on the header project in
            	// top-project mode.
            	DocumentLink groupLink = positionDoc.createDocumentLink();
    				
                if (groupingMode.equals(GROUPING_TOP_PROJECT)) {
                	groupLink = projectLink;
                }
                
                // As above, the sortIndex keeps such lines separate in no-grouping mode. Otherwise
                // they merge by type priority, caption and the zero price component.
                SimpleCompoundComparable scc = new SimpleCompoundComparable(sortIndex, new Value(application.getCaption(groupLink, false)));
                if ( !groupingMode.equals( GROUPING_NONE ) ) {
                	scc = new SimpleCompoundComparable(getSortPriority(groupLink), new Value(application.getCaption(groupLink, false)), priceComp);
                }
       
                Position position = null;

                if (groupingMap.containsKey(scc)){
                	position = groupingMap.get(scc);
                	// Merged source-less lines only add their external amount; no hours or unit
                	// changes apply.
                	position.addTotalPrice(positionDoc.doubleValue("AmountExternal"));
                }
                else {
                    position = new Position( positionDoc, printConstant);
                    position.setName(getPositionName(positionDoc, groupLink, settings));
                }
                
                groupingMap.put(scc, position);                		
            }
        }
        
        // The top-project line is added only when the setting asks for it and a grouping mode
        // other than none or top project is chosen. Grouping by that project already merges lines
        // into it.
        if (settings.getShowTopProjectLine() && 
        		!groupingMode.equals(GROUPING_NONE) && !groupingMode.equals(GROUPING_TOP_PROJECT)) {
        	
        	if (!groupingMode.equals(GROUPING_SUB_PROJECT)) {
    			
        		// This key has the same shape as the sub-project heading keys, so the header
        		// project sorts among them by caption and is not added twice.
        		SimpleCompoundComparable scc = new SimpleCompoundComparable(getSubprojectSortingComparable(application,projectLink), getSortPriority(projectLink), new Value(projectLink));
	    		Position position = new Position(projectDoc, printConstant);
	    		position.setForceEmptyLine(false);
	    		if (!groupingMap.containsKey(scc)) {
	    			groupingMap.put(scc, position);
	    		}
    		}
        	else {
        		
	    		// In sub-project mode the line uses the two-part key of priority and caption, and
	    		// containsKey keeps an existing entry for that key.
	    		SimpleCompoundComparable scc = new SimpleCompoundComparable(getSortPriority(projectLink), new Value(application.getCaption(projectLink, false)));
	    		Position position = new Position(projectDoc, printConstant);
	    		position.setForceEmptyLine(false);
	    		if (!groupingMap.containsKey(scc)) {
	    			groupingMap.put(scc, position);
	    		}
        	}
        }
        	
        /* print positions */
        int i = 0;
        // Positions are printed in ascending key order and numbered from one, each into the same
        // template.
        for (Iterator iterator = groupingMap.keySet().iterator(); iterator.hasNext();) {
			Position position = groupingMap.get(iterator.next());
			// Numbers are written with at least two digits, so the first printed position is "01".
			String posIndex = StringUtils.writeDigits(i+1, 2);
			position.setPositionIndex(posIndex);
            position.printMe(template, application);
            i++;            
		}
        
        
        // The hour total from all Job-sourced lines goes into "SummeStunden" with two decimals.
        template.replace("SummeStunden",StringUtils.printPrecision(sumHours, 2));
        
    }

    /**
     * Type priorities place these letters in the grouping keys; as strings, "B" sorts before "C"
     * and so on through "Z".
     */
    public static final String SORT_PRIO_PROJECT = "B";
    public static final String SORT_PRIO_EMPLOYEE = "C";
    public static final String SORT_PRIO_OCCUPATION = "D";
    public static final String SORT_PRIO_PROCESS = "E";
    public static final String SORT_PRIO_JOB = "F";
    
    public static final String SORT_PRIO_RESOURCE = "G";
    public static final String SORT_PRIO_BUDGET = "H";
    public static final String SORT_PRIO_RECEIPT = "I";
    public static final String SORT_PRIO_DIRECT_COST = "J";
    public static final String SORT_PRIO_DRIVE = "K";
    public static final String SORT_PRIO_FOREIGNINVOICE_LINE = "L";
    public static final String SORT_PRIO_ITEMSHEET = "M";
    public static final String SORT_PRIO_ITEM = "N";
    public static final String SORT_PRIO_TRAVEL = "O";
    
    /**
     * "X" also starts the miscellaneous cost keys built in groupPositions.
     */
    public static final String SORT_PRIO_PARTIAL = "W";
    public static final String SORT_PRIO_COSTS = "X";
    
    /**
     * Any link type not listed in getSortPriority gets this value, so for example a position's own
     * link ranks just before customers.
     */
    public static final String SORT_PRIO_MANUAL = "Y";
    public static final String SORT_PRIO_CUSTOMER = "Z"; 
    
    
    /**
     * Maps a link's document type to its priority letter, for example "Employee" to "C". Types not
     * matched fall back to SORT_PRIO_MANUAL.
     */
    private static String getSortPriority(DocumentLink link) {
    
    	String prio = SORT_PRIO_MANUAL;
    	
    	if (link.getType().equals("Project")) prio = SORT_PRIO_PROJECT;
    	else if (link.getType().equals("Occupation")) prio = SORT_PRIO_OCCUPATION; 
    	else if (link.getType().equals("Employee")) prio = SORT_PRIO_EMPLOYEE; 
    	else if (link.getType().equals("Job")) prio = SORT_PRIO_JOB; 
    	else if (link.getType().equals("Process")) prio = SORT_PRIO_PROCESS;
    	
    	else if (link.getType().equals("ResourceItem")) prio = SORT_PRIO_RESOURCE; 
    	else if (link.getType().equals("Receipt")) prio = SORT_PRIO_RECEIPT; 
    	else if (link.getType().equals("Travel")) prio = SORT_PRIO_TRAVEL; 
    	else if (link.getType().equals("Drive")) prio = SORT_PRIO_DRIVE; 
    	else if (link.getType().equals("DirectCost")) prio = SORT_PRIO_DIRECT_COST; 
    	else if (link.getType().equals("Budget")) prio = SORT_PRIO_BUDGET; 
    	else if (link.getType().equals("Item")) prio = SORT_PRIO_ITEM; 
    	else if (link.getType().equals("ItemSheet")) prio = SORT_PRIO_ITEMSHEET; 
    	else if (link.getType().equals("ForeignInvoiceLine")) prio = SORT_PRIO_FOREIGNINVOICE_LINE;
    	
    	else if (link.getType().equals("Customer")) prio = SORT_PRIO_CUSTOMER;
    	
    	return prio;
    }
    
    /**
     * Caption and first key are joined with "###". A project captioned "Alpha" with key "P1" gives
     * "Alpha###P1", so equal captions still differ by key.
     */
    protected static String getSubprojectSortingComparable(Application application, DocumentLink projectLink) {
    	String v = application.getCaption(projectLink, false) + "###" + projectLink.getKey(0);
    	return v;
    }
    
    
    /**
     * The link is returned unchanged when it names the top project or one of its listed
     * subprojects. Otherwise the ParentProject chain is walked upward until a listed subproject is
     * reached.
     */
    private static DocumentLink getProjectLink(Document topProject, DocumentLink projectLink) {
    	DocumentLink groupingLink = projectLink;
    	
		// Check if it's the root project
    	if (topProject.stringValue("Project").equals(projectLink.getKey(0))) {
    		return  groupingLink;
    	}// Check if project of subproject is a subproject
    	else {
			ValueList subProjects;
			Document parentProject;

			// Membership is tested on the top project's "Subprojects" collection, holding the link
			// wrapped in a Value.
			subProjects = topProject.collectionValue("Subprojects");
			if (subProjects.contains(new Value(projectLink))) {
				return groupingLink;
			}
			else {
				    				
				Application application = topProject.getApplication();
				try {
					parentProject = application.getDocument(projectLink);
					
					// Each step replaces the link with the current project's ParentProject and
					// loads that document. A read error ends the walk and returns the last link
					// reached.
					while (!subProjects.contains(new Value(groupingLink))) {
						groupingLink = parentProject.documentLinkValue("ParentProject");
						parentProject = application.getDocument(groupingLink);
					}			
			
				} catch (AccessException ex) {
				} catch (DatastoreException ex) {
				}
			}
		}
		
		return groupingLink;
    }
    
    /**
     * These seven source types count as cost positions for separation and for the miscellaneous
     * group; any other type, Job included, does not.
     */
    private static boolean isCostPosition(Document sourceDoc) {
    	String docType = sourceDoc.getType();
    	
    	if (docType.equals("Receipt") ||
    		docType.equals("Drive") ||
    		docType.equals("DirectCost") ||
    		docType.equals("Travel") ||
    		docType.equals("ItemSheet") ||
    		docType.equals("Item") ||
    		docType.equals("ForeignInvoiceLine")) 
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * A group is named after its grouping link only for occupation, employee, process or project
     * links of another type than the line. Otherwise the line's Description is kept.
     */
    private static String getPositionName(Document positionDoc, DocumentLink groupingLink, PrintingSettings settings) {

        String name = positionDoc.stringValue("Description");
        Application application = positionDoc.getApplication();
        String linkType = groupingLink.getType();      
        boolean showLinkType = settings.getShowGroupingLinkType();

        if (!positionDoc.getType().equals(linkType) && 
        		(linkType.equals("Occupation") ||
                linkType.equals("Employee") ||
                linkType.equals("Process") ||
                linkType.equals("Project"))) {
            // The grouping-link-type setting decides whether the caption includes the link's type
            // label.
            name = application.getCaption(groupingLink, showLinkType);
        }
        
        return name;
    }
    
    /**
     * Builds the file name for the two special offer outputs from project number, offer
     * description and date. Any other output type gets an empty string.
     */
    public static String getOutputName(Document offer, byte outputType) {
		String name = "";
		String offerDescription = offer.stringValue("Description");
		String projectNumber = "";		
		try {
			// The project's "Project" value is the fallback when its "Number" is null. Read errors
			// leave the number empty instead of failing the name.
			Document project = offer.followLink("Project", false);
			if (project != null) {
			projectNumber = project.stringValue("Project");
			if (!project.getValue("Number").isNull()) {
				projectNumber = project.stringValue("Number");
			}
			}
		} catch (AccessException ex) {
		} catch (DatastoreException ex) {
		}
		
		
		String date = "";
		// Calendar months count from 0, so month index 2 becomes "03"; day 5 becomes "05". The
		// date is written year-month-day, and stays empty when the offer has no OfferDate.
		if (!offer.getValue("OfferDate").isNull()) {
			DateTime offerDate = offer.dateValue("OfferDate");
			int day = offerDate.get(Calendar.DAY_OF_MONTH);
			int month = offerDate.get(Calendar.MONTH);
			
			String dayStr = ""+day;
			if (day < 10){ dayStr = "0" +dayStr; }
			String monthStr = ""+(month+1);
			if (month < 9){ monthStr = "0" +monthStr; }
			
			date = offerDate.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr;
		}
		
		// The two output types differ only in the fixed prefix before the project number.
		if (outputType == OfferPrintOut.PRINT_REALTECH) {
			name = "Angebot_PT" + projectNumber + "_" + offerDescription + "_" + date;
		}
		else if (outputType == OfferPrintOut.PRINT_EFFORT) {
			name = "Leistungsbeschreibung_Angebot_PT" + projectNumber + "_" + offerDescription + "_" + date;
		}
		
		return name;
    	
    }
}
