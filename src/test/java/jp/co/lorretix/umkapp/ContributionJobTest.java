/*
 * Drives the two contribution forms under Robolectric against a stub server, mostly through
 * FormHost helpers. Each test opens a form from the program choice: program "21" yields
 * ContributionActivity and "22" yields ContributionCustomActivity. It then picks media, fills
 * fields and presses confirm and then fix, or expects confirm to be refused. Results are read back
 * from StubServer: its request log, the contribution records it stored (field data, layout id and
 * uploaded file bytes) and its shared state. The custom tests can rewrite served layout 5 in that
 * state before openCustom, so the form opened next is built from the changed parts.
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
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J18 standard contribution and J19 custom contribution. */
@RunWith(RobolectricTestRunner.class)
public class ContributionJobTest {

    /**
     * The send and upload paths; standardContribution expects them as the last two requests, send
     * first, and standardSendFailures makes each fail in turn.
     */
    private static final String SEND = "/api/public_html/interface/contribution/send_contribution.php";
    private static final String UPLOAD = "/api/public_html/interface/contribution/upload_contribution_mov.php";
    /**
     * The dialog text expected for every failure case in standardSendFailures, whether the send,
     * the key or the upload is what fails.
     */
    private static final String SEND_ERROR = "メッセージの送信に失敗しました。";

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with the stub server up and a signed-in user,
        // whose id FormHost.USER is later compared with rnb_id.
        AppHost.startServer();
        FormHost.signIn();
    }

    /** The standard form of program 21, opened from the program choice, with its lists loaded. */
    private static ContributionActivity openStandard() {
        // chooseProgram selects "21" on the program spinner and presses its confirm button; the
        // intent it produces is what gets launched.
        ContributionActivity form = AppHost.launch(chooseProgram(ContributionProgramActivity.class,
                R.id.contribution_program_sp, R.id.contribution_program_confirm_btn, "21"));
        Spinner city = view(form, R.id.contribution_city_sp);
        // The city spinner has no adapter until its list arrives, so waiting for one keeps the
        // select calls in fillStandard from running on an empty spinner.
        assertTrue(AppHost.until(() -> city.getAdapter() != null, 15000));
        return form;
    }

    /**
     * Fills every field the standard form checks except the media, which pickPhoto supplies;
     * standardFormChecks calls it after each case so the next case fails only on its own field.
     */
    private static void fillStandard(ContributionActivity form) {
        type(form, R.id.contribution_name_edit, "山田花子");
        type(form, R.id.contribution_tel_edit, "0985-11-2222");
        select(view(form, R.id.contribution_city_sp), "宮崎市");
        type(form, R.id.contribution_comment_edit, "夕焼けです");
        ((CheckBox) view(form, R.id.contribution_confirm_chk)).setChecked(true);
    }

    /**
     * Publishes a photo and clicks the given button before pick; the returned Uri lets a test
     * compare the photo's bytes with the uploaded file.
     */
    private static Uri pickPhoto(Activity form, int buttonId) throws Exception {
        Uri photo = PhotoPicker.publishPhoto("sunset");
        click(form, buttonId);
        PhotoPicker.pick(form, photo);
        return photo;
    }

    @Test
    public void standardContribution() throws Exception {
        ContributionActivity form = openStandard();
        Uri photo = pickPhoto(form, R.id.contribution_btn_pic_select);
        // Choosing a photo makes the thumbnail area visible.
        assertTrue(shown(form, R.id.contribution_thumb_layout));
        fillStandard(form);
        select(view(form, R.id.contribution_age_sp), "34歳");
        select(view(form, R.id.contribution_gender_sp), "女性");

        // Confirm swaps the input layout for the confirm layout, which echoes each entry; the
        // place is shown as prefecture plus city, 宮崎県 joined to the chosen 宮崎市.
        click(form, R.id.contribution_confirm_btn);
        assertTrue(shown(form, R.id.contribution_confirm_layout));
        assertFalse(shown(form, R.id.contribution_input_layout));
        assertEquals("みんなの投稿", text(form, R.id.contribution_confirm_program));
        assertEquals("投稿写真", text(form, R.id.contribution_confirm_txt));
        assertEquals("山田花子", text(form, R.id.contribution_confirm_name));
        assertEquals("0985-11-2222", text(form, R.id.contribution_confirm_tel));
        assertEquals("宮崎県宮崎市", text(form, R.id.contribution_confirm_place));
        assertEquals("夕焼けです", text(form, R.id.contribution_confirm_comment));
        assertEquals("34歳", text(form, R.id.contribution_confirm_age));
        assertEquals("女性", text(form, R.id.contribution_confirm_gender));

        // Fix submits. Success is recognised by the dialog showing contribution_end_top_2, and the
        // same text then heads the result layout.
        click(form, R.id.contribution_fix_btn);
        String done = form.getString(R.string.contribution_end_top_2);
        assertTrue(AppHost.until(() -> done.equals(dialogMessage()), 15000));
        assertTrue(shown(form, R.id.contribution_result_layout));
        assertEquals(done, text(form, R.id.contribution_result_top));
        assertTrue(shown(form, R.id.contribution_result_btn_exit));

        // The send comes second to last and the upload last, so the record data reaches the server
        // before its file.
        List<String> requests = StubServer.requests();
        assertEquals("POST " + UPLOAD, requests.get(requests.size() - 1));
        assertEquals("POST " + SEND, requests.get(requests.size() - 2));
        // The first stored record keeps the form fields under data, with spinner choices sent as
        // values: 34歳 becomes age "34" and 女性 becomes sex "1".
        Map<String, Object> record = StubServer.contributions().get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) record.get("data");
        assertEquals("21", data.get("pg_id"));
        assertEquals("山田花子", data.get("name"));
        assertEquals("0985-11-2222", data.get("tel"));
        assertEquals("45", data.get("prefcode"));
        assertEquals("4520100", data.get("citycode"));
        assertEquals("夕焼けです", data.get("comment"));
        assertEquals("34", data.get("age"));
        assertEquals("1", data.get("sex"));
        assertEquals(FormHost.USER, data.get("rnb_id"));
        // The picked photo's own metadata: southern latitude and western longitude keep their sign.
        assertEquals("PickedCam", data.get("exif1_model"));
        // Both coordinates keep their minus sign, e.g. -33.5, not 33.5.
        assertEquals("-33.5", data.get("exif1_latitude"));
        assertEquals("-131.25", data.get("exif1_longitude"));
        // The photo goes up under the picture field and is named after the record id; a record_id
        // of 7 gives 7.jpg.
        assertEquals("picture", record.get("file_field"));
        assertEquals(record.get("record_id") + ".jpg", record.get("file_name"));
        assertArrayEquals(PhotoPicker.bytes(photo), (byte[]) record.get("file"));
    }

    /** Each mistake the standard form checks is refused with its own message, and nothing is sent. */
    @Test
    public void standardFormChecks() throws Exception {
        ContributionActivity form = openStandard();
        fillStandard(form);
        // Every other field is filled, so the missing media is the only fault and its message
        // comes first.
        refused(form, R.id.contribution_confirm_btn, "動画または写真を選択してください。");
        pickPhoto(form, R.id.contribution_btn_pic_select);
        // Each row is {field, bad value, good value, expected message}. Note the mail row restores
        // an empty value, so a blank mail address passes, and the prefecture row expects the 入力
        // message rather than the 選択 one.
        Object[][] cases = {
            {R.id.contribution_name_edit, "", "山田花子", "お名前を入力してください。"},
            {R.id.contribution_mail_edit, "yamada.example.jp", "",
                "メールアドレスに@が含まれていないか正しい位置にありません。"},
            {R.id.contribution_tel_edit, "", "0985-11-2222", "電話番号を入力してください。"},
            {R.id.contribution_tel_edit, "0985 11 2222", "0985-11-2222", "電話番号は数字またはハイフンで入力してください。"},
            {R.id.contribution_city_sp, "市町村", "宮崎市", "市町村(撮影場所)を選択してください。"},
            {R.id.contribution_pref_sp, "北海道", "宮崎県", "市町村(撮影場所)を入力してください。"},
            {R.id.contribution_confirm_chk, false, true, "確認チェックボックスにチェックを入れてください。"},
        };
        // Sets the bad value, expects confirm to be refused with that row's message, puts the good
        // value back and refills the form.
        for (Object[] c : cases) {
            set(form, (Integer) c[0], c[1]);
            refused(form, R.id.contribution_confirm_btn, (String) c[3]);
            set(form, (Integer) c[0], c[2]);
            fillStandard(form);
        }
        // None of the refused attempts may have reached the server.
        assertTrue(StubServer.contributions().isEmpty());
    }

    /** A failed send, a refused send and a failed upload each bring back the confirm screen with the error. */
    @Test
    public void standardSendFailures() throws Exception {
        ContributionActivity form = openStandard();
        pickPhoto(form, R.id.contribution_btn_pic_select);
        fillStandard(form);
        click(form, R.id.contribution_confirm_btn);
        // The real user key is saved here so the refused-send case can replace it and each pass
        // can put it back.
        String key = SpAppPref.getPref(form).getString("USER_KEY", "");
        // The send fails; the server refuses it (a key it does not know); the upload fails.
        for (String failing : new String[] {SEND, null, UPLOAD}) {
            // A null entry stands for the send reaching the server with a key it does not know;
            // the other entries make the stub answer 500 on their path.
            if (failing == null) {
                SpAppPref.getPref(form).edit().putString("USER_KEY", "wrong").commit();
            } else {
                StubServer.fail(failing, 500);
            }
            click(form, R.id.contribution_fix_btn);
            // failing is the assertion message, so a timeout names the case; in every case the
            // confirm layout stays up and no result layout appears.
            assertTrue(failing, AppHost.until(() -> SEND_ERROR.equals(dialogMessage()), 15000));
            assertTrue(shown(form, R.id.contribution_confirm_layout));
            assertFalse(shown(form, R.id.contribution_result_layout));
            // Dismissing the dialog, clearing stub failures and restoring the key make the form
            // sendable again before the next case.
            pressOk();
            StubServer.clearFailures();
            SpAppPref.getPref(form).edit().putString("USER_KEY", key).commit();
        }
        // Only the last case's record reached the server, without its file.
        assertEquals(1, StubServer.contributions().size());
        // Exactly one record exists, from the upload-failure pass whose send succeeded, and it
        // holds no file; the failed and refused sends stored nothing.
        assertNull(StubServer.contributions().get(0).get("file"));
    }

    // ---- J19 ----

    /** The custom form of program 22 (layout 5), opened from the program choice, with layout and lists loaded. */
    private static ContributionCustomActivity openCustom() {
        // Program 22 leads to the custom form, whose views come from the served layout, so the
        // city spinner can be missing at first; the wait checks both that it exists and that its
        // list is loaded.
        ContributionCustomActivity form = AppHost.launch(chooseProgram(ContributionProgramActivity.class,
                R.id.contribution_program_sp, R.id.contribution_program_confirm_btn, "22"));
        assertTrue(AppHost.until(() -> form.findViewById(R.id.custom_photo_city_sp) != null
                && ((Spinner) form.findViewById(R.id.custom_photo_city_sp)).getAdapter() != null, 15000));
        return form;
    }

    @SuppressWarnings("unchecked")
    private static void layout5(String part, int require) {
        synchronized (StubServer.state()) {
            Map<String, Object> layouts = (Map<String, Object>) StubServer.state().get("contribution_layouts");
            for (Object o : (List<Object>) ((Map<String, Object>) layouts.get("5")).get("parts")) {
                Map<String, Object> p = (Map<String, Object>) o;
                if (part.equals(p.get("parts_name"))) {
                    p.put("require_flg", require);
                }
            }
        }
    }

    /**
     * Fills the named fields and the three survey questions, two boxes of the multi-choice one
     * included, plus the confirm box; the photo city is left for callers to choose.
     */
    private static void fillCustom(ContributionCustomActivity form) {
        View base = view(form, R.id.contribution_custom_input_base);
        type(form, R.id.custom_name_edit, "佐藤一郎");
        type(form, R.id.custom_tel_edit, "090-1111-2222");
        surveyText(base).setText("青島の朝");
        box(base, "風景").setChecked(true);
        box(base, "動物").setChecked(true);
        select(surveySpinner(base), "夏");
        ((CheckBox) view(form, R.id.contribution_confirm_chk)).setChecked(true);
    }

    /**
     * Survey fields are told apart from the named ones by having no view id. The first such
     * EditText under base is returned, and the test fails with an AssertionError if there is none.
     */
    private static EditText surveyText(View base) {
        for (EditText edit : all(base, EditText.class)) {
            if (edit.getId() == View.NO_ID) {
                return edit;
            }
        }
        throw new AssertionError("no survey text");
    }

    /**
     * The same id-less rule, applied to the season spinner.
     */
    private static Spinner surveySpinner(View base) {
        for (Spinner spinner : all(base, Spinner.class)) {
            if (spinner.getId() == View.NO_ID) {
                return spinner;
            }
        }
        throw new AssertionError("no survey select");
    }

    @Test
    public void customContribution() throws Exception {
        // The program's layout asks for a comment and leaves the photo place optional.
        layout5("comment", 1);
        layout5("photo_place", 0);
        ContributionCustomActivity form = openCustom();
        View base = view(form, R.id.contribution_custom_input_base);
        // Each label must appear among the texts shown under the input base, with （必須） only on the
        // required parts.
        List<String> shownTexts = texts(base);
        for (String label : new String[] {"お名前（必須）", "電話番号（必須）", "コメント（必須）", "写真のタイトル",
                "写っているもの（複数可）（必須）", "撮影した季節"}) {
            assertTrue(label + " in " + shownTexts, shownTexts.contains(label));
        }
        // This layout builds no zip field, which matches the absent zip key in the sent data.
        assertNull(form.findViewById(R.id.custom_zip_edit));
        // Three boxes for the multi-choice question and five entries in the season spinner.
        assertEquals(3, all(base, CheckBox.class).size());
        assertEquals(5, surveySpinner(base).getAdapter().getCount());
        // The boxes stand off the edge as the labels do.
        assertTrue(((ViewGroup.MarginLayoutParams) box(base, "風景").getLayoutParams()).leftMargin > 0);

        Uri photo = pickPhoto(form, R.id.contribution_btn_pic_select);
        fillCustom(form);
        type(form, R.id.custom_comment_edit, "朝日がきれいでした");
        click(form, R.id.contribution_confirm_btn);
        // No dialog after confirm means every check passed, including the photo city that was
        // never chosen, since photo_place was made optional.
        assertNull(dialogMessage());
        assertTrue(shown(form, R.id.contribution_custom_confirm_layout));
        View confirm = view(form, R.id.contribution_custom_confirm_base);
        assertEquals("佐藤一郎", text(form, R.id.custom_confirm_name));
        assertEquals("朝日がきれいでした", text(form, R.id.custom_confirm_comment));
        List<String> confirmTexts = texts(confirm);
        assertTrue(confirmTexts.toString(), confirmTexts.contains("青島の朝") && confirmTexts.contains("夏"));
        // The confirm screen repeats the boxes with their checked state: 風景 checked, 人物 left
        // unchecked.
        assertTrue(box(confirm, "風景").isChecked() && !box(confirm, "人物").isChecked());

        click(form, R.id.contribution_fix_btn);
        String done = form.getString(R.string.contribution_end_top_2);
        assertTrue(AppHost.until(() -> done.equals(dialogMessage()), 15000));
        Map<String, Object> record = StubServer.contributions().get(0);
        assertEquals("5", record.get("layout_id"));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) record.get("data");
        assertEquals("22", data.get("pg_id"));
        assertEquals("佐藤一郎", data.get("name"));
        // With photo_place optional and no city picked, citycode is sent as an empty string.
        assertEquals("", data.get("citycode"));
        assertEquals("朝日がきれいでした", data.get("comment"));
        assertFalse(data.containsKey("zip") || data.containsKey("citycode2") || data.containsKey("prefcode2"));
        // Answers are grouped per question in order. A text answer carries result_text with an
        // empty question_id. A choice carries question_id with an empty result_text, once per
        // checked box, so the two checked boxes give two entries and the season one.
        assertEquals("[[{survey_id=51, result_text=青島の朝, question_id=}], "
                + "[{survey_id=52, question_id=521, result_text=}, {survey_id=52, question_id=523, result_text=}], "
                + "[{survey_id=53, question_id=532, result_text=}]]", data.get("survey").toString());
        assertArrayEquals(PhotoPicker.bytes(photo), (byte[]) record.get("file"));
    }

    /**
     * J18/J19: a video's ISO 6709 place keeps its southern and western signs, and backing out of the photo picker
     * afterwards leaves the video chosen: each form sends it as the movie, with its place.
     */
    @Test
    public void videoKeepsSignedPlaceWhenPhotoPickerIsBackedOut() throws Exception {
        // The place string holds a southern latitude and a western longitude, both with a minus
        // sign; the same video serves both forms.
        Uri video = PhotoPicker.publishVideo("harbour", "-33.4489-070.6693/");
        for (int i = 0; i < 2; i++) {
            // Pass 0 tests the standard form and pass 1 the custom form; the assertions are the
            // same.
            Activity form = i == 0 ? openStandard() : openCustom();
            click(form, R.id.contribution_btn_mov_select);
            PhotoPicker.pick(form, video);
            click(form, R.id.contribution_btn_pic_select);
            // Picking null backs out of the photo picker, and the video chosen before must still
            // be sent.
            PhotoPicker.pick(form, null);
            if (form instanceof ContributionActivity) {
                fillStandard((ContributionActivity) form);
            } else {
                fillCustom((ContributionCustomActivity) form);
                // fillCustom chooses no photo city, so one is picked here.
                select(view(form, R.id.custom_photo_city_sp), "日向市");
            }
            click(form, R.id.contribution_confirm_btn);
            click(form, R.id.contribution_fix_btn);
            String done = form.getString(R.string.contribution_end_top_2);
            assertTrue(AppHost.until(() -> done.equals(dialogMessage()), 15000));
            // Closing the done dialog before the next pass keeps the earlier success from matching
            // that pass's wait.
            pressOk();

            // Records are kept in send order, so record i belongs to this pass's form.
            Map<String, Object> record = StubServer.contributions().get(i);
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) record.get("data");
            assertEquals("movie", record.get("file_field"));
            assertEquals("-33.4489", data.get("exif1_latitude"));
            // The value is sent as written, leading zero and sign included: -070.6693, not
            // -70.6693.
            assertEquals("-070.6693", data.get("exif1_longitude"));
        }
    }

    /**
     * J18/J19: a camera photo asks for the phone's place; picking a photo next ends those updates, so they cannot
     * stamp the picked one, and closing the form ends those of its last capture.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void cameraLocationUpdatesEndWithTheNextPickAndTheForm() throws Exception {
        // Both permissions are granted so the take-photo button can capture and location updates
        // can start.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow exposes the registered location listeners, so the test can see when updates
        // start and stop.
        ShadowLocationManager gps = shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));
        for (String program : new String[] {"21", "22"}) {
            Intent intent = chooseProgram(ContributionProgramActivity.class, R.id.contribution_program_sp,
                    R.id.contribution_program_confirm_btn, program);
            // An ActivityController is used instead of AppHost.launch so the test can drive pause,
            // stop and destroy itself; the activity class is taken from the intent because the
            // program decides the screen.
            ActivityController<Activity> screen = Robolectric.buildActivity(
                    (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            Activity form = screen.get();
            click(form, R.id.contribution_btn_pic_take);
            PhotoPicker.capture(form);
            assertFalse(gps.getLocationUpdateListeners().isEmpty());
            pickPhoto(form, R.id.contribution_btn_pic_select);
            // Picking a photo must remove every listener the capture registered.
            assertTrue(gps.getLocationUpdateListeners().isEmpty());
            click(form, R.id.contribution_btn_pic_take);
            PhotoPicker.capture(form);
            assertFalse(gps.getLocationUpdateListeners().isEmpty());
            screen.pause().stop().destroy();
            // Tearing the form down removes the second capture's listeners too.
            assertTrue(gps.getLocationUpdateListeners().isEmpty());
        }
    }

    /** Each mistake the custom form (layout 5 as served) checks is refused with its own message. */
    @Test
    public void customFormChecks() throws Exception {
        ContributionCustomActivity form = openCustom();
        fillCustom(form);
        // fillCustom picks no city, so it is chosen up front so that only the missing media is
        // refused first.
        select(view(form, R.id.custom_photo_city_sp), "日向市");
        refused(form, R.id.contribution_confirm_btn, "動画または写真を選択してください。");
        pickPhoto(form, R.id.contribution_btn_pic_select);
        View base = view(form, R.id.contribution_custom_input_base);
        // The same {field, bad value, good value, message} rows as the standard checks, using the
        // custom form's ids and other bad values.
        Object[][] cases = {
            {R.id.custom_name_edit, "", "佐藤一郎", "お名前を入力してください。"},
            {R.id.custom_mailaddr_edit, "sato@", "", "メールアドレスに@が含まれていないか正しい位置にありません。"},
            {R.id.custom_tel_edit, "", "090-1111-2222", "電話番号を入力してください。"},
            {R.id.custom_tel_edit, "090(1111)2222", "090-1111-2222", "電話番号は数字またはハイフンで入力してください。"},
            {R.id.custom_photo_city_sp, "市町村", "日向市", "市町村(撮影場所)を選択してください。"},
            {R.id.custom_photo_pref_sp, "沖縄県", "宮崎県", "市町村(撮影場所)を入力してください。"},
            {R.id.contribution_confirm_chk, false, true, "確認チェックボックスにチェックを入れてください。"},
        };
        for (Object[] c : cases) {
            set(form, (Integer) c[0], c[1]);
            refused(form, R.id.contribution_confirm_btn, (String) c[3]);
            set(form, (Integer) c[0], c[2]);
            // The city is chosen again after each row so the next row starts with one selected.
            select(view(form, R.id.custom_photo_city_sp), "日向市");
        }
        box(base, "風景").setChecked(false);
        box(base, "動物").setChecked(false);
        // Unchecking both boxes leaves the multi-choice question unanswered, a check only the
        // custom form makes.
        refused(form, R.id.contribution_confirm_btn, "写っているもの（複数可）を選択してください。");
        assertTrue(StubServer.contributions().isEmpty());
    }
}
