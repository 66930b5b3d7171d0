package de.norvovex.pmkernel;

/**
 * Finds existing entities by their address. Returns null for an entity that does not exist or
 * may not be read.
 */
public interface EntityFinder {

	public Entity find(EntityType type, String id);

	public Entity find(EntityAddress address);

}
