/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package de.norvovex.charts.projectCharts;

class Report_ProjectControllingChart$1
{
}
