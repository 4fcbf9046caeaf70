/*
 * Receives a MapManager once its map is ready and location permission is granted.
 */
package com.elnorex.map;

public interface MapCallback {
    void mapInitialized(MapManager mapManager);
}
