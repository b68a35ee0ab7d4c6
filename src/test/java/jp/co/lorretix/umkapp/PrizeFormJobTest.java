/*
 * Walks the prize entry form end to end under Robolectric against the stub server. A test opens
 * the form from a list link or builds it directly, fills fields and spinners, confirms, sends, and
 * then reads what the stub recorded in prizeEntries. storeProfile seeds the saved profile in
 * SpAppPref, and setPrizeField edits the stub's prize data; both run before the form opens,
 * because the form reads them while it builds. The form is expected to step from the input layout
 * to the confirm layout and then the result layout. The recreation tests use ActivityController to
 * check that a picked photo and a half-loaded form survive the activity being rebuilt.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.*;
import static jp.co.lorretix.umkapp.FormHost.dialogMessage;
import static jp.co.lorretix.umkapp.FormHost.shown;
import static jp.co.lorretix.umkapp.FormHost.type;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrizeFormJobTest {

    /**
     * The uuid in the expected result and gacha URLs is built from this constant.
     */
    private static final String USER = "u-prize";

    /**
     * Each test needs the stub server up and USER signed in before any form is opened.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
        FormHost.signIn(USER);
    }

    /** The profile the settings screens store; the form fills itself from it. */
    static void storeProfile() {
        // Must run before the form opens, since the form fills its fields from these values while
        // it builds. commit writes synchronously, so the values are in place before the launch.
        // CITY_CODE is the key that the city spinner is expected to select.
        SpAppPref.getPref(AppHost.app()).edit().putString("ZIP_CODE", "8800001").putString("PREF_CODE", "45")
                .putString("CITY_CODE", "4520100").putString("TOWN", "橘通西1-1").putString("USER_NAME", "宮崎 花子")
                .putString("FURIGANA_NAME", "ミヤザキ ハナコ").putString("MAIL", "hanako@mail.example")
                .putString("TEL", "0985000000").commit();
    }

    /** Opens the form the way the prize list page does (in-app://prize/<id>) and waits until it is built. */
    static PrizeFormActivity openForm(String prizeId) {
        // The form is reached the same way a user reaches it: the list's client turns the prize
        // link into the PrizeFormActivity intent.
        WebPrizeListActivity list = AppHost.launch(new Intent(AppHost.app(), WebPrizeListActivity.class));
        WebView wv = WebJobs.webView(list);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "in-app://prize/" + prizeId);
        PrizeFormActivity form = AppHost.launch(AppHost.nextStarted(2000));
        // Waits for either the entry buttons (not yet entered) or the already-entered layout, so
        // the same helper serves a first visit and a second visit.
        assertTrue(AppHost.until(() -> form.findViewById(R.id.prize_btn_layout).getVisibility() == View.VISIBLE
                || form.findViewById(R.id.prize_has_sent_layout).getVisibility() == View.VISIBLE, 8000));
        return form;
    }

    /**
     * Fails unless exactly one entry was recorded. This catches both a missing send and a double
     * send before the entry's data map is returned.
     */
    static Map<String, Object> onlyEntryData() {
        List<Map<String, Object>> entries = StubServer.prizeEntries();
        assertEquals(1, entries.size());
        @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) entries.get(0).get("data");
        return data;
    }

    /**
     * The lock keeps the stub's server side from reading the list mid-edit. A change made here
     * only shows if the form fetches the prize afterwards.
     */
    static void setPrizeField(String prizeId, String key, Object value) {
        synchronized (StubServer.state()) {
            for (Object o : (List<?>) StubServer.state().get("prizes")) {
                @SuppressWarnings("unchecked") Map<String, Object> p = (Map<String, Object>) o;
                if (prizeId.equals(String.valueOf(p.get("id")))) {
                    p.put(key, value);
                }
            }
        }
    }

    // J25: a plain prize, filled in by hand with a photo from the gallery, confirmed and sent; the second
    // visit shows the already-entered view.
    @Test
    public void entryWithPhotoReachesServerAndSecondVisitShowsAlreadyEntered() throws Exception {
        // The photo is published before the form opens, so its uri is already served when the
        // picker hands it back.
        Uri picture = PhotoPicker.publishPhoto("gift");

        PrizeFormActivity form = openForm("101");
        List<String> texts = AppHost.visibleTexts(form);
        assertTrue(texts.toString(), texts.containsAll(List.of("お米券（5名様）", "ご希望の品(必須)", "よく見る番組(任意)", "ニュース")));
        // Prize 101 has no keyword field but does have a second thumbnail. That thumbnail's image
        // is fetched from prize_101_2.png on the stub server.
        assertFalse(shown(form, R.id.prize_keyword_layout));
        assertTrue(shown(form, R.id.prize_cms_thumb_layout2));
        android.widget.ImageView image2 = form.findViewById(R.id.prize_cms_thumb2);
        assertTrue(AppHost.until(() -> image2.getDrawable() != null, 8000));
        assertTrue(StubServer.requests().contains("GET /api/public_html/uploads/prize/prize_101_2.png"));

        type(form, R.id.prize_zipcode_edit, "8800001");
        ((Spinner) form.findViewById(R.id.prize_city_sp)).setSelection(1);
        type(form, R.id.prize_town_edit, "橘通西1-1");
        type(form, R.id.prize_name_edit, "宮崎 花子");
        type(form, R.id.prize_furigana_edit, "ミヤザキ ハナコ");
        type(form, R.id.prize_tel_edit, "0985000000");
        ((Spinner) form.findViewById(R.id.prize_present_sp)).setSelection(2);
        ((ViewGroup) form.findViewById(R.id.prize_survey_list_layout)).getChildAt(0).performClick();

        // The photo button must start ACTION_PICK_IMAGES, which pick asserts before returning the
        // uri as an OK result.
        form.findViewById(R.id.prize_btn_photo_select).performClick();
        PhotoPicker.pick(form, picture);
        assertTrue(shown(form, R.id.prize_thumb_layout));

        form.findViewById(R.id.prize_confirm_btn).performClick();
        assertTrue(shown(form, R.id.prize_confirm_layout));
        texts = AppHost.visibleTexts(form);
        // The confirm screen shows the address joined as prefecture, city and town, the name, and
        // the gift for present selection 2.
        assertTrue(texts.toString(), texts.containsAll(List.of("宮崎県宮崎市橘通西1-1", "宮崎 花子", "図書カード")));

        form.findViewById(R.id.prize_fix_btn).performClick();
        assertTrue(AppHost.until(() -> shown(form, R.id.prize_result_btn_exit), 8000));
        // The dialog after a successful send carries prize_end_top2.
        assertEquals(form.getString(R.string.prize_end_top2), dialogMessage());
        Map<String, Object> data = onlyEntryData();
        assertEquals("宮崎 花子", data.get("name"));
        assertEquals("4520100", data.get("citycode"));
        // Spinner selection 2 is sent as "2". Clicking the first survey row sends that row's s_id,
        // 1.
        assertEquals("2", data.get("present"));
        assertEquals("1", String.valueOf(((Map<?, ?>) ((List<?>) data.get("survey")).get(0)).get("s_id")));
        // use_pic is "1" because a photo was attached.
        assertEquals("1", data.get("use_pic"));
        Map<String, Object> entry = StubServer.prizeEntries().get(0);
        // The upload is named from the entry id plus ".jpg", and its bytes equal the published
        // file, so the form sends the picked photo unchanged.
        assertEquals(entry.get("entry_id") + ".jpg", entry.get("file_name"));
        assertArrayEquals(PhotoPicker.bytes(picture), (byte[]) entry.get("file"));

        // On a second visit the already-entered layout replaces the entry buttons, and its result
        // link opens prize_user_result for this prize and USER.
        PrizeFormActivity again = openForm("101");
        assertTrue(shown(again, R.id.prize_has_sent_layout));
        assertFalse(shown(again, R.id.prize_btn_layout));
        again.findViewById(R.id.prize_has_sent_result).performClick();
        Intent result = AppHost.nextStarted(2000);
        assertEquals(WebActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("https://api.example/api/public_html/prize_user_result.php?id=101&uuid=" + USER,
                result.getStringExtra("INTENT_ACTION_EXTRA_URL"));
    }

    // J25: the stored profile fills the form; an empty required field and a furigana that is not katakana are
    // refused before anything is sent.
    @Test
    public void requiredChecksRefuseEmptyFieldAndNonKatakanaFurigana() {
        storeProfile();
        PrizeFormActivity form = openForm("103");
        // The name and city come from storeProfile: the selected KeyValuePair's key equals the
        // stored CITY_CODE.
        assertEquals("宮崎 花子", ((EditText) form.findViewById(R.id.prize_name_edit)).getText().toString());
        assertEquals("4520100", ((KeyValuePair) ((Spinner) form.findViewById(R.id.prize_city_sp)).getSelectedItem()).getKey());

        // Each row breaks one field while the other is re-typed with a valid value, so only that
        // row's message can appear. A furigana in hiragana must be refused as not katakana.
        String[][] rows = {
            // field, text, message
            {"name", "", "お名前を入力してください。"},
            {"furigana", "みやざき はなこ", "フリガナは全角カタカナで入力してください。"},
        };
        for (String[] row : rows) {
            type(form, R.id.prize_name_edit, row[0].equals("name") ? row[1] : "宮崎 花子");
            type(form, R.id.prize_furigana_edit, row[0].equals("furigana") ? row[1] : "ミヤザキ ハナコ");
            form.findViewById(R.id.prize_confirm_btn).performClick();
            // Each refusal is dismissed before the next row so that dialogMessage reads a fresh
            // dialog. The input layout stays and confirm never shows.
            assertEquals(row[0], row[2], dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(shown(form, R.id.prize_input_layout));
            assertFalse(shown(form, R.id.prize_confirm_layout));
        }
        // No send request appears at all, so the checks run before anything goes to the server.
        assertFalse(StubServer.requests().toString().contains("send_prize_entry"));
    }

    // J25: SurveyList builds the custom surveys of get_prize2 (text, textarea, radio, check, select), checks the
    // required ones, shows the answers on confirm and sends them by question id.
    @Test
    public void customSurveysAreBuiltCheckedAndSent() {
        storeProfile();
        PrizeFormActivity form = openForm("105");
        ViewGroup base = form.findViewById(R.id.customSurveyInputBase);
        assertEquals(View.VISIBLE, base.getVisibility());
        // Prize 105 yields five survey blocks, one for each question kind that get_prize2
        // describes.
        assertEquals(5, base.getChildCount());
        List<String> texts = AppHost.visibleTexts(form);
        assertTrue(texts.toString(), texts.containsAll(List.of("お住まいの地域（必須）", "番組へのご要望（任意）",
                "番組を知ったきっかけ（必須）", "興味のあるジャンル（複数可）（任意）", "年代（必須）", "ラジオ", "旅行")));

        // With nothing answered, the three required questions are reported together in one dialog,
        // joined by CRLF in survey order. Optional questions are not reported.
        form.findViewById(R.id.prize_confirm_btn).performClick();
        assertEquals("お住まいの地域を入力してください。\r\n番組を知ったきっかけを選択してください。\r\n年代を選択してください。",
                dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) last(base, 0)).setText("宮崎市");
        ((ViewGroup) last(base, 2)).getChildAt(1).performClick();
        ((ViewGroup) base.getChildAt(3)).getChildAt(2).performClick();
        ((Spinner) ((ViewGroup) last(base, 4)).getChildAt(0)).setSelection(2);
        form.findViewById(R.id.prize_confirm_btn).performClick();
        assertTrue(shown(form, R.id.prize_confirm_layout));
        // Only the confirm area is read, so texts left in the input area cannot satisfy the check.
        // The option that was not chosen must be absent.
        texts = textsIn(form.findViewById(R.id.customSurveyConfirmBase));
        assertTrue(texts.toString(), texts.containsAll(List.of("宮崎市", "ラジオ", "旅行", "20代")));
        assertFalse(texts.toString(), texts.contains("テレビ"));

        form.findViewById(R.id.prize_fix_btn).performClick();
        assertTrue(AppHost.until(() -> shown(form, R.id.prize_result_btn_exit), 8000));
        Map<String, Object> data = onlyEntryData();
        // The text answer is sent with its text, the unanswered optional question as an empty
        // list, and the chosen options by question_id with an empty result_text.
        assertEquals("[{question_id=0, result_text=宮崎市}]", String.valueOf(data.get("survey2")));
        assertEquals("[]", String.valueOf(data.get("survey3")));
        assertEquals("[{question_id=42, result_text=}]", String.valueOf(data.get("survey4")));
        assertEquals("52", String.valueOf(((Map<?, ?>) ((List<?>) data.get("survey5")).get(0)).get("question_id")));
        assertEquals("62", String.valueOf(((Map<?, ?>) ((List<?>) data.get("survey6")).get(0)).get("question_id")));
    }

    /**
     * Collects TextView texts depth-first. A view that is not VISIBLE is skipped together with
     * everything under it. EditText is a TextView, so typed values are included.
     */
    static List<String> textsIn(View v) {
        List<String> out = new java.util.ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(textsIn(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Returns the block's last child. For block 0 that is the text question's EditText; for block
     * 4 it is the group whose first child is the spinner.
     */
    static View last(ViewGroup base, int block) {
        ViewGroup b = (ViewGroup) base.getChildAt(block);
        return b.getChildAt(b.getChildCount() - 1);
    }

    // J25: a payment prize: a refused purchase shows the server's message and keeps the confirm screen; an
    // accepted one opens the payment URL the server returned.
    @Test
    public void paymentPrizeOpensPaymentUrlOrReportsRefusedPurchase() {
        storeProfile();
        // With zero stock the stub refuses the purchase, so the first send must fail.
        StubServer.setPrizeStock("103", 0);
        PrizeFormActivity form = openForm("103");
        // A payment prize labels the send button prize_fixed_pay. Its terms link opens the
        // station's app page.
        assertEquals(form.getString(R.string.prize_fixed_pay), ((android.widget.TextView) form.findViewById(R.id.prize_fix_btn)).getText().toString());
        form.findViewById(R.id.prize_terms_link).performClick();
        assertEquals("https://www.station.example/app.html", AppHost.nextStarted(1000).getDataString());

        form.findViewById(R.id.prize_confirm_btn).performClick();
        form.findViewById(R.id.prize_fix_btn).performClick();
        // The server's out-of-stock message is shown as the dialog, the failure text appears on
        // the form, and the confirm layout stays for a retry.
        assertTrue(AppHost.until(() -> "在庫がなくなりました。".equals(dialogMessage()), 8000));
        assertTrue(AppHost.visibleTexts(form).contains("商品の購入に失敗しました"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(shown(form, R.id.prize_confirm_layout));

        // The retry uses the same form without reopening it. Its send now succeeds and the payment
        // URL from the reply opens.
        StubServer.setPrizeStock("103", 1);
        form.findViewById(R.id.prize_fix_btn).performClick();
        Intent pay = AppHost.nextStarted(8000);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The payment URL ends with the recorded entry id. onlyEntryData also proves that the
        // refused try left no entry behind.
        assertEquals("https://pay-link.example/" + StubServer.prizeEntries().get(0).get("entry_id"), pay.getDataString());
        assertTrue(shown(form, R.id.prize_result_layout));
        assertTrue(AppHost.visibleTexts(form).contains(form.getString(R.string.prize_end_top2_pay)));
        // Reading through Number accepts the id whether the stub decoded it as an int or a long.
        assertEquals(5L, ((Number) onlyEntryData().get("payment_master_id")).longValue());
    }

    // J25: a gacha prize with an interstitial asked for: the ads stand-in serves none, the form goes on to
    // gacha_play; a second visit offers the gacha again.
    @Test
    public void gachaPrizeGoesToGachaPlayWithoutAnInterstitial() {
        // use_admob must be set before the form fetches the prize, so that the form asks for an
        // interstitial.
        setPrizeField("104", "use_admob", "1");
        storeProfile();
        PrizeFormActivity form = openForm("104");
        form.findViewById(R.id.prize_confirm_btn).performClick();
        form.findViewById(R.id.prize_fix_btn).performClick();
        // After the send the form starts WebGachaActivity with the gacha_play URL and finishes
        // itself.
        Intent gacha = AppHost.nextStarted(8000);
        assertEquals(WebGachaActivity.class.getName(), gacha.getComponent().getClassName());
        assertEquals("https://api.example/api/gacha/gacha_play.php?gacha_id=7&uuid=" + USER, gacha.getStringExtra("url"));
        assertTrue(form.isFinishing());
        assertEquals("宮崎 花子", onlyEntryData().get("name"));
        WebGachaActivity play = AppHost.launch(gacha);
        // The gacha screen loads exactly the url extra it was started with.
        assertEquals(gacha.getStringExtra("url"), shadowOf((WebView) play.findViewById(R.id.webView)).getLastLoadedUrl());

        PrizeFormActivity again = openForm("104");
        // On a second visit the gacha button opens check_from_prize for the same gacha and USER.
        again.findViewById(R.id.prize_has_sent_gacha).performClick();
        assertEquals("https://api.example/api/gacha/check_from_prize.php?gacha_id=7&uuid=" + USER,
                AppHost.nextStarted(1000).getStringExtra("url"));
    }

    /**
     * Builds the form directly with only the prize id, skipping the list. setup runs it through
     * resume, and the returned controller is what allows recreate.
     */
    static ActivityController<PrizeFormActivity> buildForm(String prizeId) {
        return Robolectric.buildActivity(PrizeFormActivity.class, new Intent(AppHost.app(), PrizeFormActivity.class)
                .putExtra(PrizeFormActivity.INTENT_ACTION_EXTRA_ID, prizeId)).setup();
    }

    // J25: a photo picked before the system recreates the form is still sent.
    @Test
    public void photoPickedBeforeRecreationIsSent() throws Exception {
        storeProfile();
        Uri picture = PhotoPicker.publishPhoto("kept");
        ActivityController<PrizeFormActivity> c = buildForm("101");
        assertTrue(AppHost.until(() -> shown(c.get(), R.id.prize_btn_layout), 8000));
        c.get().findViewById(R.id.prize_btn_photo_select).performClick();
        PhotoPicker.pick(c.get(), picture);
        // The rebuilt instance must still hold the picked uri, since the photo is not picked
        // again.
        c.recreate();
        // c.get() now returns the new instance, so the rest of the test works on it.
        PrizeFormActivity form = c.get();
        ((Spinner) form.findViewById(R.id.prize_present_sp)).setSelection(2);
        form.findViewById(R.id.prize_confirm_btn).performClick();
        form.findViewById(R.id.prize_fix_btn).performClick();
        assertTrue(AppHost.until(() -> shown(form, R.id.prize_result_btn_exit), 8000));
        assertArrayEquals(PhotoPicker.bytes(picture), (byte[]) StubServer.prizeEntries().get(0).get("file"));
    }

    // J25: the system recreates the form while the area lists still load; the form still comes up with its
    // survey, the built-in one (101) and the custom check-box one (105).
    @Test
    public void recreatedWhileListsLoadComesUp() throws Exception {
        for (String prizeId : new String[] {"101", "105"}) {
            // An empty pref list makes the form ask for the area lists, as on a first launch.
            CustomApplication.getInstance().getModel().setPrefList(null); // as on a first launch
            List<Runnable> held = new java.util.ArrayList<>();
            // New AsyncTasks are queued in held instead of being run, so the test chooses when
            // each one runs.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            ActivityController<PrizeFormActivity> c = buildForm(prizeId);
            AppHost.runHeld(held); // get_prize2 answers; the area lists are asked for next
            // The form is recreated while the area-list tasks are still queued.
            c.recreate();
            // The executor is restored so the new instance's tasks run normally. The queued tasks
            // of the old instance are then drained as well.
            ShadowPausedAsyncTask.overrideExecutor(null);
            AppHost.runHeld(held);
            assertTrue(prizeId, AppHost.until(() -> shown(c.get(), R.id.prize_btn_layout), 8000));
            // Prize 101 fills the built-in survey list, and prize 105 fills the custom survey
            // area.
            int survey = prizeId.equals("101") ? R.id.prize_survey_list_layout : R.id.customSurveyInputBase;
            assertTrue(prizeId, ((ViewGroup) c.get().findViewById(survey)).getChildCount() > 0);
        }
    }

    // J25: a failed send keeps the confirm screen for another try.
    @Test
    public void failedSendReturnsToConfirm() {
        storeProfile();
        // With the send endpoint answering 500, the failure dialog must appear, confirm must stay,
        // and no entry may be recorded.
        StubServer.fail("/api/public_html/interface/prize/send_prize_entry.php", 500);
        PrizeFormActivity form = openForm("103");
        form.findViewById(R.id.prize_confirm_btn).performClick();
        form.findViewById(R.id.prize_fix_btn).performClick();
        assertTrue(AppHost.until(() -> "データの送信に失敗しました。".equals(dialogMessage()), 8000));
        assertTrue(shown(form, R.id.prize_confirm_layout));
        assertFalse(shown(form, R.id.prize_result_layout));
        assertTrue(StubServer.prizeEntries().isEmpty());
    }

    // J25: back on the confirm screen returns to input; back on input asks before leaving.
    @Test
    public void backStepsFromConfirmToInputThenAsksBeforeLeaving() {
        storeProfile();
        PrizeFormActivity form = openForm("104");
        form.findViewById(R.id.prize_confirm_btn).performClick();
        assertTrue(shown(form, R.id.prize_confirm_layout));
        // Back on the confirm screen steps back to input instead of leaving the form.
        form.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(shown(form, R.id.prize_input_layout));
        assertFalse(shown(form, R.id.prize_confirm_layout));
        form.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Back on the input screen asks before leaving. Only the positive button finishes the
        // form.
        assertEquals(form.getString(R.string.prize_quit_message), dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(form::isFinishing, 1000));
    }
}
