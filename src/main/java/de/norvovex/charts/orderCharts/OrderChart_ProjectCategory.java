/*
 * Builds a chart that sums offers and billed invoices by project category, customer, project and
 * project description, and lays the sums out as rows of one worksheet. The public evaluate loads
 * offer and invoice headers, keeps only included offers and billed invoices, and passes them to
 * classifyOffers and classifyInvoices. Those two merge each document into the shared categoryMap
 * tree and fill caches for project budgets, first project managers and customer captions. The
 * worksheet pass then walks that tree in sorted key order, writing heading rows, amounts for each
 * description, a subtotal for each category and a grand total. Both classifications must run
 * before the rows are written, since the row pass only reads the tree.
 */
package de.norvovex.charts.orderCharts;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.chart.Cell;
import com.infodesire.v20.chart.ChartInputDataFilter;
import com.infodesire.v20.chart.ChartRegistry;
import com.infodesire.v20.chart.ChartResult;
import com.infodesire.v20.chart.ChartUtils;
import com.infodesire.v20.chart.DocumentWriter;
import com.infodesire.v20.chart.SpreadSheet;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.TemplateBasedValueFormat;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.cgi.html.Text;
import com.infodesire.v20.util.DateTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.util.DoubleFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class OrderChart_ProjectCategory extends AbstractProjectileChart {
	// category -> customer -> project number -> description -> { offer, invoice, open offer }
	protected TreeMap categoryMap;

	/**
	 * Maps a project number to the project's Budget value, stored the first time any offer or
	 * invoice of that project is classified. The row pass uses it when the offer amount is zero or
	 * negative.
	 */
	protected Hashtable projectFixedPrices;
	/**
	 * Maps a project number to the display name of its first listed project manager, built as
	 * first name, a space and surname. Projects whose manager list is empty get no entry.
	 */
	protected Hashtable projectManager;
	/**
	 * Maps a customer document link to its caption, so each customer's caption is looked up once
	 * during offer classification.
	 */
	protected Hashtable customerNames;

	/**
	 * Leaves all maps unset. Only the constructor taking an Application creates them, so
	 * classification and evaluation need an instance built that way.
	 */
	public OrderChart_ProjectCategory ( ) {
	}

	/**
	 * Creates the empty tree and caches. They only grow, since nothing in this class empties them.
	 */
	public OrderChart_ProjectCategory ( Application application ) {
		super ( application, "OrderChart_ProjectCategory" );
		categoryMap = new TreeMap();
		projectFixedPrices = new Hashtable();
		projectManager = new Hashtable();
		customerNames = new Hashtable();
	}

	/**
	 * Declares the eight columns of the "default" worksheet at indexes 0 to 7 in display order.
	 * OfferAmount, Revenue and Active Difference use DoubleFormat, while Open Offers uses the
	 * template format. These names must match the field names passed to setFieldValue in the row
	 * pass.
	 */
	protected void addColumns() {

		int x = 0;

		addColumn( "default", x++, "Topic", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "CustomerOffer", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "ProjectLeaders", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Description", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "OfferAmount", new DoubleFormat() );
		addColumn( "default", x++, "Revenue", new DoubleFormat() );
		addColumn( "default", x++, "Active Difference", new DoubleFormat() );
		addColumn( "default", x++, "Open Offers", new TemplateBasedValueFormat() );

	}

	/**
	 * Runs the chart and always returns true.
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {

		addColumns();

		// The input filter combines the order chart filter with the revenue config file and yields
		// source documents keyed by document type.
		ChartInputDataFilter filter =
				new ChartInputDataFilter( application, new OrderChartFilter( application ),
										  application.fullname( "./config/charts/OrderChartRevenue.xml" ) );
		Hashtable data = filter.getSourceData( parameters );

		SpreadSheet s = spreadSheet;
		s.setWorksheetProperty( "BORDER", "1" );
		CollectionDocument offers = (CollectionDocument) data.get( "OfferHeader" );
		// When the filter supplies no offer headers, all OfferHeader documents are queried, so the
		// chart then covers every offer instead of a filtered subset.
		if( offers == null ) {
			Query q = new Query();
			q.setDocumentType( "OfferHeader" );
			offers = application.performQuery( q );
		}

		// Only offers whose status matches "Offer Included" are classified; all other offers add
		// nothing to any column.
		Query included = new Query();
		included.addQueryExpression( new QueryExpression( "OfferStatus", (byte) 0, "Offer Included" ) );
		offers = offers.filterDocuments( included );
		// Offers go in first and create most tree leaves with their offer and open amounts.
		// Invoices then add to the invoice slot of the same leaves.
		classifyOffers( offers );

		CollectionDocument invoices = (CollectionDocument) data.get( "InvoiceHeader" );
		// Same fallback as for offers: without filtered invoice headers, every InvoiceHeader
		// document is queried.
		if( invoices == null ) {
			Query q = new Query();
			q.setDocumentType( "InvoiceHeader" );
			invoices = application.performQuery( q );
		}

		// Only invoices with status "Billed" count toward revenue.
		included = new Query();
		included.addQueryExpression( new QueryExpression( "InvoiceStatus", (byte) 0, "Billed" ) );
		invoices = invoices.filterDocuments( included );
		classifyInvoices( invoices );

		// Rows are written only after both classifications, so each leaf already holds its offer,
		// invoice and open totals.
		evaluate( s );

		generateColumnHeaders();

		return true;

	}

	/**
	 * Renders the bold chart title, a spacer, the "default" worksheet and the standard parameter
	 * info, in that order.
	 */
	public void format( DocumentWriter output ) {

		Text title = new Text( getTitle() );
		title.setBold( true );
		output.add( title );

		output.add( new DocumentWriter.Space() );

		ChartUtils.addWorksheet( this, output, null, "default" );
		ChartUtils.addDefaultParameterInfo( this, output );

	}

	/**
	 * Writes the tree into the sheet in ascending key order at each level, since every level is a
	 * TreeMap keyed by strings. Each category, customer and project gets a heading row. Each
	 * description gets two rows: its name, then its four amounts on the row below. A blank row
	 * follows each project, and a subtotal row plus a blank row follow each category. A grand
	 * total row ends the sheet.
	 */
	protected void evaluate( SpreadSheet s ) {


		int row;
		Cell cell;
		double offerSum;
		double invoiceSum;
		double diffSum;
		double totalOfferSum, totalInvoiceSum;
		double offerAmount, invoiceAmount, diffAmount, openOfferAmount, openOfferSum, totalOpenOfferSum;


		totalOfferSum = totalInvoiceSum = 0;
		totalOpenOfferSum = 0;
		// Starts one row past getMaxY so rows already in the sheet are not overwritten.
		row = s.getMaxY() + 1;

		for( Iterator iteratorCat = categoryMap.keySet().iterator(); iteratorCat.hasNext(); ) {
			String categoryName = (String) iteratorCat.next();
			TreeMap customersMap = (TreeMap) categoryMap.get( categoryName );
			cell = new Cell( categoryName );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			setFieldValue( "Topic", row, cell );
			row++;

			offerSum = 0;
			invoiceSum = 0;
			diffSum = 0;
			openOfferSum = 0;

			for( Iterator iteratorCust = customersMap.keySet().iterator(); iteratorCust.hasNext(); ) {

				String customerName = (String) iteratorCust.next();
				TreeMap projectsMap = (TreeMap) customersMap.get( customerName );
				cell = new Cell( customerName );
				cell.setProperty( "FONT.STYLE", "BOLD" );
				setFieldValue( "CustomerOffer", row, cell );
				row++;
				for( Iterator iteratorPro = projectsMap.keySet().iterator(); iteratorPro.hasNext(); ) {
					String projectNumber = (String) iteratorPro.next();
					// A single space is shown when no manager was cached for the project, which
					// happens when its manager list was empty or it was reached only through
					// invoices.
					String managerName = " ";
					if( projectManager.containsKey( projectNumber ) ) {
						managerName = (String) projectManager.get( projectNumber );
					}
					cell = new Cell( managerName );
					cell.setProperty( "FONT.STYLE", "BOLD" );
					setFieldValue( "ProjectLeaders", row, cell );
					row++;
					TreeMap offersMap = (TreeMap) projectsMap.get( projectNumber );
					for( Iterator iteratorOffer = offersMap.keySet().iterator(); iteratorOffer.hasNext(); ) {

						String projectDescription = (String) iteratorOffer.next();
						cell = new Cell( projectDescription );
						cell.setProperty( "FONT.STYLE", "BOLD" );
						setFieldValue( "Description", row, cell );
						// The description takes its own row, so the amounts land on the row below
						// it.
						row++;
						// Slot 0 holds the offer sum, slot 1 the invoice sum and slot 2 the open
						// offer sum.
						Value[] array = (Value[]) offersMap.get( projectDescription );

						offerAmount = array[0].doubleValue();

						// fall back to the project budget when no offer amount is known
						if( offerAmount <= 0 && projectFixedPrices.containsKey( projectNumber ) ) {
							// The substituted budget also feeds the sums. For example, offer 0
							// with budget 5000 and invoices 1200 shows OfferAmount 5000 and Active
							// Difference 3800. The fallback runs per description, so a project
							// with two zero-offer descriptions adds its budget twice to the
							// subtotal.
							offerAmount = ( (Value) projectFixedPrices.get( projectNumber ) ).doubleValue();
						}
						cell = new Cell( offerAmount );
						cell.setProperty( "ALIGN", "RIGHT" );
						cell.setProperty( "FONT.STYLE", "BOLD" );
						cell.setProperty( "PRECISION", "2" );
						setFieldValue( "OfferAmount", row, cell );
						offerSum = offerSum + offerAmount;
						totalOfferSum = totalOfferSum + offerAmount;


						invoiceAmount = array[1].doubleValue();
						cell = new Cell( invoiceAmount );
						cell.setProperty( "ALIGN", "RIGHT" );
						cell.setProperty( "FONT.STYLE", "BOLD" );
						cell.setProperty( "PRECISION", "2" );
						setFieldValue( "Revenue", row, cell );
						invoiceSum += array[1].doubleValue();
						totalInvoiceSum += array[1].doubleValue();


						// The difference uses the offer amount after any budget fallback, and it
						// turns negative when billing exceeds the offer.
						diffAmount = offerAmount - invoiceAmount;
						cell = new Cell( diffAmount );
						cell.setProperty( "ALIGN", "RIGHT" );
						cell.setProperty( "FONT.STYLE", "BOLD" );
						cell.setProperty( "PRECISION", "2" );
						setFieldValue( "Active Difference", row, cell );
						diffSum += diffAmount;

						// Open offers stay out of the difference; they are only summed.
						openOfferAmount = array[2].doubleValue();
						cell = new Cell( openOfferAmount );
						cell.setProperty( "ALIGN", "RIGHT" );
						cell.setProperty( "FONT.STYLE", "BOLD" );
						cell.setProperty( "PRECISION", "2" );
						setFieldValue( "Open Offers", row, cell );
						openOfferSum = openOfferSum + openOfferAmount;
						totalOpenOfferSum = totalOpenOfferSum + openOfferAmount;

						row++;
					}
					// Leaves a blank row between projects.
					row++;
				}
			}
			// The subtotal label is the "Result" caption followed by the category name, and its
			// difference is offerSum minus invoiceSum.
			cell = new Cell( application.getCaption( "Chart", "Result" ) + " " + categoryName );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			setFieldValue( "Topic", row, cell );

			cell = new Cell( offerSum );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			cell.setProperty( "PRECISION", "2" );
			setFieldValue( "OfferAmount", row, cell );
			cell = new Cell( invoiceSum );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			cell.setProperty( "PRECISION", "2" );
			setFieldValue( "Revenue", row, cell );
			cell = new Cell( offerSum - invoiceSum );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			cell.setProperty( "PRECISION", "2" );
			setFieldValue( "Active Difference", row, cell );

			cell = new Cell( openOfferSum );
			cell.setProperty( "ALIGN", "RIGHT" );
			cell.setProperty( "FONT.STYLE", "BOLD" );
			cell.setProperty( "PRECISION", "2" );
			setFieldValue( "Open Offers", row, cell );


			// Two increments leave one blank row before the next category heading.
			row++;
			row++;
		}
		// The grand total row is written even when the tree is empty, and then shows zeros in
		// every amount column.
		cell = new Cell( application.getCaption( "Chart", "TotalResult" ) );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		setFieldValue( "Topic", row, cell );


		cell = new Cell( totalOfferSum );
		cell.setProperty( "ALIGN", "RIGHT" );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		cell.setProperty( "PRECISION", "2" );
		setFieldValue( "OfferAmount", row, cell );
		cell = new Cell( totalInvoiceSum );
		cell.setProperty( "ALIGN", "RIGHT" );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		cell.setProperty( "PRECISION", "2" );
		setFieldValue( "Revenue", row, cell );


		cell = new Cell( totalOfferSum - totalInvoiceSum );
		cell.setProperty( "ALIGN", "RIGHT" );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		cell.setProperty( "PRECISION", "2" );
		setFieldValue( "Active Difference", row, cell );

		cell = new Cell( totalOpenOfferSum );
		cell.setProperty( "ALIGN", "RIGHT" );
		cell.setProperty( "FONT.STYLE", "BOLD" );
		cell.setProperty( "PRECISION", "2" );
		setFieldValue( "Open Offers", row, cell );
	}

	/**
	 * Loads each offer and its project, then adds the offer's Amount to the leaf for the project's
	 * category, customer, project number and description, creating any missing levels. An offer
	 * counts only if its project loads and has a customer; otherwise it is skipped. Offers whose
	 * project state is Passive or Advance add to the open slot, and all others add to the offer
	 * slot. A new leaf's invoice slot starts at zero.
	 */
	protected void classifyOffers( CollectionDocument offers ) {
		String projectDescription;
		String projectState;
		String categoryName;

		double offerAmount, offerAmountOpen;
		String customerName;

		DateTime projectEnd;
		double projectHours;

		String projectNumber;
		String managerName;

		Document projectDoc;
		Document offerDoc;
		Document managerDoc;

		DocumentLink link, managerLink, custLink;
		Collection managers;

		for( int i = 0; i < offers.getDocumentCount(); i++ ) {

			offerDoc = null;
			link = offers.getDocumentLink( i );
			// Access control is switched off on each offer link before the offer is loaded.
			link.setAccessControl( false );

			// A failed load goes to handleException and leaves offerDoc null, so that offer is
			// skipped.
			try {
				offerDoc = application.getDocument( link );
			} catch( AccessException ex ) {
				application.handleException( ex );
			} catch( DataNotFoundException ex ) {
				application.handleException( ex );
			}
			if( offerDoc != null ) {
				projectDoc = null;
				// A missing or failing project leaves projectDoc null, and the offer is then
				// dropped further down because projectNumber stays null.
				try {
					if( !offerDoc.getValue( "Project" ).isNull() ) {
						projectDoc = application.getDocument( offerDoc.documentLinkValue( "Project" ) );
					}
				} catch( AccessException ex ) {
					application.handleException( ex );
				} catch( DataNotFoundException ex ) {
					application.handleException( ex );
				}

				// These are the defaults for each offer; the category falls back to the "no
				// category" caption when the project has none.
				offerAmount = 0;
				offerAmountOpen = 0;
				categoryName = application.getCaption( "Application", "no category" );
				customerName = null;
				projectNumber = null;
				projectDescription = "";
				projectState = "";
				managerName = "";
				projectEnd = null;
				projectHours = 0;

				if( projectDoc != null ) {
					projectNumber = projectDoc.stringValue( "Project" );
					// The manager is resolved once per project number, and later offers of the
					// same project reuse the cached name.
					if( !projectManager.containsKey( projectNumber ) ) {
						managers = projectDoc.collectionValue( "ProjectManagers" );
						// Only the first listed manager is used; an empty list stores nothing.
						if( managers.size() > 0 ) {
							managerLink = managers.get( 0 ).documentLinkValue();
							managerLink.setAccessControl( false );
							managerDoc = null;
							try {
								managerDoc = application.getDocument( managerLink );
							} catch( AccessException ex ) {
								application.handleException( ex );
							} catch( DataNotFoundException ex ) {
								application.handleException( ex );
							}
							// If the manager document fails to load, an empty name is still
							// cached, so that project's manager is not looked up again.
							if( managerDoc != null ) {
								if( !managerDoc.getValue( "FirstName" ).isNull() ) {
									managerName = managerName + managerDoc.stringValue( "FirstName" ) + " ";
								}
								if( !managerDoc.getValue( "Name" ).isNull() ) {
									managerName = managerName + managerDoc.stringValue( "Name" );
								}
							}
							if( !projectManager.containsKey( projectNumber ) ) {
								projectManager.put( projectNumber, managerName );
							}
						}
					}

					if( !projectDoc.getValue( "Description" ).isNull() ) {
						projectDescription = projectDoc.stringValue( "Description" );
					}
					if( !projectDoc.getValue( "Customer" ).isNull() ) {
						custLink = projectDoc.documentLinkValue( "Customer" );
						// Customer captions are cached by link, so repeated offers of one customer
						// trigger only one lookup.
						if( !customerNames.containsKey( custLink ) ) {
							customerName = application.getCaption( custLink, false );
							customerNames.put( custLink, customerName );
						} else {
							customerName = (String) customerNames.get( custLink );
							if( customerName == null ) {
								customerName = application.getCaption( custLink, false );
								customerNames.put( custLink, customerName );
							}
						}

					}
					if( !projectDoc.getValue( "ProjectEndDatePlanning" ).isNull() ) {
						projectEnd = projectDoc.dateValue( "ProjectEndDatePlanning" );
					}
					if( !projectDoc.getValue( "ProjectTimePlanning" ).isNull() ) {
						projectHours = projectDoc.doubleValue( "ProjectTimePlanning" );
					}
					if( !projectDoc.getValue( "Active" ).isNull() ) {
						projectState = projectDoc.stringValue( "Active" );
					}
					if( !projectDoc.getValue( "Category" ).isNull() ) {
						categoryName = projectDoc.stringValue( "Category" );
					}

				}

				// offers of passive or advance projects count as open offers
				if( projectState.equals( "Passive" ) || projectState.equals( "Advance" ) ) {
					// The whole Amount goes into one slot, never both. For example, 800 on a
					// Passive project adds 800 to open offers and 0 to the offer sum.
					offerAmountOpen = offerDoc.doubleValue( "Amount" );
				} else {
					offerAmount = offerDoc.doubleValue( "Amount" );
				}


				// Both values are non-null only when projectDoc loaded and its Customer is set, so
				// projectDoc is non-null inside this block.
				if( customerName != null && projectNumber != null ) {
					// The first budget seen for a project is kept, and later ones are ignored.
					if( !projectFixedPrices.containsKey( projectNumber ) && !projectDoc
							.getValue( "Budget" ).isNull() ) {
						projectFixedPrices
								.put( projectNumber, projectDoc.getValue( "Budget" ) );
					}
					// Each branch below creates the missing level with a fresh leaf of offer, zero
					// invoice and open amounts. Only an existing leaf is summed in place.
					if( !categoryMap.containsKey( categoryName ) ) {
						TreeMap offersMap = new TreeMap();
						Value[] array = new Value[3];

						array[0] = new Value( offerAmount );
						array[1] = new Value( 0.0 );
						array[2] = new Value( offerAmountOpen );
						offersMap.put( projectDescription, array );
						TreeMap projectsMap = new TreeMap();
						projectsMap.put( projectNumber, offersMap );
						TreeMap customersMap = new TreeMap();
						customersMap.put( customerName, projectsMap );
						categoryMap.put( categoryName, customersMap );
					} else {
						TreeMap customersMap = (TreeMap) categoryMap.get( categoryName );
						if( !customersMap.containsKey( customerName ) ) {
							TreeMap offersMap = new TreeMap();
							Value[] array = new Value[3];
							array[0] = new Value( offerAmount );
							array[1] = new Value( 0.0 );
							array[2] = new Value( offerAmountOpen );

							offersMap.put( projectDescription, array );
							TreeMap projectsMap = new TreeMap();
							projectsMap.put( projectNumber, offersMap );
							customersMap.put( customerName, projectsMap );
						} else {
							TreeMap projectsMap = (TreeMap) customersMap.get( customerName );
							if( !projectsMap.containsKey( projectNumber ) ) {
								TreeMap offersMap = new TreeMap();

								Value[] array = new Value[3];
								array[0] = new Value( offerAmount );
								array[1] = new Value( 0.0 );
								array[2] = new Value( offerAmountOpen );

								offersMap.put( projectDescription, array );
								projectsMap.put( projectNumber, offersMap );
							} else {
								TreeMap offersMap = (TreeMap) projectsMap.get( projectNumber );
								if( !offersMap.containsKey( projectDescription ) ) {
									Value[] array = new Value[3];
									array[0] = new Value( offerAmount );
									array[1] = new Value( 0.0 );
									array[2] = new Value( offerAmountOpen );
									offersMap.put( projectDescription, array );
								} else {
									// An existing leaf gets new Value objects holding the running
									// offer and open sums, and its invoice slot is left as is. For
									// example, a leaf of {300, 0, 0} plus an offer of 200 becomes
									// {500, 0, 0}.
									double sum;

									Value[] array = (Value[]) offersMap.get( projectDescription );
									sum = array[0].doubleValue();
									sum = sum + offerAmount;
									array[0] = new Value( sum );
									sum = array[2].doubleValue();
									sum = sum + offerAmountOpen;
									array[2] = new Value( sum );
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Walks billed invoices the same way, adding each InvoiceAmount to slot 1 of its leaf and
	 * creating missing levels with zero offer and open slots. Customer captions are looked up
	 * directly, without the customerNames cache. Managers are not resolved here, so a project
	 * reached only through invoices shows a blank manager.
	 */
	protected void classifyInvoices( CollectionDocument invoices ) {
		String projectDescription;
		String projectState;
		String categoryName;
		double invoiceAmount;
		String customerName;

		DateTime projectEnd;
		double projectHours;

		String projectNumber;

		Document invoiceDoc;
		Document projectDoc;
		DocumentLink link;

		for( int i = 0; i < invoices.getDocumentCount(); i++ ) {
			invoiceDoc = null;
			link = invoices.getDocumentLink( i );
			// Access control is switched off on each invoice link before the invoice is loaded, as
			// for offers.
			link.setAccessControl( false );

			try {
				invoiceDoc = application.getDocument( link );
			} catch( AccessException ex ) {
				application.handleException( ex );
			} catch( DataNotFoundException ex ) {
				application.handleException( ex );
			}
			if( invoiceDoc != null ) {
				projectDoc = null;
				try {
					if( !invoiceDoc.getValue( "Project" ).isNull() ) {
						projectDoc = application.getDocument( invoiceDoc.documentLinkValue( "Project" ) );
					}
				} catch( AccessException ex ) {
					application.handleException( ex );
				} catch( DataNotFoundException ex ) {
					application.handleException( ex );
				}

				invoiceAmount = 0;
				categoryName = application.getCaption( "Application", "no category" );
				customerName = null;
				projectNumber = null;
				projectDescription = "";
				projectState = "";
				projectEnd = null;
				projectHours = 0;

				if( projectDoc != null ) {
					projectNumber = projectDoc.stringValue( "Project" );
					if( !projectDoc.getValue( "Description" ).isNull() ) {
						projectDescription = projectDoc.stringValue( "Description" );
					}
					if( !projectDoc.getValue( "Customer" ).isNull() ) {
						customerName = application.getCaption( projectDoc.documentLinkValue( "Customer" ), false );
					}
					if( !projectDoc.getValue( "ProjectEndDatePlanning" ).isNull() ) {
						projectEnd = projectDoc.dateValue( "ProjectEndDatePlanning" );
					}
					if( !projectDoc.getValue( "ProjectTimePlanning" ).isNull() ) {
						projectHours = projectDoc.doubleValue( "ProjectTimePlanning" );
					}
					if( !projectDoc.getValue( "Active" ).isNull() ) {
						projectState = projectDoc.stringValue( "Active" );
					}
					if( !projectDoc.getValue( "Category" ).isNull() ) {
						categoryName = projectDoc.stringValue( "Category" );
					}

				}

				// The amount is read even for invoices that are skipped later.
				invoiceAmount = invoiceDoc.doubleValue( "InvoiceAmount" );

				// Invoices without a loaded project or customer are skipped and count toward no
				// total.
				if( customerName != null && projectNumber != null ) {
					// A budget first seen here still drives the offer fallback. For example, an
					// invoice-only leaf billed 1200 on a project budgeted 5000 shows an offer of
					// 5000.
					if( !projectFixedPrices.containsKey( projectNumber ) && !projectDoc
							.getValue( "Budget" ).isNull() ) {
						projectFixedPrices
								.put( projectNumber, projectDoc.getValue( "Budget" ) );
					}

					if( !categoryMap.containsKey( categoryName ) ) {
						TreeMap invoicesMap = new TreeMap();
						Value[] array = new Value[3];

						array[0] = new Value( 0.0 );
						array[1] = new Value( invoiceAmount );
						array[2] = new Value( 0.0 );
						invoicesMap.put( projectDescription, array );
						TreeMap projectsMap = new TreeMap();
						projectsMap.put( projectNumber, invoicesMap );
						TreeMap customersMap = new TreeMap();
						customersMap.put( customerName, projectsMap );
						categoryMap.put( categoryName, customersMap );
					} else {
						TreeMap customersMap = (TreeMap) categoryMap.get( categoryName );
						if( !customersMap.containsKey( customerName ) ) {
							TreeMap invoicesMap = new TreeMap();
							Value[] array = new Value[3];
							array[0] = new Value( 0.0 );
							array[1] = new Value( invoiceAmount );
							array[2] = new Value( 0.0 );

							invoicesMap.put( projectDescription, array );
							TreeMap projectsMap = new TreeMap();
							projectsMap.put( projectNumber, invoicesMap );
							customersMap.put( customerName, projectsMap );
						} else {
							TreeMap projectsMap = (TreeMap) customersMap.get( customerName );
							if( !projectsMap.containsKey( projectNumber ) ) {
								TreeMap invoicesMap = new TreeMap();

								Value[] array = new Value[3];
								array[0] = new Value( 0.0 );
								array[1] = new Value( invoiceAmount );
								array[2] = new Value( 0.0 );

								invoicesMap.put( projectDescription, array );
								projectsMap.put( projectNumber, invoicesMap );
							} else {
								TreeMap invoicesMap = (TreeMap) projectsMap.get( projectNumber );
								if( !invoicesMap.containsKey( projectDescription ) ) {
									Value[] array = new Value[3];
									array[0] = new Value( 0.0 );
									array[1] = new Value( invoiceAmount );
									array[2] = new Value( 0.0 );
									invoicesMap.put( projectDescription, array );
								} else {
									double sum;

									// Adds to the invoice slot only, keeping the offer and open
									// sums already placed there by classifyOffers.
									Value[] array = (Value[]) invoicesMap.get( projectDescription );
									sum = array[1].doubleValue();
									sum = sum + invoiceAmount;
									array[1] = new Value( sum );
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registers this class in the chart registry under the "OrderChart" group with the name
	 * "CategoryChart".
	 */
	public void registerChart() {
		ChartRegistry.registerChart( "OrderChart", "CategoryChart", this.getClass() );
	}
}
