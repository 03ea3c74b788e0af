/*
 * Immutable pair of library name and version whose equality, hash and text cover both fields.
 */
package app.versions;

import javax.annotation.Nonnull;

public final class LibraryVersionValue extends LibraryVersion {
  public final String libraryName;
  public final String version;

  public LibraryVersionValue(String libraryName, String version) {
    // Both fields are checked here, so the later methods use them without null checks.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  @Nonnull
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any LibraryVersion is compared through its getters, so a different subclass with the same
    // name and version is equal.
    if (o instanceof LibraryVersion) {
      LibraryVersion other = (LibraryVersion) o;
      return libraryName.equals(other.getLibraryName()) && version.equals(other.getVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Both fields feed the hash, so values that are equal get the same hash.
    return (libraryName.hashCode() ^ 0xf4243) * 1000003 ^ version.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
  }
}
