package app.policy;

/**
 * One remark attached to a command reply: which payload type it concerns, the text, and its id
 * (DeviceCommand.getRemarksJson leaves out remarks with id 0).
 */
public class CommandRemark {

    private final String payloadType;
    private final String remark;
    private final int remarkId;

    public CommandRemark(String payloadType, String remark, int remarkId) {
        this.payloadType = payloadType;
        this.remark = remark;
        this.remarkId = remarkId;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public String getRemark() {
        return remark;
    }

    public int getRemarkId() {
        return remarkId;
    }
}
