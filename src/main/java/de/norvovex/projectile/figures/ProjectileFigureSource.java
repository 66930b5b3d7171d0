/*
 * Defines eleven named figure sources, such as planned, tracked and forecast, as singleton
 * constants in the same pattern as the other constant classes. Each constant gets an ordinal from
 * a shared static counter in the order of its declaration, and VALS lists the constants at
 * matching indexes. forName resolves a name by scanning VALS, and readResolve maps a deserialized
 * object's ordinal back to its constant. The public constructor only publishes all eleven names
 * into the server collection called COLLECTION_NAME.
 */
package de.norvovex.projectile.figures;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.SimpleServerCollection;
import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureSource;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProjectileFigureSource 
	
	implements 
		Comparable, Serializable,
		ProgrammingConstants,
		FigureSource
{

	public static final String COLLECTION_NAME = "ProjectileFigureSource";
	


// registers the names of all figure sources in the server collection
public ProjectileFigureSource(ServerCollectionManager serverCollectionManager)
{
	// The final field must be set on this path too, so the registering instance has a null name
	// and its toString also returns null.
	name = null;
	ReloadableCollection collection = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);


	// Names are added in VALS order, starting with "Planned" and ending with "Chargeable".
	Iterator i = getAll().iterator();
	while (i.hasNext())
	{
		collection.add(Value.create(((ProjectileFigureSource) i.next()).getName()));
	}


}
	
	public String getCollectionName()
	{
		return COLLECTION_NAME;
	}
	
	/**
	 * This counter is declared above the constants, so it is 0 when PLANNED is created.
	 */
	private static int nextOrdinal = 0;
	
	
	/**
	 * The eleven constants get ordinals 0 to 10 in declaration order. An instance built later
	 * through the public constructor continues from 11.
	 */
	private final int ordinal = nextOrdinal++;
	
	private final String name;
	private ProjectileFigureSource(String name)
	{
		this.name = name;
	}


				public String getName()
				{
					return name;
				}
				

				public String toString()
				{
					return getName();
				}
							
	
	public int compareTo(Object object)
	{
		// For example, FORECAST (6) compared with TARGET (9) gives -3, so constants sort in
		// declaration order. Passing any other type throws ClassCastException.
		return ordinal - ((ProjectileFigureSource) object).ordinal;
	}
	
		
	
	public static final ProjectileFigureSource PLANNED = new ProjectileFigureSource("Planned");
	public static final ProjectileFigureSource TRACKED = new ProjectileFigureSource("Tracked");
	public static final ProjectileFigureSource CALCULATED = new ProjectileFigureSource("Calculated");
	public static final ProjectileFigureSource ESTIMATED = new ProjectileFigureSource("Estimated");
	public static final ProjectileFigureSource MANAGER_ESTIMATED = new ProjectileFigureSource("ManagerEstimated");
	public static final ProjectileFigureSource EMPLOYEE_ESTIMATED = new ProjectileFigureSource("EmployeeEstimated");
	public static final ProjectileFigureSource FORECAST = new ProjectileFigureSource("Forecast");
	public static final ProjectileFigureSource ESTIMATION_AND_FORECAST = new ProjectileFigureSource("EstimationAndForecast");
	public static final ProjectileFigureSource PERFORMANCE_INDEX = new ProjectileFigureSource("PerformanceIndex");
	public static final ProjectileFigureSource TARGET = new ProjectileFigureSource("Target");
	public static final ProjectileFigureSource CHARGEABLE = new ProjectileFigureSource("Chargeable");


																							public static final ProjectileFigureSource DEFAULT 
																									= null
																									;
																			




	/**
	 * This order must match the declaration order above, because index i must hold the constant
	 * whose ordinal is i.
	 */
	private static final ProjectileFigureSource VALS[] = new ProjectileFigureSource[] {
		PLANNED,
		TRACKED,
		CALCULATED,
		ESTIMATED,
		MANAGER_ESTIMATED,
		EMPLOYEE_ESTIMATED,
		FORECAST,
		ESTIMATION_AND_FORECAST,
		PERFORMANCE_INDEX,
		TARGET,
		CHARGEABLE,
	};
	
	private Object readResolve() throws ObjectStreamException
	{
		// A deserialized source is swapped for the shared constant with the same ordinal, so
		// comparing with == against the constants still works.
		return VALS[ordinal];
	} 
	
	/**
		Computes instance by the enumeration's name.
	*/
	public static FigureSource forName(String name) throws ClassNotFoundException
	{
		// The scan is exact and case-sensitive. "Forecast" returns FORECAST at index 6, and an
		// unknown or null name falls through to the exception.
		for (int i=0; i<VALS.length; ++i)
		{
			if (VALS[i].name.equals(name))
			{
				return VALS[i];
			}
		}
		throw new ClassNotFoundException("Invalid ProjectileFigureSource name: '" + name + "'");
	}


	
	/**
		Computes class member given its name.
	*/
	public FigureSource create(String name) throws ClassNotFoundException
	{
		// The result does not depend on this instance, so the registering object can serve as a
		// factory for the constants.
		return forName(name);
	}
	




	
	public void reload()
	{
	}
	




    public List getAll()
    {
    	// Arrays.asList gives a fixed-size list backed by VALS, so add and remove throw
    	// UnsupportedOperationException.
    	return Arrays.asList(VALS);
    }

    public static ProjectileFigureSource[] all()
    {
    	// Returns the shared array itself rather than a copy.
    	return VALS;
    }




	public ProgrammingConstants getDefault()
	{
		// DEFAULT is null, so callers receive no default source.
		return DEFAULT;
	}







	
	public void start()
	{
		// nothing to do
	}
	
	public void stop()
	{
		// nothing to do
	}

	
	public int getOrder() {
		// Integer.MIN_VALUE is the smallest int value this method can report.
		return Integer.MIN_VALUE;
	}
		
	


}
