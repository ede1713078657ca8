/*
 * Drives the account screens against the local API: the account page and its logout path back to
 * the entry screen, setting a user name and password, and the forgot-password form. Each test
 * waits on the main looper through AppTestSupport, because every answer arrives asynchronously.
 */
package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.click;
import static com.valnotec.vpn.AppTestSupport.messageOf;
import static com.valnotec.vpn.AppTestSupport.nextStarted;
import static com.valnotec.vpn.AppTestSupport.waitForDialog;
import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; a server already started by an earlier test is kept.
        AppTestSupport.startApi();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accountShowsTheUserAndLogsOutToTheEntryScreen() throws Exception {
        AppTestSupport.signIn();
        // Without this binding, MainActivity's bindService would get no service to talk to.
        AppTestSupport.bindVpnService();
        // The main screen is left paused so that resuming it later runs its onResume login check.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        Account account = Robolectric.buildActivity(Account.class).setup().get();
        // An anonymous sign-in has an empty user name and one concurrent session, so the button
        // for setting a name is offered.
        assertEquals("User Name: ", text(account, R.id.userName));
        assertEquals("1", text(account, R.id.concurrentSessions));
        assertEquals(View.VISIBLE, account.findViewById(R.id.setUserName).getVisibility());

        account.findViewById(R.id.logout).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals("Do you want to logout of this account?", messageOf(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(account.isFinishing());
        VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        assertNull(session.getUserId());
        // Logging out clears the user id but remembers that an account was used before.
        assertTrue(session.wasLoggedInBefore());

        main.resume();
        assertEquals(SignupOrLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    private SetUserNamePassword setCredentials(String userName, String password) {
        SetUserNamePassword activity = Robolectric.buildActivity(SetUserNamePassword.class).setup().get();
        ((TextView) activity.findViewById(R.id.userNameTxt)).setText(userName);
        ((TextView) activity.findViewById(R.id.passwordTxt)).setText(password);
        activity.findViewById(R.id.setCredentials).performClick();
        return activity;
    }

    @Test
    public void setUserNameAndPassword() throws Exception {
        String name = "named-" + UUID.randomUUID();
        // Creates an account holding this name, then logs out and signs in anonymously, so the
        // name belongs to someone else.
        AppTestSupport.signUp(name, "pw");
        AVVPNApplication.getApp().getVpnComponent().logout();
        AppTestSupport.signIn();

        // A name someone else holds is refused.
        SetUserNamePassword taken = setCredentials(name, "pw2");
        final TextView error = taken.findViewById(R.id.errorMessage);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("This user name is already taken.", error.getText().toString());

        // The "mine-" prefix keeps the new name unique, so this attempt succeeds.
        SetUserNamePassword activity = setCredentials("mine-" + name, "pw2");
        AlertDialog dialog = waitForDialog();
        assertEquals("Your user name and password has been set!", messageOf(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        Account account = Robolectric.buildActivity(Account.class).setup().get();
        assertEquals("User Name: mine-" + name, text(account, R.id.userName));
        // Once a name is set, the account page hides the option to set one.
        assertEquals(View.GONE, account.findViewById(R.id.setUserName).getVisibility());
    }

    @Test
    public void forgotPassword() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        TextView email = activity.findViewById(R.id.emailAddress);
        final TextView error = activity.findViewById(R.id.errorMessage);
        // A malformed address is refused with both an inline error and a toast, and the button
        // stays usable for another try.
        email.setText("not an address");
        activity.findViewById(R.id.resetPassword).performClick();
        waitUntil(() -> error.getText().length() > 0);
        assertEquals("Please enter a valid email address.", error.getText().toString());
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.resetPassword).isEnabled());

        // A well-formed address leads to the "Check Email" dialog, and confirming it closes the
        // screen.
        email.setText("me@mail.example");
        activity.findViewById(R.id.resetPassword).performClick();
        AlertDialog dialog = waitForDialog();
        assertTrue(((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString().equals("Check Email"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
