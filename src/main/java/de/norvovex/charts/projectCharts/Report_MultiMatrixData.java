/*
 * Carries a computed multi matrix from whoever fills it to whoever shows it: the axis category
 * sets, dimension captions, result value types and six sum flags are set through plain setters,
 * and each cell through setResult. A reader walks both category sets and the type list and asks
 * getResult per cell. All cells live in one map keyed by X category, Y category and result type,
 * so unset cells take no space.
 */
package de.norvovex.charts.projectCharts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * The computed matrix of the multi matrix report: the categories and dimension captions of both
 * axes, the result value types, one value per X category, Y category and result type, and which
 * sums to show.
 */
public class Report_MultiMatrixData {

    /**
     * Stored as given, without copying; the order is whatever the set was built with.
     */
    private SortedSet xAxisCategories;
    private SortedSet yAxisCategories;
    private String xAxisDimension;
    private String yAxisDimension;
    private List resultValueTypes;
    /**
     * Keyed by a three-element list; list equality goes element by element, so equal categories
     * and type find the cell, not only the same instances.
     */
    private final Map results = new HashMap();
    /**
     * All six flags start false; the class only stores them.
     */
    private boolean showSumX, showSumXTotal, showSumXPercent;
    private boolean showSumY, showSumYTotal, showSumYPercent;

    /**
     * Setting the same cell again replaces the value; a stored null reads back like an unset cell.
     */
    public void setResult( AxisCategory x, AxisCategory y, String resultValueType, Double value ) {
        results.put( key( x, y, resultValueType ), value );
    }

    /**
     * The value of the cell, or null when none was set.
     */
    public Double getResult( AxisCategory x, AxisCategory y, String resultValueType ) {
        return ( Double ) results.get( key( x, y, resultValueType ) );
    }

    /**
     * Arrays.asList gives a list whose equals and hashCode follow its elements.
     * AxisCategory.equals treats OTHER as equal only to itself, so an OTHER cell and a cell of a
     * category with a null key share hash 0 but stay separate.
     */
    private static List key( AxisCategory x, AxisCategory y, String resultValueType ) {
        return Arrays.asList( new Object[] { x, y, resultValueType } );
    }

    public SortedSet getXAxisCategories() { return xAxisCategories; }
    public void setXAxisCategories( SortedSet xAxisCategories ) { this.xAxisCategories = xAxisCategories; }
    public SortedSet getYAxisCategories() { return yAxisCategories; }
    public void setYAxisCategories( SortedSet yAxisCategories ) { this.yAxisCategories = yAxisCategories; }
    public String getXAxisDimension() { return xAxisDimension; }
    public void setXAxisDimension( String xAxisDimension ) { this.xAxisDimension = xAxisDimension; }
    public String getYAxisDimension() { return yAxisDimension; }
    public void setYAxisDimension( String yAxisDimension ) { this.yAxisDimension = yAxisDimension; }
    public List getResultValueTypes() { return resultValueTypes; }
    public void setResultValueTypes( List resultValueTypes ) { this.resultValueTypes = resultValueTypes; }
    public boolean getShowSumX() { return showSumX; }
    public void setShowSumX( boolean showSumX ) { this.showSumX = showSumX; }
    public boolean getShowSumXTotal() { return showSumXTotal; }
    public void setShowSumXTotal( boolean showSumXTotal ) { this.showSumXTotal = showSumXTotal; }
    public boolean getShowSumXPercent() { return showSumXPercent; }
    public void setShowSumXPercent( boolean showSumXPercent ) { this.showSumXPercent = showSumXPercent; }
    public boolean getShowSumY() { return showSumY; }
    public void setShowSumY( boolean showSumY ) { this.showSumY = showSumY; }
    public boolean getShowSumYTotal() { return showSumYTotal; }
    public void setShowSumYTotal( boolean showSumYTotal ) { this.showSumYTotal = showSumYTotal; }
    public boolean getShowSumYPercent() { return showSumYPercent; }
    public void setShowSumYPercent( boolean showSumYPercent ) { this.showSumYPercent = showSumYPercent; }
}
