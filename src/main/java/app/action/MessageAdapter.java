package app.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.agent.task.MessageInfo;
import app.util.DeviceUtil;
import com.velvivel.hexnodemdm.R;

import java.util.ArrayList;

/**
 * Shows MessageInfo rows. holder is a field, so it only refers to the last row filled.
 */
public class MessageAdapter extends ArrayAdapter<MessageInfo> {

    public int layoutId;
    public ArrayList<MessageInfo> messages = null;
    public LayoutInflater inflater;
    public MessageRowHolder holder;

    public MessageAdapter(Activity context, int resource, ArrayList<MessageInfo> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = resource;
        messages = objects;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        try {
            // Views are looked up once per inflated row and cached in the view's tag.
            if (view == null) {
                holder = new MessageRowHolder();
                view = inflater.inflate(layoutId, null);
                holder.senderIcon = view.findViewById(R.id.ivSender);
                holder.messageView = view.findViewById(R.id.txt_msg);
                holder.technicianView = view.findViewById(R.id.technician);
                holder.timeView = view.findViewById(R.id.msg_time);

                view.setTag(holder);
            } else {
                holder = (MessageRowHolder) view.getTag();
            }

            holder.senderIcon.setImageResource(R.drawable.ic_account_circle_black_24dp);
            holder.messageView.setText(messages.get(position).body);
            holder.technicianView.setText(messages.get(position).messageType);
            // The time text is built from the sender field, with 2 as the format argument.
            holder.timeView.setText(DeviceUtil.formatTimestamp(messages.get(position).sender, 2));

            // readStatus 1 shows bold. The else branch resets a recycled row to normal weight.
            if (messages.get(position).readStatus==1) {
                holder.messageView.setTypeface(null, Typeface.BOLD);
            }  else {
                holder.messageView.setTypeface(null, Typeface.NORMAL);
            }
        } catch (Exception e) {
            // the row is returned as far as it could be filled
        }
        return view;
    }

    public static class MessageRowHolder {
        public TextView messageView;
        public TextView technicianView;
        public TextView timeView;
        public ImageView senderIcon;
    }
}
