// Stand-in for the host framework's PersistentFigureCache: written from the callers in both parts.
package com.infodesire.v20.figures.cache;

public class PersistentFigureCache {

}
