/*
 * Creates a LibraryVersionList from every LibraryVersion registered in the component context, plus
 * one LibraryVersionCache shared by all calls.
 */
package app.versions;

import java.util.Set;

import app.components.ComponentContext;
import app.components.ComponentProvider;

public final class LibraryVersionProvider implements ComponentProvider {
  public static final LibraryVersionProvider INSTANCE = new LibraryVersionProvider();

  @Override
  public Object create(ComponentContext cc) {
    Set<LibraryVersion> libraryVersions = cc.getAll(LibraryVersion.class);

    // Lazily create the shared cache instance.
    LibraryVersionCache cache = LibraryVersionCache.instance;
    if (cache == null) {
      synchronized (LibraryVersionCache.class) {
        // Reading the field again under the lock stops two threads that both saw null from each
        // creating a cache.
        cache = LibraryVersionCache.instance;
        if (cache == null) {
          cache = new LibraryVersionCache();
          LibraryVersionCache.instance = cache;
        }
      }
    }
    return new LibraryVersionList(libraryVersions, cache);
  }
}
