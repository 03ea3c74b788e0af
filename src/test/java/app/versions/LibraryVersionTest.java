/*
 * Checks that a LibraryVersionFactory built from a name and a value function yields a
 * LibraryVersionValue read from the application. It also checks that LibraryVersionProvider joins
 * the versions it gets from the context into a "name/value" user agent.
 */
package app.versions;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.components.ComponentContext;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryVersionTest {
    @Test
    public void versionComponentsMakeTheVersionList() {
        Context app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous context return a version that is created only after
        // the context exists.
        LibraryVersion[] made = new LibraryVersion[1];
        ComponentContext cc = new ComponentContext() {
            public <T> T get(Class<T> type) {
                // Every lookup by type answers with the application, cast to the requested type.
                return type.cast(app);
            }

            public <T> Set<T> getAll(Class<T> type) {
                // getAll always returns just the one version made below, so the provider's list
                // holds exactly that entry.
                return Collections.singleton(type.cast(made[0]));
            }
        };
        made[0] = (LibraryVersion) new LibraryVersionFactory("android-target-sdk",
                ctx -> String.valueOf(ctx.getApplicationInfo().targetSdkVersion)).create(cc);
        String sdk = String.valueOf(app.getApplicationInfo().targetSdkVersion);
        assertEquals(new LibraryVersionValue("android-target-sdk", sdk), made[0]);

        LibraryVersionList list = (LibraryVersionList) LibraryVersionProvider.INSTANCE.create(cc);
        assertEquals("android-target-sdk/" + sdk, list.getUserAgent());
    }
}
