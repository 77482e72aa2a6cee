/*
 * Static, mutable values that the crash reporter reads; all start empty until the game assigns
 * them.
 */
package com.dh.mobile.crash;

/**
 * What every crash upload says about the game; the game sets these.
 */
public class CrashManager {
    public static String GameVersion = "";
    public static String UUID = "";
    public static String CANAL = "";
    public static String SoFileVersion = "";
}
