/*
 * Keeps the time periods of one named table for one day. Periods with a start and end go into an
 * ordered list, while hours-only periods are pooled by uniting them in a separate list. Adding a
 * timed period first closes a running (open) period at the new start, hands the closed period to
 * the day, and may reopen presence after a break; the new period is then merged with every
 * unitable entry and inserted. free cuts a period out of the closed entries and re-adds the
 * remaining pieces through add. The day's base decides allowed overlaps and records which type and
 * name need saving.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.pmkernel.WorkingTimeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Table {

  /**
   * Owning day: addEntry receives closed and reopened periods, and getBase supplies the overlap
   * check and save scheduling.
   */
  private   Day day;
  /**
   * Raw list that holds only DependentTimePeriod objects that are not hours-only; get casts each
   * element, and add places entries by position.
   */
  private   List periods = new ArrayList();

  /**
   * Hours-only periods, kept apart so that they count in getTotal but never take part in cutting
   * or open-period handling.
   */
  private   List unfixedPeriods = new ArrayList();

  /**
   * Supplies the table name.
   */
  private   TableTemplate template;

  public Table ( Day day, TableTemplate template ) {

    this.day    = day;
    this.template   = template;

  }


  public String getName () { return template.getName(); }

  public void add ( DependentTimePeriod original, boolean ignoreRunning ) {

    // Hours-only periods have no position in time, so they are folded into the first unfixed
    // period that accepts them and never reach the timed list.
    if ( original.isHoursOnly() ) {

        boolean united = false;

        for ( int i=0; i<unfixedPeriods.size(); i++ ) {

            DependentTimePeriod local = (DependentTimePeriod) unfixedPeriods.get ( i );

            if ( local.isUniteAble(original) ) {

                united = true;
                local.uniteWith ( original );

                break;

            }

        }

        // A new DependentTimePeriod built from original is stored, not original itself, so later
        // unions work on the table's own object.
        if ( !united )

            unfixedPeriods.add ( new DependentTimePeriod(original) );

        return;

    }


    DependentTimePeriod open = getOpenPeriod();

    // Runs only when a running period exists and original starts at or after its start (compare
    // not -1). ignoreRunning lets free re-add cut pieces without closing anything.
    if ( !ignoreRunning && open != null && original.getStart().compare (open.getStart()) != -1 ) {

        // Current Period must be closed ...

        open      = new DependentTimePeriod ( open );

        DependentTimePeriod reopen = new DependentTimePeriod ( open );

        TimePeriod after = getFirstPeriodAfter ( open );
        DateTime end = original.getStart();

        // If the first period starting after the running one begins before original's start, the
        // close time is pulled back to that start so that the closed entry does not run into it.
        if ( after != null && after.getStart().compare(end) == -1  ) {

            end = after.getStart();

        }

        open.close(end);

        // removeOpen also schedules the running period's type and name for saving before the
        // closed version goes to the day.
        removeOpen();

        day.addEntry ( open, false, false, true, true );

        // Presence is restarted at the break's end only when a custom Break interrupts presence
        // under the PRESENT name.
        if ( original.getType () == TTType.CUSTOM && original.getName().equals("Break") &&
             open.getType() == TTType.PRESENCE && open.getName().equals ( WorkingTimeType.PRESENT.toString()  ) ) {

            // Reopen it after the break

            reopen.setStart ( original.getEnd() );

            // The reopen is skipped when some period already starts at that time, which avoids
            // adding a second period at that start.
            boolean startTimeTaken = false;

            // Only reopen if not already some period with same reopen.getStart() will exists

            for ( int p=0; p<periods.size(); p++ ) {

                if ( get(p).getStart().equals (reopen.getStart()) ) {

                    startTimeTaken = true;

                    break;

                }

            }

            if ( ! startTimeTaken )

                day.addEntry ( reopen, false, false, true, true );

        }

    }

    DependentTimePeriod period = new DependentTimePeriod ( original );
    period.getType();

    int p;

    // Keep uniting until no existing period can be merged anymore
    do {

        // Each successful union removes the absorbed entry and restarts the scan, because the
        // grown period may now unite with entries it passed. The loop ends only after a full pass
        // with no union, which leaves p equal to the size. An equal entry already present makes
        // the whole call a no-op.
        for ( p=0; p<periods.size(); p++ ) {

            if ( period.equals ( get(p) ) )

                return;

            if ( period.uniteWith ( get(p) ) ) {

                periods.remove ( p );
                break;

            }

        }

    } while ( p != periods.size() );

    if ( p==periods.size() )

        for ( int i=0; i<periods.size(); i++ ) {

            // The new period goes in front of the first entry whose isBefore holds for its start.
            // This insertion grows the list, so p no longer equals size and the append below is
            // skipped.
            if ( get(i).isBefore ( period.getStart() )  ) {

                periods.add ( i, period );
                break;

            }

        }

    // p still equals size only when no insertion point was found, so the period is appended at the
    // end.
    if ( p==periods.size() )

        periods.add ( period );

  }

  /**
   * Sums the hours of timed and hours-only periods; the result is 0 for an empty table.
   */
  public double getTotal () {

    double total =0d;

    for ( int i=0; i<size(); i++ )

        total += get(i).getHours();

    for ( int i=0; i<unfixedPeriods.size(); i++ )

        total += ((DependentTimePeriod)unfixedPeriods.get(i)).getHours();

    return total;

  }


  /**
   * Gives the earliest start among timed periods by replacing the candidate whenever it compares
   * greater; null for an empty table.
   */
  public DateTime getFirst () {

    DateTime latest = null;

    for ( int i=0; i<size(); i++ ) {

        DateTime local = get(i).getStart();

        if ( latest == null )

            latest = local;

        else if ( latest.compare (local) == 1  )

            latest = local;

    }

    return latest;

  }


  /**
   * Gives the latest end among timed periods; null when empty. Hours-only periods are ignored here
   * and in getFirst.
   */
  public DateTime getLatest () {

    DateTime latest = null;

    for ( int i=0; i<size(); i++ ) {

        DateTime local = get(i).getEnd();

        if ( latest == null )

            latest = local;

        else if ( latest.compare (local) == -1  )

            latest = local;

    }

    return latest;

  }


  public int size ( ) {

    return periods.size();

  }

  public DependentTimePeriod get ( int index ) {

    return (DependentTimePeriod) periods.get ( index );

  }


  public List getEntriesDuringPeriod ( TimePeriod period , boolean runningAlso ) {

    // Collects copies of all entries that overlap with period,
    // optionally including the running period on a dependent overlap

    List periods = new ArrayList ();

    for ( int i=0; i<size(); i++ ) {

        DependentTimePeriod actualPeriod = get(i);

        if ( actualPeriod.trueOverlap ( period ) )

            periods.add ( new DependentTimePeriod ( actualPeriod ) );

    }

    if ( runningAlso ) {

        DependentTimePeriod open = getOpenPeriod ();

        if ( open != null && open.overlapDependent (period) ) {

            periods.add ( new DependentTimePeriod ( open ) );
        }


    }

    return periods;

  }


  public void freeHours ( DependentTimePeriod freePeriod, DependentTimePeriod time ) {

      /**
       * frees time defined by time from unfixedPeriods
       */

       int i=0;

       while (  i<unfixedPeriods.size() ) {

          DependentTimePeriod local = (DependentTimePeriod) unfixedPeriods.get(i);


          // Only the first unfixed period matching freePeriod's type and name is reduced. For
          // example, 5 hours minus 2 leaves 3, while freeing 6 removes the entry. With no match
          // the list is unchanged.
          if ( local.getType() == freePeriod.getType()  &&
             local.getName().equals (freePeriod.getName())
             ) {

              double localHours = local.getHours();
              double freeHours  = time.getHours();

              if ( freeHours >= localHours )

                  unfixedPeriods.remove ( i );

              else

                  local.setTimeInHours ( localHours  - freeHours );

              return;

          }

          i++;

       }

  }


  /**
   * Cuts freePeriod out of every closed timed period it overlaps, unless the day's base allows the
   * two to overlap, and returns the parts that were cut away. A null freePeriod gives an empty
   * set.
   */
  public Set<TimePeriod> free ( DependentTimePeriod freePeriod ) {

    Set<TimePeriod> result = new HashSet<>();

    if ( freePeriod == null )

        return result;

    boolean restart = true;

    while ( restart ) {

        restart = false;

        for ( int i=0; i<size(); i++ ) {

            DependentTimePeriod period = get(i);

            if ( ! period.isOpen() ) {

            // A freePeriod with zero hours can cut only zero-hour periods; a freePeriod with hours
            // can cut any closed period.
            if  (  period.getHours()==0d || freePeriod.getHours()!=0d ) {

                boolean needCutting = period.trueOverlapDependent ( freePeriod );

                if ( needCutting && day.getBase().mayOverlap ( period, freePeriod ) )

                    needCutting = false;

                if ( needCutting ) {

                    // Saving is scheduled before the list changes, so the day's base records the
                    // altered type and name.
                    day.getBase().scheduleForSave ( day.getDay(), period.getType(), period.getName() );

                    DependentTimePeriod [] pieces = period.cutOutDependent ( freePeriod, day.getBase() );

                    result.add ( period.cut ( freePeriod ) );

                    remove (i);

                    // Pieces go back through add with ignoreRunning true, so they are merged and
                    // placed without closing the running period.
                    for ( int j=0; j<pieces.length; j++ )

                        add ( pieces [j], true );

                    // Removing and re-adding shifts indices, so the scan starts over until a full
                    // pass cuts nothing.
                    restart = true;

                    break; // go out in for loop

                }

            }
            }

        }

    }

    return result;

  }


  public void remove ( int index ) {

     periods.remove ( index );

  }

  /**
   * Returns the index of the first period equal to the argument, or -1.
   */
  public int find ( DependentTimePeriod period ) {

      for ( int i=0; i<size(); i++ )

        if ( get(i).equals ( period ) )

            return i;

      return -1;

  }


  /**
   * Returns the first open period in list order, or null.
   */
  public DependentTimePeriod getOpenPeriod () {

    for ( int i=0; i<size(); i++ ) {

        DependentTimePeriod actualPeriod = get(i);

        if ( actualPeriod.isOpen() )

            return actualPeriod;

    }

    return null;

  }

  /**
   * Removes only the first open period and records its type and name for saving in the day's base.
   */
  public void removeOpen() {

    for ( int i=0; i<size(); i++ ) {

        DependentTimePeriod actualPeriod = get(i);

        if ( actualPeriod.isOpen() ) {

            day.getBase().scheduleForSave ( day.getDay(), actualPeriod.getType(), actualPeriod.getName() );

            remove ( i );

            return;

        }

    }

  }


  /**
   * Works like removeOpen() but acts only when that open period equals the argument; otherwise
   * nothing happens.
   */
  public void removeOpen ( DependentTimePeriod period ) {

    for ( int i=0; i<size(); i++ ) {

        DependentTimePeriod actualPeriod = get(i);

        if ( actualPeriod.isOpen() && period.equals(actualPeriod) ) {

            day.getBase().scheduleForSave ( day.getDay(), actualPeriod.getType(), actualPeriod.getName() );

            remove ( i );

            return;

        }

    }

  }



  /**
   * Among periods of the given type and name that start strictly before time, picks the one with
   * the latest end; with equal ends the earlier entry in the list stays. Returns null when none
   * match.
   */
  public DependentTimePeriod getLastEntryOfTypeBefore ( TTType type, String name, DateTime time ) {

    DependentTimePeriod last = null;

    for ( int i=0; i<size(); i++ ) {

            DependentTimePeriod actual  = get(i);

            if (
                 actual.getType () == type &&
                 actual.getName().equals(name) &&
                 actual.getStart().compare(time) == -1 &&
                 (last == null || last.getEnd().compare(actual.getEnd()) == -1 )
               ) {


                last = actual;

            }

    }

    return last;

  }



  /**
   * Picks the period with the earliest start strictly after the given period's end; returns null
   * if there is none.
   */
  public DependentTimePeriod getFirstPeriodAfter ( DependentTimePeriod period ) {

    DateTime end = period.getEnd();

    DependentTimePeriod last  = null;

    for ( int i=0; i<size(); i++ ) {

        DependentTimePeriod actualPeriod = get(i);

        if (
             end.compare ( actualPeriod.getStart() ) == -1 &&
             (last == null || last.getStart().compare(actualPeriod.getStart()) == 1 )
           ) {


            last = actualPeriod;

        }

    }

    return last;

  }



  /**
   * Unfixed periods appear by their hours only.
   */
  public String toString () {

    List lines = new ArrayList ();

    lines.add ( "[table] " +  getName() );

    lines.add ( "[table] periods = " + periods );

    List unfixedString = new ArrayList ();

    for ( int i=0; i<unfixedPeriods.size(); i++ ) {

        unfixedString.add ( "" + ((DependentTimePeriod)unfixedPeriods.get(i)).getHours() );

    }

    lines.add ( "[table] unfixedPeriods = " + CollectionUtils.toString ( unfixedString, ", ") );

    lines.add ( "[table] ----------------------" );


    return CollectionUtils.toString(lines, "\n");

  }

}
