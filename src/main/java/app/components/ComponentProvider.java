/*
 * A single-method factory: create returns the built component as a plain Object, so callers cast
 * it.
 */
package app.components;

/**
 * Makes a component from the other components of a ComponentContext.
 */
public interface ComponentProvider {
    Object create(ComponentContext cc);
}
