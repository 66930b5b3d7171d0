/*
 * Handles events for a meal allowance document. On creation it sets today's local date and links
 * the current user as Employee. When the Travel link changes it copies the travel's end time into
 * Date. During validity checking it also computes Amount as the configured price of the selected
 * meal type times Number, so the amount is refreshed on every check. Other commands do nothing.
 */
package de.norvovex.templates.application;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.application.ExtendedActionListener;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.DocumentValidator;
import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_Food implements ExtendedActionListener {


    @Override
    public void actionPerformed( ActionEvent evt ) throws Exception {
        Document document = (Document)evt.getSource();

        if ( evt.getActionCommand().equals( "AfterCreate" ) ) {
            Application application = document.getApplication();

            DateTime today = application.getLocalTime().now();

            document.setValue( "Date", new Value( today ) );

            Projectile projectile = 
                (Projectile)application.getComponentOfType( Projectile.class );

            Document user = projectile.getUser();

            if ( user != null ) {
                user.getValue( "Employee" );
                document.setValue( "Employee", new DocumentLink( user ) );

            }

        } else if ( evt.getActionCommand().equals( "OnChange_Travel" ) ) {
            // Date is overwritten only when a travel is linked and that travel has an end time.
            if ( ! document.getValue( "Travel" ).isNull() ) {
                Document travelDoc = 
                    document.followLink( "Travel", false );

                if ( travelDoc != null && ! travelDoc.getValue( "TimeEnd" ).isNull() ) {
                    document.setValue( "Date", travelDoc.getValue( "TimeEnd" ) );
                }
            }

        } else if ( evt.getActionCommand().equals( "ValidityChecking" ) ) {
            valid( document );

        } else if ( evt.getActionCommand().equals( "AcceptChange" ) ) {
            acceptChange( document );

        } else if ( evt.getActionCommand().equals( "AfterInsert" ) ) {

        } else if ( evt.getActionCommand().equals( "BeforeDelete" ) ) {

        }
    }


    /**
     * Amount is written whatever the validity outcome. The method returns false only when the
     * validator or the document itself reported a problem.
     */
    protected boolean valid( Document document ) {
        Application application = document.getApplication();

        DocumentValidator validator = new DocumentValidator();

        DocumentValidity validity = validator.validate( document );

        acceptChange( document );


        if ( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }

        Value foodCost = document.getValue( "FoodCost" );

        int number = 0;
        double breakfast = 0.0;
        double breakfastHotel = 0.0;
        double lunch = 0.0;
        double dinner = 0.0;

        double amount = 0.0;

        number = document.intValue( "Number" );

        Projectile projectile = 
            (Projectile) application.getComponentOfType( Projectile.class );

        // Without a configuration, every price stays 0.0, so Amount becomes 0.
        Document config = projectile.getConfig();

        if ( config != null ) {
            // Prices are rounded to two decimals before they are multiplied. BreakfastHotel stays
            // 0.0 when the configuration has no such field.
            breakfast = Value.round( config.doubleValue( "Breakfast" ), 2 );

            if ( config.hasValue( "BreakfastHotel" ) ) {
                breakfastHotel = Value.round( config.doubleValue( "BreakfastHotel" ), 2 );
            }

            lunch = Value.round( config.doubleValue( "Lunch" ), 2 );
            dinner = Value.round( config.doubleValue( "Dinner" ), 2 );
        }


        // Amount is the matching price times Number. For example, FoodCost Lunch with a configured
        // lunch price of 8.50 and Number 3 gives 25.5. A FoodCost that matches none of the four
        // names leaves Amount at 0.
        if ( foodCost.compareTo( (byte) 0, new Value( "Breakfast" ) ) ) {
            amount = breakfast * number;
        }

        if ( foodCost.compareTo( (byte) 0, new Value( "BreakfastHotel" ) ) ) {
            amount = breakfastHotel * number;

        } else if ( foodCost.compareTo( (byte) 0, new Value( "Lunch" ) ) ) {
            amount = lunch * number;

        } else if ( foodCost.compareTo( (byte) 0, new Value( "Dinner" ) ) ) {
            amount = dinner * number;

        }

        document.setValue( "Amount", new Value( amount ) );


        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        }

        return true;
    }


    protected boolean acceptChange( Document document ) {

        DocumentValidity validity = null;

        if ( validity != null ) {
            document.setValidity( validity );
            return false;
        } else {
            return true;
        }
    }


} // class ActionListener_Food
