/*
 * Walks a first-run user through six intro pages in a ViewPager, the last one a video page, and
 * then opens the next screen. On the first showing in a process, a welcome view stays up for four
 * seconds while the Next and Skip buttons slide in; the static introShown flag skips this on later
 * creations. onNextClicked advances one page and, past the last one, stores isIntroScreenOpened,
 * pauses the video and starts either the sync-service class from DeviceUtil or EnrollmentActivity.
 * The video position is saved in onPause and restored in onResume while the video page is showing,
 * and the adapter's player is released in onDestroy.
 */
package com.velvivel.mdm.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.velvivel.hexnodemdm.R;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.log.AppLogger;
import app.ui.handlers.IntroPageChangeListener;
import app.ui.handlers.WifiNetworkInfo;
import app.ui.handlers.IntroPagerAdapter;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.PreferenceStore;
import app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing the intro pages; the last page plays a video.
 */
public class IntroScreenActivity extends VelvivelBaseActivity {

    public ConstraintLayout welcomePage;
    public ViewPager pager;
    public IntroPagerAdapter pagerAdapter;
    public Button nextButton, skipButton;
    public List<WifiNetworkInfo> pages;
    /**
     * Player position and media item index saved by saveProgress; a savedTime of 0 means there is
     * nothing to resume.
     */
    public int savedPageIndex = 0;
    public long savedTime = 0;

    /**
     * Static, so these survive a recreation of the activity within the process; introShown in
     * particular stops the opening animation from replaying then.
     */
    public static int screenOrientation;
    public static int currentPage;
    public static boolean introShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_screen);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        hideStatusBar();
        welcomePage = findViewById(R.id.welcome_inflated_page);
        pager = findViewById(R.id.screen_viewPager);
        nextButton = findViewById(R.id.intro_nextButton);
        skipButton = findViewById(R.id.intro_skipButton);
        // The drawable is set only above Lollipop, and a failure to load it is logged without
        // stopping setup.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.intro_next_button_clip), null);
            }catch (Exception e){
                AppLogger.error("IntroScreenActivity", "Set Intro screen icon", e);
            }
        }

        float scale = getResources().getDisplayMetrics().density;
        if (!introShown) {
            // Both buttons start 500 px lower and transparent, then slide in over 1200 ms after a
            // 2500 ms delay. They finish at 3700 ms, just before the 4000 ms swap below reveals
            // the pager.
            skipButton.setTranslationY(500f);
            skipButton.setAlpha(0f);
            skipButton.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(1200L)
                    .setStartDelay(2500L)
                    .start();

            nextButton.setTranslationY(500f);
            nextButton.setAlpha(0f);
            nextButton.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(1200L)
                    .setStartDelay(2500L)
                    .start();

            // After 4 seconds, the welcome view gives way to the pager and buttons, and introShown
            // is set.
            new Handler(Looper.myLooper()).postDelayed(() -> {
                pager.setVisibility(View.VISIBLE);
                welcomePage.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
                introShown = true;
            }, 4000);
        } else {
            pager.setVisibility(View.VISIBLE);
            welcomePage.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
        }

        Configuration configuration = getResources().getConfiguration();
        screenOrientation = configuration.orientation;

        pages = new ArrayList<>();
        // Five pages take a title, a message, the shared background, a second message (empty
        // except on the first page) and an icon. The sixth page is built from two texts only and
        // is the video page at index 5.
        pages.add(0, new WifiNetworkInfo(this.getResources().getString(R.string.intro_title_setup_device), this.getResources().getString(R.string.intro_message_setup_device), R.drawable.intro_background_image, this.getResources().getString(R.string.intro_message2_setup_device),R.drawable.intro_icon_setup_device));
        pages.add(new WifiNetworkInfo(this.getResources().getString(R.string.intro_title_work_apps), this.getResources().getString(R.string.intro_message_work_apps), R.drawable.intro_background_image, "", R.drawable.intro_icon_work_apps));
        pages.add(new WifiNetworkInfo(this.getResources().getString(R.string.intro_title_automate_device), this.getResources().getString(R.string.intro_message_automate_device), R.drawable.intro_background_image, "", R.drawable.intro_icon_automate_devices));
        pages.add(new WifiNetworkInfo(this.getResources().getString(R.string.intro_title_easier_troubleshooting), this.getResources().getString(R.string.intro_message_easier_troubleshooting), R.drawable.intro_background_image, "", R.drawable.intro_icon_easier_troubleshooting));
        pages.add(new WifiNetworkInfo(this.getResources().getString(R.string.intro_title_easier_check_ins), this.getResources().getString(R.string.intro_message_easier_check_ins), R.drawable.intro_background_image, "", R.drawable.intro_icon_easier_check_ins));
        pages.add(new WifiNetworkInfo(this.getResources().getString(R.string.intro_video_text), this.getResources().getString(R.string.intro_video_text2)));

        pagerAdapter = new IntroPagerAdapter(this, pages);

        pager.setAdapter(pagerAdapter);
        // With six pages, a limit of 5 keeps every page created from any position, so the video
        // page is not torn down while swiping.
        pager.setOffscreenPageLimit(5);
        pager.addOnPageChangeListener(new IntroPageChangeListener(IntroScreenActivity.this));

        nextButton.setOnClickListener(this::onNextClicked);

        // On the last page, index 5, Next reads Let's Go! and Skip is hidden; any other page
        // restores both.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == pages.size() - 1) {
                    nextButton.setText("Let's Go!");
                    skipButton.setVisibility(View.INVISIBLE);

                } else {
                    nextButton.setText("Next");
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        skipButton.setOnClickListener(view -> {
            // pages.size() is one past the last index, and ViewPager clamps it to the last page,
            // so Skip jumps to the video page.
            pager.setCurrentItem(pages.size());
            skipButton.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * Moves to the next page; after the last page, opens the next screen.
     *
     * @param view View that was clicked.
     */
    public void onNextClicked(View view) {
        // Trace with six pages: on page 4, Next moves to 5 and hides Skip. On page 5, it asks for
        // 6, which ViewPager clamps to 5, while currentPage holds 6 and the leave branch runs.
        currentPage = pager.getCurrentItem();
        if (currentPage < pages.size()) {
            currentPage++;
            pager.setCurrentItem(currentPage);
        }
        if (currentPage == pages.size()) {
            // Marks the intro as seen, resets introShown so a later intro animates again, and
            // pauses the video before handing over.
            PreferenceStore preferenceStore = PreferenceStore.create(getApplicationContext());
            preferenceStore.putBoolean("isIntroScreenOpened", true);
            introShown = false;
            saveProgress();
            Intent intent = null;
            // The sync-service class from DeviceUtil is preferred as the next screen, with
            // EnrollmentActivity used when it is null; this screen finishes either way.
            Class syncServiceClass = DeviceUtil.getSyncServiceClass();
            if (syncServiceClass != null) {
                intent = new Intent(this, syncServiceClass);
            }
            else {
                intent = new Intent(this, EnrollmentActivity.class);
            }
            startActivity(intent);
            finish();
        }
        if (currentPage == pages.size() - 1) {
            skipButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideStatusBar() {
        // The full-screen window flag is applied only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void saveProgress() {
        // Saves the player's position and item index, then pauses it; called on pause and when
        // leaving through Next.
        savedTime = pagerAdapter.player.getCurrentPosition();
        savedPageIndex = pagerAdapter.player.getCurrentMediaItemIndex();
        pagerAdapter.player.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IntroPagerAdapter adapter = this.pagerAdapter;
        // Stops, then releases, the adapter's player; onPause has already saved its position by
        // this point.
        adapter.player.stop();
        adapter.player.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes only on the video page (index 5) with a saved position, seeking to the
        // saved item and time, for example item 0 at 12000 ms, and then playing.
        if (savedTime != 0 && pager.getCurrentItem() == 5) {
            pagerAdapter.player.seekTo(savedPageIndex, savedTime);
            pagerAdapter.player.setPlayWhenReady(true);
        }
    }
}
