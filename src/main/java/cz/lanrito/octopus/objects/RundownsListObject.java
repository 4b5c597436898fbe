/*
 * Holds a channel name and its rundowns, starting with an empty list.
 */
package cz.lanrito.octopus.objects;

import java.util.ArrayList;

public class RundownsListObject {
    public String channelName;
    public ArrayList<Rundown> rundowns = new ArrayList<>();
}
