// Stand-in for the host framework's FiguresManager: written from the callers in both parts.
package com.infodesire.v20.figures;

public class FiguresManager {

}
