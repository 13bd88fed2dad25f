/*
 * Shows a PDF one page at a time in a full-screen kiosk screen. onCreate reads the file path and
 * app id from the intent, opens the static renderer held by PdfPageLoader, counts the pages and
 * renders page 0. It also stores itself in PdfPageLoader.pdfView so the loader can reach this
 * activity. User interaction shows the page-number, next and previous controls and schedules
 * hideControlsRunnable after controlsDelay; on television devices no hide is scheduled. A
 * broadcast receiver closes the renderer and finishes on kiosk-stop or file-policy events, and may
 * reopen a changed file.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.views.ExpandingTextView;
import com.velvivel.mdm.views.ZoomLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.callback.ActionCallbackMarker;
import app.ui.callback.UserInteractionListener;
import app.ui.handlers.GoToPageListener;
import app.ui.handlers.PdfAnimationListener;
import app.ui.handlers.PdfAnimationRunnable;
import app.ui.handlers.PdfPageClickListener;
import app.ui.handlers.PreviousPageListener;
import app.util.DeviceUtil;
import app.util.PdfPageLoader;
import app.kiosk.util.KioskHelper;

import java.io.File;

/**
 * Pdf View Kiosk
 */
public class PdfViewActivity extends AppCompatActivity implements ActionCallbackMarker, UserInteractionListener {

    /**
     * Read from the "appId" intent extra and passed to DeviceUtil.getKioskAppInfo and
     * KioskHelper.openFile when a kiosk change arrives.
     */
    public String appId;
    public PdfPageLoader pdfUtil;
    public String filePath;
    public ImageView pageImageView;
    public ExpandingTextView pageNumberView, nextPageView, prevPageView;
    public Animation fadeOutAnimation;
    public Handler handler;
    public Runnable hideControlsRunnable;
    /**
     * onCreate starts with isFirstPage true and isLastPage false; showControls uses both to decide
     * which arrows appear.
     */
    public boolean isLastPage, isFirstPage;
    public View decorView;
    public ProgressBar progressBar;
    public ZoomLayout zoomLayout;
    /**
     * -1 means the renderer could not be opened or the API level is below Lollipop; in that case
     * no page is rendered. A value of 1 hides both arrows.
     */
    public int pageCount;
    public int currentPage = 0;
    /**
     * Milliseconds between the last user interaction and the posted hideControlsRunnable.
     */
    public long controlsDelay = 3000;
    /**
     * While true, onBackPressed ignores the back key; the kiosk-stop broadcast refreshes it.
     */
    public boolean isLocked = false;
    // the page image keeps its aspect ratio
    public boolean fitToScreen = true;
    /**
     * Each starts at -1 as "unknown"; applyOrientation returns without zooming while pageMaxSize
     * is still -1.
     */
    public float screenMinSize = -1, screenMaxSize = -1, pageMinSize = -1, pageMaxSize = -1;

    //track if device is a TV
    public boolean isTablet = false;

    /**
     * Cancels any pending hide and stops running animations on all three controls, then sets them
     * GONE unless the device is a television.
     */
    public static void hideControls(PdfViewActivity activity) {
        activity.handler.removeCallbacks(activity.hideControlsRunnable);
        activity.pageNumberView.clearAnimation();
        activity.nextPageView.clearAnimation();
        activity.prevPageView.clearAnimation();

        //do not hide anything on TV
        if (!activity.isTablet) {
            activity.pageNumberView.setVisibility(View.GONE);
            activity.nextPageView.setVisibility(View.GONE);
            activity.prevPageView.setVisibility(View.GONE);
        }
    }

    public static void requestHideSystemUi(PdfViewActivity activity) {
        activity.hideSystemUi();
    }

    /**
     * Hides the system UI and hides it again whenever the system bars come back.
     */
    public final void hideSystemUi() {
        int flags;
        try {
            flags = decorView.getSystemUiVisibility();
            // OR-ing keeps whatever flags were already set; immersive sticky is added only on
            // KitKat and later.
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(flags);

            // Each time the fullscreen flag is cleared the bars are hidden again; every call
            // installs a fresh listener that replaces the previous one.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Detect when the system bar is showing, we re-apply visibility.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        hideSystemUi();
                    }
                }
            });
        } catch (Exception e) {
            // Failures are only logged, so the screen may stay in normal mode.
            Log.e("PdfViewActivity", "hideSystemUI: ", e);
        }
    }

    public void showLoadError() {
        // Posted with runOnUiThread, so callers on any thread can use it to stop the spinner and
        // show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PdfViewActivity.this, "Contoso Agent cannot load the page!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On Lollipop and later, reopens the shared renderer if it is null (onStop and closePdf set it
     * to null) and starts a RenderPageTask. Below Lollipop the image view is made visible but
     * nothing is rendered.
     */
    public final void renderPage(final int pageNumber) {
        //image view should be visible while rendering page
        pageImageView.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //render the page in the background
            if (PdfPageLoader.pdfRenderer == null) {
                PdfPageLoader.openRenderer();
            }
            new PdfPageLoader.RenderPageTask(pageNumber).execute();
        }
    }

    /**
     * For more than one page, the first page shows only next, the last only previous, and middle
     * pages both. When both flags are true, the last-page block runs second and wins. The page
     * number is always shown.
     */
    public final void showControls(final long delay) {
        if (pageCount != 1) {
            if (isFirstPage) {
                prevPageView.setVisibility(View.GONE);
                prevPageView.setAnimationEnabled(false);
                nextPageView.setVisibility(View.VISIBLE);
                nextPageView.setAnimationEnabled(true);
            }

            if (isLastPage) {
                nextPageView.setVisibility(View.GONE);
                nextPageView.setAnimationEnabled(false);
                prevPageView.setVisibility(View.VISIBLE);
                prevPageView.setAnimationEnabled(true);
            }

            if (!isFirstPage && !isLastPage) {
                nextPageView.setVisibility(View.VISIBLE);
                nextPageView.setAnimationEnabled(true);
                prevPageView.setVisibility(View.VISIBLE);
                prevPageView.setAnimationEnabled(true);
            }
        }
        pageNumberView.setVisibility(View.VISIBLE);
        pageNumberView.setAnimationEnabled(true);

        //no need to handle auto hide on TV
        if (!isTablet) {
            // Removing the pending runnable first keeps at most one hide scheduled, so each call
            // restarts the full delay.
            handler.removeCallbacks(hideControlsRunnable);
            handler.postDelayed(hideControlsRunnable, delay);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the kiosk is locked.
        if (!isLocked) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        appId = getIntent().getStringExtra("appId");

        //store tv state
        isTablet = DeviceUtil.isTelevision(this);

        //get screen sizes
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Max and min make the values independent of the current orientation, e.g. 1080x1920 gives
        // max 1920 and min 1080 either way.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenMaxSize = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        screenMinSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);

        progressBar = (ProgressBar) findViewById(R.id.pdfPageProgress);
        decorView = getWindow().getDecorView();
        filePath = getIntent().getStringExtra("path");
        isLastPage = false;
        isFirstPage = true;
        pdfUtil = new PdfPageLoader(filePath);
        // Static link back to this activity, set before any rendering starts.
        PdfPageLoader.pdfView = this;
        // Any failure while opening or counting pages leaves pageCount at -1, which triggers the
        // load error below and skips rendering.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (PdfPageLoader.pdfRenderer == null) {
                    PdfPageLoader.openRenderer();
                }
                pageCount = PdfPageLoader.pdfRenderer.getPageCount();
            } else {
                pageCount = -1;
            }
        } catch (Exception e) {
            Log.e("PdfUtil", "getMaxPages: ", e);
            pageCount = -1;
        }
        pageImageView = findViewById(R.id.pdfPageView);
        pageNumberView = findViewById(R.id.pageNumber);
        nextPageView = findViewById(R.id.nextPage);
        prevPageView = findViewById(R.id.prevPage);
        zoomLayout = findViewById(R.id.zoomLayout);
        pageNumberView.setAnimationDirection(ExpandingTextView.AnimationDirection.RIGHT);
        nextPageView.setAnimationDirection(ExpandingTextView.AnimationDirection.RIGHT);
        prevPageView.setAnimationDirection(ExpandingTextView.AnimationDirection.LEFT);
        pageNumberView.setAnimationEnabled(false);
        nextPageView.setAnimationEnabled(false);
        prevPageView.setAnimationEnabled(false);

        // A single page leaves isFirstPage and isLastPage both true, so showControls leaves the
        // hidden arrows alone.
        if (pageCount == 1) {
            //hide previous and next page buttons
            prevPageView.setVisibility(View.GONE);
            nextPageView.setVisibility(View.GONE);
            isLastPage = true;
        } else if(pageCount == -1) {
            showLoadError();
        }

        //create animation for hiding controls
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        //create handler for control display timer and assigning delay
        handler = new Handler();
        hideControlsRunnable = new PdfAnimationRunnable(this);

        //check if device is in locked mode
        isLocked = DeviceUtil.isKioskLocked(this);

        zoomLayout.setClickListener(this);

        // The fade-out listener and the three click listeners all receive this activity, which
        // gives them access to the public fields above.
        fadeOutAnimation.setAnimationListener(new PdfAnimationListener(this));

        nextPageView.setOnClickListener(new PdfPageClickListener(this));

        prevPageView.setOnClickListener(new PreviousPageListener(this));

        pageNumberView.setOnClickListener(new GoToPageListener(this));

        //hide system UI to avoid distraction
        hideSystemUi();

        //render page on screen
        if (pageCount != -1) {
            // currentPage is still 0 here, so the first page is shown.
            renderPage(currentPage);
        }

        //register receiver for kiosk stop and file policy removal events
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvivel.launcher.stop");
        filter.addAction("com.velvivel.FILE_MANAGEMENT_POLICY_REMOVED");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming reapplies the zoom for the current orientation, since changes that happened
        // while the activity was stopped did not reach onConfigurationChanged.
        applyOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    //Broadcast Receiver for kiosk stop and file policy events
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On kiosk stop, the lock state is refreshed and the app entry for appId and the
            // current path decides whether to close, warn, or reopen.
            if ("com.velvivel.launcher.stop".equals(intent.getAction())) {

                //refresh whether back navigation is blocked
                isLocked = DeviceUtil.isKioskLocked(PdfViewActivity.this);

                DeviceUtil.Entry appEntry = DeviceUtil.getKioskAppInfo(appId, filePath);
                // This local filePath shadows the field; it holds the entry's name and is the path
                // checked and reopened below.
                String filePath = appEntry.name;

                switch (appEntry.changeType) {
                    case APP_REMOVED:
                        closePdf(PdfViewActivity.this);
                        break;
                    case FILE_REMOVED:
                        Toast.makeText(context, "The file is missing from this device", Toast.LENGTH_LONG).show();
                        closePdf(PdfViewActivity.this);
                        break;
                    case CHANGED:
                        // The viewer closes first in every branch. It reopens only when the file
                        // exists and count is 1 or 2, passing that count to openFile; any other
                        // count just closes.
                        closePdf(PdfViewActivity.this);
                        //check if file is available
                        if (!new File(filePath).exists()) {
                            Toast.makeText(context, "The file is missing from this device", Toast.LENGTH_LONG).show();
                        } else {
                            //display changed view
                            if (appEntry.count == 1) {
                                KioskHelper.openFile(context, filePath, 1, context.getPackageName(), appId);
                            } else if (appEntry.count == 2) {
                                KioskHelper.openFile(context, filePath, 2, context.getPackageName(), appId);
                            }
                        }
                }
            }
            else if ("com.velvivel.FILE_MANAGEMENT_POLICY_REMOVED".equals(intent.getAction())) {
                // A removed file-management policy closes the viewer without a message.
                closePdf(PdfViewActivity.this);
            }
        }
    };

    /**
     * Closes and clears the shared renderer, then finishes the activity. Exceptions are ignored,
     * including the one raised when the renderer is already null.
     */
    public static void closePdf(PdfViewActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PdfPageLoader.pdfRenderer.close();
                PdfPageLoader.pdfRenderer = null;
            } catch (Exception e) {
                // renderer may be missing or already closed
            }
        }
        activity.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing the renderer on every stop is safe to undo, because renderPage and onCreate
        // reopen it when it is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PdfPageLoader.pdfRenderer.close();
                PdfPageLoader.pdfRenderer = null;
            } catch (Exception e) {
                // renderer may be missing or already closed
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    /**
     * In landscape on a non-television device, the page is scaled so its long side fits the
     * screen's long side. Example: screen 1920x1080 and page 842x595 give scale
     * 1920*842/(1080*595) ≈ 2.516 and translateY = max(0, (842*1920/595 − 1080)/2) ≈ 818.5. Any
     * other case resets the zoom to (1, 0).
     */
    public void applyOrientation(int orientation) {
        if(pageMaxSize == -1) {
            return;
        }
        //calculate and transform according to device orientation
        if(orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
            float scale = screenMaxSize * pageMaxSize / (screenMinSize * pageMinSize);

            float translateY = Math.max(0, (pageMaxSize * screenMaxSize / pageMinSize - screenMinSize) / 2);
            zoomLayout.applyZoom(scale, translateY);
        } else {
            zoomLayout.applyZoom(1, 0);
        }
    }

    /**
     * Every touch or key on a non-television device shows the controls again and restarts the hide
     * delay.
     */
    @Override
    public void onUserInteraction() {
        //control visibility based on interaction
        if(!isTablet)
            showControls(controlsDelay);
    }
}
