// Stand-in for the host framework's StrictHashSet: written from the callers in both parts.
package com.infodesire.v20.util.collections;

public class StrictHashSet<E> extends java.util.HashSet<E> implements StrictSet<E> {

}
