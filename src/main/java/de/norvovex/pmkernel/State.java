/*
 * Entity contract for a project state report: a number, the project, a report date, a numeric
 * state value, the reporting employee, a note and an explanation.
 */
package de.norvovex.pmkernel;

import java.util.Date;

public interface State extends Entity {

	public String getNumber();

	public void setNumber(String number);


	public Project getProject();
	
	public void setProject(Project project);


    public Date getReportDate();
	
	public void setReportDate(Date reportDate);


	/**
	 * Primitive double, so an unset state reads as 0.0.
	 */
	public double getState();
	
	public void setState(double state);


    public Employee getEmployee();
	
	public void setEmployee(Employee employee);


    public String getNote();
	
	public void setNote(String note);

	public String getExplanation();
	
	public void setExplanation(String explanation);


	/**
	 * getID/setID and setId differ in case, so Java treats them as separate methods. Whether they
	 * share one field is up to each implementation.
	 */
	public String getID();

	public void setID(String id);
	

	public void setId(String id);

}
