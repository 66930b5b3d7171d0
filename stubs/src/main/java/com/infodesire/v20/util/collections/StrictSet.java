// Stand-in for the host framework's StrictSet: written from the callers in both parts.
package com.infodesire.v20.util.collections;

public interface StrictSet<E> extends java.util.Set<E> {

}
