/*
 * Fills one page of a launcher grid with app icons and blank cells, and forwards taps to the host
 * activity. Each fragment gets a page number from its arguments. reloadItems builds a grid of
 * blank cells sized from LauncherUtil's column and row counts, then places this page's apps at
 * their saved positions, using the portrait or landscape index depending on the current
 * orientation. A broadcast receiver that is registered in onCreate and unregistered in onDestroy
 * triggers the same rebuild. The root view is cached, so it is reused when the fragment's view is
 * recreated.
 */
package app.fragments;

import android.os.Build;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivel.mdm.views.NonScrollableGridManager;

import app.action.AppAdapter;
import app.agent.task.AppItem;
import app.agent.task.AppManager;
import app.ui.callback.ItemClickListener;
import app.ui.callback.ViewTapListener;
import app.util.LauncherUtil;

import java.util.ArrayList;
import java.util.List;

public class LauncherFragment extends Fragment implements ItemClickListener {
    public NonScrollableGridManager layoutManager;
    public ViewTapListener listener;
    public AppAdapter adapter;
    public View rootView = null;
    public int page;
    public LinearLayout frameLayout;
    public RecyclerView recyclerView;
    public List<AppItem> items=new ArrayList<AppItem>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement ViewTapListener. Any other host makes this cast throw
        // ClassCastException when the fragment attaches.
        listener = (ViewTapListener) context;
    }

    public LauncherFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // page defaults to 0 when the argument is missing, and it is the key into
        // LauncherUtil.itemsByPage and itemsByRow.
        page = getArguments().getInt("page", 0);
        getArguments().getString("title");
        Log.d("LauncherFragment","onCreate: "+page);
        IntentFilter reg = new IntentFilter();
        reg.addAction("com.velvivel.hexnodemdm.fragmentrefresh");
        // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching this receiver. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) getContext().registerReceiver(this.refreshReceiver, reg, Context.RECEIVER_NOT_EXPORTED); else getContext().registerReceiver(this.refreshReceiver, reg);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup single_col, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned again on later calls, so the grid
        // built into it survives the fragment's view being destroyed and recreated.
        if (rootView == null) {
            rootView = inflater.inflate(com.velvivel.hexnodemdm.R.layout.fragment_launcher,
                    single_col, false);
        }
        Log.d("LauncherFragment","onCreateView: "+page);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate through the same receiver field. The
        // receiver therefore stays live for the fragment's whole lifetime, not only while its view
        // exists.
        getContext().unregisterReceiver(this.refreshReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("LauncherFragment","onDestroyView: "+page);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d("LauncherFragment","onViewCreated: "+page);
        // recyclerView is set only by reloadItems, so the grid is built when the view is first
        // created. Later recreations reuse the cached rootView, which already has its adapter
        // attached.
        if (recyclerView == null) {
            reloadItems();
        }
    }

    @Override
    public void onItemClicked(View view, AppItem item, int position) {
        // A null item and a type 11 cell are treated the same way, as a tap on the empty
        // background.
        if (item == null) {
            listener.fragmentTapEvent(view);
        }else {
            // Type 11 is a blank cell
            if (item.type == 11) {
                listener.fragmentTapEvent(view);
            } else {
                listener.onItemSelected(item);
            }
        }
    }

    @Override
    public void onItemsChanged(int previousIndex, int newIndex, List<AppItem> list) {

    }

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LauncherFragment", "refreshBroadcast: " + page);
            // Rebuilds the grid from LauncherUtil's current index. Because reloadItems reads its
            // views from rootView, it depends on onCreateView having already run.
            reloadItems();
        }
    };

    /**
     * Builds the grid in three steps: a full list of blank cells, then this page's items written
     * over their positions, then a new layout manager and adapter set on the RecyclerView.
     */
    public final void reloadItems() {
        recyclerView = rootView.findViewById(com.velvivel.hexnodemdm.R.id.recycler_view);
        frameLayout=rootView.findViewById(com.velvivel.hexnodemdm.R.id.frame_layout);
        layoutManager = new NonScrollableGridManager(getContext(),
                LauncherUtil.getColumnCount(getContext()), RecyclerView.VERTICAL, false);
        final Context context = getContext();

        // Get max column count and row count
        final int columnCount = LauncherUtil.getColumnCount(context);
        final int rowCount = LauncherUtil.getRowCount(context);
        // This is the total cell count. For example, 4 columns and 5 rows give 20 blank cells,
        // indexed 0 to 19.
        final int maxColumnCount = columnCount * rowCount;

        // Initialize default item (blank cell)
        final ArrayList<AppItem> defaultItems = new ArrayList<>();
        for (int i = 0; i < maxColumnCount; i++) {
            AppItem defaultItem = new AppItem(11);
            defaultItems.add(defaultItem);
        }

        // Get item for this page
        try {
            // The page and row indexes are static in LauncherUtil and are built only when either
            // one is missing, so all page fragments share a single load of the kiosk apps.
            if (LauncherUtil.itemsByPage == null || LauncherUtil.itemsByRow == null) {
                AppManager appManager = new AppManager(context);
                List<AppItem> mItems = appManager.loadKioskApps(context, true);
                LauncherUtil.indexItems(mItems);
            }

            // Portrait reads itemsByPage and each item's gridPosition, while landscape reads
            // itemsByRow and landscapeGridPosition, so an item can sit in a different cell in each
            // orientation.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (LauncherUtil.itemsByPage.containsKey(page)) {
                    List<AppItem> mItemss = LauncherUtil.itemsByPage.get(page);

                    // Replace blank item list with icon (if available)
                    for (AppItem item : mItemss) {
                        // In a 20-cell grid, an item at gridPosition 3 replaces the blank at index
                        // 3, while an item at 20 or -1 is left out.
                        if (item.gridPosition >= 0 && item.gridPosition < defaultItems.size()) {
                            // Removing and then inserting at the same index keeps the grid size at
                            // maxColumnCount. A position at or beyond that size is skipped, and
                            // later items on this page are still placed.
                            defaultItems.remove(item.gridPosition);
                            defaultItems.add(item.gridPosition, item);
                        }
                    }
                }
            } else {
                // Device orientation is landscape. Get the items for this page using landscapeGridPosition
                if (LauncherUtil.itemsByRow.containsKey(page)) {
                    List<AppItem> mItemss = LauncherUtil.itemsByRow.get(page);

                    // Replace blank item list with icon (if available)
                    for (AppItem item : mItemss) {
                        if (item.landscapeGridPosition >= 0 && item.landscapeGridPosition < defaultItems.size()) {
                            defaultItems.remove(item.landscapeGridPosition);
                            defaultItems.add(item.landscapeGridPosition, item);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception while loading or placing items is only logged. The grid is still
            // shown, with whatever items were placed before the failure and blanks everywhere
            // else.
            Log.e("LauncherUtil","getAppInfos: "+e.getMessage());
        }
        items = defaultItems;
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AppAdapter(getContext(), items, this, true, -1);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setAdapter(adapter);

        // Taps on the layout around the grid go to fragmentTapEvent, the same handler used for
        // taps on blank cells.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.fragmentTapEvent(v);
            }
        });
    }
}
