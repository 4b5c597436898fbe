/*
 * Holds one process-wide mutable flag, storyCreated, which starts as false.
 */
package cz.lanrito.octopus.utils;

public class IntentHelper {
    public static boolean storyCreated = false;

}
