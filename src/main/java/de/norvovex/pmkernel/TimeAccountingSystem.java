package de.norvovex.pmkernel;

import java.util.Date;

/**
 * Interface zur Verrechnung von Stunden und Urlaub
 */
public interface TimeAccountingSystem {

	/**
	 * Gibt das für den Mitarbeiter bis zum Ende des Jahres
	 * des Datums verbleibende freie Kontingent an
	 * Urlaubstagen (normiert auf ganze, halbe oder
	 * Wochenstunden) zurueck.
	 */
	public double getRemainingHolidayUntil (Employee employee, Date asOf);
	
}
