package de.norvovex.modules.earnedValue;

/**
 * Marker of the earned value module and chart. The interval, progress and grouping names they
 * compare (WEEKLY, MONTHLY, QUARTERLY, PROGRESS_*, GROUP_*) are the values of the collections the
 * module registers.
 */
public interface EarnedValueConstants {

}
