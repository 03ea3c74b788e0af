/*
 * Builds a LibraryVersionValue for the fixed library name, taking the version string from the
 * VersionSource applied to the Context in the component context.
 */
package app.versions;

import android.content.Context;

import app.components.ComponentContext;
import app.components.ComponentProvider;

public final class LibraryVersionFactory implements ComponentProvider {
  public final String libraryName;
  public final VersionSource versionSource;

  public LibraryVersionFactory(String libraryName, VersionSource versionSource) {
    this.libraryName = libraryName;
    this.versionSource = versionSource;
  }

  @Override
  public Object create(ComponentContext cc) {
    String v = versionSource.extract(cc.get(Context.class));
    // A null version from the source makes this throw NullPointerException.
    return new LibraryVersionValue(libraryName, v);
  }
}
