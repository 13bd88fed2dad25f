/*
 * Inflates the folder layout into itself and keeps the container plus four app-icon and four
 * install-icon image views. setIconSize makes the container a square of the given dp size, each of
 * the four holder views a third of that, and each install icon 7/16 of a holder. setIconSize
 * relies on the views found after inflation already having layout params.
 */
package com.velvivel.mdm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvivel.hexnodemdm.R;

import app.util.LauncherUtil;

public class FolderView extends RelativeLayout {

    public RelativeLayout folderContainer;
    /**
     * Index 0 to 3 maps to layout ids numbered 1 to 4; setIconSize walks install icons and holders
     * with the same index.
     */
    public ImageView appIcons[] = new ImageView[4];
    public ImageView installIcons[] = new ImageView[4];

    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.folder_layout, this);
        folderContainer = (RelativeLayout) findViewById(R.id.folderView);
        appIcons[0] = (ImageView) findViewById(R.id.folder_app_icon1);
        appIcons[1] = (ImageView) findViewById(R.id.folder_app_icon2);
        appIcons[2] = (ImageView) findViewById(R.id.folder_app_icon3);
        appIcons[3] = (ImageView) findViewById(R.id.folder_app_icon4);

        installIcons[0] = (ImageView) findViewById(R.id.folder_install_icon1);
        installIcons[1] = (ImageView) findViewById(R.id.folder_install_icon2);
        installIcons[2] = (ImageView) findViewById(R.id.folder_install_icon3);
        installIcons[3] = (ImageView) findViewById(R.id.folder_install_icon4);
    }

    public void setIconSize(int size){
        // Integer division truncates: if dpToPx(size) returns 200, holderSize is 66.
        int holderSize = LauncherUtil.dpToPx(size)/3;
        // Container params are changed in place, so the new size takes effect on the next layout
        // pass.
        folderContainer.getLayoutParams().width = LauncherUtil.dpToPx(size);
        folderContainer.getLayoutParams().height = LauncherUtil.dpToPx(size);
        View[] holder = new View[4];
        holder[0] = findViewById(R.id.holder1);
        holder[1] = findViewById(R.id.holder2);
        holder[2] = findViewById(R.id.holder3);
        holder[3] = findViewById(R.id.holder4);
        for(int i=0;i<4;i++) {
            ViewGroup.LayoutParams params = holder[i].getLayoutParams();
            params.width = holderSize;
            params.height = holderSize;
            holder[i].setLayoutParams(params);
            ViewGroup.LayoutParams installParams = installIcons[i].getLayoutParams();
            // Multiplying before dividing truncates only once: for holderSize 60, 60*7 = 420, and
            // 420/16 = 26.
            installParams.width = installParams.height = holderSize * 7/16;
            installIcons[i].setLayoutParams(installParams);
        }
    }
}
