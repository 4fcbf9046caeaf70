package com.elnorex.utility;

/**
 * MapManager keeps one, but calls nothing on it, so it has no members.
 *
 */
public class RequestPermissionHandler {
}
