/*
 * Defines five named drill dimensions as singleton constants. Each constant is numbered in the
 * order it is created. A second, public constructor takes a ServerCollectionManager and copies
 * every constant's name into the server collection called COLLECTION_NAME. forName turns a name
 * back into its constant by scanning VALS, and readResolve uses a deserialized object's ordinal as
 * an index into VALS to return the matching constant. All of this relies on static fields being
 * initialized in the order they are written.
 */
package de.norvovex.projectile.controlling.drill;

import com.infodesire.v20.application.ServerCollectionManager;
import com.infodesire.v20.application.components.ProgrammingConstants;
import com.infodesire.v20.application.components.SimpleServerCollection;
import com.infodesire.v20.application.components.impl.ReloadableCollection;
import com.infodesire.v20.controlling.drill.DrillDimension;
import com.infodesire.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProjectileDrillDimension 


	implements 
		Comparable, Serializable,
		ProgrammingConstants,
		DrillDimension
{

	public static final String COLLECTION_NAME = "ProjectileDrillDimension";
	


// registers the names of all dimensions in the server collection
public ProjectileDrillDimension(ServerCollectionManager serverCollectionManager)
{
	// The final name field has to be assigned on every constructor path. This registering instance
	// has no name of its own, so getName and toString return null for it.
	name = null;
	ReloadableCollection collection = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);


	// getAll follows VALS order, so "Customer" is added to the collection first and "ProjectState"
	// last.
	Iterator i = getAll().iterator();
	while (i.hasNext())
	{
		collection.add(Value.create(((ProjectileDrillDimension) i.next()).getName()));
	}


}
	
	public String getCollectionName()
	{
		return COLLECTION_NAME;
	}
	
	private static int nextOrdinal = 0;
	
	
	/**
	 * Each new instance takes the counter's current value. CUSTOMER through PROJECT_STATE get 0 to
	 * 4, and any instance made later through the public constructor gets 5 or more.
	 */
	private final int ordinal = nextOrdinal++;
	
	private final String name;
	private ProjectileDrillDimension(String name)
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
		// Ordinals are small, so the subtraction cannot overflow. For example, EMPLOYEE compared
		// with JOB gives 1 - 3 = -2. An argument of another type throws ClassCastException.
		return ordinal - ((ProjectileDrillDimension) object).ordinal;
	}
	
		
	
	public static final ProjectileDrillDimension CUSTOMER = new ProjectileDrillDimension("Customer");
	public static final ProjectileDrillDimension EMPLOYEE = new ProjectileDrillDimension("Employee");
	public static final ProjectileDrillDimension PROJECT = new ProjectileDrillDimension("Project");
	public static final ProjectileDrillDimension JOB = new ProjectileDrillDimension("Job");
	public static final ProjectileDrillDimension PROJECT_STATE = new ProjectileDrillDimension("ProjectState");


																							public static final ProjectileDrillDimension DEFAULT 
																									= null
																									;
																			









	/**
	 * Entries must stay in the same order as the constants are declared, because readResolve and
	 * compareTo both rely on index matching ordinal.
	 */
	private static final ProjectileDrillDimension VALS[] = new ProjectileDrillDimension[] {
		CUSTOMER,
		EMPLOYEE,
		PROJECT,
		JOB,
		PROJECT_STATE,
	};
	
	private Object readResolve() throws ObjectStreamException
	{
		// Returning the shared constant means a deserialized dimension is the same object as the
		// constant it stands for.
		return VALS[ordinal];
	} 
	
	/**
		Computes instance by the enumeration's name.
	*/
	public static DrillDimension forName(String name) throws ClassNotFoundException
	{
		// The match is case-sensitive. "Job" returns JOB at index 3, while "job" or null matches
		// nothing and ends in the exception.
		for (int i=0; i<VALS.length; ++i)
		{
			if (VALS[i].name.equals(name))
			{
				return VALS[i];
			}
		}
		throw new ClassNotFoundException("Invalid ProjectileDrillDimension name: '" + name + "'");
	}


	
	/**
		Computes class member given its name.
	*/
	public DrillDimension create(String name) throws ClassNotFoundException
	{
		return forName(name);
	}
	




	
	public void reload()
	{
	}
	




    public List getAll()
    {
    	return Arrays.asList(VALS);
    }

    public static ProjectileDrillDimension[] all()
    {
    	// Returns the same array that forName and readResolve read, not a copy.
    	return VALS;
    }




	public ProgrammingConstants getDefault()
	{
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
		return Integer.MIN_VALUE;
	}
		
	


}
