/*
 * Loads a list of external links from the server and shows them grouped by category in a list
 * view. The download runs on a background thread. On the UI thread, the JSON array is sorted into
 * one bucket per type code "1" to "8". Each category that received at least one entry adds a label
 * row followed by its entries, in a fixed category order. Tapping a row opens its app URL first
 * and falls back to its web URL, and a failed download or unparseable response leaves the list
 * empty.
 */
package jp.co.lorretix.umkapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.adapter.ListViewAdapterSNS;
import mylib.data.ListViewData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sns activity (SNS連携ページ).
 */
public class SNSActivity extends BaseActivity {

    static final String TAG = "SNSActivity";
    static final boolean DEBUG = false;

    List<String> mURL_ary;
    List<String> mName_ary;
    private Context mContext;

    /**
     * The layout is set before the task starts, so the list view exists when the response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sns);

        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on
        // the serial default executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpManager hm = new HttpManager();
                String strData = null;

                try {
                    // An IOException is swallowed and leaves strData null, which onPostExecute
                    // treats as nothing to show.
                    strData = hm.doGet("https://api.example/api/public_html/interface/app_config/get_link_info.php");
                } catch (IOException e) {
                }
                return strData;
            }

            @Override
            protected void onPostExecute(String response) {
                if (null == response) return;

                try {

                    // The response must be a top-level JSON array. Any JSONException here or below
                    // skips makeListView, so no partial list appears.
                    final JSONArray jArrayRoot = new JSONArray(response);

                    // 表示用リスト生成
                    final ArrayList<ListViewData> rows = new ArrayList<>();

                    // One bucket per known type code, filled in JSON order and later appended to
                    // rows in the fixed order below.
                    ArrayList<ListViewData> hpdata = new ArrayList<>();
                    ArrayList<ListViewData> facebookdata = new ArrayList<>();
                    ArrayList<ListViewData> twitterdata = new ArrayList<>();
                    ArrayList<ListViewData> linedata = new ArrayList<>();
                    ArrayList<ListViewData> youtubedata = new ArrayList<>();
                    ArrayList<ListViewData> radikodata = new ArrayList<>();
                    ArrayList<ListViewData> synccastdata = new ArrayList<>();
                    ArrayList<ListViewData> huludata = new ArrayList<>();

                    // Each flag turns true with the first entry of its category and decides
                    // whether a label row is emitted, so it matches its bucket being non-empty.
                    Boolean ihp = false;
                    Boolean ifacebook = false;
                    Boolean itwitter = false;
                    Boolean iline = false;
                    Boolean iyoutube = false;
                    Boolean iradiko = false;
                    Boolean isynccast = false;
                    Boolean ihulu = false;

                    // Entries are read by index, and each element is expected to be a JSON object.
                    int size = jArrayRoot.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jObjType = (JSONObject) jArrayRoot.get(i);
                        // A missing type reads as an empty string and falls to the default case.
                        String type = JSONUtils.optString(jObjType,"type","");

                        // A new row object per element keeps the buckets from sharing instances.
                        ListViewData dto = new ListViewData();
                        // Each case copies name, url and appurl, using an empty string for a
                        // missing key, and marks the row as a link rather than a label. Codes map
                        // to buckets as 1 hp, 2 facebook, 3 twitter, 4 line, 5 youtube, 6 radiko,
                        // 7 synccast and 8 hulu.
                        switch (type) {
                            case "1":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                hpdata.add(dto);
                                ihp = true;
                                break;
                            case "2":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                facebookdata.add(dto);
                                ifacebook = true;
                                break;
                            case "3":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                twitterdata.add(dto);
                                itwitter = true;
                                break;
                            case "4":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                linedata.add(dto);
                                iline = true;
                                break;
                            case "5":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                youtubedata.add(dto);
                                iyoutube = true;
                                break;
                            case "6":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                radikodata.add(dto);
                                iradiko = true;
                                break;
                            case "7":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                synccastdata.add(dto);
                                isynccast = true;
                                break;
                            case "8":
                                dto.setLabelFlag(false);
                                dto.setName(JSONUtils.optString(jObjType,"name",""));
                                dto.setLinkUrl(JSONUtils.optString(jObjType,"url",""));
                                dto.setAppUrl(JSONUtils.optString(jObjType,"appurl",""));
                                huludata.add(dto);
                                ihulu = true;
                                break;
                            // Unknown type codes are dropped, and the unused row object is
                            // discarded.
                            default:
                                break;
                        }
                    }


                    // Categories are emitted in this order whatever the server order. Types [3, 1,
                    // 3] give an hp label, the hp entry, a twitter label, then both twitter
                    // entries in their JSON order.
                    if(ihp) {
                        ListViewData typedata = new ListViewData();
                        // Label rows carry only a type name and the label flag; name and URLs are
                        // left unset.
                        typedata.setType("hp");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(hpdata);
                    }
                    if(ifacebook) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("facebook");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(facebookdata);
                    }
                    if(itwitter) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("twitter");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(twitterdata);
                    }
                    if(iline) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("line");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(linedata);
                    }
                    if(iyoutube) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("youtube");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(youtubedata);
                    }
                    if(iradiko) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("radiko");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(radikodata);
                    }
                    if(isynccast) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("synccast");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(synccastdata);
                    }
                    if(ihulu) {
                        ListViewData typedata = new ListViewData();
                        typedata.setType("hulu");
                        typedata.setLabelFlag(true);
                        rows.add(typedata);
                        rows.addAll(huludata);
                    }

                    // Runs on the UI thread, so the list view can be set up directly.
                    makeListView(rows);

                } catch (JSONException e) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * items is shared by the adapter and the click listener, so a row's position indexes the same
     * entry the adapter draws, label rows included.
     */
    private void makeListView(final ArrayList<ListViewData> items) {

        //アダプター生成
        final ListViewAdapterSNS adaptor = new ListViewAdapterSNS(getApplicationContext(), items);
        //リストビューのアイテムをクリックしたときの処理
        ListView listView = findViewById(R.id.listview);
        // The adapter receives the application context rather than the activity.
        listView.setAdapter(adaptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListViewData dto = items.get(position);
                String url = dto.getAppUrl();
                // The app link is tried first. If no activity can handle it, the error is logged
                // and the web link is tried instead.
                if (!url.isEmpty()) {
                    try {
                        // Uri.parse does not validate its input. A link no installed activity
                        // handles makes startActivity throw ActivityNotFoundException, which is
                        // caught below.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        // Returning skips the web link once the app link has started.
                        return;
                    }
                    catch (ActivityNotFoundException e){
                        Log.v("ChildSupportActivity", e.toString());
                    }
                }

                url = dto.getLinkUrl();
                // With no web link, the tap ends here, including after a failed app link.
                if (url.isEmpty()) return;
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e){
                    // A web link that no activity can open is only logged, and the user sees no
                    // message.
                    Log.v("ChildSupportActivity", e.toString());
                }
            }
        });

    }
}
