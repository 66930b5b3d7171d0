/*
 * Handles lifecycle events for food allowance documents. On creation it fills Date with the
 * application's current time and Employee with a link to the current user. On validity checking it
 * recomputes Amount from the FoodCost kind, the Number field and per-meal rates read from the
 * configuration, then reports whether a validity object was left on the document.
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


    public void actionPerformed( ActionEvent e ) throws Exception {

        // The event source is cast to Document, so any other source type fails with a
        // ClassCastException.
        Document document = (Document)e.getSource();

        if (e.getActionCommand().equals("AfterCreate")) {


            // Setting date field to today's date
            Application application = document.getApplication();
            DateTime today = application.now();
            document.setValue("Date", new Value(today, (byte) 4));

            // Employee
            Projectile projectile = (Projectile)application.getData("Projectile");
            Document user = projectile.getUser();
            // Employee is set only when a current user exists, and the link points at the user
            // document itself.
            if (user != null) {
                Value userEmployee = user.getValue("Employee");
                document.setValue("Employee", new DocumentLink(user));
            }

        } else if (e.getActionCommand().equals("ValidityChecking")) {

            // valid's boolean result is discarded here; the outcome is carried only by the
            // validity it sets on the document.
            valid(document);

        } else if (e.getActionCommand().equals("AcceptChange")) {

            acceptChange(document);
        } else if (e.getActionCommand().equals("AfterInsert")) {
        } else if (e.getActionCommand().equals("BeforeDelete")) {
        }

    }


    protected boolean valid( Document document ) {

        Application application = document.getApplication();

        // Creating validator
        DocumentValidator validator = new DocumentValidator();

        // Validating document
        DocumentValidity validity = validator.validate( document );

        // Inspecting and accepting any changes made on the document
        acceptChange( document );

        // Merging validity
        if (validity == null) {
            // Using document's validity only
            validity = document.getValidity();
        } else {
            // Adding document's validity
            validity.add( document.getValidity() );
        }

        Value foodCost;
        int number=0;
        double breakfast = 0.00d, breakfastHotel = 0.00d, lunch = 0.00d, dinner = 0.00d, amount = 0.00d;

        foodCost = document.getValue("FoodCost");
        number = document.intValue("Number");


        // Getting food allowance values from configuration
        Projectile projectile = (Projectile)application.getData("Projectile");
        Document config = projectile.getConfig();
        // Without a configuration all four rates stay 0, so Amount becomes 0. BreakfastHotel is
        // read only when present. Each rate is rounded to two decimals before it is multiplied.
        if (config != null) {
            breakfast = Value.round(config.doubleValue("Breakfast"), 2);
            if (config.hasValue("BreakfastHotel"))
                breakfastHotel = Value.round(config.doubleValue("BreakfastHotel"), 2);
            lunch = Value.round(config.doubleValue("Lunch"), 2);
            dinner = Value.round(config.doubleValue("Dinner"), 2);
        }

        // Amount is rate times Number for the matching meal kind: FoodCost "Lunch" with a lunch
        // rate of 12.5 and Number 3 gives 37.5. If FoodCost matches no kind, Amount stays 0.
        if (foodCost.compareTo((byte)0, new Value("Breakfast"))) {
            amount = breakfast * number;
        }
        if (foodCost.compareTo((byte)0, new Value("BreakfastHotel"))) {
            amount = breakfastHotel * number;
        } else if (foodCost.compareTo((byte)0, new Value("Lunch"))) {
            amount = lunch * number;
        } else if (foodCost.compareTo((byte)0, new Value("Dinner"))) {
            amount = dinner * number;
        }

        // Amount is written on every validity check, before the validity result is decided.
        document.setValue("Amount", new Value(amount));

        // Setting document's validity
        if (validity != null) {
            document.setValidity( validity );
            return false;
        }

        // Document valid
        return true;
    }


    protected boolean acceptChange( Document document ) {
        // validity is never assigned, so the method leaves the document unchanged and returns
        // true.
        DocumentValidity validity = null;

        // Setting document's validity
        if (validity != null) {
            document.setValidity( validity );
            return false;
        }

        // Change accepted
        return true;
    }

}
