// Stand-in for the host framework's FigureType: written from the callers in both parts.
package com.infodesire.v20.figures;

public interface FigureType {

}
