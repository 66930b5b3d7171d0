// Stand-in for the host framework's FigureId: written from the callers in both parts.
package com.infodesire.v20.figures;

public class FigureId {

}
