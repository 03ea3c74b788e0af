/*
 * Static holder whose set of versions LibraryVersionList merges with the versions it is given.
 */
package app.versions;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of versions registered outside the components.
 */
public class LibraryVersionCache {
    public static volatile LibraryVersionCache instance;

    public final Set<LibraryVersion> versions = new HashSet<>();
}
