// Stand-in for the host framework's FigureAgeMode: written from the callers in both parts.
package com.infodesire.v20.figures.constants;

public class FigureAgeMode {

}
