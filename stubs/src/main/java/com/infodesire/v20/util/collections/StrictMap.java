// Stand-in for the host framework's StrictMap: written from the callers in both parts.
package com.infodesire.v20.util.collections;

public interface StrictMap<K, V> extends java.util.Map<K, V> {

}
