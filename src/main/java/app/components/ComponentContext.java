package app.components;

import java.util.Set;

/**
 * Hands a ComponentProvider the components it depends on: one of a type, or every registered one.
 */
public interface ComponentContext {
    <T> T get(Class<T> type);

    <T> Set<T> getAll(Class<T> type);
}
