/*
 * Checks that the first activity launch() brings up, with no sign-in done first, is the login
 * screen.
 */
package com.veldelia.brite;

import com.veldelia.brite.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppCase {
    @Test
    public void newUserReachesLogin() throws Exception {
        assertEquals(LoginActivity.class, launch().getClass());
    }
}
