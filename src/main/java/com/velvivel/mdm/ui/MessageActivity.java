/*
 * Shows a paged list of messages fetched through a background service, and loads more pages as the
 * user scrolls to the end. reloadMessages resets the paging state and calls fetchMessages, which
 * builds the request with buildRequestParams and sends it, with a new ResultCallbackReceiver, to
 * the enrollment job or service. The reply reaches onResult, which appends rows to the shared
 * messages list. The loading flag, the page counter and adapterReady are shared by these steps and
 * by the scroll listener, which starts another fetch only when no request is pending. The first
 * page request carries the locally recorded read message ids, and that record is cleared once a
 * non-empty first page is shown.
 */
package com.velvivel.mdm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import app.action.MessageAdapter;
import app.action.ResultCallbackReceiver;
import app.agent.task.MessageInfo;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;
import app.util.PrefKeys;
import app.util.PreferenceStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends VelvivelBaseActivity implements ResultCallbackReceiver.ResultListener {

    public ListView listView;
    public MessageAdapter adapter;
    /**
     * Footer row shown at the end of the list while a page loads; it is inflated once in onCreate,
     * then added and removed by the load methods.
     */
    public View loadingFooter;
    /**
     * True while a request is pending. The scroll listener starts no fetch while it is set, and
     * onResult clears it after a status 200 reply parses.
     */
    public boolean loading = false;
    /**
     * Number of the last page requested. buildRequestParams raises it before each request, so it
     * is 0 only between a reload and its first request.
     */
    public int page = 0;
    public TextView emptyView;
    /**
     * False until onResult attaches an adapter for a non-empty first page. While true, later pages
     * are shown by notifying the existing adapter instead of creating a new one.
     */
    public boolean adapterReady = false;

    /**
     * MessageInfo contain all the messages
     */
    public ArrayList<MessageInfo> messages;
    /**
     * Receiver for the latest request. Each fetch replaces it, and the listener compares against
     * it to tell current replies from stale ones.
     */
    public ResultCallbackReceiver receiver;

    /**
     * Requests the next page of messages from the service.
     */
    public void fetchMessages() {
        // Any exception while building or sending the request is discarded, and loading keeps
        // whatever value the caller gave it.
        try {
            // A new receiver for each request, so each reply can be matched to the request that
            // produced it.
            final ResultCallbackReceiver current = new ResultCallbackReceiver(new Handler());
            receiver = current;
            current.listener = new ResultCallbackReceiver.ResultListener() {
                @Override
                public void onResult(int resultCode, Bundle resultData) {
                    // Replies to a request that a reload has replaced are dropped.
                    if (receiver == current) {
                        MessageActivity.this.onResult(resultCode, resultData);
                    }
                }
            };

            Intent intent = new Intent("com.velvivel.mdm.MESSAGE_INFO");
            intent.putExtra("receiver", receiver);
            // Building the parameters here also advances page by one.
            intent.putExtra("parameter", buildRequestParams());
            // From Android O the request is queued with JobIntentService.enqueueWork, using the
            // same job id as the other requests in these files. Older versions start the service
            // directly, with the intent's class set explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobIntentService.enqueueWork(this, EnrollmentJobService.class, 927541, intent);
            } else {
                intent.setClass(this, EnrollmentService.class);
                startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the JSON text of the request: the device UDID, the page number, a requestType of 1
     * and, on the first page only, the stored read ids. Example: right after reloadMessages page
     * is 0, so this call sends page 1 with readMessages; the next scroll fetch sends page 2 and
     * leaves readMessages null.
     */
    public final String buildRequestParams() {
        JSONObject msgJson = new JSONObject();

        // Incremented before use, so each call both advances the page and reports it. Calling this
        // without sending a request still uses up a page number.
        page = page + 1;

        try {
            msgJson.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
            msgJson.put("page", page);
            msgJson.put("requestType", 1);

            String readStatus = null;

            // Read ids go only with page 1, which is the request made on every reload.
            if (page == 1) {
                try{
                    Context context = getApplicationContext();
                    SharedPreferences prefEncr = null;
                    SharedPreferences prefNormal = null;

                    // Device-protected storage exists from Android N. Credential-protected
                    // preferences are read only when the user is unlocked, so either handle can
                    // stay null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        prefEncr = PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext());
                    }
                    if (!DeviceUtil.isUserLocked(context)) {
                        prefNormal = PreferenceManager.getDefaultSharedPreferences(context);
                    }

                    String list = null;

                    // The device-protected copy is used when PrefKeys reports the key as known and
                    // that storage exists; otherwise the normal preferences are used if they could
                    // be opened.
                    if (PrefKeys.isKnownKey("readMessageList") && prefEncr != null) {
                        list = prefEncr.getString("readMessageList", null);
                    } else if (prefNormal != null) {
                        list = prefNormal.getString("readMessageList", null);
                    }

                    if (list != null) {
                        // Parsing and re-serializing checks that the stored text is a JSON array.
                        // Bad text throws into the empty catch and leaves readStatus null.
                        JSONArray readJsonArray = new JSONArray(list);
                        readStatus = readJsonArray.toString();
                    }

                }catch(Exception ex){
                }
            }

            // org.json removes a key when its value is null, so later pages, or a missing list,
            // send no readMessages field.
            msgJson.put("readMessages", readStatus);
        } catch (Exception e) {
            // A failure here still returns whatever fields were added before it.
            Log.d("MessageActivity", "message parameter exception ");
        }

        return msgJson.toString();
    }

    /**
     * Restarts paging from the first page with a new, empty messages list, and calls showProgress
     * before sending the request.
     */
    public final void reloadMessages() {
        try {
            page = 0;
            adapterReady = false;
            // Set before the request so the scroll listener cannot start a second fetch in the
            // meantime.
            loading = true;

            // The views are looked up here, so onCreate must call this before it uses listView.
            listView = (ListView) findViewById(R.id.msgList);
            emptyView = (TextView)findViewById(android.R.id.empty);
            messages = new ArrayList<>();
            showProgress("Loading...", true);
            // Removing the footer first keeps it from being added twice when a reload happens
            // while it is still attached.
            listView.removeFooterView(loadingFooter);
            listView.addFooterView(loadingFooter);

            fetchMessages();
        } catch (Exception e) {
        }
    }

    /**
     * Handles replies from the service. Only resultCode 1 is acted on: status 200 adds rows, 500
     * and 501 show alerts, and any other status is ignored.
     */
    @Override
    public void onResult(final int resultCode, final Bundle resultData) {

         if (resultCode == 1) {
            int statusCode = resultData.getInt("statusCode");

            if (statusCode == 200) {
                try {
                    JSONArray msgJson = new JSONArray(resultData.getString("response"));
                    JSONObject jObject;
                    MessageInfo msgInfo;

                    // Each element is parsed on its own, so a row with a missing or mistyped field
                    // is logged and skipped without losing the rest.
                    for (int i = 0; i < msgJson.length(); i++) {
                        try {
                            jObject = msgJson.getJSONObject(i);
                            msgInfo = new MessageInfo(jObject.getString("technician"),
                                    jObject.getInt("technician_id"), jObject.getString("message"),
                                    jObject.getInt("status"), jObject.getString("created_time"),
                                    jObject.getInt("message_id"));
                            messages.add(msgInfo);
                        } catch (Exception e) {
                            Log.d("MessageActivity", "message json exception ", e);
                        }
                    }

                    // Reached only when the response parsed as a JSON array. Clearing loading here
                    // lets the scroll listener fetch again.
                    listView.removeFooterView(loadingFooter);
                    loading = false;

                    // Later pages append to the same list the adapter holds, so a notify is enough
                    // to show them.
                    if (adapterReady) {
                        adapter.notifyDataSetChanged();
                    } else {
                        dismissProgress();

                        // An empty first page leaves adapterReady false and shows the empty view
                        // in place of an adapter.
                        if (messages.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);

                            listView.setAdapter(null);
                            listView.setEmptyView(emptyView);
                        } else {
                            try {
                                emptyView.setVisibility(View.GONE);

                                // The adapter is given the messages list itself, so rows appended
                                // later appear after notifyDataSetChanged.
                                adapter = new MessageAdapter(MessageActivity.this, R.layout.single_message_row, messages);
                                listView.setAdapter(adapter);
                                // The read ids went out with this first page's request, so
                                // clearing them after a successful first page means they are sent
                                // only once.
                                adapterReady = true;

                                // Clear the locally stored read message ids
                                new PreferenceStore(getApplicationContext()).remove("readMessageList");
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (OutOfMemoryError ex){
                    Log.d("MessageActivity", "OutOfMemoryError exception ");
                } catch (JSONException e) {
                    Log.d("MessageActivity", "JSONException  ");
                } catch (Exception ex){
                    Log.d("MessageActivity", "Exception exception ");
                }
                // Runs after every status 200 reply, including the catch paths, so the progress
                // indicator is dismissed even when parsing fails.
                dismissProgress();
               } else if (statusCode == 500) {
                // Network error occured
                dismissProgress();
                showAlert("Network error occurred");
            } else if (statusCode == 501) {
                dismissProgress();
                Log.e("MessageActivity", "Network ERROR");
                showAlert("Certificate error occurred");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        final LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated before reloadMessages, which adds it to the list.
        loadingFooter = li.inflate(R.layout.loading_bar, null);

        // This also assigns listView, which the listeners below need.
        reloadMessages();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                try {
                    MessageInfo mInfo = adapter.getItem(position);
                    // The read flag is taken before the details screen opens; that screen records
                    // an unread message as read.
                    int readStatus = mInfo.readStatus;

                    Intent i = new Intent(MessageActivity.this, MessageDetailsActivity.class);
                    i.putExtra("messageData", adapter.getItem(position));
                    startActivity(i);

                    // update message status after reading
                    if (readStatus == 1) { // 1 - unread, 2 - read
                        // Only the local copy is marked read here, so the row redraws at once.
                        adapter.getItem(position).readStatus = 2;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Triggers when the last row, which may be the footer, is visible and no request
                // is pending.
                if (!loading && (view.getLastVisiblePosition() == totalItemCount - 1)) {
                    // Goes on only while the list holds at least page*50 rows. Example: page 1
                    // brought 50 rows, 50 >= 50, so page 2 is requested; had it brought 30 rows,
                    // 30 < 50 and no further fetch starts.
                    if ((listView.getCount() >= page * 50)) {
                        try {
                            // Set before fetching, so further scroll callbacks during the request
                            // do nothing.
                            loading = true;
                            listView.addFooterView(loadingFooter);
                            fetchMessages();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The location action from the shared menu is hidden on this screen.
        MenuItem locationItem = menu.findItem(R.id.action_location);
        locationItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sync reloads from page 1 and then spins the view found by the item id. If that view is
        // missing, the exception is caught after the reload has already started.
        if (id == R.id.action_sync_now) {
            try {
                reloadMessages();
                View view = findViewById(id);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_sync);
                view.startAnimation(anim);
            } catch (Exception e) {
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
