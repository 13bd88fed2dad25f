package app.bluetooth.ui;

/**
 * One row of the Bluetooth screen's paired or available list. status is null for a found device,
 * "Paired" or "Connected" for a paired one.
 */
public class DeviceItem {
    public String name;
    public String address;
    public String status;

    public DeviceItem(String name, String address, String status) {
        this.name = name;
        this.address = address;
        this.status = status;
    }
}
