/*
 * Interface that pulls one version string out of an Android Context.
 */
package app.versions;

import android.content.Context;

/**
 * Reads a library's version from a context.
 */
public interface VersionSource {
    String extract(Context ctx);
}
