// Stand-in for the host framework's FigureSource: written from the callers in both parts.
package com.infodesire.v20.figures;

public interface FigureSource {

}
