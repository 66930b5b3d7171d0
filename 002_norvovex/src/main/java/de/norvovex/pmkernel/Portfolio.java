package de.norvovex.pmkernel;

public interface Portfolio extends Entity {

	public EntityList getProjects();

	public void setProjects(EntityList projects);

	public void setId(String id);

}

