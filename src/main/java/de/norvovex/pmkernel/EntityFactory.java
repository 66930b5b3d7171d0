package de.norvovex.pmkernel;

/**
 * Creates new entities of a given type.
 */
public interface EntityFactory {

	public Entity create(EntityType type);

}
