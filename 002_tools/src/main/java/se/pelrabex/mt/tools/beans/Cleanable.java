package se.pelrabex.mt.tools.beans;

/**
 * Interface that makes it possible to accept classes that can perform
 * a custom clean up by implementing the method defined in this interface.
 */
public interface Cleanable {
    /**
     * Cleans up personally.
     */
    public void cleanUp();
}
