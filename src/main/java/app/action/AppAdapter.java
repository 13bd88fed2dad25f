/*
 * Binds a list of AppItem entries into launcher tiles, each shown as an invisible drop
 * placeholder, a folder preview of up to four icons, or a single icon whose badge or spinner
 * reflects shortcut, widget and download state. A long-press outside edit mode records
 * selectedPosition and selectedView and reveals the remove button; clearSelection or a later tap
 * undoes that. During dragging, moveItem reorders items. The holder's onItemChanged and
 * callbackEventFromStartAnimation merge a dropped item into a folder by rewriting items and
 * refreshing the whole list. All clicks are routed to the shared ItemClickListener.
 */
package app.action;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.LauncherActivity;
import com.velvivel.mdm.views.CircularImageView;
import com.velvivel.mdm.views.FolderView;

import app.agent.task.AppItem;
import app.kiosk.util.KioskHelper;
import app.common.StringUtils;
import app.ui.callback.ItemChangeListener;
import app.ui.callback.ItemClickListener;
import app.ui.callback.SelectionCallbackMarker;
import app.ui.callback.ViewCallbackMarker;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.LauncherUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the launcher's app items and folders.
 */
public class AppAdapter extends RecyclerView.Adapter implements SelectionCallbackMarker {
    public Context context;
    public List<AppItem> items;
    public ItemClickListener listener;
    public int selectedPosition;
    public View selectedView;
    public boolean editable;
    public int thumbSize = 48;
    public int viewMode;
    public String textSizeMode;
    public int textColor;
    public Drawable defaultIcon;

    /**
     * Font size and colour are read once here, so a later settings change only shows on a new
     * adapter. The starting value of thumbSize is replaced by the launcher icon size, and a
     * selectedPosition of -1 means nothing is selected.
     */
    public AppAdapter(Context context, List<AppItem> appList, ItemClickListener listener, boolean isEdit, int viewMode) {
        this.context = context;
        this.items = appList;
        this.listener = listener;
        this.thumbSize = LauncherUtil.getAppIconSize(context);
        this.editable = isEdit;
        this.selectedPosition = -1;
        this.viewMode = viewMode;
        this.textSizeMode = KioskUtil.getFontSize(VelvivelApplication.context);
        this.textColor = KioskUtil.getFontColor(VelvivelApplication.context);
        this.defaultIcon = Resources.getSystem().getDrawable(android.R.mipmap.sym_def_app_icon);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.app_item, viewGroup, false);
        RecyclerView.ViewHolder viewHolder = new AppViewHolder(view);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final AppViewHolder appHolder = (AppViewHolder)holder;
        final AppItem appItem = items.get(position);

        // type 11: drop-space placeholder, drawn invisible
        if (appItem.type == 11) {
            holder.itemView.setAlpha(0);
        } else {
            // Holders are recycled, possibly from a placeholder row, so visibility, alpha and
            // animation are reset before drawing.
            final CharSequence label = appItem.name;
            LauncherUtil.setIconSize(appHolder, thumbSize);
            appHolder.itemView.clearAnimation();
            appHolder.itemView.setVisibility(View.VISIBLE);
            appHolder.itemView.setAlpha(1f);
            appHolder.label.setText(label);
            appHolder.label.setSelected(true);
            appHolder.label.setTextColor(textColor);
            // The switch throws if textSizeMode is null. Any value other than "large" or "medium"
            // gets the 14sp default.
            switch (this.textSizeMode) {
                case "large":
                    appHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    break;

                case "medium":
                    appHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    break;

                default:
                    appHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    break;
            }
            // type 9: folder
            if (appItem.type == 9) {
                appHolder.appView.setVisibility(View.GONE);
                appHolder.folderView.setVisibility(View.VISIBLE);
                FolderView folderView = appHolder.folderView;
                List<AppItem> folderApps = appItem.folderApps;
                // The icon and installIcons arrays of FolderView are indexed up to 3, so they must
                // hold at least four slots.
                int size = folderApps.size();
                // The folder preview shows the icons of up to four apps
                for (int i = 0; i < Math.min(size, 4); i++) {
                    folderView.appIcons[i].setVisibility(View.VISIBLE);
                    AppItem folderApp = folderApps.get(i);
                    ImageView iconView = folderView.appIcons[i];
                    Drawable folderIcon = null;
                    // Any exception while resolving a shortcut thumbnail leaves folderIcon null,
                    // and the enterprise drawable is used below.
                    try {
                        if (!folderApp.isShortcut()) {
                            folderIcon = folderApp.icon;
                        } else if (!KioskHelper.thumbnailExists(KioskHelper.thumbnailFileName(folderApp.iconId, folderApp.shortcutType))) {
                            int resId;
                            if (folderApp.shortcutType == 1) {
                                resId = R.drawable.ic_pdf_small;
                            } else if (folderApp.shortcutType == 2) {
                                resId = R.drawable.ic_video_default_small;
                            } else {
                                resId = R.drawable.ic_file_default_small;
                            }
                            if (resId != 0) {
                                folderIcon = ContextCompat.getDrawable(context, resId);
                            }
                        } else {
                            Object thumbnail = KioskHelper.getThumbnailIcon(folderApp.iconId, folderApp.shortcutType);
                            if (thumbnail instanceof Uri) {
                                Uri uri = (Uri) thumbnail;
                                // The stream is closed in the finally block even when decoding
                                // fails, and close errors are ignored.
                                InputStream stream = context.getContentResolver().openInputStream(uri);
                                try {
                                    folderIcon = Drawable.createFromStream(stream, uri.toString());
                                } finally {
                                    if (stream != null) {
                                        try {
                                            stream.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            } else if (thumbnail instanceof Drawable) {
                                folderIcon = (Drawable) thumbnail;
                            }
                        }
                    } catch (Exception ex) {
                        folderIcon = null;
                    }
                    if (folderIcon == null) {
                        folderIcon = context.getResources().getDrawable(R.drawable.enterprise);
                    }
                    iconView.setImageDrawable(folderIcon);
                    // The install badge shows only for a completed item that is unselected or not
                    // visible.
                    if (folderApp.isComplete() && (!folderApp.isSelected() || !folderApp.visible)) {
                        folderView.installIcons[i].setVisibility(View.VISIBLE);
                    } else {
                        folderView.installIcons[i].setVisibility(View.INVISIBLE);
                    }
                }
                // Hides the slots the folder has no apps for. With two apps, slots 2 and 3 are
                // hidden; with four or more, the loop does not run.
                for (; size < 4; size++) {
                    folderView.installIcons[size].setVisibility(View.INVISIBLE);
                    folderView.appIcons[size].setVisibility(View.INVISIBLE);
                }
            } else {
                appHolder.appView.setVisibility(View.VISIBLE);
                appHolder.folderView.setVisibility(View.GONE);
                appHolder.icon.setVisibility(View.VISIBLE);
                // Badge and spinner start hidden on every bind, so each branch below only turns on
                // what its state needs.
                appHolder.updateBadge.setVisibility(View.INVISIBLE);
                appHolder.progressBar.setVisibility(View.INVISIBLE);
                if (appItem.isWebLink()) {
                    appHolder.icon.setImageDrawable(appItem.icon);
                } else if (appItem.isShortcut()) {
                    // A thumbnail can come back as a Uri or a Drawable; a null result leaves
                    // whatever image the recycled view held.
                    if (KioskHelper.thumbnailExists(KioskHelper.thumbnailFileName(appItem.iconId, appItem.shortcutType))) {
                        Object icon = KioskHelper.getThumbnailIcon(appItem.iconId, appItem.shortcutType);
                        if (null != icon) {
                            if (icon instanceof Uri)
                                appHolder.icon.setImageURI((Uri) icon);
                            else if (icon instanceof Drawable)
                                appHolder.icon.setImageDrawable((Drawable) icon);
                        }
                    } else {
                        int resId = KioskHelper.getFileTypeIcon(8, appItem.shortcutType);
                        if (resId != 0) {
                            appHolder.icon.setImageResource(resId);
                        }
                    }
                } else if (appItem.isWidget() && !appItem.isSelected()) {
                    // An unselected widget whose package is enabled and missing from
                    // downloadedPackages shows its icon with the update badge. Otherwise the icon
                    // is hidden behind the spinner.
                    if(appItem.enabled && !LauncherActivity.downloadedPackages.contains(appItem.identifier)){
                        appHolder.icon.setImageDrawable(appItem.icon);
                        appHolder.updateBadge.setVisibility(View.VISIBLE);
                    }else {
                        appHolder.icon.setVisibility(View.INVISIBLE);
                        appHolder.progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (appItem.isWidget() && appItem.isSelected() && appItem.isDownloading()) {
                    appHolder.icon.setImageDrawable(appItem.icon);
                    appHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    appHolder.icon.setTag(appItem);
                    // For ordinary apps, a completed but not visible item gets the badge, and a
                    // downloading item shows the spinner instead of its icon.
                    if (!appItem.visible && appItem.isComplete()) {
                        Log.d("AppAdapter", StringUtils.startMessage("completed or not started downloading ").append(appItem.identifier).toString());
                        appHolder.icon.setImageDrawable(appItem.icon);
                        appHolder.updateBadge.setVisibility(View.VISIBLE);
                    } else if (appItem.isDownloading()) {
                        Log.d("AppAdapter", StringUtils.startMessage("downloading ").append(appItem.identifier).toString());
                        appHolder.icon.setVisibility(View.INVISIBLE);
                        appHolder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("AppAdapter", StringUtils.startMessage("normal case").append(appItem.identifier).toString());
                        appHolder.icon.setImageDrawable(appItem.icon);
                    }
                }
            }

            // The remove button starts hidden on each bind, and only the long-press handler shows
            // it. A new listener is bound to this holder each time.
            appHolder.removeButton.setVisibility(View.INVISIBLE);
            appHolder.removeButton.setOnClickListener(new RemoveClickListener(this, appHolder));
        }
    }

    /**
     * Implementation to swap the items in list
     */
    public boolean moveItem(int fromPosition, int toPosition, boolean justUpDown) {
        // With justUpDown the reordering is handed to LauncherUtil and nothing is notified here;
        // otherwise the list is shifted and notifyItemMoved is called. The method returns true in
        // both cases.
        if (justUpDown) {
            LauncherUtil.updateItemPositions(items, fromPosition, toPosition, context);
        } else {
            try {
                // The copy keeps the old order while items is overwritten in place. Example:
                // [A,B,C,D,E] moved from 1 to 3 sets items[1]=C, items[2]=D, then items[3]=B,
                // giving [A,C,D,B,E]. Moved from 3 to 1, it gives [A,D,B,C,E].
                List<AppItem> shiftedList = new ArrayList<>();
                shiftedList.addAll(items);
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        items.set(i, shiftedList.get(i + 1));
                    }
                } else if (fromPosition > toPosition) {
                    for (int i = toPosition ; i < fromPosition; i++) {
                        items.set(i + 1, shiftedList.get(i));
                    }
                }
                items.set(toPosition, shiftedList.get(fromPosition));
            } catch (Exception ex) {
                // A failure is only logged, so notifyItemMoved still runs on whatever state the
                // list reached.
                StringUtils.logError(ex, StringUtils.startMessage("updateAppListPosition "), "AppAdapter");
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    /**
     * Reset the selected position
     */
    public void clearSelection() {
        // Only acts when a selection exists. selectedView is set by the long-press handler
        // together with selectedPosition, so it is non-null here.
        if (selectedPosition != -1) {
            this.selectedPosition = -1;
            ImageView removeBtn = (ImageView) selectedView.findViewById(R.id.remove_button);
            removeBtn.setVisibility(View.GONE);
            LauncherUtil.animateIconScale(selectedView, 1f);
        }
    }

    /**
     * Holds the references to the inflated item views
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements ItemChangeListener, ViewCallbackMarker {
        public TextView label;
        public ImageView icon;
        public ImageView removeButton;
        public RelativeLayout itemLayout;
        public RelativeLayout appView;
        public FolderView folderView;
        public CircularImageView animationView;
        public ImageView updateBadge;
        public ProgressBar progressBar;

        public AppViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.appLabel);
            icon = (ImageView) itemView.findViewById(R.id.appIcon);
            updateBadge = (ImageView) itemView.findViewById(R.id.updateBadge);
            progressBar = (ProgressBar) itemView.findViewById(R.id.kioskProgressBar);
            folderView = (FolderView) itemView.findViewById(R.id.folderView);
            appView = (RelativeLayout) itemView.findViewById(R.id.appView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            animationView = (CircularImageView) itemView.findViewById(R.id.animationView);
            removeButton = (ImageView) itemView.findViewById(R.id.remove_button);

            appView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode every tap opens the item. Otherwise a tap opens it only when
                    // nothing is selected, and when a selection exists the tap just dismisses it.
                    AppAdapter captured = getAdapter();
                    if (captured.editable) {
                        captured.listener.onItemClicked(itemView, captured.items.get(AppViewHolder.this.getAdapterPosition()), AppViewHolder.this.getAdapterPosition());
                    } else {
                        if (captured.selectedPosition == -1) {
                            captured.listener.onItemClicked(itemView, captured.items.get(AppViewHolder.this.getAdapterPosition()), AppViewHolder.this.getAdapterPosition());
                        } else {
                            captured.clearSelection();
                            selectedPosition = -1;
                        }
                    }
                }
            });
            folderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAdapter captured = getAdapter();
                    captured.listener.onItemClicked(itemView, captured.items.get(AppViewHolder.this.getAdapterPosition()), AppViewHolder.this.getAdapterPosition());
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On a television device the tapped item is passed on; elsewhere the listener
                    // gets a null item and position 0.
                    AppItem item = null;
                    if (DeviceUtil.isTelevision(context)){
                        AppAdapter captured = getAdapter();
                        item = captured.items.get(AppViewHolder.this.getAdapterPosition());
                    }
                    listener.onItemClicked(itemView, item, 0);
                }
            });
            appView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // In edit mode long-press is ignored. Otherwise any earlier selection is
                    // cleared first, so at most one tile is shrunk and shows the remove button.
                    // Returning true consumes the event, so no click follows.
                    if (!editable) {
                        if (AppAdapter.this.selectedPosition != -1) {
                            AppAdapter.this.clearSelection();
                        }
                        getAdapter().selectedView = itemView;
                        getAdapter().selectedPosition = AppViewHolder.this.getAdapterPosition();
                        removeButton.setVisibility(View.VISIBLE);
                        LauncherUtil.animateIconScale(itemView, 0.8f);
                    }
                    return true;
                }
            });
        }

        final AppAdapter getAdapter() {
            return AppAdapter.this;
        }

        @Override
        public void onItemChanged(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            AppAdapter captured = getAdapter();
            if (captured.items.get(source.getAdapterPosition()).type == 9) {
                LauncherUtil.toggleIconAnimation(target.itemView, false);
            } else {
                LauncherUtil.animateMergeIntoFolder(source, target, this);
            }
        }

        /**
         * The dragged item has been dropped onto another one: it goes into that folder, or both
         * go into a new folder at the target's place.
         */
        @Override
        public void callbackEventFromStartAnimation(RecyclerView.ViewHolder current, RecyclerView.ViewHolder target, android.animation.Animator animation) {
            // The target slot is written before fromIndex is removed, so toIndex still points at
            // the right entry. Removing first would shift it down by one when fromIndex < toIndex.
            // Example: dropping index 2 on index 4 creates the folder at 4, then removing 2 leaves
            // the folder at 3. The whole list is refreshed because both content and positions
            // change.
            AppAdapter captured = getAdapter();
            int fromIndex = current.getAdapterPosition();
            int toIndex = target.getAdapterPosition();
            AppItem fromItem = captured.items.get(fromIndex);
            AppItem toItem = captured.items.get(toIndex);
            if (toItem.type == 9) {
                LauncherUtil.moveItemToFolder(captured.context, fromItem, toItem, toIndex, toItem.appId);
                toItem.folderApps.add(fromItem);
            } else {
                AppItem folder = LauncherUtil.createFolder(captured.context, toIndex);
                LauncherUtil.moveItemToFolder(captured.context, fromItem, toItem, toIndex, folder.appId);
                folder.folderApps = new ArrayList<>();
                folder.folderApps.add(toItem);
                folder.folderApps.add(fromItem);
                captured.items.set(toIndex, folder);
            }
            captured.items.remove(fromIndex);
            current.itemView.setScaleX(1f);
            current.itemView.setScaleY(1f);
            LauncherUtil.toggleIconAnimation(target.itemView, false);
            captured.notifyDataSetChanged();
        }
    }
}
