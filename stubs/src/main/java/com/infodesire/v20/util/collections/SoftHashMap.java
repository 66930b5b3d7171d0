// Stand-in for the host framework's SoftHashMap: a cache map whose values are held softly, so the
// garbage collector may drop them under memory pressure (a dropped entry reads as absent).
package com.infodesire.v20.util.collections;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SoftHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

  public V get( Object key ) {
    SoftReference<V> ref = map.get( key );
    if( ref == null ) {
      return null;
    }
    V v = ref.get();
    if( v == null ) {
      map.remove( key );
    }
    return v;
  }

  public V put( K key, V value ) {
    SoftReference<V> old = map.put( key, new SoftReference<V>( value ) );
    return old == null ? null : old.get();
  }

  public V remove( Object key ) {
    SoftReference<V> old = map.remove( key );
    return old == null ? null : old.get();
  }

  public boolean containsKey( Object key ) {
    return get( key ) != null;
  }

  public void clear() {
    map.clear();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
    for( Map.Entry<K, SoftReference<V>> e : map.entrySet() ) {
      V v = e.getValue().get();
      if( v != null ) {
        result.add( new AbstractMap.SimpleImmutableEntry<K, V>( e.getKey(), v ) );
      }
    }
    return result;
  }

}
