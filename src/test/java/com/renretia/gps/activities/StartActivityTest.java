package com.renretia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renretia.gps.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends ServerTestBase {
    @Test
    public void noStoredUserOpensSignIn() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idleUntil(start::isFinishing);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
