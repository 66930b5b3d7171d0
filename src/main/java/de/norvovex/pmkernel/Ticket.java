/*
 * Entity contract for a ticket tied to a ModuleHead, made of getter/setter pairs. It carries names
 * and several description fields, keywords, type, schedule, severity and status. It records when
 * and by whom the ticket was found, and as a date plus ModuleVersion each for the found,
 * first-occurrence and fixed points. It also holds developer and tester assignments, estimated
 * effort and costs, and lists of projects, jobs and related tickets.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface Ticket extends Entity {
	
	public String getId ();
	
	public void setId (String id);
	

	public ModuleHead getModuleHead ();
	
	public void setModuleHead (ModuleHead moduleHead);
	
	
	public String getName ();
	
	public void setName (String name);


    /**
     * A second, separate name field next to getName; neither is derived from the other.
     */
    public String getNameLong();
    
    public void setNameLong(String nameLong);
    

	public String getDescription ();
	
	public void setDescription (String description);


	/**
	 * Extra free-text fields alongside getDescription; each has its own getter and setter.
	 */
	public String getDescription2 ();
	
	public void setDescription2 (String descriptions);


	public String getDescription3 ();
	
	public void setDescription3 (String descriptions);


	public String getDescription4 ();
	
	public void setDescription4 (String descriptions);
	
	
	/**
	 * A single keyword String exists next to the keywords list; the interface does not keep them
	 * in sync.
	 */
	public String getKeyword ();

	public void setKeyword (String keyword);


	public EntityList /* of Keyword */ getKeywords ();
	
	public void setKeywords (EntityList keywords);
	
	
	public String getType ();

	public void setType (String type);


    public Date getScheduledFrom(); 
	
	public void setScheduledFrom(Date scheduledFrom);


    public Date getScheduledTo(); 
	
	public void setScheduledTo(Date scheduledTo);


	public Employee getFoundBy ();

	public void setFoundBy (Employee foundBy);


	public Date getFoundDate();
	
	public void setFoundDate(Date foundDate);


	public String getSeverity ();
	
	public void setSeverity (String severity);


	public String getStatus ();
	
	public void setStatus (String status);


	/**
	 * Found, first-occurrence and fixed are each held as a date plus a ModuleVersion, set
	 * independently of each other.
	 */
	public Date getFoundVersionDate ();
	
	public void setFoundVersionDate (Date foundVersionDate);


	public ModuleVersion getFoundVersion ();
	
	public void setFoundVersion (ModuleVersion foundVersion);


	public Date getFirstOccurrenceVersionDate ();
	
	public void setFirstOccurrenceVersionDate (Date firstOccurrenceVersionDate);


	public ModuleVersion getFirstOccurrenceVersion ();
	
	public void setFirstOccurrenceVersion (ModuleVersion firstOccurrenceVersion);


	public Date getFixedVersionDate ();
	
	public void setFixedVersionDate (Date fixedVersionDate);


	public ModuleVersion getFixedVersion ();
	
	public void setFixedVersion (ModuleVersion fixedVersion);


	/**
	 * Lists of developers and testers exist alongside the single getDeveloper/getTester employees.
	 */
	public EntityList /* of Employee */ getDevelopers ();
	
	public void setDevelopers (EntityList developers);
	
	
	public EntityList /* of Employee */ getTesters ();
	
	public void setTesters (EntityList testers);
	
	
	public Employee getDeveloper ();
	
	public void setDeveloper (Employee developer);
	
	
	public Employee getTester ();
	
	public void setTester (Employee tester);
	
	
	/**
	 * Primitive doubles, so an unset estimate reads as 0.0.
	 */
	public double getEstimatedEffort ();
	
	public void setEstimatedEffort (double estimatedEffort);
	
	
	public double getEstimatedCosts ();
	
	public void setEstimatedCosts (double estimatedCosts);
	
	public String getBenefit ();
	
	public void setBenefit (String benefit);
	
	
	public EntityList /* of Project */ getProjects(); 

	public void setProjects(EntityList projects); 


	public EntityList /* of Job */ getJobs(); 

	public void setJobs(EntityList jobs);
	

	/**
	 * Links a ticket to other Ticket entities, per the inline element comment.
	 */
	public EntityList /* of Ticket */ getRelatedTickets();

	public void setRelatedTickets(EntityList relatedTickets);

    
}
