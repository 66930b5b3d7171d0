// Stand-in for the host framework's FigureParam: written from the callers in both parts.
package com.infodesire.v20.figures;

public class FigureParam {

}
