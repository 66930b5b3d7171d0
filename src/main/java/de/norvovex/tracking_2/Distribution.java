package de.norvovex.tracking_2;

/**
 * A distribution of a total implementation.
 * 
 */
public interface Distribution {

	/**
	 * Add a bucket to the distribution
	 * @param key The key to identify the bucket
	 */
	public abstract void addBucket(Object key);

	/**
	 * Add a bucket to the distribution
	 * @param key The key to identify the bucket
	 * @param size The size of the bucket
	 */
	public abstract void addBucket(Object key, double size);

	/**
	 * Perform the distribution
	 * @param total The total to distribute
	 */
	public abstract void distribute(double total);

	/**
	 * Get the size of a bucket
	 * @param key The key
	 * @return The size of the bucket
	 */
	public abstract double getBucket(Object key);

	/**
	 * Get the size of the overflow.
	 * If the total was distributed completely, the overflow is 0,
	 * else an overflow remains, because the buckets were not large
	 * enough to hold their part of the total.
	 * @return The size of the overflow
	 */
	public abstract double getOverflow();

	/**
	 * Get the total size of all buckets
	 * @return The total size
	 */
	public abstract double getSize();

}
