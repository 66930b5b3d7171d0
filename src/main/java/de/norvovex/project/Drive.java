/*
 * Wraps a drive document to read its linked vehicle and travel, its cash-up flag and its duration,
 * and to price it. driveCost combines the drive's distance and hours with the rates of the
 * Projectile config and returns internal and external cost for the chosen alternative. A positive
 * vehicle Price replaces the internal distance rate. getPassengerExpenses prices the passengers
 * separately.
 */
package de.norvovex.project;

import com.infodesire.v20.access.AccessException;
import com.infodesire.v20.application.Application;
import com.infodesire.v20.datastore.DataNotFoundException;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.document.DocumentLink;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

public class Drive {

  protected Document drive;

  public Drive(Document drive) {

    this.drive = drive;
  }

  /**
   * Returns null for an empty CarCharacteristic link; load errors go to the application handler
   * and also give null.
   */
  public Document getVehicle() {

    Value value = drive.getValue("CarCharacteristic");

    if (value == null || value.isNull()) {
      return null;
    }

    DocumentLink documentLink = value.documentLinkValue();

    Document document = null;

    Application application = drive.getApplication();

    try {
      document = application.getDocument(documentLink);
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }

    return document;
  }

  public boolean isCashUp() {

    boolean cashUp = false;

    Value cashUpSet = drive.getValue("CashUp");

    if (cashUpSet != null) {
      cashUp = cashUpSet.booleanValue();
    }

    return cashUp;
  }

  /**
   * Works like getVehicle, for the Travel link.
   */
  public Document getTravel() {

    Value value = drive.getValue("Travel");

    if (value == null || value.isNull()) {
      return null;
    }

    DocumentLink documentLink = value.documentLinkValue();

    Document document = null;

    Application application = drive.getApplication();

    try {
      document = application.getDocument(documentLink);
    } catch (AccessException ex) {
      application.handleException(ex);
    } catch (DataNotFoundException ex) {
      application.handleException(ex);
    }

    return document;
  }

  public String getAlternative() {
    return drive.stringValue("Alternative");
  }

  public double getHours() {
    DateTime driveBegin = drive.dateTimeValue("DriveBegin");
    DateTime driveEnd = drive.dateTimeValue("DriveEnd");
    // Example: begin 08:00 and end 10:30 give 9,000,000 ms, divided by 3,600,000 ms per hour,
    // which is 2.5; a missing begin or end gives 0, and an end before the begin gives a negative
    // count.
    if (driveBegin != null && driveEnd != null) {

      double hours = 0.0D;

      long msecs = driveEnd.getTime().getTime() - driveBegin.getTime().getTime();
      hours = msecs / (1000.0D * 60.0D * 60.0D);
      return hours;
    }
    return 0.0D;
  }
  
  /**
   * Uses the drive's own Alternative and the hours computed from its times.
   */
  public double[] driveCost() {
  	return driveCost(getAlternative());
  }
  
  public double[] driveCost(String alternative) {
		return driveCost(alternative, null);  	
  }

	/**
	 * Berechnet die internen (Index 0) und externen (Index 1) Kosten der Fahrt
	 * je nach Alternative "Miles", "Hours" oder beides.
	 */
	public double[] driveCost(String alternative, Value newHours) {

		double[] result = { 0.0D, 0.0D };

		Application application = drive.getApplication();

		double hours = 0.0D;
		double distance = 0.0D;

		double distanceRateInt = 0.0D;
		double distanceRateExt = 0.0D;

		double hourlyPriceInt = 0.0D;
		double hourlyPriceExt = 0.0D;

		// A passed newHours replaces the hours computed from DriveBegin and DriveEnd.
		if (newHours == null) {
			hours = getHours();
		} else {
			hours = newHours.doubleValue();
		}

		distance = drive.doubleValue("Distance");

		Projectile projectile = (Projectile) application.getData("Projectile");

		Document config = projectile.getConfig();

		Value rateInt = config.getValue("DistanceFlatRateInternal");
		Value rateExt = config.getValue("DistanceFlatRate");

		Value hourlyInt = config.getValue("TravelHourlyPriceInternal");
		Value hourlyExt = config.getValue("TravelHourlyPrice");

		Value rateIntVehicle = null;

		Document vehicle = getVehicle();

		if (vehicle != null) {
			rateIntVehicle = vehicle.getValue("Price");
		}

		// No vehicle or no Price value falls back to the config's DistanceFlatRateInternal.
		if (rateIntVehicle == null || rateIntVehicle.isNull()) {
			distanceRateInt = rateInt.doubleValue();
		} else {

			// ohne positiven Fahrzeugpreis gilt die Pauschale aus der Config
			if (rateIntVehicle.doubleValue() <= 0) {
				distanceRateInt = rateInt.doubleValue();
			} else {
				distanceRateInt = rateIntVehicle.doubleValue();
			}
		}

		// The external distance rate always comes from the config.
		distanceRateExt = rateExt.doubleValue();

		// Raten auf zwei Nachkommastellen runden
		distanceRateInt = Value.round(distanceRateInt, 2);
		distanceRateExt = Value.round(distanceRateExt, 2);

		// The hourly prices are used unrounded.
		hourlyPriceInt = hourlyInt.doubleValue();
		hourlyPriceExt = hourlyExt.doubleValue();

		// Any alternative other than Miles or Hours adds both parts: with distance 100, rates 0.30
		// and 0.45, 2 hours, and hourly prices 40 and 60, internal is 30 + 80 = 110 and external
		// is 45 + 120 = 165.
		if (alternative.equals("Miles")) {
			result[0] = distanceRateInt * distance;
			result[1] = distanceRateExt * distance;
		} else if (alternative.equals("Hours")) {
			result[0] = hourlyPriceInt * hours;
			result[1] = hourlyPriceExt * hours;
		} else {
			result[0] = distanceRateInt * distance + hourlyPriceInt * hours;
			result[1] = distanceRateExt * distance + hourlyPriceExt * hours;
		}

		return result;
	}

	/**
	 * What the passengers of the drive cost: its distance times the passenger flat rate of the
	 * config (DistanceFlatRatePassenger) times the number of passengers (PassengerNumber), as for
	 * a travel. No rate or no passengers give 0.
	 */
	public static double getPassengerExpenses(Document drive) {
		Application application = drive.getApplication();
		Projectile projectile = (Projectile) application.getData("Projectile");
		Document config = projectile.getConfig();
		if (config == null || config.getValue("DistanceFlatRatePassenger") == null
				|| config.getValue("DistanceFlatRatePassenger").isNull()
				|| !drive.hasValue("PassengerNumber")) {
			return 0.0;
		}
		// Example: distance 200, passenger rate 0.05 and 2 passengers give 200 × 0.05 × 2 = 20.0.
		return drive.doubleValue("Distance") * config.doubleValue("DistanceFlatRatePassenger")
				* drive.intValue("PassengerNumber");
	}

}
