package cz.lanrito.octopus.stories;

/**
 * Result of comparing a story's script version with the server copy. At most one method is called
 * per check.
 */
public interface IStoryConflictCheck {
    void conflictDetected();
    void noConflict();
}
