/*
 * Drives the app's account screens end to end under Robolectric against a scripted server. Each
 * test launches the main activity and opens a screen through the drawer, the player panel or a
 * menu item. It then types into fields, clicks buttons and checks toasts, field errors, dialogs,
 * the static AppConfig state, the saved session and what the server recorded. Each screen is built
 * from the intent its parent started, so every step also proves which screen opened. Asynchronous
 * results are awaited with waitFor, and the later tests call the task classes directly and collect
 * what their listeners receive.
 */
package com.downloader.myanmarmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.SessionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.AppTestCase;
import app.async.listener.ActionListener;
import app.async.listener.LoginListener;
import app.async.listener.RateCallback;
import app.async.model.Song;
import app.async.model.UserProfile;
import app.async.task.LoginTask2;
import app.async.task.RateTask;
import app.async.task.ResultMessageTask;
import app.async.task.StatusTask;
import app.async.task.UserRateTask;
import okhttp3.RequestBody;

/**
 * The server, context, launchMain, waitFor, shows and visibleTexts used below are not declared
 * here, so they come from AppTestCase; AppConfig fields such as isLogged and currentUser are
 * static and shared across every activity a test builds.
 */
public class AccountTest extends AppTestCase {

    // ---- helpers ----

    private void drawer(MainActivity main, int itemId) {
        // Hands the menu item found by id straight to the activity's navigation handler, so a test
        // selects a drawer entry without opening the drawer.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(itemId));
    }

    /** Builds the activity the given one started last. */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call moves on
        // to the following start; if nothing was started the intent is null and the next line
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails fast when the previous step opened a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the full create, start and resume sequence with the same intent, so extras
        // passed by the caller reach the new activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    private List<String> dialogTexts() {
        // Dialogs may appear only after a server answer, so this waits until one exists; the
        // latest dialog persists between launches, which is why one test resets it before
        // expecting a second dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The next start is logged in as user 1, as after a remembered login. */
    private void rememberAung() {
        // Saving user 1 before launchMain lets the next start restore that login, which the
        // profile, report and settings tests depend on.
        new SessionHelper(context).saveLogin("1", "Aung Aung", "aung@example.com", "secret1");
    }

    private ActivityController<ProfileActivity> openProfile() {
        MainActivity main = launchMain();
        drawer(main, R.id.nav_profile);
        ActivityController<ProfileActivity> profile = next(main, ProfileActivity.class);
        // The server's mobile value for user 1 begins with "0942", so waiting for it shows the
        // profile has loaded from the server before any test reads or edits it.
        waitFor(() -> shows(profile.get().findViewById(R.id.tv_prof_mobile), "0942"));
        return profile;
    }

    private ProfileEditActivity openProfileEdit() {
        ProfileActivity profile = openProfile().get();
        // The edit item is only offered to a logged-in user, so callers must call rememberAung
        // first.
        shadowOf(profile).clickMenuItem(R.id.item_profile_edit);
        return next(profile, ProfileEditActivity.class).get();
    }

    // ---- what a user does ----

    @Test
    public void versionCheckShowsUpdateAlertWhenServerHasAnotherVersion() {
        // Any version other than the one the app reports, with the flag true, is expected to raise
        // an update dialog that carries the server's message text.
        server.setVersion("2", true, "Version 2 is out");
        launchMain();
        List<String> texts = dialogTexts();
        assertTrue(texts.contains(context.getString(R.string.update)));
        assertTrue(texts.contains("Version 2 is out"));
    }

    @Test
    public void loginFromDrawerIsRememberedAndLogoutEndsIt() {
        MainActivity main = launchMain();
        drawer(main, R.id.nav_login);
        LoginActivity login = next(main, LoginActivity.class).get();
        type(login, R.id.et_login_email, "aung@example.com");
        type(login, R.id.et_login_password, "secret1");
        click(login, R.id.button_login);
        // Login runs asynchronously; the activity finishing is the signal that the server accepted
        // the credentials and the user was stored.
        waitFor(login::isFinishing);
        assertEquals("1", AppConfig.currentUser.getId());

        // The next start is logged in: the drawer shows Profile and Logout.
        AppConfig.isLogged = false;
        // Clearing isLogged just before relaunch means the assertion below can only pass if the
        // start restores the saved session rather than keeping leftover static state.
        MainActivity again = launchMain();
        assertTrue(AppConfig.isLogged);
        assertTrue(again.navigationView.getMenu().findItem(R.id.nav_profile).isVisible());
        assertEquals(context.getString(R.string.logout),
                again.navigationView.getMenu().findItem(R.id.nav_login).getTitle().toString());

        // With a user logged in the same drawer item acts as logout, so selecting it again must
        // clear isLogged, hide Profile and drop the remembered login.
        drawer(again, R.id.nav_login);
        assertFalse(AppConfig.isLogged);
        assertFalse(again.navigationView.getMenu().findItem(R.id.nav_profile).isVisible());
        assertFalse(new SessionHelper(context).isRememberLogin());
    }

    @Test
    public void forgotPasswordFromLoginShowsServerAnswer() {
        MainActivity main = launchMain();
        drawer(main, R.id.nav_login);
        LoginActivity login = next(main, LoginActivity.class).get();
        click(login, R.id.tv_login_forgot);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class).get();

        // An empty email is refused with a toast before any request is made, so no wait is needed
        // here.
        click(forgot, R.id.button_forgot_send);
        assertEquals(context.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());

        type(forgot, R.id.et_forgot_email, "aung@example.com");
        click(forgot, R.id.button_forgot_send);
        // The server's answer arrives later, so the test polls the latest toast until it matches.
        waitFor(() -> "Password sent to your email".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileShowsUserFromServer() {
        rememberAung();
        ProfileActivity profile = openProfile().get();
        assertTrue(shows(profile.findViewById(R.id.tv_prof_fname), "Aung Aung"));
        assertTrue(shows(profile.findViewById(R.id.tv_prof_email), "aung@example.com"));
        assertTrue(shows(profile.findViewById(R.id.tv_prof_mobile), "09420000001"));
        // The profile screen also writes the fetched mobile number back into the shared
        // currentUser.
        assertEquals("09420000001", AppConfig.currentUser.getMobile());
    }

    @Test
    public void editedProfileIsSavedAndShownWhenProfileResumes() {
        rememberAung();
        ActivityController<ProfileActivity> profile = openProfile();
        shadowOf(profile.get()).clickMenuItem(R.id.item_profile_edit);
        ProfileEditActivity edit = next(profile.get(), ProfileEditActivity.class).get();

        type(edit, R.id.editText_profedit_name, "Aung Ko");
        click(edit, R.id.button_prof_update);
        // The update is sent asynchronously; the edit screen finishing marks a successful save.
        waitFor(edit::isFinishing);
        assertEquals("Aung Ko", server.profile("1").get("name"));

        // Pausing and resuming drives the profile screen's resume path, which must show the new
        // name without reopening the screen.
        profile.pause().resume();
        assertTrue(shows(profile.get().findViewById(R.id.tv_prof_fname), "Aung Ko"));
    }

    @Test
    public void reportFromPlayerPanelSendsReportForQueueSong() {
        rememberAung();
        MainActivity main = launchMain();
        // The report screen reads the song at playPosition in playingSongs, which starts out empty
        // and fills asynchronously after start, so the list must be filled before clicking.
        waitFor(() -> !AppConfig.playingSongs.isEmpty());
        click(main, R.id.tv_player_report);
        ReportActivity report = next(main, ReportActivity.class).get();
        Song song = AppConfig.playingSongs.get(AppConfig.playPosition);
        assertTrue(shows(report.findViewById(R.id.tv_report_song_name), song.getName()));
        // Views and downloads come as strings, are parsed to doubles and shown through
        // ActivityHelper.formatNumber, while the average rating is shown exactly as the song holds
        // it.
        assertEquals(new ActivityHelper(context).formatNumber(Double.parseDouble(song.getViews())),
                ((TextView) report.findViewById(R.id.tv_report_song_views)).getText().toString());
        assertEquals(new ActivityHelper(context).formatNumber(Double.parseDouble(song.getDownloads())),
                ((TextView) report.findViewById(R.id.tv_report_song_downloads)).getText().toString());
        assertEquals(song.getAverageRating(),
                ((TextView) report.findViewById(R.id.tv_report_song_avg_rate)).getText().toString());

        type(report, R.id.et_report, "Wrong artist");
        click(report, R.id.button_report_submit);
        waitFor(report::isFinishing);
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast());
        // The expected entry joins the song id, user 1 and the report text with bars, so it proves
        // the remembered user's id was sent along.
        assertEquals(List.of(song.getId() + "|1|Wrong artist"), server.reports());
    }

    @Test
    public void suggestionFromDrawerIsSentAndBlankRefused() {
        MainActivity main = launchMain();
        drawer(main, R.id.nav_suggest);
        SuggestionActivity suggestion = next(main, SuggestionActivity.class).get();

        // A value of only spaces is treated as blank and marked on the field instead of being
        // sent.
        type(suggestion, R.id.et_suggestion, "  ");
        click(suggestion, R.id.button_suggestion_send);
        assertEquals(context.getString(R.string.account_suggestion_empty), error(suggestion, R.id.et_suggestion));

        type(suggestion, R.id.et_suggestion, "More Thingyan songs");
        click(suggestion, R.id.button_suggestion_send);
        waitFor(suggestion::isFinishing);
        // No user is logged in here, so the fields before the text in the expected entry are
        // empty.
        assertEquals(List.of("|||More Thingyan songs"), server.suggestions());
    }

    @Test
    public void settingsFromDrawerSaveServerAndRememberedLogin() {
        rememberAung();
        MainActivity main = launchMain();
        drawer(main, R.id.nav_settings);
        SettingActivity settings = next(main, SettingActivity.class).get();
        // The settings screen is prefilled with the current server address, and remember is
        // checked because of the saved login.
        assertEquals(server.url(), ((EditText) settings.findViewById(R.id.et_setting_server)).getText().toString());
        CheckBox remember = settings.findViewById(R.id.cb_setting_remember);
        assertTrue(remember.isChecked());

        remember.setChecked(false);
        click(settings, R.id.button_setting_save);
        // Saving finishes the screen at once, with no wait, and clears the remembered login when
        // the box is unchecked.
        assertTrue(settings.isFinishing());
        assertFalse(new SessionHelper(context).isRememberLogin());
        assertEquals(server.url(), AppConfig.baseUrl);
    }

    @Test
    public void unusedTasksHandServerAnswersToTheirListeners() {
        ActivityHelper helper = new ActivityHelper(context);
        List<String> got = new ArrayList<>();
        ActionListener action = new ActionListener() {
            public void onStart() {
            }

            public void onEnd(String status, String success, String message) {
                got.add(status + success + " " + message);
            }
        };
        RateCallback rateCallback = new RateCallback() {
            public void onStart() {
            }

            public void onEnd(String status, String success, String message, int rate) {
                got.add(status + success + " " + message + " " + rate);
            }
        };

        new LoginTask2(new LoginListener() {
            public void onStart() {
            }

            public void onResult(String status, String success, String message, String id, String name,
                                 String email, String authId) {
                got.add(status + success + " " + message + " " + id + " " + name + " " + email);
            }
        }, request(helper, "user_login", "", "", "su@example.com", "secret2", "", "")).execute();
        // Each task is awaited before the next starts, so the order of entries in got matches the
        // call order.
        waitFor(() -> got.size() == 1);
        new RateTask(rateCallback, request(helper, "song_rating", "3", "4", "", "", "2", "")).execute();
        waitFor(() -> got.size() == 2);
        new UserRateTask(rateCallback, request(helper, "user_rating", "3", "", "", "", "2", "")).execute();
        waitFor(() -> got.size() == 3);
        new ResultMessageTask(action, request(helper, "user_suggestion", "", "", "", "", "2", "Hi")).execute();
        waitFor(() -> got.size() == 4);
        new StatusTask(action, request(helper, "song_report", "3", "", "", "", "2", "Noise")).execute();
        waitFor(() -> got.size() == 5);

        // Status and success are joined without a space, so a status of 1 and a success of 1 read
        // as "11" before the message.
        assertEquals(List.of("11 Login successful 2 Su Su su@example.com",
                "11 Thanks for rating 4",
                "true  4",
                "11 Thanks for your suggestion",
                "11 Report submitted"), got);
    }

    @Test
    public void userRateThatIsNotAWholeNumberIsReportedAsAFailure() {
        // A rate of 4.5 is not a whole number, so the task is expected to report status false with
        // rate 0 instead of the value.
        server.setUserRate("4.5");
        List<String> got = new ArrayList<>();
        new UserRateTask(new RateCallback() {
            public void onStart() {
            }

            public void onEnd(String status, String success, String message, int rate) {
                got.add(status + " " + rate);
            }
        }, request(new ActivityHelper(context), "user_rating", "3", "", "", "", "2", "")).execute();
        waitFor(() -> got.size() == 1);
        assertEquals(List.of("false 0"), got);
    }

    private RequestBody request(ActivityHelper helper, String method, String id, String rate, String email,
                                String password, String userId, String report) {
        // Only the method, song id, rate, email, password, user id and report slots are filled;
        // every other argument is empty, zero or null.
        return helper.getApiRequest(method, 0, "", id, "", "", "", "", "", "", rate, email, password, "", "",
                userId, report, null);
    }

    // ---- rules and branches ----

    @Test
    public void versionCheckBranches() {
        // The server sends version "1" with the flag true; no dialog may appear even once the home
        // layout is showing, so the check waits for home first.
        server.setVersion("1", true, "Same version");
        MainActivity main = launchMain();
        waitFor(() -> main.findViewById(R.id.ll_home).isShown());
        assertNull(ShadowDialog.getLatestDialog());

        server.setVersion("-1", false, "Blocked");
        launchMain();
        // Version -1 with the flag false is expected to show the unauthorised-access title
        // together with the server's message.
        List<String> texts = dialogTexts();
        assertTrue(texts.contains(context.getString(R.string.error_unauth_access)));
        assertTrue(texts.contains("Blocked"));

        // Clears the dialog left by the previous launch, so the wait in dialogTexts is satisfied
        // only by the new one.
        ShadowDialog.reset();
        server.setVersion("-2", false, "Maintenance tonight");
        launchMain();
        assertTrue(dialogTexts().contains("Maintenance tonight"));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        MainActivity main = launchMain();
        drawer(main, R.id.nav_login);
        LoginActivity login = next(main, LoginActivity.class).get();
        type(login, R.id.et_login_email, "aung@example.com");
        type(login, R.id.et_login_password, "wrong");
        click(login, R.id.button_login);
        waitFor(() -> "Email or password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppConfig.isLogged);
        // A refused login leaves the user logged out and keeps the login screen open for another
        // try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loggedOutProfileShowsMessageWithoutEditItem() {
        MainActivity main = launchMain();
        drawer(main, R.id.nav_profile);
        ProfileActivity profile = next(main, ProfileActivity.class).get();
        assertTrue(shows(profile.findViewById(R.id.textView_notlog), context.getString(R.string.not_log)));
        // The toolbar menu is filled after the screen starts, so the test waits for items before
        // checking that edit stays hidden when logged out.
        waitFor(() -> ((Toolbar) profile.findViewById(R.id.toolbar_pro)).getMenu().size() > 0);
        assertFalse(((Toolbar) profile.findViewById(R.id.toolbar_pro)).getMenu()
                .findItem(R.id.item_profile_edit).isVisible());
    }

    @Test
    public void profileEditValidationRules() {
        rememberAung();
        ProfileEditActivity edit = openProfileEdit();
        type(edit, R.id.editText_profedit_name, " ");
        click(edit, R.id.button_prof_update);
        // Each later step fixes the field that failed before, so the next rule in order is
        // reached: blank name, empty email, password ending in a space, then a mismatched
        // confirmation.
        assertEquals(context.getString(R.string.cannot_empty), error(edit, R.id.editText_profedit_name));

        type(edit, R.id.editText_profedit_name, "Aung");
        type(edit, R.id.editText_profedit_email, "");
        click(edit, R.id.button_prof_update);
        assertEquals(context.getString(R.string.email_empty), error(edit, R.id.editText_profedit_email));

        type(edit, R.id.editText_profedit_email, "aung@example.com");
        type(edit, R.id.editText_profedit_password, "abc ");
        click(edit, R.id.button_prof_update);
        assertEquals(context.getString(R.string.pass_end_space), error(edit, R.id.editText_profedit_password));

        type(edit, R.id.editText_profedit_password, "abc");
        type(edit, R.id.editText_profedit_cpassword, "abd");
        click(edit, R.id.button_prof_update);
        assertEquals(context.getString(R.string.pass_nomatch), error(edit, R.id.editText_profedit_cpassword));
        // The stored password is unchanged, showing that none of the refused forms reached the
        // server.
        assertEquals("secret1", server.profile("1").get("password"));
    }

    @Test
    public void profileEditWithEmailOfAnotherUserMarksField() {
        rememberAung();
        ProfileEditActivity edit = openProfileEdit();
        type(edit, R.id.editText_profedit_email, "su@example.com");
        click(edit, R.id.button_prof_update);
        // The conflict comes back from the server, so the test waits for the email field to carry
        // an error and the screen stays open.
        waitFor(() -> error(edit, R.id.editText_profedit_email) != null);
        assertEquals("Email address already used", error(edit, R.id.editText_profedit_email).toString());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void changedPasswordTurnsOffRememberedLogin() {
        rememberAung();
        ProfileEditActivity edit = openProfileEdit();
        type(edit, R.id.editText_profedit_password, "secret9");
        type(edit, R.id.editText_profedit_cpassword, "secret9");
        click(edit, R.id.button_prof_update);
        waitFor(edit::isFinishing);
        assertEquals("secret9", server.profile("1").get("password"));
        // A changed password also turns off the remembered login.
        assertFalse(new SessionHelper(context).isRememberLogin());
    }

    @Test
    public void savedProfileChangeIsWhatTheNextStartRestores() {
        rememberAung();
        ProfileEditActivity edit = openProfileEdit();
        type(edit, R.id.editText_profedit_name, "Aung Ko");
        type(edit, R.id.editText_profedit_email, "aungko@example.com");
        click(edit, R.id.button_prof_update);
        waitFor(edit::isFinishing);
        // A new start holds no user until the remembered one is restored.
        AppConfig.isLogged = false;
        // An empty profile here means the asserted name and email can only come from what the
        // start restores, which must be the edited values.
        AppConfig.currentUser = new UserProfile("", "", "", "", "", "");
        launchMain();
        assertEquals("Aung Ko", AppConfig.currentUser.getName());
        assertEquals("aungko@example.com", AppConfig.currentUser.getEmail());
    }

    @Test
    public void reportRefusesBlankTextAndSendsLoggedOutUserToLogin() {
        MainActivity main = launchMain();
        waitFor(() -> !AppConfig.playingSongs.isEmpty());
        click(main, R.id.tv_player_report);
        ReportActivity report = next(main, ReportActivity.class).get();

        click(report, R.id.button_report_submit);
        // A blank report is refused with a toast and no screen is started.
        assertEquals(context.getString(R.string.enter_report), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());

        type(report, R.id.et_report, "Wrong artist");
        click(report, R.id.button_report_submit);
        // With no user logged in, a filled report opens the login screen instead of sending, so
        // the server records no report.
        next(report, LoginActivity.class);
        assertTrue(server.reports().isEmpty());
    }
}
