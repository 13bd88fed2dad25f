package com.velvivel.mdm.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.action.ConfigurationAdapter;
import app.action.PolicyDataManager;

/**
 * Lists the policy entries from PolicyDataManager and reports each chosen row's name and value to
 * the host through SelectionListener.
 */
public class ConfigurationListFragment extends ListFragment implements ConfigurationAdapter.ConfigurationListener
{
    /**
     * -1 equals ListView.INVALID_POSITION and means no row is activated.
     */
    public int activatedPosition = -1;
    /**
     * Never null. It starts as NO_OP_LISTENER and is reset to it in onDetach, so calls need no null
     * check.
     */
    public SelectionListener listener = NO_OP_LISTENER;
    public ConfigurationAdapter adapter;

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = NO_OP_LISTENER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PolicyDataManager data = PolicyDataManager.getInstance(getActivity());
        adapter = new ConfigurationAdapter(getActivity(), data.getPolicyList());
        // Selections made inside the adapter come back through notifyItemSelected and go on to the
        // same listener.
        adapter.listener = this;
        setListAdapter(adapter);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A context that does not implement SelectionListener is rejected with
        // IllegalStateException.
        if (!(context instanceof SelectionListener)) {
            throw new IllegalStateException("Acivity must implement fragment's callbacks.");
        }

        listener = (SelectionListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // With no saved position there is nothing to restore.
        if (savedInstanceState == null || !savedInstanceState.containsKey("activated_position")) {
            return;
        }
        int position = savedInstanceState.getInt("activated_position");
        if (position == ListView.INVALID_POSITION) {
            getListView();
            getListView().setItemChecked(activatedPosition, false);
        }
        else {
            getListView();
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // INVALID_POSITION is not saved, so the restore step finds no key and activatedPosition
        // stays -1.
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View rowView, int position, long id)
    {
        // The position indexes adapter.items directly, so the rows must stay in the same order as
        // items.
        final String name = adapter.items.get(position).type;
        final String value = adapter.items.get(position).policyId;

        activatedPosition = position;
        listener.onItemSelected(name, value);
    }

    @Override
    public void notifyItemSelected(String key, String header)
    {
        // Rows take their own taps, so the tapped row is found again to store its position.
        for (int i = 0; i < adapter.items.size(); i++) {
            if (TextUtils.equals(adapter.getKey(i), key) && TextUtils.equals(adapter.getValue(i), header)) {
                activatedPosition = i;
            }
        }
        listener.onItemSelected(key, header);
    }

    /** A dummy implementation of the {@link SelectionListener} interface that does
     *  nothing. Used only when this fragment is not attached to an activity.
     */
    public static SelectionListener NO_OP_LISTENER = new SelectionListener()
    {
        public void onItemSelected(String title,String content)
        {
        }
    };

    /** Callback the hosting activity implements to receive the selected item. */
    public interface SelectionListener
    {
        void onItemSelected(String title,String content);
    }
}
