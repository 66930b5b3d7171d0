package de.norvovex.pmkernel.model;

import com.infodesire.v20.document.DocumentValidity;
import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.DateList;
import com.infodesire.v20.util.DateTime;
import com.infodesire.v20.util.TimePeriod;
import com.infodesire.v20.util.TimePeriods;
import com.infodesire.v20.util.time.PersonDayTime;

import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.data.ProjectPlanningData;

import java.util.Calendar;

/**
 * Diese Klasse enthält Methoden, die auf verschiedene Projektplanungs Arten 
 * anwendbar sind.
 */
public abstract class ProjectPlanningModel 
	extends 
	ProjectPlanningData
	implements 
	Container {

	public void notifyAdd(EntityList list, int index, Entity object) {
	}

	
	public void notifyRemove(EntityList list, int index, Entity object) {
	}

    
	public DocumentValidity checkValid() {
		return null;
	}


    /**
     * Schneidet den Zeitraum dieses Eintrags aus dem Zeitraum des anderen Eintrags
     * heraus und erzeugt für jeden verbleibenden Teilzeitraum einen neuen Eintrag.
     * Dessen Zeit ist der Anteil der Zeit des anderen Eintrags, der nach den
     * geplanten Arbeitszeiten des Mitarbeiters auf den Teilzeitraum entfällt.
     *
     * @param other
     * @param computationCache
     * @return die neu erzeugten Einträge, einer je verbleibendem Teilzeitraum.
     */
	public ProjectPlanning[] pasteOver(
		ProjectPlanning other, 
		ComputationCache computationCache) {
		
		DateTime thisEnd = new DateTime(getEnd().getDay());
		thisEnd.setMidnight(true);
		TimePeriod thisPeriod = new TimePeriod(
			getStart().getDay(),
			thisEnd.getTime());

		DateTime otherEnd = new DateTime(other.getEnd().getDay());
		otherEnd.setMidnight(true);
		TimePeriod otherPeriod = new TimePeriod(
			other.getStart().getDay(),
			otherEnd.getTime());

		TimePeriods periods = otherPeriod.cutOut(thisPeriod);
		
		ProjectPlanning[] result = new ProjectPlanning[periods.size()];
		// Die Arbeitszeiten des Mitarbeiters werden erst beim ersten
		// Teilzeitraum ermittelt und dann wiederverwendet.
		DateList plannedWorkingTimes = null;
		// Die gesamte Zeit, die der Mitarbeiter insgesamt für das (fremde) 
		// Intervall arbeiten wird. 
		double totalTime = 0.0;
		// Nun für jede Periode einen Eintrag schaffen
		for (int i=0; i<periods.size(); ++i) {
			TimePeriod period = periods.get(i);
			if (plannedWorkingTimes == null) { 
				plannedWorkingTimes = 
					getJob().getEmployee().findPlannedWorkingTimes(
						other.getStart(),
						other.getEnd(),
						computationCache);
				// Die Gesamtzeit der Periode ist der Nenner für die Anteile
				// der Teilzeiträume.
				totalTime = CollectionUtils.sumDouble(plannedWorkingTimes.values());
				
			}
			result[i] = createProjectPlanning();
			result[i].setJob(getJob());
			result[i].setStart(new PersonDayTime(period.getStart().getTime(), 0.0));
			period.getEnd().add(Calendar.DAY_OF_MONTH, -1);
			result[i].setEnd(new PersonDayTime(period.getEnd().getTime(), 1.0));
			DateList cutOutWorkingTimes = plannedWorkingTimes.getAll(
				period.getStart().getTime(), 
				period.getEnd().getTime());
			double cutOutTime = CollectionUtils.sumDouble(
				cutOutWorkingTimes.values());
			double cutOutShare =
				totalTime == 0.0 ? 0.0 : cutOutTime / totalTime;
			result[i].setTime(cutOutShare * other.getTime()); 
		}
		return result;
	}

	
	protected abstract ProjectPlanning createProjectPlanning();	

    
}
