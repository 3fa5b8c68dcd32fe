/*
 * Constant key strings for an index, a path array and a path string.
 */
package cn.solrafen.application.activity.photo.utils;

public class Key {
	public static final String INDEX="index";
	public static final String PATH_ARRAY="paths_array";
	public static final String PATH_STRING="paths_string";
}
