/*
 * Exercises the message forms reached from the program choice screen, against StubServer and a
 * signed-in user. chooseProgram picks a program id on MessageProgramActivity and returns the
 * intent it starts: 11 leads to MessageActivity, and 12 to MessageCustomActivity. Each test waits
 * for the city spinner to get an adapter, fills the fields through FormHost helpers, confirms and
 * sends. It then reads the messages and requests StubServer recorded. Drafts are checked through
 * the SAVE_MESSAGE preference, which save writes, a failed send keeps and a successful send
 * removes.
 */
package jp.co.lorretix.umkapp;

import static jp.co.lorretix.umkapp.FormHost.all;
import static jp.co.lorretix.umkapp.FormHost.box;
import static jp.co.lorretix.umkapp.FormHost.chooseProgram;
import static jp.co.lorretix.umkapp.FormHost.click;
import static jp.co.lorretix.umkapp.FormHost.dialogMessage;
import static jp.co.lorretix.umkapp.FormHost.pressOk;
import static jp.co.lorretix.umkapp.FormHost.refused;
import static jp.co.lorretix.umkapp.FormHost.select;
import static jp.co.lorretix.umkapp.FormHost.set;
import static jp.co.lorretix.umkapp.FormHost.shown;
import static jp.co.lorretix.umkapp.FormHost.text;
import static jp.co.lorretix.umkapp.FormHost.texts;
import static jp.co.lorretix.umkapp.FormHost.type;
import static jp.co.lorretix.umkapp.FormHost.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J21 standard message and J22 custom message. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {

    /**
     * Send and photo upload paths; the tests check their order and fail each one in turn.
     */
    private static final String SEND = "/api/public_html/interface/msg/send_msg.php";
    private static final String UPLOAD = "/api/public_html/interface/msg/upload_msg_pic.php";

    @Before
    public void setUp() {
        AppHost.startServer();
        FormHost.signIn();
    }

    private static Intent standardIntent() {
        // Intent from choosing program 11, which the confirm page later shows as 夕方ニュース.
        return chooseProgram(MessageProgramActivity.class, R.id.msg_program_sp, R.id.msg_program_confirm_btn, "11");
    }

    /** The standard message form with its lists loaded. */
    private static MessageActivity openStandard(Intent intent) {
        // The form counts as loaded once the city spinner has an adapter, within 15 seconds.
        MessageActivity form = AppHost.launch(intent);
        Spinner city = view(form, R.id.msg_city_sp);
        assertTrue(AppHost.until(() -> city.getAdapter() != null, 15000));
        return form;
    }

    /**
     * Valid values for every required field, with 延岡市 as the city; the mail field is left as it
     * was.
     */
    private static void fillStandard(MessageActivity form) {
        type(form, R.id.msg_name_edit, "ひまわり");
        select(view(form, R.id.msg_city_sp), "延岡市");
        type(form, R.id.msg_tel_edit, "0982-33-4444");
        type(form, R.id.msg_message_edit, "いつも見ています");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sentData(int index) {
        // The data map of the index-th message StubServer received, in arrival order.
        return (Map<String, Object>) StubServer.messages().get(index).get("data");
    }

    @Test
    public void standardMessage() throws Exception {
        // The same intent is reused for both visits, so the second visit differs from the first
        // only by the saved draft.
        Intent intent = standardIntent();
        MessageActivity first = openStandard(intent);
        type(first, R.id.msg_message_edit, "下書きです");
        // Saving stores the message text as a draft and confirms with a dialog.
        click(first, R.id.msg_save);
        assertEquals("メッセージを保存しました。", dialogMessage());
        pressOk();
        assertEquals("下書きです", SpAppPref.getPref(first).getString("SAVE_MESSAGE", null));
        first.finish();

        // The next visit brings the draft back.
        MessageActivity form = openStandard(intent);
        assertEquals("下書きです", text(form, R.id.msg_message_edit));
        // The photo picked here is later compared byte for byte with the uploaded file.
        Uri photo = PhotoPicker.publishPhoto("card");
        click(form, R.id.msg_btn_photo_select);
        PhotoPicker.pick(form, photo);
        assertTrue(shown(form, R.id.msg_thumb_layout));
        // fillStandard replaces the draft text with いつも見ています.
        fillStandard(form);
        type(form, R.id.msg_mailaddr_edit, "himawari@example.jp");

        click(form, R.id.msg_confirm_btn);
        assertTrue(shown(form, R.id.msg_confirm_layout));
        assertEquals("夕方ニュース", text(form, R.id.msg_confirm_program));
        assertEquals("ひまわり", text(form, R.id.msg_confirm_name));
        // The area shows prefecture and city joined: 宮崎県 plus 延岡市.
        assertEquals("宮崎県延岡市", text(form, R.id.msg_confirm_area));
        assertEquals("0982-33-4444", text(form, R.id.msg_confirm_tel));
        assertEquals("himawari@example.jp", text(form, R.id.msg_confirm_mailaddr));
        assertEquals("いつも見ています", text(form, R.id.msg_confirm_message));
        assertTrue(shown(form, R.id.msg_confirm_photo_thumb_layout));

        click(form, R.id.msg_fix_btn);
        String done = form.getString(R.string.msg_end_top2);
        // Sending is done when the end dialog appears, within 15 seconds.
        assertTrue(AppHost.until(() -> done.equals(dialogMessage()), 15000));
        assertTrue(shown(form, R.id.msg_result_layout));
        assertTrue(shown(form, R.id.msg_result_btn_exit));
        List<String> requests = StubServer.requests();
        // The upload is the last request and the send comes just before it, so the photo goes up
        // after the message.
        assertEquals("POST " + UPLOAD, requests.get(requests.size() - 1));
        assertEquals("POST " + SEND, requests.get(requests.size() - 2));
        Map<String, Object> record = StubServer.messages().get(0);
        Map<String, Object> data = sentData(0);
        assertEquals("11", data.get("programId"));
        assertEquals("ひまわり", data.get("name"));
        // The city is sent by code: 延岡市 becomes 4520300.
        assertEquals("4520300", data.get("citycode"));
        assertEquals("0982-33-4444", data.get("tel"));
        assertEquals("himawari@example.jp", data.get("mailaddress"));
        assertEquals("いつも見ています", data.get("comment"));
        // With a photo, use_pic is "1"; the test without a photo expects "0".
        assertEquals("1", data.get("use_pic"));
        // The file name is the message id plus .jpg, which ties the upload to the sent message.
        assertEquals(record.get("message_id") + ".jpg", record.get("file_name"));
        assertArrayEquals(PhotoPicker.bytes(photo), (byte[]) record.get("file"));
        // A successful send clears the draft.
        assertNull(SpAppPref.getPref(form).getString("SAVE_MESSAGE", null));
    }

    /** Without a photo (here taken off by the reset after a first confirm) the message is sent alone: the confirm page shows none and no upload follows. */
    @Test
    public void messageWithoutPhoto() throws Exception {
        // A photo is picked first so that the reset has one to remove.
        MessageActivity form = openStandard(standardIntent());
        click(form, R.id.msg_btn_photo_select);
        PhotoPicker.pick(form, PhotoPicker.publishPhoto("card"));
        fillStandard(form);
        click(form, R.id.msg_confirm_btn);
        // Modify returns to the input and reset clears the form, so the fields are filled again
        // before the second confirm.
        click(form, R.id.msg_modify_btn);
        click(form, R.id.msg_reset_btn);
        fillStandard(form);
        click(form, R.id.msg_confirm_btn);
        assertFalse(shown(form, R.id.msg_confirm_photo_thumb_layout));
        click(form, R.id.msg_fix_btn);
        String done = form.getString(R.string.msg_end_top2);
        assertTrue(AppHost.until(() -> done.equals(dialogMessage()), 15000));
        // Without a photo, use_pic is "0", no file is stored and no upload request is made.
        assertEquals("0", sentData(0).get("use_pic"));
        assertNull(StubServer.messages().get(0).get("file"));
        assertFalse(StubServer.requests().contains("POST " + UPLOAD));
    }

    /** Each mistake the standard message form checks is refused with its own message, and nothing is sent. */
    @Test
    public void standardFormChecks() {
        MessageActivity form = openStandard(standardIntent());
        // Each case names a field, a wrong value for it and the refusal text. The 熊本県 case changes
        // the prefecture after a city was picked and gets a different refusal from choosing the
        // 市町村 entry. Full-width letters in the mail address and a blank-only message are refused
        // too.
        Object[][] cases = {
            {R.id.msg_name_edit, "", "お名前を入力してください。"},
            {R.id.msg_city_sp, "市町村", "市町村を選択してください。"},
            {R.id.msg_pref_sp, "熊本県", "市町村を入力してください。"},
            {R.id.msg_tel_edit, "", "電話番号を入力してください。"},
            {R.id.msg_tel_edit, "0982/33/4444", "電話番号は数字またはハイフンで入力してください。"},
            {R.id.msg_mailaddr_edit, "ａｂｃ@example.jp", "メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。"},
            {R.id.msg_message_edit, "  ", "メッセージを入力してください。"},
        };
        for (Object[] c : cases) {
            // Before each case the prefecture goes back to 宮崎県 and the form is refilled, so only
            // that case's field is wrong. The mail field is cleared, which the form accepts, as
            // the photo-less send shows.
            select(view(form, R.id.msg_pref_sp), "宮崎県");
            fillStandard(form);
            type(form, R.id.msg_mailaddr_edit, "");
            set(form, (Integer) c[0], c[1]);
            refused(form, R.id.msg_confirm_btn, (String) c[2]);
        }
        // No refused confirm reached the server.
        assertTrue(StubServer.messages().isEmpty());
    }

    /** A failed send or a failed photo upload brings back the confirm screen with the error and keeps the draft. */
    @Test
    public void sendFailuresKeepDraft() throws Exception {
        MessageActivity form = openStandard(standardIntent());
        Uri photo = PhotoPicker.publishPhoto("card");
        click(form, R.id.msg_btn_photo_select);
        PhotoPicker.pick(form, photo);
        fillStandard(form);
        // Saving first puts いつも見ています in the draft, which both failures must leave in place.
        click(form, R.id.msg_save);
        pressOk();
        click(form, R.id.msg_confirm_btn);
        // SEND and then UPLOAD fail with 503. Each time the confirm screen stays with the error
        // dialog, and OK dismisses it before the failure is cleared.
        for (String path : new String[] {SEND, UPLOAD}) {
            StubServer.fail(path, 503);
            click(form, R.id.msg_fix_btn);
            assertTrue(path, AppHost.until(() -> "メッセージの送信に失敗しました。".equals(dialogMessage()), 15000));
            assertTrue(shown(form, R.id.msg_confirm_layout));
            assertFalse(shown(form, R.id.msg_result_layout));
            pressOk();
            StubServer.clearFailures();
        }
        assertEquals("いつも見ています", SpAppPref.getPref(form).getString("SAVE_MESSAGE", null));
        // One message without a file: the second round's send succeeded and only its upload
        // failed.
        assertEquals(1, StubServer.messages().size());
        assertNull(StubServer.messages().get(0).get("file"));
    }

    /** Confirm and reset tapped while the area lists of a first visit still download do nothing; the form then comes up. */
    @Test
    public void buttonsWhileListsDownload() throws InterruptedException {
        Intent intent = standardIntent();
        List<Runnable> held = new ArrayList<>();
        // The AsyncTasks started during launch are collected instead of run, so the area lists
        // stay in download; resetting the executor right after lets later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        MessageActivity form = AppHost.launch(intent);
        ShadowPausedAsyncTask.overrideExecutor(null);
        click(form, R.id.msg_confirm_btn);
        click(form, R.id.msg_reset_btn);
        // Confirm and reset left the input layout up.
        assertTrue(shown(form, R.id.msg_input_layout));
        // Running the held tasks finishes the download, after which the city spinner gets its
        // adapter.
        AppHost.runHeld(held);
        Spinner city = view(form, R.id.msg_city_sp);
        assertTrue(AppHost.until(() -> city.getAdapter() != null, 15000));
    }

    // ---- J22 ----

    /** The custom message form of program 12 (layout 3), opened from the program choice, with layout and lists loaded. */
    private static MessageCustomActivity openCustom() {
        // Program 12 opens the custom form. The city spinner may not exist yet, so it is checked
        // for null before its adapter, within 15 seconds.
        MessageCustomActivity form = AppHost.launch(chooseProgram(MessageProgramActivity.class, R.id.msg_program_sp,
                R.id.msg_program_confirm_btn, "12"));
        assertTrue(AppHost.until(() -> form.findViewById(R.id.custom_city_sp) != null
                && ((Spinner) form.findViewById(R.id.custom_city_sp)).getAdapter() != null, 15000));
        return form;
    }

    private static void fillCustom(MessageCustomActivity form) {
        // The fixed fields have ids and the survey fields have none (View.NO_ID). Each id-less
        // text box therefore gets the same answer, and the id-less spinner gets 夜.
        View base = view(form, R.id.msg_custom_input_base);
        type(form, R.id.custom_name_edit, "ラジオ好き");
        type(form, R.id.custom_tel_edit, "0986-55-6666");
        type(form, R.id.custom_message_edit, "朝の番組が楽しみです");
        for (EditText edit : all(base, EditText.class)) {
            if (edit.getId() == View.NO_ID) {
                edit.setText("毎朝聴いています");
            }
        }
        select(surveySpinner(base), "夜");
    }

    private static Spinner surveySpinner(View base) {
        // The first spinner without an id is the survey choice; with none, the test fails with an
        // AssertionError.
        for (Spinner spinner : all(base, Spinner.class)) {
            if (spinner.getId() == View.NO_ID) {
                return spinner;
            }
        }
        throw new AssertionError("no survey select");
    }

    @Test
    public void customMessage() {
        MessageCustomActivity form = openCustom();
        View base = view(form, R.id.msg_custom_input_base);
        List<String> shownTexts = texts(base);
        for (String label : new String[] {"お名前（必須）", "電話番号（必須）", "メッセージ（必須）",
                "番組の感想をお聞かせください（必須）", "好きなコーナー（複数可）", "よく聴く時間帯（必須）"}) {
            assertTrue(label + " in " + shownTexts, shownTexts.contains(label));
        }
        // This layout has no real name field, which is why real_name is missing from the sent data
        // below.
        assertNull(form.findViewById(R.id.custom_real_name_edit));
        // The boxes stand off the edge as the labels do.
        assertTrue(((ViewGroup.MarginLayoutParams) box(base, "グルメ").getLayoutParams()).leftMargin > 0);

        fillCustom(form);
        box(base, "グルメ").setChecked(true);
        click(form, R.id.msg_confirm_btn);
        // No dialog after confirm means every check passed.
        assertNull(dialogMessage());
        assertTrue(shown(form, R.id.msg_custom_confirm_layout));
        View confirm = view(form, R.id.msg_custom_confirm_base);
        assertEquals("ラジオ好き", text(form, R.id.custom_confirm_name));
        assertEquals("朝の番組が楽しみです", text(form, R.id.custom_confirm_message));
        List<String> confirmTexts = texts(confirm);
        assertTrue(confirmTexts.toString(), confirmTexts.contains("毎朝聴いています") && confirmTexts.contains("夜"));
        // The confirm page carries each box's checked state: グルメ on, 天気 off.
        assertTrue(box(confirm, "グルメ").isChecked() && !box(confirm, "天気").isChecked());

        click(form, R.id.msg_fix_btn);
        String done = form.getString(R.string.msg_end_top2);
        assertTrue(AppHost.until(() -> done.equals(dialogMessage()), 15000));
        // The record keeps the layout id, 3.
        assertEquals("3", StubServer.messages().get(0).get("layout_id"));
        Map<String, Object> data = sentData(0);
        assertEquals("12", data.get("programId"));
        assertEquals("ラジオ好き", data.get("name"));
        assertEquals("朝の番組が楽しみです", data.get("comment"));
        assertEquals("0", data.get("use_pic"));
        assertFalse(data.containsKey("real_name"));
        // Compared through toString, so the key order inside each map is part of the check. Survey
        // 31 carries the free text with an empty question_id; 32 and 33 carry question_id 322 and
        // 333 with an empty result_text.
        assertEquals("[[{survey_id=31, result_text=毎朝聴いています, question_id=}], "
                + "[{survey_id=32, question_id=322, result_text=}], "
                + "[{survey_id=33, question_id=333, result_text=}]]", data.get("survey").toString());
    }

    /** Each mistake the custom message form (layout 3 as served) checks is refused with its own message. */
    @Test
    public void customFormChecks() {
        MessageCustomActivity form = openCustom();
        View base = view(form, R.id.msg_custom_input_base);
        // Each case is a field, a wrong value and the refusal text; "@radio" fails the check on
        // where the @ stands.
        Object[][] cases = {
            {R.id.custom_name_edit, "", "お名前を入力してください。"},
            {R.id.custom_tel_edit, "", "電話番号を入力してください。"},
            {R.id.custom_tel_edit, "tel:0986", "電話番号は数字またはハイフンで入力してください。"},
            {R.id.custom_mailaddr_edit, "@radio", "メールアドレスに@が含まれていないか正しい位置にありません。"},
            {R.id.custom_message_edit, "", "メッセージを入力してください。"},
        };
        for (Object[] c : cases) {
            // Each case starts from a valid form with the mail cleared, so only the case's field
            // is wrong.
            fillCustom(form);
            type(form, R.id.custom_mailaddr_edit, "");
            type(form, (Integer) c[0], (String) c[1]);
            refused(form, R.id.msg_confirm_btn, (String) c[2]);
        }
        fillCustom(form);
        // Clearing every id-less text box empties the required free-text question.
        for (EditText edit : all(base, EditText.class)) {
            if (edit.getId() == View.NO_ID) {
                edit.setText("");
            }
        }
        // The refusal is the question label plus the input suffix: 番組の感想をお聞かせください followed by
        // を入力してください。
        refused(form, R.id.msg_confirm_btn, "番組の感想をお聞かせくださいを入力してください。");
        fillCustom(form);
        // The placeholder entry gives the select refusal with the label よく聴く時間帯.
        select(surveySpinner(base), "選択してください");
        refused(form, R.id.msg_confirm_btn, "よく聴く時間帯を選択してください。");
        // No refused confirm reached the server.
        assertTrue(StubServer.messages().isEmpty());
    }
}
