/*
 * Adds nothing to BaseObject and inherits all its fields and parsing.
 */
package cz.lanrito.octopus.objects;

public class StoryFolder extends BaseObject {
}
