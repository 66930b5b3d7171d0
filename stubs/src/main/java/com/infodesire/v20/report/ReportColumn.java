// Stand-in for the host framework's ReportColumn: one column of a report definition, the field it
// shows and how (caption, visibility, width, number format, aggregate, chart role).
package com.infodesire.v20.report;

import com.infodesire.v20.document.format.ValueBasedFormats;

public class ReportColumn {

  private final String fieldName;
  private String caption;
  private boolean visible = true;
  private boolean group;
  private byte type;
  private byte aggregate = 1;
  private int columnWidth = -1;
  private String numberFormat;
  private ValueBasedFormats valueBasedFormats;
  private int chartAnnotation = -1;
  private int chartIndex = -1;
  private int chartData = -1;
  private int chartZData = -1;
  private boolean chartDiscriminator;

  public ReportColumn( String fieldName ) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  /** The field shown; qualified: with the document type in front (the stand-in's names have none). */
  public String fieldName( boolean qualified ) {
    return fieldName;
  }

  /** The column caption; null when the field name is shown. */
  public String getCaption() {
    return caption;
  }

  public void setCaption( String caption ) {
    this.caption = caption;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible( boolean visible ) {
    this.visible = visible;
  }

  public boolean isGroup() {
    return group;
  }

  public void setGroup( boolean group ) {
    this.group = group;
  }

  public byte getType() {
    return type;
  }

  public void setType( byte type ) {
    this.type = type;
  }

  /** 0 none; else (a new column's 1) the column is summed in the totals. */
  public byte getAggregate() {
    return aggregate;
  }

  public void setAggreagate( byte aggregate ) {
    this.aggregate = aggregate;
  }

  public int getColumnWidth() {
    return columnWidth;
  }

  public void setColumnWidth( int columnWidth ) {
    this.columnWidth = columnWidth;
  }

  /** A java.text.DecimalFormat pattern for numbers, or null. */
  public String getNumberFormat() {
    return numberFormat;
  }

  public void setNumberFormat( String numberFormat ) {
    this.numberFormat = numberFormat;
  }

  public ValueBasedFormats getValueBasedFormats() {
    return valueBasedFormats;
  }

  public void setValueBasedFormats( ValueBasedFormats valueBasedFormats ) {
    this.valueBasedFormats = valueBasedFormats;
  }

  public void setChartAnnotation( int chartAnnotation ) {
    this.chartAnnotation = chartAnnotation;
  }

  public void setChartIndex( int chartIndex ) {
    this.chartIndex = chartIndex;
  }

  public void setChartData( int chartData ) {
    this.chartData = chartData;
  }

  public void setChartZData( int chartZData ) {
    this.chartZData = chartZData;
  }

  public void setChartDiscriminator( boolean chartDiscriminator ) {
    this.chartDiscriminator = chartDiscriminator;
  }

}
