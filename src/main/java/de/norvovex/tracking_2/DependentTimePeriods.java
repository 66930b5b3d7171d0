package de.norvovex.tracking_2;

// Klasse zum komfortablen Umgang mit vielen DependentTimePeriods
public class DependentTimePeriods implements TimeTrackerConstants {

}
