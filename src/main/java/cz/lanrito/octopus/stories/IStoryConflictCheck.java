package cz.lanrito.octopus.stories;

/**
 * Result of comparing a story's script version with the server copy. At most one method is called
 * per check; checkFailed when the server copy could not be fetched or read.
 */
public interface IStoryConflictCheck {
    void conflictDetected();
    void noConflict();
    void checkFailed();
}
