// Stand-in for the host framework's SimpleFigureId: a figure id given by its parts; equal parts
// give equal ids.
package com.infodesire.v20.figures.base;

import com.infodesire.v20.figures.FigureId;
import com.infodesire.v20.figures.FigureSource;
import com.infodesire.v20.figures.FigureType;

public class SimpleFigureId implements FigureId {

  private final FigureType type;
  private final FigureSource source;
  private final String entityType;

  public SimpleFigureId( FigureType type, FigureSource source, String entityType ) {
    this.type = type;
    this.source = source;
    this.entityType = entityType;
  }

  public FigureType getType() {
    return type;
  }

  public FigureSource getSource() {
    return source;
  }

  public String getEntityType() {
    return entityType;
  }

  public boolean equals( Object other ) {
    return other instanceof FigureId && toString().equals( other.toString() );
  }

  public int hashCode() {
    return toString().hashCode();
  }

  public String toString() {
    return type.getName() + "/" + source.getName() + "/" + entityType;
  }

}
