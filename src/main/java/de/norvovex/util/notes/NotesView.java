/*
 * Extends a document's view by listing that document's notes below its normal fields. The
 * constructor takes over the view as its action listener, keeps the previous listener, and builds
 * the layout. Every later action first rebuilds the layout through install and then hands the
 * event to that previous listener. install lays out the standard form and counts the visible rows
 * per tab to find where the fields end. It then calls installNotes for each tab, or once without a
 * tab, which places each note as a shaded block of labels with an Edit button.
 */
package de.norvovex.util.notes;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ApplicationException;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.AllTab;
import com.infodesire.v20.gui.DocumentBasedTabs;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.view.ButtonComponent;
import com.infodesire.v20.gui.view.LabelComponent;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * This ExtendedActionListener sets a view to show the notes of a document at the end of the document-view.
 */
public class NotesView implements ExtendedActionListener {

  private Application application;
  private Projectile projectile;
  private View view;
  /**
   * The listener the view had before this one; every action is forwarded to it after the rebuild.
   */
  private ExtendedActionListener actionListener;

  public NotesView( Application application, View view ) throws ApplicationException {
    this.application = application;
    this.view = view;
    projectile = (Projectile) application.getComponentOfType( Projectile.class );
    // The view's own listener is resolved and stored before setActionListener(this) replaces it,
    // so that events can still be forwarded to it.
    view.findActionListener();
    actionListener = view.getActionListener();
    view.setActionListener( this );

    install();
  }

  /**
   * Installs the form with the document and the notes.
   * @throws ApplicationException
   */
  protected void install() throws ApplicationException {
    // The form is rebuilt from scratch on every call, so notes added since the last action also
    // appear.
    view.clear();

    // select first tab
    DocumentBasedTabs tabs = view.getTabs();
    if( tabs != null ) {
      // The first tab is selected before the standard components are installed.
      tabs.select( 0 );
    }

    // document of the view
    Document document = view.getDocument();
    // install standard look
    view.setComponentSpacing( 0 );
    view.setName( document.getType() );
    view.setOnInit( "actionEvent:OnInit" );
    view.install( (byte) 0, true );
    
    int row = 0;
    // calculate number of fields
    for( int i = 0; i < document.size(); i++ ) {
      if( document.getProperty( i, "Visible" ) == null || document.getProperty( i, "Visible" ).booleanValue() ) {
        row++;
      }
    }

    // calculate number of fields per tab
    Vector rowsForTabs = null;
    if( tabs != null ) {
      rowsForTabs = new Vector();
      for( int i = 0; i < tabs.getTabCount(); i++ ) {
        String tabName = tabs.getTabName( i );
        int rowsForTab = 0;
        for( int j = 0; j < document.size(); j++ ) {
          // A field counts for a tab when it is visible and either has no Tab property or names
          // this tab; when the view has an all tab, the last tab counts every visible field.
          if( ( document.getProperty( j, "Visible" ) == null || document.getProperty( j, "Visible" ).booleanValue() ) && ( document.getProperty( j, "Tab" ) == null || document.getProperty( j, "Tab" ).stringValue().equals( tabName ) || tabs.getAllTab() != AllTab.NONE && i == tabs.getTabCount() - 1 ) ) {
            rowsForTab++;
          }
        }
        rowsForTabs.addElement( new Integer( rowsForTab ) );
      }
    }

    // Notes begin three rows below the fields, plus one more row when tabs are used; with 5
    // visible fields and no tabs, the first note starts on row 8.
    int spaceBeforeNotes = 3;
    // Notes are drawn only when the document has a non-null Notes collection.
    if( document.hasValue("Notes") && document.collectionValue("Notes") != null ) {

        if( rowsForTabs == null ) {
          installNotes( null, row + spaceBeforeNotes );
        } else {
          for( int i = 0; i < tabs.getTabCount(); i++ ) {
            // Each tab gets its own copy of the notes, placed after that tab's own field count.
            installNotes( tabs.getTabName( i ), ( (Integer) rowsForTabs.elementAt( i ) ).intValue() + spaceBeforeNotes + 1);
          }
        }
    }
    view.redisplay();
  }

  /**
   * Lays out the notes from the given row onward, with labels in column 0, shaded fillers in
   * column 1 and the note text in column 2.
   */
  private void installNotes( String tab, int row ) {
    Document document = view.getDocument();
    boolean shaded = false;
    Value shadedColor1 = application.getSystemProperty( "Shaded1" );
    Value shadedColor2 = application.getSystemProperty( "Shaded2" );

      Collection notes = document.collectionValue("Notes");
      // build notes
      for( int i = notes.size() - 1; i >= 0; i-- ) {
        DocumentLink noteLink = notes.get( i ).documentLinkValue();
        try {
          // Shading flips before the note is loaded, and any exception silently skips the rest of
          // that note.
          shaded = !shaded;
          int rowStart = row;
          Document note = application.getDocument( noteLink );
          // Each of the four left-hand rows gets a shaded filler in column 1, and the row++ in
          // each label call moves on to the next row.
          ViewComponent component = view.createViewComponent( (byte) 0, "empty_" + row, 1, row, 1, 1, tab );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 1, "header_" + row, 0, row++, 1, 1, tab );
          ( (LabelComponent) component ).setCaption( note.stringValue( "Description" ) );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 0, "empty_" + row, 1, row, 1, 1, tab );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 1, "employee_" + row, 0, row++, 1, 1, tab );
          ( (LabelComponent) component ).setCaption( application.getCaption( note.documentLinkValue( "Employee" ), false ) );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 0, "empty_" + row, 1, row, 1, 1, tab );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 1, "created_" + row, 0, row++, 1, 1, tab );
          ( (LabelComponent) component ).setCaption( note.stringValue( "Created" ) );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 0, "empty_" + row, 1, row, 1, 1, tab );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          component = view.createViewComponent( (byte) 2, "more_" + row, 0, row++, 1, 1, tab );
          ( (LabelComponent) component ).setCaption( application.getCaption( "NotesView", "Edit" ) );
          ( (ButtonComponent) component ).setOnAction( "application.showDocument( application.getDocument( factory.newDocumentLink( \"" + noteLink.toString() + "\" ) ) );" );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          // Each note takes four rows: starting at row 8, rowEnd is 12, and the text label spans
          // rows 8 to 11.
          int rowEnd = row;
          // The four text parts are joined, and null parts are skipped.
          String msg = "";
          if( note.stringValue("Note1") != null ) msg += note.stringValue("Note1");
          if( note.stringValue("Note2") != null ) msg += note.stringValue("Note2");
          if( note.stringValue("Note3") != null ) msg += note.stringValue("Note3");
          if( note.stringValue("Note4") != null ) msg += note.stringValue("Note4");
          component = view.createViewComponent( (byte) 1, "note_" + rowStart, 2, rowStart, 1, rowEnd - rowStart, tab );
          ( (LabelComponent) component ).setCaption( msg );
          if( shaded ) {component.setBackgroundColor( shadedColor1 );}else{component.setBackgroundColor( shadedColor2 );}
          // One empty row separates the notes, so after a note starting at row 8 the next one
          // starts at row 13.
          row++;
        } catch( Exception ex ) {
        }
      }
  }

    /**
     * Every action rebuilds the layout first, and then the original listener handles the event.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
    install();
    actionListener.actionPerformed( e );
  }

}
