package jp.co.lorretix.umkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Test host for the posting screens: a signed-in user, typing into views, reading the dialog the user sees. */
final class FormHost {

    static final String USER = "jobsc-user";

    private FormHost() {
    }

    /** The user registered at the stand-in server with id and key stored as the app stores them. */
    static void signIn() {
        signIn(USER);
    }

    /** The user with this id registered at the stand-in server, id and key stored as the app stores them; returns the key. */
    static String signIn(String userId) {
        String key = StubServer.registerUser(userId);
        SpAppPref.getPref(AppHost.app()).edit().putString("USER_ID", userId).putString("USER_KEY", key).commit();
        return key;
    }

    static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        return view;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    /** Taps a view; one the app has just turned off after a tap (for a second) is tapped once it is back on. */
    static void click(Activity activity, int id) {
        View view = view(activity, id);
        if (!view.isEnabled()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertTrue("disabled " + id, view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(Activity activity, int id) {
        return view(activity, id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** Selects the row whose item's toString (or KeyValuePair value) contains the text. */
    static void select(Spinner spinner, String text) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String label = item instanceof KeyValuePair ? ((KeyValuePair) item).getValue() : String.valueOf(item);
            if (label.equals(text)) {
                spinner.setSelection(i);
                // The selection listener runs on the next layout pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The views of a type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The check box under root showing the text. */
    static CheckBox box(View root, String text) {
        for (CheckBox box : all(root, CheckBox.class)) {
            if (box.getText().toString().equals(text)) {
                return box;
            }
        }
        throw new AssertionError("no check box " + text);
    }

    /** The texts a user sees under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** Sets a text field, a spinner (by its row's text) or a check box. */
    static void set(Activity form, int id, Object value) {
        View view = view(form, id);
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked((Boolean) value);
        } else if (view instanceof Spinner) {
            select((Spinner) view, (String) value);
        } else {
            ((EditText) view).setText((String) value);
        }
    }

    /** Confirm is refused with exactly this message (no other check fails); OK closes it. */
    static void refused(Activity form, int confirmId, String message) {
        click(form, confirmId);
        assertEquals(message, dialogMessage());
        pressOk();
    }

    /** The message of the dialog showing now, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the showing dialog's positive button. */
    static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a program choice screen, waits for its list, picks the program and presses next; returns what it started. */
    static Intent chooseProgram(Class<? extends Activity> screen, int spinnerId, int nextId, String programId) {
        Activity choice = AppHost.launch(new Intent(AppHost.app(), screen));
        Spinner programs = view(choice, spinnerId);
        assertTrue(AppHost.until(() -> programs.getAdapter() != null, 15000));
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            if (programId.equals(((mylib.data.ProgramData) programs.getAdapter().getItem(i)).getId())) {
                programs.setSelection(i);
            }
        }
        click(choice, nextId);
        return AppHost.nextStarted(2000);
    }
}
