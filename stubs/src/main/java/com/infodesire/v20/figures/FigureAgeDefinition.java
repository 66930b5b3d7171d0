// Stand-in for the host framework's FigureAgeDefinition: written from the callers in both parts.
package com.infodesire.v20.figures;

public class FigureAgeDefinition {

}
