package de.norvovex.tracking_2.overwrite;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.common.constants.LogLevel;
import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.log.MemoryLog;
import com.infodesire.v20.log.base.SimpleMemoryLog;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;

import de.norvovex.tracking_2.DependentTimePeriod;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The time periods that new or moved entries freed in the tables, kept until the user confirms
 * the save.
 */
public class Overwrites {

	private Set<TimePeriod> overwritten = new HashSet<TimePeriod>();

	/**
	 * Records the pieces freed on the given day for the given period. Empty sets add nothing.
	 */
	public void overwrite( DateTime day, DependentTimePeriod period, Set overwritten ) {
		if ( overwritten != null ) {
			this.overwritten.addAll( overwritten );
		}
	}

	public int size() {
		return overwritten.size();
	}

	public Set getOverwritten() {
		return overwritten;
	}

	/**
	 * One warning per overwritten period; periods that print the same are reported once.
	 */
	public MemoryLog createLog( Application application ) {
		SimpleMemoryLog log = new SimpleMemoryLog( application );
		Map uniques = new TreeMap();
		for ( Iterator i = overwritten.iterator(); i.hasNext(); ) {
			TimePeriod timePeriod = (TimePeriod) i.next();
			uniques.put( timePeriod.toString(), timePeriod );
		}
		for ( Iterator i = uniques.keySet().iterator(); i.hasNext(); ) {
			log.log( LogLevel.WARNING, new LocalizedString( "TimeTracker",
					"Warning, time period $0 was overwritten", (String) i.next() ) );
		}
		return log;
	}

}
