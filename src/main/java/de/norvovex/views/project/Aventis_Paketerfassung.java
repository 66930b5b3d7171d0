/*
 * Builds an entry form for package billing on one project, with a row for each subproject billed
 * by piece ("Stück") or with no billing category. Each row holds the subproject, item, amount,
 * unit price and total. On Apply it saves one item sheet per row that has an item, then writes
 * that item back into the subproject's additional information. All row values live in the view's
 * document under names suffixed with the subproject's index in the Subprojects collection. install
 * must run before recalculate, because recalculate only handles indexes whose Item_ value install
 * created. pricedItems records which item each price came from, so that Apply can keep prices the
 * user typed.
 */
package de.norvovex.views.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.datastore.DatastoreException;
import com.infodesire.v20.datastore.Query;
import com.infodesire.v20.datastore.QueryExpression;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.CollectionDocument;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DuplicateValueException;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class Aventis_Paketerfassung extends BasicView {

	/**
	 * Its Subprojects collection is read again by install, recalculate and Apply, and the index
	 * into it is the suffix on every row field, so the collection must keep its order while the
	 * view is open.
	 */
	protected Document topProject;
    // The item each row's SellingPrice_ was last calculated for, by row index.
    protected java.util.Map pricedItems = new java.util.HashMap();


	public Aventis_Paketerfassung( Application application, Document project ) throws DatastoreException {
		super( application );
		topProject = project;
        getDocument( true );
		install();
		setActionListener();
        // install adds SellingPrice_ and AmountTotal_ as 0.0, and this call fills them from each
        // row's preselected item and factor before the form is first shown.
        recalculate();
        setProperty( "Caption", new Value( "Paketerfassung f\u00fcr " + project.getDisplayName() ) );
        redisplay();
	}

	

	/**
	 * Empties the view and its document, then rebuilds the layout. Buttons and the date are placed
	 * on grid row 0, the column labels on row 2 at columns 0 to 8 in steps of two, and the first
	 * data row on row 3.
	 */
	protected void install() {
		clear();
		document.clear();

		try {

			ViewComponent component = createViewComponent( (byte) 2, "Button_Recalculate", 2, 0, 1, 1 );
			component.setCaption( "Neu Berechnen" );
			component.setOnAction( "actionEvent:Recalculate" );

			component = createViewComponent( (byte) 2, "Button_Apply", 4, 0, 1, 1 );
			component.setCaption( "Anwenden" );
			component.setOnAction( "actionEvent:Apply" );

			document.addValue( "Date", new Value( new DateTime(), (byte) 4 ), false );
			component = createViewComponent( (byte) 3, "Date", 0, 0, 1, 1 );

			component = createViewComponent( (byte) 1, "Label_Project", 0, 2, 1, 1 );
			component.setCaption( "Projekt" );
			component = createViewComponent( (byte) 1, "Label_Item", 2, 2, 1, 1 );
			component.setCaption( "Paket" );
			component = createViewComponent( (byte) 1, "Label_Amount", 4, 2, 1, 1 );
			component.setCaption( "Anzahl" );
            component = createViewComponent( (byte) 1, "Label_SellingPrice", 6, 2, 1, 1 );
			component.setCaption( "Preis" );
            component = createViewComponent( (byte) 1, "Label_AmountTotal", 8, 2, 1, 1 );
			component.setCaption( "Gesamtpreis" );

            // When the customization sets Paketerfassung_ErlaubeAuswahl to true, every row's item
            // can be chosen. Otherwise only rows with no preselected item get the Items query, and
            // the rest are locked.
            boolean enableItems = false;
            Document config = ((Projectile)application.getData( "Projectile" )).getCustomization( "Projectile" );
            if( config != null && config.hasValue( "Paketerfassung_ErlaubeAuswahl" ) ) {
                enableItems = config.booleanValue( "Paketerfassung_ErlaubeAuswahl" );
            }

			Collection subProjects = topProject.collectionValue( "Subprojects" );
			int row = 2;
			// Field names use i rather than row, so a skipped subproject leaves a gap. For
			// example, if subproject 1 has another category, the document holds Project_0 and
			// Project_2 only, and later loops use hasValue("Item_" + i) to pass over index 1.
			for( int i = 0; i < subProjects.size(); i++ ) {
				DocumentLink subProjectLink = subProjects.get( i ).documentLinkValue();
                subProjectLink.setAccessControl( false );
                try {
                    Document subProject = application.getDocument( subProjectLink );
                    // A subproject with no BillingCategory or with "Stück" gets a row; any other
                    // category is left out of the form.
                    if( subProject.stringValue( "BillingCategory" ) == null || subProject.stringValue( "BillingCategory" ).equals( "St\u00fcck" ) ) {
                        // row advances only for a subproject that gets a row, so the grid has no
                        // empty lines even when indexes skip.
                        row++;
                        DocumentLink item = getItem(subProject);
                        DocumentLink cost = new DocumentLink( (Document)application.getData( "ProjectCost" ) );
                        double amount = 1.0;
                        double factor2 = getFactor2(subProject);
                        double price = 0.0;
                        double total = 0.0;

                        document.addValue( "Project_" + i, new Value( subProjectLink ), false );
                        document.setProperty("Project_" + i, "Enabled", new Value(false));
                        component = createViewComponent( (byte) 3, "Project_" + i, 0, row, 1, 1 );
                        document.addValue( "Item_" + i, new Value( item ), false );
                        if( item == null || enableItems ) {
                            document.setProperty( "Item_" + i, "Query", new Value( "Items" ) );
                        } else {
                            document.setProperty( "Item_" + i, "Enabled", new Value( false ) );
                        }
                        component = createViewComponent( (byte) 3, "Item_" + i, 2, row, 1, 1 );
                        document.addValue( "Number_" + i, new Value( amount ), false );
                        component = createViewComponent( (byte) 3, "Number_" + i, 4, row, 1, 1 );
                        component.setTextColumns( 8 );
                        document.addValue( "SellingPrice_" + i, new Value( price ), false );
                        component = createViewComponent( (byte) 3, "SellingPrice_" + i, 6, row, 1, 1 );
                        component.setTextColumns( 8 );
                        document.addValue( "AmountTotal_" + i, new Value( total ), false );
                        document.setProperty( "AmountTotal_" + i, "Enabled", new Value( false ) );
                        component = createViewComponent( (byte) 3, "AmountTotal_" + i, 8, row, 1, 1 );
                        component.setTextColumns( 8 );
                        //Factor2 ist ein Hilssfeld, welches nicht auf der Maske angezeigt wird, hier wird der Faktor hinterlegt.
                        document.addValue("Factor2_" + i, new Value( factor2 ), false);
                    }
				} catch(AccessException ex ) {
                    // A subproject that raises AccessException while loading is skipped without a
                    // row or any message.
                    ;
                } catch(DatastoreException ex) {
                    // Other datastore errors are reported, and the loop goes on with the next
                    // subproject.
                    application.handleException(ex);
                }
			}

		} catch( DuplicateValueException ex ) {
			// A duplicate field name ends the build at that point, and the rows added so far
			// remain.
			;
		}
	}



    protected void setActionListener() {
        setActionListener( new ExtendedActionListener() {

            public void actionPerformed( ActionEvent e ) throws Exception {
                Projectile projectile = (Projectile)application.getData( "Projectile" );
                // Runs recalculate(true) first, so each total matches the current amount and any
                // price the user kept.
                if( e.getActionCommand().equals( "Apply" ) ) {
                    recalculate( true );
                    DocumentLink cost = new DocumentLink( (Document)application.getData( "ProjectCost" ) );
                    Collection subProjects = topProject.collectionValue( "Subprojects" );
                    for( int i = 0; i < subProjects.size(); i++ ) {
                        if( document.hasValue( "Item_" + i ) && !document.getValue( "Item_" + i ).isNull() ) {
                            Document itemSheet = application.createDocument( "ItemSheet" );
                            itemSheet.setValue( "Item", document.getValue( "Item_" + i ) );
                            itemSheet.setValue( "Employee", new Value( new DocumentLink( projectile.getUser() ) ) );
                            // Uses the collection entry at the same index as Item_i, so the sheet
                            // is booked on the subproject shown in that row.
                            itemSheet.setValue( "Project", subProjects.get( i ) );
                            itemSheet.setValue( "Date", document.getValue( "Date" ) );
                            itemSheet.setValue( "Cost", cost );
                            itemSheet.setValue( "Number", document.getValue( "Number_" + i ) );
                            itemSheet.setValue( "SellingPrice", document.getValue( "SellingPrice_" + i ) );
                            itemSheet.setValue( "AmountTotal", document.getValue( "AmountTotal_" + i ) );
                            itemSheet.save( true );

                            //AdditionalInformation in Subprojekt setzen
                            DocumentLink subLink = subProjects.get(i).documentLinkValue();
                            subLink.setAccessControl(false);
                            Document addInfo =application.getDocument(subLink).getAdditionalInformation( true );
                            // Stores the chosen item's first key in Text10, the field getItem
                            // reads to preselect the item the next time the form opens.
                            addInfo.setValue( "Text10",  document.documentLinkValue( "Item_" + i).getKey(0));
                            addInfo.save(true);
                        }
                    }
                    // The view closes only after every sheet has been saved. If a save throws, the
                    // exception leaves this method, the view stays open, and sheets saved earlier
                    // remain.
                    application.close( (View)e.getSource() );
                } else if( e.getActionCommand().equals( "Recalculate" ) ) {
                    // With keepPrices false, every row with an item gets its price reset to item
                    // price times factor, and typed prices are overwritten.
                    recalculate();
                }
            }
        } );
    }

    /**
     * getItem sucht über die AdditionalInformation (AI) Text10 in einem Project nach dem damit verküpften Item
     * @param subProject
     * @return
     */
    protected DocumentLink getItem(Document subProject) {
        //Infomation im AI abfragen
        Document additionalInformation = subProject.getAdditionalInformation( false );
        // Runs a query for Item documents whose Item field equals Text10 and returns the first
        // match. It returns null when there is no additional information or no match, and install
        // then lets the user pick an item.
        if( additionalInformation != null) {
            String itemName = additionalInformation.stringValue("Text10");
            //Investigate items
            Query itemQuery = new Query();
            itemQuery.setDocumentType( "Item" );
            itemQuery.addQueryExpression( new QueryExpression( "Item", (byte) 0, new Value(itemName) ) );
            CollectionDocument items = application.performQuery( itemQuery );
            if( items.getDocumentCount() == 0 ) {
                return null;
            }
            return items.getDocumentLink( 0 );
        }
        return null;
    }

    /**
     * getFactor2 sucht über die AdditionalInformation (AI) Number02 in einem Subproject nach dem damit verküpften Faktor2
     * @param subProject
     * @return
     */
    protected double getFactor2(Document subProject) {
        //Infomation im AI abfragen
        Document additionalInformation = subProject.getAdditionalInformation( false );
        // When Number02 is missing, or there is no additional information, the result is 1.0,
        // which leaves the item's price unchanged.
        if( (additionalInformation != null) && !additionalInformation.getValue("Number02").isNull()) {
            return additionalInformation.doubleValue("Number02");
        } else {
            return 1.0;
        }
    }


    /**
     * Same as recalculate(false): each row with an item is priced afresh.
     */
    protected void recalculate() throws DatastoreException {
        recalculate( false );
    }

    /**
     * With keepPrices (on Apply), a row whose price was calculated for its present item keeps that
     * price, e.g. one the user typed, and only its total follows the amount.
     */
    protected void recalculate( boolean keepPrices ) throws DatastoreException {
        Collection subProjects = topProject.collectionValue( "Subprojects" );
        for( int i = 0; i < subProjects.size(); i++ ) {
            if( document.hasValue( "Item_" + i ) ) {
                DocumentLink itemLink = document.documentLinkValue( "Item_" + i );
                // A price is kept only when this row's item equals the one it was last priced for
                // and the price is not null. If the user picked a different item, the row falls
                // through and is repriced.
                if( keepPrices && itemLink != null && itemLink.equals( pricedItems.get( new Integer( i ) ) )
                        && !document.getValue( "SellingPrice_" + i ).isNull() ) {
                    // Example: a kept price of 55 with Number_ 2 gives an AmountTotal_ of 110.
                    document.setValue( "AmountTotal_" + i, document.doubleValue( "SellingPrice_" + i ) * (document.doubleValue( "Number_" + i )) );
                } else if( itemLink != null ) {
                    itemLink.setAccessControl( false );
                    try {
                        Document item = application.getDocument( itemLink );
                        double sellingPrice = item.doubleValue( "SellingPrice" );
                        //Multiplikation mit Faktor2
                        sellingPrice = sellingPrice * document.doubleValue("Factor2_" + i);

                        document.setValue( "SellingPrice_" + i, sellingPrice );
                        document.setValue( "AmountTotal_" + i, sellingPrice * (document.doubleValue( "Number_" + i )) );
                        // Remembers which item produced this price, so that a later Apply can tell
                        // a typed price for the same item from a stale one.
                        pricedItems.put( new Integer( i ), itemLink );
                    } catch(AccessException ex ) {
                        // When the item cannot be read, the row keeps its previous price and
                        // total.
                        ;
                    }
                } else {
                    // A row with no item gets fresh Value objects for price and total, so numbers
                    // left from an earlier item do not remain.
                    document.setValue( "SellingPrice_" + i, new Value( (byte) 2 ) );
                    document.setValue( "AmountTotal_" + i, new Value( (byte) 2 ) );
                }
            }
        }
    }
}
