/*
 * Fills the effort and travel-cost sections of an offer template from a project document.
 * writeData reads flags and values from projectDoc, picks matching text blocks from the
 * application's PrintingSettings component, fills their <Datenfeld> placeholders with project
 * values, and finally hands each text to the TemplateReplacer under its template key. Every text
 * starts empty, so a section whose flags are missing is replaced with an empty string rather than
 * left in the template. The document parameter is used only to reach the application.
 */
package de.norvovex.views.offer;

import com.infodesire.v20.document.Document;
import com.infodesire.v20.util.StringUtils;
import com.infodesire.v20.util.TemplateReplacer;

import de.norvovex.project.printing.PrintingSettings;

public class PrintEffort_Realtech {

  /**
   * Every text is computed before the first template.replace call, so the order of the sections
   * below does not change the output; each template key is replaced exactly once.
   */
  public static void writeData( TemplateReplacer template, Document document, Document projectDoc ) {

    var application = document.getApplication();
    var settings = (PrintingSettings)application.getComponentOfType( PrintingSettings.class );

    String effortDescription = "";
    String effortCharging = "";
    String specialWorkingTimes = "";
    String travelTimes = "";
    String travelCostPerDay = "";
    String travelCostPerTravel = "";
    String travelCostVehicle = "";
    String travelCostFlight = "";
    String travelCostTrain = "";
    String travelCostTaxi = "";
    String travelCostHotel = "";
    String travelCostExpenses = "";
    String travelCostNone = "";
    String letterText = "";


    // The integrated flag wins over the separate flag. An integrated effort description prints the
    // project's own DescriptionEffort, a separate one prints the default from settings, and with
    // neither flag set the section stays empty.
    if( projectDoc.hasValue( "EffortDescriptionIntegrated" ) && projectDoc.booleanValue( "EffortDescriptionIntegrated" ) ) {
      if( projectDoc.hasValue( "DescriptionEffort" ) && !projectDoc.getValue( "DescriptionEffort" ).isNull() ) {
        effortDescription = projectDoc.stringValue( "DescriptionEffort" );
      }
    } else if( projectDoc.hasValue( "EffortDescriptionSeparate" ) && projectDoc.booleanValue( "EffortDescriptionSeparate" ) ) {
      effortDescription = settings.getDescEffort();
    }

    // Services Charging
    String typeCommission = "";
    if( !projectDoc.getValue( "TypeCommision" ).isNull() ) {
      typeCommission = projectDoc.stringValue( "TypeCommision" );
    }

    // Only the exact value Festpreis selects the fixed-price charging text. Any other commission
    // type, including a null one that leaves the string empty, falls back to the effort-based
    // text.
    if( typeCommission.equals("Festpreis") ) {
      effortCharging = settings.getChargingServicesFix();
    } else {
      effortCharging = settings.getChargingServicesEffort();
    }

    // Special Working Time
    if( projectDoc.hasValue( "SpecialWorkTimeYes" ) ) {
      // Begin and end are read before the yes/no branch because both the yes text and the no text
      // may carry the <Datenfeld1> and <Datenfeld2> placeholders filled below.
      String specialWorkingTimeBegin = "";
      if( projectDoc.hasValue( "SpecialWorkTimeBegin" ) && !projectDoc.getValue( "SpecialWorkTimeBegin" ).isNull() ) {
        specialWorkingTimeBegin = projectDoc.stringValue( "SpecialWorkTimeBegin" );
      }
      String specialWorkingTimeEnd = "";
      if( projectDoc.hasValue( "SpecialWorkTimeEnd" ) && !projectDoc.getValue( "SpecialWorkTimeEnd" ).isNull() ) {
        specialWorkingTimeEnd = projectDoc.stringValue( "SpecialWorkTimeEnd" );
      }
      if( projectDoc.booleanValue( "SpecialWorkTimeYes" ) ) {
        specialWorkingTimes = settings.getSpecialWorktimeYes();
        // replace <Datenfeld> with the percentage
        double percent = 0.0;
        if( projectDoc.hasValue( "SpecialWorkTimePercent" ) ) {
          percent = projectDoc.doubleValue( "SpecialWorkTimePercent" );
          // <Datenfeld> does not match inside <Datenfeld1> or <Datenfeld2>, so this replacement
          // leaves those for the later steps. A percent of 25 is inserted as 25% with no decimals.
          // Without SpecialWorkTimePercent the placeholder stays in the text.
          specialWorkingTimes = StringUtils.replace( specialWorkingTimes, "<Datenfeld>", StringUtils.printPrecision( percent, 0 ) + "%" );
        }
      } else {
        specialWorkingTimes = settings.getSpecialWorktimeNo();
      }
      specialWorkingTimes = StringUtils.replace( specialWorkingTimes, "<Datenfeld1>", specialWorkingTimeBegin );
      specialWorkingTimes = StringUtils.replace( specialWorkingTimes, "<Datenfeld2>", specialWorkingTimeEnd );
    }


    // TravelTime
    if( projectDoc.hasValue( "TravelTimeYes" ) ) {
      if( projectDoc.booleanValue( "TravelTimeYes" ) ) {
        travelTimes = settings.getTravelTimeYes();
        // replace <Datenfeld>
        double travelTimePercent = 0.0;
        if( projectDoc.hasValue( "TravelTimePercent" ) ) {
          travelTimePercent = projectDoc.doubleValue( "TravelTimePercent" );
          // Unlike the special working time, the percent is inserted without a trailing percent
          // sign, so a value of 50 prints as 50.
          travelTimes = StringUtils.replace( travelTimes, "<Datenfeld>", StringUtils.printPrecision( travelTimePercent , 0 ) );
        }
      } else {
        travelTimes = settings.getTravelTimeNo();
      }
    }

    // TravelCosts None
    if( !projectDoc.hasValue( "BillingType" ) ) {
      // nix machen
    } else if( !projectDoc.get( "BillingType" ).isNull() && projectDoc.stringValue( "BillingType" ).equals( "none" ) ) {
      travelCostNone = settings.getTravelCostNone();
    } else {

      // TravelCostPerDay
      if( projectDoc.hasValue( "TravelCostPerDayYes" ) ) {
        if( projectDoc.booleanValue("TravelCostPerDayYes") ) {
          travelCostPerDay = settings.getTravelCostPerDay();
        }
        // The amount is substituted even when the flag is false. The text is then empty and the
        // replacement changes nothing, so the section still prints blank.
        double amount = 0.0;
        if( projectDoc.hasValue( "DailyFlatAmount" ) ) {
          amount = projectDoc.doubleValue( "DailyFlatAmount" );
          travelCostPerDay = StringUtils.replace( travelCostPerDay, "<Datenfeld>", StringUtils.printPrecision( amount, 2 ) + " EUR" );
        }
      }


      // TravelCostPerTravel
      if( projectDoc.hasValue( "TravelCostPerTravelYes" ) ) {
        if( projectDoc.booleanValue("TravelCostPerTravelYes") ) {
          travelCostPerTravel = settings.getTravelCostPerTravel();
        }

        double amount = 0.0;
        if( projectDoc.hasValue( "BillingFlatAmount" ) ) {
          amount = projectDoc.doubleValue( "BillingFlatAmount" );
          travelCostPerTravel = StringUtils.replace( travelCostPerTravel, "<Datenfeld>", StringUtils.printPrecision( amount, 2 ) + " EUR" );
        }
      }


      // TravelCostVehicle
      if( projectDoc.hasValue( "TravelCostVehicleYes" ) ) {
        if (projectDoc.booleanValue( "TravelCostVehicleYes" ) ) {
          travelCostVehicle = settings.getTravelCostVehicle();
          // Here the amount is read only when the flag is set; a missing amount leaves the
          // <Datenfeld> placeholder in the text.
          double amount = 0.0;
          if( projectDoc.hasValue( "TravelCostVehicleAmount" ) ) {
            amount = projectDoc.doubleValue( "TravelCostVehicleAmount" );
            travelCostVehicle = StringUtils.replace( travelCostVehicle, "<Datenfeld>", StringUtils.printPrecision( amount, 2 ) + " EUR" );
          }
        }
      }


      // TravelCostFlight
      if( projectDoc.hasValue( "TravelCostFlightYes" ) ) {
        if (projectDoc.booleanValue( "TravelCostFlightYes" ) ) {
          travelCostFlight = settings.getTravelCostFlight();
          String travelCostFlightClass = "";
          if( projectDoc.hasValue( "TravelCostFlightClass" ) ) {
            travelCostFlightClass = projectDoc.stringValue( "TravelCostFlightClass" );
            travelCostFlight = StringUtils.replace( travelCostFlight, "<Datenfeld>", travelCostFlightClass );
          }
        }
      }


      // TravelCostTrain
      if( projectDoc.hasValue( "TravelCostTrainYes" ) ) {
        if (projectDoc.booleanValue( "TravelCostTrainYes" ) ) {
          travelCostTrain = settings.getTravelCostTrain();
          String travelCostTrainClass = "";
          if( projectDoc.hasValue( "TravelCostTrainClass" ) ) {
            travelCostTrainClass = projectDoc.stringValue( "TravelCostTrainClass" );
            // The train class is printed as its caption from the Value.TravelCostTrainClass value
            // list, whereas the flight class above is inserted as stored.
            travelCostTrain = StringUtils.replace( travelCostTrain, "<Datenfeld>", application.getCaption( "Value.TravelCostTrainClass", travelCostTrainClass ) );
          }
        }
      }


      // TravelCostTaxi
      if( projectDoc.hasValue( "TravelCostTaxiYes" ) ) {
        if (projectDoc.booleanValue( "TravelCostTaxiYes" ) ) {
          travelCostTaxi = settings.getTravelCostTaxi();
        }
      }


      // Travel Cost Hotel
      if( projectDoc.hasValue( "TravelCostHotelYes" ) ) {
        if( projectDoc.booleanValue( "TravelCostHotelYes" ) ) {
          travelCostHotel = settings.getTravelCostHotel();
        }
      }


      // Travel Cost Expenses
      if( projectDoc.hasValue( "TravelCostExpensesYes" ) ){
        if( projectDoc.booleanValue( "TravelCostExpensesYes" ) ) {
          travelCostExpenses = settings.getTravelCostExpenses();
        }
      }

    }
    // Letter Cover
    letterText = settings.getLetterCover();
    // A non-null LetterText on the project overrides the cover letter from settings.
    if( projectDoc.hasValue("LetterText") && ( !projectDoc.getValue("LetterText").isNull() ) ) {
      letterText = projectDoc.stringValue( "LetterText" );
    }

    template.replace( "Leistungsbeschreibung", effortDescription );

    template.replace( "Leistungsabrechnung", effortCharging );

    template.replace( "Sonderarbeitszeiten", specialWorkingTimes );

    template.replace( "Reisezeiten", travelTimes );

    // Only filled items get the dash prefix, so unset items stay empty instead of showing a lone
    // dash. The no-reimbursement text is not one of these list items and is not prefixed.
    String prefix = "- ";
    if( !travelCostPerDay.equals("") ) {
      travelCostPerDay = prefix + travelCostPerDay;
    }
    if( !travelCostPerTravel.equals("") ) {
      travelCostPerTravel = prefix + travelCostPerTravel;
    }
    if( !travelCostVehicle.equals("") ) {
      travelCostVehicle = prefix + travelCostVehicle;
    }
    if( !travelCostFlight.equals("") ) {
      travelCostFlight = prefix + travelCostFlight;
    }
    if( !travelCostTrain.equals("") ) {
      travelCostTrain = prefix + travelCostTrain;
    }
    if( !travelCostTaxi.equals("") ) {
      travelCostTaxi = prefix + travelCostTaxi;
    }
    if( !travelCostHotel.equals("") ) {
      travelCostHotel = prefix + travelCostHotel;
    }
    if( !travelCostExpenses.equals("") ) {
      travelCostExpenses = prefix + travelCostExpenses;
    }

    template.replace( "PauschaleProTag", travelCostPerDay );

    template.replace( "PauschaleProReise", travelCostPerTravel );

    template.replace( "FahrtkostenPKW", travelCostVehicle );

    template.replace( "Fluege", travelCostFlight );

    template.replace( "FahrtkostenBahn", travelCostTrain );

    template.replace( "Taxi", travelCostTaxi );

    template.replace( "Hotel", travelCostHotel );

    template.replace( "Spesenpauschale", travelCostExpenses );

    template.replace( "KeineErstattung", travelCostNone );

    template.replace( "Anschreiben", letterText );

  }

}
