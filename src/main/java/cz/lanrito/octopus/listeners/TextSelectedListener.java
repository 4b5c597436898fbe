/*
 * Callback receiving a text selection as a start and an offset.
 */
package cz.lanrito.octopus.listeners;

public interface TextSelectedListener {
    void textSelected(int start, int offset);
}
