/*
 * Tests the sign-up and login screen: the anonymous first-start registration, user name and
 * password login, sign-up through the toggled form, and Facebook and Google login. Every
 * successful path is confirmed by assertMainOpened. setUp starts the test API before any screen is
 * built.
 */
package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.nextStarted;
import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignupOrLoginActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        // The Facebook token of an earlier test's process.
        LoginManager.getInstance().logOut();
    }

    /**
     * MainActivity must be the next started screen, and the session must then hold a token.
     */
    private static void assertMainOpened() throws Exception {
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(AVVPNApplication.getApp().getVpnComponent().getToken());
    }

    @Test
    public void firstStartRegistersAnonymouslyAndOpensMain() throws Exception {
        // A start with no stored account registers anonymously, gives the session a unique id and
        // opens MainActivity without showing the form.
        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        assertMainOpened();
        VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        assertNotNull(session.getUniqueId());
        String userId = session.getUserId();

        // A new process on the same device gets the same account.
        AVVPNApplication.getApp().refreshComponent();
        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        assertMainOpened();
        assertEquals(userId, AVVPNApplication.getApp().getVpnComponent().getUserId());
    }

    /** The login form, as a user who has logged in before sees it. */
    private SignupOrLoginActivity form() throws Exception {
        // markLoggedInBefore makes the screen show its form instead of registering anonymously.
        // Waiting for facebookCallbackManager means the form's setup has finished before the test
        // clicks.
        AVVPNApplication.getApp().getVpnComponent().markLoggedInBefore();
        final SignupOrLoginActivity activity = Robolectric.buildActivity(SignupOrLoginActivity.class).setup().get();
        waitUntil(() -> activity.facebookCallbackManager != null);
        return activity;
    }

    /**
     * Fills both fields and presses the sign-up or login button.
     */
    private void submit(SignupOrLoginActivity activity, String userName, String password) {
        ((TextView) activity.findViewById(R.id.userNameTxt)).setText(userName);
        ((TextView) activity.findViewById(R.id.passwordTxt)).setText(password);
        activity.findViewById(R.id.signupLoginButton).performClick();
    }

    @Test
    public void logInWithUserNameAndPassword() throws Exception {
        String name = "user-" + UUID.randomUUID();
        AppTestSupport.signUp(name, "secret");
        // A fresh component leaves the new account not signed in, so the form has to log it in.
        AVVPNApplication.getApp().refreshComponent();

        final SignupOrLoginActivity activity = form();
        // A wrong password shows the error text and leaves the button and name field enabled, so
        // the same screen can be submitted again with the right password.
        submit(activity, name, "wrong");
        final TextView error = activity.findViewById(R.id.errorMessage);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong user name or password.", error.getText().toString());
        assertTrue(activity.findViewById(R.id.signupLoginButton).isEnabled());
        assertTrue(activity.findViewById(R.id.userNameTxt).isEnabled());

        submit(activity, name, "secret");
        assertMainOpened();
    }

    @Test
    public void signUpFromTheToggledForm() throws Exception {
        SignupOrLoginActivity activity = form();
        // changeSignupMode switches the button to sign-up. Submitting then creates an account
        // whose userName is the typed name.
        activity.findViewById(R.id.changeSignupMode).performClick();
        TextView button = activity.findViewById(R.id.signupLoginButton);
        assertEquals(activity.getString(R.string.sign_up), button.getText().toString());
        String name = "new-" + UUID.randomUUID();
        submit(activity, name, "pw");
        assertMainOpened();
        assertEquals(name, AVVPNApplication.getApp().getVpnComponent().getUserInfo().getStringAttribute("userName", ""));
    }

    @Test
    public void logInWithFacebook() throws Exception {
        SignupOrLoginActivity activity = form();
        activity.findViewById(R.id.facebookLoginButton).performClick();
        Intent login = nextStarted();
        // Delivers a login result with a random access token, as if Facebook's login screen had
        // returned it.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, "fb-" + UUID.randomUUID()));
        assertMainOpened();
    }

    @Test
    public void logInWithGoogle() throws Exception {
        SignupOrLoginActivity activity = form();
        activity.findViewById(R.id.google_sign_in_button).performClick();
        Intent signIn = nextStarted();
        // Delivers a sign-in result with a random ID token, as if Google's sign-in screen had
        // returned it.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(Auth.EXTRA_ID_TOKEN, "g-" + UUID.randomUUID()));
        assertMainOpened();
    }
}
