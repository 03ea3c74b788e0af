/*
 * Merges the given versions with the cache's into one set and formats them as a single
 * space-separated string.
 */
package app.versions;

import java.util.HashSet;
import java.util.Set;

/**
 * Every registered library version, given as "name/version" entries separated by spaces.
 */
public class LibraryVersionList {
    public final Set<LibraryVersion> versions = new HashSet<>();

    public LibraryVersionList(Set<LibraryVersion> libraryVersions, LibraryVersionCache cache) {
        versions.addAll(libraryVersions);
        versions.addAll(cache.versions);
    }

    /**
     * HashSet order is unspecified, so entries a/1 and b/2 may come out as "a/1 b/2" or "b/2 a/1".
     */
    public String getUserAgent() {
        StringBuilder sb = new StringBuilder();
        for (LibraryVersion v : versions) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(v.getLibraryName()).append('/').append(v.getVersion());
        }
        return sb.toString();
    }
}
