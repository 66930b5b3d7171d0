// Stand-in for the host framework's StrictHashMap: written from the callers in both parts.
package com.infodesire.v20.util.collections;

public class StrictHashMap<K, V> extends java.util.HashMap<K, V> implements StrictMap<K, V> {

}
