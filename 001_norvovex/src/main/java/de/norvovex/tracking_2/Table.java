/*
 * Holds one day's time periods for a single table. Fixed periods with a start and end sit in one
 * list, while hours-only periods are kept apart and merged by kind. Adding a fixed period may
 * first close the running (open) period at the new start and pass the closed copy back to the
 * owning day. Depending on the base configuration, the new period is then either just sorted in or
 * merged with every entry it can unite with. Freeing cuts an area out of overlapping closed
 * periods and re-adds the remaining pieces. Each change to a stored line is scheduled for saving
 * through the day's base.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.ItemString;
import com.infodesire.v20.util.TimePeriod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Table {

	private Day day;

	/**
	 * Only add inserts here, and it always stores a new DependentTimePeriod built from the
	 * argument, never the caller's object.
	 */
	private List periods = new ArrayList ();

	// For customer-less presences (Break, work presences) the user has appointed
	// a time in hours (30.5, 8.9, ...), but not a specific time (start - end)
	private List unfixedPeriods = new ArrayList ();

	private TableTemplate template;

	public Table (Day day, TableTemplate template) {
		this.day = day;
		this.template = template;
	}



	public String getName () {
		return template.getName ();
	}



	public void add (DependentTimePeriod original, boolean ignoreRunning) {

		// An hours-only period merges into the first stored one that accepts it, or else a new
		// object is kept; the running-period handling below is skipped.
		if (original.isHoursOnly ()) {


			boolean united = false;
			for (int i=0; i<unfixedPeriods.size (); i++) {
				DependentTimePeriod local = (DependentTimePeriod)unfixedPeriods.get (i);

				if (local.isUniteAble (original)) {
					united = true;
					local.uniteWith (original);
					break;
				}
			}
			if (!united) {
				unfixedPeriods.add (new DependentTimePeriod (original));
			}
			return;
		}



		DependentTimePeriod open = getOpenPeriod ();
		// The running period is closed only when the new start is at or after its start (compare
		// not -1); ignoreRunning lets free re-add pieces without touching it.
		if (!ignoreRunning && open != null) {
			if (original.getStart ().compare (open.getStart ()) != -1) {

				// open becomes the object that is closed and handed to the day, while reopen keeps
				// the running state for the Present case below.
				open = new DependentTimePeriod (open);
				DependentTimePeriod reopen = new DependentTimePeriod (open);

				// Remove running at first
				TimePeriod after = getFirstPeriodAfter (open);
				DateTime end = original.getStart ();

				// Only if start is before
				if (after != null && after.getStart ().compare (end) == -1) {
					end = after.getStart ();
				}

				open.close (end);

				// No still running
				removeOpen ();

				// With intent to move also
				// -> original start is forced end
				day.addEntry (open, false, false, true, true);

				// If was sure a break, then reopen running
				if (original.getType () == TTType.CUSTOM &&
					original.getName ().equals ("Break") &&
					open.getType () == TTType.PRESENCE
				) {

					// A Break during a running Present restarts Present at the break's end, unless
					// some stored period already starts at exactly that time.
					if (open.getName ().equals ("Present")) {
						// reopen present (and move running time marker start of break)
						reopen.setStart (original.getEnd ());

						// Check if start time is not still taken
						boolean startTimeTaken = false;
						for (int p=0; p<periods.size (); p++) {
							if (get (p).getStart ().equals (reopen.getStart ())) {
								startTimeTaken = true;
								break;
							}
						}

						if (!startTimeTaken) {
							// With intent to move also
							// -> original end is forced start time
							day.addEntry (reopen, false, false, true, true);
						}
					}
				}

			}
		}

		// Now add this period cloning it.
		DependentTimePeriod period = new DependentTimePeriod (original);
		// With overlapping allowed, the period goes before the first entry it compares lower than,
		// so entries that compare equal keep their arrival order.
		if ( day.getBase ().getConfig ().getOverlapping () ) {
			// only sort
			boolean inserted = false;
			for (int i=0; i<size (); i++) {
				if (period.compareTo (get (i)) < 0) {
					periods.add (i, period);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				periods.add (period);
			}
		} else {
			// ASK all others ...
			while (true) {
				int p;
				for (p=0; p<periods.size (); p++) {
					// Check for exact duplicates
					if (period.equals (get (p))) {
						return;
					}

					if (period.uniteWith (get (p))) {
						periods.remove (p);
						break;
					}
				}
				// Reached only when a full pass found neither a duplicate nor a merge.
				if (p == periods.size ()) {
					// Found no overlap

					// SORT
					int i;
					// The insertion point is the first entry whose isBefore holds for the new
					// start; if there is none, the period is appended.
					for (i=0; i<periods.size (); i++) {
						if (get (i).isBefore (period.getStart ())) {
							// add before i-entry
							periods.add (i, period);
							break;
						}
					}
					// add at end
					if (i == periods.size ()) {
						periods.add (period);
					}
					break;
				}
			}
		}
	}



	/**
	 * Adds fixed and hours-only periods alike, e.g. a fixed 3.5 plus an unfixed 2.0 gives 5.5.
	 */
	public double getTotal () {
		double total = 0.0;
		for (int i=0; i<size (); i++) {
			total += get (i).getHours ();
		}

		for (int i=0; i<unfixedPeriods.size (); i++) {
			total += ((DependentTimePeriod)unfixedPeriods.get (i)).getHours ();
		}

		return total;
	}



	/**
	 * Returns the earliest start among fixed periods, despite the variable name, or null when
	 * there are none; hours-only periods are ignored.
	 */
	public DateTime getFirst () {
		DateTime latest = null;
		for (int i=0; i<size (); i++) {
			DateTime local = get (i).getStart ();
			if (latest == null) {
				latest = local;
			} else {
				if (latest.compare (local) == 1) {
					latest = local;
				}
			}
		}
		return latest;
	}



	/**
	 * Returns the latest end among fixed periods, or null on an empty table.
	 */
	public DateTime getLatest () {
		DateTime latest = null;
		for (int i=0; i<size (); i++) {
			DateTime local = get (i).getEnd ();
			if (latest == null) {
				latest = local;
			} else {
				if (latest.compare (local) == -1) {
					latest = local;
				}
			}
		}
		return latest;
	}



	public int size () {
		return periods.size ();
	}



	public DependentTimePeriod get (int index) {
		return (DependentTimePeriod)periods.get (index);
	}

	/***
	 * Returns only TRUE overlaps (no just touchings).
	 */
	public List getEntriesDuringPeriod (TimePeriod period, boolean runningAlso) {
		// This local list hides the field; each hit is added as a new DependentTimePeriod built
		// from the stored one.
		List periods = new ArrayList ();
		for (int i=0; i<size (); i++) {
			DependentTimePeriod actualPeriod = get (i);

			if (actualPeriod.trueOverlap (period)) {
				// Dependent wird gebraucht, damit auch mit getTable().getDay().getBase().getJob ()
				// gearbeitet werden kann!!
				periods.add (new DependentTimePeriod (actualPeriod));
			}
		}

		// The running period is tested with overlapDependent rather than trueOverlap.
		if (runningAlso) {
			DependentTimePeriod open = getOpenPeriod ();
			if (open != null) {
				if (open.overlapDependent (period)) {
					periods.add (new DependentTimePeriod (open));
				}
			}
		}

		return periods;
	}



	/**
	 * Only the first hours-only period with the same type and name is reduced, by time's hours.
	 * For example, 8.0 freed by 3.5 leaves 4.5, while freeing 8.0 or more removes it. With no
	 * match, nothing changes.
	 */
	public void freeHours (DependentTimePeriod freePeriod, DependentTimePeriod time) {

		// Free hours
		for (int i=0; i<unfixedPeriods.size (); i++) {
			DependentTimePeriod local = (DependentTimePeriod)unfixedPeriods.get (i);
			if (local.getType () == freePeriod.getType ()) {
				if (local.getName ().equals (freePeriod.getName ())) {

					double localHours = local.getHours ();
					double freeHours = time.getHours ();

					if (freeHours >= localHours) {
						unfixedPeriods.remove (i);
					} else {
						local.setTimeInHours (localHours - freeHours);
					}

					break;
				}
			}
		}
	}



	public Set free (DependentTimePeriod freePeriod, boolean sameCustomer) {

		// Warning: Only OVERLAP free !!! Just touching are not freed.
		Set result = new HashSet ();

		// Just hourly
		if (freePeriod == null) {
			return result;
		}


		boolean restart = true;
		while (restart) {
			restart = false;
			for (int i=0; i<size (); i++) {
				DependentTimePeriod period = get (i);

				if (period.isOpen ()) {
					// Just check overlapping, but not for free'ing (else period closes itself)
					continue;
				}

				// trueOverlap
				if (period.getHours () == 0.0 || freePeriod.getHours () != 0.0) {
					boolean trueOverlapDependent = period.trueOverlapDependent (freePeriod);
					if (trueOverlapDependent && sameCustomer) {
						// Check customers
						if (!day.getBase ().equalCustomers (period, freePeriod)) {
							trueOverlapDependent = false;
						}
					}

					if (trueOverlapDependent) {

						// Rewrite to out files
						day.getBase ().scheduleForSave (day.getDay (), period.getType (), period.getName ());

						// Both the remaining pieces and the cut-out part are computed before the
						// entry is removed; the cut-out parts collect in the result set.
						DependentTimePeriod[] pieces = period.cutOutDependent (freePeriod);
						TimePeriod removedPeriod = period.cut (freePeriod);
						result.add (removedPeriod);

						remove (i);

						// The pieces go back through add with ignoreRunning true, so they may
						// merge with neighbours but never close the running period.
						for (int j=0; j<pieces.length; j++) {

							// Re-add the remaining pieces, ignoring the running period
							add (pieces[j], true);
						}

						// Restart
						restart = true;
						// Removing and re-adding shifts indexes, so the scan restarts from 0 until
						// a full pass frees nothing.
						break;
					}
				}
			}
		}

		return result;
	}



	public void remove (int index) {
		periods.remove (index);
	}



	/**
	 * Returns the index of the first equal period, or -1 if there is none.
	 */
	public int find (DependentTimePeriod period) {
		for (int i=0; i<size (); i++) {
			if (get (i).equals (period)) {
				return i;
			}
		}

		return -1;
	}



	public DependentTimePeriod getOpenPeriod () {
		for (int i=0; i<size (); i++) {
			DependentTimePeriod actualPeriod = get (i);
			if (actualPeriod.isOpen ()) {
				return actualPeriod;
			}
		}

		return null;
	}



	/**
	 * Removes only the first open period and schedules its type and name for saving; if none is
	 * open, nothing happens.
	 */
	public void removeOpen () {
		for (int i=0; i<size (); i++) {
			DependentTimePeriod actualPeriod = get (i);
			if (actualPeriod.isOpen ()) {
				// Rewrite in out file to delete open line
				day.getBase ().scheduleForSave (day.getDay (), actualPeriod.getType (), actualPeriod.getName ());
				remove (i);
				break;
			}
		}
	}



	/**
	 * Works like removeOpen(), but removes the open period only when it equals the given one.
	 */
	public void removeOpen (DependentTimePeriod period) {
		for (int i=0; i<size (); i++) {
			DependentTimePeriod actualPeriod = get (i);
			if (actualPeriod.isOpen ()) {
				if (period.equals (actualPeriod)) {
					// Rewrite in out file to delete open line
					day.getBase ().scheduleForSave (day.getDay (), actualPeriod.getType (), actualPeriod.getName ());
					remove (i);
					break;
				}
			}
		}
	}



	/**
	 * Considers entries matching type (by identity, since TTType values are single instances) and
	 * name that start strictly before time. Of those it returns the one ending last; ties keep the
	 * earlier-stored entry, and null means none.
	 */
	public DependentTimePeriod getLastEntryOfTypeBefore (TTType type, String name, DateTime time) {
		DependentTimePeriod last = null;
		for (int i=0; i<size (); i++) {
			DependentTimePeriod actual = get (i);
			if (actual.getType () == type && actual.getName ().equals (name) &&
				actual.getStart ().compare (time) == -1
			) {
				// Knows end is later
				if (last == null || last.getEnd ().compare (actual.getEnd ()) == -1) {
					last = actual;
				}
			}
		}

		return last;
	}



	/**
	 * Returns the earliest start strictly after the given period's end. For example, an end of
	 * 10:00 with starts 09:00, 12:00 and 11:00 gives 11:00; null means none.
	 */
	public DependentTimePeriod getFirstPeriodAfter (DependentTimePeriod period) {
		DateTime end = period.getEnd ();

		DependentTimePeriod last = null;
		for (int i=0; i<size (); i++) {
			DependentTimePeriod actualPeriod = get (i);
			if (end.compare (actualPeriod.getStart ()) == -1) {
				// Find first and first is the least after end
				if (last == null || last.getStart ().compare (actualPeriod.getStart ()) == 1) {
					last = actualPeriod;
				}
			}
		}

		return last;
	}



	public String toString () {
		ItemString str = new ItemString ("\n");
		str.add ("[table] " + "---------------------------------------------------");
		str.add ("[table] " + "periods = " + periods);
		ItemString unfixedString = new ItemString (", ");
		for (int i=0; i<unfixedPeriods.size (); i++) {
			unfixedString.add ("" + ((DependentTimePeriod)unfixedPeriods.get (i)).getHours ());
		}
		str.add ("[table] " + "unfixedPeriods = " + unfixedString);
		str.add ("[table] " + "---------------------------------------------------");

		return str.toString ();
	}



	/**
	 * Same as toString without the hours-only list, and an empty string when there are no fixed
	 * periods.
	 */
	public String toString1 () {
		if (periods.size () > 0) {
			ItemString str = new ItemString ("\n");
			str.add ("[table] " + "---------------------------------------------------");
			str.add ("[table] " + "periods = " + periods);
			str.add ("[table] " + "---------------------------------------------------");

			return str.toString ();
		} else {
			return "";
		}
	}

}
