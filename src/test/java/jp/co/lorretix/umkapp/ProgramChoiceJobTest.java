/*
 * Robolectric tests for the two screens that choose the program for a contribution or a message.
 * Each screen loads a program list from the stub server into a spinner, and its confirm button
 * starts a standard or a custom form depending on the chosen row. choose drives the shared path
 * from the main side menu through row rendering to both targets, and row renders a spinner row as
 * the user sees it. The other tests change the stub server's list or make its request fail, to
 * cover filtered rows, empty lists, server errors and back while the list is still loading.
 */
package jp.co.lorretix.umkapp;

import static jp.co.lorretix.umkapp.FormHost.click;
import static jp.co.lorretix.umkapp.FormHost.dialogMessage;
import static jp.co.lorretix.umkapp.FormHost.pressOk;
import static jp.co.lorretix.umkapp.FormHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J17 / J20: choosing the program a contribution or a message goes to. */
@RunWith(RobolectricTestRunner.class)
public class ProgramChoiceJobTest {

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    /** A row of the spinner as the user sees it: title, day and time, background colour. */
    private static String row(Spinner spinner, int position) {
        // getView gets a null convertView and a throwaway FrameLayout parent, so each row is
        // inflated new. The background must be a ColorDrawable, or the cast below throws.
        View row = spinner.getAdapter().getView(position, null, new FrameLayout(spinner.getContext()));
        return ((TextView) row.findViewById(R.id.pg_title)).getText() + " / "
                + ((TextView) row.findViewById(R.id.pg_time)).getText() + " / "
                + Integer.toHexString(((ColorDrawable) row.getBackground()).getColor());
    }

    /** Opens the choice screen from the main screen's side menu and checks its rows and where next leads. */
    private void choose(int menuId, Class<? extends Activity> screen, int spinnerId, int nextId, String[] rows,
            Class<?> standard, Class<?> custom, String layoutId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, menuId);
        // The menu item must open the given choice screen and no other.
        Intent opened = AppHost.nextStarted(3000);
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        Activity choice = AppHost.launch(opened);
        Spinner programs = view(choice, spinnerId);
        // The adapter appears only after the list loads, so the test waits for it before counting
        // rows.
        assertTrue(AppHost.until(() -> programs.getAdapter() != null, 15000));
        assertEquals(rows.length, programs.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], row(programs, i));
        }

        // With the default selection, row 0, next opens the standard form with the row's title as
        // program_name and no layout_id.
        click(choice, nextId);
        Intent next = AppHost.nextStarted(1000);
        assertEquals(standard.getName(), next.getComponent().getClassName());
        // The title is the text before the first " / ", for example "みんなの投稿" from the first
        // contribution row.
        assertEquals(rows[0].split(" / ")[0], next.getStringExtra("program_name"));
        assertNull(next.getStringExtra("layout_id"));

        // Selecting row 1, whose program has a layout id, must switch next to the custom form and
        // pass that id.
        programs.setSelection(1);
        click(choice, nextId);
        next = AppHost.nextStarted(1000);
        assertEquals(custom.getName(), next.getComponent().getClassName());
        assertEquals(rows[1].split(" / ")[0], next.getStringExtra("program_name"));
        assertEquals(layoutId, next.getStringExtra("layout_id"));
    }

    @Test
    public void contributionProgramChoice() {
        // Expected rows and layout id "5" for the second row must match the contribution programs
        // the stub server serves.
        choose(R.id.slidingmenu_contribution, ContributionProgramActivity.class, R.id.contribution_program_sp,
                R.id.contribution_program_confirm_btn,
                new String[] {"みんなの投稿 / 月～金 18:15 / ffdeebf7", "週末フォトコーナー / 日 12:00 / ffdeebf7"},
                ContributionActivity.class, ContributionCustomActivity.class, "5");
    }

    @Test
    public void messageProgramChoice() {
        // Here the two rows differ in colour, so the row colour must follow each program rather
        // than being fixed.
        choose(R.id.slidingmenu_message, MessageProgramActivity.class, R.id.msg_program_sp,
                R.id.msg_program_confirm_btn,
                new String[] {"夕方ニュース / 月～金 18:15 / ffdeebf7", "朝のラジオ / 土 7:00 / ffffccff"},
                MessageActivity.class, MessageCustomActivity.class, "3");
    }

    /** Rows without an id are left out; a row without a layout id opens the standard form; other kinds are white. */
    @Test
    public void rowsWithoutIdOrLayoutId() {
        // The stub state object is locked while its list is replaced, as every write to it in
        // these tests does.
        synchronized (StubServer.state()) {
            List<Object> programs = new ArrayList<>();
            // The empty id drops this row, so the spinner shows one row. The remaining row has
            // tv_rd "other" and no layout id, so it renders white and opens the standard form with
            // program_id "23".
            programs.add(program("", "名無し", null));
            programs.add(program("23", "地域の話題", "other"));
            StubServer.state().put("contribution_programs", programs);
        }
        Activity choice = AppHost.launch(new Intent(AppHost.app(), ContributionProgramActivity.class));
        Spinner spinner = view(choice, R.id.contribution_program_sp);
        assertTrue(AppHost.until(() -> spinner.getAdapter() != null, 15000));
        assertEquals(1, spinner.getAdapter().getCount());
        // Only dayofweek is set, so the time field shows "毎日" alone.
        assertEquals("地域の話題 / 毎日 / ffffffff", row(spinner, 0));
        click(choice, R.id.contribution_program_confirm_btn);
        Intent next = AppHost.nextStarted(1000);
        assertEquals(ContributionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("23", next.getStringExtra("program_id"));
    }

    /**
     * Builds one program entry in the shape the stub server lists. tv_rd is left out entirely when
     * null, and LinkedHashMap keeps the keys in insertion order.
     */
    private static Map<String, Object> program(String id, String name, String tvRd) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("sys_program_id", id);
        p.put("name", name);
        p.put("dayofweek", "毎日");
        if (tvRd != null) {
            p.put("tv_rd", tvRd);
        }
        return p;
    }

    /** Back while the program list still loads closes the screen; the load failing then shows no dialog on it (both screens). */
    @Test
    public void backWhileLoadingThenFailureShowsNoDialog() throws InterruptedException {
        Object[][] screens = {
                {MessageProgramActivity.class, "/api/public_html/interface/msg/get_program_list.php"},
                {ContributionProgramActivity.class, "/api/public_html/interface/contribution/get_program_list.php"}};
        for (Object[] screen : screens) {
            List<Runnable> held = new ArrayList<>();
            // AsyncTask work started during launch is collected in held instead of run, so the
            // list load is still pending when back is pressed. The executor is reset right after
            // launch, so only the launch's tasks are held.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            Activity choice = AppHost.launch(new Intent(AppHost.app(), (Class<?>) screen[0]));
            ShadowPausedAsyncTask.overrideExecutor(null);
            // Only the key-down is sent, and the screen must finish on it.
            choice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(choice.isFinishing());
            // The failure is set before the held tasks run, so the load fails after the screen is
            // finishing, and no dialog may appear on it.
            StubServer.fail((String) screen[1], 500);
            AppHost.runHeld(held);
            AppHost.settle(100);
            assertNull(screen[0].toString(), dialogMessage());
            // Failures are cleared for each screen, so one screen's failure does not affect the
            // next.
            StubServer.clearFailures();
        }
    }

    /** An empty list and a failing server each show their dialog, whose OK closes the screen (both screens). */
    @Test
    public void emptyListOrServerErrorCloses() {
        // Each case gives the screen, the stub state key, the request path, the failure status and
        // the expected dialog text. The 0 cases pair with the empty-list message and the 500 cases
        // with the network error string.
        Object[][] cases = {
            {ContributionProgramActivity.class, "contribution_programs", "contribution/get_program_list.php", 0,
                "投稿先に選べる番組がありません。"},
            {ContributionProgramActivity.class, "contribution_programs", "contribution/get_program_list.php", 500,
                AppHost.app().getString(R.string.msg_network_ng_3)},
            {MessageProgramActivity.class, "message_programs", "msg/get_program_list.php", 0,
                "投稿先に選べる番組がありません。"},
            {MessageProgramActivity.class, "message_programs", "msg/get_program_list.php", 500,
                AppHost.app().getString(R.string.msg_network_ng_3)},
        };
        for (Object[] c : cases) {
            // The server is started again before each case, and the state list is set to empty in
            // every case.
            AppHost.startServer();
            synchronized (StubServer.state()) {
                StubServer.state().put((String) c[1], new ArrayList<>());
            }
            StubServer.fail("/api/public_html/interface/" + c[2], (Integer) c[3]);
            Activity choice = AppHost.launch(new Intent(AppHost.app(), (Class<?>) c[0]));
            assertTrue(c[2] + " " + c[3], AppHost.until(() -> c[4].equals(dialogMessage()), 15000));
            // The dialog is showing but the screen stays open until OK is pressed.
            assertFalse(choice.isFinishing());
            pressOk();
            assertTrue(choice.isFinishing());
        }
        // Failures are cleared once after the loop, so later tests start without them.
        StubServer.clearFailures();
    }
}
