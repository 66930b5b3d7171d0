/*
 * Holiday plugin built on WorkingTimePlugin: its excluded presence types are every type except the
 * seven holiday and vacation types, so only those seven remain. It turns each document into a
 * HolidaysEntry.
 */
package de.norvovex.intro.consolidate;

import com.infodesire.v20.application.Application;
import com.infodesire.v20.document.Document;
import com.infodesire.v20.intro.consolidate.ConsolidateEntry;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.pmkernel2.entities.WorkingTime;

import java.util.Collection;
import java.util.HashSet;

public class HolidaysPlugin extends WorkingTimePlugin {

	/** Presences not checked. */
	private Collection excludedPresences = new HashSet();


	public HolidaysPlugin( Application application, PMEntityRealm entityRealm ) {

		super( application, entityRealm );

		// Iterates every known WorkingTimeType; types are compared by reference, so this relies on
		// getAll returning the same instances as the constants.
		java.util.Iterator i = WorkingTimeType.getAll().iterator();
		while( i.hasNext() ) {
			WorkingTimeType type = (WorkingTimeType) i.next();
			// The seven kept types are exactly those AbsencesPlugin excludes apart from overtime,
			// special time and flexible time, so no type is missing from both excluded sets.
			if(    type !=	WorkingTimeType.HOLIDAY
				&& type !=	WorkingTimeType.APPLIED_FOR_HOLIDAY
				&& type !=	WorkingTimeType.DENIED_HOLIDAY
				&& type !=	WorkingTimeType.HALF_VACATION
				&& type !=	WorkingTimeType.SPECIAL_VACATION
				&& type !=	WorkingTimeType.APPLIED_FOR_SPECIAL_VACATION
				&& type !=	WorkingTimeType.DENIED_SPECIAL_VACATION ) {
				excludedPresences.add( type );
			}
		}

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getName() */
	public String getName() {
		return "Holidays";
	}



	/** @see de.norvovex.intro.consolidate.WorkingTimePlugin#createEntry(Document, java.util.Date) */
	@Override
	protected ConsolidateEntry createEntry( Document document,
											java.util.Date today ) {

		// The cast assumes the realm yields a WorkingTime for these documents.
		WorkingTime entity = (WorkingTime) entityRealm.create( document );

		return HolidaysEntry.createEntry( this, entity, today );

	}


	/** @see de.norvovex.intro.consolidate.WorkingTimePlugin#getExcludedPresences() */
	@Override
	protected Collection getExcludedPresences() {
		return this.excludedPresences;
	}


}
