/*
 * Shows one message passed in the messageData extra and, if it is still unread, records it as
 * read. When DeviceUtil.isWorkApp holds, the message's JSON is sent to the enrollment job or
 * service as a MESSAGE_INFO_UPDATE request with no receiver. Otherwise its id is appended to the
 * readMessageList preference, which MessageActivity sends with its first page request and clears
 * afterwards.
 */
package com.velvivel.mdm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import app.agent.task.MessageInfo;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import org.json.JSONArray;

public class MessageDetailsActivity extends VelvivelBaseActivity {

    /**
     * Id of the shown message, kept so the read-list check below can compare against it.
     */
    public int messageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_message);
        // The messageData extra is required, since every field used below is read from it.
        MessageInfo messageInfo = (MessageInfo) getIntent().getParcelableExtra("messageData");
        TextView txtMsg, txtTime;

        txtMsg = (TextView) findViewById(R.id.txtMsg);
        txtTime = (TextView) findViewById(R.id.txtTime);

        messageId = messageInfo.messageId;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title comes from the message's messageType.
        toolbar.setTitle(messageInfo.messageType);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Only unread messages (status 1) are recorded; read ones (status 2) are just displayed.
        if(messageInfo.readStatus == 1) {
            if (DeviceUtil.isWorkApp(this)) {
                // Update message info status
                try {
                    Log.e("MessageInfo", "update read status");
                    // No receiver is attached, so this update gets no reply on this screen.
                    Intent readStatusIntent = new Intent("com.velvivel.mdm.MESSAGE_INFO_UPDATE");
                    readStatusIntent.putExtra("parameter", messageInfo.toJson());

                    // Same routing as the other requests: a queued job from Android O, a direct
                    // service start before it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, readStatusIntent);
                    } else {
                        readStatusIntent.setClass(this, EnrollmentService.class);
                        startService(readStatusIntent);
                    }
                } catch (Exception ex) {
                    //ignored
                }
            } else {
                try{
                    Context context = getApplicationContext();
                    SharedPreferences prefEncr = null;
                    SharedPreferences prefNormal = null;

                    // The list is read the same way MessageActivity reads it, with either storage
                    // handle possibly null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        prefEncr = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
                    }
                    if (!DeviceUtil.isUserLocked(context)) {
                        prefNormal = PreferenceManager.getDefaultSharedPreferences(context);
                    }

                    String list = null;

                    if (PrefKeys.isKnownKey("readMessageList") && prefEncr != null) {
                        list = prefEncr.getString("readMessageList", null);
                    } else if (prefNormal != null) {
                        list = prefNormal.getString("readMessageList", null);
                    }

                    boolean isExit = false;

                    JSONArray readJsonArray = new JSONArray();

                    // Read data in Array
                    if (list != null) {
                        // A stored list that fails to parse throws to the catch, and nothing is
                        // written.
                        readJsonArray = new JSONArray(list);

                        for (int i = 0; i < readJsonArray.length(); i++) {
                            // messageId is boxed to Integer for equals, so a stored element
                            // matches only if it parsed as an Integer with the same value.
                            if (readJsonArray.get(i).equals(messageId)) {
                                isExit = true;
                                break;
                            }
                        }
                    }

                    // The id is appended only when absent, so reopening a message adds no
                    // duplicates. Example: stored [4,7] with id 9 becomes [4,7,9], while id 7
                    // leaves the list unchanged.
                    if (!isExit) {
                        // Add new message data to Array
                        readJsonArray.put(messageId);

                        new PreferenceStore(getApplicationContext()).putString("readMessageList", readJsonArray.toString());
                    }

                }catch(Exception ex){
                    Log.d("MessageDetailsActivity", "saveReadStatus ");
                }
            }
        }

        txtMsg.setText(messageInfo.body);
        // The time line is formatted by DeviceUtil from messageInfo.sender.
        txtTime.setText(DeviceUtil.formatTimestamp(messageInfo.sender, 1));
    }
}
