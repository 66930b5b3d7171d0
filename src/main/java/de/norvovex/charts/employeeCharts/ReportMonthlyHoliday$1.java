/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package de.norvovex.charts.employeeCharts;

class ReportMonthlyHoliday$1
{
}
