/*
 * Lists certificates in an ArrayAdapter, showing each one's name above the same fixed install
 * prompt and reusing convertView when the list supplies one.
 */
package app.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvivel.hexnodemdm.R;

import app.agent.task.CertificateInfo;

import java.util.List;

public class CertificateAdapter extends ArrayAdapter<CertificateInfo> {
    public Context context;
    public final LayoutInflater inflater;

    public CertificateAdapter(Context context,List<CertificateInfo> certificateInfoList, int layoutId) {
        super(context, layoutId, certificateInfoList);
        this.context=context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.certificate_list_item, parent, false);
        }
        // The cast assumes the recycled or inflated view carries AbsListView layout params, as
        // views inside a ListView parent do.
        convertView.setLayoutParams((AbsListView.LayoutParams) convertView.getLayoutParams());
        convertView.setVisibility(View.VISIBLE);
        CertificateInfo certificateInfo = this.getItem(position);
        TextView txtName;
        TextView txtStatus;

        txtName = (TextView) convertView.findViewById(R.id.certificate_name);
        txtStatus = (TextView) convertView.findViewById(R.id.install_status);

        txtName.setText(certificateInfo.name);
        // The status line shows the same install prompt text for every certificate, whatever its
        // state.
        txtStatus.setText(context.getResources().getString(R.string.click_to_install_cerificates));

        return convertView;
    }
}
