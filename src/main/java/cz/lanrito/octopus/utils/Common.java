/*
 * Holds process-wide selection state in a lazily created singleton whose public fields any caller
 * can read and overwrite.
 */
package cz.lanrito.octopus.utils;

import cz.lanrito.octopus.objects.Story;

import java.util.ArrayList;
import java.util.List;

public class Common {
    public List<String> selectedRundownIds = new ArrayList<>();
    public String selectedStoryId;
    public String defaultStoryElement;
    public Story story;

    private static Common instance;

    public static Common get() {
        if (instance == null) {
            instance = new Common();
        }
        return instance;
    }
}
