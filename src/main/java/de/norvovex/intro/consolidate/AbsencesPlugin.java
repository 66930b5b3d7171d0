/*
 * Absence plugin built on WorkingTimePlugin: it supplies the name "Absences" and a fixed set of
 * presence types to leave out, and turns each document passed to createEntry into an
 * AbsencesEntry.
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

public class AbsencesPlugin extends WorkingTimePlugin {

	/** Presences not checked. */
	private Collection excludedPresences = new HashSet();


	public AbsencesPlugin( Application application, PMEntityRealm entityRealm ) {

		super( application, entityRealm );

		// Ten types are excluded: the seven holiday and vacation types that HolidaysPlugin keeps,
		// plus overtime, special time and flexible time.
		excludedPresences.add( WorkingTimeType.HOLIDAY );
		excludedPresences.add( WorkingTimeType.APPLIED_FOR_HOLIDAY );
		excludedPresences.add( WorkingTimeType.DENIED_HOLIDAY );
		excludedPresences.add( WorkingTimeType.HALF_VACATION );
		excludedPresences.add( WorkingTimeType.SPECIAL_VACATION );
		excludedPresences.add( WorkingTimeType.DENIED_SPECIAL_VACATION );
		excludedPresences.add( WorkingTimeType.APPLIED_FOR_SPECIAL_VACATION );
		excludedPresences.add( WorkingTimeType.OVERTIME );
		excludedPresences.add( WorkingTimeType.SPECIAL_TIME );
		excludedPresences.add( WorkingTimeType.FLEXIBLE_TIME );

	}


	/** @see com.infodesire.v20.intro.consolidate.ConsolidatePlugin#getName() */
	public String getName() {
		return "Absences";
	}



	/** @see de.norvovex.intro.consolidate.WorkingTimePlugin#createEntry(Document, java.util.Date) */
	@Override
	protected ConsolidateEntry createEntry( Document document,
			 								java.util.Date today ) {

		// The realm wraps the document as an entity; the cast assumes it yields a WorkingTime for
		// these documents.
		WorkingTime entity = (WorkingTime) entityRealm.create( document );

		return AbsencesEntry.createEntry( this, entity, today );

	}


	/** @see de.norvovex.intro.consolidate.WorkingTimePlugin#getExcludedPresences() */
	@Override
	protected Collection getExcludedPresences() {
		return this.excludedPresences;
	}


}
