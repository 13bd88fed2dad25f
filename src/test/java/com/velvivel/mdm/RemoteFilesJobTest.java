package com.velvivel.mdm;

import android.os.Environment;

import com.velvivel.mdm.host.DeviceRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mdmserver.MdmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The remote file manager lists a folder of the device in pages and searches it, on the server's command. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFilesJobTest {
    private MdmServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void folderListingComesInPagesAndSearchFindsAFileByName() throws Exception {
        EnrolledDevice enrolled = new EnrolledDevice();
        server = enrolled.server;
        DeviceRunner device = enrolled.device();
        File folder = new File(Environment.getExternalStorageDirectory(), "Reports");
        folder.mkdirs();
        for (int i = 0; i < 50; i++) new File(folder, String.format("report-%02d.txt", i)).createNewFile();
        new File(folder, "sub").mkdir();
        new File(folder, "sub/Budget.xlsx").createNewFile();
        device.start();
        device.step("tap:id/action_sync_now");
        for (String data : new String[]{"{}", "{\"page\":2}", "{\"search\":\"budget\"}"}) {
            Map<String, Object> command = new HashMap<>((Map<String, Object>) mdmserver.Json.parse(data));
            command.put("session", "s-1");
            command.put("user_id", "5");
            command.put("path", folder.getPath());
            server.queueCommand("udid-7", "ActionFileManager", command);
            device.step("tap:id/action_sync_now");
        }
        List<Map<String, Object>> events = server.devices.get("udid-7").fileEvents;
        for (int i = 0; i < 50 && events.size() < 4; i++) {
            Thread.sleep(100);
            device.settle(Duration.ofSeconds(1));
        }
        Map<String, Object> first = event(events, "filereceived"), second = event(events, "page");
        assertEquals(48, ((List<?>) first.get("files")).size());
        assertEquals(51L, first.get("noOfItems"));
        assertEquals(3, ((List<?>) second.get("files")).size());
        assertEquals("/Reports/sub/Budget.xlsx", event(events, "searchItem").get("infoPath"));
        event(events, "searchComplete");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void copiesMovesAndDeletesFilesListsFoldersAndAnswersTheNavigationPath() throws Exception {
        EnrolledDevice enrolled = new EnrolledDevice();
        server = enrolled.server;
        DeviceRunner device = enrolled.device();
        File root = new File(Environment.getExternalStorageDirectory(), "Files");
        File work = new File(root, "Work"), archive = new File(root, "Archive");
        new File(work, "Photos").mkdirs();
        archive.mkdirs();
        for (String name : new String[]{"Photos/a.jpg", "Photos/b.jpg", "notes.txt", "old.txt"}) {
            Files.write(new File(work, name).toPath(), new byte[4096]);
        }
        device.start();
        device.step("tap:id/action_sync_now");
        String[] commands = {"{\"copy\":\"Work/Photos\",\"destination\":\"Archive\"}", "{\"move\":\"Work/notes.txt\",\"destination\":\"Archive\"}",
                "{\"delete\":\"Work/old.txt\"}", "{\"delete\":\"Work/missing.txt\"}", "{\"folders\":\"\"}", "{\"path\":\"Work/Photos\"}"};
        for (String data : commands) {
            Map<String, Object> command = new HashMap<>((Map<String, Object>) mdmserver.Json.parse(data));
            command.replaceAll((key, value) -> value instanceof String ? root + "/" + value : value);
            command.put("session", "s-2");
            server.queueCommand("udid-7", "ActionFileManager", command);
            device.step("tap:id/action_sync_now");
        }
        List<Map<String, Object>> events = server.devices.get("udid-7").fileEvents;
        for (int i = 0; i < 50 && events.stream().filter(e -> !"progress".equals(((Map<?, ?>) e.get("data")).get("message"))).count() < 6; i++) {
            Thread.sleep(100);
            device.settle(Duration.ofSeconds(1));
        }
        assertEquals(4096, new File(archive, "Photos/b.jpg").length());
        assertTrue(new File(work, "Photos/b.jpg").exists());
        List<Object> percents = events.stream().map(e -> (Map<?, ?>) e.get("data"))
                .filter(data -> "Photos to Archive".equals(data.get("title"))).map(data -> data.get("percent")).collect(Collectors.toList());
        assertTrue(percents.size() > 2);
        assertEquals(100L, percents.get(percents.size() - 1));
        event(events, "copyComplete");
        assertTrue(new File(archive, "notes.txt").exists() && !new File(work, "notes.txt").exists());
        event(events, "moveComplete");
        assertTrue(!new File(work, "old.txt").exists());
        assertEquals(new File(work, "old.txt").getPath(), event(events, "deleteComplete").get("filePath"));
        assertEquals(new File(work, "missing.txt").getPath(), event(events, "error").get("filePath"));
        assertEquals("[Archive, Work]", names(event(events, "folders").get("files")));
        assertEquals("[Files, Work, Photos]", names(event(events, "filereceived").get("paths")));
    }

    private static String names(Object items) {
        return ((List<?>) items).stream().map(item -> ((Map<?, ?>) item).get("name")).collect(Collectors.toList()).toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> event(List<Map<String, Object>> events, String message) {
        for (Map<String, Object> event : events) {
            Map<String, Object> data = (Map<String, Object>) event.get("data");
            if (message.equals(data.get("message"))) return data;
        }
        throw new AssertionError("no " + message + " in " + events);
    }
}
