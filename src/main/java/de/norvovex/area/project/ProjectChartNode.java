/*
 * Supplies a parameter form for a chart and fills its date range from a chosen named period.
 * getParamView builds the form lazily on its first call: it installs the layout from a view
 * definition file into a BasicView, then adds Start and End date fields and a Period text field
 * backed by the NamedPeriod collection, and routes the view's actions to this node through an
 * ActionListenerHelper. The Period field's confirm action is named ConfirmPeriod, matching
 * confirmPeriod here, which turns the chosen period into a span around the application's current
 * local time and writes its bounds into Start and End.
 */
package de.norvovex.area.project;

import com.infodesire.v20.access.acl.AccessControlKey;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.area.impl.AreaNode;
import com.infodesire.v20.area.impl.AreaSubNode;
import com.infodesire.v20.build.BuildKey;
import com.infodesire.v20.common.constants.NamedPeriod;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.gui.BasicView;
import com.infodesire.v20.gui.RapidView;
import com.infodesire.v20.gui.View;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.ActionListenerHelper;
import com.infodesire.v20.util.DateUtils;
import com.infodesire.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class ProjectChartNode extends AreaSubNode {

    /**
     * Name of the view definition that RapidView loads into the parameter view; it also appears in
     * the error message when loading fails.
     */
    final static private String RAV_FILE = "ChartParam.rav";  

    /**
     * Built on the first call to getParamView and reused afterwards; it is reset to null when
     * building fails.
     */
    private View paramView;

    private Application application;

    /**
     * Created with this node as its target and set as the parameter view's action listener, so
     * actions raised in the view reach this node.
     */
    private ActionListenerHelper actionListener = new ActionListenerHelper( this );

    public ProjectChartNode( Application application,
                             AreaNode parent,
                             BuildKey key,
                             String icon,
                             LocalizedString caption,
                             AccessControlKey accessControlKey ) {

        super( parent, key, icon, caption, accessControlKey );
        this.application = application;

    }


    public View getParamView() {
        // The first call builds and configures the view; later calls return the same instance,
        // keeping any values the user has entered.
        if ( ( paramView == null ) ) {

            paramView = new BasicView( application );
            try {
                RapidView rapidView = new RapidView( application, this, RAV_FILE );  
                rapidView.install( paramView );
            } catch ( IOException ex ) {
                application.log( ex );
                // Resetting the field before throwing makes a later call retry the build instead
                // of returning a view without its layout.
                paramView = null;
                throw new RuntimeException( "Cannot load view definition file '"
                                            + RAV_FILE + "'" );
            }
            // The fields below are added to the view's document only after the layout from the
            // definition file is installed.
            Document paramDoc = paramView.getDocument( true );
            // value type 4 holds a date, type 0 a character string
            paramDoc.addValue( "Start", new Value( (byte) 4 ), false );
            // Start and End receive the same ViewDetails value, so both date fields are configured
            // alike.
            paramDoc.setProperty( "Start"
                                , "ViewDetails"
                                , new Value( -2 ) 
                                );
            paramDoc.addValue( "End", new Value( (byte) 4 ), false );
            paramDoc.setProperty( "End"
                                , "ViewDetails"
                                , new Value( -2 )
                                );
            paramDoc.addValue( "Period", new Value( (byte) 0 ), false );
            // Period's choices come from the NamedPeriod collection, and confirming a choice
            // raises the action named ConfirmPeriod.
            paramDoc.setProperty( "Period"
                         , "Collection"
                         , new Value( "NamedPeriod" ) );
            paramDoc.setProperty( "Period"
                         , "OnConfirm"
                         , new Value( "actionEvent:ConfirmPeriod" ) );
            paramView.setActionListener( actionListener );   
        }
        return paramView;

    }

    protected void beforeAction() {
        //nothing to do
    }


    /**
     * Resolves the Period name with NamedPeriod.forName and passes it to DateUtils.createPeriod
     * together with the application's current local time. It then stores the start and end of the
     * resulting span in Start and End. If the name cannot be resolved, the ClassNotFoundException
     * is logged and Start and End keep their earlier values.
     */
    public void confirmPeriod( ActionEvent actionEvent
                             , View paramView ) {

        // Reads the document of the view passed in, which shadows the field of the same name.
        Document document = paramView.getDocument();
        try {

            NamedPeriod period = NamedPeriod.forName( 
                    document.stringValue( "Period" ) );
            TimePeriod timePeriod = 
                DateUtils.createPeriod( period, application.getLocalTime().now() );
            document.setValue( "Start", timePeriod.getStart() );
            document.setValue( "End", timePeriod.getEnd() );
        } catch ( ClassNotFoundException ex ) {
            application.log( ex );
        }

    }


    protected void beforeChildAction() {
        // nothing to do
        
    }
}
