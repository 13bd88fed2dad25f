/*
 * Supplies the intro screen pages to a ViewPager. Each page is inflated from one shared layout and
 * filled from the list entry at the same index, whose fields are reused for text and resource ids.
 * Position 5 is the video page: it shows a muted, looping raw-resource video through the adapter's
 * single ExoPlayer and hides the image and text views, and every other position does the opposite.
 * Each page is keyed by its own root view, which instantiateItem adds and destroyItem removes.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.ui.IntroScreenActivity;

import app.kiosk.KioskState;

import java.util.List;

/**
 * Pager adapter for the pages of IntroScreenActivity
 */

public class IntroPagerAdapter extends PagerAdapter {

    public Context context;
    public final List<WifiNetworkInfo> pages;
    public final ExoPlayer player;
    /**
     * Reassigned on every instantiateItem, so it holds the player view of the page inflated last,
     * which need not be the video page.
     */
    public PlayerView playerView;
    /**
     * Set active by IntroPageChangeListener while the video page (position 5) is scrolled to,
     * except during QR code enrolment.
     */
    public final KioskState idleCheckTask = new KioskState();

    /**
     * @param context context used to inflate the pages
     * @param pages content of the pages
     */

    public IntroPagerAdapter(Context context, List<WifiNetworkInfo> pages) {

        this.context = context;
        this.pages = pages;
        // One player serves the adapter for its whole life, built with adaptive track selection.
        // Each time page 5 is built, it is prepared again with a new source.
        player = new ExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory())).build();

    }

    /**
     * @return number of pages
     */

    @Override
    public int getCount() {
        // Page count is the list size, so position 5, and with it the video page, only exists when
        // the list has at least six entries.
        return pages.size();
    }

    /**
     * Method to check view from an object
     * @param view page view
     * @param object page object
     * @return whether the view is the page object
     */

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, which is exactly what instantiateItem returns.
        return view == object;
    }

    /**
     * Method to remove object
     * @param container parent of the page
     * @param position page position
     * @param object page view
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Inflates the page at the given position; page 5 shows the intro video
     * @param container parent of the page
     * @param position page position
     * @return the inflated page view
     */

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root params are not applied until addView below
        // places the page in the container.
        final View itemView = inflater.inflate(R.layout.intro_screen_layout,null);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.intro_image);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.intro_icon);
        TextView titleView = (TextView) itemView.findViewById(R.id.intro_title);
        TextView messageView = (TextView) itemView.findViewById(R.id.intro_message);
        TextView message2View = (TextView) itemView.findViewById(R.id.message2);
        Guideline guideline = (Guideline) itemView.findViewById(R.id.guideline5);
        TextView videoPageTitleView = (TextView) itemView.findViewById(R.id.intro_video_page_text);
        TextView videoPageMessageView = (TextView) itemView.findViewById(R.id.intro_video_page_text2);
        View viewRoundedCorners = itemView.findViewById(R.id.intro_rounded_corner_view);
        playerView = itemView.findViewById(R.id.intro_video);

        // At position 5, the entry's key and value fill the two video page texts instead of the
        // usual fields.
        if(position == 5) {

            videoPageTitleView.setText(pages.get(position).key);
            videoPageMessageView.setText(pages.get(position).value);

            try {
                Uri videoURL = Uri.parse("rawresource:///2131755008");
                // The DataSpec reads from offset 0 with length -1, meaning to the end of the
                // resource. The raw resource source is opened only so getUri returns the resolved
                // URI, and it is closed once the media source is built.
                final DataSpec uri = new DataSpec(videoURL, 0L, 0L, -1L, null, 0);
                final RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(context);
                rawResourceDataSource.open(uri);

                DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(context,"intro_video_exoplayer");
                DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
                DefaultLoadErrorHandlingPolicy tagLocationListener = new DefaultLoadErrorHandlingPolicy();
                MediaSource videoSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory, factory).setLoadErrorHandlingPolicy(tagLocationListener)
                        .setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(MediaItem.fromUri(rawResourceDataSource.getUri()));
                rawResourceDataSource.close();
                player.prepare(videoSource);

                player.setPlayWhenReady(true);
                // REPEAT_MODE_ALL loops the single video without end, and a volume of 0 keeps it
                // silent.
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                player.setVolume(0.0F);

                playerView.setPlayer(player);
                playerView.setUseController(false);
            }

            catch (Exception e){
                // Any failure building or starting the video is only logged. The visibility
                // changes below still run, so the page shows its video views either way.
                Log.e("IntroViewPage class", "Exoplayer error" + e);
            }

            videoPageTitleView.setVisibility(View.VISIBLE);
            videoPageMessageView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            viewRoundedCorners.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the hidden views' space, so the layout does not
            // shift between the two kinds of page.
            titleView.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.INVISIBLE);
            message2View.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.INVISIBLE);
        }

        // Other positions take the title from ssid and the message from password.
        if (position != 5)
        {
            titleView.setText(pages.get(position).ssid);
            messageView.setText(pages.get(position).password);
            imageView.setImageResource(pages.get(position).networkId);  // Contains image
            iconView.setImageResource(pages.get(position).priority);    // Contains icon

            videoPageTitleView.setVisibility(View.INVISIBLE);
            videoPageMessageView.setVisibility(View.INVISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            viewRoundedCorners.setVisibility(View.INVISIBLE);

            titleView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);

            // Only the first page has a second message, taken from security. GONE removes that
            // view from the layout on every other page.
            if (position == 0) {
                message2View.setText(pages.get(position).security);
                message2View.setVisibility(View.VISIBLE);
            } else {
                message2View.setVisibility(View.GONE);
            }
        }

        // In landscape, every page but the first moves the guideline to 38% of the layout.
        if((IntroScreenActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) && (position != 0))
        {
            ((ConstraintLayout.LayoutParams) guideline.getLayoutParams()).guidePercent = 0.38F;
            // Setting the same params back makes the view lay itself out again with the new
            // percentage.
            guideline.setLayoutParams(guideline.getLayoutParams());
        }

        // The page must be in the container before it is returned, since destroyItem later removes
        // this same view.
        container.addView(itemView);
        return itemView;

    }
}
