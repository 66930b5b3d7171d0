/*
 * A single planning entry of a job: a start, an end and the time planned between them. It also
 * holds relative start, end and time values next to the absolute ones, plus a state value and
 * color for display.
 */
package de.norvovex.pmkernel;

import com.infodesire.v20.locale.LocalizedString;
import com.infodesire.v20.util.time.PersonDayTime;
import de.norvovex.pmkernel.cache.ComputationCache;
import java.awt.Color;

public interface ProjectPlanning extends Entity {

	public Job getJob();

	public void setJob(Job job);

	public PersonDayTime getStart();

	public void setStart(PersonDayTime start);

	public PersonDayTime getEnd();

	public void setEnd(PersonDayTime end);

	public double getTime();

	public void setTime(double time);

	public void setId(String id);

	/**
	 * Returns an array, so laying one planning over another can yield more than one planning.
	 */
	public ProjectPlanning[] pasteOver(ProjectPlanning other, ComputationCache computationCache);

	public double getRelativeStart();

	public void setRelativeStart(double start);

	public double getRelativeEnd();

	public void setRelativeEnd(double end);

	public double getRelativeTime();

	public void setRelativeTime(double relativeTime);

	public LocalizedString getStateValue();

	public Color getStateColor();

}
