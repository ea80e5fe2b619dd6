// Stand-in for Google Play services maps (no renderer): the map type constants; the map itself is
// pl.mg6.android.maps.extensions.GoogleMap.
package com.google.android.gms.maps;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;
}
