// Stand-in for the host framework's FigureFactory: written from the callers in both parts.
package com.infodesire.v20.figures;

public interface FigureFactory {

}
