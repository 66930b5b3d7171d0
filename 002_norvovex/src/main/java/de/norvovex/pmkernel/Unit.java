package de.norvovex.pmkernel;

public interface Unit extends Entity {

	public String getDescription();

	public void setId(String id);

}

