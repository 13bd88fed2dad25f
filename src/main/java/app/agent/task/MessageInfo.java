/*
 * Carries one message's type, priority, body, read state, sender and id, and lets Android pass it
 * between components as a Parcel. toJson builds a status payload that carries only the message id
 * and the device UDID, not the body or the sender.
 */
package app.agent.task;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.velvivel.mdm.VelvivelApplication;

import app.util.DeviceUtil;

import org.json.JSONObject;

public class MessageInfo implements Parcelable {

    /**
     * Android looks up CREATOR by name to rebuild instances; createFromParcel delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<MessageInfo> CREATOR = new Parcelable.Creator<MessageInfo>() {

        @Override
        public MessageInfo createFromParcel(Parcel source) {
            return new MessageInfo(source);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }

    };
    public final String messageType;
    public final int priority;
    public final String body;
    /**
     * The only non-final field, so the read state can change after creation; it is still written
     * to the parcel.
     */
    public int readStatus;
    public final String sender;

    public final int messageId;

    public MessageInfo(String messageType, int priority, String body, int readStatus, String sender, int messageId) {

        this.messageType = messageType;
        this.priority = priority;
        this.body = body;
        this.readStatus = readStatus;
        this.sender = sender;
        this.messageId = messageId;
    }

    public String toJson() {

        JSONObject messageJSON = new JSONObject();
        try {

            messageJSON.put("MessageType", "InstantMessage");
            messageJSON.put("UDID", DeviceUtil.getUdid(VelvivelApplication.context));
            messageJSON.put("requestType", 2);
            messageJSON.put("message_id", messageId);

        } catch (Exception e) {
            // On failure the partly filled object is still serialized and returned.
            Log.d("MessageInfo", "message update status exception ", e);
        }
        return messageJSON.toString();
    }


    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the read order in the Parcel constructor field for field;
        // reordering either side shifts every later value.
        dest.writeString(this.messageType);
        dest.writeInt(this.priority);
        dest.writeString(this.body);
        dest.writeInt(this.readStatus);
        dest.writeString(this.sender);
        dest.writeInt(this.messageId);
    }

    private MessageInfo(Parcel in)
    {
        this.messageType = in.readString();
        this.priority = in.readInt();
        this.body = in.readString();
        this.readStatus = in.readInt();
        this.sender = in.readString();
        this.messageId = in.readInt();
    }

}
