/*
 * Builds a dialog that moves a project by a number of time units and hands the input to
 * Projectile's structure move. Row 0 reads as a sentence: a heading label, the Time amount, the
 * Type unit, "into the", the Direction and a closing "."; row 1 holds the Move and Abort buttons.
 * The constructor settles the mode flags and the caption, then install lays out the fields,
 * refills the shared Type and Direction collections and registers the listener. On Move the
 * listener checks that Time is whole, negates it for PAST, maps Type to a numeric unit code and
 * calls moveStructure on the project that Projectile builds, passing both mode flags; any command
 * then closes the view.
 */
package de.norvovex.views.project;

import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Collection;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.gui.ViewComponent;
import com.infodesire.v20.gui.ViewDialog;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Dialog that moves a project's whole structure, or only its begin or only its end, by a whole
 * number of days, weeks, months or years.
 */
public class MoveStructure extends BasicView {
    
	
	/**
	 * The document whose structure is moved; the listener passes it to projectile.createProject on
	 * each Move.
	 */
	protected Document project;
	protected Projectile projectile;
    /**
     * After the constructor, at most one of moveBeginOnly and moveEndOnly is true.
     */
    private boolean moveBeginOnly;
    private boolean moveEndOnly;
	
	public MoveStructure( Document project, boolean moveBeginOnly, boolean moveEndOnly ) {
        super( project.getApplication() );
		this.project = project;
        this.projectile = (Projectile)application.getData( "Projectile" );
        this.moveBeginOnly = moveBeginOnly;
        this.moveEndOnly = moveEndOnly;
        // If both flags are set, begin-only wins.
        if( moveBeginOnly ) {
            this.moveEndOnly = false;
        }
        // Runs before install, which adds the Time, Type and Direction values to the view's
        // document.
        getDocument( true );
		// The general caption is set first and then replaced by the begin or end caption; because
		// the flags cannot both be true, at most one replacement happens.
		setProperty( "Caption", new Value( application.getCaption( "Application", "Move project structure" ) ) );
        if( this.moveBeginOnly ) {
            setProperty( "Caption", new Value( application.getCaption( "Application", "Move project begin" ) ) );
        }
        if( this.moveEndOnly ) {
            setProperty( "Caption", new Value( application.getCaption( "Application", "Move project end" ) ) );
        }
		install();
	}
	
	
	
    protected void install() {
        ViewComponent component;
		int row = 0;
		// Component ids are built from row and column, e.g. "0,3", so each id is unique within the
		// grid.
		component = new ViewComponent( this, (byte) 1, row + ",0", 0, row, 1, 1 );
        if( moveBeginOnly || moveEndOnly ) {
            if( moveBeginOnly ) {
                component.setCaption( application.getCaption( "Application", "Move project begin" ) );
            } else {
                component.setCaption( application.getCaption( "Application", "Move project end" ) );
            }
        } else {
            component.setCaption( application.getCaption( "ProjectCreator_Move", "Move Structure" ) );
        }
		component.setAutoTranslate( false );
		install( component );
		component = new ViewComponent( this, (byte) 1, row + ",3", 3, row, 1, 1 );
		component.setCaption( " " + application.getCaption( "ProjectCreator_Move", "into the" ) + " " );
		component.setAutoTranslate( false );
		install( component );
		component = new ViewComponent( this, (byte) 1, row + ",5", 5, row, 1, 1 );
		component.setCaption( " " + application.getCaption( "ProjectCreator_Move", "." ) );
		component.setAutoTranslate( false );
		install( component );
        String timeField = "Time";
        // If addValue throws, the exception is ignored and the component below is still bound to
        // Time.
        try {
            // Time starts at 0.0, so pressing Move at once calls moveStructure with amount 0.
            document.addValue( timeField, new Value( 0.0 ), false );
        } catch( Exception ex ) {}
		component = new ViewComponent( this, (byte) 3, timeField, 1, row, 1, 1 );
		install( component );
        String typeField = "Type";
        try {
            document.addValue( typeField, new Value( "DAYS" ), false );
        } catch( Exception ex ) {}
		component = new ViewComponent( this, (byte) 3, typeField, 2, row, 1, 1 );
		component.setCollection( "ProjectCreator_Move_Type" );
		install( component );
        String directionField = "Direction";
        // The Enabled and PAST steps share this try, so if addValue throws they are skipped as
        // well.
        try {
            document.addValue( directionField, new Value( "FUTURE" ), false );
            // When only one end moves, the direction is fixed: begin moves into the PAST, end
            // keeps the FUTURE default.
            if( moveBeginOnly || moveEndOnly ) {
                document.setProperty( directionField, "Enabled", new Value( false ) );
                if( moveBeginOnly ) {
                    document.setValue( directionField, "PAST" );
                }
            }
        } catch( Exception ex ) {}
		component = new ViewComponent( this, (byte) 3, directionField, 4, row, 1, 1 );
		component.setCollection( "ProjectCreator_Move_Direction" );
		install( component );
		
		// The collections come from the shared manager and are refilled on each install. Clearing
		// them first prevents duplicate entries.
		Collection types = application.getCollectionManager().getCollection( "ProjectCreator_Move_Type" );
		types.clear();
		// An exception from one add skips the entries after it, so the list can come out shorter.
		try {
			types.add( new Value( "DAYS" ) );
			types.add( new Value( "WEEKS" ) );
			types.add( new Value( "MONTHS" ) );
			types.add( new Value( "YEARS" ) );		
		} catch( Exception ex ) {
			;	
		}
		Collection directions = application.getCollectionManager().getCollection( "ProjectCreator_Move_Direction" );
		directions.clear();
		try {
			directions.add( new Value( "FUTURE" ) );
			directions.add( new Value( "PAST" ) );
		} catch( Exception ex ) {
			;	
		}
		row++;
		// Button ids join column and row without a comma, giving "01" and "11" on row 1.
		component = new ViewComponent( this, (byte) 2, "0" + row, 0, row, 1, 1 );
		component.setCaption( application.getCaption( "ProjectCreator", "Move" ) );
		component.setAutoTranslate( false );
		component.setOnAction( "actionEvent:Move" );
		install( component );
		component = new ViewComponent( this, (byte) 2, "1" + row, 1, row, 1, 1 );
		component.setCaption( application.getCaption( "ProjectCreator", "Abort" ) );
		component.setAutoTranslate( false );
		component.setOnAction( "actionEvent:Abort" );
		install( component );

        setActionListener( new ExtendedActionListener() {
            public void actionPerformed( ActionEvent e ) throws Exception {
                View view = (View)e.getSource();
				// The document is taken from the view that fired the event, not from the field.
				Document document = view.getDocument();
                if( e.getActionCommand().equals( "Move" ) ) {
                    int amount = document.intValue( "Time" );
                    // Any value whose int form differs from its double, such as 2.5, is rejected;
                    // 3.0 passes.
                    if( amount != document.doubleValue( "Time" ) ) {
                        view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "Only Integer Values allowed" ), null ) );
                        return;
                    }
                    String direction = document.stringValue( "Direction" );
                    // Example: Time 3 with PAST gives amount -3.
                    if( direction.equals( "PAST" ) ) {
                        amount = -amount;
                    }
                    String typeString = document.stringValue( "Type" );
                    // DAYS and any unrecognised string map to 6.
                    int type = 6;
                    if( typeString.equals( "WEEKS" ) ) {
                        type = 3;
                    } else if( typeString.equals( "MONTHS" ) ) {
                        type = 2;
                    } else if( typeString.equals( "YEARS" ) ) {
                        type = 1;
                    }
                    // Example: 2 WEEKS FUTURE calls moveStructure with type 3 and amount 2; both
                    // mode flags go through unchanged, with true and Projectile's recalculate
                    // cache.
                    projectile.createProject( project ).moveStructure( type, amount, moveBeginOnly, moveEndOnly, true, projectile.getRecalculateCache() );
                }
                // Reached for Move and for any other command, including Abort, so the view always
                // closes.
                application.close( view );
            }
        } );
	}
	
	

}
