package com.velvivel.mdm.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The README's start command: starts the app on a device played by DeviceRunner and prints each screen.
 * -Ddevice="manufacturer=samsung,model=SM-T295,deviceOwner=true" sets up the device, -Dsteps="tap:Next;back"
 * runs user steps in order.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        Map<String, String> device = new LinkedHashMap<>();
        for (String pair : System.getProperty("device", "").split(",")) {
            if (pair.contains("=")) device.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        DeviceRunner runner = new DeviceRunner(device);
        try {
            runner.start();
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.isEmpty()) runner.step(step.trim());
            }
        } finally {
            System.out.println(runner.log);
        }
    }
}
