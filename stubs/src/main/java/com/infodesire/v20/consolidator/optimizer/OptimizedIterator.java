// Stand-in for the host framework's OptimizedIterator: written from the callers in both parts.
package com.infodesire.v20.consolidator.optimizer;

public class OptimizedIterator {

}
