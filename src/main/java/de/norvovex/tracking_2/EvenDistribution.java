/*
 * Splits a total over buckets, taking them from the smallest size to the largest, with unbounded
 * buckets last. Each bucket takes an equal share of what is still left, capped at its size, and
 * any remainder after the last bucket becomes the overflow.
 */
package de.norvovex.tracking_2;

import com.infodesire.v20.util.CollectionUtils;
import com.infodesire.v20.util.SimpleCompoundComparable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implementation of a distribution strategy, which splits the total
 * evenly across the buckets.
 *
 *
 */
public class EvenDistribution implements Distribution {

	/**
	 * Key to size; null marks an unbounded bucket.
	 */
	private Map buckets = new HashMap();

	/**
	 * Keyed by size paired with the insertion count, so two buckets of equal size get distinct
	 * keys. Unbounded buckets use Double.MAX_VALUE as their size.
	 */
	private SortedMap bucketsBySize = new TreeMap();

	private Map result;

	private double overflow = 0;

	public void addBucket(Object key) {
		buckets.put(key, null);
		bucketsBySize.put(new SimpleCompoundComparable(new Double(Double.MAX_VALUE), new Integer(bucketsBySize.size())), key);
	}

	public void addBucket(Object key, double size) {
		buckets.put(key, new Double(size));
		bucketsBySize.put(new SimpleCompoundComparable(new Double(size), new Integer(bucketsBySize.size())), key);
	}

	public void distribute(double total) {

		result = new HashMap();

		Iterator i = bucketsBySize.values().iterator();

		while (i.hasNext()) {
			Object key = i.next();
			Double size = (Double) buckets.get(key);

			// Buckets not yet assigned. Total 10 over A size 2, B size 5 and C unbounded: A gets 2
			// (10/3 capped), B gets 4 (8/2) and C gets 4, with no overflow.
			int remaining = buckets.size() - result.size();

			double distribution = total / remaining;
			if (size != null && distribution > size.doubleValue()) {
				distribution = size.doubleValue();
			}

			result.put(key, new Double(distribution));
			total -= distribution;

		}

		overflow = total;
	}

	public double getBucket(Object key) {
		return ((Double) result.get(key)).doubleValue();
	}

	public double getOverflow() {
		return overflow;
	}

	public double getSize() {
		// A single unbounded bucket makes the total size infinite.
		if (buckets.containsValue(null)) {
			return Double.POSITIVE_INFINITY;
		}
		return CollectionUtils.sumDouble(buckets.values());
	}

}
