/*
 * Defines twenty named figure types, such as time, cost, turnover and working days, as singleton
 * constants. Each constant takes its ordinal from a static counter in declaration order, and VALS
 * stores the constants at the index equal to their ordinal. forName turns a name into a constant
 * by scanning VALS. readResolve makes deserialized copies resolve back to those same constants.
 * The public constructor builds a SimpleServerCollection under COLLECTION_NAME and adds every
 * type's name to it, while the constant-making constructor stays private.
 */
package de.norvovex.projectile.figures;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.SimpleServerCollection;
import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.document.Value;
import com.infodesire.v20.figures.FigureType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProjectileFigureType 

	implements 
		Comparable, Serializable,
		ProgrammingConstants,
		FigureType
{

	public static final String COLLECTION_NAME = "ProjectileFigureType";


// registers the names of all figure types in the server collection
public ProjectileFigureType(ServerCollectionManager serverCollectionManager)
{
	// Assigning null satisfies the final field on this path, so the registering instance reports a
	// null name.
	name = null;
	ReloadableCollection collection = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);


	// The twenty names are added in VALS order, from "Time" through "WorkingDays".
	Iterator i = getAll().iterator();
	while (i.hasNext())
	{
		collection.add(Value.create(((ProjectileFigureType) i.next()).getName()));
	}


}


	public String getCollectionName()
	{
		return COLLECTION_NAME;
	}
	
	/**
	 * Declared before the constants so it already holds 0 when TIME, the first constant, is
	 * created.
	 */
	private static int nextOrdinal = 0;
	
	
	/**
	 * TIME gets 0 and WORKING_DAYS gets 19. An instance created afterwards through the public
	 * constructor continues at 20 or higher.
	 */
	private final int ordinal = nextOrdinal++;
	
	private final String name;
	private ProjectileFigureType(String name)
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
		// Ordinals stay small, so the subtraction does not overflow. For example, START (15)
		// compared with COST (3) gives 12, which puts START after COST. A non-ProjectileFigureType
		// argument throws ClassCastException.
		return ordinal - ((ProjectileFigureType) object).ordinal;
	}
	
		
	
	public static final ProjectileFigureType TIME = new ProjectileFigureType("Time");
	public static final ProjectileFigureType REMAINING_TIME = new ProjectileFigureType("RemainingTime");
	public static final ProjectileFigureType COMPLETION = new ProjectileFigureType("Completion");
	public static final ProjectileFigureType COST = new ProjectileFigureType("Cost");
	public static final ProjectileFigureType WORK_COST = new ProjectileFigureType("WorkCost");
	public static final ProjectileFigureType TRAVEL_COST = new ProjectileFigureType("TravelCost");
	public static final ProjectileFigureType SCHEDULE = new ProjectileFigureType("Schedule");
	public static final ProjectileFigureType TURNOVER = new ProjectileFigureType("Turnover");
	public static final ProjectileFigureType PROJECT_POSITION = new ProjectileFigureType("ProjectPosition");
	public static final ProjectileFigureType JOB_TURNOVER = new ProjectileFigureType("JobTurnover");
	public static final ProjectileFigureType LOAD = new ProjectileFigureType("Load");
	public static final ProjectileFigureType PROFITABILITY = new ProjectileFigureType("Profitability");
	public static final ProjectileFigureType TIME_PERFORMANCE = new ProjectileFigureType("TimePerformance");
	public static final ProjectileFigureType COST_PERFORMANCE = new ProjectileFigureType("CostPerformance");
	public static final ProjectileFigureType PRESENCE = new ProjectileFigureType("Presence");
	public static final ProjectileFigureType START = new ProjectileFigureType("Start");
	public static final ProjectileFigureType END = new ProjectileFigureType("End");
	public static final ProjectileFigureType OFFER = new ProjectileFigureType("Offer");
	public static final ProjectileFigureType ORDER_CONFIRMATION = new ProjectileFigureType("OrderConfirmation");
	public static final ProjectileFigureType WORKING_DAYS = new ProjectileFigureType("WorkingDays");

																							/**
																							 * Null here means getDefault offers no default
																							 * figure type.
																							 */
																							public static final ProjectileFigureType DEFAULT
																									= null
																									;

																			


	/**
	 * Keep these twenty entries in declaration order. readResolve indexes this array by ordinal,
	 * so reordering either list would map deserialized types to the wrong constant.
	 */
	private static final ProjectileFigureType VALS[] = new ProjectileFigureType[] {
		TIME,
		REMAINING_TIME,
		COMPLETION,
		COST,
		WORK_COST,
		TRAVEL_COST,
		SCHEDULE,
		TURNOVER,
		PROJECT_POSITION,
		JOB_TURNOVER,
		LOAD,
		PROFITABILITY,
		TIME_PERFORMANCE,
		COST_PERFORMANCE,
		PRESENCE,
		START,
		END,
		OFFER,
		ORDER_CONFIRMATION,
		WORKING_DAYS,
	};
	
	private Object readResolve() throws ObjectStreamException
	{
		// Returns the shared constant for the stored ordinal, so deserialized types remain
		// identical to the constants under ==.
		return VALS[ordinal];
	} 
	
	/**
		Computes instance by the enumeration's name.
	*/
	public static FigureType forName(String name) throws ClassNotFoundException
	{
		// The lookup compares exact, case-sensitive names. "Load" returns LOAD at index 10.
		// "load", an empty string or null match nothing and reach the exception, whose message
		// quotes the given name.
		for (int i=0; i<VALS.length; ++i)
		{
			if (VALS[i].name.equals(name))
			{
				return VALS[i];
			}
		}
		throw new ClassNotFoundException("Invalid ProjectileFigureType name: '" + name + "'");
	}


	
	/**
		Computes class member given its name.
	*/
	public FigureType create(String name) throws ClassNotFoundException
	{
		// Delegates to the static lookup, so every instance, including the registering one,
		// returns the same shared constants.
		return forName(name);
	}
	




	
	public void reload()
	{
	}
	




    public List getAll()
    {
    	// The list is a fixed-size view over VALS, so its size is always twenty and adding or
    	// removing elements throws.
    	return Arrays.asList(VALS);
    }

    public static ProjectileFigureType[] all()
    {
    	// Returns the array that forName and readResolve also use, not a copy.
    	return VALS;
    }




	public ProgrammingConstants getDefault()
	{
		// Always returns the null DEFAULT.
		return DEFAULT;
	}







	
	/**
	 * Neither start nor stop holds any state to set up or release; the names are published only in
	 * the constructor.
	 */
	public void start()
	{
		// nothing to do
	}
	
	public void stop()
	{
		// nothing to do
	}

	
	public int getOrder() {
		// Returns the smallest possible int value.
		return Integer.MIN_VALUE;
	}
	


}
