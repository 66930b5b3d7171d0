// Stand-in for the host framework's SimpleFigureId: written from the callers in both parts.
package com.infodesire.v20.figures.base;

public class SimpleFigureId {

}
