/*
 * Exercises the social sign-in plugin through AppTest's call and answer helpers, feeding the
 * sign-in screen's result by hand through Robolectric's activity shadow. Before login, refresh
 * answers an empty user id and aboutMe an empty object. After an account is chosen, both answer
 * that user until signOut. A second login supersedes the first at once, and a cancelled sign-in
 * fails the pending login with code 1.
 */
package com.telsaro.wondermerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.TestSignIn;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppTest {

    private static final String PLUGIN = "AndroidSocialPlugin";

    @Test
    public void loginAboutMeRefreshAndSignOut() throws Exception {
        // With nobody signed in, refresh still answers, with an empty user id.
        JSONObject nobody = answer(call(PLUGIN, "refresh", null)).getJSONObject("event");
        assertEquals("", nobody.getString("userId"));
        assertEquals(0, answer(call(PLUGIN, "aboutMe", null)).getJSONObject("event").length());

        long login = call(PLUGIN, "login", null);
        // login starts the sign-in screen for a result; the test takes that intent and returns a
        // chosen account with id 42, as if the user had picked it.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, TestSignIn.accountChosen(signIn, "42", "ann@example.com", "Ann"));
        // idle() lets the result reach the plugin before the login answer is read.
        idle();
        JSONObject user = answer(login);
        assertEquals(0, user.getInt("code"));
        assertEquals("42", user.getJSONObject("event").getString("userId"));
        assertEquals("token-42", user.getJSONObject("event").getString("accessToken"));

        JSONObject me = answer(call(PLUGIN, "aboutMe", null)).getJSONObject("event");
        assertEquals("42", me.getString("id"));
        assertEquals("ann@example.com", me.getString("email"));
        assertEquals("Ann", me.getString("name"));

        assertEquals("42", answer(call(PLUGIN, "refresh", null)).getJSONObject("event").getString("userId"));

        call(PLUGIN, "signOut", null);
        assertEquals(0, answer(call(PLUGIN, "aboutMe", null)).getJSONObject("event").length());
    }

    @Test
    public void cancelledAndSupersededLoginsFail() throws Exception {
        long first = call(PLUGIN, "login", null);
        // The second login answers the first as superseded right away, while the second gets no
        // answer until the sign-in screen returns.
        long second = call(PLUGIN, "login", null);
        assertEquals("superseded", answer(first).getJSONObject("event").getString("error"));
        assertTrue(answers(second).isEmpty());

        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data fails the waiting login with code 1.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, answer(second).getInt("code"));
    }
}
