/*
 * Exercises the account screens end to end against the HTTP server prepared by TestEnv.setUp. Each
 * test enters at WelcomeActivity through Screens.start and follows each activity the app starts
 * with Screens.next. It types into fields, clicks buttons and answers dialogs. It then checks
 * inline field errors, the text_error view, toasts, saved credentials, and the requests the server
 * recorded. Server replies are delivered on the main looper, so every wait on a network result
 * goes through TestEnv.waitFor rather than a single idle.
 */
package com.obreno.shell;

import android.view.View;
import android.widget.EditText;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.standin.server.StandInServer;
import com.obreno.ui.activity.ForgotPasswordActivity;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.RegistrationActivity;
import com.obreno.ui.activity.SetOwnersActivity;
import com.obreno.ui.activity.SignInActivity;
import com.obreno.ui.activity.TryGetUserIdAndAuthActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.utils.AppSettings;
import com.obreno.utils.Prefs;
import com.obreno.web.ServerUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Account jobs from the login screen: sign in, registration, forgot password, the lookups. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Returned by TestEnv.setUp; used to read recorded requests and to change the server's
     * replies.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.setUp();
        // loggedOut is static, so a previous test that logged out would otherwise switch
        // WelcomeActivity to its logged-out mode.
        AppSettings.loggedOut = false;
    }

    /**
     * Returns the EditText's inline error as a String, or null when none is set, so it compares
     * directly with resource strings.
     */
    private static String error(android.app.Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void signIn() throws Exception {
        WelcomeActivity welcome = Screens.start();
        WordItem mine = new WordItem();
        mine.word = "Mine";
        // This group is added before sign-in and has no owner; after a successful sign-in its
        // ownerLogin must become the signed-in login.
        DictionaryStore.getInstance().addGroup(mine);
        Screens.click(welcome, R.id.sign_in);
        SignInActivity signIn = Screens.next(SignInActivity.class);

        // The login has surrounding spaces and the password is empty. The form is rejected on the
        // device, before any request, with field_required on the password field.
        Screens.type(signIn, R.id.login, " demo ");
        Screens.click(signIn, R.id.sign_in);
        assertEquals(signIn.getString(R.string.field_required), error(signIn, R.id.pass));

        Screens.type(signIn, R.id.pass, "wrong");
        Screens.click(signIn, R.id.sign_in);
        // The wrong password reaches the server. Its message is shown in text_error, and the
        // password field is cleared.
        TestEnv.waitFor(() -> Screens.text(signIn, R.id.text_error).length() > 0);
        assertEquals("Wrong user name or password.", Screens.text(signIn, R.id.text_error));
        assertEquals("", Screens.text(signIn, R.id.pass));

        Screens.type(signIn, R.id.pass, "demo");
        Screens.click(signIn, R.id.sign_in);
        // Success is detected by saved credentials. The saved login is "demo", though " demo " was
        // typed, and the activity finishes and starts GroupsActivity.
        TestEnv.waitFor(AppSettings::hasSavedCredentials);
        assertEquals(signIn.getString(R.string.loginsuccess), ShadowToast.getTextOfLatestToast());
        assertEquals("demo", AppSettings.getCredentials().getLogin());
        assertTrue(signIn.isFinishing());
        assertEquals("demo", DictionaryStore.getInstance().getGroup(mine.id).ownerLogin);
        Screens.expectStarted(GroupsActivity.class);
    }

    @Test
    public void registration() throws Exception {
        Screens.click(Screens.start(), R.id.sign_up);
        RegistrationActivity reg = Screens.next(RegistrationActivity.class);
        Screens.type(reg, R.id.login, "newbie");
        Screens.type(reg, R.id.pass, "secret");
        Screens.type(reg, R.id.pass_repeat, "secret");
        Screens.type(reg, R.id.email, "newbie@example");
        Screens.click(reg, R.id.sign_up);
        // "newbie@example" is rejected on the device with msg_error_email_is_not_valid on the
        // e-mail field; no request is made.
        assertEquals(reg.getString(R.string.msg_error_email_is_not_valid), error(reg, R.id.email));

        Screens.type(reg, R.id.email, "newbie@example.com");
        Screens.click(reg, R.id.sign_up);
        TestEnv.waitFor(AppSettings::hasSavedCredentials);
        assertEquals("newbie", AppSettings.getCredentials().getLogin());
        assertEquals(reg.getString(R.string.loginsuccess), ShadowToast.getTextOfLatestToast());
        // The registration only moves on to GroupsActivity after the successful_registration
        // dialog is answered. The form is then hidden and text_complete shows the success text.
        Screens.yes(reg.getString(R.string.successful_registration));
        Screens.expectStarted(GroupsActivity.class);
        assertEquals(View.GONE, reg.findViewById(R.id.view_form).getVisibility());
        assertEquals(reg.getString(R.string.msg_registration_success), Screens.text(reg, R.id.text_complete));
    }

    /** Mismatched passwords, a taken login, an empty e-mail confirmed: the dialog without e-mail. */
    @Test
    public void registrationChecks() throws Exception {
        Screens.click(Screens.start(), R.id.sign_up);
        RegistrationActivity reg = Screens.next(RegistrationActivity.class);
        Screens.type(reg, R.id.login, "demo");
        Screens.type(reg, R.id.pass, "secret");
        Screens.type(reg, R.id.pass_repeat, "secret2");
        Screens.click(reg, R.id.sign_up);
        // Mismatched passwords are caught on the device, on the repeat field.
        assertEquals(reg.getString(R.string.error_pass_repeat), error(reg, R.id.pass_repeat));

        Screens.type(reg, R.id.pass_repeat, "secret");
        Screens.click(reg, R.id.sign_up);
        // An empty e-mail asks for confirmation first; only after "yes" does the request go out,
        // and the server answers that "demo" is taken.
        Screens.yes(reg.getString(R.string.msg_confirm_empty_email));
        TestEnv.waitFor(() -> Screens.text(reg, R.id.text_error).length() > 0);
        assertEquals("This user name is taken.", Screens.text(reg, R.id.text_error));

        Screens.type(reg, R.id.login, "quiet");
        Screens.click(reg, R.id.sign_up);
        // Only the login changed, so the empty e-mail confirmation appears again. Success then
        // shows successful_registration_no_email instead of successful_registration.
        Screens.yes(reg.getString(R.string.msg_confirm_empty_email));
        TestEnv.waitFor(AppSettings::hasSavedCredentials);
        Screens.expectMessage(reg.getString(R.string.successful_registration_no_email));
    }

    @Test
    public void forgotPassword() throws Exception {
        // The account is created directly over HTTP, so the server knows the e-mail before the app
        // asks for a reset.
        Screens.account("forgetful", "old", "forgetful@example.com");
        Screens.click(Screens.start(), R.id.sign_in);
        Screens.click(Screens.next(SignInActivity.class), R.id.forgot_pass);
        ForgotPasswordActivity forgot = Screens.next(ForgotPasswordActivity.class);
        // Empty e-mail gives field_required; a value without "@" gives
        // msg_error_email_is_not_valid; neither sends a request.
        Screens.click(forgot, R.id.button_restore);
        assertEquals(forgot.getString(R.string.field_required), error(forgot, R.id.edit_email));
        Screens.type(forgot, R.id.edit_email, "forgetful.example.com");
        Screens.click(forgot, R.id.button_restore);
        assertEquals(forgot.getString(R.string.msg_error_email_is_not_valid), error(forgot, R.id.edit_email));

        Screens.type(forgot, R.id.edit_email, "forgetful@example.com");
        Screens.click(forgot, R.id.button_restore);
        TestEnv.waitFor(() -> forgot.findViewById(R.id.text_complete).getVisibility() == View.VISIBLE);
        assertEquals(forgot.getString(R.string.msg_restore_password_success), Screens.text(forgot, R.id.text_complete));
        assertEquals(View.GONE, forgot.findViewById(R.id.view_form).getVisibility());
        // The server recorded one mail request, addressed to the account that owns this e-mail.
        assertEquals("forgetful", server.recorded("mail").get(0).get("UserName"));
    }

    /** A later start with a saved login and password and one own dictionary, whose owner is to be looked up. */
    private static void savedPairWithAnOwnDictionary() {
        // first_start false makes this a later start. A saved login and password with no user id
        // routes the start to TryGetUserIdAndAuthActivity.
        Prefs.putBoolean("first_start", false);
        Prefs.putString("login", "demo");
        Prefs.putString("pass", "demo");
        WordItem mine = new WordItem();
        mine.word = "Mine";
        DictionaryStore.getInstance().addGroup(mine);
    }

    /** Saved login and password without a user id: the id is looked up, then the owners; a failure offers "try again". */
    @Test
    public void userIdAndOwnersLookup() throws Exception {
        savedPairWithAnOwnDictionary();
        Screens.start();
        Screens.next(TryGetUserIdAndAuthActivity.class);
        TestEnv.waitFor(AppSettings::hasSavedCredentials);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginsuccess), ShadowToast.getTextOfLatestToast());

        // With "/down" appended to the server URL, the owners lookup fails. try_again becomes
        // enabled, text_error shows, and need-find-out stays "yes".
        String url = Prefs.getString(ServerUrl.PREF_SERVER_URL, "");
        Prefs.putString(ServerUrl.PREF_SERVER_URL, url + "/down");
        SetOwnersActivity owners = Screens.next(SetOwnersActivity.class);
        TestEnv.waitFor(() -> owners.findViewById(R.id.try_again).isEnabled());
        assertEquals(View.VISIBLE, owners.findViewById(R.id.text_error).getVisibility());
        assertEquals("yes", AppSettings.getNeedFindOut());

        // With the URL restored, try_again repeats the lookup until need-find-out is "no". The app
        // then returns to WelcomeActivity, which routes the saved user on to GroupsActivity.
        Prefs.putString(ServerUrl.PREF_SERVER_URL, url);
        Screens.click(owners, R.id.try_again);
        TestEnv.waitFor(() -> "no".equals(AppSettings.getNeedFindOut()));
        Screens.next(WelcomeActivity.class);
        Screens.expectStarted(GroupsActivity.class);
    }

    /** A group that the server gives no reply for (each try) does not stop the owners lookup. */
    @Test
    public void ownersLookupGoesOnPastAGroupWithoutAReply() throws Exception {
        savedPairWithAnOwnDictionary();
        // The owner path is given a null reply, so the own group gets no answer; the lookup must
        // still reach "no".
        server.replaceReply("/actions/getdictionaryowner", 0, 4, null);
        Screens.start();
        Screens.next(TryGetUserIdAndAuthActivity.class);
        TestEnv.waitFor(AppSettings::hasSavedCredentials);
        Screens.next(SetOwnersActivity.class);
        TestEnv.waitFor(() -> "no".equals(AppSettings.getNeedFindOut()));
        // The owner reply is replaced once more after the lookup finished, before the return to
        // WelcomeActivity is checked.
        server.replaceReply("/actions/getdictionaryowner", 0, 0, null);
        Screens.next(WelcomeActivity.class);
    }
}
