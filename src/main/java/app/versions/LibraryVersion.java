/*
 * Abstract name and version pair that LibraryVersionList joins into one string.
 */
package app.versions;

import javax.annotation.Nonnull;

/**
 * Name and version of a library, e.g. "android-target-sdk" / "34".
 */
public abstract class LibraryVersion {
    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();
}
