/*
 * Lets the user pick a program to send a message to, then opens a message screen for it. onCreate
 * wires the back and confirm buttons, then starts loadProgramData. That method fetches a JSON
 * program list off the UI thread, turns each entry into a ProgramData row and passes the list to
 * initSpinner_program. mSpinner_program stays null until a non-empty list arrives, so the confirm
 * button checks it first. A network failure, a parse failure or an empty list each ends in a
 * non-cancelable dialog whose OK closes the activity.
 */
package jp.co.lorretix.umkapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;

import mylib.HttpManager;
import mylib.JSONUtils;
import mylib.StringUtils;
import mylib.ViewUtils;
import mylib.adapter.ListViewAdapterProgram;
import mylib.data.ProgramData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageProgramActivity extends BaseActivity
{
    static final boolean DEBUG = false;
    static final String TAG = MessageProgramActivity.class.getSimpleName();

    /**
     * Assigned only in initSpinner_program when the list has at least one row, so it is null while
     * the fetch is running and after any failure.
     */
    private Spinner mSpinner_program;
    private FirebaseAnalytics mAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_program);

        mAnalytics = FirebaseAnalytics.getInstance(this);
        // Back button: logs the select-prev analytics event with an empty parameter bundle and
        // closes the screen.
        View btnClear = findViewById(R.id.msg_program_reset_btn);
        btnClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewUtils.protect(view);

                Bundle params = new Bundle();
                mAnalytics.logEvent("umk_msg_select_prev", params);
                finish();
            }
        });

        View btnNext = findViewById(R.id.msg_program_confirm_btn);
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewUtils.protect(view);

                // The spinner is unset while the list is still loading or if it never loaded; the
                // server error dialog then finishes the activity instead of reading a missing
                // selection.
                if(mSpinner_program == null)
                {
                    createServerErrorDialog().show();
                    return;
                }

                ProgramData data = (ProgramData) mSpinner_program.getSelectedItem();
                String pid = data.getId();
                String pname = data.getTitle();

                // Validation messages are collected here, joined by CRLF, and shown together in
                // one dialog if any exist; navigation happens only when none were added.
                StringBuilder checkMsg = new StringBuilder();

                // An id that StringUtils.isEmptyTrm rejects adds the prompt asking the user to
                // choose a program.
                if(StringUtils.isEmptyTrm(data.getId()))
                {
                    if(checkMsg.length() > 0)
                    {
                        checkMsg.append("\r\n");
                    }

                    checkMsg.append("番組名を選択してください。");
                }

                if(checkMsg.length() > 0)
                {
                    showInputAlertDialog(checkMsg.toString());
                }
                else
                {
                    Bundle params = new Bundle();
                    mAnalytics.logEvent("umk_msg_select_next", params);

                    // layout_id picks the next screen: null or "0" opens MessageActivity, and any
                    // other value opens MessageCustomActivity, which also receives the id.
                    // Example: layout_id "2" opens MessageCustomActivity with program_id,
                    // program_name and layout_id "2" as extras.
                    String layout_id = data.getLayoutId();
                    if(layout_id == null || "0".equals(layout_id))
                    {
                        Intent intent = new Intent(MessageProgramActivity.this, MessageActivity.class);
                        intent.putExtra("program_id", pid);
                        intent.putExtra("program_name", pname);
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(MessageProgramActivity.this, MessageCustomActivity.class);
                        intent.putExtra("program_id", pid);
                        intent.putExtra("program_name", pname);
                        intent.putExtra("layout_id", layout_id);
                        startActivity(intent);
                    }
                }
            }
        });

        loadProgramData();
}

    /**
     * Non-cancelable, so neither the back key nor a touch outside can dismiss it; its OK button
     * finishes the activity, so the user never stays on a screen with no usable list.
     */
    private AlertDialog createServerErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MessageProgramActivity.this);
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_network_ng_3);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        return builder.create();
    }

    /**
     * OK only dismisses the dialog, leaving the user on the screen to correct the selection.
     */
    private void showInputAlertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.create().show();
    }

    /**
     * Fetches the program list off the UI thread. An IOException becomes a null result and, like a
     * JSON parse error, shows the server error dialog.
     */
    private void loadProgramData()
    {
        // The background step returns the raw response body, or null when the request throws an
        // IOException; onPostExecute then handles that result on the UI thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                String ret;
                HttpManager hm = new HttpManager();
                try
                {
                    ret = hm.doGet("https://api.example/api/public_html/interface/msg/get_program_list.php");
                }
                catch(IOException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                    ret = null;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String ret)
            {
                // The user may have left the screen while the request ran; no dialog then.
                if(isFinishing() || isDestroyed())
                {
                    return;
                }

                if(ret == null)
                {
                    createServerErrorDialog().show();
                    return;
                }

                try
                {
                    // The response must be a JSON array of objects, and each object yields at most
                    // one ProgramData row.
                    JSONArray jsa = new JSONArray(ret);
                    JSONObject jso;

                    ArrayList<ProgramData> programDataList = new ArrayList<ProgramData>();

                    String id, title, day, layout_id, rd;
                    int size = jsa.length();
                    // Drawable ids are looked up by name once, before the loop, and every row
                    // reuses them; getIdentifier returns 0 for a name it cannot find.
                    String resPkgName = getPackageName();
                    int[] sysIcon = new int[3];
                    sysIcon[0] = getResources().getIdentifier("tvguide_tv", "drawable", resPkgName);
                    sysIcon[1] = getResources().getIdentifier("tvguide_radio", "drawable", resPkgName);
                    sysIcon[2] = getResources().getIdentifier("", "drawable", resPkgName);
                    for(int i = 0; i < size; i++)
                    {
                        jso = (JSONObject) jsa.get(i);

                        id = JSONUtils.optString(jso, "sys_program_id");
                        if(id.equals(""))
                        {
                            // 番組IDのないものは表示しない
                            continue;
                        }

                        title = JSONUtils.optString(jso, "name");
                        // message_layout_id is given "0" as its default here, and the confirm
                        // button treats "0" as the standard message screen.
                        layout_id = JSONUtils.optString(jso, "message_layout_id", "0");
                        day = JSONUtils.optString(jso, "dayofweek");
                        rd = ListViewAdapterProgram.changeNullToEmptyString(JSONUtils.optString(jso, "tv_rd", "0"));

                        // tv_rd picks the row's icon and background colour. Example: "R" gives
                        // sysIcon[1] with "#ffccff". Any value other than "TV" or "R", including
                        // the "0" default, falls through to the white default row.
                        switch(rd)
                        {
                        case "TV":
                            programDataList.add(new ProgramData(id, title, day, sysIcon[0], "#deebf7", layout_id));
                            break;
                        case "R":
                            programDataList.add(new ProgramData(id, title, day, sysIcon[1], "#ffccff", layout_id));
                            break;
                        default:
                            programDataList.add(new ProgramData(id, title, day, sysIcon[2], "#ffffff", layout_id));
                            break;
                        }
                    }

                    // Reached only when the whole array parsed; a JSONException part-way through
                    // discards the rows built so far and shows the server error dialog.
                    initSpinner_program(programDataList);
                }
                catch(JSONException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                    createServerErrorDialog().show();
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * With no rows the spinner is never assigned and the no-program dialog ends the screen.
     * Otherwise the spinner shows the rows, and its first item becomes the initial selection.
     */
    private void initSpinner_program(ArrayList<ProgramData> programDataList)
    {
        SpinnerAdapter spAdapter = new ListViewAdapterProgram(LayoutInflater.from(getApplicationContext()), programDataList);
        if(spAdapter.getCount() < 1)
        {
            showNoProgramAlertDialog();
        }
        else
        {
            mSpinner_program = findViewById(R.id.msg_program_sp);
            mSpinner_program.setAdapter(spAdapter);
            // Both callbacks do nothing; the confirm button reads getSelectedItem directly when
            // pressed.
            mSpinner_program.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                }

                @Override
                public void onNothingSelected(AdapterView parent)
                {
                }
            });
        }
    }

    /**
     * Non-cancelable; OK finishes the activity, since there is nothing the user could choose.
     */
    private void showNoProgramAlertDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_error);
        builder.setMessage("投稿先に選べる番組がありません。");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MessageProgramActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Acts only on ACTION_DOWN: the menu key is swallowed, and back finishes the activity without
     * the analytics event the back button logs. All other events go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU)
            {
                return true;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
